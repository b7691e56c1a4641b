/*
 * Checks that the app's crash handler writes a timestamped report into crashDir and removes old
 * reports, by calling the main thread's handler directly. The class-level setup swaps the JVM
 * default handler for a no-op and puts the saved one back afterwards, so the chained call ends
 * nothing.
 */
package com.norratra.iot.message;

import com.norratra.iot.AppTestBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B2: an uncaught exception on the main thread leaves a report in filesDir/crashDir. */
public class CrashReportTest extends AppTestBase {

    /**
     * The default handler saved before the swap and restored after all tests.
     */
    private static Thread.UncaughtExceptionHandler before;

    /** The handler the crash handler chains to; on a phone it ends the process, here it does nothing. */
    @BeforeClass
    public static void harmlessDefaultHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    }

    @AfterClass
    public static void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void crashWritesReportAndDropsOldOnes() throws Exception {
        File dir = new File(app.getFilesDir(), "crashDir");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old_crash.txt"), recent = new File(dir, "recent_crash.txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Ages of 6000 and 3000 ms sit on either side of the handler's cut-off, so only the older
        // file may be removed.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 6000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 3000));
        Thread main = Thread.currentThread();
        // Calling the handler directly runs the report code on this thread without throwing
        // anything.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // Only names of the form yyyy-MM-dd_HH_mm_ss_crash.txt count. That excludes the two files
        // made above, so exactly one new report must exist.
        File[] reports = dir.listFiles((d, name) -> name.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}_crash\\.txt"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report names the thread after its fixed label and holds the exception's toString.
        assertTrue(report.contains("线程 = " + main.getName()));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
    }
}
