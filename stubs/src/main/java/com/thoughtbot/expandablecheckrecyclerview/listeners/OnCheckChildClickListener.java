// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): the app's callback for a tapped child.
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

public interface OnCheckChildClickListener {
    /**
     * Called after the group has recorded the child's new checked state.
     *
     * @param childIndex index of the child within group
     */
    void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex);
}
