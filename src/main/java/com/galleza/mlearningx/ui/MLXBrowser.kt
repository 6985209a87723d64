/*
 * Hosts the app's web content in a full-screen WebView activity, with a toolbar, a drawer, a
 * splash image, an offline screen and, in debug builds, an on-screen log panel. Startup runs in a
 * fixed order: preInit creates the AndroidBridge and plants the debug log tree, then initViews
 * configures the WebView and hands it the bridge as its JavaScript interface and client. Network
 * changes reported by NetworkMonitor switch between the offline screen and loading the intent's
 * URL through safeWebViewLoad. The companion object builds launch intents that carry the URL and
 * screen id extras, which onCreate and onNewIntent read back.
 */
package com.galleza.mlearningx.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity

import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.mlx.browser.AdvListener
import com.galleza.mlearningx.mlx.browser.AndroidBridge
import com.galleza.mlearningx.mlx.browser.ChromeClient
import com.galleza.mlearningx.mlx.browser.WebClient
import com.galleza.mlearningx.mlx.debug.MLXDebugTree
import com.galleza.mlearningx.mlx.net.SectionFileDownloader
import com.galleza.mlearningx.net.NetworkMonitor
import com.galleza.mlearningx.net.UrlHelper
import com.galleza.mlearningx.services.StudyTimeService
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.utils.ColorUtils
import com.galleza.mlearningx.utils.DeviceUtils
import com.galleza.mlearningx.utils.ToastUtils
import com.galleza.mlearningx.utils.ViewDimension
import com.galleza.mlearningx.utils.WindowUtils
import com.galleza.views.AdvancedWebView

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.mlx_browser.*

import timber.log.Timber

/**
 * The activity registers itself as the network listener in onResume and unregisters in onPause, so
 * network callbacks arrive only while it is in the foreground.
 */
class MLXBrowser : AppCompatActivity(), NetworkMonitor.NetworkStateListener {

    private val networkMonitor = NetworkMonitor()
    private val mlxDebugTree = MLXDebugTree()
    /**
     * Assigned in preInit during onCreate; the lifecycle callbacks below all call into it, so
     * preInit must run before any of them.
     */
    private lateinit var bridge: AndroidBridge

    /**
     * A relaunch that reaches this instance loads its URL extra in place; an intent without the
     * extra leaves the current page as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        val url = intent.getStringExtra(URL)
        if (url != null) {
            webView.loadUrl(url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowUtils.setRequestedOrientationSettings(this)

        // The stored user id is re-applied before the layout is inflated, so login state is
        // already set when the views and the bridge are created.
        if (App.auth().userID.isNotBlank()) {
            onLoggedIn(App.auth().userID)
        }
        super.overridePendingTransition(0, 0)
        super.setContentView(R.layout.mlx_browser)
        preInit()
        initViews()

        try {
            // Reflection sets DrawerLayout's private minimum margin to 0, so an open drawer can
            // cover the full screen width; if the field is missing the activity fails fast instead
            // of running with the default margin.
            val marginField = drawer_layout.javaClass.getDeclaredField("mMinDrawerMargin")
            marginField.isAccessible = true
            marginField.set(drawer_layout, 0)
        } catch (e: Exception) {
            throw IllegalStateException("android.support.v4.widget.DrawerLayout has changed and you have to fix this class.", e)
        }

        // On recreation the WebView restores its own history and the log panel keeps its shown or
        // hidden state; only a fresh start reads the URL from the launching intent.
        if (savedInstanceState != null) {
            toggleLog(savedInstanceState.getBoolean(SHOW_LOG))
            webView.restoreState(savedInstanceState)
        } else {
            safeWebViewLoad(intent)
            toggleLog(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        // Stored as true only in debug builds with the log panel visible, so a release build
        // always restores with the log hidden.
        outState.putBoolean(SHOW_LOG, App.debuggable && logScroller.visibility == View.VISIBLE)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // The tree is planted in preInit and again in onResume, so both places check the forest
        // first to avoid planting it twice; removing it here stops log lines from reaching the log
        // view while paused.
        if (Timber.forest().contains(mlxDebugTree)) {
            Timber.uproot(mlxDebugTree)
        }
        bridge.onActivityPause()
        networkMonitor.unregister(this)
    }

    override fun onDestroy() {
        bridge.onActivityDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        WindowUtils.setRequestedOrientationSettings(this)
        if (!Timber.forest().contains(mlxDebugTree)) {
            Timber.plant(mlxDebugTree)
        }
        networkMonitor.register(this, this)
        // Preferences are re-read on every resume, so changes made in another screen apply when
        // the user comes back.
        initWebViewPref()
        bridge.onActivityResume()
        updateTheme()
    }

    override fun onBackPressed() {
        // The bridge gets the first chance to handle Back; only when it returns false does the
        // activity's default Back run.
        if (!bridge.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each handler returns true when it consumed the result, so a result reaches the next
        // handler only if the one before ignored it.
        if (SectionFileDownloader.onActivityResult(this, requestCode, resultCode, data)) return
        if (webView.handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Calls setPageProgress(-1), which falls into the hide branch below.
     */
    private val delayedHideProgress = Runnable { setPageProgress(-1) }

