/*
 * Retrofit call to a geocoder endpoint that passes an output format, a latitude-longitude string
 * and an ak key as query parameters.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.WeatherModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherService {
    @GET("/geocoder")
    Call<WeatherModel> getLocInfo(@Query("output") String output,
                                  @Query("location") String latitude_longitude,
                                  @Query("ak") String ak);
}
