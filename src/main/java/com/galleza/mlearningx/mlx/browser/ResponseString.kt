/*
 * Holds a plain string payload. Its constructors cover a named value, a bare flag or a failure,
 * and addMore keeps this subtype for chaining.
 */
package com.galleza.mlearningx.mlx.browser

class ResponseString : ResponseClass<String> {
    constructor(success: Boolean, e: Exception?, responseName: String?, response: String?) : super(success, e, responseName, response)
    constructor(success: Boolean, responseName: String, data: String) : this(success, null, responseName, data)
    constructor(success: Boolean, e: Exception?) : this(success, e, null, null)
    constructor(e: Exception?) : this(false, e, null, null)
    constructor(success: Boolean) : this(success, null, null, null)

    override fun addMore(key: String, value: Any): ResponseString {
        super.addMore(key, value)
        return this
    }
}
