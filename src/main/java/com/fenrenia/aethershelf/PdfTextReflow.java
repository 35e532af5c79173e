/*
 * Reads the text of one PDF page for the reader's wrapped mode. Text extraction through
 * PdfRenderer.Page.getTextContents exists from Android 15 (API 35); on older devices, for a page
 * with no text, or when extraction fails, readPage returns null so the caller draws the page as an
 * image instead. Lines broken by the page layout are joined back into paragraphs; blank lines stay
 * as paragraph breaks.
 */
package com.fenrenia.aethershelf;

import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.Build;

import java.util.List;

/** Extract a PDF page's text as reflowable paragraphs. */
final class PdfTextReflow {
    private PdfTextReflow() {}

    /** Whether this device's PdfRenderer can extract page text. */
    static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 35;
    }

    /** The page's text as paragraphs, or null when it has none or cannot be read. */
    static String readPage(PdfRenderer.Page page) {
        if (page == null || !isSupported()) return null;
        try {
            List<PdfPageTextContent> contents = page.getTextContents();
            if (contents == null || contents.isEmpty()) return null;
            StringBuilder raw = new StringBuilder();
            for (PdfPageTextContent content : contents) {
                String text = content == null ? null : content.getText();
                if (text == null || text.isEmpty()) continue;
                if (raw.length() > 0) raw.append('\n');
                raw.append(text);
            }
            String reflowed = reflow(raw.toString());
            return reflowed.isEmpty() ? null : reflowed;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Joins consecutive non-blank lines with a space and separates paragraphs, marked by one or
     * more blank lines, with a single blank line. "a\nb\n\n\nc" becomes "a b\n\nc".
     */
    private static String reflow(String text) {
        StringBuilder out = new StringBuilder();
        boolean paragraphBreak = false;
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) { paragraphBreak = out.length() > 0; continue; }
            if (out.length() > 0) out.append(paragraphBreak ? "\n\n" : " ");
            out.append(trimmed);
            paragraphBreak = false;
        }
        return out.toString();
    }
}
