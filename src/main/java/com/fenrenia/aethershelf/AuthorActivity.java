/*
 * Shows one author's page and lets the reader buy or shelve their Works. onCreate reads authorId
 * and penName from the launching intent and builds a back button above a scrolling body. load()
 * then fetches "/api/authors/<authorId>" on the single worker thread and posts render() to the
 * main thread, which rebuilds the body from the "author" object and the "works" array. Each work
 * row fetches its cover on that same worker, caching bitmaps by URL, and its button calls
 * purchase(). Every view change is posted through the ui handler, because the worker thread must
 * not touch views.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** An author's page: who they are and the Works they publish on this shelf,
 * each one buyable here. */
public class AuthorActivity extends Activity {
  /**
   * Holds everything below the back button. render() and the error path clear it before adding
   * views, so the "Opening…" placeholder never stays next to real content.
   */
  private LinearLayout body;
  /**
   * Colours are read once in onCreate. They must be set before buildUi(), which paints the root
   * with INK.
   */
  private int INK, CARD, VIOLET, MUTED, TEXT;
  private String authorId, penName;
  /**
   * One thread, so the page fetch, the cover downloads and the checkouts run one at a time in the
   * order they are queued. A checkout tapped early waits behind any cover downloads still pending.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * LruCache counts entries here, not bytes, so it keeps at most 24 bitmaps keyed by cover URL,
   * whatever their size.
   */
  private final LruCache<String, Bitmap> covers = new LruCache<>(24);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    authorId = getIntent().getStringExtra("authorId");
    penName = getIntent().getStringExtra("penName");
    INK = Palette.ink(this); CARD = Palette.card(this); VIOLET = Palette.accent(this); MUTED = Palette.muted(this); TEXT = Palette.text(this);

