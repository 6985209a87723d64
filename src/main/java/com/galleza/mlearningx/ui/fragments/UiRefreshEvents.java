package com.galleza.mlearningx.ui.fragments;

/**
 * T is the type of the collection that was loaded.
 */
public interface UiRefreshEvents<T> {
    /**
     * Called when the refreshing of the list completes
     *
     * @param items previously/currently loaded items
     */
    void refreshComplete(T items);
}
