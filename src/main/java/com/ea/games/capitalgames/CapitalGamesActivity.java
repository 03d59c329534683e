/*
 * Android activity that bridges the Unity game to platform services, adding its own work around
 * each lifecycle callback of the superclass. It keeps sticky immersive full-screen, tracks audio
 * focus, routes deep links and notification extras to the game, drives the Play Games helper,
 * reports the orientation lock, and answers memory, storage and asset queries. onCreate sets the
 * fields later methods use: the audio manager, the decor view and the immersive flags. Data
 * reaches Unity by two paths. onStart writes the launch deep link into a preferences file, while
 * onNewIntent and the orientation methods send messages straight to named Unity objects.
 */
package com.ea.games.capitalgames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ea.games.capitalgames.appcenter.AppCenterWrapper;
import com.ea.games.capitalgames.displaycutout.DisplayCutoutHelper;
import com.ea.games.capitalgames.displaycutout.DisplayCutoutHelperFactory;
import com.ea.games.capitalgames.gpgs.GooglePlayGameServicesManager;
import com.ea.games.capitalgames.notifications.UserNotificationManager;
import com.ea.games.capitalgames.singular.SingularWrapper;
import com.ea.nimble.plugin.NimbleActivity;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CapitalGamesActivity extends NimbleActivity
{
    /**
     * Declared native, with no Java body; the implementations are bound from the library loaded in
     * the static block near the end of the class.
     */
    public static native void doSegfault();
    public static native void wasteMemory(int megaBytes);

    /**
     * True only when every bit of testValue is present: flags 0x1806 against 0x1000 gives true,
     * but against 0x1001 gives false because 0x1806 & 0x1001 is 0x1000.
     */
    private boolean visibilityFlagsSet(int flags, int testValue)
    {
        return ((flags & testValue) == testValue);
    }

    /**
     * Maps each single-bit system UI flag to its name, read only by getActiveVisibilityFlags to
     * turn a flag word into text.
     */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, String> VISIBILITY_FLAGS = new HashMap<Integer, String>();

    static {
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LOW_PROFILE, "SYSTEM_UI_FLAG_LOW_PROFILE");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_FULLSCREEN, "SYSTEM_UI_FLAG_FULLSCREEN");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_IMMERSIVE, "SYSTEM_UI_FLAG_IMMERSIVE");
        VISIBILITY_FLAGS.put(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
    }

    /**
     * Directory listings of the APK assets, keyed by directory path and filled lazily by
     * getAssetPathContents; entries are never removed, so each directory is listed at most once
     * per activity instance.
     */
    private ConcurrentHashMap<String, Set<String>> assetPathCache = new ConcurrentHashMap<String, Set<String>>();
    private static final boolean UI_VISIBILITY_DEBUG_ENABLED = false;
    private static final String LOG_TAG = "CapitalGamesActivity";

    /**
     * Passed to the Play Services availability check; onActivityResult matches it to retry
     * creating the manager once the user has dealt with the resolution screen.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST_CODE = 1972;

    private View contentView;
    /**
     * Full immersive flag set from getImmersiveUiVisibilityFlags, ORed into the decor view's flags
     * whenever setUiVisibilityFlags runs.
     */
    private int immersiveVisibilityFlags;
    /**
     * True from KitKat up; setUiVisibilityFlags does nothing while this is false.
     */
    private boolean immersiveModeEnabled;

    private GooglePlayGameServicesManager gpgsManager;

    /**
     * Created and registered at most once by setOrientationLockListener and unregistered in
     * onDestroy.
     */
    private OrientationLockObserver mOrientationLockObserver;

    private static final String NIMBLE_DEFAULT_NOTIFICATION_KEY = "nimble_default";
    /**
     * Preference key under which onStart stores the URI the activity was launched with.
     */
    private static final String DEEP_LINK_PLAYER_PREFS_KEY = "InitialDeepLinkLocation";

    /**
     * Error causes for getAvailableStorageForPath; each value is a distinct power of two, so the
     * negative sum it returns names the exact combination.
     */
    private enum PathAccessErrors
    {
        INVALID_PATH(2),
        DOES_NOT_EXIST(4),
        NO_READ_ACCESS(8),
        NO_WRITE_ACCESS(16),
        STATFS_OR_BLOCK_SIZE_ERROR(32);

        private long numVal;

        PathAccessErrors(long numVal) {
            this.numVal = numVal;
        }

        public long getNumVal() {
            return numVal;
        }
    }

    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Set by attemptAudioFocus when the request is granted and cleared only when the listener
     * reports a permanent loss, so later attempts skip the request while it holds.
     */
    private boolean mAudioFocusGranted = false;
    /**
     * Raised on transient losses, cleared on a gain or a permanent loss; shouldMuteAudio reports
     * mute while it is set.
     */
    private boolean mWaitingForTransientAudioFocusGain = false;
    /**
     * Snapshot of AudioManager.isMusicActive taken in onStart and whenever the window regains
     * focus.
     */
    private boolean mIsMusicActiveAtStart;

    /**
     * Built at construction and attached to the decor view as the last step of onCreate.
     */
    private final DisplayCutoutHelper displayCutoutHelper = DisplayCutoutHelperFactory.MakeDisplayCutoutHelper();

    /**
     * Called when the Android Activity completes.
     *
     * @param requestCode The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode The integer result code returned by the child activity
     *            through its setResult()
     * @param data Any additional data from the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // A matching code means the Play Services resolution flow has returned, so creation is
        // tried again; afterwards every result, this one included, is forwarded to the manager if
        // one exists.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST_CODE) {
            createGPGSManager();
        }

        if (gpgsManager != null) {
            gpgsManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes the Unity cache folder from internal storage when external
     * storage is mounted. A tracking file makes this run only once.
     */
    private void cleanupOrphanedInternalFiles()
    {
        File folder, otherFolder;

        String state;
        boolean trackerCreated;

        folder = getFilesDir();
        otherFolder = getExternalFilesDir(null);

        state = Environment.getExternalStorageState();
        try {
            // createNewFile returns true only when the tracker did not yet exist, so the scan runs
            // at most once per installed data set; the tracker stays even when the checks below
            // fail, so the cleanup is not retried.
            trackerCreated = new File(folder, "OrphanedBundleCacheCleared").createNewFile();
            if (trackerCreated) { // Empty tracker file avoids needless scanning every time app is launched.
                log("Checking for orphaned Unity cache files on internal storage...");
                // The internal UnityCache folder is deleted only while external storage is mounted
                // and both app file folders exist.
                if (Environment.MEDIA_MOUNTED.equals(state) && otherFolder.exists() && folder.exists()) {
                    folder = new File(folder, "UnityCache");
                    if (folder.exists()) {
                        log("Deleting (soon to be) orphaned Unity cache files from internal storage...");
                        CapitalGamesUtils.deleteFolderRecursively(folder);
                    }
                }
            }
        } catch (IOException ex) {
            error("Error creating tracking file for clean-up of orphaned Unity asset bundles: " + ex.toString());
        }
    }

    /**
     * Called when the Android Activity is first launched, or restored from a
     * saved instance state.
     *
     * @param savedInstanceState The previously saved state of the application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        log("onCreate()");
        // Runs before super.onCreate, so the deletion finishes before the superclass starts up.
        cleanupOrphanedInternalFiles();
        // Must be assigned before isMusicActive and attemptAudioFocus, which both use it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested only when no other media is playing; otherwise the other player keeps
        // it and shouldMuteAudio will later report mute.
        if (!isMusicActive()) {
            attemptAudioFocus();
        }
        super.onCreate(savedInstanceState);
        createGPGSManager();

        // Clears the show-when-locked and dismiss-keyguard window flags, so the window is not
        // shown over the lock screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P, lets the window extend into a display cutout on the screen's short
            // edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        contentView = getWindow().getDecorView();
        // Both immersive fields must be set before setUiVisibilityFlags below, which returns early
        // when disabled and ORs in this flag set.
        immersiveVisibilityFlags = getImmersiveUiVisibilityFlags();
        immersiveModeEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        setUiVisibilityFlags();
        setUiVisibilityChangeListener();
        setOrientationLockListener();

        if (isChromeOS()) {
            FindAndChangeChromeOSDecorViewCloseButton();
        }

        displayCutoutHelper.install(contentView);
    }

    /**
     * Kills this process by its own pid at once; the activity is not finished, so later lifecycle
     * callbacks such as onDestroy do not run.
     */
    public void killProcess() {
        log("killProcess()");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public boolean isChromeOS() {
        PackageManager packageManager = getPackageManager();
        // Decided only by whether the package manager reports this system feature string; the
        // result is logged on each call.
        boolean isChromeOS = packageManager.hasSystemFeature("org.chromium.arc.device_management");
        log("isChromeOS()::isChromeOS=" + isChromeOS);
        return isChromeOS;
    }

    /**
     * Search the view, its View fields and its children for a view that contains
     * "close" in its .toString() method.  If we find that view, return it.  If not, continue searching
     * all children views, fields and ViewGroups until we find it.
     */
    private View FindChromeOSDecorViewCloseButton(View view) {
        // Depth-first search: the view's own toString is matched first, then views held in fields
        // declared on its runtime class (not inherited ones), then its children; the first view
        // whose text contains the lowercase "close" wins.
        if (view == null) {
            return null;
        }

        String viewString;
        Field[] fields;

        viewString = view.toString();

        if (viewString.contains("close")) {
            log("FindChromeOSDecorViewCloseButton(View=" + viewString + ")::found the close button");
            return view;
        }

        // Search for it recursively in the declared fields.
        fields = view.getClass().getDeclaredFields();

        for (Field field : fields) {
            String fieldTypeStr = field.getType().toString();
            // Makes private fields readable; if reading still throws, the field is treated as null
            // and the loop goes on to the next field.
            field.setAccessible(true);

            Object objectOrNull;
            try {
                objectOrNull = field.get(view);
            } catch (Exception e) {
                objectOrNull = null;
                log("FindChromeOSDecorViewCloseButton()::did not find field with exception=" + e.toString());
            }

            if (objectOrNull != null && objectOrNull instanceof View) {
                View viewFieldOrNull = FindChromeOSDecorViewCloseButton((View) objectOrNull);
                if (viewFieldOrNull != null) {
                    return viewFieldOrNull;
                }
            }
        }

        // Search for the close button recursively in view group iteration.
        if (view instanceof ViewGroup) {
            ViewGroup decorViewContainer = (ViewGroup) view;
            for (int i = 0; i < decorViewContainer.getChildCount(); i++) {
                View child = decorViewContainer.getChildAt(i);
                View viewFieldOrNull = FindChromeOSDecorViewCloseButton(child);
                if (viewFieldOrNull != null) {
                    return viewFieldOrNull;
                }
            }
        }

        // Did not find close button.
        return null;
    }

    private void FindAndChangeChromeOSDecorViewCloseButton() {
        // Starts the search at the decor view stored in onCreate; with no match the window is left
        // unchanged.
        View closeButton = FindChromeOSDecorViewCloseButton(contentView);
        if (closeButton == null) {
            log("FindAndChangeChromeOSDecorViewCloseButton()::did not find close button");
            return;
        }

        log("FindAndChangeChromeOSDecorViewCloseButton()::setting close button listener");
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The click posts killProcess to the main looper instead of calling it directly,
                // so the process ends on the main thread after the click handling returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        killProcess();
                    }
                });
            }
        };
        // Replaces any listener the button already had.
        closeButton.setOnClickListener(clickListener);
    }

    /**
     *  Create the GPGS manager.
     */
    private void createGPGSManager() {
        // A manager is created only when Play Services pass the check; otherwise the field keeps
        // its earlier value, null on the first run, and isGpgsManagerAvailable reports false.
        if (GooglePlayGameServicesManager.verifyPlayServices(PLAY_SERVICES_RESOLUTION_REQUEST_CODE)) {
            gpgsManager = GooglePlayGameServicesManager.createManager(this);
        }
        else {
            warn("Google Play Services are unavailable; unable to create GPGS manager!");
        }
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode The keycode being passed in to be processed
     * @param event Android event containing the keycodes
     *
     * @return True if the key was handled by this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys can bring the system bars back, so the immersive flags are applied again 500
        // ms later on the main looper; super still handles the key, so the volume still changes.
        if (immersiveModeEnabled && (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUiVisibilityFlags();
                }
            }, 500);
        }
        //Calling the default onKeyDown to maintain default behaviors.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode The keycode being passed in to be processed
     * @param event Android event containing the keycodes
     *
     * @return True if the key was handled by this method.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The camera key opens an image capture screen and returns true, so super never sees the
        // key.
        if (keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            log("onKeyUp() KEYCODE_CAMERA");
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivity(i);

            return true;
        }

        //Calling the default onKeyUp to maintain default behaviors.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Indicates the activity will be coming to the foreground.
     */
    @Override
    public void onStart()
    {
        log("onStart()");
        // Clear the last deep link saved to the UnityPlayer preferences. In order to allow the ActionLinkHandler to verify that this is a new deep link and hasn't already been handled.
        SharedPreferences.Editor editor = getUnityPlayerPrefsEditor();
        // The old link is removed and committed before the intent is read, so a launch without a
        // URI leaves no link from an earlier launch in storage.
        editor.remove(DEEP_LINK_PLAYER_PREFS_KEY);
        editor.commit();
        
        Intent startIntent = this.getIntent();
        if(startIntent != null) 
        {
            Uri deeplink = startIntent.getData();
            if(deeplink != null)
            {
                // The same editor is reused after the earlier commit; a URI from the launch intent
                // is written and committed right away.
                editor.putString(DEEP_LINK_PLAYER_PREFS_KEY,deeplink.toString());
                editor.commit();
            }

            // Extras are compared with the text "true", and the dismissed key is read with the
            // spelling shown; only a clicked notification passes its reason on, and the other two
            // branches only log.
            if (startIntent.getStringExtra("dissmissed") != null && startIntent.getStringExtra("dissmissed").equals("true")) {
                log("notification dismissed: " + startIntent.getStringExtra("reason"));
            } else if (startIntent.getStringExtra("clicked") != null && startIntent.getStringExtra("clicked").equals("true")) {
                String reason = startIntent.getStringExtra("reason");
                UserNotificationManager.SetClickedNotificationReason(reason);
                log("notification clicked: " + reason);
            } else if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus()) {
                // don't show a notification if the game is still in view
                log("onHandleIntent(): activity has focus, not showing notification");
            }
        }
        // Runs after the prefs write and before the Play Games helper starts, which is paired with
        // the helper's onStop call in onStop.
        super.onStart();

        if (gpgsManager != null) {
            gpgsManager.getHelper().onStart(this);
        }

        // Uses AudioManager.isMusicActive directly, not the private isMusicActive that filters by
        // usage and content type.
        mIsMusicActiveAtStart = mAudioManager.isMusicActive();
    }

    @Override
    public void onBackPressed()
    {
        log("onBackPressed()");
        //Calling the default onBackPressed to maintain default behaviors.
        super.onBackPressed();
    }

    @Override
    public void onRestoreInstanceState(Bundle instanceState)
    {
        log("onRestoreInstanceState()");
        //Calling the default onRestoreInstanceState to maintain default behaviors.
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Indicates the activity is up and running.
     */
    @Override
    public void onResume()
    {
        log("onResume()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On Android O and later the channel is deleted on every resume; any exception is
                // logged and not rethrown.
                getSystemService(NotificationManager.class)
                        .deleteNotificationChannel(NIMBLE_DEFAULT_NOTIFICATION_KEY);
            } catch (Exception e) {
                error("Failed to unregister default Nimble notifications.");
            }
        }

        // Starts a new asynchronous App Set ID lookup on every resume; getDeviceAppSetId sees the
        // result only after it succeeds.
        requestDeviceAppSetId();

        //Calling the default onResume to maintain default behaviors.
        super.onResume();
    }

    @Override
    public void onRestart()
    {
        log("onRestart()");
        //Calling the default onRestart to maintain default behaviors.
        super.onRestart();
    }

    @Override
    public void onPause()
    {
        log("onPause()");
        //Calling the default onPause to maintain default behaviors.
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        log("onWindowFocusChanged(hasFocus="+hasFocus+")");
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-applies the immersive flags and refreshes the music-active snapshot;
        // losing focus changes nothing here.
        if(hasFocus){
            setUiVisibilityFlags();
            mIsMusicActiveAtStart = mAudioManager.isMusicActive();
        }
    }

    /**
     * Called just before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        log("onDestroy()");
        // The observer and the destroy callback are handled before super.onDestroy, while the
        // activity is still valid.
        if (mOrientationLockObserver != null) {
            getContentResolver().unregisterContentObserver(mOrientationLockObserver);
        }

        if (destroyCallback != null) {
            destroyCallback.run();
        }
        // Calling the default onDestroy to maintain default behaviors.
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        log("onStop()");
        // Calling the default onStop to maintain default behaviors.
        super.onStop();

        // Runs after super.onStop, the reverse of onStart, where the helper starts after
        // super.onStart.
        if (gpgsManager != null) {
            gpgsManager.getHelper().onStop();
        }
    }

    /**
     * Replaces any earlier callback; passing null means onDestroy runs none.
     */
    public void setDestroyCallback(Runnable destroyCallback) {
        this.destroyCallback = destroyCallback;
    }

    private Runnable destroyCallback;

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        log("newIntent()");
        
        // A deep link in an intent that arrives while the activity exists goes straight to a Unity
        // object instead of the preferences file; intents without data only reach super.
        Uri deeplink = newIntent.getData();
        
        if(deeplink != null)
        {
            UnityPlayer.UnitySendMessage("ActionLinkHandlerProxyGO", "HandleUriActionLink", deeplink.toString());
        }
        super.onNewIntent(newIntent);
    }

    /**
     * Called when the device configuration changes.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        log("onConfigurationChanged()");

        // Calling the default onConfigurationChanged to maintain default
        // behaviors.
        super.onConfigurationChanged(newConfig);
    }

    private void setUiVisibilityChangeListener() {
        contentView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Re-applies the immersive set whenever the reported flag word is nonzero; a
                    // report of zero is left as is.
                    if (visibility != View.VISIBLE) {
                        setUiVisibilityFlags();
                    }
                }
            });
    }

    private void setUiVisibilityFlags() {
        if (!immersiveModeEnabled) {
            return;
        }

        // Only missing bits are added: with current flags 0 the whole immersive set is applied,
        // while if every immersive bit is already present the sum equals the current value and no
        // call is made.
        int visibilityFlags = contentView.getSystemUiVisibility();
        int newVisibility = visibilityFlags | immersiveVisibilityFlags;

        // if visibility hasn't changed, don't set the flags again
        if (newVisibility == visibilityFlags) {
            return;
        }

        contentView.setSystemUiVisibility(newVisibility);
    }

    /**
     * Below KitKat this returns 0, so ORing it into the current flags changes nothing.
     */
    private int getImmersiveUiVisibilityFlags() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return View.VISIBLE;
        }

        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        return flags;
    }

    /**
     * Joins the names of set flags, each followed by ", " including the last; order follows
     * HashMap iteration, and a flag word with none of the mapped bits gives an empty string.
     */
    private String getActiveVisibilityFlags(int flags) {
        StringBuilder activeFlags = new StringBuilder();
        for (Map.Entry<Integer, String> entry : VISIBILITY_FLAGS.entrySet()) {
            if (visibilityFlagsSet(flags, entry.getKey())) {
                activeFlags.append(entry.getValue() + ", ");
            }
        }
        return activeFlags.toString();
    }

    /**
     * Returns if the Google Play Game Services (GPGS) manager is available.
     *
     * GPGS relies on Google Play Services, and may not be available if Google Play Services are not installed
     * or are the wrong version on the device.
     *
     * @return {@code true} if the manager is available
     */
    public boolean isGpgsManagerAvailable() {
        // False when Play Services failed the check in createGPGSManager;
        // getGooglePlayGameServicesManager then returns null.
        return (this.gpgsManager != null);
    }

    /**
     * Returns the GooglePlayGameServicesManager used for Google Play
     * services integration
     * 
     * @return the GooglePlayGameServicesManager instance
     */
    public GooglePlayGameServicesManager getGooglePlayGameServicesManager() {
        return this.gpgsManager;
    }
    
    /**
     * Returns free bytes for the path, or zero minus the error values: a missing path gives -4, an
     * empty or null one gives -2.
     */
    @SuppressLint("NewApi")
    public long getAvailableStorageForPath(String path)
    {
        EnumSet<PathAccessErrors> errors = EnumSet.noneOf(PathAccessErrors.class);

        if (path == null || path.isEmpty()) {
            errors.add(PathAccessErrors.INVALID_PATH);
        } else {
            File file = new File(path);

            if (!file.exists()) {
                errors.add(PathAccessErrors.DOES_NOT_EXIST);
            } else {
                if (!file.canRead()) {
                    errors.add(PathAccessErrors.NO_READ_ACCESS);
                }
                if (!file.canWrite()) {
                    errors.add(PathAccessErrors.NO_WRITE_ACCESS);
                }

                try {
                    StatFs stat = new StatFs(path);

                    long bytesAvailable;
                    long blockBytes;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bytesAvailable = stat.getAvailableBlocksLong();
                        blockBytes = stat.getBlockSizeLong();
                    } else {
                        bytesAvailable = stat.getAvailableBlocks();
                        blockBytes = stat.getBlockSize();
                    }

                    // Free blocks times block size, e.g. 1,000,000 blocks of 4096 bytes is
                    // 4,096,000,000; read or write problems found above are dropped once StatFs
                    // succeeds, so only a StatFs failure keeps them.
                    return bytesAvailable * blockBytes;
                } catch (Exception ex) {
                    errors.add(PathAccessErrors.STATFS_OR_BLOCK_SIZE_ERROR);
                    error("getAvailableStorageForPath() exception: ", ex);
                }
            }
        }

        // Example: a path that is neither readable nor writable and whose StatFs call throws gives
        // 0 - 8 - 16 - 32 = -56.
        long ret = 0;

        // accumulate the value.
        for (PathAccessErrors err : errors) {
            ret -= err.getNumVal();
        }

        // return the negative error number.
        return ret;
    }

    private final static int ONE_KB_BYTES = 1024;
    private final static int MEM_PAGE_SIZE = 4096;

    /**
     * Reads the kernel's per-process memory rollup once and returns Rss plus Swap in bytes, or 0
     * when the file can't be read or the pattern finds no match.
     */
    private int getRSSPlusSwap() {
        int rssPlusSwap = 0;
        long start = System.currentTimeMillis();
        try {
          File f = new File("/proc/self/smaps_rollup");
          FileInputStream is = new FileInputStream(f);
          try {
            // A single read of at most 2048 bytes into the shared static buffer; the pattern
            // searches only what fits in it.
            int n = is.read(data);
            data[n] = 0;
            String str = new String(data, "UTF-8");
            // Line breaks become spaces because "." in the pattern does not match line terminators
            // by default, so the lazy gap between the Rss and Swap labels could not otherwise
            // cross lines.
            str = str.replace('\n', ' ');
            Matcher m = pattern.matcher(str);
            if (m.find() && m.groupCount() ==2) {
                String rss = m.group(1);
                String swap = m.group(2);
                int rssVal = Integer.decode(rss).intValue();
                int swapVal = Integer.decode(swap).intValue();
                // The file reports kilobytes: Rss 150000 and Swap 2000 give (150000 + 2000) * 1024
                // = 155,648,000 bytes.
                rssPlusSwap = (rssVal + swapVal) * ONE_KB_BYTES;
            }
          } finally {
            is.close();
          }
        } catch (IOException ex) {
          error("Error access or parsing smaps_rollup", ex);
        }
        return rssPlusSwap;
    }

    private static final String MEM_INFO_BREAK = " ";


    /**
     * Reads the process's statm file, whose second field is the resident size in pages; "50000
     * 12000 ..." gives 12000 * 4096 = 49,152,000 bytes.
     */
    private int getRss() {
        int rss = 0;
        try {
            File f = new File("/proc/self/statm");
            FileInputStream is = new FileInputStream(f);
            try {
                int len = is.read(data);
                data[len] = 0;
                String str = new String(data, "UTF-8");
                // A limit of 3 keeps the first two fields separate and leaves everything after
                // them in the third part.
                String [] parts = str.split(MEM_INFO_BREAK, 3);
                if (parts.length >= 2) {
                    rss = Integer.parseInt(parts[1]) * MEM_PAGE_SIZE;
                }
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            error("Error access or parsing statm", ex);
        }
        return rss;
    }

    public int getMemoryInfo() {
        int rssPlusSwap = getRSSPlusSwap();
        // A result of 0 from the rollup, whether from an IOException or from no pattern match,
        // falls back to resident size alone.
        if (rssPlusSwap == 0) {
            return getRss();
        }
        return rssPlusSwap;
    }

    public int getRSSMemoryUsage() {
        return getRss();
    }

    public int getRSSPlusSwapMemoryUsage() {
        return getRSSPlusSwap();
    }

    /**
     * Captures the digits after the first "Rss:" and after the first "Swap:" that follows it.
     */
    private Pattern pattern = Pattern.compile("Rss:\\s*(\\d*).*?Swap:\\s*(\\d*)");

    /**
     * Static, so getRss and getRSSPlusSwap, in every instance, read into the same 2048-byte
     * buffer.
     */
    private static byte [] data = new byte[ONE_KB_BYTES * 2];

    public boolean isMusicActiveAtStart() {
        return mIsMusicActiveAtStart;
    }

    public static String getCountryCode()
    {
        // Country of the default locale, e.g. "US"; it can be an empty string when the locale has
        // no country.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public void ShowWifiSetttings() {
        // Opens the system Wi-Fi settings screen on top of the game.
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(i);
    }

    public boolean assetExists(String filepath)
    {
        // Splits the path into parent and name: "textures/a.png" checks for "a.png" in the
        // "textures" listing, while "a.png" has no parent and is looked up in the asset root "".
        File file = new File(filepath);

        String filename = file.getName();
        String path = file.getParent();

        if (filename == null) {
            filename = "";
        }
        if (path == null) {
            path = "";
        }

        Set<String> assetPathContents = getAssetPathContents(path);
        return assetPathContents.contains(filename);
    }

    private Set<String> getAssetPathContents(String path)
    {
        // A cached listing is returned directly; on a miss the directory is listed and cached, and
        // when listing throws nothing is cached, so a later call lists again.
        Set<String> contents = assetPathCache.get(path);

        if (contents != null) {
            return contents;
        }

        try {
            String[] files = getAssets().list(path);

            contents = new HashSet<String>(Arrays.asList(files));
            assetPathCache.put(path, contents);
        } catch (IOException ex) {
            error("getAssetPathContents() exception: ", ex);
        }

        return contents;
    }
    
    
    protected void setOrientationLockListener() {
        // The null check keeps repeat calls from registering a second observer; the true argument
        // also reports changes to descendant URIs.
        if (mOrientationLockObserver == null) {
            mOrientationLockObserver = new OrientationLockObserver(this);
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mOrientationLockObserver);
        }
    }

    public void RequestUpdateOrientation()
    {
        log("RequestUpdateOrientation called");
        UpdateUnityOrientation();
    }

    public void UpdateUnityOrientation()
    {
        // Unlocked sends "OrientationUnlocked" with an empty argument; locked sends
        // "OrientationLocked" with the activity's requested orientation constant as decimal text.
        if(IsOrientationUnlocked())
        {
            UnityPlayer.UnitySendMessage("AndroidOrientationGO", "OrientationUnlocked", "");
        }
        else
        {
            UnityPlayer.UnitySendMessage("AndroidOrientationGO", "OrientationLocked", String.valueOf(getRequestedOrientation()));
        }
    }

    protected boolean IsOrientationUnlocked()
    {
        // Falls back to 1 when the setting is absent, so a device without it counts as unlocked.
        int accelerometerRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        return accelerometerRotation == 1;
    }

    /**
     * Logs and then re-sends the current lock state to Unity, as RequestUpdateOrientation does.
     */
    protected void OrientationLockChanged() {
        log("Orientation lock parameter changed");
        UpdateUnityOrientation();
    }

    public void crashApplication()
    {
        log("crashApplication()");

        // On the UI thread, reading index 0 of an empty list throws IndexOutOfBoundsException,
        // which nothing catches there, so the app crashes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<String> temp = new ArrayList<String>();
                final String fail = temp.get(0);
            }
        });
    }

    public DisplayCutoutHelper getDisplayCutoutHelper()
    {
        return displayCutoutHelper;
    }

    /**
     * Opens the preferences of UnityPlayer.currentActivity, not of this instance, in private mode
     * under the package name plus ".v2.playerprefs"; every call returns a new editor.
     */
    private static final SharedPreferences.Editor getUnityPlayerPrefsEditor() {
        Activity currentActivity = UnityPlayer.currentActivity;
        return currentActivity.getSharedPreferences(currentActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();
    }

    private SingularWrapper singular;

    private AppCenterWrapper appCenter;

    public SingularWrapper getSingular() {
        // Created on first use with the application context and then reused; getAppCenter below
        // does the same.
        if (singular == null) {
            singular = new SingularWrapper(this.getApplication());
        }

        return singular;
    }

    public AppCenterWrapper getAppCenter() {
        if (appCenter == null) {
            appCenter = new AppCenterWrapper(getApplication());
        }

        return appCenter;
    }

    static {
        // Runs when the class is initialized, so the native library must be present before any
        // member of this class is used.
        System.loadLibrary("nativelib");
    }

    /**
     * All logging helpers write under LOG_TAG at debug, warning or error level.
     */
    private static void log(String msg)
    {
        Log.d(LOG_TAG, msg);
    }

    private static void warn(String msg) {
        Log.w(LOG_TAG, msg);
    }

    private static void error(String msg)
    {
        Log.e(LOG_TAG, msg);
    }

    private static void error(String msg, Throwable tr)
    {
        Log.e(LOG_TAG, msg, tr);
    }

    public boolean shouldMuteAudio() {
        // Mutes when focus can't be held or a transient loss is pending: focus granted with no
        // transient loss gives false, while another app playing music gives true.
        return !(attemptAudioFocus()) || isWaitingForTransientAudioFocusGain();
    }

    public boolean attemptAudioFocus() {
        // Once granted, returns true without asking again until the listener reports a permanent
        // loss.
        if (mAudioFocusGranted)
            return true;

        // Another app's media counts as active, so no request is made and false is returned.
        if (isMusicActive())
            return false;

        // The listener is built once and reused, so every request registers the same object.
        if (audioFocusListener == null) {
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            mAudioFocusGranted = false;
                            mWaitingForTransientAudioFocusGain = false;
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mWaitingForTransientAudioFocusGain = false;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // A transient exclusive gain is grouped with the transient losses and
                        // raises the waiting flag; only a plain gain clears it.
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            mWaitingForTransientAudioFocusGain = true;
                            break;
                    }
                }
            };
        }

        // Asks for permanent focus on the music stream; any result other than granted, such as a
        // failed request, leaves the flag false.
        mAudioFocusGranted = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return mAudioFocusGranted;
    }

    public boolean isWaitingForTransientAudioFocusGain() {
        return mWaitingForTransientAudioFocusGain;
    }

    /**
     * Returns whether media audio is currently being played.
     */
    private boolean isMusicActive() {
        // From Android O, true as soon as an active playback has media usage and one of these four
        // content types; earlier versions use the platform's own music check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (AudioPlaybackConfiguration configuration : mAudioManager.getActivePlaybackConfigurations()) {
                AudioAttributes attributes = configuration.getAudioAttributes();

                if (attributes.getUsage() == AudioAttributes.USAGE_MEDIA) {
                    switch (attributes.getContentType()) {
                        case AudioAttributes.CONTENT_TYPE_MUSIC:
                        case AudioAttributes.CONTENT_TYPE_MOVIE:
                        case AudioAttributes.CONTENT_TYPE_UNKNOWN:
                        case AudioAttributes.CONTENT_TYPE_SPEECH:
                            return true;
                    }
                }
            }
        } else {
            //noinspection deprecation
            return mAudioManager.isMusicActive();
        }

        return false;
    }

    private String deviceAppSetId;

    /**
     * Fetches the App Set ID asynchronously; only a successful result stores the ID, and an
     * exception thrown while starting the request is logged and leaves the previous value.
     */
    public void requestDeviceAppSetId() {
        try {
            AppSetIdClient client = AppSet.getClient(getApplicationContext());
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    deviceAppSetId = appSetIdInfo.getId();
                }
            });
        } catch (Exception e) {
            error("Error accessing App Set ID", e);
        }
    }


    /**
     * Null until the first successful lookup; the value is written from the success callback.
     */
    public String getDeviceAppSetId() {
        return deviceAppSetId;
    }
}
