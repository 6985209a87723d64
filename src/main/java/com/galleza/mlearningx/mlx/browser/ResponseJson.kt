/*
 * Holds a JSONObject payload in the shared response format. The shorter constructors fill in
 * success, error and name for the success, failure and empty cases.
 */
package com.galleza.mlearningx.mlx.browser

import org.json.JSONObject

class ResponseJson : ResponseClass<JSONObject>  {
    constructor(success: Boolean, e: Exception?, responseName: String?, response: JSONObject?) : super(success, e, responseName, response)
    constructor(responseName: String, data: JSONObject) : this(true, responseName, data)
    constructor(success: Boolean, responseName: String, data: JSONObject) : this(success, null, responseName, data)
    constructor(e: Exception?) : this(false, e, null, null)
    constructor() : this(true, null, null, null)
}
