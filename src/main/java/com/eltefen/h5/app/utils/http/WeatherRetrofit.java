/*
 * Holds one Retrofit service for the geocoder and sends reverse-geocoding lookups through it.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.utils.Constants;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The reverse geocoder at Constants.GEOCODER_BASE_URL.
 */
public class WeatherRetrofit {

    private static WeatherRetrofit mInstance;
    private final String baseUrl;
    private final WeatherService service;

    private WeatherRetrofit(String baseUrl) {
        this.baseUrl = baseUrl;
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WeatherService.class);
    }

    /**
     * Built anew when the base URL setting has changed.
     */
    public static synchronized WeatherRetrofit getInstance() {
        // The geocoder base URL is checked on every call, so a changed value takes effect on the
        // next lookup and the old instance is dropped.
        if (mInstance == null || !mInstance.baseUrl.equals(Constants.GEOCODER_BASE_URL)) {
            mInstance = new WeatherRetrofit(Constants.GEOCODER_BASE_URL);
        }
        return mInstance;
    }

    /**
     * The address of a location given as "lat,lng".
     */
    public static void getLocInfo(String location, Callback<WeatherModel> callback) {
        // Each lookup asks for JSON and reads the key at call time, so a changed key applies at
        // once without a rebuild.
        getInstance().service.getLocInfo("json", location, Constants.GEOCODER_KEY).enqueue(callback);
    }
}
