/*
 * Runs the plug-in through a realistic session and prints each result along with any Unity
 * messages that are new since the last print. It launches the activity and creates PlaybackService
 * so the player exists, then exercises the keyboard helpers. Next it copies the audio, and any
 * artwork, into the files dir, plays it, advances the clock 5 s, stops, and releases.
 */
package com.dorvora.sunscoolplugin;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/**
 * Start (see README): Robolectric hosts the plug-in as Android would, and this plays the part of
 * Unity's scripts, printing each return value and every UnitySendMessage. It asserts nothing.
 * Properties: -Daudio=file (required), -Dart=png, -DstartMs=ms, -Dtext=text.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first log message not yet printed. The log keeps every message, so this stops
     * repeats.
     */
    private int messagesShown;

    private void show(String call, Object result) {
        System.out.println(call + " -> " + result);
        List<String> messages = Host.unityMessages();
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("  UnitySendMessage " + messages.get(messagesShown));
        }
    }

    /**
     * Keeps the file name and overwrites an earlier copy. Only files under a provider root can be
     * played, as onlyFilesUnderTheProviderPathsArePlayed shows.
     */
    private static String copyInto(File dir, String path) throws IOException {
        Path target = dir.toPath().resolve(Path.of(path).getFileName());
        return Files.copy(Path.of(path), target, StandardCopyOption.REPLACE_EXISTING).toString();
    }

    @Test
    public void run() throws IOException {
        String audioPath = System.getProperty("audio");
        if (audioPath == null) throw new IllegalArgumentException("give the audio file: -Daudio=path");
        // Robolectric decodes no audio: the device's media info says every file lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        OverrideUnityActivity activity = Host.launch();
        // Without this the singleton has no player, and PlayBgrAudio would only log.
        Robolectric.buildService(PlaybackService.class).create();
        show("launched OverrideUnityActivity, created PlaybackService", activity.getPackageName());

        KeybP keyb = activity.keyb;
        show("keyb.OpenKeyboard(false, BLACK, WHITE, 120, 40)", keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 120, 40));
        show("keyb.setText(text)", keyb.setText(System.getProperty("text", "Hello")));
        show("keyb.getText()", keyb.getText());
        show("keyb.getViewHeight()", keyb.getViewHeight());
        show("keyb.getKeyboardHeight()", keyb.getKeyboardHeight());
        show("keyb.getMusicVolume()", keyb.getMusicVolume());
        show("keyb.dpToPx(48)", keyb.dpToPx(48));
        show("keyb.hideKeyboard()", keyb.hideKeyboard());

        BackGroundPlayer player = BackGroundPlayer.getInstance();
        String audio = copyInto(activity.getFilesDir(), audioPath);
        // Without art an empty path is passed, as the tests do.
        String art = System.getProperty("art") == null ? "" : copyInto(activity.getFilesDir(), System.getProperty("art"));
        // Long.getLong gives 0 when the property is absent or not a number.
        player.PlayBgrAudio(audio, Long.getLong("startMs", 0), art);
        ShadowLooper.shadowMainLooper().idle();
        show("BackGroundPlayer.PlayBgrAudio(" + audio + ", startMs, art)", "playing " + player.exoPlayer.mediaItem.uri);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(5));
        // As in the tests, the position should be the start plus 5000 ms; startMs 1000 gives 6000.
        show("5 s later: BackGroundPlayer.StopPlay()", player.StopPlay());
        player.ReleasePlayer();
        ShadowLooper.shadowMainLooper().idle();
        show("BackGroundPlayer.ReleasePlayer()", "player " + player.exoPlayer + ", session " + player.mediaSession);
    }
}
