/*
 * Four wrappers around Toast.makeText followed by show. They differ only in duration, LENGTH_SHORT
 * or LENGTH_LONG, and in whether the message is text or a string resource id. Each call creates
 * and shows a new toast at once.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {


    /**
     * 短时间显示对话框，string文字
     */
    public static void toastShort(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 短时间显示对话框，string资源
     */
    public static void toastShort(Context context, int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示对话框，string文字
     */
    public static void toastLong(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

    }

    /**
     * 长时间显示对话框，string型id
     */
    public static void toastLong(Context context, int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
