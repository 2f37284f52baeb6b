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

/**
 * Layout for the Scan To Save portion of the How It Works screen.
 */
public class ScanToSaveFragment extends Fragment{
	private TextView title;
	private TextView message;
	private CustomFontUtil customFontUtil;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because it needs the activity; it is used only after the views exist.
		customFontUtil = new CustomFontUtil(getActivity());
	}
	/**
	 * Creates the view for the fragment for scan to save step of the how it works screen.
	 * @param inflater The inflater to be used to inflate the view.
	 * @param container The container for the inflated view.
	 * @param savedInstanceState The instance state of the fragment.
	 * @return The created view.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scan_to_save_fragment, container, false);

		title = (TextView)view.findViewById(R.id.step_3_title);
		message = (TextView)view.findViewById(R.id.step_3_body);
		
		Drawable drawable = DrawableUtil.getOptimalDrawable(getActivity(), R.drawable.step_3);

		ImageView image = (ImageView)view.findViewById(R.id.step_3_image);
		image.setImageDrawable(drawable);
				
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Fonts are applied here because onCreateView has already assigned title and message by
		// this point.
		super.onActivityCreated(savedInstanceState);
		customFontUtil.setMediumTypeFace(title);
		customFontUtil.setBookTypeFace(message);
	}
}
