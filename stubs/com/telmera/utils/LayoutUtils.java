/*
 * Stand-in for the telmera utility library's LayoutUtils (outside code, not served): the cards'
 * cross-fade between their content and their empty state.
 */
package com.telmera.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Fades viewOut out over half the duration and gives it hiddenVisibility, then shows viewIn
     * and fades it in over the other half, then runs onEnd (if any). The view coming in is given
     * first. Either view may be null.
     */
    public static void startFadeInOutCardViewAnimation(final long duration, final View viewIn, final View viewOut,
            final Runnable onEnd, final int hiddenVisibility) {
        final long half = Math.max(0L, duration / 2);
        final Runnable fadeIn = new Runnable() {
            @Override
            public void run() {
                if (viewIn == null) {
                    if (onEnd != null) onEnd.run();
                    return;
                }
                viewIn.animate().cancel();
                viewIn.setAlpha(0f);
                viewIn.setVisibility(View.VISIBLE);
                viewIn.animate().alpha(1f).setDuration(half).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewIn.setAlpha(1f);
                        viewIn.animate().setListener(null);
                        if (onEnd != null) onEnd.run();
                    }
                });
            }
        };
        if (viewOut == null || viewOut.getVisibility() != View.VISIBLE) {
            if (viewOut != null && viewOut != viewIn) viewOut.setVisibility(hiddenVisibility);
            fadeIn.run();
            return;
        }
        viewOut.animate().cancel();
        viewOut.animate().alpha(0f).setDuration(half).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewOut.animate().setListener(null);
                viewOut.setVisibility(hiddenVisibility);
                viewOut.setAlpha(1f);
                fadeIn.run();
            }
        });
    }
}
