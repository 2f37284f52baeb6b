/*
 * Turns a JSON array of search suggestions into a list of strings and carries that list through a
 * Parcel. Entries are read one at a time, and unreadable ones are skipped. After JSON construction
 * the list is never null.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchSuggestionResults implements Parcelable {
	
	public ArrayList<String> suggestions = null;
  	
  	//****************************************JSON Parsing****************************************
	
	public interface Json {
		String ACCOMPLISHMENTS = "suggestions";
	}
	
	//****************************************Constructors****************************************
	
	public SearchSuggestionResults(JSONArray jsonArray, JSONValidator jsonValidator) {
		suggestions = new ArrayList<String>();		
		// A null array returns early with the empty list, so callers can iterate without a null
		// check.
		if (jsonArray == null) return;
		
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// Each entry is read inside its own try. A JSONException on one index prints its stack
			// trace and skips only that entry, so the remaining entries still load into a shorter
			// list.
			try {
				String s = jsonArray.getString(i);
				if (s != null) suggestions.add(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//****************************************Parcelable****************************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(suggestions);
	}
	
	public static final Creator<SearchSuggestionResults> CREATOR = new Creator<SearchSuggestionResults>() {
		@Override
		public SearchSuggestionResults createFromParcel(Parcel source) {
			return new SearchSuggestionResults(source);
		}

		@Override
		public SearchSuggestionResults[] newArray(int size) {
			return new SearchSuggestionResults[size];
		}
	};
	
	private SearchSuggestionResults(Parcel source) {
		suggestions = source.createStringArrayList();
	}
}