    /**
     * Values 0..100 show the bar and schedule a hide after 3 s, negative values hide it at once,
     * and values above 100 keep the bar as it is but hide it after 0.9 s; for example 40 shows 40
     * % and hides in 3000 ms, -1 hides immediately, 101 hides in 900 ms.
     */
    fun setPageProgress(progress: Int) {

        // Clears a pending hide first, so a steady stream of progress updates keeps the bar on
        // screen.
        progressBar.removeCallbacks(delayedHideProgress)

        val delayMillis: Long

        if (progress >= 0 && progress <= 100) {
            progressBar.progress = progress
            progressBar.visibility = View.VISIBLE
            delayMillis = 3000
        }
        else if (progress < 100) {
            progressBar.visibility = View.INVISIBLE
            return
        }
        else {
            delayMillis = 900
        }

        progressBar.postDelayed(delayedHideProgress, delayMillis)
    }

    fun browser(): WebView {
        return webView
    }

    fun offlineScreen(): LinearLayout {
        return workOffline
    }

    fun splashScreen(): FrameLayout {
        return splashLayout
    }

    private val splashBackground: Int
        @DrawableRes get() {
            // The remainder modulo 19 is 0..18, which matches the 19 entries below; for example a
            // clock of 1234567 ms gives 1234567 % 19 = 4 and the fifth drawable.
            val random = (System.currentTimeMillis() % 19).toInt()
            return arrayOf(
                R.drawable.random_loding_text01,
                R.drawable.random_loding_text02,
                R.drawable.random_loding_text03,
                R.drawable.random_loding_text04,
                R.drawable.random_loding_text05,
                R.drawable.random_loding_text06,
                R.drawable.random_loding_text07,
                R.drawable.random_loding_text08,
                R.drawable.random_loding_text10,
                R.drawable.random_loding_text11,
                R.drawable.random_loding_text12,
                R.drawable.random_loding_text13,
                R.drawable.random_loding_text14,
                R.drawable.random_loding_text15,
                R.drawable.random_loding_text16,
                R.drawable.random_loding_text17,
                R.drawable.random_loding_text18,
                R.drawable.random_loding_text19,
                R.drawable.random_loding_text20
            )[random]
        }

