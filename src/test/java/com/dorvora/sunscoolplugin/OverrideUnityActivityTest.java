/*
 * Tests OverrideUnityActivity's lifecycle hooks and the messages it sends to Unity. On launch it
 * becomes UnityPlayer.currentActivity, flags KeybP as foreground and starts
 * SunNotificationService. The notification permission gates PlaybackService, and a notification
 * tap, share results and new intents are forwarded to Unity. Service creation is counted through
 * the log line that CreatePlaybackService writes, and Unity messages are read from the "Unity" log
 * tag.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverrideUnityActivityTest {
    private static final String[] NOTIFY = {Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Each CreatePlaybackService call logs this line once, so the count equals the number of
     * calls.
     */
    private static long playbackServiceCalls() {
        return Host.logs("ExoPlayer").stream().filter("Temporary disabled PlaybackService!"::equals).count();
    }

    @Test
    public void launchSetsCurrentActivityForegroundAndStartsNotificationService() {
        ActivityController<OverrideUnityActivity> controller = Host.launch(Host.launchIntent());
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertTrue(KeybP.isForeground);
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SunNotificationService.class.getName(), started.getComponent().getClassName());

        // Pausing and stopping clear the foreground flag again.
        controller.pause().stop();
        assertFalse(KeybP.isForeground);
    }

    @Test
    public void notificationPermissionIsRequestedAndOnlyAGrantCreatesPlaybackService() {
        OverrideUnityActivity activity = Host.launch();
        // When the permission is not yet granted, it is requested with request code 1, and the
        // service is not created yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(List.of(NOTIFY), List.of(request.requestedPermissions));
        assertEquals(0, playbackServiceCalls());

        // A denial, an empty result (as after a cancelled request) and a foreign request code must
        // all leave the service uncreated.
        activity.onRequestPermissionsResult(1, NOTIFY, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, NOTIFY, new int[0]);
        activity.onRequestPermissionsResult(112, NOTIFY, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, playbackServiceCalls());

        activity.onRequestPermissionsResult(1, NOTIFY, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, playbackServiceCalls());
    }

    @Test
    public void grantedPermissionCreatesPlaybackServiceAtOnce() {
        // A permission granted before launch skips the request and creates the service during
        // launch.
        shadowOf(Host.app()).grantPermissions(NOTIFY);
        OverrideUnityActivity activity = Host.launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, playbackServiceCalls());
    }

    @Test
    public void notificationTapIsSentOnceAndNotWhenLaunchedFromHistory() {
        ActivityController<OverrideUnityActivity> controller = Host.launch(Host.launchIntent().putExtra("ID_KEY", 7));
        // The resume after pause must not resend the tap, so exactly one message is expected.
        controller.pause().resume();
        assertEquals(List.of("PlatformAPIs.OnNotificationTap: 7"), Host.unityMessages());

        // An intent relaunched from recent history carries a stale extra and is not forwarded, so
        // the count stays at 1.
        Host.launch(Host.launchIntent().putExtra("ID_KEY", 8).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(1, Host.unityMessages().size());
    }

    @Test
    public void shareResultsGoToTheirUnityMethods() {
        OverrideUnityActivity activity = Host.launch();
        // Code 55 goes to OnSharePictureRes and 56 to OnShareRes, each with the result code (-1 is
        // RESULT_OK, 0 RESULT_CANCELED). Any other code reports itself.
        activity.onActivityResult(55, -1, null);
        activity.onActivityResult(56, 0, null);
        activity.onActivityResult(9, -1, null);
        assertEquals(List.of("PlatformAPIs.OnSharePictureRes: -1", "PlatformAPIs.OnShareRes: 0",
                "PlatformAPIs.OnShareRes: ##### requestCode = 9"), Host.unityMessages());
    }

    @Test
    public void newIntentActionIsForwardedAndNoActionIsNot() {
        ActivityController<OverrideUnityActivity> controller = Host.launch(Host.launchIntent());
        // An intent with no action sends nothing.
        controller.newIntent(new Intent());
        controller.newIntent(new Intent("so.appt.OPEN_LESSON"));
        assertEquals(List.of("PlatformAPIs.OnNewIntent: so.appt.OPEN_LESSON"), Host.unityMessages());
    }

    @Test
    public void resumeStopsBackgroundPlaybackOnlyWhenPlayerIsReady() {
        BackGroundPlayer player = BackGroundPlayer.getInstance();
        // With no ExoPlayer, the stop message carries curTime and false.
        player.exoPlayer = null;
        ActivityController<OverrideUnityActivity> controller = Host.launch(Host.launchIntent());
        // The player is not ready yet, so the first resume at launch sends nothing.
        assertEquals(Collections.emptyList(), Host.unityMessages());
        player.curTime = 4200;
        player.isPlayerReady = true;
        try {
            controller.pause().resume();
        } finally {
            player.isPlayerReady = false;
        }
        assertEquals(List.of("AudioControl.OnStopPlayBgrAudio: 4200;false"), Host.unityMessages());
    }
}
