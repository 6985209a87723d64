/*
 * RecyclerView that watches its adapter through a data observer. After every adapter swap,
 * empty-view change or count-changing update, it works out again whether the list is empty. The
 * empty view's visibility and the listener are touched only when that state differs from the last
 * one seen.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows its empty view while the adapter has no items (or there is no adapter
 * yet) and reports each change between empty and not empty.
 */
public class EmptyRecyclerView extends RecyclerView {

    public interface EmptyVisibilityListener {
        void onEmptyChanged(boolean isEmpty);
    }

    private View emptyView;
    private EmptyVisibilityListener visibilityListener;
    /**
     * null until the first check, so that one is always reported.
     */
    private Boolean shownEmpty;

    /**
     * Only the callbacks that can change the item count are overridden; item changes and moves
     * keep the count and need no check.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The old adapter is unhooked first, so its later updates no longer drive this view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // This also covers setAdapter(null), which counts as empty.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Forgetting the last state makes the check below apply the new view's visibility and
        // notify the listener even when emptiness is unchanged.
        shownEmpty = null;
        checkIfEmpty();
    }

    public void setVisibilityListener(EmptyVisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    private void checkIfEmpty() {
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        // For example, going from 2 items to 0 reports true; a later onChanged that still finds 0
        // items returns here without any call.
        if (shownEmpty != null && shownEmpty == empty) {
            return;
        }
        shownEmpty = empty;
        if (emptyView != null) {
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
        if (visibilityListener != null) {
            visibilityListener.onEmptyChanged(empty);
        }
    }
}