    fun initNavBar(show: Boolean, sideBar: Boolean, title: String? = null, @DrawableRes lbRes: Int? = null, rbText: String? = null) {
        // The changes are posted to the toolbar, so callers on other threads, such as the
        // JavaScript bridge, can call this method; each item is shown only when its argument is
        // non-null.
        toolbar.post {
            if (show) {
                if (lbRes != null) {
                    barLeftButton.visibility = View.VISIBLE
                    barLeftButton.setImageResource(lbRes)
                } else {
                    barLeftButton.visibility = View.GONE
                }
                if (title != null) {
                    barTitle.visibility = View.VISIBLE
                    barTitle.text = title
                } else {
                    barTitle.visibility = View.GONE
                }
                if (rbText != null) {
                    barRightButton.visibility = View.VISIBLE
                    barRightButton.text = rbText
                } else {
                    barRightButton.visibility = View.GONE
                }
                app_bar.visibility = View.VISIBLE
            } else {
                app_bar.visibility = View.GONE
            }
            // The drawer is locked after every call, whichever arguments are given.
            drawerLayoutView.lock()
        }
    }

    private fun preInit() {
        Timber.plant(mlxDebugTree)
        bridge = AndroidBridge(this)
    }

    private fun initWebViewPref() {
        // Value 2 selects software rendering and 1 hardware; any other value leaves the layer type
        // unchanged.
        when (P.settings().wvLayer) {
            2 -> webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            1 -> webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        }
        // Value 2 disables overscroll, 1 allows it only when content scrolls, and any other value
        // allows it always.
        when (P.settings().wvOverScroll) {
            2 -> webView.overScrollMode = AdvancedWebView.OVER_SCROLL_NEVER
            1 -> webView.overScrollMode = AdvancedWebView.OVER_SCROLL_IF_CONTENT_SCROLLS
            else -> webView.overScrollMode = AdvancedWebView.OVER_SCROLL_ALWAYS
        }
    }

    private fun initViews() {
        offlineScreen().visibility = View.GONE

        // The splash is shown only when this activity starts the task, so browser windows opened
        // on top of another screen skip it.
        if (isTaskRoot) {
            ViewDimension.setSize(splash, 640f, 560f)
            splash.setImageResource(splashBackground)
            splashScreen().visibility = View.VISIBLE
        } else {
            splashScreen().visibility = View.GONE
        }

        initNavBar(false, false)
        drawerLayoutView.init(this)
        // The toolbar height comes from MlToolBar, so it matches the other screens.
        toolbar.layoutParams.height = MlToolBar.getHeight()

        //set height for top bar items for density or height independent setup.
        ViewDimension.setSize(barLeftButton, 165f, ViewDimension.SIZE_LIST_ITEM_HEIGHT)
        ViewDimension.setHeight(barRightButton, ViewDimension.SIZE_LIST_ITEM_HEIGHT)

        //set text style for top bar items
        ViewDimension.setTextStyle(barRightButton, ViewDimension.SIZE_BUTTON_TITLE)
        ViewDimension.setTextStyle(barTitle, ViewDimension.SIZE_CONTENT_TITLE)

        // set listener for all top bar buttons
        barLeftButton.setOnClickListener { view -> view.post { bridge.onTopBarLeftButtonPressed() } }
        barRightButton.setOnClickListener { view -> view.post { bridge.onTopBarRightButtonPressed() } }

        val settings = webView.settings

        // Pages are fetched from the network on every load instead of from the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // enable caching
        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(applicationContext.cacheDir.absolutePath)

        //enable js
        settings.javaScriptEnabled = true
        settings.allowContentAccess = true
        settings.allowFileAccess = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.allowFileAccessFromFileURLs = false
        }
        settings.setBlockNetworkLoads(false)
        settings.blockNetworkImage = false

        val userAgent = settings.userAgentString
        settings.userAgentString = this.appUserAgent(userAgent)

        // Every request from the WebView carries the device's API level as a header.
        webView.addHttpHeader("X-Api-Level", Build.VERSION.SDK_INT.toString())
        webView.setMixedContentAllowed(false)

        webView.setCookiesEnabled(true)
        webView.setThirdPartyCookiesEnabled(true)
        webView.setDesktopMode(false)

        initWebViewPref()
        // Runs the online or offline path once at startup, before any NetworkMonitor callback
        // arrives.
        networkModeUpdate(App.hasNetwork())

