/*
 * Drives the book reader end to end under Robolectric against the stub server. A helper signs a
 * fresh account in and shelves a file, another taps that book's card and captures the intent the
 * shelf starts, and each test builds ReaderActivity from that intent. The tests then poll the view
 * tree through await and label until the expected header text appears. The first test uses a
 * two-chapter text book to check paging, the contents dialog, text size, progress kept across
 * reopenings and the problem report. The second builds a one-chapter EPUB with a PNG and keeps the
 * renderer's image pool busy so the placeholder is drawn before the picture arrives.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /** Signs in to a new, empty shelf at the launcher and adds the file through "Add a book"; returns once its title is on the shelf. */
    static MainActivity shelve(String name, byte[] data, String title) throws Exception {
        // The nanoTime suffix gives each call its own account, so books shelved by other tests
        // never share this shelf.
        MainActivity main = StubServer.signIn("reader-" + System.nanoTime() + "@example.com");
        StubServer.shelve(main, name, data, title);
        return main;
    }

    /** Taps the book's card on the shelf and returns the intent the shelf started. */
    static Intent tap(MainActivity main, String title) {
        // The card is the parent of the title's TextView, and getPositionForView maps it back to
        // its adapter position.
        View card = (View) find(main.getWindow().getDecorView(), TextView.class, title).getParent();
        ShelfGridView grid = find(main.getWindow().getDecorView(), ShelfGridView.class, null);
        int position = grid.getPositionForView(card);
        // The position is passed as both position and id, so the grid's item click listener runs
        // as it would for a real tap.
        grid.performItemClick(card, position, position);
        // getNextStartedActivity consumes the intent, so each tap yields it once.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The text of the first TextView under root that starts with prefix, or null. */
    static String label(View root, String prefix) {
        // The search is depth-first and pre-order: a TextView is tested before its children, and
        // the loop stops at the first non-null match.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return ((TextView) root).getText().toString();
        String found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found = label(((ViewGroup) root).getChildAt(i), prefix);
        return found;
    }

    /** Job 4: open a chapter book from the shelf, turn a page, pick a chapter, enlarge the text, report, and resume. */
    @Test public void readsTurnsKeepsProgressAndReports() throws Exception {
        StringBuilder story = new StringBuilder("Chapter One\n\n");
        // Sixty long paragraphs make chapter one run past a single page, so Next has a second page
        // to turn to.
        for (int i = 0; i < 60; i++) story.append("The lamps along the quay were lit one by one as the tide turned, paragraph ").append(i).append(".\n\n");
        story.append("Chapter Two\n\nMorning came grey over the harbour wall.\n");
        MainActivity main = shelve("Lamps on the Quay.txt", story.toString().getBytes(StandardCharsets.UTF_8), "Lamps on the Quay");
        Intent open = tap(main, "Lamps on the Quay");
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        View reader = controller.get().getWindow().getDecorView();
        // The page total is left out of the prefix because it depends on layout.
        await(() -> label(reader, "Chapter One  ·  1 of 2  ·  page 1 of ") != null);
        find(reader, Button.class, "Next").performClick();
        await(() -> label(reader, "Chapter One  ·  1 of 2  ·  page 2 of ") != null);

        find(reader, Button.class, "Contents").performClick();
        // The Contents button opens an AlertDialog whose list holds one title per chapter, so
        // index 1 is Chapter Two.
        ListView chapters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Chapter Two", chapters.getAdapter().getItem(1));
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        await(() -> label(reader, "Chapter Two  ·  2 of 2") != null);

        TextView page = (TextView) find(reader, NativePagedScrollView.class, null).getChildAt(0);
        float size = page.getTextSize();
        find(reader, Button.class, "A+").performClick();
        // The base size is recovered by dividing by Normal's 1.05 and then scaled by the next
        // step's 1.15, so a size of 21 at Normal gives 21 / 1.05 = 20, then 20 × 1.15 = 23.
        await(() -> Math.abs(page.getTextSize() - size / 1.05f * 1.15f) < 0.01f); // from Normal (1.05) a step of 0.1
        // Running the full teardown lets the reader keep its place at Chapter Two before the same
        // intent is opened again.
        controller.pause().stop().destroy();

        // Reopening resumes at the chapter picked; turning back past its start opens the end of chapter one, and so does the
        // next reopening. The report queues behind the progress save, which leaving the reader at once would drop.
        ActivityController<ReaderActivity> second = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        View again = second.get().getWindow().getDecorView();
        await(() -> label(again, "Chapter Two  ·  2 of 2") != null);
        find(again, Button.class, "Previous").performClick();
        // The backreference requires the page number to equal the page total, which means the last
        // page. String.valueOf turns a missing label into "null", so the match fails instead of
        // throwing.
        await(() -> String.valueOf(label(again, "Chapter One")).matches(".* page (\\d+) of \\1"));
        // The label is captured here so the third opening can be compared against this exact last
        // page.
        String end = label(again, "Chapter One");
        find(again, Button.class, "Report a problem").performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        find(report.getWindow().getDecorView(), EditText.class, null).setText("The last lamp is missing.");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the toast means the report went through before this reader is torn down.
        await(() -> "Report sent to the shelf owner. Thank you.".equals(ShadowToast.getTextOfLatestToast()));
        second.pause().stop().destroy();
        // A third opening must land on the same last page of chapter one, which shows the move
        // made with Previous was kept.
        View third = Robolectric.buildActivity(ReaderActivity.class, open).setup().get().getWindow().getDecorView();
        await(() -> end.equals(label(third, "Chapter One")));
    }

    /** Job 4: a chapter's picture, drawn as a placeholder while it loads, is drawn whole once it has come. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void drawsAPictureWholeAfterItsPlaceholder() throws Exception {
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(epub)) {
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write("<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("OEBPS/book.opf"));
            zip.write("<package><manifest><item id=\"c\" href=\"c.xhtml\"/></manifest><spine><itemref idref=\"c\"/></spine></package>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("OEBPS/c.xhtml"));
            zip.write("<html><body><p>The buoy.</p><img src=\"buoy.png\"/></body></html>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("OEBPS/buoy.png"));
            // The image is a solid red 40 × 60 image, so any pixel of the finished picture reads
            // opaque red.
            BufferedImage red = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
            Graphics paint = red.getGraphics();
            paint.setColor(Color.RED);
            paint.fillRect(0, 0, 40, 60);
            ImageIO.write(red, "png", zip);
        }
        MainActivity main = shelve("Red Buoy.epub", epub.toByteArray(), "Red Buoy");
        // Both picture workers wait until the placeholder has been drawn.
        CountDownLatch hold = new CountDownLatch(1);
        // The static pool is read by reflection. Two tasks blocked on the latch take up its
        // workers, so no picture can load until countDown.
        ExecutorService images = ReflectionHelpers.getStaticField(NativeChapterRenderer.class, "images");
        for (int i = 0; i < 2; i++) images.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        Drawable picture;
        try {
            View reader = Robolectric.buildActivity(ReaderActivity.class, tap(main, "Red Buoy")).setup().get().getWindow().getDecorView();
            // "page 1 of 2" puts the text on the first page and the picture on the second.
            await(() -> label(reader, "Section 1  ·  1 of 1  ·  page 1 of 2") != null);
            find(reader, Button.class, "Next").performClick(); // the placeholder's page
            TextView page = (TextView) find(reader, NativePagedScrollView.class, null).getChildAt(0);
            // The check waits until the page text carries an ImageSpan, which is the picture's
            // placeholder.
            await(() -> page.getText() instanceof Spanned && ((Spanned) page.getText()).getSpans(0, page.length(), ImageSpan.class).length > 0);
            picture = ((Spanned) page.getText()).getSpans(0, page.length(), ImageSpan.class)[0].getDrawable();
            // The placeholder is drawn onto a throwaway bitmap of the picture's size while the
            // workers are still held.
            picture.draw(new Canvas(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)));
        } finally {
            // Releasing the latch in finally frees the pool even if a wait times out, so later
            // work on it is not left blocked.
            hold.countDown();
        }
        // An intrinsic width of 40 matches the PNG's width and shows the decoded picture is now
        // behind the drawable.
        await(() -> picture.getIntrinsicWidth() == 40);
        Bitmap shown = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(shown));
        // The centre pixel at (20, 30) must be opaque red, which shows the picture is drawn whole.
        assertEquals(0xFFFF0000, shown.getPixel(20, 30));
    }
}
