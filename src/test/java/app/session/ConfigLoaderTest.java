/*
 * Tests the configuration loader end to end. Each test writes the configuration file and loads it
 * with GlobalApp.initialize, or passes text to GlobalApp.importConfig, then reads the result
 * through the session manager, the selected ServerEntry and ClientSettings. Refused configurations
 * are checked by their error code and by the start of the message ConfigLoader gives for that
 * code.
 */
package app.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import app.profiles.KeyMapLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/** MotoRDP.xml read by ConfigLoader into the fields the session screen and the engine read. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    /**
     * The Office session uses the term KeyMap, sets a screen size and an IMEDisplay hot key that
     * needs Ctrl, and gives its server plain-text credentials marked for deletion with both 1 and
     * true, next to empty elements for the loader to fill. Lab is a bare session with one server.
     */
    private static final String XML = "<MotoRDP>"
            + "<PlainTextAdminPassword>exit</PlainTextAdminPassword><AdminPassword/>"
            + "<KeyMap Name=\"term\"><MapKey VKCode=\"112\">{ESC}[{lb}</MapKey></KeyMap>"
            + "<Session Name=\"Office\" KeyMap=\"term\">"
            + "<ScreenSize Width=\"1024\" Height=\"768\"/>"
            + "<IMEDisplay enable=\"1\" ctrl=\"1\">KEYCODE_F1</IMEDisplay>"
            + "<Server Name=\"desk\" Address=\"desk.example\" Port=\"3390\" LoginTimeout=\"60\">"
            + "<PlainTextUserName DeleteAfterEncrypt=\"1\">alice</PlainTextUserName><UserName/>"
            + "<PlainTextPassword DeleteAfterEncrypt=\"true\">secret</PlainTextPassword><Password/>"
            + "<Domain>CORP</Domain></Server></Session>"
            + "<Session Name=\"Lab\"><Server Name=\"lab\" Address=\"lab.example\"/></Session>"
            + "</MotoRDP>";

    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        file = new File(app.getExternalFilesDir(""), "MotoRDP.xml");
    }

    @After
    public void tearDown() {
        // One test sets a cached MAC address to steer server choice. Resetting it here keeps that
        // value out of later tests.
        DeviceIdentifier.setCachedMacAddress("");
    }

    /**
     * Loads through the file, the same way an app start does, and fails the test unless the load
     * reports 0.
     */
    private SessionManager load(String xml) throws Exception {
        Files.writeString(file.toPath(), xml);
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
        return GlobalApp.getSessionManager();
    }

    private static String servers(String... names) {
        StringBuilder xml = new StringBuilder();
        for (String name : names) {
            xml.append("<Server Name=\"").append(name).append("\" Address=\"").append(name).append(".example\"/>");
        }
        return xml.toString();
    }

    /** Selects a session as the session screen does; its server is then the current entry. */
    private ServerEntry select(String session) {
        // selectEntry returns 0 on success. Selecting is what makes the session's server the
        // current entry and its settings what GlobalApp.getSettings returns.
        assertEquals(0, GlobalApp.getSessionManager().selectEntry(session, app, -1, 1));
        return GlobalApp.getSessionManager().getCurrentEntry();
    }

    /**
     * Parses the file again from disk, so it sees what the loader wrote back, and returns the text
     * of the first element with that tag.
     */
    private String text(String tag) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    public void twoSessionsReachTheFieldsTheSessionScreenAndEngineRead() throws Exception {
        Files.writeString(file.toPath(), XML);
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());

        ServerEntry server = select("Office");
        SessionManager manager = GlobalApp.getSessionManager();
        assertEquals("desk.example", manager.getEntryHost());
        assertEquals(3390, manager.getEntryPort());
        assertEquals("alice", server.getUsername());
        assertEquals("secret", server.getPassword());
        assertEquals("CORP", server.getDomain());
        assertEquals("exit", manager.getAdminPassword());
        ClientSettings office = GlobalApp.getSettings();
        assertEquals(1024, office.getWindowWidth());
        assertEquals(768, office.getWindowHeight());
        // {ESC} becomes 0x1B, the bracket stays as it is, and {lb} becomes a literal opening
        // brace, all stored under virtual key 112.
        assertArrayEquals(new byte[] {0x1B, '[', '{'}, office.getProfile().keyMap[112]);
        // IMEDisplay sets ctrl but not alt, so F1 matches only with Ctrl down and Alt up.
        assertTrue(office.getStore().matches(KeyEvent.KEYCODE_F1, true, false));
        assertFalse(office.getStore().matches(KeyEvent.KEYCODE_F1, false, false));

        server = select("Lab");
        assertEquals("lab.example", manager.getEntryHost());
        // A server without credentials gives an empty user name, and a session that names no
        // KeyMap has no profile.
        assertEquals("", server.getUsername());
        assertNull(GlobalApp.getSettings().getProfile());
    }

    @Test
    public void plainTextCredentialsAreEncryptedIntoTheFileAndDroppedWhereAsked() throws Exception {
        Files.writeString(file.toPath(), XML);
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
        // DeleteAfterEncrypt empties both plain-text credentials in the saved file. The admin
        // password has no such attribute, so it stays readable.
        assertEquals("", text("PlainTextUserName"));
        assertEquals("", text("PlainTextPassword"));
        assertEquals("exit", text("PlainTextAdminPassword"));
        for (String tag : new String[] {"UserName", "Password", "AdminPassword"}) {
            assertTrue(tag, text(tag).startsWith("V2") && text(tag).length() > 10);
        }

        // The next start reads the encrypted values; the kept plain text encrypts to the stored
        // value again, so the file is not rewritten.
        String saved = Files.readString(file.toPath());
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
        assertEquals(saved, Files.readString(file.toPath()));
        ServerEntry server = select("Office");
        assertEquals("alice", server.getUsername());
        assertEquals("secret", server.getPassword());
    }

    @Test
    public void pushedConfigurationIsSavedForTheListToReload() throws Exception {
        String xml = "<MotoRDP><Session Name=\"Lab\"><Server Name=\"lab\" Address=\"lab.example\"/></Session></MotoRDP>";
        // importConfig loads the text and also saves it to the file path. initialize then finds
        // that file, and a session set of only Lab shows that the reload read the pushed text.
        assertEquals(0, GlobalApp.importConfig(xml));
        GlobalApp.initialize();
        assertEquals(0, GlobalApp.getConfigStatus());
        assertEquals(Set.of("Lab"), GlobalApp.getSessionManager().getSessions().keySet());
    }

    private void assertRefused(String xml, int code, int message, String detail) {
        assertEquals(code, GlobalApp.importConfig(xml));
        // The message is the string resource followed by the detail: two CRLFs and, for errors
        // about a session, that session's name.
        assertTrue(ConfigLoader.getErrorMessage(code).startsWith(app.getString(message) + detail));
    }

    private static String office(String body) {
        return "<MotoRDP><Session Name=\"Office\">" + body + "</Session></MotoRDP>";
    }

    @Test
    public void eachFailureGivesItsCodeAndMessageAndIsNotSaved() {
        String server = "<Server Name=\"desk\" Address=\"desk.example\">";
        // A V2-prefixed value that the loader cannot decrypt, used to trigger the user name and
        // password decryption errors.
        String foreign = "V2AAAAAAAAAAAAAAAAAAAAAA==";
        // An unterminated document is malformed XML and gives -2, with only the separator after
        // the message.
        assertRefused("<MotoRDP><Session Name=\"Office\">", -2, R.string.moto_err_invalid_xnl_file, "\r\n\r\n");
        assertRefused("<MotoRDP><Session Name=\"Office\"/><Session Name=\"Office\"/></MotoRDP>", -4,
                R.string.moto_err_dup_session_tag, "\r\n\r\nSession = Office");
        // A ScreenSize with Width 100 and no Height gives -24 and the width message.
        assertRefused(office("<ScreenSize Width=\"100\"/>"), -24, R.string.moto_invalid_width, "\r\n\r\nSession = Office");
        assertRefused(office(server + "<UserName>" + foreign + "</UserName></Server>"), -13,
                R.string.moto_err_fail_decrypt_username, "");
        assertRefused(office(server + "<Password>" + foreign + "</Password></Server>"), -14,
                R.string.moto_err_fail_decrypt_password, "");
        // None of the refused imports leaves a configuration file behind.
        assertFalse(file.exists());
    }

    @Test
    public void serversAreKeptInIndexOrderAndARepeatedNameIsRefused() throws Exception {
        // %<s reuses the previous argument, so each server's address is its name followed by
        // .example.
        String index = "<Server Name=\"%s\" Address=\"%<s.example\" Index=\"%d\"/>";
        SessionManager manager = load(office(String.format(index, "a", 1) + String.format(index, "c", 3) + String.format(index, "b", 2)));
        // The servers are written in the order a, c, b but come back ordered by Index.
        assertEquals(List.of("a", "b", "c"), manager.getSessions().get("Office").getSessions().stream().map(ServerEntry::getName).toList());
        assertRefused(office(servers("a", "b", "b")), -5, R.string.moto_err_dup_server_tag, "\r\n\r\nSession = Office");
    }

    @Test
    public void rootOrientationIsStoredAsItsActivityValueAndAnUnknownOneIsRefused() throws Exception {
        assertEquals(7, load("<MotoRDP Orientation=\"1\"/>").getOrientation());
        assertEquals(-20, GlobalApp.importConfig("<MotoRDP Orientation=\"2\"/>"));
    }

    @Test
    public void keyboardTypeAfterKbdLayoutSetsTheLayout() throws Exception {
        load(office("<Server Name=\"desk\" Address=\"desk.example\" KbdLayout=\"0x407\" KeyboardType=\"0\"/>"));
        assertEquals(0, select("Office").getLayoutIndex());
    }

    @Test
    public void aMapKeyEndingInAnOpeningBraceKeepsIt() throws Exception {
        load("<MotoRDP><KeyMap Name=\"term\"><MapKey VKCode=\"112\">ab{</MapKey></KeyMap></MotoRDP>");
        // A trailing opening brace with no closing one is kept as a literal byte rather than
        // dropped.
        assertArrayEquals(new byte[] {'a', 'b', '{'}, KeyMapLoader.getKeyMaps().get("term").keyMap[112]);
    }

    @Test
    public void plainTextToDeleteWithoutAnEncryptedElementIsKept() throws Exception {
        load(office("<Server Name=\"desk\" Address=\"desk.example\"><PlainTextUserName DeleteAfterEncrypt=\"1\">alice</PlainTextUserName></Server>"));
        // With no UserName element to encrypt into, the plain text survives the load, and a second
        // initialize still reads alice.
        GlobalApp.initialize();
        assertEquals("alice", select("Office").getUsername());
    }

    @Test
    public void aSessionWithoutItsPrimaryServerIsRefusedAfterAnotherWasSelected() throws Exception {
        SessionManager manager = load("<MotoRDP><Session Name=\"Lab\">" + servers("lab") + "</Session><Session Name=\"Pair\">"
                + servers("a", "b") + "</Session></MotoRDP>");
        select("Lab");
        // Pair names no PrimaryServer. Once Lab has been selected, selecting Pair is refused with
        // -9.
        assertEquals(-9, manager.selectEntry("Pair", app, -1, 1));
    }

    @Test
    public void loadBalancedFailoverEndsAfterOneRoundFromTheAddressDerivedServer() throws Exception {
        SessionManager manager = load("<MotoRDP><Session Name=\"Pair\" LoadBalence=\"1\" FailOver=\"1\" OneShot=\"1\">"
                + servers("a", "b") + "</Session></MotoRDP>");
        // The cached MAC address decides the load-balanced starting server, here index 1. Failover
        // then moves once to index 0, and OneShot ends the round with -1.
        DeviceIdentifier.setCachedMacAddress("0A1B2C3D4E51");
        assertEquals(0, manager.selectEntry("Pair", app, -1, 1));
        assertEquals(1, manager.getCurrentIndex());
        assertEquals(0, manager.moveToNextEntry(app, false));
        assertEquals(-1, manager.moveToNextEntry(app, false));
    }

    @Test
    public void withoutFailOverTheRetriesEndWithThePrimaryServer() throws Exception {
        SessionManager manager = load("<MotoRDP><Session Name=\"Pair\" PrimaryServer=\"b\">" + servers("a", "b") + "</Session></MotoRDP>");
        assertEquals(0, manager.selectEntry("Pair", app, -1, 1));
        // Without FailOver, the first move after selecting the session already returns -1.
        assertEquals(-1, manager.moveToNextEntry(app, false));
    }
}
