/*
 * Holds one Retrofit service for the backend and sends the tab-list request through it.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.utils.Constants;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's own backend at Constants.BASE_SYSTEM_URL.
 */
public class UserManageRetrofit {

    private static UserManageRetrofit mInstance;
    private final String baseUrl;
    private final UserManageService service;

    private UserManageRetrofit(String baseUrl) {
        this.baseUrl = baseUrl;
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UserManageService.class);
    }

    /**
     * Built anew when the base URL setting has changed.
     */
    public static synchronized UserManageRetrofit getInstance() {
        // The base URL setting is compared on every call, so a changed value builds a new client
        // on the next call; Retrofit requires the value to end with a slash.
        if (mInstance == null || !mInstance.baseUrl.equals(Constants.BASE_SYSTEM_URL)) {
            mInstance = new UserManageRetrofit(Constants.BASE_SYSTEM_URL);
        }
        return mInstance;
    }

    /**
     * The tab list and login URL for the language.
     */
    public static void getHomeTabs(String language, Callback<HomeTabRsp> callback) {
        // The language and the platform constant are passed to the service method; on Android,
        // Retrofit delivers the callback on the main thread.
        getInstance().service.getTabList(language, Constants.platform).enqueue(callback);
    }
}
