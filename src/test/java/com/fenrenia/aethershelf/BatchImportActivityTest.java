/*
 * Serves one plain-text book from a local HttpServer and writes a list file with two entries. The
 * first entry gives a title, an author and that server's link, separated by " | ", and the second
 * has no link. The test hands the file to the batch screen through a faked picker result, then
 * checks the summary, the error for the linkless line, and that the book is on the shelf after a
 * refresh. The server is stopped in finally even when an assertion fails.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatchImportActivityTest {
    /** Job 7: a list loaded from a text file is shelved; the server fetches each link, a line without one is reported. */
    @Test public void shelvesTheLinksOfAListFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/harbour.txt", exchange -> {
            byte[] book = "The lamps were lit at six.\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The declared length equals the body's, so the reply is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, book.length);
            exchange.getResponseBody().write(book);
            exchange.close();
        });
        site.start();
        try {
            MainActivity shelf = StubServer.signIn("batch" + System.nanoTime() + "@example.com");
            find(shelf.getWindow().getDecorView(), Button.class, "Batch import").performClick();
            BatchImportActivity batch = Robolectric.buildActivity(BatchImportActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            View root = batch.getWindow().getDecorView();

            File list = new File(StubServer.DATA, "catalogue.txt");
            // CRLF endings and a blank line sit between the two entries. The summary later counts
            // only one unreadable line, so the blank line is not reported.
            Files.write(list.toPath(), ("Harbour Lights | Jane Quill | http://127.0.0.1:" + site.getAddress().getPort()
                + "/harbour.txt\r\n\r\nnot a link\r\n").getBytes(StandardCharsets.UTF_8));
            find(root, Button.class, "Load a list from a file").performClick();
            Intent pick = shadowOf(batch).getNextStartedActivityForResult().intent;
            // Hands the batch screen the list's file URI as if the picker had returned it.
            shadowOf(batch).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(list)));
            find(root, Button.class, "Shelve these books").performClick();
            // The summary appears only after the imports finish, so it is polled for.
            await(() -> find(root, TextView.class, "Done — 1 on the shelf, 0 already there, 0 filled in, 1 could not be read.") != null);
            assertNotNull(find(root, TextView.class, "• not a link — No http:// or https:// link on this line"));

            find(root, Button.class, "Back to the shelf").performClick();
            assertTrue(batch.isFinishing());
            // The shelf was loaded at sign-in, before the import, so it is refreshed to show the
            // new book.
            find(shelf.getWindow().getDecorView(), Button.class, "Refresh").performClick();
            await(() -> find(shelf.getWindow().getDecorView(), TextView.class, "Jane Quill") != null);
            assertNotNull(find(shelf.getWindow().getDecorView(), TextView.class, "Harbour Lights"));
        } finally {
            site.stop(0);
        }
    }
}
