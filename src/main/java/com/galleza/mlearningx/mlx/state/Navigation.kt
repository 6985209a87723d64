/*
 * Carries out navigation requests from the web page: reload, back and forward on the WebView,
 * opening an in-app browser or a drawer screen, and opening an external browser. WebView calls are
 * posted to the view's own thread. The open calls read url and menuId from a JSON string.
 */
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
            // The canGoBack check runs inside the posted block, so it sees the history at the
            // moment the step actually runs.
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
            // A non-empty url wins, and screenId is passed along with it. With no url, a menuId
            // that maps to no screen does nothing.
            if (url.isNotEmpty()) {
                MLXBrowser.start(activity, url, screenId)
            } else if (screenId != DrawerItem.DRAWER_ITEM_NONE) {
                val drawerItem = DrawerItem(screenId, R.string.app_name)
                drawerItem.start(activity)
            }
        }

        fun openExtWindow(activity: AppCompatActivity, paramJson: String) {
            val json = JSONObject(paramJson)
            val url = json.optString(URL)
            if (url.isNotEmpty()) {
                // Parse or launch errors are logged and otherwise ignored.
                try {
                    val webUrl = Uri.parse(url)
                    IntentUtils.launchWeb(activity, webUrl)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }

        private fun getScreenId(menuId: String): Int {
            // Both "LEDL" and "SEDL" lead to the offline lecture screen. Unknown or empty ids give
            // DRAWER_ITEM_NONE.
            return when (menuId) {
                "LEDL",
                "SEDL" -> DrawerItem.LECTURE_OFFLINE
                "DLQU" -> DrawerItem.DOWNLOAD_QUEUE
                "POEV" -> DrawerItem.PRODUCTS_EVENTS
                "GUDE" -> DrawerItem.GUIDE
                "SETG" -> DrawerItem.SETTINGS
                else -> DrawerItem.DRAWER_ITEM_NONE
            }
        }

        private const val URL = "url"
        private const val MENU_ID = "menuId"
    }
}
