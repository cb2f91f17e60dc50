/*
 * Shows a web login page inside the app, with a loading overlay and a tap-to-retry error overlay.
 * onCreate starts the loading animation and loads the login URL cached in logMessage; if none is
 * cached, it first calls getTabsInfo. A successful getTabsInfo response caches that URL and the
 * version, replaces the stored TabItem rows and then calls webViewLoad. webViewLoad sets listeners
 * that hide the overlays when the page completes and show the error overlay on failure. The back
 * key walks web history away from the login page, and two presses within two seconds end the
 * process.
 */
package com.eltefen.h5.app.ui.system;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.ui.BaseH5Activity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.UserManageRetrofit;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import org.litepal.LitePal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseH5Activity implements View.OnClickListener {
    /**
     * Set by onReceivedError so that a later onPageFinished does not hide the error overlay it
     * just showed.
     */
    private boolean h5HasError = false;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet.
     */
    private long firstClickBackTime = 0;
    private RelativeLayout rl_loading, rl_error;
    /**
     * The login page's URL, which onKeyDown uses to tell when the web view is back at the login
     * page.
     */
    private String loginUrl;
    private static final String TAG = "LoginActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_h5);

        ImageView iv_loading = findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading_h5);
        AnimationDrawable ad = (AnimationDrawable)iv_loading.getBackground();
        ad.start();

        rl_loading = findView(R.id.rl_loading);
        rl_loading.setVisibility(View.VISIBLE);

        rl_error = findView(R.id.rl_error);
        rl_error.setOnClickListener(this);

        mWebView = findViewById(R.id.web_view);

        // A URL cached by an earlier successful getTabsInfo skips the network call, so tabs are
        // fetched only while nothing is cached.
        loginUrl = logMessage.getString("loginUrl", null);
        if (loginUrl != null) webViewLoad(loginUrl);
        else getTabsInfo();
    }


    private void webViewLoad(String loginUrl) {
        mWebView.loadUrl(loginUrl);
        Log.d(TAG, "page progress is :" + 0 + " ");
        mWebView.setOnWebViewListener(new X5WebView.OnWebViewListener() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                Log.d(TAG, "page progress is : " + i);

                // Progress 100 hides only the loading overlay; the error overlay is left to the
                // web view client.
                if (i == 100) {
                    rl_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceiveTitle(String s) {
                Log.d(TAG, "onReceiveTitle : " + s);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                h5HasError = true;
                rl_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                Log.d(TAG, "onPageFinished 0000");
                // After an error both overlays stay as they are, so the retry screen remains
                // visible.
                if (!h5HasError) {
                    rl_error.setVisibility(View.GONE);
                    rl_loading.setVisibility(View.GONE);
                }
            }
        });
    }

    private void getTabsInfo() {
        // The dialog is dismissed in both onResponse and onFailure.
        NetLoadingDialog.showprogress(mContext, true);
        String language = LocalManageUtil.getSystemLocaleLng(mContext);
        UserManageRetrofit.getInstance().getHomeTabs(language, new Callback<HomeTabRsp>() {
            @Override
            public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                // Only a body code of HTTP_OK caches the login URL and version, replaces the
                // stored tabs and loads the page; an HTTP error or any other code is told as a
                // failure.
                if (response.body() != null && response.body().code == Constants.HTTP_OK) {
                    logMessage.edit().putString("loginUrl", response.body().data.login_url).apply();
                    logMessage.edit().putString("version", response.body().data.version).apply();
                    ArrayList<TabItem> tabs = response.body().data.tabs;
                    // Deleting first keeps tabs from older responses from remaining alongside the
                    // new ones.
                    LitePal.deleteAll(TabItem.class);
                    LitePal.saveAll(tabs);

                    // Also kept in the field so onKeyDown can compare the current page against it.
                    loginUrl = response.body().data.login_url;
                    webViewLoad(response.body().data.login_url);
                } else {
                    ToastUtil.toastLong(mContext, R.string.net_error);
                    rl_loading.setVisibility(View.GONE);
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call<HomeTabRsp> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                ToastUtil.toastLong(mContext, R.string.net_error);
                NetLoadingDialog.dismissprogress();
                rl_loading.setVisibility(View.GONE);

            }
        });
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_error) {
            // Shows loading again and reloads the current page; the listeners set by webViewLoad
            // hide the overlay once it finishes.
            rl_loading.setVisibility(View.VISIBLE);
            rl_error.setVisibility(View.GONE);
            mWebView.reload();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long secondTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through web history only while the page is not the login URL; on the login
            // page, or when loginUrl is null, it falls through to the exit check.
            if (mWebView != null && mWebView.canGoBack()) {
                String url = mWebView.getUrl();
                if (loginUrl != null) {
                    if (!loginUrl.equals(url)) {
                        mWebView.goBack();
                        return true;
                    }
                }
            }
            // Example: a press at t=0 shows the toast and records 0; a press at 1500 ms exits,
            // while one at 2500 ms shows the toast again and records the new time.
            if (secondTime - firstClickBackTime < 2000) {
                System.exit(0);
            } else {
                Toast.makeText(this, R.string.press_again_2exit, Toast.LENGTH_SHORT).show();
                firstClickBackTime = System.currentTimeMillis();
            }
        }
        return false;
    }
}
