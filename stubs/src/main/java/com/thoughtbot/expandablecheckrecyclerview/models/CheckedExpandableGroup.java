// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): a group whose children carry a checked flag.
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcelable;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.Arrays;
import java.util.List;

/**
 * selectedChildren[i] is the checked flag of getItems().get(i). Subclasses decide how a tap on a
 * child changes the flags (single or multiple choice).
 */
public abstract class CheckedExpandableGroup<T extends Parcelable> extends ExpandableGroup<T> {
    public boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List<T> items) {
        super(title, items);
        selectedChildren = new boolean[items.size()];
    }

    /**
     * Called when child childIndex was tapped and its checkable now shows checked.
     */
    public abstract void onChildClicked(int childIndex, boolean checked);

    public boolean isChildChecked(int childIndex) {
        return selectedChildren[childIndex];
    }

    public void clearSelections() {
        Arrays.fill(selectedChildren, false);
    }
}
