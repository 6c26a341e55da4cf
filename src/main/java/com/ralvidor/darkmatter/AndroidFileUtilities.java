/*
 * Reads and writes whole files as byte arrays in three places: the app's private files directory,
 * external storage and the cache directory. getFile and getCacheFile turn a name into a File, and
 * the read, write and delete methods build on them. Internal and cache paths depend on the
 * activity held by the DarkMatter singleton, which preInitialize sets; without it those lookups
 * give null. Failures are reported by returning null or false and by logging, not by throwing.
 * Reads stop below a size cap, and writes always stop below DEFAULT_MAX_FILE_SIZE.
 */
package com.ralvidor.darkmatter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidFileUtilities
{
    /**
     * Size cap in bytes, 10 * 1024 * 1024 = 10485760, used by the reads that take no limit and by
     * both write methods.
     */
    public static final int DEFAULT_MAX_FILE_SIZE = 10 * 1024 * 1024;

    public static boolean isExternalStorageWritable()
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageWritable", "", null);
        // True only when the current activity holds the write permission and the storage state is
        // mounted; a read-only mount gives false.
        return ActivityCompat.checkSelfPermission(
                DarkMatter.getInstance().getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //////////////////////////////////////////////////////////////////////////
    // Checks if external storage is available to at least read
    public static boolean isExternalStorageReadable()
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.isExternalStorageReadable", "", null);
        // The permission is checked first; without it the storage state is never read and the
        // result is false.
        if (ActivityCompat.checkSelfPermission(
                DarkMatter.getInstance().getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            String state = Environment.getExternalStorageState();
            // A read-only mount counts as readable here, unlike in isExternalStorageWritable.
            return (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    // Returns the directory of external storage
    public static String getExternalDirectory(String dirPath)
    {
        // The root path and dirPath are joined as plain strings with no separator added, so
        // dirPath needs a leading one.
        return Environment.getExternalStorageDirectory() + dirPath;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //      Get file at fileDir/fileName on {@param isExternal} ext storage

    public static File getFile(String fileName, String fileDir, boolean isExternal)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getFile", "", null);
        // Both stay null when either argument is null or, for internal storage, when no activity
        // is set; the method then returns null without touching the disk.
        File file = null, fileDirPath = null;
        if(fileName != null && fileDir != null)
        {
            if (isExternal)
            {
                String fileDirString = getExternalDirectory(fileDir);
                fileDirPath = new File(fileDirString);
                // Joined again with no separator, so fileDir needs a trailing one: fileDir
                // "/saves/" plus "a.dat" gives the external root followed by /saves/a.dat.
                file = new File(fileDirString + fileName);
            }
            else
            {
                Activity a = DarkMatter.getInstance().getActivity();
                if (a != null)
                {
                    // Internal files sit under the activity's private files directory, with
                    // fileDir as a subpath.
                    fileDirPath = new File(a.getFilesDir(), fileDir);
                    file = new File(fileDirPath, fileName);
                }
            }
        }
        // Creates the parent directory so that a later FileOutputStream can open the file; if
        // mkdirs fails this is only logged and the File is still returned.
        if (fileDirPath != null && !fileDirPath.exists() && !fileDirPath.mkdirs())
        {
            DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Directory not created", null);
        }

        return file;
    }

    public static File getCacheFile(String fileName)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getCacheFile", "", null);
        Activity a = DarkMatter.getInstance().getActivity();
        File file = null;

        // An empty name is refused because it would resolve to the cache directory itself.
        if (fileName != null && !fileName.isEmpty() && a != null)
        {
            File fileDirPath = a.getCacheDir();
            // Only builds the path; the file may not exist yet.
            file = new File(fileDirPath, fileName);
        }

        if(file == null)
        {
            DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Error retrieving cache file", null);
        }
        return file;
    }

    //////////////////////////////////////////////////////////////////////////////////
    public static byte[] getBytesFromFile(String fileName, String fileDir, boolean isExternal)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile", "", null);
        return getBytesFromFile(fileName, fileDir, isExternal, DEFAULT_MAX_FILE_SIZE);
    }

    public static byte[] getBytesFromFile(String fileName, String fileDir, boolean isExternal, int maxFileSize)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.start", "", null);
        // Resolving through getFile can create the directory even though this call only reads.
        File file = getFile(fileName, fileDir, isExternal);
        if(file == null)
            return null;
        byte[] bytes = null;
        // A missing file gives null, while an existing empty file gives a zero-length array.
        if (file.exists())
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                int len = (int)file.length();
                // The limit is exclusive: with the default 10485760, a file of exactly 10485760
                // bytes is refused and one of 10485759 bytes is read.
                if(len >= maxFileSize)
                {
                    throw new IOException("File size >= 10 MB");
                }
                bytes = new byte[len];
                // readFully blocks until len bytes are in, and throws EOFException, an
                // IOException, if the file ends early, so a short read also returns null.
                new DataInputStream(is).readFully(bytes);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // Any failure, including the size check thrown above, shows up only as the null
                // return.
                bytes = null;
            }
            finally
            {
                // is stays null if the FileInputStream constructor failed, so close is skipped.
                if(is != null)
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.end", "", null);
        return bytes;
    }


    public static byte[] getBytesFromCacheFile(String fileName)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile", "", null);
        return getBytesFromCacheFile(fileName, DEFAULT_MAX_FILE_SIZE);
    }

    public static byte[] getBytesFromCacheFile(String fileName, int maxFileSize)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.start", "", null);
        // Same read logic as getBytesFromFile, but resolved through getCacheFile, which logs and
        // gives null for an empty name or a missing activity.
        File file = getCacheFile(fileName);
        if(file == null)
            return null;
        byte[] bytes = null;
        if (file.exists())
        {
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                int len = (int)file.length();
                // Same exclusive limit as the other read: a file of maxFileSize bytes or more
                // gives null.
                if(len >= maxFileSize)
                {
                    throw new IOException("File size >= 10 MB");
                }
                bytes = new byte[len];
                new DataInputStream(is).readFully(bytes);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                bytes = null;
            }
            finally
            {
                if(is != null)
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.getBytesFromCacheFile.end", "", null);
        return bytes;
    }


    public static boolean writeBytesToFile( String fileName,
                                            String fileDir,
                                            boolean isExternal,
                                            byte[] data)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.start", "", null);
        boolean success = false;
        OutputStream os = null;
        try
        {
            // The cap is checked before the path is resolved, so an oversized write never creates
            // the directory; it always uses DEFAULT_MAX_FILE_SIZE rather than a caller's limit.
            if(data.length >= DEFAULT_MAX_FILE_SIZE)
            {
                throw new IOException("File size >= 10 MB");
            }
            File file = getFile(fileName, fileDir, isExternal);
            // This early return skips the end log; finally still runs but has no stream to close.
            if(file == null)
                return false;
            // FileOutputStream truncates an existing file, so data replaces the old content rather
            // than being appended.
            os = new FileOutputStream(file);
            os.write(data);
            // Set only after write returns; a failure in close afterward is printed but leaves
            // success true.
            success = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(os != null)
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToFile.end", "", null);
        return success;
    }

    public static boolean writeBytesToCacheFile( String fileName, byte[] data)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.start", "", null);
        boolean success = false;
        OutputStream os = null;

        // Unlike writeBytesToFile, the name is checked here, so a null or empty name returns false
        // without an error log.
        if (fileName != null && !fileName.isEmpty())
        {
            try
            {
                if(data.length >= DEFAULT_MAX_FILE_SIZE)
                {
                    throw new IOException("File size >= 10 MB");
                }
                File file = getCacheFile(fileName);
                if(file == null)
                {
                    DarkMatter.Log(Log.ERROR, "DarkMatter.AndFileUtilities", "Cache file not created", null);
                }
                else
                {
                    os = new FileOutputStream(file);
                    os.write(data);
                    success = true;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                if (os != null)
                    try
                    {
                        os.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.getBytesFromFile.writeBytesToCacheFile.end", "", null);
        return success;
    }

    public static boolean deleteCacheFile(String filename)
    {
        DarkMatter.Log(Log.DEBUG, "AndroidFileUtilities.deleteFile : " + filename, "", null);

        if(filename == null || filename.isEmpty())
        {
            DarkMatter.Log(Log.ERROR, "AndroidFileUtilities.deleteFile error - filename is null or empty.", "", null);
            return false;
        }

        // The name was checked above, so a null result here can only come from a missing activity.
        File file = getCacheFile(filename);
        if(file != null)
        {
            // File.delete returns false when the file does not exist, so a missing cache file
            // looks the same as a failed delete.
            return file.delete();
        }
        else
        {
            DarkMatter.Log(Log.WARN, "AndroidFileUtilities.deleteFile - file:" + filename + " does not exist.", "", null);
        }

        return false;
    }
}
