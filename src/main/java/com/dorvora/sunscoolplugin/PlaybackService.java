/*
 * Media3 session service that owns the app's ExoPlayer. onCreate builds the player and a
 * MediaSession whose session activity reopens the app's launch intent, and stores both in the
 * BackGroundPlayer singleton. Any failure during setup is logged and the service stops itself.
 * onDestroy releases the player and the session.
 */
package com.dorvora.sunscoolplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.unity3d.player.UnityPlayer;

public final class PlaybackService extends MediaSessionService {

	private static final String LOGTAG = "PlaybackService";
    public MediaSession mediaSession;
    public ExoPlayer player;
    // Create your player and media session in the onCreate lifecycle event
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOGTAG, "onCreate called! #8");
        try {
            player = new ExoPlayer.Builder(this).build();
            BackGroundPlayer.getInstance().exoPlayer = player;

            // Needs a live Unity activity: if currentActivity is null, the resulting exception
            // lands in the catch and stops the service.
            Context context = UnityPlayer.currentActivity;
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent activity = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mediaSession = new MediaSession.Builder(this, player).setSessionActivity(activity).build();

            BackGroundPlayer.getInstance().mediaSession = mediaSession;
        } catch (Throwable e) {
            Log.d(LOGTAG, "onCreate error: " + e.getMessage());
            stopSelf();
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, which is null if onCreate failed.
        return mediaSession;
    }

    // Remember to release the player and media session in onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOGTAG, "onDestroy ### called !!!");
		
        if (player != null) {
            player.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
   }
}
