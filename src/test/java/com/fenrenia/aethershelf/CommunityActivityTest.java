/*
 * Drives the community lending flow against StubServer with two fixed accounts. lend signs in the
 * lender, shelves a generated three-chapter EPUB with a cover, saves an author profile and lists
 * the book, then returns the community screen. Each test then signs in the borrower and opens
 * CommunityReaderActivity from the intent that the borrow started. Small helpers find buttons by
 * label, confirm the latest AlertDialog, and poll with await until a screen's request or a saved
 * place has landed.
 */
package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static com.fenrenia.aethershelf.StubServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    /**
     * The accounts are fixed, so each test appends System.currentTimeMillis to its title to tell
     * its listing apart from those of earlier runs.
     */
    private static final String LENDER = "lender@example.com", BORROWER = "borrower@example.com", PEN = "Mara Quay";

    /**
     * Job 15: browse authors, an author's profile, borrow, read to the end of section 1 and tap Next twice at once (section 2 only),
     * leave at page 2 of section 2 and reopen there, go back to section 1's last page, see "% read" in My Loans, return.
     */
    @Test public void borrowsReadsAndReturnsABook() throws Exception {
        String title = "Harbour Lights " + System.currentTimeMillis();
        Api.revoke(lend(title));
        CommunityActivity c = community(signIn(BORROWER));
        click(root(c), PEN);
        seen(c, "Tales of the sea");
        click(card(c, title), "Book details");
        ImageView cover = find(card(c, title), ImageView.class, null); // the EPUB's own cover
        await(() -> cover.getDrawable() != null);
        // Worked out before borrowing: a loan taken today in UTC is expected to expire 14 days
        // later, which is checked on the loan's card further down.
        String due = "Expires " + LocalDate.now(ZoneOffset.UTC).plusDays(14);
        click(root(c), "Borrow");
        idle(c);
        Intent loan = shadowOf(c).getNextStartedActivity();
        Activity reader = Robolectric.buildActivity(CommunityReaderActivity.class, loan).setup().get();
        await(() -> ReaderActivityTest.label(root(reader), "Section 1 of 3 \u00b7 page ") != null);
        while (!ReaderActivityTest.label(root(reader), "Section 1").matches(".* page (\\d+) of \\1")) click(root(reader), "Next");
        // Two Next taps in a row from the last page must land on section 2, page 1, and not skip
        // past it.
        click(root(reader), "Next");
        click(root(reader), "Next");
        await(() -> ReaderActivityTest.label(root(reader), "Section 2 of 3 \u00b7 page 1 of ") != null);
        click(root(reader), "Next");
        String page2 = ReaderActivityTest.label(root(reader), "Section 2 of 3 \u00b7 page 2 of ");
        // The reader saves its place on its own thread: My Loans is reloaded until it shows.
        long read = Math.round((1 + 1.0 / (Integer.parseInt(page2.replaceAll(".* of ", "")) - 1)) / 3 * 100);
        // click returns true once the button has run, so each failed poll taps My Loans again and
        // keeps waiting until the percentage shows.
        await(() -> find(root(c), TextView.class, "active | " + read + "% read") != null || !click(root(c), "My Loans"));
        Activity again = Robolectric.buildActivity(CommunityReaderActivity.class, loan).setup().get();
        // The reopened loan must start on the page saved above.
        seen(again, page2);
        click(root(again), "Previous");
        click(root(again), "Previous");
        await(() -> String.valueOf(ReaderActivityTest.label(root(again), "Section 1 of 3")).matches(".* page (\\d+) of \\1"));
        // Back on section 1's last page, one of three sections is complete, which rounds to 33%.
        await(() -> find(root(c), TextView.class, "active | 33% read") != null || !click(root(c), "My Loans"));
        ArrayList<View> expiry = new ArrayList<>();
        card(c, title).findViewsWithText(expiry, due, View.FIND_VIEWS_WITH_TEXT);
        // The expiry date must show exactly once on the card.
        assertEquals(due, 1, expiry.size());
        click(card(c, title), "Return");
        confirm();
        idle(c);
        // The returned loan keeps its last reading progress on the card.
        assertNotNull(find(card(c, title), TextView.class, "returned | 33% read"));
        assertNotNull(find(card(c, title), Button.class, "Borrow again"));
    }

    /** Job 16: list, remove, edit and relist; an owner's revoke then ends the borrower's loan. */
    @Test public void listsRemovesRelistsAndRevokes() throws Exception {
        String title = "Salt Road " + System.currentTimeMillis();
        CommunityActivity c = lend(title);
        // Removing the listing asks for confirmation before the card changes to "removed".
        click(card(c, title), "Remove listing");
        confirm();
        idle(c);
        assertNotNull(find(card(c, title), TextView.class, "removed"));
        click(card(c, title), "Edit / relist");
        listingForm("Salt and lamplight");
        idle(c);
        assertNotNull(find(card(c, title), TextView.class, "listed"));
        Api.revoke(c);

        CommunityActivity b = community(signIn(BORROWER));
        click(card(b, title), "Book details");
        seen(b, "Salt and lamplight");
        click(root(b), "Borrow");
        idle(b);
        Intent loan = shadowOf(b).getNextStartedActivity();
        // The loan intent is kept so that the borrower's reader can be reopened after the
        // takedown.
        Api.revoke(b);

        // The lender is made an owner only for the takedown, and the flag is reset in finally even
        // when a step fails.
        StubServer.owner(LENDER, true);
        try {
            CommunityActivity o = community(signIn(LENDER));
            click(card(o, title), "Book details");
            click(root(o), "Safety / copyright takedown");
            ShadowLooper.idleMainLooper();
            // The reason typed here is the one the borrower's reader must show at the end of the
            // test.
            find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, null).setText("Copyright claim");
            confirm();
            idle(o);
            Api.revoke(o);
        } finally {
            StubServer.owner(LENDER, false);
        }
        signIn(BORROWER);
        seen(Robolectric.buildActivity(CommunityReaderActivity.class, loan).setup().get(), "This loan was revoked: Copyright claim");
    }

    /**
     * The lender shelves an EPUB of three chapters (the first two of several pages) whose OPF names a picture as its cover, sees
     * that cover on the shelf, saves a profile and lists the book; returns the author tab.
     */
    private static CommunityActivity lend(String title) throws Exception {
        MainActivity main = signIn(LENDER);
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(epub)) {
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write("<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>".getBytes(StandardCharsets.UTF_8));
            // Thirty paragraphs make chapters one and two run to several pages, while chapter
            // three holds one short paragraph.
            String tide = String.join("", Collections.nCopies(30, "<p>The boats came in at dusk as the lamps were lit along the quay.</p>")), items = "", spine = "";
            String[] chapters = {"<h1>Chapter One</h1>" + tide, "<h1>Chapter Two</h1>" + tide, "<h1>Chapter Three</h1><p>Morning.</p>"};
            for (int i = 0; i < chapters.length; i++) {
                items += "<item id=\"c" + i + "\" href=\"c" + i + ".xhtml\"/>";
                spine += "<itemref idref=\"c" + i + "\"/>";
                zip.putNextEntry(new ZipEntry("OEBPS/c" + i + ".xhtml"));
                zip.write(("<html><body>" + chapters[i] + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("OEBPS/book.opf"));
            // The manifest item with properties="cover-image" names art.png, which the shelf card
            // must then show as the cover.
            zip.write(("<package><manifest><item id=\"art\" href=\"art.png\" properties=\"cover-image\"/>" + items + "</manifest><spine>" + spine + "</spine></package>")
                .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("OEBPS/art.png"));
            // ImageIO writes the 40x60 PNG straight into the open zip entry.
            ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        StubServer.shelve(main, title + ".epub", epub.toByteArray(), title);
        ImageView cover = AudioPlayerTest.cover(main, title);
        await(() -> cover.getDrawable() != null);
        CommunityActivity c = community(main);
        click(root(c), "List a book");
        idle(c);
        // The profile's fields are taken by position in the parent of the "Author profile" label.
        // Child 1 gets the pen name, and child 2 gets the text later looked for on the author's
        // profile.
        ViewGroup profile = (ViewGroup) find(root(c), TextView.class, "Author profile").getParent();
        ((EditText) profile.getChildAt(1)).setText(PEN);
        ((EditText) profile.getChildAt(2)).setText("Tales of the sea");
        click(profile, "Save profile");
        idle(c);
        click(root(c), "List an owned book");
        ShadowLooper.idleMainLooper();
        CharSequence[] books = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // The owned-book picker lists entries that begin with the title and " - ", and every
        // matching item is clicked.
        for (int i = 0; i < books.length; i++) if (books[i].toString().startsWith(title + " - ")) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        // The first listing is sent with an empty description.
        listingForm("");
        idle(c);
        assertNotNull(find(card(c, title), TextView.class, "listed"));
        return c;
    }

    private static void listingForm(String description) {
        ShadowLooper.idleMainLooper();
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(form, EditText.class, null).setText(description);
        find(form, CheckBox.class, "I hold the rights to lend this edition.").setChecked(true);
        confirm();
    }

    /**
     * Opens the activity that the Community button started and waits for its first load.
     */
    private static CommunityActivity community(MainActivity main) throws InterruptedException {
        click(root(main), "Community");
        CommunityActivity c = Robolectric.buildActivity(CommunityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(c);
        return c;
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * The assertion message is the label, so a missing button fails with its name. The
     * performClick result feeds the polls above.
     */
    private static boolean click(View root, String label) {
        Button button = find(root, Button.class, label);
        assertNotNull(label, button);
        return button.performClick();
    }

    private static void confirm() {
        // Lets the dialog appear before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void seen(Activity a, String text) throws InterruptedException {
        await(() -> find(root(a), TextView.class, text) != null);
    }

    /** Waits for the screen's request to finish. */
    private static void idle(Activity a) throws InterruptedException { await(() -> find(root(a), TextView.class, "Loading Community...") == null); }

    /** The card that shows this title. */
    private static View card(Activity a, String title) throws InterruptedException {
        // Waits for the title first, then takes its TextView's parent as the whole card.
        seen(a, title);
        return (View) find(root(a), TextView.class, title).getParent();
    }
}
