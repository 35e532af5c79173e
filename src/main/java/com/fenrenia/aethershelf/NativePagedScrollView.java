/*
 * Shows styled text one page at a time. setDocument hands over the text and the TextView that
 * draws it; once the view has a size, images are fitted to the page and the text is split into
 * pages by NativePageLayout on one shared worker thread, and the result is posted back to the UI
 * thread. The TextView then holds only the current page's slice of the text. Pages turn through
 * turn(), a tap on the left or right third, or a horizontal swipe, all only while navigation is
 * enabled; turning past either end reports a chapter edge instead. setFraction and setOffset wait
 * for pagination, then show the matching page and run their callback. repaginate keeps the text
 * offset of the page shown.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativePagedScrollView extends FrameLayout {
    public interface Listener {
        void onPageChanged(int current, int count);
        void onPageTurned(int current, int count);
        void onChapterEdge(int direction);
    }

    /** One worker paginates for every pager; results are posted to the main looper. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Listener listener;
    private Spanned document;
    private TextView text;
    private List<NativePageLayout.Range> pages = new ArrayList<>();
    private int current;
    /** Text offset of the page shown, kept while a new pagination is in flight. */
    private int offset;
    private boolean navigationEnabled = true;
    /** Incremented for each pagination request, so only the newest result is applied. */
    private int generation;
    private boolean paginating;
    private int reportedPage = -1, reportedCount = -1;

    /** A position asked for before pagination finished: a fraction when pendingOffset is -1. */
    private float pendingFraction = -1f;
    private int pendingOffset = -1;
    private Runnable pendingReady;

    private final int touchSlop;
    private final int swipeDistance;
    private float downX, downY;
    private long downTime;
    private boolean moved, swiping, selectionAtDown;

    public NativePagedScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeDistance = Math.round(48 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void setNavigationEnabled(boolean enabled) { navigationEnabled = enabled; }

    public int currentPage() { return current; }

    /** An unpaginated document counts as one page, so labels never show zero pages. */
    public int pageCount() { return Math.max(1, pages.size()); }

    public int currentOffset() { return offset; }

    /**
     * Takes a new document. The old pages and any pending position are dropped, and the TextView
     * is moved into this view and shows nothing until the first pagination arrives.
     */
    public void setDocument(Spanned document, TextView view) {
        this.document = document;
        if (text != view) {
            if (text != null && text.getParent() == this) removeView(text);
            text = view;
            if (view.getParent() instanceof ViewGroup && view.getParent() != this) ((ViewGroup) view.getParent()).removeView(view);
            if (view.getParent() == null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The TextView breaks lines the same way NativePageLayout does, so a page measured there
        // fits when shown here.
        view.setIncludeFontPadding(false);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        view.setText("");
        view.scrollTo(0, 0);
        pages = new ArrayList<>();
        current = 0; offset = 0;
        reportedPage = -1; reportedCount = -1;
        pendingFraction = -1f; pendingOffset = -1; pendingReady = null;
        paginate();
    }

    /** Lays the document out again, e.g. after a text size change or an image load, keeping the place. */
    public void repaginate() { paginate(); }

    /** Shows the page at this fraction of the document (0 first, 1 last) once laid out, then runs ready. */
    public void setFraction(float fraction, Runnable ready) {
        pendingFraction = Math.max(0f, Math.min(1f, fraction)); pendingOffset = -1; pendingReady = ready;
        if (!paginating && !pages.isEmpty()) applyPending();
    }

    /** Shows the page holding this text offset once laid out, then runs ready. */
    public void setOffset(int textOffset, Runnable ready) {
        pendingOffset = Math.max(0, textOffset); pendingFraction = -1f; pendingReady = ready;
        if (!paginating && !pages.isEmpty()) applyPending();
    }

    /** Moves one page forward (1) or back (-1); past either end it reports a chapter edge. */
    public void turn(int direction) {
        if (!navigationEnabled || pages.isEmpty() || direction == 0) return;
        int target = current + (direction > 0 ? 1 : -1);
        if (target < 0 || target >= pages.size()) {
            if (listener != null) listener.onChapterEdge(direction > 0 ? 1 : -1);
            return;
        }
        showPage(target);
        if (listener != null) listener.onPageTurned(current, pages.size());
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size means new pages; the first real size also starts a deferred pagination.
        if (width > 0 && height > 0 && (width != oldWidth || height != oldHeight)) paginate();
    }

    /**
     * Fits images and starts pagination on the worker. Without a size or document nothing happens
     * yet; onSizeChanged starts it later.
     */
    private void paginate() {
        if (document == null || text == null) return;
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight();
        int pageHeight = getHeight() - getPaddingTop() - getPaddingBottom() - text.getCompoundPaddingTop() - text.getCompoundPaddingBottom();
        if (pageWidth <= 0 || pageHeight <= 0) return;
        NativeChapterRenderer.fitImages(document, pageWidth, pageHeight);
        final Spanned source = document;
        // The worker gets its own copy of the paint, since the TextView's paint belongs to the UI thread.
        final TextPaint paint = new TextPaint(text.getPaint());
        final float spacingAdd = text.getLineSpacingExtra(), spacingMult = text.getLineSpacingMultiplier();
        final int request = ++generation;
        paginating = true;
        worker.execute(() -> {
            List<NativePageLayout.Range> result;
            try {
                result = NativePageLayout.paginate(source, paint, pageWidth, pageHeight, spacingAdd, spacingMult);
            } catch (RuntimeException failure) {
                // A page that cannot advance falls back to the whole text on one page.
                result = Collections.singletonList(new NativePageLayout.Range(0, source.length()));
            }
            final List<NativePageLayout.Range> laid = result;
            main.post(() -> {
                if (request != generation || source != document) return;
                paginating = false;
                pages = new ArrayList<>(laid);
                if (pendingReady != null || pendingFraction >= 0 || pendingOffset >= 0) applyPending();
                else showPage(pageFor(offset));
            });
        });
    }

    private void applyPending() {
        int target;
        if (pendingOffset >= 0) target = pageFor(pendingOffset);
        else target = Math.round(Math.max(0f, pendingFraction) * (pages.size() - 1));
        Runnable ready = pendingReady;
        pendingFraction = -1f; pendingOffset = -1; pendingReady = null;
        showPage(target);
        if (ready != null) ready.run();
    }

    /** The last page starting at or before the offset. */
    private int pageFor(int textOffset) {
        int page = 0;
        for (int index = 0; index < pages.size(); index++) if (pages.get(index).start <= textOffset) page = index;
        return page;
    }

    private void showPage(int index) {
        if (pages.isEmpty() || text == null) return;
        current = Math.max(0, Math.min(pages.size() - 1, index));
        NativePageLayout.Range range = pages.get(current);
        offset = range.start;
        int end = Math.min(range.end, document.length());
        text.setText(document.subSequence(Math.min(range.start, end), end));
        text.scrollTo(0, 0);
        if (listener != null && (current != reportedPage || pages.size() != reportedCount)) {
            reportedPage = current; reportedCount = pages.size();
            listener.onPageChanged(current, pages.size());
        }
    }

    /**
     * Watches every touch while still passing it to the TextView, so links and selection work. A
     * horizontal drag past the slop becomes a swipe and cancels the TextView's touch; a short tap
     * off a link and without a selection turns by the third it lands in.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX(); downY = event.getY(); downTime = SystemClock.uptimeMillis();
                moved = false; swiping = false;
                selectionAtDown = text != null && text.hasSelection();
                super.dispatchTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (swiping) return true;
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) moved = true;
                if (navigationEnabled && !selectionAtDown && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - downX;
                if (swiping) {
                    swiping = false;
                    if (Math.abs(dx) >= swipeDistance) turn(dx < 0 ? 1 : -1);
                    return true;
                }
                boolean tap = !moved && SystemClock.uptimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()
                        && !selectionAtDown && !onLink(event);
                super.dispatchTouchEvent(event);
                if (tap && navigationEnabled && getWidth() > 0) {
                    float third = getWidth() / 3f;
                    if (event.getX() < third) turn(-1);
                    else if (event.getX() > getWidth() - third) turn(1);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return super.dispatchTouchEvent(event);
            default:
                if (swiping) return true;
                return super.dispatchTouchEvent(event);
        }
    }

    /** True when the touch lands on a clickable span, which the TextView handles instead. */
    private boolean onLink(MotionEvent event) {
        if (text == null || !(text.getText() instanceof Spanned)) return false;
        int at = text.getOffsetForPosition(event.getX() - text.getLeft(), event.getY() - text.getTop());
        if (at < 0) return false;
        Spanned shown = (Spanned) text.getText();
        return shown.getSpans(at, at, ClickableSpan.class).length > 0;
    }
}
