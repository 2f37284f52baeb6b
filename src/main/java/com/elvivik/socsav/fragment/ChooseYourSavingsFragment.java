/*
 * Builds a simple screen from a layout holding a title, a body text and an image, and styles the
 * texts with custom typefaces. The setup depends on lifecycle order: onCreate builds the font
 * helper, onCreateView binds the two text views and sets the image, and onActivityCreated then
 * applies the typefaces using both.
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

public class ChooseYourSavingsFragment extends Fragment {

    private TextView title;
    private TextView message;
    private CustomFontUtil customFontUtil;
    
    public ChooseYourSavingsFragment() {
        // Empty constructor is required for fragment subclasses.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, where getActivity() is available, so the helper exists before
        // onActivityCreated uses it.
        customFontUtil = new CustomFontUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_your_savings_fragment, container, false);
        title = (TextView) view.findViewById(R.id.step_1_title);
        message = (TextView) view.findViewById(R.id.step_1_body);
        Drawable drawable = DrawableUtil.getOptimalDrawable(getActivity(), R.drawable.step_1);
        ImageView image = (ImageView) view.findViewById(R.id.step_1_image);
        image.setImageDrawable(drawable);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so title and message are already bound and not null here.
        customFontUtil.setMediumTypeFace(title);
        customFontUtil.setBookTypeFace(message);
    }

}
