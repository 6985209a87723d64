package com.galleza.mlearningx.ui.fragments;

/**
 * Receives changes of the select-all control's state.
 */
public interface UiSelectAll {
    /**
     * Called when the select all button state has been changed
     *
     * @param selected true if select all was check
     */
    void onSelectChanged(boolean selected);
}
