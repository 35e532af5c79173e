package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private MainActivity main;

    /** Signs a fresh account in at the launcher. */
    private String signIn(String name) throws Exception {
        String account = name + System.nanoTime() + "@example.com";
        main = StubServer.signIn(account);
        return account;
    }
    /** Opens Settings from the shelf's button and waits for the account section. */
    private ActivityController<SettingsActivity> settings() throws Exception {
        button(main, "Settings").performClick();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        await(() -> button(c.get(), "Check again") != null && button(c.get(), "Connect Google Play Books") != null); // both loads rebuild the screen
        return c;
    }
    private JSONObject shelve(String name, String text) throws Exception {
        File file = new File(StubServer.DATA, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Api.upload(main, Uri.fromFile(file)).getJSONObject("book");
    }
    static Button button(Activity a, String text) { return find(a.getWindow().getDecorView(), Button.class, text); }
    static TextView line(Activity a, String text) { return find(a.getWindow().getDecorView(), TextView.class, text); }
    static AlertDialog dialog() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 1: sign out revokes the token on the server and returns to a signed-out launcher. */
    @Test public void signsOut() throws Exception {
        signIn("leaving");
        SettingsActivity s = settings().get();
        String token = Api.token(s);
        button(s, "Sign out of this device").performClick();
        await(() -> shadowOf(s).peekNextStartedActivity() != null);
        MainActivity back = Robolectric.buildActivity(MainActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertTrue(s.isFinishing());
        assertNotNull(button(back, "Sign in"));
        Api.saveToken(s, token, null);
        try { Api.getJson(s, "/api/books"); fail("token still accepted"); } catch (Api.ApiException e) { assertEquals(401, e.status); }
        // A stored token that does not decrypt (here one altered byte) reads as signed out.
        SharedPreferences prefs = s.getSharedPreferences("aether", 0);
        String sealed = prefs.getString("token", null);
        prefs.edit().putString("token", sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21)).commit();
        assertFalse(Api.signedIn(s));
    }

    /** Job 8: appearance, text size and page width are kept, and the rebuilt screen applies them. */
    @Test public void keepsAppearanceTextSizeAndWidth() throws Exception {
        signIn("looks");
        ActivityController<SettingsActivity> c = settings();
        assertEquals(Palette.onAccent(c.get()), button(c.get(), "Normal").getCurrentTextColor()); // lit on a first visit
        for (String choice : new String[]{"Dark", "Large", "Wide column"}) {
            button(c.get(), choice).performClick();
            ShadowLooper.idleMainLooper(); // the recreate() the tap asked for
        }
        SettingsActivity s = c.get();
        for (String choice : new String[]{"Dark", "Large", "Wide column"}) assertEquals(0xFF0B1320, button(s, choice).getCurrentTextColor());
        assertEquals(0xFF121417, ((ColorDrawable) find(s.getWindow().getDecorView(), ScrollView.class, null).getBackground()).getColor());
    }

    /** Job 9: the summary counts the shelf, and export writes the whole library as a zip where the picker points. */
    @Test public void exportsTheLibrary() throws Exception {
        signIn("export");
        shelve("Harbour Lights.txt", "Harbour Lights\n\nThe lamps came on.\n");
        SettingsActivity s = settings().get();
        await(() -> line(s, "1 book · 1 with a file · about 0.0 MB") != null);
        button(s, "Export my whole library").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        File zip = new File(StubServer.DATA, "export.zip");
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> line(s, "Saved — export.zip, 0.0 MB") != null);
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("library.json"));
            assertTrue(z.stream().anyMatch(e -> e.getName().endsWith(" - Harbour Lights.txt")));
        }
    }

    /** Job 10: a PDF shelved without a cover gets one made from its file; an MP3 without a picture is skipped. */
    @Test public void recoversMissingCovers() throws Exception {
        signIn("covers");
        File pdf = new File(StubServer.DATA, "Lighthouse.pdf");
        try (PDDocument d = new PDDocument()) { d.addPage(new PDPage()); d.save(pdf); }
        // A provider that gives a stream but no file descriptor: no cover can be made on upload.
        Uri uri = Uri.parse("content://streams/Lighthouse.pdf");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(pdf));
        Api.upload(main, uri);
        File mp3 = new File(StubServer.DATA, "Foghorn.mp3");
        Files.write(mp3.toPath(), new byte[417]);
        Api.upload(main, Uri.fromFile(mp3));
        SettingsActivity s = settings().get();
        button(s, "Recover missing covers").performClick();
        CoverRecoveryActivity r = Robolectric.buildActivity(CoverRecoveryActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        await(() -> line(r, "1 recovered, 0 failed, 1 skipped.") != null);
        assertNotNull(line(r, "Lighthouse: recovered"));
    }

    /** Job 11: tidy previews, then applies; a book left without an author gets one from the shelf. */
    @Test public void tidiesTitlesAndSetsAnAuthor() throws Exception {
        signIn("tidy");
        shelve("Ann Leckie - Ancillary Justice (Imperial Radch #1).txt", "Chapter one.\n");
        shelve("Quiet Harbour.txt", "The boats came in.\n");
        SettingsActivity s = settings().get();
        button(s, "Tidy titles and authors").performClick();
        AlertDialog preview = dialog();
        assertEquals("• Ancillary Justice (Imperial Radch #1)\n   → Ancillary Justice · Ann Leckie · Imperial Radch #1", shadowOf(preview).getMessage().toString());
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "1 title tidied. 1 still have no author: long-press a book, then Author.".equals(ShadowToast.getTextOfLatestToast()));

        button(main, "Refresh").performClick();
        await(() -> line(main, "Ancillary Justice") != null);
        AdapterView<?> grid = find(main.getWindow().getDecorView(), AdapterView.class, null);
        assertEquals("Quiet Harbour", ((JSONObject) grid.getItemAtPosition(0)).optString("title")); // newest first
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog author = dialog();
        ((EditText) shadowOf(author).getView()).setText("Mara Quill");
        author.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> line(main, "Mara Quill") != null);
    }

    /** Job 12: my reports and the owner's replies, with no dialog once the screen is left; the free library opens in a browser. */
    @Test public void showsMyReportsAndOpensTheFreeLibrary() throws Exception {
        signIn("reports");
        String id = shelve("Harbour Lights.txt", "The lamps came on.\n").optString("id");
        Api.postJson(main, "/api/support", new JSONObject().put("message", "Page 3 is blank").put("bookId", id)); // as the reader sends it
        ActivityController<SettingsActivity> left = settings();
        button(left.get(), "My reports and replies").performClick();
        left.pause().stop().destroy(); // left before the answer comes
        ((ExecutorService) ReflectionHelpers.getField(left.get(), "worker")).submit(() -> {}).get();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SettingsActivity s = settings().get();
        button(s, "My reports and replies").performClick();
        assertEquals("Harbour Lights · open\nPage 3 is blank", shadowOf(dialog()).getMessage().toString());
        button(s, "Open the free library").performClick();
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://reading-room.example", view.getDataString());
    }

    /** Job 13: the claim code makes this account the owner, and Check again shows it. */
    @Test public void claimsOwnerAccess() throws Exception {
        StubServer.owner("owner@example.com", false); // the claim is open while nobody is owner
        String account = signIn("claim");
        try {
            SettingsActivity s = settings().get();
            assertNotNull(line(s, "Reader account"));
            find(s.getWindow().getDecorView(), EditText.class, null).setText(StubServer.ownerClaimCode());
            button(s, "Claim owner access").performClick();
            await(() -> line(s, "Owner of this deployment") != null);
            button(s, "Check again").performClick();
            await(() -> button(s, "Owner settings") != null);
        } finally {
            StubServer.owner(account, false); // the other tests claim as owner@example.com
        }
    }

    /** Job 14: Google Play Books: status, connect through the browser, sync, disconnect. */
    @Test public void connectsSyncsAndDisconnectsGoogle() throws Exception {
        signIn("google");
        ActivityController<SettingsActivity> c = settings();
        SettingsActivity s = c.get();
        await(() -> button(s, "Connect Google Play Books") != null);
        button(s, "Connect Google Play Books").performClick();
        await(() -> shadowOf(s).peekNextStartedActivity() != null);
        try (InputStream page = new URL(shadowOf(s).getNextStartedActivity().getDataString()).openStream()) { page.readAllBytes(); } // the browser
        c.pause().resume();
        await(() -> button(s, "Sync Google Play Books now") != null);
        button(s, "Sync Google Play Books now").performClick();
        await(() -> "Google sync: 3 new, 0 already on your shelf.".equals(ShadowToast.getTextOfLatestToast()));
        button(s, "Disconnect Google").performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> button(s, "Connect Google Play Books") != null);
    }
}
