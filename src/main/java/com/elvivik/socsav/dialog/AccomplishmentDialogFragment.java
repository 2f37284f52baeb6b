/*
 * Passes an accomplishment to the dialog through its arguments bundle rather than a field. The
 * static show looks up an existing instance by tag and otherwise builds one with getInstance.
 * onCreate reads the accomplishment back from the arguments, and onCreateView fills the texts from
 * it and starts loading the milestone image into the image view.
 */
package com.elvivik.socsav.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Accomplishment;
import com.elvivik.socsav.util.http.ImageRequestBitmapLoadTask;

/**
 * <p>A dialog that shows an accomplishment's milestone image, title and message, and dismisses itself when its button
 * is pressed.</p>
 */
public class AccomplishmentDialogFragment extends DialogFragment {

    /**
     * show uses this fixed tag to find an already-added instance, so it keeps at most one of these
     * dialogs open at a time.
     */
    private static final String FRAG_TAG = AccomplishmentDialogFragment.class.getSimpleName();

    private static final String ARG_KEY_ACCOMPLISHMENT = "accomplishment";

    private Accomplishment accomplishment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading from the arguments rather than a constructor parameter lets the accomplishment
        // survive when the framework recreates the fragment with its no-argument constructor.
        accomplishment = getArguments().getParcelable(ARG_KEY_ACCOMPLISHMENT);

        // With no frame, the inflated layout supplies the dialog's whole look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TSSTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_milestone, null, false);

        final ImageView image = (ImageView) view.findViewById(R.id.milestone_image);
        final TextView milestoneTitle = (TextView) view.findViewById(R.id.milestone_dialog_title);
        final TextView milestoneName = (TextView) view.findViewById(R.id.milestone_name);
        final TextView messageView = (TextView) view.findViewById(R.id.milestone_message);
        final Button button = (Button) view.findViewById(R.id.milestone_dialog_button);

        // The target width and height come from dimension resources in pixels and are handed to
        // the image loader with the milestone's image request.
        int width = getResources().getDimensionPixelSize(R.dimen.milestone_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.milestone_image_height);
        ImageRequestBitmapLoadTask.loadMilestoneBitmapIntoView(accomplishment.milestone.imageRequest, image, width, height);

        milestoneTitle.setText(accomplishment.title);
        milestoneName.setText(accomplishment.milestone.title);
        messageView.setText(accomplishment.message);

        // Provide "OK" button that dismisses the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike dismiss, this does not throw when the host's state has already been
                // saved.
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public static void show(FragmentManager fm, Accomplishment accomplishment) {
        AccomplishmentDialogFragment frag = (AccomplishmentDialogFragment) fm.findFragmentByTag(FRAG_TAG);
        // When a dialog with the tag already exists, the newly passed accomplishment is dropped
        // and the existing dialog stays.
        if (frag == null) {
            frag = getInstance(accomplishment);
            frag.show(fm, FRAG_TAG);
        }
    }

    public static AccomplishmentDialogFragment getInstance(Accomplishment accomplishment) {
        AccomplishmentDialogFragment frag = new AccomplishmentDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_ACCOMPLISHMENT, accomplishment);

        frag.setArguments(args);

        return frag;
    }

}
