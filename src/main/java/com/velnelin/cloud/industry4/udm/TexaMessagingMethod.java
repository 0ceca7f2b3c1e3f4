/*
 * Adds the Industry 4.0 publish path on top of the MQTT wrapper. publishIndustry4Message reads
 * header fields from a raw JSON string and wraps the whole string, with the gateway serial number,
 * in a DevicePayloadHeader. It then sends the header to the topic of the serial number found in
 * the JSON.
 */
package com.velnelin.cloud.industry4.udm;

import android.text.TextUtils;

import com.velnelin.cloud.core.logging.TexaCloudLog;
import com.velnelin.cloud.core.mqttclient.TexaMessagingResponse;
import com.velnelin.cloud.industry4.models.base.DevicePayloadHeader;

import org.json.JSONException;
import org.json.JSONObject;

class TexaMessagingMethod extends TexaMessagingWrap {

    private static final String TAG = TexaMessagingMethod.class.getSimpleName();

    /**
     * Null or empty input throws IllegalStateException. A JSON error, such as a missing field,
     * is logged and throws IllegalStateException; nothing is published.
     */
    public void publishIndustry4Message(String rawData, final TexaMessagingResponse texaMessagingResponse) {
        if (TextUtils.isEmpty(rawData)) {
            throw new IllegalStateException("Message cannot be empty");
        }
        DevicePayloadHeader.Companion.Builder builder = new DevicePayloadHeader.Companion.Builder();
        // The gateway id comes from the base class field set in initMQTTClient, not from the JSON.
        builder.setGatewayID(super.getGatewaySerialNumber());
        try {
            JSONObject json = new JSONObject(rawData);
            // getString and getInt throw JSONException when a key is absent, so a missing dt, pt,
            // ty, sn or v aborts before anything is published.
            builder.setDeviceType(json.getString("dt"));
            builder.setPayloadType(json.getString("pt"));
            builder.setMessageType(json.getInt("ty"));
            builder.setDeviceSerialNumber(json.getString("sn"));
            builder.setVersion(json.getString("v"));
            //DevicePayloadHeader support raw data
            builder.setData(rawData);
        } catch (JSONException e) {
            TexaCloudLog.e(TAG, e, "Unable to parse DevicePayloadMessage");
            throw new IllegalStateException("Unable to parse DevicePayloadMessage", e);
        }
        // The topic is devices/<sn>/messages/events/ built from the payload's "sn" value, which
        // may differ from the client's own device id; publishMessage serializes the header with
        // Gson.
        publishMessage(TexaCloudUtils.getFormattedPublishPath(builder.getDeviceSerialNumber()), builder.build(), texaMessagingResponse);
    }

}
