/*
 * Turns the plain-text reply of the GDPR web call into a GdprResponse, whatever response type
 * Retrofit asks for. The factory always hands out one shared stateless converter. The body is
 * split on '¦' into a status part and a payload part, and the payload is split on ';' into a URL
 * and a trailing 0/1 statistics flag. Each malformed case becomes a failed GdprResponse rather
 * than an exception.
 */
package com.velnelin.laserexaminer.gdpr;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GdprAPIConverter extends Converter.Factory {
    @Override
    public Converter<ResponseBody, GdprResponse> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The type and annotations are ignored, so this factory also claims every response body of
        // any other call on a Retrofit instance it is registered with.
        return ResponseConverter.INSTANCE;
    }

    private final static class ResponseConverter implements Converter<ResponseBody, GdprResponse> {
        static final ResponseConverter INSTANCE = new ResponseConverter();

        @Override
        public GdprResponse convert(ResponseBody body) throws IOException {
            // The starting value is the no-argument failure, with a null error string. It survives
            // only when the status part lacks "AT+OK".
            GdprResponse gdprResponse = new GdprResponse();
            String bodyString = body.string();


            // Unescape &amp; before splitting, so the returned URL contains plain & characters.
            bodyString = bodyString.replace("&amp;", "&");

            // Only the first two parts are read, and anything after a second '¦' is ignored.
            String[] bodyStringArray = bodyString.split("¦");

            if (bodyStringArray.length > 1) {

                boolean isResponseOk = bodyStringArray[0].contains("AT+OK");

                if (isResponseOk) {

                    String urlBodyString = bodyStringArray[1];
                    String[] tokens = urlBodyString.split(";");

                    if (tokens.length > 1) {
                        StringBuilder urlBuilder = new StringBuilder(tokens[0]);
                        boolean forceReturnNullUrl = false;

                        for (int i = 1; i < tokens.length - 1; i++) {
                            urlBuilder.append(";");
                            urlBuilder.append(tokens[i]);
                        }

                        String url = urlBuilder.toString();
                        boolean collectStatistics = true;

                        // A lone "-" in the URL position means the server has no URL, and it is
                        // reported as a successful response with a null URL.
                        if (url.equals("-")) {
                            forceReturnNullUrl = true;
                        }

                        try {
                            // The last token must parse as exactly 0 or 1. For example "1" means
                            // collect, "0" means don't, and "2" or "x" both fail with the same
                            // message.
                            int collectInt = Integer.parseInt(tokens[tokens.length - 1]);

                            if (collectInt != 1 && collectInt != 0) {
                                isResponseOk = false;
                                gdprResponse = new GdprResponse("Collect statistics value not found");
                            } else if (collectInt == 0) {
                                collectStatistics = false;
                            }
                        } catch (NumberFormatException e) {
                            isResponseOk = false;
                            gdprResponse = new GdprResponse("Collect statistics value not found");
                        }

                        if (isResponseOk) {
                            if (!forceReturnNullUrl) {
                                gdprResponse = new GdprResponse(url, collectStatistics);
                            } else {
                                gdprResponse = new GdprResponse(null, collectStatistics);
                            }
                        }
                    } else {
                        gdprResponse = new GdprResponse("Incorrect format");
                    }
                }
            } else {
                gdprResponse = new GdprResponse("Incorrect format");
            }

            return gdprResponse;
        }
    }
}
