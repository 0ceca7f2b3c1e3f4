package com.velnelin.laserexaminerlib.web;

import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse;
import com.velnelin.laserexaminerlib.web.response.Point;
import com.velnelin.laserexaminerlib.web.response.UnlockResponse;
import com.velnelin.laserexaminerlib.web.response.WearResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP client for the instrument API. Each public request first gets a cached or fresh
 * token, and on a 401 renews it once and repeats. Calls run synchronously, so they must not run on
 * the Android main thread.
 */
public class HttpTexaService {
    static final String TAG = HttpTexaService.class.getSimpleName();

    private static final String UNLOCK_URL = "/v1/instruments/unlock";

    private static final String SERIAL_FIELD = "serial";

    private static final String  SEND_CALIBRATION_URL = "/v1/instruments/files/calibration";

    private static final String MEASURE_URL = "/v1/instruments/misurations/";

    private static final String TIRE_TYPE_URL = "tire";
    private static final String DISK_TYPE_URL = "disk";

    // Header
    private static final String DEVICE_KEY_FIELD = "x-deviceId";

    // Minimum y difference for a point to be kept by the filter
    private static final double POINT_Y_DIFF = 0.05;

    // Errors
    private static final String WEAR_NOT_VALID = "KO-WEAR_NOT_VALID";
    private static final String ANGLE_NOT_VALID = "KO-ANGLE_NOT_VALID";

    private String authUrl;
    private String apiUrl;
    private Authenticator authenticator;
    private OkHttpClient httpClient;

    /**
     * Texa service constructor
     * @param authUrl         the authentication url
     * @param apiUrl          the api url
     * @param clientId     the client id
     * @param clientSecret the client secret
     */
    public HttpTexaService(String authUrl, String apiUrl, String clientId,
                           String clientSecret) {
        this.authUrl = authUrl;
        this.apiUrl = apiUrl;

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS) // tiempo espera para establecer conexion
                .writeTimeout(20, TimeUnit.SECONDS) // tiempo para enviar y recoger el payload al server
                .readTimeout(30, TimeUnit.SECONDS) // tiempo para leer y recoger bytes del server
                .build();

