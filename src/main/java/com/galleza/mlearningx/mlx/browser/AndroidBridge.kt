/*
 * Connects a WebView page to native Android features. Page script calls the @JavascriptInterface
 * methods with a JSON parameter string, a callback name and meta JSON. The work runs off the UI
 * thread, and the result goes back by loading a "javascript:" URL that names that callback. There
 * are two background executors: coroutines on a Default-dispatcher scope, which cancelRequest can
 * cancel as a group, and one HandlerThread that runs download requests one at a time in posting
 * order. Native events (lifecycle, theme, download progress, playback end) are pushed to functions
 * under window.mlx, and the host activity must forward pause, resume, destroy and back-press to
 * the matching methods.
 */
package com.galleza.mlearningx.mlx.browser

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface

import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.mlx.lectures.DeviceLectureList
import com.galleza.mlearningx.mlx.lectures.DeviceSectionList
import com.galleza.mlearningx.mlx.net.MLXDownloadManager
import com.galleza.mlearningx.mlx.net.SectionFileDownloader
import com.galleza.mlearningx.mlx.net.VideoDownloader
import com.galleza.mlearningx.mlx.player.DevicePlayer
import com.galleza.mlearningx.mlx.state.Initializer
import com.galleza.mlearningx.mlx.state.Navigation
import com.galleza.mlearningx.net.UrlHelper
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.ui.MLXBrowser
import com.galleza.mlearningx.utils.DeviceUtils
import com.galleza.mlearningx.utils.ToastUtils
import com.galleza.views.AdvancedWebView

