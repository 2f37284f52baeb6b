package com.elvivik.socsav;

import android.app.Activity;

import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A1 and A3: a fresh start shows the intro and "Get started"; a TGT sign-in opens the home screen. */
    @Test
    public void freshStartShowsIntroThenTgtSignInOpensHome() throws Exception {
        AppDriver driver = new AppDriver();
        Activity login = driver.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppDriver.texts(login.getWindow().getDecorView()).contains("Get started"));
        login.finish();
        driver.pump();

        NewMainActivity home = driver.signIn("test@example.com", "password1");
        assertTrue(home.findViewById(R.id.barcode_image) != null);
    }
}
