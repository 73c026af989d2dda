/*
 * Shows an audio playlist and drives its playback through a bound AudioService, while a bound
 * AudioCacheService records per-track download and playback states. The playlist is built from
 * resource arrays, or, when expandable, loaded or expanded by Audio538447_PlaylistManager, with
 * results returned through local broadcasts. onStart binds both services and registers the
 * broadcast receivers, and onStop saves the expandable playlist, cancels cache syncing, unbinds
 * and unregisters, so the two must stay paired. Service state and broadcasts feed
 * updatePlaybackUi, the seek bar, the play/pause buttons and a blinking time label, and
 * CacheSyncTask reconciles cache states off the main thread. Context-menu entries lead to sharing,
 * downloads, a track-info dialog fed by background metadata loaders, and a two-step permission
 * chain before a track becomes a ringtone, notification or alarm sound.
 */
package com.drarevan.myapp;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * Screen activity that is also the click listener for the transport buttons and the track and
 * context-menu listener passed to PlaylistAdapter, so adapter callbacks arrive at onTrackSelected
 * and populateContextMenu here.
 */
public class Audio538447 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackListener, PlaylistAdapter.ContextListener {
    private static boolean enabled=true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class in the activity_000_classes array; stays -1 until onCreate finds a
     * match and is passed to ActivityNames.getTitle for the default share text.
     */
    int activityClassIndex=-1;
    /**
     * Remember a pending ringtone request across dialogs, the permission prompt and the
     * write-settings screen: mode 1 is ringtone, 2 notification sound, 3 alarm sound, and the
     * track is a playlist position. Both return to -1 whenever the chain ends, is declined or is
     * cancelled.
     */
    private int permissionRequestMode=-1, permissionRequestTrack=-1;
    /**
     * Set by onCreateOptionsMenu only when refreshNeeded is true; showRefreshAction puts a
     * progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending records a showRefreshAction call made before the menu item existed, so
     * onCreateOptionsMenu can show the progress view later; refreshNeeded decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshPending, refreshNeeded;
    /**
     * True while the track info dialog should be on screen; it is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private PlaybackMode playbackMode=PlaybackMode.STREAM;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both describe the same list, and the playlist manager receiver replaces it with a
     * loaded or expanded list.
     */
    private Playlist playlist;
    private StatusReporter cacheRefreshHandler;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Toast toast=null;
    /**
     * Fixed starting values for the control colors; applyColorTheme replaces toolbarColor when the
     * theme attribute resolves or a swatch color is given, and always recomputes the accent from
     * it.
     */
    private int toolbarColor=-536870913, toolbarAccentColor=-536870913;
    /**
     * serviceBinding is raised when bindService is requested and keeps onStart from binding twice
     * before the connection callback has set serviceBound.
     */
    private boolean serviceBound=false, serviceBinding=false;
    private AudioService audioService;
    /**
     * URL compared by isNewUrl to skip a new metadata fetch for a live stream; volatile because it
     * is read where loader callbacks run, and saved under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * autoPlayFirst asks for track 0 to start once both the service and the playlist are ready and
     * is cleared after use; playlistExpandable means the list comes from the playlist manager's
     * JSON file rather than straight from resource arrays.
     */
    private boolean autoPlayFirst, playlistExpandable;
    /**
     * Raised in onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * and lowered again in onPause.
     */
    private boolean configChanging;
    private View trackInfoView;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private String statusText;
    private boolean ringtoneEnabled=true, notificationEnabled=true, alarmEnabled=true, shareEnabled=true, shareOptionVisible=true;
    /**
     * Text shown by the track info dialog; loadTrackInfo fills these and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle, trackInfoShoutcast, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info the progress dialog is fetching; non-null while a fetch is queued or
     * running, and saved so a recreated activity still reports that track info was requested.
     */
    AudioItem pendingAudioItem;
    /**
     * Metadata loader started by onPrepareDialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    BackgroundTask currentTask;
    private boolean blinkVisible=false;
    private int toolbarSwatchColor;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * loadTrackInfo relies on this to touch views from loader callbacks.
     */
    private final Handler handler=new Handler();
    /**
     * autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra, and -1 means no track was
     * requested.
     */
    private int displayRotation=-1, autoPlayTrackIndex=-1;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Binding to AudioService: on connect it stores the service, refreshes the playback views,
     * then either adopts the service's playlist or hands this one over, and finally starts any
     * requested auto-play track.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below cover the case where
            // that reference yields null.
            audioService=(AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound=true;

            updatePlaybackUi();

            // A paused track from this playlist makes the time label blink, the same signal the
            // service receiver gives on a Paused broadcast.
            if (audioService!=null && isPlayingThisPlaylist() && audioService.getState()==AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if (servicePlaylist!=null && servicePlaylist.size()!=0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // that instance so the current index and shuffle order match what is actually
                    // playing. When the service holds a different non-empty playlist, nothing is
                    // changed here.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist=servicePlaylist;
                        audioService.retryCount=0;
                        audioService.setStopRequested(false);

                        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount=0;
                    audioService.setStopRequested(false);
                }

                // An explicit track from the launching intent wins over autoPlayFirst; both flags
                // are cleared so the start happens once per connection.
                if (autoPlayTrackIndex>=0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex=-1;
                    autoPlayFirst=false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst=false;
                }
            }

            // Icons follow the stored preferences, which may differ from what the service's
            // playlist carried.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy drops
            // it.
            serviceBound=false;
        }
    };

    /**
     * Binding to AudioCacheService: on connect it makes "audio_cache.dat" the open cache file,
     * queues a merge of this activity's own cache file into it, and starts a cache sync.
     */
    private ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService=(AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheServiceBound=true;

            // Open the shared audio cache, saving any other cache that is currently open
            AudioCacheService cacheService=audioCacheService;
            String cacheFilename="audio_cache.dat";
            if (cacheFilename.length()>0) {
                // If no map is loaded the shared file is simply switched to. If another file with
                // an empty or null name is open, the switch passes true; if another named file is
                // open, that file is saved and unloaded first so its entries are not lost.
                if (cacheService.currentMap!=null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename==null || cacheService.currentFilename.length()<=0) {
                            cacheService.switchToFile(cacheFilename, true);
                        }
                        else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.unloadCache(cacheService.currentFilename);
                            cacheService.switchToFile(cacheFilename, false);
                        }
                    }
                }
                else {
                    cacheService.switchToFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared cache
            AudioCacheService mergeService=audioCacheService;
            String activityCacheFilename="Audio538447_cache.dat";
            // The merge request is skipped when the service has marked the activity's file as not
            // found or when that file is already the current one; otherwise AudioCacheLoader is
            // started with MERGE_AND_DELETE.
            if (activityCacheFilename.length()>0 && !AudioCacheService.isMarkedNotFound(mergeService, activityCacheFilename)
                    && !activityCacheFilename.equals(mergeService.currentFilename)) {
                Intent intent=new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.drarevan.myapp.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.drarevan.myapp.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // Runs after the cache file is chosen, so the sync task reconciles states against the
            // shared cache.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound=false;
            cacheRefreshHandler=null;
        }
    };

    /**
     * Calls blink each time the timer fires; startBlinking and stopBlinking post and remove this
     * runnable through the timer's own handler.
     */
    private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            blink();
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and current-time label and reposts itself only if playback continues. It stops for good
     * once the service or seekBar is null, and onStop nulls seekBar.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public final void run() {
            if (audioService==null) {
                return;
            }
            if (seekBar==null) {
                return;
            }
            int position=audioService.getPosition();
            // A position of -1 is shown as "0:00" instead of being formatted.
            if (position!=-1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability of the "material" parent for this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same class-name array that onCreate scans to find activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538447_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate also calls setContentView(), which installs audio_main before
        // the views below are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538447_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated view keep the id
        // from its own layout, and the stub is hidden if inflation gave nothing.
        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view=stub.inflate();
            if (view==null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached where later code reuses them; every listener is this activity, and
        // onClick dispatches on view id.
        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton=(ImageButton)findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton!=null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton=(ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton!=null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Scans the class array for this activity's full name: with package "com.drarevan.myapp"
        // and an entry "Audio538447", the string "com.drarevan.myapp.Audio538447" matches and its
        // index is kept. No match leaves -1.
        if (activityClassIndex==-1) {
            String activityClassNames[]=getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName=this.getClass().getName();
            String packageName=getPackageName()+".";
            for (int n=0, end=activityClassNames.length; n<end; ++n) {
                if (thisClassName.equals(packageName+activityClassNames[n])) {
                    activityClassIndex=n;
                    break;
                }
            }
        }

        boolean trackInfoRequested;
        // Restores what onSaveInstanceState wrote, using the same keys; trackInfoRequested becomes
        // true if the info dialog was showing or a fetch was pending.
        if (savedInstanceState!=null) {
            showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested=showingTrackInfo;
            lastFailedUrl=savedInstanceState.getString("LastBad7Html");
            pendingAudioItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem!=null) {
                trackInfoRequested=true;
            }
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText=savedInstanceState.getString("StatusText");
            // Puts the last status line back in the title view at once so it does not flash empty
            // until the service reports.
            if (statusText!=null) {
                setTitleText(statusText);
            }

            refreshPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested=false;
        }

        Intent intent=getIntent();
        if (intent!=null) {
            // Track to start automatically once the service is connected and the playlist is
            // ready; -1 when the extra is missing.
            autoPlayTrackIndex=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst=false;
        // When the playlist manager is idle the list is either loaded from its file (expandable)
        // or built here from resources. When the manager is busy, its result will arrive through
        // PlaylistManagerReceiver, so only the flags are set and the progress view is shown while
        // it expands.
        if (!Audio538447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable=Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded=true;
                // The maximum age passed is 86400000 ms (24 hours) normally, and 0 when the track
                // info dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                Playlist.Builder builder=new Playlist.Builder(this);
                // Same id that expandPlaylist gives its template, so lists built either way carry
                // one identity.
                builder.id="Audio538447/playlist_979781_647135_538447";
                builder.type=Playlist.Builder.Type.RESOURCES;

                Resources resources=getResources();
                // The four resource arrays are parallel: entry n of each describes track n.
                builder.setTracks(resources.getStringArray(R.array.Audio538447_track_files),
                        resources.getStringArray(R.array.Audio538447_track_titles),
                        resources.getStringArray(R.array.Audio538447_track_descriptions),
                        resources.getStringArray(R.array.Audio538447_track_types));

                builder.folderMode=Playlist.FolderMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences rather than from a previous
                // playlist.
                builder.playlistMode=getShuffleMode();
                builder.repeatMode=getRepeatMode();
                builder.className=this.getClass().getName();

                playlist=builder.build();
                // Creates the adapter on first use and may start the auto-play track if the
                // service is already connected.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState==null) {
                // Only on a fresh start; after recreation the saved playlistExpandable and
                // refreshNeeded values are kept.
                refreshNeeded=playlistExpandable=Playlist.isExpandable(this);
            }
            if (Audio538447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the hardware volume keys to control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            displayRotation=display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme's title color is used.
        applyColorTheme(-1);
    }

    /**
     * Colors the transport controls: swatchColor -1 takes the title color from the toolbar theme
     * when that attribute resolves; any other value is used as given. The accent is derived from
     * the theme with toolbarColor passed along, and shuffle and repeat indicators get the accent
     * while buttons and texts get toolbarColor.
     */
    private void applyColorTheme(int swatchColor) {
        // Retrieve the toolbar title and accent colors
        if (swatchColor==-1) {
            int toolbarThemeResId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId!=0) {
                toolbarColor=ThemeUtils.getTitleColor(ThemeUtils.wrap(this, toolbarThemeResId));
            }
        }
        else {
            toolbarColor=swatchColor;
        }

        toolbarAccentColor=toolbarColor;
        int toolbarThemeResId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId!=0) {
            toolbarAccentColor=ThemeUtils.getAccentColor(ThemeUtils.wrap(this, toolbarThemeResId), toolbarColor);
        }

        ImageView imageView=(ImageView)findViewById(R.id.play);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView=(ImageView)findViewById(R.id.pause);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView=(TextView)findViewById(R.id.track_title);
        if (textView!=null) {
            textView.setTextColor(toolbarColor);
        }

        textView=(TextView)findViewById(R.id.time_current);
        if (textView!=null) {
            textView.setTextColor(toolbarColor);
        }

        imageView=(ImageView)findViewById(R.id.prev);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView=(ImageView)findViewById(R.id.next);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView=(ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView!=null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView=(TextView)findViewById(R.id.time_total);
        if (textView!=null) {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A -1 swatch leaves the controls background as it was, but the controls are still
        // recolored with the title color.
        if (swatchColor!=-1) {
            toolbarSwatchColor=swatchColor;

            LinearLayout musicControlsLayout=(LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout!=null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(swatchTitleColor);
    }

    private static String getEventPrefix() {
        // Always yields "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Playback mode preference is reread on every start so changes made elsewhere apply when
        // the screen returns.
        playbackMode=PodcastPreferences.getPlaybackMode(this);

        // Both bindings use BIND_AUTO_CREATE so the services are created if not running; the flags
        // stop a second bind while one is pending or held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding=true;
            Intent intent=new Intent("com.drarevan.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drarevan.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.drarevan.myapp.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none exists; onStop unregisters and nulls every one
        // of them, so start and stop stay balanced.
        if (audioServiceReceiver==null) {
            IntentFilter filter=new IntentFilter("com.drarevan.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.drarevan.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drarevan.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.drarevan.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.drarevan.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver=new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver==null) {
            IntentFilter filter=new IntentFilter("com.drarevan.myapp.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver=new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver==null) {
            IntentFilter filter=new IntentFilter("com.drarevan.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drarevan.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver=new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver==null) {
            IntentFilter filter=new IntentFilter("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sets the playback views from whatever service state is known; before the service
        // connects this shows the idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist: an EXPANDED status starts a fresh expansion, SAVED
        // reloads the file with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status=Audio538447_PlaylistManager.getStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status==PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, player state and current track before the activity can be stopped
        // or killed.
        savePlaybackState();

        configChanging=false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved here unless the manager is already saving or expanding, in which
        // case its own save is left to finish.
        if (playlistExpandable && !Audio538447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        // Unbinding and unregistering here mirror onStart; the flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound=false;
            serviceBinding=false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound=false;
        }

        if (audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }

        if (audioCacheServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver=null;
        }

        if (setRingtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }

        if (playlistManagerReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }

        // Dropping these forces setTitleText and updatePlaybackUi to look the views up again, and
        // a null seekBar stops progressUpdater from rescheduling.
        titleView=null;
        seekBar=null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A metadata loader still running would otherwise deliver into a destroyed activity.
        if (currentTask!=null) {
            currentTask.cancel(true);
            currentTask=null;
        }
        pendingAudioItem=null;

        audioService=null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the pending track so the recreated activity knows a metadata fetch had been asked
        // for.
        if (pendingAudioItem!=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // offset is not rewritten under its key.
        if (showingTrackInfo) {
            if (trackInfoView!=null) {
                View trackInfoSummaryView=trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoSummaryView!=null) {
                    trackInfoScrollY=trackInfoSummaryView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a template with
     * this activity's id, modes and class name is handed over statically, then EXPAND is started
     * with the array resource ids, the file name and a request to save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the progress view shows until then.
     */
    private void expandPlaylist() {
        Intent saveIntent=new Intent("com.drarevan.myapp.Audio538447.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538447_PlaylistManager.class);

        Playlist.Builder builder=new Playlist.Builder(this);
        builder.id="Audio538447/playlist_979781_647135_538447";
        builder.folderMode=Playlist.FolderMode.AUTOMATIC;
        builder.playlistMode=getShuffleMode();
        builder.repeatMode=getRepeatMode();
        builder.className=this.getClass().getName();
        Audio538447_PlaylistManager.setPlaylist(builder.build());

        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538447_track_files);
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538447_track_titles);
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538447_track_descriptions);
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538447_track_types);
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", "Audio538447_playlist.json");
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(saveIntent);
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved list position, and starts any
     * requested auto-play track if the service is connected. Nothing happens without a
     * RecyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView==null) {
            return;
        }

        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio538447.this, this, playlist));
        }
        else {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs=getPreferences(MODE_PRIVATE);
        if (sharedPrefs!=null) {
            int listIndex=sharedPrefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track already running from this list is not restarted. The intent's index is cleared
        // either way; autoPlayFirst is cleared after it is considered.
        if (playlist!=null && audioService!=null) {
            boolean samePlaylist;

            if (autoPlayTrackIndex>=0) {
                samePlaylist=(playlist.isSame(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex=-1;
            }
            else if (autoPlayFirst) {
                samePlaylist=(playlist.isSame(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst=false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position means the adapter has no valid row, so nothing plays.
        if (position<0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current, then, if the adapter's playlist has that item and the service is
     * known, hands the playlist to the service and starts a PLAY request for that index. Without a
     * service only the index changes. If the service is not bound the play intent is also used to
     * bind, so the connection callback refreshes the views.
     */
    private void playTrack(int trackIndex) {
        if (playlist!=null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem=(adapter==null)? null : (adapter.playlist==null? null : adapter.playlist.getItem(trackIndex));

        if (audioItem!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount=0;
            audioService.setStopRequested(false);

            Intent playIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.drarevan.myapp.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service for the new track.
            titleView=null;

            if (!serviceBound) {
                serviceBinding=true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPreferences2() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; any code that opens the
        // same name shares these modes, unlike getPreferences, which is private to this activity
        // and holds list position and player state.
        return getSharedPreferences("com.drarevan.myapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, this playlist, the indicator icon
     * and the stored preference; commit writes synchronously. A null or empty message means no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode=repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs=getPreferences2();
        if (sharedPrefs!=null) {
            SharedPreferences.Editor sharedPrefsEditor=sharedPrefs.edit();
            if (sharedPrefsEditor!=null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (toastMessage!=null && toastMessage.length()>0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, which may be a
     * separate object. Turning shuffle on reshuffles this playlist, then tries to give the service
     * the same order so the list and playback agree.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist=null;
        if (playlist!=null) {
            playlist.playlistMode=shuffleMode;
            if (shuffleMode==Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService!=null) {
            audioServicePlaylist=audioService.getPlaylist();
        }
        if (audioServicePlaylist!=null) {
            audioServicePlaylist.playlistMode=shuffleMode;
            if (shuffleMode==Playlist.PlaylistMode.SHUFFLE) {
                /* Reuse this playlist's shuffle order where it fits the service's playlist, otherwise generate a new one. */
                boolean generateShuffleOrder=true;
                if (playlist!=null) {
                    if (playlist!=null && playlist.shuffleOrder!=null) {
                        // The order is copied only when it fits: a local order of 10 entries is
                        // copied to a service list of 10 items or to an empty one, while a service
                        // list of 12 items gets its own new shuffle.
                        if (audioServicePlaylist.items==null || audioServicePlaylist.items.size()==0 || playlist.shuffleOrder.size()==audioServicePlaylist.items.size()) {
                            audioServicePlaylist.shuffleOrder=new ArrayList<>(playlist.shuffleOrder);
                            generateShuffleOrder=false;
                        }
                    }
                }
                if (generateShuffleOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs=getPreferences2();
        if (sharedPrefs!=null) {
            SharedPreferences.Editor sharedPrefsEditor=sharedPrefs.edit();
            if (sharedPrefsEditor!=null) {
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }

        if (toastMessage!=null && toastMessage.length()>0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins; because valueOf returns a constant or throws, the fallbacks to the
     * playlist, the service and then OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode=null;
        SharedPreferences sharedPrefs=getPreferences2();

        if (sharedPrefs!=null) {
            String repeatModeName=sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode=Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode==null) {
            if (playlist!=null) {
                repeatMode=playlist.repeatMode;
            }
            else if (audioService!=null) {
                repeatMode=audioService.getRepeatMode();
            }
            else {
                repeatMode=Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing has
     * been stored.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode=null;
        SharedPreferences sharedPrefs=getPreferences2();

        if (sharedPrefs!=null) {
            String shuffleModeName=sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode=Playlist.PlaylistMode.valueOf(shuffleModeName);
        }

        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode=playlist.playlistMode;
            }
            else if (audioService!=null) {
                shuffleMode=audioService.getPlaylistMode();
            }
            else {
                shuffleMode=Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * private preferences; refreshAdapter later scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager!=null) {
            int index=layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so the top is
            // stored instead.
            if (index==-1) {
                index=0;
            }

            SharedPreferences sharedPrefs=getPreferences(MODE_PRIVATE);
            if (sharedPrefs!=null) {
                SharedPreferences.Editor sharedPrefsEditor=sharedPrefs.edit();
                if (sharedPrefsEditor!=null) {
                    sharedPrefsEditor.putInt("listIndex", index);
                    // Player state and current track are written only when a playlist exists; the
                    // list position is written regardless.
                    if (playlist!=null) {
                        sharedPrefsEditor.putString("playerState", playlist.playerState.name());
                        sharedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPrefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when
        // sharing is hidden.
        if (shareOptionVisible) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be refreshed; a progress request
        // that came before the menu was built is applied now.
        if (refreshNeeded) {
            refreshMenuItem=menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);
        if (shuffleItem!=null) {
            SubMenu subMenu=shuffleItem.getSubMenu();
            if (subMenu!=null) {
                MenuItem checkedItem=subMenu.findItem(getShuffleMode()==Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem!=null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
        if (repeatItem!=null) {
            SubMenu subMenu=repeatItem.getSubMenu();
            if (subMenu!=null) {
                Playlist.RepeatMode repeatMode=getRepeatMode();
                int checkedId=R.id.repeat_mode_off;
                // ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and any other
                // mode leaves the off entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId=R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem=subMenu.findItem(checkedId);
                if (checkedItem!=null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist through the manager; the
            // progress view stays until it answers.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes from the menu need a playlist; without one the item is passed on
                // to the superclass.
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            }
            case R.id.share: {
                String shareText="";
                // The share text prefers what the service is playing: its now-playing text (unless
                // it is the "no track" text) and, for a remote item, its URL. For example, a
                // now-playing text "Song A" on a remote item gives the listening_to text for "Song
                // A", a space, then the item's URL.
                if (audioService!=null && audioService.hasTrack()) {
                    String nowPlaying=audioService.getNowPlayingText();
                    if (nowPlaying!=null && nowPlaying.length()>0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText=getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.isRemote()) {
                        if (shareText.length()>0) {
                            shareText=shareText+" ";
                        }
                        shareText=shareText+currentItem.url;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    shareText=buildShareText(playlist.getCurrentItem());
                }
                // If there is no track to describe, use a default message
                shareText=(shareText.length()==0)? getString(R.string.listening_to, ActivityNames.getTitle(this, activityClassIndex)) : shareText;
                Intent shareIntent=new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled=true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled=false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled=false;
                break;
            }
            case R.id.stop: {
                if (audioService!=null) {
                    // Stop is sent to the service through its own stop action; without a service
                    // the item is still reported as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled=true;
                break;
            }
            default: {
                handled=false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes; onReceive tells them apart by
     * action but takes no further step in either branch.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarevan.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drarevan.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces this playlist,
     * a missing file triggers an expansion, and an expansion error hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false without a service, true when the
                // service holds no playlist, otherwise whether the service's playlist matches the
                // old one here.
                boolean samePlaylist=(audioService==null)? false : (audioService.getPlaylist()==null? true : audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.PlaylistMode shuffleMode=getShuffleMode();
                Playlist loadedPlaylist=Audio538447_PlaylistManager.getPlaylist();

                if (loadedPlaylist!=null) {
                    // The loaded list takes the stored modes, is synced into the service, shown,
                    // cache-synced and saved back through the manager.
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.playlistMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // When the service was playing this list or none, it is handed the new
                    // instance and its retry count reset.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount=0;
                    }

                    updatePlaybackUi();

                    // A paused track from this list restarts the time label blinking, as after a
                    // service connection.
                    if (audioService!=null && isPlayingThisPlaylist() && audioService.getState()==AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except nothing is saved here because
                // expandPlaylist asked the manager to save after expanding, and the progress view
                // is hidden at the end.
                boolean samePlaylist=(audioService==null)? false : (audioService.getPlaylist()==null? true : audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode=getRepeatMode();
                Playlist.PlaylistMode shuffleMode=getShuffleMode();
                Playlist loadedPlaylist=Audio538447_PlaylistManager.getPlaylist();

                if (loadedPlaylist!=null) {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.playlistMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount=0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drarevan.myapp.Audio538447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString=intent.getStringExtra("com.drarevan.myapp.PlaylistManager.extra.STATUS");
                if (statusString!=null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only an expansion
                    // error needs the progress view removed.
                    PlaylistStatus status=PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the UI, but only while the service plays this activity's
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.drarevan.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString=intent.getStringExtra("com.drarevan.myapp.extra.STATE");
                intent.getIntExtra("com.drarevan.myapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a State constant name.
                AudioService.State state=AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // display to the start.
                    case Preparing: {
                        if (audioService!=null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing refreshes everything, which also restarts the once-a-second
                        // progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and blinks the time label until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar==null) {
                            seekBar=(SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A leftover track title is cleared, but an existing "no track" text is
                        // left alone.
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drarevan.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    // The service sends the position in the SEEK_POSITION extra; it updates the
                    // bar and the current-time text.
                    int position = intent.getIntExtra("com.drarevan.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.drarevan.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.drarevan.myapp.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" text; while the service is stopped, any
                // other text is blanked unless the current status is already "no track".
                if (message==null || message.length()==0) {
                    message=getString(R.string.no_track);
                }
                else if (audioService!=null && audioService.getState()==AudioService.State.Stopped
                        && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                    message="";
                }
                setTitleText(message);
            }
            else if ("com.drarevan.myapp.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drarevan.myapp.broadcast.ERROR".equals(action)) {
                // Get message
                String message = intent.getStringExtra("com.drarevan.myapp.extra.ERROR_MESSAGE");
                // A service error message replaces the title until the next status change.
                if (message!=null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished cache load triggers a resync so rows reflect the loaded states.
            startCacheSync();
        }
    }

    /**
     * Replaces any running sync with a fresh task, since an AsyncTask instance can run only once;
     * cancel(true) may interrupt the old one.
     */
    private void startCacheSync() {
        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask=new CacheSyncTask();
        cacheSyncTask.activity=this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings each track's cache entry in line with files on disk and with the
     * service's playback state. activity must be set before execute, and the Boolean result says
     * whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio538447 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only for a completed, uncancelled pass that changed something
            // and while the list still exists.
            boolean stateChanged=(Boolean)result;

            if (!isCancelled() && stateChanged && activity.recyclerView!=null) {
                RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reads the activity's playlist and services from the worker thread; without a playlist or
         * cache service there is nothing to reconcile and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged=false;

            if (activity.playlist==null || activity.audioCacheService==null) {
                return stateChanged;
            }

            // Mounted read-only storage still counts, because only the existence of cached files
            // is checked.
            String extStorageState=Environment.getExternalStorageState();
            boolean externalStorageAvailable=
                    Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
            boolean networkAllowed=ConnectivityChecker.isAvailable();

            // Without a playback service only download flags are checked: a downloaded entry whose
            // file is gone is unmarked, and an entry in DOWNLOADED state is marked if its file
            // exists or reset to NONE if not. Untracked URLs are skipped.
            if (activity.audioService==null) {
                for (int itemIndex=0, itemCount=activity.playlist.size(); itemIndex<itemCount && !isCancelled(); ++itemIndex) {
                    AudioItem audioItem=activity.playlist.getItem(itemIndex);
                    if (audioItem==null) {
                        continue;
                    }

                    String audioUrl=audioItem.url;

                    if (!activity.audioCacheService.isTracked(audioUrl)) {
                        continue;
                    }

                    CacheItem cacheItem=activity.audioCacheService.getCacheItem(audioUrl);
                    if (cacheItem.downloaded) {
                        if (!(externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                            activity.audioCacheService.setMarked(audioUrl, false);
                            stateChanged=true;
                        }
                    }
                    else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                        if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                            activity.audioCacheService.setMarked(audioUrl, true);
                        }
                        else {
                            activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                        }
                        stateChanged=true;
                    }
                }
            }
            else {
                boolean samePlaylist, sameTrack;
                // When another playlist is playing, AudioItem.none() stands in for the current
                // track so no item here matches it.
                samePlaylist=activity.playlist.isSame(activity.audioService.getPlaylist());
                AudioItem currentTrack;
                if (samePlaylist) {
                    currentTrack=activity.audioService.getCurrentItem();
                }
                else {
                    currentTrack=AudioItem.none();
                }
                for (int itemIndex=0, itemCount=activity.playlist.size(); itemIndex<itemCount && !isCancelled(); ++itemIndex) {
                    AudioItem audioItem=activity.playlist.getItem(itemIndex);
                    if (audioItem==null) {
                        continue;
                    }

                    String audioUrl=audioItem.url;
                    sameTrack=false;
                    // Tracks are matched by normalized URL ignoring case, so two spellings of one
                    // address still match.
                    if (currentTrack!=null && audioItem.url!=null && currentTrack.url!=null) {
                        sameTrack=AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentTrack.url));
                    }

                    if (activity.audioCacheService.isTracked(audioUrl)) {
                        CacheItem cacheItem=activity.audioCacheService.getCacheItem(audioUrl);
                        if (cacheItem.downloaded) {
                            if (!(externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                activity.audioCacheService.setMarked(audioUrl, false);
                                stateChanged=true;
                            }
                        }
                        else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                            if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                activity.audioCacheService.setMarked(audioUrl, true);
                            }
                            else {
                                activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                            }
                            stateChanged=true;
                        }
                        CacheItem.CacheState state=cacheItem.state;
                        // Queued entries get their download requested only when the network is
                        // available and the item is downloadable and not a live stream.
                        if (networkAllowed && state==CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(audioItem.url);
                            }
                        }
                        else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!samePlaylist || (!sameTrack))) {
                            activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                            stateChanged=true;
                        }
                    }

                    // The current track is set to STREAMING or PLAYING while playing and to PAUSED
                    // while paused; this runs on every pass, so a playing track always reports a
                    // change.
                    if (samePlaylist && sameTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                            }
                            stateChanged=true;
                        }
                        else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                stateChanged=true;
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a playlist here, and the service's playlist matching it.
        return audioService!=null && playlist!=null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Fills a row's context menu: the group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist==null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        AudioItem item=playlist.getItem(itemPosition);
        if (item!=null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog and is offered only when the row has an item.
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio, matching the check in
        // setRingtone.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 means the entry is not one of these row actions.
        int trackPosition=item.getItemId();
        if (trackPosition==-1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: { // Set ringtone
                // Ringtone, notification and alarm share one chain: with write-settings access the
                // storage permission step comes next, otherwise the write-settings screen is
                // requested first and onActivityResult resumes the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackPosition);
                    }
                    else {
                        requestSettingsPermission(1, trackPosition);
                    }
                }
                break;
            }
            case 2: { // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackPosition);
                    }
                    else {
                        requestSettingsPermission(2, trackPosition);
                    }
                }
                break;
            }
            case 3: { // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackPosition);
                    }
                    else {
                        requestSettingsPermission(3, trackPosition);
                    }
                }
                break;
            }
            case 4: { // Share
                if (shareEnabled) {
                    Intent shareIntent=null;
                    if (playlist!=null) {
                        AudioItem audioItem=playlist.getItem(trackPosition);
                        if (audioItem!=null) {
                            // Get the text to share
                            String shareText=buildShareText(audioItem);
                            // If there is no URL or title, use a default message
                            shareText=(shareText.length()==0)? getString(R.string.listening_to, ActivityNames.getTitle(Audio538447.this, activityClassIndex)) : shareText;
                            shareIntent=new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Audio538447.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio538447.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent!=null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: { // Track info
                if (playlist!=null) {
                    AudioItem audioItem=playlist.getItem(trackPosition);
                    if (audioItem!=null) {
                        pendingAudioItem=audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                        // fetch for pendingAudioItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // Download and play
                if (playlist==null) {
                    break;
                }
                AudioItem audioItem=playlist.getItem(trackPosition);
                // Live streams and items that cannot be downloaded have no file to fetch.
                if (audioItem==null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Fresh request codes keep the play and load PendingIntents distinct, so one does
                // not replace the other.
                int playIntentId=IdGenerator.next();
                Playlist currentPlaylist=playlist;
                String trackTitle=audioItem.title;

                // The deferred play request names the track, playlist id and manager prefix, and
                // carries a pending load intent for the saved playlist file, so the track can be
                // started after the download finishes.
                Intent playIntent=new Intent("com.drarevan.myapp.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.drarevan.myapp.extra.TRACK_INDEX", trackPosition);
                playIntent.putExtra("com.drarevan.myapp.extra.PLAYER_TYPE", 0);
                if (currentPlaylist!=null) {
                    playIntent.putExtra("com.drarevan.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.drarevan.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio538447_PlaylistManager.getActionPrefix());
                if (trackTitle!=null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.drarevan.myapp.extra.TITLE", trackTitle);
                }
                Intent loadIntent=Audio538447_PlaylistManager.createLoadIntent(this, "Audio538447_playlist.json");
                playIntent.putExtra("com.drarevan.myapp.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio538447.this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playIntentPI =
                        PendingIntent.getService(Audio538447.this, playIntentId, playIntent, 0);

                if (playIntentPI!=null) {
                    // The bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY and the play PendingIntent is sent to start it.
                    if (audioCacheService!=null) {
                        // Use the AudioCacheService API
                        audioCacheService.downloadFile(
                                audioItem.url,
                                false,
                                true,
                                playIntentPI
                        );
                    }
                    else {
                        Intent downloadIntent=new Intent("com.drarevan.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.drarevan.myapp.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.drarevan.myapp.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.drarevan.myapp.extra.AUTOPLAY_INTENT", playIntentPI);
                        startService(downloadIntent);
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 12: { // Download
                if (playlist==null) {
                    break;
                }
                AudioItem audioItem=playlist.getItem(trackPosition);
                if (audioItem==null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Plain download: direct call when bound, otherwise a DOWNLOAD intent with
                // AUTOPLAY false.
                if (audioCacheService!=null) {
                    // Use the AudioCacheService API
                    audioCacheService.requestDownload(audioItem.url);
                }
                else {
                    Intent downloadIntent=new Intent("com.drarevan.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.drarevan.myapp.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.drarevan.myapp.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13: { // Cancel download
                if (playlist==null || audioCacheService==null) {
                    break;
                }
                AudioItem audioItem=playlist.getItem(trackPosition);
                if (audioItem!=null) {
                    AudioCacheService cacheService=audioCacheService;
                    String audioUrl=audioItem.url;
                    if (cacheService.currentMap!=null && audioUrl!=null && audioUrl.length()>0) {
                        CacheItem.CacheState state=cacheService.currentMap.getState(audioUrl);
                        // Only queued or downloading entries can be cancelled; the request names
                        // the URL, a timestamp and the open cache file.
                        if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING) {
                            Intent cancelIntent=new Intent("com.drarevan.myapp.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.drarevan.myapp.extra.FROM_URI", audioUrl);
                            cancelIntent.putExtra("com.drarevan.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
                break;
            }
            case 14: { // Play
                playTrack(trackPosition);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // Play
                playTrack(trackPosition);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // Pause
                // Pause and stop apply only when this row is the current track of the list the
                // service is playing.
                if (audioService!=null && playlist!=null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackPosition)) {
                    audioService.retryCount=0;
                    audioService.setStopRequested(false);
                    Intent pauseIntent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: { // Stop
                if (audioService!=null && playlist!=null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackPosition)) {
                    audioService.retryCount=0;
                    audioService.setStopRequested(false);
                    Intent stopIntent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: { // Rewind to start
                if (audioService!=null && playlist!=null) {
                    boolean changed=false;
                    // For the current track playback seeks to 0 and the stored position is reset;
                    // for any other track only the stored position is reset.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackPosition)) {
                        audioService.retryCount=0;
                        audioService.setStopRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService!=null) {
                            audioCacheService.setPosition(playlist.getItemUri(trackPosition), 0);
                        }
                        changed=true;
                    }
                    else if (audioCacheService!=null) {
                        audioCacheService.setPosition(playlist.getItemUri(trackPosition), 0);
                        changed=true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete the cached file
                if (playlist==null) {
                    break;
                }
                AudioItem audioItem=playlist.getItem(trackPosition);
                if (audioItem==null) {
                    break;
                }
                if (audioCacheService!=null) {
                    // Use the AudioCacheService API
                    audioCacheService.deleteCachedFile(audioItem.url);
                }
                else {
                    Intent deleteIntent=new Intent("com.drarevan.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.drarevan.myapp.extra.FROM_URI", audioItem.url);
                    startService(deleteIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Second step of the ringtone chain. The mode doubles as the permission request code (1 to 3)
     * so onRequestPermissionsResult can tell which sound type was asked for; mode and track are
     * kept in fields for that callback. With permission already held, setRingtone runs at once.
     */
    private void requestStoragePermission(int mode, int trackIndex) {
        permissionRequestMode=mode;
        permissionRequestTrack=trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio538447.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestMode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestMode=-1;
                                permissionRequestTrack=-1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestMode=-1;
                        permissionRequestTrack=-1;
                    }
                };
                String message=getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        }
        else {
            // Permission has already been granted
            switch (mode) {
                case 1: { // Set ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // Set notification sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // Set alarm sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionRequestMode=-1;
            permissionRequestTrack=-1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; dismissing the
     * dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the storage step using the track stored earlier; an empty result array, as for an
     * interrupted request, sets nothing. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: { // Set ringtone
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Set notification sound
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Set alarm sound
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestMode=-1;
        permissionRequestTrack=-1;
    }

    /**
     * First step of the ringtone chain: the positive button opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestSettingsPermission(int mode, int trackIndex) {
        permissionRequestMode=mode;
        permissionRequestTrack=trackIndex;

        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.drarevan.myapp"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestMode=-1;
                        permissionRequestTrack=-1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestMode=-1;
                permissionRequestTrack=-1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime check only from API 23; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Receives metadata from a loader callback that may not be on the main thread: the task and
     * pending item are cleared at once, and dialog work is posted to the main-thread handler.
     */
    private void loadTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        Audio538447.this.currentTask=null;
        pendingAudioItem=null;

        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // With real metadata the title gets the stream title after a blank line, and a
                    // statistics text lists status, listeners, peak, maximum and bitrate on
                    // separate lines. Without it only the item title is shown and the statistics
                    // text is empty.
                    if (metadata!=null && metadata!=TrackMetadata.empty()) {
                        String line=System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length()>0) {
                            trackInfoTitle=audioItem.title+line+line+metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle=audioItem.title;
                        }

                        StringBuilder shoutcastInfoText=new StringBuilder();
                        // A non-zero status is reported as online.
                        shoutcastInfoText.append(getString((metadata.status!=0)? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastInfoText.append(line);
                        shoutcastInfoText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastInfoText.append(line);
                        shoutcastInfoText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastInfoText.append(line);
                        shoutcastInfoText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastInfoText.append(line);
                        shoutcastInfoText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast=shoutcastInfoText.toString();
                    }
                    else {
                        trackInfoTitle=audioItem.title;
                        trackInfoShoutcast="";
                    }
                    // Artist, album and year are cleared, so their dialog sections are hidden.
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=audioItem.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    // The progress dialog was removed above, so the info dialog replaces it.
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /* Returns true if the URL is not the one that last failed */
    private boolean isNewUrl(String url) {
        // A null URL is never treated as new.
        return (url!=null && !url.equals(lastFailedUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track Info Dialog
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog=new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // Getting Track Info dialog
                ProgressDialog progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts a running fetch; removing the
                        // dialog makes the next request build it again.
                        if (currentTask!=null) {
                            currentTask.cancel(true);
                            currentTask=null;
                            pendingAudioItem=null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog=super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id==2) { // Track Info Dialog
            // Nothing is filled when the dialog is no longer meant to show or its view was never
            // built.
            if (!showingTrackInfo || trackInfoView==null) {
                return;
            }

            TextView textView;
            TextView albumTextView, artistTextView, yearTextView, descriptionTextView;
            View heading, line;

            textView=(TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView!=null) {
                // An empty title falls back to the "no title" text.
                if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            heading=trackInfoView.findViewById(R.id.artist_heading);
            line=trackInfoView.findViewById(R.id.artist_line);
            artistTextView=(TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together when the string is
            // non-empty and hidden together otherwise; artist, album, year, statistics and
            // description follow the same pattern.
            if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                if (heading!=null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line!=null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistTextView!=null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading!=null) {
                    heading.setVisibility(View.GONE);
                }
                if (line!=null) {
                    line.setVisibility(View.GONE);
                }
                if (artistTextView!=null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            heading=trackInfoView.findViewById(R.id.album_heading);
            line=trackInfoView.findViewById(R.id.album_line);
            albumTextView=(TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                if (heading!=null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line!=null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumTextView!=null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading!=null) {
                    heading.setVisibility(View.GONE);
                }
                if (line!=null) {
                    line.setVisibility(View.GONE);
                }
                if (albumTextView!=null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            heading=trackInfoView.findViewById(R.id.year_heading);
            line=trackInfoView.findViewById(R.id.year_line);
            yearTextView=(TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear!=null && trackInfoYear.length()>0) {
                if (heading!=null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line!=null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearTextView!=null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading!=null) {
                    heading.setVisibility(View.GONE);
                }
                if (line!=null) {
                    line.setVisibility(View.GONE);
                }
                if (yearTextView!=null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            heading=trackInfoView.findViewById(R.id.shoutcast_heading);
            line=trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                if (heading!=null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line!=null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView!=null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading!=null) {
                    heading.setVisibility(View.GONE);
                }
                if (line!=null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastTextView!=null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            heading=trackInfoView.findViewById(R.id.description_heading);
            line=trackInfoView.findViewById(R.id.description_line);
            descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                if (heading!=null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line!=null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView!=null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView=(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView!=null) {
                        // The saved scroll offset is applied after layout, when the scroll view
                        // has its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading!=null) {
                    heading.setVisibility(View.GONE);
                }
                if (line!=null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionTextView!=null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id==3) { // Getting Track Info Dialog
            // Preparing the progress dialog starts the fetch for the pending item; with no item
            // the dialog is removed on the next loop pass rather than during its own preparation.
            final AudioItem audioItem=pendingAudioItem;
            if (audioItem==null) {
                if (handler!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            if (audioItem.type.isLiveStream()) {
                // Get Shoutcast metadata
                if (isNewUrl(audioItem.url)) {
                    pendingAudioItem=audioItem;
                    TrackMetadataListener listener=new TrackMetadataListener() {
                        @Override
                        public final void onMetadataLoaded(int responseCode, String url, TrackMetadata metadata) {
                            loadTrackInfo(audioItem, metadata);
                        }
                    };
                    FileLoadTask task=new FileLoadTask(listener);
                    currentTask=task;
                    task.execute(new String[]{audioItem.url});
                }
                else {
                    loadTrackInfo(audioItem, TrackMetadata.empty());
                }
            }
            else { // Local file
                pendingAudioItem=audioItem;
                TrackMetadataListener listener=new TrackMetadataListener() {
                    @Override
                    public final void onMetadataLoaded(int responseCode, String url, TrackMetadata metadata) {
                        loadTrackInfo(audioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetLoadTask task=new AssetLoadTask(listener);
                    currentTask=task;
                    try {
                        String filename=audioItem.url;
                        // Assets may sit under the playlist's folder: folder "sounds" with item
                        // "a.mp3" opens "sounds/a.mp3".
                        String folder = playlist.folder;
                        if (folder!=null && !"".equals(folder)) {
                            filename=folder+"/"+filename;
                        }
                        AssetFileDescriptor descriptor=getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{ descriptor });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        currentTask=null;
                        pendingAudioItem=null;
                        if (handler!=null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    // Other non-live items are read through their URL.
                    UrlLoadTask task=new UrlLoadTask(listener);
                    currentTask=task;
                    task.execute(new String[]{audioItem.url});
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen; if access was granted and a
        // request is still stored, the chain moves on to the storage step, otherwise it ends.
        if (requestCode==50) {
            if (canWriteSettings()) {
                if (permissionRequestMode!=-1 && permissionRequestTrack!=-1) {
                    requestStoragePermission(permissionRequestMode, permissionRequestTrack);
                }
            }
            else {
                permissionRequestMode=-1;
                permissionRequestTrack=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCellularPhone() {
        boolean hasCellularPhone;
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a phone.
        if (telephonyManager==null) {
            hasCellularPhone=true;
        }
        else {
            hasCellularPhone=(telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellularPhone;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after checking, in order, that storage
     * is mounted writable, a playlist exists, the index is valid, the track is not a live stream,
     * and that a ringtone has a phone. Each failed check shows a toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        String state;

        // Check external storage
        state=Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist!=null) {
                AudioItem audioItem=(!playlist.isValidIndex(trackPosition))? null : playlist.getItem(trackPosition);
                if (audioItem==null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean hasCellularPhone=hasCellularPhone();
                        if (hasCellularPhone==false && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent=new Intent(Audio538447.this, SetRingtoneService.class);
                            intent.putExtra("com.drarevan.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.drarevan.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.drarevan.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
            }
        }
    }

    /**
     * Builds the share sentence: a title is extended with artist, album and year in brackets, and
     * a remote item appends its URL. For example title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Without a title the URL alone is used; with nothing at all an empty string
     * is wrapped.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackDetails, shareText;
        trackDetails="";
        if (audioItem!=null) {
            String title=audioItem.title;
            if (title!=null && title.length()>0) {
                String artist=audioItem.artist;
                String album=audioItem.album;
                String year=audioItem.year;
                boolean hasArtist=(artist!=null && artist.length()>0);
                boolean hasAlbum=(album!=null && album.length()>0);
                boolean hasYear=(year!=null && year.length()>0);

                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb=new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");

                    title=sb.toString();
                }
                if (audioItem.isRemote()) {
                    if (title.length()>0) {
                        title+=" ";
                    }
                    title+=audioItem.url;
                }
                trackDetails=title;
            }
            else {
                String trackUrl=audioItem.url;
                if (trackUrl!=null && trackUrl.length()>0) {
                    trackDetails=audioItem.url;
                }
            }
        }
        shareText=getString(R.string.listening_to, trackDetails);
        return shareText;
    }

    @Override
    public void onClick(View v) {

        if (v==null) {
            return;
        }

        int id=v.getId();

        // Play hands the current playlist to the service and resumes its current index, or 0 when
        // there is no playlist.
        if (id==R.id.play) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount=0;

                Intent playIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.drarevan.myapp.extra.TRACK_INDEX", (playlist==null)? 0 : playlist.getCurrentIndex());
                playIntent.putExtra("com.drarevan.myapp.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id==R.id.pause) {
            if (audioService!=null) {
                Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.stop) {
            if (audioService!=null) {
                Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the playlist's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent=new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist!=null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist!=null) {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode()==Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id==R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode=getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows a progress view on the refresh item, or records the request when the menu has not been
     * built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem!=null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshPending=false;
        }
        else {
            refreshPending=true;
        }
    }

    /**
     * Clears the progress view and any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem!=null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending=false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up each time because onStop drops it. When the service is not playing this list
     * everything is reset to the idle state.
     */
    private void updatePlaybackUi() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService==null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                }
                else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when no title view is cached or
                    // the status is empty or "no track", so an error message shown in the title is
                    // kept.
                    if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position=audioService.getPosition();
                    // Position and duration of -1 are both shown as "0:00".
                    if (position==-1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    int totalTime=audioService.getDuration();
                    if (totalTime==-1) {
                        setTotalTimeText("0:00");
                    }
                    else {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }

                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second progress updates while playback is running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService!=null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent=new Intent("com.drarevan.myapp.Audio538447.PlaylistManager.action.LOAD", null, Audio538447.this, Audio538447_PlaylistManager.class);
        loadIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", "Audio538447_playlist.json");
        loadIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent=new Intent("com.drarevan.myapp.Audio538447.PlaylistManager.action.SAVE", null, Audio538447.this, Audio538447_PlaylistManager.class);
        saveIntent.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", "Audio538447_playlist.json");
        // The playlist is handed over through the static setter before the SAVE request is
        // started.
        Audio538447_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this activity's playlist, so exactly one of play and pause is
        // visible.
        playing=(playing && isPlayingThisPlaylist());

        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode draws the icon in the accent color; shuffle mode draws it in the title
     * color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleImage=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage!=null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Repeat-all and repeat-one use the title color with their own icons; off and any other mode
     * use the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage=(ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage!=null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void showToast(String message) {
        if (message!=null && message.length()>0) {
            // One Toast is reused, so rapid button presses replace its text instead of queuing
            // several messages.
            if (toast==null) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView==null) {
            totalTimeView=(TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView==null) {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTitleText(String text) {
        // The status text is kept even when the view is missing, so it can be saved and restored
        // with the activity.
        statusText=text;
        if (titleView==null) {
            titleView=(TextView)findViewById(R.id.track_title);
        }
        if (titleView!=null) {
            titleView.setText(text);
        }
    }

    private void blink() {
        // Each call flips the current-time label between visible and invisible, so repeated timer
        // calls make it blink.
        if (currentTimeView!=null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible=!blinkVisible;
        }
    }

    private void startBlinking() {
        if (blinkTimer!=null) {
            BlinkTimer timer=blinkTimer;
            // Posts the blink runnable once after the timer's interval; the running flag prevents
            // a second post while one is pending.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running=true;
            }
        }
    }

    private void stopBlinking() {
        // Removing the callbacks and forcing the label visible stops the blink on a visible label;
        // nothing changes when the label has not been looked up yet.
        if (blinkTimer!=null && currentTimeView!=null) {
            BlinkTimer timer=blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running=false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String filename) {
        // Called from the cache sync worker; an empty or null name or an absent cache service
        // counts as no file.
        return audioCacheService!=null && filename!=null && filename.length()>0 && new File(filename).exists();
    }

    // Hands the loaded playlist to the AudioService, keeping the current track selected where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.ensureLoaded();
                Playlist current=playlist;
                boolean equal=true;
                if (current!=servicePlaylist) {
                    if (current!=null) {
                        if (!EqualityUtils.areEqual(servicePlaylist.className, current.className)
                                || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtils.areEqual(servicePlaylist.folderMode, current.folderMode)
                                || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualityUtils.areEqual(servicePlaylist.type, current.type)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.areEqual(servicePlaylist.name, current.name)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal=false;
                        }
                    }
                    else {
                        equal=false;
                    }
                }
                if (!equal || !AudioItem.isSame(newPlaylist.getCurrentItem(), audioService.getCurrentItem())) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of 3 still holding the current item gives the
                    // new list index 3; an index of -1 or a moved item leads to the search
                    // instead.
                    int index=servicePlaylist.getCurrentIndex();
                    if (index==-1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem=audioService.getCurrentItem();
                        index=-1;
                        if (currentItem!=null) {
                            if (newPlaylist.items!=null) {
                                for (int n=0, size=newPlaylist.items.size(); n<size; ++n) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index=n;
                                        break;
                                    }
                                }
                            }
                            if (index==-1) {
                                String url=currentItem.url;
                                if (newPlaylist.items!=null && url!=null) {
                                    for (int n=0, size=newPlaylist.items.size(); n<size; ++n) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index=n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index left at -1 by a failed search keeps the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState=audioService.getState();
            }
            // Reached also when the service had no playlist, so the new list becomes its first.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount=0;
        }
    }
}
