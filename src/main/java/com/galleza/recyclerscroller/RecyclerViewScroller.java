package com.galleza.recyclerscroller;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A fast scroller bound to one RecyclerView.
 */
public interface RecyclerViewScroller {

    void setRecyclerView(RecyclerView recyclerView);

    /**
     * progress runs from 0 (top) to 1 (bottom); touching is true while the user drags the
     * handle.
     */
    void scrollTo(float progress, boolean touching);

    /**
     * The listener to add to the RecyclerView so the handle follows its scrolling.
     */
    RecyclerView.OnScrollListener getOnScrollListener();
}
