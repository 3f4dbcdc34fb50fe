package com.lorrerel.med_ghayti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager - an IntentService handling requests for loading/saving/expanding a {@link Playlist}.
 */
public class Audio620555_PlaylistManager extends IntentService {

    /**
     * Action to load a playlist from the cache.
     * extra parameters: {@link #EXTRA_FILENAME},{@link #EXTRA_MAX_AGE_MILLISECS}
     * broadcasts {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED} or error ({@link #BROADCAST_ERROR})
     */
    public static final String ACTION_LOAD = "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.LOAD";
    
    /**
     * Action to expand the current playlist into a list of tracks.
     * extra parameters: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
     * 		{@link #EXTRA_TRACK_TYPES_RES_ID}, {@link #EXTRA_FILENAME}, {@link #EXTRA_SAVE_AFTER_EXPANDING}
     * 
     * broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED} or error ({@link #BROADCAST_ERROR})  
     */
    public static final String ACTION_EXPAND = "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.EXPAND";

    /**
     * Action to persist the current playlist to cache.
     * extra parameters: {@link #EXTRA_FILENAME}
     * broadcasts {@link #BROADCAST_PLAYLIST_SAVED} or error ({@link #BROADCAST_ERROR})  
     */
    public static final String ACTION_SAVE = "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.SAVE";
    
    /**
     * Cancel an ongoing ACTION_LOAD or ACTION_EXPAND.
     */	
    public static final String ACTION_CANCEL = "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.CANCEL";

    /**
     * The parameter where the id_res of the resource (XML) file, holding the list of audio filenames, is placed. 
     */
    public static final String EXTRA_FILES_RES_ID     = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The parameter where the id_res of the resource (XML) holding the titles of each file, is placed.
     */
    public static final String EXTRA_TITLES_RES_ID    = "com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The parameter where the id_res of the resource (XML) holding the descriptions of each file, is placed.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * The parameter where the id_res of the resource (XML) holding the audio type of each file, is placed.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The parameter where the filename of a playlist file in the cache is placed.
     */
    public static final String EXTRA_FILENAME         = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";
    
