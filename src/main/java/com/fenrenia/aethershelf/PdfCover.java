/*
 * Draws the first page of a PDF with Android's PdfRenderer onto a white 600-pixel-wide bitmap and
 * encodes it as a JPEG for use as the book's cover. A file that cannot be opened or has no pages,
 * or any exception while rendering, yields null rather than an error.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;

/** Render a PDF's first page as a cover-sized upload image. */
final class PdfCover {
    private static final int COVER_WIDTH = 600;
    /** Caps the height for unusually tall pages, matching the reader's 4096-pixel side limit. */
    private static final int MAX_HEIGHT = 4096;

    private PdfCover() {}

    static byte[] create(Context context, Uri uri) {
        // The descriptor, renderer and page are closed in reverse order by try-with-resources.
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (file == null) return null;
            try (PdfRenderer renderer = new PdfRenderer(file)) {
                if (renderer.getPageCount() <= 0) return null;
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    // Keeps the page's aspect ratio, e.g. a 612x792 page becomes 600x776.
                    double aspect = (double) page.getHeight() / Math.max(1, page.getWidth());
                    int height = (int) Math.max(1, Math.min(MAX_HEIGHT, Math.round(COVER_WIDTH * aspect)));
                    Bitmap bitmap = Bitmap.createBitmap(COVER_WIDTH, height, Bitmap.Config.ARGB_8888);
                    try {
                        // White first, so transparent parts of the page come out as paper.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Encodes at JPEG quality 85 and returns null if compression reports failure.
                        return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
                            ? output.toByteArray()
                            : null;
                    } finally {
                        bitmap.recycle();
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
    }
}
