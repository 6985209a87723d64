/*
 * ProgressBar whose visibility is its only state: setRefreshing switches between VISIBLE and GONE,
 * and each constructor calls it with false, so the view takes no layout space until refreshing
 * starts.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Busy spinner that is shown only while refreshing; it starts hidden.
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context) {
        super(context);
        setRefreshing(false);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRefreshing(false);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRefreshing(false);
    }

    public void setRefreshing(boolean refreshing) {
        setVisibility(refreshing ? VISIBLE : GONE);
    }
}
