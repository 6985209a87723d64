/*
 * Holds three JSON key strings for user data, with no logic.
 */
package com.galleza.mlearningx.mlx.data

class JSUser {
    companion object {
        const val id = "id"
        const val uType = "uType"
        const val auth = "auth"
    }
}
