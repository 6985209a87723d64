package com.galleza.mlearningx.ui.fragments;

/**
 * Controls the download progress state.
 */
public interface UiDownloadMode {
    /**
     * @param downloading true while downloading
     */
    void onDownloading(boolean downloading);
}
