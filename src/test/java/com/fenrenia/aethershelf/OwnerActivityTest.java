/*
 * Drives the owner console end to end under Robolectric, mixing direct Api calls for setup with
 * clicks on the real buttons of MainActivity, SettingsActivity and OwnerActivity. Views are found
 * by their label through StubServer.find, and every wait goes through StubServer.await. The reload
 * helper keeps the "Owner dashboard" TextView from before an action and waits for a different
 * instance to appear, so each step that rebuilds the dashboard is wrapped in it. Dialogs are
 * answered by answer, which idles the main looper before and after pressing the positive button.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static com.fenrenia.aethershelf.StubServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OwnerActivityTest {
    /**
     * Job 19: a reader reports a problem; the owner claims the deployment in Settings, opens the
     * Press, replies to the report, pages through accounts, gives the reader a work, grants and
     * revokes their owner access and closes the Press; the reader then has the work and the reply.
     */
    @Test public void ownerRunsTheDeploymentFromTheConsole() throws Exception {
        // Base-36 milliseconds make the accounts and the book title unique to this run, and the
        // reply carries the stamp so the reader's ownerNote can only match this run.
        String stamp = Long.toString(System.currentTimeMillis(), 36), reply = "Fixed, download it again " + stamp;
        MainActivity main = signIn(stamp + "-reader@example.com");
        String readerId = Api.user(main).getString("sub");
        // The report id is kept so the owner's audit line for this report can be checked later.
        long report = Api.postJson(main, "/api/support", new JSONObject().put("message", "Page 3 is blank")).getJSONObject("report").getLong("id");
        // Signing the reader out lets the next signIn land as the owner.
        Api.revoke(main);
        // All twenty accounts share the stamp, so with the reader a search for it matches 21
        // accounts.
        for (int i = 0; i < 20; i++) StubServer.code(stamp + "-" + i + "@example.com"); // 21 matches: two pages

        MainActivity owned = signIn("owner@example.com");
        // The book is written into the server's data folder and uploaded as the owner, so it can
        // later be published and given to the reader.
        File book = new File(StubServer.DATA, "Harbour Log " + stamp + ".txt");
        Files.write(book.toPath(), "The tide turned.\n".getBytes(StandardCharsets.UTF_8));
        String bookId = Api.upload(owned, Uri.fromFile(book)).getJSONObject("book").getString("id");
        click(owned, "Settings");
        SettingsActivity settings = next(owned, SettingsActivity.class);
        // Clicking before both buttons exist could hit a view that the later load throws away.
        await(() -> find(root(settings), Button.class, "Check again") != null && find(root(settings), Button.class, "Connect Google Play Books") != null); // both loads rebuild the screen
        if (find(root(settings), Button.class, "Claim owner access") != null) { // not yet claimed in this data folder
            find(root(settings), EditText.class, null).setText(StubServer.ownerClaimCode());
            click(settings, "Claim owner access");
        }
        click(settings, "Owner settings");
        OwnerActivity owner = next(settings, OwnerActivity.class);
        // With an empty action this only waits for the first dashboard: before is null when
        // nothing is drawn yet, so any dashboard counts.
        reload(owner, () -> {});

        // answer(null) confirms the dialog without typing anything.
        reload(owner, () -> { click(owner, "Open Press only"); answer(null); });
        assertShows(owner, "Publishing: Open | Checkout: Closed");
        // The pen name, accepted terms and a published work are all needed before the work can be
        // offered as a gift to the reader.
        Api.put(owner, "/api/author", new JSONObject().put("penName", "Harbour Press"));
        Api.postJson(owner, "/api/author/terms", new JSONObject().put("version", "1"));
        Api.postJson(owner, "/api/works", new JSONObject().put("bookId", bookId).put("publish", true));

        reload(owner, () -> { click(owner, "Reply to reader"); answer(reply); }); // newest report first
        // This text is kept so the check after the grant can show that granting owner access
        // leaves the import count unchanged.
        String importEvents = ReaderActivityTest.label(root(owner), "Import events: ");
        assertShows(owner, "owner@example.com | report " + report); // in the dashboard's audit

        // The search text is the stamp, so only this run's 21 accounts match.
        find(root(owner), EditText.class, null).setText(stamp);
        click(owner, "Search / list accounts");
        click(owner, "More accounts");
        // The button vanishes once the second page has loaded and there is no third.
        await(() -> find(root(owner), Button.class, "More accounts") == null);
        assertShows(owner, stamp + "-reader | Reader / author\n" + readerId + "\n0 shelf entries | 0 entitlements | 1 open reports");
        // Each of the 21 accounts adds a row and a button to the same parent, so 21 × 2 = 42
        // children.
        assertEquals(42, ((ViewGroup) find(root(owner), Button.class, "Find reader details").getParent()).getChildCount()); // a row and a button each
        click(owner, "Find reader details");
        // The Give button is named after the work's title, and its dialog takes the reason that
        // answer types next.
        click(owner, "Give \"Harbour Log " + stamp + "\"");
        answer("Lost in a refund");
        await(() -> find(root(owner), TextView.class, "Added: Harbour Log " + stamp + ". It will appear in their shelf.") != null);
        // Loading the details again is what refreshes the entitlement count after the gift.
        click(owner, "Find reader details");
        await(() -> find(root(owner), TextView.class, "Entitlements shown: 1") != null);
        assertNull(find(root(owner), TextView.class, "Recent imports")); // a gift is not an import

        // The grant takes two dialogs: the first takes the reader's id, the second confirms.
        reload(owner, () -> { click(owner, "Grant owner access"); answer(readerId); answer(null); });
        assertShows(owner, importEvents);
        reload(owner, () -> { click(owner, "Revoke owner access"); answer(null); });
        assertNull(find(root(owner), Button.class, "Revoke owner access"));
        reload(owner, () -> { click(owner, "Close Press"); answer(null); });
        assertShows(owner, "Publishing: Coming Soon | Checkout: Closed");

        // Signing the owner out and the reader back in shows that the gift reached the reader's
        // shelf and the reply reached their report.
        Api.revoke(owner);
        MainActivity reader = signIn(stamp + "-reader@example.com");
        await(() -> find(root(reader), TextView.class, "Harbour Log " + stamp) != null);
        assertEquals(reply, Api.getJson(reader, "/api/support/mine").getJSONArray("reports").getJSONObject(0).getString("ownerNote"));
    }

    /** A reader is refused the console and cannot grant themselves owner access. */
    @Test public void readerIsRefused() throws Exception {
        MainActivity main = signIn("not-an-owner@example.com");
        // OwnerActivity is built with no intent while a reader is signed in, so the refusal comes
        // from the reader's own rights.
        OwnerActivity owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
        await(() -> find(root(owner), TextView.class, "This needs owner rights. Owner access required") != null);
        try {
            // fail runs only if postJson returns; the expected path is an ApiException with status
            // 403.
            Api.postJson(main, "/api/owner/grant", new JSONObject().put("userId", Api.user(main).getString("sub")));
            fail("granted");
        } catch (Api.ApiException e) { assertEquals(403, e.status); }
    }

    /**
     * Every lookup searches the whole window from its decor view.
     */
    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The activity is built from the intent that the previous screen last started, so any
        // extras it passed are kept.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void click(Activity a, String label) {
        // InterruptedException is rethrown as an AssertionError, so click can be called inside the
        // Runnables passed to reload.
        try { await(() -> find(root(a), Button.class, label) != null); } catch (InterruptedException e) { throw new AssertionError(e); }
        find(root(a), Button.class, label).performClick();
    }

    /** Fills the latest dialog's field, when given text, and presses its positive button. */
    private static void answer(String text) {
        // Idling first lets the dialog shown by the preceding click appear; idling again
        // afterwards runs the work that the positive button posts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the action, then waits until the console has drawn its dashboard anew. */
    private static void reload(OwnerActivity owner, Runnable action) throws InterruptedException {
        // before may be null when no dashboard has been drawn yet.
        TextView before = find(root(owner), TextView.class, "Owner dashboard");
        action.run();
        // The instances are compared by identity: the label text never changes, so only a new
        // TextView shows that the dashboard was rebuilt.
        await(() -> { TextView now = find(root(owner), TextView.class, "Owner dashboard"); return now != null && now != before; });
    }

    private static void assertShows(Activity a, String text) {
        // The expected text is used as the failure message, so a failed check names the missing
        // label.
        assertTrue(text, find(root(a), TextView.class, text) != null);
    }
}
