/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Progress is kept in the status field and also persisted
 * to private SharedPreferences, so the static helpers can answer from any component without a
 * running service. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. Cancel requests
 * are acted on in onStartCommand on the main thread: they reach the in-progress PlaylistFile or
 * PlaylistBuilder through fields, and onHandleIntent checks those after each step.
 */
package com.sylarel.schoolsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio246236_PlaylistManager extends IntentService
{	
	
	private static final String PREF_NAME = "com.sylarel.schoolsounds.Audio246236.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Action names accepted by onStartCommand and onHandleIntent; CANCEL is acted on immediately,
	 * the other three are queued and run in arrival order.
	 */
	private static final String ACTION_LOAD = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.CANCEL";
	
	/**
	 * Every outcome is sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry EXTRA_STATUS with
	 * the PlaylistStatus name, so receivers can tell which of NOT_FOUND, STALE, CANCELLED_* or
	 * ERROR_* happened.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILE_NAME = "com.sylarel.schoolsounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sylarel.schoolsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.sylarel.schoolsounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sylarel.schoolsounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.sylarel.schoolsounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sylarel.schoolsounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sylarel.schoolsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sylarel.schoolsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sylarel.schoolsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Holds the builder of the current EXPAND so a cancel can call cancel() on it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Shared by every instance in the process; LOAD and EXPAND replace it before broadcasting, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	// Reads the last status persisted by setStatus()
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_STATUS_KEY))
			{
				// The stored string is always a name written by setStatus, so valueOf can map it
				// back; the default is only used if the key vanishes between contains and
				// getString.
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * These queries read the persisted status rather than the field, so callers outside the
	 * service see the last value setStatus committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio246236_PlaylistManager()
	{
		super("Audio246236_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Cancellation is handled here, so it takes effect while onHandleIntent is still busy
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is checked by onHandleIntent between steps, while playlistFile and
				// expander are told directly so a read, write or build already under way can stop.
				cancelled = true;
				
				if (this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which marks a still READING or WRITING file and a
				// PENDING or RUNNING builder as cancelled.
				stopSelf();
			}
		}
		
		// The superclass call queues every intent, CANCEL included, so onHandleIntent later
		// receives CANCEL and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the file's state is not touched, so destruction does not mark an
		// in-progress write CANCELLED.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistFile != null)
			{
				if (this.playlistFile.state == Playlist.PlaylistFile.State.READING || this.playlistFile.state == Playlist.PlaylistFile.State.WRITING)
				{
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.state == Playlist.PlaylistBuilder.State.PENDING || this.expander.state == Playlist.PlaylistBuilder.State.RUNNING)
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is committed before the read so isLoadingOrExpanding reports true for
				// its whole duration.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Defaults to one day, 86,400,000 ms; loadPlaylist treats zero or a negative value
				// as no age limit.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError omits a null filename, so for a missing extra the ERROR
					// broadcast carries only EXTRA_STATUS.
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max_age);

					// A cancel may arrive during the read, so all three cancel sources are checked
					// before the result is trusted.
					if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{	
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is published before the broadcast so receivers that call
						// getCurrentPlaylist get the new one; the status stays FRESH as set by
						// loadPlaylist.
						Audio246236_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast_intent.putExtra(EXTRA_FILE_NAME, filename);
						sendBroadcast(broadcast_intent);
					}
					else
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
						broadcast_intent.putExtra(EXTRA_FILE_NAME, filename);
						sendBroadcast(broadcast_intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio246236_PlaylistManager.getCurrentPlaylist();
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept in a local so the result broadcasts below can name the source playlist.
					String playlist_id = playlist.id;
					// All four ids must be passed; a missing extra yields 0, which getStringArray
					// cannot resolve.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILE_NAME);
					boolean save_after_expanding = false;
					
					// Only the empty string is excluded here; a null filename still sets the flag
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						save_after_expanding = true;
					}
					
					Playlist expanded = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources all_resources = getResources();
							
							if (all_resources != null)
							{
								// Stored in the field before the arrays are read so a cancel
								// arriving during the build can reach it.
								this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								String[] files_array = null;
								String[] titles_array = null;
								String[] descriptions_array = null;
								String[] track_types_array = null;
								
								if (this.expander != null)
								{
									files_array = all_resources.getStringArray(files_res_id);
									titles_array = all_resources.getStringArray(titles_res_id);
									descriptions_array = all_resources.getStringArray(descriptions_res_id);
									track_types_array = all_resources.getStringArray(track_types_res_id);
									// Carry the playlist's metadata over to the expanded playlist
									this.expander.description = playlist.description;
									this.expander.category = playlist.category;
									this.expander.author = playlist.author;
									this.expander.language = playlist.language;
									expanded = this.expander.addTracks(files_array, titles_array, descriptions_array, track_types_array).build();
								}
							}
						}
					}
					
					// Skipping this case stops a cancel found before building from being broadcast
					// twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the cancel was found before expanding
					}
					else if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// As for LOAD, the expanded playlist replaces the current one before
						// receivers are told.
						Audio246236_PlaylistManager.setCurrentPlaylist(expanded);
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(broadcast_intent);
						
						// Saving starts after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (save_after_expanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						// Reached when no builder was created, for example when getResources
						// returned null, or when build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio246236_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}
	
	// Keeps the status in memory and persists it for getStatus()
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as this returns; this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the failure status before
		// calling this.
		broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			broadcast_intent.putExtra(EXTRA_FILE_NAME, filename);
		
		if (playlist_id != null)
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		
		sendBroadcast(broadcast_intent);
	}
	
	// Returns null when the file is missing, unreadable, cancelled or older than max_age (if max_age > 0)
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can mark the read CANCELLED.
		this.playlistFile = new Playlist.PlaylistFile();
		
		if (this.playlistFile != null)
		{
			try
			{
				// The time is taken before the read, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				
				this.playlistFile.read(this, filename);
				
				if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED)
				{
					long age = now - this.playlistFile.timestamp;
					
					// With max_age 86,400,000 and a timestamp two hours old, age is 7,200,000 and
					// the playlist is FRESH; a timestamp in the future gives a negative age and
					// STALE.
					if (max_age <= 0 || (age >= 0 && age <= max_age))
					{
						playlist = new Playlist(this.playlistFile, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			error = true;
		}
		else
		{
			// Set again because after EXPAND the status is EXPANDED, and onDestroy relies on
			// SAVING to leave the write alone.
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in this.playlistFile so a cancel in onStartCommand can mark the write CANCELLED.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (this.playlistFile != null)
			{
				try
				{
					this.playlistFile.state = Playlist.PlaylistFile.State.WRITING;
					DataOutputStream outstream = null;
					
					try
					{
						// MODE_PRIVATE creates the file in app-private storage or replaces an
						// existing one.
						outstream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						this.playlistFile.write(outstream);
						this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
					}
					catch (IOException e)
					{
						this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown so the outer catch sets the error flag after the stream is
						// closed.
						throw e;
					}
					finally
					{
						if (outstream != null)
						{
							try
							{
								// The nested finally closes the stream even if flush throws; an
								// IOException from either also reaches the outer catch and reports
								// ERROR_SAVING.
								outstream.flush();
							}
							finally
							{
								outstream.close();
							}
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		// Each save ends in exactly one broadcast: ERROR with ERROR_SAVING, or SAVED with the
		// filename.
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast_intent.putExtra(EXTRA_FILE_NAME, filename);
			sendBroadcast(broadcast_intent);
		}
	}
}
