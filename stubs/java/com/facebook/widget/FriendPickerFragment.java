// Stand-in for com.facebook.widget.FriendPickerFragment of the Facebook Android SDK 3.x (no registry serves that
// SDK). There is no Facebook friend list behind the stand-in: the list of friends is always empty.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

    public FriendPickerFragment() {
    }

    public FriendPickerFragment(Bundle args) {
        setArguments(args);
    }

    /** The friends the user picked; never null, and empty as there are no friends to pick. */
    public List<GraphUser> getSelection() {
        return new ArrayList<GraphUser>();
    }

    @Override
    List<GraphUser> loadItems(Set<String> fields) {
        return new ArrayList<GraphUser>();
    }
}
