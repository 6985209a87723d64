/*
 * Builds page addresses by joining the pages base URL, which is read from the settings on every
 * access, with one of the path constants below.
 */
package com.galleza.mlearningx.data.consts

import com.galleza.mlearningx.storage.pref.P
import kotlin.jvm.JvmStatic

object PAGES {

    val BASE_URL: String get() = P.settings().pagesURL

    const val HOME = "/"
    const val ERROR = "/error.html"
    const val LECTURE_LIST = "/lectures.html"
    const val SECTION_LIST = "/sections.html"

    @Retention(AnnotationRetention.RUNTIME)
    private annotation class PAGE

    @JvmStatic
    fun getUrl(@PAGE page: String): String {
        return BASE_URL + page
    }

}
