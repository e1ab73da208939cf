/*
 * Checks that SunNotificationService asks to be restarted and cancels notification 11 only, both
 * when the task is removed and when the service is destroyed. It does this with no current
 * activity set. Notification 12 is posted alongside to prove that the cancel is limited to 11.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SunNotificationServiceTest {
    @Test
    public void stickyServiceCancelsNotification11OnTaskRemovedAndOnDestroy() {
        Host.launch();
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(Host.app(), "lessons").build();
        manager.notify(11, notification);
        manager.notify(12, notification);

        // The app may be swiped away, or the service destroyed, after the activity is gone.
        UnityPlayer.currentActivity = null;
        ServiceController<SunNotificationService> service = Robolectric.buildService(SunNotificationService.class).create();
        // START_STICKY asks the system to restart the service after it is killed, even with a null
        // intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.get().onTaskRemoved(Host.launchIntent());
        assertNull(shadowOf(manager).getNotification(11));
        assertNotNull(shadowOf(manager).getNotification(12));

        // Reposted so that destroy can be shown to cancel it on its own, apart from onTaskRemoved.
        manager.notify(11, notification);
        service.destroy();
        assertNull(shadowOf(manager).getNotification(11));
    }
}
