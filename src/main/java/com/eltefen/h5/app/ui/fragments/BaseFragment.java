/*
 * Tab pages extend this class. onCreate caches the host activity and the private "logmessage"
 * preferences, the helpers check the network and permissions, and onRequestPermissionsResult maps
 * each request code to one of the empty hook methods below, which subclasses override.
 */
package com.eltefen.h5.app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.ToastUtil;

import java.util.List;

/**
 * Base of the tab pages: the same user, preferences and permission handling as BaseH5Activity.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;
    protected UserBean mUser;
    protected SharedPreferences logMessage = null;
    protected String language = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by the time onCreate runs, so getActivity is non-null here;
        // mContext stays null before this point.
        mContext = getActivity();
        logMessage = getActivity().getSharedPreferences("logmessage", Context.MODE_PRIVATE);
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                // isAvailable reports whether a connection is possible, not that one is up. A null
                // context or no active network gives false.
                return info.isAvailable();
            }
        }
        return false;
    }

    public boolean hasPermission(String... permissions) {
        // An empty argument list passes. The fragment must be attached, because the check goes
        // through getActivity.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asked through the activity, which hands the result to the visible fragment with the same
     * request code.
     */
    public void requestPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location case reads grantResults. Every other code calls its hook whether or
        // not the permission was granted, so that hook has to check hasPermission itself.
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
                // A cancelled request delivers an empty array, so this loop passes and
                // doCoarseLocation still runs.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // The first denied permission shows the toast and skips the hook.
                        ToastUtil.toastShort(mContext, R.string.go_setting_open_location_permission);
                        return;
                    }
                }
                doCoarseLocation();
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
     * Empty by default; subclasses override only the hooks their requests use.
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
     * Logs at debug level under the tag the caller gives.
     */
    protected void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Replaces the last occurrence of target, e.g. ("a/cli/b/cli", "cli", "json") gives
     * "a/cli/b/json"; text without target comes back as it is.
     */
    public static String replaceLast(String text, String target, String replacement) {
        // An empty target matches at the end, so ("ab", "", "x") gives "abx".
        int index = text.lastIndexOf(target);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    public static String[] listToArray(List<String> list) {
        // A zero-length array lets toArray allocate one of the right size; an empty list gives an
        // empty array.
        return list.toArray(new String[0]);
    }
}
