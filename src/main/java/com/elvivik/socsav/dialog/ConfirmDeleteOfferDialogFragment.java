/*
 * Asks the user to confirm before an offer action proceeds. show or getInstance packs the offer,
 * an analytics list id and a hierarchy of strings into the arguments, and onCreate copies them
 * back into fields. Only a positive click, with a target fragment set, passes all three to that
 * target's OnDeleteConfirmedListener. The target is checked when it is set, and show returns the
 * existing dialog when one has the tag. getNextUniqueTag hands out tags for cases where several
 * dialogs may coexist.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Offer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Presents the user with a message and the ability to proceed or cancel.</p>
 */
public class ConfirmDeleteOfferDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment, which receives the same three values that went into the
     * arguments.
     */
    public static interface OnDeleteConfirmedListener {
        void onDeleteConfirmed(Offer toAdd, final String analyticsFeaturedListName, final String[] hierarchy);
    }

    private static final String KEY_OFFER = "offer";
    private static final String KEY_FEATURED_LIST_ANALYTICS_ID = "featured_list_id";
    private static final String KEY_HIERARCHY = "hierarchy";
    /**
     * Shared by all instances and atomic, so concurrent callers of getNextUniqueTag never get the
     * same number; it starts again at zero in a new process.
     */
    private static AtomicInteger COUNTER = new AtomicInteger();

    private Offer offer;
    private String featuredListAnalyticsId;
    private String[] hierarchy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring from the arguments keeps the values after the fragment is recreated.
        offer = getArguments().getParcelable(KEY_OFFER);
        featuredListAnalyticsId = getArguments().getString(KEY_FEATURED_LIST_ANALYTICS_ID);
        hierarchy = getArguments().getStringArray(KEY_HIERARCHY);
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Any target that does not implement the listener is rejected, including null, since
        // instanceof is false for null.
        super.setTargetFragment(fragment, requestCode);

        if (!(fragment instanceof OnDeleteConfirmedListener)) {
            throw new IllegalArgumentException("Fragment must implement OnDeleteConfirmedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no target fragment, confirming does nothing beyond closing the dialog.
                if (which == AlertDialog.BUTTON_POSITIVE && getTargetFragment() != null) {
                    ((OnDeleteConfirmedListener) getTargetFragment()).onDeleteConfirmed(offer, featuredListAnalyticsId, hierarchy);
                }
            }
        };

        // The negative button shares the listener but has no branch in it, so it only closes the
        // dialog.
        builder.setTitle(R.string.offer_limit_reached_title).setMessage(R.string.offer_limit_reached_message).setPositiveButton(R.string.offer_limit_reached_positive_button, listener).setNegativeButton(
                R.string.offer_limit_reached_negative_button, listener);

        return builder.create();
    }

    public static ConfirmDeleteOfferDialogFragment show(final FragmentManager manager, final String fragmentTag,
                                                        final Offer offer, final String featuredListAnalyticsId, final String... hierarchy) {

        // Passing a tag from getNextUniqueTag makes this lookup miss, so a new dialog is shown
        // each time.
        ConfirmDeleteOfferDialogFragment frag = (ConfirmDeleteOfferDialogFragment) manager.findFragmentByTag(fragmentTag);
        if (frag == null) {
            frag = getInstance(offer, featuredListAnalyticsId, hierarchy);
            frag.show(manager, fragmentTag);
        }

        // When a dialog already had the tag, that instance is returned with its original
        // arguments, and the new offer is ignored.
        return frag;
    }

    public static ConfirmDeleteOfferDialogFragment getInstance(Offer offer, final String featuredListAnalyticsId,
                                                               final String... hierarchy) {

        ConfirmDeleteOfferDialogFragment frag = new ConfirmDeleteOfferDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_OFFER, offer);
        // With no hierarchy values passed, the varargs array is empty, not null.
        args.putStringArray(KEY_HIERARCHY, hierarchy);
        args.putString(KEY_FEATURED_LIST_ANALYTICS_ID, featuredListAnalyticsId);
        frag.setArguments(args);

        return frag;
    }

    public static String getNextUniqueTag() {
        // The first call returns "ConfirmDeleteOfferDialogFragment_1" and the next
        // "ConfirmDeleteOfferDialogFragment_2".
        return ConfirmDeleteOfferDialogFragment.class.getSimpleName() + "_" + COUNTER.incrementAndGet();
    }
}
