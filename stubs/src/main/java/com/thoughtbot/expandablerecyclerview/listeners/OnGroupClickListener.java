// Stand-in for thoughtbot expandablerecyclerview (no AndroidX build is served): a tap on a group row.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    /**
     * @param flatPos flat row position of the tapped group
     * @return true if the group is expanded after the tap, false if collapsed
     */
    boolean onGroupClick(int flatPos);
}
