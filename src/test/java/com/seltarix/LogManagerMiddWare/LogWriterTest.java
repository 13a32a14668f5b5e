/*
 * Runs LogWriter under Robolectric against the app's external cache folder, checking a first open,
 * a second open on the same day and a line routed through LogManagerMiddWare, all in one test
 * because each step builds on the files the step before left.
 */
package com.seltarix.LogManagerMiddWare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesTheDaysFileAndClearsOlderDaysAtTheFirstOpenOfADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getExternalCacheDir(), "key_lib");
        // mkdirs returning true asserts that the folder is new, so no earlier run's files are
        // present.
        assertTrue(folder.mkdirs());
        // A file named in the same day pattern but for another day, which the first open must
        // delete.
        File older = new File(folder, "00-01-01.txt");
        assertTrue(older.createNewFile());

        LogWriter writer = LogWriter.open(context);
        File today = new File(folder, new SimpleDateFormat("yy-MM-dd").format(new Date()) + ".txt");
        assertFalse(older.exists());
        writer.print("first line");
        writer.print(LogWriterTest.class, "method", "second line");
        String text = read(today);
        assertTrue(text.contains("first line"));
        // The class-and-method form writes the simple class name, a dot, the method and a colon,
        // with the text on the next line.
        assertTrue(text.contains("LogWriterTest.method:\nsecond line"));

        // Opened again on the same day, the file keeps what it had.
        LogWriter.open(context).print("third line");
        assertTrue(read(today).contains("first line"));
        assertEquals(1, folder.listFiles().length);

        // LogManagerMiddWare's lines reach the file that is open.
        LogManagerMiddWare.MiddAndTransE("Tag", "through the middleware");
        assertTrue(read(LogWriter.logFile).contains("E/Tag: through the middleware"));
    }
}
