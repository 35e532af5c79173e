/*
 * Recovers missing covers: lists the books from /api/books?filter=files and runs Api.recoverCover
 * for each one that lacks a cover, one at a time on a worker, showing each result and a summary.
 * A failure for one book is shown and the rest go on.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoverRecoveryActivity extends Activity {
    /**
     * Runs the whole recovery loop, so books are handled one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout col;
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Palette.ink(this));
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(24), dp(20), dp(20));
        scroll.addView(col);
        setContentView(scroll);
        status = line("Looking for books without covers…");
        worker.execute(this::recoverAll);
    }

    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    private void recoverAll() {
        JSONArray rows;
        // If the list itself fails, its message replaces the status and no summary is shown.
        try { rows = Api.getJson(this, "/api/books?filter=files").optJSONArray("books"); }
        catch (Exception error) { ui.post(() -> status.setText(String.valueOf(error.getMessage()))); return; }
        int done = 0, failed = 0, skipped = 0;
        // A missing list skips the loop and reports "0 recovered, 0 failed, 0 skipped."
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject book = rows.optJSONObject(i);
            String title = MainActivity.text(book, "title");
            // A book that already has a cover is skipped before its format is looked at.
            if (!MainActivity.text(book, "coverUrl").isEmpty()) { skipped++; continue; }
            String format = MainActivity.text(book, "format");
            // Only PDF and audio books are tried; every other format counts as skipped.
            if (!"pdf".equals(format) && !"audio".equals(format)) { skipped++; continue; }
            String result;
            // The flag tells recoverCover whether the book is a PDF; any result other than
            // "recovered" is still shown but counted as skipped.
            try { result = Api.recoverCover(this, MainActivity.text(book, "id"), "pdf".equals(format)); if ("recovered".equals(result)) done++; else skipped++; }
            catch (Exception error) { result = "failed: " + error.getMessage(); failed++; }
            // Built into a final local so the posted lambda captures this book's text.
            String shown = title + ": " + result;
            ui.post(() -> line(shown));
        }
        String summary = done + " recovered, " + failed + " failed, " + skipped + " skipped.";
        // Posted after every result line, so the handler's queue shows it last; it replaces the
        // first line's text.
        ui.post(() -> status.setText(summary));
    }

    private TextView line(String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(14); t.setTextColor(Palette.text(this));
        // Appends to the column, so it must run on the UI thread; recoverAll reaches it through
        // ui.post.
        col.addView(t);
        return t;
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
