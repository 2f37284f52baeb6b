/*
 * Shows a Facebook invite dialog for a list of user ids, reports the outcome with a toast, and
 * then closes the host activity. The static show method builds an instance through getInstance,
 * which packs the ids and a hierarchy array into the fragment arguments. onCreateDialog later
 * reads the ids back and asks FacebookManager for the dialog, passing a listener that reacts to
 * completion.
 */
package com.elvivik.socsav.facebook.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.elvivik.socsav.R;
import com.elvivik.socsav.facebook.FacebookManager;
import com.elvivik.socsav.facebook.SimpleInviteCompleteListener;
import com.elvivik.socsav.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for wrapping FacebookManager invite dialog, which shows a dialog for users to invite their Facebook friends.
 */
public class InviteDialogFragment extends DialogFragment {
    private static final String FRAG_NAME = "invite";

    private static final String KEY_USER_IDS = "userIds";
    private static final String KEY_HIERARCHY = "hierarchy";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> userIds = getArguments().getStringArrayList(KEY_USER_IDS);
        return FacebookManager.requestOperations(getActivity())
                .createInviteDialog(userIds, new SimpleInviteCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        super.onComplete(values, error);
                        // The host activity is finished on every completion, success or error,
                        // after the base listener has run.
                        getActivity().finish();
                    }

                    @Override
                    protected void handleSuccess(Bundle values) {
                        super.handleSuccess(values);
                        ToastUtils.showSuccessToast(R.string.invite_friends_success);
                    }

                    @Override
                    protected void handleError(FacebookException e) {
                        super.handleError(e);
                        ToastUtils.showErrorToast(R.string.invite_friends_error_title);
                    }
                });
    }

    public static void show(FragmentManager fragMan, ArrayList<String> userIds, String[] hierarchy) {
        // The tag lookup stops a second invite dialog from being stacked while one is already
        // attached to this manager.
        if(null == fragMan.findFragmentByTag(FRAG_NAME)) {
            getInstance(userIds, hierarchy).show(fragMan, FRAG_NAME);
        }
    }

    public static InviteDialogFragment getInstance(ArrayList<String> userIds, String[] hierarchy) {
        InviteDialogFragment frag = new InviteDialogFragment();

        Bundle args = new Bundle();
        // The ids are stored under the same key that onCreateDialog reads back.
        args.putStringArrayList(KEY_USER_IDS, userIds);
        args.putStringArray(KEY_HIERARCHY, hierarchy);
        frag.setArguments(args);

        return frag;
    }
}
