/*
 * Splash screen that shows a skippable countdown of about three seconds while it fetches the home
 * tab list. It then opens a main screen if a user is stored, or the login screen if not. The tab
 * request runs alongside the countdown and never delays the jump. Either the timer's onFinish or
 * the skip button calls jumpToHomePage, and the button cancels the timer first so only one of them
 * fires.
 */
package com.eltefen.h5.app.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.ActivityUtils;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.UserManageRetrofit;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadingActivity extends BaseActivity {
    private static final String TAG = "LoadingActivity";
    private boolean isFirstTime;
    private TextView mCountDownTextView;
    private MyCountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with the splash style.
        setTheme(R.style.Splash_Theme);
        setContentView(R.layout.activity_loading);
        mContext = this;
        mCountDownTextView = findViewById(R.id.start_skip_count_down);
        mCountDownTextView.setText("3s 跳过");
        // Ticks arrive with about 2900, 1900 and 900 ms left. Integer division shows 2, 1, 0 after
        // the initial "3s" text, then onFinish jumps.
        mCountDownTimer = new MyCountDownTimer(2900, 1000);
        mCountDownTimer.start();
        findViewById(R.id.start_skip).setOnClickListener(v -> {
            // Cancelling and clearing the timer stops onFinish from opening a second screen after
            // the skip.
            if (mCountDownTimer != null){
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            Log.d(TAG, "jumpToHomePage: start_skip");
            jumpToHomePage();
        });

        // True only on the first launch. The stored flag is turned off at once with a synchronous
        // commit.
        isFirstTime = logMessage.getBoolean("runAppFirstTime", true);
        if (isFirstTime) {
            logMessage.edit().putBoolean("runAppFirstTime", false).commit();
        }
        getTabsInfo();
    }

    private void getTabsInfo() {
        // Offline, the stored tabs and URLs keep their old values, and the countdown still leads
        // on.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        // Uses the system locale, not the language saved by the page.
        String language = LocalManageUtil.getSystemLocaleLng(mContext);

        UserManageRetrofit.getInstance().getHomeTabs(language, new Callback<HomeTabRsp>() {
            @Override
            public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                if (response.body() != null && response.body().code == Constants.HTTP_OK) {
                    // The login URL and version are saved only for a successful response with code
                    // HTTP_OK.
                    logMessage.edit().putString("loginUrl", response.body().data.login_url).commit();
                    logMessage.edit().putString("version", response.body().data.version).commit();
                    Log.d(TAG, "onResponse: " + response.body().data.tabs.toString());
                    ArrayList<TabItem> tabs = response.body().data.tabs;

                    // All rows are deleted before the new list is saved, so the table mirrors the
                    // latest response. An empty list leaves it empty.
                    LitePal.deleteAll(TabItem.class);
                    for (int i = 0; i < tabs.size(); i++) {
                        tabs.get(i).save();
                    }
                    findAllData();
                }
            }

            @Override
            public void onFailure(Call<HomeTabRsp> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    private void jumpToHomePage() {
        // mUser was loaded during super.onCreate, so a stored login skips the login screen.
        if (mUser != null) {
            if (Constants.FLAG_IS_SYSTEM_WEB) {
                ActivityUtils.switchActivityFinish(LoadingActivity.this, MainActivityV2.class);
            } else {
                ActivityUtils.switchActivityFinish(LoadingActivity.this, MainActivity.class);
            }

        } else {
            Log.d(TAG, "jumpToHomePage: in");
            ActivityUtils.switchActivityFinish(LoadingActivity.this, LoginActivity.class);
        }
    }

    @Override
    public void initViews() {
        Log.d("H5", "LoadingActivity--initViews");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running timer so onFinish cannot open a screen after destruction. After a skip
        // the field is already null.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        Log.d(TAG, "LoadingActivity--onDestroy");
    }

    class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "jumpToHomePage: MyCountDownTimer");
            jumpToHomePage();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 1900 ms left gives 1900 / 1000 = 1, shown as "1" followed by the s_jump
            // text.
            String s = getResources().getString(R.string.s_jump);
            mCountDownTextView.setText(millisUntilFinished / 1000 + s);
        }
    }

    private void findAllData() {
        // Only logs the saved tabs so the stored list can be checked.
        List<TabItem> list = LitePal.findAll(TabItem.class);
        for (TabItem tabItem : list) {
            Log.d(TAG, tabItem.toString());
        }
    }
}
