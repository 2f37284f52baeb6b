/*
 * Boots the app through AppDriver and lets its queued work run. It then prints the foreground
 * activity's class, title, visible texts and a view dump. Finally it renders that activity's decor
 * view into a PNG and stops the driver's server.
 */
package com.elvivik.socsav;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app (not a unit test; run with mvn -B -q test -Dtest=LaunchApp): the stand-in backend on
 * localhost:8080, the DEV environment, the launcher activity; prints the screen and saves target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        // Twenty pump rounds with 10 ms sleeps give background answers roughly 200 ms of wall time
        // to arrive and be posted before the screen is read.
        for (int i = 0; i < 20; i++) {
            driver.pump();
            Thread.sleep(10);
        }
        Activity activity = driver.current();
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        System.out.println("Texts: " + AppDriver.texts(root));
        System.out.print(AppDriver.dump(root));
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
        // argument of 100 has no effect on the saved file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png");
        driver.server().stop();
    }
}
