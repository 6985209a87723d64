// Stand-in for thoughtbot expandablerecyclerview (no AndroidX build is served): groups, their expanded flags and the flat row mapping.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/**
 * The adapter's rows as one flat list: each group, followed by its children while it is expanded.
 * expandedGroupIndexes[i] belongs to groups.get(i).
 */
public class ExpandableList {
    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    /**
     * Rows shown by group groupIndex: the group itself plus its children while expanded.
     */
    private int rowCount(int groupIndex) {
        return expandedGroupIndexes[groupIndex] ? groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += rowCount(i);
        }
        return count;
    }

    /**
     * Maps a flat row position to its group and, for a child row, its index in that group.
     */
    public ExpandableListPosition getUnflattenedPosition(int flatPos) {
        int remaining = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            if (remaining == 0) {
                return new ExpandableListPosition(ExpandableListPosition.GROUP, i, -1);
            }
            final int rows = rowCount(i);
            if (remaining < rows) {
                return new ExpandableListPosition(ExpandableListPosition.CHILD, i, remaining - 1);
            }
            remaining -= rows;
        }
        throw new IndexOutOfBoundsException("Flat position " + flatPos + " is past the last row");
    }
}
