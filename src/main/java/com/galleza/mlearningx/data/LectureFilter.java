/*
 * Holds the four lecture list filter choices and the course tab mode. Each getter falls back to
 * the default value when its field is blank. save and getInstance pass filters to and from the
 * preference storage for one lecture type, tab mode and course mode.
 */
package com.galleza.mlearningx.data;

import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.StringUtils;

public final class LectureFilter {

    /**
     * These defaults are overwritten by the only constructor, so a null argument stays null here
     * and only the getters put the default in its place.
     */
    private String group = "전체";
    private String subject = "전체";
    private String professor = "전체";
    private String category = "전체";

    /**
     * Fixed at construction; save takes its own tabMode argument and does not read this field.
     */
    private final int crsTabMode;

    public final int getCrsTabMode() {
        return crsTabMode;
    }

    public LectureFilter(int crsTabMode, String group, String subject, String professor, String category) {
        this.crsTabMode = crsTabMode;
        this.group = group;
        this.subject = subject;
        this.professor = professor;
        this.category = category;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        // Blank covers null, empty and whitespace-only values; each gives the default.
        return (StringUtils.isNotBlank(group))?group:"전체";
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return (StringUtils.isNotBlank(subject))?subject:"전체";
    }

    public void setProfessor(String professor) { this.professor = professor; }

    public String getProfessor() {
       return (StringUtils.isNotBlank(professor))?professor:"전체";
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return (StringUtils.isNotBlank(category))?category:"전체";
    }

    public void save(String lecType, int tabMode, int courseMode) {
        // A later getInstance with the same lecType, tabMode and courseMode reads back what was
        // saved here.
        P.lectureList(lecType).setFilter(tabMode, courseMode, this);
    }

    public static LectureFilter getInstance(String lecType, int tabMode, int courseMode) {
        return P.lectureList(lecType).getFilter(tabMode, courseMode);
    }
}
