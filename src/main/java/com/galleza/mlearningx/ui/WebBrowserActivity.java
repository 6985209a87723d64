/*
 * Shows a web page in a WebView configured from intent extras for title, URL, JavaScript bridge
 * key, back navigation, file caching and theming. onCreate reads the extras, sets up the toolbar
 * and the WebView, then calls loadResource. loadResource either loads the URL directly, loads a
 * copy saved under the webpages folder, or starts AsyncCacheAndLoad to download that copy and
 * re-enter loadResource when it is done. WebClient and the downloader share one circular progress
 * view, showing it when work starts and hiding it on finish, error or cancel. Static helpers build
 * the launch intent and start the activity, reporting failure as false instead of throwing.
 */
package com.galleza.mlearningx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.net.downloaders.AssetDownloader;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.ui.dialogs.MyAlertDialog;
import com.galleza.mlearningx.utils.AnimationUtils;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.IntentUtils;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.StringHelper;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.ProgressView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import timber.log.Timber;

public class WebBrowserActivity extends AppCompatActivity {
    private static final String ASSET_FOLDER = "webpages";
    /**
     * Format pattern filled with the page title when neither a network download nor a same-day
     * cached copy is available.
     */
    private static final String ERROR_LOADING = "Cannot load %s. please check Internet and SDCard are in order";
    /**
     * Intent extra keys read by initData; getIntent fills in the ones it takes as parameters.
     */
    public static final String CONTENT_TITLE = "title";
    public static final String CONNECTION_URL = "url";
    public static final String BRIDGE_KEY = "bridgeKey";
    public static final String USE_BACK = "useBack";
    public static final String USE_CACHE = "useCache";
    public static final String USE_THEME = "useTheme";

    private String mTitle;
    private String mUrl;
    private boolean useBack;
    private boolean useCache;
    private boolean useTheme;
    private String mBridgeKey;
    private WebView mWebView;

    private ProgressView progress;
    /**
     * The current cache download, kept so that loadResource does not start a second one while it
     * is still running.
     */
    private AsyncCacheAndLoad mAsyncLoader = null;
    /**
     * Toolbar back action: with useBack it goes through onBackPressed, which steps back in page
     * history first; without useBack the activity simply closes.
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (useBack) {
                onBackPressed();
            }
            else
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowUtils.setRequestedOrientationSettings(this);

        super.setContentView(R.layout.web_browser_activity);

        // Must run before the toolbar choice below and before initViews, since both read the
        // extras; a null or empty title hides the toolbar.
        initData();

        if (StringHelper.isNullOrEmpty(mTitle))
            MlToolBar.hide(this);
        else
            MlToolBar.init(this, mTitle, onBackClickListener);

        initViews();

        // initViews assigns mWebView, so the first load has to follow it; true allows a network
        // download of the cached copy.
        loadResource(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Reapplied on every resume so that orientation and WebView settings changed elsewhere
        // take effect on return.
        WindowUtils.setRequestedOrientationSettings(this);
        
        initWebViewPref();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Hides the spinner so that it is not still showing when the activity comes back.
        dismissCircularProgress();
    }

    @Override
    public void onBackPressed() {
        // Back stays inside the WebView unless the previous history entry is a LoginSetCookie.asp
        // page. In that case, or when there is no history, the activity's default back handling
        // runs, so the user never steps back onto that page; canGoBack guarantees that the index
        // current-1 exists.
        if (mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            String url = history.getItemAtIndex(history.getCurrentIndex() -1).getUrl();
            if (!url.contains("LoginSetCookie.asp")) {
                mWebView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    //===================================== Web View Init Methods =====================================
    private void showCircularProgress(boolean useTimeOut) {
        // With useTimeOut the spinner also hides itself after 3 seconds, even if no finish
        // callback arrives.
        progress.setRefreshing(true);

        if (useTimeOut)
            autoDismissCircularProgress();
    }

    private void dismissCircularProgress() {
        progress.setRefreshing(false);
    }

    /**
     * Kept as a single instance so that removeCallbacks can find and drop an earlier pending
     * dismissal, which restarts the 3-second timer instead of stacking timers.
     */
    Runnable autoDismissProgress = () -> dismissCircularProgress();