        // The bridge is added as the JavaScript interface, so page scripts reach it under
        // BRIDGE_KEY.
        webView.addJavascriptInterface(bridge, AndroidBridge.BRIDGE_KEY)
        webView.webChromeClient = ChromeClient(this)
        webView.webViewClient = WebClient(bridge)
        webView.setListener(this, AdvListener(this))

        if (App.debuggable) {
            logToggler.setOnCheckedChangeListener { _, check -> toggleLog(check) }
            // Moving logTools between index 0 and 1 puts the toolbar above or below the log text,
            // and the gravity change anchors the panel to the bottom or top of the screen.
            logPos.setOnCheckedChangeListener { _, check ->
                logIWrapper.removeView(logTools)
                if (check) {
                    logOWrapper.gravity = Gravity.BOTTOM
                    logIWrapper.addView(logTools, 1)
                    logIWrapper.gravity = Gravity.BOTTOM
                } else {
                    logOWrapper.gravity = Gravity.TOP
                    logIWrapper.addView(logTools, 0)
                    logIWrapper.gravity = Gravity.TOP
                }
            }
            logTrash.setOnClickListener { logView.text = "" }
            logClose.setOnClickListener { logOWrapper.visibility = View.GONE }
            setLogViewOrientation(resources.configuration)
            mlxDebugTree.setLogView(logView, logScroller)
        } else {
            // Release builds drop the whole log panel from the layout.
            wrapper.removeView(logOWrapper)
        }
    }

    private fun appUserAgent(webViewAgent: String): String {
        val rel = Build.VERSION.RELEASE
        val model = Build.MODEL
        // Prepends the app's own token to the WebView's agent; for example release "10" and model
        // "M1" give "PMG(MLX;AP-1.0.26;Android;10;M1) " followed by the original agent string.
        return "PMG(MLX;AP-1.0.26;Android;$rel;$model) $webViewAgent"
    }

    fun onLoggedIn(userId: String) {
        App.auth().userID = userId
        // The second flag is true only for the user id "mltests".
        App.auth().setLogin(true, userId == "mltests")
    }

    fun onLoggedOut() {
        ToastUtils.debugToast(this, "onLoggedOut()")
    }

    private fun toggleLog(show: Boolean) {

        // Release builds return at once, since their log views were removed in initViews.
        if (!App.debuggable) return

        val visibility = if (show) View.VISIBLE else View.GONE
        // The toolbar behind the log gets a semi-transparent dark background while the log is
        // shown and a fully transparent one while hidden.
        val backColor = if (show) "#802b2b2b" else "#00000000"

        logScroller.visibility = visibility
        logTrash.visibility = visibility
        logClose.visibility = visibility
        logPos.visibility = visibility

        logToggler.isChecked = show

        logTools.setBackgroundColor(ColorUtils.parseColor(backColor))
    }

    fun showSideMenu() {
    }

    /**
     * This callback can arrive off the main thread, so the view changes are posted with
     * runOnUiThread; coming online also starts the study time service.
     */
    override fun onNetworkChange(isOnline: Boolean) {
        if (isOnline) {
            StudyTimeService.startAsync(App.i())
        }
        runOnUiThread { networkModeUpdate(isOnline) }
    }

    private fun networkModeUpdate(online: Boolean) {
        if (online) whenReachable()
        else whenUnreachable()
    }

    private fun whenReachable() {
        safeWebViewLoad(intent)
        workOffline.visibility = View.GONE
    }

    private fun whenUnreachable() {
        // The work-offline button appears only for a logged-in user, while the offline screen
        // itself is shown in every case.
        work_offline.visibility = if (App.auth().isLoggedIn) View.VISIBLE else View.GONE
        offlineScreen().visibility = View.VISIBLE
    }

    /**
     * Hides the offline screen only when the network is back; loading the page is left to the
     * network callback through whenReachable.
     */
    fun retry(view: View) {
        if (App.hasNetwork()) {
            workOffline.visibility = View.GONE
        }
    }

    fun workOffline(view: View) {
        OfflineFilesActivity.showAsRoot(this)
    }

    /**
     * Online, it loads the intent's URL only when nothing is loaded yet, and steps back from a
     * page whose URL contains "error" when there is history to go back to. Offline, it shows the
     * splash only in airplane mode.
     */
    private fun safeWebViewLoad(intent: Intent) {
        if (App.hasNetwork()) {
            if (webView.url.isNullOrBlank()) {
                val url = intent.getStringExtra(URL)
                if (url != null) {
                    webView.loadUrl(url)
                }
            } else if (webView.url!!.contains("error") && webView.canGoBack()) {
                webView.goBack()
            }
        } else {
            if (DeviceUtils.isAirplaneModeOn(this)) {
                splashScreen().visibility = View.VISIBLE
            }
        }
    }

    fun updateTheme() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (App.debuggable) {
            setLogViewOrientation(newConfig)
        }
    }

    private fun setLogViewOrientation(config: Configuration?) {
        // A null configuration is treated as portrait.
        val landscape = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE
        val params = logIWrapper.layoutParams as LinearLayout.LayoutParams
        // In landscape the log panel sits beside the content at the end of the screen with zero
        // width; in portrait it sits at the bottom with zero height.
        if (landscape) {
            params.width = 0
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            logOWrapper.orientation = LinearLayout.HORIZONTAL
            logOWrapper.gravity = Gravity.END
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = 0
            logOWrapper.orientation = LinearLayout.VERTICAL
            logOWrapper.gravity = Gravity.BOTTOM
        }
        logIWrapper.layoutParams = params
        logOWrapper.requestLayout()
    }

    companion object {

        /**
         * Exposed as a field so Java callers can read it as a static constant.
         */
        @JvmField
        val URL = "mlx.browser.url"

        const val SCREEN_ID = "mlx.screen.id"

        const val SHOW_LOG = "mlx.log.show"

        /**
         * Shows a toast and returns false when there is no network; the start helpers below open
         * nothing in that case.
         */
        fun showCheck(context: Context): Boolean {
            if (!App.hasNetwork()) {
                ToastUtils.showToast(context, context.getString(R.string.msg_network_needed_to_proceed))
                return false
            }
            return true
        }

        @JvmStatic
        fun startCustomerCenter(context: Context): Boolean {
            val show = showCheck(context)
            if (show) {
                val url = UrlHelper.getMLXCustomerCenterUrl()
                context.startActivity(getIntentForNewWindow(context, url!!, 0))
            }
            return show
        }

        @JvmStatic
        fun startPlayerErrorReport(context: Context, query: String?): Boolean {
            val show = showCheck(context)
            if (show) {
                val url = UrlHelper.getMLXPlayGuideUrl(query)
                context.startActivity(getIntentForNewWindow(context, url!!, 0))
            }
            return show
        }

        @JvmStatic
        fun getMLXMyCrsIntent(context: Context, isPaid: Boolean): Intent {
            val url = UrlHelper.getMLXMyCrsPaidUrl()
            return getIntentForSameWindow(context, url!!, 0)
        }

        private fun getIntentForSameWindow(context: Context, url: String, screenId: Int): Intent {
            val intent = Intent(context, MLXBrowser::class.java)
            // Clears any activities that sit above an MLXBrowser already in the task, instead of
            // stacking another browser on top of them.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(URL, url)
            intent.putExtra(SCREEN_ID, screenId)
            return intent
        }

        private fun getIntentForNewWindow(context: Context, url: String, screenId: Int): Intent {
            val intent = Intent(context, MLXBrowser::class.java)
            intent.putExtra(URL, url)
            intent.putExtra(SCREEN_ID, screenId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /**
         * Returns false without starting anything when showCheck fails; otherwise it opens the URL
         * in the same task.
         */
        fun start(context: Context, url: String, screenId: Int): Boolean {
            val show = showCheck(context)
            if (show) {
                context.startActivity(getIntentForSameWindow(context, url, screenId))
            }
            return show
        }
    }
}
