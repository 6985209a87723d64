/*
 * Watches page loads in the browser WebView and remembers the URL of each load that starts. When a
 * load finishes with no anchor, the download delegate is turned off and the current theme is sent
 * to the page. Errors on the main frame stop the failed load and open the error page, unless that
 * page is the one loading.
 */
package com.galleza.mlearningx.mlx.browser

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galleza.mlearningx.mlx.state.Theme
import com.galleza.mlearningx.net.UrlHelper
import com.galleza.mlearningx.utils.ToastUtils
import org.json.JSONObject

class WebClient(private val bridge: AndroidBridge) : WebViewClient() {

    /**
     * Holds the URL of the latest started load. A start with a blank URL leaves it unchanged.
     */
    private var loadingUrl: String = ""

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url == null || url.isBlank()) return
        loadingUrl = url
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val anchor = UrlHelper.getAnchor(url)
        // Loads whose URL yields an anchor skip the reset and the theme update.
        if (anchor == null || anchor.isBlank()) {
            bridge.setDownloadDelegate(false)
            updateTheme()
        }
        super.onPageFinished(view, url)
    }

    private fun updateTheme() {
        val isDark = Theme.isDark()
        val themeData = JSONObject()
        // Example payload: {"isDark":true}.
        themeData.put("isDark", isDark)
        bridge.onThemeChange(themeData.toString())
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A failing image or script keeps the page; only the page itself goes to the error page.
        if (request?.isForMainFrame == false) return
        bridge.setDownloadDelegate(false)
        super.onReceivedError(view, request, error)
        handleError(view, request?.url.toString())
    }

    /**
     * This older callback form has no request, so it cannot tell frames apart and handles every
     * error it receives.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        bridge.setDownloadDelegate(false)
        super.onReceivedError(view, errorCode, description, failingUrl)
        handleError(view, failingUrl)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == false) return
        super.onReceivedHttpError(view, request, errorResponse)
        handleError(view, request?.url.toString())
    }

    private fun handleError(view: WebView?, failingUrl: String?) {
        if (view == null) return
        ToastUtils.debugToast(failingUrl ?: "handleError(failingUrl:null)")
        // Only a failure of the load in progress stops it, so an error from an older load does not
        // cut off a newer page.
        if (loadingUrl == failingUrl)
            view.stopLoading()
        val errorUrl = UrlHelper.getMLXErrorUrl()
        // Avoid reloading the error page in a loop
        if (loadingUrl != errorUrl)
            view.loadUrl(errorUrl)
    }
}