    private void autoDismissCircularProgress() {
        // delay call dismiss circular 3sec
        progress.removeCallbacks(autoDismissProgress);
        progress.postDelayed(autoDismissProgress, 3000);
    }

    private void initData(){
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(CONTENT_TITLE);
        mUrl = intent.getStringExtra(CONNECTION_URL);
        // Defaults when an extra is absent: back navigation on, file cache off, theming off;
        // missing strings stay null.
        useBack = intent.getBooleanExtra(USE_BACK, true);
        useCache = intent.getBooleanExtra(USE_CACHE, false);
        useTheme = intent.getBooleanExtra(USE_THEME, false);
        mBridgeKey = intent.getStringExtra(BRIDGE_KEY);
    }
    
    private void initWebViewPref(){
        int layer = P.settings().getWVLayer();
        
        if (layer == WebView.LAYER_TYPE_HARDWARE)
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        else if (layer == WebView.LAYER_TYPE_SOFTWARE)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Any stored value other than OVER_SCROLL_NEVER or OVER_SCROLL_IF_CONTENT_SCROLLS,
        // including an unknown one, ends up as OVER_SCROLL_ALWAYS.
        int overScroll = P.settings().getWVOverScroll();
        if (overScroll == View.OVER_SCROLL_NEVER)
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        else if (overScroll == View.OVER_SCROLL_IF_CONTENT_SCROLLS)
            mWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        else
            mWebView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    private void initViews() {
        progress = findViewById(R.id.progress);
        
        WebView browser = findViewById(R.id.browser);

        WebSettings settings = browser.getSettings();
        // The WebView's own cache is bypassed; offline copies come only from the file cache
        // handled by loadResource.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is needed for the bridge below and for the theme script injected in
        // onPageFinished.
        settings.setJavaScriptEnabled(true);

        // Mixed content mode exists only from Lollipop on; with ALWAYS_ALLOW, HTTPS pages may load
        // HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        browser.setHorizontalScrollBarEnabled(false);

        // The bridge is exposed to page scripts under the name "android" only when a bridge key
        // was passed; the static helpers that pass "" give the page no bridge.
        if (!StringUtils.isNullOrEmpty(mBridgeKey))
            browser.addJavascriptInterface(AndroidBridge.getBridge(this, mBridgeKey), "android");

        // Sets the view background to match the app theme before the page's own colors are
        // injected on load.
        if (useTheme)
            browser.setBackgroundColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);

        browser.setWebChromeClient(new ChromeClient(this));
        browser.setWebViewClient(new WebClient(this));

        // With useBack, the bottom bar's buttons drive history and reloading. Http URLs are
        // refreshed through loadResource(true), which may download the cached copy again, while
        // other URLs use the WebView's own reload or load mUrl again. Without useBack the whole
        // bar is hidden.
        if (useBack){
            findViewById(R.id.browser_prev_Btn).setOnClickListener(v -> browser.goBack());
            findViewById(R.id.browser_next_Btn).setOnClickListener(v -> browser.goForward());
            findViewById(R.id.browser_refresh_Btn).setOnClickListener(v -> {
                if(mUrl.startsWith("http"))
                    loadResource(true);
                else
                    browser.reload();
            });
            // mWebView is assigned only below, but no click can arrive before this method has
            // finished.
            findViewById(R.id.browser_home_Btn).setOnClickListener(v -> {
                if(mUrl.startsWith("http"))
                    loadResource(true);
                else
                    mWebView.loadUrl(mUrl);
            });
        } else
            findViewById(R.id.browser_bottom_tools).setVisibility(View.GONE);
            
        // Stored after setup, so initWebViewPref applies to the fully configured view.
        mWebView = browser;

        initWebViewPref();
    }
    
