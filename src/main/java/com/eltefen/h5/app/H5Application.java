/*
 * Application subclass that sets up the locale, the LitePal database and the Tencent X5 web core,
 * and holds process-wide static state: device_bssid, lat, lng, nation, addressComponent and the
 * shared H5MessageTool. attachBaseContext runs first and applies the stored locale. onCreate then
 * creates the message tool and starts X5 setup through a callback. Other classes read and write
 * these public static fields directly.
 */
package com.eltefen.h5.app;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.eltefen.h5.app.h5.H5MessageTool;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.tencent.smtt.sdk.QbSdk;

import org.litepal.LitePal;

public class H5Application extends MultiDexApplication {

    public static String device_bssid = "";


    /**
     * This is null until onCreate runs, and MyJaveScriptInterface.H5CallApp dereferences it
     * without a check.
     */
    public static H5MessageTool h5MessageTool;

    public static double lat = 0.0;

    public static double lng = 0.0;

    public static String nation = "中国";

    //当前地址信息数据
    public static WeatherModel.AddressComponent addressComponent;


    @Override
    protected void attachBaseContext(Context base) {
        // Passing the context returned by LocalManageUtil.setLocal to super makes resources
        // resolve with that locale from the start.
        super.attachBaseContext(LocalManageUtil.setLocal(base));
        // LitePal is ready before onCreate, so database access in onCreate or later can rely on
        // it.
        LitePal.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //当屏幕（语言，方向等配置信息改变时调用）
        LocalManageUtil.setLocal(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        h5MessageTool = new H5MessageTool();
        // The callback only logs whether view initialization succeeded, and it ignores core
        // completion.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };

        /* 初始化腾讯X5 内核 */
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }
}
