/*
 * Abstract fast-scroll bar for a RecyclerView that inflates a subclass layout holding a handle and
 * a bar. It turns a scroll progress into an adapter position and slides out of view after a period
 * without scrolling. Subclasses supply the layout, a progress calculator rebuilt on every layout
 * pass, and the handle positioning. The Handler and AutoHide instance are shared with the touch
 * listener, and the scroll listener records the latest scroll state in AutoHide so that a delayed
 * hide takes effect only while scrolling is idle. setRecyclerView must be called before scrollTo,
 * which dereferences the stored view.
 */
package com.galleza.recyclerscroller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.R;
import com.galleza.recyclerscroller.progress.ScrollProgressCalculator;
import com.galleza.recyclerscroller.progress.TouchableScrollProgressCalculator;

public abstract class AbsRecyclerViewFastScroller extends FrameLayout implements RecyclerViewScroller {
    protected final View mHandle;
    protected final View mBar;
    private RecyclerView mRecyclerView;
    protected RecyclerView.OnScrollListener mOnScrollListener;

    protected Handler handler = new Handler();
    protected AutoHide autoHide = new AutoHide();

    /**
     * Field initializers run right after the super constructor, so getContext works here and
     * handleColor is already set when the constructor body applies it.
     */
    private final int handleColor = ContextCompat.getColor(getContext(),R.color.gray_meta_title);
    private final int handleHighLightColor = ContextCompat.getColor(getContext(),R.color.gray_meta);

    public AbsRecyclerViewFastScroller(Context context) {
        this(context, null, 0);
    }

    public AbsRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated views its children, so the layout must contain
        // views with the scroll_handle and scroll_bar ids for the lookups below.
        inflater.inflate(getLayoutResourceId(), this, true);

        mHandle = findViewById(R.id.scroll_handle);
        mHandle.setBackgroundColor(handleColor);

        mBar = findViewById(R.id.scroll_bar);

        setOnTouchListener(new FastScrollerTouchListener(this, handler, autoHide));
    }

    /**
     * A drawable takes precedence over the plain color.
     */
    private void applyCustomAttributesToView(View view, Drawable drawable, int color) {
        if (drawable != null) {
            setViewBackground(view, drawable);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public void setHandleColor(int color) {
        mHandle.setBackgroundColor(color);
    }

    public void setHandleBackground(Drawable drawable) {
        setViewBackground(mHandle, drawable);
    }

    public void setBarColor(int color) {
        mBar.setBackgroundColor(color);
    }

    public void setBarBackground(Drawable drawable) {
        setViewBackground(mBar, drawable);
    }

    private void setViewBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16; older versions use the equivalent
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    protected abstract int getLayoutResourceId();

    protected abstract TouchableScrollProgressCalculator getScrollProgressCalculator();

    protected abstract void onCreateScrollProgressCalculator();

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public void scrollTo(float scrollProgress, boolean touching) {
        // The touching flag does not affect the result, and the list jumps to the position without
        // smooth scrolling.
        int position = getPositionFromScrollProgress(scrollProgress);
        mRecyclerView.scrollToPosition(position);
    }

    private int getPositionFromScrollProgress(float scrollProgress) {
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Example: with 50 items, progress 0.5 gives position 25, and progress 1.0 gives 50, which
        // is clamped to the last index 49.
        return Math.min((int) (adapter.getItemCount() * scrollProgress), adapter.getItemCount() - 1);
    }

    /**
     * Showing moves the view back to its laid-out place, and hiding shifts it right by its own
     * width so it slides off the right edge. The animated variants also fade alpha, while the
     * immediate variants change only the translation.
     */
    protected void changeSlideAnimated(boolean isShow, boolean animation) {
        if (isShow) {
            if (animation)
                animate().translationX(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        setAlpha(1f);
                    }
                });
            else
                setTranslationX(0f);
        } else {
            if (animation)
                animate().translationX(getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        setAlpha(1f);
                    }
                });
            else
                setTranslationX(getWidth());
        }
    }

    public void setHandleColor() {
        mHandle.setBackgroundColor(handleColor);
    }

    public void setHandleHighLightColor() {
        mHandle.setBackgroundColor(handleHighLightColor);
    }

    protected class AutoHide implements Runnable {
        /**
         * The scroll listener writes this after each state change. A hide posted earlier checks it
         * when it runs and does nothing unless the list is idle.
         */
        public int currentState = RecyclerView.SCROLL_STATE_IDLE;
        @Override public void run() {
            if (currentState == RecyclerView.SCROLL_STATE_IDLE)
                changeSlideAnimated(false, true);
        }
    }

    @Override public RecyclerView.OnScrollListener getOnScrollListener() {

        // Created once and cached, so repeated calls return the same listener instance, which
        // allows it to be removed from the RecyclerView later.
        if (mOnScrollListener == null) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    ScrollProgressCalculator scrollProgressCalculator = getScrollProgressCalculator();
                    // Before a calculator exists, the handle is placed as if the progress were 0.
                    float scrollProgress = scrollProgressCalculator != null ? scrollProgressCalculator.calculateScrollProgress(recyclerView) : 0;
                    moveHandleToPosition(scrollProgress);
                }
                @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Dragging shows the bar at once and highlights the handle, settling keeps the
                    // highlight, and idle restores the normal color. Each case schedules a hide,
                    // but dragging and settling first cancel any pending one so the bar stays up
                    // while the list moves.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_DRAGGING :
                            handler.removeCallbacks(autoHide);
                            setHandleHighLightColor();
                            changeSlideAnimated(true, false);
                            handler.postDelayed(autoHide, 5000);
                            break;
                        case RecyclerView.SCROLL_STATE_IDLE :
                            setHandleColor();
                            handler.postDelayed(autoHide, 5000);
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING :
                            handler.removeCallbacks(autoHide);
                            setHandleHighLightColor();
                            handler.postDelayed(autoHide, 3000);
                            break;
                    }
                    // Updating after the switch means every hide that runs later sees this newest
                    // state.
                    autoHide.currentState = newState;
                }
            };
        }

        return mOnScrollListener;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The calculator is rebuilt on every layout pass so that it matches the new size before
        // the handle is placed.
        onCreateScrollProgressCalculator();
        TouchableScrollProgressCalculator scrollProgressCalculator = getScrollProgressCalculator();
        if (scrollProgressCalculator != null) {
            moveHandleToPosition(scrollProgressCalculator.calculateScrollProgress(mRecyclerView));
        }

        // A hide is queued after each layout, so the bar also disappears a few seconds after it
        // first appears if no scrolling happens.
        handler.postDelayed(autoHide, 3000);

    }

    public float getScrollProgress(MotionEvent point) {
        // Returns 0 until a subclass has created a calculator, which first happens during layout.
        if (getScrollProgressCalculator() != null) {
            return getScrollProgressCalculator().calculateScrollProgress(point);
        }
        return 0;
    }

    /**
     * Receives the progress computed by the calculator from list scrolling or layout, and must
     * place the handle to match it.
     */
    public abstract void moveHandleToPosition(float handleOffset);
}
