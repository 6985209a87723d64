package com.galleza.mlearningx.data.consts;

import android.os.Build;

public final class NETWORK {

    /**
     * User-Agent of the app's own HTTP requests, in the form of the browser's app agent
     * (MLXBrowser.appUserAgent) without the WebView part.
     */
    public static final String USER_AGENT = "PMG(ML;AP-1.0.26;Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL + ")";

    private NETWORK() {
    }
}
