package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Signed out, the launcher asks for a code and refuses an empty one without a request. */
    @Test public void startsSignedOutAndRefusesAnEmptyCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), Button.class, "Sign in").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, "Enter the sign-in code first."));
        assertEquals(false, Api.signedIn(activity));
    }

    /** Jobs 1 and 2: sign in with a code, add a book, and see it on the shelf from the server. */
    @Test public void signsInAddsABookAndShowsTheShelf() throws Exception {
        String code = StubServer.code("shelf@example.com");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        find(root, EditText.class, null).setText(code);
        find(root, Button.class, "Sign in").performClick();
        await(() -> find(activity.getWindow().getDecorView(), Button.class, "Add a book") != null);

        File book = new File(StubServer.DATA, "The Quiet Harbour.txt");
        Files.write(book.toPath(), "The Quiet Harbour\n\nThe boats came in at dusk.\n".getBytes(StandardCharsets.UTF_8));
        find(activity.getWindow().getDecorView(), Button.class, "Add a book").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(book)));
        await(() -> find(activity.getWindow().getDecorView(), TextView.class, "The Quiet Harbour") != null);
        assertEquals(true, Api.signedIn(activity));
    }
}
