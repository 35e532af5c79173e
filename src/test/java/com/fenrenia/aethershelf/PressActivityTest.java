/*
 * Exercises the author's Press screen and a public author page against the test server, with a
 * local HttpServer serving the files to import by link. Each test first calls openPress, which
 * signs in as the owner and opens publishing with checkout closed. The local signIn signs out
 * whoever is in before signing the next account in. The helpers wait until a labelled view exists
 * before acting on it, and field finds an input by its exact hint.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PressActivityTest {
    /** The stand-in server keeps its data between runs: accounts and pen names are new each run. */
    private final String run = Long.toString(System.nanoTime(), 36);

    /** Job 17: pen name and terms, shelve from a link, list, rename, price, unlist/list, PDF, clean files, remove. */
    @Test public void authorListsAndManagesAWorkInThePress() throws Exception {
        // A minimal DOCX is built in memory: a document part plus core properties that carry an
        // author name in dc:creator, for the name-cleaning step to find.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(docx)) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write("<w:document xmlns:w=\"w\"/>".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("docProps/core.xml"));
            z.write("<cp:coreProperties xmlns:cp=\"cp\" xmlns:dc=\"dc\"><dc:creator>Jo Real</dc:creator></cp:coreProperties>".getBytes(StandardCharsets.UTF_8));
        }
        // Map.of has no fixed iteration order, so the two imports may run in either order; each
        // waits for its own toast.
        Map<String, byte[]> files = Map.of("/Night_Tide.txt", "Night Tide\n\nThe tide came in at night.\n".getBytes(StandardCharsets.UTF_8),
            "/draft.docx", docx.toByteArray());
        // Port 0 asks the system for a free port, which is read back when the import links are
        // built.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", x -> { byte[] b = files.get(x.getRequestURI().getPath()); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        host.start();
        try {
            // openPress signs in as the owner, so it must run before the author signs in.
            openPress();
            MainActivity shelf = signIn("author-" + run + "@example.com");
            click(shelf, "Press");
            Activity press = Robolectric.buildActivity(PressActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            String pen = "Ada " + run;
            await(() -> field(press, "How readers see you") != null);
            field(press, "How readers see you").setText(pen);
            click(press, "Save identity");
            click(press, "I accept these terms");
            shows(press, "Accepted.");
            for (String path : files.keySet()) {
                // The link field is found by its example-URL hint.
                field(press, "https://example.com/book.epub").setText("http://127.0.0.1:" + host.getAddress().getPort() + path);
                click(press, "Import that file");
                await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Added "));
                // Resetting the toasts keeps the next import's wait from seeing this import's
                // "Added" message.
                ShadowToast.reset();
            }
            shows(press, "Choose manuscript");
            click(press, "Choose manuscript");
            // The first item in the chooser is expected to be the Night Tide text, which the next
            // check confirms.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shows(press, "Night Tide");
            // The price field is found by its "0.00" hint; 4.99 then shows as $4.99.
            field(press, "0.00").setText("4.99");
            click(press, "Publish it");
            shows(press, pen + " · $4.99 · published");

            click(press, "Rename");
            answer("Night Tide Rising");
            shows(press, "Night Tide Rising");
            click(press, "Price");
            // A price typed as 2.5 must be shown with two decimals as $2.50.
            answer("2.5");
            shows(press, pen + " · $2.50 · published");
            click(press, "Unlist");
            shows(press, pen + " · $2.50 · unlisted");
            click(press, "List it");
            shows(press, pen + " · $2.50 · published");

            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Uri target = Uri.parse("content://documents/night-tide-rising.pdf");
            // Registering the stream makes anything the activity writes to this content Uri land
            // in the pdf buffer.
            shadowOf(press.getContentResolver()).registerOutputStream(target, pdf);
            click(press, "Create PDF");
            // The suggested file name comes from the renamed title: "Night Tide Rising" becomes
            // "night-tide-rising.pdf".
            Intent save = shadowOf(press).getNextStartedActivityForResult().intent;
            assertEquals("night-tide-rising.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
            // This feeds the save picker's result back as if the user had chosen the target Uri.
            shadowOf(press).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved night-tide-rising.pdf"));
            // ISO-8859-1 maps each byte to one character, so the first four bytes can be compared
            // with the PDF signature.
            assertEquals("%PDF", new String(pdf.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));

            click(press, "Take my real name out of my files");
            // The whole toast is matched exactly, so both counts and the total are checked.
            await(() -> "1 cleaned, 1 put under your pen name (of 1)".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

            click(press, "Remove");
            // The removal is confirmed in its dialog; afterwards the list must be empty.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shows(press, "Nothing listed yet.");
        } finally { host.stop(0); }
    }

    /** Job 18: a reader opens an author's page from the author's shelf work and cannot buy it unpaid. */
    @Test public void authorsPageShowsTheWorkAndCheckoutTakesNoPayment() throws Exception {
        openPress();
        MainActivity shelf = signIn("writer-" + run + "@example.com");
        File book = new File(StubServer.DATA, "Salt Road " + run + ".txt");
        Files.write(book.toPath(), "Salt Road\n\nIt began at sea.\n".getBytes(StandardCharsets.UTF_8));
        Api.put(shelf, "/api/author", new JSONObject().put("penName", "Bea " + run).put("bio", "Writes of the sea."));
        // The terms version is read from the server rather than written into the test.
        Api.postJson(shelf, "/api/author/terms", new JSONObject().put("version", Api.getJson(shelf, "/api/author").getJSONObject("terms").getString("version")));
        String id = Api.upload(shelf, Uri.fromFile(book)).getJSONObject("book").getString("id");
        // A price of 499 cents is what appears as $4.99 on the author page.
        Api.postJson(shelf, "/api/works", new JSONObject().put("bookId", id).put("priceCents", 499).put("publish", true));
        click(shelf, "Refresh");
        GridView grid = find(shelf.getWindow().getDecorView(), GridView.class, null);
        // The test waits for exactly one card before long-pressing it: the work just uploaded.
        await(() -> grid.getChildCount() == 1);
        // The listener is called directly, as a long press would, and item 1 of the menu that
        // appears starts the author page.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent page = shadowOf(shelf).getNextStartedActivity();

        // While the author is signed in the page says it is their own; the same intent is then
        // built again for a reader.
        Activity author = Robolectric.buildActivity(AuthorActivity.class, page).setup().get();
        shows(author, "This is your author page");
        MainActivity reader = signIn("reader-" + run + "@example.com");
        author = Robolectric.buildActivity(AuthorActivity.class, page).setup().get();
        shows(author, "Bea " + run);
        shows(author, "Writes of the sea.");
        shows(author, "$4.99");
        click(author, "Buy");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("nothing was charged and nothing was added to your shelf."));
        // The reader's shelf must stay empty after the failed purchase.
        assertEquals(0, Api.getJson(reader, "/api/books").getJSONArray("books").length());
    }

    /** The owner opens publishing to everyone, as the owner console does, claiming owner access first if needed. */
    private static void openPress() throws Exception {
        MainActivity owner = signIn("owner@example.com");
        // Nothing is changed when publishing is already open.
        if (Api.getJson(owner, "/api/press").optBoolean("publishingOpen")) return;
        // Owner access is claimed only when this account does not hold it yet.
        if (!Api.getJson(owner, "/api/owner/status").optBoolean("isOwner"))
            Api.postJson(owner, "/api/owner/claim", new JSONObject().put("code", StubServer.ownerClaimCode()));
        // The current revision is read and sent back with the change.
        long revision = Api.getJson(owner, "/api/owner/press-release").getLong("revision");
        Api.postJson(owner, "/api/owner/press-release", new JSONObject().put("revision", revision).put("publishingOpen", true).put("checkoutOpen", false).put("confirm", true));
    }

    /** Signs out whoever is in, then signs the account in at the launcher; returns the shelf. */
    private static MainActivity signIn(String account) throws Exception {
        // Revoking through the application context ends any session, whichever screen signed it
        // in.
        Api.revoke(RuntimeEnvironment.getApplication());
        return StubServer.signIn(account);
    }

    private static void click(Activity a, String label) throws InterruptedException {
        // Waiting for the label first avoids clicking before the screen has loaded.
        shows(a, label);
        find(a.getWindow().getDecorView(), Button.class, label).performClick();
    }

    private static void shows(Activity a, String text) throws InterruptedException {
        await(() -> find(a.getWindow().getDecorView(), TextView.class, text) != null);
    }

    /** Types the answer into the latest dialog's field and confirms it. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText field(Activity a, String hint) { return field(a.getWindow().getDecorView(), hint); }
    private static EditText field(View v, String hint) {
        // String.valueOf turns a missing hint into "null", so an input without a hint never causes
        // an exception here.
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        // The search is depth-first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }
}
