package com.galleza.mlearningx.mlx.browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.galleza.mlearningx.R
import com.galleza.mlearningx.ui.MLXBrowser
import com.galleza.mlearningx.utils.ToastUtils
import com.galleza.views.AdvancedWebView
import timber.log.Timber

/**
 * MLXBrowser's page events: the progress bar starts with a page and hides on an error, the splash
 * goes once a page has loaded, downloads go to the system download manager and links the web
 * view cannot open go to the app that handles them.
 */
class AdvListener(private val activity: MLXBrowser) : AdvancedWebView.Listener {

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        activity.setPageProgress(0)
    }

    override fun onPageFinished(url: String?) {
        activity.splashScreen().visibility = View.GONE
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        Timber.w("onPageError(%d, %s, %s)", errorCode, description, failingUrl)
        activity.setPageProgress(-1)
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
        if (!AdvancedWebView.handleDownload(activity, url, suggestedFilename)) {
            ToastUtils.showToast(activity, R.string.msg_enable_network_and_retry)
        }
    }

    override fun onExternalPageRequest(url: String?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Timber.w(e)
        }
    }
}
