/*
 * Presents a list of audio tracks with transport controls (play, pause, stop, previous, next),
 * shuffle and repeat toggles, and a per-track context menu for setting system sounds, sharing,
 * caching and showing track info. The playlist is either built at once from resource arrays or
 * requested from Audio504307_PlaylistManager, a service that answers through local broadcasts
 * handled by PlaylistManagerReceiver. Playback runs in a bound AudioService: onStart binds and
 * registers the receivers, onStop unbinds and unregisters them, and the activity's playlist object
 * is handed to the service before play requests. AudioCacheService is started and bound in the
 * same way, and a PlaylistCacheTask queued in onStart runs only after that connection exists.
 * Shuffle and repeat modes persist in a named preferences file, while scroll position and track
 * state persist in the activity's own preferences.
 */
package com.almedor.be_npero;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for the PlaylistAdapter, so button and row events all arrive in the
 * methods of this class.
 */
public class Audio504307 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable reads it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Receives the playlist manager's results for LOAD, EXPAND and SAVE requests; it is registered
     * in onStart and unregistered in onStop, so results that arrive while the activity is stopped
     * are not seen here.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            // The action string picks the branch; any action outside the five registered in
            // onStart falls through every test and does nothing.
            String action = intent.getAction();
            if ("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlist was loaded; if the service is already playing the current playlist,
                // hand it the new copy afterwards

                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes come from the shared preferences rather than the loaded file, so a user's
                // last shuffle or repeat choice wins over whatever was stored with the playlist.
                // The service flag above is computed before the field is replaced, because
                // afterwards the comparison would be made against the new copy.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager exposes its last loaded playlist statically; null means there is
                // nothing to apply, and then the current playlist and UI stay as they are.
                Playlist loadedPlaylist = Audio504307_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The field is replaced before attachPlaylistToService runs, because that
                    // method compares the field with the service's playlist to decide whether the
                    // service already holds this data.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Passes the fresh copy to the service, carrying over the service's current
                    // track index where the old and new playlists are the same list.
                    attachPlaylistToService(playlist);

                    // notify the adapter
                    refreshAdapter();
                    // Indicators are redrawn from the preferences so they match the modes copied
                    // onto the loaded playlist two lines up.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // make sure the loaded playlist also gets saved to disk
                    savePlaylist();

                    // True also when the service had no playlist at all, so an empty service
                    // receives the new copy here even if attachPlaylistToService returned early.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Resetting the start position keeps the service from resuming at an
                        // offset that belonged to the previous playlist object.
                        audioService.startPosition = 0;
                    }

                    // The seek bar, times and title are rebuilt, and a paused service gets its
                    // blinking time display back because refreshPlaybackUi stops blinking whenever
                    // the service is not on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // saved playlist was not loaded; try to expand it instead
                expandPlaylist();
            }

            else if ("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // playlist was expanded so we should refresh our copy

                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same mode handling as the loaded branch: preference values override the modes
                // stored with the expanded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio504307_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the old playlist shown, but the refresh animation below is
                // still stopped.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Carries the service's current index over to the expanded copy where the
                    // service plays the same list.
                    attachPlaylistToService(playlist);

                    // notify the adapter
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save is issued in this branch; expandPlaylist already asks the manager to
                    // save after expanding through the SAVE_AFTER_EXPANDING extra.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // expandPlaylist started the refresh animation, so it is ended here whether or not
                // a playlist came back.
                stopRefreshAnimation();
            }

            else if ("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // playlist was saved. no other action is needed
            }

            else if ("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status travels as the enum constant's name; a missing extra means the error
                // is ignored.
                String statusString = intent.getStringExtra("com.almedor.be_npero.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // ManagerStatus constant, so the manager must send exact names.
                    ManagerStatus status = ManagerStatus.valueOf(statusString);
                    switch (status) {

                        // Save and load errors need no visible reaction here; a failed load is
                        // handled separately through PLAYLIST_NOT_LOADED.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // An expansion error ends the refresh animation that expandPlaylist
                        // started, so the toolbar does not spin forever.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of a SetRingtoneService request started by setAsSound; both outcomes
     * are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.almedor.be_npero.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone has been set
            }
            else if ("com.almedor.be_npero.SetRingtoneService.ERROR".equals(action)) {
                // an error occurred
            }
        }
    }

    /**
     * Connection to AudioService, used both by the bind in onStart and by the bind that playTrack
     * makes when no connection exists yet.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {

                    // get a reference to the binder's (the service's) AudioService instance
                    // so that methods can be called

                    LocalBinder binder = (LocalBinder)service;
                    // The binder carries a reference to the service object, which is cast to
                    // AudioService so its methods can be called directly in this process.
                    audioService = (AudioService)binder.service.get();

                    // flag that the service is connected
                    serviceBound = true;
                    // The UI is refreshed as soon as the service is known, since before this point
                    // refreshPlaybackUi could only show the idle state.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                        // if the service state is "paused" then restart the ui blinking
                        startBlinking();
                    }

                    // Reconciles the activity's playlist with the service's; nothing is done when
                    // either side is missing.
                    if (playlist != null &&
                            audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service playlist counts the same as none, so the activity's
                        // copy is attached without starting playback.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {

                            // the service has no playlist; just attach the activity's copy

                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            // Autoplay is turned off so attaching a playlist does not by itself
                            // start a track.
                            audioService.setAutoPlay(false);
                        }
                        else {

                            // the service already has a playlist loaded

                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Adopting the service's object means the field and the service
                                // now refer to the same playlist, so index and mode changes made
                                // on either side are visible to the other.
                                playlist = servicePlaylist;

                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                // notify the adapter that we have a new copy of the playlist
                                PlaylistAdapter pa = (PlaylistAdapter) playlistRecycler.getAdapter();
                                // The adapter is pointed at the same object so its rows show the
                                // service's current track.
                                if (pa != null) {
                                    pa.setPlaylist(servicePlaylist);
                                }
                            }
                        }

                        // play the requested track or the first track, if requested

                        if (autoPlayTrack >= 0) {
                            // Plays the track named by the AutoPlayTrack intent extra once, then
                            // resets the request to -1 so a later reconnect does not play it
                            // again.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            // Plays the first track when a pending autoplay was requested without
                            // a specific index, then clears the request.
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are redrawn after reconciliation because adopting the service's
                    // playlist can change which modes apply.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is cleared; audioService keeps its last value until onDestroy
                    // sets it to null.
                    serviceBound = false;
                }
            };

    /**
     * Connection to AudioCacheService: selects the shared cache file, merges the activity's own
     * cache file, and then runs the cache check task queued by onStart.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {

                    // get a reference to the binder's (the service's) AudioCacheService instance
                    // so that methods can be called

                    LocalBinder binder = (LocalBinder)service;
                    // Same binder pattern as the audio service: the binder holds a reference to
                    // the cache service object.
                    audioCacheService = (AudioCacheService) binder.service.get();

                    // flag that the service is connected
                    cacheServiceBound = true;

                    // tell the service which cache file is in use
                    if ("audio_cache.dat".length() > 0) {

                        // A non-null cacheMap means some cache file is already loaded; it is
                        // registered and saved before switching so its entries are not lost.
                        if (audioCacheService.cacheMap != null) {
                            if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                                // With no current filename there is nothing to save, so the shared
                                // file is simply selected.
                                if (audioCacheService.currentFilename == null ||
                                        audioCacheService.currentFilename.length() <= 0) {

                                    // No current filename is in use. Just select the file.
                                    audioCacheService.selectFile("audio_cache.dat", true);
                                }
                                else {
                                    // save the current cache before switching files
                                    AudioCacheService.registerCacheMap(audioCacheService.currentFilename,
                                            audioCacheService.cacheMap);
                                    // The cache in use is written under its own name before the
                                    // shared file is selected, so switching files keeps both sets
                                    // of entries.
                                    audioCacheService.saveCache(audioCacheService.currentFilename);
                                    audioCacheService.selectFile("audio_cache.dat", false);
                                }
                            }
                        }
                        else {
                            // No cache map is loaded yet, so the shared file is selected directly.
                            audioCacheService.selectFile("audio_cache.dat", false);
                        }
                    }

                    // Load the activity's cache file in the background.
                    if ("Audio504307_cache.dat".length() > 0 &&
                            !AudioCacheService.isNotFound(audioCacheService, "Audio504307_cache.dat") &&
                            !"Audio504307_cache.dat".equals(audioCacheService.currentFilename)) {
                        // The activity's own cache file is merged in by a separate
                        // AudioCacheLoader service, only when the file is not already marked not
                        // found and is not the file in use; the MERGE_AND_DELETE extra is set on
                        // this request.
                        Intent loadCacheIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        loadCacheIntent.putExtra("com.almedor.be_npero.extra.FILENAME",
                                "Audio504307_cache.dat");
                        loadCacheIntent.putExtra(
                                "com.almedor.be_npero.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(loadCacheIntent);
                    }

                    // The task was queued in onStart because its background work reads
                    // audioCacheService, which is only set by this callback; it is cleared so each
                    // bind runs it at most once.
                    if (pendingCacheTask != null) {
                        pendingCacheTask.execute();
                        pendingCacheTask = null;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // The queued task is dropped because its work reads audioCacheService and has
                    // no service behind it after a disconnect.
                    cacheServiceBound = false;

                    // can't use the cache task if there's no service connection
                    pendingCacheTask = null;
                }
            };

    /**
     * Created in onCreate; code that calls getAdapter on it assumes onCreate has run.
     */
    protected RecyclerView playlistRecycler;
    /**
     * Also used to read the first fully visible row when saving and to scroll back to it when the
     * adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; it is replaced by loaded or expanded copies and may become the very
     * object the service holds.
     */
    private Playlist playlist;
    /**
     * Set by the service connection and cleared only in onDestroy, so it can stay non-null after
     * the service disconnects or is unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this activity's class in the activity_000_classes array, computed in onCreate;
     * it stays -1 if the class is not listed, and is used for the share text fallback.
     */
    int activityIndex = -1;
    /**
     * Track index to play once both the playlist and the service are ready; -1 means no request.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Kept so onStop can cancel the task even after it has started.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Task waiting for the cache service connection; it is executed and cleared in
     * onServiceConnected.
     */
    private AsyncTask pendingCacheTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The three request codes double as runtime permission request codes and as the selector of
     * the sound type in requestSetAsSoundPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises its return by
     * this value.
     */
    private static final int EDIT_PERMISSIONS_REQUEST = 50;
    /**
     * The code and index of an unfinished set-as-sound request, kept across permission dialogs and
     * callbacks; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    // context menu groups
    private static final int MENU_GROUP_RINGTONES = 1;
    /**
     * Context menu entries use these values as group ids and the track index as item id, so each
     * value must stay distinct for onContextItemSelected to tell the actions apart.
     */
    private static final int MENU_GROUP_NOTIFICATIONS = 2;
    private static final int MENU_GROUP_ALARMS = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_PLAY_AND_CACHE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on these values.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Starting values only; applyThemeColors replaces both from the toolbar theme or the toolbar
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared against the
     * no-track string to decide whether a title is showing.
     */
    private String statusText;

    private boolean serviceBound = false;
    /**
     * Set while a bind request is in flight, so onStart does not bind a second time before the
     * connection callback arrives.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each time the runnable runs it flips the current-time text between visible and invisible;
     * startBlinking and stopBlinking schedule and cancel it through the blinker's handler.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar and current time once a second and posts itself again only while the
     * service reports playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {

                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has none to report, so the time text
                        // falls back to 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            };

    /**
     * Records the request, then either asks for storage write permission (with an explanation
     * dialog when the system says one is due) or, if already granted, sets the sound at once and
     * clears the pending state.
     */
    private void requestSetAsSoundPermission(int requestCode, int index) {

        // Stored before any dialog opens, because the permission callbacks arrive later and read
        // these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        if (ContextCompat
                .checkSelfPermission(Audio504307.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio504307.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show alert dialog with an explanation and then request the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read here instead of the argument since
                                        // this listener runs after the dialog; both hold the same
                                        // value at that point.
                                        ActivityCompat.requestPermissions(Audio504307.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );

                                        // pendingRequestCode and pendingRequestIndex will
                                        // be cleared in onRequestPermissionsResult().
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // The "negative" button in this case is really a cancel button
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
                // Returning leaves the pending fields set for the permission callback to use.
                return;
            }
            else {

                // No explanation needed, we can request the permission immediately.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );

                // pendingRequestCode and pendingRequestIndex will
                // be cleared in onRequestPermissionsResult().
                return;
            }
        }

        // The permission has already been granted. Just do what was requested.

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clearing here marks the request as done so a later callback cannot act on it again.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass either 0 or 24 * 60 * 60 * 1000 =
     * 86,400,000 ms as the maximum age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.almedor.be_npero.Audio504307.PlaylistManager.action.LOAD", null, this,
                Audio504307_PlaylistManager.class);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", "Audio504307_playlist.json"); // filename is required
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the share text: the title, then album, artist and extra info in parentheses joined by
     * commas, then the uri if the item has a URL. For example, title "Song", album "A", no artist
     * and extra info "Live" give "Song (A, Live)"; with no title, the uri alone is used. The
     * result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String description = "";

        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {

            description = item.title;

            String album = item.album;
            String artist = item.artist;
            String shoutcast = item.extraInfo;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);
            // The parenthesis is added only when at least one of the three parts is non-empty, so
            // a bare title stays as it is.
            if (haveAlbum || haveArtist || haveShoutcast) {
                description += " (";
                if (haveAlbum) {
                    description += album;
                    if (haveArtist) {
                        description += ", " + artist;
                    }
                    if (haveShoutcast) {
                        description += ", " + shoutcast;
                    }
                }
                else if (haveArtist) {
                    description += artist;
                    if (haveShoutcast) {
                        description += ", " + shoutcast;
                    }
                }
                else if (haveShoutcast){
                    description += shoutcast;
                }

                description += ")";
            }

            // The uri is separated from the preceding text by one space, and has no leading space
            // when nothing came before it.
            if (item.hasUrl()) {
                description += (description.length() > 0 ? " " : "") + item.uri;
            }
        }
        else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            description = item.uri;
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Shows an explanation with OK and Cancel; because both buttons share one listener, the
     * listener tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener);

        // the negative button acts as a cancel button
        // The negative button shares the positive listener, so it reaches the BUTTON_NEGATIVE
        // branch of that listener.
        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's;
     * otherwise the play button shows, so playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = (isPlaying && isPlayingCurrentPlaylist());
        // Looked up lazily because the controls come from a ViewStub and the fields may not have
        // been set yet.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the file exists at the
     * cache service's path for it.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the write-settings
     * permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio504307.this);
        }
        return true;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package; onActivityResult then retries the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Invoke the activity to handle the permission setting
                                Intent editSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI limits the settings screen to this app's own
                                // entry.
                                editSettingsIntent.setData(
                                        Uri.parse("package:com.almedor.be_npero"));
                                startActivityForResult(
                                        editSettingsIntent,
                                        EDIT_PERMISSIONS_REQUEST
                                );

                                // pendingRequestCode and pendingRequestIndex will
                                // be cleared in onActivityResult().
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // The "negative" button in this case is really a cancel button
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the service. If the service's playlist differs,
    // the service's current item is looked up in the new playlist, first by identity
    // and then by uri, and selected there.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; with a service whose playlist
        // is null, the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Callers assign the field to the new playlist before calling, so this tests
                // whether the incoming playlist is the service's object or matches it field by
                // field.
                boolean unchanged = playlist == servicePlaylist ||
                        (playlist != null &&
                                ObjectUtils.equal(servicePlaylist.path, playlist.path) &&
                                ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                                ObjectUtils.equal(servicePlaylist.ownerClass, playlist.ownerClass) &&
                                ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                                ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.source, playlist.source) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.loadMode, playlist.loadMode) &&
                                ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));

                if (!unchanged) {
                    // A service busy with a different playlist keeps it; the method returns
                    // without handing over the new copy.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is reused when the item at that index is
                    // still the service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Otherwise the current item is searched for in the new list, first by
                        // equals and then by uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // The uri search ignores case, so a current item with uri "Track.mp3"
                            // matches a new entry "track.mp3".
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A search that found nothing leaves index at -1, and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new copy takes the service's player state so the rows show playing or paused
                // state correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startPosition is reset with each hand-over so playback of the new object starts from
            // the track's beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the scroll row and, when a playlist exists, its player state and current track into
     * the activity's own preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml, which lets a live stream's
     * info lookup be skipped when the same uri is the one recorded there.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Always yields "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Looks the view up on first use, since the field is null until then; a missing view means the
     * text is dropped.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Needs mounted external storage; live streams are refused, and ringtones are refused on
     * devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the sound type, and reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream has no fixed file to install, so a message names the sound
                    // type that could not be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio504307.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio504307.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio504307.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.almedor.be_npero.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almedor.be_npero.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.almedor.be_npero.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio504307.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio504307.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio504307.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * True only when both sides exist and the service's playlist is the same list as the
     * activity's; many UI updates and receivers depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * If the options menu has not been created yet, the request is remembered in progressPending
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title can be restored after a
     * rotation.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the pending flag keeps a menu created later from restarting the animation.
        progressPending = false;
    }

    /**
     * Rebuilds seek bar, times, title and buttons from the service. The seek bar is looked up on
     * every call because onStop clears the field.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                // service exists and we're playing the activity's playlist

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text exists or
                    // the no-track text is showing, so text already sent by the service is kept;
                    // playTrack clears the cached view to force this path.
                    if (trackTitleView == null ||
                            statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String s;
                    int value = audioService.getCurrentPosition();
                    // -1 from the service means no position yet; the bar goes to 0 and the time
                    // shows 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        s = TimeFormat.format(value);
                    }
                    else {
                        s = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(s);

                    value = audioService.getDuration();
                    if (value != -1) {
                        s = TimeFormat.format(value);
                    }
                    else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);

                    // The progress loop is started only while playing; it stops by itself when
                    // playing ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the service's; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            public void onStartTrackingTouch(SeekBar sb) {
                            }

                            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                                if (fromUser &&
                                        audioService != null) {

                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            public void onStopTrackingTouch(SeekBar sb) {
                            }
                        }
                );

                // The buttons are recalculated here because this method runs on connection, on
                // start and on the Playing broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // service does not exist, or
                // we're not currently playing the activity's playlist

                seekBar.setEnabled(false);
                // Idle state: the bar is disabled and reset, times are zeroed and the no-track
                // title is shown.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Blinking is stopped because the time display no longer belongs to a paused track
                // of this playlist.
                stopBlinking();

                // clear any current highlight
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                // Redrawing all rows removes any highlight left on a row from earlier playback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates or updates the adapter with the current playlist, restores the saved scroll row,
     * then runs any pending autoplay request.
     */
    private void refreshAdapter() {

        // onCreate builds the recycler, so this return only matters if the method is reached
        // before that.
        if (playlistRecycler == null) {
            return;
        }

        if (playlistRecycler.getAdapter() == null) {
            // adapter hasn't been created yet so make a new one with the new playlist
            playlistRecycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist));
        }
        else {

            // adapter exists so give it the new playlist
            PlaylistAdapter pa = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // restore the scroll position to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by savePlaylistState, defaulting to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is idle, or paused on another playlist,
            // so playback in progress is not interrupted; for example, a service paused on this
            // same playlist keeps its position.
            if (autoPlayTrack >= 0) {

                // play the requested track if the service is idle, or paused on another playlist

                boolean playingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() ||
                        audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when it was not played, so it does not fire later.
                autoPlayTrack = -1;
            }
            else {
                // Returning early leaves the pending flag unchanged for the service connection to
                // act on.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() ||
                        audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either branch ran, so both requests are now consumed.
            autoPlayPending = false;
        }
    }

    /**
     * The running flag keeps a second call from posting the runnable again while one is already
     * scheduled.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels the blink and shows the time text again; nothing is done while the time view has not
     * been found.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selects the icon and tint for the repeat mode: OFF uses the plain icon in the inactive
     * color, ONE_TRACK the repeat-one icon in the accent color, and ALL_TRACKS the plain icon in
     * the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {

            switch (mode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils
                            .getColorFromAttribute(Audio504307.this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores it
     * under REPEAT_MODE in the shared preferences and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused so quick toggles replace the text instead of queuing several
     * messages.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint; the other modes reset the
     * shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {

            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, keeping the two shuffle
     * orders equal where possible, then redraws the indicator, stores it under PLAYLIST_MODE and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The local playlist is reshuffled each time shuffling is switched on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                boolean copySucceeded = false;
                if (playlist != null) {

                    Playlist sourcePlaylist = playlist;
                    // The local order is copied only when its length matches the service's item
                    // count, or the service has no items; for example, 10 entries match 10 items,
                    // but 12 service items would make the service shuffle on its own.
                    if (sourcePlaylist != null &&
                            sourcePlaylist.shuffleOrder != null &&
                            (svcPlaylist.items == null ||
                             svcPlaylist.items.size() == 0 ||
                             sourcePlaylist.shuffleOrder.size() == svcPlaylist.items.size())) {

                        // both lists match, so the shuffle order can be copied
                        svcPlaylist.shuffleOrder =
                                new ArrayList<>(sourcePlaylist.shuffleOrder);
                        // The copy is a new list so later changes to one order do not alter the
                        // other.
                        copySucceeded = true;
                    }
                }

                // Without a matching order the service playlist builds its own shuffle.
                if (!copySucceeded) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE;
     * ringtone options depend on this.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The manager saves whatever it holds as current, so the activity's playlist is set there
     * before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almedor.be_npero.Audio504307.PlaylistManager.action.SAVE", null, this,
                Audio504307_PlaylistManager.class);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", "Audio504307_playlist.json"); // filename is required
        Audio504307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file, so the modes stored there are shared with other code that opens
     * the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almedor.be_npero.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode with OFF as default. Enum valueOf never returns null, so the fallbacks
     * below run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the stored key
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Marks the index current, hands the playlist to the service and sends it a play intent for
     * that index; if the service is not bound yet, the same intent is also used to bind.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is read through the adapter's playlist; with no adapter or no item at this
        // index, nothing is played.
        PlaylistAdapter pa = (PlaylistAdapter)playlistRecycler.getAdapter();
        if (pa != null &&
                pa.playlist != null) {
            item = pa.playlist.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {

                // always disable autoplay when changing playlists
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                // include the item's offset in the playlist
                playIntent.putExtra("com.almedor.be_npero.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached view makes refreshPlaybackUi look it up again and rewrite
                // the title for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binding with the play intent lets the connection callback refresh the UI
                    // once the service is available.
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Builds an empty playlist with the path, modes and owner, sets it as current in the manager,
     * and asks the manager to fill it from four resource arrays and save it afterwards; the result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.almedor.be_npero.Audio504307.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio504307_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio504307/playlist_944441_702461_504307";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // set the playlist as current in the playlist manager
        Audio504307_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504307_track_files);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504307_track_titles);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504307_track_descriptions);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504307_track_types);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", "Audio504307_playlist.json"); // filename is required
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation is stopped when PLAYLIST_EXPANDED or an expansion ERROR arrives.
        startRefreshAnimation();
    }

    /**
     * Receives the fetched metadata, clears the running task so cancelling no longer applies, and
     * posts the work so the progress dialog is replaced by the info dialog through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            // The progress dialog is removed, not dismissed, so the next request
                            // builds a fresh one.
                            removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);

                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            // Metadata fields are used only when real metadata arrived; otherwise
                            // the title alone is shown and the stream section is empty.
                            if (metadata != null &&
                                    metadata != TrackMetadata.empty()) {

                                String newline = System.getProperty("line.separator");
                                // A non-empty stream title is added below the item title after a
                                // blank line, giving "Title", an empty line and then the stream
                                // title.
                                trackInfoTitle =
                                        (metadata.getStreamTitle().length() > 0) ?
                                                item.title + newline + newline + metadata.getStreamTitle() :
                                                item.title;

                                // Builds the stream section line by line: online or offline by a
                                // non-zero status, then current and unique listeners, peak,
                                // maximum and bitrate.
                                trackInfoShoutcast =
                                        getString(
                                                (metadata.status != 0)
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline)
                                                + newline +
                                                getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                                getString(R.string.metadata_peak_listeners,
                                                        metadata.peakListeners) + newline +
                                                getString(R.string.metadata_max_listeners,
                                                        metadata.maxListeners) + newline +
                                                getString(R.string.metadata_bitrate,
                                                        metadata.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            trackInfoDescription = item.description;
                            // The info dialog always opens at the top for newly fetched info.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(Audio504307.DIALOG_TRACK_INFO);

                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * The track info task has ended: it is no longer cancelled with the progress dialog.
     */
    static void hideTrackInfoProgress(Audio504307 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Drops the views of an earlier track info dialog, so that the next one shows the current
     * fields.
     */
    static void refreshTrackInfoViews(Audio504307 activity) {
        // Removing the dialog makes onCreateDialog inflate new views the next time it is shown.
        if (activity.trackInfoView != null) {
            activity.removeDialog(DIALOG_TRACK_INFO);
            activity.trackInfoView = null;
        }
    }

    /**
     * The track info dialog opens scrolled to its top.
     */
    static void prepareTrackInfo(Audio504307 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Set in onCreate from Playlist.isExpandable or from saved state; onRestart reloads and onStop
     * saves the playlist only when it is true.
     */
    private boolean playlistExpandable;

    @Override
    public void onItemClick(int index) {

        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu: each entry uses an action as group id and the row index as item id,
     * so onContextItemSelected can act on the right track.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_SHOW_TRACK_INFO,
                        index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the ringtone check in
            // setAsSound.
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(
                        MENU_GROUP_RINGTONES,
                        index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATIONS,
                        index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(
                        MENU_GROUP_ALARMS,
                        index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        index, 0,
                        R.string.audio_context_menu_share);
            }

            // playback and cache entries, each only where its handler can act
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
            // One of pause, resume or play is offered, depending on whether this row is the
            // service's current track and whether it is playing or paused.
            if (current && audioService.isPlaying()) {
                menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
            }
            else if (current && audioService.isPaused()) {
                menu.add(MENU_RESUME, index, 0, R.string.audio_context_menu_resume);
            }
            else {
                menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
            }
            if (current && !audioService.isIdle()) {
                menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress is offered only for the current track while the cache service is
            // bound.
            if (current && cacheServiceBound) {
                menu.add(MENU_RESET_PROGRESS, index, 0, R.string.audio_context_menu_reset_progress);
            }

            // Cache entries apply only to cacheable, non-live items: delete when cached, cancel
            // when queued or downloading, otherwise download or play-and-cache.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                CacheItem.Status status = (audioCacheService != null) ?
                        audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
                if (audioCacheService != null && audioCacheService.isInCache(item.uri)) {
                    menu.add(MENU_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
                }
                else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_PLAY_AND_CACHE, index, 0, R.string.audio_context_menu_play_and_cache);
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service and updates the controls; broadcasts are
     * ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.almedor.be_npero.broadcast.STATE_CHANGED".equals(action)) {

                // state changed

                String stateString = intent.getStringExtra("com.almedor.be_npero.extra.STATE");
                intent.getIntExtra("com.almedor.be_npero.extra.PLAYER_TYPE", 0);

                // The state arrives as the enum name; valueOf requires an exact PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:

                        // The seek bar field may have been cleared by onStop, so it is looked up
                        // again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:

                        // The pause button is shown as soon as preparation starts, before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        // A full refresh sets the seek bar's maximum and starts the progress loop
                        // for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:

                        // A pause shows the play button and makes the time blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // notify the adapter of the state change so it can update its display

                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.almedor.be_npero.broadcast.POSITION_CHANGED".equals(action)) {

                // progress tick/position updated

                if (seekBar != null) {
                    // A missing position counts as 0.
                    int seekPosition = intent.getIntExtra("com.almedor.be_npero.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.almedor.be_npero.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // now playing text may have been updated

                String text = intent.getStringExtra("com.almedor.be_npero.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; text that arrives while the service is
                // stopped and a title is showing is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.almedor.be_npero.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }
            else if ("com.almedor.be_npero.broadcast.ERROR".equals(action)) {
                // The service's error message is shown in place of the track title.
                String message = intent.getStringExtra("com.almedor.be_npero.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background check of the playlist against the cache service: it repairs flags for files that
     * exist or vanished, restarts queued downloads, clears stale playing states and records the
     * state of the current track. The activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio504307 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {

                String extState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since this check only needs to see
                // whether files exist.
                boolean extStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(extState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);

                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {

                    // Computed once before the loop, so a track change during the loop is not
                    // reflected.
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // An empty item stands in when the service plays another playlist, so no row
                    // matches as current.
                    AudioItem currentItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String s = item.uri;
                            // Rows are matched to the service's current item by normalized uri,
                            // ignoring case.
                            boolean isCurrently = (currentItem != null && item.uri != null && currentItem.uri != null &&
                                    (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri))));

                            // ensure that any cached files still exist
                            if (activity.audioCacheService.isCached(s)) {

                                CacheItem itemCache = activity.audioCacheService.getItem(s);

                                // A cached flag with no file behind it is cleared so the row no
                                // longer claims a download.
                                if (itemCache.cached) {
                                    if (!(extStorageAvailable && activity.isCacheFilePresent(itemCache.fileName))) {

                                        // the file doesn't exist. remove the cache reference
                                        activity.audioCacheService.setFileFlag(s, false);
                                        modified = true;
                                    }
                                }

                                else if (itemCache.status == CacheItem.Status.DOWNLOADED) {

                                    if (extStorageAvailable && activity.isCacheFilePresent(itemCache.fileName)) {

                                        // the file exists; repair the cache status
                                        activity.audioCacheService.setFileFlag(s, true);
                                    }
                                    else {

                                        // the file does not exist; reset the cache reference
                                        activity.audioCacheService.setStatus(s, CacheItem.Status.NONE);
                                    }

                                    modified = true;
                                }

                                // restart downloading if necessary
                                CacheItem.Status status = itemCache.status;
                                // Queued downloads are restarted only when connected and only for
                                // cacheable, non-live items.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }

                                else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrently)) {

                                    // the item was left in the playing/streaming state; clear it
                                    activity.audioCacheService.setStatus(s, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }

                            // update the status of the current item from the player state
                            if (playingCurrentPlaylist &&
                                    isCurrently) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                s, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                s, CacheItem.Status.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            s, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playback statuses are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String s = item.uri;
                            if (activity.audioCacheService.isCached(s)) {

                                CacheItem itemCache = activity.audioCacheService.getItem(s);

                                if (itemCache.cached) {
                                    if (!(extStorageAvailable && activity.isCacheFilePresent(itemCache.fileName))) {
                                        activity.audioCacheService.setFileFlag(s, false);
                                        modified = true;
                                    }
                                }
                                else if (itemCache.status == CacheItem.Status.DOWNLOADED) {
                                    if (extStorageAvailable && activity.isCacheFilePresent(itemCache.fileName)) {
                                        activity.audioCacheService.setFileFlag(s, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(s, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() &&
                    modified &&
                    activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title resource used when an analytics event is built.
        return getString(R.string.Audio504307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
    ** AndromoActivity overrides
    **
    */

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array onCreate searches to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with the theme name "material".
        return activityHelper.isReachable(this, "material");
    }

    /*
    ** Activity and AndromoActivity overrides
    */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: with access granted, the stored request
     * is replayed through the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch(requestCode) {
            case EDIT_PERMISSIONS_REQUEST:
                if (canWriteSettings()) {
                    // Both stored values must still be set; a request that was already cleared is
                    // not replayed.
                    if (pendingRequestCode != -1 &&
                            pendingRequestIndex != -1) {

                        // the permission was granted.
                        // re-make the request
                        requestSetAsSoundPermission(pendingRequestCode, pendingRequestIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need the service, while
     * previous and next fall back to moving the local playlist's index.
     */
    public void onClick(View view) {
        if (view != null) {

            Intent playIntent;

            int id = view.getId();
            // Play hands over the playlist again and plays its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    // just send a play intent again
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.almedor.be_npero.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.almedor.be_npero.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {

                    // send a pause intent
                    playIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {

                    // send a stop intent
                    playIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.prev) {

                // While the service plays this playlist it chooses the previous track; otherwise
                // only the local current index moves and the rows are redrawn, so the next play
                // starts there.
                if (isPlayingCurrentPlaylist()) {

                    playIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio504307.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local index moves with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {

                    playIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio504307.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between sequential and shuffle, taking the current mode from the
                // preferences.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Implies Playlist.ShuffleMode.SHUFFLE
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row index set in onItemContextMenu; an id of -1 belongs to some other
     * menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only records the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch for that item.
            case MENU_SHOW_TRACK_INFO:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackInfoItem = audioItem;
                        showDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The write-settings check comes first; when it passes, the storage permission step
            // follows, and otherwise the settings screen is requested and the request replayed
            // from onActivityResult.
            case MENU_GROUP_RINGTONES:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSoundPermission(
                                PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATIONS:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSoundPermission(
                                PERMISSIONS_REQUEST_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARMS:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSoundPermission(
                                PERMISSIONS_REQUEST_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
                    }
                }
                break;

            // Shares the row's now-playing text as plain text; the activity title is used if that
            // text is empty.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            String description = buildNowPlayingText(audioItem);
                            if (description.length() == 0) {
                                description =
                                        ActivityTitles.getTitle(this, activityIndex);
                                description = getString(R.string.listening_to, description);
                            }

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Builds a pending play intent for this track and playlist, including a pending reload
            // of the playlist file, and hands it to the cache service so playback can start once
            // the download completes.
            case MENU_PLAY_AND_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {

                        // A new request code is taken for each pending intent, since pending
                        // intents with equal request codes and matching intents would be reused
                        // instead of created.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // intent that plays the track once it has been downloaded
                        Intent autoPlayIntent = new Intent(
                                "com.almedor.be_npero.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.almedor.be_npero.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.almedor.be_npero.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.almedor.be_npero.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.almedor.be_npero.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504307_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.almedor.be_npero.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio504307_PlaylistManager.loadIntent(this,
                                "Audio504307_playlist.json");
                        autoPlayIntent.putExtra("com.almedor.be_npero.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY set carries the uri and pending
                            // intent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.almedor.be_npero.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.almedor.be_npero.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.almedor.be_npero.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.almedor.be_npero.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no pending intent could be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case MENU_DOWNLOAD:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {

                        // The bound service downloads directly; without it, a DOWNLOAD intent with
                        // AUTOPLAY false is started instead.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent(
                                "com.almedor.be_npero.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        downloadIntent.putExtra("com.almedor.be_npero.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.almedor.be_npero.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:

                // Cancel needs the bound cache service to read the row's status.
                if (playlist != null &&
                        audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        AudioCacheService acs = audioCacheService;
                        String uri = audioItem.uri;
                        if (acs.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = acs.cacheMap.getStatus(uri);
                            // Only queued or downloading items send a CANCEL to FileDownloader
                            // with the uri, a timestamp and the cache file name; other statuses
                            // fall through to the default return.
                            if (status == CacheItem.Status.QUEUED ||
                                    status == CacheItem.Status.DOWNLOADING) {

                                Intent cancelIntent = new Intent(
                                        "com.almedor.be_npero.FileDownloader.action.CANCEL", null,
                                        acs.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.almedor.be_npero.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.almedor.be_npero.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.almedor.be_npero.extra.AUDIO_CACHE_FILENAME",
                                        acs.currentFilename);
                                acs.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Play and resume both go through playTrack, which hands the playlist to the service
            // and plays the row's index.
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing needs this row to be the current track of the playlist the service is
            // playing; otherwise nothing is sent.
            case MENU_PAUSE:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case MENU_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // For the current track the player seeks to 0 and the saved progress is zeroed; for
            // any other row only the saved progress is zeroed, which needs the cache service.
            case MENU_RESET_PROGRESS:
                if (audioService != null &&
                        playlist != null) {

                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackId(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackId(index), 0);
                        updated = true;
                    }

                    // Rows are redrawn and the item is consumed only when some progress was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }
                break;

            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // The bound service deletes directly; otherwise a DELETE intent carrying
                        // the uri is started.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                                "com.almedor.be_npero.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.almedor.be_npero.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by the breaks, so the item counts as handled even when its action did nothing.
        return true;
    }

    /**
     * Scroll offset of the track info text, saved while the dialog is showing and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track info strings are filled by showTrackInfo, saved in onSaveInstanceState and shown
     * by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    AsyncTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * Refresh entry in the options menu; it is null while no menu exists or the refresh entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the menu existed.
     */
    private boolean progressPending;

    /**
     * Sets up the controls, the list and the activity index, restores saved state, takes any
     * autoplay request, then either loads the playlist through the manager or builds it from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504307_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {

            // inflate the widgets
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        playlistRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // if the activity index wasn't passed in, try to auto-calculate it
        if (activityIndex == -1) {
            String[] activityNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String baseName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, size = activityNames.length; i < size; i++) {
                String name = baseName + activityNames[i];
                if (className.equals(name)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean restoringTrackInfo = false;
        // State is restored only on recreation; on first launch every saved field keeps its
        // default.
        if (savedInstanceState != null) {

            // restore track info, if any
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item also counts as restoring, since its fetch restarts when the
            // dialog is prepared.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track to autoplay when activity starts up
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation.
        autoPlayPending = false;

        // A load already in progress will report through the receiver, so a new load or build is
        // skipped.
        if (!Audio504307_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {

                needRefresh = true;

                // A track info dialog being restored loads with a maximum age of 0; otherwise one
                // day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {

                // The non-expandable path builds the playlist from the four resource arrays and
                // shows it at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio504307/playlist_944441_702461_504307";
                builder.loadMode = Playlist.PlaylistBuilder.LoadMode.DEFAULT;

                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio504307_track_files),
                        resources.getStringArray(R.array.Audio504307_track_titles),
                        resources.getStringArray(R.array.Audio504307_track_descriptions),
                        resources.getStringArray(R.array.Audio504307_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start decides expandability here; after a rotation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress keeps the animation running until its broadcast arrives.
            if (Audio504307_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme; onToolbarSwatchReady may apply them
        // again later.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    // -1 takes the accent color from the toolbar theme
    private void applyThemeColors(int color) {
        // The accent becomes the toolbar theme's text color when the attribute resolves; otherwise
        // the current accent stays.
        if (color == -1) {
            int attr;
            if ((attr =
                    ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme)) != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveStyle(this, attr));
            }
        }
        else {
            accentColor = color;
        }

        // The inactive color starts equal to the accent and becomes the theme's secondary text
        // color when a toolbar theme exists, with the accent as the fallback argument.
        inactiveColor = accentColor;
        int toolbarTheme;
        if ((toolbarTheme = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme)) != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveStyle(this, toolbarTheme), accentColor);
        }

        // Active controls and texts get the accent color, while the shuffle and repeat indicators
        // get the inactive color until their update methods run.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Builds the two dialogs; the info dialog's view is kept in trackInfoView so onPrepareDialog
     * can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case Audio504307.DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case Audio504307.DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so a new one is built next time.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu, shows or removes the share entry, and keeps the refresh entry only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The old reference is cleared first, since a recreated menu has new items.
        refreshMenuItem = null;
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies an animation requested before the menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this method handles set result to true; any other item, including the shuffle entries,
     * also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int id = item.getItemId();
        if (id == R.id.refresh) {

            // The scroll row is saved first so refreshAdapter can restore it once the expanded
            // playlist arrives.
            savePlaylistState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();

            result = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                // send a stop intent
                Intent playIntent;
                playIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            result = true;
        }
        else if (id == R.id.share) {

            // Builds share text from the service's now-playing text plus the uri when a track is
            // loaded, otherwise from the playlist's current item, and finally falls back to the
            // activity title.
            String description = "";

            if (audioService != null &&
                    audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                // The no-track text is not shared.
                if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null &&
                        audioItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                description = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
                description =
                        ActivityTitles.getTitle(
                                this,
                                activityIndex);
                description = getString(R.string.listening_to, description);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            result = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and track state on each pause so they survive the activity being
        // killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Before showing a dialog: the info dialog is filled from the saved fields, and the progress
     * dialog starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == Audio504307.DIALOG_TRACK_INFO) {
            // Only the open info dialog with an inflated view is filled.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerLine != null) {
                        artistDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDividerLine != null) {
                        artistDividerLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerLine != null) {
                        albumDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDividerLine != null) {
                        albumDividerLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerLine != null) {
                        yearDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDividerLine != null) {
                        yearDividerLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerLine != null) {
                        shoutcastDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerLine != null) {
                        shoutcastDividerLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerLine != null) {
                        descriptionDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it is applied after the text has been laid
                            // out.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDividerLine != null) {
                        descriptionDividerLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Taken into a final local so the error runnable can use the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // Live streams use a remote info task, unless the uri is the one recorded in
                // lastBadHtml; then an empty result is shown straight away.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new Audio504307_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // we've already tried to get this url before and it didn't work
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackTagsCallback callback = new Audio504307_TrackTagsCallback(this, item);

                    // Asset tracks are read from the app's assets; other items are fetched
                    // remotely by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String path = playlist.folder;
                            // The path is the playlist folder joined to the uri, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                            // folder leaves the uri alone.
                            String assetPath = path != null && !"".equals(path) ?
                                    path + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(
                                            assetPath)});
                        }
                        catch (IOException e) {
                            // A missing asset clears the task state and replaces the progress
                            // dialog with a message naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);

                                                Toast.makeText(
                                                        Audio504307.this,
                                                        getString(R.string.unable_to_get_track_info,
                                                                item.title),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // The dialog was prepared with no pending item, so it is removed and an error is
                // shown.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);

                                Toast.makeText(
                                        Audio504307.this,
                                        R.string.unable_to_get_track_info_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

    /**
     * True when the options menu should keep the refresh entry; set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefresh;

    /**
     * Checks the menu entries that match the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check the current shuffle mode

        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {

            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // check the current repeat mode

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {

            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request using the stored index; a denial does nothing, and in
     * every case the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes the ad and asks the manager's stored status: EXPANDED
     * expands again and SAVED loads with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            ManagerStatus status = Audio504307_PlaylistManager.readStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == ManagerStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, refresh flags, expandability and title text that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service with its check task queued,
     * registers the three receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check the preferences for which player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind between this call and the connection callback.
        if (!serviceBound && !serviceBinding) {

            // bind to the service, creating it if necessary
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.almedor.be_npero.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almedor.be_npero.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The task is queued rather than executed because it needs audioCacheService, which the
        // connection sets.
        if (!cacheServiceBound) {
            // the cache task runs once the cache service is connected
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            pendingCacheTask = cacheTask;
            // started as well as bound, so that a download outlives the screen
            Intent cacheIntent = new Intent("com.almedor.be_npero.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when missing; onStop clears them so the next start
        // registers them again.
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almedor.be_npero.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almedor.be_npero.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almedor.be_npero.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almedor.be_npero.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almedor.be_npero.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter2 = new IntentFilter(
                    "com.almedor.be_npero.SetRingtoneService.RINGTONE_SET");
            receiverFilter2.addAction("com.almedor.be_npero.SetRingtoneService.ERROR");
            receiverFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter2);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter(
                    "com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the idle state at once; the service connection refreshes again when it arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves the expandable playlist unless a save is running, cancels the cache task, unbinds both
     * services, unregisters the receivers and drops cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio504307_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The cache service reference is dropped with the unbind, so cache actions fall back to
        // intents until the next bind.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The animation is stopped and its pending flag cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch color of -1 is ignored for the background; the secondary color then becomes the
     * accent, and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that contains the music controls stub, the list and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }
}
