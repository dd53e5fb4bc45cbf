/*
 * Drives the file log through the configuration. Each test writes a configuration file with a
 * LogEnable value, loads it with GlobalApp.initialize, logs through the shared logger, and reads
 * the files back from the app's external files dir. Filler appended straight to a log file pushes
 * it past the size limit, which exercises the switch between the two files.
 */
package app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.remotedesktop.GlobalApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The file log switched by the configuration's LogEnable. FileLogger keeps the current file name
 * for the whole process, so every test here leaves it at SessionLog1.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    private File dir;

    private void loadConfig(String logEnable) throws Exception {
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        // A minimal configuration with one session and one server, so the load reports 0 and only
        // LogEnable varies between tests.
        Files.writeString(new File(dir, "MotoRDP.xml").toPath(), "<MotoRDP LogEnable=\"" + logEnable + "\">"
                + "<Session Name=\"Office\"><Server Name=\"desk\" Address=\"desk.example\"/></Session></MotoRDP>");
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    /** Appends filler so that the next line takes the file past 500000 bytes. */
    private void fill(String name) throws Exception {
        Files.writeString(new File(dir, name).toPath(), "x".repeat(500000), StandardOpenOption.APPEND);
    }

    @Test
    public void logEnableWritesLinesToSessionLog1() throws Exception {
        loadConfig("1");
        // log returns true when the line was written.
        assertTrue(GlobalApp.getLogger().log("SessionActivity", "connecting"));
        GlobalApp.getLogger().log("SessionActivity", "connected");

        String log = read("SessionLog1.txt");
        // Each entry ends with the tag, the message and CRLF after a prefix this test does not pin
        // down, and the latest entry sits at the end of the file.
        assertTrue(log.contains(" - SessionActivity - connecting\r\n"));
        assertTrue(log.endsWith(" - SessionActivity - connected\r\n"));
    }

    @Test
    public void logEnableOffWritesNothing() throws Exception {
        loadConfig("0");
        GlobalApp.getLogger().log("SessionActivity", "connecting");
        assertFalse(new File(dir, "SessionLog1.txt").exists());
        assertFalse(new File(dir, "SessionLog2.txt").exists());
    }

    @Test
    public void past500000BytesTheLogAlternatesBetweenTheTwoFiles() throws Exception {
        loadConfig("1");
        GlobalApp.getLogger().log("Test", "first");
        fill("SessionLog1.txt");
        // This line still goes into the full first file, which is then closed with the marker. The
        // line after it opens the second file.
        GlobalApp.getLogger().log("Test", "over");
        GlobalApp.getLogger().log("Test", "second");
        assertTrue(read("SessionLog1.txt").endsWith(" - Test - over\r\nMax File Size Exceeded"));
        assertTrue(read("SessionLog2.txt").endsWith(" - Test - second\r\n"));

        // and back: the older first file is deleted and started anew
        fill("SessionLog2.txt");
        GlobalApp.getLogger().log("Test", "over");
        GlobalApp.getLogger().log("Test", "third");
        assertTrue(read("SessionLog2.txt").endsWith("Max File Size Exceeded"));
        String log = read("SessionLog1.txt");
        assertTrue(log.endsWith(" - Test - third\r\n"));
        assertFalse(log.contains("first"));
    }

    @Test
    public void withoutExternalStorageTheLogReportsFalse() throws Exception {
        loadConfig("1");
        // With the external storage state set to something other than mounted, log returns false
        // instead of writing.
        ShadowEnvironment.setExternalStorageState("unknown");
        assertFalse(GlobalApp.getLogger().log("SessionActivity", "connecting"));
    }
}
