/*
 * Shows a URL from intent extras in a web view, with an optional toolbar and a circular progress
 * indicator. Callers build the intent with getIntent or show. onCreate reads the extras, hides the
 * toolbar when there is no title, configures the web view and loads the URL. AdvListener turns the
 * spinner on when a page starts and off when it finishes or fails. ChromeClient shows JavaScript
 * confirm and alert prompts as app dialogs, and AndroidBridge lets page script close the screen.
 * Back presses walk the web history, but a previous entry on the login cookie page closes the
 * activity instead, and the page's own backMove() can take over.
 */
package com.galleza.mlearningx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.ui.dialogs.MyAlertDialog;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.StringHelper;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.AdvancedWebView;
import com.galleza.views.ProgressView;

import timber.log.Timber;

public class AdvBrowserActivity extends AppCompatActivity {
    /**
     * Intent extra keys. USE_CACHE is not written by getIntent, so it stays false unless a caller
     * puts it on the intent directly.
     */
    public static final String CONTENT_TITLE = "cTitle";
    public static final String CONNECTION_URL = "cUrl";
    public static final String USE_CACHE = "uc";
    public static final String USE_BACK = "ub";
    private static final String CUSTOM_BACK = "cb";

    /**
     * The toolbar's back arrow. When mUseBack is true, which is its default, it goes through
     * onBackPressed and the web history. Otherwise it closes the activity at once.
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mUseBack) {
                onBackPressed();
            } else {
                finish();
            }
        }
    };
    private AdvancedWebView mWebView;
    private ProgressView progress;
    private String mTitle;
    private String mUrl;
    private boolean mUseCache;
    private boolean mUseBack;
    private boolean mCustomBack;

    /**
     * Kept as a single field so autoDismissCircularProgress can remove the same Runnable instance
     * before posting it again.
     */
    Runnable autoDismissProgress = this::dismissCircularProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtils.setRequestedOrientationSettings(this);

