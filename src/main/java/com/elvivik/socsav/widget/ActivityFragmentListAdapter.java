/*
 * Adapter that backs a list of NewNewsItem entries with ActivityFragmentListTile views, rebinding
 * a recycled tile when one is passed in. When the row three from the end is built, it calls the
 * AdapterLazyLoadListener so more items can be fetched. addData replaces the whole list rather
 * than appending, so the caller must pass the combined list and trigger notification itself.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvivik.socsav.model.NewNewsItem;

import java.util.List;

public class ActivityFragmentListAdapter extends BaseAdapter {
	
	private List<NewNewsItem> activities;
	private Context context;
	private AdapterLazyLoadListener listener; 

	public ActivityFragmentListAdapter(Context _context, List<NewNewsItem> _activities, AdapterLazyLoadListener _listener) {
		context = _context;
		activities = _activities;
		listener = _listener;
	}

	@Override
	public int getCount() {
		return (activities != null) ? activities.size() : 0;
	}

	public void addData(List<NewNewsItem> newsItem) {
		activities = newsItem;
	}
	
	@Override
	public NewNewsItem getItem(int position) {
		return (activities != null && activities.get(position) != null) ? activities.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	  // request more data shortly before the end of the list is reached
	  if(position == (activities.size() - 3) && listener != null) { 
	    // With 20 items this fires when row 17 is built. It fires again each time that row is
	    // rebound, for example when scrolling back.
	    listener.OnLazyLoad();
	  }
	  
	  ActivityFragmentListTile tile;
	  // A recycled tile is rebound through setNewsItem instead of inflating a new one.
	  if(convertView != null && convertView instanceof ActivityFragmentListTile) {
	    tile = (ActivityFragmentListTile) convertView;
	    tile.setNewsItem(this.getItem(position));
	  }
	  else {
		tile = new ActivityFragmentListTile(context, this.getItem(position));
	  }
	  
	  return tile;

	}
	
	public interface AdapterLazyLoadListener {
	  public void OnLazyLoad();
	}
	
}
