/*
 * Builds the JSON text returned to page scripts. It holds a success flag, the payload under a
 * chosen name, any extra fields, and finally an error message.
 */
package com.galleza.mlearningx.mlx.browser

import org.json.JSONObject

open class ResponseClass<T>(val success: Boolean, val e: Exception?, val responseName: String?, val response: T?) {

    companion object {
        const val SUCCESS = "success"
        const val ERROR = "error"
        const val MESSAGE = "message"
        const val DATA = "data"
    }

    /**
     * Extra fields to add; a repeated key keeps the latest value.
     */
    private val moreData = HashMap<String, Any>()

    open fun addMore(key: String, value: Any): ResponseClass<T> {
        moreData[key] = value
        return this
    }

    fun json(): String = jsonObj().toString()

    /**
     * Puts run in order, so an extra named success replaces the flag, while an error message
     * replaces an extra named error.
     */
    private fun jsonObj(): JSONObject {
        val json = JSONObject()
        json.put(SUCCESS, success)
        if (response != null) {
            if (responseName != null) {
                json.put(responseName, response)
            }
        }
        moreData.forEach { (k, v) ->
            json.put(k, v)
        }
        if (e != null) {
            json.put(ERROR, e.localizedMessage)
        }
        return json
    }

}
