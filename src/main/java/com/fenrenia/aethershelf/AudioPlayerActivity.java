/*
 * The audiobook player's screen: binds AudioPlayerService through its Local binder, shows the
 * title, track, position and length, and sends play/pause, seek, track and rate commands to it.
 * The display refreshes twice a second while the screen is open and unbinds when it closes.
 */
package com.fenrenia.aethershelf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class AudioPlayerActivity extends Activity {
    /**
     * The rate button steps through these in order and wraps from 2× back to 0.75×.
     */
    private static final float[] RATES = {0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * Main-looper handler, so the ticker's update() touches views only on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AudioPlayerService service;
    private TextView heading, track, position;
    private Button toggle, rate;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // Updates at once so the screen fills in without waiting for the next tick.
            service = ((AudioPlayerService.Local) binder).service();
            update();
        }
        // With service null, button clicks do nothing and update() returns early.
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };
    private final Runnable ticker = new Runnable() {
        // Reschedules itself every 500 ms until onPause removes it; onResume starts it again.
        @Override public void run() { update(); ui.postDelayed(this, 500); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Palette.ink(this));
        col.setPadding(dp(20), dp(24), dp(20), dp(20));
        String title = getIntent().getStringExtra("title");
        heading = label(title == null ? "Audiobook" : title, 20);
        track = label("", 14);
        position = label("Loading…", 14);
        col.addView(heading); col.addView(track); col.addView(position);
        LinearLayout row = new LinearLayout(this);
        row.addView(button("Previous", () -> service.previous()));
        // Clamped at zero: at 12 s, −30 s seeks to 0 rather than −18 000 ms.
        row.addView(button("−30 s", () -> service.seekMillis(Math.max(0, service.positionMillis() - 30_000))));
        toggle = button("Play", () -> service.toggle());
        row.addView(toggle);
        row.addView(button("+30 s", () -> service.seekMillis(service.positionMillis() + 30_000)));
        row.addView(button("Next", () -> service.next()));
        col.addView(row);
        rate = button("1.0×", () -> {
            int at = 0;
            // Finds the current rate with a 0.01 tolerance, since float rates may not compare
            // equal; with no match at stays 0. At 1.5× at is 3 and the next rate is 2×; at 2× the
            // index wraps to 0.75×; at an unlisted 1.1× the next rate is 1×.
            for (int i = 0; i < RATES.length; i++) if (Math.abs(RATES[i] - service.rate()) < 0.01f) at = i;
            service.setRate(RATES[(at + 1) % RATES.length]);
        });
        col.addView(rate);
        setContentView(col);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later, so the controls stay inert until then.
        bindService(new Intent(this, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override protected void onResume() { super.onResume(); ui.post(ticker); }
    /**
     * Removed before pausing so no updates run while the screen is hidden.
     */
    @Override protected void onPause() { ui.removeCallbacks(ticker); super.onPause(); }
    /**
     * Balances the bindService call in onCreate.
     */
    @Override protected void onDestroy() { unbindService(connection); super.onDestroy(); }

    private void update() {
        if (service == null) return;
        if (service.bookTitle() != null) heading.setText(service.bookTitle());
        // An error replaces the position text and leaves track, toggle and rate labels as they
        // were.
        if (service.error() != null) { position.setText(service.error()); return; }
        if (service.trackCount() > 0) {
            // trackIndex is zero-based, so the first track reads "Track 1 of N".
            track.setText("Track " + (service.trackIndex() + 1) + " of " + service.trackCount() + ": " + service.trackTitle());
        }
        position.setText(service.isPreparing() ? "Loading…" : clock(service.positionMillis()) + " / " + clock(service.durationMillis()));
        toggle.setText(service.isPlaying() ? "Pause" : "Play");
        rate.setText(String.format(Locale.US, "%.2f×", service.rate()));
    }

    private static String clock(int millis) {
        // Division truncates to whole seconds and negatives become 0: 3 725 400 ms gives 3725 s,
        // shown as "1:02:05".
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
    private TextView label(String text, int size) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(size); t.setTextColor(Palette.text(this));
        return t;
    }
    private Button button(String text, Runnable command) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false);
        b.setTextColor(Palette.onAccent(this)); b.setBackgroundColor(Palette.accent(this));
        // After the command, the display refreshes at once instead of waiting up to half a second.
        b.setOnClickListener(v -> { if (service != null) { command.run(); update(); } });
        return b;
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
