/*
 * WebView subclass that installs its own WebViewClient and WebChromeClient at construction and
 * turns setWebViewClient and setWebChromeClient into stores. Every page callback therefore passes
 * through the inner clients, which notify the Listener first and then forward to the stored
 * client. Links whose scheme is outside a fixed list go to the Listener instead of loading, and
 * downloads are reported with a guessed file name so that handleDownload can queue them.
 * File-upload choosers run through the activity given to setListener, and the pending callback is
 * held until handleActivityResult delivers the result.
 */
package com.galleza.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * WebView that reports page events and downloads to a Listener. It keeps its own WebViewClient and
 * WebChromeClient: the clients set from outside are called from them, after the listener.
 */
public class AdvancedWebView extends WebView {

    /**
     * Callbacks for the hosting screen; each one is skipped while no listener is set.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                 long contentLength, String contentDisposition, String userAgent);

        /**
         * A link with a scheme the WebView cannot open itself (tel:, mailto:, intent:, ...). The
         * WebView does not load it.
         */
        void onExternalPageRequest(String url);
    }

    /**
     * handleActivityResult recognises the chooser's result by this code alone, so the hosting
     * activity must not use it for its own requests.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Schemes loaded in place; they are compared against the lower-cased scheme, so "HTTPS"
     * matches too.
     */
    private static final List<String> OWN_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    /**
     * Sent with loadUrl(String); adding a name a second time replaces its value.
     */
    private final Map<String, String> httpHeaders = new HashMap<>();
    private Activity activity;
    private Listener listener;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;
    /**
     * Set while a chooser is open and cleared once its result has been delivered.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Non-null exactly while desktop mode is on; it holds the user agent to restore.
     */
    private String mobileUserAgent;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // super is called because the overrides below only store the caller's client; the inner
        // clients are installed once and stay for the WebView's life.
        super.setWebViewClient(new InnerWebViewClient());
        super.setWebChromeClient(new InnerWebChromeClient());
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (listener != null) {
                String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                listener.onDownloadRequested(url, suggestedFilename, mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    /**
     * The activity starts the file chooser of upload forms; its result comes back through
     * handleActivityResult.
     */
    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    /**
     * The header goes with every page loaded through loadUrl(String).
     */
    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // Scripts such as "javascript:go()" are loaded without headers, and the header-taking
        // overload is used only after at least one header has been added.
        if (httpHeaders.isEmpty() || url.startsWith("javascript:")) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, httpHeaders);
        }
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app; only the third-party setting below is per WebView.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    /**
     * Desktop mode drops the mobile marks from the user agent and lays pages out at desktop
     * width; leaving it restores the user agent that was set before.
     */
    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        if (enabled) {
            // Captures the user agent only on the first enable, so enabling twice neither strips
            // it again nor loses the original.
            if (mobileUserAgent == null) {
                mobileUserAgent = settings.getUserAgentString();
                // Every " Mobile" mark is removed and the first "(Linux; Android ...)" group is
                // swapped, so "Mozilla/5.0 (Linux; Android 13; K) ... Mobile Safari/537.36"
                // becomes "Mozilla/5.0 (X11; Linux x86_64) ... Safari/537.36".
                settings.setUserAgentString(mobileUserAgent.replace(" Mobile", "").replaceFirst("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)"));
            }
        } else if (mobileUserAgent != null) {
            settings.setUserAgentString(mobileUserAgent);
            mobileUserAgent = null;
        }
        // Both settings follow the mode on either branch, so they are reset even when no user
        // agent was stored.
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
    }

    /**
     * Hands the file chooser's result to the page. Returns true when the result was the
     * chooser's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) {
            return false;
        }
        if (fileUploadCallback != null) {
            // parseResult yields the picked URIs, or null when the chooser was cancelled, which
            // the page takes as no file.
            fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Cleared so that a second result cannot reach a callback that has already answered.
            fileUploadCallback = null;
        }
        // Returns true even when nothing was pending, since the code still belongs to the chooser.
        return true;
    }

    /**
     * Returns true when the WebView went back a page, false when it has no history to go back
     * to.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void onDestroy() {
        // The WebView is taken out of the view tree before destroy(), which expects it to be
        // detached; it must not be used afterwards.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * Hands the file to the system DownloadManager, with the WebView's cookies for its URL.
     * Returns false when the download could not be queued.
     */
    public static boolean handleDownload(Context context, String url, String suggestedFilename) {
        try {
            // The Request constructor rejects URIs other than http and https, so such links end in
            // the catch and return false.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String cookies = CookieManager.getInstance().getCookie(url);
            // getCookie gives null when no cookie is stored for the URL; in that case no header is
            // added.
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved under the public Downloads directory with the suggested name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suggestedFilename);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    private boolean isExternal(String url) {
        // A URL without a scheme, such as a relative path, yields null and is loaded in place;
        // "tel:123" has the scheme tel, which is not in the list, so it counts as external.
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !OWN_SCHEMES.contains(scheme.toLowerCase());
    }

    private class InnerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
            if (customWebViewClient != null) {
                customWebViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPageFinished(url);
            }
            if (customWebViewClient != null) {
                customWebViewClient.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures reach the listener, so failed subresources such as images
            // or scripts are not reported to it; the stored client still sees every one.
            if (listener != null && request.isForMainFrame()) {
                listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
            if (customWebViewClient != null) {
                customWebViewClient.onReceivedError(view, request, error);
            }
        }

        /**
         * Only reached below API 23; later versions call the variant above.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This variant has no request to ask about the frame, so every error it receives goes
            // to the listener.
            if (listener != null) {
                listener.onPageError(errorCode, description, failingUrl);
            }
            if (customWebViewClient != null) {
                customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error responses are passed only to the stored client, never to the listener.
            if (customWebViewClient != null) {
                customWebViewClient.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (isExternal(url)) {
                if (listener != null) {
                    listener.onExternalPageRequest(url);
                }
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
            // With no stored client this is false, so the WebView loads the URL itself.
            return customWebViewClient != null && customWebViewClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isExternal(url)) {
                if (listener != null) {
                    listener.onExternalPageRequest(url);
                }
                return true;
            }
            return customWebViewClient != null && customWebViewClient.shouldOverrideUrlLoading(view, url);
        }
    }

    private class InnerWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (customWebChromeClient != null) {
                // The stored client's answer decides whether the page's dialog counts as handled;
                // without a stored client, the default handling applies.
                return customWebChromeClient.onJsAlert(view, url, message, result);
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (customWebChromeClient != null) {
                return customWebChromeClient.onJsConfirm(view, url, message, result);
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (customWebChromeClient != null) {
                return customWebChromeClient.onConsoleMessage(consoleMessage);
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // With no activity there is no way to start a chooser, so returning false leaves the
            // upload to the WebView's default handling.
            if (activity == null) {
                return false;
            }
            // A chooser still open from before gets an empty answer so its page is not left
            // waiting.
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
            }
            fileUploadCallback = filePathCallback;
            // The result returns through the activity's onActivityResult, which must pass it to
            // handleActivityResult along with this request code.
            activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER);
            return true;
        }
    }
}
