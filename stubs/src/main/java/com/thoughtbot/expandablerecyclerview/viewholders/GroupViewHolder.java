// Stand-in for thoughtbot expandablerecyclerview (no AndroidX build is served): a group row that toggles its group on tap.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

/**
 * A tap on the row toggles the group, then expand() or collapse() is called for the new state.
 * Binding alone calls neither.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final int flatPos = getBindingAdapterPosition();
        if (listener == null || flatPos == RecyclerView.NO_POSITION) {
            return;
        }
        if (listener.onGroupClick(flatPos)) {
            expand();
        } else {
            collapse();
        }
    }

    public void expand() {
    }

    public void collapse() {
    }
}
