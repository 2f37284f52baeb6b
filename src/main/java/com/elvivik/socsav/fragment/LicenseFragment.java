/*
 * Shows a license screen. onCreate reads a raw text resource once into licenseString, and
 * onViewCreated puts that text into the license TextView and applies custom typefaces to the title
 * and to every view listed in viewIds. getLevel returns 2 and hasScoreboard returns false to the
 * base class.
 */
package com.elvivik.socsav.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.util.CustomFontUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseFragment extends BaseFragment {

    /**
     * Views that get the book typeface in a single pass in onViewCreated; each id must exist in
     * the license layout.
     */
    private static final int[] viewIds = new int[]{R.id.subtitle,
            R.id.android_open, R.id.android_open_license,
            R.id.android, R.id.android_license,
            R.id.facebook, R.id.facebook_license,
            R.id.commons, R.id.commons_license,
            R.id.uberhttp, R.id.uberhttp_license,
            R.id.uberlicense, R.id.ubersoftwarelicense,
            R.id.uberutils, R.id.uberutils_license,
            R.id.picasso, R.id.picasso_license,
            R.id.quickreturnlistview, R.id.quickreturnlistview_license};

    private View view;
    private TextView license;
    /**
     * Filled once in onCreate and reused for each new view, so rebuilding the view does not read
     * the resource again.
     */
    private StringBuilder licenseString;
    private CustomFontUtil customFontUtil;
    private TextView title;

    @Override
    public int getLevel() {
        return 2;
    }

    @Override
    public boolean hasScoreboard() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customFontUtil = new CustomFontUtil(getActivity());
        // Lines are appended with no separator between them, so the resource's line breaks are not
        // kept. An IOException is printed and leaves only the text read before it.
        InputStream is = getResources().openRawResource(R.raw.license_apache);
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        licenseString = new StringBuilder();
        try {
            String line;
            while ((line = r.readLine()) != null) {
                licenseString.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.license_fragment, container, false);
        license = (TextView) view.findViewById(R.id.license);
        title = (TextView) view.findViewById(R.id.title);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped if the layout has no license view or the text was not built.
        if (license != null && licenseString != null) {
            customFontUtil.setBookTypeFace(license);
            license.setText(licenseString);
        }
        customFontUtil.setMediumTypeFace(title);
        customFontUtil.setViewsBookTypeFace(view, viewIds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /**
     * Takes no arguments, because all content comes from resources.
     */
    public static LicenseFragment newInstance() {
        LicenseFragment frag = new LicenseFragment();
        return frag;
    }
}
