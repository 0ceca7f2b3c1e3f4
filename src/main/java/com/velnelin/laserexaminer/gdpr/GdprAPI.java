/*
 * Declares the form-encoded POST call that sends a prebuilt request body string and expects a
 * GdprResponse back.
 */
package com.velnelin.laserexaminer.gdpr;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface GdprAPI {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/TexaNet/WebService/WSGDPR.asmx/GetUrl")
    Call<GdprResponse> get(@Body String form);
}
