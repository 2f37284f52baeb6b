/*
 * Drives a scoreboard view through a small state machine (Unknown, Closed, Opening, Open,
 * Closing), rolling it down or up with a vertical slide and showing filled versus earned slots
 * from the model's profile. showScoreboard and hideScoreboard only request the transitional
 * states. setState then chooses, from the current state, whether to animate, cancel a running
 * roll, set visibility directly, or fall back to the settled state. Each animation's end callback
 * requests Open or Closed to finish the transition, and Open reloads the slot counts into the text
 * view.
 */
package com.elvivik.socsav.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.OfferStateTracker;

import java.util.Map;

/**
 * Controller for the rolling scoreboard view
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScoreboardController implements OfferStateTracker.OfferStateChangeListener {
    // The logtag for this class
    private static final String TAG = LogTagUtil.getLogTag(ScoreboardController.class);
    /**
     * Length of both the roll-down and roll-up animations.
     */
    private static final int ANIMATION_DURATION_MS = 500;
    private View scoreboardView;
    private TextView slotStatus;
    private State state = State.Unknown;
    /**
     * Slot counts last read by setStatus; they stay 0 until a status is loaded.
     */
    private int maxSlots;
    private int filledSlots;

    private enum State {
        Unknown,
        Closed,
        Opening,
        Open,
        Closing
    }

    /**
     * Create the scoreboard controller
     * @param scoreboardView the view that will serve as the scoreboard
     */
    public ScoreboardController(View scoreboardView) {
        this.scoreboardView = scoreboardView;
        slotStatus = (TextView) scoreboardView.findViewById(R.id.slot_status);
        setState(State.Unknown);
    }

    /**
     * A refresh has occurred so update the scoreboard
     */
    public void reloadScore() {
        setStatus(Model.getInstance().getMyProfile());
    }

    /**
     * Repeating the current state does nothing. Example: from Open, hideScoreboard moves to
     * Closing and starts the roll-up, whose end calls setState(Closed) to hide the view. A Closing
     * request while already Closed resolves to Closed, so the settled state is kept.
     */
    private void setState(State newState){
        if(state != newState){
            // A request may resolve to a different state than the one asked for
            State nextState = newState;
            // Without a view the state is still recorded, so later transitions follow the same
            // rules.
            if(scoreboardView != null){
                switch (newState){
                    case Closed:
                        // Stops a roll still in progress before the view is hidden at once.
                        if(state == State.Opening || state == State.Closing){
                            scoreboardView.clearAnimation();
                        }
                        scoreboardView.setVisibility(View.GONE);
                        break;
                    case Closing:
                        if(state == State.Open){
                            hideScoreboardAnimate();
                        } else if(state == State.Opening){
                            scoreboardView.clearAnimation();
                            hideScoreboardAnimate();
                        } else if(state == State.Closed){
                            nextState = State.Closed;
                        } else if(state == State.Unknown){
                            scoreboardView.setVisibility(View.GONE);
                        }
                        break;
                    case Opening:
                        if(state == State.Closed){
                            showScoreboardAnimate();
                        } else if(state == State.Closing){
                            scoreboardView.clearAnimation();
                            showScoreboardAnimate();
                        } else if(state == State.Open){
                            nextState = State.Open;
                        } else if(state == State.Unknown){
                            scoreboardView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Open:
                        // Slot counts are refreshed from the model every time the scoreboard
                        // settles open.
                        setStatus(Model.getInstance().getMyProfile());

                        if(state == State.Opening || state == State.Closing){
                            scoreboardView.clearAnimation();
                        }
                        scoreboardView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            state = nextState;
        }
    }

    private void setStatus(UserStatus userStatus) {

        // A null profile shows 0 of 1 slots.
        if(userStatus != null) {
            filledSlots = userStatus.totalFilledSlots;
            maxSlots = userStatus.totalEarnedSlots;
        } else {
            filledSlots = 0;
            maxSlots = 1;
        }

        updateScoreboardView();

    }

    private void updateScoreboardView() {

        slotStatus.setVisibility(View.VISIBLE);
        updateSlotStatus();
    }

    /**
     * Roll down the scoreboard
     */
    public void showScoreboard() {
        setState(State.Opening);
    }

    /**
     * Roll up the scoreboard
     */
    public void hideScoreboard() {
        setState(State.Closing);
    }

    private void showScoreboardAnimate(){
        final int scoreboardHeight = getScoreboardHeight();
        // Pins the layout height to the dimension resource so the slide distance equals the view's
        // height.
        scoreboardView.getLayoutParams().height = scoreboardHeight;
        // Vertical offset runs from minus one full height to zero. With a 120-pixel height, the
        // view slides in from 120 pixels above its place.
        final TranslateAnimation scoreboardAnim = new TranslateAnimation(0, 0, -scoreboardHeight, 0);
        scoreboardAnim.setDuration(ANIMATION_DURATION_MS);
        scoreboardView.setAnimation(scoreboardAnim);
        scoreboardAnim.setAnimationListener(new Animation.AnimationListener() {
            // Set once the animation ends, so a start callback arriving afterwards does not change
            // visibility.
            private boolean onAnimationEndCalled = false;
            @Override
            public void onAnimationStart(Animation animation) {
                if(!onAnimationEndCalled){
                    scoreboardView.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationEndCalled = true;
                // Finishes the roll-down; the Open branch also reloads the slot counts.
                setState(State.Open);
            }
        });
        scoreboardAnim.start();
    }

    @Override
    public void onOfferStatesChanged(Map<String, Offer> changedStates) {
    }

    private void hideScoreboardAnimate(){
        // Clears any running animation so the new roll-up replaces it.
        scoreboardView.clearAnimation();
        final int scoreboardHeight = getScoreboardHeight();
        // Slides from the resting position to one full height above it.
        final TranslateAnimation scoreboardAnim = new TranslateAnimation(0, 0, 0, -scoreboardHeight);
        scoreboardAnim.setDuration(ANIMATION_DURATION_MS);
        scoreboardView.setAnimation(scoreboardAnim);
        scoreboardAnim.setAnimationListener(new Animation.AnimationListener() {
            private boolean onAnimationEndCalled = false;
            @Override
            public void onAnimationStart(Animation animation) {
                if(!onAnimationEndCalled){
                    // Keeps the view visible while it rolls up; it is only hidden when the Closed
                    // state is reached.
                    scoreboardView.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationEndCalled = true;
                // Finishes the roll-up; the Closed branch hides the view.
                setState(State.Closed);
            }
        });
        scoreboardAnim.start();
    }

    /**
     * Initialize the scoreboard
     * @param isScoreboardTemporarilyRequested - is the scoreboard temporarily requested (overrides the actual state)
     * @param isScoreboardInitiallyRequested whether the scoreboard is initially requested; null leaves it unchanged
     */
    public void initScoreboard(boolean isScoreboardTemporarilyRequested, Boolean isScoreboardInitiallyRequested) {

        // A temporary request takes precedence over the initial preference. If there is no
        // temporary request and the initial preference is null, the state is left unchanged.
        if(isScoreboardTemporarilyRequested){
            showScoreboard();
        } else if(isScoreboardInitiallyRequested != null){
            if(isScoreboardInitiallyRequested){
                showScoreboard();
            } else{
                hideScoreboard();
            }
        }
    }

    /**
     * Update the slot count in the view
     */
    private void updateSlotStatus() {

        // Show number of filled slots and maximum slots
        Context context = SocialSavingsApplication.getContext();
        // Fills the string resource's two placeholders with filled and maximum slots, for example
        // 3 and 5.
        slotStatus.setText(context.getString(R.string.spot_status, filledSlots, maxSlots));
    }

    private static int getScoreboardHeight() {
        Context context = SocialSavingsApplication.getContext();
        // Converts the dimension resource to whole pixels for the current screen.
        return context.getResources().getDimensionPixelSize(R.dimen.scoreboard_height);
    }


}
