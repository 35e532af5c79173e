/*
 * Builds a settings screen in code and fills it from account data that background requests fetch.
 * `build()` rebuilds every view from the activity's fields, so each async step stores its result
 * in a field on the main thread and then calls `build()` again. A single worker thread runs every
 * network call in the order it is submitted, and results come back to the main thread through a
 * handler. Taps on appearance, text size or page width store a preference and call `recreate()`,
 * so the new instance reads everything again from `onCreate()`.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account, export and Google Play Books sections appear only when `Api.signedIn` is true. The
 * Account section waits until the owner status has loaded.
 */
public class SettingsActivity extends Activity {
  /**
   * Request code handed to the document picker; `onActivityResult` ignores any result that does
   * not carry it.
   */
  private static final int SAVE_EXPORT = 2101;
  /**
   * A single thread, so network tasks run one after another: a long export holds back any later
   * status, tidy or sync request until it ends.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Posts results from the worker back to the main thread, the only thread that touches views or
   * the state fields below.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private LinearLayout content;
  /**
   * Theme colours, read once in `onCreate`; a mode change reaches them only through `recreate()`.
   */
  private int INK, CARD, VIOLET, MUTED, TEXT;
  /**
   * Account status from the owner status endpoint. Null means not loaded yet, and `build()` then
   * stops after the free library section.
   */
  private JSONObject status;
  /**
   * Last Google status. Null means not loaded or last check failed, which makes the Google section
   * offer a manual check.
   */
  private JSONObject googleStatus;
  /**
   * Export text kept across rebuilds, because `exportLine` is a new view after every `build()` and
   * starts from this value.
   */
  private String exportNote;
  /**
   * Keeps the summary request to one per activity instance; rebuilds from status results would
   * otherwise ask again.
   */
  private boolean exportSummaryLoaded;
  /**
   * The export text view from the latest `build()`, or null when signed out, in which case notes
   * are only stored.
   */
  private TextView exportLine;
  /**
   * Set while a Google status request is in flight, so repeated `onResume` calls or taps do not
   * queue duplicates.
   */
  private boolean googleStatusLoading;

  /**
   * `content` must exist before `build()`, and `build()` runs before `load()` so the screen shows
   * placeholders while the first request is pending.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    INK = Palette.ink(this); CARD = Palette.card(this); VIOLET = Palette.accent(this);
    MUTED = Palette.muted(this); TEXT = Palette.text(this);
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(INK);
    content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(24), dp(20), dp(24));
    // Re-applies the base padding plus the system bar insets each time insets are dispatched. The
    // padding on the line above only covers the moment before the first dispatch.
    scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        content.setPadding(dp(20), dp(24) + insets.getSystemWindowInsetTop(), dp(20), dp(24) + insets.getSystemWindowInsetBottom());
        return insets;
      }
    });
    scroll.addView(content); setContentView(scroll);
    build();
    load();
  }

  /**
   * Runs after `onCreate` too, so the Google status is first fetched here on start and fetched
   * again whenever the screen returns to the front.
   */
  @Override protected void onResume() {
    super.onResume();
    if (Api.signedIn(this)) {
      refreshGoogleStatus();
    }
  }

