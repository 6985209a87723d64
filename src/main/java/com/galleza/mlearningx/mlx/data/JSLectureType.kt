/*
 * Integer codes for the three lecture types, with no logic.
 */
package com.galleza.mlearningx.mlx.data

class JSLectureType {
    companion object {
        const val FREE = 0
        const val PAID = 1
        const val BONUS = 2
    }
}
