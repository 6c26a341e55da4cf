/*
 * Keeps a small versioned JSON record on external storage that holds a user ID, and answers
 * device, locale, app-version and proxy queries for the rest of the library. initialize reads the
 * record file into the shared static localRecord and starts a background task that hashes the
 * advertising ID into _advertisingID. getProperty reads from localRecord, while saveProperty
 * rebuilds localRecord and writes it back through saveData. Locale and package queries go through
 * the activity held by the DarkMatter singleton and return an empty string while none is set. All
 * state is static, so every caller shares the one record and device ID.
 */
package com.ralvidor.darkmatter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.json.JSONObject;

public class NativeUtilities {
    /* Ralvidor */
    private static final String MID_KEY = "ralvidorID";
    /**
     * The record is a JSON object with the version string under fileVersion and the properties in
     * a nested object under userInfo, for example
     * {"fileVersion":"1.0.1","userInfo":{"ralvidorID":<id>}}.
     */
    private static final String USERINFO_KEY = "userInfo";
    private static final String VERSION_KEY = "fileVersion";

    /* Dark Matter */
    private static final String DARKMATTERSHAREDLOCALRECORDMINVERSION = "0.0.0";
    /**
     * getProperty reads a record only when its version is strictly between the min and this max. A
     * record stored at exactly 2.0.0 compares equal to the max and is not read.
     */
    private static final String DARKMATTERSHAREDLOCALRECORDMAXVERSION = "2.0.0";
    /**
     * Version written into every rebuilt record; saveProperty also compares against it to decide
     * whether an existing record is rebuilt.
     */
    private static final String DARKMATTERSHAREDLOCALRECORDVERSION = "1.0.1";

    /**
     * Parsed record shared by every read and write; null until loadData parses a file or
     * saveProperty builds one.
     */
    private static JSONObject localRecord = null;

    /**
     * Hex MD5 of the advertising ID, set by GetGoogleAdIDTask when it finishes. It stays empty
     * before then, and also when ad tracking is limited or the lookup fails.
     */
    private static String _advertisingID = "";

    /*
     Initialize values when Dark Matter starts up.
     */
    public static void initialize() {
        //load in the data from the local record file
        loadData();
        // The lookup runs on an AsyncTask worker, so initialize returns before _advertisingID is
        // set and getDeviceID gives "" until onPostExecute runs.
        new GetGoogleAdIDTask().execute();
    }

    /**
     * Decodes the whole file as UTF-8 JSON into localRecord. Unreadable storage, a null byte array
     * or bad JSON leaves localRecord unchanged, and parse errors are only logged.
     */
    private static void loadData() {
        if (AndroidFileUtilities.isExternalStorageReadable()) {
            byte[] loadedRecordBytes = AndroidFileUtilities.getBytesFromFile(LOCALRECORD_FILE, LOCALRECORD_DIRECTORY, true);

            if (loadedRecordBytes != null) {
                try {
                    String loadedRecordString = new String(loadedRecordBytes, LOCALRECORD_CHARSET);
                    localRecord = new JSONObject(loadedRecordString);
                } catch (Exception e) {
                    DarkMatter.Log(Log.ERROR, "DarkMatter.NativeUtilities", "loadData Error", e);
                }
            }
        }
    }

    /**
     * Writes localRecord back to the same directory and file that loadData reads; nothing is
     * written when storage is not writable or no record exists.
     */
    private static void saveData() {
        if (AndroidFileUtilities.isExternalStorageWritable()) {
            byte[] recordBytes = null;

            if (localRecord != null) {
                recordBytes = localRecord.toString().getBytes(LOCALRECORD_CHARSET);
            }

            if (recordBytes != null) {
                AndroidFileUtilities.writeBytesToFile(LOCALRECORD_FILE, LOCALRECORD_DIRECTORY, true, recordBytes);
            }
        }
    }

    public static String getRalvidorID() {
        return getProperty(MID_KEY);
    }

