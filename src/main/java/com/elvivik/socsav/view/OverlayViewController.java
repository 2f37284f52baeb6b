package com.elvivik.socsav.view;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Shows and hides an overlay view with fade-in and fade-out animations. The overlay may start as a
 * ViewStub. The first add or remove inflates it and replaces the field with the inflated view, so
 * later calls and getOverlay work on the real view. Animations are reloaded from the platform fade
 * resources on every call, with the caller's duration in milliseconds.
 */
public class OverlayViewController {
    private View overlay;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public OverlayViewController(View overlay) {
        this.overlay = overlay;
    }

    public View addOverlay(Context context, int duration) {
        ensureOverlayInflated();

        initFadeInAnimation(context);
        fadeInAnimation.setDuration(duration);
        // The animation is attached before the visibility change, so it plays on the next draw of
        // the now-visible view.
        overlay.setAnimation(fadeInAnimation);

        overlay.setVisibility(View.VISIBLE);
        return overlay;
    }

    public void removeOverlay(Context context, int duration) {
        ensureOverlayInflated();

        initFadeOutAnimation(context);
        fadeOutAnimation.setDuration(duration);
        overlay.setAnimation(fadeOutAnimation);

        overlay.setVisibility(View.GONE);
    }

    /**
     * Until addOverlay or removeOverlay has run, this can still return the uninflated ViewStub.
     */
    public View getOverlay() {
        return overlay;
    }

    private void ensureOverlayInflated() {
        // Inflation happens at most once, because after it the field no longer holds a ViewStub.
        if (overlay != null && overlay instanceof ViewStub) {
            ViewStub viewStub = (ViewStub) overlay;
            overlay = viewStub.inflate();
        }
    }

    private void initFadeInAnimation(Context context) {
        fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    private void initFadeOutAnimation(Context context) {
        fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }

}
