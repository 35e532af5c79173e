/*
 * Downloads a book's PDF into a temporary cache file on a background thread and opens it with
 * PdfRenderer. It shows one PDF page at a time, either as reflowed text split into swipeable
 * screens or as a rendered bitmap that can be zoomed and panned. Downloading, page rendering and
 * progress uploads all go through one single-thread executor, so they run in order. Results return
 * through runOnUiThread and are dropped once renderRequest has moved on. The reading position
 * (page, text offset, screen fraction) survives recreation through instance state and is posted to
 * the server after a short debounce.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Native PDF reader using Android's built-in PdfRenderer. */
public final class PdfReaderActivity extends Activity {
    /**
     * A single thread keeps every PdfRenderer call in order, since the renderer allows only one
     * open page at a time; loading, rendering, saving and closing all queue here.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private String bookId, bookTitle;
    private File sessionPdf;
    private PdfRenderer renderer;
    private PdfPageView pageView;
    private NativePagedScrollView wrappedView;
    private TextView wrappedText, heading, pageLabel;
    private LinearLayout zoomControls;
    private ProgressBar loading;
    private Button zoomOut, resetZoom, zoomIn, layoutToggle;
    /**
     * renderRequest is a generation counter: renderPage and onDestroy bump it, and late UI
     * callbacks compare their captured value against it to tell whether they are stale.
     */
    private int pageCount, pageIndex, renderRequest, textSize, textOffset;
    private int textColor, mutedColor, cardColor;
    /**
     * Position across the wrapped screens of the current page, from 0 (first screen) to 1 (last
     * screen).
     */
    private double scrollFraction;
    private boolean originalLayout;
    /**
     * pageLoading blocks navigation from the start of a render until its result is shown;
     * scrollDirty marks a position not yet posted; textUnavailable records that reflow was wanted
     * but the page fell back to a bitmap.
     */
    private boolean pageLoading, scrollDirty, textUnavailable;
    /**
     * True while wrappedView is still being positioned asynchronously; page-turn callbacks and
     * offset reads ignore it until then.
     */
    private boolean restoringTextOffset;
    /**
     * Selects how restoreTextOffset positions the text: by scrollFraction when true, by textOffset
     * when false.
     */
    private boolean useInitialFraction = true;
    private LinearLayout textControls;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Debounced save: page-turn callbacks repost it with a delay, so a burst of swipes becomes a
     * single upload.
     */
    private final Runnable scrollSave = this::flushScroll;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getStringExtra("id");
        bookTitle = getIntent().getStringExtra("title");
        // Negative pages from the intent become 0; the upper bound is applied in loadPdf once
        // pageCount is known.
        pageIndex = Math.max(0, getIntent().getIntExtra("page", 0));
        scrollFraction = Math.max(0, Math.min(1, getIntent().getDoubleExtra("scrollFraction", 0)));
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("pdfPage", pageIndex);
            textOffset = savedInstanceState.getInt("pdfTextOffset");
            scrollFraction = savedInstanceState.getDouble("pdfScrollFraction", scrollFraction);
            // A non-zero saved offset is exact, so restore uses it; an offset of 0 falls back to
            // the saved fraction.
            useInitialFraction = textOffset == 0;
            originalLayout = savedInstanceState.getBoolean("pdfOriginalLayout");
        }
        textSize = getPreferences(MODE_PRIVATE).getInt("pdfTextSize", 20);
        // Without a book id there is nothing to download, so the activity closes before any view
        // is built.
        if (bookId == null || bookId.trim().isEmpty()) { finish(); return; }
        textColor = Palette.text(this);
        mutedColor = Palette.muted(this);
        cardColor = Palette.card(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Palette.ink(this));
        heading = new TextView(this); heading.setText(bookTitle == null ? "PDF" : bookTitle); heading.setTextColor(textColor); heading.setTextSize(16); heading.setTypeface(Typeface.create("serif", Typeface.BOLD)); heading.setSingleLine(true); heading.setPadding(dp(16), dp(12), dp(16), dp(4)); root.addView(heading);
        pageLabel = new TextView(this); pageLabel.setTextColor(mutedColor); pageLabel.setTextSize(12); pageLabel.setPadding(dp(16), 0, dp(16), dp(8)); pageLabel.setText("Preparing PDF…"); root.addView(pageLabel);
        loading = new ProgressBar(this); loading.setIndeterminate(true); root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(4)));

        FrameLayout pageArea = new FrameLayout(this);
        root.addView(pageArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        pageView = new PdfPageView(); pageArea.addView(pageView);

        wrappedView = new NativePagedScrollView(this); wrappedView.setVisibility(View.GONE);
        wrappedText = new TextView(this);
        wrappedText.setTextColor(textColor);
        wrappedText.setTextSize(textSize);
        wrappedText.setTypeface(Typeface.SERIF); wrappedText.setLineSpacing(dp(4), 1.12f);
        wrappedText.setPadding(dp(20), dp(16), dp(20), dp(20)); pageArea.addView(wrappedView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrappedView.setListener(new NativePagedScrollView.Listener() {
            public void onChapterEdge(int direction) {
                // Crossing the first or last screen moves to the neighbouring page; moving
                // backwards passes end=true so the previous page opens at its last screen.
                if (!pageLoading) goToPage(pageIndex + direction, direction < 0);
            }
            public void onPageChanged(int current, int total) {
                if (!pageLoading && isWrapped()) showPageLabel();
            }
            public void onPageTurned(int current, int total) {
                if (!pageLoading && !restoringTextOffset && isWrapped()) {
                    // For example, screen 2 of 5 (current=2, total=5) gives 2/4 = 0.5; a
                    // single-screen page gives 0.
                    scrollFraction = total > 1 ? (double) current / (total - 1) : 0;
                    textOffset = wrappedView.currentOffset(); scrollDirty = true;
                    // Restarting the 300 ms timer on each turn means only the position after the
                    // last turn is saved.
                    ui.removeCallbacks(scrollSave); ui.postDelayed(scrollSave, 300);
                }
            }
        });

        layoutToggle = navButton("Original layout");
        layoutToggle.setEnabled(false);
        layoutToggle.setOnClickListener(v -> {
            if (pageLoading) return;
            // Capture the live text position before flipping the mode, so switching back to
            // wrapped text reopens at the same place.
            flushScroll();
            if (isWrapped() && !restoringTextOffset) {
                textOffset = visibleTextOffset();
                useInitialFraction = false;
            }
            originalLayout = !originalLayout;
            // saveProgress is false here: changing layout does not change the reading position.
            renderPage(pageIndex, false);
        });
        root.addView(layoutToggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        textControls = new LinearLayout(this);
        Button smaller = navButton("A−"); smaller.setContentDescription("Decrease text size");
        smaller.setOnClickListener(v -> resizeText(-2));
        Button larger = navButton("A+"); larger.setContentDescription("Increase text size");
        larger.setOnClickListener(v -> resizeText(2));
        textControls.addView(smaller, new LinearLayout.LayoutParams(0, dp(48), 1));
        textControls.addView(larger, new LinearLayout.LayoutParams(0, dp(48), 1));
        textControls.setVisibility(View.GONE); root.addView(textControls);

        zoomControls = new LinearLayout(this); zoomControls.setOrientation(LinearLayout.HORIZONTAL); zoomControls.setPadding(dp(10), 0, dp(10), 0);
        zoomOut = navButton("Zoom −");
        zoomOut.setContentDescription("Zoom out");
        zoomOut.setOnClickListener(v -> pageView.stepZoom(0.8f));
        // Zoom 1 means the page exactly fills the view width minus margins.
        resetZoom = navButton("Fit width"); resetZoom.setOnClickListener(v -> pageView.setZoom(1, pageView.getWidth()/2f, pageView.getHeight()/2f));
        zoomIn = navButton("Zoom +");
        zoomIn.setContentDescription("Zoom in");
        zoomIn.setOnClickListener(v -> pageView.stepZoom(1.25f));
        for (Button b : new Button[] { zoomOut, resetZoom, zoomIn }) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            lp.setMargins(dp(3), 0, dp(3), 0); zoomControls.addView(b, lp);
        }
        root.addView(zoomControls);
        // The buttons start disabled because no bitmap exists yet.
        updateZoomControls();

        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setPadding(dp(10), dp(8), dp(10), dp(10));
        Button previous = navButton("Previous"); previous.setOnClickListener(v -> turnPage(-1));
        Button next = navButton("Next"); next.setOnClickListener(v -> turnPage(1));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, dp(46), 1); pl.rightMargin = dp(6);
        nav.addView(previous, pl); LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, dp(46), 1); nl.leftMargin = dp(6); nav.addView(next, nl);
        root.addView(nav);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Padding the root by the system bar insets keeps the header and buttons out from
                // under the status and navigation bars.
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets;
            }
        });
        setContentView(root);
        loadPdf();
    }

    private Button navButton(String text) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(textColor); b.setBackgroundColor(cardColor); return b;
    }

    private void loadPdf() {
        pageLabel.setText("Downloading PDF…");
        worker.execute(() -> {
            try {
                // The cache subdirectory is created on demand; failing to create it aborts loading
                // with a readable message.
                File dir = new File(getCacheDir(), "pdf"); if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Could not prepare PDF cache");
                sessionPdf = File.createTempFile("pdf-session-", ".pdf", dir);
                long bytes;
                try (FileOutputStream out = new FileOutputStream(sessionPdf)) { bytes = Api.download(this, "/api/books/" + bookId + "/file", out, null); }
                // A download that reports zero bytes, or whose count differs from the file length
                // on disk, counts as incomplete and is never opened.
                if (bytes <= 0 || sessionPdf.length() != bytes) throw new IllegalStateException("PDF download incomplete");
                ParcelFileDescriptor file = ParcelFileDescriptor.open(sessionPdf, ParcelFileDescriptor.MODE_READ_ONLY);
                // If PdfRenderer rejects the file, the descriptor is closed here; on success it
                // stays open for the renderer.
                try { renderer = new PdfRenderer(file); } catch (Exception e) { file.close(); throw e; }
                pageCount = renderer.getPageCount(); if (pageCount <= 0) throw new IllegalStateException("This PDF has no readable pages");
                // Clamp a saved or requested page to the real page count, e.g. page 40 of a
                // 12-page file becomes 11.
                pageIndex = Math.min(pageIndex, pageCount - 1);
                // Skip UI work if the activity went away while downloading.
                runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; loading.setVisibility(View.GONE); showPageLabel(); renderPage(pageIndex, false); });
            } catch (Exception e) { runOnUiThread(() -> { loading.setVisibility(View.GONE); pageLabel.setText(e.getMessage() == null ? "Could not open this PDF" : e.getMessage()); Toast.makeText(this, "The PDF could not be opened", Toast.LENGTH_LONG).show(); }); }
        });
    }

    private void turnPage(int delta) {
        if (pageLoading) return;
        // In wrapped mode the buttons move between screens; the page only changes when wrappedView
        // reports an edge through onChapterEdge.
        if (isWrapped()) { wrappedView.turn(delta); return; }
        goToPage(pageIndex + delta);
    }

    private void goToPage(int target) { goToPage(target, false); }

    private void goToPage(int target, boolean end) {
        if (pageCount <= 0 || pageLoading) return;
        // Out-of-range targets only show a toast, so the first and last pages act as hard stops.
        if (target < 0 || target >= pageCount) { Toast.makeText(this, target < 0 ? "First page" : "Last page", Toast.LENGTH_SHORT).show(); return; }
        // flushScroll runs before pageIndex changes so any pending save goes out for the old page
        // and position; the new page then starts at its first or last screen.
        flushScroll(); pageIndex = target; textOffset = 0; scrollFraction = end ? 1 : 0; useInitialFraction = true; restoringTextOffset = false; renderPage(target, true);
    }

    private void renderPage(int index, boolean saveProgress) {
        // Capture this render's generation; a newer render or onDestroy makes its results stale.
        final int request = ++renderRequest;
        final boolean wantWrapped = !originalLayout;
        // Snapshot the fraction now, because the field can change before the worker task runs.
        final double savedFraction = scrollFraction;
        pageLoading = true;
        wrappedView.setNavigationEnabled(false); layoutToggle.setEnabled(false);
        worker.execute(() -> {
            PdfRenderer.Page page = null;
            try {
                PdfRenderer active = renderer; if (active == null) return;
                page = active.openPage(index);
                // A null result, either because original layout was chosen or because the page
                // gave no text, falls through to bitmap rendering.
                String text = wantWrapped ? PdfTextReflow.readPage(page) : null;
                if (text != null) {
                    runOnUiThread(() -> { if (request == renderRequest && !isFinishing() && !isDestroyed()) showWrapped(text); });
                    // Progress is posted from the worker thread, after the UI update has been
                    // queued.
                    if (saveProgress) saveProgress(index, savedFraction);
                    return;
                }
                // Bitmap size is capped three ways: three times the usable screen width, 4096 px
                // on each side, and about five million pixels in total. For a 612x792 page on a
                // 1080 px screen (density 2.625): aspect 1.294, maxWidth 1038, limits 3114, 3165
                // and sqrt(5,000,000/1.294) ≈ 1965, so the bitmap is 1965x2543.
                double aspect = (double) page.getHeight() / Math.max(1, page.getWidth());
                int maxWidth = Math.max(dp(320), getResources().getDisplayMetrics().widthPixels - dp(16));
                double limit = Math.min(maxWidth * 3.0, 4096.0);
                limit = Math.min(limit, 4096.0 / aspect);
                limit = Math.min(limit, Math.sqrt(5_000_000.0 / aspect));
                int width = Math.max(1, (int) limit);
                int height = Math.max(1, (int) Math.min(4096L, Math.round(width * aspect)));
                // Filling with white first makes transparent areas of the page render as paper
                // rather than as the view background.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                runOnUiThread(() -> {
                    // A stale result is recycled at once, since nothing else will use it.
                    if (request != renderRequest || isFinishing() || isDestroyed()) { bitmap.recycle(); return; }
                    pageLoading = false;
                    // Set when wrapped text was requested but this page could only be drawn as an
                    // image.
                    textUnavailable = wantWrapped;
                    pageView.showPage(bitmap);
                    pageView.setVisibility(View.VISIBLE); wrappedView.setVisibility(View.GONE);
                    updateReadingControls(); showPageLabel();
                });
                if (saveProgress) saveProgress(index, savedFraction);
            } catch (Exception e) {
                // Errors are shown only for the current request; stale failures are ignored.
                runOnUiThread(() -> { if (request != renderRequest || isFinishing() || isDestroyed()) return; pageLoading = false; updateReadingControls(); pageLabel.setText(e.getMessage() == null ? "Could not render this page" : e.getMessage()); });
            } finally { if (page != null) page.close(); }
        });
    }

    private void showPageLabel() {
        // Label text by mode: wrapped shows text size and screen count, a failed reflow says so,
        // zoomed bitmaps show the percentage, and otherwise it gives a navigation hint.
        String mode = isWrapped()
                ? "Text " + textSize + " · Screen " + (wrappedView.currentPage()+1) + "/" + wrappedView.pageCount() + " · Swipe"
                : textUnavailable ? "Original layout · This page cannot be reflowed"
                : pageView.zoom > 1f ? Math.round(pageView.zoom*100) + "% · Drag to pan" : "Swipe or use the buttons to turn pages";
        pageLabel.setText("Page " + (pageIndex + 1) + " of " + pageCount + "  ·  " + mode);
        updateZoomControls();
    }

    private boolean isWrapped() { return wrappedView.getVisibility() == View.VISIBLE; }
    /**
     * Called only on the UI thread from renderPage; clears pageLoading, but navigation is
     * re-enabled only by the ready callback in restoreTextOffset.
     */
    private void showWrapped(String text) {
        pageLoading = false; textUnavailable = false;
        wrappedText.setText(text);
        wrappedView.setDocument(new SpannableString(text), wrappedText);
        pageView.setVisibility(View.GONE); wrappedView.setVisibility(View.VISIBLE);
        restoreTextOffset(textOffset); updateReadingControls(); showPageLabel();
    }

    private void updateReadingControls() {
        boolean wrapped = isWrapped();
        textControls.setVisibility(wrapped ? View.VISIBLE : View.GONE);
        zoomControls.setVisibility(wrapped ? View.GONE : View.VISIBLE);
        layoutToggle.setText(wrapped ? "Original layout" : "Wrapped text");
        // Wrapped mode can always switch to original layout. Original layout can switch back only
        // if the user chose it and reflow is supported, so a page that fell back because reflow
        // failed (originalLayout false) leaves the toggle disabled.
        layoutToggle.setEnabled(!pageLoading && (wrapped || (originalLayout && PdfTextReflow.isSupported())));
    }

    private int visibleTextOffset() {
        return wrappedView.currentOffset();
    }

    private void restoreTextOffset(int offset) {
        // The ready callback is dropped if another render starts or wrapped mode is left before
        // positioning finishes.
        int request = renderRequest;
        restoringTextOffset = true;
        Runnable ready = () -> {
            if (request != renderRequest || !isWrapped()) return;
            restoringTextOffset = false;
            wrappedView.setNavigationEnabled(true); useInitialFraction = false;
            textOffset = wrappedView.currentOffset();
            // Re-derive the position from where wrappedView actually landed, since the requested
            // fraction or offset may map to a different screen.
            scrollFraction = wrappedView.pageCount() > 1
                    ? (double) wrappedView.currentPage() / (wrappedView.pageCount() - 1) : 0;
            showPageLabel();
        };
        // Positioning is asynchronous; until ready runs, restoringTextOffset stays true and page
        // turns are ignored.
        if (useInitialFraction) wrappedView.setFraction((float) scrollFraction, ready);
        else wrappedView.setOffset(offset, ready);
    }

    private void resizeText(int delta) {
        if (pageLoading || restoringTextOffset || !isWrapped()) return;
        // Sizes step by 2 within 14–42; for example 42 + 2 clamps back to 42, which equals
        // textSize and returns without work.
        int next = Math.max(14, Math.min(42, textSize + delta));
        // The offset is read before the size changes, because repagination moves text to different
        // screens; restoring by offset keeps the same text in view.
        if (next == textSize) return; flushScroll(); if (!restoringTextOffset) { textOffset = visibleTextOffset(); useInitialFraction = false; } textSize = next;
        // The size is stored in this activity's preferences and applies to every book opened here.
        getPreferences(MODE_PRIVATE).edit().putInt("pdfTextSize", next).apply();
        wrappedText.setTextSize(next); wrappedView.repaginate();
        restoreTextOffset(textOffset); showPageLabel();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); outState.putInt("pdfPage", pageIndex);
        // Read the live offset only when wrapped text is on screen and settled; otherwise keep the
        // last stored offset.
        outState.putInt("pdfTextOffset", isWrapped() && !restoringTextOffset ? visibleTextOffset() : textOffset);
        outState.putDouble("pdfScrollFraction", scrollFraction);
        outState.putBoolean("pdfOriginalLayout", originalLayout);
    }

    private void updateZoomControls() {
        // Zoom buttons stay disabled until a bitmap is shown. Zoom out and Fit width need zoom
        // above 1, and zoom in needs room below MAX_ZOOM.
        boolean ready = pageView.bitmap != null;
        zoomOut.setEnabled(ready && pageView.zoom > 1f);
        resetZoom.setEnabled(ready && pageView.zoom > 1f);
        zoomIn.setEnabled(ready && pageView.zoom < PdfPageView.MAX_ZOOM);
    }

    private void flushScroll() {
        ui.removeCallbacks(scrollSave);
        // Cancels any pending debounced save, then queues one right away if the position changed;
        // once the executor is shut down it would reject new tasks, so nothing is queued.
        if (!scrollDirty || worker.isShutdown()) return;
        // Copy the fields into locals so the worker posts the values from this moment.
        scrollDirty = false; int i = pageIndex; double f = scrollFraction; worker.execute(() -> saveProgress(i, f));
    }

    @Override protected void onPause() {
        flushScroll(); super.onPause();
    }

    private void saveProgress(int index, double fraction) {
        // Nothing is posted before the PDF is open, because progress depends on pageCount.
        if (pageCount <= 0) return;
        try {
            JSONObject body = new JSONObject();
            body.put("chapterIndex", index); body.put("scrollFraction", fraction);
            // Progress is pages reached over total, e.g. index 4 of 10 pages gives 0.5; the last
            // page marks the book finished.
            body.put("progress", Math.min(1, (index + 1.0) / pageCount)); body.put("finished", index >= pageCount - 1);
            Api.put(this, "/api/books/" + bookId + "/progress", body);
        } catch (Exception ignored) {}
    }

    /**
     * Draws the page bitmap scaled to the view width times zoom, with an 8 dp margin, and handles
     * pinch zoom, drag, fling and horizontal swipes that turn pages. Quick-scale (double-tap drag)
     * zoom is switched off.
     */
    private final class PdfPageView extends View {
        Bitmap bitmap; final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); final RectF dest = new RectF();
        final OverScroller scroller = new OverScroller(PdfReaderActivity.this);
        final int margin = dp(8); final ScaleGestureDetector pinch; final GestureDetector drag;
        /**
         * offsetX/offsetY are the scroll position in view pixels, kept within 0..maxX()/maxY() by
         * clampOffsets.
         */
        float zoom = 1f, offsetX, offsetY, downX, downY;
        /**
         * multiPointer is set once a second finger touches down and stays set until the next
         * first-finger down, so pinches never pan or turn pages.
         */
        static final float MAX_ZOOM = 3f; boolean multiPointer;

        PdfPageView() {
            super(PdfReaderActivity.this); setBackgroundColor(Palette.ink(PdfReaderActivity.this));
            pinch = new ScaleGestureDetector(PdfReaderActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    setZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); return true;
                }
            }); pinch.setQuickScaleEnabled(false);
            drag = new GestureDetector(PdfReaderActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onScroll(MotionEvent start, MotionEvent end, float dx, float dy) {
                    // Scroll deltas add to the offsets directly: dragging left gives a positive dx
                    // and moves the view right across the page.
                    if (multiPointer) return true;
                    offsetX += dx; offsetY += dy; clampOffsets(); invalidate(); return true;
                }
                @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    if (multiPointer) return false;
                    // Negated velocity because the offsets move opposite to the finger; bounds
                    // match the clamp range.
                    scroller.fling(Math.round(offsetX), Math.round(offsetY), Math.round(-velocityX), Math.round(-velocityY),
                            0, Math.round(maxX()), 0, Math.round(maxY())); postInvalidateOnAnimation(); return true;
                }
            });
        }

        /**
         * A new page opens centred horizontally and at its top, and zoom is kept from the previous
         * page.
         */
        void showPage(Bitmap next) { scroller.forceFinished(true); bitmap = next; offsetX = maxX()/2f; offsetY = 0; invalidate(); }
        void stepZoom(float factor) { setZoom(zoom * factor, getWidth()/2f, getHeight()/2f); }
        void setZoom(float requested, float focusX, float focusY) {
            if (bitmap == null) return;
            // Zoom is clamped to 1..MAX_ZOOM; an unchanged value returns early so the label and
            // redraw are skipped.
            float next = Math.max(1f, Math.min(MAX_ZOOM, requested));
            if (next == zoom) return;
            scroller.forceFinished(true); float ratio = next / zoom; zoom = next;
            // Keeps the page point under the focus fixed on screen. With margin 20, focusX 500,
            // offsetX 0 and zoom 1 to 2: (0+500−20)*2−500+20 = 480, and that point then draws at
            // 20−480+960 = 500.
            offsetX = (offsetX + focusX - margin) * ratio - focusX + margin;
            offsetY = (offsetY + focusY - margin) * ratio - focusY + margin;
            clampOffsets(); showPageLabel(); invalidate();
        }

        float pageWidth() { return Math.max(1, getWidth() - margin * 2) * zoom; }
        float pageHeight() { return bitmap == null ? 0 : pageWidth() * bitmap.getHeight() / bitmap.getWidth(); }
        /**
         * Scroll range is how far the scaled page plus margins extends past the view; 0 when it
         * fits.
         */
        float maxX() { return Math.max(0, pageWidth() + margin * 2 - getWidth()); }
        float maxY() { return Math.max(0, pageHeight() + margin * 2 - getHeight()); }
        void clampOffsets() { offsetX = Math.max(0, Math.min(maxX(), offsetX)); offsetY = Math.max(0, Math.min(maxY(), offsetY)); }

        @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // A new view size changes maxX/maxY, so any running fling stops and the offsets are
            // pulled back into range.
            super.onSizeChanged(w, h, oldW, oldH); scroller.forceFinished(true); clampOffsets();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (bitmap == null) return;
            // The bitmap is stretched into the destination rect; scaling comes from pageWidth
            // rather than the bitmap's pixel size.
            float left = margin - offsetX, top = margin - offsetY;
            dest.set(left, top, left + pageWidth(), top + pageHeight()); canvas.drawBitmap(bitmap, null, dest, paint);
        }

        @Override public void computeScroll() {
            // Advances an active fling on each animation frame until the scroller finishes.
            if (scroller.computeScrollOffset()) { offsetX = scroller.getCurrX(); offsetY = scroller.getCurrY(); clampOffsets(); postInvalidateOnAnimation(); }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) return false;
            int action = event.getActionMasked();
            // A new touch stops any fling and records the start point used for swipe detection.
            if (action == MotionEvent.ACTION_DOWN) { scroller.forceFinished(true); downX = event.getX(); downY = event.getY(); multiPointer = false; }
            else if (action == MotionEvent.ACTION_POINTER_DOWN) multiPointer = true;
            pinch.onTouchEvent(event); drag.onTouchEvent(event);
            // Swipes turn pages only at zoom 1 with one finger: at least 48 dp horizontally and
            // more than 1.15 times the vertical movement. Swiping left goes to the next page.
            if (action == MotionEvent.ACTION_UP && !multiPointer && zoom == 1f) {
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (Math.abs(dx) >= dp(48) && Math.abs(dx) > Math.abs(dy) * 1.15f) { scroller.forceFinished(true); goToPage(pageIndex + (dx < 0 ? 1 : -1)); }
            }
            return true;
        }
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onDestroy() {
        // Flush the pending save first, while the executor still accepts tasks, then drop queued
        // UI callbacks.
        flushScroll(); ui.removeCallbacksAndMessages(null);
        // Bumping the generation makes any in-flight render or positioning callback treat itself
        // as stale.
        renderRequest++;
        // Closing runs on the worker so it waits for queued renders and saves; shutdown lets
        // already-queued tasks finish, including this one.
        worker.execute(() -> {
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
            if (sessionPdf != null) sessionPdf.delete();
        });
        worker.shutdown(); super.onDestroy();
    }
}