        super.setContentView(R.layout.adv_browser_activity);
        initData();
        // A null or empty title hides the toolbar, so onBackClickListener is attached only when a
        // title was given.
        if (StringHelper.isNullOrEmpty(mTitle)) {
            MlToolBar.hide(this);
        } else {
            MlToolBar.init(this, mTitle, onBackClickListener);
        }
        // initViews must run after initData because it reads mUseCache and mTitle. It must also
        // run before loadUrl, since it is what assigns mWebView.
        initViews();
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The web view gets the first chance at each activity result. Only results it reports as
        // unhandled reach the default handling.
        if (!mWebView.handleActivityResult(requestCode, resultCode, intent))
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the spinner so it is not left spinning when the activity pauses in the middle of a
        // page load.
        dismissCircularProgress();
    }

    @Override
    public void onBackPressed() {
        if (!mWebView.canGoBack()) {
            super.onBackPressed();
        } else {
            WebBackForwardList history = mWebView.copyBackForwardList();
            // canGoBack being true means the current index is at least 1, so index - 1 is valid.
            // For example, with history [LoginSetCookie.asp, page] and current index 1, entry 0
            // matches and the activity closes instead of going back to the login page.
            String backUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
            if (backUrl.contains("LoginSetCookie.asp")) {
                super.onBackPressed();
            } else {
                if (mCustomBack) {
                    // The page's backMove() script decides the navigation; the native code does
                    // not move the web view's history here.
                    callJavaScript("backMove();");
                } else {
                    // The activity's default back handling runs only when the web view reports
                    // that it did not handle the press.
                    if (!mWebView.onBackPressed()) super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.onDestroy();
    }

    /**
     * With autoDismiss the spinner hides itself after 3 s. Every caller in this class passes
     * false, so the spinner stays on until the page finishes or fails.
     */
    private void showCircularProgress(boolean autoDismiss) {
        progress.setRefreshing(true);
        if (autoDismiss) {
            autoDismissCircularProgress();
        }
    }

    private void dismissCircularProgress() {
        progress.setRefreshing(false);
    }

    private void autoDismissCircularProgress() {
        // Removing the pending callback before posting restarts the 3000 ms timer rather than
        // queuing a second dismiss.
        progress.removeCallbacks(autoDismissProgress);
        progress.postDelayed(autoDismissProgress, 3000);
    }

    private void initData() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(CONTENT_TITLE);
        mUrl = intent.getStringExtra(CONNECTION_URL);
        mUseCache = intent.getBooleanExtra(USE_CACHE, false);
        // Defaults: back follows web history, cache is off, and custom back is off.
        mUseBack = intent.getBooleanExtra(USE_BACK, true);
        mCustomBack = intent.getBooleanExtra(CUSTOM_BACK, false);
    }

    private void initViews() {
        progress = findViewById(R.id.progress);
        // This local variable shadows the field, which is only assigned at the end, once
        // configuration is complete.
        AdvancedWebView mWebView = findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        // With cache on, the web view uses cached content even when it is stale and goes to the
        // network only on a miss. With cache off, every load goes to the network.
        settings.setCacheMode(mUseCache ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Page script reaches the bridge as window.android. Only its @JavascriptInterface methods
        // can be called from script.
        mWebView.addJavascriptInterface(AndroidBridge.getBridge(this, mTitle), "android");
        mWebView.setWebChromeClient(new ChromeClient(this));
        mWebView.setListener(this, new AdvListener(this));
        // Every request the web view makes through this helper carries the device's API level as a
        // header.
        mWebView.addHttpHeader("X-Api-Level", Integer.toString(Build.VERSION.SDK_INT));
        mWebView.setMixedContentAllowed(false);
        mWebView.setDesktopMode(false);
        this.mWebView = mWebView;
    }

    private void callJavaScript(String function) {
        // evaluateJavascript exists only from KitKat on. Older devices run the script by loading a
        // javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(function, null);
        } else {
            mWebView.loadUrl("javascript:" + function);
        }
    }

    /**
     * Always returns true. Any exception from startActivity propagates to the caller.
     */
    public static boolean show(Context context, String title, String cUrl, boolean useBack, boolean customBack) {
        context.startActivity(getIntent(context, title, cUrl, useBack, customBack));
        return true;
    }

    /**
     * Returns null only when building the intent throws. show passes the intent straight to
     * startActivity.
     */
    public static Intent getIntent(Context context, String title, String cUrl, boolean useBack, boolean customBack) {
        try {
            Intent intent = new Intent(context, AdvBrowserActivity.class);
            intent.putExtra(CONTENT_TITLE, title);
            intent.putExtra(CONNECTION_URL, cUrl);
            intent.putExtra(USE_BACK, useBack);
            intent.putExtra(CUSTOM_BACK, customBack);
            return intent;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private static class AdvListener implements AdvancedWebView.Listener {

        private final AdvBrowserActivity activity;

        AdvListener(AdvBrowserActivity advBrowserActivity) {
            activity = advBrowserActivity;
        }

        @Override
        public void onPageStarted(String url, Bitmap favicon) {
          activity.showCircularProgress(false);
        }

        @Override
        public void onPageFinished(String url) {
            activity.dismissCircularProgress();
        }

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {
            activity.dismissCircularProgress();
        }

        @Override
        public void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                        long contentLength, String contentDisposition, String userAgent) {
            // A toast asks the user to enable the network and retry when handleDownload returns
            // false.
            if (!AdvancedWebView.handleDownload(activity, url, suggestedFilename)) {
                ToastUtils.showToast(activity, R.string.msg_enable_network_and_retry);
            }
        }

        @Override
        public void onExternalPageRequest(String url) {
        }

    }

    public static class AndroidBridge {
        protected final Activity activity;

        /**
         * The title argument is unused, and each call creates a new bridge bound to the given
         * activity.
         */
        static AndroidBridge getBridge(Activity activity, String title) {
            return new AndroidBridge(activity);
        }

        public AndroidBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void cancelAndClose() {
            activity.finish();
        }

        @JavascriptInterface
        public void authFailedClose() {
            ToastUtils.showToast(activity, R.string.msg_device_auth_failed);
            activity.finish();
        }
    }


    private static class ChromeClient extends WebChromeClient {

        private final Activity activity;

        ChromeClient(Activity advBrowserActivity) {
            activity = advBrowserActivity;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The result of safeShow is returned to the WebView. Under the WebChromeClient
            // contract, true means the app will resolve the JsResult itself, and false makes the
            // WebView show its own default dialog.
            MyAlertDialog confirm = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), v -> result.cancel());
            return DialogUtils.safeShow(activity, confirm);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert resolves the JsResult with confirm when its button is clicked.
            MyAlertDialog alert = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), false);
            return DialogUtils.safeShow(activity, alert);
        }
    }
}