  /**
   * Clears and re-creates every view from the current fields. It is safe to call again after any
   * async result, but any view reference held from an earlier call no longer sits on screen.
   */
  private void build() {
    content.removeAllViews();
    TextView h = new TextView(this); h.setText("Settings"); h.setTextColor(TEXT); h.setTextSize(22); h.setTypeface(Typeface.create("serif", Typeface.BOLD));
    content.addView(h, margin(0, dp(4)));

    // Appearance: 0 follows the system, 1 is light, 2 is dark.
    addHeading("Appearance");
    LinearLayout segs = new LinearLayout(this); segs.setOrientation(LinearLayout.HORIZONTAL);
    segs.addView(modeButton("System", 0, 1, true));
    segs.addView(modeButton("Light", 1, 1, false));
    segs.addView(modeButton("Dark", 2, 1, false));
    content.addView(segs, margin(dp(2), dp(14)));

    addHeading("Reading");
    addFine("Text size");
    // The two arrays line up by index: each label's button stores the scale at the same position.
    final float[] scales = {0.95f, 1.05f, 1.20f, 1.35f};
    final String[] stops = {"Small", "Normal", "Large", "Largest"};
    LinearLayout fonts = new LinearLayout(this); fonts.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < scales.length; i++) {
      final float scale = scales[i];
      // Compared with a small tolerance because the stored value is a float. A stored scale that
      // matches none of the four leaves no step highlighted.
      boolean on = Math.abs(Prefs.readScale(this) - scale) < 0.001f;
      Button b = new Button(this); b.setText(stops[i]); b.setAllCaps(false); b.setTextSize(11);
      b.setTextColor(on ? Palette.onAccent(this) : TEXT);
      // A radius far beyond the button height rounds both ends fully into a pill shape; the same
      // value is used for every pill below.
      GradientDrawable bg = new GradientDrawable(); bg.setColor(on ? VIOLET : CARD); bg.setCornerRadius(dp(999)); b.setBackground(bg);
      b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        Prefs.setReadScale(SettingsActivity.this, scale);
        // Rebuild so the selected step reflects the new choice.
        recreate();
      }});
      // Zero width with weight 1 splits the row equally among the four steps; only steps after the
      // first get a gap on the left.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
      if (i > 0) lp.leftMargin = dp(6); fonts.addView(b, lp);
    }
    content.addView(fonts, margin(dp(4), dp(12)));

    addFine("Page width");
    LinearLayout lanes = new LinearLayout(this); lanes.setOrientation(LinearLayout.HORIZONTAL);
    lanes.addView(widthButton("Narrow column", false, 1, true));
    lanes.addView(widthButton("Wide column", true, 1, false));
    content.addView(lanes, margin(dp(4), dp(10)));

    addHeading("Your library");
    addFine("A shelf you cannot leave is not yours. Export puts every book you shelved, bought and published into one zip — the files, the covers, and a plain list of everything — readable by any other app, or by none.");
    if (Api.signedIn(this)) {
      exportLine = new TextView(this); exportLine.setTextColor(MUTED); exportLine.setTextSize(12);
      // Shows any note kept from before this rebuild, such as export progress, rather than
      // resetting it to the placeholder.
      exportLine.setText(exportNote == null ? "Adding up what you have…" : exportNote);
      content.addView(exportLine, margin(dp(2), dp(8)));
      Button export = new Button(this); export.setText("Export my whole library"); export.setAllCaps(false);
      export.setTextColor(Palette.onAccent(this)); GradientDrawable exportBg = new GradientDrawable(); exportBg.setColor(VIOLET); exportBg.setCornerRadius(dp(999)); export.setBackground(exportBg);
      export.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startExport(); }});
      content.addView(export, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      addFine("You choose where it goes — Downloads or Files. Nothing is deleted here.");
      // Returns at once after the first call, so rebuilds only reuse the stored note.
      loadExportSummary();
      Button recoverCovers = new Button(this); recoverCovers.setText("Recover missing covers"); recoverCovers.setAllCaps(false);
      recoverCovers.setTextColor(TEXT); GradientDrawable coverBg = new GradientDrawable(); coverBg.setColor(CARD); coverBg.setCornerRadius(dp(999)); recoverCovers.setBackground(coverBg);
      recoverCovers.setOnClickListener(v -> startActivity(new Intent(this, CoverRecoveryActivity.class)));
      content.addView(recoverCovers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      addFine("Recover artwork from files already on your shelf, without re-importing.");
      Button tidy = new Button(this); tidy.setText("Tidy titles and authors"); tidy.setAllCaps(false);
      tidy.setTextColor(TEXT); GradientDrawable tidyBg = new GradientDrawable(); tidyBg.setColor(CARD); tidyBg.setCornerRadius(dp(999)); tidy.setBackground(tidyBg);
      tidy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { previewTidy(); }});
      content.addView(tidy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
      addFine("Books that came in with the author or the series still in the title get those pulled out into their own fields. You see the list before anything changes.");
    } else {
      addFine("Sign in and this is where you would take your library with you.");
    }
    addGoogleBooksSection();

    addHeading("Getting help");
    addFine("If a book will not open, or the text looks wrong, open it and tap \"Report a problem\". Your report reaches whoever runs this shelf, with the book title attached.");
    if (Api.signedIn(this)) {
      Button myReports = new Button(this); myReports.setText("My reports and replies"); myReports.setAllCaps(false);
      myReports.setTextColor(TEXT); GradientDrawable myBg = new GradientDrawable(); myBg.setColor(CARD); myBg.setCornerRadius(dp(999)); myReports.setBackground(myBg);
      myReports.setOnClickListener(v -> loadMyReports());
      content.addView(myReports, margin(dp(4), dp(8)));
    }

    addHeading("Free library");
    addFine("Cannot afford a book? Open Lantern Reading Room keeps the same titles free to read, in your browser, for anyone who cannot pay for them.");
    Button free = new Button(this); free.setText("Open the free library"); free.setAllCaps(false);
    free.setTextColor(TEXT); GradientDrawable freeBg = new GradientDrawable(); freeBg.setColor(CARD); freeBg.setCornerRadius(dp(999)); free.setBackground(freeBg);
    free.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // With no app to open the address, the toast shows it so it can still be copied by hand.
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FREE_LIBRARY_URL))); }
      catch (Exception e) { Toast.makeText(SettingsActivity.this, FREE_LIBRARY_URL, Toast.LENGTH_LONG).show(); }
    }});
    content.addView(free, margin(dp(6), dp(10)));
    // Until the owner status arrives, nothing below is built, including Check again and Sign out.
    // A failed load leaves the screen at this point with an error line added.
    if (status == null) { addFine("Checking your account…"); return; }

    addHeading("Account");
    String email = status.optString("email", "");
    addLine(email.isEmpty() ? "Signed in" : email);
    String accountId = status.optString("accountId", "");
    if (!accountId.isEmpty()) {
      addFine("Account id " + accountId);
    }
    // Missing keys fall back to false, so an incomplete status reply renders as a reader account
    // with no claim form.
    boolean owner = status.optBoolean("isOwner", false);
    TextView role = new TextView(this); role.setText(owner ? "Owner of this deployment" : "Reader account");
    role.setTextColor(owner ? Palette.onAccent(this) : TEXT); role.setTextSize(14); role.setTypeface(Typeface.DEFAULT_BOLD);
    GradientDrawable rb = new GradientDrawable(); rb.setColor(owner ? VIOLET : CARD); rb.setCornerRadius(dp(999)); role.setBackground(rb);
    role.setPadding(dp(16), dp(9), dp(16), dp(9));
    // WRAP_CONTENT, so the badge is only as wide as its text.
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); rp.topMargin = dp(12); rp.bottomMargin = dp(14);
    content.addView(role, rp);

    if (owner) {
      Button console = new Button(this); console.setText("Owner settings"); console.setAllCaps(false);
      console.setTextColor(Palette.onAccent(this)); GradientDrawable cb = new GradientDrawable(); cb.setColor(VIOLET); cb.setCornerRadius(dp(999)); console.setBackground(cb);
      console.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, OwnerActivity.class)); }});
      content.addView(console, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    } else {
      boolean listed = status.optBoolean("emailOnList", false);
      addFine("Address on the owner list: " + (listed ? "yes" : "no"));
      // The hint about sharing the id appears only when the reader is not listed and an id is
      // actually shown above.
      if (!listed && !accountId.isEmpty()) {
        addFine("Owners are added by account id. Yours is above — copy it to the person who runs this deployment.");
      }
      if (status.optBoolean("claimAvailable", false)) {
        addLine("No owner exists yet. Enter the claim code:");
        // The field is replaced on every rebuild; `claim()` reads whichever one was built last.
        claimField = new EditText(this); claimField.setHint("Claim code"); claimField.setTextColor(TEXT);
        claimField.setHintTextColor(MUTED); claimField.setInputType(InputType.TYPE_CLASS_TEXT);
        GradientDrawable ib = new GradientDrawable(); ib.setColor(CARD); ib.setCornerRadius(dp(12)); ib.setStroke(dp(1), Palette.stroke(this));
        claimField.setBackground(ib); claimField.setPadding(dp(12), dp(12), dp(12), dp(12));
        content.addView(claimField, margin(dp(8), dp(8)));
        Button claim = new Button(this); claim.setText("Claim owner access"); claim.setAllCaps(false);
        claim.setTextColor(Palette.onAccent(this)); GradientDrawable clb = new GradientDrawable(); clb.setColor(VIOLET); clb.setCornerRadius(dp(999)); claim.setBackground(clb);
        claim.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ claim(); }});
        content.addView(claim, margin(0, dp(14)));
      }
    }

    Button again = new Button(this); again.setText("Check again"); again.setAllCaps(false);
    again.setTextColor(TEXT); GradientDrawable ab = new GradientDrawable(); ab.setColor(CARD); ab.setCornerRadius(dp(999)); again.setBackground(ab);
    // Clearing `status` first makes the rebuild show the checking placeholder until `load()` posts
    // a fresh result.
    again.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ status = null; build(); load(); }});
    content.addView(again, margin(dp(6), dp(10)));

    Button signOut = new Button(this); signOut.setText("Sign out of this device"); signOut.setAllCaps(false);
    signOut.setTextColor(MUTED); GradientDrawable sb = new GradientDrawable(); sb.setColor(Color.TRANSPARENT); signOut.setBackground(sb);
    // Revokes the session, then goes back to the main screen with CLEAR_TOP and finishes this one
    // so it is not left on the back stack.
    signOut.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ Api.revoke(SettingsActivity.this);
      startActivity(new Intent(SettingsActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); }});
    content.addView(signOut, margin(0, dp(4)));
  }

  /**
   * `mode` is the appearance code; `w` is the layout weight, and `first` drops the left gap so the
   * row starts flush.
   */
  private Button modeButton(String label, final int mode, float w, boolean first) {
    Button b = new Button(this); b.setText(label); b.setAllCaps(false);
    boolean on = Palette.mode(this) == mode;
    b.setTextColor(on ? Palette.onAccent(this) : TEXT);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(on ? VIOLET : CARD); bg.setCornerRadius(dp(999)); b.setBackground(bg);
    b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Palette.setMode(SettingsActivity.this, mode); recreate(); }});
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), w);
    if (!first) lp.leftMargin = dp(8); b.setLayoutParams(lp); return b;
  }

  /**
   * Highlights whichever button's `wide` flag equals the stored preference, so exactly one of the
   * pair is lit.
   */
  private Button widthButton(String label, final boolean wide, float w, boolean first) {
    Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(12);
    boolean on = Prefs.wide(this) == wide;
    b.setTextColor(on ? Palette.onAccent(this) : TEXT);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(on ? VIOLET : CARD); bg.setCornerRadius(dp(999)); b.setBackground(bg);
    b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Prefs.setWide(SettingsActivity.this, wide); recreate(); }});
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), w);
    if (!first) lp.leftMargin = dp(8); b.setLayoutParams(lp); return b;
  }

  private EditText claimField;

  /**
   * When signed out, no request is made and the view is rebuilt with a null status. Otherwise the
   * fetch runs on the worker and its result replaces `status` and rebuilds the screen.
   */
  private void load() {
    if (!Api.signedIn(this)) { status = null; build(); return; }
    worker.execute(new Runnable() { public void run() {
      try {
        final JSONObject result = Api.getJson(SettingsActivity.this, "/api/owner/status");
        ui.post(new Runnable() { public void run() { status = result; build(); }});
      } catch (final Exception e) {
        ui.post(new Runnable() { public void run() {
          // Appended after the checking placeholder rather than through a rebuild, so the next
          // `build()` removes it.
          addFine("Could not load your account: " + e.getMessage());
        }});
      }
    }});
  }

  // Asked once while the screen is open.
  private void loadExportSummary() {
    // A `recreate()` starts a new instance with this flag false, so the summary is fetched once
    // more after a preference change.
    if (exportSummaryLoaded) return;
    exportSummaryLoaded = true;
    worker.execute(new Runnable() { public void run() {
      try {
        final String line = summaryLine(Api.getJson(SettingsActivity.this, "/api/export/summary"));
        // Skipped if a note is already set, so a summary that arrives late never overwrites export
        // progress or an export result.
        ui.post(new Runnable() { public void run() { if (exportNote == null) setExportNote(line); }});
      } catch (Exception e) {
        // The export still works; the line simply says nothing about size.
        ui.post(new Runnable() { public void run() { if (exportNote == null) setExportNote("Everything you have here, in one zip."); }});
      }
    }});
  }

  /**
   * Missing counts read as zero. Example: books 1, files 3, bytes 5242880, purchases 2, published
   * 0 gives "1 book · 3 with files · about 5.0 MB · 2 recorded purchases". Zero parts other than
   * books are left out.
   */
  private static String summaryLine(JSONObject data) {
    int books = data.optInt("books");
    int withFiles = data.optInt("files");
    int purchases = data.optInt("purchases");
    int published = data.optInt("published");
    StringBuilder line = new StringBuilder();
    line.append(books).append(books == 1 ? " book" : " books");
    if (withFiles > 0) line.append(" · ").append(withFiles).append(withFiles == 1 ? " with a file" : " with files");
    long bytes = data.optLong("bytes");
    if (bytes > 0) line.append(" · about ").append(mb(bytes));
    // A non-breaking space keeps "recorded purchase(s)" together when the line wraps.
    if (purchases > 0) line.append(" · ").append(purchases).append(" recorded\u00a0purchase").append(purchases == 1 ? "" : "s");
    if (published > 0) line.append(" · ").append(published).append(" published");
    return line.toString();
  }

  private void startExport() {
    // Locale.US keeps the date digits and pattern the same on any device locale.
    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // The person picks where the zip is saved.
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    // Limits the picker to providers whose result can be opened as a stream, which
    // `onActivityResult` needs.
    create.addCategory(Intent.CATEGORY_OPENABLE);
    create.setType("application/zip");
    create.putExtra(Intent.EXTRA_TITLE, "aether-shelf-library-" + day + ".zip");
    try {
      startActivityForResult(create, SAVE_EXPORT);
    } catch (Exception e) {
      // No document provider on this device.
      Toast.makeText(this, "This device has no place to save a file", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelling the picker, or a result without a Uri, leaves the export note untouched.
    if (requestCode != SAVE_EXPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
    final Uri target = data.getData();
    final String name = Api.displayName(this, target);
    setExportNote("Packing your library…");
    worker.execute(new Runnable() { public void run() {
      try {
        // Opened on the worker; a null stream is turned into an error so it reaches the same
        // failure path as a download error.
        OutputStream into = getContentResolver().openOutputStream(target);
        if (into == null) throw new IllegalStateException("Could not write to " + name);
        // Progress callbacks arrive off the main thread, so each one posts its own note update.
        final long total = Api.download(SettingsActivity.this, "/api/export", into, new Api.Progress() {
          public void onBytes(final long read, final long of) {
            ui.post(new Runnable() { public void run() {
              String gotten = mb(read);
              // A total of zero or less is treated as unknown, and only the received amount is
              // shown, e.g. "Packing your library… 3.2 MB".
              setExportNote(of > 0 ? "Packing your library… " + gotten + " of about " + mb(of) : "Packing your library… " + gotten);
            }});
          }
        });
        ui.post(new Runnable() { public void run() {
          setExportNote("Saved — " + name + ", " + mb(total));
          Toast.makeText(SettingsActivity.this, "Your library is saved as " + name, Toast.LENGTH_LONG).show();
        }});
      } catch (final Exception e) {
        ui.post(new Runnable() { public void run() {
          setExportNote("Export did not finish: " + e.getMessage());
          Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }});
      }
    }});
  }

  /**
   * Stores the note first, so a rebuild that happens while the export runs still shows the latest
   * text.
   */
  private void setExportNote(String text) {
    exportNote = text;
    if (exportLine != null) exportLine.setText(text);
  }

  /**
   * Binary megabytes with one decimal: 1572864 bytes gives "1.5 MB" and 0 gives "0.0 MB".
   */
  private static String mb(long bytes) {
    return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
  }

  private void claim() {
    // A null field, meaning no claim form has been built, counts as an empty code and stops with a
    // prompt before any request.
    final String code = claimField == null ? "" : claimField.getText().toString().trim();
    if (code.isEmpty()) { Toast.makeText(this, "Enter the claim code", Toast.LENGTH_SHORT).show(); return; }
    worker.execute(new Runnable() { public void run() {
      try {
        JSONObject body = new JSONObject(); body.put("code", code);
        Api.postJson(SettingsActivity.this, "/api/owner/claim", body);
        ui.post(new Runnable() { public void run() {
          Toast.makeText(SettingsActivity.this, "You now run this deployment", Toast.LENGTH_LONG).show();
          // Reloads status because a successful claim changes the owner role and hides the claim
          // form.
          status = null; build(); load();
        }});
      } catch (final Exception e) {
        ui.post(new Runnable() { public void run() { Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); }});
      }
    }});
  }

  // Show the proposed fixes before changing anything.
  private void previewTidy() {
    // The request sends an empty body with no apply flag, and the reply is only a list of proposed
    // changes that goes to the confirmation dialog.
    worker.execute(new Runnable() { public void run() {
      try {
        JSONObject preview = Api.postJson(SettingsActivity.this, "/api/books/tidy", new JSONObject());
        ui.post(new Runnable() { public void run() { confirmTidy(preview); }});
      } catch (final Exception e) {
        ui.post(new Runnable() { public void run() {
          Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }});
      }
    }});
  }

  private void confirmTidy(JSONObject preview) {
    // A missing "changes" array is treated like an empty one, so the method ends with a toast and
    // no dialog.
    JSONArray changes = preview.optJSONArray("changes");
    int total = changes == null ? 0 : changes.length();
    if (total == 0) {
      Toast.makeText(this, "Nothing in your library needs tidying", Toast.LENGTH_LONG).show();
      return;
    }
    final StringBuilder list = new StringBuilder();
    // At most 12 entries are listed. With 15 changes, 12 are shown, followed by "…and 3 more."
    int shown = Math.min(total, 12);
    for (int i = 0; i < shown; i++) {
      JSONObject change = changes.optJSONObject(i);
      // Entries that are not objects are skipped but still use up one of the 12 slots.
      if (change == null) continue;
      list.append("• ").append(change.optString("before")).append("\n   → ").append(change.optString("title"));
      // `isNull` is true for absent or null keys, so those fields count as empty and add no
      // separator.
      String author = change.isNull("author") ? "" : change.optString("author");
      String series = change.isNull("series") ? "" : change.optString("series");
      String number = change.isNull("number") ? "" : change.optString("number");
      if (!author.isEmpty()) list.append(" · ").append(author);
      if (!series.isEmpty()) list.append(" · ").append(series);
      if (!number.isEmpty()) list.append(" #").append(number);
      list.append("\n\n");
    }
    if (total > shown) list.append("…and ").append(total - shown).append(" more.\n");
    new AlertDialog.Builder(this)
        .setTitle(total + (total == 1 ? " title" : " titles") + " to tidy")
        .setMessage(list.toString().trim())
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Change them", new DialogInterface.OnClickListener() {
          // Applying sends no copy of the previewed list; the server works out the changes again
          // on its own.
          public void onClick(DialogInterface dialog, int which) { applyTidy(); }
        })
        .show();
  }

  private void applyTidy() {
    worker.execute(new Runnable() { public void run() {
      try {
        JSONObject done = Api.postJson(SettingsActivity.this, "/api/books/tidy?apply=1", new JSONObject());
        int changed = done.optInt("count", 0);
        int remaining = done.optInt("remaining", 0);
        int noAuthor = done.optInt("withoutAuthor", 0);
        // Example: count 1, remaining 0, withoutAuthor 2 gives "1 title tidied. 2 still have no
        // author: long-press a book, then Author." All zeros give "Nothing left to tidy".
        String message = changed == 0 && remaining == 0
            ? "Nothing left to tidy"
            : changed + (changed == 1 ? " title tidied" : " titles tidied")
                + (remaining > 0 ? ". " + remaining + " more to check — tap again." : "");
        if (noAuthor > 0) message += ". " + noAuthor + " still have no author: long-press a book, then Author.";
        final String shown = message;
        ui.post(new Runnable() { public void run() {
          Toast.makeText(SettingsActivity.this, shown, Toast.LENGTH_LONG).show();
        }});
      } catch (final Exception e) {
        ui.post(new Runnable() { public void run() {
          Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }});
      }
    }});
  }

  /**
   * The whole text is assembled on the worker, and only the dialog is shown from the main thread.
   */
  private void loadMyReports() {
    Toast.makeText(this, "Checking your reports…", Toast.LENGTH_SHORT).show();
    worker.execute(() -> {
      try {
        // A reply with no "reports" array is treated like an empty list.
        JSONArray reports = Api.getJson(this, "/api/support/mine").optJSONArray("reports");
        StringBuilder text = new StringBuilder();
        if (reports == null || reports.length() == 0) {
          text.append("You have not sent any reports yet.");
        } else {
          for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report == null) continue;
            // A blank line separates reports. The check runs before appending, so skipped entries
            // add no stray gap at the start.
            if (text.length() > 0) text.append("\n\n");
            String book = report.optString("bookTitle", "");
            text.append(book.isEmpty() ? "Book report" : book)
                .append(" · ").append(report.optString("status", "open")).append("\n")
                .append(report.optString("message", ""));
            String note = report.optString("ownerNote", "");
            if (!note.isEmpty()) text.append("\n\nOwner reply: ").append(note);
          }
        }
        String shown = text.toString();
        ui.post(() -> {
          // A screen left while the request ran has no window left to show the dialog on.
          if (isFinishing() || isDestroyed()) return;
          new AlertDialog.Builder(this)
            .setTitle("My reports and replies")
            .setMessage(shown)
            .setPositiveButton("Close", null)
            .show();
        });
      } catch (Exception error) {
        ui.post(() -> Toast.makeText(this,
            "Could not load your reports: " + error.getMessage(), Toast.LENGTH_LONG).show());
      }
    });
  }

  /**
   * Does nothing while a check is already running or when signed out. The flag is set here and
   * cleared only on the main thread when the result or failure comes back.
   */
  private void refreshGoogleStatus() {
    if (googleStatusLoading || !Api.signedIn(this)) return;
    googleStatusLoading = true;
    worker.execute(new Runnable() { public void run() {
      try {
        // This local `status` shadows the account status field; inside this task the name means
        // the Google status.
        final JSONObject status = Api.getJson(SettingsActivity.this, "/api/google/status");
        ui.post(() -> {
          googleStatus = status;
          googleStatusLoading = false;
          build();
        });
      } catch (final Exception error) {
        // On failure the screen is not rebuilt, so the Google section keeps what the last build
        // drew until something else calls `build()`.
        ui.post(() -> {
          googleStatusLoading = false;
          googleStatus = null;
          Toast.makeText(SettingsActivity.this,
              "Google status could not be checked: " + error.getMessage(), Toast.LENGTH_LONG).show();
        });
      }
    }});
  }

  /**
   * Checks the possible states in a fixed order: signed out, status not loaded, sync not
   * configured, not connected, connected. Each of the earlier branches returns after adding its
   * own views.
   */
  private void addGoogleBooksSection() {
    addHeading("Google Play Books");
    if (!Api.signedIn(this)) {
      addFine("Sign in to connect your own Google Play Books account.");
      return;
    }
    // The wording depends on the loading flag as it stands at build time. The manual check button
    // goes through the same duplicate guard as `onResume`.
    if (googleStatus == null) {
      addFine(googleStatusLoading ? "Checking Google connection…" : "Google connection status has not loaded yet.");
      Button check = new Button(this); check.setText("Check Google connection");
      check.setAllCaps(false);
      check.setOnClickListener(v -> refreshGoogleStatus());
      content.addView(check, margin(dp(4), dp(8)));
      return;
    }
    if (!googleStatus.optBoolean("configured", false)) {
      addFine("Automatic sync is not configured on this deployment yet.");
      return;
    }
    if (!googleStatus.optBoolean("connected", false)) {
      addFine("First use your Aether Shelf account in the browser, then choose the separate Google account that owns your Play Books. This does not change your Shelf sign-in or owner rights.");
      Button connect = new Button(this); connect.setText("Connect Google Play Books");
      connect.setAllCaps(false); connect.setTextColor(Palette.onAccent(this));
      GradientDrawable bg = new GradientDrawable(); bg.setColor(VIOLET); bg.setCornerRadius(dp(999)); connect.setBackground(bg);
      connect.setOnClickListener(v -> {
        // Disabled while the request runs so repeated taps do not start several connection
        // attempts.
        connect.setEnabled(false);
        worker.execute(() -> {
          try {
            String path = Api.postJson(this, "/api/google/connect-ticket", new JSONObject()).getString("path");
            // Only a path of exactly this shape, with 72 lowercase hex digits or hyphens after the
            // prefix, is opened. Anything else becomes an error instead of being appended to the
            // base address.
            if (!path.matches("/api/google/start\\?ticket=[a-f0-9-]{72}")) {
              throw new IllegalStateException("Invalid connection link");
            }
            ui.post(() -> {
              // Skips opening the browser if the screen is closing or gone by the time the reply
              // arrives.
              if (isFinishing() || isDestroyed()) return;
              connect.setEnabled(true);
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.base(this) + path)));
            });
          } catch (final Exception error) {
            ui.post(() -> {
              if (isDestroyed()) return;
              connect.setEnabled(true);
              Toast.makeText(this, "Could not start Google connection: " + error.getMessage(), Toast.LENGTH_LONG).show();
            });
          }
        });
      });
      content.addView(connect, margin(dp(4), dp(8)));
      return;
    }
    // An empty or missing sync time changes only the wording; both messages mean connected.
    String synced = googleStatus.optString("syncedAt", "");
    addLine(synced.isEmpty() ? "Connected to the Google account linked to this shelf account."
        : "Connected · last synced " + synced);
    addFine("Only purchased-book titles and listing details are imported. Google does not provide the book files.");
    Button sync = new Button(this); sync.setText("Sync Google Play Books now");
    sync.setAllCaps(false); sync.setTextColor(Palette.onAccent(this));
    GradientDrawable syncBg = new GradientDrawable(); syncBg.setColor(VIOLET); syncBg.setCornerRadius(dp(999)); sync.setBackground(syncBg);
    sync.setOnClickListener(v -> runGoogleSync());
    content.addView(sync, margin(dp(4), dp(6)));
    Button disconnect = new Button(this); disconnect.setText("Disconnect Google");
    disconnect.setAllCaps(false); disconnect.setTextColor(TEXT);
    disconnect.setOnClickListener(v -> disconnectGoogle());
    content.addView(disconnect, margin(dp(2), dp(4)));
  }

  /**
   * Runs the sync, then fetches status again so the rebuilt section shows the new last-synced
   * time. A failure of either request is reported by the same failure toast.
   */
  private void runGoogleSync() {
    worker.execute(new Runnable() { public void run() {
      try {
        JSONObject result = Api.postJson(SettingsActivity.this, "/api/google/sync", new JSONObject());
        String message = "Google sync: " + result.optInt("created") + " new, "
            + result.optInt("updated") + " already on your shelf.";
        JSONObject refreshed = Api.getJson(SettingsActivity.this, "/api/google/status");
        ui.post(() -> { googleStatus = refreshed; build(); Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show(); });
      } catch (final Exception error) {
        ui.post(() -> Toast.makeText(SettingsActivity.this, "Google sync failed: " + error.getMessage(), Toast.LENGTH_LONG).show());
      }
    }});
  }

  /**
   * Asks for confirmation first; "Keep connected" only dismisses. Confirming posts the disconnect
   * on the worker and then reloads status, so the rebuild shows the not-connected state.
   */
  private void disconnectGoogle() {
    new AlertDialog.Builder(this)
      .setTitle("Disconnect Google Play Books?")
      .setMessage("This removes the saved Google connection. Books already on your shelf stay there.")
      .setNegativeButton("Keep connected", null)
      .setPositiveButton("Disconnect", (dialog, choice) -> worker.execute(new Runnable() { public void run() {
        try {
          Api.postJson(SettingsActivity.this, "/api/google/disconnect", new JSONObject());
          JSONObject refreshed = Api.getJson(SettingsActivity.this, "/api/google/status");
          ui.post(() -> { googleStatus = refreshed; build(); Toast.makeText(SettingsActivity.this, "Google disconnected.", Toast.LENGTH_SHORT).show(); });
        } catch (final Exception error) {
          ui.post(() -> Toast.makeText(SettingsActivity.this, "Could not disconnect Google: " + error.getMessage(), Toast.LENGTH_LONG).show());
        }
      }})).show();
  }

  /**
   * These helpers all append to the end of `content`, so what appears on screen follows the order
   * in which `build()` calls them.
   */
  private void addHeading(String text) {
    TextView t = new TextView(this); t.setText(text); t.setTextColor(TEXT); t.setTextSize(15); t.setTypeface(Typeface.DEFAULT_BOLD);
    content.addView(t, margin(dp(14), dp(6)));
  }
  private void addLine(String text) {
    TextView t = new TextView(this); t.setText(text); t.setTextColor(TEXT); t.setTextSize(14);
    content.addView(t, margin(dp(4), dp(4)));
  }
  private void addFine(String text) {
    TextView t = new TextView(this); t.setText(text); t.setTextColor(MUTED); t.setTextSize(12); t.setPadding(0, dp(2), 0, dp(2));
    content.addView(t);
  }
  /**
   * Both dimensions wrap content, and only the vertical margins change.
   */
  private LinearLayout.LayoutParams margin(int top, int bottom) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = top; lp.bottomMargin = bottom; return lp;
  }
  /**
   * Converts density-independent pixels to pixels and rounds, e.g. dp(20) at density 2.75 gives
   * 55.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Opened in a browser by the free library button; the same text appears in the fallback toast.
   */
  private static final String FREE_LIBRARY_URL = "https://reading-room.example";
  private static final String FREE_LIBRARY_NAME = "Open Lantern Reading Room";
}
