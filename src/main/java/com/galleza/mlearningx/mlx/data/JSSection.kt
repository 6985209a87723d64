/*
 * Holds JSON key strings for section data as companion constants, with no logic of its own.
 */
package com.galleza.mlearningx.mlx.data

class JSSection {
    companion object {
        const val SECTIONS = "sections"
        const val SECTION = "section"
        const val PROGRESS = "progress"
        const val uId = "uId"
        const val cCode = "cCode"
        const val dsCode = "dsCode"
        const val sNo = "sNo"
        const val vidLen = "vidLen"
        const val stdDur = "stdDur"
        const val sName = "sName"
        const val fUrl = "fUrl"
        const val fName = "fName"
        const val prerollUrl = "prerollUrl"
        const val prerollTime = "prerollTime"
        const val files = "files"

        /**
         * A separate group of four keys, set apart from the descriptive fields above.
         */
        const val stdTime = "stdTime"
        const val lpTime = "lpTime"
        const val vidPos = "vidPos"
        const val dlTime = "dlTime"

        /**
         * Two URL keys, one per video quality, kept apart from fUrl.
         */
        const val urlHD = "urlHD"
        const val urlSD = "urlSD"

        const val local = "local"
    }
}
