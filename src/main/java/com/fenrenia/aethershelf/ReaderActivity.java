/*
 * Shows one book chapter at a time as paginated native text, with the manifest, each chapter's
 * HTML, progress saves and problem reports all handled on one background worker and applied on the
 * UI thread. onCreate builds the layout and starts loadToc, which fills the chapter titles and
 * jumps through goTo to the saved chapter and fraction. goTo bumps a generation counter so that
 * responses from superseded loads are dropped. It renders the HTML into the shared content view,
 * hands that view to the pager, and clears loadingChapter only once the target page is set. While
 * loading or while the retry button shows, page turns, chapter jumps and scale changes are
 * ignored.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native paginated renderer. The server owns books and progress; the phone owns typography and gestures. */
public class ReaderActivity extends Activity {
    private String bookId;
    private String bookTitle;
    private int chapter;
    private int chapterCount;
    private float textScale;
    private float readingFraction;
    /**
     * Starts true so pager callbacks and the navigation buttons stay inert until the first chapter
     * has been laid out.
     */
    private boolean loadingChapter = true;
    /**
     * Incremented by every goTo; each async callback compares the value it captured with this one
     * and does nothing if a newer load has started since.
     */
    private int loadGeneration = 0;
    private int textColor;
    private int mutedColor;
    private int cardColor;
    private TextView heading;
    private TextView counter;
    private NativePagedScrollView pages;
    private TextView content;
    private Button retry;
    private Button retryImages;
    /**
     * The last load to repeat: loadToc itself, or a goTo with the same index, fraction and persist
     * flag.
     */
    private Runnable retryAction;
    /**
     * A single thread runs fetches, progress saves and reports one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<String> titles = new ArrayList<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        bookId = getIntent().getStringExtra("id");
        bookTitle = getIntent().getStringExtra("title");
        chapter = getIntent().getIntExtra("chapter", 0);
        // No API path can be built without a book id, so the activity closes before creating any
        // views.
        if (bookId == null || bookId.trim().isEmpty()) { finish(); return; }
        textColor = Palette.text(this);
        mutedColor = Palette.muted(this);
        cardColor = Palette.card(this);
        textScale = Prefs.readScale(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(new ShelfWallpaperDrawable(this, R.drawable.aether_shelf_wallpaper));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(18), dp(10), dp(18), dp(2));
        TextView brand = new TextView(this);
        brand.setText("E X A M P L E   S T U D I O S");
        brand.setTextColor(Palette.muted(this));
        brand.setTextSize(10);
        brand.setLetterSpacing(0.08f);
        brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(brand);
        heading = new TextView(this);
        heading.setText(bookTitle == null ? "Reading" : bookTitle);
        heading.setTextColor(textColor);
        heading.setTextSize(17);
        heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
        heading.setSingleLine(true);
        heading.setPadding(0, dp(3), 0, dp(2));
        top.addView(heading);
        page.addView(top);

        counter = new TextView(this);
        counter.setTextColor(mutedColor);
        counter.setTextSize(11);
        counter.setPadding(dp(18), 0, dp(18), dp(8));
        page.addView(counter);
        retry = navButton("Retry opening book");
        retry.setVisibility(View.GONE);
        // Hides itself before rerunning; showError makes it visible again if that attempt also
        // fails.
        retry.setOnClickListener(v -> {
            if (retryAction != null) { retry.setVisibility(View.GONE); retryAction.run(); }
        });
        page.addView(retry);
        retryImages = navButton("Reload section images");
        retryImages.setVisibility(View.GONE);
        retryImages.setOnClickListener(v -> {
            // Reloads the current chapter at the remembered fraction without persisting, which
            // fetches the chapter again after an image failure revealed this button.
            if (!loadingChapter) goTo(chapter, readingFraction, false);
        });
        page.addView(retryImages);

        pages = new NativePagedScrollView(this);
        pages.setBackgroundColor(Palette.ink(this));
        pages.setListener(new NativePagedScrollView.Listener() {
            @Override public void onPageChanged(int current, int count) {
                // Pager events during a load or while an error is shown are ignored, so neither
                // the label nor the saved progress reflects a half-built document.
                if (loadingChapter || retry.getVisibility() == View.VISIBLE) return;
                updateLabel(current, count);
            }

            @Override public void onPageTurned(int current, int count) {
                if (loadingChapter || retry.getVisibility() == View.VISIBLE) return;
                // Maps the page index onto 0..1 across the chapter: index 2 of 5 pages gives 2/4 =
                // 0.5, and a single page gives 0.
                readingFraction = count > 1 ? (float) current / (count - 1) : 0f;
                saveProgress(chapter, readingFraction, false);
            }

            @Override public void onChapterEdge(int direction) {
                if (loadingChapter || retry.getVisibility() == View.VISIBLE) return;
                // The forward edge opens the next chapter at its start, the back edge opens the
                // previous chapter at its end (fraction 1); both are persisted.
                if (direction > 0) goTo(chapter + 1, false);
                else goTo(chapter - 1, true);
            }
        });

        content = new TextView(this);
        content.setTextColor(textColor);
        content.setTextSize(18 * textScale);
        content.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        content.setLineSpacing(dp(4), 1.12f);
        content.setPadding(dp(24), dp(20), dp(24), dp(36));
        content.setTextIsSelectable(true);
        content.setMovementMethod(LinkMovementMethod.getInstance());

        // Zero height with weight 1 gives the pager all vertical space left over by the header
        // rows and the buttons.
        page.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setPadding(dp(10), dp(8), dp(10), dp(10));
        Button previous = navButton("Previous");
        previous.setOnClickListener(v -> { if (!loadingChapter && retry.getVisibility() != View.VISIBLE) pages.turn(-1); });
        Button pick = navButton("Contents");
        pick.setOnClickListener(v -> showContents());
        Button smaller = navButton("A−");
        smaller.setOnClickListener(v -> changeTextScale(-0.1f));
        Button larger = navButton("A+");
        larger.setOnClickListener(v -> changeTextScale(0.1f));
        Button next = navButton("Next");
        next.setOnClickListener(v -> { if (!loadingChapter && retry.getVisibility() != View.VISIBLE) pages.turn(1); });
        addWeighted(navigation, previous, 1f, 0);
        addWeighted(navigation, pick, 1f, dp(5));
        addWeighted(navigation, smaller, .65f, dp(5));
        addWeighted(navigation, larger, .65f, dp(5));
        addWeighted(navigation, next, 1f, dp(5));
        page.addView(navigation);
        Button report = navButton("Report a problem");
        report.setOnClickListener(v -> showReportDialog());
        LinearLayout.LayoutParams reportParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        reportParams.setMargins(dp(18), dp(2), dp(18), dp(8));
        page.addView(report, reportParams);
        page.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Pads the root by the system bar insets so the header and button rows are not
                // drawn beneath the bars.
                view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        setContentView(page);
        loadToc();
    }

    /**
     * Zero width plus a weight splits the row proportionally: with weights 1, 1, .65, .65 and 1,
     * the A− and A+ buttons each get 0.65/4.3 of the space left after margins.
     */
    private void addWeighted(LinearLayout layout, View view, float weight, int leadingMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), weight);
        params.leftMargin = leadingMargin;
        layout.addView(view, params);
    }

    /**
     * Reads textColor and cardColor, so it only works after onCreate has assigned them.
     */
    private Button navButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(12f);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(cardColor);
        shape.setCornerRadius(dp(24));
        button.setBackground(shape);
        return button;
    }

    /**
     * Fetches the manifest, which lists the chapter titles and the server's saved position, then
     * opens that position; retry repeats this whole step.
     */
    private void loadToc() {
        retryAction = this::loadToc;
        loadingChapter = true;
        pages.setNavigationEnabled(false);
        retry.setVisibility(View.GONE);
        counter.setText("Opening book...");
        worker.execute(() -> {
            try {
                JSONObject manifest = Api.getJson(ReaderActivity.this, "/api/books/" + bookId + "/manifest");
                JSONArray rows = manifest.optJSONArray("chapters");
                // chapterCount and titles are written here on the worker, and the UI thread reads
                // them only after the runOnUiThread posts below.
                chapterCount = rows == null ? 0 : rows.length();
                titles.clear();
                for (int index = 0; rows != null && index < rows.length(); index++) titles.add(MainActivity.text(rows.optJSONObject(index), "title"));
                // Falls back to the chapter from the intent when the manifest has no saved index;
                // the saved fraction is clamped into 0..1.
                int savedChapter = manifest.optInt("chapterIndex", chapter);
                float savedFraction = clamp((float) manifest.optDouble("scrollFraction", 0));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The saved index is clamped into range (12 with 10 chapters opens index 9)
                    // and not persisted, because the server already holds this position.
                    if (chapterCount == 0) counter.setText("No readable chapters were found");
                    else goTo(Math.min(Math.max(0, savedChapter), chapterCount - 1), savedFraction, false);
                });
            } catch (Exception error) { showError(error); }
        });
    }

    /**
     * Navigation form: opens a chapter at its very start or end and always saves progress.
     */
    private void goTo(int requestedIndex, boolean toEnd) {
        goTo(requestedIndex, toEnd ? 1f : 0f, true);
    }

    private void goTo(int requestedIndex, float targetFraction, boolean persist) {
        // Out-of-range requests only toast when the chapter count is known; with zero chapters, a
        // negative index falls through and becomes 0.
        if (chapterCount > 0 && (requestedIndex < 0 || requestedIndex >= chapterCount)) {
            Toast.makeText(this, requestedIndex < 0 ? "Start of the book" : "End of the book", Toast.LENGTH_SHORT).show();
            return;
        }
        final int targetIndex = Math.max(0, requestedIndex);
        final float finalTarget = targetFraction;
        // Captured so that the server request and the local text size use the same scale even if
        // textScale changes before the response arrives.
        final float scaleAtStart = textScale;
        final int generation = ++loadGeneration;
        // Set before the fetch so that the label, the contents dialog and any retry already refer
        // to the target chapter.
        chapter = targetIndex;
        retryAction = () -> goTo(targetIndex, finalTarget, persist);
        retryImages.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        loadingChapter = true;
        pages.setNavigationEnabled(false);
        counter.setText("Opening section " + (targetIndex + 1) + "…");
        worker.execute(() -> {
            try {
                // The server renders for the current theme, the captured scale and paged mode, and
                // for a wide column when that preference is on.
                String path = "/api/books/" + bookId + "/chapter/" + targetIndex + "?theme=" + Palette.readerTheme(ReaderActivity.this) +
                        "&scale=" + scaleAtStart + "&paged=1" + (Prefs.wide(ReaderActivity.this) ? "&width=wide" : "");
                String html = NativeApi.getText(ReaderActivity.this, path);
                runOnUiThread(() -> {
                    // Drops the response if another goTo started while this one was in flight.
                    if (generation != loadGeneration || isFinishing()) return;
                    // The first callback repaginates when images finish loading later; the second
                    // reveals the image reload button on failure. Both are ignored once the load
                    // is stale or the activity is closing.
                    Spanned rendered = NativeChapterRenderer.render(ReaderActivity.this, html, Api.base(ReaderActivity.this), Api.token(ReaderActivity.this),
                            content, () -> {
                                if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                                pages.repaginate();
                            }, () -> {
                                if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                                retryImages.setVisibility(View.VISIBLE);
                            });
                    // Text size is set before setDocument so pagination measures at the size the
                    // text will be shown.
                    content.setTextSize(18 * scaleAtStart);
                    content.setText(rendered);
                    pages.setDocument(rendered, content);
                    // Navigation is re-enabled and progress saved only after the pager has
                    // scrolled to the target fraction, so the first reported page is the right
                    // one.
                    pages.setFraction(finalTarget, () -> {
                        if (generation != loadGeneration || isFinishing()) return;
                        loadingChapter = false;
                        pages.setNavigationEnabled(true);
                        readingFraction = finalTarget;
                        updateLabel(pages.currentPage(), pages.pageCount());
                        if (persist) saveProgress(targetIndex, readingFraction, false);
                    });
                });
            } catch (Exception error) { runOnUiThread(() -> {
                // Errors from loads that a newer goTo has replaced are discarded rather than
                // shown.
                if (generation == loadGeneration && !isFinishing() && !isDestroyed()) showError(error);
            }); }
        });
    }

    /**
     * Example: chapter index 2 titled "Storm", 10 chapters, page index 3 of 12 gives "Storm · 3 of
     * 10 · page 4 of 12". A blank title becomes "Section 3", and a single page drops the page
     * part.
     */
    private void updateLabel(int current, int count) {
        if (chapterCount <= 0) return;
        String title = chapter < titles.size() ? titles.get(chapter) : null;
        if (title == null || title.trim().isEmpty()) title = "Section " + (chapter + 1);
        String text = title + "  ·  " + (chapter + 1) + " of " + chapterCount;
        if (count > 1) text += "  ·  page " + (current + 1) + " of " + count;
        counter.setText(text);
    }

    private void saveProgress(int atChapter, float fraction, boolean finished) {
        // Nothing is saved before the manifest reports chapters, since progress divides by the
        // count.
        if (chapterCount <= 0) return;
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("chapterIndex", atChapter);
                body.put("scrollFraction", clamp(fraction));
                // Whole-book progress is (chapter + fraction) / count: halfway through index 4 of
                // 10 chapters gives 0.45, capped at 1.
                body.put("progress", Math.min(1, (atChapter + clamp(fraction)) / chapterCount));
                body.put("finished", finished);
                Api.put(ReaderActivity.this, "/api/books/" + bookId + "/progress", body);
            } catch (Exception ignored) { /* progress is best effort */ }
        });
    }

    private void showReportDialog() {
        EditText input = new EditText(this);
        input.setHint("Tell us what went wrong with this book…");
        input.setMinLines(3);
        input.setMaxLines(6);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        int padding = dp(12);
        input.setPadding(padding, padding, padding, padding);
        new AlertDialog.Builder(this)
                .setTitle("Report a problem")
                .setMessage(bookTitle == null ? "Your report will be sent to the shelf owner." :
                        "About: " + bookTitle + "\nYour report will be sent to the shelf owner.")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send report", (dialog, which) -> {
                    final String message = input.getText().toString().trim();
                    // Blank reports are rejected on the UI thread before anything is queued.
                    if (message.isEmpty()) {
                        Toast.makeText(this, "Tell us what went wrong first.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    worker.execute(() -> {
                        try {
                            JSONObject body = new JSONObject();
                            body.put("message", message);
                            body.put("bookId", bookId);
                            Api.postJson(this, "/api/support", body);
                            // The worker can't show toasts directly, so both outcomes are posted
                            // back to the UI thread.
                            runOnUiThread(() -> Toast.makeText(this,
                                    "Report sent to the shelf owner. Thank you.", Toast.LENGTH_LONG).show());
                        } catch (Exception error) {
                            runOnUiThread(() -> Toast.makeText(this,
                                    "Report could not be sent: " + error.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .show();
    }

    private void showContents() {
        // The contents list is empty until loadToc succeeds, so the dialog isn't shown before
        // then.
        if (titles.isEmpty()) return;
        String[] labels = new String[titles.size()];
        for (int index = 0; index < titles.size(); index++) {
            String title = titles.get(index);
            labels[index] = title == null || title.trim().isEmpty() ? "Section " + (index + 1) : title;
        }
        // The current chapter is preselected; picking an entry opens that chapter at its start and
        // saves progress.
        new AlertDialog.Builder(this).setTitle("Contents")
                .setSingleChoiceItems(labels, chapter, (dialog, which) -> { dialog.dismiss(); goTo(which, false); })
                .setNegativeButton("Close", null).show();
    }

    private void changeTextScale(float delta) {
        if (loadingChapter || retry.getVisibility() == View.VISIBLE || chapterCount == 0) return;
        // Keeps the scale within 0.75..2.5 in 0.1 steps; at a limit the clamped value equals the
        // current one and nothing reloads.
        float nextScale = Math.max(0.75f, Math.min(2.5f, textScale + delta));
        if (nextScale == textScale) return;
        textScale = nextScale;
        Prefs.setReadScale(this, textScale);
        // The chapter is fetched again because the server renders at the requested scale; the
        // current fraction keeps the reader near the same place.
        goTo(chapter, readingFraction, false);
    }

    private void showError(Exception error) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // Clears loadingChapter but leaves pager navigation disabled; the visible retry button
            // keeps pager callbacks and turns blocked until retry succeeds.
            loadingChapter = false;
            counter.setText(Api.transientReadFailure(error) ? "Connection interrupted. Retry to continue." :
                    error.getMessage() == null ? "Could not open this section" : error.getMessage());
            retry.setVisibility(View.VISIBLE);
        });
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    /**
     * Converts dp to pixels: 18 dp at density 2.625 is 47.25, which rounds to 47 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * shutdownNow stops the worker from starting queued tasks, so a pending progress save or
     * report may never run.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
