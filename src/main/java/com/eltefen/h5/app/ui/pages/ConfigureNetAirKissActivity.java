/*
 * Guides the user through sending Wi-Fi credentials to a device over UDP and returns the device's
 * reply as a result. onCreate checks GPS, onResume checks the band and location permission and
 * reads the SSID, and the start button asks for the password. configureDeviceWifi then runs two Rx
 * subscriptions at once: one broadcasts AirKissEncoder's output to port 10000 on an io thread, and
 * the other listens on port 10001 on its own thread. Both deliver to the main thread, which
 * toggles three body layouts, finishes with "device_bssid" on success, and is unsubscribed in
 * onStop and onDestroy.
 */
package com.eltefen.h5.app.ui.pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.ui.pages.airkiss.AirKissEncoder;
import com.eltefen.h5.app.ui.pages.airkiss.DeviceUtils;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialogV2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * The suppression covers calls such as checkSelfPermission, requestPermissions and getFrequency,
 * each of which runs only behind an SDK_INT check further down.
 */
@SuppressLint("NewApi")
public class ConfigureNetAirKissActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ConfigureNetActivity";

    /**
     * Only GPS_REQUEST_CODE is acted on in onActivityResult; returning from Wi-Fi settings is
     * handled by the 5 GHz check that onResume repeats.
     */
    private static final int GPS_REQUEST_CODE = 456;
    private static final int WIFI_REQUEST_CODE = 457;

    private ImageView ivRotateLoading;

    private TextView tvTitle;

    private ImageView iv_config_wifi;

    private RelativeLayout rl_body_2config;

    private RelativeLayout rl_body_configing;

    private RelativeLayout rl_body_failed;

    private Button btn_start_config;

    /**
     * Set from DeviceUtils.getSSID in onResume (only once permission is granted) and in
     * doCoarseLocation, then shown as the password dialog's title; it stays null if neither path
     * ever succeeds.
     */
    private String mCurrentSSID;

    private String mWifiPassword;

    /**
     * Written on the receive thread before "success" is emitted, then read on the main thread in
     * onNext, so it is set whenever the result is delivered.
     */
    private String macAddress = null;
    private Subscription sendSubs;
    private Subscription receiveSubs;
    /**
     * Never reset, so one activity instance asks for location at most once, even after a denial.
     */
    private boolean permissionRequested;
    /**
     * Kept so that onResume does not stack a second 5 GHz dialog while one is still showing.
     */
    private AlertDialog wifi5GDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_net);
        initViews();
        // The dialog cannot be dismissed without a choice: cancel closes the page, and confirm
        // opens location settings, whose return is handled in onActivityResult.
        if (!MobileUtil.isGpsOpen(this)) {                          //判断GPS是否打开
            new AlertDialog.Builder(this).setTitle(R.string.tips).setMessage(R.string.distribution_open_gps)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);            //打开GPS的设置界面
                            startActivityForResult(intent, GPS_REQUEST_CODE);
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    /**
     * 检查位置权限，未授予时发起请求
     */
    public boolean checkPermission(Activity context) {
        // Android 9.0需要进行动态权限获取
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        } else {
            // Returns false both while the request is pending and after a denial, so onResume
            // leaves mCurrentSSID unchanged in both cases.
            int result = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else if (!permissionRequested) {
                // Asked once: the dialog's answer resumes the page, which must not ask again.
                permissionRequested = true;
                String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
                context.requestPermissions(permission, 1001);
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The only button opens Wi-Fi settings, and pressing it dismisses the dialog, so the next
        // onResume tests the band again and shows a fresh dialog if the phone is still on 5 GHz.
        if(isWifi5G(this) && (wifi5GDialog == null || !wifi5GDialog.isShowing())){//5G
            wifi5GDialog = new AlertDialog.Builder(this).setTitle(R.string.tips).setMessage(R.string.require_wifi_mode_24)
                    .setPositiveButton(R.string.set_wifi_24g, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);            //打开WiFi的设置界面
                            startActivityForResult(intent, WIFI_REQUEST_CODE);
                        }
                    }).setCancelable(false).show();
        }
        // Re-read on every resume, so an SSID changed in system settings is picked up when the
        // user returns.
        if (checkPermission(this)) {
            mCurrentSSID = DeviceUtils.getSSID(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A configuration still running is cancelled here, so the page goes back to its start
        // view and says so.
        if (!isFinishing() && null != this.receiveSubs && !this.receiveSubs.isUnsubscribed()) {
            Toast.makeText(mContext, R.string.esp_esptouch_result_cancel, Toast.LENGTH_LONG).show();
            this.tvTitle.setText(R.string.wifi_configuration);
            this.rl_body_2config.setVisibility(View.VISIBLE);
            this.rl_body_configing.setVisibility(View.GONE);
        }
        // The fields are nulled so that later checks, such as the one in onDestroy, treat the page
        // as idle.
        if (null != this.sendSubs && !this.sendSubs.isUnsubscribed()) {
            this.sendSubs.unsubscribe();
            this.sendSubs = null;
        }
        if (null != this.receiveSubs && !this.receiveSubs.isUnsubscribed()) {
            this.receiveSubs.unsubscribe();
            this.receiveSubs = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats onStop's cleanup; after onStop has run, both fields are already null and this
        // does nothing.
        if (null != this.sendSubs && !this.sendSubs.isUnsubscribed()) {
            this.sendSubs.unsubscribe();
            this.sendSubs = null;
        }
        if (null != this.receiveSubs && !this.receiveSubs.isUnsubscribed()) {
            this.receiveSubs.unsubscribe();
            this.receiveSubs = null;
        }
        ivRotateLoading.clearAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 获取位置权限后再获取ssid
        // The location settings screen always returns RESULT_CANCELED, so whether location is on
        // now decides.
        if (requestCode == GPS_REQUEST_CODE && MobileUtil.isGpsOpen(this)) {
            doCoarseLocation();
        }
    }

    @Override
    public void doCoarseLocation() {
        // When the phone is not on Wi-Fi, the previously read SSID is kept.
        if(DeviceUtils.isWifi(this)){
            mCurrentSSID = DeviceUtils.getSSID(ConfigureNetAirKissActivity.this);
        }
    }

    @Override
    protected void initViews() {
        Button btnLeft = this.findViewById(R.id.btn_header_left);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        this.tvTitle = this.findViewById(R.id.tv_header_title);
        this.tvTitle.setText(R.string.wifi_configuration);
        this.iv_config_wifi = this.findViewById(R.id.iv_config_wifi);
        // Both frame animations start once here and keep running whichever body layout is visible.
        this.iv_config_wifi.setBackgroundResource(R.drawable.anim_config_net);
        AnimationDrawable ad = (AnimationDrawable) this.iv_config_wifi.getBackground();
        ad.start();
        this.rl_body_2config = this.findView(R.id.rl_body_2config);
        this.rl_body_configing = this.findView(R.id.rl_body_configing);
        this.rl_body_failed = this.findView(R.id.rl_body_failed);
        this.btn_start_config = this.findViewById(R.id.btn_start_config);
        this.btn_start_config.setOnClickListener(this);
        this.findViewById(R.id.tv_config_info).setOnClickListener(this);
        this.ivRotateLoading = this.findView(R.id.iv_config_anim);
        this.ivRotateLoading.setBackgroundResource(R.drawable.anim_configing_net);
        AnimationDrawable adLoading = (AnimationDrawable) this.ivRotateLoading.getBackground();
        adLoading.start();
        this.findViewById(R.id.btn_config_again).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_left:
                finish();
                break;
            case R.id.btn_config_again:
                // Retry re-reads the SSID, shows the start layout, then goes through the start
                // button's path, including the Wi-Fi check and the password dialog.
                doCoarseLocation();
                this.tvTitle.setText(R.string.wifi_configuration);
                this.rl_body_2config.setVisibility(View.VISIBLE);
                this.rl_body_configing.setVisibility(View.GONE);
                this.rl_body_failed.setVisibility(View.GONE);
                this.btn_start_config.performClick();
                break;
            case R.id.btn_start_config:
                // When not connected, only a toast appears and no configuration starts.
                if (this.isWifiConnect()) {
                    // A single preference key prefills the last password entered, whatever network
                    // it was for; commit writes it synchronously before configuration begins.
                    String wifiPwd = this.logMessage.getString("wifiPassword", "");
                    final ConfigWifiDialogV2 dialog = new ConfigWifiDialogV2(this.mContext, R.style.DialogTheme);
                    dialog.setMyTitle(mCurrentSSID);
                    dialog.setCancelable(false);
                    dialog.setMyPwd(wifiPwd);
                    dialog.setDialogListener(new ConfigWifiDialogV2.MyDialogListener() {
                        @Override
                        public void onClickPositive(String name, String password) {
                            logMessage.edit().putString("wifiPassword", password).commit();
                            dialog.dismiss();
                            Log.d(TAG, "wifi name: " + name);
                            configureDeviceWifi(name, password);
                        }
                    });
                    dialog.show();
                } else {
                    ToastUtil.toastShort(this, R.string.to_connect_wifi);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The in-progress layout is shown before the name is checked.
     */
    private void configureDeviceWifi(String name, String password) {
        this.tvTitle.setText(R.string.device_in_distribution);
        this.rl_body_2config.setVisibility(View.GONE);
        this.rl_body_configing.setVisibility(View.VISIBLE);
        this.rl_body_failed.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(name)) {
            final AirKissEncoder airKissEncoder = new AirKissEncoder(name, password);
            // Completion and errors of the sender are ignored; it makes one pass over the encoded
            // data, and the outcome is decided only by the receiver below.
            this.sendSubs = Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    sendPackage(airKissEncoder, subscriber);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String string) {

                }
            });
            // Runs on its own new thread because each receive can block for up to 60 s. An error
            // (timeout, bind failure, closed socket) restores the start layout with a toast, and
            // "success" finishes the page with the address.
            this.receiveSubs = Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    receivePackage(airKissEncoder, subscriber);
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(mContext, R.string.esp_esptouch_result_over, Toast.LENGTH_LONG).show();
                    ConfigureNetAirKissActivity.this.tvTitle.setText(R.string.wifi_configuration);
                    ConfigureNetAirKissActivity.this.rl_body_2config.setVisibility(View.VISIBLE);
                    ConfigureNetAirKissActivity.this.rl_body_configing.setVisibility(View.GONE);
                    ConfigureNetAirKissActivity.this.rl_body_failed.setVisibility(View.GONE);
                }

                @Override
                public void onNext(String s) {
                    // "success" is the only value receivePackage emits.
                    if ("success".equals(s)) {
                        Toast.makeText(mContext, R.string.esp_esptouch_result_suc, Toast.LENGTH_LONG).show();
                        Intent data = new Intent();
                        data.putExtra("device_bssid", macAddress);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.esp_esptouch_connection_hint, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 接收UDP包
     */
    private void receivePackage(AirKissEncoder airKissEncoder, Subscriber subscriber) {
        // Replies longer than 15000 bytes are truncated to the buffer.
        byte[] buffer = new byte[15000];
        DatagramPacket packet = null;
        DatagramSocket udpServerSocket = null;
        try {
            // Binds the fixed port 10001; if it is already in use, the constructor throws
            // SocketException, which reaches onError and resets the page.
            udpServerSocket = new DatagramSocket(10001);
            // Unsubscribing closes the socket, which ends a receive that is still waiting.
            final DatagramSocket socket = udpServerSocket;
            subscriber.add(Subscriptions.create(socket::close));
            // The 60000 ms limit applies to each receive call, so non-matching packets keep
            // restarting the wait. A timeout throws SocketTimeoutException, an IOException caught
            // below.
            udpServerSocket.setSoTimeout(60000);
            packet = new DatagramPacket(buffer, buffer.length);
            do {
                udpServerSocket.receive(packet);
                byte[] receivedData = packet.getData();
                Log.d(TAG, "receivedData:" + new String(receivedData));
                // For example, "aa:bb:cc:dd:ee:ff=1" splits into two parts and macAddress becomes
                // "aa:bb:cc:dd:ee:ff". "abc" or "abc=" yields one part, because split drops
                // trailing empty strings, so the loop keeps waiting; split never returns null.
                String[] parts = new String(packet.getData(), 0, packet.getLength()).split("=");
                if (parts != null && parts.length >= 2) {
                    macAddress = parts[0];
                    break;
                }
            } while (true);
            // Emitted on this worker thread; observeOn hands it to the main thread.
            subscriber.onNext("success");
            subscriber.onCompleted();
        } catch (SocketException e) {
            subscriber.onError(e);
            e.printStackTrace();
        } catch (IOException e) {
            subscriber.onError(e);
            e.printStackTrace();
        } finally {
            // Runs on success and on error; the close registered on the subscriber may also run,
            // and closing an already closed DatagramSocket has no effect.
            if (udpServerSocket != null) {
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }
    }

    /**
     * 发送UDP包
     */
    private void sendPackage(AirKissEncoder airKissEncoder, Subscriber subscriber) {
        // The buffer's contents are never set; each packet's length carries the encoded value. A
        // value above 1500 makes the DatagramPacket constructor throw IllegalArgumentException,
        // which goes to onError, whose handler does nothing.
        byte[] DUMMY_DATA = new byte[1500];

        DatagramSocket sendSocket = null;
        // Packets are spaced at least 4 ms apart, so a pass of n values takes at least 4n ms; for
        // example, 500 values take at least 2 s.
        int sleepDuration = 4;
        try {
            sendSocket = new DatagramSocket();
            // Broadcast is enabled because the destination is Constants.DEVICE_BROADCAST_ADDRESS,
            // which is resolved again for every packet.
            sendSocket.setBroadcast(true);
            int[] encoded_data = airKissEncoder.getEncodedData();
            for (int datum : encoded_data) {
                DatagramPacket pkg = new DatagramPacket(DUMMY_DATA, datum, InetAddress.getByName(Constants.DEVICE_BROADCAST_ADDRESS), 10000);
                sendSocket.send(pkg);
                Thread.sleep(sleepDuration);
            }
            // Completes after a single pass; nothing repeats the send while the receiver is still
            // waiting.
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
            e.printStackTrace();
        } finally {
            if (sendSocket != null) {
                sendSocket.close();
                sendSocket.disconnect();
            }
        }
    }

    /**
     * 通过WifiManager判断是否是5G信号
     */
    public static boolean isWifi5G(Context context) {
        // Static, and called from onResume to decide whether to show the 2.4 GHz dialog.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int freq = 0;
        // Above API 21, the frequency is read directly. Older devices look the network up in the
        // scan results, since WifiInfo.getSSID returns the name in quotes; stripping the first and
        // last characters turns "\"Home\"" into Home, and a length of 2 or less means there is no
        // usable name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            freq = wifiInfo.getFrequency();
        } else {
            String ssid = wifiInfo.getSSID();
            if (ssid == null || ssid.length() <= 2) {
                return false;
            }
            String ssidTemp = ssid.substring(1, ssid.length() - 1);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // If no scan result matches, freq stays 0 and the method returns false.
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(ssidTemp)) {
                    freq = scanResult.frequency;
                    break;
                }
            }
        }
        // For example, 5180 MHz gives true and 2437 MHz gives false.
        if (freq > 4900 && freq < 5900) {
            // 大于4.9ghz频率小于5.9ghz一定是5g频率
            return true;
        } else {
            return false;
        }
    }
}
