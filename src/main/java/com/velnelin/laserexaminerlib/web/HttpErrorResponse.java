/*
 * Turns an error body shaped as {"error": {"message": ..., "details": [...]}} into a message plus
 * an optional list of detail strings. Instances come only from fromJSON, because the constructor
 * is private.
 */
package com.velnelin.laserexaminerlib.web;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the error response from the server
 */
class HttpErrorResponse {
    private static final String ERROR_FIELD = "error";
    private static final String MESSAGE_FIELD = "message";
    private static final String DETAILS_FIELD = "details";
    private static final String DETAILS_ERROR_FIELD = "error";

    private String message;
    private ArrayList<String> errors;

    private HttpErrorResponse(String message, ArrayList<String> errors) {
        this.message = message;
        this.errors = errors;
    }

    /**
     * Generate a response error from a json
     * @param json the http response body
     * @return the error response
     */
    static HttpErrorResponse fromJSON(String json) {
        try {
            JSONObject httpError = (new JSONObject(json)).getJSONObject(ERROR_FIELD);

            String message = httpError.getString(MESSAGE_FIELD);

            if (httpError.has(DETAILS_FIELD)) {
                JSONArray details = httpError.getJSONArray(DETAILS_FIELD);
                ArrayList<String> errors = new ArrayList<>(details.length());

                for (int index=0; index < details.length(); ++index) {
                    // Each detail object is read under a key numbered from 1, so index 0 reads
                    // "error1" and index 1 reads "error2"; optString does not throw when that key
                    // is absent.
                    String detail_idx = DETAILS_ERROR_FIELD + (index + 1);
                    errors.add(((JSONObject)details.get(index)).optString(detail_idx));
                }
                return new HttpErrorResponse(message, errors);
            } else {
                // Without a "details" array the error list is null rather than empty, so getErrors
                // callers must check for null.
                return new HttpErrorResponse(message, null);
            }

        } catch (JSONException e) {
            // Invalid JSON or a missing "error" object or "message" string all give null here
            // instead of an exception.
            return null;
        }
    }

    String getMessage() {
        return message;
    }

    ArrayList<String> getErrors() {
        return errors;
    }
}
