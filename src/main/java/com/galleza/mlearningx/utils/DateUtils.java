package com.galleza.mlearningx.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Local time as "yyyyMMddHHmmss", e.g. 20240131154501.
     */
    public static String getTimeForServer(long timeMillis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(timeMillis));
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", URL-encoded for a query string (e.g. 2024-01-31+15%3A45%3A01).
     */
    public static String getNowTimeUrlSafe() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        try {
            return URLEncoder.encode(now, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
