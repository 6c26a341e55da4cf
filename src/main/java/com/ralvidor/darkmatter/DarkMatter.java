package com.ralvidor.darkmatter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding game configuration, cached IDs and the activity that the file
 * utilities rely on.
 */
public class DarkMatter
{
    public final static String SDK_VERSION = "DarkMatter::4.1.0.0";
    public static final String PREFSKEY_SEND_ANALYTICS = "Ralvidor.Libraries.SendAnalytics";
    public static final String PREFSKEY_MAGMICID = "Ralvidor.Libraries.DarkMatter.Analytics.RalvidorID";
    public static final String PREFSKEY_USERID = "Ralvidor.Libraries.DarkMatter.UserID";
    private static final String DARKMATTER_LOG_TAG ="DarkMatter.native.";

    private List<String> _sdkVersions = new ArrayList<String>();
    private boolean _initialized; //set once initialize() has run
    private boolean _checkedCachedMID; // used for initial loading of cached MID if it exists
    private boolean _isDebugBuild;
    private String _gameID;
    private String _devToken;
    private String _prodToken;
    private String _gameVersion;
    private String _platformID;

    private String _ralvidorID = null;
    private String _userID = null;
    private String _deviceID = null;

    private Activity _mainActivity;

    public boolean isInitialized()
    {
        return _initialized;
    }

    public boolean isDebugBuild()
    {
        return _isDebugBuild;
    }

    public List<String> getSDKVersions()
    {
        // Returns the live list, so changes made by callers show up in later calls.
        return _sdkVersions;
    }

    public Activity getActivity()
    {
        return _mainActivity;
    }

    //for storing the global singleton object
    private static DarkMatter _instance;

    //Get singleton instance
    public static DarkMatter getInstance()
    {
        if(_instance == null)
        {
            // Created lazily on first use, with no arguments. Until preInitialize and initialize
            // run, the activity, tokens and IDs are null.
            _instance = new DarkMatter();
        }
        return _instance;
    }

    //Resets all data associated with the DarkMatter object.
    public static void reset()
    {
        // Only the activity survives a reset. IDs, tokens, SDK versions and the initialized flag
        // are discarded, so initialize must be called again.
        Activity mainActivity = getInstance()._mainActivity;
        _instance = new DarkMatter();
        _instance.preInitialize(mainActivity);
    }


    // used to get the MID
    public String getRalvidorID()
    {
        // Lookup order: memory first, then player prefs, then the native source.
        if (NativeUtilities.isNullOrEmpty(_ralvidorID))
        {
            // If false, load cached MID from player prefs
            if(!_checkedCachedMID)
            {
                // The flag is set before the lookup, so a lookup that finds nothing is not
                // retried. Later calls return the empty value until setRalvidorID is called.
                _checkedCachedMID = true;          // Only ever do this once

                // cache not empty
                if (PlayerPrefs.HasKey(DarkMatter.PREFSKEY_MAGMICID))
                {
                    // set from cache
                    _ralvidorID = PlayerPrefs.GetString(DarkMatter.PREFSKEY_MAGMICID);
                    // Null or empty check
                    if (NativeUtilities.isNullOrEmpty(_ralvidorID))
                    {
                        // Try loading from native source
                        // set from native plugin
                        _ralvidorID = NativeUtilities.getRalvidorID();

                        // finally if null or empty just set null
                        if (NativeUtilities.isNullOrEmpty(_ralvidorID))
                        {
                            _ralvidorID = null;
                        }
                    }
                }
                // not cached
                else
                {
                    // Not cached, reach out to native util to poll to see if it exists

                    // set from native util
                    setRalvidorID(NativeUtilities.getRalvidorID());
                }
            }
        }
        return _ralvidorID;
    }

    // sets the MID
    public void setRalvidorID( String mid )
    {
        // Every call overwrites both stores, including with null or empty values.
        _ralvidorID = mid;

        // Cache this in the native utilities
        NativeUtilities.saveRalvidorID(_ralvidorID);
        // save this in player prefs
        PlayerPrefs.SetString(DarkMatter.PREFSKEY_MAGMICID, _ralvidorID);
    }

    // Used to get the current user's id
    public String getUserID()
    {
        // Unlike the MID, prefs are read again on every call while the value is empty.
        if (NativeUtilities.isNullOrEmpty(_userID))
        {
            // If cached player prefs key exists, load
            if (PlayerPrefs.HasKey(DarkMatter.PREFSKEY_USERID))
            {
                // first time resort to load cached user id
                _userID = PlayerPrefs.GetString(DarkMatter.PREFSKEY_USERID);
            }
        }
        return _userID;
    }

