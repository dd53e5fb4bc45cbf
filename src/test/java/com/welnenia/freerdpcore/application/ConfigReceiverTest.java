/*
 * Robolectric tests that deliver configuration broadcasts to the app and check the open session
 * list and the saved MotoRDP.xml, reusing SessionListTest's helpers. One action carries Base64
 * text split across numbered ValueNofM extras, the other the whole Base64 text in one extra. A
 * good configuration replaces the rows and the saved file; a missing part or a session without an
 * address shows an error, and the file and sessions stay as they were.
 */
package com.welnenia.freerdpcore.application;

import static com.symbol.remotedesktop.activities.SessionListTest.config;
import static com.symbol.remotedesktop.activities.SessionListTest.configFile;
import static com.symbol.remotedesktop.activities.SessionListTest.dialogMessage;
import static com.symbol.remotedesktop.activities.SessionListTest.openList;
import static com.symbol.remotedesktop.activities.SessionListTest.rows;
import static com.symbol.remotedesktop.activities.SessionListTest.tap;
import static com.symbol.remotedesktop.activities.SessionListTest.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.symbol.remotedesktop.R;
import com.symbol.remotedesktop.activities.SessionListTest;
import com.symbol.remotedesktop.activities.SessionSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/** Remote configuration: ConfigReceiver's broadcasts reach the open session list. */
@RunWith(RobolectricTestRunner.class)
public class ConfigReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * UTF-8 bytes encoded with the standard Base64 alphabet, as both actions carry them.
     */
    private static String base64(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ACTION_CONFIG_CHANGE with the Base64 text in 16-character parts ValueNofM, leaving out part
     * skip. Past nine parts the receiver meets the keys out of order (Value10ofM comes first).
     */
    private static Intent parts(String xml, int skip) {
        String text = base64(xml);
        // Ceiling division: text of 100 characters gives (100 + 15) / 16 = 7 parts, the seventh
        // holding the last 4.
        int count = (text.length() + 15) / 16;
        Intent intent = new Intent("com.symbol.remotedesktop.ACTION_CONFIG_CHANGE");
        // Counting down adds the highest part first; skip 0 matches no part, so all parts are
        // sent.
        for (int n = count; n >= 1; n--) {
            if (n != skip) {
                // The end index is capped at the text length, so the last part may be shorter than
                // 16.
                intent.putExtra("Value" + n + "of" + count, text.substring((n - 1) * 16, Math.min(n * 16, text.length())));
            }
        }
        return intent;
    }

    /** Sends the broadcast as an administrator's tool does; the manifest's receiver gets it. */
    private void send(Intent intent) {
        // setPackage makes the broadcast explicit to this app, so it is delivered to the receiver
        // the manifest declares.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Runs the receiver and any list update it posts before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String saved() throws Exception {
        return new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() {
        SessionListTest.freshProcess();
    }

    @Test
    public void bothActionsReplaceTheOpenListAndSaveTheFile() throws Exception {
        writeConfig(config("Old"));
        SessionSelectionActivity list = openList().get();
        assertEquals(Arrays.asList("Old"), rows(list));

        Intent change = parts(config("Two", "One"), 0);
        // More than nine parts, so the case in which Value10ofM comes first is exercised.
        assertTrue(change.getExtras().size() > 9);
        send(change);
        assertEquals(Arrays.asList("One", "Two"), rows(list));
        assertTrue(saved().contains("\"Two\""));

        send(new Intent("com.symbol.remotedesktop.CONFIGURATION")
                .putExtra("com.symbol.remotedesktop.CONFIGURATION", base64(config("Three"))));
        assertEquals(Arrays.asList("Three"), rows(list));
        assertTrue(saved().contains("\"Three\""));
        assertNull(dialogMessage());
    }

    @Test
    public void missingPartOrBadConfigurationShowsReasonAndKeepsTheFileAndSessions() throws Exception {
        writeConfig(config("Old"));
        SessionSelectionActivity list = openList().get();

        // Part 3 of the split text is left out.
        send(parts(config("New"), 3));
        assertTrue(dialogMessage(), dialogMessage().contains(app.getString(R.string.moto_err_invalid_xnl_file)));

        // Well-formed text in which the session New has a server with no Address, while Old is
        // given Port 4000.
        send(new Intent("com.symbol.remotedesktop.CONFIGURATION")
                .putExtra("com.symbol.remotedesktop.CONFIGURATION", base64("<MotoRDP><Session Name=\"Old\"><Server Name=\"s\" Address=\"rdp.example\" Port=\"4000\"/></Session>"
                        + "<Session Name=\"New\"><Server Name=\"s\"/></Session></MotoRDP>")));
        assertTrue(dialogMessage(), dialogMessage().contains(app.getString(R.string.moto_err_no_server_addr) + "\r\n\r\nSession = New"));
        // The refused text is not saved: the file still holds what writeConfig wrote.
        assertEquals(config("Old"), saved());
        assertEquals(Arrays.asList("Old"), rows(list));
        // the sessions loaded from the saved file stay as they were
        assertEquals(3389, tap(list, "Old"));
    }
}
