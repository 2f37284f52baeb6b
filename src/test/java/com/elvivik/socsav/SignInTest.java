package com.elvivik.socsav;

import android.app.Activity;

import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The launcher starts against the server and shows the intro; "Get started" shows the sign-in panel. */
    @Test
    public void launcherShowsIntroThenSignInPanel() throws Exception {
        AppDriver driver = new AppDriver();
        Activity login = driver.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppDriver.texts(login.getWindow().getDecorView()).contains("Get started"));
        assertFalse(login.findViewById(R.id.target_login_btn).isShown());

        login.findViewById(R.id.get_started).performClick();
        driver.waitUntil("sign-in buttons", () -> login.findViewById(R.id.target_login_btn).isShown());
    }

    /** A3: a TGT sign-in with e-mail and password opens the home screen with the barcode. */
    @Test
    public void tgtSignInOpensHome() throws Exception {
        NewMainActivity home = new AppDriver().signIn("test@example.com", "password1");
        assertTrue(home.findViewById(R.id.barcode_image) != null);
    }
}
