// Stand-in for media3's MediaSession: joins a player to a platform android.media.session.MediaSession
// that carries the session activity.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

public class MediaSession {
    public final ExoPlayer player;
    private final android.media.session.MediaSession platformSession;

    private MediaSession(Context context, ExoPlayer player, PendingIntent sessionActivity) {
        this.player = player;
        platformSession = new android.media.session.MediaSession(context, "MediaSession");
        if (sessionActivity != null) platformSession.setSessionActivity(sessionActivity);
        platformSession.setActive(true);
    }

    public void release() {
        platformSession.release();
    }

    /** Who asks a MediaSessionService for its session. */
    public static final class ControllerInfo {
        /**
         * Carries no caller details, unlike media3, whose ControllerInfo gives the controller's
         * package name and uid.
         */
        ControllerInfo() {
        }
    }

    public static final class Builder {
        private final Context context;
        private final ExoPlayer player;
        private PendingIntent sessionActivity;

        public Builder(Context context, ExoPlayer player) {
            this.context = context;
            this.player = player;
        }

        public Builder setSessionActivity(PendingIntent sessionActivity) {
            this.sessionActivity = sessionActivity;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(context, player, sessionActivity);
        }
    }
}
