// Stand-in for media3's ExoPlayer: plays one MediaItem through android.media.MediaPlayer. A seek made
// before prepare() is kept and applied once the player is prepared.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public class ExoPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    public MediaItem mediaItem;
    private boolean prepared;
    private boolean playWhenReady;
    private long pendingSeekMs;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        mediaPlayer.reset();
        prepared = false;
        pendingSeekMs = 0;
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && playWhenReady) mediaPlayer.start();
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        // Ignores the item index, which media3 uses to pick the playlist item to seek in.
        if (prepared) mediaPlayer.seekTo((int) positionMs);
        else pendingSeekMs = positionMs;
    }

    public void prepare() {
        try {
            mediaPlayer.setDataSource(context, mediaItem.uri);
            // Prepares synchronously and only logs a failure, unlike ExoPlayer, whose prepare()
            // returns at once and reports errors through Player.Listener.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("ExoPlayer", "prepare failed: " + e);
            return;
        }
        prepared = true;
        if (pendingSeekMs > 0) mediaPlayer.seekTo((int) pendingSeekMs);
        if (playWhenReady) mediaPlayer.start();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /** Duration in ms, or -1 while it is unknown (not prepared). */
    public long getDuration() {
        // An unknown duration is -1 here, not C.TIME_UNSET as in ExoPlayer.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public void stop() {
        if (prepared) mediaPlayer.stop();
        prepared = false;
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }
}
