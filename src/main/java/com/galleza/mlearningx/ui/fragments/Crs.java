/*
 * Pairs one course's lecture item with its section items as a checkable, expandable group titled
 * by the course name. The expanded flag is read and written by CrsViewHolder.
 */
package com.galleza.mlearningx.ui.fragments;

import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup;

import java.util.List;

class Crs extends MultiCheckExpandableGroup {
    public final LectureListItem lecItem;
    public final List<SectionListItem> sections;
    public boolean expanded = false;

    public Crs(LectureListItem lecItem, List<SectionListItem> sections) {
        super(lecItem.CrsName, sections);
        this.lecItem = lecItem;
        this.sections = sections;
    }
}
