/*
 * Something that can turn a refresh indicator on or off and supply a Context.
 */
package com.galleza.mlearningx.ui.fragments;

import android.content.Context;

public interface UiRefreshProgress {

    void setRefreshing(boolean refreshing);

    Context getContext();
}
