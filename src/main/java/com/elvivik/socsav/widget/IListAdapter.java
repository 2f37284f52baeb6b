/*
 * A ListAdapter over a List of Data that also lets callers replace, clear, add, set and remove
 * items and fire change notifications afterwards.
 */
package com.elvivik.socsav.widget;

import android.widget.ListAdapter;

import java.util.List;

public interface IListAdapter<Data> extends ListAdapter {
    
    public List<Data> getData();
    public void setData(List<Data> data);
    public void clearData();
    public int addItem(Data item);
    public Data setItemAt(int index, Data item);
    public Data removeItem(int index);
    public void notifyDataSetChanged();
    public void notifyDataSetInvalidated();
}
