package com.galleza.recyclerscroller.progress;

import android.view.MotionEvent;

/**
 * Also turns a touch on the scroller into a scroll progress from 0 to 1.
 */
public interface TouchableScrollProgressCalculator extends ScrollProgressCalculator {

    float calculateScrollProgress(MotionEvent event);
}
