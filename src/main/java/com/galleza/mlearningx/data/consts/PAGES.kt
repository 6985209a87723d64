package com.galleza.mlearningx.data.consts

import kotlin.jvm.JvmStatic

object PAGES {

    const val BASE_URL:String = "http://203.0.113.10"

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
