/*
 * Checks the log file's rotation, line format, echo to the system log and export under
 * Robolectric. It plants a large old log and exports it untouched, logs one line, waits for the
 * writer thread, and then checks the new file, the rotated copy and the joined export.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void logLinesGoToTheRotatedFileAndExportOldestFirst() throws Exception {
        // A default zone far from UTC, so that the later check shows the stamps are written in UTC
        // and not in local time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        Context context = Application.context();
        File log = new File(context.getFilesDir(), "KGLogAnalytics.log");
        // Nine bytes times 61440 lines is 552960 bytes, the size that the rotation header reports.
        String old = "old line\n".repeat(60 * 1024);
        Files.writeString(log.toPath(), old);
        // An export before the writer thread has handled any message still gives the log so far.
        assertEquals(old, read(context, Log.FileURIs()));

        Log.echoToSystemLogs(true);
        Log.log("played %s for %d s", null, 42);
        String line = "played (null) for 42 s\n";
        // Polls up to 50 times at 100 ms each, about 5 s in all, for the writer thread to append
        // the line.
        for (int i = 0; i < 50 && !(log.exists() && Files.readString(log.toPath()).contains(line)); i++) {
            Thread.sleep(100);
        }
        String text = Files.readString(log.toPath());
        String stamp = "(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}) ";
        // The new file must hold only the rotation header and the line, each after a millisecond
        // timestamp, with the null argument written as (null).
        assertTrue(text, text.matches(stamp + "=== Log started \\(552960 bytes\\) \\(rotated\\)\n" + stamp + Pattern.quote(line)));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(text.substring(0, 23)).getTime() - System.currentTimeMillis()) < 60_000);
        assertEquals(old, Files.readString(new File(context.getFilesDir(), "KGLogAnalytics.log.1").toPath()));
        assertEquals("played (null) for 42 s", ShadowLog.getLogsForTag("PugpigProducts").get(0).msg);

        // The export puts the rotated copy before the current file, oldest first, in one Uri.
        assertEquals(old + text, read(context, Log.FileURIs()));
    }

    private static String read(Context context, ArrayList<Uri> uris) throws Exception {
        assertEquals(1, uris.size());
        try (InputStream in = context.getContentResolver().openInputStream(uris.get(0))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
