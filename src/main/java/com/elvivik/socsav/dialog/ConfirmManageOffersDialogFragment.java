/*
 * Asks the user, when the offer list is full, whether to manage their saved offers, working
 * through the shared Model singleton. onCreate starts a refresh of the user's offers when a
 * connection is available, or shows the no-network toast. onCreateDialog records a "list full"
 * page view. Yes opens ListFullActivity with the model's current offers, and No clears the model's
 * list-full state. showIfNecessary keeps only one such dialog added at a time.
 */
package com.elvivik.socsav.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.activity.ListFullActivity;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.widget.ToastUtils;

/**
 * <p>Asks the user whether to manage their offers when the offer list is full.</p>
 */
public class ConfirmManageOffersDialogFragment extends DialogFragment {

    private static final String FRAG_TAG = "ConfirmManageOffers";
    private SiteCatalyst siteCat;
    private Model model;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps any tracker already held by this instance.
        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        // The positive button reads this field directly, while the negative button goes through
        // getModel.
        model = Model.getInstance();
        DataServiceHelper dataServiceHelper = DataServiceHelper.getInstance(getActivity());
        // Refresh the user's offers when online.
        if (SocialSavingsApplication.isConnected()) {
            // The refresh starts before the dialog appears, and the Yes button reads the model's
            // offers only at click time, so it gets whatever the model holds then.
            dataServiceHelper.getMyOffers(true);
        }
        else {
            ToastUtils.showNoNetworkToast();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This runs each time the dialog is built, so recreating the fragment records the page
        // view again.
        siteCat.trackPageView("list full");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Launch the screen that allows user to remove some offers so they can save a new one.
                    Intent i = ListFullActivity.createIntent(getActivity(), model.getMyOffers());
                    // NEW_TASK lets the activity start from this context whether or not it is tied
                    // to an existing task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }

                else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    Offer offerCleared = null;
                    // Declining clears the list-full flag in the shared model, passing no offer.
                    getModel().setOfferListFull(offerCleared, false);
                }
            }
        };

        builder.setTitle(R.string.offer_slots_full_title).setMessage(R.string.offer_slots_full_message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener);

        return builder.create();
    }

    public static void showIfNecessary(final FragmentManager fm) {
        ConfirmManageOffersDialogFragment frag = (ConfirmManageOffersDialogFragment) fm.findFragmentByTag(FRAG_TAG);
        // An existing dialog under the fixed tag is left as is and no second one is added.
        if (frag == null) {
            frag = getInstance();
            frag.show(fm, FRAG_TAG);
        }
    }

    private static ConfirmManageOffersDialogFragment getInstance() {
        ConfirmManageOffersDialogFragment frag = new ConfirmManageOffersDialogFragment();

        // A freshly constructed fragment has no arguments, so an empty bundle is always attached
        // here.
        Bundle args = frag.getArguments();
        if (args == null) {
            args = new Bundle();
            frag.setArguments(args);
        }

        return frag;
    }

    private Model getModel() {
        // Falls back to the singleton if the click arrives while the field is still unset.
        if (model == null) {
            model = Model.getInstance();
        }
        return model;
    }

}
