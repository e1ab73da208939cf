/*
 * Plays one audio file in the background for a Unity host through a Media3 ExoPlayer held in a
 * shared singleton. PlayBgrAudio stores the audio path, start position and artwork path in fields,
 * then posts a runnable to the activity's UI thread. That runnable builds a media item with
 * metadata and optional PNG artwork, seeks, and starts playback. StopPlay records the position,
 * stops, and reports position and playing state to a Unity object. ReleasePlayer frees the player
 * and session on the UI thread; exoPlayer must be assigned before playback, otherwise the runnable
 * only logs.
 */
package com.dorvora.sunscoolplugin;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BackGroundPlayer {
    private static final String LOGTAG = "ExoPlayer";
    private static final BackGroundPlayer Instance = new BackGroundPlayer();

    /**
     * Public so it can be assigned from outside; playback reaches it only through a null check in
     * PlayBgrAudioR.
     */
    public ExoPlayer exoPlayer;
    public MediaSession mediaSession;

    private String fileAudioPath = "";
    private String fileArtPath = "";
    /**
     * Position in milliseconds: the start point for the next playback, overwritten by StopPlay
     * with where playback stopped.
     */
    long curTime = 0;
    public Boolean isPlayerReady = false;

    boolean disablePlaybackService = true;


    public static BackGroundPlayer getInstance(){ return Instance; }

    public class PlaybackStruct
    {
        String artworkPath;
        String audioFile;
        String title;
        String artist;
    }

    private PlaybackStruct[] playbackStructs;



 /**
  * When disablePlaybackService is set this only logs. Otherwise it connects a MediaController to
  * PlaybackService asynchronously, and isPlayerReady becomes true once the future completes,
  * whether or not the connection succeeded. Setup errors are logged, not rethrown.
  */
 public void  CreatePlaybackService(){
     if(disablePlaybackService)
     {
         Log.d(LOGTAG, "Temporary disabled PlaybackService!");
         return;
     }
     try {
         SessionToken sessionToken =  new SessionToken(UnityPlayer.currentActivity, new ComponentName(UnityPlayer.currentActivity, PlaybackService.class));
         ListenableFuture<MediaController> controllerFuture =
                 new MediaController.Builder(UnityPlayer.currentActivity, sessionToken).buildAsync();
         controllerFuture.addListener(() -> isPlayerReady=true,  MoreExecutors.directExecutor());
     }
     catch (Throwable tw)
     {
         Log.d(LOGTAG, "Error: " + tw.getMessage());
     }
 }


    private Runnable PlayBgrAudioR = new Runnable() {
    @Override
    public void run() {

        if(exoPlayer!=null)
        PlayExoPlayer();
        else
            Log.d(LOGTAG, " exoPlayer = NULL!: ");
    }
    };


    /**
     * The arguments go into shared fields that the UI thread reads later, so a second call made
     * before the runnable runs overwrites them and only the last call's values are played.
     */
    public void PlayBgrAudio(String fileAudioPath, long curTime, String fileArtPath){
        this.fileAudioPath = fileAudioPath;
        this.curTime = curTime;
        this.fileArtPath = fileArtPath;
        UnityPlayer.currentActivity.runOnUiThread(PlayBgrAudioR);
    }

    void PlayExoPlayer() {

    Uri uri;
    // An empty path falls back to a fixed remote URI. Any other path is exposed through
    // FileProvider with the authority packageName + ".fileprovider", so package com.x needs a
    // provider named com.x.fileprovider.
    if("".equals(fileAudioPath)) {
        uri = Uri.parse("https://stage.api.audio-demo.example/lessons/images/raster/602/480/dummy-img-76.png");
    }
    else
    {
        uri = FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getPackageName() + ".fileprovider", new File(fileAudioPath));
    }
    Log.d(LOGTAG, " filePath: " + fileAudioPath);

    MediaItem media = MediaItem.fromUri(uri);

    // adding  title, desc, icon, etc
    MediaMetadata.Builder metadata = media.mediaMetadata.buildUpon();
    byte[] data = null;
    // Paths of five characters or fewer are treated as absent; PNG is lossless, so the quality
    // value 80 has no effect.
    if(fileArtPath!=null && fileArtPath.length()>5) {
        Bitmap sectionBitmap = BitmapFactory.decodeFile(fileArtPath);
        // A missing or undecodable file gives no bitmap, and then no artwork.
        if(sectionBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            sectionBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            data = baos.toByteArray();
        }
    }
    // Title and artist are fixed strings, whatever file is played.
    metadata.setTitle("MyTitle");
    metadata.setArtist("setArtist");
    if(data!=null)
    metadata.maybeSetArtworkData(data, MediaMetadata.PICTURE_TYPE_FILE_ICON);

    MediaMetadata metadataFinal = metadata.build();

    MediaItem mediaItem = media
                .buildUpon()
                .setMediaId("123")
                .setCustomCacheKey("jhj")
                .setMediaMetadata(metadataFinal)
                .build();

    exoPlayer.setMediaItem(mediaItem);
    exoPlayer.setVolume(0.9f);
    exoPlayer.setPlayWhenReady(true);
    // Only a positive position triggers a seek; a failed seek is logged and playback starts from
    // the beginning.
    if(curTime>0){
        try {
            exoPlayer.seekTo(0, curTime);
            Log.d(LOGTAG, "seekTo curTime = " + curTime + " dur = " + exoPlayer.getDuration());
        }
        catch (Exception e){
            Log.d(LOGTAG, "seekTo error = " + e.getMessage());
        }
    }
    exoPlayer.prepare();
    exoPlayer.play();
    Log.d(LOGTAG, "play()!!!");
    }


    /**
     * With no player, the stored curTime is returned and the playing state is reported as false.
     * The message is "position;playing", e.g. "15000;true".
     */
    public long StopPlay() {
        Boolean isPlaying = false;
        if(exoPlayer!=null)
        {
            isPlaying  = exoPlayer.isPlaying();
            curTime = exoPlayer.getCurrentPosition();
            exoPlayer.stop();
            Log.d(LOGTAG, "Stop exoPlayer, curTime = " + curTime);
        }
        UnityPlayer.UnitySendMessage("AudioControl", "OnStopPlayBgrAudio", "" + curTime +";" + isPlaying.toString());
        return curTime;
    }

    private Runnable ReleasePlayerR = new Runnable() {
    @Override
    public void run() {
        ReleasePlayerL();}
    };

    /**
     * Posted to the UI thread, where playback also runs, so release never races a pending
     * PlayBgrAudioR.
     */
    public void ReleasePlayer() {
        UnityPlayer.currentActivity.runOnUiThread(ReleasePlayerR);
    }

    /**
     * Nulling the references makes later PlayBgrAudio calls log and skip instead of using a
     * released player.
     */
    public void ReleasePlayerL() {
        if(exoPlayer!=null)
        {
            exoPlayer.release();
            exoPlayer = null;
        }
        if(mediaSession!=null) {
            mediaSession.release();
            mediaSession = null;
        }
        Log.d(LOGTAG, "RELEASE player !!!");
    }

}
