/*
 * Singleton holding a JSON manifest as a nested map, with path lookups that convert values to a
 * requested type, plus timestamps that track when the manifest was last checked and when it
 * expires. Initialize runs loadManifest, which restores timestamps from PlayerPrefs and reads the
 * saved manifest file only when a stored hash exists. It then runs initialize, which reads the
 * expiry period out of the manifest. Current server time is estimated as the last server timestamp
 * plus local time elapsed since the last check. externallySetManifest merges a manifest in from a
 * JSON string and resets the hash to empty.
 */
package com.ralvidor.darkmatter.gameservice;

import android.util.Log;

import com.ralvidor.darkmatter.AndroidFileUtilities;
import com.ralvidor.darkmatter.DarkMatter;
import com.ralvidor.darkmatter.JSONHelper;
import com.ralvidor.darkmatter.PlayerPrefs;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class manifest {
    // PlayerPrefs Keys
    private static final String LAST_CHECK_TIME_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.timeOfLastCheck";
    private static final String LAST_SERVER_TIME_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.lastServerTimestamp";
    /**
     * The presence of this key decides whether loadManifest reads the saved manifest file at all.
     */
    private static final String MANIFEST_HASH_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.Hash";
    private static final String MANIFEST_EXPIRY_PREFS_KEY = "Ralvidor.Libraries.DarkMatter.Manifest.manifestExpiryTimestamp";

    // Manifest Keys
    private static final String MANIFEST_HASH_MF_KEY = "manifest_hash";
    private static final String NEW_MANIFEST_MF_KEY = "new_manifest";
    private static final String CHECK_FOR_UPDATE_NEW_MANIFEST = "The manifest has been updated";
    private static final String CHECK_FOR_UPDATE_NO_UPDATE_REQUIRED = "No manifest update required";
    private static final String TIMESTAMP_MF_KEY = "timestamp";
    private static final String MANIFEST_BASE_GET_URL = "/manifest/";
    private static final String MANIFEST_HAS_NEW_URL = "hasnew/";
    private static final String PID_MF_KEY = "pid";
    private static final String MID_MF_KEY = "mid";
    private static final String USERTYPES_MF_KEY = "usertypes";
    private static final String QA_MF_KEY = "qa";
    private static final String MANIFEST_MF_KEY = "manifest";
    private static final String MANIFEST_SAVEFILE = "darkmatter_manifest.dat";
    private static final Charset MANIFEST_FILE_CHARSET = Charset.forName("UTF-8");

    private boolean _initialized;
    private boolean _checkingForUpdate;
    private static manifest _instance = null;
    private Date _lastServerTimestamp = null;
    private Date _timeOfLastCheck = null;
    private Date _manifestExpiryTime = null;
    /**
     * Held in seconds; updateManifestExpiry multiplies by MILLIS_PER_SECOND.
     */
    private long _manifestExpiryPeriod = MANIFEST_EXPIRY_PERIOD_DEFAULT;

    private Map<String, Object> _localManifest = null;
    private String _localManifestHash = null;

    private static final long MANIFEST_EXPIRY_PERIOD_DEFAULT = 604800;  // 1 week of seconds
    private static final String MANIFEST_MF_EXPIRY_PERIOD_KEY = "expiryPeriod";

    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * Starts with an empty map, so lookups and externallySetManifest work before anything is
     * loaded.
     */
    private manifest() {
        _localManifest = JSONHelper.MakeMap(Object.class, new JSONObject());
    }

    /**
     * Lazily creates the single instance on first call; after reset the next call builds a fresh,
     * empty one.
     */
    public static manifest getInstance() {
        if (_instance == null) {
            _instance = new manifest();
        }

        return _instance;
    }

    public static void reset() {
        _instance = null;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public boolean hasManifest() {
        return _localManifest != null && !_localManifest.isEmpty();
    }

    public boolean isCheckingForUpdate() { return _checkingForUpdate; }

    public Date getTimeOfLastCheck() {
        return _timeOfLastCheck;
    }

    public Date getLastServerTimestamp() {
        return  _lastServerTimestamp;
    }

    /**
     * Example: last check at local time 1,000 ms with server time 5,000 ms; at local time 1,600
     * this returns 5,600. Returns null if either stamp is unset or the local clock now reads
     * earlier than the last check.
     */
    public Date getCurrentServerTimestamp() {
        if (_timeOfLastCheck != null && _lastServerTimestamp != null) {
            long timePassed = (new Date()).getTime() - _timeOfLastCheck.getTime();
            if (timePassed < 0) {
                return null;
            }

            return new Date(_lastServerTimestamp.getTime() + timePassed);
        }

        return null;
    }

    public void preInitialize() {
        loadManifest();
    }

    /**
     * Runs after loadManifest so the expiry period comes from the loaded manifest.
     */
    public void initialize() {
        updateValuesFromManifest(this);

        _initialized = true;
    }

    /**
     * Magic's module entry point: preInitialize, then initialize.
     */
    public void Initialize() {
        Initialize(false);
    }

    /**
     * A manifest handed in from outside (e.g. from Unity) replaces the saved copy, so that copy is
     * not loaded.
     */
    public void Initialize(boolean externallySetManifest) {
        if (!externallySetManifest) {
            preInitialize();
        }
        initialize();
    }

    public boolean IsInitialized() {
        return isInitialized();
    }

    // The manifest has no work of its own to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Drops only the hash, both in memory and in PlayerPrefs. The map stays usable, but the next
     * loadManifest skips the saved file because the hash key is gone.
     */
    public void invalidateManifest() {
        DarkMatter.Log(Log.WARN, "Manifest.invalidateManifest", "", null);
        _localManifestHash = null;
        PlayerPrefs.DeleteKey(MANIFEST_HASH_PREFS_KEY);
    }

    /**
     * Walks keys as a path: all but the last name nested maps, and the last names the value.
     * Example: getValue(Long.class, 5L, "manifest", "expiryPeriod") reads manifest.expiryPeriod. A
     * missing node, a failed conversion or an empty keys array gives defaultValue; the empty array
     * fails through an out-of-range index that the catch handles.
     */
    public <T> T getValue(Class<T> clazz, T defaultValue, String... keys) {
        T retVal = null;
        try {
            Map<String, Object> currentLevel = _localManifest;
            boolean manifestNodeNotFound = false;
            for (int i = 0; i < (keys.length - 1); i++) {
                if (currentLevel.containsKey(keys[i])) {
                    // An intermediate value that is not a map throws ClassCastException, which the
                    // catch turns into the default.
                    currentLevel = (Map<String, Object>)currentLevel.get(keys[i]);
                } else {
                    manifestNodeNotFound = true;
                    break;
                }
            }

            if (!manifestNodeNotFound && currentLevel.containsKey(keys[keys.length - 1])) {
                String key = keys[keys.length - 1];
                if (currentLevel.get(key) != null) {

                    if (clazz.equals(JSONObject.class)) {
                        retVal = clazz.cast(JSONHelper.DumpJSON(currentLevel.get(key)));
                    }
                    else if (clazz.equals(String.class)) {
                        // Any value is stringified, so the number 42 becomes "42".
                        retVal = clazz.cast(String.valueOf(currentLevel.get(key)));
                    }
                    else if ( clazz.equals(Boolean.class) ||
                            clazz.equals(Short.class) ||
                            clazz.equals(Integer.class) ||
                            clazz.equals(Long.class) ||
                            clazz.equals(Float.class) ||
                            clazz.equals(Double.class) ||
                            clazz.equals(Byte.class) ||
                            clazz.isEnum()) {

                        // Example: the string "300" with clazz Long invokes Long.valueOf("300")
                        // reflectively. For an enum, its valueOf picks the constant by name, and
                        // an unknown name throws into the catch.
                        if (currentLevel.get(key) != null &&
                            currentLevel.get(key).getClass().equals(String.class)) {

                            Method method = clazz.getDeclaredMethod("valueOf", String.class);
                            Object object = method.invoke(null, currentLevel.get(key));
                            retVal = clazz.cast(object);
                        }
                        else {
                            // A non-string value must already be an instance of clazz, otherwise
                            // the cast throws and the default is returned.
                            retVal = clazz.cast(currentLevel.get(key));
                        }
                    }
                    else {
                        //everything else
                        retVal = clazz.cast(currentLevel.get(key));
                    }
                }
            }
        }
        catch (Exception ex) {
            DarkMatter.Log(Log.ERROR,"Manifest.getValue", "Exception when looking for value.", ex);
            retVal = defaultValue;
        }

        // With a null default, a missing value comes back as null.
        if (retVal == null && defaultValue != null) {
            DarkMatter.Log(Log.INFO,"Manifest.getValue", "did not find manifest node returning default.", null);
            retVal = defaultValue;
        }

        return retVal;
    }

    private void loadManifest() {
        DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", "", null);
        Map<String, Object> loadedManifest = null;
        String loadedHash = null;
        byte[] rawManifestData = null;

        if (PlayerPrefs.HasKey(LAST_CHECK_TIME_PREFS_KEY)) {
            // A stored value that is not a number makes parseLong throw, and loadManifest does not
            // catch it.
            _timeOfLastCheck = new Date(Long.parseLong(PlayerPrefs.GetString(LAST_CHECK_TIME_PREFS_KEY)));
        }

        if (PlayerPrefs.HasKey(LAST_SERVER_TIME_PREFS_KEY)) {
            _lastServerTimestamp = new Date(Long.parseLong(PlayerPrefs.GetString(LAST_SERVER_TIME_PREFS_KEY)));
        }

        if (PlayerPrefs.HasKey(MANIFEST_EXPIRY_PREFS_KEY)) {
            _manifestExpiryTime = new Date(Long.parseLong(PlayerPrefs.GetString(MANIFEST_EXPIRY_PREFS_KEY)));
        } else {
            // set the manifest expiry at the load time plus default expiry period
            updateManifestExpiry();
        }

        if (PlayerPrefs.HasKey(MANIFEST_HASH_PREFS_KEY)) {
            loadedHash = PlayerPrefs.GetString(MANIFEST_HASH_PREFS_KEY);

            DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " attempting to load previously saved manifest file.", null);
            rawManifestData = AndroidFileUtilities.getBytesFromCacheFile(MANIFEST_SAVEFILE);
            JSONObject loadedManifestJSON = null;
            String loadedManifestString = null;
            if (rawManifestData != null) {
                try {
                    DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest json string.", null);
                    loadedManifestString = new String(rawManifestData, MANIFEST_FILE_CHARSET);
                    loadedManifestJSON = new JSONObject(loadedManifestString);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadedManifestJSON = null;
                }
            }
            else
            {
                DarkMatter.Log(Log.INFO, "Manifest.loadManifest", "No locally saved manifest.", null);
            }

            if (loadedManifestJSON != null) {
                DarkMatter.Log(Log.DEBUG, "Manifest.loadManifest", " building manifest hashmap.", null);
                loadedManifest = JSONHelper.MakeMap(Object.class, loadedManifestJSON);
            }
        }

        // The hash and map are replaced together, and only when the file parsed; otherwise the
        // existing map, empty after construction, is kept.
        if (loadedManifest != null) {
            _localManifestHash = loadedHash;
            _localManifest = loadedManifest;
        }
    }

    /**
     * Saves the server timestamp, the hash and, when the map is non-empty and storage is writable,
     * the manifest file.
     */
    private void saveManifest() {
        DarkMatter.Log(Log.DEBUG, "Manifest.saveManifest", "", null);
        if (_lastServerTimestamp != null) {
            PlayerPrefs.SetString(LAST_SERVER_TIME_PREFS_KEY, Long.toString(_lastServerTimestamp.getTime()));
        }

        // Passing a null value to SharedPreferences.Editor.putString removes the key, so a null
        // hash clears the stored one.
        PlayerPrefs.SetString(MANIFEST_HASH_PREFS_KEY, _localManifestHash);

        if (_localManifest != null && !_localManifest.isEmpty() && AndroidFileUtilities.isExternalStorageWritable()) {
            byte[] manifestFileData = JSONHelper.Dump(_localManifest).getBytes(MANIFEST_FILE_CHARSET);
            if (manifestFileData != null) {
                DarkMatter.Log(Log.DEBUG, "Manifest.saveManifest", " attempting manifest file write.", null);
                if (!AndroidFileUtilities.writeBytesToCacheFile(MANIFEST_SAVEFILE, manifestFileData)) {
                    DarkMatter.Log(Log.WARN, "Manifest.saveManifest", "Failed to save to Manifest file.", null);
                }
            }
        }
    }

    private void updateTimeOfLastCheck() {
        _timeOfLastCheck = new Date();
        PlayerPrefs.SetString(LAST_CHECK_TIME_PREFS_KEY, Long.toString(_timeOfLastCheck.getTime()));
    }

    /**
     * Example: the default 604,800 seconds times 1,000 adds 604,800,000 ms to now. The product is
     * computed as a long, so it does not overflow an int.
     */
    private void updateManifestExpiry() {
        Date currentTime = new Date();
        _manifestExpiryTime = new Date(currentTime.getTime() + _manifestExpiryPeriod * MILLIS_PER_SECOND);

        PlayerPrefs.SetString(MANIFEST_EXPIRY_PREFS_KEY, Long.toString(_manifestExpiryTime.getTime()));
    }

    /**
     * Copies the expiry period from the given instance's manifest.expiryPeriod into this one,
     * falling back to the default when it is absent.
     */
    public void updateValuesFromManifest(manifest man) {
        DarkMatter.Log(Log.DEBUG, "Manifest.updateValuesFromManifest:", "", null);
        _manifestExpiryPeriod = man.getValue(Long.class, MANIFEST_EXPIRY_PERIOD_DEFAULT, MANIFEST_MF_KEY, MANIFEST_MF_EXPIRY_PERIOD_KEY);
    }

    /**
     * True once the current time reaches or passes the expiry; false while no expiry is set.
     */
    public boolean hasManifestExpiryElapsed() {
        boolean retVal = false;
        if (_manifestExpiryTime != null) {
            Date currentTime = new Date();
            long timeElapsed = currentTime.getTime() - _manifestExpiryTime.getTime();
            if (timeElapsed >= 0) {
                retVal = true;
            }
        }
        return retVal;
    }

    public void externallySetManifest(String newManifestString) {
        DarkMatter.Log(Log.DEBUG, "Manifest.externallySetManifest adding - ", newManifestString, null);
        JSONObject newManifest = null;
        try {
            DarkMatter.Log(Log.DEBUG, "Manifest.externallySetManifest", " create json file from string.", null);
            newManifest = new JSONObject(newManifestString);
        } catch (Exception e) {
            DarkMatter.Log(Log.ERROR, "Manifest.externallySetManifest", "error : " + e.getMessage(), e);
        }

        if (newManifest != null) {
            // An empty hash marks a manifest that did not come from the saved file.
            _localManifestHash = "";
            try {
                // putAll overwrites matching top-level keys and keeps the others, and nested maps
                // are replaced whole rather than merged. Nothing is written to disk here.
                _localManifest.putAll(JSONHelper.MakeMap(Object.class, newManifest));
            } catch (Exception e) {
                DarkMatter.Log(Log.ERROR, "Manifest.externallySetManifest", "error : " + e.getMessage(), e);
            }
        }
    }
}
