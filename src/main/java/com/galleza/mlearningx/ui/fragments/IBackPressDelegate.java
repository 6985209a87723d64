/*
 * Adds and removes listeners that get offered back presses.
 */
package com.galleza.mlearningx.ui.fragments;

public interface IBackPressDelegate {
    void addBackPressListener(IBackPressedListener listener);

    void removeBackPressListener(IBackPressedListener listener);
}