    //  sets the user ID
    public void setUserID(String userID)
    {
        _userID = userID;

        PlayerPrefs.SetString(DarkMatter.PREFSKEY_USERID, userID);
    }

    // Returns the device ID from native
    public String getDeviceID()
    {
        // The native source is queried on every call until it returns a non-empty value.
        if (NativeUtilities.isNullOrEmpty(_deviceID))
        {
            // Set from native device if it was null or empty
            _deviceID = NativeUtilities.getDeviceID();
        }
        return _deviceID;
    }

    public String getGameVersion()
    {
        return _gameVersion;
    }

    public String getPlatformID()
    {
        return _platformID;
    }

    public void setPlatformID(String platformID)
    {
        _platformID = platformID;
    }

    public String getGameID()
    {
        return _gameID;
    }

    public void setGameID(String gameID)
    {
        _gameID = gameID;
    }

    public String getGameToken()
    {
        // The token is chosen by the debug flag at call time. Both are null before initialize.
        return _isDebugBuild ? _devToken : _prodToken;
    }

    private static int _logLevel = Log.VERBOSE;
    public static void Log(final int logLevel, final String classAndMethod, final String message, final Throwable throwable)
    {
        // Levels below the one initialize set are not logged.
        if ((logLevel == 0 ? Log.VERBOSE : logLevel) < _logLevel)
            return;
        switch (logLevel)
        {
            // Level 0 is treated as VERBOSE, and ASSERT goes to the error log. Any other unknown
            // value logs an error under the "Log" tag, and the caller's message is dropped.
            case 0:
            case Log.VERBOSE:
                Log.v(DARKMATTER_LOG_TAG + classAndMethod, message, throwable);
                break;
            case Log.DEBUG:
                Log.d(DARKMATTER_LOG_TAG + classAndMethod, message, throwable);
                break;
            case Log.INFO:
                Log.i(DARKMATTER_LOG_TAG + classAndMethod, message, throwable);
                break;
            case Log.WARN:
                Log.w(DARKMATTER_LOG_TAG + classAndMethod, message, throwable);
                break;
            case Log.ERROR:
            case Log.ASSERT:
                Log.e(DARKMATTER_LOG_TAG + classAndMethod, message, throwable);
                break;
            default:
                Log.e(DARKMATTER_LOG_TAG + "Log", "Error - unsupported log level.");
                break;

        }
    }

    /**************************************************************************************************************\
     *      Initialize must be called before any of the other darkmatter libraries are initialized.
     *
     *      To correctly implement initialize: pass in the gameid, devToken, prodToken.
     *          - devToken = token used on debug builds to identify the bundle
     *          - prodToken = token used on release and production/store builds to identify the bundle
     *          - the boolean isDebugBuild is used to determine which token to use.
     *
     *      preInitialize() must be called first to set the main activity.
     *
     **************************************************************************************************************/

    public void preInitialize(Activity mainActivity)
    {
        // Must run before anything that calls getActivity, such as AndroidFileUtilities, which
        // otherwise gets null.
        _mainActivity = mainActivity;
    }

    public void initialize(String gameID, String devToken, String prodToken, boolean isDebugBuild)
    {
        initialize(gameID, devToken, prodToken, NativeUtilities.getGameVersion(), isDebugBuild);
    }

    public void initialize(String gameID, String devToken, String prodToken, String gameVersion, boolean isDebugBuild)
    {
        DarkMatter.Log(Log.DEBUG, "core", "initialize", null);
        _gameID = gameID;
        _devToken = devToken;
        _prodToken = prodToken;
        _gameVersion = gameVersion;
        _isDebugBuild = isDebugBuild;
        _logLevel = isDebugBuild ? Log.DEBUG : Log.ERROR;

        // Each call appends again, so repeated initialization adds duplicate entries to the
        // version list.
        addSDKVersion(SDK_VERSION);

        // Initialize player prefs database
        PlayerPrefs.initialize();

        // Initialize native utilities
        NativeUtilities.initialize();

        // Set last, only after PlayerPrefs and NativeUtilities have been initialized.
        _initialized = true;
    }

    public void addSDKVersion(String sdkver)
    {
        _sdkVersions.add(sdkver);
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Always reports the result as not handled.
        return false;
    }
}
