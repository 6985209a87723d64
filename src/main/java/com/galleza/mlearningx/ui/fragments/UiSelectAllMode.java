package com.galleza.mlearningx.ui.fragments;

/**
 * Receives switches into and out of select mode.
 */
public interface UiSelectAllMode {
    /**
     * Toggles the select mode
     *
     * @param selectMode true to start select mode, false otherwise
     */
    void onModeChanged(boolean selectMode);
}
