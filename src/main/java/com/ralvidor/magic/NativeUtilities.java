/*
 * Keeps a small JSON record on shared external storage and answers device questions: locale, IP
 * address, build strings, app version and a hashed advertising ID. onCreate must run first. It
 * stores the activity that the permission checks, locale lookups and version lookup use, loads any
 * existing record into localRecord, and starts the background ad-ID lookup. Reads go through
 * getProperty, which only trusts records whose fileVersion lies within the accepted range. Writes
 * go through saveProperty, which rebuilds the in-memory record and writes it back through
 * saveData.
 */
package com.ralvidor.magic;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralvidor.darkmatter.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Device-side helpers plus a JSON "local record" on external storage. The record holds a
 * fileVersion and a userInfo object keyed by ralvidorID and userID.
 */
public class NativeUtilities 
{
    private static final Charset LOCALRECORD_CHARSET = Charset.forName("UTF-8");
    private static final String LOCALRECORD_FILE = "LocalRecord.dat";
    private static final String LOCALRECORD_DIRECTORY = "/Android/data/com.ralvidor.magic/files/";

    private static String[] PERMISSIONS_STORAGE =
    { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Reads accept a record only if its fileVersion is strictly above the minimum and strictly
     * below the maximum; the current version is the one written on every save.
     */
    private static final String MAGICSHAREDLOCALRECORDMINVERSION = "0.0.0";
    private static final String MAGICSHAREDLOCALRECORDMAXVERSION = "2.0.0";
    private static final String MAGICSHAREDLOCALRECORDVERSION = "1.0.1";

    private static final String VERSION_KEY = "fileVersion";
    private static final String USERINFO_KEY = "userInfo";
    private static final String MID_KEY = "ralvidorID";
    private static final String USERID_KEY = "userID";

    /**
     * In-memory copy of the record; null until loadData parses a file or saveProperty builds one.
     */
    private static JSONObject localRecord = null;

    private static Activity mMainActivity = null;

    /**
     * Both reading and writing refuse data of this size or more (10,485,760 bytes).
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024 * 10; // 10MB
    /**
     * Magic.onCreate stores its activity before calling this, which the ad-ID task depends on
     * because it reads Magic.getActivity().
     */
    public static void onCreate(Activity mainActivity)
    {
        mMainActivity = mainActivity;
        // Loading must happen here, before any getProperty call, or lookups see a null record and
        // return null.
        loadData();

        new GetGoogleAdIDTask().execute(); // AsyncTask (on another thread).
    }

    /**
     * Stays "" until the ad-ID task finishes, and stays "" if the lookup fails or ad tracking is
     * limited.
     */
    private static String _advertisingID = "";

    private static boolean isExternalStorageWritable()
    {
        // Both checks need mMainActivity, so they only work after onCreate.
        if (ActivityCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }

        return false;
    }

    private static boolean isExternalStorageReadable()
    {
        if (ActivityCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        return false;
    }

    private static String getDirectory()
    {
        // The path ends in a fixed package directory, not the running app's own, so every app
        // using this code reads and writes the same file.
        return Environment.getExternalStorageDirectory().toString() + LOCALRECORD_DIRECTORY;
    }

    private static File getFile(String fileName, String dirPath)
    {
        File dirFile = new File(dirPath);
        File file = new File(dirPath + fileName);
        // Creates the directory as a side effect even when only reading; the File is returned
        // whether or not creation worked.
        boolean dirExists = (dirFile.exists() || dirFile.mkdirs());
        if (!dirExists)
        {
            Log.e("Magic.NativeUtilities", "Directory not created");
        }
        return file;
    }

    private static void loadData()
    {
        // If storage is unreadable, the file is missing or parsing fails, localRecord keeps its
        // previous value, which is null on first load.
        if (isExternalStorageReadable ()) {
            byte[] fileData = getBytes(LOCALRECORD_FILE, getDirectory());
            // see if we had any data we could load
            if (fileData != null) {
                try {
                    String jsonString = new String(fileData, LOCALRECORD_CHARSET);
                    localRecord = new JSONObject(jsonString);

                } catch (Exception e) {

                    Log.e("Magic", "loadData Error");
                    e.printStackTrace();
                    // continue and create a new one
                }
            }
        }
    }

    private static void saveData()
    {
        if (isExternalStorageWritable ()) {
            // localRecord must be non-null here; saveProperty only calls this after building one.
            byte[] dataBytes = localRecord.toString().getBytes(LOCALRECORD_CHARSET);

            if (dataBytes != null)
            {
                FileOutputStream fos = null;
                try
                {
                    if (dataBytes.length < MAX_FILE_SIZE)
                    {
                        File newFile = getFile(LOCALRECORD_FILE, getDirectory());
                        // FileOutputStream truncates the existing file, so the whole record is
                        // replaced by the new contents.
                        fos = new FileOutputStream(newFile);

                        fos.write(dataBytes);
                    } else
                    {
                        // Thrown only to reach the shared catch, which prints it, so an oversized
                        // record is silently not written.
                        throw new IOException("File size >= 10 MB");
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                } finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    private static byte[] getBytes(String fileName, String dirPath)
    {
        File file = getFile(fileName, dirPath);
        byte[] bytes = null;
        if (file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                // Only one read() call fills the buffer; a null result means the file was missing,
                // too large or failed to read.
                int fileSize = (int) file.length();

                if (fileSize < MAX_FILE_SIZE)
                {
                    bytes = new byte[fileSize];
                    fis.read(bytes);
                } else
                {
                    throw new IOException("File size >= 10 MB");
                }

            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bytes;
    }


    public static String getCountryCode()
    {
        String countryCode = "";

        if(mMainActivity != null)
        {
            countryCode = mMainActivity.getResources().getConfiguration().locale.getCountry();
        }

        return countryCode;

    }

    public static String getLanguage()
    {
        String language = "";

        if(mMainActivity != null)
        {
            // Returns the language's display name in the default locale, e.g. "English" on an
            // English device, not a code like "en".
            language = mMainActivity.getResources().getConfiguration().locale.getDisplayLanguage();
        }

        return language;
    }

    public static String getIPAddress()
    {
        String ip = "";

        try
        {
            // Every non-loopback address on every interface overwrites ip, so the last one
            // enumerated wins; any exception leaves whatever was found so far, or "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addresses = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addresses)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        ip = addr.getHostAddress().toUpperCase();
                    }
                }
            }
        }
        catch (Exception ex) { }

        return ip;
    }

    public static String getRalvidorID()
    {
        return getProperty(MID_KEY);
    }

    public static String getUserID()
    {
        return getProperty(USERID_KEY);
    }

    public static String getProperty(String key)
    {
        String propertyValue = null;
        boolean hasProperty = false;

        // A missing record or one without fileVersion yields null for every key.
        boolean hasVersion = (localRecord != null) && localRecord.has(VERSION_KEY);

        if (hasVersion)
        {
            String fileVersion = "0";
            try
            {
                fileVersion = localRecord.optString(VERSION_KEY, "0");
            }
            catch (Exception e)
            {
                fileVersion = "0";
            }

            Version localVersion = new Version(fileVersion);
            Version minVersion = new Version(MAGICSHAREDLOCALRECORDMINVERSION);
            Version maxVersion = new Version(MAGICSHAREDLOCALRECORDMAXVERSION);

            // Example: "1.0.1" is above "0.0.0" and below "2.0.0", so it is read; a record at
            // "2.0.0" or "0.0.0" is ignored.
            boolean isBigger = localVersion.compareTo(minVersion) > 0;
            boolean isSmaller = localVersion.compareTo(maxVersion) < 0;

            hasProperty = isBigger && isSmaller;

            if (hasProperty)
            {
                if (localRecord.has(USERINFO_KEY))
                {
                    JSONObject user =  localRecord.optJSONObject(USERINFO_KEY);
                    if (user.has(key))
                    {
                        String property = null;
                        try
                        {
                            property = user.optString(key, null);
                        }
                        catch (Exception e)
                        {
                            property = null;
                        }

                        // An empty string is treated as absent, so callers get null rather than
                        // "", which Magic.getRalvidorID relies on when it falls back.
                        if (!isNullOrEmpty(property))
                        {
                            propertyValue = property;
                        }
                    }
                }

            }
        }
        return propertyValue;
    }

    public static void saveRalvidorID(String MID)
    {
        saveProperty(MID_KEY, MID);
    }

    public static void saveUserID(String userID)
    {
        saveProperty(USERID_KEY, userID);
    }

    /**
     * Rewrites the record only when none exists or its version is at or below the current one;
     * a newer record is left unchanged.
     */
    private static void saveProperty(String key, String value)
    {
        boolean newLocalRecord = false;
        boolean hasVersion = (localRecord != null) && localRecord.has(VERSION_KEY);
        if (hasVersion)
        {
            String fileVersion = "0";
            try
            {
                fileVersion = localRecord.optString(VERSION_KEY, "0");
            }
            catch (Exception e)
            {
                fileVersion = "0";
            }

            Version localVersion = new Version(fileVersion);
            Version currentVersion = new Version(MAGICSHAREDLOCALRECORDVERSION);

            // Example: an existing record at "1.0.1" compares equal to the current version, so it
            // is rebuilt.
            newLocalRecord = currentVersion.compareTo(localVersion) >= 0;
        }
        else
        {
            newLocalRecord = true;
        }

        if (newLocalRecord)
        {
            try
            {
                // The new record holds only the key passed in, so a value stored earlier under the
                // other key is not carried into the rewritten file.
                localRecord = new JSONObject();
                JSONObject user = new JSONObject();
                // With a null value, org.json's put removes the key, leaving userInfo empty.
                user.put(key, value);

                localRecord.put(VERSION_KEY, MAGICSHAREDLOCALRECORDVERSION);
                localRecord.put(USERINFO_KEY, user);

                // localRecord is already replaced in memory before the write, so later reads see
                // the new value even if the file could not be written.
                saveData();
            }
            catch (Exception e)
            {

            }
        }
    }

    public static String getDeviceID()
    {
        return _advertisingID;
    }

    public static String getDeviceOS()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceString()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getGameVersion()
    {
        String version = "";

        if (mMainActivity != null)
        {
            try
            {
                version = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0).versionName;
            }
            catch (Exception ex)
            {
                version = "";
            }
        }
        return version;
    }

    /**
     * Runs the ad-ID lookup on a background thread because it must not run on the main thread;
     * onPostExecute then stores the result on the UI thread.
     */
    private static class GetGoogleAdIDTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {

            String advertisingID = "";
            AdvertisingIdClient.Info idInfo = null;
            Activity activity = Magic.getActivity();

            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // When ad tracking is limited, the raw ID is not used and the device ID stays "".
            if (idInfo != null && !idInfo.isLimitAdTrackingEnabled()) {
                advertisingID = NativeUtilities.MD5(idInfo.getId());
            }

            return advertisingID;
        }

        @Override
        protected void onPostExecute(String advertisingID) {
            NativeUtilities._advertisingID = advertisingID;
        }
    }

    private static final int HASH_SIZE = 16;

    private static String MD5(String stringToHash)
    {
        byte[] hashBytes = MD5Bytes(stringToHash);

        if(hashBytes != null)
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes)
            {
                // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff"; a value
                // like 10 gives "a" and is padded to "0a", so the result is always two hex digits
                // per byte.
                String hex = Integer.toHexString(b & 0xFF);
                while(hex.length() < 2)
                {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            return sb.toString();
        }

        return "";
    }

    public static String byteArrayToHex(byte[] bytes)
    {
        StringBuilder retVal = new StringBuilder(bytes.length * 2);
        for (byte b: bytes)
        {
            // The %02x format renders a negative byte as its unsigned value, so the output matches
            // the MD5 method's lowercase two-digit encoding.
            retVal.append(String.format("%02x", b));
        }

        return retVal.toString();
    }

    private static byte[] MD5Bytes(String stringToHash)
    {
        // getBytes() uses the platform default charset, not the record's UTF-8.
        return MD5Bytes(stringToHash.getBytes());
    }

    private static byte[] MD5Bytes(byte[] bytesToHash)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");

            md.update(bytesToHash);
            byte[] hashBytes = md.digest();

            // Any digest whose length differs from 16 is copied into 16 bytes, cut short or
            // zero-filled, so callers always get HASH_SIZE bytes.
            if(hashBytes.length != HASH_SIZE)
            {
                byte[] paddedHash = new byte[HASH_SIZE];

                for(int i = 0; i < HASH_SIZE; i++)
                {
                    if (i < hashBytes.length)
                    {
                        paddedHash[i] = hashBytes[i];
                    }
                    else
                    {
                        paddedHash[i] = (byte) 0x00;
                    }
                }

                hashBytes = paddedHash;
            }

            return hashBytes;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // A null result makes MD5 return "".
        return null;
    }

    public static boolean isSimulator()
    {
        // The optional underscores add nothing, so any product name containing "sdk", such as
        // "sdk_gphone_x86", matches.
        return Build.PRODUCT.matches(".*_?sdk_?.*");
    }

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.isEmpty();
    }
}
