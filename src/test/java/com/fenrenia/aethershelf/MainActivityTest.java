package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    @Test public void signsInAddsABookAndShowsTheShelf() throws Exception {
        MainActivity activity = StubServer.signIn("shelf@example.com");
        StubServer.shelve(activity, "The Quiet Harbour.txt", "The Quiet Harbour\n\nThe boats came in at dusk.\n".getBytes(StandardCharsets.UTF_8), "The Quiet Harbour");
        assertEquals(true, Api.signedIn(activity));
        // A title of one line leaves its card as tall as the two-line title's.
        StubServer.shelve(activity, "Tide.txt", "Tide\n\nLit.\n".getBytes(StandardCharsets.UTF_8), "Tide");
        ShadowLooper.idleMainLooper();
        ShelfGridView grid = find(activity.getWindow().getDecorView(), ShelfGridView.class, null);
        assertEquals(grid.getChildAt(0).getHeight(), grid.getChildAt(1).getHeight());
    }
}
