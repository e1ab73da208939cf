// Stand-in for media3's MediaController: buildAsync binds the token's MediaSessionService and
// completes with a controller of the session it hands, or fails when it hands none.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class MediaController {
    /**
     * Exposes the session object itself, whereas media3's MediaController is a Player that sends
     * commands to the session over a binder, even across processes.
     */
    public final MediaSession session;

    private MediaController(MediaSession session) {
        this.session = session;
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof MediaSessionService.SessionBinder) {
                        future.set(new MediaController(((MediaSessionService.SessionBinder) binder).session));
                    } else {
                        onNullBinding(name);
                    }
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    context.unbindService(this);
                    future.setException(new SecurityException("Session rejected by " + name));
                }

                // Disconnection is ignored here, while media3 releases the controller.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent("androidx.media3.session.MediaSessionService").setComponent(token.serviceComponent);
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                future.setException(new IllegalStateException("Cannot bind " + token.serviceComponent));
            }
            return future;
        }
    }
}
