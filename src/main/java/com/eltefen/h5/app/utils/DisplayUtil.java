/*
 * Converts dp to pixels; the added 0.5 rounds before truncation, so 3dp at density 1.5 gives 5.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to pixels at the screen's density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
