/*
 * Receives a back press and answers with a boolean result.
 */
package com.galleza.mlearningx.ui.fragments;

public interface IBackPressedListener {
    boolean onBackPressed();
}
