// Stand-in for thoughtbot expandablecheckrecyclerview (no AndroidX build is served): a child row with a checkable view.
package com.thoughtbot.expandablecheckrecyclerview.viewholders;

import android.view.View;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;

/**
 * A tap on the row reports the checkable's current state; the row does not toggle it itself.
 */
public abstract class CheckableChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private OnChildCheckChangedListener listener;

    public CheckableChildViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * The view that shows this child's checked state.
     */
    public abstract Checkable getCheckable();

    public void setOnChildCheckedListener(OnChildCheckChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the stored checked state of the bound child.
     */
    public void setChecked(boolean checked) {
        getCheckable().setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        final int flatPos = getBindingAdapterPosition();
        if (listener == null || flatPos == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onChildCheckChanged(v, getCheckable().isChecked(), flatPos);
    }
}
