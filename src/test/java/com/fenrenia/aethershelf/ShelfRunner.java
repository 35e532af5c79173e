package com.fenrenia.aethershelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app runner of the README: plays the host, starts the app at its launcher against the
 * stand-in server that is already running, signs in with -Dcode and writes the shelf to
 * target/shelf.png. Not one of the tests (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfRunner {
    @Test public void run() throws Exception {
        StubServer.allowPatch();
        MainActivity activity = StubServer.signInWith(System.getProperty("code", ""));
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); } // covers arrive
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/shelf.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
