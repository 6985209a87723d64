package com.galleza.mlearningx.ui.fragments;

/**
 * For screens that remove several checked entries in one action.
 */
public interface UiDeleteMany {
    /**
     * Delete Selected items from the list
     */
    void deleteSelected();
}
