/*
 * Builds a two-page PDF in memory with PDFBox, adds it to the shelf through the ReaderActivityTest
 * helpers, and then drives PdfReaderActivity through reflowed text, a page turn, the page image,
 * and reopening. The reader is first reached from the intent that tapping the shelf card produces.
 * The second PdfReaderActivity is created only after the first is destroyed and the shelf
 * refreshed, so any saved position must outlive the first activity.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.ReaderActivityTest.label;
import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {
    /** Two pages, each with a paragraph broken over two lines; the second has a second paragraph after a blank line. */
    private static byte[] pdf() throws Exception {
        // try-with-resources closes both the document and the stream, even if saving fails.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.getDocumentInformation().setTitle("Harbour Notes");
            // Each inner array is one page. The first page's two lines should join into one
            // paragraph, and the empty string on page 2 leaves a blank line that starts a separate
            // paragraph for "Gulls walked the mud."
            for (String[] lines : new String[][]{{"The tide was out", "and the boats lay on their sides."}, {"By noon the water", "had come back in.", "", "Gulls walked the mud."}}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    // With a leading of 18 points, each newLine moves down 18 points from the
                    // start at x 72, y 700, counted from the page's lower left corner.
                    text.setLeading(18);
                    text.newLineAtOffset(72, 700);
                    // newLine also runs after the empty string, which is what makes the blank gap.
                    for (String line : lines) { text.showText(line); text.newLine(); }
                    text.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Jobs 5 and 3 (PDF): the added PDF gets a cover on the shelf; it opens as reflowed text, turns, shows the page image, and reopens where it was left. */
    @Test public void addsWithCoverReadsAndResumes() throws Exception {
        MainActivity main = ReaderActivityTest.shelve("Harbour Notes.pdf", pdf(), "Harbour Notes");
        View shelf = main.getWindow().getDecorView();
        ImageView cover = AudioPlayerTest.cover(main, "Harbour Notes");
        // The cover is drawn asynchronously, so the test waits for a drawable rather than checking
        // at once.
        await(() -> cover.getDrawable() != null);
        Intent open = ReaderActivityTest.tap(main, "Harbour Notes");
        // Tapping a PDF card must route to the PDF reader and not to another reader.
        assertEquals(PdfReaderActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, open).setup();
        View reader = controller.get().getWindow().getDecorView();
        await(() -> find(reader, TextView.class, "The tide was out and the boats lay on their sides.") != null);
        assertNotNull(label(reader, "Page 1 of 2  ·  Text 20 · Screen 1/1"));
        find(reader, Button.class, "Next").performClick();
        // The trailing "\n" shows that the two broken lines joined into one paragraph and that the
        // blank line began a new one.
        await(() -> String.valueOf(label(reader, "By noon")).startsWith("By noon the water had come back in.\n")); // a paragraph of its own

        // In original layout the status line changes to "Swipe" and zoom becomes available.
        find(reader, Button.class, "Original layout").performClick();
        await(() -> label(reader, "Page 2 of 2  ·  Swipe") != null);
        assertTrue(find(reader, Button.class, "Zoom +").isEnabled());
        // The activity is destroyed so the next reader opens with nothing in memory.
        controller.pause().stop().destroy();

        find(shelf, Button.class, "Refresh").performClick();
        await(() -> find(shelf, TextView.class, "1 books") != null);
        // Reopening from a fresh tap on the same card must land on page 2, where the first reader
        // was left.
        View again = Robolectric.buildActivity(PdfReaderActivity.class, ReaderActivityTest.tap(main, "Harbour Notes")).setup().get().getWindow().getDecorView();
        await(() -> label(again, "Page 2 of 2  ·  Text") != null);
    }
}
