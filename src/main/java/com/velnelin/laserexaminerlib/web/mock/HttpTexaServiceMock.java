/*
 * Stands in for the HTTP service and gives fixed answers without network access: a constant bearer
 * token dated now, a constant unlock code for any serial, and success for every calibration
 * upload. Measurement and final-wear results come from values injected through the setters. When
 * no final-wear response is set, getFinalWear computes one locally from the given wear values.
 */
package com.velnelin.laserexaminerlib.web.mock;

import com.velnelin.laserexaminerlib.web.AccessToken;
import com.velnelin.laserexaminerlib.web.HttpTexaResponse;
import com.velnelin.laserexaminerlib.web.HttpTexaService;
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse;
import com.velnelin.laserexaminerlib.web.response.UnlockResponse;
import com.velnelin.laserexaminerlib.web.response.WearResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class HttpTexaServiceMock extends HttpTexaService {

    public static final String MOCK_TOKEN = "qwertyyuiop1234567890";
    public static final String MOCK_TYPE = "bearer";
    public static final String MOCK_UNLOCK_CODE = "12345";

    private WearResponse mockWearResponse;
    private FinalWearResponse mockFinalWearResponse;

    public HttpTexaServiceMock() {
        // Every constructor argument is an empty string, and none of the overrides below reads
        // them.
        super("", "", "", "");
    }

    @Override
    public HttpTexaResponse<AccessToken> getAuthToken() {
        AccessToken accessToken = new AccessToken(MOCK_TOKEN, MOCK_TYPE, new Date());
        return new HttpTexaResponse<>(accessToken);
    }

    @Override
    public HttpTexaResponse<UnlockResponse> getUnlockCode(String deviceSerialNumber) {
        return new HttpTexaResponse<>(new UnlockResponse(MOCK_UNLOCK_CODE));
    }

    public WearResponse getMockWearResponse() {
        return mockWearResponse;
    }

    public void setMockWearResponse(WearResponse mockWearResponse) {
        this.mockWearResponse = mockWearResponse;
    }

    @Override
    public HttpTexaResponse<WearResponse> getMeasure(byte[] measFile,
                                                     String serial,
                                                     boolean isBrakePad) {
        // Returns the injected response whatever the file, serial or pad flag, or null if none was
        // set.
        return new HttpTexaResponse<>(mockWearResponse);
    }

    public FinalWearResponse getMockFinalWearResponse() {
        return mockFinalWearResponse;
    }

    public void setMockFinalWearResponse(FinalWearResponse mockFinalWearResponse) {
        this.mockFinalWearResponse = mockFinalWearResponse;
    }

    @Override
    public HttpTexaResponse<FinalWearResponse> getFinalWear(float thresholdWarning,
                                                            ArrayList<Double> measureWearResponses,
                                                            boolean average) {
        // An injected result takes precedence over the computed one.
        if (mockFinalWearResponse != null) {
            return new HttpTexaResponse<>(mockFinalWearResponse);
        }
        double wear = 0.0;
        if (average) {
            for (Double d : measureWearResponses) {
                wear += d;
            }
            // On an empty list this keeps wear at 0.0 instead of dividing zero by zero, which
            // gives NaN.
            if (measureWearResponses.size() > 0) {
                wear = wear / measureWearResponses.size();
            }
        } else {
            // Collections.min throws NoSuchElementException on an empty list, unlike the average
            // branch.
            wear = Collections.min(measureWearResponses);
        }

        // DANGER is the default, and only the checks below raise it to WARNING or OK.
        FinalWearResponse.Status status = FinalWearResponse.Status.DANGER;
        if (average) {
            // In average mode a lower wear is better. For example, threshold 2.0 gives a margin of
            // 1.5, so 1.5 or less is OK, above 1.5 and under 2.0 is WARNING, and 2.0 or more is
            // DANGER.
            double marginML = 0.75 * thresholdWarning;
            if (wear <= marginML) {
                status = FinalWearResponse.Status.OK;
            } else if (wear < thresholdWarning) {
                status = FinalWearResponse.Status.WARNING;
            }
        } else {
            // In minimum mode a higher value is better. For example, threshold 2.0 gives
            // (8.0-2.0)*0.3 = 1.8, so 3.8 or more is OK, above 2.0 and under 3.8 is WARNING, and
            // 2.0 or less is DANGER.
            double marginDocMin = (8.0 - thresholdWarning) * 0.3;
            if (wear >= thresholdWarning + marginDocMin) {
                status = FinalWearResponse.Status.OK;
            } else if (wear > thresholdWarning) {
                status = FinalWearResponse.Status.WARNING;
            }
        }

        return new HttpTexaResponse<>(new FinalWearResponse(wear, status));
    }

    @Override
    public boolean sendCalibrationFile(String calibrationFile, String serial) {
        // Reports success without sending anything.
        return true;
    }
}
