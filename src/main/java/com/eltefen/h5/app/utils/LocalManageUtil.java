/*
 * Picks the app's locale, from the saved preference or else from the phone, and pushes it into the
 * JVM default locale and the context's resources.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's language: the "language" the page saved in the "logmessage" preferences, else the
 * phone's.
 */
public class LocalManageUtil {

    /**
     * Applies the app's language to the context's resources and returns a context in that
     * language, for attachBaseContext.
     */
    public static Context setLocal(Context context) {
        String language = context.getSharedPreferences("logmessage", Context.MODE_PRIVATE).getString("language", "");
        // A saved zh_CN becomes the tag zh-CN; an empty or missing value falls back to the phone's
        // locale.
        Locale locale = TextUtils.isEmpty(language) ? getSystemLocale() : Locale.forLanguageTag(language.replace('_', '-'));
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Both the given context's resources and the returned context carry the chosen locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    /**
     * The phone's language code, e.g. "zh" or "en", whatever the app's own language is.
     */
    public static String getSystemLocaleLng(Context context) {
        return getSystemLocale().getLanguage();
    }

    private static Locale getSystemLocale() {
        // Resources.getSystem() is not changed by setLocal, so this stays the phone's own first
        // locale.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }
}
