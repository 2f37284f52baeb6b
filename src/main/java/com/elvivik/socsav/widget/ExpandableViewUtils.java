/*
 * Inflates the expand and collapse views without attaching them to the parent, and fills the
 * expand view's text with the number of further items.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.socsav.R;

public final class ExpandableViewUtils {
    private ExpandableViewUtils() {}

    public static View getExpandView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.expand, parent, false);

        return view;
    }

    /**
     * The view must be a TextView; the count is the format argument of the expand string.
     */
    public static void bindExpandView(Context context, View view, int additionalItemsCount) {
        TextView textView = (TextView)view;
        textView.setText(context.getString(R.string.expand, additionalItemsCount));
    }

    public static View getCollapseView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.collapse, parent, false);

        return view;
    }
}
