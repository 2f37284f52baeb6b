// Stand-in for com.facebook.widget.PickerFragment of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows graph objects for the user to pick from, a row with a tick box each. The items come from
 * {@link #loadItems()}; those the filter rejects are left out. A tap ticks or unticks a row; the ticked items are
 * kept by id while the filter changes.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

    private final Set<String> extraFields = new HashSet<String>();
    private GraphObjectFilter<T> filter;
    private final List<T> shownItems = new ArrayList<T>();
    final Map<Object, T> selection = new LinkedHashMap<Object, T>();
    private ListView listView;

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
        showItems();
    }

    /** The items to pick from, with the given extra fields. */
    abstract List<T> loadItems(Set<String> fields);

    private void showItems() {
        if (listView == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayAdapter<Object> rows = (ArrayAdapter<Object>) listView.getAdapter();
        rows.clear();
        listView.clearChoices();
        for (int i = 0; i < shownItems.size(); i++) {
            rows.add(shownItems.get(i).getProperty("name"));
            listView.setItemChecked(i, selection.containsKey(shownItems.get(i).getProperty("id")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a plain ticked list with no title bar, Done button or pictures, and no selection
        // listeners, unlike the SDK's picker.
        FrameLayout view = new FrameLayout(getActivity());
        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_multiple_choice));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                T item = shownItems.get(position);
                if (listView.isItemChecked(position)) {
                    selection.put(item.getProperty("id"), item);
                } else {
                    selection.remove(item.getProperty("id"));
                }
            }
        });
        TextView emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("Nobody to show.");
        view.addView(listView);
        view.addView(emptyView);
        listView.setEmptyView(emptyView);
        showItems();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }
}
