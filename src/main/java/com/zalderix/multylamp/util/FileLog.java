/*
 * Resolves the app's folders (external pictures, external cache, an internal image cache and
 * internal files), recursively empties folders, copies files and appends timestamped lines to a
 * log file on external storage. The log file is chosen and emptied on an explicit init or lazily
 * on the first write. write is synchronized, so lines from different threads do not interleave.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The app's folders and files, and a log file of the data that goes to and comes from the lamps.
 */
public class FileLog {
    private static File logFile;

    /**
     * The folder of the room, scene and mode pictures.
     */
    public static String getPicturesDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // mkdirs creates the folder when it is missing and does nothing when it already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The external cache folder, where the camera and the crop put temp.jpg.
     */
    public static String getCachePath(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * The disk cache folder of the shown images.
     */
    public static String getCacheDir(Context context) {
        return new File(context.getCacheDir(), "images").getAbsolutePath();
    }

    public static String getDataPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Deletes everything inside dir.
     */
    public static void clearDir(File dir) {
        clearDir(dir, null);
    }

    /**
     * Deletes everything inside dir but the entry named keepName.
     */
    public static void clearDir(File dir, String keepName) {
        // A null dir, or one that is not a directory, gives a null listing, and nothing is
        // deleted.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // keepName applies only at the top level: the recursive call passes null, so entries
            // with the same name inside subfolders are deleted. With a null keepName, equals is
            // always false and nothing is skipped.
            if (f.getName().equals(keepName)) continue;
            // Subfolders are emptied first because File.delete removes a directory only when it is
            // empty.
            if (f.isDirectory()) clearDir(f);
            f.delete();
        }
    }

    public static void copyFile(File from, File to, boolean overwrite) {
        // An existing target is left untouched unless overwrite is true; a missing target is
        // always written.
        if (to.exists() && !overwrite) return;
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks. read returns -1 at the end of the stream, which ends the
            // loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new log file.
     */
    public static void init() {
        // Each init deletes the previous log, so the file holds only lines written since the last
        // init. The folder is created first so that later appends can create the file.
        logFile = new File(Environment.getExternalStorageDirectory(), "multylamp/log.txt");
        logFile.getParentFile().mkdirs();
        logFile.delete();
    }

    public static synchronized void write(String text) {
        // The first write in a process starts a fresh log through init.
        if (logFile == null) init();
        try {
            // The file is opened in append mode for every line and closed straight after. Each
            // line starts with Date.toString of the current time.
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(new Date() + " " + text + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
