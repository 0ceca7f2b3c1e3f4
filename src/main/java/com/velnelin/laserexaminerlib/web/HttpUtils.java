package com.velnelin.laserexaminerlib.web;

import okhttp3.MediaType;

/**
 * Media types and headers shared by the requests to the web services.
 */
public final class HttpUtils {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final MediaType OCTET_MEDIA_TYPE = MediaType.get("application/octet-stream");

    private HttpUtils() {
    }

    /**
     * Value of the Authorization header for the given access token.
     */
    public static String getBearerToken(String token) {
        return "Bearer " + token;
    }
}
