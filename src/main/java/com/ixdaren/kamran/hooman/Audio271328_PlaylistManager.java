/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, or saves it to app-private storage, each chosen by
 * an action string built from getPrefix(). Each step records its progress through setStatus, which
 * stores the status name in shared preferences so readStatus and the is... helpers can answer from
 * any ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist
 * becomes the static current playlist used by later EXPAND and SAVE intents. CANCEL is caught in
 * onStartCommand on the main thread, which marks the running file and expander as cancelled;
 * onHandleIntent checks those marks after loading and expanding.
 */
package com.ixdaren.kamran.hooman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixdaren.kamran.hooman.Playlist.PlaylistExpander;
import com.ixdaren.kamran.hooman.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.ixdaren.kamran.hooman.Playlist.PlaylistFile;
import com.ixdaren.kamran.hooman.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager
extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and readable through
     * getCurrentPlaylist after the service has stopped; only a successful load or expand replaces
     * it.
     */
    private static Playlist                     currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them and change their state.
     */
    private volatile PlaylistFile               playlistFile;
    private volatile PlaylistExpander           playlistExpander;
    private LocalBroadcastManager               broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcasts carry its name, and onDestroy tests
     * it for SAVING.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread on CANCEL and read by the worker; the code shown only ever sets it
     * to true.
     */
    private volatile boolean                    cancelled;

    // The default constructor must be a zero-argument constructor
    public Audio271328_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio271328_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The action string equals getPrefix() + "action.LOAD", so onHandleIntent routes it to the
        // load branch.
        Intent result = new Intent(
                "com.example.audioapp.Audio271328.PlaylistManager.action.LOAD",
                null, context, Audio271328_PlaylistManager.class);
        result.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets a one-day limit instead.
        result.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the read finished, was not cancelled and the file is fresh
     * enough; every other path returns null. A cancelled or FAILED read sets no status here, so
     * the LOADING value set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                long nowMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() &&
                     playlistFile.state != PlaylistFileState.FAILED)
                {
                    long ageOfPlaylistMillis = nowMillis -
                       playlistFile.timestamp;
                    // Accepts any file when maxAgeMillis is zero or negative. Otherwise the age
                    // must lie between 0 and the limit: with a one-day limit, a file stamped two
                    // days ago, or stamped in the future, is reported STALE.
                    if (maxAgeMillis <= 0
                     || (ageOfPlaylistMillis >= 0
                      && ageOfPlaylistMillis <= maxAgeMillis))
                    {
                        // The status is set to FRESH and AudioService is told before the caller
                        // publishes the playlist as current.
                        result = new Playlist(playlistFile, this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * commit() writes the preferences synchronously, so a readStatus call on another thread sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp =
            getSharedPreferences("com.example.audioapp.Audio271328.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor es = sp.edit();
            if (es != null)
            {
                es.putString("STATUS", status.name());
                es.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result =
            PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.example.audioapp.Audio271328.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            result  = PlaylistStatus.valueOf(
              sp.getString(
                  "STATUS",
                  PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING  ||
               ps == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING  ||
               ps == PlaylistStatus.EXPANDING;
    }
    /**
     * Carries the current status field, so every caller sets the status before calling this.
     * broadcastManager is assigned in onCreate, so this works only after the service is created.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    public static String getPrefix()
    {
        return "com.example.audioapp.Audio271328.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio271328_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancellation is expressed by setting state on the playlist file, which the worker checks
     * afterwards through isCancelled.
     */
    @Override
    public void onDestroy()
    {
        /*
         * Saving is left to finish; any other open playlist file and any
         * running expansion is cancelled.
         */
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null &&
               (playlistFile.state ==
                PlaylistFileState.READING ||
                playlistFile.state ==
                PlaylistFileState.WRITING))
            {
                playlistFile.state =
                    PlaylistFileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including while a save is running.
        if (playlistExpander != null &&
            (playlistExpander.state ==
                PlaylistExpanderState.PENDING ||
             playlistExpander.state ==
                PlaylistExpanderState.RUNNING))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService queues intents and handles them one at a time on its worker thread, so CANCEL
     * is acted on here on the main thread to reach the work already running rather than wait
     * behind it. The intent is still passed to super, which queues it; the CANCEL branch in
     * onHandleIntent then does nothing.
     */
    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state =
                            PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is stored first, so readers see loading in progress before the file is
                // opened.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                    intent.getLongExtra(
                        "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS"
                      , DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // playlistExpander may still hold the expander from an earlier EXPAND handled
                    // by this instance, and its cancelled state also counts here.
                    if (cancelled
                     || (playlistFile !=
                            null &&
                        playlistFile.isCancelled()) ||
                       (playlistExpander !=
                            null &&
                        playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        /*
                         * Notify the caller that there is now a playlist available for
                         * querying, etc..
                         */
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    else
                    {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist is taken, so a change to currentPlaylist
                // during expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesId =
                        intent.getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                                0);
                    int titlesId =
                        intent.getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                    int descriptionsId =
                        intent.getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                    int trackTypesId =
                        intent.getIntExtra(
                            "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                    String filename =
                        intent.getStringExtra(
                            "com.example.audioapp.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here; a missing one still sets mustSave
                    // when the flag is on, and savePlaylist then reports ERROR_SAVING.
                    boolean mustSave =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                        "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion starts ends the intent with
                    // CANCELLED_EXPANDING and no expander is created.
                    if (cancelled)
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new PlaylistExpander(
                                playlist.id,
                                playlist.name
                                );
                            if (playlistExpander != null)
                            {
                                String[] files =
                                    res.getStringArray(filesId);
                                String[] titles =
                                    res.getStringArray(titlesId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesId);
                                // The expander inherits metadata, flags, options and extras from
                                // the current playlist by reference, and the four resource arrays
                                // supply the tracks to expand.
                                playlistExpander.metadata =
                                    playlist.metadata;

                                playlistExpander.flags =
                                    playlist.flags;
                                playlistExpander.options =
                                    playlist.options;
                                playlistExpander.extras =
                                    playlist.extras;
                                expandedPlaylist =
                                    playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                        ).getResult();
                            }
                        }
                    }
                    // The cancel check comes before the result check, so a cancelled expansion is
                    // reported as cancelled even if it returned a playlist.
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled())
                    {
                        /*
                         * Report on the cancellation.
                         */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {

                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, and
                            // is notified before currentPlaylist is replaced.
                            AudioService.notifyPlaylistExpanded(playlist);

                            if (expandedPlaylist != null)
                            {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            if (mustSave)
                            {
                                // Saving happens after the expanded broadcast on the same worker
                                // thread, so its status moves from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent is handled; if none is,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getPrefix() + "action.CANCEL").equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist to app-private storage and finishes with SAVED and a PLAYLIST_SAVED
     * broadcast, or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // A SAVING status makes onDestroy leave the playlist file alone, so the write can
            // complete during shutdown.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.state =
                        PlaylistFileState.WRITING;

                    DataOutputStream dos = null;
                    try
                    {
                        // openFileOutput with MODE_PRIVATE replaces any existing file of that name
                        // in the app's private files directory.
                        dos = new DataOutputStream(
                         new BufferedOutputStream(
                            openFileOutput(
                             filename,
                             Context.MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state =
                                PlaylistFileState.WRITTEN;
                    }
                    catch (IOException ioe)
                    {
                        // The file is marked FAILED and the exception is rethrown, so the outer
                        // catch skips the success path.
                        playlistFile.state =
                                PlaylistFileState.FAILED;
                        throw ioe;
                    }
                    finally
                    {
                        // Flush and close run even after a failed write, and close even after a
                        // failed flush. An IOException from them after a good write still ends in
                        // ERROR_SAVING, even though the file state is WRITTEN.
                        if (dos != null)
                        {
                            try
                            {
                                dos.flush();
                            }
                            finally
                            {
                                dos.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    // The return keeps a successful save from falling through to the ERROR_SAVING
                    // lines below the catch.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
