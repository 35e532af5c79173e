/*
 * Reads a borrowed book: the loan's chapter list and chapter HTML come from
 * /api/community/loans/{loanId}/..., paged by NativePagedScrollView, and the position is saved to
 * the loan's progress, which My Loans shows as "% read". A refused loan shows the server's error.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityReaderActivity extends Activity {
    /**
     * One thread, so the manifest, chapter loads and progress saves run in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String base;
    /**
     * chapter is the section shown or being opened; chapterCount comes from the manifest.
     */
    private int chapter, chapterCount;
    /**
     * True from goTo until its setFraction callback; pager events are ignored meanwhile so a
     * half-loaded chapter is neither labelled nor saved.
     */
    private boolean loadingChapter;
    private TextView counter, content;
    private NativePagedScrollView pages;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loan id is encoded as a single path segment.
        base = "/api/community/loans/" + Uri.encode(getIntent().getStringExtra("loanId"));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Palette.ink(this));
        TextView heading = new TextView(this);
        String title = getIntent().getStringExtra("title");
        heading.setText(title == null ? "Reading" : title);
        heading.setTextSize(17); heading.setTextColor(Palette.text(this));
        col.addView(heading);
        counter = new TextView(this);
        counter.setTextColor(Palette.muted(this));
        col.addView(counter);
        pages = new NativePagedScrollView(this);
        content = new TextView(this);
        content.setTextColor(Palette.text(this));
        pages.setListener(new NativePagedScrollView.Listener() {
            @Override public void onPageChanged(int current, int count) { if (!loadingChapter) label(current, count); }
            // A turn saves the page as a fraction of the chapter: page 3 of 5 (current 2) saves
            // 0.5, and a one-page chapter saves 1.
            @Override public void onPageTurned(int current, int count) { if (!loadingChapter) { label(current, count); save(count <= 1 ? 1 : current / (float) (count - 1)); } }
            // The back edge opens the previous section at its end; both edges are saved.
            @Override public void onChapterEdge(int direction) { if (!loadingChapter) goTo(chapter + direction, direction < 0 ? 1 : 0, true); }
        });
        // Zero height with weight 1 lets the pager take all the space left between heading and
        // buttons.
        col.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout nav = new LinearLayout(this);
        nav.addView(button("Previous", () -> pages.turn(-1)));
        nav.addView(button("Next", () -> pages.turn(1)));
        col.addView(nav);
        setContentView(col);
        counter.setText("Opening book…");
        worker.execute(() -> {
            try {
                JSONObject manifest = CommunityApi.get(this, base + "/manifest");
                JSONArray rows = manifest.optJSONArray("chapters");
                // Written on the worker and read on the UI thread after the posted goTo.
                chapterCount = rows == null ? 0 : rows.length();
                int saved = manifest.optInt("chapterIndex", 0);
                float fraction = (float) manifest.optDouble("scrollFraction", 0); // setFraction keeps it within 0..1
                // The saved index is clamped into the chapter range; with no chapters goTo returns
                // at its range check and the counter keeps "Opening book…". Opening does not save
                // progress.
                runOnUiThread(() -> goTo(Math.max(0, Math.min(saved, chapterCount - 1)), fraction, false));
            } catch (Exception error) { runOnUiThread(() -> counter.setText(String.valueOf(error.getMessage()))); }
        });
    }

    /**
     * shutdownNow also drops any queued progress save.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    private void goTo(int index, float fraction, boolean persist) {
        // An edge past the first or last section is ignored, so the reader stays on its page.
        if (index < 0 || index >= chapterCount) return;
        chapter = index;
        loadingChapter = true;
        pages.setNavigationEnabled(false);
        counter.setText("Opening section " + (index + 1) + "…");
        worker.execute(() -> {
            try {
                String html = NativeApi.getText(this, base + "/chapter/" + index + "?theme=" + Palette.readerTheme(this) + "&paged=1");
                runOnUiThread(() -> {
                    // A later goTo changed chapter, so this older result is dropped.
                    if (isFinishing() || chapter != index) return;
                    Spanned rendered = NativeChapterRenderer.render(this, html, Api.base(this), Api.token(this), content,
                        () -> pages.repaginate(), () -> {});
                    // Text size is set before setDocument so pagination measures with it.
                    content.setTextSize(18 * Prefs.readScale(this));
                    content.setText(rendered);
                    pages.setDocument(rendered, content);
                    pages.setFraction(fraction, () -> {
                        loadingChapter = false;
                        pages.setNavigationEnabled(true);
                        label(pages.currentPage(), pages.pageCount());
                        // Only edge-triggered opens save at once: going back opens the previous
                        // section at fraction 1 and records that.
                        if (persist) save(fraction);
                    });
                });
            } catch (Exception error) { runOnUiThread(() -> counter.setText(String.valueOf(error.getMessage()))); }
        });
    }

    private void save(float fraction) {
        // Captured now, since chapter may change before the worker runs.
        int at = chapter;
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("chapterIndex", at).put("scrollFraction", fraction)
                    .put("progress", Math.min(1, (at + fraction) / Math.max(1, chapterCount)));
                CommunityApi.json(this, base + "/progress", "PUT", body);
            } catch (Exception ignored) {}
        });
    }

    private void label(int current, int count) {
        counter.setText("Section " + (chapter + 1) + " of " + chapterCount + " · page " + (current + 1) + " of " + count);
    }
    private Button button(String text, Runnable click) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false);
        b.setOnClickListener(v -> click.run());
        return b;
    }
}
