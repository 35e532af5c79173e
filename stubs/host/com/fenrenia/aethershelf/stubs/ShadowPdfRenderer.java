/*
 * A stand-in for Android's PdfRenderer under Robolectric, backed by pdfbox. Robolectric's android-all
 * has no PDFium, so this shadow loads the document from the ParcelFileDescriptor's bytes with
 * pdfbox, renders pages with pdfbox's PDFRenderer and copies the pixels into the Android Bitmap,
 * and extracts page text with PDFTextStripper. Only the members the app calls are covered:
 * the constructor, getPageCount, openPage and close, and on a page getWidth, getHeight,
 * render(Bitmap, Rect, Matrix, int), getTextContents and close. Register both classes with
 * {@code @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})}.
 */
package com.fenrenia.aethershelf.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfRenderer backed by pdfbox for host tests. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer pdfRenderer;
    private boolean closed;
    private boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        // Positional reads leave the descriptor's own offset alone, and the stream is not closed
        // because closing it would close the caller's descriptor.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) throw new IOException("PDF too large for the test renderer");
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        long position = 0;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position);
            if (n < 0) break;
            position += n;
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.flip(); buffer.get(bytes);
        try {
            document = Loader.loadPDF(bytes);
        } catch (IOException e) {
            // The platform reports an unreadable file as an IOException, as pdfbox does.
            throw new IOException("file not in PDF format or corrupted", e);
        }
        pdfRenderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        // Like the platform, only one page may be open at a time.
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer),
            ClassParameter.from(int.class, index));
        pageOpen = true;
        return page;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        closed = true;
        try { document.close(); } catch (IOException ignored) {}
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    /** PdfRenderer.Page backed by the owning ShadowPdfRenderer's pdfbox document. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            // Sizes are in points (1/72 inch) and, as on the device, follow the page's rotation.
            boolean sideways = (((page.getRotation() % 360) + 360) % 360) % 180 == 90;
            int w = Math.round(box.getWidth()), h = Math.round(box.getHeight());
            this.width = sideways ? h : w;
            this.height = sideways ? w : h;
        }

        @Implementation
        protected int getWidth() { throwIfClosed(); return width; }

        @Implementation
        protected int getHeight() { throwIfClosed(); return height; }

        /**
         * Draws the page scaled to fill destClip (the whole bitmap when null) over the bitmap's
         * existing pixels. A transform matrix is not supported here; the app always passes null.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            if (transform != null && !transform.isIdentity()) throw new UnsupportedOperationException("transform is not supported by the test renderer");
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            int left = Math.max(0, clip.left), top = Math.max(0, clip.top);
            int right = Math.min(destination.getWidth(), clip.right), bottom = Math.min(destination.getHeight(), clip.bottom);
            int targetWidth = right - left, targetHeight = bottom - top;
            if (targetWidth <= 0 || targetHeight <= 0) return;
            try {
                float dpi = 72f * clip.width() / Math.max(1, width);
                BufferedImage rendered = owner.pdfRenderer.renderImageWithDPI(index, dpi);
                // Rounding can leave pdfbox's image a pixel off, so it is scaled to the exact clip.
                BufferedImage exact = new BufferedImage(clip.width(), clip.height(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = exact.createGraphics();
                try {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(rendered, 0, 0, clip.width(), clip.height(), null);
                } finally {
                    g.dispose();
                }
                int[] pixels = new int[targetWidth * targetHeight];
                exact.getRGB(left - clip.left, top - clip.top, targetWidth, targetHeight, pixels, 0, targetWidth);
                destination.setPixels(pixels, 0, targetWidth, left, top, targetWidth, targetHeight);
            } catch (IOException e) {
                throw new IllegalStateException("Could not render page " + index, e);
            }
        }

        /** The page's text as one entry, or an empty list when it has none. */
        @Implementation
        protected List<PdfPageTextContent> getTextContents() {
            throwIfClosed();
            List<PdfPageTextContent> contents = new ArrayList<>();
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(index + 1);
                stripper.setEndPage(index + 1);
                stripper.setParagraphEnd(stripper.getLineSeparator()); // a blank line after each paragraph
                String text = stripper.getText(owner.document);
                if (text != null && !text.trim().isEmpty()) contents.add(new PdfPageTextContent(text));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read text of page " + index, e);
            }
            return contents;
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            owner.pageOpen = false;
        }

        private void throwIfClosed() {
            if (closed) throw new IllegalStateException("Already closed");
        }
    }
}
