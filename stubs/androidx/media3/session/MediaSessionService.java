// Stand-in for media3's MediaSessionService: a bound service that hands the session from
// onGetSession to the MediaController that binds it, in this process.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public IBinder onBind(Intent intent) {
        MediaSession session = onGetSession(new MediaSession.ControllerInfo());
        return session == null ? null : new SessionBinder(session);
    }

    static final class SessionBinder extends Binder {
        final MediaSession session;

        SessionBinder(MediaSession session) {
            this.session = session;
        }
    }
}
