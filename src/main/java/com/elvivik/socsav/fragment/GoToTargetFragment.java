/*
 * Shows a fixed step screen: a title, a body text and an image chosen through
 * DrawableUtil.getOptimalDrawable. Fonts are applied in onActivityCreated, which relies on
 * onCreate having built the CustomFontUtil from the activity and on onCreateView having found both
 * text views. The title gets the medium typeface and the body the book typeface.
 */
package com.elvivik.socsav.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.DrawableUtil;

public class GoToTargetFragment extends Fragment {

	private TextView title;
	private TextView message;

	private CustomFontUtil customFontUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the activity, so it is built here rather than in a field initializer.
		customFontUtil = new CustomFontUtil(getActivity());
	}

	@Override 
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.go_to_target_fragment, container, false);
		title = (TextView) view.findViewById(R.id.step_2_title);
		message = (TextView) view.findViewById(R.id.step_2_body);

		Drawable drawable = DrawableUtil.getOptimalDrawable(getActivity(), R.drawable.step_2);
		ImageView image = (ImageView) view.findViewById(R.id.step_2_image);
		image.setImageDrawable(drawable);

		return view;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		customFontUtil.setMediumTypeFace(title);
		customFontUtil.setBookTypeFace(message);
	}

}
