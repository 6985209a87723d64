/*
 * Acts as a WebView JavaScript bridge for reading a page's markup. It is registered under
 * SCRIPT_NAME, and loading SCRIPT makes the page call showHTML with the page's HTML wrapped in
 * head tags. showHTML puts that text in a Bundle under RESPONSE and sends it to the handler, which
 * delivers it on the handler's own looper, away from the bridge thread that runs
 * @JavascriptInterface methods.
 */
package com.galleza.mlearningx.ui.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import timber.log.Timber;

public class HtmlReadJavaScriptInterface {

    public static final String SCRIPT_NAME = "HTMLOUT";

    /**
     * The window.HTMLOUT name in this script has to match SCRIPT_NAME, or the page finds no object
     * to call.
     */
    public static final String SCRIPT = "javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";

    public static final String RESPONSE = "RESPONSE";

    private final Handler handler;

    public HtmlReadJavaScriptInterface(Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void showHTML(String html) {
        Timber.v(html);
        // obtainMessage gives a message already aimed at this handler, so sendMessage needs no
        // extra target.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(RESPONSE, html);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
