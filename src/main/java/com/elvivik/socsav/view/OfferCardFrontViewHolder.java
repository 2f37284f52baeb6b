/*
 * Holds the views of an offer card's front face and binds an Offer to them. drawStandardCard sets
 * title and subtitle and fills the social-context row. It also sets the private icon, the value
 * and messaging row with the added-corner mark, and highlights the card if it matches the model's
 * highlighted offer. The social row also resizes the main image and can wire a click to an
 * IFriendActionListener. Shared singletons are read for the login type (once, in the constructor)
 * and lazily for the model.
 */
package com.elvivik.socsav.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.ImageRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.SocialContext;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.ImageRequestBitmapLoadTask;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

public class OfferCardFrontViewHolder {

    /**
     * Public so callers can reach the views directly; each may be null if the inflated layout
     * lacks that id.
     */
    public final TextView title;
    public final TextView subtitle;
    public final ImageView isPrivate;
    public final ImageView image;
    public final View socialContext;
    public final View socialDivider;
    public final ImageView socialContextImage;
    public final TextView socialText;
    public final TextView value;
    public final View messagingDivider;
    public final TextView message;
    public final ImageView cornerTreatment;
    /**
     * Captured once at construction, so a holder kept across a change of login type keeps the
     * earlier value.
     */
    private boolean isTGT;
    private RelativeLayout parentLayout;
    private Credentials creds;
    private Model model;

    public OfferCardFrontViewHolder(View view) {
        title = (TextView) view.findViewById(R.id.offer_title);
        subtitle = (TextView) view.findViewById(R.id.offer_subtitle);
        isPrivate = (ImageView) view.findViewById(R.id.offer_private);
        image = (ImageView) view.findViewById(R.id.offer_image);
        socialContext = view.findViewById(R.id.offer_social_context);
        socialDivider = view.findViewById(R.id.offer_social_divider);
        socialContextImage = (ImageView) view.findViewById(R.id.offer_social_image);
        socialText = (TextView) view.findViewById(R.id.offer_social_text);
        value = (TextView) view.findViewById(R.id.offer_value);
        messagingDivider = view.findViewById(R.id.offer_messaging_divider);
        message = (TextView) view.findViewById(R.id.offer_special_messaging);
        cornerTreatment = (ImageView) view.findViewById(R.id.offer_corner_treatment);
        parentLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
        if (creds == null) {
            creds = Credentials.getInstance();
        }
        isTGT = creds.isTgtLogin();
    }

