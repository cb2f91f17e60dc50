package com.eltefen.h5.app.utils;

public class Constants {

    public static String BASE_SYSTEM_URL = "https://api.example/";
    public static boolean FLAG_IS_SYSTEM_WEB = true;

    /**
     * The reverse geocoder that WeatherRetrofit asks for the city of a location, and its key.
     */
    public static String GEOCODER_BASE_URL = "https://geocoder.example/";
    public static String GEOCODER_KEY = "";

    /**
     * Where the Wi-Fi set-up datagrams (AirKiss, ESPTouch) go: the broadcast address on a phone.
     */
    public static String DEVICE_BROADCAST_ADDRESS = "255.255.255.255";

    public static final String merchantId = "002";

    public static final String platform = "10";

    /**
     * This is compared with the code field of response bodies, not with the HTTP status.
     */
    public static final int HTTP_OK = 0;//成功
    public static final int HTTP_SWITCH_DEVICE = 401;
    public static final int HTTP_TOKEN_INVALID = 402;

    /**
     * Request codes are kept distinct so that permission results can be told apart.
     */
    public static final int WRITE_EXTERNAL_CODE = 1;
    public static final int PHONE_CODE = 2;
    public static final int WIFI_PERMISSION_CODE = 3;
    public static final int COARSE_LOCATION_CODE = 4;
    public static final int CAMERA_CODE = 5;

    public static final int RECORD_AUDIO = 6;

}
