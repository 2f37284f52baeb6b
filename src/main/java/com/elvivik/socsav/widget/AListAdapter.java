/*
 * Abstract list adapter that holds one replaceable List and exposes add, remove and replace
 * operations on it, with count and item lookups read straight from that list. Only setData, and
 * clearData through it, notify observers, and only while autoNotify is true. removeItem, addItem
 * and setItemAt change the list in place without notifying, so callers must call
 * notifyDataSetChanged themselves. Subclasses supply the two-argument getView, and the framework's
 * getView passes to it without the parent.
 */
package com.elvivik.socsav.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AListAdapter<Data> extends BaseAdapter implements IListAdapter<Data> {

	private List<Data> data;
	private boolean autoNotify;
	
	public AListAdapter() {
		this(true);		
	}
	
	public AListAdapter(boolean autoNotify) {
		this.autoNotify = autoNotify;
	}

	@Override
	public void setData(List<Data> data) {
		this.data = data;
		if (autoNotify) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public List<Data> getData() {
		return data;
	}

	@Override
	public Data removeItem(int position) {
		// A null list means no data was set or clearData ran. The mutators refuse it instead of
		// creating a new list.
		if (data == null) {
			throw new IllegalStateException("Cannot call removeItem on empty adapter");
		}
		return data.remove(position);
	}

	@Override
	public int addItem(Data item) {
		if (data == null) {
			throw new IllegalStateException("Cannot call appendItem on empty adapter");
		}
		data.add(item);
		// Returns the index of the appended item, e.g. 3 when the list held 3 items before the
		// add.
		return data.size() - 1;
	}
	
	@Override
	public Data setItemAt(int position, Data item) {
		if (data == null) {
			throw new IllegalStateException("Cannot call setItemAt on empty adapter");
		}
		return data.set(position, item);
	}

	@Override
	public void clearData() {
		// Clearing goes through setData so autoNotify still applies, and getCount then reports 0.
		setData(null);
	}

	@Override
	public int getCount() {
		return (data == null) ? 0 : data.size();
	}

	@Override
	public Data getItem(int position) {
		return (data == null) ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, so an item's id changes when an earlier item is
		// removed.
		return position;
	}
	
	public void setAutoNotify(boolean autoNotify) {
		this.autoNotify = autoNotify;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.getView(position, convertView);
	}
	
	protected abstract View getView(int position, View convertView);
}
