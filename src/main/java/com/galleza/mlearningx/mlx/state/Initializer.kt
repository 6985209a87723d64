/*
 * Handles the page's init request on the Default dispatcher. It parses the JSON parameters,
 * updates the app's login state from the user id, and builds a state object that gets auth and
 * skin info only when the page sets those flags to true. It also sets up the activity's navigation
 * bar from the optional tBar object. Any failure, such as malformed JSON, is logged and returned
 * as an error ResponseJson.
 */
package com.galleza.mlearningx.mlx.state

import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.mlx.browser.ResponseJson
import com.galleza.mlearningx.ui.MLXBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

internal class Initializer {
    companion object {

        suspend fun init(activity: MLXBrowser, paramJson: String): ResponseJson {
            return withContext(Dispatchers.Default) {
                try {
                    val json = JSONObject(paramJson)

                    //set state
                    val state = JSONObject()
                    state.put("debug", false)

                    val userId = json.optString(Auth.USER_ID)
                    // A blank or missing user id counts as logged out. The second setLogin
                    // argument is false for "mltests" and for logout.
                    if (userId.isNotBlank()) {
                        //is logged
                        App.auth().userID = userId
                        App.auth().setLogin(true, userId != "mltests")
                    } else {
                        //out logged
                        App.auth().setLogin(false, false)
                    }

                    // optBoolean gives false for a missing key or a non-boolean value, so the info
                    // is added only on an explicit true.
                    if (json.optBoolean(Auth.AUTH_TOKEN)) {
                        state.put(Auth.AUTH_TOKEN, Auth.getInfo())
                    }
                    if (json.optBoolean(Theme.SKIN)) {
                        state.put(Theme.SKIN, Theme.getInfo())
                    }

                    val tBar = json.optJSONObject("tBar")
                    if (tBar != null) {
                        val title = tBar.optString("title")
                        val lBtnCode = tBar.optString("lBtnCode")
                        val isMenu = lBtnCode == "menu"

                        // Only "menu" and "back" get a left icon; any other code, including an
                        // empty one, leaves it null.
                        val lBtnRes = when{
                            isMenu -> R.drawable.top_menu
                            lBtnCode == "back" -> R.drawable.top_back_arrow
                            else -> null
                        }

                        // An empty rBtnText, including a missing key, becomes null.
                        val rBtnText =  tBar.optString("rBtnText").let { if (it.isEmpty()) null else it }

                        activity.initNavBar(
                            true,
                            isMenu,
                            title,
                            lBtnRes,
                            rBtnText
                        )
                    } else {
                        activity.initNavBar(false, false)
                    }

                    return@withContext ResponseJson("state", state)
                } catch (e: Exception) {
                    Timber.e(e)
                    return@withContext ResponseJson(e)
                }
            }
        }
    }
}
