/*
 * Checks whether a WebView has painted anything and reloads it if it has not. Before the task
 * runs, the view is drawn into a bitmap the size of the screen. The task then scans that bitmap
 * for any pixel that is not white and recycles it. A blank result makes the page reload itself
 * through JavaScript. A failure during capture cancels the task, so no reload follows.
 */
package com.galleza.mlearningx.mlx.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView
import com.galleza.mlearningx.tasks.BaseTask
import java.lang.ref.WeakReference

class AsyncBlankChecker(webView: WebView) : BaseTask<Boolean>() {

    /**
     * This is filled in onPreCall and consumed in call. It stays null when the capture was
     * cancelled.
     */
    private var bitmap: Bitmap? = null
    /**
     * The WebView is held weakly so that a pending check does not keep a closed page's WebView
     * alive.
     */
    private val refWebView = WeakReference(webView)

    override fun onPreCall() {
        super.onPreCall()
        try {
            val webView = refWebView.get()
            if (webView == null) {
                BaseTask.safeCancel(this)
                return
            }
            val wm = webView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            val width = dm.widthPixels
            val height = dm.heightPixels
            // createBitmap throws on a zero size, so the check is dropped instead.
            if (width <= 0 || height <= 0) {
                BaseTask.safeCancel(this)
                return
            }
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val paint = Paint()
            c.drawBitmap(b, b.width.toFloat(), b.height.toFloat(), paint)
            webView.draw(c)
            bitmap = b
        }
        catch (e: Exception) {
            BaseTask.safeCancel(this)
        }
    }

    override fun call(): Boolean {
        val bmp = bitmap
        if (bmp != null) {
            val isNotBlank = isNotBlank(bmp)
            bitmap!!.recycle()
            return isNotBlank
        }
        // With nothing captured, the page counts as not blank, so no reload happens.
        return true
    }

    override fun onPostCall(response: Boolean) {
        super.onPostCall(response)
        if (response) return
        // A blank page is reloaded
        val webView = refWebView.get() ?: return
        webView.loadUrl("javascript:window.location.reload(true)")
    }

    companion object {

        // A bitmap is blank when every pixel is opaque white
        fun isNotBlank(bitmap: Bitmap): Boolean {
            // Example: a 2x2 white capture gives four entries that are all -1, so the loop never
            // sets the flag and the result is false.
            val pix = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(
                pix,
                0,
                bitmap.width,
                0,
                0,
                bitmap.width,
                bitmap.height
            )
            var isNotBlank = false
            for (pixel in pix) {
                if (pixel != -1) {
                    isNotBlank = true
                    break
                }
            }
            return isNotBlank
        }
    }

}
