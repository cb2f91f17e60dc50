/*
 * Replaces one screen with another: the target is started first, then the current activity is
 * finished.
 */
package com.eltefen.h5.app.utils;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtils {

    /**
     * Opens the target screen and closes the current one.
     */
    public static void switchActivityFinish(Activity activity, Class<? extends Activity> target) {
        activity.startActivity(new Intent(activity, target));
        activity.finish();
    }
}
