/*
 * Main screen that shows up to five web pages as tabs, with a bottom bar to switch between them.
 * onCreate asks the server for the tab list and stores the reply in the LitePal TabItem table.
 * About 50 ms later the stored rows are read to label the bar and to build one BaseH5FragmentV2
 * per tab. currentTabIndex (1-based), cFragment and the ordered fragments list are shared by the
 * click handler, the message handler and switchFragment. Web pages can change the selected tab or
 * the bar's visibility through selectTab and setTabsVisiable, which pass the request as a message
 * to myHandler. A separate one-shot location lookup stores the resolved address in static
 * H5Application fields.
 */
package com.eltefen.h5.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.ui.fragments.BaseH5FragmentV2;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.UserManageRetrofit;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivityV2 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Used only to turn the bottom bar back on two seconds after each tab switch.
     */
    private Handler handler = new Handler();
    private LinearLayout bottom_bar;
    private View view_btm_line;

    /**
     * Fragment now on screen; null until the first switchFragment call. That null state picks the
     * first-add branch, and the back key and permission results are routed to this fragment.
     */
    private Fragment cFragment;
    private Fragment mFragment01;
    private Fragment mFragment02;
    private Fragment mFragment03;
    private Fragment mFragment04;
    private Fragment mFragment05;
    private RelativeLayout rl_tab01;
    private RelativeLayout rl_tab02;
    private RelativeLayout rl_tab03;
    private RelativeLayout rl_tab04;
    private RelativeLayout rl_tab05;
    private FrameLayout fragment_container;
    private ImageView iv_tab01;
    private ImageView iv_tab02;
    private ImageView iv_tab03;
    private ImageView iv_tab04;
    private ImageView iv_tab05;

    private TextView tv_tab01;
    private TextView tv_tab02;
    private TextView tv_tab03;
    private TextView tv_tab04;
    private TextView tv_tab05;

    /**
     * Set by initViews when at most one tab is stored; while true, the CODE_BOTTOM_BAR message
     * keeps the bar hidden whatever command it carries.
     */
    private boolean isSinglePage = false;
    /**
     * Tab number counted from 1, so tab n uses fragments.get(n - 1) and tabs.get(n - 1).
     */
    private int currentTabIndex = PAGE_01;
    private static final int PAGE_01 = 1;
    private static final int PAGE_02 = 2;
    private static final int PAGE_03 = 3;
    private static final int PAGE_04 = 4;
    private static final int PAGE_05 = 5;
    private List<TabItem> tabs;

    /**
     * Message codes read by myHandler: this one sets the bar's visibility, CODE_TAB selects a tab
     * by name.
     */
    public static final int CODE_BOTTOM_BAR = 90;
    public static final int CODE_TAB = 91;



    /**
     * Fragments in tab order, filled once by initFragment; the list holds only as many fragments
     * as there are stored tabs, up to five.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate:" + System.currentTimeMillis());
        // Starts the server request at once. The delayed task below does not wait for the reply;
        // it reads whatever rows the table holds when it runs.
        getTabsInfo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // initViews must run before initFragment, because it loads the tabs field that
                // initFragment reads.
                initViews();
                initFragment();
                Log.d(TAG, "handler finished:" + System.currentTimeMillis());
            }
        },50);

        // Reads the stored "language" value, which is null when none was saved, and only logs it.
        String language = logMessage.getString("language",null);
        Log.d(TAG, "lang: " + language);

    }

    @Override
    public void doCoarseLocation() {
        // The manager is kept in a field so that the listener and onDestroy can remove the updates
        // later.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (

                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED

        )

        {
            // A minimum time and distance of 0 asks for the first network fix as soon as possible;
            // the listener stops updates after that fix. Nothing is requested when neither
            // location permission is granted.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }

    }

    private void getCityInfo(final double lat, final double Lng) {
        WeatherRetrofit.getInstance();
        // The query string is "lat,lng", for example "31.2,121.5".
        WeatherRetrofit.getLocInfo(lat + "," + Lng, new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                // The address and coordinates are stored together, and only for a non-null body
                // whose status is "OK"; on any other reply the earlier values stay.
                if (response.body() != null && "OK".equals(response.body().status)) {
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = Lng;
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    private void initFragment() {

        // Builds one page per stored tab, loading tabs.get(i).url, for at most five tabs; rows
        // after the fifth get no page. With no tabs, no fragment is built and nothing is shown.
        if (tabs != null && tabs.size() > 0) {
            mFragment01 = new BaseH5FragmentV2();
            ((BaseH5FragmentV2) mFragment01).setPageUrl(tabs.get(0).url);
            fragments.add(mFragment01);
            // The first page shown is always tab 1, which matches the "on" icon that initViews
            // gives tab 1.
            currentTabIndex = PAGE_01;
            if (tabs.size() >= 2) {
                mFragment02 = new BaseH5FragmentV2();
                ((BaseH5FragmentV2) mFragment02).setPageUrl(tabs.get(1).url);
                fragments.add(mFragment02);

                if (tabs.size() >= 3) {
                    mFragment03 = new BaseH5FragmentV2();
                    ((BaseH5FragmentV2) mFragment03).setPageUrl(tabs.get(2).url);
                    fragments.add(mFragment03);

                    if (tabs.size() >= 4) {
                        mFragment04 = new BaseH5FragmentV2();
                        ((BaseH5FragmentV2) mFragment04).setPageUrl(tabs.get(3).url);
                        fragments.add(mFragment04);

                        if (tabs.size() >= 5) {
                            mFragment05 = new BaseH5FragmentV2();
                            ((BaseH5FragmentV2) mFragment05).setPageUrl(tabs.get(4).url);
                            fragments.add(mFragment05);
                        }
                    }

                }

            }
        }

        if (!fragments.isEmpty()) {
            switchFragment();
        }
    }



    public void selectTab(String tabName) {
        Message message = myHandler.obtainMessage();
        message.obj = tabName;
        message.what = CODE_TAB;
        myHandler.sendMessage(message);
    }

    /**
     * Shows the fragment for currentTabIndex. Callers must set currentTabIndex first, and it must
     * not be larger than the number of built fragments.
     */
    private synchronized void switchFragment() {
        // The bar is disabled at once and enabled again 2000 ms later.
        bottom_bar.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottom_bar.setEnabled(true);
            }
        },2000);

        // Example: currentTabIndex 3 takes fragments.get(2).
        Fragment fragment = fragments.get(currentTabIndex - 1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (cFragment == null && !fragment.isAdded()) {
            // Only the first fragment shown is tagged with its tab number, for example "1". Later
            // fragments are added without a tag. Tab pages restored with a recreated activity are
            // removed, as every tab gets a new one.
            for (Fragment old : getSupportFragmentManager().getFragments()) {
                if (old instanceof BaseH5FragmentV2) ft.remove(old);
            }
            ft.add(R.id.fragment_container, fragment, "" + currentTabIndex);
        } else {
            // Pages are hidden and shown rather than replaced, so each tab's web view keeps its
            // loaded page; a page is added only the first time its tab is chosen.
            if (fragment.isAdded()) {
                ft.hide(cFragment).show(fragment);
            } else {
                ft.hide(cFragment).add(R.id.fragment_container, fragment);
            }
        }
        // Updated before the commit, so the next switch hides this fragment.
        cFragment = fragment;

        // The transaction is allowed even after the activity's state has been saved, where
        // commit() would throw; a change made then may not survive if the activity is recreated.
        ft.commitAllowingStateLoss();
        Log.d(TAG, "switchFragment1: " + System.currentTimeMillis());
    }

    @Override
    public void initViews() {
        Log.d("H5", "MainActivity--initViews");
        fragment_container = findViewById(R.id.fragment_container);
        view_btm_line = findViewById(R.id.view_btm_line);
        bottom_bar = findViewById(R.id.bottom_bar);
        rl_tab01 = findViewById(R.id.rl_tab01);
        rl_tab02 = findViewById(R.id.rl_tab02);
        rl_tab03 = findViewById(R.id.rl_tab03);
        rl_tab04 = findViewById(R.id.rl_tab04);
        rl_tab05 = findViewById(R.id.rl_tab05);
        rl_tab01.setOnClickListener(this);
        rl_tab02.setOnClickListener(this);
        rl_tab03.setOnClickListener(this);
        rl_tab04.setOnClickListener(this);
        rl_tab05.setOnClickListener(this);

        iv_tab01 = findViewById(R.id.iv_tab01);
        iv_tab02 = findViewById(R.id.iv_tab02);
        iv_tab03 = findViewById(R.id.iv_tab03);
        iv_tab04 = findViewById(R.id.iv_tab04);
        iv_tab05 = findViewById(R.id.iv_tab05);

        tv_tab01 = findViewById(R.id.tv_tab01);
        tv_tab02 = findViewById(R.id.tv_tab02);
        tv_tab03 = findViewById(R.id.tv_tab03);
        tv_tab04 = findViewById(R.id.tv_tab04);
        tv_tab05 = findViewById(R.id.tv_tab05);

        // Fills the tabs field used later by initFragment, onClick and updateIconsAndTextColor.
        tabs = LitePal.findAll(TabItem.class);


        // Zero or one stored tab means a single page: the bar and its top line are hidden and stay
        // hidden.
        if (tabs.isEmpty() || tabs.size() <= 1) {
            view_btm_line.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.GONE);
            isSinglePage = true;
        } else {
            isSinglePage = false;
            view_btm_line.setVisibility(View.VISIBLE);
            bottom_bar.setVisibility(View.VISIBLE);

            // Only as many tab slots as there are stored tabs, up to five, are made visible and
            // filled. Tab 1 starts with its "on" image and the others with "off", matching the
            // first page shown.
            if (tabs.size() >= 2) {
                this.rl_tab01.setVisibility(View.VISIBLE);
                rl_tab02.setVisibility(View.VISIBLE);
                tv_tab01.setText(tabs.get(0).tab_text);
                tv_tab02.setText(tabs.get(1).tab_text);
                Glide.with(this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                Glide.with(this).load(tabs.get(1).tab_image_off).into(iv_tab02);
                if (tabs.size() >= 3) {
                    rl_tab03.setVisibility(View.VISIBLE);
                    tv_tab03.setText(tabs.get(2).tab_text);
                    Glide.with(this).load(tabs.get(2).tab_image_off).into(iv_tab03);


                    if (tabs.size() >= 4) {
                        rl_tab04.setVisibility(View.VISIBLE);
                        tv_tab04.setText(tabs.get(3).tab_text);
                        Glide.with(this).load(tabs.get(3).tab_image_off).into(iv_tab04);

                        if (tabs.size() >= 5) {
                            rl_tab05.setVisibility(View.VISIBLE);
                            tv_tab05.setText(tabs.get(4).tab_text);
                            Glide.with(this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                        }
                    }
                }
            }

        }
    }

    private void getTabsInfo() {

        // Without a connection only a toast is shown, and the tabs from an earlier reply stay in
        // the table.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
        } else {
            String language = LocalManageUtil.getSystemLocaleLng(mContext);
            UserManageRetrofit.getInstance();
            UserManageRetrofit.getHomeTabs(language, new Callback<HomeTabRsp>() {
                        @Override
                        public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                            // Only a non-null body with code Constants.HTTP_OK is stored; any
                            // other reply or failure leaves the saved values as they were.
                            if (response.body() != null && response.body().code == Constants.HTTP_OK) {
                                // commit() writes each value synchronously before the next line
                                // runs.
                                logMessage.edit().putString("loginUrl", response.body().data.login_url).commit();
                                logMessage.edit().putString("version", response.body().data.version).commit();
                                //保存到数据库

                                Log.d(TAG, "onResponse: " + response.body().data.tabs.toString());
                                // This local list shadows the tabs field; the field and the views
                                // built from it are not updated here.
                                ArrayList<TabItem> tabs = response.body().data.tabs;
                                // Clears the table before saving, so the new list replaces the old
                                // rows instead of being added to them.
                                LitePal.deleteAll(TabItem.class);
                                for (int i = 0; i < tabs.size(); i++) {
                                    tabs.get(i).save();
                                }
                                findAllData();
                                Log.d(TAG, "getTabsInfo finished:" + System.currentTimeMillis());

                            }

                        }

                        @Override
                        public void onFailure(Call<HomeTabRsp> call, Throwable t) {
                            Log.d(TAG, "onFailure: ");
                        }
                    }
            );


        }

    }

    /**
     * Reads every stored tab back and logs it; nothing else uses the result.
     */
    private void findAllData() {
        List<TabItem> list = LitePal.findAll(TabItem.class);
        for (TabItem item : list) {
            Log.d(TAG, item.toString());
        }
    }


    /**
     * Tapping a different tab selects it; tapping the tab already selected reloads its page and
     * returns without changing icons or fragments. Example: on tab 2, tapping tab 2 calls
     * reLoadPage on the second page, while tapping tab 4 sets currentTabIndex to 4 and switches.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tab01:
                if (currentTabIndex != PAGE_01) {
                    currentTabIndex = PAGE_01;
                } else {
                    ((BaseH5FragmentV2) mFragment01).reLoadPage();
                    return;
                }
                break;
            case R.id.rl_tab02:
                if (currentTabIndex != PAGE_02) {
                    currentTabIndex = PAGE_02;
                } else {
                    ((BaseH5FragmentV2) mFragment02).reLoadPage();
                    return;
                }
                break;
            case R.id.rl_tab03:
                if (currentTabIndex != PAGE_03) {
                    currentTabIndex = PAGE_03;
                } else {
                    ((BaseH5FragmentV2) mFragment03).reLoadPage();
                    return;
                }
                break;
            case R.id.rl_tab04:
                if (currentTabIndex != PAGE_04) {
                    currentTabIndex = PAGE_04;
                } else {
                    ((BaseH5FragmentV2) mFragment04).reLoadPage();
                    return;
                }
                break;
            case R.id.rl_tab05:
                if (currentTabIndex != PAGE_05) {
                    currentTabIndex = PAGE_05;
                } else {
                    ((BaseH5FragmentV2) mFragment05).reLoadPage();
                    return;
                }
                break;
        }
        updateIconsAndTextColor();
        switchFragment();
    }

    /**
     * First sets every visible tab's text colour and image to the "off" state, then sets the
     * selected tab to "on". The off pass checks the list size; the on pass indexes
     * tabs.get(currentTabIndex - 1) directly.
     */
    private void updateIconsAndTextColor() {
        if (tabs.size() >= 2) {
            tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_off));
            tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_off));
            Glide.with(this).load(tabs.get(0).tab_image_off).into(iv_tab01);
            Glide.with(this).load(tabs.get(1).tab_image_off).into(iv_tab02);
            if (tabs.size() >= 3) {
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_off));
                Glide.with(this).load(tabs.get(2).tab_image_off).into(iv_tab03);
                if (tabs.size() >= 4) {
                    tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_off));
                    Glide.with(this).load(tabs.get(3).tab_image_off).into(iv_tab04);
                    if (tabs.size() >= 5) {
                        tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_off));
                        Glide.with(this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                    }
                }
            }
        }
        switch (currentTabIndex) {
            case PAGE_01:
                tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                break;
            case PAGE_02:
                tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(1).tab_image_on).into(iv_tab02);
                break;
            case PAGE_03:
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(2).tab_image_on).into(iv_tab03);
                break;
            case PAGE_04:
                tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(3).tab_image_on).into(iv_tab04);
                break;
            case PAGE_05:
                tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(4).tab_image_on).into(iv_tab05);
                break;
        }
    }

    /**
     * The "hide" command hides the bar; any other string, including null, shows it, unless this is
     * a single-page screen.
     */
    public void setTabsVisiable(String command) {
        Message message = myHandler.obtainMessage();
        message.obj = command;
        message.what = CODE_BOTTOM_BAR;
        myHandler.sendMessage(message);
    }

    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper.
     * Callers on other threads can therefore use selectTab and setTabsVisiable, and the views are
     * still changed on that looper.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_BOTTOM_BAR:
                    String command = (String) msg.obj;
                    try {
                        if (isSinglePage) {
                            view_btm_line.setVisibility(View.GONE);
                            bottom_bar.setVisibility(View.GONE);
                        } else {
                            if ("hide".equals(command)) {
                                view_btm_line.setVisibility(View.GONE);
                                bottom_bar.setVisibility(View.GONE);
                            } else {
                                view_btm_line.setVisibility(View.VISIBLE);
                                bottom_bar.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CODE_TAB:
                    String tabName = (String) msg.obj;
                    // Only "tab2" to "tab5" are matched; any other name, including "tab1" or null,
                    // selects tab 1.
                    if ("tab2".equals(tabName)) {
                        currentTabIndex = PAGE_02;
                    } else if ("tab3".equals(tabName)) {
                        currentTabIndex = PAGE_03;
                    } else if ("tab4".equals(tabName)) {
                        currentTabIndex = PAGE_04;
                    } else if ("tab5".equals(tabName)) {
                        currentTabIndex = PAGE_05;
                    } else {
                        currentTabIndex = PAGE_01;
                    }
                    updateIconsAndTextColor();
                    switchFragment();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Time of the last back press that showed the exit hint; 0 until the first one.
     */
    private long firstClickBackTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long secondTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The web view's own history is used first; only when it cannot go back does the back
            // press count toward leaving.
            if (cFragment != null && ((BaseH5FragmentV2) cFragment).webViewGoBack()) {
                return true;
            } else {
                // Two presses within 2000 ms end the process. Example: a hint at t=10000 followed
                // by a press at t=11500 gives 1500 < 2000, so the process exits. The very first
                // press compares against 0, so it always shows the hint.
                if (secondTime - firstClickBackTime < 2000)
                    System.exit(0);
                else {
                    Toast.makeText(this, R.string.press_again_2exit, Toast.LENGTH_SHORT).show();
                    firstClickBackTime = System.currentTimeMillis();
                }
            }
            // The back key is always consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results are forwarded only to the page on screen; nothing is forwarded before the first
        // page is shown.
        if (cFragment != null) {
            cFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    LocationManager locationManager;

    /**
     * One listener instance is used both to request updates and to remove them, so the removal
     * applies to the same registration.
     */
    CityLocationListener locationListener = new CityLocationListener();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still waiting for its first fix ends with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Handles the first fix only: it starts the address lookup and then removes its own updates.
     * The other callbacks do nothing.
     */
    private class CityLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            String msg = "onLocationChanged:" +
                    "latitude-> " + location.getLatitude() + " " +
                    "Longtitude-> " + location.getLongitude();
            Log.d("BaseH5", msg);
            getCityInfo(location.getLatitude(), location.getLongitude());
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }


}
