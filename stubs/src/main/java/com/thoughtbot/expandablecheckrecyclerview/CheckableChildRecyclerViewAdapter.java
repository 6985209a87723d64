// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): RecyclerView adapter of expandable groups with checkable children.
package com.thoughtbot.expandablecheckrecyclerview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Rows are the groups, each followed by its children while expanded. A tap on a group row expands
 * or collapses it; a tap on a child row records the child's checked state in its group (the
 * group's type decides single or multiple choice) and then tells the child click listener.
 * All groups start collapsed and unchecked.
 */
public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnGroupClickListener, OnChildCheckChangedListener {

    private static final String STATE_EXPANDED = "com.thoughtbot.expandablerecyclerview.expanded";
    private static final String STATE_CHECKED = "com.thoughtbot.expandablecheckrecyclerview.checked.";

    protected ExpandableList expandableList;
    private OnCheckChildClickListener childClickListener;

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition, CheckedExpandableGroup group, int childIndex);

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.getUnflattenedPosition(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ExpandableListPosition.GROUP) {
            final GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        final CCVH holder = onCreateCheckChildViewHolder(parent, viewType);
        holder.setOnChildCheckedListener(this);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ExpandableListPosition listPos = expandableList.getUnflattenedPosition(position);
        final ExpandableGroup group = expandableList.groups.get(listPos.groupPos);
        if (listPos.type == ExpandableListPosition.GROUP) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            final CheckedExpandableGroup checkedGroup = (CheckedExpandableGroup) group;
            final CCVH childHolder = (CCVH) holder;
            childHolder.setChecked(checkedGroup.isChildChecked(listPos.childPos));
            onBindCheckChildViewHolder(childHolder, position, checkedGroup, listPos.childPos);
        }
    }

    /**
     * Toggles the tapped group and inserts or removes its child rows.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        final ExpandableListPosition listPos = expandableList.getUnflattenedPosition(flatPos);
        final int childCount = expandableList.groups.get(listPos.groupPos).getItemCount();
        final boolean expand = !expandableList.expandedGroupIndexes[listPos.groupPos];
        expandableList.expandedGroupIndexes[listPos.groupPos] = expand;
        if (expand) {
            notifyItemRangeInserted(flatPos + 1, childCount);
        } else {
            notifyItemRangeRemoved(flatPos + 1, childCount);
        }
        return expand;
    }

    /**
     * Records the tapped child's checked state in its group, then tells the child click listener.
     */
    @Override
    public void onChildCheckChanged(View view, boolean checked, int flatPos) {
        final ExpandableListPosition listPos = expandableList.getUnflattenedPosition(flatPos);
        final CheckedExpandableGroup group = (CheckedExpandableGroup) expandableList.groups.get(listPos.groupPos);
        group.onChildClicked(listPos.childPos, checked);
        if (childClickListener != null) {
            childClickListener.onCheckChildCLick(view, checked, group, listPos.childPos);
        }
    }

    public void setChildClickListener(OnCheckChildClickListener listener) {
        this.childClickListener = listener;
    }

    /**
     * Unchecks every child of every group.
     */
    public void clearChoices() {
        for (ExpandableGroup group : expandableList.groups) {
            ((CheckedExpandableGroup) group).clearSelections();
        }
        notifyDataSetChanged();
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return expandableList.expandedGroupIndexes[expandableList.groups.indexOf(group)];
    }

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    /**
     * Saves the expanded flag of each group and the checked flags of each group's children, by
     * group position.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBooleanArray(STATE_EXPANDED, expandableList.expandedGroupIndexes.clone());
        for (int i = 0; i < expandableList.groups.size(); i++) {
            final CheckedExpandableGroup group = (CheckedExpandableGroup) expandableList.groups.get(i);
            savedInstanceState.putBooleanArray(STATE_CHECKED + i, group.selectedChildren.clone());
        }
    }

    /**
     * Applies state saved by onSaveInstanceState to the groups now held, by position: expanded
     * flags for as many groups as both have, checked flags only to a group with the same number
     * of children. A null bundle or one without saved state changes nothing.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        final boolean[] expanded = savedInstanceState.getBooleanArray(STATE_EXPANDED);
        if (expanded == null) {
            return;
        }
        final boolean[] target = expandableList.expandedGroupIndexes;
        System.arraycopy(expanded, 0, target, 0, Math.min(expanded.length, target.length));
        for (int i = 0; i < expandableList.groups.size(); i++) {
            final CheckedExpandableGroup group = (CheckedExpandableGroup) expandableList.groups.get(i);
            final boolean[] checked = savedInstanceState.getBooleanArray(STATE_CHECKED + i);
            if (checked != null && checked.length == group.selectedChildren.length) {
                System.arraycopy(checked, 0, group.selectedChildren, 0, checked.length);
            }
        }
        notifyDataSetChanged();
    }
}
