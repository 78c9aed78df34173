package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sharing.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends log messages to a file on a background thread.
 */
public class Log
{
    /**
     * Separator and terminator bytes are written after each timestamp and message, giving one line
     * per message.
     */
    final private static byte spaceBytes   [] = new byte [] { ' ' };
    final private static byte newLineBytes [] = new byte [] { '\n' };

    final private static DateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                                 Locale.US);

    private static Log sharedInstance = null;

    /**
     * The queue has no capacity limit, so offer() in logFormatted always succeeds and never blocks
     * the caller. Only the writer thread takes from it.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    private FileOutputStream logFileStream = null;
    private boolean initialised = false;
    private boolean echoToSysLogs = false;
    private String shareFile                   = null;
    private final String logName;

    private Log(String name) {
        if(name.isEmpty()) {
            throw new IllegalArgumentException("Log file name cannot be empty");
        }
        logName = name;
        // The writer thread polls every 100 ms until the application files directory exists.
        // Messages logged before then wait in the queue, so none are lost. An interrupt ends the
        // loop for good.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("KGLogger");
                while (true) {
                    try {
                        // We need the application files directory before we can start to log
                        if (Application.filesDir() == null) {
                            Thread.sleep(100);
                            continue;
                        }
                        // take() blocks until a message arrives, so messages are written one at a
                        // time in the order they were queued.
                        writeToFile(messages.take());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }).start();
    }

    public static ArrayList<Uri> FileURIs() {
        return sharedManager().exportUris();
    }

    /**
     * Appends one log file from the files directory to the end of shareFile. A log file that does
     * not exist yet is skipped without error.
     */
    private void appendLogFileToShareFile(String fileName) {
        try {
            String inFilePath = StringUtils.stringByAppendingPathComponent(Application.context().getFilesDir().getAbsolutePath(),
                    fileName);
            FileChannel src = new FileInputStream(inFilePath).getChannel();
            FileChannel dest;
            try {
                dest = new FileOutputStream(shareFile, true).getChannel();
            } catch (FileNotFoundException e) {
                src.close();
                throw e;
            }
            try {
                // Writing starts at the current end, so content appended by an earlier call is
                // kept.
                dest.position(dest.size());
                src.transferTo(0, src.size(), dest);
            } finally {
                try {
                    src.close();
                } catch (IOException e) {
                }
                try {
                    dest.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void echoToSystemLogs(boolean echoToSysLogs) {
        sharedManager().echoToSysLogs = echoToSysLogs;
    }

    /**
     * The old share file is deleted first, then the rotated log and the current log are appended.
     * The result reads oldest to newest.
     */
    private synchronized ArrayList<Uri> exportUris() {
        if (shareFile == null) {
            // Nothing has been written in this run yet, so the writer thread has not set the path.
            shareFile = shareFilePath();
        }
        FileManager.removeItemAtPath(shareFile);
        new File(shareFile).getParentFile().mkdirs();

        // Concatenate logs onto share file
        appendLogFileToShareFile(logName + ".1");
        appendLogFileToShareFile(logName);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(FileProvider.externalUriForURL(URLUtils.fileURLWithPath(shareFile)));
        return uris;
    }

    public static void log(String format, Object... objects)
    {
    	sharedManager().logFormatted(format, objects);
    }

    /**
     * Arguments that are not numbers are turned into strings, so %s works for any object and null
     * prints as "(null)". Numbers are kept as they are so numeric conversions such as %d still
     * apply. The caller's varargs array is changed in place.
     */
    private void logFormatted(String format, Object... objects) {
        for (int i = 0; i < objects.length; ++i) {
            // If this is not a number convert to string
            if (!(objects[i] instanceof Number)) {
                objects[i] = objects[i] == null ? "(null)" : objects[i].toString();
            }
        }
        String finalMessage = String.format(format, objects);
        if (echoToSysLogs) {
            android.util.Log.w("PugpigProducts", finalMessage);
        }
        // The file is written later on the writer thread, not on the caller's thread.
        messages.offer(finalMessage);
    }

    private static String shareFilePath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                                                          "Library/PugpigLog.txt");
    }

    private static synchronized Log sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new Log("KGLogAnalytics.log");
        }
        return sharedInstance;
    }

    private void writeToFile(String message) {

        if (!initialised) {
            // This is set before the work below because the start marker at the end calls
            // writeToFile again, and that call must skip this block.
            initialised = true;

            // Ensure that when logs are printed, the date is displayed in UTC rather than local time.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The share file is rebuilt on each export, so any copy left from a previous run is
            // removed here. One that an export in this run has already made is kept; the lock
            // keeps an export from running between the check and the removal.
            synchronized (this) {
                if (shareFile == null) {
                    shareFile = shareFilePath();
                    FileManager.removeItemAtPath(shareFile);
                }
            }
            
            File file = new File(Application.context().getFilesDir(), logName);

            String status;
            if (file.exists()) {
            	// If the file exists already, get its current size and store in the status
                status = "(" + file.length() + " bytes)";

                //0.5 MB
                if (file.length() > (512 * 1024)) {
                    // If the file is bigger than 0.5 MB, rotate the log (waterfall it down 1 level)
                    File rotated = new File(Application.context().getFilesDir(), logName + ".1");
                    if (rotated.exists()) {
                        rotated.delete();
                    }
                    file.renameTo(rotated);
                    status += " (rotated)";
                }

                // Open the file in PRIVATE & APPEND mode
                try { logFileStream = Application.context().openFileOutput(logName, Context.MODE_PRIVATE | Context.MODE_APPEND); } catch (FileNotFoundException e) { }
            } else {
                // Create the file into MODE_PRIVATE (note no APPEND, as no point)
                try { logFileStream = Application.context().openFileOutput(logName, Context.MODE_PRIVATE); } catch (FileNotFoundException e) { }
                status = "(created)";
            }

            // Log the start of a new run.
            writeToFile("=== Log started " + status);
        }

        // Do nothing if for some reason we can't create the file
        if (logFileStream != null) {
            try {
                // Each line has the form "yyyy-MM-dd HH:mm:ss.SSS <message>" in UTC. Strings are
                // encoded with the platform default charset.
                logFileStream.write(dateFormat.format(new Date()).getBytes());
                logFileStream.write(spaceBytes);
                logFileStream.write(message.getBytes());
                logFileStream.write(newLineBytes);
            } catch (Exception e) {
                //too late to log this error...
            }
        }
    }
}
