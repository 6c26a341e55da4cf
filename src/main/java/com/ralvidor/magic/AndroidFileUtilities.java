package com.ralvidor.magic;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static file helpers for internal, external and cache storage. Reads return null on any failure,
 * and writes return a success flag. Writes, and reads using the default limit, reject files of
 * DEFAULT_MAX_FILE_SIZE (10 * 1024 * 1024 = 10,485,760 bytes) or more.
 */
public class AndroidFileUtilities {
    /**
     * Default Max File size to read/write from disk.
     */
    public final static int DEFAULT_MAX_FILE_SIZE = 10 * 1024 * 1024;

    /**
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalStorageWritable() {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageWritable", "", null);
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks if external storage is available to at least read
     */
    public static boolean isExternalStorageReadable() {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageReadable", "", null);
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns the external storage paths.
     *
     * @param path sub directory path
     * @return external storage path.
     */
    public static String getExternalDirectory(String path) {
        // This is plain concatenation with no separator added, so path should begin with "/". For
        // example, "/saves/" yields "<storage root>/saves/".
        return Environment.getExternalStorageDirectory() + path;
    }

    /**
     * Returns an instance of a File
     *
     * @param fileName filename for the file
     * @param path     the directory path of the file, relative to the application's files
     *                 directory or to external storage
     * @param external indicates if the file should be opened on external storage
     *
     * @return an instance of a File
     */
    public static File getFile(String fileName, String path, boolean external) {
        // Returns null when fileName or path is null, or when internal storage is requested and no
        // activity is available.
        File dir = null;
        File file = null;

        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getFile", "", null);

        if (fileName != null && path != null) {
            if (external) {

                // On external storage the file path is built by concatenation, so path must end
                // with a separator. For internal storage, File(dir, fileName) supplies the
                // separator.
                path = getExternalDirectory(path);
                dir = new File(path);
                file = new File(path + fileName);
            } else {
                Activity context = Magic.getActivity();
                if (context != null) {
                    dir = new File(context.getFilesDir(), path);
                    file = new File(dir, fileName);
                }
            }
            // A missing directory is created before returning. A mkdirs failure is only logged,
            // and the File is still returned.
            if (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("Magic.AndFileUtilities", "Directory not created");
                }
            }
        }
        return file;
    }

    /**
     * Returns a File found in the application's cache directory
     *
     * @param fileName filename for the file
     * @return the cache file
     */
    public static File getCacheFile(String fileName) {
        // Only a path is built here; the file itself is neither created nor checked. A null name,
        // an empty name or no activity yields null.
        File file = null;

        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getCacheFile", "", null);
        Activity context = Magic.getActivity();
        if (fileName != null && !fileName.isEmpty()) {
            if (context != null) {
                file = new File(context.getCacheDir(), fileName);
            }
        }

        if (file == null) {
            Log.e("Magic.AndFileUtilities", "Error retrieving cache file");
        }
        return file;
    }

