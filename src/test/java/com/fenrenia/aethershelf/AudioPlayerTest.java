package com.fenrenia.aethershelf;

import static com.fenrenia.aethershelf.StubServer.await;
import static com.fenrenia.aethershelf.StubServer.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private ServiceController<AudioPlayerService> service;
    private ActivityController<AudioPlayerActivity> screen;

    /** Job 6: play a two-track book from the shelf, pause, seek, play, next from the notification, rate, pause; opened again it resumes there. */
    @Test public void listensFromTheShelfAndResumesWhereItStopped() throws Exception {
        MainActivity shelf = signIn();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < 2; i++) { out.putNextEntry(new ZipEntry("0" + (i + 1) + (i == 0 ? " Departure.mp3" : " Crossing.mp3"))); out.write(mp3(null, 2 + i)); }
        }
        shelve(shelf, "Night Ferry.zip", zip.toByteArray());
        View player = listen(shelf);
        assertNotNull(find(player, TextView.class, "Track 1 of 2: 01 Departure"));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Button toggle = find(player, Button.class, "Pause");
        toggle.performClick();
        find(player, Button.class, "+30 s").performClick(); // to 0:00:50, saved at once
        toggle.performClick(); // Play, before the paused player's seek has landed
        ShadowLooper.idleMainLooper();
        assertTrue(service.get().isPlaying());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Next", shown.actions[2].title);
        service.get().onStartCommand(shadowOf(shown.actions[2].actionIntent).getSavedIntent(), 0, 2); // the notification's Next
        ShadowLooper.idleMainLooper();
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("02 Crossing Pause", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + shown.actions[1].title);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNotNull(find(player, TextView.class, "Track 2 of 2: 02 Crossing"));
        find(player, Button.class, "1.00×").performClick();
        find(player, Button.class, "Pause").performClick(); // saves track 2 at 0:00:10
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        Api.download(shelf, "/api/books/" + service.get().bookId() + "/audio/1", track, null);
        assertArrayEquals(mp3(null, 3), track.toByteArray());
        screen.pause().stop().destroy();
        service.destroy();
        // The service's saves run on its worker thread; the shelf reads them once they have landed.
        ((ExecutorService) ReflectionHelpers.getField(service.get(), "worker")).awaitTermination(10, TimeUnit.SECONDS);

        find(shelf.getWindow().getDecorView(), Button.class, "Refresh").performClick();
        await(() -> find(shelf.getWindow().getDecorView(), TextView.class, "1 books") != null);
        View again = listen(shelf);
        assertNotNull(find(again, TextView.class, "Track 2 of 2: 02 Crossing"));
        assertNotNull(find(again, TextView.class, "0:00:10 / 0:10:00"));
        assertNotNull(find(again, Button.class, "1.25×"));
    }

    /** Job 3, audio: an MP3 added from the shelf sends its embedded picture, cut to at most 768 px, as its cover. */
    @Test public void addingAnMp3SendsItsPictureAsTheCover() throws Exception {
        MainActivity shelf = signIn();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shelve(shelf, "Harbour Bells.mp3", mp3(jpeg.toByteArray(), 4));
        await(() -> cover(shelf, "Harbour Bells").getDrawable() != null);
        assertEquals(500, ((BitmapDrawable) cover(shelf, "Harbour Bells").getDrawable()).getBitmap().getWidth());
    }

    /** The picture on the book's shelf card. */
    static ImageView cover(MainActivity shelf, String title) {
        return (ImageView) ((ViewGroup) find(shelf.getWindow().getDecorView(), TextView.class, title).getParent()).getChildAt(0);
    }

    private static MainActivity signIn() throws Exception {
        return StubServer.signIn("listener" + System.nanoTime() + "@example.com");
    }

    /** Adds the file through "Add a book" and waits for its title on the shelf. */
    private static void shelve(MainActivity shelf, String name, byte[] data) throws Exception {
        StubServer.shelve(shelf, name, data, name.replaceAll("\\.\\w+$", ""));
    }

    /** Taps the shelf's only book, runs the service and screen it starts, and waits until playback starts. */
    private View listen(MainActivity shelf) throws Exception {
        ShelfGridView grid = find(shelf.getWindow().getDecorView(), ShelfGridView.class, null);
        shadowOf(shelf).clearStartedServices(); // binding the screen records its intent too
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent start = shadowOf(shelf).getNextStartedService();
        for (int i = 0; i < 2; i++) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Api.base(shelf) + "/api/books/"
            + start.getStringExtra("bookId") + "/audio/" + i), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        service = Robolectric.buildService(AudioPlayerService.class, start).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(shelf, AudioPlayerService.class), service.get().onBind(start));
        screen = Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(shelf).getNextStartedActivity()).setup();
        return waitFor(screen.get().getWindow().getDecorView(), "Pause");
    }

    /** Lets playback time pass in steps of 0.1 s until the screen shows the text. */
    private static View waitFor(View root, String text) throws Exception {
        await(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return find(root, TextView.class, text) != null; });
        return root;
    }

    /** An MP3: an ID3v2.3 tag holding the JPEG picture when there is one, then silent 128 kb/s MPEG-1 Layer III frames. */
    private static byte[] mp3(byte[] picture, int frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (picture != null) {
            byte[] head = "\0image/jpeg\0\3\0".getBytes(StandardCharsets.ISO_8859_1);
            int size = head.length + picture.length, tag = 10 + size;
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (tag >> 21 & 127), (byte) (tag >> 14 & 127), (byte) (tag >> 7 & 127), (byte) (tag & 127)});
            out.write("APIC".getBytes(StandardCharsets.ISO_8859_1));
            out.write(ByteBuffer.allocate(6).putInt(size).array());
            out.write(head);
            out.write(picture);
        }
        for (int i = 0; i < frames; i++) { byte[] frame = new byte[417]; frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; out.write(frame); }
        return out.toByteArray();
    }
}
