// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): a group where any number of children can be checked.
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcelable;

import java.util.List;

/**
 * Each child is checked or unchecked on its own.
 */
public class MultiCheckExpandableGroup<T extends Parcelable> extends CheckedExpandableGroup<T> {

    public MultiCheckExpandableGroup(String title, List<T> items) {
        super(title, items);
    }

    @Override
    public void onChildClicked(int childIndex, boolean checked) {
        selectedChildren[childIndex] = checked;
    }
}
