/*
 * Plays an audiobook's tracks with MediaPlayer, mirrors the playback state into a MediaSession and
 * a foreground media notification, and saves listening progress to the server. Commands arrive as
 * intents in onStartCommand, as direct calls through the Local binder, or as MediaSession
 * callbacks, and all of them end in the same public methods. ACTION_START fetches the track list
 * on a single worker thread and posts the result to the main handler, which calls prepare;
 * loadGeneration lets a newer load discard an older one's result. Each player callback checks that
 * it still refers to the current player. Progress is saved on pause, on track change, on user
 * seek, on finish and periodically by a ticker.
 */
package com.fenrenia.aethershelf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioPlayerService extends Service {
    /**
     * Actions handled by onStartCommand; the notification's buttons send PREV, TOGGLE and NEXT
     * back to this service.
     */
    public static final String ACTION_START = "com.fenrenia.aethershelf.audio.START";
    public static final String ACTION_STOP = "com.fenrenia.aethershelf.audio.STOP";
    public static final String ACTION_TOGGLE = "com.fenrenia.aethershelf.audio.TOGGLE";
    public static final String ACTION_NEXT = "com.fenrenia.aethershelf.audio.NEXT";
    public static final String ACTION_PREV = "com.fenrenia.aethershelf.audio.PREV";
    public static final String ACTION_SEEK = "com.fenrenia.aethershelf.audio.SEEK";
    public static final String ACTION_RATE = "com.fenrenia.aethershelf.audio.RATE";

    private static final String CHANNEL = "aether-audio";
    /**
     * Every startForeground call uses the same id, so each refresh replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 41;
    /**
     * The ticker checks every 3 s, so a periodic save lands about 15 to 18 s after the previous
     * save.
     */
    private static final long SAVE_EVERY_MS = 15_000;

    /**
     * Returned from onBind so that in-process clients can call the service's public methods
     * directly.
     */
    public class Local extends Binder {
        public AudioPlayerService service() { return AudioPlayerService.this; }
    }

    private final IBinder binder = new Local();
    /**
     * A single thread, so track loads and progress uploads run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private MediaSession session;
    private String bookId;
    private JSONArray tracks = new JSONArray();
    private String bookTitle = "";
    private int index = 0;
    /**
     * True while the track list is loading or the MediaPlayer is preparing; updateSession reports
     * it as STATE_BUFFERING.
     */
    private boolean preparing;
    private boolean prepared;
    /**
     * A seek has been issued and has not completed yet; until it completes, positionMillis reports
     * pendingStart and saveProgress does nothing.
     */
    private boolean seekPending;
    /**
     * Marks the pending seek as one that came from seekMillis, so the seek's completion persists
     * the new position.
     */
    private boolean explicitSeek;
    /**
     * Set once start() has run on the current player; saveProgress waits for it so that a freshly
     * opened track at 0 s cannot overwrite the saved position.
     */
    private boolean startedPlayback;
    /**
     * A position in seconds, applied when the player is prepared or when a seek completes.
     */
    private double pendingStart;
    private float rate = 1f;
    private String error;
    private boolean playWhenReady = true;
    /**
     * Set by changeTrack so that readyToPlay persists the newly chosen track index as soon as the
     * track starts.
     */
    private boolean deliberateTrack;
    private long savedAt;
    /**
     * Bumped by every new load, retry, finish and destroy; loadTracks captures it so that results
     * from older loads are dropped.
     */
    private int loadGeneration;

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the speed that setRate stored.
        rate = getSharedPreferences("aether", MODE_PRIVATE).getFloat("audioRate", 1f);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "Audiobooks", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Playback for the audiobook you are listening to");
                manager.createNotificationChannel(channel);
            }
        }
        session = new MediaSession(this, "Aether Shelf");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { previous(); }
            @Override public void onSeekTo(long position) { seekMillis(position); }
        });
        session.setActive(true);
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The ticker reposts itself every 3 s until onDestroy clears the handler.
        ui.postDelayed(ticker, 3000);
    }

    // Periodically saves progress while playing.
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Saves only when a prepared track is playing and more than SAVE_EVERY_MS has passed
            // since any save.
            if (prepared && isPlaying() && System.currentTimeMillis() - savedAt > SAVE_EVERY_MS) saveProgress();
            ui.postDelayed(this, 3000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action, such as a redelivery after the system restarts the service,
        // just stops it; every path returns START_NOT_STICKY.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            String id = intent.getStringExtra("bookId");
            if (id == null) return START_NOT_STICKY;
            // If the same book is already loaded or loading without an error, nothing is reloaded
            // and playback resumes only if the "resume" extra is set. A book in an error state
            // falls through and is reloaded.
            if (id.equals(bookId) && (tracks.length() > 0 || preparing) && error == null) {
                if (intent.getBooleanExtra("resume", false)) resume();
                return START_NOT_STICKY;
            }
            // Saves the previous book's position before bookId changes, because persistPosition
            // reads bookId when it is called.
            saveProgress();
            loadGeneration++;
            bookId = id;
            deliberateTrack = false;
            startedPlayback = false;
            playWhenReady = true;
            bookTitle = intent.getStringExtra("title") == null ? "Audiobook" : intent.getStringExtra("title");
            // The index and position taken from the extras are provisional; loadTracks replaces
            // both with the server's values.
            index = Math.max(0, intent.getIntExtra("trackIndex", 0));
            pendingStart = intent.getDoubleExtra("position", 0);
            tracks = new JSONArray();
            error = null;
            releasePlayer();
            preparing = true;
            // Goes to the foreground before the network load starts, so the service shows a
            // notification while it loads.
            startForeground(NOTIFICATION_ID, notification("Loading…", "Fetching the recording", false));
            loadTracks();
        } else if (ACTION_TOGGLE.equals(action)) {
            if (isPlaying()) pause(); else resume();
        } else if (ACTION_NEXT.equals(action)) next();
        else if (ACTION_PREV.equals(action)) previous();
        else if (ACTION_SEEK.equals(action)) seekMillis((long) (intent.getDoubleExtra("seconds", 0) * 1000));
        else if (ACTION_RATE.equals(action)) setRate(intent.getFloatExtra("rate", 1f));
        else if (ACTION_STOP.equals(action)) finish();
        return START_NOT_STICKY;
    }

    private void loadTracks() {
        // Local copies that the posted callbacks compare with the fields to detect a newer load.
        String id = bookId;
        int generation = loadGeneration;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = Api.getJson(AudioPlayerService.this, "/api/books/" + id + "/tracks");
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ignore results from a superseded load.
                            if (generation != loadGeneration || !id.equals(bookId) || worker.isShutdown()) return;
                            JSONArray list = result.optJSONArray("tracks");
                            tracks = list == null ? new JSONArray() : list;
                            // The server's position and track index replace the values from the
                            // intent; negative values are clamped to 0.
                            pendingStart = Math.max(0, result.optDouble("position", 0));
                            index = Math.max(0, result.optInt("trackIndex", 0));
                            prepare(pendingStart);
                        }
                    });
                } catch (final Exception cause) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // This failure path checks only the generation, not the book id.
                            if (generation == loadGeneration && !worker.isShutdown()) fail(cause.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens tracks[index] in a new MediaPlayer, starting startPosition seconds in; preparation is
     * asynchronous, and the listeners below carry playback forward from there.
     */
    private void prepare(double startPosition) {
        if (tracks.length() == 0) {
            fail("This recording has no playable tracks");
            return;
        }
        if (index < 0) index = 0;
        // Clamps an out-of-range index; with 5 tracks, index 7 becomes 4.
        if (index >= tracks.length()) index = tracks.length() - 1;
        JSONObject current = tracks.optJSONObject(index);
        if (current == null) {
            fail("This recording has no playable tracks");
            return;
        }
        String url = current.optString("url", "");
        // A relative track URL is resolved against the API base.
        if (url.startsWith("/")) url = Api.base(this) + url;
        // Releases the old player first; its listeners then fail the identity checks because
        // player points elsewhere.
        releasePlayer();
        prepared = false;
        preparing = true;
        seekPending = false;
        explicitSeek = false;
        startedPlayback = false;
        pendingStart = Math.max(0, startPosition);
        error = null;

        MediaPlayer next = new MediaPlayer();
        next.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        try { next.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) {}
        next.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(final MediaPlayer ready) {
                // Ignores a preparation finishing on a player that has since been replaced.
                if (ready != player) return;
                prepared = true;
                preparing = false;
                // When there is a start offset, the player seeks first and starts only when the
                // seek completes. Otherwise it starts at once.
                if (pendingStart > 0) {
                    seekPending = true;
                    // Converts to milliseconds and clamps to the duration; for example 90.5 s
                    // becomes 90500 ms, or the track length if that is shorter. A negative
                    // duration becomes 0.
                    long target = Math.min((long) (pendingStart * 1000), Math.max(0, ready.getDuration()));
                    if (Build.VERSION.SDK_INT >= 26) ready.seekTo(target, MediaPlayer.SEEK_CLOSEST);
                    else ready.seekTo((int) target);
                } else readyToPlay(ready);
                refresh();
            }
        });
        next.setOnSeekCompleteListener(done -> {
            if (done != player || !prepared) return;
            // Seek completions with no pending seek are ignored.
            if (!seekPending) return;
            boolean userSeek = explicitSeek;
            // Playback starts here for a seek made before this player ever started, such as the
            // resume seek, or when play was pressed while a seek of the paused player was pending.
            // A seek during playback leaves the player running by itself.
            boolean startAfterSeek = !startedPlayback || playWhenReady && !done.isPlaying();
            explicitSeek = false;
            seekPending = false;
            pendingStart = 0;
            if (startAfterSeek) readyToPlay(done);
            // User seeks persist immediately, in seconds.
            if (userSeek) persistPosition(index, done.getCurrentPosition() / 1000.0);
            refresh();
        });
        next.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer completed) {
                if (completed != player) return;
                // Advances automatically to the next track; after the last track it saves and
                // refreshes, leaving the player at the end.
                if (index + 1 < tracks.length()) changeTrack(index + 1);
                else {
                    saveProgress();
                    refresh();
                }
            }
        });
        next.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer failed, int what, int extra) {
                if (failed == player) fail("That track would not play. Check the connection and try again.");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Assigned before setDataSource so that the listeners' identity checks accept this player;
        // if opening fails, fail releases it.
        player = next;
        try {
            Uri audioUri = Uri.parse(url);
            Uri host = Uri.parse(Api.base(this));
            // The auth token is only sent to the app's own HTTPS origin.
            boolean sameOrigin = "https".equalsIgnoreCase(audioUri.getScheme())
                    && host.getHost() != null && host.getHost().equalsIgnoreCase(audioUri.getHost())
                    && audioUri.getUserInfo() == null
                    && audioUri.getPort() == host.getPort();
            // Uri.getPort returns -1 when no port is written, so an explicit :443 on only one of
            // the two URLs counts as a different origin.
            if (sameOrigin) {
                Map<String, String> headers = new HashMap<>();
                String token = Api.token(this);
                if (token != null) headers.put("Authorization", "Bearer " + token);
                next.setDataSource(this, Uri.parse(url), headers);
            } else if ("https".equalsIgnoreCase(audioUri.getScheme()) && audioUri.getUserInfo() == null) {
                next.setDataSource(this, Uri.parse(url));
            } else {
                throw new IllegalArgumentException("Unsupported audio URL");
            }
            next.prepareAsync();
            refresh();
        } catch (Exception cause) {
            fail(cause.getMessage() == null ? "Could not open that track" : cause.getMessage());
        }
    }

    /**
     * Stores the message, which refresh shows as the notification title and the session reports as
     * STATE_ERROR; the next resume retries by reloading the track list.
     */
    private void fail(String message) {
        preparing = false;
        prepared = false;
        error = message == null ? "Something went wrong with this recording" : message;
        releasePlayer();
        refresh();
    }

    /**
     * Runs after preparation when there is no offset, or after the first seek completes.
     */
    private void readyToPlay(MediaPlayer ready) {
        if (ready != player) return;
        pendingStart = 0;
        // The rate is applied before start so the track begins at the chosen speed.
        if (playWhenReady) { applyRate(); ready.start(); startedPlayback = true; }
        if (deliberateTrack) {
            deliberateTrack = false;
            persistPosition(index, ready.getCurrentPosition() / 1000.0);
        }
        // Resets the ticker's clock so a periodic save does not follow right away.
        savedAt = System.currentTimeMillis();
    }

    public void resume() {
        playWhenReady = true;
        // After an error, resume reloads the whole track list instead of reusing the broken
        // player.
        if (error != null) {
            error = null;
            loadGeneration++;
            preparing = true;
            loadTracks();
            return;
        }
        // While a seek is pending, playback is left to the seek-completion listener, which starts
        // the player if it has not started yet or is paused.
        if (prepared && player != null && !seekPending) {
            applyRate();
            player.start();
            startedPlayback = true;
            refresh();
        } else if (!preparing && !seekPending && tracks.length() > 0) {
            prepare(pendingStart);
        }
    }

    public void pause() {
        // Clearing playWhenReady also stops a track that is still preparing from starting in
        // readyToPlay.
        playWhenReady = false;
        if (player != null && prepared && player.isPlaying()) { player.pause(); saveProgress(); }
        refresh();
    }

    public void toggle() {
        if (isPlaying()) pause(); else resume();
    }

    public void next() {
        if (index + 1 >= tracks.length()) return;
        changeTrack(index + 1);
    }

    public void previous() {
        // Within the first 4 s of a track after the first, goes back one track; otherwise restarts
        // the current track. For example, 2.5 s into track 3 goes to track 2, and 10 s in seeks to
        // 0.
        if (nearTrackStart() && index > 0) { changeTrack(index - 1); return; }
        seekMillis(0);
    }

    /**
     * While a seek is pending this measures pendingStart, not the player's own position.
     */
    private boolean nearTrackStart() { return positionMillis() < 4000; }

    public void playIndex(int track) {
        if (track >= 0 && track < tracks.length() && track != index) changeTrack(track);
        else if (track == index) seekMillis(0);
    }

    private void changeTrack(int track) {
        if (track < 0 || track >= tracks.length() || track == index) return;
        // Saves under the old index before index changes.
        saveProgress();
        index = track;
        deliberateTrack = true;
        playWhenReady = true;
        prepare(0);
    }

    public void seekMillis(long milliseconds) {
        if (player != null && prepared) {
            // Clamps to the track length; for example, -500 becomes 0, and 999999 on a 600000 ms
            // track becomes 600000.
            long target = Math.min(Math.max(0, milliseconds), Math.max(0, player.getDuration()));
            seekPending = true;
            explicitSeek = true;
            pendingStart = target / 1000.0;
            if (Build.VERSION.SDK_INT >= 26) player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            else player.seekTo((int) target);
            refresh();
        } else {
            // With no prepared player, the value is stored for onPrepared to use if the current
            // player is still preparing, or for the next prepare called from resume. A load that
            // completes later replaces it with the server's position.
            pendingStart = milliseconds / 1000.0;
        }
    }

    public void seekSeconds(double seconds) { seekMillis((long) (seconds * 1000)); }

    public void setRate(float value) {
        // Clamps to 0.5 through 3, so 4 becomes 3 and 0.2 becomes 0.5, and stores the value for
        // onCreate.
        rate = Math.min(3f, Math.max(0.5f, value));
        getSharedPreferences("aether", MODE_PRIVATE).edit().putFloat("audioRate", rate).apply();
        applyRate();
        refresh();
    }

    private void applyRate() {
        // Only touches a prepared player that is meant to play; resume and readyToPlay apply the
        // rate again before each start.
        if (player == null || !prepared || !playWhenReady) return;
        // If setting the parameters throws, the speed stays as it was.
        try { player.setPlaybackParams(new PlaybackParams().setSpeed(rate).setPitch(1f)); } catch (Exception ignored) {}
    }

    public void finish() {
        // Saves before releasing, since saveProgress needs a prepared player to read the position.
        saveProgress();
        loadGeneration++;
        releasePlayer();
        preparing = false;
        session.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    public void saveProgress() {
        // No save while a seek is pending, since the position is stale, or before playback has
        // started.
        if (bookId == null || !prepared || seekPending || !startedPlayback) return;
        persistPosition(index, positionMillis() / 1000.0);
    }

    private void persistPosition(final int track, final double seconds) {
        // Captures bookId now, so a save queued before a book switch still goes to the old book.
        String id = bookId;
        // After onDestroy has shut the worker down, execute would throw
        // RejectedExecutionException, so the save is skipped.
        if (id == null || worker.isShutdown()) return;
        savedAt = System.currentTimeMillis();
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("audioTrackIndex", track);
                    body.put("audioPosition", seconds);
                    Api.put(AudioPlayerService.this, "/api/books/" + id + "/progress", body);
                } catch (Exception cause) {
                    // Failed saves are only logged; nothing retries them.
                    Log.i("AetherAudio", "save failed: " + cause.getMessage());
                }
            }
        });
    }

    public boolean isPlaying() { return player != null && prepared && player.isPlaying(); }
    public boolean isPreparing() { return preparing; }
    public String error() { return error; }
    public String bookTitle() { return bookTitle; }
    public String bookId() { return bookId; }
    public int trackIndex() { return index; }
    public int trackCount() { return tracks.length(); }
    public float rate() { return rate; }
    /**
     * Falls back to pendingStart, for example 42.3 s becomes 42300 ms.
     */
    public int positionMillis() { return player != null && prepared && !seekPending ? player.getCurrentPosition() : (int) (pendingStart * 1000); }
    public int durationMillis() {
        if (player != null && prepared) return player.getDuration();
        // Before the player is prepared, the duration comes from the track's "seconds" metadata.
        JSONObject current = tracks.optJSONObject(index);
        return (int) (current == null ? 0 : current.optDouble("seconds", 0) * 1000);
    }
    public String trackTitle() { return trackTitle(index); }
    public String trackTitle(int track) {
        JSONObject current = tracks.optJSONObject(track);
        if (current == null) return bookTitle;
        String title = current.optString("title", "");
        return title.isEmpty() ? bookTitle : title;
    }
    public int trackSeconds(int track) {
        JSONObject current = tracks.optJSONObject(track);
        return current == null ? 0 : (int) current.optDouble("seconds", 0);
    }

    /**
     * Pushes the current state to the session and reposts the foreground notification; with no
     * book loaded, only the session is updated.
     */
    private void refresh() {
        updateSession();
        if (bookId == null) return;
        // An error message replaces the track title.
        String title = error == null ? trackTitle() : error;
        // For example, index 2 of 5 tracks shows "Track 3 of 5"; a single-track book shows its
        // title instead.
        String text = trackCount() > 1 ? "Track " + (index + 1) + " of " + trackCount() : bookTitle;
        startForeground(NOTIFICATION_ID, notification(title, text, isPlaying()));
    }

    private void updateSession() {
        if (session == null) return;
        // Error takes precedence over buffering, and buffering over playing or paused.
        int state = error != null ? PlaybackState.STATE_ERROR
                : preparing ? PlaybackState.STATE_BUFFERING
                : isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, positionMillis(), rate)
                .build());
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, trackTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, bookTitle)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMillis());
        session.setMetadata(metadata.build());
    }

    private Notification notification(String title, String text, boolean playing) {
        Intent open = new Intent(this, AudioPlayerActivity.class);
        open.putExtra("bookId", bookId);
        open.putExtra("title", bookTitle);
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the current book's extras.
        PendingIntent opener = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(opener)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Previous", command(ACTION_PREV))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", command(ACTION_TOGGLE))
                .addAction(android.R.drawable.ic_media_next, "Next", command(ACTION_NEXT));
        if (session != null) {
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    private PendingIntent command(String action) {
        Intent intent = new Intent(this, AudioPlayerService.class).setAction(action);
        // Each action gets its own request code, derived from its action string.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void releasePlayer() {
        if (player == null) return;
        // Each step is guarded separately, so the fields below are cleared even if reset or
        // release throws.
        try { player.reset(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
        prepared = false;
        seekPending = false;
        explicitSeek = false;
        startedPlayback = false;
    }

    @Override
    public void onDestroy() {
        // Stops the ticker and drops any posted load results.
        ui.removeCallbacksAndMessages(null);
        saveProgress();
        loadGeneration++;
        releasePlayer();
        // Already queued saves can still run, but persistPosition refuses new ones once the worker
        // is shut down.
        worker.shutdown();
        if (session != null) { session.setActive(false); session.release(); session = null; }
        super.onDestroy();
    }
}
