package com.galleza.mlearningx.mlx.data

class JSLecture {
    /**
     * Values are JSON key strings; DeviceLectureList writes lType, cCode, ocCode, dsCode and lsTime under
     * them.
     */
    companion object {
        const val LECTURES = "lectures"
        const val uId = "uId"
        const val lType = "lType"
        const val cCode = "cCode"
        const val ocCode = "ocCode"
        const val dsCode = "dsCode"
        const val cName = "cName"
        const val profName = "profName"
        const val cTerm = "cTerm"
        const val lsTime = "lsTime"
        const val cLimTime = "cLimTime"
        const val aSeq = "aSeq"
        const val local = "local"
        const val profId = "profId"
    }
}
