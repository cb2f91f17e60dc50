/*
 * Runs the app's main screen: a bottom bar of up to five tabs, each showing one web page in a
 * BaseH5Fragment inside a single container. On start it asks the server for the tab list and
 * rewrites the LitePal TabItem table, while a task posted 50 ms later builds the bar and fragments
 * from whatever rows that table holds at that moment. currentTabIndex (1 to 5) is shared by
 * clicks, selectTab, updateIconsAndTextColor and switchFragment, and fragments is indexed by
 * currentTabIndex minus one. It also takes one network location fix, looks up the address, and
 * stores it with the coordinates in H5Application. Back presses go to the web page history first,
 * then need a second press within two seconds to exit.
 */
package com.eltefen.h5.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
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
import com.eltefen.h5.app.ui.fragments.BaseH5Fragment;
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

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * One-based tab numbers; the tabs list and the fragments list are both indexed with PAGE_xx -
     * 1.
     */
    private static final int PAGE_01 = 1;
    private static final int PAGE_02 = 2;
    private static final int PAGE_03 = 3;
    private static final int PAGE_04 = 4;
    private static final int PAGE_05 = 5;
    private FrameLayout fragment_container;
    private View view_btm_line;
    private LinearLayout bottom_bar;
    private RelativeLayout rl_tab01;
    private RelativeLayout rl_tab02;
    private RelativeLayout rl_tab03;
    private RelativeLayout rl_tab04;
    private RelativeLayout rl_tab05;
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
     * Re-enables the bottom bar after each switch; it is created on the UI thread, so its tasks
     * run there.
     */
    private Handler handler = new Handler();
    /**
     * True when at most one tab is stored; setTabsVisiable then keeps the bar hidden whatever
     * command it gets.
     */
    private boolean isSinglePage = false;

    /**
     * Fragments for tabs 1 to 5. A field stays null when fewer tabs were stored, and onClick casts
     * these to BaseH5Fragment to reload the current page.
     */
    private Fragment mFragment01;
    private Fragment mFragment02;
    private Fragment mFragment03;
    private Fragment mFragment04;
    private Fragment mFragment05;
    private int currentTabIndex = PAGE_01;
    /**
     * Snapshot of the stored TabItem rows, read in initViews; a later server reply changes the
     * table but not this list.
     */
    private List<TabItem> tabs;

    /**
     * Built in tab order by initFragment, so entry i belongs to tab i + 1.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * The fragment currently shown; switchFragment hides it before showing the next one, and back
     * presses are sent to it.
     */
    private Fragment cFragment;

    /**
     * The tab request starts first, but its reply arrives asynchronously, so the delayed task does
     * not wait for it. After the 50 ms delay, views and fragments are built. Location starts at
     * once if both location permissions are held; otherwise a request is made with
     * COARSE_LOCATION_CODE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate" + "====:" + System.currentTimeMillis());
        getTabsInfo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
                initFragment();
                Log.d(TAG, "handler finished:" + System.currentTimeMillis());
                if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    doCoarseLocation();
                } else {
                    requestPermissions(Constants.COARSE_LOCATION_CODE, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                }
            }
        }, 50);

    }

    /**
     * Set in doCoarseLocation; it stays null if location was never started, which onDestroy checks
     * before unregistering.
     */
    LocationManager locationManager;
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
     * Wants a single fix: the first update reports its coordinates and then unregisters the
     * listener. Status and provider callbacks are ignored.
     */
    private class CityLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            getCityInfo(location.getLatitude(), location.getLongitude());
            // The listener is registered with zero minimum time and distance. Without this line it
            // would keep receiving fixes and send a new address request for each one.
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Asks only the network provider, with minimum time and distance of 0, so the first available
     * fix is delivered. The permission is checked again because registering needs a granted
     * location permission. If neither permission is granted, nothing is registered and
     * locationManager stays set but idle.
     */
    @Override
    public void doCoarseLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    private void getCityInfo(final double lat, final double Lng) {
        // The coordinates travel as one "lat,lng" string; for example, 31.23 and 121.47 become
        // "31.23,121.47".
        WeatherRetrofit.getInstance().getLocInfo(lat + "," + Lng, new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                // The globals change only for a body whose status is "OK". Any other reply, or a
                // failure, leaves the previous address and coordinates in place.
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

    /**
     * 初始化fragment
     */
    private void initFragment() {
        // Makes one fragment per stored tab. The nesting means a list of three yields fragments 1
        // to 3 and leaves mFragment04 and mFragment05 null. Rows past the fifth are ignored. Tab 1
        // is made current and shown; with no rows, nothing is built or shown.
        if (tabs != null && tabs.size() > 0) {
            mFragment01 = new BaseH5Fragment();
            ((BaseH5Fragment) mFragment01).setPageUrl(tabs.get(PAGE_01 - 1).url);
            fragments.add(mFragment01);
            currentTabIndex = PAGE_01;
            if (tabs.size() >= 2) {
                mFragment02 = new BaseH5Fragment();
                ((BaseH5Fragment) mFragment02).setPageUrl(tabs.get(PAGE_02 - 1).url);
                fragments.add(mFragment02);
                if (tabs.size() >= 3) {
                    mFragment03 = new BaseH5Fragment();
                    ((BaseH5Fragment) mFragment03).setPageUrl(tabs.get(PAGE_03 - 1).url);
                    fragments.add(mFragment03);
                    if (tabs.size() >= 4) {
                        mFragment04 = new BaseH5Fragment();
                        ((BaseH5Fragment) mFragment04).setPageUrl(tabs.get(PAGE_04 - 1).url);
                        fragments.add(mFragment04);
                        if (tabs.size() >= 5) {
                            mFragment05 = new BaseH5Fragment();
                            ((BaseH5Fragment) mFragment05).setPageUrl(tabs.get(PAGE_05 - 1).url);
                            fragments.add(mFragment05);
                        }
                    }
                }
            }
        }
        // switchFragment reads from fragments, so it is called only when at least one fragment
        // exists.
        if (!fragments.isEmpty())
            switchFragment();
    }

    /**
     * 切换到指定的tab
     *
     * @param tabName
     */
    public void selectTab(String tabName) {
        // Any name other than "tab2" to "tab5", including null, selects tab 1. The chosen tab must
        // have been built, since switchFragment looks it up at currentTabIndex - 1.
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
    }

    /**
     * 切换fragment
     */
    private synchronized void switchFragment() {
        // The bar is disabled for two seconds after every switch, and the re-enable runs on
        // handler.
        bottom_bar.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottom_bar.setEnabled(true);
            }
        }, 2000);
        Fragment fragment = fragments.get(currentTabIndex - 1);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // The first fragment shown is added with its tab number as its tag. Later switches hide
        // cFragment, then show the target if it was added before, or add it now. Each page is
        // therefore created once and kept while hidden.
        if (cFragment == null && !fragment.isAdded()) {
            beginTransaction.add(R.id.fragment_container, fragment, "" + currentTabIndex);
        } else {
            if (fragment.isAdded()) {
                beginTransaction.hide(cFragment).show(fragment);
            } else {
                beginTransaction.hide(cFragment).add(R.id.fragment_container, fragment);
            }
        }
        cFragment = fragment;
        // Allowing state loss lets a switch commit even after the activity state was saved, at the
        // cost of that switch not being restored.
        beginTransaction.commitAllowingStateLoss();
        Log.d(TAG, "switchFragment======: " + System.currentTimeMillis());

    }

    /**
     * Tab rows are read from the database here, so tabs depends on this running before
     * initFragment and updateIconsAndTextColor. With zero or one row, the bar and its line are
     * hidden. Tab slots beyond the stored count are left as the layout defines them.
     */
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
        tabs = LitePal.findAll(TabItem.class);

        if (tabs.isEmpty() || tabs.size() <= 1) {
            view_btm_line.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.GONE);
            isSinglePage = true;
        } else {
            isSinglePage = false;
            view_btm_line.setVisibility(View.VISIBLE);
            bottom_bar.setVisibility(View.VISIBLE);
            if (tabs.size() >= 2) {
                rl_tab01.setVisibility(View.VISIBLE);
                rl_tab02.setVisibility(View.VISIBLE);
                tv_tab01.setText(tabs.get(PAGE_01 - 1).tab_text);
                tv_tab02.setText(tabs.get(PAGE_02 - 1).tab_text);
                // Tab 1 starts as the current tab, so only it loads its "on" image; every other
                // present tab loads its "off" image.
                Glide.with(this).load(tabs.get(PAGE_01 - 1).tab_image_on).into(iv_tab01);
                Glide.with(this).load(tabs.get(PAGE_02 - 1).tab_image_off).into(iv_tab02);
                if (tabs.size() >= 3) {
                    rl_tab03.setVisibility(View.VISIBLE);
                    tv_tab03.setText(tabs.get(PAGE_03 - 1).tab_text);
                    Glide.with(this).load(tabs.get(PAGE_03 - 1).tab_image_off).into(iv_tab03);
                    if (tabs.size() >= 4) {
                        rl_tab04.setVisibility(View.VISIBLE);
                        tv_tab04.setText(tabs.get(PAGE_04 - 1).tab_text);
                        Glide.with(this).load(tabs.get(PAGE_04 - 1).tab_image_off).into(iv_tab04);
                        if (tabs.size() >= 5) {
                            rl_tab05.setVisibility(View.VISIBLE);
                            tv_tab05.setText(tabs.get(PAGE_05 - 1).tab_text);
                            Glide.with(this).load(tabs.get(PAGE_05 - 1).tab_image_off).into(iv_tab05);
                        }
                    }
                }

            }
        }
    }


    private void getTabsInfo() {
        // Without a connection it shows a toast and returns, leaving the previously stored tabs
        // untouched.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        String language = LocalManageUtil.getSystemLocaleLng(mContext);
        UserManageRetrofit.getInstance().getHomeTabs(language, new Callback<HomeTabRsp>() {
            @Override
            public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                if (response.body() != null && response.body().code == Constants.HTTP_OK) {
                    // The login URL and version from the reply are saved to the logMessage
                    // preferences, each with a synchronous commit.
                    logMessage.edit().putString("loginUrl", response.body().data.login_url).commit();
                    logMessage.edit().putString("version", response.body().data.version).commit();
                    Log.d(TAG, "onResponse: " + response.body().data.tabs.toString());
                    ArrayList<TabItem> tabs = response.body().data.tabs;
                    // All old rows are deleted before the new ones are saved in reply order, so
                    // the table holds only the latest list rather than a mix of old and new.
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
        });
    }

    /**
     * Only logs each stored row; it changes nothing.
     */
    private void findAllData() {
        List<TabItem> list = LitePal.findAll(TabItem.class);
        for (TabItem tabItem : list) {
            Log.d(TAG, tabItem.toString());
        }
    }

    /**
     * Tapping the tab that is already current reloads its page and returns without switching.
     * Otherwise the tapped tab becomes current, and its colours and fragment are updated.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tab01:
                if (currentTabIndex == PAGE_01) {
                    ((BaseH5Fragment) mFragment01).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_01;
                break;
            case R.id.rl_tab02:
                if (currentTabIndex == PAGE_02) {
                    ((BaseH5Fragment) mFragment02).reLoadPage();
                    return;
                }

                currentTabIndex = PAGE_02;
                break;
            case R.id.rl_tab03:
                if (currentTabIndex == PAGE_03) {
                    ((BaseH5Fragment) mFragment03).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_03;
                break;
            case R.id.rl_tab04:
                if (currentTabIndex == PAGE_04) {
                    ((BaseH5Fragment) mFragment04).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_04;
                break;
            case R.id.rl_tab05:
                if (currentTabIndex == PAGE_05) {
                    ((BaseH5Fragment) mFragment05).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_05;
                break;
        }
        updateIconsAndTextColor();
        switchFragment();

    }

    /**
     * 更新icon和文字颜色
     */
    private void updateIconsAndTextColor() {
        // Every present tab is first reset to the off colour and image, then the current one is
        // set on. For example, moving from tab 1 to tab 3 turns tab 1 off and tab 3 on. The reset
        // runs only with two or more tabs.
        if (tabs.size() >= 2) {
            tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_off));
            tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_off));
            Glide.with(this).load(tabs.get(PAGE_01 - 1).tab_image_off).into(iv_tab01);
            Glide.with(this).load(tabs.get(PAGE_02 - 1).tab_image_off).into(iv_tab02);
            if (tabs.size() >= 3) {
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_off));
                Glide.with(this).load(tabs.get(PAGE_03 - 1).tab_image_off).into(iv_tab03);
                if (tabs.size() >= 4) {
                    tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_off));
                    Glide.with(this).load(tabs.get(PAGE_04 - 1).tab_image_off).into(iv_tab04);
                    if (tabs.size() >= 5) {
                        tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_off));
                        Glide.with(this).load(tabs.get(PAGE_05 - 1).tab_image_off).into(iv_tab05);
                    }
                }
            }
        }
        switch (currentTabIndex) {
            case PAGE_01:
                tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(PAGE_01 - 1).tab_image_on).into(iv_tab01);
                break;
            case PAGE_02:
                tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(PAGE_02 - 1).tab_image_on).into(iv_tab02);
                break;
            case PAGE_03:
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(PAGE_03 - 1).tab_image_on).into(iv_tab03);
                break;
            case PAGE_04:
                tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(PAGE_04 - 1).tab_image_on).into(iv_tab04);
                break;
            case PAGE_05:
                tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(PAGE_05 - 1).tab_image_on).into(iv_tab05);
                break;
        }
    }

    /**
     * 隐藏和显示tabs
     *
     * @param command
     */
    public void setTabsVisiable(String command) {
        // The command "hide" hides the bar and its line; any other value, including null, shows
        // them. On a single-page screen both always stay hidden.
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
    }

    /**
     * Time of the last back press that showed the exit hint. Because it starts at 0, the first
     * press always shows the hint.
     */
    private long firstClickBackTime = 0;

    /**
     * Back first tries the current page's web history; if that goes back, nothing else happens.
     * Otherwise, two presses within 2000 ms end the process. With the hint shown at 10,000 ms, a
     * press at 11,500 gives a gap of 1,500 and exits. A press at 12,500 shows the hint again and
     * restarts the window. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long secondTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cFragment != null && ((BaseH5Fragment) cFragment).webViewGoBack()) {
                return true;
            } else {
                if (secondTime - firstClickBackTime < 2000) {
                    System.exit(0);
                } else {
                    Toast.makeText(this, R.string.press_again_2exit, Toast.LENGTH_SHORT).show();
                    firstClickBackTime = System.currentTimeMillis();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
