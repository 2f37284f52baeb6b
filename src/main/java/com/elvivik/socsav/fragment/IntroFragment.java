/*
 * Shows four intro slides in a ViewFlipper that the user moves through by swiping horizontally,
 * with a page indicator and spoken page announcements. Each slide is a child fragment added to the
 * flipper once. The host forwards raw touches to dispatchTouchEvent, which compares the X
 * positions of the down and up events to pick a direction. currentPosition tracks the visible
 * slide and drives both the indicator and announceCurrentPage.
 */
package com.elvivik.socsav.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.view.ViewPagerIndicator;
import com.elvivik.socsav.widget.DispatchTouchListener;

/**
 * Launching screen Fragment with 4 intro slides, switched by swiping
 */
public class IntroFragment extends Fragment implements DispatchTouchListener {

    /**
     * Must match the number of child fragments added in setUpSlides and the steps handled in
     * announceCurrentPage.
     */
    private static final int NUM_PAGES = 4;

    private ViewFlipper mViewFlipper;
    private ViewPagerIndicator mPageIndicator;

    private int currentPosition;
    /**
     * X position of the last down event, compared against the up event's X position.
     */
    private float startX;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.loginViewFlipper);
        setUpSlides();
        mPageIndicator = (ViewPagerIndicator) view.findViewById(R.id.pageIndicator);
        mPageIndicator.setPageCount(NUM_PAGES);
        mPageIndicator.setContentDescription(getString(R.string.view_pager_indicator_swipe_instructions));

        // After three seconds, the current page is announced and the indicator is focused for
        // accessibility, but only if the fragment is still attached and visible.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isDetached() && isVisible()) {
                    announceCurrentPage();
                    mPageIndicator.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }, 3000);
    }

    private void setUpSlides() {
        // If a child is already in the flipper, the slides were restored with the fragment, and
        // adding them again would duplicate them.
        if (getChildFragmentManager().findFragmentById(R.id.loginViewFlipper) != null) {
            return;
        }
        LoginHeaderFragment header = new LoginHeaderFragment();
        ChooseYourSavingsFragment savings = new ChooseYourSavingsFragment();
        GoToTargetFragment goToTarget = new GoToTargetFragment();
        ScanToSaveFragment scan = new ScanToSaveFragment();
        getChildFragmentManager().beginTransaction()
            .add(R.id.loginViewFlipper, header)
            .add(R.id.loginViewFlipper, savings)
            .add(R.id.loginViewFlipper, goToTarget)
            .add(R.id.loginViewFlipper, scan)
            .commit();
    }

    @Override
    public void dispatchTouchEvent(MotionEvent ev) {
        // Only the down/up pair matters; moves and other actions are ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                float endX = ev.getX();
                if (null != mViewFlipper) {
                    // A swipe needs more than 150 pixels of horizontal travel. Example: down at
                    // 400 and up at 600 gives 600 > 550, so the previous slide is shown; an up at
                    // 500 changes nothing. A rightward swipe on the first slide does nothing.
                    if (endX > startX + 150) {
                        if (currentPosition > 0) {
                            Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            mViewFlipper.setInAnimation(animationIn);
                            Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                            mViewFlipper.setOutAnimation(animationOut);
                            mViewFlipper.showPrevious();
                            currentPosition--;
                            mPageIndicator.selectPage(currentPosition);
                            announceCurrentPage();
                        }
                    } else if (startX > endX + 150) {
                            // Leftward swipes wrap around: the flipper's showNext moves from the
                            // last child to the first, and currentPosition matches that by going
                            // from 3 back to 0 when NUM_PAGES is 4.
                            Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                            mViewFlipper.setInAnimation(animationIn);
                            Animation animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            mViewFlipper.setOutAnimation(animationOut);
                            mViewFlipper.showNext();
                            if (NUM_PAGES == currentPosition + 1) {
                                currentPosition = 0;
                            } else {
                                currentPosition++;
                            }
                        mPageIndicator.selectPage(currentPosition);
                        announceCurrentPage();
                    }
                }
                break;
        }
    }

    private void announceCurrentPage() {
        int step;
        // Position 0, and any value outside 1 to 3, uses the step-0 text.
        switch (currentPosition) {
            case 1:
                step = R.string.step_1_accessibility;
                break;
            case 2:
                step = R.string.step_2_accessibility;
                break;
            case 3:
                step = R.string.step_3_accessibility;
                break;
            default:
                step = R.string.step_0_accessibility;
                break;
        }
        // The description is set first so that the announcement reads the new page's text.
        mViewFlipper.setContentDescription(getString(step));
        AccessibilityHelper.announce(mViewFlipper, mViewFlipper.getContentDescription());
    }
}