    /**
     * Returns a userInfo value only when the record carries a fileVersion inside the supported
     * range and the value is non-empty. A missing record, version, userInfo or key, or an empty
     * string, all yield null.
     */
    public static String getProperty(String property) {
        String toReturn = null;

        if (localRecord != null) {
            if (localRecord.has(VERSION_KEY)) {
                String version = localRecord.optString(VERSION_KEY, "0");

                //only read records within the supported version range
                Version localVersion = new Version(version);
                Version minVersion = new Version(DARKMATTERSHAREDLOCALRECORDMINVERSION);
                Version maxVersion = new Version(DARKMATTERSHAREDLOCALRECORDMAXVERSION);

                String property_value = null;

                if (localVersion.compareTo(minVersion) > 0 && localVersion.compareTo(maxVersion) < 0) {
                    if (localRecord.has(USERINFO_KEY)) {
                        JSONObject userInfo = localRecord.optJSONObject(USERINFO_KEY);

                        if (userInfo.has(property)) {
                            property_value = userInfo.optString(property, null);
                        }
                    }
                }

                //prevent null and empty string returns
                if (!isNullOrEmpty(property_value)) {
                    toReturn = property_value;
                }
            }
        }

        return toReturn;
    }

    public static void saveRalvidorID(String mid) {
        saveProperty(MID_KEY, mid);
    }

    /**
     * The value is stored only by rebuilding the record. When the record is missing, has no
     * version, or its version compares at or below DARKMATTERSHAREDLOCALRECORDVERSION, a fresh
     * record holding just this one property replaces localRecord and is saved, so any other
     * userInfo entries are dropped. When the stored version compares higher, neither memory nor
     * the file changes.
     */
    private static void saveProperty(String property, String val) {
        boolean fileNeedsUpgrade = false;

        if (localRecord != null) {
            if (localRecord.has(VERSION_KEY)) {
                String version = localRecord.optString(VERSION_KEY, "0");

                Version localVersion = new Version(version);

                // Example: a stored "1.0.1" compares equal to the constant, compareTo gives 0, and
                // the record is rebuilt.
                fileNeedsUpgrade = new Version(DARKMATTERSHAREDLOCALRECORDVERSION).compareTo(localVersion) >= 0;
            } else {
                //hasn't been set to a version so it needs to be upgraded
                fileNeedsUpgrade = true;
            }
        } else {
            //no local record loaded so it needs to be upgraded
            fileNeedsUpgrade = true;
        }

        //upgrade file if needed
        if (fileNeedsUpgrade) {
            try {
                localRecord = new JSONObject();
                JSONObject userInfo = new JSONObject();
                userInfo.put(property, val);
                localRecord.put(VERSION_KEY, DARKMATTERSHAREDLOCALRECORDVERSION);
                localRecord.put(USERINFO_KEY, userInfo);

                saveData();
            } catch (Exception ex) {
                //file failed to be upgraded
            }
        }

    }

    public static String getDeviceID() {
        return _advertisingID;
    }

    public static String getDeviceOS() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceString() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * Country of the activity's current configuration locale as Locale.getCountry gives it, such
     * as "US", or empty when the locale has none or no activity is set.
     */
    public static String getCountryCode() {
        if (DarkMatter.getInstance().getActivity()!=null) {
            return DarkMatter.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
        }
        return "";
    }

    /**
     * getDisplayLanguage gives the language's name shown in the default locale, such as "English",
     * not a language code.
     */
    public static String getLanguage() {
        if (DarkMatter.getInstance().getActivity()!=null) {
            return DarkMatter.getInstance().getActivity().getResources().getConfiguration().locale.getDisplayLanguage();
        }
        return "";
    }

    public static boolean isSimulator() {
        // Both underscores are optional, so any PRODUCT containing "sdk" matches, for example
        // "sdk_gphone_x86".
        return android.os.Build.PRODUCT.matches(".*_?sdk_?.*");
    }

