/*
 * Holds a JSONArray payload. addMore is narrowed to return this type so that chained calls keep
 * it.
 */
package com.galleza.mlearningx.mlx.browser

import org.json.JSONArray

class ResponseJsonArray : ResponseClass<JSONArray> {

    constructor(success: Boolean, e: Exception?, responseName: String?, response: JSONArray?) : super(success, e, responseName, response)
    /**
     * A named array is always marked as successful, with no error.
     */
    constructor(responseName: String, data: JSONArray) : this(true, null, responseName, data)
    constructor(e: Exception) : this(false, e, null, null)

    override fun addMore(key: String, value: Any): ResponseJsonArray {
        super.addMore(key, value)
        return this
    }

}
