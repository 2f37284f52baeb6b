// Stand-in for com.facebook.widget.PickerFragment of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows graph objects for the user to pick from. The items come from {@link #loadItems()}; those the filter
 * rejects are left out.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

    private final Set<String> extraFields = new HashSet<String>();
    private GraphObjectFilter<T> filter;
    private final List<T> shownItems = new ArrayList<T>();
    private TextView emptyView;

    /** Decides which loaded items are shown. */
    public interface GraphObjectFilter<T> {
        boolean includeItem(T graphObject);
    }

    public void setExtraFields(Collection<String> fields) {
        extraFields.clear();
        if (fields != null) {
            extraFields.addAll(fields);
        }
    }

    public void setFilter(GraphObjectFilter<T> filter) {
        this.filter = filter;
    }

    /** Loads the items again and applies the filter (a forced reload does the same: nothing is cached). */
    public void loadData(boolean forceReload) {
        shownItems.clear();
        for (T item : loadItems(extraFields)) {
            if (filter == null || filter.includeItem(item)) {
                shownItems.add(item);
            }
        }
        if (emptyView != null) {
            emptyView.setVisibility(shownItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** The items to pick from, with the given extra fields. */
    abstract List<T> loadItems(Set<String> fields);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("Nobody to show.");
        emptyView.setVisibility(shownItems.isEmpty() ? View.VISIBLE : View.GONE);
        return emptyView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        emptyView = null;
    }
}
