/*
 * Reads and writes two reading settings in the "aether" preferences that Palette also uses.
 * readScale is 1.05 and wide is false until set, and the setters use apply, so reads see a new
 * value at once while the disk write finishes later.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.content.SharedPreferences;

/** Reading preferences kept in the app's "aether" preferences. */
public final class Prefs {
    private Prefs() {}
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("aether", Context.MODE_PRIVATE);
    }
    public static float readScale(Context c) { return prefs(c).getFloat("readScale", 1.05f); }
    public static void setReadScale(Context c, float scale) { prefs(c).edit().putFloat("readScale", scale).apply(); }
    public static boolean wide(Context c) { return prefs(c).getBoolean("wide", false); }
    public static void setWide(Context c, boolean wide) { prefs(c).edit().putBoolean("wide", wide).apply(); }
}
