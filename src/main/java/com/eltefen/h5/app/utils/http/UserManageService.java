/*
 * Retrofit endpoint declarations for the client API: one saves a device address using an auth
 * token and platform header, and one fetches the home tab list for a language and platform.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.response.BackModel;
import com.eltefen.h5.app.models.response.HomeTabRsp;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface UserManageService {

    /**
     * The caller must build the RequestBody as JSON to match the declared Content-Type.
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("client/device/saveAddress")
    Call<BackModel> deviceSaveAddress(@Header("auth") String auth, @Header("platform") String platform, @Body RequestBody body);


    @GET("client/tabs/getList")
    Call<HomeTabRsp> getTabList(@Header("language") String language, @Header("platform") String platform);

}
