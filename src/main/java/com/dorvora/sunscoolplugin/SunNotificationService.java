/*
 * Sticky, unbound service, started from OverrideUnityActivity.onCreate, that cancels notification
 * id 11 when the app's task is removed or the service is destroyed.
 */
package com.dorvora.sunscoolplugin;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SunNotificationService extends Service {

    String TAG = "SunService";
    int Your_X_SECS = 25;
    Timer timer;
    TimerTask timerTask;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // pass a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app is swiped out of recents, maybe after the activity is gone, so the
        // NotificationManager comes from the service itself.
        Log.e(TAG, "onTaskRemoved");

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(11);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");


        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(11);

        super.onDestroy();
    }
}
