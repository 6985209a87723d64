/*
 * Routes a WebView's page callbacks to the hosting browser screen. Load progress goes to the
 * screen, JavaScript confirm and alert boxes become app dialogs that settle the waiting JsResult,
 * and console output is logged at a matching level.
 */
package com.galleza.mlearningx.mlx.browser

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.galleza.mlearningx.ui.MLXBrowser
import com.galleza.mlearningx.utils.DialogUtils
import timber.log.Timber

class ChromeClient constructor(private val activity: MLXBrowser) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.setPageProgress(newProgress)
    }

    /**
     * OK confirms the JsResult and Cancel cancels it. The script waits until one of them is
     * called, and the returned flag tells WebView whether the app showed the dialog.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val dialog = DialogUtils.initOkCancelDialog(
            activity,
            message,
            { result.confirm() },
            { result.cancel() }
        )
        return DialogUtils.safeShow(activity, dialog)
    }

    override fun onJsAlert(view: WebView, url: String, message: String, r: JsResult): Boolean {
        val dialog =
            DialogUtils.initOkCancelDialog(activity, message, { r.confirm() }, false)
        return DialogUtils.safeShow(activity, dialog)
    }

    private fun format(m: ConsoleMessage): String {
        var source = m.sourceId()
        try {
            source = Uri.parse(m.sourceId()).lastPathSegment ?: m.sourceId()
        } catch (e: Exception) {
        }
        return source + ":" + m.lineNumber() + "/" + m.message()
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage == null) return super.onConsoleMessage(consoleMessage)
        val message = format(consoleMessage)
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.DEBUG -> Timber.d(message)
            ConsoleMessage.MessageLevel.WARNING -> Timber.w(message)
            ConsoleMessage.MessageLevel.ERROR -> Timber.e(message)
            ConsoleMessage.MessageLevel.TIP -> Timber.i(message)
            else -> Timber.v(message)
        }
        // Returning true marks the message as handled, so WebView does not log it itself.
        return true
    }

}
