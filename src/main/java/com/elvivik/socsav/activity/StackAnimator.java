/*
 * Runs the animation that swaps one stack of offers for another on a ViewPager. The pager first
 * slides right by its own width, and then the pager fades back in. The optional listener is told
 * when the slide ends and again when the fade ends. getInstance always returns the
 * property-animation implementation. Callers set the listener and then call start(). The listener
 * field is read only when each animation ends, so it can be set or cleared up to that moment.
 */
package com.elvivik.socsav.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Class that does the work of animating the process of getting a new stack of offers.
 */
public abstract class StackAnimator {

    protected final Context context;
    protected final ViewPager pager;
    /**
     * May be null; every callback checks it before use, so animating without a listener is
     * allowed.
     */
    protected StackAnimatorListener listener;

    public StackAnimator(final Context context, final ViewPager pager) {
        this.context = context;
        this.pager = pager;
    }

    public void setStackAnimatorListener(final StackAnimatorListener listener) {
        this.listener = listener;
    }

    public static StackAnimator getInstance(final Context context, final ViewPager pager) {
        // The factory always picks the property-animator subclass, so callers depend only on the
        // abstract type.
        final StackAnimator stackAnimator = new PropertyStackAnimator(context, pager);

        return stackAnimator;
    }

    public abstract void start();

    public interface StackAnimatorListener {
        void onOldStackDismissed();
        void onNewStackCreated();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class PropertyStackAnimator extends StackAnimator {

        public PropertyStackAnimator(Context context, ViewPager pager) {
            super(context, pager);
        }

        public void start() {

            Animator stackDismissAnimator = ofFloatTranslationX(pager);

            Animator newStackAnimator = AnimatorInflater.loadAnimator(context, android.R.animator.fade_in);
            newStackAnimator.setTarget(pager);

            // The layer type is captured before it is overridden, so the fade's end or cancel can
            // restore it. The hardware layer stays on for both the slide and the fade.
            final int originalLayerType = pager.getLayerType();
            pager.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            newStackAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Slide the pager back into place before the new stack fades in
                    pager.setTranslationX(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled fade still restores the layer type but sends no
                    // onNewStackCreated.
                    if (pager != null) {
                        pager.setLayerType(originalLayerType, null);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pager != null) {
                        pager.setLayerType(originalLayerType, null);
                    }
                    if (listener != null) {
                        listener.onNewStackCreated();
                    }
                }
            });

            stackDismissAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onOldStackDismissed();
                    }
                }
            });

            AnimatorSet animSet = new AnimatorSet();
            // The fade starts only after the slide ends. So onOldStackDismissed fires first, and
            // then the pager is reset and faded in, followed by onNewStackCreated.
            animSet.playSequentially(stackDismissAnimator, newStackAnimator);
            animSet.start();
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private static Animator ofFloatTranslationX(final View target) {
            // The width is read once, when start() builds the animator. For a pager 1080 px wide,
            // translationX runs from 0 to 1080, moving it fully off the right edge. An unmeasured
            // pager has width 0, so it does not move.
            return ObjectAnimator.ofFloat(target, "translationX", new float[]{0f, target.getWidth()});
        }
    }
}
