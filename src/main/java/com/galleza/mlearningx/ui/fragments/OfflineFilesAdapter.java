/*
 * Drives an expandable, checkable list whose groups are Crs objects and whose children are
 * SectionListItem rows. The constructor first expands each group whose own expanded flag is set,
 * then lets a saved Bundle override that. Checks live in each group's selectedChildren boolean
 * array, which setChoices, isAllChoicesSet and getSelectedItems all walk. The public checkable
 * flag is read at bind time to choose between a checkbox and a play button on every child row.
 * After every child check change the listener is told whether every child is now checked.
 */
package com.galleza.mlearningx.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.squareup.picasso.Picasso;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Group rows use CrsViewHolder, which gets the shared Picasso instance; child rows use
 * SecViewHolder.
 */
class OfflineFilesAdapter extends CheckableChildRecyclerViewAdapter<CrsViewHolder, SecViewHolder> {

    /**
     * Receives true only when every child of every group is checked, so the owner can keep a
     * select-all box in step.
     */
    interface StateListener {
        void onCheckedStateChanged(boolean selected);
    }

    /**
     * One Picasso instance is built with the application context and handed to every group holder
     * created by this adapter.
     */
    private final Picasso picasso = Picasso.with(App.i());
    private final StateListener listener;
    /**
     * Read only when a child is bound, so changing it takes effect after a notifyDataSetChanged.
     */
    public boolean checkable = false;
    /**
     * The Bundle last used to save or restore this adapter; the owning fragment writes into it and
     * hands it to the next adapter it builds.
     */
    public Bundle state;


    public OfflineFilesAdapter(List<Crs> groups, StateListener listener, Bundle savedInstanceState) {
        super(groups);
        picasso.setIndicatorsEnabled(false);
        this.listener = listener;
        this.state = savedInstanceState;
        // Seeds expansion from each group's own flag; the saved-state restore below runs
        // afterwards and so wins over these flags.
        for (Crs crs : groups) {
            if (crs.expanded && !isGroupExpanded(crs)) {
                // expandedGroupIndexes is indexed by group position, so the position is looked up
                // in the library's group list; for equal groups indexOf returns the first match.
                final int pos = expandableList.groups.indexOf(crs);
                expandableList.expandedGroupIndexes[pos] = true;
            }
        }
        if (null != savedInstanceState) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    public void expandAll() {
        // Marks every group index expanded in one pass; the full rebind then shows every child,
        // which delete mode relies on.
        Arrays.fill(expandableList.expandedGroupIndexes, true);
        notifyDataSetChanged();
    }

    /**
     * Set all choices to checked
     */
    public void setChoices() {
        // Checks every child of every group, but does not call the listener, so the caller keeps
        // the select-all box in step itself.
        List<? extends ExpandableGroup> groups = getGroups();
        for (int i = 0; i < groups.size(); i++) {
            final CheckedExpandableGroup g = (CheckedExpandableGroup) groups.get(i);
            Arrays.fill(g.selectedChildren, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Check if all choices are checked
     *
     * @return true if all are checked, false otherwise
     */
    public boolean isAllChoicesSet() {
        List<? extends ExpandableGroup> groups = getGroups();
        for (int i = 0; i < groups.size(); i++) {
            final CheckedExpandableGroup g = (CheckedExpandableGroup) groups.get(i);
            // Stops at the first false flag; for flags {true,false} and {true} it returns false at
            // the second entry. With no groups, or only groups without children, it returns true.
            for (boolean selected : g.selectedChildren) {
                if (!selected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gets the selected list of items
     *
     * @return the checked section items of all groups
     */
    public List<SectionListItem> getSelectedItems() {
        // Walks the flags in group order and child order, so for flags {true,false,true} then
        // {false} the result is children 0 and 2 of the first group.
        List<SectionListItem> groupChildren = new ArrayList<>();
        List<? extends ExpandableGroup> groups = getGroups();
        for (int i = 0; i < groups.size(); i++) {
            final CheckedExpandableGroup g = (CheckedExpandableGroup) groups.get(i);
            final boolean[] flags = g.selectedChildren;
            for (int index = 0; index < flags.length; index++) {
                if (flags[index]) {
                    // A flag's index is used directly as an index into getItems, so each flag
                    // array must line up with its group's item list.
                    final SectionListItem item = (SectionListItem) g.getItems().get(index);
                    groupChildren.add(item);
                }
            }
        }
        return groupChildren;
    }

    @Override
    public SecViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offline_files_sec_item, parent, false);
        return new SecViewHolder(view);
    }

    @Override
    public void onBindCheckChildViewHolder(SecViewHolder holder, int flatPosition, CheckedExpandableGroup group, int childIndex) {
        final Object item = group.getItems().get(childIndex);
        // A child that is not a SectionListItem is left unbound and keeps whatever the recycled
        // holder last showed.
        if (item instanceof SectionListItem) {
            holder.bind((SectionListItem) item, checkable);
        }
    }

    @Override
    public CrsViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offline_files_crs_item, parent, false);
        return new CrsViewHolder(view, picasso);
    }

    @Override
    public void onBindGroupViewHolder(CrsViewHolder holder, int flatPosition, ExpandableGroup group) {
        if (group instanceof Crs) {
            holder.bind((Crs) group);
        }
    }

    @Override
    public void onChildCheckChanged(View v, boolean isChecked, int groupPos) {
        // The library call runs first so selectedChildren already holds the new check before
        // isAllChoicesSet reads it.
        super.onChildCheckChanged(v, isChecked, groupPos);
        this.listener.onCheckedStateChanged(isAllChoicesSet());
    }
}
