/*
 * Robolectric tests that write MotoRDP.xml into the app's external files directory, call
 * GlobalApp.initialize(), and read the status code and session map that the static GlobalApp
 * exposes. A good file gives status 0 and its two sessions, and loading it again keeps both; a
 * truncated file gives -2, and deleting it afterwards gives -3.
 */
package com.symbol.remotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configuration file reaching the session list through GlobalApp.initialize(). */
@RunWith(RobolectricTestRunner.class)
public class GlobalAppTest {
    /**
     * Two sessions with distinct names, so the key set the first test expects is exactly Office
     * and Lab.
     */
    private static final String XML = "<MotoRDP>"
            + "<Session Name=\"Office\"><Server Name=\"desk\" Address=\"desk.example\"/></Session>"
            + "<Session Name=\"Lab\"><Server Name=\"lab\" Address=\"lab.example\"/></Session>"
            + "</MotoRDP>";

    private static File configFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "MotoRDP.xml");
        // writeString replaces any earlier content, so each test starts from this text.
        Files.writeString(file.toPath(), XML);
        return file;
    }

    @Test
    public void initializeLoadsTheFileIntoTheSessionListAndAReloadReplacesThem() throws Exception {
        configFile();
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
        assertEquals(Set.of("Office", "Lab"), GlobalApp.getSessionManager().getSessions().keySet());

        GlobalApp.initialize(); // the list's Refresh
        assertEquals(0, GlobalApp.getConfigStatus());
        assertEquals(2, GlobalApp.getSessionManager().getSessions().size());
    }

    @Test
    public void missingFileAfterARefusedOneGivesStatusMinusThree() throws Exception {
        File file = configFile();
        // An opened root with no closing tag, which the loader refuses with status -2.
        Files.writeString(file.toPath(), "<MotoRDP>");
        GlobalApp.initialize();
        assertEquals(-2, GlobalApp.getConfigStatus());

        assertTrue(file.delete());
        GlobalApp.initialize();
        assertEquals(-3, GlobalApp.getConfigStatus());
    }
}
