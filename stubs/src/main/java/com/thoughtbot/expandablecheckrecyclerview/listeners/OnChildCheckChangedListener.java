// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): a tap on a child row, told by its view holder.
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

public interface OnChildCheckChangedListener {
    /**
     * @param checked whether the child's checkable shows checked after the tap
     * @param flatPos flat row position of the child
     */
    void onChildCheckChanged(View view, boolean checked, int flatPos);
}
