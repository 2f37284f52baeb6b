/*
 * Shows the user's saved offers in one fragment, taking them from the shared Model singleton, and
 * closes at once when there are none. The fragment is added only if the fragment manager has not
 * already restored it. createIntent attaches the offers result under KEY_MY_OFFERS.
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
import com.elvivik.socsav.fragment.ListFullFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.Offer;

import java.util.List;

public class ListFullActivity extends FragmentActivity {

    /**
     * Public extra key under which createIntent stores the offers result.
     */
    public static final String KEY_MY_OFFERS = "keyMyOffers";

    private static final String FRAG_TAG = "ListFullFragment";

    private SiteCatalyst siteCat;

    private MyOffersResult result;
    private Model model;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        if (model == null) {
            model = Model.getInstance();
        }

        // The offers shown come from Model.getInstance(), the shared state that other screens also
        // read and update.
        result = model.getMyOffers();

        List<Offer> savedOffers = result.offers;

        // With no saved offers, the screen finishes before any view or fragment is created.
        if (savedOffers == null || savedOffers.isEmpty()) {
            finish();
            return;
        }

        FrameLayout layout = new FrameLayout(this);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The id lets the fragment transaction below place the fragment in this frame, which is
        // built in code.
        layout.setId(R.id.expired_offers_frame);

        setContentView(layout);
        getWindow().setBackgroundDrawable(null);

        final FragmentManager fm = getSupportFragmentManager();

        // A fragment restored after recreation is found by its tag and reused, so only the first
        // launch adds one.
        Fragment frag = fm.findFragmentByTag(FRAG_TAG);

        if (frag == null) {
            // The fragment receives the same result object that the Model holds.
            frag = ListFullFragment.newInstance(result);

            final FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.expired_offers_frame, frag, FRAG_TAG);
            trans.commit();
        }
    }

    public static Intent createIntent(final Context context, final MyOffersResult result) {
        final Intent intent = new Intent(context, ListFullActivity.class);
        intent.putExtra(KEY_MY_OFFERS, result);

        return intent;
    }

}