    /**
     * versionName is the human-readable version; any package lookup failure yields "".
     */
    public static String getGameVersion() {
        if (DarkMatter.getInstance().getActivity()!=null) {
            try {
                return DarkMatter.getInstance().getActivity().getPackageManager().getPackageInfo(DarkMatter.getInstance().getActivity().getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * versionCode is the integer build number, turned into a string such as "12".
     */
    public static String getBundleVersion() {
        if (DarkMatter.getInstance().getActivity()!=null) {
            try {
                return String.valueOf(DarkMatter.getInstance().getActivity().getPackageManager().getPackageInfo(DarkMatter.getInstance().getActivity().getPackageName(), 0).versionCode);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Unlike the other activity queries, this one has no null check, so an activity must be set
     * before calling it. A labelRes of 0 means the label was given as literal text, so
     * nonLocalizedLabel is used instead of a string resource.
     */
    public static String getApplicationName() {
        Context context = DarkMatter.getInstance().getActivity().getApplicationContext();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Reads the JVM system properties, which are null when no proxy is configured.
     */
    public static String getHTTPProxyHost() {
        return System.getProperty("http.proxyHost");
    }

    public static String getHTTPProxyPort() {
        return System.getProperty("http.proxyPort");
    }

    /**
     * Lowercase hex of the digest, two characters per byte. Example: byte -1 masks to 255 and
     * gives "ff", and byte 10 gives "a", which is padded to "0a". Returns "" when hashing failed.
     */
    private static String MD5(String toHash) {
        byte[] hashBytes = MD5Bytes(toHash);
        if (hashBytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }

           return sb.toString();
        }

        return "";
    }

    /**
     * %02x formats a negative Byte as its unsigned value, so -1 becomes "ff" and every byte gives
     * exactly two characters.
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * String.getBytes() with no argument uses the platform default charset.
     */
    private static byte[] MD5Bytes(String toHash) {
        return MD5Bytes(toHash.getBytes());
    }

    /**
     * Forces the result to exactly HASH_SIZE bytes, truncating a longer digest or filling a
     * shorter one with zeros. Any exception is printed and null is returned, which MD5 turns into
     * "".
     */
    private static byte[] MD5Bytes(byte[] toHash) {
        try {
            MessageDigest digestor = MessageDigest.getInstance("MD5");

            digestor.update(toHash);

            byte[] retVal = digestor.digest();

            if (retVal.length != HASH_SIZE) {
                byte[] paddedHash = new byte[HASH_SIZE];
                for (int i = 0; i < HASH_SIZE; i++) {
                    if (i < retVal.length) {
                        paddedHash[i] = retVal[i];
                    } else {
                        paddedHash[i] = (byte)0;
                    }
                }
                retVal = paddedHash;
            }

            return retVal;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Needs the DarkMatter activity to be set when it runs, since its application context is
     * passed to the advertising ID client.
     */
    private static class GetGoogleAdIDTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;

            final Activity activity = DarkMatter.getInstance().getActivity();
            try {
                // getAdvertisingIdInfo blocks on Google Play services, which is why it runs in
                // doInBackground rather than on the main thread.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            // A null adInfo after any of the three caught exceptions, or a user who limited ad
            // tracking, gives an empty ID instead of a hash.
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                return NativeUtilities.MD5(adInfo.getId());
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the static field is assigned there after
            // the background work completes.
            NativeUtilities._advertisingID = result;
        }
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    private static final String LOCALRECORD_DIRECTORY = "/Android/data/com.ralvidor.darkmatter/files/";
    private static final String LOCALRECORD_FILE = "LocalRecord.dat";
    private static final Charset LOCALRECORD_CHARSET = Charset.forName("UTF-8");

    /**
     * An MD5 digest is 16 bytes long, which MD5Bytes enforces.
     */
    private static final int HASH_SIZE = 16;

    private static final int MAX_FILE_SIZE = 10485760;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
