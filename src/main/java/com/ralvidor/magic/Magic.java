package com.ralvidor.magic;

import android.app.Activity;
import android.util.Log;

import com.ralvidor.darkmatter.gameservice.manifest;

/**
 * Static entry point that holds game identity, tokens and the optional manifest, analytics and ad
 * modules. Modules set before onCreate are initialized there; modules set afterwards are
 * initialized immediately by their setters.
 */
public class Magic
{
    public static final String CURRENT_MAGIC_API_VERSION = "1.3.1";

    public static final String PREFSKEY_MANIFEST_PRODUCTION_URL = "Ralvidor.Libraries.Magic.Manifest.ProductionURL";
    public static final String PREFSKEY_MANIFEST_GAME_TOKEN = "Ralvidor.Libraries.Magic.Manifest.GameToken";
    public static final String PREFSKEY_MANIFEST_GAME_VERSION = "Ralvidor.Libraries.Magic.Manifest.GameVersion";

    public static final String PREFSKEY_MAGMICID = "Ralvidor.Libraries.Magic.Analytics.RalvidorID";

    public static final String PREFSKEY_USERID = "Ralvidor.Libraries.Magic.UserID";

    /**
     * Prepended to every tag passed to Log, so tag "onCreate" is logged as
     * "Magic.native.onCreate".
     */
    private static final String MAGIC_LOG_TAG = "Magic.native.";

    private static String _devToken = null;
    private static String _prodToken = null;
    private static boolean _isDebugBuild = false;
    private static boolean _initialized = false;

    private static String _gameID = null;
    private static String _platformID = null;

    private static String _ralvidorID = null;
    private static String _userID = null;
    private static String _deviceID = null;

    private static boolean _checkedCachedMID = false;
    private static boolean _checkedCachedUID = false;

    private static int _logLevel = Log.VERBOSE;

    private static manifest _manifest = null;
    private static IAnalyticsTracker _analytics = null;
    private static IInitializable _morefunadapi = null;

    private static Activity _mainActivity = null;

    private Magic()
    {

    }

    /**
     * Checks if Magic has been initialized
     * @return True if initialized
     */
    public static boolean isInitialized()
    {
        return _initialized;
    }

    /**
     * Checks if we're on a debug build
     * @return True if debug build
     */
    public static boolean isDebugBuild()
    {
        return _isDebugBuild;
    }

    /**
     * Gets the current Analytics module
     * @return The Analytics module
     */
    public static IAnalyticsTracker getAnalytics() { return _analytics; }

    /**
     * Sets the current Analytics module
     * @param tracker The tracker to use as the Analytics module
     */
    public static void setAnalytics(IAnalyticsTracker tracker)
    {
        // Once Magic is initialized, the tracker is initialized at once, so a null tracker may
        // only be passed before onCreate.
        Log(Log.DEBUG, "setAnalytics", "", null);
        _analytics = tracker;
        if (_initialized)
        {
            _analytics.Initialize();
        }
    }

    /**
     * Sets the current MoreFun ad API module
     * @param adAPI The Initializable to use as the MoreFun ad API module
     */
    public static void setMoreFunAdAPI(IInitializable adAPI)
    {
        Log(Log.DEBUG, "setMoreFunAdAPI", "", null);
        _morefunadapi = adAPI;
        if (_initialized)
        {
            _morefunadapi.Initialize();
        }
    }

    /**
     * Gets the main activity
     * @return The Android MainActivity for the current game
     */
    public static Activity getActivity()
    {
        return _mainActivity;
    }

    /**
     * Gets the current manifest module
     * @return The manifest module
     */
    public static manifest getManifest()
    {
        return _manifest;
    }

    /**
     * Sets the current manifest module. It is initialized right away if Magic is already initialized.
     *
     * @param newManifest The manifest module to use
     */
    public static void setManifest(manifest newManifest)
    {
        // The same rule as setAnalytics: after onCreate, newManifest must not be null.
        Log(Log.DEBUG, "setManifest", "", null);
        _manifest = newManifest;
        if(_initialized)
        {
            _manifest.Initialize();
        }
    }

    /**
     * This is for internal debug use only (for testing once development ends), this allows values to be hard-coded.
     * This should NOT be used for 99% of publishers.  For the rest of the 1%, this requires agreeing
     * to set up a new set of token values in the test manifests
     */
    public static void setDebugManifestInfo(boolean useProdURL, String gameToken, String gameVersion)
    {
        // These values persist in PlayerPrefs across restarts until clearDebugManifestInfo removes
        // them.
        PlayerPrefs.SetBoolean(PREFSKEY_MANIFEST_PRODUCTION_URL, useProdURL);
        PlayerPrefs.SetString(PREFSKEY_MANIFEST_GAME_TOKEN, gameToken);
        PlayerPrefs.SetString(PREFSKEY_MANIFEST_GAME_VERSION, gameVersion);
    }

