/*
 * Its H5CallApp method is exposed to page JavaScript by @JavascriptInterface and appends each
 * message to the shared receive queue.
 */
package com.eltefen.h5.app.h5;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.eltefen.h5.app.H5Application;

public class MyJaveScriptInterface {

    private static final String TAG = "MyJaveScriptInterface";

    private Context mContext;

    /**
     * 构造方法
     *
     * @param context
     */
    public MyJaveScriptInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void H5CallApp(String message) {
        Log.d("Base H5CallApp：", message);
        // This throws NullPointerException if H5Application.onCreate has not yet set
        // h5MessageTool.
        H5Application.h5MessageTool.addReceiveMsg(message);
    }
}
