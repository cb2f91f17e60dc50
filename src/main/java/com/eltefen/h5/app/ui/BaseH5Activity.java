/*
 * Base activity for screens that show a page in an X5WebView. On create it loads the first stored
 * UserBean from LitePal and keeps its auth token. While the screen is resumed, a Handler polls
 * H5Application.h5MessageTool every 100 ms for JSON messages from the page: type "4" is sent on as
 * a GET or POST through OkHttpUtils, and type "2" reads or writes keys in the "logmessage"
 * preferences. Results go back to the page through appCallH5. Subclasses set mWebView and override
 * the empty do…Permission hooks that onRequestPermissionsResult calls.
 */
package com.eltefen.h5.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.ResponseBean;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.utils.ActivityUtils;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.OkHttpUtils;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.litepal.LitePal;

public class BaseH5Activity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. Used as the context for toasts, the loading dialog and
     * network checks.
     */
    protected Context mContext;
    /**
     * The first UserBean row found at creation, or null when none is stored.
     */
    protected UserBean mUser;
    /**
     * The private "logmessage" preferences, opened in onCreate and null before it. The polling
     * loop and both HTTP helpers read it, so they depend on onCreate having run.
     */
    protected SharedPreferences logMessage = null;
    /**
     * Empty until a stored user is found, and only set in onCreate. A login saved later in
     * postHttp is therefore picked up by the next screen that is created.
     */
    protected String auth = "";
    /**
     * Overwritten from the saved "language" key, default "zh", just before each request.
     */
    protected String language = "";
    /**
     * The page that polled messages are answered on. The loop does nothing while it is null, and
     * every appCallH5 call replaces it with the web view it is given.
     */
    protected X5WebView mWebView;
    public final static String ACTION_MQTT = "mqttCallback";
    /**
     * Passed as the action argument of appCallH5, which does not put it into the JSON sent to the
     * page.
     */
    public final static String ACTION_HTTP = "httpCallback";
    /**
     * Delay in milliseconds between polls. One message is handled per tick, so at most 1000 / 100
     * = 10 messages per second.
     */
    public final static int TIME_SCAN = 100;
    private static final String TAG = "BaseH5";
    /**
     * Request code that ties the scanner launch in actionScanCode to onActivityResult.
     */
    private static final int CODE_QRCODE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseActivity", getClass().getSimpleName());
        this.mContext = this;

        logMessage = getSharedPreferences("logmessage", MODE_PRIVATE);

        // Only the first row is used. The login branch of postHttp deletes all rows before saving,
        // so one row is normally present.
        List<UserBean> list = LitePal.findAll(UserBean.class);
        if (list != null && list.size() > 0) {
            mUser = list.get(0);
            auth = mUser.auth;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //绑定语言
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 禁止app字体大小跟随系统字体大小调节
     *
     */
    @Override
    public Resources getResources() {
        // When fontScale is not 1, for example 1.3 from system settings, a default Configuration
        // (scale 1) is written back into the same Resources. Text sizes then stay as laid out.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            //非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults(); //设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * The return type is inferred from the assignment target, so a wrong target type fails with
     * ClassCastException at the caller.
     */
    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first because the input method is shown for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network. Availability of a
        // network does not prove the server can be reached.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 检测wifi网络是否打开
     *
     * @return bret
     */
    protected boolean isWifiConnect() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at the Wi-Fi network entry only, whatever network is currently active.
        NetworkInfo mWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifiInfo.isConnected();
    }

    protected String getWifiMac() {
        WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();

        // Returns the BSSID of the access point the device is joined to, not the device's own
        // address.
        return wifiinfo.getBSSID();

    }

    /**
     * 是否拥有某个权限
     *
     * @param permissions 权限
     * @return
     */
    public boolean hasPermission(String... permissions) {
        // True only if every listed permission is granted. With no arguments the loop is skipped
        // and true is returned.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    /**
     * 请求权限,直接调用不用覆写onRequestPermissionsResult()
     *
     * @param requestCode 请求码
     * @param permission  权限
     */
    public void requestPermissions(int requestCode, String... permission) {
        // The answer arrives in onRequestPermissionsResult, which routes on this request code.
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every code except COARSE_LOCATION_CODE calls its hook whatever the grant results are, so
        // those hooks must check the grant themselves.
        switch (requestCode) {
            case Constants.WRITE_EXTERNAL_CODE:
                doSDCardPermission();
                break;
            case Constants.PHONE_CODE:
                doCallPhone();
                break;
            case Constants.WIFI_PERMISSION_CODE:
                doScanWifis();
                break;
            case Constants.COARSE_LOCATION_CODE:
                List<String> deniedList = new ArrayList<>();
                // Example: two location permissions with one denied gives a list of size one, so
                // the user is sent to settings by a toast instead of doCoarseLocation running.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        String permission = permissions[i];
                        deniedList.add(permission);
                    }
                }
                if (deniedList.isEmpty()) {
                    doCoarseLocation();
                } else {
                    ToastUtil.toastShort(mContext, R.string.go_setting_open_location_permission);
                }

                break;
            case Constants.CAMERA_CODE:
                doCameraPermission();
                break;
            case Constants.RECORD_AUDIO:
                doRecordAudioPermission();
                break;
            default:
                break;
        }
    }

    /**
     * Empty by default. Subclasses override only the hooks they need.
     */
    public void doSDCardPermission() {
    }

    public void doCameraPermission() {
    }

    public void doCallPhone() {
    }

    public void doScanWifis() {
    }

    public void doCoarseLocation() {
    }

    public void doRecordAudioPermission() {
    }


    /**
     * NEW_TASK together with CLEAR_TASK drops the whole back stack, so every screen is created
     * again through attachBaseContext with the newly saved language.
     */
    public static void reStart(Context context) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * @param url
     * @return 是否需要添加UniqueId
     */
    private boolean isNeedAddUniqueId(String url) {
        // True when the URL contains either login path.
        boolean flag = false;
        if (url.contains("login/vcode") || url.contains("login/password")) {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts on each resume and is removed in onPause, so only the foreground screen
        // drains the queue.
        handler.postDelayed(runnable, TIME_SCAN);//开启消息轮询
    }

    /**
     * Created while the activity is being constructed on the main thread, so the runnable, and
     * every message it handles, runs on the UI thread.
     */
    Handler handler = new Handler();//自定义一个Handler
    Runnable runnable = new Runnable() {
        public void run() {
            // Rescheduling before handling keeps the 100 ms rhythm no matter how the message ends.
            handler.postDelayed(this, TIME_SCAN);
            // Only a screen that shows a page itself answers the queue; MainActivity's pages are
            // answered by their fragments, which poll the same queue.
            if (mWebView != null && H5Application.h5MessageTool.getReceiveMsgCount() > 0) {
                String msg = H5Application.h5MessageTool.getReceiveMsg();
                Log.d(TAG, msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // A message lacking "type", "command" or "idflag" throws here. The exception
                    // is only printed, and the page gets no reply.
                    String type = jsonObject.getString("type");
                    String command = jsonObject.getString("command");
                    String idflag = jsonObject.getString("idflag");
                    if ("4".equals(type)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String url = jsonData.getString("url");
                        String method = jsonData.getString("method");
                        // For GET, the entries of "param" become the parameter map. For POST, the
                        // same object's JSON text becomes the request body. Any other method is
                        // ignored.
                        JSONObject headers = jsonData.getJSONObject("param");
                        Iterator<String> headerkeys = headers.keys();
                        if ("get".equalsIgnoreCase(method)) {
                            Map<String, String> map = new HashMap<>();
                            while (headerkeys.hasNext()) {
                                String key = headerkeys.next();
                                map.put(key, headers.getString(key));
                            }
                            getHttp(url, idflag, map);
                        } else if ("post".equalsIgnoreCase(method)) {
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData.getString("param"));
                            postHttp(url, idflag, body);
                        }

                    } else if ("3".equals(type)) {
                    } else if ("2".equals(type)) {
                        //设置本地保存数据
                        if ("setSaveData".equals(command)) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            Iterator<String> it = jsonData.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = jsonData.getString(key);
                                // commit writes synchronously. Every key is stored, including keys
                                // after "language", because reStart only starts an activity and
                                // the loop keeps running.
                                logMessage.edit().putString(key, value).commit();
                                // A non-empty saved language restarts the app so the new locale
                                // takes effect.
                                if ("language".equals(key) && !TextUtils.isEmpty(value)) {
                                    reStart(mContext);
                                }
                            }
                        } else if ("getSaveData".equals(command)) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            // Only the key names in "data" are used. Each value is read back from
                            // preferences, and a missing key is answered with "".
                            Iterator<String> it = jsonData.keys();
                            ResponseBean responseBean = new ResponseBean();
                            responseBean.code = 0;
                            responseBean.message = "获取保存数据成功";
                            Map<String, String> map = new HashMap<>();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = logMessage.getString(key, "");
                                map.put(key, value);
                            }

                            responseBean.data = map;
                            appCallH5(mWebView, "", ACTION_HTTP, idflag, responseBean);
                        } else if ("language".equals(command)) {
                            String language = LocalManageUtil.getSystemLocaleLng(mContext);
                            String value = logMessage.getString("language", "");
                            // Example: with system "en" and saved "zh", the reply is "zh" and the
                            // message ends in true. With saved "" it is "en" and the message ends
                            // in false.
                            if (!TextUtils.isEmpty(value) && !value.equals(language)) {
                                language = value;
                            }
                            ResponseBean responseBean = new ResponseBean();
                            responseBean.code = 0;
                            responseBean.message = "获取手机系统语言成功：" + value.equals(language);
                            Map<String, String> map = new HashMap<>();
                            map.put("language", language);
                            responseBean.data = map;
                            appCallH5(mWebView, "", ACTION_HTTP, idflag, responseBean);
                        }

                    } else if ("1".equals(type)) {
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop started in onResume. Messages stay queued for whichever screen polls
        // next.
        handler.removeCallbacks(runnable);  //停止轮询
    }

    protected void postHttp(final String url, final String idFlag, RequestBody body) {
        // With no network the page gets no reply for this idflag, only a toast.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        //网络加载
        NetLoadingDialog.showprogress(mContext, false);

        language = logMessage.getString("language", "zh");

        OkHttpUtils.getInstance().post(auth, language, url, body, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read once, and the same text feeds both Gson and JSONObject.
                    String responseData = response.body().string();//获取响应数据
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    // 登录/注册的响应里带有auth，不写入日志
                    boolean isAuthResponse = url.contains("members/login") || url.contains("members/register");
                    Log.d(TAG, "postHttp result: " + (isAuthResponse ? "<hidden>" : responseData));
                    JSONObject jsonObject = new JSONObject(responseData);
                    final int code = bean.code;
                    // Both an HTTP 2xx status and a body code equal to Constants.HTTP_OK are
                    // needed for the login handling.
                    if (response.isSuccessful() && code == Constants.HTTP_OK) {
                        if (url.contains("members/login") || url.contains("members/register")) {

                            if (Constants.FLAG_IS_SYSTEM_WEB) {
                                // FLAG_IS_SYSTEM_WEB chooses which main screen follows a login.
                                ActivityUtils.switchActivityFinish(BaseH5Activity.this, MainActivityV2.class);
                            } else {
                                ActivityUtils.switchActivityFinish(BaseH5Activity.this, MainActivity.class);
                            }
                            UserBean userBean = new UserBean();
                            JSONObject data = jsonObject.getJSONObject("data");
                            userBean.auth = data.getString("auth");
                            // Deleting all rows before saving keeps exactly one UserBean, which
                            // onCreate reads as the current user.
                            LitePal.deleteAll(UserBean.class);
                            userBean.save();
                            findAllData();

                            //登录
                            appCallH5(mWebView, "", ACTION_HTTP, idFlag, bean);
                        } else {
                            appCallH5(mWebView, "", ACTION_HTTP, idFlag, bean);
                        }

                    } else {
                        // Failed results are still forwarded, so the page can show the server's
                        // code and message.
                        appCallH5(mWebView, "", ACTION_HTTP, idFlag, bean);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after every path, including exceptions. onFailure also dismisses the
                // dialog, but the page gets no reply in that case.
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * get请求
     *
     * @param url
     * @param map
     */
    protected void getHttp(final String url, final String idFlag, Map<String, String> map) {
        // Same flow as postHttp, except that every parsed response is forwarded and there is no
        // login handling.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        //网络加载
        NetLoadingDialog.showprogress(mContext, false);
        language = logMessage.getString("language", "zh");

        OkHttpUtils.getInstance().get(auth, language, url, map, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();//获取响应数据
                    Log.d(TAG, "getHttp result: " + responseData);
                    final Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean bean = new Gson().fromJson(responseData, type);
                    final String message = bean.message;

                    appCallH5(mWebView, "", ACTION_HTTP, idFlag, bean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    @Deprecated
    protected void appCallH5(X5WebView webView, final String method, String action, String idFlag, String data) {
        mWebView = webView;
        final Map<String, String> map = new HashMap<>();
        map.put("idflag", idFlag);
        map.put("data", data);
        Gson gson = new Gson();

        final String json = gson.toJson(map);
        Log.d(TAG, "appCallH5 json--> " + json);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Backslashes are doubled so that the script's string literal gives the page the JSON as it is.
                webView.evaluateJavascript("javascript:appCallH5('" + json.replace("\\", "\\\\") + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "onReceiveValue" + s);
                    }
                });
            }
        });

    }

    /**
     * Gson serializes object as nested JSON, giving {"idflag":…,"data":{…}}. "data" is left out
     * when object is null.
     */
    protected void appCallH5(X5WebView webView, final String method, String action, String idFlag, Object object) {
        mWebView = webView;
        final Map<String, Object> map = new HashMap<>();
        map.put("idflag", idFlag);
        map.put("data", object);
        Gson gson = new Gson();

        final String json = gson.toJson(map);
        Log.d(TAG, "appCallH5 json--> " + json);
        // Posting to the web view lets HTTP callbacks call this from any thread;
        // evaluateJavascript then runs on the view's thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Backslashes are doubled so that the script's string literal gives the page the JSON as it is.
                webView.evaluateJavascript("javascript:appCallH5('" + json.replace("\\", "\\\\") + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "onReceiveValue" + s);
                    }
                });
            }
        });
    }

    /**
     * 进入扫码界面
     */
    private void actionScanCode() {

        // Frame sizes are given in dp and converted to pixels: a 257 dp square placed 136 dp from
        // the top. The result returns to onActivityResult under CODE_QRCODE.
        Intent intent = new Intent(mContext, ScannerActivityV2.class);
        intent.putExtra("scan_frame_width", DisplayUtil.dip2px(mContext, 257));
        intent.putExtra("scan_frame_height", DisplayUtil.dip2px(mContext, 257));
        intent.putExtra("scan_frame_top_padding", DisplayUtil.dip2px(mContext, 136));

        intent.putExtra("is_enable_scan_from_pic", true);
        startActivityForResult(intent, CODE_QRCODE);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other requests, cancelled scans and missing data are ignored.
        if (requestCode == CODE_QRCODE) {
            if (resultCode == RESULT_OK) {
                if (data == null) {

                    return;
                }

                //返回的文本内容
                String content = data.getExtras().getString("result_content");
            }
        }
    }

    /**
     * Only logs the stored users, which lets the login save be checked in the log.
     */
    private void findAllData() {
        List<UserBean> list = LitePal.findAll(UserBean.class);
        Log.d(TAG, "查询结果--------start------： ");
        for (UserBean userBean : list) {
            Log.d(TAG, "查询结果： " + userBean.toString());
        }
        Log.d(TAG, "查询结果------/--end------： ");
    }
}
