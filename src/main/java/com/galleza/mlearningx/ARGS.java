package com.galleza.mlearningx;

/**
 * Shared key constants. Changing a value breaks any reader that still uses the old key.
 */
public class ARGS {
    // 모드
    public static final String MODE = "m";

    // 다중선택 모드
    public static final String MODE_MULTI_SELECT = "ms";

    // 섹션 공통 식별자
    public static final String SECTION = "s";

    // 강의 ID
    public static final String LECTURE = "l";

    // 다운로드 폴더 이름
    public static final String DOWNLOAD_DIR_NAME = "에듀스파M";
}
