/*
 * Keeps the appearance choice as an int under "appearance" in the "aether" preferences and turns
 * it into one of two fixed colour sets. Every colour getter and readerTheme calls dark afresh, and
 * dark re-reads the stored mode, so a setMode change shows on the next call with nothing cached.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.content.res.Configuration;

/** Colours for the current appearance: 0 follows the device's night mode, 1 is light, 2 is dark. */
public final class Palette {
    private Palette() {}

    public static int mode(Context c) {
        return c.getSharedPreferences("aether", Context.MODE_PRIVATE).getInt("appearance", 0);
    }
    public static void setMode(Context c, int mode) {
        c.getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putInt("appearance", mode).apply();
    }
    public static boolean dark(Context c) {
        int mode = mode(c);
        if (mode == 0) {
            // Only the night bits of uiMode are compared, so with mode 0 an undefined night
            // setting counts as light.
            int night = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return night == Configuration.UI_MODE_NIGHT_YES;
        }
        // Any stored value other than 0 and 2, such as 1 or 7, gives light.
        return mode == 2;
    }
    public static String readerTheme(Context c) { return dark(c) ? "dark" : "light"; }

    public static int ink(Context c) { return dark(c) ? 0xFF121417 : 0xFFF4F1EA; }
    public static int card(Context c) { return dark(c) ? 0xFF1E2227 : 0xFFFFFFFF; }
    public static int accent(Context c) { return dark(c) ? 0xFF6FA8DC : 0xFF1F5F99; }
    public static int muted(Context c) { return dark(c) ? 0xFF9AA3AD : 0xFF5F6670; }
    public static int text(Context c) { return dark(c) ? 0xFFECEFF2 : 0xFF1B1D21; }
    public static int onAccent(Context c) { return dark(c) ? 0xFF0B1320 : 0xFFFFFFFF; }
    public static int stroke(Context c) { return dark(c) ? 0xFF3A414A : 0xFFD3CEC4; }
}
