package com.galleza.mlearningx.ui.fragments;

import androidx.core.util.Pair;

/**
 * Callback interfaces for switching between tab modes
 */
public final class TabModeInterface {

    /**
     * getTabMode returns the current tab position together with its text.
     */
    public interface TabModeDelegate {
        Pair<Integer, String> getTabMode();

        /**
         * Registers a listener for tab mode changes. The delegate subclass must implement this functionality.
         */
        void setBackTabModeListener(TabModeListener listener);

        /**
         * Removes the registered tab mode listener
         */
        void clearTabModeListener();
    }

    /**
     * Told the position and text of the tab that became current.
     */
    public interface TabModeListener {
        /**
         * @param currentTabPosition position of the current tab
         * @param tabText            text of the current tab
         */
        void onTabModeChanged(int currentTabPosition, String tabText);
    }
}