import java.net.URLEncoder

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class AndroidBridge(internal val activity: MLXBrowser)
{
    /**
     * Registered as soon as the bridge is built, and released both in onActivityPause when
     * finishing and in onActivityDestroy.
     */
    private var playerReceiver = PlayerStateReceiver.registerReceiver(activity, this)
    private var downloadManager = MLXDownloadManager(this)
    /**
     * Parent of every coroutine started from bgScope. Cancelling its children stops running work
     * but leaves the scope usable, which cancelling the Job itself would not.
     */
    private val bgJob: CompletableJob = Job()
    private val bgScope = CoroutineScope(Dispatchers.Default + bgJob)
    /**
     * A single worker thread, so tasks posted here run one after another in post order and
     * download requests never overlap. Its looper is stopped in onActivityDestroy, after which
     * posted tasks do not run.
     */
    private val bgHandler = Handler(HandlerThread("mlxWorker").apply { start() }.looper)


    fun onActivityPause()
    {
        // isFinishing is true only when the activity is closing for good, and only then are
        // services unbound, coroutines cancelled and the receiver released. The page sees
        // {finishing:true} or {finishing:false}.
        var isFinish = activity.isFinishing
        runJavaScript("$JS_NAMESPACE.onPause({finishing:$isFinish});")
        if (isFinish)
        {
            downloadManager.unbindServices()
            cancelRequest()
            playerReceiver.unRegister(activity)
        }
    }


    fun onActivityDestroy()
    {
        playerReceiver.unRegister(activity)
        cancelRequest()
        // quitSafely, on API 18 and later, lets messages already due finish before the looper
        // stops, while quit drops every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) bgHandler.looper.quitSafely() else bgHandler.looper.quit()
    }

    fun onActivityResume()
    {
        // Binds again on every resume, pairing with the unbindServices call made when a pause is
        // finishing.
        downloadManager.bindServices()
        runJavaScript("$JS_NAMESPACE.onResume();")
    }

    /**
     * Native-side switch. The page uses the three-argument overload below, which goes through
     * VideoDownloader instead.
     */
    fun setDownloadDelegate(listening: Boolean)
    {
        downloadManager.setListening(listening)
    }

    fun setTheme(isDark:Boolean)
    {
        runJavaScript("""$JS_NAMESPACE.onThemeChanged({"isDark":$isDark});""")
    }

    /**
     * Call javascript back button handler, or go back in the web view. Return true if handled
     */
    fun onBackPressed(): Boolean
    {
        val webView = activity.findViewById<AdvancedWebView>(R.id.webView)
        val url = webView.url
        // With no page loaded there is nothing to go back in, so false lets the activity handle
        // the key.
        if (url.isNullOrBlank())
        {
            return false
        }

        val baseUrl = UrlHelper.getServerBaseURL()
        // Pages whose URL contains the app's server base URL handle back in their own script and
        // always report it as handled. Other sites use WebView history, and false when there is
        // none lets the activity close.
        return if (url.contains(baseUrl))
        {
            runJavaScript("${JS_WINDOW}.onBackPressed();")
            true
        }
        else
        {
            if (webView.canGoBack())
            {
                webView.goBack()
                true
            }
            else
            {
                false
            }
        }
    }

    fun onTopBarLeftButtonPressed()
    {
        runJavaScript("$JS_NAMESPACE.onTopBarLeftButtonPressed();")
    }

    fun onTopBarRightButtonPressed()
    {
        runJavaScript("$JS_NAMESPACE.onTopBarRightButtonPressed();")
    }

    fun onThemeChange(dataJson: String)
    {
        runJavaScript("${JS_NAMESPACE}.onThemeChanged($dataJson);")
    }

    /**
     * calls javascript callback with response and meta params.
     */
    internal fun onCallback(dataJson: String, callback: String, metaJson: String)
    {
        // A blank callback name means the caller wants no reply, so no script is run.
        if (!callback.isBlank())
        {
            // For callback "cb1" this loads "javascript:cb1(<data>,<meta>);". Both JSON strings
            // are pasted in as script text, so they must be valid script expressions.
            runJavaScript("${JS_SCHEME}:$callback($dataJson,$metaJson);")
        }
    }

    /**
     * Load javascript bookmarklet
     */
    private fun runJavaScript(script: String)
    {
        // loadUrl must run on the UI thread, while callers run on background threads. Exceptions,
        // such as a missing view, are logged rather than thrown.
        activity.runOnUiThread {
            try
            {
                activity.findViewById<AdvancedWebView>(R.id.webView).loadUrl(script)
            }
            catch (e: Exception)
            {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun toast(message: String)
    {
        // Interface methods are invoked on a WebView bridge thread, not the main thread, so the
        // toast is posted to the UI thread.
        activity.runOnUiThread {
            ToastUtils.showToast(activity, message)
        }
    }

    @JavascriptInterface
    fun setDownloadDelegate(paramJson: String, callback: String, metaJson: String)
    {
        Timber.d("setDownloadDelegate: %s", paramJson)

        bgScope.launch {
            val dataJson = try
            {
                // A missing or non-boolean "enable" yields false. Any failure becomes a
                // ResponseJson, so the callback still fires.
                val enable = JSONObject(paramJson).optBoolean("enable")
                VideoDownloader.setDelegate(this@AndroidBridge, enable)
            }
            catch (e: Exception)
            {
                ResponseJson(e)
            }
            onCallback(dataJson.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downFDelete(paramJson: String, callback: String, metaJson: String)
    {
        // Queued on the worker thread. A parse or delete failure becomes a ResponseJsonArray, so
        // the page still gets a reply.
        bgHandler.post {
            val response = try
            {
                val sectionFiles = SectionFileDownloader.getSectionFiles(paramJson)
                SectionFileDownloader.delete(activity, this, sectionFiles)
            }
            catch (e: Exception)
            {
                ResponseJsonArray(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downFStart(paramJson: String, callback: String, metaJson: String)
    {
        // Shares the queue with delete and open, so a start posted after a delete for the same
        // files runs only once that delete returns.
        bgHandler.post {
            val response = try
            {
                val sectionFiles = SectionFileDownloader.getSectionFiles(paramJson)
                SectionFileDownloader.start(activity, this, sectionFiles)
            }
            catch (e: Exception)
            {
                ResponseJsonArray(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun openSectionFile(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                // Parses a single file rather than a list, but an error is still reported as a
                // ResponseJsonArray.
                val sectionFile = SectionFileDownloader.getSectionFile(paramJson)
                SectionFileDownloader.open(activity, this, sectionFile)
            }
            catch (e: Exception)
            {
                ResponseJsonArray(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    fun onDownFChange(dataJson: String)
    {
        // Push notification with a fixed function name and no callback.
        runJavaScript("${JS_NAMESPACE}.onDownFChange($dataJson);")
    }

    @JavascriptInterface
    fun downVDelete(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                // The lecture is parsed first because the section items are looked up relative to
                // it.
                val lectureItem = DevicePlayer.getLectureListItem(paramJson)
                val sectionItems = DevicePlayer.getSectionListItems(lectureItem, paramJson)
                VideoDownloader.delete(lectureItem, sectionItems)
            }
            catch (e: Exception)
            {
                ResponseJsonArray(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downVStart(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                val lectureItem = DevicePlayer.getLectureListItem(paramJson)
                val sectionItems = DevicePlayer.getSectionListItems(lectureItem, paramJson)
                // Hands VideoDownloader the callback, the meta and a function that forwards to
                // onCallback. This gives it a way to reply through the same callback, besides the
                // immediate reply at the end of this task.
                VideoDownloader.start(activity, lectureItem, sectionItems, callback, metaJson) { dataJson: String, cb: String, meta: String ->
                    onCallback(dataJson, cb, meta)
                }
            }
            catch (e: Exception)
            {
                ResponseJsonArray(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downVStop(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                val lectureItem = DevicePlayer.getLectureListItem(paramJson)
                val sectionItems = DevicePlayer.getSectionListItems(lectureItem, paramJson)
                VideoDownloader.stop(activity, lectureItem, sectionItems)
            }
            catch (e: Exception)
            {
                // Stop, pause and resume report errors as ResponseString, while delete and start
                // use ResponseJsonArray, so the error shape depends on which method the page
                // called.
                ResponseString(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downVPause(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                // getParams yields a (lecture, section) pair, and pause and resume only need the
                // section.
                val sectionItem = DevicePlayer.getParams(paramJson).second
                VideoDownloader.pause(activity, sectionItem)
            }
            catch (e: Exception)
            {
                ResponseString(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun downVResume(paramJson: String, callback: String, metaJson: String)
    {
        bgHandler.post {
            val response = try
            {
                val sectionItem = DevicePlayer.getParams(paramJson).second
                VideoDownloader.resume(activity, sectionItem)
            }
            catch (e: Exception)
            {
                ResponseString(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }


    fun onDownVChange(dataJson: String)
    {
        runJavaScript("${JS_NAMESPACE}.onDownVChange($dataJson);")
    }

    fun onDownVProgress(dataJson: String)
    {
        // Progress updates go to a separate page function from state changes (onDownVChange).
        runJavaScript("${JS_NAMESPACE}.onDownVProgress($dataJson);")
    }

    @JavascriptInterface
    fun play(paramJson: String, callback: String, metaJson: String)
    {
        // These three entry points differ only in forceOffline: null lets DevicePlayer decide,
        // false forces remote and true forces local.
        play(paramJson, callback, metaJson, null)
    }

    @JavascriptInterface
    fun playRemote(paramJson: String, callback: String, metaJson: String)
    {
        play(paramJson, callback, metaJson, false)
    }

    @JavascriptInterface
    fun playLocal(paramJson: String, callback: String, metaJson: String)
    {
        play(paramJson, callback, metaJson, true)
    }

    private fun play(paramJson: String, callback: String, metaJson: String, forceOffline: Boolean? = null)
    {
        bgScope.launch {
            val response = try
            {
                val (lectureItem, sectionItem) = DevicePlayer.getParams(paramJson)
                // Playback starts only if prepare succeeded and returned a response. Otherwise the
                // failed prepare result goes straight to handleAlerts, and whatever handleAlerts
                // returns is what the page receives.
                var prepResponse = DevicePlayer.prepare(lectureItem, sectionItem, forceOffline)
                if (prepResponse.success && prepResponse.response != null) {
                    prepResponse = DevicePlayer.play(activity, lectureItem, sectionItem, prepResponse.response!!)
                }
                DevicePlayer.handleAlerts(activity, prepResponse, lectureItem, sectionItem)
            }
            catch (e: Exception)
            {
                ResponseString(e)
            }
            onCallback(response.json(), callback, metaJson)
        }
    }

    /**
     * Unlike runJavaScript, this loads the script directly with no thread hop and no catch. It
     * must therefore be called on the main thread, and a JSONException from building the update
     * JSON reaches the caller.
     */
    @Throws(JSONException::class)
    fun onPlayFinished(crsCode: String, secNo: Int, lsTime: Long, vidPos: Long) {
        // do not use bgScope for the output here. :)
        val js = "${JS_NAMESPACE}.updateSection(${DeviceSectionList().getUpdateJson(crsCode, secNo, lsTime, vidPos)});"
        activity.findViewById<AdvancedWebView>(R.id.webView).loadUrl(js)
    }


    @JavascriptInterface
    fun deviceLectureList(paramJson: String, callback: String, metaJson: String) {
        // Runs in bgScope, so cancelRequest can cut it short before any reply is sent.
        bgScope.launch {
            val data = DeviceLectureList().get(paramJson)
            onCallback(data.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun deviceSectionList(paramJson: String, callback: String, metaJson: String) {
        bgScope.launch {
            val data = DeviceSectionList().get(paramJson)
            onCallback(data.json(), callback, metaJson)
        }
    }

    @JavascriptInterface
    fun authenticateUser(paramJson: String, callback: String) {
        bgScope.launch {
            try {
                with(JSONObject(paramJson)) {
                    // A missing "uId" throws, and a blank one is rejected, before any login state
                    // changes.
                    val userId = getString("uId")
                    if (userId.isBlank()) throw Exception("Invalid user")

                    activity.onLoggedIn(userId)
                    ToastUtils.debugToast(activity, "onLoggedIn($userId)")
                    // This is read after onLoggedIn has already run, so a missing "isOAuthUser"
                    // sends an error reply even though the activity was told of the login.
                    val isOAuth = getBoolean("isOAuthUser")

                    // The preferences are saved before the success reply, so the page is answered
                    // only after the auth flags are stored.
                    P.auth().run {
                        putIsOAuth(isOAuth)
                        putUserID(userId)
                        save()
                    }

                    val dataJson = getLoginSuccessResp(userId, isOAuth)
                    // Login replies always pass an empty meta string.
                    onCallback(dataJson.json(), callback, "")
                }
            } catch (e: Exception) {
                onCallback(ResponseJson(e).json(), callback, "")
            }
        }
    }

    internal fun getLoginSuccessResp(uId: String, isOAuthUser: Boolean): ResponseJson {
        return ResponseJson(true, "data", JSONObject().apply {
            put("model", Build.MODEL)
            put("deviceId", DeviceUtils.getDeviceID())

            // Tries getIPAddress(true) and then getIPAddress(false) if that is empty. If both are
            // empty, "ip" is left out of the response.
            DeviceUtils.getIPAddress(true)
                    .ifEmpty { DeviceUtils.getIPAddress(false) }
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        try {
                            put("ip", URLEncoder.encode(it, "UTF-8"))
                        } catch (e: Exception) {
                            Timber.i(e)
                        }
                    }

            try {
                URLEncoder.encode("a.AP-1.0.26", "UTF-8").let { put("appVer", it) }
            } catch (e: Exception) {
                Timber.i(e)
            }

            put("uId", uId)
            put("isOAuthUser", isOAuthUser)
            put("fbTokenId", P.notifications().userToken)
        })
    }


    @JavascriptInterface
    fun logout(callback: String)
    {
        // Posted to the browser view so the WebView clear calls run on its thread. The order is:
        // login flag off, cache cleared, history cleared, then cookies. The page callback and
        // onLoggedOut come only after cookie removal ends.
        activity.browser().post {
            App.auth().setLogin(false, false)
            activity.browser().clearCache(true)
            activity.browser().clearHistory()
            clearCookies(activity, callback)
        }
    }

    private fun raiseOnLogoutCallback(success: Boolean, callback: String) {
        if (success) {
            onCallback(ResponseJson().json(), callback, "")
        } else {
            onCallback(ResponseJson(Exception("Failed to clear cookies")).json(), callback, "")
        }
        // Runs whether or not cookie removal succeeded.
        activity.onLoggedOut()
    }
    /**
     * <p>Clear Cookies only</p>
     */
    private fun clearCookies(context: Context, callback: String) {
        // Use the newer Cookie Manager on API 22 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // On API 22 and later, removal is asynchronous. flush writes the cleared store to disk
            // before the result is reported.
            CookieManager.getInstance().run {
                removeAllCookies { success ->
                    CookieManager.getInstance().flush()
                    raiseOnLogoutCallback(success, callback)
                }
            }
        }
        // Same things, older API's need a "sync" object.
        else {
            // The older path is synchronous and has no result to check, so it always reports
            // success.
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            CookieManager.getInstance().run {
                removeAllCookie()
                removeSessionCookie()
            }
            cookieSyncMngr.run {
                stopSync()
                sync()
            }
            raiseOnLogoutCallback(true, callback)
        }
    }


    @JavascriptInterface
    fun initialize(paramJson: String, callback: String, metaJson: String)
    {
        bgScope.launch {
            val dataJson = Initializer.init(activity, paramJson)
            // The page gets the init result before the activity applies its theme.
            onCallback(dataJson.json(), callback, metaJson)
            activity.updateTheme()
        }
    }

    @JavascriptInterface
    fun goBack()
    {
        val webView = activity.findViewById<AdvancedWebView>(R.id.webView)
        // Navigation receives the view found on the calling bridge thread.
        Navigation.goBack(webView)
    }

    @JavascriptInterface
    fun goForward()
    {
        val webView = activity.findViewById<AdvancedWebView>(R.id.webView)
        Navigation.goForward(webView)
    }

    @JavascriptInterface
    fun reloadLocation()
    {
        val webView = activity.findViewById<AdvancedWebView>(R.id.webView)
        Navigation.reload(webView)
    }

    fun reloadJS()
    {
        // The network flag is passed as location.reload's argument, so the reload is called with
        // true or false.
        runJavaScript("${JS_WINDOW}.location.reload(${App.hasNetwork()})")
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun openWindow(paramJson: String)
    {
        Navigation.openWindow(activity, paramJson)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun openExtWindow(paramJson: String)
    {
        Navigation.openExtWindow(activity, paramJson)
    }

    @JavascriptInterface
    fun cancelRequest()
    {
        // Cancels only running coroutines. Tasks already queued on bgHandler are not affected.
        // This is called by the page and on finishing pause and destroy.
        if (bgJob.isActive)
        {
            bgJob.cancelChildren()
        }
    }

    @JavascriptInterface
    fun closeWindow()
    {
        activity.finish()
    }


    @JavascriptInterface
    fun pressHomeButton()
    {
        // Sends the whole task to the background and leaves the activity alive, unlike
        // closeWindow.
        activity.moveTaskToBack(true)
    }

    @JavascriptInterface
    fun showSideMenu()
    {
        activity.showSideMenu()
    }


    companion object
    {
        const val BRIDGE_KEY = "MLX"
        private const val JS_SCHEME = "javascript"
        private const val JS_WINDOW = "$JS_SCHEME:window"
        // Expands to "javascript:window.mlx". For example, "$JS_NAMESPACE.onResume();" loads
        // "javascript:window.mlx.onResume();".
        private const val JS_NAMESPACE = "$JS_WINDOW.mlx"
    }

}
