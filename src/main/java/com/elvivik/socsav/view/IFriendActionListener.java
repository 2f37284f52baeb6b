/*
 * Callback fired when a user picks a friend.
 */
package com.elvivik.socsav.view;

import com.elvivik.socsav.model.Friend;

public interface IFriendActionListener {
    void onFriendSelected(Friend friend);
}
