/*
 * Builds the form body for the GDPR URL request from a name and a locale. getBodyString maps the
 * locale to a numeric language code and stamps the current UTC time. It then derives an MD5 token
 * from name, timestamp and a fixed salt, and fills the four form fields. A fresh timestamp and
 * token are made on each call, so every body string differs from second to second.
 */
package com.velnelin.laserexaminer.gdpr;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GdprRequest {

    /**
     * The values are inserted as they are, without URL encoding, so any '&' or '=' in the name
     * would change the form's fields.
     */
    private static final String BODY_FORMAT = "IDChiave=%s&LCID=%d&TimeStamp=%s&Token=%s";
    private String konfortName;
    private Locale locale;

    public GdprRequest(String konfortName, Locale locale) {
        this.konfortName = konfortName;
        this.locale = locale;
    }

    private static final String TAG = GdprRequest.class.getSimpleName();

    /**
     * Joins language and country as "xx-YY" and looks that up. For example Locale("it","IT") gives
     * "it-IT" and so 1040. Any unlisted pair, such as "en-US" or a locale with no country ("en-"),
     * falls to the default 2057, the same code as "en-GB".
     */
    private int getLanguageCode() {
        String language = locale.getLanguage();
        String country = locale.getCountry();

        switch (language + "-" + country) {

            case "en-GB":
                return 2057;

            case "it-IT":
                return 1040;

            case "fr-FR":
                return 1036;

            case "es-ES":
                return 3082;

            case "de-DE":
                return 1031;

            case "pt-PT":
                return 2070;

            case "pt-BR":
                return 1046;

            case "pl-PL":
                return 1045;

            case "ru-RU":
                return 1049;

            default:
                return 2057;

        }
    }

    public String getBodyString() {

        int languageCode = this.getLanguageCode();
        // The pattern has only digits, formatted in UTC, so the stamp is the same for any device
        // time zone. For example 14:05:09 UTC on a given day becomes yyyyMMdd followed by
        // "140509".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = simpleDateFormat.format(new Date());

        // The token is computed from the same timeStamp string that goes into the body, so the
        // receiver can rebuild it from the two fields.
        String token = generateToken(konfortName, timeStamp);

        String bodyString = String.format(Locale.getDefault(), BODY_FORMAT, konfortName, languageCode, timeStamp, token);

        Log.d(TAG, String.format(Locale.getDefault(), "bodyString: %s ", bodyString));

        return bodyString;

    }

    /**
     * Hashes name + timeStamp + salt with MD5 and renders the 16 digest bytes as 32 uppercase hex
     * characters. getBytes() uses the platform default charset, so non-ASCII names hash as their
     * bytes in that charset. If MD5 is unavailable, an empty token is returned and sent.
     */
    private String generateToken(String name, String timeStamp) {

        String salt = "GDPR_TOKEN_SALT_PLACEHOLDER";
        String tokenSource = name + timeStamp + salt;
        byte[] tokenSourceBytes = tokenSource.getBytes();

        String md5Token;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5.digest(tokenSourceBytes);
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : md5Bytes) {
                // The & 0xFF keeps negative bytes from sign-extending, and a lone digit gets a
                // leading '0'. For example byte -1 gives "ff", and byte 10 gives "a", written as
                // "0a".
                String str = Integer.toHexString(b & 0xFF);
                if (str.length() == 1)
                    stringBuilder.append('0');
                stringBuilder.append(str);
            }

            md5Token = stringBuilder.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5Token = "";
        }

        Log.d(TAG, String.format(Locale.getDefault(), "Token: %s - length = %d", md5Token, md5Token.length()));

        return md5Token;
    }
}
