/*
 * Reports whether dark styling is in effect, as a JSON object for the page's skin state.
 */
package com.galleza.mlearningx.mlx.state

import android.content.res.Configuration
import com.galleza.mlearningx.App
import com.galleza.mlearningx.utils.ThemeUtils
import org.json.JSONObject

internal class Theme {
    companion object {
        const val SKIN = "skin"
        const val IS_DARK = "isDark"

        fun getInfo(): JSONObject {
            val json = JSONObject()
            json.put(IS_DARK, isDark())
            return json
        }

        /**
         * True if either the system night mode or the app's own dark theme setting is on.
         */
        fun isDark(): Boolean {
            return sysDark() || appDark()
        }

        private fun appDark(): Boolean {
            return ThemeUtils.isDarkTheme();
        }

        private fun sysDark(): Boolean {
            // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts as dark, and
            // undefined is treated as light.
            val nightMode = App.i().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return when (nightMode) {
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                else -> false //Configuration.UI_MODE_NIGHT_NO
            }
        }
    }
}