    /**
     * Gets a byte[] from the disk
     *
     * @param fileName filename for the file
     * @param path     the relative or absolute path of the file from the application's data
     *                 directory.
     * @param external indicates if the file should be opened on external storage
     * @return a byte[] of the file bytes or null.
     */
    public static byte[] getBytesFromFile(String fileName, String path, boolean external) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile", "", null);
        return getBytesFromFile(fileName, path, external, DEFAULT_MAX_FILE_SIZE);
    }

    /**
     * Gets a byte[] from the disk
     *
     * @param fileName    filename for the file
     * @param path        the relative or absolute path of the file from the application's data
     *                    directory.
     * @param external    indicates if the file should be opened on external storage
     * @param maxFileSize is the maximum size of the file to read in before failing.
     * @return a byte[] of the file bytes or null.
     */
    public static byte[] getBytesFromFile(
            String fileName, String path, boolean external, int maxFileSize) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.start", "", null);
        FileInputStream fis = null;
        byte[] byteData = null;

        File file = getFile(fileName, path, external);

        // An absent file, or none (no activity, or a null name or path), yields null without
        // opening anything.
        if (file != null && file.exists()) {
            try {
                fis = new FileInputStream(file);
                // The limit is exclusive and is checked against the length after it is cast to
                // int. With the default, 10,485,759 bytes is the largest file read, and 10,485,760
                // is rejected.
                int size = (int) file.length();
                if (size >= maxFileSize) {
                    throw new IOException("File size >= 10 MB");
                }

                byteData = new byte[size];
                new DataInputStream(fis).readFully(byteData);
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure returns null and never partial data.
                byteData = null;
            } finally {
                // The stream is closed on every path. A failing close is only printed and does not
                // change the result.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.end", "", null);
        return byteData;
    }


    /**
     * Returns a byte array from the application's cache directory
     *
     * @param fileName fileName of the file to load
     * @return a byte array if successful, else null
     */
    public static byte[] getBytesFromCacheFile(String fileName) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile", "", null);
        return getBytesFromCacheFile(fileName, DEFAULT_MAX_FILE_SIZE);
    }

    /**
     * Returns a byte array from the application's cache directory
     *
     * @param fileName    fileName of the file to load
     * @param maxFileSize is the maximum size of the file to read in before failing.
     * @return a byte array if successful, else null
     */
    public static byte[] getBytesFromCacheFile(String fileName, int maxFileSize) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.start", "", null);
        FileInputStream fis = null;
        byte[] byteData = null;

        File file = getCacheFile(fileName);
        // Same rules as getBytesFromFile, applied to the application's cache directory.
        if (file != null && file.exists()) {
            try {
                fis = new FileInputStream(file);
                int size = (int) file.length();

                if (size >= maxFileSize) {
                    throw new IOException("File size >= 10 MB");
                }

                byteData = new byte[size];
                new DataInputStream(fis).readFully(byteData);
            } catch (IOException e) {
                e.printStackTrace();
                byteData = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.end", "", null);
        return byteData;
    }

    /**
     * Writes a byte[] to the disk
     *
     * @param fileName filename for the file
     * @param path     the relative or absolute path of the file from the application's data
     *                 directory.
     * @param external indicates if the file should be opened on external storage
     * @param byteData a byte[] of data to write to the file
     * @return success indicator
     */
    public static boolean writeBytesToFile(
            String fileName, String path, boolean external, byte[] byteData) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.start", "", null);
        OutputStream out = null;
        // success starts true; an IOException clears it, and no file (no activity, or a null
        // name or path) returns false.
        boolean success = true;

        try {
            // The size check runs before the file is opened, so an oversized array leaves any
            // existing file unchanged. Writes always use the default limit.
            if (byteData.length >= DEFAULT_MAX_FILE_SIZE) {
                throw new IOException("File size >= 10 MB");
            }

            File file = getFile(fileName, path, external);
            if (file == null) {
                return false;
            }
            // Opening the stream truncates an existing file before the new bytes are written.
            out = new FileOutputStream(file);
            out.write(byteData);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.end", "", null);
        return success;
    }

    /**
     * Writes a byte array to the application's cache directory
     *
     * @param fileName fileName of the file to write to
     * @param byteData a byte array containing the byte data to write
     * @return success indicator
     */
    public static boolean writeBytesToCacheFile(String fileName, byte[] byteData) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.start", "", null);
        OutputStream out = null;
        // Unlike writeBytesToFile, success starts false and is set only after the bytes are
        // written. A null or empty name returns false without touching the disk.
        boolean success = false;
        if (fileName != null && !fileName.isEmpty()) {
            try {
                if (byteData.length >= DEFAULT_MAX_FILE_SIZE) {
                    throw new IOException("File size >= 10 MB");
                }

                File file = getCacheFile(fileName);
                if (file != null) {
                    out = new FileOutputStream(file);
                    out.write(byteData);
                    success = true;
                } else {
                    Log.e("Magic.AndFileUtilities", "Cache file not created");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.end", "", null);
        return success;
    }

    /**
     * Deletes a file from the cache directory
     *
     * @param fileName fileName of the file to delete
     * @return true if the file was successfully deleted
     */
    public static boolean deleteCacheFile(String fileName) {
        Magic.Log(Log.DEBUG, "AndroidFileUtilities.deleteFile : " + fileName, "", null);
        boolean result = false;

        if (fileName != null && !fileName.isEmpty()) {
            File file = getCacheFile(fileName);
            if (file != null) {
                // The name has already been checked, so a null file here means no activity was
                // available. A file that does not exist is reported by delete returning false.
                result = file.delete();
            } else {
                Magic.Log(
                        Log.WARN,
                        "AndroidFileUtilities.deleteFile - file:" + fileName + " does not exist.",
                        "",
                        null);
            }
        } else {
            Magic.Log(Log.ERROR, "AndroidFileUtilities.deleteFile error - filename is null or empty.", "", null);
        }
        return result;
    }
}
