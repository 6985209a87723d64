/*
 * Touch handler for the fast scroller while the finger is down. It shares the scroller's Handler
 * and AutoHide task, cancelling the pending hide on each down or move and posting it again on
 * release. It also turns each touch into a single progress value that both the list and the handle
 * follow.
 */
package com.galleza.recyclerscroller;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Dragging on the scroller scrolls the list to the touched point and keeps the handle shown and
 * highlighted; on release the handle returns to its colour and hides again after a while.
 */
class FastScrollerTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewFastScroller fastScroller;
    private final Handler handler;
    private final AbsRecyclerViewFastScroller.AutoHide autoHide;

    FastScrollerTouchListener(AbsRecyclerViewFastScroller fastScroller, Handler handler, AbsRecyclerViewFastScroller.AutoHide autoHide) {
        this.fastScroller = fastScroller;
        this.handler = handler;
        this.autoHide = autoHide;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Cancels a hide posted earlier, so the handle cannot vanish in the middle of a
                // drag.
                handler.removeCallbacks(autoHide);
                fastScroller.setHandleHighLightColor();
                fastScroller.changeSlideAnimated(true, false);
                float progress = fastScroller.getScrollProgress(event);
                fastScroller.scrollTo(progress, true);
                fastScroller.moveHandleToPosition(progress);
                // Consuming ACTION_DOWN is what makes the later move and up events reach this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fastScroller.setHandleColor();
                // The hide is posted only when the list is idle; while the list still scrolls,
                // none is posted here.
                if (autoHide.currentState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(autoHide, 3000);
                }
                return true;
            default:
                return false;
        }
    }
}
