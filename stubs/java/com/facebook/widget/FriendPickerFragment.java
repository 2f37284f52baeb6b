// Stand-in for com.facebook.widget.FriendPickerFragment of the Facebook Android SDK 3.x (no registry serves that
// SDK). It lists the Facebook friends that the stand-in Session keeps for its signed-in user; while no one is
// signed in with Facebook the list is empty.
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.Session;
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

    /** The friends the user ticked; never null. */
    public List<GraphUser> getSelection() {
        return new ArrayList<GraphUser>(selection.values());
    }

    @Override
    List<GraphUser> loadItems(Set<String> fields) {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened() ? session.getFriends() : new ArrayList<GraphUser>();
    }
}
