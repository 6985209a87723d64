package com.galleza.mlearningx.mlx.state

import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.galleza.mlearningx.R
import com.galleza.mlearningx.data.DrawerItem
import com.galleza.mlearningx.ui.MLXBrowser
import com.galleza.mlearningx.utils.IntentUtils
import org.json.JSONObject
import timber.log.Timber

internal class Navigation {
    companion object {

        fun reload(browser: WebView) {
            browser.post { browser.reload() }
        }

        fun goBack(browser: WebView) {
            browser.post { if (browser.canGoBack()) browser.goBack() }
        }

        fun goForward(browser: WebView) {
            browser.post {  if (browser.canGoForward()) browser.goForward() }
        }

        fun openWindow(activity: AppCompatActivity, paramJson: String) {
            val json = JSONObject(paramJson)
            val url = json.optString(URL)
            val menuId = json.optString(MENU_ID)

            val screenId = getScreenId(menuId)
            if (url.isNotEmpty()) {
                MLXBrowser.start(activity, url, screenId)
            } else if (screenId != 0) {
                val drawerItem = DrawerItem(screenId, R.string.app_name)
                drawerItem.start(activity)
            }
        }

        fun openExtWindow(activity: AppCompatActivity, paramJson: String) {
            val json = JSONObject(paramJson)
            val url = json.optString(URL)
            if (url.isNotEmpty()) {
                try {
                    val webUrl = Uri.parse(url)
                    IntentUtils.launchWeb(activity, webUrl)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }

        private fun getScreenId(menuId: String): Int {
            return when (menuId) {
                "LEDL",
                "SEDL" -> 1
                "DLQU" -> 2
                "POEV" -> 3
                "GUDE" -> 4
                "SETG" -> 5
                else -> 0
            }
        }

        private const val URL = "url"
        private const val MENU_ID = "menuId"
    }
}
