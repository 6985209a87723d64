package com.galleza.mlearningx.ui.fragments;

/**
 * For screens that download several checked entries in one action.
 */
public interface UiDownloadMany {
    /**
     * Download selected items from the list
     */
    void downloadSelected();
}