    /**
     * Replaces JavaScript confirm and alert with the app's dialogs, so page scripts receive the
     * answer chosen there.
     */
    private static class ChromeClient extends WebChromeClient {

        private final Activity activity;

        ChromeClient(final Activity activity){
            this.activity = activity;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms and Cancel cancels the pending JsResult. The returned value tells the
            // WebView whether the dialog was handled; when safeShow fails, the WebView falls back
            // to its default handling.
            MyAlertDialog alert = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), v -> result.cancel());
            return DialogUtils.safeShow(activity, alert);
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Alert dialogs wire only the OK action, which confirms the result.
            MyAlertDialog alert = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), false);
            return DialogUtils.safeShow(activity, alert);
        }
        
    }

    /**
     * Routes navigation, progress and errors from the WebView back to the activity.
     */
    private static class WebClient extends WebViewClient {
    
        private final WebBrowserActivity activity;

        WebClient(WebBrowserActivity activity){
            this.activity = activity;
        }

        private boolean urlOverridden() {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this overload; it funnels into the String version so
            // that both paths behave the same.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Mailto links open an email app with the parsed recipient and an empty subject and
            // body; every other URL loads in this same WebView. Returning true tells the WebView
            // the load was handled here.
            if (url.startsWith("mailto:"))
                IntentUtils.launchEmail(activity, MailTo.parse(url).getTo(), "", "");
            else
                view.loadUrl(url);
            
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            // No timeout here, because onPageFinished or onReceivedError hides the spinner.
            activity.showCircularProgress(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            
            // With useTheme, the body colors are overwritten by script and the view fades in over
            // 500 ms.
            if (activity.useTheme) {
                view.loadUrl(browserThemeJS());
                AnimationUtils.fadeIn(view, 500, null);
            }

            activity.dismissCircularProgress();

            super.onPageFinished(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Shows the error text in a debug toast and hides the spinner so that a failed load
            // does not leave it spinning.
            ToastUtils.debugToast(activity, "로딩오류:"+error.toString());
            activity.dismissCircularProgress();
        }
        
        /**
         * Builds two javascript: statements, joined by a newline, that set the body's background
         * and text colors. For example, with the dark theme the background becomes black and the
         * text white; otherwise they are white and black.
         */
        private String browserThemeJS(){
            boolean dark = ThemeUtils.isDarkTheme();
            String backgroundJs = "javascript:document.body.style.setProperty(\"background-color\", \""+(dark? "black":"white")+"\");";
            String textJs = "javascript:document.body.style.setProperty(\"color\", \""+(dark? "white":"black")+"\");";
            return backgroundJs+"\n"+textJs;
        }
    }

    //===================================== ASSET CACHE =====================================
    private static class AsyncCacheAndLoad extends AssetDownloader {
        /**
         * Weak reference, so a running download does not hold a destroyed activity; each callback
         * does nothing once the activity is gone.
         */
        private final WeakReference<WebBrowserActivity> refActivity;

        AsyncCacheAndLoad(final WebBrowserActivity activity, final String url,
                          final File file, final String assetFolder) {
            super(url, file, assetFolder);
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();

            WebBrowserActivity activity = refActivity.get();
            if (activity != null) {
                activity.showCircularProgress(false);
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            WebBrowserActivity activity = refActivity.get();
            if (activity != null) {
                activity.dismissCircularProgress();
            }
        }

        /**
         * After the download, loadResource(false) runs again. With downloads disallowed it takes
         * the cached branch, loading the saved file when isCached accepts it for today and showing
         * the loading error otherwise.
         */
        @Override
        public void onPostCall(File downloadedFile) {

            WebBrowserActivity activity = refActivity.get();
            if (activity != null) {
                activity.dismissCircularProgress();
                activity.loadResource(false);
            }

            super.onPostCall(downloadedFile);
        }
        
        /**
         * Saves into the asset folder under the URL's last bit from PathUtils.getLastBitFromUrl,
         * starts the task at once and returns it so that loadResource can check isRunning.
         */
        public static AsyncCacheAndLoad download(final WebBrowserActivity activity,
                                         final String url, final String assetFolder){
            File toFile = PathUtils.getExternalFile(assetFolder, PathUtils.getLastBitFromUrl(url), false);
            AsyncCacheAndLoad downloader = new AsyncCacheAndLoad(activity, url, toFile, assetFolder);
            downloader.execute();
            return downloader;
        }
    }

    private void loadResource(boolean allowDownload) {
        if (useCache && mUrl.startsWith("http")) {
            if (App.hasNetwork() && allowDownload) {
                if (mAsyncLoader == null || !mAsyncLoader.isRunning())
                    mAsyncLoader = AsyncCacheAndLoad.download(this, mUrl, ASSET_FOLDER);
            }
            else if (isCached(mUrl)) {
                File outputFile = PathUtils.getExternalFile(ASSET_FOLDER, PathUtils.getLastBitFromUrl(mUrl), false);
                mWebView.loadUrl("file://" + outputFile.getAbsolutePath());
            } else
                DialogUtils.showAlertDialog(this, String.format(ERROR_LOADING, mTitle));
        } else
            mWebView.loadUrl(mUrl);
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isCached(final String uri) {
        // Freshness comes from a companion file named after the URL's last bit plus ".cache"; a
        // last bit of page.html gives page.html.cache. Its first line holds epoch milliseconds.
        String filename = PathUtils.getLastBitFromUrl(uri) + ".cache";

        File file = PathUtils.getExternalFile(ASSET_FOLDER, filename, false);

        // A null result or an empty file counts as not cached.
        if (file != null && file.length() > 0) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));

                long cachedTime = Long.parseLong(br.readLine());
                Date cached = new Date(cachedTime);
                Date today = new Date(System.currentTimeMillis());

                // Counts as cached only when the stamp falls on today's local calendar date, so a
                // copy saved late yesterday is stale right after midnight.
                return cached.getDate() == today.getDate()
                        && cached.getMonth() == today.getMonth()
                        && cached.getDay() == today.getDay()
                        && cached.getYear() == today.getYear();

            } catch (IOException e) {
                // Read errors are logged and fall through to false; the finally block closes the
                // reader in both cases.
                Timber.e(e);
            } finally {
                IOUtils.safeClose(br);
            }
        }
        return false;
    }

    //===================================== ASSET VIEWS =====================================

    public static boolean showEULA(final @NonNull Context context){
        // With a network the EULA opens from the URL resource, otherwise from the offline
        // resource; the page is themed, has no bridge and no bottom bar. Returns whether the
        // activity started.
        boolean isNetwork = App.hasNetwork();
        int resId = isNetwork ? R.string.assert_eula_url : R.string.assert_eula;
        Intent intent = getIntent(context, context.getString(R.string.title_eula), context.getString(resId), "", false, true);
        return show(context, intent);
    }

    public static boolean showTermsAndConditions(final @NonNull Context context){
        // Same pattern as showEULA, for the terms page.
        boolean isNetwork = App.hasNetwork();
        int resId = isNetwork ? R.string.assert_toc_url : R.string.assert_toc;
        Intent intent = getIntent(context, context.getString(R.string.title_terms_conditions), context.getString(resId), "",false, true);
        return show(context, intent);
    }

    public static boolean showPrivacyPolicy(final @NonNull Context context){
        // Same pattern as showEULA, for the privacy policy.
        boolean isNetwork = App.hasNetwork();
        int resId = isNetwork ? R.string.assert_privacy_policy_url : R.string.assert_privacy_policy;
        Intent intent = getIntent(context, context.getString(R.string.title_privacy_policy), context.getString(resId), "", false, true);
        return show(context, intent);
    }

    public static boolean show(final @NonNull Context context, final @Nullable String title, final @NonNull String url,
                               boolean useBack, boolean useTheme) {

        // Passes an empty bridge key, so the page gets no JavaScript bridge.
        Intent intent = getIntent(context, title, url,"", useBack, useTheme);
        return show(context, intent);
    }

    public static Intent getIntent(final @NonNull Context context, final @Nullable String url, boolean useBack, boolean useTheme) {
        // The empty title makes onCreate hide the toolbar.
        return getIntent(context, "", url,"", useBack, useTheme);
    }

    public static Intent getIntent(final @NonNull Context context, final @Nullable String title, final @NonNull String url,
                               final @Nullable String bridgeKey, boolean useBack, boolean useTheme) {
        // Any exception while building the intent is logged and turned into null, which
        // show(Context, Intent) then reports as false.
        try {
            Intent intent = new Intent(context, WebBrowserActivity.class);
            intent.putExtra(CONTENT_TITLE, title);
            intent.putExtra(CONNECTION_URL, url);
            intent.putExtra(BRIDGE_KEY, bridgeKey);
            intent.putExtra(USE_BACK, useBack);
            intent.putExtra(USE_THEME, useTheme);

            return intent;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return null;
    }

    public static boolean show(final @NonNull Context context, final @Nullable Intent intent){
        // Returns false for a null intent or when startActivity throws, for example when no
        // activity can handle the intent.
        if (intent == null) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Object exposed to page JavaScript; each annotated method lets the page close the hosting
     * activity.
     */
    public static class AndroidBridge {
        protected final Activity activity;

        public AndroidBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void cancelAndClose() {
            activity.finish();
        }

        //인증 실패한 경우
        @JavascriptInterface
        public void authFailedClose() {
            activity.finish();
        }

        /**
         * Every key yields a new bridge bound to the activity; the key only decides, in initViews,
         * whether a bridge is added at all.
         */
        static AndroidBridge getBridge(Activity activity, String bridgeKey) {
            return new AndroidBridge(activity);
        }
    }

    // Renders the web view into a bitmap and inspects its pixels
    private static class AsyncBlankChecker extends BaseTask<Boolean> {
        private final WeakReference<WebView> refWebView;

        public AsyncBlankChecker(final WebView webView) {
            refWebView = new WeakReference<>(webView);
        }

        /**
         * Lays the WebView out at its unconstrained measured size and builds its drawing cache
         * before call() draws it; if the view has already been collected, the task cancels itself.
         */
        @Override
        public void onPreCall() {
            super.onPreCall();

            WebView webView = refWebView.get();
            if (webView == null) {
                safeCancel(this);
                return;
            }

            webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
        }

        /**
         * Returns false when the task is cancelled or the view is gone; otherwise it draws the
         * view into an ARGB_8888 bitmap of its measured size and passes that bitmap to isNotBlank.
         */
        @Override
        public Boolean call() {
            if (isCancelled())
                return false;

            WebView webView = refWebView.get();
            if (webView == null)
                return false;

            Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
            webView.draw(canvas);
            return isNotBlank(bitmap);
        }

        /**
         * Walks every pixel and stops with false at the first one that has any alpha bit set or
         * whose RGB bits are not all white; only a pixel of exactly 0x00FFFFFF lets the loop go
         * on. For example, opaque white 0xFFFFFFFF fails the alpha test at once.
         */
        public static boolean isNotBlank(Bitmap bitmap) {
            int count = bitmap.getWidth() * bitmap.getHeight();
            int[] pixels = new int[count];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < count; i++) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) != 0 || (pixel & 0xffffff) != 0xffffff)
                    return false;
            }
            return true;
        }

        @Override
        public void onPostCall(Boolean result) {
            super.onPostCall(result);
        }
    }

}
