/*
 * Shows the expired offers passed in the launching intent inside a single fragment, and closes at
 * once when there is no intent or no offer. Analytics tracking starts in onResume and stops in
 * onPause. Every way of finishing clears the expired offers held in the shared Model.
 */
package com.elvivik.socsav.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.fragment.ExpiredOffersFragment;
import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;

import java.util.List;

public class ExpiredOffersActivity extends FragmentActivity {
    /**
     * Key under which createIntent stores the parcelable result that onCreate reads back.
     */
    private static final String EXTRA_EXPIRED_OFFERS_RESULT = "expired_offers_result";

    private static final String FRAG_TAG = "ExpiredOffersFragment";

    private SiteCatalyst siteCat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        //make sure we have an intent
        if (intent == null) {
            // Without an intent there is nothing to show; the overridden finish() still clears the
            // model's expired offers.
            finish();
            return;
        }

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        final ExpiredOffersResult result = intent.getParcelableExtra(EXTRA_EXPIRED_OFFERS_RESULT);
        List<Offer> expiredOffers = result.expiredOffers;

        //if no expired offers, bail
        if (expiredOffers == null || expiredOffers.isEmpty()) {
            finish();
            return;
        }

        // The container is built in code and given a resource id so the fragment transaction can
        // target it.
        FrameLayout layout = new FrameLayout(this);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setId(R.id.expired_offers_frame);

        setContentView(layout);
        getWindow().setBackgroundDrawable(null);

        setTitle(R.string.accessibility_expired_offers_alert);

        final FragmentManager fm = getSupportFragmentManager();

        // After a recreation, the fragment manager restores the fragment under its tag, so a new
        // one is added only on first creation and the list is not shown twice.
        Fragment frag = fm.findFragmentByTag(FRAG_TAG);

        if (frag == null) {
            frag = ExpiredOffersFragment.getInstance(result);

            final FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.expired_offers_frame, frag, FRAG_TAG);
            trans.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // siteCat stays null when onCreate returned early for a missing intent, so the tracking
        // calls are skipped in that case.
        if (siteCat != null) {
            siteCat.startActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (siteCat != null) {
            siteCat.stopActivity();
        }
    }

    /**
     * Overridden so that every exit path, including the early returns in onCreate, drops the
     * expired offers held in the Model.
     */
    @Override
    public void finish() {
        //clear the expired offers
        Model model = Model.getInstance();
        model.setExpiredOffers(null);

        super.finish();
    }

    /**
     * onCreate reads the result back with getParcelableExtra under the same key.
     */
    public static Intent createIntent(final Context context, final ExpiredOffersResult expiredOffersResult) {
        final Intent intent = new Intent(context, ExpiredOffersActivity.class);
        intent.putExtra(EXTRA_EXPIRED_OFFERS_RESULT, expiredOffersResult);

        return intent;
    }

}
