package com.norrito.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the host and the social replacement
 * running; prints the texts on screen and leaves a picture in target/start.png. Not a test: run it
 * with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        try (Stubs stubs = new Stubs()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.idle();
            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            for (String text : Screen.texts(activity)) System.out.println(text);
            System.out.println("picture: " + file.getAbsolutePath());
        }
    }
}
