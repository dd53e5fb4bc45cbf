/*
 * Robolectric tests that drive SessionActivity through whole sessions. Each test writes a
 * MotoRDP.xml configuration and loads it through GlobalApp. It then selects a session the way the
 * list does and builds the activity, while local ServerSockets play the remote servers. Progress
 * is read from three places: the dialogs shown, the lines the engine logs under the LibWelneNia
 * tag, and the sockets the listeners accept. Engine events and dialogs arrive on the main looper
 * while connection work runs on other threads, so every wait goes through await, which idles the
 * looper and sleeps in turns until a condition holds or ten seconds pass.
 */
package com.welnenia.freerdpcore.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import app.rdp.RdpConnection;
import app.threads.RdpEventSender;

/** The session screen opened from the list, run against the engine stand-in and local listeners. */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {
    /**
     * Credentials inside a Server element let the connect log on without the logon dialog; the
     * engine's logon line then ends with that user name and an empty domain.
     */
    private static final String LOGON = "<PlainTextUserName>alice</PlainTextUserName><PlainTextPassword>secret</PlainTextPassword>";
    /**
     * Accepts any server certificate, so no fingerprint dialog interrupts the connect.
     */
    private static final String ACCEPT_ALL = "<Certificate AcceptAll=\"1\"/>";

    /**
     * One application instance serves the configuration file, the preferences and the system
     * services of every helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every socket opened by listener; close shuts them all so their accept threads end.
     */
    private final List<ServerSocket> listeners = new ArrayList<>();
    /**
     * Synchronized because accept threads add to it while the test thread reads its size and
     * elements; dropSession takes index 0 as the session's connection.
     */
    private final List<Socket> accepted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until open builds the activity, so close can tell whether there is an activity to tear
     * down.
     */
    private ActivityController<SessionActivity> controller;
    private SessionActivity activity;

    /**
     * Runs before each test, so every session starts from the same device identity and stored
     * serial.
     */
    @Before
    public void device() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        // what SessionActivity.readOemSerial stores from the device's OEM info
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SerialNumber", "S123").commit();
    }

    /**
     * The activity is destroyed before the sockets close, ending the session first; closing each
     * ServerSocket makes its blocked accept throw, which ends the listener thread.
     */
    @After
    public void close() throws Exception {
        // Null when a test failed before open got to build the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServerSocket s : listeners)
            s.close();
        for (Socket s : accepted)
            s.close();
    }

    /** A local "server": a listening port whose accepted connections land in accepted. */
    private int listener() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        listeners.add(server);
        // Loops until the socket is closed, adding each accepted connection in arrival order.
        new Thread(() -> {
            try {
                while (true)
                    accepted.add(server.accept());
            } catch (Exception e) {
                // closed at the end of the test
            }
        }).start();
        // Returned at once, before any client connects; callers put it into the Server element's
        // Port.
        return server.getLocalPort();
    }

    /**
     * Binds a free port and releases it at the end of the try, so connects to it are normally
     * refused; the failure and retry tests use it.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * attrs is appended right after the Port quote, so it must start with a space, as in "
     * Index=\"2\""; for example, server("desk", 5000, "", "") gives <Server Name="desk"
     * Address="localhost" Port="5000"></Server>.
     */
    private static String server(String name, int port, String attrs, String children) {
        return "<Server Name=\"" + name + "\" Address=\"localhost\" Port=\"" + port + "\"" + attrs + ">" + children + "</Server>";
    }

    /**
     * A session whose one server has a fresh listener, credentials and accepted certificates, so
     * it connects with no dialog to answer.
     */
    private String office() throws Exception {
        return "<Session Name=\"Office\">" + server("desk", listener(), "", LOGON + ACCEPT_ALL) + "</Session>";
    }

    /** Writes MotoRDP.xml, loads it and opens the session as the list does on a tap. */
    private void open(String name, String rootAttrs, String sessions) throws Exception {
        // Written to the app's external files directory, then read by the GlobalApp.initialize
        // call below.
        Files.writeString(new File(app.getExternalFilesDir(""), "MotoRDP.xml").toPath(),
                "<MotoRDP" + rootAttrs + ">" + sessions + "</MotoRDP>");
        GlobalApp.initialize();
        // A nonzero status means the configuration did not load; asserting here makes that fail at
        // once instead of as a timeout later.
        assertEquals(0, GlobalApp.getConfigStatus());
        GlobalApp.getSessionManager().selectEntry(name, app, 0, 1);
        // The flag is held on the class and would otherwise carry over from an earlier test in the
        // same run.
        RdpConnection.setWasLoggedIn(false);
        // The motoRef extra names the same session just selected.
        controller = Robolectric.buildActivity(SessionActivity.class, new Intent(app, SessionActivity.class).putExtra("motoRef", name));
        activity = controller.setup().get();
    }

    private void openConnected(String rootAttrs, String sessions) throws Exception {
        open("Office", rootAttrs, sessions);
        // The null check comes first because the session object may not exist yet while the
        // activity starts.
        await("the session", () -> activity.getCurrentSession() != null && activity.getCurrentSession().isEstablished());
    }

    /** Runs the main looper, where the engine's events and dialogs arrive, until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        // Ten seconds of wall-clock time, shared by all the steps of one wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idleFor advances the looper clock by 50 ms and runs what has fallen due, so posted
            // delays such as a RetryDelay elapse in looper time; the sleep gives the network
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The visible texts of a view tree, each followed by "|"; works after the dialog is dismissed too. */
    private static String text(View view) {
        // A hidden subtree adds nothing, so only what the user would see is matched.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            return sb.toString();
        }
        // EditText is left out so typed input never enters the match; a dialog with title About,
        // one message and an OK button reads "About|message|OK|".
        return view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() + "|" : "";
    }

    /** The texts of the dialogs shown so far that contain part, oldest first. */
    private static List<String> shown(String part) {
        // ShadowDialog keeps dismissed dialogs as well, so this counts every Connecting dialog of
        // every attempt.
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (text(d.getWindow().getDecorView()).contains(part))
                texts.add(text(d.getWindow().getDecorView()));
        return texts;
    }

    private static String connecting(String attempt) {
        // For example, connecting("Connection attempt: 1") is "Server Connection|Connecting to
        // localhost\nConnection attempt: 1|Cancel|".
        return "Server Connection|Connecting to localhost\n" + attempt + "|Cancel|";
    }

    /** Waits for a showing dialog with the given text and clicks its button. */
    private static Dialog answer(String part, int button) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Dialog[] found = new Dialog[1];
        await("a dialog with " + part, () -> {
            // Later matches overwrite earlier ones, so the newest showing dialog wins.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && text(d.getWindow().getDecorView()).contains(part))
                    found[0] = d;
            return found[0] != null;
        });
        // Button 0 only finds the dialog, so the caller can fill its fields before clicking.
        if (button != 0)
            found[0].findViewById(button).performClick();
        return found[0];
    }

    private static List<String> stubLog(String prefix) {
        List<String> lines = new ArrayList<>();
        // A prefix such as "logon" or "key code=65" selects the engine's lines for one kind of
        // event; "key code=65" matches both the down and the up line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibWelneNia"))
            if (item.msg.startsWith(prefix))
                lines.add(item.msg);
        return lines;
    }

    /** The server closes the session's connection. */
    private void dropSession() throws Exception {
        // Exactly one accepted connection is expected; closing it from the server side drops the
        // session.
        await("the connection at the server", () -> accepted.size() == 1);
        accepted.get(0).close();
    }

    private void assertBackToTheList() throws Exception {
        await("the screen to finish", activity::isFinishing);
        // The list receives RESULT_CANCELED when the session ends this way.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The device on Wi-Fi, the signal at the given share of full strength (the app reads it in 100 levels). */
    private void onWifi(float signal) {
        // Makes the active network a connected Wi-Fi network, so the app reads a Wi-Fi signal at
        // all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The level is given as a fraction: 1f reads as 99% and 0.3f as 29% in the title-bar test.
        ShadowWifiManager.setSignalLevelInPercent(signal);
    }

    // job 6

    @Test
    public void tappedSessionConnectsAndShowsItsDesktopWithTheTitleBar() throws Exception {
        int port = listener();
        // The configured 640x480 ScreenSize is what the desktop view must reach.
        open("Office", "", "<Session Name=\"Office\"><ScreenSize Width=\"640\" Height=\"480\"/>"
                + server("desk", port, "", LOGON + "<Certificate>localhost</Certificate>") + "</Session>");

        SessionView view = activity.findViewById(R.id.sessionView);
        await("the desktop", () -> view.getWidth() == 640 && view.getHeight() == 480 && accepted.size() == 1);
        // Only the first attempt's dialog, so the connect succeeded without a retry.
        assertEquals(List.of(connecting("Connection attempt: 1")), shown("Connecting"));
        // The logon reached the engine with the configured host, port and user.
        assertTrue(stubLog("logon").get(0).endsWith(" localhost:" + port + " user=alice domain="));
        assertTrue(view.getParent() instanceof ScrollView2D);
        assertTrue(activity.findViewById(R.id.slidable_title).isShown());
        assertTrue(activity.findViewById(R.id.session_titlebar_zoom).isShown());

        // Key A is logged as code 65 when it reaches the server.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        await("the key at the server", () -> stubLog("key code=65 down=true").size() == 1);
    }

    // job 7

    @Test
    public void unknownCertificateIsAskedAndCredentialsTypedOnceServeTheReconnect() throws Exception {
        // No credentials and no Certificate element, so both the fingerprint and the logon dialog
        // appear; the short RetryDelay keeps the reconnect quick.
        open("Office", "", "<Session Name=\"Office\">" + server("desk", listener(), "", "<RetryDelay>100</RetryDelay>") + "</Session>");
        answer("Fingerprint", R.id.alert_btn_left);
        // Button 0, so the user name and password are typed before the dialog is confirmed.
        Dialog logon = answer("Log On|", 0);
        ((EditText) logon.findViewById(R.id.editTextUsername)).setText("bob");
        ((EditText) logon.findViewById(R.id.editTextPassword)).setText("pw");
        logon.findViewById(R.id.alert_btn_left).performClick();
        await("the logon", () -> stubLog("logon").size() == 1);
        assertTrue(stubLog("logon").get(0).endsWith(" user=bob domain="));

        // The reconnect must still reuse the typed credentials after a pause and resume.
        controller.pause().resume(); // the screen turns off and on
        dropSession(); // AutoLogin reuses the typed credentials
        answer("Fingerprint", R.id.alert_btn_left);
        await("the second logon", () -> stubLog("logon").size() == 2);
        assertTrue(stubLog("logon").get(1).endsWith(" user=bob domain="));
        // The logon dialog appeared once across both connects.
        assertEquals(1, shown("Log On|").size());
        // The second connect is labelled an auto-reconnect, not a new connection attempt.
        assertEquals(connecting("Auto-reconnect attempt: 1"), shown("Connecting").get(1));
    }

    @Test
    public void rejectedCertificateEndsTheSessionAndReturnsToTheList() throws Exception {
        open("Office", "", "<Session Name=\"Office\">" + server("desk", listener(), "", LOGON) + "</Session>");
        // The right button rejects the certificate, and the session ends before any logon.
        answer("Fingerprint", R.id.alert_btn_right);
        answer("Connection to desk was closed.", R.id.alert_btn_middle);
        assertBackToTheList();
        assertEquals(0, stubLog("logon").size());
    }

    // job 8

    @Test
    public void closedPortsAreRetriedRetryCountTimesPerServerByPriorityThenTheListGetsTheResult() throws Exception {
        String retry = "<RetryDelay>100</RetryDelay>" + ACCEPT_ALL;
        // Index orders the servers, so "first" (two tries) is tried before "second" (one try):
        // attempts 1 and 2 on first, then attempt 1 on second, three failures in all; the final
        // message names the last server tried.
        open("Office", "", "<Session Name=\"Office\" FailOver=\"1\">"
                + server("second", closedPort(), " Index=\"2\"", "<RetryCount>1</RetryCount>" + retry)
                + server("first", closedPort(), " Index=\"1\"", "<RetryCount>2</RetryCount>" + retry) + "</Session>");

        answer("Unable to connect to second: all retries used.", R.id.alert_btn_middle);
        assertEquals(List.of(connecting("Connection attempt: 1"), connecting("Connection attempt: 2"),
                connecting("Connection attempt: 1")), shown("Connecting"));
        assertEquals(3, stubLog("failed").size());
        assertBackToTheList();
    }

    @Test
    public void droppedSessionWithoutReconnectAttemptsShowsUnableToConnect() throws Exception {
        // MaxAttempts 0 allows no reconnect after the drop.
        openConnected("", "<Session Name=\"Office\">" + server("desk", listener(), "", LOGON + ACCEPT_ALL
                + "<Reconnect MaxAttempts=\"0\"/>") + "</Session>");
        dropSession();
        answer("Unable to connect to desk.", R.id.alert_btn_middle);
        // Only the initial Connecting dialog, so no reconnect attempt was made.
        assertEquals(1, shown("Connecting").size());
        assertBackToTheList();
    }

    @Test
    public void failureWithoutWifiSignalShowsTheSignalLostDialogWhoseCancelReturnsToTheList() throws Exception {
        onWifi(0f);
        // The long RetryDelay keeps a retry from coming first, so after one failure with no signal
        // the signal-lost dialog is shown instead.
        open("Office", "", "<Session Name=\"Office\">" + server("desk", closedPort(), "", LOGON + ACCEPT_ALL
                + "<RetryDelay>30000</RetryDelay><Reconnect DelayAfterConnect=\"0\"/>") + "</Session>");
        answer("No Wi-Fi coverage.", R.id.alert_btn_middle);
        assertBackToTheList();
        assertEquals(1, stubLog("failed").size());
    }

    @Test
    public void failureWithoutWifiSignalBeforeAnyConnectGivesUpWithUnableToConnect() throws Exception {
        onWifi(0f);
        // With no Reconnect element and no earlier connect, the failure with no signal ends with
        // the retries-used message.
        open("Office", "", "<Session Name=\"Office\">" + server("desk", closedPort(), "", LOGON + ACCEPT_ALL) + "</Session>");
        answer("Unable to connect to desk: all retries used.", R.id.alert_btn_middle);
        assertBackToTheList();
    }

    // job 14

    @Test
    public void aboutShowsTheAppAndEngineVersions() throws Exception {
        openConnected("", office());
        // The menu item is clicked through the shadow, as a user would choose it.
        shadowOf(activity).clickMenuItem(R.id.session_about);
        answer("About|1.0\nWelneNiaCore v0.0 (stand-in for the native RDP engine)|", 0);
    }

    @Test
    public void exitWithoutAnAdminPasswordEndsTheSession() throws Exception {
        openConnected("", office());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        answer("Connection to desk was closed.", R.id.alert_btn_middle);
        assertBackToTheList();
    }

    @Test
    public void exitAsksTheAdminPasswordAndOnlyTheRightOneEndsTheSession() throws Exception {
        // The admin password elements sit at the root, before the session, so exit has to ask for
        // it.
        openConnected("", "<PlainTextAdminPassword>exit</PlainTextAdminPassword><AdminPassword/>" + office());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        Dialog password = answer("Password|", 0);
        ((EditText) password.findViewById(R.id.editTextAdminPassword)).setText("wrong");
        password.findViewById(R.id.alert_btn_left).performClick();
        // A wrong password leaves the session running.
        assertFalse(activity.getCurrentSession().isCancelledByUser());

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        password = answer("Password|", 0);
        ((EditText) password.findViewById(R.id.editTextAdminPassword)).setText("exit");
        password.findViewById(R.id.alert_btn_left).performClick();
        // Button 0 only waits for the closed message, which proves the right password ended the
        // session.
        answer("Connection to desk was closed.", 0);
    }

    @Test
    public void backTwiceWithConfirmationEndsTheSession() throws Exception {
        // BackInterval 20000 on the root, so the second Back falls well inside the interval after
        // the first.
        openConnected(" BackInterval=\"20000\"", office());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A Back press is sent as a down and an up, as the key arrives from a device.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        answer("Press Back again to end the session.", R.id.alert_btn_middle);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        answer("Close the current session?", R.id.alert_btn_left);
        assertBackToTheList();
    }

    @Test
    public void anotherSessionsIntentAsksToSwitchAndYesConnectsToIt() throws Exception {
        // Lab has its own listener, so its connect adds a second accepted socket.
        openConnected("", office() + "<Session Name=\"Lab\">" + server("lab", listener(), "", LOGON + ACCEPT_ALL) + "</Session>");
        activity.onNewIntent(new Intent(app, SessionActivity.class).putExtra("motoRef", "Lab"));
        answer("Close session Office and connect to Lab?", R.id.alert_btn_left);
        // Two logons and two accepted connections: the original session and Lab.
        await("the second session", () -> stubLog("logon").size() == 2 && accepted.size() == 2);
        assertEquals("Lab", GlobalApp.getSessionManager().getCurrentGroupName());
    }

    // job 15

    @Test
    public void wifiLevelShowsInTheTitleBarAndInputWaitsWithAWarningWhileTheSignalIsLow() throws Exception {
        onWifi(1f);
        // With MinRSSI 50, full signal lets input through and 0.3 holds it.
        openConnected("", "<Session Name=\"Office\">" + server("desk", listener(), "", LOGON + ACCEPT_ALL
                + "<Roaming ShowRSSI=\"1\" MinRSSI=\"50\" OutOfRangeDelay=\"5000\" ShowWarning=\"1\"/>") + "</Session>");
        TextView level = activity.findViewById(R.id.session_titlebar_debug);
        await("the Wi-Fi level", () -> level.isShown() && level.getText().toString().equals("99%"));

        // Below MinRSSI, so the key typed next is held back with the warning.
        ShadowWifiManager.setSignalLevelInPercent(0.3f);
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        await("the warning", () -> "Buffering".equals(ShadowToast.getTextOfLatestToast()));
        await("the lower level", () -> level.getText().toString().equals("29%"));
        // Nothing reached the server while the signal was low.
        assertEquals(0, stubLog("key").size());
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // After the signal returns the held key arrives as its down and up lines.
        await("the held key", () -> stubLog("key code=65").size() == 2);
    }

    // a restart of the input sender and a dialog's late message

    /** The live threads now in the run method of the given task class. */
    private static Set<Thread> running(Class<?> task) {
        // A thread counts when any frame of its stack is in the run method of the given class.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(task.getName()) && e.getMethodName().equals("run"))
                    threads.add(thread);
        });
        return threads;
    }

    /** The task's threads started since before, once a stop and a start at once have given it time to end. */
    private static void assertRestartEnds(Class<?> task, Set<Thread> before, Runnable restart) throws Exception {
        // Threads started before the snapshot, for example by earlier tests, are left out.
        Set<Thread> old = running(task);
        old.removeAll(before);
        // With no new thread the check below would pass without proving anything.
        assertFalse(old.isEmpty());
        restart.run();
        // A fixed 1.5 s for the old threads to end before each is checked.
        Thread.sleep(1500);
        for (Thread t : old)
            assertFalse(task.getSimpleName() + " left running", t.isAlive());
    }

    @Test
    public void keyTypedRightAfterPauseAndResumeArrivesAndTheOldSenderEnds() throws Exception {
        // Snapshot taken before the session starts, so only this test's sender threads are judged.
        Set<Thread> before = running(RdpEventSender.class);
        // KeyDelay 1000 keeps the sender waiting after a key, so it is still busy when the restart
        // comes.
        openConnected("", "<Session Name=\"Office\" KeyDelay=\"1000\">" + server("desk", listener(), "", LOGON + ACCEPT_ALL) + "</Session>");
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        activity.onKeyDown(KeyEvent.KEYCODE_A, a);
        await("the key", () -> stubLog("key code=65 down=true").size() == 1);
        // the sender waits KeyDelay after the key while the screen turns off and on
        assertRestartEnds(RdpEventSender.class, before, () -> {
            controller.pause().resume();
            activity.onKeyDown(KeyEvent.KEYCODE_A, a);
        });
        // Both the down and the up line of the second key must arrive from the new sender.
        await("the second key", () -> stubLog("key code=65 down=true").size() == 2 && stubLog("key code=65 down=false").size() > 0);
    }

    @Test
    public void messageSetAfterTheDialogIsShownAppears() throws Exception {
        RdpAlertDialog dialog = new RdpAlertDialog(app, 1, -1, -1, -1, R.string.ok, -1, null, null);
        // The dialog is shown before its message is set, so the message has to be applied to a
        // view that already exists.
        dialog.show();
        dialog.setMessage("Retrying");
        // Read from the live view: the message, then the OK button label.
        assertEquals("Retrying|OK|", text(dialog.getWindow().getDecorView()));
    }
}
