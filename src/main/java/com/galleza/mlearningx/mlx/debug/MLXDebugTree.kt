/*
 * Sends Timber log calls to an on-screen TextView as colored lines and scrolls its ScrollView to
 * the bottom after each line. format picks a color for each Android log level and spans the whole
 * line with it. log filters by priority, prefixes foreign tags and posts the append. The views are
 * held through weak references set by setLogView, so logging before that call, or after the views
 * are collected, draws nothing.
 */
package com.galleza.mlearningx.mlx.debug

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import timber.log.Timber

class MLXDebugTree : Timber.DebugTree() {
    companion object {
        private const val TAG = "MLXBrowser"
        private val debugColor = Color.parseColor("#638555")
        private val warnColor = Color.parseColor("#bb8500")
        private val errorColor = Color.parseColor("#c4422a")
        private val infoColor = Color.parseColor("#5fa6df")
        private val defaultColor = Color.parseColor("#a7a7a7")

        fun format(level: Int, s: String): SpannableString {
            val result = SpannableString(s)
            val color = when (level) {
                Log.DEBUG -> debugColor
                Log.INFO -> infoColor
                Log.WARN -> warnColor
                Log.ERROR, Log.ASSERT -> errorColor
                else -> defaultColor
            }
            try {
                result.setSpan(ForegroundColorSpan(color), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (ex: Exception) {
                Timber.e(ex)
            }
            return result
        }
    }

    private var logView = WeakReference<TextView>(null)
    var logScroller = WeakReference<ScrollView>(null)
    /**
     * log drops every message at or below this level, so only ASSERT, which is above ERROR,
     * reaches the view.
     */
    private val priority = Log.ERROR

    fun setLogView(view: TextView, scroller: ScrollView) {
        logView = WeakReference(view)
        logScroller = WeakReference(scroller)
    }

    override fun log(priority: Int, tag: String?, msg: String, t: Throwable?) {
        if (priority <= this.priority) {
            return
        }
        var message = msg
        // Tags that start with TAG are left off, and any other tag is prefixed: tag "Net" with msg
        // "x" gives "Net:x".
        if (tag != null && !tag.startsWith(TAG)) {
            message = "$tag:$message"
        }
        val string = format(priority, "$message\n")
        logView.get()?.run {
            // Posting runs the append and scroll on the view's UI thread, because log may be
            // called from any thread.
            post(object : Runnable {
                override fun run() {
                    append(string)
                    logScroller.get()?.apply {
                        fullScroll(View.FOCUS_DOWN)
                    }
                }
            })
        }
    }
}
