/*
 * Shows the splash layout, then hands off to MLXBrowser with the lectures page URL plus the query
 * lType=1. With network, it first loads the error page into the web view and navigates once that
 * page finishes loading. Without network, it navigates immediately. In both cases the activity
 * finishes after starting the browser.
 */
package com.galleza.mlearningx.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.data.consts.PAGES
import com.galleza.views.AdvancedWebView

class MLXSplashActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context){
            context.startActivity(Intent(context, MLXSplashActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if(App.hasNetwork()) {
            // The client must be set before loadUrl; otherwise the finish callback would not
            // trigger the hand-off.
            initViews()
            val url = PAGES.getUrl("/error.html")
            findViewById<AdvancedWebView>(R.id.webView).loadUrl(url)
        } else {
            gotoMLXHome()
            finish()
        }
    }

    private fun gotoMLXHome() {
        // The result is getUrl("/lectures.html") followed by "?lType=1".
        val url = "${PAGES.getUrl("/lectures.html")}?lType=1"
        MLXBrowser.start(this, url, 0)
    }

    private fun initViews() {
        // Once the page has loaded, move on to the MLX home screen
        findViewById<AdvancedWebView>(R.id.webView).webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                gotoMLXHome()
                finish()
            }
        }
    }
}
