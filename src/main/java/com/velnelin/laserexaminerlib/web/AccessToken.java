package com.velnelin.laserexaminerlib.web;

import java.util.Date;

/**
 * Bearer credentials with an absolute expiry time. All remaining-time values are in milliseconds
 * and go negative once the expiry has passed.
 */
public class AccessToken {
    private String token;
    private String tokenType;
    private Date expireDate;

    /**
     * Access token constructor
     * @param token    the token
     * @param tokenType the token type
     * @param expireDate the token expire date
     */
    public AccessToken(final String token, final String tokenType, final Date expireDate) {
        this.token = token;
        this.tokenType = tokenType;
        this.expireDate = expireDate;
    }

    /**
     * Check if the token is valid (the remaining time is greater than zero).
     * @param cDate the reference date
     * @return True if the token is valid, false otherwise
     */
    public boolean isValid(Date cDate) {
        // Valid only strictly before the expiry, so a token with exactly zero remaining is
        // invalid.
        return getRemainingTime(cDate) > 0L;
    }


    public boolean isValid() {
        return getRemainingTime() > 0L;
    }

    /**
     * Get the remaining time of a token in ms
     * @param cDate the reference date
     * @return The remaining time
     */
    public long getRemainingTime(Date cDate) {
        return expireDate.getTime() - cDate.getTime();
    }
    public long getRemainingTime () {
        Date currentDate = new Date();
        return getRemainingTime(currentDate);
    }



    public String getToken() {
        return token;
    }





    public String getTokenType() {
        return tokenType;
    }
}
