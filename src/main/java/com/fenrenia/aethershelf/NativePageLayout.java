/*
 * Splits styled text into pages that each fit a given height. The whole text is laid out once with
 * StaticLayout, then lines are packed greedily from the top of each page. Each candidate page is
 * laid out again on its own and shortened until its real height fits. The result is a list of
 * character ranges, and empty text still yields one range, (0,0).
 */
package com.fenrenia.aethershelf;

import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/** Lays out text with StaticLayout, then packs it into page-sized ranges. */
final class NativePageLayout {
  /**
   * Ranges are half-open character offsets into the paginated text.
   */
  static final class Range { final int start; final int end; Range(int start, int end) { this.start = start; this.end = end; } }

  /**
   * Both paginate passes use the same fixed settings, so a page laid out on its own breaks lines
   * the way the whole text does.
   */
  static StaticLayout layout(CharSequence text, TextPaint paint, int width, float spacingAdd, float spacingMult) {
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(false)
        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        .setLineSpacing(spacingAdd, spacingMult)
        .build();
  }

  static List<Range> paginate(Spanned text, TextPaint paint, int width, int height, float spacingAdd, float spacingMult) {
    StaticLayout whole = layout(text, paint, width, spacingAdd, spacingMult);
    ArrayList<Range> pages = new ArrayList<>();
    int length = text.length();
    int firstLine = 0;
    // The pages.isEmpty() condition makes the loop run once for empty text.
    for (int start = 0; start < length || pages.isEmpty(); ) {
      int last = firstLine;
      // A line is added while its bottom, measured from the page's first line top, stays within
      // the height. The first line is always kept, even when it is taller than the page.
      for (int line = firstLine; line + 1 < whole.getLineCount()
          && whole.getLineBottom(line + 1) - whole.getLineTop(firstLine) <= height; line++) last = line + 1;
      int end = whole.getLineEnd(last);
      // Re-measure the page on its own and drop lines until it fits the height.
      while (last > firstLine && layout(text.subSequence(start, end), paint, width, spacingAdd, spacingMult).getHeight() > height) {
        last--; end = whole.getLineEnd(last);
      }
      // This throws rather than loop forever if a page would end at or before where it starts.
      if (end <= start && start < length) throw new IllegalStateException("Text pagination did not advance");
      pages.add(new Range(start, end));
      // The next page begins at the line after the last one kept, and at its first character.
      firstLine = last + 1;
      start = end;
    }
    return pages;
  }
}
