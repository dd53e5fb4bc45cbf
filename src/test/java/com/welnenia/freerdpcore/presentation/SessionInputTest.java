package com.welnenia.freerdpcore.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Touch, keys, on-screen keyboards, scans and the clipboard of a connected session, given as the
 * user gives them and seen in what the engine stand-in logs as reaching the remote side.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionInputTest {
    /**
     * Flag values as they appear, in hex, in the logged cursor lines.
     */
    private static final int LEFT_DOWN = 0x9000, LEFT_UP = 0x1000, RIGHT_DOWN = 0xa000, RIGHT_UP = 0x2000, MOVE = 0x800;
    /**
     * Modifier codes as they appear in the logged key lines.
     */
    private static final int SHIFT = 160, CTRL = 162, ALT = 164;

    private ServerSocket server;
    private ActivityController<SessionActivity> controller;
    private SessionActivity activity;
    private SessionView view;
    /**
     * How many log lines the test has already consumed. sent() returns only what came after.
     */
    private int seen;
    /**
     * Kept from ACTION_DOWN so the moves and the up belong to the same gesture.
     */
    private long downTime;

    /** Connects the 800x600 session "Desk" with these ScreenSize and Server attributes. */
    private void open(String screen, String serverAttributes) throws Exception {
        // No thread accepts here. The backlog of 5 is enough for the engine's connect to complete.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Application app = RuntimeEnvironment.getApplication();
        // VKCode 112 is F1. Its entry sends Esc, then a, then b with Ctrl held.
        String xml = "<MotoRDP><KeyMap Name=\"keys\"><MapKey VKCode=\"112\">{ESC}a{CTRL}b</MapKey></KeyMap>"
                + "<Session Name=\"Desk\" KeyMap=\"keys\"><ScreenSize Width=\"800\" Height=\"600\" " + screen + "/>"
                + "<Server Name=\"desk\" Address=\"localhost\" Port=\"" + server.getLocalPort() + "\" "
                + serverAttributes + "><PlainTextUserName>u</PlainTextUserName>"
                + "<PlainTextPassword>p</PlainTextPassword><Certificate AcceptAll=\"1\"/></Server></Session></MotoRDP>";
        Files.writeString(new File(app.getExternalFilesDir(""), "MotoRDP.xml").toPath(), xml);
        GlobalApp.initialize();
        // Without a stored serial the connect waits 5 s for the OEM service, which isn't here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SerialNumber", "S1").commit();
        ShadowBuild.setManufacturer("Zebra Technologies");
        // as the session list starts a session
        GlobalApp.getSessionManager().selectEntry("Desk", app, 0, 1);
        controller = Robolectric.buildActivity(SessionActivity.class,
                new Intent(app, SessionActivity.class).putExtra("motoRef", "Desk")).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.sessionView);
        // Connected: the log-on came through, then the screen nudged the pointer to 0,0 twice.
        List<String> lines = log();
        // At most 200 rounds, about 10 s real time, each also running 200 ms of looper time.
        for (int i = 0; i < 200 && lines.size() < 3; i++) {
            Thread.sleep(50);
            idle(200);
            lines = log();
        }
        assertEquals(List.of("logon", cursor(0, 0, MOVE), cursor(0, 0, MOVE)),
                lines.stream().map(line -> line.startsWith("logon ") ? "logon" : line).collect(Collectors.toList()));
        seen = lines.size();
    }

    @After
    public void close() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        server.close();
    }

    private List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibWelneNia"))
            lines.add(item.msg);
        return lines;
    }

    /** What reached the remote side since the last call, once at least count events came. */
    private List<String> sent(int count) throws Exception {
        // idle(0) runs whatever is due on the main thread without moving the clock.
        idle(0);
        // Waits up to 250 x 20 ms = 5 s for the count.
        for (int i = 0; i < 250 && log().size() < seen + count; i++)
            Thread.sleep(20);
        // The extra wait catches events beyond the count, so assertSent fails on surplus as well
        // as on shortfall.
        Thread.sleep(100);
        List<String> lines = log();
        // Copied because subList is a view of a list about to be replaced.
        List<String> news = new ArrayList<>(lines.subList(seen, lines.size()));
        seen = lines.size();
        return news;
    }

    private void assertSent(List<String> expected) throws Exception {
        // For an empty list this waits only the extra 100 ms and fails if anything was sent.
        assertEquals(expected, sent(expected.size()));
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A one-finger touch event at a point of the session view (view coordinates). */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // View coordinates plus the view's place in the window give the window coordinates that
        // dispatchTouchEvent expects.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 50 ms is short of the tap and long-press timeouts, so this stays a tap.
        idle(50);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Down, moves in steps with a pause before each, and up. */
    private void stroke(float x0, float y0, float x1, float y1, int steps, int pause) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            idle(pause);
            // Even steps. For example, stroke(100, 300, 300, 300, 2, 150) moves to x 200, then x
            // 300.
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        idle(pause);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers about a point of the window, moving from one distance apart to another. */
    private void pinch(float cx, float cy, float from, float to) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
        // 14 events: step 0 first finger down, step 1 second finger down, steps 2-11 moves, step
        // 12 second finger up, step 13 first finger up.
        for (int step = 0; step <= 13; step++) {
            // Steps 1-11 run linearly from "from" to "to". For 100 to 400, step 6 is 250 apart, so
            // half is 125.
            float half = (step == 0 ? from : step > 11 ? to : from + (to - from) * (step - 1) / 10f) / 2;
            // The first and last events carry only finger 0. The stale second entry in the arrays
            // is ignored because of count.
            int count = step == 0 || step == 13 ? 1 : 2;
            for (int i = 0; i < count; i++) {
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                points[i] = new MotionEvent.PointerCoords();
                // 0.6 and 0.8 form a unit vector (0.36 + 0.64 = 1), so the fingers are exactly 2 x
                // half apart.
                points[i].x = cx + (i == 0 ? -0.6f : 0.6f) * half;
                points[i].y = cy + (i == 0 ? -0.8f : 0.8f) * half;
            }
            // Marks the pointer-down and pointer-up as belonging to pointer index 1.
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == 12 ? MotionEvent.ACTION_POINTER_UP | second
                    : step == 13 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            idle(10);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, points,
                    0, 0, 1, 1, 0, 0, 0, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The point of the remote screen under a point of the window. */
    private float[] under(float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // At zoom 2, window offset 200,150 within the view is remote 100,75.
        return new float[] {(x - at[0]) / view.getZoomFactor(), (y - at[1]) / view.getZoomFactor()};
    }

    /** A hardware key pressed and released. */
    private void type(int keyCode, int meta) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
    }

    /** Taps the key with this label on the on-screen keyboard shown now. */
    private void press(String label) {
        KeyboardView keyboard = activity.findViewById(R.id.keyboard);
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            // The label is a CharSequence, so it is compared by content.
            if (label.contentEquals(key.label)) {
                // Key positions are relative to the keyboard's content area, so padding is added
                // to hit the key's centre.
                float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
                    keyboard.dispatchTouchEvent(event);
                    event.recycle();
                }
                idle(10);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** A scan as the scanner service broadcasts it to the session's scanner profile. */
    private void scan(String text, long time) {
        // Dispatch time identifies the scan. Two broadcasts with the same time are typed once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.symbol.remotedesktop.data")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", text)
                .putExtra("com.symbol.datawedge.data_dispatch_time", time));
    }

    private static String cursor(int x, int y, int flags) {
        // For example, cursor(0, 0, MOVE) is "cursor x=0 y=0 flags=0x800".
        return "cursor x=" + x + " y=" + y + " flags=0x" + Integer.toHexString(flags);
    }

    private static List<String> click(int x, int y) {
        return List.of(cursor(x, y, LEFT_DOWN), cursor(x, y, LEFT_UP));
    }

    /** Each key pressed and released on its own. */
    private static List<String> keys(int... codes) {
        List<String> lines = new ArrayList<>();
        for (int code : codes) {
            lines.add("key code=" + code + " down=true");
            lines.add("key code=" + code + " down=false");
        }
        return lines;
    }

    /** A key pressed and released while a modifier (Shift, Ctrl or Alt) is held. */
    private static List<String> held(int modifier, int code) {
        // held(SHIFT, 65) gives: Shift down, 65 down, 65 up, Shift up.
        List<String> lines = new ArrayList<>(keys(code));
        lines.add(0, "key code=" + modifier + " down=true");
        lines.add("key code=" + modifier + " down=false");
        return lines;
    }

    private static List<String> unicode(String text) {
        List<String> lines = new ArrayList<>();
        for (char c : text.toCharArray()) {
            lines.add("unicode code=" + (int) c + " down=true");
            lines.add("unicode code=" + (int) c + " down=false");
        }
        return lines;
    }

    @SafeVarargs
    private static List<String> all(List<String>... parts) {
        List<String> lines = new ArrayList<>();
        for (List<String> part : parts)
            lines.addAll(part);
        return lines;
    }

    @Test
    public void touchesReachTheRemoteSideAtTheUnzoomedPosition() throws Exception {
        // Lock keeps a drag on a zoomed view from scrolling it instead of reaching the remote side
        open("MinZoomLevel=\"1\" MaxZoomLevel=\"2\" Lock=\"1\" HideHeaderBars=\"1\"", "");
        View title = activity.findViewById(R.id.slidable_title);
        assertEquals(View.GONE, title.getVisibility());
        // a swipe down shows the hidden title bar (and drags on the remote side as it goes)
        stroke(150, 120, 150, 360, 4, 10);
        idle(1000);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Drops what the swipe sent on the remote side, since only the title bar matters here.
        sent(3);
        // its zoom button shows the zoom controls, whose zoom in (1, 1.5, 2) stops at MaxZoomLevel
        title.findViewById(R.id.session_titlebar_zoom).performClick();
        View zoomIn = activity.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
        zoomIn.performClick();
        zoomIn.performClick();
        // Disabled at MaxZoomLevel 2, so further clicks can't go past it.
        assertFalse(zoomIn.isEnabled());
        assertEquals(2.0f, view.getZoomFactor(), 0f);
        idle(500);

        // at zoom 2 the view's 200,150 is the remote screen's 100,75
        tap(200, 150);
        idle(500);
        assertSent(click(100, 75));
        tap(300, 200);
        // The gap between the two taps is short enough to make a double tap.
        idle(100);
        tap(300, 200);
        idle(500);
        // a double tap is two clicks
        assertSent(all(click(150, 100), click(150, 100)));
        stroke(100, 300, 300, 300, 2, 150);
        idle(500);
        // At zoom 2, view x 100, 200, 300 is remote x 50, 100, 150.
        assertSent(List.of(cursor(50, 150, LEFT_DOWN), cursor(100, 150, MOVE), cursor(150, 150, MOVE),
                cursor(150, 150, LEFT_UP)));
        // held past the tap timeout and LongPressTimeout (100 ms unless configured)
        touch(MotionEvent.ACTION_DOWN, 240, 200);
        // 250 ms is past LongPressTimeout, so this gives a right click.
        idle(250);
        touch(MotionEvent.ACTION_UP, 240, 200);
        assertSent(List.of(cursor(120, 100, RIGHT_DOWN), cursor(120, 100, RIGHT_UP)));
    }

    @Test
    public void scannedNonAsciiTextArrivesAsItsCharacters() throws Exception {
        open("", "");
        scan("é€", 1);
        assertSent(unicode("é€"));
    }

    @Test
    public void pinchZoomsWithinTheConfiguredLimitsAboutItsCentre() throws Exception {
        open("MinZoomLevel=\"1\" MaxZoomLevel=\"2\"", "");
        float[] centre = under(160, 240);
        pinch(160, 240, 100, 400);
        assertEquals(2.0f, view.getZoomFactor(), 0f);
        // Allows 3 remote pixels of rounding.
        assertArrayEquals(centre, under(160, 240), 3);
        pinch(160, 240, 400, 100);
        pinch(160, 240, 400, 100);
        assertEquals(1.0f, view.getZoomFactor(), 0f);
        assertArrayEquals(centre, under(160, 240), 3);
        // a second finger makes the touch neither a click nor a drag
        assertSent(List.of());
    }

    @Test
    public void typedHardwareKeysArriveTranslated() throws Exception {
        open("", "");
        type(KeyEvent.KEYCODE_A, 0);
        type(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        // F1 has the KeyMap entry {ESC}a{CTRL}b; F2 has none
        type(KeyEvent.KEYCODE_F1, 0);
        type(KeyEvent.KEYCODE_F2, 0);
        assertSent(all(keys(65), held(SHIFT, 65), keys(27, 65), held(CTRL, 66), keys(113)));
    }

    @Test
    public void ctrlFnNumLockAndCharacterEventsTranslateAsTheKeysShow() throws Exception {
        open("", "");
        type(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        type(KeyEvent.KEYCODE_F1, KeyEvent.META_FUNCTION_ON);
        type(KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_NUM_LOCK_ON);
        type(KeyEvent.KEYCODE_NUMPAD_7, 0);
        // characters that come as one event, as from an input method
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "Aü", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        // Ctrl+C, F11, 7, Home (VK 0x24 with the extended-key flag 0x100)
        assertSent(all(held(CTRL, 67), keys(122, 55, 0x124), held(SHIFT, 65), unicode("ü")));
    }

    @Test
    public void azertyMovesLettersAndShiftsDigits() throws Exception {
        open("", "KeyboardType=\"6\"");
        type(KeyEvent.KEYCODE_A, 0);
        type(KeyEvent.KEYCODE_M, 0);
        type(KeyEvent.KEYCODE_1, 0);
        // the keys that give a, m and 1 on an AZERTY layout: VK Q, VK OEM_1, Shift + VK 1
        assertSent(all(keys(81, 186), held(SHIFT, 49)));
    }

    @Test
    public void keyMapOnAzertySendsEveryCharacter() throws Exception {
        open("", "KeyboardType=\"6\"");
        // F1 has the KeyMap entry {ESC}a{CTRL}b; a is VK Q on AZERTY
        type(KeyEvent.KEYCODE_F1, 0);
        assertSent(all(keys(27, 81), held(CTRL, 66)));
    }

    @Test
    public void onScreenKeyboardKeysSendWhatTheyShow() throws Exception {
        open("", "");
        activity.findViewById(R.id.session_titlebar_sys_keyboard).performClick();
        idle(100);
        press("q");
        press("Shift");
        press("Q");
        // one Shift lasts one key; 123 switches to the digits
        press("w");
        press("123");
        press("1");
        assertSent(all(keys(81), held(SHIFT, 81), keys(87, 49)));
    }

    @Test
    public void ctrlAndAltLatchForOneKeyAndShiftTwiceLocks() throws Exception {
        open("", "");
        activity.findViewById(R.id.session_titlebar_sys_keyboard).performClick();
        idle(100);
        press("Ctrl");
        press("c");
        press("c");
        press("Alt");
        press("x");
        press("Shift");
        press("Shift");
        press("C");
        press("D");
        press("Shift");
        press("d");
        // Ctrl latches for the first c only. Shift twice locks for C and D, and a third Shift
        // releases the lock before d.
        assertSent(all(held(CTRL, 67), keys(67), held(ALT, 88), held(SHIFT, 67), held(SHIFT, 68), keys(68)));
    }

    @Test
    public void extendedKeyboardSendsNavigationAndFunctionKeys() throws Exception {
        open("", "");
        activity.findViewById(R.id.session_titlebar_ext_keyboard).performClick();
        idle(100);
        press("Home");
        // Fn turns F2 on the extended keyboard into VK 113.
        press("Fn");
        press("F2");
        assertSent(keys(0x124, 113));
    }

    @Test
    public void spanishKeyboardSendsItsOwnLettersAndAltGrLayer() throws Exception {
        open("", "KeyboardType=\"7\"");
        activity.findViewById(R.id.session_titlebar_sys_keyboard).performClick();
        idle(100);
        press("ñ");
        press("AltGr");
        press("@");
        // the AltGr layer lasts one key
        press("q");
        // Layout-specific characters arrive as unicode, while q still goes as a VK code.
        assertSent(all(unicode("ñ@"), keys(81)));
    }

    @Test
    public void scannedTextIsTypedIntoTheSession() throws Exception {
        open("", "");
        // The trailing carriage return arrives as the Enter key (13), not as a character.
        scan("AB-1\r", 1);
        // the same scan delivered twice is typed once
        scan("AB-1\r", 1);
        assertSent(all(unicode("AB-1"), keys(13)));
    }

    @Test
    public void germanScansSwapYAndZ() throws Exception {
        open("", "KeyboardType=\"8\"");
        scan("Yz", 1);
        assertSent(all(held(SHIFT, 90), keys(89)));
    }

    @Test
    public void clipboardChangesCrossBetweenTheTwoSides() throws Exception {
        open("", "");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "local text"));
        assertSent(List.of("clipboard data=local text"));
        activity.onRemoteClipboardChanged("remote text");
        assertEquals("remote text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // and it is not sent back
        assertSent(List.of());
    }

    @Test
    public void altGrLayerRebuiltAfterTurningTheDeviceFitsTheNewWidth() throws Exception {
        open("", "KeyboardType=\"7\"");
        activity.findViewById(R.id.session_titlebar_sys_keyboard).performClick();
        idle(100);
        KeyboardView keyboard = activity.findViewById(R.id.keyboard);
        int portrait = keyboard.getKeyboard().getMinWidth();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(300);
        int landscape = keyboard.getKeyboard().getMinWidth();
        press("AltGr");
        // The AltGr layer built after rotation uses the landscape width, not the width from
        // before.
        assertEquals(landscape, keyboard.getKeyboard().getMinWidth());
        assertFalse(landscape == portrait);
    }
}
