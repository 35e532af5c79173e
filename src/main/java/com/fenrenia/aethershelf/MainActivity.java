/*
 * The app's start: signed out it asks for a one-time sign-in code and exchanges it for a token;
 * signed in it shows the shelf from /api/books on the wallpaper and opens each book by its format.
 * Requests run on one worker thread and their results are posted back to the UI thread.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code matched in onActivityResult to recognise the book picker's reply.
     */
    private static final int PICK_BOOK = 31;
    /**
     * One thread for sign-in, shelf loads, cover downloads, author edits and uploads, so each
     * waits behind the others.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Replaced whole on the UI thread in refresh; the adapter reads it on every call.
     */
    private JSONArray books = new JSONArray();
    /**
     * Reassigned by whichever screen was built last.
     */
    private TextView status;
    private BaseAdapter adapter;

    /** The field's text, empty when it is missing or null. */
    static String text(JSONObject o, String key) {
        // isNull covers both a missing key and a JSON null, which optString alone would turn into
        // the text "null".
        return o == null || o.isNull(key) ? "" : o.optString(key, "");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chosen once at creation; a successful sign-in then calls showShelf, which replaces the
        // screen.
        if (Api.signedIn(this)) showShelf(); else showSignIn();
    }

    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    private void showSignIn() {
        LinearLayout col = column();
        TextView title = label("Sign in", 22, Palette.text(this));
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        col.addView(title);
        col.addView(label("Enter the one-time code from the website.", 13, Palette.muted(this)));
        EditText code = new EditText(this);
        code.setHint("Sign-in code");
        code.setTextColor(Palette.text(this)); code.setHintTextColor(Palette.muted(this));
        col.addView(code);
        status = label("", 13, Palette.text(this));
        Button go = button("Sign in", true);
        go.setOnClickListener(v -> {
            String value = code.getText().toString().trim();
            // An empty code is refused before any request is made.
            if (value.isEmpty()) { status.setText("Enter the sign-in code first."); return; }
            // Disabled against a second submit while the exchange runs; only a failure enables it
            // again.
            go.setEnabled(false);
            status.setText("Signing in…");
            worker.execute(() -> {
                try {
                    JSONObject reply = Api.exchange(this, value);
                    JSONObject user = reply.optJSONObject("user");
                    // getString throws when the reply has no token, which lands in the catch
                    // below; the user is stored as its JSON text, or null when absent.
                    Api.saveToken(this, reply.getString("token"), user == null ? null : user.toString());
                    // The activity may have closed during the request, so the shelf is built only
                    // if it still exists.
                    ui.post(() -> { if (!isDestroyed()) showShelf(); });
                } catch (Exception error) {
                    ui.post(() -> { go.setEnabled(true); status.setText(String.valueOf(error.getMessage())); });
                }
            });
        });
        col.addView(go);
        col.addView(status);
    }

    private void showShelf() {
        LinearLayout page = column();
        page.setBackground(new ShelfWallpaperDrawable(this, R.drawable.aether_shelf_wallpaper));
        HorizontalScrollView barScroll = new HorizontalScrollView(this);
        LinearLayout bar = new LinearLayout(this);
        barScroll.addView(bar);
        bar.addView(action("Refresh", v -> refresh()));
        bar.addView(action("Add a book", v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type may be picked; the upload is left to decide what it accepts.
            pick.setType("*/*");
            startActivityForResult(pick, PICK_BOOK);
        }));
        bar.addView(action("Batch import", v -> startActivity(new Intent(this, BatchImportActivity.class))));
        bar.addView(action("Community", v -> startActivity(new Intent(this, CommunityActivity.class))));
        bar.addView(action("Press", v -> startActivity(new Intent(this, PressActivity.class))));
        bar.addView(action("Settings", v -> startActivity(new Intent(this, SettingsActivity.class))));
        page.addView(barScroll);
        status = label("", 13, Palette.text(this));
        page.addView(status);
        ShelfGridView grid = new ShelfGridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return books.length(); }
            @Override public Object getItem(int position) { return books.optJSONObject(position); }
            @Override public long getItemId(int position) { return position; }
            // A new card is built for every call, ignoring convertView, so each call also queues a
            // fresh cover download.
            @Override public View getView(int position, View convertView, ViewGroup parent) { return card(books.optJSONObject(position)); }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> open(books.optJSONObject(position)));
        // Returning true consumes the long press, so the item click does not fire as well.
        grid.setOnItemLongClickListener((parent, view, position, id) -> { bookMenu(books.optJSONObject(position)); return true; });
        page.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        refresh();
    }

    private void refresh() {
        status.setText("Loading your shelf…");
        worker.execute(() -> {
            try {
                JSONArray rows = Api.getJson(this, "/api/books").optJSONArray("books");
                ui.post(() -> {
                    // A reply without a books array becomes an empty shelf rather than a null the
                    // adapter would trip on.
                    books = rows == null ? new JSONArray() : rows;
                    status.setText(books.length() == 0 ? "Your shelf is empty." : books.length() + " books");
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception error) { ui.post(() -> status.setText(String.valueOf(error.getMessage()))); }
        });
    }

    private View card(JSONObject book) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        ImageView cover = new ImageView(this);
        cover.setBackgroundColor(Palette.card(this));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
        String coverUrl = text(book, "coverUrl");
        // Cover downloads queue on the shared worker; a failure or null bitmap leaves the card's
        // plain background.
        if (!coverUrl.isEmpty()) worker.execute(() -> {
            try {
                Bitmap bitmap = Api.getBitmap(this, coverUrl);
                if (bitmap != null) ui.post(() -> cover.setImageBitmap(bitmap));
            } catch (Exception ignored) {}
        });
        TextView title = label(text(book, "title"), 13, Palette.text(this));
        title.setLines(2); // every card as tall as the others in its row
        card.addView(title);
        TextView author = label(text(book, "author"), 11, Palette.muted(this));
        author.setSingleLine(true);
        card.addView(author);
        return card;
    }

    private void open(JSONObject book) {
        String id = text(book, "id"), title = text(book, "title"), format = text(book, "format");
        JSONObject progress = book.optJSONObject("progress");
        // A book without progress uses an empty object, so every value below falls back to 0.
        if (progress == null) progress = new JSONObject();
        if ("pdf".equals(format)) {
            // For a PDF the saved chapterIndex is passed as the page number.
            startActivity(new Intent(this, PdfReaderActivity.class).putExtra("id", id).putExtra("title", title)
                .putExtra("page", progress.optInt("chapterIndex", 0))
                .putExtra("scrollFraction", progress.optDouble("scrollFraction", 0)));
        } else if ("audio".equals(format)) {
            // The service is started with the saved track and position and asked to resume, then
            // the player screen opens and binds to it.
            Intent start = new Intent(this, AudioPlayerService.class).setAction(AudioPlayerService.ACTION_START)
                .putExtra("bookId", id).putExtra("title", title)
                .putExtra("trackIndex", progress.optInt("audioTrackIndex", 0))
                .putExtra("position", progress.optDouble("audioPosition", 0))
                .putExtra("resume", true);
            // A service started this way must promptly enter the foreground, as the platform
            // requires.
            startForegroundService(start);
            startActivity(new Intent(this, AudioPlayerActivity.class).putExtra("bookId", id).putExtra("title", title));
        } else {
            // Every other format, an empty one included, opens in ReaderActivity.
            startActivity(new Intent(this, ReaderActivity.class).putExtra("id", id).putExtra("title", title)
                .putExtra("chapter", progress.optInt("chapterIndex", 0)));
        }
    }

    private void bookMenu(JSONObject book) {
        boolean hasAuthorPage = !text(book, "authorId").isEmpty();
        // The second item exists only when the book has an author id, so which is 1 only in that
        // case.
        String[] items = hasAuthorPage ? new String[]{"Author", "Author's page"} : new String[]{"Author"};
        new AlertDialog.Builder(this).setTitle(text(book, "title")).setItems(items, (dialog, which) -> {
            if (which == 1) {
                startActivity(new Intent(this, AuthorActivity.class)
                    .putExtra("authorId", text(book, "authorId")).putExtra("penName", text(book, "penName")));
                return;
            }
            // Item 0 opens an editor prefilled with the current author.
            EditText author = new EditText(this);
            author.setText(text(book, "author"));
            new AlertDialog.Builder(this).setTitle("Author").setView(author)
                .setPositiveButton("Save", (d, w) -> worker.execute(() -> {
                    try {
                        // The trimmed name is sent even when empty; success reloads the shelf so
                        // the card shows it.
                        Api.patch(this, "/api/books/" + Uri.encode(text(book, "id")),
                            new JSONObject().put("author", author.getText().toString().trim()));
                        ui.post(this::refresh);
                    } catch (Exception error) { ui.post(() -> status.setText(String.valueOf(error.getMessage()))); }
                }))
                .setNegativeButton("Cancel", null).show();
        }).show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a reply without a document are ignored.
        if (requestCode != PICK_BOOK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        status.setText("Adding the book…");
        worker.execute(() -> {
            try {
                // Upload runs on the worker; the shelf reloads only after it succeeds.
                Api.upload(this, uri);
                ui.post(this::refresh);
            } catch (Exception error) { ui.post(() -> status.setText(String.valueOf(error.getMessage()))); }
        });
    }

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Palette.ink(this));
        col.setPadding(dp(16), dp(24), dp(16), dp(16));
        // Sets itself as the content view, so each call replaces the whole screen.
        setContentView(col);
        return col;
    }
    private TextView label(String text, int size, int color) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(size); t.setTextColor(color);
        return t;
    }
    private Button button(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false);
        b.setTextColor(primary ? Palette.onAccent(this) : Palette.text(this));
        b.setBackgroundColor(primary ? Palette.accent(this) : Palette.card(this));
        return b;
    }
    private Button action(String text, View.OnClickListener click) {
        Button b = button(text, false);
        b.setOnClickListener(click);
        return b;
    }
    /**
     * Converts dp to pixels with rounding: 16 dp at density 2.625 gives 42 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
