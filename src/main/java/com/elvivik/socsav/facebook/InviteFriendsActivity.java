/*
 * Shows a multi-select Facebook friend picker that lists only friends without the app, narrowed by
 * a case-insensitive name search. The picker fragment is created once and found again by tag after
 * the activity is recreated. The activity then attaches a fresh filter and text watcher each time.
 * Pressing done collects the ids of the selected friends and opens the invite dialog, passing
 * along the analytics hierarchy from the launching Intent.
 */
package com.elvivik.socsav.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.elvivik.socsav.R;
import com.elvivik.socsav.customview.CrosshatchHeaderDrawable;
import com.elvivik.socsav.facebook.dialog.InviteDialogFragment;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InviteFriendsActivity extends FragmentActivity {
    /**
     * Extra that carries a String[] analytics path, set by createIntent.
     */
    public static final String KEY_ANALYTICS_HIERARCHY = "analytics_hierarchy";

    private static final String TAG_FRIEND_PICKER = "friend_picker";

    private FriendPickerFragment friendPickerFragment;
    /**
     * A new filter exists per activity instance, so the search text starts empty again after
     * recreation.
     */
    private NameAndAppInstalledFilter filter = new NameAndAppInstalledFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the search field, the done button and the picker container,
        // since the lookups below assume them.
        setContentView(R.layout.invite_friends_activity);

        // clear the window background; the content view gets its own background below.
        getWindow().setBackgroundDrawable(null);

        // Sets the crosshatch header drawable on the content view, which replaces the cleared
        // window background.
        ViewUtils.setBackground(
                getWindow().getDecorView().findViewById(android.R.id.content),
                new CrosshatchHeaderDrawable(getResources()));

        FragmentManager fm = getSupportFragmentManager();

        // Setup the friend picker by reattaching saved instance or creating a new one.
        friendPickerFragment = (FriendPickerFragment) fm.findFragmentByTag(TAG_FRIEND_PICKER);
        // The fragment manager restores the fragment after a configuration change. Only a first
        // launch builds one, so its arguments and extra fields are set once.
        if (friendPickerFragment == null) {
            friendPickerFragment = new FriendPickerFragment(createDefaultArgs());
            List<String> extraFields = new ArrayList<String>(1);
            extraFields.add("installed");
            // Requests the "installed" field for each friend, which userHasAppInstalled reads to
            // hide existing users.
            friendPickerFragment.setExtraFields(extraFields);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.invite_friends_container, friendPickerFragment, TAG_FRIEND_PICKER);
            ft.commit();
        }

        // Done outside the if block because a restored fragment would still point at the filter of
        // the previous activity instance.
        friendPickerFragment.setFilter(filter);

        // hook up our little filter control hidden in the top bar. we just filter out people that have the app or
        // don't match the filter text.
        EditText searchText = (EditText) findViewById(R.id.txt_friends_filter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence becomes "", which matches every name.
                filter.setNameSearchText(s == null ? "" : s.toString());
                // true forces the picker to reload so the new filter text is applied.
                friendPickerFragment.loadData(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteSelectedFriends();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // false avoids a forced reload each time the activity becomes visible.
        friendPickerFragment.loadData(false);
    }

    private static boolean userHasAppInstalled(GraphUser user) {
        Object installed = user.getProperty("installed");
        // Only a Boolean true counts as installed. A missing property, or a non-Boolean value such
        // as a string, yields false. The instanceof test already excludes null.
        return installed != null && installed instanceof Boolean && (Boolean) installed;
    }

    private static class NameAndAppInstalledFilter implements PickerFragment.GraphObjectFilter<GraphUser> {
        private CharSequence query = "";

        public void setNameSearchText(CharSequence name) {
            // Lowercases with the same default locale that includeItem uses, so matching ignores
            // case.
            query = name.toString().toLowerCase(Locale.getDefault());
        }

        @Override
        public boolean includeItem(GraphUser graphObject) {
            // For example, the query "an" keeps "Anna" if she lacks the app, but drops anyone
            // flagged as installed, whatever the name.
            return !userHasAppInstalled(graphObject)
                    && graphObject.getName()
                    .toLowerCase(Locale.getDefault()).contains(query);
        }
    }

    private void inviteSelectedFriends() {
        List<GraphUser> selection = friendPickerFragment.getSelection();
        // With nothing selected, the activity shows an error toast and closes without inviting
        // anyone.
        if (selection.isEmpty()) {
            // no one was selected: show an error and close.
            ToastUtils.showRecoverableErrorToast(R.string.no_friends_selected_error);
            finish();
        } else {
            // The picker's GraphUser objects are reduced to plain id strings, in selection order,
            // for the invite dialog.
            ArrayList<String> userIdList = new ArrayList<String>(selection.size());
            for (GraphUser graphUser : selection) {
                userIdList.add(graphUser.getId());
            }
            // This is null if the Intent was not built with createIntent.
            String[] hierarchy = getIntent().getStringArrayExtra(KEY_ANALYTICS_HIERARCHY);
            InviteDialogFragment.show(getSupportFragmentManager(), userIdList, hierarchy);
        }
    }

    public static Intent createIntent(Context context, String[] hierarchy) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        intent.putExtra(KEY_ANALYTICS_HIERARCHY, hierarchy);
        return intent;
    }

    private static Bundle createDefaultArgs() {
        Bundle args = new Bundle();
        // Passing a null user id lets the picker use the session's own friends list.
        args.putString("com.facebook.widget.FriendPickerFragment.UserId", null); // don't do anything special
        args.putBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect", true);
        // The title bar is hidden because the layout supplies its own bar with search and done
        // controls.
        args.putBoolean("com.facebook.widget.PickerFragment.ShowTitleBar", false); // use our own custom bar
        args.putBoolean("com.facebook.widget.PickerFragment.ShowPictures", true);
        return args;
    }
}