    View root = buildUi();
    // Adds the system bar heights to the base padding so the back button and the last row clear
    // the bars. For example, at density 2 with a 48px top inset: dp(12)=24, giving 72px of top
    // padding.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        v.setPadding(dp(18), dp(12) + insets.getSystemWindowInsetTop(), dp(18), dp(14) + insets.getSystemWindowInsetBottom());
        return insets;
      }
    });
    setContentView(root);
    // Runs after setContentView, so body already exists for the placeholder.
    load();
  }

  @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

  private View buildUi() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(INK);

    Button back = new Button(this); back.setText("Back"); back.setAllCaps(false); back.setTextColor(MUTED);
    back.setBackgroundColor(Color.TRANSPARENT); back.setPadding(0, 0, 0, 0);
    back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
    root.addView(back);

    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, dp(4), 0, 0);
    scroll.addView(body);
    // Height 0 with weight 1 makes the scroll view fill all the height left under the back button.
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    return root;
  }

  private void load() {
    final TextView loading = new TextView(this); loading.setText("Opening…"); loading.setTextColor(MUTED); loading.setTextSize(13);
    body.addView(loading);
    worker.execute(new Runnable() { @Override public void run() {
      try {
        // Blocking network call on the worker. Any exception, such as a failed request or bad
        // JSON, goes to the catch, which replaces the placeholder with the message.
        final JSONObject result = Api.getJson(AuthorActivity.this, "/api/authors/" + authorId);
        // A page that arrives after the screen is gone is dropped, as its covers can no longer be queued.
        ui.post(new Runnable() { @Override public void run() { if (!isDestroyed()) render(result); } });
      } catch (final Exception e) {
        ui.post(new Runnable() { @Override public void run() {
          body.removeAllViews();
          TextView t = new TextView(AuthorActivity.this); t.setText(e.getMessage() == null ? "That page could not be opened" : e.getMessage()); t.setTextColor(MUTED); body.addView(t);
        } });
      }
    } });
  }

  private void render(JSONObject result) {
    body.removeAllViews();
    JSONObject author = result.optJSONObject("author");
    // With no "author" object the body is left empty and no message is shown.
    if (author == null) return;

    // The server's penName wins. The intent extra is used only when the key is absent, and
    // "Author" when neither exists.
    String name = author.optString("penName", penName == null ? "Author" : penName);
    String bio = text(author, "bio");
    final String website = text(author, "website");
    // "mine" only changes the subtitle line; nothing else depends on it.
    boolean mine = result.optBoolean("mine", false);

    TextView nameV = new TextView(this); nameV.setText(name); nameV.setTextColor(TEXT); nameV.setTextSize(26);
    nameV.setTypeface(Typeface.create("serif", Typeface.BOLD)); body.addView(nameV);
    TextView role = new TextView(this); role.setText(mine ? "This is your author page" : "Author"); role.setTextColor(MUTED); role.setTextSize(12);
    role.setPadding(0, dp(2), 0, dp(10)); body.addView(role);

    if (!bio.isEmpty()) {
      TextView b = new TextView(this); b.setText(bio); b.setTextColor(TEXT); b.setTextSize(14); b.setLineSpacing(dp(3), 1f);
      body.addView(b);
    }
    if (!website.isEmpty()) {
      Button site = new Button(this); site.setText("About this author"); site.setAllCaps(false); site.setTextSize(13);
      // A 999dp radius is larger than half the 40dp height, so the button draws as a pill.
      site.setTextColor(Palette.onAccent(this)); site.setBackground(rounded(VIOLET, 999));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)); p.topMargin = dp(14); site.setLayoutParams(p);
      site.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        // Opens the raw website string. If no app can handle the URI, the catch shows the address
        // in a toast instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website))); }
        catch (Exception e) { Toast.makeText(AuthorActivity.this, website, Toast.LENGTH_LONG).show(); }
      } });
      body.addView(site);
      TextView u = new TextView(this); u.setText(prettyUrl(website)); u.setTextColor(MUTED); u.setTextSize(12);
      u.setPadding(0, dp(6), 0, 0); body.addView(u);
    }

    JSONArray works = result.optJSONArray("works");
    TextView wh = new TextView(this);
    // A missing or empty "works" array gives the empty-shelf heading, and the loop below adds no
    // rows.
    wh.setText(works == null || works.length() == 0 ? "Nothing published here yet" : "Published here");
    wh.setTextColor(TEXT); wh.setTextSize(16); wh.setTypeface(Typeface.create("serif", Typeface.BOLD));
    wh.setPadding(0, dp(24), 0, dp(8)); body.addView(wh);

    if (works != null) for (int i = 0; i < works.length(); i++) {
      JSONObject w = works.optJSONObject(i);
      // Entries that are not JSON objects are skipped.
      if (w != null) body.addView(workRow(w));
    }
  }

  private View workRow(final JSONObject w) {
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(rounded(CARD, 14)); row.setPadding(dp(10), dp(10), dp(10), dp(10));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rp.bottomMargin = dp(10); row.setLayoutParams(rp);

    final ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // Fixed 56×78dp cover slot. Its INK background stays visible when there is no cover or the
    // download fails.
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(56), dp(78)); cp.rightMargin = dp(12); cover.setLayoutParams(cp);
    cover.setBackground(rounded(INK, 8)); row.addView(cover);

    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    // Width 0 with weight 1 gives the text column all the width left beside the cover.
    col.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    TextView t = new TextView(this); t.setText(w.optString("title", "Untitled")); t.setTextColor(TEXT); t.setTextSize(15); t.setTypeface(Typeface.create("serif", Typeface.BOLD)); col.addView(t);

    // A missing priceCents counts as 0, which is shown as "Free". For example, 1299 becomes 12.99
    // and displays "$12.99"; Locale.US keeps the dot as the decimal separator.
    final int cents = w.optInt("priceCents", 0);
    TextView price = new TextView(this);
    price.setText(cents == 0 ? "Free" : "$" + String.format(Locale.US, "%.2f", cents / 100.0));
    price.setTextColor(cents == 0 ? MUTED : VIOLET); price.setTextSize(12); price.setPadding(0, dp(3), 0, 0); col.addView(price);

    Button buy = new Button(this);
    buy.setText(cents == 0 ? "Add to my shelf" : "Buy");
    buy.setAllCaps(false); buy.setTextSize(12); buy.setTextColor(Palette.onAccent(this)); buy.setBackground(rounded(VIOLET, 999));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34)); bp.topMargin = dp(6); buy.setLayoutParams(bp);
    // Passes the whole work object; purchase() needs only its "id".
    buy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { purchase(w); } });
    col.addView(buy);

    String blurb = text(w, "blurb");
    if (!blurb.isEmpty()) { TextView d = new TextView(this); d.setText(blurb); d.setTextColor(MUTED); d.setTextSize(12); d.setMaxLines(3); d.setPadding(0, dp(4), 0, 0); col.addView(d); }
    row.addView(col);

    // On a cache hit the cover is set at once. On a miss it is downloaded on the worker, cached,
    // then posted to the main thread. Failures and null bitmaps are silently ignored.
    final String url = w.optString("coverUrl", "");
    if (!url.isEmpty()) {
      Bitmap hit = covers.get(url);
      if (hit != null) cover.setImageBitmap(hit);
      else worker.execute(new Runnable() { @Override public void run() {
        try { final Bitmap bmp = Api.getBitmap(AuthorActivity.this, url); if (bmp != null) { covers.put(url, bmp); ui.post(new Runnable() { @Override public void run() { cover.setImageBitmap(bmp); } }); } }
        catch (Exception ignored) { }
      } });
    }
    return row;
  }

  /**
   * Turns a missing key, or the literal text "null" that optString gives for a JSON null, into an
   * empty string. Other values are trimmed.
   */
  private static String text(JSONObject o, String k) { String v = o.optString(k, ""); return v == null || "null".equals(v) ? "" : v.trim(); }

  /**
   * Works without an id are ignored. Otherwise an empty JSON body is POSTed to the work's checkout
   * endpoint on the worker.
   */
  private void purchase(final JSONObject w) {
    final String workId = w.optString("id");
    if (workId.isEmpty()) return;
    worker.execute(new Runnable() { @Override public void run() {
      try {
        final JSONObject result = Api.postJson(AuthorActivity.this, "/api/works/" + workId + "/checkout", new JSONObject());
        ui.post(new Runnable() { @Override public void run() {
          // Outcomes are checked in order: a checkout URL is opened first, then the "free" and
          // "alreadyOwned" flags, then the server's "message" or a fallback.
          String checkout = result.optString("url", "");
          if (!checkout.isEmpty()) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checkout))); }
            catch (Exception e) { Toast.makeText(AuthorActivity.this, checkout, Toast.LENGTH_LONG).show(); }
          } else if (result.optBoolean("free")) {
            Toast.makeText(AuthorActivity.this, "Added to your shelf", Toast.LENGTH_LONG).show();
          } else if (result.optBoolean("alreadyOwned")) {
            Toast.makeText(AuthorActivity.this, "That is already on your shelf", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(AuthorActivity.this, result.optString("message", "That did not work"), Toast.LENGTH_LONG).show();
          }
        } });
      } catch (final Exception e) {
        // Request failures show the exception message in a toast, or a fallback if it has none.
        ui.post(new Runnable() { @Override public void run() { Toast.makeText(AuthorActivity.this, e.getMessage() == null ? "That did not work" : e.getMessage(), Toast.LENGTH_LONG).show(); } });
      }
    } });
  }

  private static String prettyUrl(String url) {
    String s = url.replaceFirst("^https?://", "").replaceFirst("/$", "");
    return s.replaceFirst("^www\\.", "");
  }

  /**
   * The radius is given in dp and converted, so corners scale with screen density.
   */
  private GradientDrawable rounded(int color, int radiusDp) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d; }
  /**
   * Scales by screen density and rounds, e.g. dp(18) at density 2.75 is 49.5, which rounds to
   * 50px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
