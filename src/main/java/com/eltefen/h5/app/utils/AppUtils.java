/*
 * checkPackage returns true only when the package is installed. A null or empty name returns false
 * without a lookup. An unknown package opens its market details page and returns false.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {

    public static boolean checkPackage(Context context,String targetPackage){
        if(targetPackage==null|| "".equals(targetPackage))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(targetPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            //跳转到应用商店安装
            Uri uri = Uri.parse("market://details?id="+targetPackage);
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(it);
        }
        return false;
    }



}
