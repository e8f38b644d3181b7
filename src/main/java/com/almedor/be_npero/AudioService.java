/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports each change as a local
 * broadcast. Start intents drive play, pause, stop and skip; a play for a playlist the service
 * does not hold is parked in the pending fields while the load intent is sent, and the manager's
 * static callbacks resume it on the main thread. startTrack releases the old player, sets the
 * source from an asset, a cached file or the uri, and prepares asynchronously; onPrepared starts
 * playback and onCompletion advances. setState mirrors the state into the playlist and moves the
 * service in and out of the foreground.
 */
package com.almedor.be_npero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer, started with play, pause, stop,
 * previous and next intents and bound by the activity. Each change of state is broadcast locally.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. hasTrack is true only in Playing and
     * Paused, so position and duration are never read from a player that is still preparing.
     */
    enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.almedor.be_npero.audio.action.";
    private static final String EXTRA = "com.almedor.be_npero.extra.";
    private static final String BROADCAST = "com.almedor.be_npero.broadcast.";
    /** the cache index whose downloads play from their files */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service. The
     * static playlist callbacks reach the service through it and do nothing when it is null.
     */
    private static AudioService instance;

    /** where the next start of a track begins, in milliseconds */
    int startPosition;
    private Playlist playlist;
    private boolean autoPlay;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Taken from the last play intent that carried PLAYER_TYPE, and sent with every state
     * broadcast.
     */
    private int playerType;
    private String pendingPlaylistId;
    /**
     * The index handed to play once the pending playlist is loaded; -1 means the current track, or
     * the first in play order.
     */
    private int pendingTrackIndex = -1;
    /**
     * Sent to ask the playlist manager for the pending playlist. It is sent again after each
     * expand callback.
     */
    private PendingIntent pendingLoadIntent;
    private LocalBroadcastManager broadcastManager;

    /**
     * The manager has loaded a playlist: a play request that waits for it starts now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistReady(playlist, true);
    }

    /**
     * The manager has expanded a playlist and saves it next: a play request that waits for it
     * loads it again.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistReady(playlist, false);
    }

    /**
     * Only a playlist whose id matches pendingPlaylistId is acted on. A loaded one clears the id
     * before playing, so later callbacks for it are ignored. An expanded one only resends the load
     * intent and keeps the request pending.
     */
    private static void onPlaylistReady(final Playlist playlist, final boolean loaded) {
        // the manager calls from its worker thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    if (loaded) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                    else {
                        service.sendLoadIntent();
                    }
                }
            }
        });
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes on the service's current state. With auto play on and the player stopped,
     * the current or first track starts at once.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoPlay && isIdle()) {
                play(-1);
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getPlayerState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * The position in the current track, -1 when none is loaded.
     */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * Without a track, the position is kept in startPosition for onPrepared, so the next track to
     * start begins there. The POSITION_CHANGED broadcast goes out in both cases.
     */
    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
        else {
            startPosition = position;
        }
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8 (API 26). On earlier versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The previous type is the default, so a play intent without PLAYER_TYPE keeps it.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A play naming a playlist other than the one held waits for that playlist. Without an
            // id, or with the held id, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // play once the playlist manager has loaded that playlist
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                sendLoadIntent();
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        else if (getNextAction().equals(action)) {
            skip(true);
        }
        // START_NOT_STICKY: if the system kills the service, it does not recreate it just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * When there is no load intent, nothing is sent and the request waits for a manager callback.
     * A cancelled intent drops the request, so no later callback will start it.
     */
    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track; -1 is the
     * current track, or the first in play order when there is none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: on a playlist whose current index is 3, -1 plays track 3. With no current
        // track, moveNext picks the first track in play order; if moveNext returns false, index
        // stays -1.
        if (index == -1) {
            index = playlist.getCurrentIndex();
            if (index == -1 && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
        }
        // Playback resumes only when the player is paused on this index and the item there still
        // equals the current item. Any other case prepares the track afresh through startTrack,
        // even for the same track.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        }
        else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first, so only one MediaPlayer exists and the listeners of
        // the replaced player stop firing.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // streaming is reset here, so an asset never keeps the value left by the previous track.
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so it is closed right
                // after setDataSource.
                fd.close();
            }
            else {
                String cachedPath = getCachedPath(currentItem.uri);
                // A remote track plays from its cached file when the index marks it cached and the
                // file exists. Otherwise it plays from the uri and counts as streaming.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // State and broadcasts go out before prepareAsync, so listeners see Preparing and the
            // new title while the player prepares; onPrepared or onError follows.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // An asset that cannot be opened, or a source the player rejects, ends in Stopped with
            // the error broadcast.
            fail();
        }
    }

    /**
     * The file of a download in the cache, or null.
     */
    static String getCachedPath(String uri) {
        // When no map is registered under this filename, no uri counts as cached and every remote
        // track streams.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isInCache(uri) && new File(map.getPath(uri)).exists()) {
            return map.getPath(uri);
        }
        return null;
    }

    private void pause() {
        // Pause applies only while playing; in Preparing or Paused the request is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void skip(boolean forward) {
        // moveNext or movePrevious picks the new index. When it returns false, nothing changes and
        // the current player keeps its state.
        if (playlist != null && (forward ? playlist.moveNext(Playlist.AdvanceReason.MANUAL) : playlist.movePrevious())) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops with the error message for the current track.
     */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Playing posts an ongoing notification and makes the service foreground. Paused leaves
        // the foreground but keeps the notification, and Stopped removes it. Preparing leaves the
        // foreground status as it was.
        if (state == PlayerState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        else if (state != PlayerState.Preparing) {
            stopForeground(state == PlayerState.Stopped);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A position stored by seekTo is used once and then reset, so later tracks start at zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the next plays as the repeat and shuffle modes say.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK restarts the same index. Otherwise skip tries the next track; if it started no
        // new player, player is still the finished one and the service stops.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentIndex());
        }
        else {
            skip(true);
            if (mp == player) {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }
}
