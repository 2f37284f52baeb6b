// Part of the stand-in for Google Play services (no registry serves it): the sign-in screen a ConnectionResult
// resolves to, in place of Google's account chooser. It is built in code (no layout resource): the user types
// the account's e-mail address and signs in; the account is then kept on the device as the default account,
// so that GoogleApiClient.connect() succeeds until Plus.AccountApi.clearDefaultAccount clears it.
// Needs an <activity android:name="com.google.android.gms.common.api.SignInActivity"/> in the manifest.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {

    private static final String PREFS_NAME = "com.google.android.gms.standin";
    private static final String KEY_ACCOUNT = "defaultAccount";

    /** The preferences where the stand-in keeps its account, tokens and advertising id. */
    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The account the user signed in with, or null when nobody is signed in. */
    public static String getAccountName(Context context) {
        return preferences(context).getString(KEY_ACCOUNT, null);
    }

    public static void clearAccountName(Context context) {
        preferences(context).edit().remove(KEY_ACCOUNT).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Sign in with your Google account");
        layout.addView(title);

        final EditText email = new EditText(this);
        email.setHint("E-mail address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine();
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = email.getText().toString().trim();
                // Any text with an @ is accepted and no password is checked; Google's account
                // chooser only offers accounts that exist on the device.
                if (TextUtils.isEmpty(account) || !account.contains("@")) {
                    email.setError("Enter the account's e-mail address");
                    return;
                }
                preferences(SignInActivity.this).edit().putString(KEY_ACCOUNT, account).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signIn);

        setContentView(layout);
    }
}
