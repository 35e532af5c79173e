package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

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
}
