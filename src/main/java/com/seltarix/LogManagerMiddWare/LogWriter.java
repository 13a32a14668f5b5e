/*
 * Appends timestamped entries to one log file per day in a key_lib folder under the app's external
 * cache directory, or under external storage when no context is given. open() must run first: it
 * names the file after today's date, empties the folder when that file is new, and installs a
 * fresh static writer and time format. Both print methods and close() share that static writer, so
 * every reference writes to the same file, and their errors are printed rather than thrown.
 */
package com.seltarix.LogManagerMiddWare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class LogWriter {
    static File logFile;
    /**
     * Two-digit year, month and day, so each calendar day maps to exactly one file name.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yy-MM-dd");
    private static LogWriter instance;
    private static Writer writer;
    private static SimpleDateFormat timeFormat;
    public static Process process;


    /**
     * Creates the folder with any missing parents when it is absent; open() checks the outcome
     * itself by testing whether the folder exists.
     */
    public static void createFolder(String foldPath) {
        String txt = foldPath;
        File folder = new File(txt);
        if (!folder.exists()){
            if(!txt.endsWith(File.separator)){
                txt = txt + File.separator;
            }
            boolean flag = folder.mkdirs();
        }
    }

    public static LogWriter open(Context context) throws IOException {
        if (instance == null) {
            instance = new LogWriter();
        }
        File sdDir = null;
        if (context != null)
            sdDir = context.getExternalCacheDir();
        else
            sdDir = Environment.getExternalStorageDirectory();

        createFolder(sdDir + "/key_lib");

        File parent_dir = new File(sdDir, "key_lib");
        if (!parent_dir.exists()) {
            return null;
        }

        // Two opens on the same day pick the same file, which keeps its earlier entries.
        logFile = new File(parent_dir, fileDateFormat.format(new Date()) + ".txt");
        // A new day's log replaces all older log files
        if (!logFile.exists()) {
            File[] logFiles = parent_dir.listFiles();
            for (File f : logFiles) {
                f.delete();
            }
        }
        // Opens in append mode, so reopening on the same day continues the same file, after the
        // earlier writer is closed.
        if (writer != null) {
            writer.close();
        }
        // A 2048-char buffer; each print flushes it, so entries reach the file without waiting for
        // close().
        writer = new BufferedWriter(new FileWriter(logFile, true), 2048);
        timeFormat = new SimpleDateFormat("[yy-MM-dd HH:mm:ss]:");
        return instance;
    }

    public void close() {
        try {
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes three lines: for example, cls LogWriter, method "open" and log "ok" give the
     * timestamp line, then "LogWriter.open:", then "ok".
     */
    public void print(Class<?> cls, String method, String log) {
        try {
            writer.append(timeFormat.format(new Date()) + "\n");
            writer.append(cls.getSimpleName() + "." + method + ":" + "\n" + log + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other print, this entry starts with a newline, and s follows the timestamp on the
     * same line.
     */
    public void print(String s) {
        try {
            writer.append("\n" + timeFormat.format(new Date()));
            writer.append(s);
            writer.append("\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
