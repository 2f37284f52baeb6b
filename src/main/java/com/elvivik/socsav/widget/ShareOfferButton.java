/*
 * Image button that shares an offer's link as plain text through the system chooser and then
 * records the share for analytics. The offer is bound later with setOffer, and clicks do nothing
 * until one is set. The click listener, description and image are attached by finishInit, either
 * directly in the code-only constructor or from onFinishInflate when the button is inflated from
 * XML.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Offer;

/**
 * Custom view to handle building the share offer button for offers.
 */

public class ShareOfferButton extends ImageButton {

    /** Keep a reference for the offer */
    private Offer mOffer;

    public ShareOfferButton(Context context) {
        super(context);
        finishInit();
    }

    /**
     * Unlike the single-argument constructor, this does not call finishInit; inflated buttons get
     * their setup from onFinishInflate instead.
     */
    public ShareOfferButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareOfferButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOffer(Offer offer) {
        mOffer = offer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        finishInit();
    }

    private void finishInit() {
        setOnClickListener(new ShareClickListener());
        setContentDescription(getResources().getString(R.string.accessibility_share_offer_button));
        setImageDrawable(getResources().getDrawable(R.drawable.btn_share_selector));
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a bound offer the click is ignored, so neither the chooser nor the tracking
            // call happens.
            if (mOffer == null)
                return;
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text being shared is the offer's facebookURL field, not its page name.
            intent.putExtra(Intent.EXTRA_TEXT, mOffer.facebookURL);

            ShareOfferButton.this.getContext().startActivity(Intent.createChooser(intent,"Share"));
            // Tracking runs after the chooser has been started, using the offer's page name and
            // its id as a string.
            SiteCatalyst.getInstance().trackShareOffer(mOffer.pageName, "share offer", Integer.toString(mOffer.id));
        }
    }
}
