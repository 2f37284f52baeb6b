/*
 * Shows a one-screen tutorial that closes on any touch of its layout, on the close view, or on
 * back. When launched with the extra tutorialState equal to "first_tutorial" (case-insensitive),
 * it records tutorial_viewed as true in the private "tutorial" preferences. Analytics tracking
 * starts in onResume and stops in onPause.
 */
package com.elvivik.socsav.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;

/**
 * TutorialActivity Activity
 * Tutorial for the app
 */
public class TutorialActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private SharedPreferences sharedPrefs;
    private View contentView;
    private SiteCatalyst siteCat;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_updated);
        contentView = findViewById(R.id.tutorial_layout);
        // This is a preferences file named "tutorial", private to the app; the key written into it
        // is tutorial_viewed.
        sharedPrefs = getSharedPreferences("tutorial", MODE_PRIVATE);

        contentView.setOnTouchListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        Intent intent = getIntent();

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        // Remember that the tutorial was seen when it is shown for the first time
        if (intent.getStringExtra("tutorialState") != null
                        && intent.getStringExtra("tutorialState").equalsIgnoreCase(
                                        "first_tutorial")) {
            handleTutorialFirstTime();
        }
    }

    private void handleTutorialFirstTime() {
        if (sharedPrefs != null) {
            // commit() writes to storage synchronously, and its success flag is not checked.
            sharedPrefs.edit().putBoolean("tutorial_viewed", true).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the activity, with no result set.
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent me) {

        // The first touch event delivered, usually ACTION_DOWN, closes the tutorial. Returning
        // false leaves that event unconsumed, so the rest of the gesture is not sent here.
        finish();

        return false;
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    protected void onResume() {
        super.onResume();

        if (siteCat != null) {
            siteCat.startActivity(this);
        }

    }

    protected void onPause() {
        super.onPause();

        if (siteCat != null) {
            siteCat.stopActivity();
        }
    }
}
