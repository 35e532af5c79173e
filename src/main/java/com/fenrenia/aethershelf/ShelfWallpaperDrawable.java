/*
 * Decodes the bitmap once in the constructor and reuses its paints and rectangles on every draw,
 * so the gradient shader is the only object created per frame.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws the wallpaper bitmap center-cropped to fill the bounds, under a veil and a vertical gradient
 * chosen by whether the palette is dark.
 */
final class ShelfWallpaperDrawable extends Drawable {
    private final Bitmap artwork;
    private final boolean dark;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint veilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint atmospherePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();

    ShelfWallpaperDrawable(Context context, int resourceId) {
        artwork = BitmapFactory.decodeResource(context.getResources(), resourceId);
        dark = Palette.dark(context);
        // The artwork is drawn partly transparent, with a lower alpha in the light palette so that
        // the pale veil dominates.
        imagePaint.setAlpha(dark ? 205 : 150);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Draws nothing if decoding failed, the bitmap was recycled, or there is no area to fill.
        if (artwork == null || artwork.isRecycled() || bounds.isEmpty()) return;

        // The larger scale covers both dimensions. For a 1000×2000 image in 1080×1920 bounds, the
        // factors are 1.08 and 0.96, so 1.08 wins. The crop is 1000×1778 from top 111, giving
        // source 0,111,1000,1889.
        float scale = Math.max((float) bounds.width() / artwork.getWidth(),
                (float) bounds.height() / artwork.getHeight());
        float cropWidth = bounds.width() / scale;
        float cropHeight = bounds.height() / scale;
        int left = Math.max(0, Math.round((artwork.getWidth() - cropWidth) / 2f));
        int top = Math.max(0, Math.round((artwork.getHeight() - cropHeight) / 2f));
        // The min calls stop rounding from reaching past the bitmap edge.
        source.set(left, top, Math.min(artwork.getWidth(), left + Math.round(cropWidth)),
                Math.min(artwork.getHeight(), top + Math.round(cropHeight)));
        destination.set(bounds);
        canvas.drawBitmap(artwork, source, destination, imagePaint);

        int veil = dark ? 0x700B0710 : 0x78FBF7F0;
        // The shader is cleared so that the veil fills with the plain colour.
        veilPaint.setShader(null);
        veilPaint.setColor(veil);
        canvas.drawRect(bounds, veilPaint);

        int topColor = dark ? 0x387B55B8 : 0x287B55B8;
        int bottomColor = dark ? 0x000B0710 : 0x00FBF7F0;
        // The tint fades from the top to fully transparent at the bottom, so the lower part shows
        // only the veiled image.
        atmospherePaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, topColor,
                bottomColor, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, atmospherePaint);
        atmospherePaint.setShader(null);
    }

    /**
     * Only the image paint takes the caller's alpha and filter; the veil and gradient always draw
     * at their fixed colours.
     */
    @Override public void setAlpha(int alpha) { imagePaint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { imagePaint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
