/*
 * Every instance is configured the same way in init, whichever constructor is used. JavaScript,
 * DOM storage and script-opened windows are switched on, one chrome client forwards progress and
 * titles, and the bridge object is attached.
 */
package com.eltefen.h5.app.h5;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The X5 web view of the login screen and of the X5 tabs. Pages call the app through
 * "androidJSBridge" (MyJaveScriptInterface), whose calls are queued in H5Application.h5MessageTool.
 */
public class X5WebView extends WebView {

    /**
     * Optional and single: a new listener replaces the old one, and null stops the forwarding,
     * because each callback checks it.
     */
    private OnWebViewListener onWebViewListener;

    public interface OnWebViewListener {
        void onProgressChanged(WebView webView, int progress);

        void onReceiveTitle(String title);
    }

    public X5WebView(Context context) {
        super(context);
        init(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The super calls keep the default chrome client behavior before the listener is
                // told.
                super.onProgressChanged(webView, progress);
                if (onWebViewListener != null) {
                    onWebViewListener.onProgressChanged(webView, progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (onWebViewListener != null) {
                    onWebViewListener.onReceiveTitle(title);
                }
            }
        });
        // A new bridge object is made for each view with the view's context, and page scripts
        // reach it under this name.
        addJavascriptInterface(new MyJaveScriptInterface(context), "androidJSBridge");
    }

    public void setOnWebViewListener(OnWebViewListener listener) {
        this.onWebViewListener = listener;
    }
}
