/*
 * Gathers book lines, either typed in or loaded from a picked text file, and sends them to
 * "/api/books/import-batch" for shelving. importAll() trims the input into non-blank entries,
 * limited to 1–80. It then POSTs them on a single worker thread, GROUP lines per request, adding
 * up the added, skipped and failed entries and the "filed" count from each response. Progress is
 * posted to the main thread after every request, and a summary with per-category lists follows the
 * last one. runButton is disabled for the run and enabled again only in that final post.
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shelves a whole catalogue in one go: paste links one per line — or load
 * them from a text file. It only ever shelves; nothing is published or priced
 * here.
 */
public class BatchImportActivity extends Activity {
  /**
   * With GROUP at 1, each line is its own request, so 80 lines make 80 POSTs. A failed request
   * marks only its own lines as failed.
   */
  private static final int GROUP = 1;
  /**
   * Request code that onActivityResult matches against the file picker's result.
   */
  private static final int PICK_LIST = 41;

  private int INK, CARD, VIOLET, MUTED, TEXT;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());

  private EditText input;
  private TextView status;
  private Button runButton;
  private LinearLayout results;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    INK = Palette.ink(this); CARD = Palette.card(this); VIOLET = Palette.accent(this);
    MUTED = Palette.muted(this); TEXT = Palette.text(this);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(INK);
    final LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(20), dp(24), dp(20), dp(24));
    // Insets arrive on the scroll view but are applied as padding on col, on top of the 20/24dp
    // base padding.
    scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        col.setPadding(dp(20), dp(24) + insets.getSystemWindowInsetTop(), dp(20), dp(24) + insets.getSystemWindowInsetBottom());
        return insets;
      }
    });
    scroll.addView(col);
    setContentView(scroll);

    TextView title = new TextView(this);
    title.setText("Shelve a catalogue");
    title.setTextColor(TEXT); title.setTextSize(22); title.setTypeface(Typeface.create("serif", Typeface.BOLD));
    // margin() takes pixel values, so callers convert with dp() first.
    col.addView(title, margin(0, dp(4)));

    TextView intro = new TextView(this);
    intro.setText("One book per line: the link on its own, or the title, author and series in front of it:\n\n"
        + "Quiet Harbour Nights | Jane Quillfeather | The Harbour Cycle | https://…/quiet-harbour-nights.docx\n\n"
        + "This only puts them on your shelf — nothing is published or priced here, so you can list them "
        + "whenever you like. Running it twice is safe: a book already on your shelf keeps its place, and "
        + "anything the line knows that the shelf is missing — its cover, its series — gets filled in.");
    intro.setTextColor(MUTED); intro.setTextSize(12);
    col.addView(intro, margin(dp(6), dp(10)));

    input = new EditText(this);
    input.setHint("https://example.com/book.epub");
    input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setTextSize(12);
    input.setMinLines(6); input.setMaxLines(10);
    input.setVerticalScrollBarEnabled(true); input.setGravity(Gravity.TOP); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    GradientDrawable box = new GradientDrawable(); box.setColor(CARD); box.setCornerRadius(dp(12));
    box.setStroke(dp(1), Palette.stroke(this)); input.setBackground(box); input.setPadding(dp(12), dp(10), dp(12), dp(10));
    col.addView(input, margin(0, dp(6)));

    Button open = new Button(this);
    open.setText("Load a list from a file");
    open.setAllCaps(false); open.setTextSize(12); open.setTextColor(TEXT);
    GradientDrawable ob = new GradientDrawable(); ob.setColor(CARD); ob.setCornerRadius(dp(999));
    open.setBackground(ob);
    open.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      pick.addCategory(Intent.CATEGORY_OPENABLE);
      pick.setType("*/*");
      pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/*", "application/json"});
      startActivityForResult(pick, PICK_LIST);
    } });
    col.addView(open, margin(dp(6), dp(6)));

    runButton = new Button(this);
    runButton.setText("Shelve these books");
    runButton.setAllCaps(false); runButton.setTextColor(Palette.onAccent(this));
    GradientDrawable rb = new GradientDrawable(); rb.setColor(VIOLET); rb.setCornerRadius(dp(999));
    runButton.setBackground(rb);
    runButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { importAll(); } });
    col.addView(runButton, margin(dp(10), dp(8)));

    status = new TextView(this);
    status.setTextColor(TEXT); status.setTextSize(13);
    col.addView(status, margin(dp(4), dp(6)));

    results = new LinearLayout(this);
    results.setOrientation(LinearLayout.VERTICAL);
    col.addView(results);

    Button back = new Button(this);
    back.setText("Back to the shelf");
    back.setAllCaps(false); back.setTextSize(12); back.setTextColor(TEXT);
    GradientDrawable bb = new GradientDrawable(); bb.setColor(CARD); bb.setCornerRadius(dp(999));
    back.setBackground(bb);
    back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
    col.addView(back, margin(dp(14), dp(8)));
  }

  @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Acts only on this screen's picker request when a file was chosen. A cancelled pick does
    // nothing.
    if (req == PICK_LIST && res == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      try {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("That file could not be opened");
        // Decodes the file as UTF-8. readLine drops "\n" and "\r\n", so the text is rejoined with
        // plain "\n" and replaces whatever was in the box.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
          String line;
          while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        input.setText(sb.toString().trim());
        status.setText("");
        toast("Loaded. Check the list, then shelve them.");
      } catch (Exception e) {
        // Any open or read failure is reported in a toast, and the box is left unchanged.
        toast("Could not read that file: " + e.getMessage());
      }
    }
  }

  private void importAll() {
    String raw = input.getText().toString();
    final List<String> entries = new ArrayList<>();
    // Blank and whitespace-only lines are dropped, e.g. "a\n\n  b \n" gives ["a", "b"].
    for (String line : raw.split("\n")) {
      String t = line.trim();
      if (!t.isEmpty()) entries.add(t);
    }
    if (entries.isEmpty()) { toast("Paste at least one link"); return; }
    // Both limits are checked before the button is disabled, so a rejected list leaves the screen
    // as it was.
    if (entries.size() > 80) { toast("That is more than 80 links — do them in two batches"); return; }
    // Disabled so a second run can't start while the worker is still busy. Earlier results are
    // cleared.
    runButton.setEnabled(false);
    results.removeAllViews();
    status.setText("Starting…");

    worker.execute(new Runnable() { @Override public void run() {
      final List<String> added = new ArrayList<>();
      final List<String> skipped = new ArrayList<>();
      final List<String> failed = new ArrayList<>();
      // A one-element array lets the worker add to the count while the final Runnable still
      // captures a final variable.
      final int[] filled = {0};
      // Lines are sent to the server in groups of GROUP.
      for (int start = 0; start < entries.size(); start += GROUP) {
        // End index of this group (exclusive), which is also the number of lines checked so far.
        // For example, with 5 entries and GROUP 1, start 2 gives done 3.
        final int done = Math.min(start + GROUP, entries.size());
        JSONObject body = new JSONObject();
        JSONArray lines = new JSONArray();
        try {
          for (int i = start; i < done; i++) lines.put(entries.get(i));
          body.put("lines", lines);
          JSONObject res = Api.postJson(BatchImportActivity.this, "/api/books/import-batch", body);
          collect(res.optJSONArray("added"), added);
          collect(res.optJSONArray("skipped"), skipped);
          // optInt returns 0 when "filed" is absent, so responses without it add nothing.
          filled[0] += res.optInt("filed");
          JSONArray errs = res.optJSONArray("failed");
          if (errs != null) for (int i = 0; i < errs.length(); i++) {
            JSONObject e = errs.optJSONObject(i);
            // Each failure reads "entry — reason", with fallbacks when either field is missing.
            if (e != null) failed.add(e.optString("entry", "a link") + " — " + e.optString("reason", "failed"));
          }
        } catch (Exception e) {
          // When a request throws, every line of its group is marked failed with the exception
          // message.
          for (int i = start; i < done; i++) failed.add(entries.get(i) + " — " + e.getMessage());
        }
        // Posts progress after every group using this group's done value.
        ui.post(new Runnable() { @Override public void run() {
          status.setText("Shelved " + added.size() + " of " + entries.size() + " (checked " + done + ")…");
        } });
      }
      ui.post(new Runnable() { @Override public void run() {
        runButton.setEnabled(true);
        status.setText("Done — " + added.size() + " on the shelf, " + skipped.size()
            + " already there, " + filled[0] + " filled in, " + failed.size() + " could not be read.");
        show("Added", added);
        show("Already on your shelf", skipped);
        show("Could not be read", failed);
        // The input is cleared only if something was added; otherwise the lines stay so they can
        // be run again.
        if (!added.isEmpty()) input.setText("");
      } });
    } });
  }

  /**
   * Appends each array element as a string, skipping empty ones. A null array adds nothing.
   */
  private void collect(JSONArray arr, List<String> into) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      String s = arr.optString(i, "");
      if (!s.isEmpty()) into.add(s);
    }
  }

  /**
   * Adds a heading with its count, then one bullet per item. An empty list adds nothing, so only
   * the non-empty categories appear.
   */
  private void show(String heading, List<String> items) {
    if (items.isEmpty()) return;
    TextView h = new TextView(this);
    h.setText(heading + " (" + items.size() + ")");
    h.setTextColor(TEXT); h.setTextSize(14); h.setTypeface(Typeface.DEFAULT_BOLD);
    results.addView(h, margin(dp(12), dp(2)));
    for (String item : items) {
      TextView t = new TextView(this);
      t.setText("• " + item);
      t.setTextColor(MUTED); t.setTextSize(12);
      results.addView(t);
    }
  }

  private void toast(final String message) {
    // Posting lets the method be called from any thread; on the main thread the toast shows on the
    // next loop pass.
    ui.post(new Runnable() { @Override public void run() { Toast.makeText(BatchImportActivity.this, message, Toast.LENGTH_LONG).show(); } });
  }

  private LinearLayout.LayoutParams margin(int top, int bottom) {
    // Full-width, wrap-height params with pixel top and bottom margins.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.topMargin = top; p.bottomMargin = bottom;
    return p;
  }

  /**
   * Converts dp to pixels by screen density, rounded to the nearest pixel.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
