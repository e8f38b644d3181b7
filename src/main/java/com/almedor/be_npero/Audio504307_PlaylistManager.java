/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * ManagerStatus both in a field and in SharedPreferences, so other components can query progress
 * through the static status helpers without binding to the service. LOAD reads a saved file
 * through PlaylistLoader and makes the result the shared static current playlist. EXPAND rebuilds
 * that current playlist from four string-array resources through PlaylistBuilder, replaces it, and
 * can save it afterwards. CANCEL is handled in onStartCommand on the main thread, where it sets a
 * flag and cancels whichever loader or expander is active.
 */
package com.almedor.be_npero;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.almedor.be_npero.Playlist.PlaylistBuilder;
import com.almedor.be_npero.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on its worker thread, so LOAD, EXPAND and
 * SAVE never overlap within one instance.
 */
public class Audio504307_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives service instances and is shared with the static getter and setter.
     * Only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand, on the main thread, and never reset, so after a CANCEL every
     * later intent handled by this instance sees it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it
     * from the main thread to cancel work in progress.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader loader;
    private volatile ManagerStatus status;
    
    /**
     * The name passed to super names the worker thread. UNKNOWN is held only in memory here, and
     * SharedPreferences keeps its previous value until the first setStatus call.
     */
    public Audio504307_PlaylistManager() {
        super("Audio504307_PlaylistManager");
        this.status = ManagerStatus.UNKNOWN;
    }
    
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.almedor.be_npero.Audio504307.PlaylistManager.action.LOAD", null, context, Audio504307_PlaylistManager.class);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the loader fails, the file is missing, reading
     * throws, or the data is older than maxAge. A positive maxAge enables the age check. On
     * success it also hands the playlist to AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isComplete()) {
                    if (this.loader.state == PlaylistLoader.LoadState.FAILED) {
                        return playlist;
                    }
                    // The clock is read before loading, so the load time does not count toward the
                    // age. For example, now 100000 and timestamp 40000 give age 60000: fresh for a
                    // maxAge of 86400000, stale for a maxAge of 50000. A timestamp later than now
                    // gives a negative age, which also counts as stale.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAge > 0L) {
                        if (age < 0L || age > maxAge) {
                            this.setStatus(ManagerStatus.STALE);
                            return null;
                        }
                    }
                    playlist = new Playlist(this.loader, this);
                    this.setStatus(ManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                // The FileNotFoundException catch must come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException and the order lets a missing
                // file get its own status.
                this.setStatus(ManagerStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static ManagerStatus readStatus(final ContextWrapper contextWrapper) {
        ManagerStatus value = ManagerStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.almedor.be_npero.Audio504307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = ManagerStatus.valueOf(sharedPreferences.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * begin with a different prefix.
     */
    public static String getPackagePrefix() {
        return "com.almedor.be_npero.Audio504307.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio504307_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Any path that does not reach the early return ends as ERROR_SAVING with an error broadcast.
     * That covers a null playlist, a null or empty filename, and an IOException from opening,
     * writing, flushing or closing the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(ManagerStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.state = PlaylistLoader.LoadState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // openFileOutput in MODE_PRIVATE replaces any existing file of that name in
                    // the app's private storage.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.loader.save(dataOutputStream);
                    this.loader.state = PlaylistLoader.LoadState.FINISHED;
                }
                catch (IOException ex) {
                    this.loader.state = PlaylistLoader.LoadState.FAILED;
                    // Rethrown so that the outer catch skips the SAVED broadcast and falls through
                    // to ERROR_SAVING.
                    throw ex;
                }
                finally {
                    // Flush and close run even when save throws. Close still runs if flush throws,
                    // and an IOException from either one also reaches the outer catch.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(ManagerStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(ManagerStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Uses commit rather than apply, so the new status is written before the method returns and
     * readStatus in another component sees it at once.
     */
    private void setStatus(final ManagerStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.almedor.be_npero.Audio504307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends this.status, so callers must call setStatus with the failure status first. Null
     * filename or playlist id values are left out of the broadcast rather than put in as nulls.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.almedor.be_npero.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio504307_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads only the persisted status, so this works from any component, even when no instance of
     * the service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == ManagerStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final ManagerStatus status = readStatus(contextWrapper);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }
    
    /**
     * Also counts EXPANDING, so it reports true during the whole expansion, which may end with a
     * save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final ManagerStatus status = readStatus(contextWrapper);
        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so a finished write is not labelled
        // CANCELLED.
        if (this.status != ManagerStatus.SAVING && this.loader != null && (this.loader.state == PlaylistLoader.LoadState.PENDING || this.loader.state == PlaylistLoader.LoadState.RUNNING)) {
            this.loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == PlaylistBuilder.LoadMode.PENDING || this.expander.state == PlaylistBuilder.LoadMode.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.almedor.be_npero.Audio504307.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is validated, so a missing filename moves
            // straight from LOADING to ERROR_LOADING.
            this.setStatus(ManagerStatus.LOADING);
            final String filename = intent.getStringExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME");
            // Intents that lack the extra get a one-day limit of 86400000 ms. loadIntent always
            // sets 0, which turns the check off.
            final long maxAge = intent.getLongExtra("com.almedor.be_npero.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(ManagerStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else {
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Checked after loading returns, because a CANCEL can arrive on the main thread
                // while loadPlaylist is running.
                if (this.cancelled || (this.loader != null && this.loader.isComplete()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(ManagerStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio504307_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.almedor.be_npero.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries whatever loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcast.putExtra("com.almedor.be_npero.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        }
        else if ("com.almedor.be_npero.Audio504307.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(ManagerStatus.EXPANDING);
            // The static field is copied to a local once, so the rest of this branch works on one
            // snapshot of the playlist.
            final Playlist currentPlaylist = Audio504307_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(ManagerStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                final String playlistId = currentPlaylist.id;
                // The ids default to 0 when the extras are missing, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so senders must
                // supply all four ids.
                final int filesResId = intent.getIntExtra("com.almedor.be_npero.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.almedor.be_npero.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.almedor.be_npero.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.almedor.be_npero.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Only an empty filename forces saving off. A null filename still follows the
                // extra, and a later save then ends in ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                else {
                    saveAfterExpanding = intent.getBooleanExtra("com.almedor.be_npero.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                }
                else {
                    if (currentPlaylist == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            this.expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            }
                            else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // the expanded playlist keeps the settings of the current one
                                this.expander.attributes = currentPlaylist.attributes;
                                this.expander.options = currentPlaylist.options;
                                this.expander.metadata = currentPlaylist.metadata;
                                this.expander.extras = currentPlaylist.extras;
                                // addTracks receives the four arrays in parallel, and build
                                // returns the new playlist that replaces the current one below.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The expander can be cancelled from the main thread while build runs, so this
                // check overrides even a successful build.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order of steps matters: status, then AudioService, then the static
                    // field, then the broadcast. Receivers of PLAYLIST_EXPANDED can therefore read
                    // the new playlist through getCurrentPlaylist.
                    this.setStatus(ManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio504307_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.almedor.be_npero.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so the final stored status reflects the save.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(ManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        }
        else if ("com.almedor.be_npero.Audio504307.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(ManagerStatus.SAVING);
            // When no playlist has been loaded or expanded yet, currentPlaylist is null and the
            // save ends as ERROR_SAVING.
            this.savePlaylist(Audio504307_PlaylistManager.currentPlaylist, intent.getStringExtra("com.almedor.be_npero.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.almedor.be_npero.Audio504307.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling was done in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker thread is still busy with an earlier intent.
        if (intent != null && "com.almedor.be_npero.Audio504307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, which is why onHandleIntent has
        // an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