    /**
     * The social context is drawn first because it also sets the main image size. The highlight
     * check comes last and can restart the border animation on every redraw of the matching offer.
     */
    public final void drawStandardCard(final Resources res, final Offer offer, final IFriendActionListener friendActionListener) {

        title.setText(offer.title);

        if (StringUtils.isNotBlank(offer.subtitle)) {
            subtitle.setText(offer.subtitle);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        populateSocialContext(res, this, offer.socialContext, friendActionListener);

        // With TGT login the private icon is always hidden, whatever the offer says.
        if (isTGT) {
            isPrivate.setVisibility(View.GONE);
        } else {
            drawIsPrivate(isPrivate, offer);
        }
        drawStandardCardStateSensitiveViews(res, offer);

        if (getModel().getOfferToHighlight() != null) {
            // Compares both ids as decimal strings, which is true exactly when the two int ids are
            // equal.
            if (Integer.toString(offer.id).equals(Integer.toString(getModel().getOfferToHighlight().id))) {
                applyBorderAnimation(offer);
            }
        }

    }

    /**
     * Draws the parts that depend on offer state (value, special messaging, added corner). Callers
     * can run it without redrawing the rest of the card.
     */
    public void drawStandardCardStateSensitiveViews(Resources res, Offer offer) {
        OfferViewHelper.drawCardFirstRow(res, offer, value, messagingDivider, message);
        // Some card layouts may have no corner view, so it is skipped when findViewById returned
        // null.
        if (cornerTreatment != null) {
            OfferViewHelper.drawCornerTreatment(offer, cornerTreatment, R.drawable.corner_treatment_front_added,
                    R.drawable.corner_treatment_front_featured);
        }
    }

    public void loadOfferImage(Offer offer, int width, int height) {
        ImageRequestBitmapLoadTask.loadProductImageIntoView(offer.imageRequest, width, height, image);
    }

    private static void drawIsPrivate(ImageView viewHolder, Offer offer) {
        int visibility = (offer.isPrivate) ? View.VISIBLE : View.GONE;
        viewHolder.setVisibility(visibility);
    }

    /**
     * No social context gives the larger no-social image size and hides the row and divider.
     * Otherwise the row shows and the image uses the standard size.
     */
    private static void populateSocialContext(Resources res, OfferCardFrontViewHolder viewHolder, SocialContext social ,
                                              final IFriendActionListener friendActionListener){
        if (social == null) {
            viewHolder.socialContext.setVisibility(View.GONE);
            viewHolder.socialDivider.setVisibility(View.GONE);
            setImageSize(res, viewHolder.image, R.dimen.offer_image_no_soc_side);
            return;
        } else {
            viewHolder.socialContext.setVisibility(View.VISIBLE);
            viewHolder.socialDivider.setVisibility(View.VISIBLE);
            setImageSize(res, viewHolder.image, R.dimen.offer_image_side);
        }

        ImageRequest req = social.getImageRequest();
        // A friend image needs a non-empty URL; otherwise only the text is shown.
        if (req == null || StringUtils.isEmpty(req.url)) {
            viewHolder.socialContextImage.setVisibility(View.GONE);
        } else {
            // The friend image is requested as a square of the card_front_friend_image_side
            // dimension.
            int imageSize = res.getDimensionPixelSize(R.dimen.card_front_friend_image_side);
            ImageRequestBitmapLoadTask.loadProductImageIntoView(req, imageSize, imageSize, viewHolder.socialContextImage);
            viewHolder.socialContextImage.setVisibility(View.VISIBLE);
        }
        CharSequence socialText = formatSocialText(social);
        viewHolder.socialText.setText(socialText);

        // A click handler is attached only when both a friend and a listener exist.
        if (social.friend != null && friendActionListener != null) {
            final Friend friend = social.friend;
            viewHolder.socialContext.setClickable(true);
            viewHolder.socialContext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    friendActionListener.onFriendSelected(friend);
                }
            });
        }
    }

    /**
     * social.count includes the first actor, so others is count - 1. A count of 3 gives others = 2
     * and the multiple-form string with 2 and the verb. A count of 1 or 0 gives the single form.
     * The verb is wrapped in b tags so Html.fromHtml renders it bold.
     */
    private static CharSequence formatSocialText(SocialContext social) {
        Context context = SocialSavingsApplication.getContext();
        Resources res = context.getResources();

        String verb = "<b>" + social.verb + "</b>";
        int resourceId;
        int others = social.count - 1;
        final String text;
        if (others > 0) {
            resourceId = R.string.social_context_multiple;
            text = res.getString(resourceId, others, verb);
        } else {
            resourceId = R.string.social_context;
            text = res.getString(resourceId, verb);
        }
        return Html.fromHtml(text);
    }

    /**
     * getDimension returns pixels as a float; the cast truncates it. Existing layout params are
     * resized in place. A view with none gets new square params centered in its parent.
     */
    private static void setImageSize(Resources res, ImageView image, int dimensionResourceId) {
        int dimension = (int) res.getDimension(dimensionResourceId);
        image.setMaxHeight(dimension);
        image.setMaxWidth(dimension);

        if (image.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            layoutParams.width = dimension;
            layoutParams.height = dimension;
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimension, dimension);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fetched on first use, then cached for this holder.
     */
    private Model getModel() {
        if (model == null) {
            model = Model.getInstance();
        }
        return model;
    }

    /**
     * Turns the card background red and starts a bounce that begins after a 500 ms offset. The
     * AnimationComplete message is dispatched right after the animation starts, not when it ends.
     * Its payload maps the key AnimationComplete to the offer.
     */
    private void applyBorderAnimation(Offer offer) {
        final Offer currentOffer = offer;
        parentLayout.setBackgroundResource(R.drawable.card_background_front_red);
        Animation animation = AnimationUtils.loadAnimation(SocialSavingsApplication.getContext(), R.anim.bounce);
        animation.setStartOffset(500);
        parentLayout.startAnimation(animation);

        MessageObject mo = new MessageObject();
        mo.setMessageType("AnimationComplete");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AnimationComplete", currentOffer);
        mo.setPayload(params);
        MessageRouter.dispatchMessage(mo);

    }

}