        // create the auth manager
        authenticator = new Authenticator(httpClient, authUrl, clientId, clientSecret);
    }

    // Flag for processes which are canceled
    private boolean calledCancelRequest = false;
    /**
     * One retry guard is shared by all request methods. A 401 clears it before the single
     * recursive repeat, and a second 401 in a row sets it back and gives up.
     */
    private boolean repeatHttpCall = true;

    /**
     * Cancel the current HTTP request
     */
    public void cancelCurrentRequest() {
        // Only calls already executing are cancelled. The flag makes the method waiting on the
        // call swallow the resulting IOException without logging it, and it stays set until some
        // request throws.
        for (Call call : httpClient.dispatcher().runningCalls()) {
            Log.d(TAG, "cancel request");
            calledCancelRequest = true;
            call.cancel();
        }
    }

    /**
     * Get the auth url
     * @return the auth url
     */
    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Get the api url
     * @return the api url
     */
    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * Get an auth token for API requests
     * @return the auth token
     */
    public HttpTexaResponse<AccessToken> getAuthToken() {
        // Goes through the Authenticator cache, so a network request is made only when the cached
        // token has 5 minutes or less left.
        return authenticator.getAccessToken();
    }


    /**
     * Get the unlock code associated to a device
     * @param serial the device serial number
     * @return the unlock code, a null code if it is not available for the device
     */
    public HttpTexaResponse<UnlockResponse> getUnlockCode(String serial) {
        HttpTexaResponse<AccessToken> authTokenResponse = getAuthToken();
        // Starts unsuccessful, and only the branches below that reassign it return success.
        HttpTexaResponse<UnlockResponse> response = new HttpTexaResponse<>();

        if (authTokenResponse.isSuccessful()) {
            String url = apiUrl + UNLOCK_URL;

            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put(SERIAL_FIELD, serial);
            } catch (JSONException e) {
                Log.e(TAG, "get unlock code - Error with JSON request");
                return response;
            }

            RequestBody requestBody = RequestBody.create(HttpUtils.JSON_MEDIA_TYPE, requestJson.toString());

            // A successful token response always wraps a parsed token, so requireNonNull does not
            // throw here.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", HttpUtils.getBearerToken(
                            Objects.requireNonNull(authTokenResponse.getData()).getToken()))
                    .post(requestBody)
                    .build();

            // Send the http request
            Call call = httpClient.newCall(request);

            try (Response httpResponse = call.execute()) {
                if (httpResponse.isSuccessful()) {
                    // A success re-arms the retry guard so a later 401 may repeat again.
                    repeatHttpCall = true;
                    if (httpResponse.body() != null) {
                        try {
                            String unlockCode = getUnlockCodeFromJSON(httpResponse.body().string());
                            response = new HttpTexaResponse<>(new UnlockResponse(unlockCode));
                        } catch (JSONException | JsonSyntaxException e) {
                            Log.e(TAG, "getUnlockCode - Error with JSON response");
                        }
                    } else {
                        Log.e(TAG, "getUnlockCode - Empty response body");
                    }
                } else {
                    Log.e(TAG, "getUnlockCode - status code: " + httpResponse.code()
                            + " - " + httpResponse.message());
                    // Renew the access token once and repeat the API call
                    if (httpResponse.code() == 401){
                        if (repeatHttpCall) {
                            Log.d(TAG, "getUnlockCode - Try to get a new auth token and repeat API call");
                            repeatHttpCall = false;
                            if (getAuthToken().isSuccessful()) {
                                return getUnlockCode(serial);
                            } else {
                                Log.e(TAG, "getUnlockCode - Could not renew access token");
                            }
                        } else {
                            // Second 401 in a row: give up with a failure and re-arm the guard for
                            // the next call.
                            repeatHttpCall = true;
                        }
                        // Error over API to get no Unlock Code
                    } else if((httpResponse.code() == 400) && (httpResponse.body() != null)) {
                        repeatHttpCall = true;
                        HttpErrorResponse errorResponse = HttpErrorResponse
                                .fromJSON(httpResponse.body().string());
                        // Only this exact message becomes a successful response with a null code,
                        // which separates "no code for this device" from a failed request. Any
                        // other 400 body returns unsuccessful.
                        if ((errorResponse != null) && (errorResponse.getMessage()
                                .equals("KO-UNLOCK_NOT_AVAIBLE"))) {
                            Log.d(TAG, "getUnlockCode - unlock code not available for the device " + serial);
                            // send back a response with not available
                            response = new HttpTexaResponse<>(new UnlockResponse(null));
                        }
                        // Reset the retry flag for any other error
                    } else {
                        repeatHttpCall = true;
                    }
                }
            } catch (IOException e) {
                repeatHttpCall = true;
                // Handle canceled request
                if (calledCancelRequest) {
                    calledCancelRequest = false;
                } else {
                    Log.e(TAG, "getUnlockCode - Failed to execute request");
                }
            }
        }
        return response;
    }

    /**
     * Send the calibration file to the cloud service
     * @param calibrationFile the calibration file
     * @param serial the device serial number
     * @return true if the file was sent correctly, false otherwise
     */
    public boolean sendCalibrationFile(String calibrationFile, String serial) {
        HttpTexaResponse<AccessToken> authTokenResponse = getAuthToken();
        boolean response = false;

        if (authTokenResponse.isSuccessful()) {
            String url = apiUrl + SEND_CALIBRATION_URL;

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Authorization", HttpUtils.getBearerToken(
                            Objects.requireNonNull(authTokenResponse.getData()).getToken()))
                    .addHeader(DEVICE_KEY_FIELD, serial)
                    .post(RequestBody.create(HttpUtils.OCTET_MEDIA_TYPE, calibrationFile.getBytes()))
                    .build();
            // Send Http Request
            Call call = httpClient.newCall(request);
            try (Response httpResponse = call.execute()) {
                if (httpResponse.isSuccessful()) {
                    // Any 2xx status counts as sent, and the body is not read.
                    response = true;
                } else {
                    Log.e(TAG, "sendCalibrationFile - status code: " + httpResponse.code()
                            + " - " + httpResponse.message());
                    // Renew Access Token and reload file
                    if (httpResponse.code() == 401) {
                        if (repeatHttpCall) {
                            Log.d(TAG, "sendCalibrationFile - Try to get a new auth token and repeat API call");
                            repeatHttpCall = false;
                            if (getAuthToken().isSuccessful()) {
                                return sendCalibrationFile(calibrationFile, serial);
                            }
                        } else {
                            repeatHttpCall = true;
                        }
                    } else {
                        repeatHttpCall = true;
                    }
                }
            } catch (IOException e) {
                repeatHttpCall = true;
                // Handle canceled Request Process
                if (calledCancelRequest) {
                    calledCancelRequest = false;
                } else {
                    Log.e(TAG, "sendCalibrationFile - Failed to execute request");
                }
            }
        }
        return response;
    }

    /**
     * Get the tire measure from the cloud service
     * @param measFile the measure file
     * @param serial the device serial number
     * @param isBrakePad true for a disk measure, false for a tire measure
     * @return the tire measure. An unsuccessful response if the measure could not be read
     */

    public HttpTexaResponse<WearResponse> getMeasure(byte[] measFile, String serial, boolean isBrakePad) {
        HttpTexaResponse<AccessToken> authTokenResponse = getAuthToken();
        HttpTexaResponse<WearResponse> response = new HttpTexaResponse<>();
        if (authTokenResponse.isSuccessful()) {
            // For example, isBrakePad true posts to apiUrl + "/v1/instruments/misurations/disk".
            String url = apiUrl + MEASURE_URL + getTypeURL(isBrakePad);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Authorization", HttpUtils.getBearerToken(
                            Objects.requireNonNull(authTokenResponse.getData()).getToken()))
                    .addHeader(DEVICE_KEY_FIELD, serial)
                    .post(RequestBody.create(HttpUtils.OCTET_MEDIA_TYPE, measFile))
                    .build();

            // Send http request
            Call call = httpClient.newCall(request);
            try (Response httpResponse = call.execute()) {
                if (httpResponse.isSuccessful()) {
                    repeatHttpCall = true;
                    if (httpResponse.body() != null) {
                        try {
                            WearResponse wearResponse = getWearResponse(httpResponse.body().string());
                            // The server's points are sorted and thinned before the wear is
                            // checked.
                            wearResponse.points = filterPoints(wearResponse.points);

                            Double wear = wearResponse.getWear();
                            // A missing or NaN wear still gives a successful response, but it
                            // carries a WEAR_NOT_VALID error instead of the parsed data.
                            if (wear == null || wear.isNaN()) {
                                Log.d(TAG, "getMeasure - Wear is nan");
                                wearResponse = new WearResponse(WearResponse.Error.WEAR_NOT_VALID);
                            }

                            response = new HttpTexaResponse<>(wearResponse);
                        } catch (JsonSyntaxException | JSONException e) {
                            Log.e(TAG, "getMeasure - Error with JSON response");
                        }
                    } else {
                        Log.e(TAG, "getMeasure - empty response body");
                    }
                } else if (httpResponse.code() == 401) {
                    Log.e(TAG, "get measure - status code: " + httpResponse.code()
                            + " - " + httpResponse.message());
                    // Repeat Http calls for renewing
                    if (repeatHttpCall) {
                        Log.d(TAG, "getMeasure - Try to get a new auth token and repeat API call");
                        // The guard is cleared before recursing, so the nested call cannot repeat
                        // a second time.
                        repeatHttpCall = false;
                        if (getAuthToken().isSuccessful()) {
                            return getMeasure(measFile, serial, isBrakePad);
                        }
                    } else {
                        repeatHttpCall = true;
                    }
                } else if((httpResponse.code() == 400) && (httpResponse.body() != null)) {
                    repeatHttpCall = true;
                    // Known rejection messages become a WearResponse error wrapped in a successful
                    // response. Any other message, or an unreadable body, leaves the response
                    // unsuccessful.
                    HttpErrorResponse errorResponse = HttpErrorResponse
                            .fromJSON(httpResponse.body().string());
                    WearResponse.Error wearResponse = null;
                    if (errorResponse != null) {
                        switch (errorResponse.getMessage()) {
                            case WEAR_NOT_VALID:
                                Log.d(TAG, "getMeasure - wear not valid");
                                wearResponse = WearResponse.Error.WEAR_NOT_VALID;
                                break;
                            case ANGLE_NOT_VALID:
                                Log.d(TAG, "getMeasure  - angle not valid");
                                wearResponse = WearResponse.Error.ANGLE_NOT_VALID;
                        }
                    } else {
                        Log.e(TAG, "getMeasure - could not get error response");
                    }

                    if (wearResponse != null) {
                        WearResponse errorResponseWear = new WearResponse(wearResponse);
                        response = new HttpTexaResponse<>(errorResponseWear);
                    }
                } else {
                    repeatHttpCall = true;
                }
            } catch (IOException e) {
                repeatHttpCall = true;
                // Handle canceled Request
                if (calledCancelRequest) {
                    calledCancelRequest = false;
                } else {
                    Log.e(TAG, "getMeasure - Failed to execute request");
                }
            }
        }
        return response;
    }

    /**
     * Get the final wear value from the cloud service
     * @param threshold  the threshold
     * @param wearValues the wear values returned from the get wear
     * @param isBrakePad true for a disk measure, false for a tire measure
     * @return the final wear response. An unsuccessful response if the final wear could not be get
     */
    public HttpTexaResponse<FinalWearResponse> getFinalWear(float threshold, ArrayList<Double> wearValues,
                                                            boolean isBrakePad) {
        HttpTexaResponse<AccessToken> authTokenResponse = getAuthToken();
        HttpTexaResponse<FinalWearResponse> response = new HttpTexaResponse<>();
        if (authTokenResponse.isSuccessful()) {
            // Build Lists: Create a New Object for store all Wear Values
            ArrayList<WearData> wearDataList = new ArrayList<>();
            // Each value is unboxed into WearData, so wearValues must not contain null.
            for(Double value : wearValues){
                wearDataList.add(new WearData(value));
            }
            // Serialize the wear data list with the threshold to JSON, using GSON
            FinalWearRequest request = new FinalWearRequest(threshold, wearDataList);
            // Gson takes the JSON keys from the field names, for example
            // {"threshold":1.5,"wears":[{"value":2.0},{"value":2.5}]}.
            String json = new GsonBuilder().create().toJson(request);

            // Create RequestBody with JSON as content type
            RequestBody finalWearRequestBody = RequestBody.create(HttpUtils.JSON_MEDIA_TYPE, json);

            // Post the Http Request
            String url = apiUrl + getFinalWearURL(isBrakePad);
            Request finalWearRequest = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", HttpUtils.getBearerToken(
                            Objects.requireNonNull(authTokenResponse.getData()).getToken()))
                    .post(finalWearRequestBody)
                    .build();

            // Call the Request, HTTP Message and get the FinalWearResponse
            Call finalWearCall = httpClient.newCall(finalWearRequest);
            try (Response httpResponse = finalWearCall.execute()) {
                if (httpResponse.isSuccessful()) {
                    repeatHttpCall = true;
                    if (httpResponse.body() != null) {
                        try {
                            FinalWearResponse finalWearResponse =
                                    getFinalWearResponse(httpResponse.body().string());
                            response = new HttpTexaResponse<>(finalWearResponse);
                        } catch (JSONException e) {
                            Log.e(TAG, "getFinalWear - Error with JSON response");
                        }
                    } else {
                        Log.e(TAG, "getFinalWear - empty response");
                    }
                } else {
                    Log.e(TAG, "getFinalWear - status code: " + httpResponse.code()
                            + " - " + httpResponse.message());
                    // Repeat Http Calls
                    if (httpResponse.code() == 401) {
                        if (repeatHttpCall) {
                            Log.d(TAG, "getFinalWear - Try to get a new auth token and repeat API call");
                            repeatHttpCall = false;
                            if (getAuthToken().isSuccessful()) {
                                return getFinalWear(threshold, wearValues, isBrakePad);
                            }
                        } else {
                            repeatHttpCall = true;
                        }
                    } else {
                        repeatHttpCall = true;
                    }
                }
            } catch (IOException e) {
                repeatHttpCall = true;
                // Handle canceled Request
                if (calledCancelRequest) {
                    calledCancelRequest = false;
                } else {
                    Log.e(TAG, "getFinalWear - Failed to execute request");
                }
            }
        }
        return response;
    }


    // Helper Class to store meas values in JSON
    class WearData {
        /**
         * Serialized by Gson as "value", so renaming this field changes the request body.
         */
        double value;

        WearData(double value) {
            this.value = value;
        }
    }

    // Helper Class to store the Info of Thershold and Values in JSON
    class FinalWearRequest {
        /**
         * Serialized as "threshold" and "wears", so renaming these fields changes the request
         * body.
         */
        float threshold;
        List<WearData> wears;

        FinalWearRequest(float threshold, ArrayList<WearData> wears) {
            this.threshold = threshold;
            this.wears = wears;
        }
    }


    /******************************************* Helper Functions  *****************************************************/

    /**
     * Get the unlock code from a json string
     * @param jsonString the json srt
     * @return the unlock code
     * @throws JSONException if the unlock code cannot be extracted from the json string
     */
    private String getUnlockCodeFromJSON(String jsonString) throws JSONException {
        // Expects {"data":{"code":...}}. A missing data object or code throws JSONException.
        JSONObject jsonResponse = new JSONObject(jsonString);
        JSONObject data = jsonResponse.getJSONObject("data");

        return data.getString("code");
    }

    /**
     * Get the wear value from the json response of the cloud service
     * @param jsonString the json string
     * @return the wear value
     * @throws JSONException if the wear value cannot be extracted from the json string
     */
    private static WearResponse getWearResponse(String jsonString) throws JSONException, JsonSyntaxException {
        // Only the "data" object is passed to Gson. JSONException means there is no data object,
        // and JsonSyntaxException means its contents do not fit WearResponse.
        JSONObject jsonResponse = new JSONObject(jsonString);
        JSONObject data = jsonResponse.getJSONObject("data");

        Gson gson = new Gson();
        return gson.fromJson(data.toString(), WearResponse.class);
    }

    /**
     * Sort the measure points and keep the first, the last and those around a significant y change
     */
    private List<Point> filterPoints(List<Point> input) {
        // Sorts the caller's list in place, using the natural order of Point.
        Collections.sort(input);

        // Placeholder only: index 0 always replaces it before any comparison.
        Point lastPoint = new Point(0, 0);
        ArrayMap<Integer, Point> pointsFiltered = new ArrayMap<>();

        for (int pointIndex = 0; pointIndex < input.size(); pointIndex++) {
            Point point = input.get(pointIndex);
            // The first and last points are always kept. A single point is kept once, and an empty
            // input gives an empty list.
            if (pointIndex == 0 || pointIndex == input.size() - 1) {
                pointsFiltered.put(pointIndex, point);
                lastPoint = point;
                continue;
            }
            // Compared with the last kept point, not the previous one, so a slow drift is kept
            // once it adds up to POINT_Y_DIFF. Example: y = 0, 0.02, 0.04, 0.06, 0.07 keeps
            // indices 0, 2, 3 and 4.
            if (Math.abs(point.y - lastPoint.y) >= POINT_Y_DIFF) {
                // The point just before the jump is kept too, so the step edge survives. Keying by
                // index stops a point from being added twice.
                pointsFiltered.put(pointIndex - 1, input.get(pointIndex - 1));
                pointsFiltered.put(pointIndex, point);
                lastPoint = point;
            }
        }
        // ArrayMap keeps keys ordered by hash code, which for Integer is the value itself, so
        // points come out in index order.
        return new ArrayList<>(pointsFiltered.values());
    }

    /**
     * Get the url for the final wear request
     * @return the url
     */
    private static String getFinalWearURL(boolean isBrakePad) {
        // For example, isBrakePad false gives "/v1/instruments/misurations/tire/average".
        final String FINAL_WEAR_URL_STR = "/average";
        return MEASURE_URL + getTypeURL(isBrakePad) + FINAL_WEAR_URL_STR;
    }


    /**
     * Get the final wear response from a json string
     * @param jsonString the json string
     * @return the final wear response
     * @throws JSONException if the final wear cannot be extracted from the json
     */
    private static FinalWearResponse getFinalWearResponse(String jsonString) throws JSONException {

        JSONObject jsonResponse = new JSONObject(jsonString);
        JSONObject data = jsonResponse.getJSONObject("data");
        double wear = data.getDouble("avg");

        // A NaN average is only logged and is still returned with the status.
        if(Double.isNaN(wear)){
            Log.e(TAG, "avg is nan");
        }

        // The status is matched case-insensitively. Any value other than ok, warning or danger
        // throws, so the caller returns an unsuccessful response.
        String status = data.getString("status");
        status = status.toLowerCase();

        // This initial value is always overwritten, or the switch throws.
        FinalWearResponse.Status wearState = FinalWearResponse.Status.OK;

        switch (status) {
            case "ok":
                wearState = FinalWearResponse.Status.OK;
                break;
            case "warning":
                wearState = FinalWearResponse.Status.WARNING;
                break;
            case "danger":
                wearState = FinalWearResponse.Status.DANGER;
                break;
            default:
                throw new JSONException("Cannot find final wear status");
        }

        return new FinalWearResponse(wear, wearState);
    }

    /**
     * Get the type of the URL to handle disk or tire
     */
    private static String getTypeURL(boolean isBrakePad){
        if(isBrakePad)
            return DISK_TYPE_URL;
        return TIRE_TYPE_URL;
    }

}
