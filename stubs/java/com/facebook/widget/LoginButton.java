// Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3.x (no registry serves that SDK).
// A click opens the session (the stand-in sign-in, see com.facebook.Session) with the read permissions set here.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private String applicationId;
    private List<String> readPermissions = new ArrayList<String>();
    private Session session;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /** The stand-in login has no login activity, so there is no activity result to route to the fragment. */
    public void setFragment(Fragment fragment) {
    }

    private void logIn() {
        Session current = session != null ? session : Session.getActiveSession();
        if (current == null) {
            current = new Session(getContext(), applicationId);
        }
        // An open session is left as it is, where the SDK's button offers to log out.
        if (current.isOpened()) {
            Log.i("LoginButton", "Already signed in to Facebook");
        } else {
            current.openForRead(readPermissions);
        }
    }
}