    /**
     * This would be for clearing out the debug stuff.  Since there is no reason to do this.  This should be called
     * one time, and then commented out.
     */
    public static void clearDebugManifestInfo()
    {
        // Each key is deleted only if present, so calling this when nothing was set is harmless.
        if (PlayerPrefs.HasKey(PREFSKEY_MANIFEST_PRODUCTION_URL))
            PlayerPrefs.DeleteKey(PREFSKEY_MANIFEST_PRODUCTION_URL);

        if (PlayerPrefs.HasKey(PREFSKEY_MANIFEST_GAME_TOKEN))
            PlayerPrefs.DeleteKey(PREFSKEY_MANIFEST_GAME_TOKEN);

        if (PlayerPrefs.HasKey(PREFSKEY_MANIFEST_GAME_VERSION))
            PlayerPrefs.DeleteKey(PREFSKEY_MANIFEST_GAME_VERSION);
    }

    /**
     * Gets User's Ralvidor ID
     * @return User's Ralvidor ID
     */
    public static String getRalvidorID()
    {
        // The cached lookup runs at most once per process. The flag is set first, so a null result
        // is not retried on later calls. Lookup order is memory, then PlayerPrefs, then the local
        // record file.
        if(NativeUtilities.isNullOrEmpty(_ralvidorID) && !_checkedCachedMID)
        {
            _checkedCachedMID = true;
            if(PlayerPrefs.HasKey(PREFSKEY_MAGMICID))
            {
                _ralvidorID = PlayerPrefs.GetString(PREFSKEY_MAGMICID);
                // The key exists but holds an empty value, so fall back to the local record file
                // without writing the result back. Empty is normalized to null.
                if (NativeUtilities.isNullOrEmpty(_ralvidorID))
                {
                    _ralvidorID = NativeUtilities.getRalvidorID();
                    if (NativeUtilities.isNullOrEmpty(_ralvidorID))
                    {
                        _ralvidorID = null;
                    }
                }
            }
            else
            {
                // Copy the file value into PlayerPrefs (and the record) so the next launch takes
                // the PlayerPrefs branch.
                setRalvidorID(NativeUtilities.getRalvidorID());
            }
        }
        return _ralvidorID;
    }

    /**
     * Sets User's Ralvidor ID
     * @param ralvidorID User's Ralvidor ID
     */
    public static void setRalvidorID(String ralvidorID)
    {
        _ralvidorID = ralvidorID;
        // Writes to the shared local record file as well as to PlayerPrefs.
        NativeUtilities.saveRalvidorID(ralvidorID);

        PlayerPrefs.SetString(PREFSKEY_MAGMICID, _ralvidorID);
    }

    /**
     * Gets current UserID
     * @return Current UserID
     */
    public static String getUserID()
    {
        // Unlike getRalvidorID, an empty PlayerPrefs value is returned as-is, with no fallback to
        // the local record.
        if (NativeUtilities.isNullOrEmpty(_userID) && !_checkedCachedUID)
        {
            _checkedCachedUID = true;
            if(PlayerPrefs.HasKey(PREFSKEY_USERID))
            {
                _userID = PlayerPrefs.GetString(PREFSKEY_USERID);
            }
            else
            {
                setUserID(NativeUtilities.getUserID());
            }
        }
        return _userID;
    }

    /**
     * Sets the current UserID
     * @param userID User ID to use
     */
    public static void setUserID(String userID)
    {
        // Only PlayerPrefs is written here; the local record file is not touched.
        _userID = userID;
        PlayerPrefs.SetString(PREFSKEY_USERID, userID);
    }

    /**
     * Gets the device ID
     * @return The device ID
     */
    public static String getDeviceID()
    {
        // Queried again while empty because the advertising ID is filled in by a background task
        // started in NativeUtilities.onCreate. It stays empty when limit-ad-tracking is on or the
        // lookup failed.
        if (NativeUtilities.isNullOrEmpty(_deviceID))
        {
            _deviceID = NativeUtilities.getDeviceID();
        }
        return _deviceID;
    }

    /**
     * The version of the game.  NOT to be confused with the version of the library.
     *
     * This is available in the manifest object as well.  It is here as a convenience method.
     *
     * @return version string of game
     */
    public static String getGameVersion()
    {
        return NativeUtilities.getGameVersion();
    }

    /**
     * Gets the platform ID
     * @return The platform ID
     */
    public static String getPlatformID()
    {
        return _platformID;
    }

    /**
     * Sets the platform ID
     * @param id The platform ID to use
     */
    public static void setPlatformID(String id)
    {
        _platformID = id;
    }

    /**
     * Gets the game ID
     * @return The game ID
     */
    public static String getGameID()
    {
        return _gameID;
    }

    /**
     * Sets the game ID being used
     * @param id The game ID
     */
    public static void setGameID(String id)
    {
        _gameID = id;
    }

    /**
     * Gets the current game token
     * @return The current game token
     */
    public static String getGameToken()
    {
        // Returns null until onCreate has stored the tokens.
        return _isDebugBuild ? _devToken : _prodToken;
    }

