/*
 * Runs an author's publishing screen. It fetches the press state and the author record on one
 * background thread, then fills the identity, terms, listing-form and listed-works sections on the
 * main thread. Each action sends one request on that same worker: saving identity, accepting
 * terms, importing a link, cleaning files, creating a listing, or renaming, repricing, relisting,
 * removing or exporting a work. All of them except the PDF export call load() again on success, so
 * the screen is redrawn from fresh server data. build() lays out the static frame once, on the
 * first successful load, and the render methods only refill its boxes. The shared publicOpen flag,
 * set by load(), decides whether anything can be made public.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PressActivity extends Activity {
    /**
     * Theme colours read from Palette in onCreate before any view exists. field(), primary(),
     * secondary() and every render method read them, so they must be set first.
     */
    private int INK;
    private int CARD;
    private int VIOLET;
    private int MUTED;
    private int TEXT;
    /**
     * A single worker thread runs the network calls one at a time, in the order they were queued,
     * and keeps that blocking I/O off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries results from the worker back to the main thread, which is the only thread that may
     * touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private LinearLayout identityBox;
    private LinearLayout termsBox;
    private LinearLayout listingBox;
    private LinearLayout worksBox;
    /**
     * The identity inputs are replaced on every renderIdentity call. saveAuthor reads whichever
     * instances are currently on screen.
     */
    private EditText penNameField;
    private EditText bioField;
    private EditText contactField;
    private EditText websiteField;
    private EditText urlField;
    /**
     * blurbField and priceField stay null until renderListing gets past its gates for the first
     * time. They are replaced on each later listing render.
     */
    private EditText blurbField;
    private EditText priceField;
    /**
     * Terms object from the last /api/author response. It is null when the response lacks it, and
     * renderTerms and renderListing both treat null as "not loaded".
     */
    private JSONObject terms;
    /**
     * Shelf books that can be listed. It starts empty so that chooseManuscript and renderListing
     * work before the first load returns.
     */
    private JSONArray candidates = new JSONArray();
    /**
     * Book picked in chooseManuscript. It survives reloads so its title stays shown, and only a
     * successful createListing clears it.
     */
    private JSONObject selectedBook;
    /**
     * Marked volatile because load() writes it on the worker thread while the render methods and
     * createListing read it on the main thread.
     */
    private volatile boolean publicOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colours are fetched before any view is created, because the views below read them
        // when they are built.
        INK = Palette.ink(this);
        CARD = Palette.card(this);
        VIOLET = Palette.accent(this);
        MUTED = Palette.muted(this);
        TEXT = Palette.text(this);
        // The scroll view holds one vertical column, content, and every section of the screen is
        // added to it.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(INK);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(24));
        // Keep the content clear of the status and navigation bars.
        scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The system bar insets are added on top of the base padding. For example, a 24 px
                // top inset with a 3.0 density gives a top padding of 72 + 24 = 96 px. Returning
                // the insets unchanged lets other views still see them.
                content.setPadding(dp(20), dp(24) + insets.getSystemWindowInsetTop(), dp(20), dp(24) + insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        scroll.addView(content);
        setContentView(scroll);
        // The column stays empty until the background fetch in load() posts its result.
        load();
    }

    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Lays out the fixed headings, explanations and buttons, plus the four empty boxes that the
     * render methods fill. The order of the addView calls sets the order of the sections. It
     * clears content first, which also removes any "Coming Soon" message.
     */
    private void build() {
        content.removeAllViews();
        TextView title = new TextView(this);
        title.setText("Your press");
        title.setTextColor(TEXT);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        content.addView(title, margin(0, dp(4)));

        heading("Publishing as");
        identityBox = new LinearLayout(this);
        identityBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(identityBox);

        heading("Your name in your files");
        fine("Word writes the name on your Microsoft account into every document you save from it — so a file can carry your real name without you ever putting it there. This takes it back out, and puts your pen name on any book that was showing it.");
        Button cleanFiles = primary("Take my real name out of my files");
        cleanFiles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { cleanFiles(); }
        });
        content.addView(cleanFiles, margin(0, dp(8)));

        heading("Publishing terms");
        termsBox = new LinearLayout(this);
        termsBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(termsBox);

        heading("List a manuscript");
        listingBox = new LinearLayout(this);
        listingBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(listingBox);

        heading("Import from a link");
        fine("Already host your books somewhere? Paste a direct link to a book file and it lands on your shelf, ready to list.");
        urlField = field("https://example.com/book.epub", false);
        content.addView(urlField, margin(dp(6), dp(6)));
        Button importBtn = primary("Import that file");
        importBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { importFromUrl(); }
        });
        content.addView(importBtn, margin(0, dp(8)));

        heading("Your listings");
        worksBox = new LinearLayout(this);
        worksBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(worksBox);
    }

    /**
     * Rebuilds the four identity inputs from the author record. A null author or a missing key
     * gives an empty field through v(), so a new author sees only hints.
     */
    private void renderIdentity(JSONObject author) {
        identityBox.removeAllViews();
        // The pen-name warning at the bottom appears whenever the author has no non-empty penName.
        final boolean hasName = author != null && author.optString("penName", "").length() > 0;
        penNameField = field("How readers see you", false);
        penNameField.setText(v(author, "penName"));
        bioField = field("A line or two about you", true);
        bioField.setText(v(author, "bio"));
        contactField = field("Contact for rights and takedowns", false);
        contactField.setText(v(author, "contact"));
        websiteField = field("yoursite.com", false);
        websiteField.setText(v(author, "website"));
        note(identityBox, "Pen name");
        identityBox.addView(penNameField, margin(dp(4), dp(6)));
        note(identityBox, "Short bio");
        identityBox.addView(bioField, margin(dp(4), dp(6)));
        note(identityBox, "Your website — a reader sees this beside your name. Point it at your about page if you have one.");
        identityBox.addView(websiteField, margin(dp(4), dp(6)));
        note(identityBox, "Contact");
        identityBox.addView(contactField, margin(dp(4), dp(6)));
        Button save = primary("Save identity");
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveAuthor(); }
        });
        identityBox.addView(save, margin(dp(2), dp(8)));
        if (!hasName) {
            note(identityBox, "Set a pen name before anything can be published.");
        }
    }

    /**
     * The accept button only appears while the author has not accepted the version currently
     * returned by the server.
     */
    private void renderTerms(JSONObject author) {
        termsBox.removeAllViews();
        if (terms == null) {
            note(termsBox, "Terms could not be loaded.");
            return;
        }
        String version = v(terms, "version");
        // Acceptance is tied to a version. When the server returns a newer terms version, the
        // author's stored termsVersion no longer matches and the button comes back.
        boolean accepted = author != null && version.equals(v(author, "termsVersion"));
        note(termsBox, "Version " + version + " · non-exclusive: you keep your rights and can sell the same book anywhere.");
        if (accepted) {
            note(termsBox, "Accepted.");
            return;
        }
        Button accept = primary("I accept these terms");
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { acceptTerms(); }
        });
        termsBox.addView(accept, margin(dp(6), dp(8)));
    }

    /**
     * Builds the form for listing a new work, but only when the author has a pen name and has
     * accepted the current terms. Both gates are checked again on every reload.
     */
    private void renderListing(JSONObject author) {
        listingBox.removeAllViews();
        if (author == null || v(author, "penName").isEmpty() || terms == null
                || !v(terms, "version").equals(v(author, "termsVersion"))) {
            note(listingBox, "Save a pen name and accept the terms before listing anything.");
            return;
        }
        // The form needs at least one shelf book to pick from. Otherwise only a hint is shown.
        if (candidates.length() == 0) {
            note(listingBox, "No manuscripts on your shelf yet. Import one above, or share a file into the app.");
            return;
        }

        // Carry typed blurb and price over the rebuild.
        String blurb = blurbField == null ? "" : blurbField.getText().toString();
        String price = priceField == null ? "" : priceField.getText().toString();

        TextView chosen = new TextView(this);
        chosen.setText(selectedBook == null ? "Choose a manuscript…"
                : selectedBook.optString("title"));
        chosen.setTextColor(selectedBook == null ? MUTED : TEXT);
        chosen.setTextSize(14);
        listingBox.addView(chosen, margin(dp(4), dp(4)));

        Button choose = secondary("Choose manuscript");
        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { chooseManuscript(); }
        });
        listingBox.addView(choose, margin(dp(2), dp(8)));

        note(listingBox, "Blurb readers will see");
        blurbField = field("What is this book, in a paragraph?", true);
        blurbField.setText(blurb);
        listingBox.addView(blurbField, margin(dp(4), dp(6)));

        note(listingBox, "Price in dollars (0 for free)");
        priceField = field("0.00", false);
        priceField.setText(price);
        priceField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        listingBox.addView(priceField, margin(dp(4), dp(8)));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The press-open state is captured at render time. Publish stays disabled while the press
        // is closed, but saving a draft is always allowed.
        final boolean pressOpen = publicOpen;
        Button publish = primary("Publish it");
        publish.setEnabled(pressOpen);
        publish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { createListing(true); }
        });
        Button draft = secondary("Save as draft");
        draft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { createListing(false); }
        });
        // A width of 0 with weight 1 on each button splits the row into two equal halves, each
        // 46dp tall. The second button gets an 8dp gap on its left.
        LinearLayout.LayoutParams publishParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        publish.setLayoutParams(publishParams);
        LinearLayout.LayoutParams draftParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        draftParams.leftMargin = dp(8);
        draft.setLayoutParams(draftParams);
        buttons.addView(publish);
        buttons.addView(draft);
        listingBox.addView(buttons, margin(dp(4), dp(8)));
    }

    /**
     * Draws one block per work: a title line, a summary line, a row of four actions and a PDF
     * button. Each click handler captures its own work object.
     */
    private void renderWorks(JSONArray works) {
        worksBox.removeAllViews();
        if (works == null || works.length() == 0) {
            note(worksBox, "Nothing listed yet.");
            return;
        }
        for (int i = 0; i < works.length(); i++) {
            final JSONObject work = works.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than drawn as blank rows.
            if (work == null) {
                continue;
            }
            final String status = work.optString("status");
            // The price is stored in cents. 1299 is shown as "$12.99", and 0 is shown as "Free".
            final int cents = work.optInt("priceCents", 0);
            TextView name = new TextView(this);
            name.setText(work.optString("title", "Untitled"));
            name.setTextColor(TEXT);
            name.setTextSize(15);
            worksBox.addView(name, margin(dp(10), dp(2)));
            TextView line = new TextView(this);
            line.setText(v(work, "penName") + " · "
                    + (cents == 0 ? "Free" : "$" + String.format("%.2f", cents / 100.0))
                    + " · " + status);
            line.setTextColor(MUTED);
            line.setTextSize(12);
            worksBox.addView(line);
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            final boolean published = "published".equals(status);
            Button toggle = secondary(published ? "Unlist" : "List it");
            // A published work can always be unlisted, but listing it again needs the press to be
            // open.
            toggle.setEnabled(published || publicOpen);
            toggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sends the opposite status to the one shown: a published work becomes
                    // "unlisted", and any other status becomes "published".
                    setStatus(work.optString("id"), published ? "unlisted" : "published");
                }
            });
            Button rename = secondary("Rename");
            rename.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { askTitle(work.optString("id"), work.optString("title", "")); }
            });
            Button reprice = secondary("Price");
            reprice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { askPrice(work.optString("id"), cents); }
            });
            Button remove = secondary("Remove");
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmRemove(work.optString("id"), work.optString("title", "this work"));
                }
            });
            // Four equal-weight columns 40dp tall, each after the first with a 6dp left gap, so
            // the action buttons share the row width evenly.
            LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(0, dp(40), 1);
            LinearLayout.LayoutParams renameParams = new LinearLayout.LayoutParams(0, dp(40), 1);
            renameParams.leftMargin = dp(6);
            LinearLayout.LayoutParams repriceParams = new LinearLayout.LayoutParams(0, dp(40), 1);
            repriceParams.leftMargin = dp(6);
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(0, dp(40), 1);
            removeParams.leftMargin = dp(6);
            toggle.setLayoutParams(toggleParams);
            rename.setLayoutParams(renameParams);
            reprice.setLayoutParams(repriceParams);
            remove.setLayoutParams(removeParams);
            actions.addView(toggle);
            actions.addView(rename);
            actions.addView(reprice);
            actions.addView(remove);
            worksBox.addView(actions, margin(dp(4), dp(6)));

            Button pdf = secondary("Create PDF");
            pdf.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveWorkPdf(work.optString("id"), work.optString("title", "manuscript"));
                }
            });
            LinearLayout pdfRow = new LinearLayout(this);
            pdfRow.setOrientation(LinearLayout.HORIZONTAL);
            pdfRow.addView(pdf, new LinearLayout.LayoutParams(0, dp(40), 1));
            worksBox.addView(pdfRow, margin(0, dp(2)));
        }
    }

    /**
     * Runs on the worker. It reads /api/press, checks owner status if the press is closed, then
     * reads /api/author and hands the data to the main thread to redraw. Every action method calls
     * this again after success; once the screen is destroyed it does nothing.
     */
    private void load() {
        if (isDestroyed()) return;
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject press = Api.getJson(PressActivity.this, "/api/press");
                    // Set before any rendering is posted, so the render methods that run
                    // afterwards see the new value.
                    publicOpen = press.optBoolean("publishingOpen", false);
                    // Only owners get in before publishing opens.
                    if (!publicOpen
                            && !Api.getJson(PressActivity.this, "/api/owner/status").optBoolean("isOwner", false)) {
                        // The whole column is replaced by a message, so none of the form sections
                        // are visible.
                        ui.post(() -> {
                            content.removeAllViews();
                            TextView t = new TextView(PressActivity.this);
                            t.setText("Coming Soon - the Press and Bookstore will open at a later date.");
                            t.setTextColor(TEXT);
                            t.setTextSize(20);
                            content.addView(t);
                        });
                        return;
                    }
                    final JSONObject data = Api.getJson(PressActivity.this, "/api/author");
                    ui.post(new Runnable() {
                        public void run() {
                            // The frame is built only once, when the first successful load finds
                            // no boxes yet. Later loads just refill the boxes.
                            if (identityBox == null) {
                                build();
                            }
                            terms = data.optJSONObject("terms");
                            // A missing candidates array becomes an empty one, so later length
                            // checks never hit null.
                            candidates = data.optJSONArray("candidates") == null
                                    ? new JSONArray() : data.optJSONArray("candidates");
                            JSONObject author = data.optJSONObject("author");
                            // terms and candidates are assigned before these calls because
                            // renderTerms and renderListing read both fields.
                            renderIdentity(author);
                            renderTerms(author);
                            renderListing(author);
                            renderWorks(data.optJSONArray("works"));
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast("Could not open the press: " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void cleanFiles() {
        toast("Checking your files…");
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // Sends an empty JSON body and reads back four counts: scanned, cleaned,
                    // renamed and failed.
                    JSONObject result = Api.postJson(PressActivity.this, "/api/books/clean-files", new JSONObject());
                    final int scanned = result.optInt("scanned");
                    final int cleaned = result.optInt("cleaned");
                    final int renamed = result.optInt("renamed");
                    final int failed = result.optInt("failed");
                    ui.post(new Runnable() {
                        public void run() {
                            // For example, a response of scanned 5, cleaned 3, renamed 1, failed 1
                            // reads "3 cleaned, 1 put under your pen name, 1 could not be opened
                            // (of 5)". The failure part is left out when failed is 0.
                            toast(scanned == 0 ? "No Word documents on your shelf yet"
                                    : cleaned + " cleaned, " + renamed + " put under your pen name"
                                    + (failed > 0 ? ", " + failed + " could not be opened" : "")
                                    + " (of " + scanned + ")");
                            // Reloads so that books now carrying the pen name show up with updated
                            // data.
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void saveAuthor() {
        // The fields are read on the main thread, and each value is trimmed, so a pen name made
        // only of spaces is sent as empty.
        final String penName = penNameField.getText().toString().trim(), bio = bioField.getText().toString().trim(),
                contact = contactField.getText().toString().trim(), website = websiteField == null ? "" : websiteField.getText().toString().trim();
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("penName", penName);
                    body.put("bio", bio);
                    body.put("contact", contact);
                    body.put("website", website);
                    Api.put(PressActivity.this, "/api/author", body);
                    ui.post(new Runnable() {
                        public void run() {
                            toast("Pen name saved");
                            // Reloads so the pen-name gate in renderIdentity and renderListing is
                            // checked again against the saved record.
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void acceptTerms() {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // Sends the version currently held in terms. renderTerms later compares this
                    // same value with the author's termsVersion.
                    body.put("version", v(terms, "version"));
                    Api.postJson(PressActivity.this, "/api/author/terms", body);
                    ui.post(new Runnable() {
                        public void run() {
                            toast("Terms accepted");
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void importFromUrl() {
        // The link is read on the main thread before the work is handed off. An empty link stops
        // here with no request.
        final String url = urlField.getText().toString().trim();
        if (url.isEmpty()) {
            toast("Paste a link first");
            return;
        }
        toast("Fetching that file…");
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("url", url);
                    JSONObject result = Api.postJson(PressActivity.this, "/api/books/from-url", body);
                    JSONObject book = result.optJSONObject("book");
                    // Falls back to "the book" when the response has no book object or no title.
                    final String title = book != null ? book.optString("title", "the book") : "the book";
                    ui.post(new Runnable() {
                        public void run() {
                            toast("Added " + title + " to your shelf");
                            // The field is cleared only on success, so a link that failed stays in
                            // place to be corrected.
                            urlField.setText("");
                            // Reloads so the imported book appears among the candidates for
                            // listing.
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Request code that onActivityResult uses to tell the save-location result apart from any
     * other result.
     */
    private static final int SAVE_PDF = 4021;
    /**
     * Remembers which work to export while the system file picker is open. It is set before the
     * picker launches.
     */
    private String pdfWorkId;

    private void saveWorkPdf(String workId, String title) {
        pdfWorkId = workId;
        // Slug the title into a file name.
        String base = title == null ? "" : title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        // A title with no ASCII letters or digits slugs to an empty string, so it is named
        // "manuscript" instead.
        if (base.isEmpty()) {
            base = "manuscript";
        }
        // Asks the system to create a new PDF document at a place the user chooses. The resulting
        // URI comes back in onActivityResult under SAVE_PDF.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, base + ".pdf");
        try {
            startActivityForResult(intent, SAVE_PDF);
        } catch (Exception noApp) {
            toast("This device has no place to save a file");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker, a result without a URI, and any case
        // where no export was started.
        if (requestCode != SAVE_PDF || resultCode != RESULT_OK || data == null
                || data.getData() == null || pdfWorkId == null) {
            return;
        }
        final Uri target = data.getData();
        // The display name is looked up before the download starts, so both the error message and
        // the success toast can use it.
        final String name = Api.displayName(this, target);
        toast("Typesetting your book…");
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // openOutputStream may return null, which is turned into an exception so the
                    // user sees a message.
                    OutputStream out = getContentResolver().openOutputStream(target);
                    if (out == null) {
                        throw new IllegalStateException("Could not write to " + name);
                    }
                    // Api.download writes the server's PDF into the chosen document, and the count
                    // it returns is reported in the toast.
                    long bytes = Api.download(PressActivity.this,
                            "/api/works/" + pdfWorkId + "/pdf", out, null);
                    // The count is divided by 2^20. For example, 3,145,728 is shown as "3.0 MB".
                    final String size = String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
                    ui.post(new Runnable() {
                        public void run() {
                            toast("Saved " + name + " — " + size);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void chooseManuscript() {
        // Builds one label per candidate, such as "Night Tales (EPUB)". A non-object entry is
        // shown as "Untitled".
        final String[] titles = new String[candidates.length()];
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject book = candidates.optJSONObject(i);
            titles[i] = book == null ? "Untitled" : book.optString("title", "Untitled")
                    + " (" + book.optString("format", "").toUpperCase() + ")";
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("Manuscript")
                .setItems(titles, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The dialog index matches the position in candidates. The reload redraws
                        // the chosen label while keeping the typed blurb and price.
                        selectedBook = candidates.optJSONObject(which);
                        load();
                    }
                })
                .show();
    }

    private void createListing(final boolean publish) {
        // Repeats the disabled state of the Publish button, so a publish request is never sent
        // while the press is closed.
        if (publish && !publicOpen) {
            return;
        }
        if (selectedBook == null) {
            toast("Choose a manuscript first");
            return;
        }
        // All inputs are read on the main thread before the request is handed to the worker.
        final String bookId = selectedBook.optString("id");
        final String blurb = blurbField.getText().toString().trim();
        final String priceText = priceField.getText().toString().trim();
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("bookId", bookId);
                    body.put("blurb", blurb);
                    // Dollars become cents with rounding: "12.5" gives 1250 and an empty field
                    // gives 0. Text that is not a number throws here, and the catch below shows
                    // the parser's message.
                    body.put("priceCents", Math.round(Double.parseDouble(priceText.isEmpty() ? "0" : priceText) * 100));
                    body.put("publish", publish);
                    Api.postJson(PressActivity.this, "/api/works", body);
                    ui.post(new Runnable() {
                        public void run() {
                            toast(publish ? "Listed in the press" : "Saved as a draft");
                            // The selection is cleared only after a successful request, so a
                            // failed attempt keeps the chosen book.
                            selectedBook = null;
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a PATCH containing only the new status, then reloads the works list.
     */
    private void setStatus(final String workId, final String status) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("status", status);
                    Api.patch(PressActivity.this, "/api/works/" + workId, body);
                    ui.post(new Runnable() {
                        public void run() {
                            load();
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        public void run() {
                            toast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void askTitle(final String workId, String current) {
        // The current title is set as the input's hint, not its text, so the box starts empty and
        // shows the old title greyed out.
        final EditText input = field(current, false);
        new android.app.AlertDialog.Builder(this)
                .setTitle("Title readers see")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        final String title = input.getText().toString().trim();
                        // A blank title is rejected locally and no request is sent.
                        if (title.isEmpty()) {
                            toast("A listing needs a title");
                            return;
                        }
                        worker.execute(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject body = new JSONObject();
                                    body.put("title", title);
                                    Api.patch(PressActivity.this, "/api/works/" + workId, body);
                                    ui.post(new Runnable() {
                                        public void run() {
                                            load();
                                        }
                                    });
                                } catch (final Exception e) {
                                    ui.post(new Runnable() {
                                        public void run() {
                                            toast(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .show();
    }

    private void askPrice(final String workId, int cents) {
        // The current price becomes the hint, not the text. For example, 499 cents shows "4.99".
        final EditText input = field(String.format("%.2f", cents / 100.0), false);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new android.app.AlertDialog.Builder(this)
                .setTitle("Price in dollars")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        try {
                            // Input like "7.5" becomes 750 cents. Empty or non-numeric input
                            // throws, and the outer catch turns that into the toast below.
                            final int newCents = (int) Math.round(
                                    Double.parseDouble(input.getText().toString().trim()) * 100);
                            worker.execute(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject body = new JSONObject();
                                        body.put("priceCents", newCents);
                                        Api.patch(PressActivity.this, "/api/works/" + workId, body);
                                        ui.post(new Runnable() {
                                            public void run() {
                                                load();
                                            }
                                        });
                                    } catch (final Exception e) {
                                        ui.post(new Runnable() {
                                            public void run() {
                                                toast(e.getMessage());
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            toast("That price does not look right");
                        }
                    }
                })
                .show();
    }

    private void confirmRemove(final String workId, String title) {
        // The DELETE request is only sent after the user confirms in the dialog.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Remove from the press?")
                .setMessage("\"" + title + "\" stops being listed. Your shelf copy stays.")
                .setNegativeButton("Keep it", null)
                .setPositiveButton("Remove", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        worker.execute(new Runnable() {
                            public void run() {
                                try {
                                    Api.delete(PressActivity.this, "/api/works/" + workId);
                                    ui.post(new Runnable() {
                                        public void run() {
                                            load();
                                        }
                                    });
                                } catch (final Exception e) {
                                    ui.post(new Runnable() {
                                        public void run() {
                                            toast(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Creates a text input styled as a rounded card with a thin outline. The first argument
     * becomes the hint, not the initial text.
     */
    private EditText field(String hint, boolean multiline) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextColor(TEXT);
        edit.setHintTextColor(MUTED);
        edit.setTextSize(14);
        // Multi-line fields get at least two visible lines and accept line breaks.
        if (multiline) {
            edit.setMinLines(2);
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        GradientDrawable box = new GradientDrawable();
        box.setColor(CARD);
        box.setCornerRadius(dp(12));
        box.setStroke(dp(1), Palette.stroke(this));
        edit.setBackground(box);
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        return edit;
    }

    private Button primary(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Palette.onAccent(this));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(VIOLET);
        // A corner radius far larger than the button's size gives the shape fully rounded,
        // pill-like ends.
        fill.setCornerRadius(dp(999));
        button.setBackground(fill);
        return button;
    }

    /**
     * Same pill shape as primary(), but filled with the card colour, with plain text colour and
     * smaller 12sp text.
     */
    private Button secondary(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(TEXT);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(CARD);
        fill.setCornerRadius(dp(999));
        button.setBackground(fill);
        return button;
    }

    /**
     * Adds straight to content, so it only makes sense while build() is laying out the frame.
     */
    private void heading(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(TEXT);
        view.setTextSize(16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(view, margin(dp(16), dp(6)));
    }

    private void addLineTo(LinearLayout target, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(TEXT);
        view.setTextSize(14);
        target.addView(view);
    }

    /** Reads a string field, treating a missing value or a literal "null" as empty. */
    private static String v(JSONObject object, String key) {
        // A null object is treated like a missing key.
        if (object == null) {
            return "";
        }
        String value = object.optString(key, "");
        return "null".equals(value) ? "" : value;
    }

    /**
     * Adds small muted text to any given box. fine() below does the same but always adds to
     * content.
     */
    private void note(LinearLayout target, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(MUTED);
        view.setTextSize(12);
        view.setPadding(0, dp(2), 0, dp(2));
        target.addView(view);
    }

    private void fine(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(MUTED);
        view.setTextSize(12);
        view.setPadding(0, dp(2), 0, dp(2));
        content.addView(view);
    }

    /**
     * Posting to the main-thread handler lets this be called from the worker thread as well as
     * from the main thread.
     */
    private void toast(final String message) {
        ui.post(new Runnable() {
            public void run() {
                Toast.makeText(PressActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The params span the full width, wrap their height, and set only the given top and bottom
     * margins.
     */
    private LinearLayout.LayoutParams margin(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Converts density-independent pixels to device pixels. For example, at a density of 2.75,
     * dp(20) is 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
