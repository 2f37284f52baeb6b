/*
 * Inflates the sign-in header layout and fills its logo ImageView with the sign_in_background
 * drawable returned by DrawableUtil.getOptimalDrawable.
 */
package com.elvivik.socsav.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.util.DrawableUtil;

public class LoginHeaderFragment extends Fragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView;
        myFragmentView = inflater.inflate(R.layout.login_header_fragment, container, false);
        // The drawable is loaded through DrawableUtil with the hosting activity as context, not
        // set directly in the layout.
        Drawable drawable = DrawableUtil.getOptimalDrawable(getActivity(), R.drawable.sign_in_background);
        ImageView image = (ImageView) myFragmentView.findViewById(R.id.logo);
        image.setImageDrawable(drawable);
        return myFragmentView;
	}

	
}
