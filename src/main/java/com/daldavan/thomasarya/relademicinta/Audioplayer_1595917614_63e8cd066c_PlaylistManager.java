/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each result as a local broadcast. LOAD reads a playlist file and can reject it as
 * stale. EXPAND builds a new playlist from the held playlist's metadata plus four string-array
 * resources. SAVE writes the held playlist to a named file. The loaded or expanded playlist is
 * kept in a static field that other code and later intents share. Each status change goes to a
 * volatile field and to private shared preferences, which the static query methods read. A CANCEL
 * intent acts in onStartCommand on the main thread, flagging the running loader or expander before
 * queued work reaches it.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595917614_63e8cd066c_PlaylistManager
                extends IntentService 
{                                     	

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the handler for the read or write in progress: loadPlaylist and savePlaylist each
	 * replace it. It is volatile because the worker thread sets it and onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistFileHandler loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in the code shown. Once set, any later LOAD on this
	 * instance ends as CANCELLED_LOADING, and any EXPAND that has a current playlist ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors. A
	 * SAVE with nothing stored here fails with ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1595917614_63e8cd066c_PlaylistManager() 
	{
		super("Audioplayer_1595917614_63e8cd066c_PlaylistManager");
	}//end method

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check. The file is
	 * then read whatever its timestamp.
	 */
	static Intent createLoadIntent( Context ctx , String fname )
	{
		Intent intent = 
				new Intent("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.LOAD",
							null,
							ctx, 
							Audioplayer_1595917614_63e8cd066c_PlaylistManager.class);
		intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME", fname);
		intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}//end method

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}//end method

	@Override
	public void onDestroy() 
	{
		// Does not cancel a write in progress. Status SAVING means loader is the write handler, so
		// destroying the service lets the file write go on.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
						&& (loader.isRunning() || loader.isQueued()))
			loader.cancelMode = Playlist.PlaylistFileHandler.CancelMode.CANCELLED;

		if ((expander != null) && (expander.isRunning() || expander.isQueued()))
			expander.cancel();

		super.onDestroy();
	}//end method


	/**
	 * Returns null when the header read is cancelled or fails, when the file is stale, or when an
	 * exception is caught. onHandleIntent then uses the loader's cancel flag to pick the
	 * broadcast.
	 */
	private Playlist loadPlaylist( final String fname, 
									final long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileHandler();

		long currentTime = 0;
		long fileAge = -1;
		try 
		{
			// The time is taken before the header is read, so the time spent reading does not
			// count toward the file's age.
			currentTime = System.currentTimeMillis();
			loader.readHeader(this, fname);
			if (loader.isCancelled() || loader.hasError())
				return playlist;			

			fileAge = currentTime - loader.timestamp;
			// A negative age means the header timestamp is later than now, and that also counts as
			// stale. Example with a max age of 86400000: a timestamp 90000000 ms old gives
			// 90000000 > 86400000, so the file is STALE and null is returned.
			boolean stale = (fileAge < 0) || (maxAgeMillisecs <= 0) 
									|| (fileAge > maxAgeMillisecs);
			// a non-positive max age disables the staleness check
			if (maxAgeMillisecs > 0) 
			{
				if (stale) 
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}//end if
			}//end if

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);

		} 
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}//end try catch		
		return playlist;
	}//end method loadPlaylist

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.LOAD".equals(action)) 
		{

			// Every later broadcastError call reads the status field. setStatus must therefore
			// come before each broadcast so the STATUS extra is correct.
			setStatus(PlaylistStatus.LOADING);
			final String fname = intent.getStringExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME");
			// The fallback of 86400000 ms is 24 hours. It applies only when the extra is absent;
			// createLoadIntent always sets it to 0.
			final long maxAge = intent.getLongExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((fname == null) || "".equals(fname)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fname, null);
				return;
			}//end if

			Playlist playlist = loadPlaylist(fname, maxAge);
			// Cancellation is checked after the load returns, because onStartCommand can flag it
			// from the main thread at any point during the read.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fname, null);
				return;
			}//end if

			if (playlist == null) 
			{
				Intent finalIntent = new Intent();
				finalIntent.setAction("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This STATUS extra carries the reason the load gave no playlist: STALE,
				// NOT_FOUND, ERROR_LOADING, or whatever status a failed header read left in place.
				finalIntent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.STATUS", status.name());
				finalIntent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME", fname);
				this.broadcastManager.sendBroadcast(finalIntent);
				return;
			}//end if
			
			if (playlist != null) 
			{
				Intent finalIntent = new Intent();
				finalIntent.setAction("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.broadcast.PLAYLIST_LOADED");
				finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast is sent, so a receiver that calls
				// getCurrentPlaylist gets the new playlist.
				currentPlaylist = playlist;
				finalIntent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME", fname);
				finalIntent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(finalIntent);
				return;
			}//end if
			return;

		} 
		else if ("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.EXPAND".equals(action)) 
		{

			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpand = false;
			Playlist playlist = null;
			// The static field is read into a local once, so a change to currentPlaylist during
			// the expansion does not affect this run.
			Playlist currentPL = currentPlaylist;
			String currentPLID = null;
			if (currentPL != null) 
			{
				currentPLID = currentPL.id;
				// Each of the four resource IDs must be in the intent. A missing one reads as 0
				// and is passed to getStringArray as it is.
				final int fnamesID = intent.getIntExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILES_RES_ID", 0);
				final int namesID = intent.getIntExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsID = intent.getIntExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesID = intent.getIntExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String saveFileName = intent.getStringExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME");
				// A null name passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpand = (!"".equals(saveFileName))
						&& intent.getBooleanExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if(!cancelled)
				{
					if (currentPL != null) 
					{
						Resources res = getResources();
						if (res != null) 
						{
							expander = new Playlist.PlaylistExpander(currentPL.id, currentPL.name);
							if (expander != null)
							{
								expander.description = currentPL.description;
								expander.artwork = currentPL.artwork;
								expander.author = currentPL.author;
								expander.genre = currentPL.genre;
								// The four arrays are passed in order: file names, titles,
								// descriptions, track types. The built playlist keeps the held
								// playlist's id, name and metadata.
								playlist = (expander.addTracks(
											res.getStringArray(fnamesID),
											res.getStringArray(namesID),
											res.getStringArray(descsID),
											res.getStringArray(typesID))).build();		
							}//end if
						}//end if
					}//end if
				}//end if
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPL.id);
					return;
				}//end if else

			} //end if
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}//end if else

			// An expander cancelled during addTracks or build ends here, even if it returned a
			// playlist.
			if ((expander != null) && expander.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPLID);
				return;
			}//end if

			if (playlist != null) 
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which is stored just below.
				AudioService.onPlaylistExpanded(playlist);
				Intent finalIntent = new Intent();
				finalIntent.setAction("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				finalIntent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(finalIntent);

				if (saveAfterExpand)
				{
					// The save runs after the PLAYLIST_EXPANDED broadcast. Receivers then get a
					// PLAYLIST_SAVED or ERROR broadcast next, and the status moves on from
					// EXPANDED to SAVED or ERROR_SAVING.
					savePlaylist( playlist,
							  	  intent.getStringExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME"));
				}//end if
				return;
			}//end if

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPLID);
			return;

		}//end if-else
		else if("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.SAVE".equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last LOAD or EXPAND stored, or whatever
			// setCurrentPlaylist put there.
			savePlaylist(currentPlaylist,
						 intent.getStringExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME"));
			return;

		} //end if-else
		else if("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.CANCEL".equals(action)) 
		{
			// cancellation is handled in onStartCommand
		} //end if-else
	} //end method onHandleIntent

	private void savePlaylist(final Playlist playlist, final String fname ) 
	{
		if ((playlist == null) || (fname == null) || "".equals(fname))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}//end if

		setStatus(PlaylistStatus.SAVING);
		// A new handler wraps the playlist for writing and replaces loader. A CANCEL or onDestroy
		// arriving now acts on this write handler.
		loader = new Playlist.PlaylistFileHandler(playlist);

		try 
		{			
			loader.write(this, fname);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fname);
			return;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} //end try catch		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
		return;
	} //end method savePlaylist

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// reach work that is already running on the worker thread.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				if (loader != null)
					loader.cancelMode =
						Playlist.PlaylistFileHandler.CancelMode.CANCELLED;

				if (expander != null)
					expander.cancel();

				this.stopSelf();
			} //end if
		} //end if

		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	} //end method onStartCommand

	/**
	 * Each extra is added only when it is given. Receivers must allow FILENAME or PLAYLIST_ID to
	 * be missing.
	 */
	private void broadcastError(final String filename, final String currentPLID) 
	{
		Intent intent = new Intent();
		intent.setAction("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME", filename);
		if (currentPLID != null)
			intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.PLAYLIST_ID", currentPLID);
		broadcastManager.sendBroadcast(intent);
	} //end method broadcastError

	private void broadcastPlaylistSaved(final String fname) 
	{
		Intent intent = new Intent();
		intent.setAction("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.FILENAME", fname);
		this.broadcastManager.sendBroadcast(intent);
	} //end method broadcastPlaylistSaved

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// Persisting the status lets other components query it through getStatus without a
		// reference to this service instance.
		putStatus("STATUS", status);
	} //end method setStatus

	private void putStatus(final String pref, final PlaylistStatus status) 
	{
		SharedPreferences prefs =
			getSharedPreferences("com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager",
								   Context.MODE_PRIVATE);
		
		if(null == prefs)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if(null == editor)
			return;

		editor.putString(pref, status.name());
		// commit writes synchronously, so a getStatus call made after setStatus returns sees the
		// new value.
		editor.commit();
	}// end putStatus()

	static PlaylistStatus getStatus(ContextWrapper ctx) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
							ctx.getSharedPreferences(
                                   "com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager", 
								   Context.MODE_PRIVATE);
		
		// Without a stored key the result is UNKNOWN. A stored name is turned back into the enum
		// by valueOf, and only putStatus writes names here.
		if((prefs != null) && prefs.contains("STATUS"))
			status =
			PlaylistStatus.valueOf(prefs.getString(
				"STATUS", status.name()));

		return status;

	} //end method getStatus

	// Fetch methods
	public static String getActionPrefix() 
	{
		// The same prefix as the literal action and broadcast strings. Append names
		// such as "action.LOAD" to it.
		return "com.daldavan.thomasarya.relademicinta.Audioplayer_1595917614_63e8cd066c.PlaylistManager.";
	}// end getActionPrefix

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}// end getCurrentPlaylist

	static void setCurrentPlaylist(final Playlist currentPlaylist) 
	{
		Audioplayer_1595917614_63e8cd066c_PlaylistManager.currentPlaylist = currentPlaylist;
	}// end setCurrentPlaylist

	// Assert methods
	static boolean isExpanding(ContextWrapper ctx) 
	{
		// The status is read from preferences, so these checks report the last stored status even
		// after the service has stopped.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	} //end isExpanding

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	} //end isLoadingOrExpanding	

	static boolean isSavingOrExpanding(ContextWrapper ctx) 
	{
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	} //end isSavingOrExpanding
}//end class PlaylistManager
