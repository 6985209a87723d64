package com.galleza.recyclerscroller.progress;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Works out how far a RecyclerView is scrolled, from 0 (top) to 1 (bottom).
 */
public interface ScrollProgressCalculator {

    float calculateScrollProgress(RecyclerView recyclerView);
}