    /**
     *
     * @param activity The main activity for the game
     * @param gameID The game's ID in the Magic System
     * @param userID The current user account name
     * @param devToken Development token used in debug build
     * @param prodToken Production token used in release builds
     * @param isDebugBuild Is this a debug build, passed in to automatically set the log level
     */
    public static void onCreate(Activity activity, String gameID, String userID, String devToken, String prodToken, boolean isDebugBuild)
    {
        Log(Log.DEBUG, "onCreate", "", null);

        // Must be set before NativeUtilities.onCreate, whose background task reads the activity
        // through getActivity.
        _mainActivity = activity;

        _gameID = gameID;
        _devToken = devToken;
        _prodToken = prodToken;
        _isDebugBuild = isDebugBuild;
        // Debug builds get DEBUG and release builds get ERROR.
        _logLevel = isDebugBuild ? Log.DEBUG : Log.ERROR;
        // PlayerPrefs must be set up before setUserID below writes to it.
        PlayerPrefs.onCreate(_mainActivity);
        //we save some stuff in a local file
        NativeUtilities.onCreate(_mainActivity);
        setUserID(userID);

        // This initializes manifest.getInstance(); _manifest itself is not assigned here.
        if(_manifest == null || !_manifest.IsInitialized())
        {
            manifest.getInstance().Initialize();
        }

        if(_analytics != null && !_analytics.IsInitialized())
        {
            _analytics.Initialize();
        }

        if(_morefunadapi != null && !_morefunadapi.IsInitialized())
        {
            _morefunadapi.Initialize();
        }

        // Set last, so setters called during this method defer to the checks above. Setters called
        // afterwards initialize their module right away.
        _initialized = true;
    }

    /**
     *
     * @param activity The main activity for the game
     * @param gameID The game's ID in the Magic System
     * @param userID The current user account name
     * @param devToken Development token used in debug build
     * @param prodToken Production token used in release builds
     * @param isDebugBuild Is this a debug build, passed in to automatically set the log level
     * @param externallySetManifest Whether the manifest is set externally (e.g. from Unity)
     */
    public static void onCreate(Activity activity, String gameID, String userID, String devToken, String prodToken, boolean isDebugBuild, boolean externallySetManifest)
    {
        // Same as the other onCreate, except that externallySetManifest is passed on to the
        // manifest's Initialize.
        Log(Log.DEBUG, "onCreate", "", null);

        _mainActivity = activity;

        _gameID = gameID;
        _devToken = devToken;
        _prodToken = prodToken;
        _isDebugBuild = isDebugBuild;
        _logLevel = isDebugBuild ? Log.DEBUG : Log.ERROR;

        PlayerPrefs.onCreate(_mainActivity);
        //we save some stuff in a local file
        NativeUtilities.onCreate(_mainActivity);
        setUserID(userID);

        if(_manifest == null || !_manifest.IsInitialized())
        {
            manifest.getInstance().Initialize(externallySetManifest);
        }

        if(_analytics != null && !_analytics.IsInitialized())
        {
            _analytics.Initialize();
        }

        if(_morefunadapi != null && !_morefunadapi.IsInitialized())
        {
            _morefunadapi.Initialize();
        }

        _initialized = true;
    }

    /**
     * To be called by the app when it pauses
     */
    public static void onPause()
    {
        // Forwards the lifecycle event only to modules that have been set; missing modules are
        // skipped.
        if(_manifest != null)
        {
            _manifest.onPause();
        }

        if(_analytics != null)
        {
            _analytics.onPause();
        }

        if(_morefunadapi != null)
        {
            _morefunadapi.onPause();
        }
    }

    /**
     * To be called by the app when it resumes from a paused state
     */
    public static void onResume()
    {
        if(_manifest != null)
        {
            _manifest.onResume();
        }

        if(_analytics != null)
        {
            _analytics.onResume();
        }

        if(_morefunadapi != null)
        {
            _morefunadapi.onResume();
        }
    }

    /**
     * Method that will control the logging used in the Magic system
     * @param level Level of the current log message
     * @param tag Message tag
     * @param message Message
     * @param throwable Optional throwable to log
     */
    public static void Log(int level, String tag, String message, Throwable throwable)
    {
        // ASSERT is logged as an error and 0 as verbose. Any other level logs a fixed error under
        // tag "Magic.native.Log" and drops the original message. Levels below the one onCreate
        // set are not logged.
        if ((level == 0 ? Log.VERBOSE : level) < _logLevel)
            return;
        switch (level)
        {
            case Log.ERROR:
            case Log.ASSERT:
                Log.e(MAGIC_LOG_TAG + tag, message, throwable);
                break;
            case Log.WARN:
                Log.w(MAGIC_LOG_TAG + tag, message, throwable);
                break;
            case Log.INFO:
                Log.i(MAGIC_LOG_TAG + tag, message, throwable);
                break;
            case 0:
            case Log.VERBOSE:
                Log.v(MAGIC_LOG_TAG + tag, message, throwable);
                break;
            case Log.DEBUG:
                Log.d(MAGIC_LOG_TAG + tag, message, throwable);
                break;
            default:
                Log.e(MAGIC_LOG_TAG + "Log", "Error - unsupported log level.");
                break;
        }
    }
}
