/*
 * Builds a community lending screen entirely in code, with three tabs: browse books and authors,
 * the user's loans, and an author area for a profile and listings. refresh() reads the current tab
 * and search text, loads a JSON model in the background, then hands it to renderBrowse,
 * renderLoans or renderAuthor, which rebuild the results column. Requests go through run(), which
 * uses one background thread, posts results to the main thread, and uses the generation counter to
 * drop late results. The busy flag blocks clicks while a request is pending. Borrowing or reading
 * a loan opens CommunityReaderActivity with the loan id and title.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityActivity extends Activity {

    /**
     * Background step that produces a JSON result; any exception it throws is shown as the status
     * text instead of rendering.
     */
    interface Work {
        JSONObject run() throws Exception;
    }

    /**
     * Main-thread step that draws a Work result; an exception thrown here is also shown in the
     * status line.
     */
    interface Render {
        void run(JSONObject result) throws Exception;
    }

    /**
     * Prefix for every community endpoint; the owner-status and owned-books calls go through Api
     * with their own paths instead.
     */
    private static final String ROOT = "/api/community";

    /**
     * A single thread runs requests and cover downloads one at a time, in the order they are
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    private LinearLayout results;
    private EditText query;

    /**
     * Set by run() and cleared when that request's result or error is applied; the tab buttons,
     * Search and every addButton button ignore clicks while it is true.
     */
    private boolean busy;
    /**
     * Each run() and onDestroy increments this. A posted result is applied only if it still
     * matches the value its request captured. For example, if request A got 5 and onResume's
     * refresh then got 6, A's late result sees 5 != 6 and is dropped.
     */
    private int generation;
    /**
     * Updated only when the Browse tab renders. If the owner-status call fails, the key is absent
     * and optBoolean yields false, which hides the takedown button in showBook.
     */
    private boolean owner;
    /**
     * Holds "browse", "loans" or "author"; refresh() treats any value other than the first two as
     * the author tab.
     */
    private String tab = "browse";

    // Books that may be listed; filled when the Author tab renders and read
    // by chooseBook().
    private JSONArray eligible = new JSONArray();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        LinearLayout root = column();
        root.setBackgroundColor(Palette.ink(this));

        LinearLayout title = new LinearLayout(this);
        Button back = button("Back");
        back.setOnClickListener(v -> finish());
        title.addView(back);
        title.addView(text("Community", 22));
        root.addView(title);

        root.addView(text("Borrow for 14 days. Multiple readers may borrow at the same time. Loans never become owned books.", 13));

        LinearLayout tabs = new LinearLayout(this);
        // Each pair is a button label and the tab key it selects.
        for (String[] item : new String[][]{
                {"Browse", "browse"}, {"My Loans", "loans"}, {"List a book", "author"}
        }) {
            Button tabButton = button(item[0]);
            tabButton.setOnClickListener(v -> {
                // A tab switch is refused mid-request so that tab and the pending render stay
                // consistent.
                if (!busy) {
                    tab = item[1];
                    refresh();
                }
            });
            // Width 0 with weight 1 makes the three tab buttons share the row equally.
            tabs.addView(tabButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        root.addView(tabs);

        LinearLayout search = new LinearLayout(this);
        query = field("Search books or authors", "");
        query.setSingleLine(true);
        // WRAP_CONTENT for height; width 0 with weight 1 lets the field take whatever space
        // the Search button leaves.
        search.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button go = button("Search");
        go.setOnClickListener(v -> {
            if (!busy) {
                // Search always switches to Browse, because only that tab sends the query term.
                tab = "browse";
                refresh();
            }
        });
        search.addView(go);
        root.addView(search);

        status = text("", 13);
        root.addView(status);

        ScrollView scroll = new ScrollView(this);
        results = column();
        scroll.addView(results);
        // MATCH_PARENT width; height 0 with weight 1 makes the scroll area fill the space below
        // the fixed header rows.
        root.addView(
                scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Pads the root by the system bar insets plus a small margin, so content clears the status
        // and navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            v.setPadding(dp(12), in.getSystemWindowInsetTop() + dp(6),
                    dp(12), in.getSystemWindowInsetBottom() + dp(6));
            return in;
        });

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current tab on every return to the foreground, including the first start and
        // coming back from the reader.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // The increment comes before shutdown so any result still posted afterwards fails its
        // generation check and never touches the destroyed views.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Starts a Work on the worker thread and applies its Render on the main thread. Only the most
     * recent call's outcome is shown.
     */
    private void run(Work work, Render render) {
        // The pre-increment claims a new generation; it is captured for the later staleness check.
        int capturedGeneration = ++generation;
        busy = true;
        status.setText("Loading Community...");
        worker.execute(() -> {
            try {
                JSONObject result = work.run();
                ui.post(() -> {
                    // A superseded result leaves busy alone, because the newer request still owns
                    // it; the result is also skipped while the activity is finishing or destroyed.
                    if (capturedGeneration != generation
                            || isDestroyed() || isFinishing()) {
                        return;
                    }
                    // busy is cleared before rendering, so the buttons the render creates are
                    // clickable at once.
                    busy = false;
                    status.setText("");
                    try {
                        render.run(result);
                    } catch (Exception exception) {
                        status.setText(exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    // The error path checks generation and destruction but not isFinishing, so an
                    // error can still show while finishing.
                    if (capturedGeneration == generation && !isDestroyed()) {
                        busy = false;
                        status.setText(exception.getMessage());
                    }
                });
            }
        });
    }

    private void refresh() {
        // Tab and search text are read here on the main thread, because the Work lambda below runs
        // later on the worker and must not touch views.
        String selected = tab;
        String term = query.getText().toString().trim();
        // Clearing first removes the old buttons so they cannot be used while the new content
        // loads.
        results.removeAllViews();
        run(() -> {
            JSONObject model = new JSONObject();
            if ("browse".equals(selected)) {
                // Form-encodes the term; for example "jane doe" becomes "jane+doe".
                String encoded = URLEncoder.encode(term, "UTF-8");
                model.put("books", CommunityApi.get(this,
                        ROOT + "/books?query=" + encoded)
                        .optJSONArray("books"));
                model.put("authors", CommunityApi.get(this,
                        ROOT + "/authors?query=" + encoded)
                        .optJSONArray("authors"));
                // Owner status is optional: if it fails, browsing still renders and the owner flag
                // ends up false.
                try {
                    model.put("owner", Api.getJson(this,
                            "/api/owner/status").optBoolean("isOwner"));
                } catch (Exception ignored) {
                }
            } else if ("loans".equals(selected)) {
                model.put("loans", CommunityApi.get(this, ROOT + "/loans")
                        .optJSONArray("loans"));
            } else {
                // The author tab needs three sequential calls; if any one throws, the whole tab
                // shows that error instead.
                model.put("profile", CommunityApi.get(this,
                        ROOT + "/me/profile").opt("profile"));
                model.put("listings", CommunityApi.get(this,
                        ROOT + "/me/listings").optJSONArray("listings"));
                model.put("owned", Api.getJson(this, "/api/books?filter=files")
                        .optJSONArray("books"));
            }
            return model;
        }, model -> {
            // The render always starts from an empty column before drawing the selected tab.
            results.removeAllViews();
            if ("browse".equals(selected)) {
                owner = model.optBoolean("owner");
                renderBrowse(model);
            } else if ("loans".equals(selected)) {
                renderLoans(model.optJSONArray("loans"));
            } else {
                renderAuthor(model);
            }
        });
    }

    private void renderBrowse(JSONObject model) {
        // The Authors heading and buttons appear only when the list is non-empty; each button
        // opens that author's page by id.
        JSONArray authors = model.optJSONArray("authors");
        if (authors != null && authors.length() > 0) {
            results.addView(text("Authors", 18));
            for (int index = 0; index < authors.length(); index++) {
                JSONObject author = authors.optJSONObject(index);
                if (author != null) {
                    addButton(results, val(author, "displayName"),
                            () -> showAuthor(val(author, "id")));
                }
            }
        }
        renderBooks(model.optJSONArray("books"));
    }

    /**
     * Shared by Browse and the author page. Null entries are skipped, and empty author or series
     * lines take no space because line() drops them.
     */
    private void renderBooks(JSONArray books) {
        if (books == null || books.length() == 0) {
            results.addView(text("No available Community books.", 14));
            return;
        }
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.optJSONObject(index);
            if (book == null) continue;
            LinearLayout card = card();
            card.addView(text(val(book, "title"), 19));
            line(card, val(book, "author"));
            line(card, val(book, "series"));
            addButton(card, "Book details", () -> showBook(book));
            results.addView(card);
        }
    }

    /**
     * Loads one author's profile and books. The back button calls refresh(), which reloads
     * whatever tab is current, since tab is not changed here.
     */
    private void showAuthor(String authorId) {
        run(() -> CommunityApi.get(this, ROOT + "/authors/" + authorId),
                model -> {
                    results.removeAllViews();
                    addButton(results, "All authors and books", this::refresh);
                    JSONObject profile = model.optJSONObject("profile");
                    if (profile != null) {
                        LinearLayout card = card();
                        card.addView(text(val(profile, "displayName"), 21));
                        line(card, val(profile, "bio"));
                        line(card, val(profile, "readerNoteText"));
                        link(card, val(profile, "websiteUrl"),
                                "Author website");
                        link(card, val(profile, "readerNoteUrl"),
                                "Personal letter");
                        results.addView(card);
                    }
                    renderBooks(model.optJSONArray("books"));
                });
    }

    /**
     * Draws the detail view from JSON already loaded by the list, without a request; only the
     * cover image is fetched.
     */
    private void showBook(JSONObject book) {
        results.removeAllViews();
        addButton(results, "Back to browse", this::refresh);
        LinearLayout card = card();
        card.addView(text(val(book, "title"), 22));
        line(card, val(book, "author"));
        line(card, val(book, "series"));
        line(card, val(book, "description"));
        line(card, "14-day reading loan. Borrow again if the author keeps this title listed.");
        String coverUrl = val(book, "coverUrl");
        if (!coverUrl.isEmpty()) {
            ImageView cover = new ImageView(this);
            cover.setAdjustViewBounds(true);
            card.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
            // The current generation is captured without incrementing it, so any later run() makes
            // this cover result stale.
            int capturedGeneration = generation;
            // This fetch bypasses run(), so it neither sets busy nor shows the loading status.
            worker.execute(() -> {
                try {
                    Bitmap bitmap = CommunityApi.image(
                            this, coverUrl, 500_000);
                    ui.post(() -> {
                        // The image is set only if no newer request began and the view is still on
                        // screen; otherwise the bitmap is recycled to free its memory.
                        if (capturedGeneration == generation && !isDestroyed() && cover.isAttachedToWindow()) {
                            cover.setImageBitmap(bitmap);
                        } else if (bitmap != null) {
                            bitmap.recycle();
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
        addButton(card, "Borrow", () -> borrow(val(book, "id")));
        addButton(card, "Author profile", () -> showAuthor(val(book, "authorId")));
        link(card, val(book, "freeDownloadUrl"), "Author's free download");
        // The takedown action is offered only when the last Browse load reported owner status.
        if (owner) {
            addButton(card, "Safety / copyright takedown", () -> {
                EditText reasonField = field("Reason", "");
                new AlertDialog.Builder(this)
                        .setTitle("Revoke active loans and remove this listing?")
                        .setView(reasonField)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Confirm", (dialog, which) -> {
                            String reason = reasonField.getText().toString().trim();
                            // The standard positive button closes the dialog even when the reason
                            // is empty, so the prompt appears in the status line and the user must
                            // reopen it.
                            if (reason.isEmpty()) {
                                status.setText("A reason is required");
                                return;
                            }
                            // Sends the trimmed reason with confirm=true, then reloads the current
                            // tab on success.
                            run(() -> CommunityApi.json(this,
                                    ROOT + "/listings/" + val(book, "id")
                                            + "/revoke", "POST",
                                    obj("reason", reason, "confirm", true)),
                                    result -> refresh());
                        })
                        .show();
            });
        }
        results.addView(card);
    }

    private void borrow(String listingId) {
        // Posts an empty body. When the response holds a loan, tab switches to loans before the
        // reader opens, so onResume shows My Loans on return; without a loan nothing changes.
        run(() -> CommunityApi.json(this,
                ROOT + "/listings/" + listingId + "/borrow", "POST", new JSONObject()),
                result -> {
                    JSONObject loan = result.optJSONObject("loan");
                    if (loan != null) {
                        tab = "loans";
                        read(loan);
                    }
                });
    }

    /**
     * The reader receives only the loan id and title as extras.
     */
    private void read(JSONObject loan) {
        Intent intent = new Intent(this, CommunityReaderActivity.class);
        intent.putExtra("loanId", val(loan, "id"));
        intent.putExtra("title", val(loan, "title"));
        startActivity(intent);
    }

    private void renderLoans(JSONArray loans) {
        addButton(results, "Refresh loans", this::refresh);
        if (loans == null || loans.length() == 0) {
            results.addView(text("No loans yet.", 14));
            return;
        }
        for (int index = 0; index < loans.length(); index++) {
            JSONObject loan = loans.optJSONObject(index);
            if (loan == null) continue;
            LinearLayout card = card();
            card.addView(text(val(loan, "title"), 19));
            line(card, val(loan, "author"));
            line(card, val(loan, "status") + " | "
                    + Math.round(loan.optDouble("progress") * 100) + "% read");
            // Every 'T' becomes a space and every 'Z' becomes " UTC", not only the first of each.
            line(card, "Expires " + val(loan, "expiresAt")
                    .replace("T", " ").replace("Z", " UTC"));
            // An active loan offers Read and Return, a revoked loan offers neither, and any other
            // status offers Borrow again through its listingId.
            if ("active".equals(val(loan, "status"))) {
                addButton(card, "Read loan", () -> read(loan));
                addButton(card, "Return", () -> new AlertDialog.Builder(this)
                        .setTitle("Return this loan?")
                        .setMessage("Reading access ends immediately.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Return", (dialog, which) -> run(() -> CommunityApi.json(this,
                                ROOT + "/loans/" + val(loan, "id") + "/return",
                                "POST", new JSONObject()),
                                result -> refresh()))
                        .show());
            } else if (!"revoked".equals(val(loan, "status"))) {
                addButton(card, "Borrow again", () -> borrow(val(loan, "listingId")));
            }
            link(card, val(loan, "freeDownloadUrl"), "Author's free download");
            results.addView(card);
        }
    }

    private void renderAuthor(JSONObject model) {
        JSONObject profile = model.optJSONObject("profile");
        // Rebuilt on each author render, keeping only owned books that have a file and whose
        // format matches epub, docx or txt exactly. The match is case-sensitive, so "EPUB" is
        // excluded.
        eligible = new JSONArray();
        JSONArray ownedBooks = model.optJSONArray("owned");
        if (ownedBooks != null) {
            for (int index = 0; index < ownedBooks.length(); index++) {
                JSONObject book = ownedBooks.optJSONObject(index);
                if (book != null && book.optBoolean("hasFile")
                        && val(book, "format").matches("epub|docx|txt")) {
                    eligible.put(book);
                }
            }
        }
        LinearLayout form = card();
        form.addView(text("Author profile", 20));
        // val() tolerates a null profile, so every field starts empty when no profile is saved
        // yet.
        EditText display = field("Pen name", val(profile, "displayName"));
        EditText bio = field("Bio (optional)", val(profile, "bio"));
        EditText website = field("Website (optional)", val(profile, "websiteUrl"));
        EditText letterUrl = field("Personal letter URL (optional)",
                val(profile, "readerNoteUrl"));
        EditText letterText = field("Personal note (optional)",
                val(profile, "readerNoteText"));
        for (EditText item : new EditText[]{
                display, bio, website, letterUrl, letterText
        }) {
            form.addView(item);
        }
        addButton(form, "Save profile", () -> {
            // All five fields are sent as typed, without trimming, and the tab then reloads.
            JSONObject body = obj("displayName", display.getText().toString(),
                    "bio", bio.getText().toString(),
                    "websiteUrl", website.getText().toString(),
                    "readerNoteUrl", letterUrl.getText().toString(),
                    "readerNoteText", letterText.getText().toString());
            run(() -> CommunityApi.json(this, ROOT + "/me/profile", "PUT", body),
                    result -> refresh());
        });
        results.addView(form);
        // A null profile means no profile has been saved yet, so listing is blocked below.
        if (profile == null) {
            line(results, "Save your author profile above first. Then choose a book you own the lending rights to. Purchased books are not eligible.");
        }
        addButton(results, "List an owned book", () -> {
            // This check uses the profile captured at render time; saving triggers refresh(),
            // which re-renders with the new profile.
            if (profile == null) {
                status.setText("Enter your pen name and tap Save profile first.");
                display.requestFocus();
                return;
            }
            chooseBook();
        });
        results.addView(text("My listings", 18));
        JSONArray listings = model.optJSONArray("listings");
        // With no listings array, only the heading is shown.
        if (listings == null) return;
        for (int index = 0; index < listings.length(); index++) {
            JSONObject listing = listings.optJSONObject(index);
            if (listing == null) continue;
            LinearLayout card = card();
            card.addView(text(val(listing, "title"), 18));
            line(card, val(listing, "status"));
            // The existing listing is passed in so the form opens prefilled.
            addButton(card, "Edit / relist", () -> listingForm(val(listing, "bookId"),
                    val(listing, "title"), listing));
            // Unlist is offered only for listed entries; Remove is offered for any status except
            // removed.
            if ("listed".equals(val(listing, "status"))) {
                addButton(card, "Unlist", () -> changeListing(listing, false));
            }
            if (!"removed".equals(val(listing, "status"))) {
                addButton(card, "Remove listing", () -> changeListing(listing, true));
            }
            results.addView(card);
        }
    }

    private void chooseBook() {
        if (eligible.length() == 0) {
            status.setText("No eligible EPUB, DOCX or TXT books.");
            return;
        }
        // names is built in the same order as eligible, so the tapped index maps back to the same
        // book.
        String[] names = new String[eligible.length()];
        for (int index = 0; index < names.length; index++) {
            JSONObject book = eligible.optJSONObject(index);
            names[index] = val(book, "title") + " - "
                    + val(book, "author");
        }
        new AlertDialog.Builder(this)
                .setTitle("Choose a book you hold lending rights to")
                .setItems(names, (dialog, which) -> {
                    JSONObject book = eligible.optJSONObject(which);
                    // A null existing listing makes the form start blank, with the series box
                    // unchecked.
                    listingForm(val(book, "id"), val(book, "title"), null);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void listingForm(String bookId, String title, JSONObject existing) {
        LinearLayout form = column();
        form.setPadding(dp(14), 0, dp(14), 0);
        EditText description = field("Reader description (optional)",
                val(existing, "description"));
        EditText freeUrl = field("Free edition HTTPS URL (optional)",
                val(existing, "freeDownloadUrl"));
        CheckBox includeSeries = new CheckBox(this);
        includeSeries.setText("Include series");
        // Series starts checked only when the existing listing has non-empty series text.
        includeSeries.setChecked(!val(existing, "series").isEmpty());
        CheckBox rights = new CheckBox(this);
        rights.setText("I hold the rights to lend this edition.");
        form.addView(description);
        form.addView(freeUrl);
        form.addView(includeSeries);
        form.addView(rights);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("List: " + title)
                .setMessage("14-day loans; EPUB, DOCX or TXT only.")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("List / relist", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!rights.isChecked()) {
                rights.setError("Confirmation required");
                return;
            }
            // confirmRights is always true here because this point is reached only after the
            // checkbox check passes. The same POST serves both new listings and relists.
            JSONObject body = obj("bookId", bookId,
                    "description", description.getText().toString(),
                    "freeDownloadUrl", freeUrl.getText().toString(),
                    "includeSeries", includeSeries.isChecked(),
                    "confirmRights", true);
            dialog.dismiss();
            run(() -> CommunityApi.json(this, ROOT + "/listings", "POST", body),
                    result -> refresh());
        }));
        dialog.show();
    }

    private void changeListing(JSONObject listing, boolean remove) {
        // Removing sends DELETE with no body; unlisting sends PATCH with status "unlisted". Either
        // one reloads the tab afterwards.
        new AlertDialog.Builder(this)
                .setTitle(remove ? "Remove listing?" : "Unlist book?")
                .setMessage("New loans stop. Current loans continue to their own expiry. Your private book is preserved.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm", (dialog, which) -> run(() -> CommunityApi.json(this,
                        ROOT + "/listings/" + val(listing, "id"),
                        remove ? "DELETE" : "PATCH",
                        remove ? null : obj("status", "unlisted")),
                        result -> refresh()))
                .show();
    }

    private void link(LinearLayout layout, String url, String label) {
        // An empty URL adds no button. A non-https scheme produces a button that does nothing, and
        // a parse or launch failure shows a toast.
        if (url.isEmpty()) return;
        addButton(layout, label, () -> {
            try {
                Uri uri = Uri.parse(url);
                if ("https".equalsIgnoreCase(uri.getScheme())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } catch (Exception exception) {
                Toast.makeText(this, "Could not open website",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes alternating keys and values; keys must be Strings. A cast failure, an odd count (index
     * past the end), or a JSON error is rethrown as IllegalStateException.
     */
    private static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                result.put((String) values[index], values[index + 1]);
            }
            return result;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns "" for a null object, a missing key, or a JSON null; without the isNull check,
     * optString would turn JSON null into the text "null". Callers can then use isEmpty()
     * directly.
     */
    private static String val(JSONObject object, String key) {
        return object == null || object.isNull(key)
                ? "" : object.optString(key, "");
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, at density 2.75, dp(12) is 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Palette.text(this));
        view.setTextSize(size);
        view.setPadding(dp(4), dp(6), dp(4), dp(6));
        return view;
    }

    private void line(LinearLayout layout, String value) {
        // Empty values are skipped so optional fields add no blank rows.
        if (!value.isEmpty()) layout.addView(text(value, 14));
    }

    private EditText field(String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setTextColor(Palette.text(this));
        field.setHintTextColor(Palette.muted(this));
        field.setTextSize(14);
        return field;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(Palette.text(this));
        button.setBackgroundColor(Palette.card(this));
        return button;
    }

    /**
     * Adds a full-width button 46dp tall; its action runs only while no request is pending.
     */
    private void addButton(LinearLayout layout, String label,
                           Runnable action) {
        Button button = button(label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        params.topMargin = dp(4);
        layout.addView(button, params);
        button.setOnClickListener(v -> {
            if (!busy) action.run();
        });
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(10), dp(6), dp(10), dp(8));
        layout.setBackgroundColor(Palette.card(this));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The vertical margins separate stacked cards; layout params are set here because callers
        // add cards without their own params.
        params.setMargins(0, dp(6), 0, dp(6));
        layout.setLayoutParams(params);
        return layout;
    }
}
