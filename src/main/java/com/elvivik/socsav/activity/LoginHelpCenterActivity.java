/*
 * Shows the login help layout with the window background removed, and reports it to analytics
 * between onResume and onPause; createIntent builds the plain launch intent for it.
 */
package com.elvivik.socsav.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;

public class LoginHelpCenterActivity extends FragmentActivity {

	private SiteCatalyst siteCat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_help_center);
		getWindow().setBackgroundDrawable(null);

        // The analytics instance is fetched once and reused by onResume and onPause.
        if(siteCat == null){
            siteCat = SiteCatalyst.getInstance();
        }
	}

	public static Intent createIntent(Context context) {
        Intent i = new Intent(context, LoginHelpCenterActivity.class);
        return i;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        if(siteCat != null){
            siteCat.startActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(siteCat != null){
            siteCat.stopActivity();
        }
    }
}
