/*
 * Tests for the BackGroundPlayer singleton and the PlaybackService that feeds it, run in
 * Robolectric against a launched OverrideUnityActivity. Before each test, setup clears the
 * singleton's player, session and position so that no test inherits them. Each test then creates
 * the service, which hands its player and session to the singleton, and drives PlayBgrAudio,
 * StopPlay or ReleasePlayer. Results are read from the resulting MediaItem, from the media sources
 * recorded in played, and from the Unity and ExoPlayer log tags.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackGroundPlayerTest {
    /**
     * The shared singleton. Because every test gets the same instance, setup resets its fields.
     */
    private final BackGroundPlayer player = BackGroundPlayer.getInstance();
    /**
     * Every media source that Robolectric's media player is asked about, in order. An empty list
     * means nothing reached playback.
     */
    private final List<DataSource> played = new ArrayList<>();
    private OverrideUnityActivity activity;

    @Before
    public void launchAndBindPlaybackService() {
        player.exoPlayer = null;
        player.mediaSession = null;
        player.curTime = 0;
        // Launching sets UnityPlayer.currentActivity. PlaybackService needs it; without it the
        // service stops itself, as playbackServiceStopsItselfWithoutCurrentActivity shows.
        activity = Host.launch();
        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Reports every source as 60 000 ms long with no preparation delay, so positions such as
        // 3000 ms can be reached by advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
    }

    /**
     * Runs only onCreate, which is enough for the service to give its player and session to the
     * singleton.
     */
    private PlaybackService createService() {
        return Robolectric.buildService(PlaybackService.class).create().get();
    }

    /**
     * Creates the parent folders first, so nested names such as "lessons/day 1.mp3" can be
     * written.
     */
    private static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Real PNG bytes from a 4×4 bitmap, so decoding succeeds, unlike the three junk bytes in
     * artworkThatCannotBeDecodedIsLeftOut.
     */
    private File png() throws IOException {
        File art = new File(activity.getFilesDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return art;
    }

    @Test
    public void playbackServiceHandsPlayerAndSessionToBackGroundPlayer() {
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        assertNotNull(service.player);
        assertSame(service.player, player.exoPlayer);
        assertSame(service.mediaSession, player.mediaSession);
        assertSame(service.mediaSession, service.onGetSession(null));
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result proves that creating the service made one for the launch intent.
        assertNotNull(PendingIntent.getActivity(Host.app(), 0, Host.launchIntent(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE));

        controller.destroy();
        assertNull(service.mediaSession);
    }

    @Test
    public void playbackServiceStopsItselfWithoutCurrentActivity() {
        // Undoes what the launch in setup did.
        UnityPlayer.currentActivity = null;
        PlaybackService service = createService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.mediaSession);
    }

    @Test
    public void playBgrAudioPlaysTheFileProviderUriFromStartTimeWithMetadata() throws IOException {
        createService();
        File audio = write(activity.getFilesDir(), "lessons/day 1.mp3", new byte[] {1, 2, 3});
        player.PlayBgrAudio(audio.getPath(), 1500, png().getPath());
        // Lets work queued on the main thread run before playback state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        ExoPlayer exo = player.exoPlayer;
        MediaItem item = exo.mediaItem;
        // A file under the files dir maps to the "files" root of the provider paths, and its space
        // is encoded, so "lessons/day 1.mp3" becomes files/lessons/day%201.mp3.
        assertEquals("content://so.appt.god4kids.fileprovider/files/lessons/day%201.mp3", item.uri.toString());
        assertEquals(List.of(DataSource.toDataSource(activity, item.uri)), played);
        assertEquals("123", item.mediaId);
        assertEquals("jhj", item.customCacheKey);
        assertEquals("MyTitle", item.mediaMetadata.title);
        assertEquals("setArtist", item.mediaMetadata.artist);
        // The artwork begins with the PNG signature, so the image bytes were stored.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(item.mediaMetadata.artworkData, 4));
        assertTrue(exo.isPlaying());
        // No clock time has passed, so the position is still the start time.
        assertEquals(1500, exo.getCurrentPosition());
    }

    @Test
    public void artworkThatCannotBeDecodedIsLeftOut() throws IOException {
        createService();
        File audio = write(activity.getFilesDir(), "a.mp3", new byte[1]);
        File notAnImage = write(activity.getFilesDir(), "cover.png", new byte[] {1, 2, 3});
        // With invalid image data refused in setup, the three bytes decode to null, yet playback
        // still starts.
        player.PlayBgrAudio(audio.getPath(), 0, notAnImage.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.exoPlayer.isPlaying());
        assertNull(player.exoPlayer.mediaItem.mediaMetadata.artworkData);
    }

    @Test
    public void stopPlayReportsPositionAndWhetherItWasPlaying() throws IOException {
        // With no player yet, StopPlay returns 0 and reports "position;wasPlaying" as "0;false".
        assertEquals(0, player.StopPlay());
        assertEquals(List.of("AudioControl.OnStopPlayBgrAudio: 0;false"), Host.unityMessages());

        createService();
        player.PlayBgrAudio(write(activity.getFilesDir(), "a.mp3", new byte[1]).getPath(), 1000, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Started at 1000 ms and advanced by 2 s, so 1000 + 2000 = 3000. Index 1 of the messages
        // is checked because entry 0 came from the first call.
        assertEquals(3000, player.StopPlay());
        assertFalse(player.exoPlayer.isPlaying());
        assertEquals("AudioControl.OnStopPlayBgrAudio: 3000;true", Host.unityMessages().get(1));
    }

    @Test
    public void releasePlayerReleasesBothAndLaterPlaysOnlyLog() throws IOException {
        createService();
        player.ReleasePlayer();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.exoPlayer);
        assertNull(player.mediaSession);

        // Once released, PlayBgrAudio only logs: no source reaches the media player.
        player.PlayBgrAudio(write(activity.getFilesDir(), "a.mp3", new byte[1]).getPath(), 0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(played.isEmpty());
        assertTrue(Host.logs("ExoPlayer").contains(" exoPlayer = NULL!: "));
    }

    @Test
    public void onlyFilesUnderTheProviderPathsArePlayed() throws IOException {
        createService();
        File external = write(activity.getExternalFilesDir(null), "b.mp3", new byte[1]);
        player.PlayBgrAudio(external.getPath(), 0, null);
        // The external files dir maps to the "external_files" root.
        assertEquals("content://so.appt.god4kids.fileprovider/external_files/b.mp3", player.exoPlayer.mediaItem.uri.toString());

        File cached = write(activity.getCacheDir(), "c.mp3", new byte[1]);
        // The cache dir lies under no configured root, so the URI lookup throws and the one
        // earlier source stays the only one played.
        assertThrows(IllegalArgumentException.class, () -> player.PlayBgrAudio(cached.getPath(), 0, null));
        assertEquals(1, played.size());
    }

    @Test
    public void createPlaybackServiceOnlyLogsWhileSwitchedOff() {
        // CreatePlaybackService only logs here: nothing is bound and the player never becomes
        // ready.
        player.CreatePlaybackService();
        assertTrue(Host.logs("ExoPlayer").contains("Temporary disabled PlaybackService!"));
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
        assertFalse(player.isPlayerReady);
    }
}
