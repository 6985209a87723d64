/*
 * Collects device details into a JSON object for the page's auth token state: model, device id, an
 * IP address and an app version string. The IP and the version are URL-encoded as UTF-8.
 */
package com.galleza.mlearningx.mlx.state

import android.os.Build
import com.galleza.mlearningx.utils.DeviceUtils
import java.net.URLEncoder
import org.json.JSONObject
import timber.log.Timber

internal class Auth {
    companion object {
        const val USER_ID = "userId"
        const val AUTH_TOKEN = "authToken"

        private const val MODEL = "model"
        private const val DEVICE_ID = "device_id"
        private const val IP = "ip"
        private const val HASH = "hash"
        private const val WIFI_MAC = "wifi_mac"
        private const val APP_VERSION = "app_ver"

        fun getInfo(): JSONObject {
            val json = JSONObject()
            json.put(MODEL, Build.MODEL)
            json.put(DEVICE_ID, DeviceUtils.getDeviceID())

            // Tries getIPAddress(true) first and falls back to getIPAddress(false) when that gives
            // an empty string. If both are empty, the ip key is left out.
            var ip = DeviceUtils.getIPAddress(true)
            if (ip.isEmpty()) {
                ip = DeviceUtils.getIPAddress(false)
            }
            if (ip.isNotEmpty()) {
                try {
                    ip = URLEncoder.encode(ip, "UTF-8")
                    json.put(IP, ip)
                } catch (e: Exception) {
                    Timber.i(e)
                }
            }

            try {
                val name = URLEncoder.encode("a.AP-1.0.26", "UTF-8")
                json.put(APP_VERSION, name)
            } catch (e: Exception) {
                Timber.i(e)
            }

            return json
        }
    }
}