    /**
     * The parameter where the maximum age of a cached playlist is placed (in ACTION_LOAD operations).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS= "com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are set on outgoing broadcasts, not read from requests.
     */
    public static final String EXTRA_STATUS           = "com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID      = "com.lorrerel.med_ghayti.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.lorrerel.med_ghayti.Audio620555.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Holds the playlist obtained by the last ACTION_EXPAND / ACTION_LOAD procedure.
     */
    private static Playlist playlist;
    /**
     * Used only when EXTRA_MAX_AGE_MILLISECS is absent: 86,400,000 ms is 24 h. createLoadIntent
     * always passes 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Indicates that the manager has successfully loaded a Playlist.
     * receivers can obtain the playlist via {@link #getPlaylist()}
     * allows the BroadcastReceiver to query the Playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = Audio620555_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
    
    /**
     * Indicates that the expansion process of a playlist is finished.
     * receivers can obtain the expanded playlist via {@link #getPlaylist()}
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audio620555_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio620555_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = Audio620555_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Audio620555_PlaylistManager.getPackagePrefix()+"broadcast.ERROR";
    	
    public Audio620555_PlaylistManager() {
        super("Audio620555_PlaylistManager");
    }
    
    public static String getPackagePrefix() {
    	return "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.";
    }
    
    /**
     * Status is kept in SharedPreferences so it can be queried without a reference to the running
     * service. Returns UNKNOWN when nothing has been written yet. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
    	PlaylistStatus status;
    	status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if(sharedPrefs!=null){
        	if(sharedPrefs.contains(STATUS_KEY)){
	        	String strStatus = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	        	status = PlaylistStatus.valueOf(strStatus);
	        }
        }
        return status;
        
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper){    	
    	return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
    	PlaylistStatus status = readStatus(contextWrapper); 
    	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
    	PlaylistStatus status = readStatus(contextWrapper); 
    	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Creates and returns an intent to load a playlist from cache.
     * @param context
     * @param playlistFileName filename of a persisted playlist
     * @return An intent to start {@link Audio620555_PlaylistManager}
     */
    static Intent createLoadIntent(Context context, String playlistFileName){
    	// A max age of 0 makes the load accept a cached playlist of any age.
    	Intent intent = new Intent(Audio620555_PlaylistManager.ACTION_LOAD, null, context, Audio620555_PlaylistManager.class);        
    	intent.putExtra(Audio620555_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    	intent.putExtra(Audio620555_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// loader also holds the store created by savePlaylist, so the status decides whether the
		// running store is a load that may be cancelled or a save that must finish.
		if(status!=PlaylistStatus.SAVING){ // we don't cancel save ops
			if(loader!=null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;			
		}
		
		if(expander!=null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            if(playlistFileName==null || "".equals(playlistFileName)){
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(playlistFileName, null);
            	return;
            }
            Playlist pl = loadPlaylist(playlistFileName, maxAgeMilis);
            // Cancellation is checked before the null result, so a cancelled load never reports
            // NOT_LOADED. cancelled is never reset, so once ACTION_CANCEL is seen, every later
            // LOAD or EXPAND in this instance reports as cancelled.
            if(cancelled || (loader!=null && loader.isCancelled()) 
        			|| (expander!=null && expander.isCancelled())){
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(playlistFileName, null);
            	return;
            }
            
            if(pl== null){
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so
            	// receivers can tell why nothing was loaded.
            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            	broadcastManager.sendBroadcast(broadcastIntent);            	
            }else{
            	if(pl!=null){
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The shared playlist is replaced only on success, and before the broadcast,
            		// so a receiver calling getPlaylist() sees the new one.
            		playlist = pl;
            		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName); 
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            }
            return;
        }else if(ACTION_EXPAND.equals(action)){
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist pl = playlist;
        	if(pl==null){
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final Playlist source = pl;
        	String playlistID = pl.id;
        	// All four ids must be supplied. The default 0 is not a resource id, and
        	// getStringArray throws Resources.NotFoundException for it.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpand = false;
        	// A missing filename is null, not "", so the flag is still read. savePlaylist then
        	// reports ERROR_SAVING for the null name.
        	if(!"".equals(expandedPlaylistFileName)){
        		saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	if(cancelled){
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistID);
            	return;
            }else if(pl!=null){
        		Resources res = this.getResources();
    			if(res!=null){
    				expander = new Playlist.PlaylistBuilder(pl.id, pl.title); 
    				if(expander!=null){
			        	String[] files=res.getStringArray(filesResId), titles=res.getStringArray(titlesResId), descriptions=res.getStringArray(descrsResId), trackTypes=res.getStringArray(trackTypesResId);
			        	Playlist.PlaylistBuilder builder = expander;
			        	builder.booksIds = pl.booksIds;
			        	builder.levelsIds = pl.levelsIds;
			        	builder.categoriesIds = pl.categoriesIds;
			        	builder.tags = pl.tags;
			        	builder.ownerClassName = pl.ownerClassName;
			        	pl = builder
				        		.addTracks(files, titles, descriptions, trackTypes)
				        		.build();				
    				}else{
    					pl=null;
    				}
    			}else{
    				pl=null;
    			}
        	}
        	
        	// expander can be cancelled from onDestroy or onStartCommand while the build runs on
        	// this thread, so the result is discarded if that happened.
        	if(expander!=null && expander.isCancelled()){
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistID);
            	return;        		
        	}
        	
        	if(pl!= null){
        		setStatus(PlaylistStatus.EXPANDED);
        		// Receives the expanded playlist built above.
        		AudioService.onPlaylistExpanded(pl);

        		if(pl!=null){
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Replaced before the broadcast so receivers can read the expanded playlist
            		// through getPlaylist().
            		playlist = pl;
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id); 
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            	if(saveAfterExpand){
            		savePlaylist(pl, expandedPlaylistFileName);
            	}
        	}else{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistID);
        	}
        	return;
        }else if(ACTION_SAVE.equals(action)){
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever the last LOAD or EXPAND left. With none, savePlaylist reports
        	// ERROR_SAVING.
        	Playlist pl = playlist;
        	String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(pl, playlistFileName);
        	return;
        }      
	}
	
	/**
	 * Keeps the volatile field and the stored copy in step. broadcastError reads the field, so
	 * this must be called before any broadcast.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if(sharedPrefs!=null){
	        SharedPreferences.Editor ed = sharedPrefs.edit();
	        if(ed!=null){
	        	ed.putString(key, status.name());
		        // commit() writes synchronously, so the stored status is on disk before the
		        // following broadcast goes out.
		        ed.commit();
	        }
        }        
    }	
    
	/**
	 * EXTRA_STATUS is the current status, so callers set the specific error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename!=null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Each call installs a new store in loader, so a cancel always reaches the load in progress.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistStore();
		// The loop body runs at most once, because every path reaches a break.
		while(loader!=null){
        	try {
	    		long startMilis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
	    		// A cancelled or failed load returns null. A cancel leaves the status at LOADING,
	    		// and a failure sets ERROR_LOADING.
	    		boolean isLimited = loader.isCancelled() || loader.hasFailed();
				if(isLimited){
					if(loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					break;
				}
				final long playlistAgeMilis = startMilis - loader.timestamp;	
				// A max age of 0 or less accepts any cached file. Otherwise the age must be
				// between 0 and the max. For example, a max of 86,400,000 and a file saved
				// 90,000,000 ms before the load started gives STALE, leaves pl null and ends in
				// BROADCAST_PLAYLIST_NOT_LOADED. A timestamp later than startMilis gives a
				// negative age, which also counts as STALE.
				if(maxAgeMilis <= 0L || (playlistAgeMilis >= 0L && playlistAgeMilis <= maxAgeMilis)){
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}else{					
					setStatus(PlaylistStatus.STALE);
				}
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
			break;
        }
    	
    	return pl;
	}
	
    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String playlistFileName) {
        if(pl==null || playlistFileName==null || "".equals(playlistFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
        }
        setStatus(PlaylistStatus.SAVING);
    	
    	// Replaces loader, so a later onDestroy sees this save store while the status is SAVING.
    	loader = new Playlist.PlaylistStore(pl);
        if(loader==null){
        	return;
        }
        try {
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
    }
    
    private void broadcastSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return The Playlist loaded by this {@link Audio620555_PlaylistManager} upon a successful completion of {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} operations.
	 * The BROADCAST_PLAYLIST_LOADED or the BROADCAST_PLAYLIST_EXPANDED can be used to probe this manager that the playlist condition has changed.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio620555_PlaylistManager.playlist = playlist;
	}


	/**
	 * Runs on the main thread while onHandleIntent runs on the worker thread. The cancel flags
	 * must be set here, because a queued CANCEL would reach onHandleIntent only after the running
	 * job, and no branch there handles it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction())){
			this.cancelled = true;
			if(loader!=null)
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			
			if(expander!=null)
				expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
