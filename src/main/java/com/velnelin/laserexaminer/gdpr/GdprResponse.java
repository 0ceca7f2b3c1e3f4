/*
 * Holds the outcome of the GDPR URL call in one of two shapes: success with a URL and a statistics
 * flag, or failure with an error message. The converter builds it through the convenience
 * constructors, and callers read it only through the getters.
 */
package com.velnelin.laserexaminer.gdpr;

public class GdprResponse {

    private boolean success;
    private String url;
    private boolean collectStatistics;
    private String errorString;

    public GdprResponse(boolean success, String url, boolean collectStatistics, String errorString) {
        this.success = success;
        this.url = url;
        this.collectStatistics = collectStatistics;
        this.errorString = errorString;
    }

    /**
     * The URL may be null on success, which the converter uses when the server sends "-".
     */
    public GdprResponse(String url, boolean collectStatistics) {
        this(true, url, collectStatistics, null);
    }

    public GdprResponse(String errorString) {
        this(false, null, false, errorString);
    }

    /**
     * Gives a failure with a null error string, so callers must not assume getErrorString is
     * non-null when isSuccessful is false.
     */
    public GdprResponse() {
        this(null);
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCollectStatistics() {
        return collectStatistics;
    }

    public String getErrorString() {
        return errorString;
    }

}
