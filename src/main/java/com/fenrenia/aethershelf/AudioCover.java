/*
 * Pulls the picture embedded in an audio file and re-encodes it as a JPEG whose longest side is
 * cut by power-of-two sampling to at most 768 pixels. A missing, oversized or undecodable picture,
 * or any exception, yields null rather than an error.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/** Extract an audiobook's embedded artwork as a bounded upload image. */
final class AudioCover {
    private static final int MAX_DIMENSION = 768;
    /**
     * Embedded pictures over 8 MiB are rejected before any decoding, bounding memory use.
     */
    private static final int MAX_ARTWORK_BYTES = 8 * 1024 * 1024;

    private AudioCover() {}

    static byte[] create(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null || picture.length > MAX_ARTWORK_BYTES) return null;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, bounds);
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            if (largest <= 0) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (largest / options.inSampleSize > MAX_DIMENSION) options.inSampleSize *= 2;
            Bitmap source = BitmapFactory.decodeByteArray(
                picture,
                0,
                picture.length,
                options);
            if (source == null) return null;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Encodes at JPEG quality 85 and returns null if compression reports failure.
                return source.compress(Bitmap.CompressFormat.JPEG, 85, output)
                    ? output.toByteArray()
                    : null;
            } finally {
                // The bitmap's pixels are freed once the bytes are taken, on success or failure.
                source.recycle();
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, and a failure while releasing is
                // ignored.
                retriever.release();
            } catch (Exception ignored) {}
        }
    }
}
