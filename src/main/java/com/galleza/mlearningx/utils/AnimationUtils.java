package com.galleza.mlearningx.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimationUtils {

    private static final int SLIDE_DURATION = 300;

    private AnimationUtils() {
    }

    /**
     * Shows the view and fades it from transparent to opaque. listener may be null.
     */
    public static void fadeIn(View view, int duration, Animator.AnimatorListener listener) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setListener(listener);
    }

    /**
     * Fades the view out, then gives it visibilityAfter and restores its alpha.
     */
    public static void fadeOut(View view, int duration, int visibilityAfter) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibilityAfter);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Shows the view and slides it up from below its own bottom edge into place.
     */
    public static void slideUp(View view, Animator.AnimatorListener listener) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(heightOf(view));
        view.animate().translationY(0f).setDuration(SLIDE_DURATION).setListener(listener);
    }

    /**
     * Slides the view down by its own height, then hides it.
     */
    public static void slideDown(View view) {
        view.animate().cancel();
        view.animate().translationY(heightOf(view)).setDuration(SLIDE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setTranslationY(0f);
            }
        });
    }

    private static int heightOf(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        // not laid out yet (it was GONE): measure it
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
}
