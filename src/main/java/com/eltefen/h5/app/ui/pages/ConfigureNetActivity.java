/*
 * Runs the phone-side flow that sends the current Wi-Fi network's SSID, BSSID and a password to a
 * device through EsptouchTask, then returns the device's BSSID to the caller. onCreate checks
 * permissions, GPS and the 5 GHz band. doCoarseLocation registers a connectivity receiver that
 * keeps mCurrentSSID current. The start button opens a password dialog that leads to
 * configureDeviceWifi, which scans for the BSSID and launches ConfigureTask off the UI thread. The
 * activity and its inner task share mCurrentSSID, the scan lists, the three body panels and the
 * stored password. scanWifi needs wifimanager and the lists that updateCurrentConnectionInfo and
 * doCoarseLocation create.
 */
package com.eltefen.h5.app.ui.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.esptouch.EsptouchTask;
import com.eltefen.h5.app.esptouch.IEsptouchResult;
import com.eltefen.h5.app.models.ConfigureDeviceInfo;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialog;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ConfigureNetActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ConfigureNetActivity";
    /**
     * Request code for the location settings screen; onActivityResult matches it to run
     * doCoarseLocation again.
     */
    private static final int GPS_REQUEST_CODE = 0X1C8;
    /**
     * Request code for the Wi-Fi settings screen opened from the 5 GHz dialog; onActivityResult
     * has no branch for it.
     */
    private static final int WIFI_REQUEST_CODE = 0X1C9;
    /**
     * Set on each updateCurrentConnectionInfo call and read by scanWifi when it starts a scan.
     */
    private WifiManager wifimanager;
    /**
     * Replaced by scanWifi with the latest getScanResults list and read by
     * updateCurrentConnectionInfo and scanApBssidBySsid.
     */
    private volatile List<ScanResult> mScanResultList;
    /**
     * SSIDs of mScanResultList in the same order, rebuilt on each scan; doCoarseLocation creates
     * it empty.
     */
    private volatile List<String> mScanResultSsidList;
    private TextView tvTitle;
    private ImageView iv_config_wifi;
    /**
     * Along with the next two panels this is one of three body states (ready, configuring,
     * failed); onClick and ConfigureTask always set exactly one of them visible.
     */
    private RelativeLayout rl_body_2config;
    private RelativeLayout rl_body_configing;
    private RelativeLayout rl_body_failed;
    private ImageView ivRotateLoading;
    private Button btn_start_config;
    /**
     * Re-reads the current SSID on each connectivity change, so mCurrentSSID follows network
     * switches while the screen is open.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateCurrentConnectionInfo();
            }
        }
    };
    /**
     * Keeps onDestroy and the retry button from unregistering a receiver that is not registered;
     * doCoarseLocation sets it each time it registers.
     */
    private boolean mReceiverRegistered;
    /**
     * SSID shown in the password dialog and sent to the device; updateCurrentConnectionInfo turns
     * a null into an empty string.
     */
    private String mCurrentSSID;

    /**
     * Example: WifiInfo reports "Home" wrapped in double quotes, and replace removes every double
     * quote to give Home, the form that ScanResult.SSID uses.
     */
    public String getWIFISSID(Activity mActivity) {
        String ssid = "unknown id";
        // API 27 reads the SSID from the active network, or gets the placeholder; every other
        // level reads it from WifiManager.
        if (Build.VERSION.SDK_INT == 27) {
            ConnectivityManager connManager = (ConnectivityManager) mActivity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    // The active network's extra info is returned with all double quotes removed;
                    // null extra info falls through to the placeholder.
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
            return ssid;
        }
        WifiManager mWifiManager = (WifiManager) mActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (Build.VERSION.SDK_INT < 19) {
            return info.getSSID();
        } else {
            return info.getSSID().replace("\"", "");
        }
    }

    /**
     * Refreshes mCurrentSSID and wifimanager and then scans; doCoarseLocation and the connectivity
     * receiver both call it.
     */
    private void updateCurrentConnectionInfo() {
        mCurrentSSID = getWIFISSID(this);
        // Assigned before scanWifi runs, because scanWifi calls startScan on it.
        wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Normalized to empty so the TextUtils check and the equals calls below never see null.
        if (mCurrentSSID == null) {
            mCurrentSSID = "";
        }
        // The "unknown id" placeholder is not empty, so it still triggers a scan.
        if (!TextUtils.isEmpty(mCurrentSSID)) {
            // Refreshes mScanResultList, which the loop below walks.
            scanWifi();
            for (int i = 0; i < mScanResultList.size(); i++) {
                String ssid = mScanResultList.get(i).SSID;
                // Only an entry with the same name matches; the current value then stays as it is.
                if (mCurrentSSID.equals(ssid)) {
                    mCurrentSSID = ssid;
                    Log.d(TAG, "ssid:" + mCurrentSSID);
                    break;
                }
            }
        }
    }

    /**
     * Runs in order: views, then the permission check or request, then the GPS and 5 GHz checks,
     * each of which may show its own dialog whatever the other finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_net);
        initViews();

        //控制权限
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE)) {
            // Permissions are already held, so the receiver and scan start at once; otherwise
            // requestPermissions asks with COARSE_LOCATION_CODE.
            doCoarseLocation();
        } else {
            requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        //控制GPS
        if (!MobileUtil.isGpsOpen(this)) {
            // Back and outside touches cannot dismiss this dialog; cancel closes the activity and
            // confirm opens location settings, whose return onActivityResult handles.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("配网需要GPS权限，现在就去打开GPS?")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, GPS_REQUEST_CODE);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        // Shown when the connected network is on the 5 GHz band; its only button opens the Wi-Fi
        // settings screen.
        if (isWifi5G(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您的手机wifi是5G频段,不能配网。请先改成2.4G频段，再进行配网。")
                    .setPositiveButton("设置wifi频段为2.4G", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivityForResult(intent, WIFI_REQUEST_CODE);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQUEST_CODE) {
            // The location settings screen always returns RESULT_CANCELED, so whether location is
            // on now decides.
            if (MobileUtil.isGpsOpen(this)) {
                doCoarseLocation();
            }
        }
    }

    /**
     * Resets both scan lists, registers the connectivity receiver and reads the current SSID; the
     * retry button unregisters first so mReceiverRegistered stays accurate.
     */
    @Override
    public void doCoarseLocation() {
        // Both lists must exist before scanWifi runs, since scanWifi clears mScanResultSsidList.
        mScanResultList = new ArrayList<>();
        mScanResultSsidList = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        updateCurrentConnectionInfo();
    }

    /**
     * Finds the views, sends clicks to this activity's onClick and starts the two frame
     * animations.
     */
    @Override
    protected void initViews() {
        Button btnLeft = findViewById(R.id.btn_header_left);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_header_title);
        tvTitle.setText("WIFI配置");
        iv_config_wifi = findViewById(R.id.iv_config_wifi);
        iv_config_wifi.setBackgroundResource(R.drawable.anim_config_net);
        // The cast needs anim_config_net to be an animation-list drawable; any other drawable
        // throws ClassCastException here.
        AnimationDrawable ad = (AnimationDrawable) iv_config_wifi.getBackground();
        ad.start();
        rl_body_2config = findView(R.id.rl_body_2config);
        rl_body_configing = findView(R.id.rl_body_configing);
        rl_body_failed = findView(R.id.rl_body_failed);
        btn_start_config = findViewById(R.id.btn_start_config);
        btn_start_config.setOnClickListener(this);
        // Clicks on tv_config_info reach the default branch of onClick.
        findViewById(R.id.tv_config_info).setOnClickListener(this);
        ivRotateLoading = findView(R.id.iv_config_anim);
        ivRotateLoading.setBackgroundResource(R.drawable.anim_configing_net);
        AnimationDrawable adLoading = (AnimationDrawable) ivRotateLoading.getBackground();
        adLoading.start();
        findViewById(R.id.btn_config_again).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a registered receiver is unregistered, once; otherwise IllegalArgumentException is
        // thrown.
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        ivRotateLoading.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry re-registers the receiver, refreshes the SSID and resets to the ready panel,
            // then performClick runs the start-button branch so the password dialog opens again.
            case R.id.btn_config_again: {
                if (mReceiverRegistered) {
                    unregisterReceiver(mReceiver);
                    mReceiverRegistered = false;
                }
                doCoarseLocation();
                tvTitle.setText("WIFI配置");
                rl_body_2config.setVisibility(View.VISIBLE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.GONE);
                btn_start_config.performClick();
                break;
            }
            case R.id.btn_header_left:
                finish();
                break;
            case R.id.btn_start_config:
                // Stops with a toast when isWifiConnect reports no Wi-Fi connection.
                if (!isWifiConnect()) {
                    ToastUtil.toastShort(this, "请先连接wifi");
                    return;
                }
                // Pre-fills the dialog with the password saved after the last successful run; null
                // when none is saved.
                String wifiPwd = logMessage.getString("wifiPassword", null);
                final ConfigWifiDialog dialog = new ConfigWifiDialog(mContext, R.style.DialogTheme);
                dialog.setMyTitle("当前连接WIFI：" + mCurrentSSID);
                dialog.setCancelable(false);
                dialog.setMyPwd(wifiPwd);
                // The positive button dismisses the dialog first and then starts configuration
                // with the entered password.
                dialog.setDialogListener(new ConfigWifiDialog.MyDialogListener() {
                    @Override
                    public void onClickPositive(String password) {
                        dialog.dismiss();
                        configureDeviceWifi(password);
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the BSSID for the current SSID and starts ConfigureTask; an empty SSID or no matching
     * scan entry only shows a toast.
     */
    private void configureDeviceWifi(String password) {
        String apSsid = mCurrentSSID;
        // Hidden-SSID mode is always off on this path.
        boolean isSsidHidden = false;
        if (!TextUtils.isEmpty(apSsid)) {
            // Makes up to three scans on the calling thread, which here is the UI thread.
            String apBssid = scanApBssidBySsid(apSsid);
            if (apBssid == null) {
                Toast.makeText(ConfigureNetActivity.this,
                        getString(R.string.esp_esptouch_cannot_find_ap_hing, apSsid),
                        Toast.LENGTH_LONG).show();
            } else {
                ConfigureTask task = new ConfigureTask(ConfigureNetActivity.this, apSsid, apBssid, password, isSsidHidden);
                task.execute();
            }
        } else {
            Toast.makeText(ConfigureNetActivity.this, R.string.esp_esptouch_connection_hint, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one EsptouchTask off the UI thread: onPreExecute shows the configuring panel and
     * onPostExecute picks one of four outcomes, writing directly to the activity's views and
     * password store.
     */
    private class ConfigureTask extends AsyncTask<String, Void, IEsptouchResult> implements DialogInterface
            .OnCancelListener{
        private final String mSsid;
        private String mPassword;
        private EsptouchTask mTask;
        private Activity mActivity;

        public ConfigureTask(Activity activity, String apSsid, String apBssid, String password, boolean isSsidHidden) {
            mActivity = activity;
            mSsid = apSsid;
            mPassword = password;
            // Created in the constructor, so the SSID, BSSID, password and hidden flag are fixed
            // before execute is called.
            mTask = new EsptouchTask(apSsid, apBssid, password, isSsidHidden, ConfigureNetActivity.this);
        }

        @Override
        protected void onPreExecute() {
            tvTitle.setText("设备配网中");
            rl_body_2config.setVisibility(View.GONE);
            rl_body_configing.setVisibility(View.VISIBLE);
            rl_body_failed.setVisibility(View.GONE);
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            // A blocking call, which is why it runs in doInBackground.
            return mTask.executeForResult();
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            // Checked in order: success, cancel, then failure split by the current SSID. For
            // example, a run on Home that fails while mCurrentSSID is still Home shows the failed
            // panel; after a switch to another network it shows a toast and the ready panel.
            if (result.isSuc()) {
                // The password is kept only here; every other branch removes it, so the next
                // dialog is pre-filled only with a password that worked.
                logMessage.edit().putString("wifiPassword", mPassword).commit();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_suc, Toast.LENGTH_LONG).show();
                ConfigureDeviceInfo configureInfo = new ConfigureDeviceInfo();
                configureInfo.bssid = result.getBssid();
                // Also copied into a static field on H5Application and returned to the caller as
                // the device_bssid extra with RESULT_OK.
                H5Application.device_bssid = configureInfo.bssid;
                configureInfo.hostAddress = result.getInetAddress().getHostAddress();
                configureInfo.address = result.getInetAddress().getAddress();
                Log.d("0402", "device_bssid:" + configureInfo.bssid);
                Intent data = new Intent();
                data.putExtra("device_bssid", configureInfo.bssid);
                setResult(Activity.RESULT_OK, data);

                finish();
            } else if (result.isCancelled()) {
                logMessage.edit().remove("wifiPassword").commit();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_cancel, Toast.LENGTH_LONG).show();
                tvTitle.setText("WIFI配置");
                rl_body_2config.setVisibility(View.VISIBLE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.GONE);
            } else if (mCurrentSSID.equals(mSsid)) {
                logMessage.edit().remove("wifiPassword").commit();
                tvTitle.setText("搜索并连接设备");
                rl_body_2config.setVisibility(View.GONE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.VISIBLE);
            } else {
                logMessage.edit().remove("wifiPassword").commit();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_over, Toast.LENGTH_LONG).show();
                tvTitle.setText("WIFI配置");
                rl_body_2config.setVisibility(View.VISIBLE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.GONE);
            }
        }

        /**
         * Stops the running EsptouchTask through interrupt and shows the cancel toast.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mTask != null) {
                mTask.interrupt();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_cancel, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String scanApBssidBySsid(String ssid) {
        // An empty SSID returns at once without scanning.
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        boolean find = false;
        int retryTime = 0;
        // Tries at most three scans and returns the first BSSID whose SSID matches exactly.
        // Returns null if nothing matches.
        while (!find && retryTime < 3) {
            scanWifi();
            for (ScanResult result : mScanResultList) {
                if (result.SSID.equals(ssid)) {
                    find = true;
                    return result.BSSID;
                }
            }
            retryTime++;
        }
        return null;
    }

    /**
     * startScan only requests a scan; getScanResults returns whatever results exist at that
     * moment, which may come from before the request.
     */
    private void scanWifi() {
        wifimanager.startScan();
        mScanResultList = wifimanager.getScanResults();
        // Cleared and refilled so that it matches mScanResultList index by index.
        mScanResultSsidList.clear();
        for (ScanResult result : mScanResultList) {
            mScanResultSsidList.add(result.SSID);
        }
    }

    /**
     * Gets the connection frequency in MHz from WifiInfo above API 21, otherwise from the scan
     * entry matching the connected SSID; freq stays 0 when nothing matches, which counts as not 5
     * GHz.
     */
    public static boolean isWifi5G(Context context) {
        int freq=0;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if(Build.VERSION.SDK_INT>21) {
            freq = wifiInfo.getFrequency();
        }else{
            String ssid = wifiInfo.getSSID();
            if (ssid != null && ssid.length() > 2) {
                // Drops the first and last character, so a quoted "Home" becomes Home and can be
                // compared with ScanResult.SSID.
                String ssidTemp = ssid.substring(1, ssid.length() - 1);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (final ScanResult result : scanResults) {
                    if (result.SSID.equals(ssidTemp)) {
                        freq = result.frequency;
                        break;
                    }
                }
            }
        }

        // Example: 5180 lies inside the open range and returns true, while 2437 or the default 0
        // returns false.
        if(freq > 4900 && freq < 5900){
            // Device is on 5 GHz band
            return true;
        }
        return false;
    }
}
