/*
 * Drives one Robolectric session from launch to screenshot. The launcher activity is resolved from
 * the manifest and opened. When the email property is set, the session logs in and idles instead.
 * Whatever activity is then current has its texts printed and its window drawn into a PNG with
 * native graphics.
 */
package com.renribex.droid.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the manifest's launcher activity against the stand-in
 * server, prints the texts on screen and writes target/screen.png. With -Demail and -Dpassword
 * it logs in first and shows the main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in API server on http://127.0.0.1:" + server.port());
        Context context = RuntimeEnvironment.getApplication();
        // Resolving through the package manager follows whichever activity the manifest marks as
        // launcher, so the command needs no activity name.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        String email = System.getProperty("email");
        if (email != null) {
            screen = login(email, System.getProperty("password", ""));
            // The three-second wall-clock wait gives the main screen's server replies time to
            // arrive before the texts are read.
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > end);
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
