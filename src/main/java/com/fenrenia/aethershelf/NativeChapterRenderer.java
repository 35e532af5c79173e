/*
 * Turns chapter HTML into styled text for a TextView, with images that load in the background.
 * Script, style and head blocks are stripped, only the body content is kept, and tables are
 * flattened before Html.fromHtml runs. Each image gets a RemoteImage placeholder right away, while
 * a two-thread pool fetches the bitmap through NativeImageLoader. The result is posted back to the
 * main looper, which swaps the bitmap in and then calls the imageReady or imageFailed callback.
 * The static handler and pool are shared by every render call, and fitImages later rescales the
 * placeholders once a page size is known.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts chapter HTML to TextView spans, loading images asynchronously into placeholder drawables. */
public final class NativeChapterRenderer {
  /**
   * Results are posted through this handler, so changes to a drawable and the caller's callbacks
   * run on the main thread.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two workers serve every render call, so further image requests wait in the pool's queue.
   */
  private static final ExecutorService images = Executors.newFixedThreadPool(2);
  private NativeChapterRenderer() {}

  public static Spanned render(Context context, String html, String baseUrl, String token, TextView target,
      Runnable imageReady, Runnable imageFailed) {
    // A null document becomes empty text, which gives an empty Spanned with no image requests.
    String body = html == null ? "" : html;
    // The (?is) flags make matching case-insensitive and let a block span lines, and the lazy .*?
    // removes each block on its own rather than everything between the first opening tag and the
    // last closing tag.
    body = body.replaceAll("(?is)<script\\b[^>]*>.*?</script>", "");
    body = body.replaceAll("(?is)<style\\b[^>]*>.*?</style>", "");
    body = body.replaceAll("(?is)<head\\b[^>]*>.*?</head>", "");
    // Only the first body element's content is kept, and text with no body tag is used whole.
    Matcher m = Pattern.compile("(?is)<body\\b[^>]*>(.*?)</body>").matcher(body);
    if (m.find()) body = m.group(1);
    // Tables are flattened so cells read as one pipe-separated line, e.g.
    // <tr><td>A</td><td>B</td></tr> becomes "A  |  B  |  " followed by two breaks.
    body = body.replaceAll("(?i)</t[dh]>", "  |  ")
        .replaceAll("(?i)</tr>", "<br><br>")
        .replaceAll("(?i)</?table[^>]*>", "")
        .replaceAll("(?i)</?tbody[^>]*>", "");
    Spanned spanned = Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT, new Html.ImageGetter() {
      @Override public Drawable getDrawable(String source) {
        // The width is the screen width minus 48dp, with a floor of 160. For example, 1080px at
        // density 2.75 gives 1080 - 132 = 948, so the height is round(948 * 0.62) = 588.
        int maxWidth = Math.max(160, target.getResources().getDisplayMetrics().widthPixels - dp(context, 48));
        int height = Math.round(maxWidth * 0.62f);
        // The placeholder is returned before the download finishes, so the ImageSpan exists at
        // once and is resized when the bitmap arrives.
        final RemoteImage placeholder = new RemoteImage(maxWidth, height);
        images.execute(new Runnable() {
          @Override public void run() {
            try {
              // The requested width is twice the display width, and decode clamps it to the range
              // 256..3072.
              final Bitmap bitmap = NativeImageLoader.load(baseUrl, source, token, maxWidth * 2);
              // setBitmap fits the image only to the display width, leaving height unbounded, and
              // imageReady lets the caller lay out again with the new size.
              main.post(() -> { placeholder.setBitmap(bitmap, maxWidth); imageReady.run(); });
            } catch (Exception failure) {
              // Any failure that NativeImageLoader throws marks the placeholder failed, so it
              // draws the "Image unavailable" box.
              main.post(() -> { placeholder.setFailed(); imageFailed.run(); });
            }
          }
        });
        return placeholder;
      }
    }, null);
    return spanned;
  }

  /**
   * Only RemoteImage spans are resized, and other ImageSpans keep their bounds. A placeholder with
   * no bitmap yet is fitted from its default size of maxWidth by 0.62 * maxWidth.
   */
  static void fitImages(Spanned rendered, int pageWidth, int pageHeight) {
    ImageSpan[] spans = rendered.getSpans(0, rendered.length(), ImageSpan.class);
    for (ImageSpan span : spans) {
      Drawable drawable = span.getDrawable();
      if (drawable instanceof RemoteImage) ((RemoteImage) drawable).fitToPage(pageWidth, pageHeight);
    }
  }

  private static int port(URL url) { return url.getPort() == -1 ? url.getDefaultPort() : url.getPort(); }
  private static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

  /**
   * The size-changing and drawing methods share the object's lock, so the size and bitmap are read
   * and written together.
   */
  private static final class RemoteImage extends Drawable {
    private final int maxWidth; private int width; private int height;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap; private boolean failed;
    /** The alpha given by setAlpha, applied over each colour the paint is set to. */
    private int alpha = 255;
    /**
     * maxWidth stays at the initial width and is used as the source size until a bitmap arrives.
     */
    RemoteImage(int width, int height) { this.maxWidth = width; this.width = width; this.height = height; setBounds(0,0,width,height); }
    synchronized void setFailed() { failed = true; invalidateSelf(); }
    synchronized void setBitmap(Bitmap loaded, int pageWidth) { failed = false; bitmap = loaded; fitToPage(pageWidth, Integer.MAX_VALUE); invalidateSelf(); }
    synchronized void fitToPage(int pageWidth, int pageHeight) {
      int sourceWidth = bitmap == null ? maxWidth : bitmap.getWidth();
      int sourceHeight = bitmap == null ? Math.round(maxWidth * 0.62f) : bitmap.getHeight();
      // The scale never exceeds 1, so images only shrink. For example, a 2000x1000 bitmap on a
      // 900x1200 page gets min(0.45, 1.2) = 0.45 and becomes 900x450, while a 400x300 bitmap stays
      // 400x300. Math.max(1, ...) keeps a zero size from dividing by zero.
      float scale = Math.min(1f, Math.min(Math.max(1, pageWidth) / (float) Math.max(1, sourceWidth),
          Math.max(1, pageHeight) / (float) Math.max(1, sourceHeight)));
      width = Math.max(1, Math.round(sourceWidth * scale));
      height = Math.max(1, Math.round(sourceHeight * scale));
      setBounds(0, 0, width, height);
    }
    @Override public synchronized void draw(Canvas canvas) {
      Rect target = getBounds();
      // A missing or recycled bitmap falls back to the placeholder box.
      if (bitmap != null && !bitmap.isRecycled()) {
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, target, paint);
      } else {
        paint.setColor(0x223D3454); paint.setAlpha(0x22 * alpha / 255);
        canvas.drawRoundRect(target.left, target.top, target.right, target.bottom, 8f, 8f, paint);
        if (failed) {
          paint.setColor(0xFF9B739F); paint.setAlpha(alpha);
          // The label size is the width divided by 13, clamped to 12..28, so a 948px box gets 28.
          // The alignment is reset afterwards because the same paint draws later frames.
          paint.setTextSize(Math.max(12f, Math.min(28f, target.width() / 13f)));
          paint.setTextAlign(Paint.Align.CENTER);
          canvas.drawText("Image unavailable", target.centerX(), target.centerY(), paint);
          paint.setTextAlign(Paint.Align.LEFT);
        }
      }
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * The intrinsic size reflects the last fit, so a layout made after fitToPage or setBitmap sees
     * the new size.
     */
    @Override public synchronized int getIntrinsicWidth() { return width; }
    @Override public synchronized int getIntrinsicHeight() { return height; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
