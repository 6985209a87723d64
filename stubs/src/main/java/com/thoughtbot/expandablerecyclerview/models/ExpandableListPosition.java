// Stand-in for thoughtbot expandablerecyclerview (no AndroidX build is served): one flat row resolved to its group and child.
package com.thoughtbot.expandablerecyclerview.models;

/**
 * A flat row position resolved to a group index and, for a child row, the child's index in it.
 */
public class ExpandableListPosition {
    public static final int GROUP = 2;
    public static final int CHILD = 1;

    /** GROUP or CHILD */
    public final int type;
    public final int groupPos;
    /** -1 for a group row */
    public final int childPos;

    public ExpandableListPosition(int type, int groupPos, int childPos) {
        this.type = type;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }
}
