/*
 * Offers a way out after a failed Facebook login: an alert whose positive button opens the native
 * Facebook app through FacebookLauncherUtils and whose negative button only dismisses. The static
 * show method adds the dialog under the class's simple name as its tag, and skips the add when one
 * is already attached.
 */
package com.elvivik.socsav.facebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.R;
import com.elvivik.socsav.facebook.FacebookLauncherUtils;

public class LoginFailedDialogFragment extends DialogFragment{

    private static final String FRAG_TAG = LoginFailedDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which){
                FacebookLauncherUtils.launchNativeApp(getActivity());
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fb_login_failed_title)
                .setMessage(R.string.fb_native_login_failed_message)
                .setPositiveButton(R.string.fb_login_failed_positive_button, positiveClickListener)
                .setNegativeButton(R.string.fb_login_failed_negative_button, null);

        return builder.create();
    }

    public static void show(FragmentManager fragMan){
        if(null == fragMan.findFragmentByTag(FRAG_TAG)){
            getInstance().show(fragMan, FRAG_TAG);
        }
    }

    public static LoginFailedDialogFragment getInstance(){
        return new LoginFailedDialogFragment();
    }
}
