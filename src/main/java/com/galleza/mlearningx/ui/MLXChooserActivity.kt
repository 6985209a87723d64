/*
 * Builds a screen of four buttons in code, without a layout resource, and routes each tap by the
 * button's label. Files opens the download queue. Classic and MLX store mode 0 or 1 and restart at
 * the splash screen as root. MLX Demo stores mode 2 and starts MLXSplashActivity. The labels given
 * in initViews must match the when branches exactly, since the button text is the only link
 * between a button and its action.
 */
package com.galleza.mlearningx.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.galleza.mlearningx.storage.pref.P

class MLXChooserActivity : AppCompatActivity(), View.OnClickListener {

    override fun onClick(v: View?){
        // Taps from views that are not Buttons are ignored.
        val button = v as? Button ?: return
        // A label with no matching branch does nothing.
        when(button.text){
            "Files" -> DownloadQueueActivity.show(button.context)
            "Classic" -> {
                // The mode is written before the screen changes.
                P.settings().putMLXMode(0)
                SplashActivity.showAsRoot(button.context)
            }
            "MLX" -> {
                P.settings().putMLXMode(1)
                SplashActivity.showAsRoot(button.context)
            }
            "MLX Demo" -> {
                P.settings().putMLXMode(2)
                MLXSplashActivity.start(button.context)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No setContentView is called, so the buttons are added to the window's content frame
        // directly.
        val root = findViewById<FrameLayout>(android.R.id.content)
        initViews(root)
    }

    private fun initViews(root: FrameLayout) {
        val container = LinearLayout(this)
        // A full-size vertical container with centered gravity stacks the buttons in the middle of
        // the screen.
        container.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER
        root.addView(container)
        // The order of these calls sets the order of the buttons from top to bottom.
        addButtonTo(container, "Files",  this)
        addButtonTo(container, "Classic",  this)
        addButtonTo(container, "MLX", this)
        addButtonTo(container, "MLX Demo", this)
    }

    /**
     * Each button wraps its text, and all of them share the one listener passed in.
     */
    private fun addButtonTo(root: LinearLayout, title: String, listener: View.OnClickListener) {
        val button = Button(this)
        button.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        button.text = title
        button.setOnClickListener(listener)
        root.addView(button)
    }
}
