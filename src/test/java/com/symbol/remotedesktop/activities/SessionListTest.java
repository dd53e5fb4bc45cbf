/*
 * Robolectric tests of the session list, the licence agreement screen, the list menu, the GIF
 * banner and decoder, and the virtual keyboard layouts. The public static helpers write
 * MotoRDP.xml, open the list with the agreement already accepted, read rows by laying out the
 * RecyclerView, tap rows, read the latest dialog and reach the action-bar menu, and
 * ConfigReceiverTest reuses them. GlobalApp's session manager and LocalBroadcastManager are static
 * and outlive a test, so freshProcess() runs before each test.
 */
package com.symbol.remotedesktop.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;
import com.symbol.remotedesktop.utilities.GifImageView;
import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.welnenia.freerdpcore.presentation.VirtualKeyboardHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import image.gif.GifDecoder;
import image.gif.StreamSaver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The session list, the licence agreement and the list menu, started as the device starts them. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {
    /**
     * Order matters: refuseAudio() checks that a request lists exactly these three in this order,
     * and it refuses the third, RECORD_AUDIO.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();

    /** MotoRDP.xml text with one session (one server) per name. */
    public static String config(String... names) {
        StringBuilder xml = new StringBuilder("<MotoRDP>");
        for (String name : names) {
            xml.append("<Session Name=\"").append(name).append("\"><Server Name=\"s\" Address=\"rdp.example\"/></Session>");
        }
        return xml.append("</MotoRDP>").toString();
    }

    /** The app's MotoRDP.xml in its external files dir. */
    public static File configFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "MotoRDP.xml");
    }

    public static void writeConfig(String xml) throws IOException {
        try (FileWriter writer = new FileWriter(configFile())) {
            writer.write(xml);
        }
    }

    /** The list as the launcher opens it, after the agreement was accepted. */
    public static ActivityController<SessionSelectionActivity> openList() {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the agreement accepted in the zebra_erdp preferences; commit() writes before the
        // activity is built, so its startup reads false and goes straight to the list.
        app.getSharedPreferences("zebra_erdp", Context.MODE_PRIVATE).edit().putBoolean("show_eula", false).commit();
        return Robolectric.buildActivity(SessionSelectionActivity.class).setup();
    }

    /** The texts of the list's rows, top to bottom. */
    public static List<String> rows(Activity list) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = list.findViewById(R.id.list);
        // A RecyclerView creates row views only when it is laid out, so this measure and layout
        // pass at a fixed 480 by 800 px comes before the children are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps the row and starts the session screen that the tap asks for; the port of the server it opens. */
    public static int tap(SessionSelectionActivity list, String row) {
        RecyclerView view = list.findViewById(R.id.list);
        // A name that is not shown gives index -1, and getChildAt(-1) returns null, so the click
        // throws.
        view.getChildAt(rows(list).indexOf(row)).performClick();
        // The click only asks for SessionActivity through startActivityForResult; creating the
        // screen from that intent runs its onCreate, after which the manager's current group must
        // be the tapped name.
        Robolectric.buildActivity(SessionActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).create();
        assertEquals(row, GlobalApp.getSessionManager().getCurrentGroupName());
        // With no Port attribute in the configuration the tests expect 3389 here.
        return GlobalApp.getSessionManager().getEntryPort();
    }

    /** The message of the dialog on screen, null if none. */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed counts as none, so a message left from an earlier
        // closed dialog is not returned.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The list's options menu as the action bar holds it. */
    public static Menu menu(Activity list) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) list.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Refuses the audio permission of the screen's last request; the error must show and close the screen. */
    private static void refuseAudio(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You must grant the required permissions to continue.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** A fresh process: the permissions granted, no configuration loaded, no earlier test's list listening. */
    public static void freshProcess() {
        // Granted up front so screens started by other tests do not stop to request them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // LocalBroadcastManager keeps its singleton in the static mInstance; clearing it makes the
        // next getInstance() build a new one, dropping receivers that lists from earlier tests
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The session map lives in a static manager and would otherwise carry sessions over from
        // the previous test.
        GlobalApp.getSessionManager().getSessions().clear();
        GlobalApp.getSessionManager().setBypassSessionList(false);
    }

    @Before
    public void setUp() {
        freshProcess();
    }

    @Test
    public void listShowsSessionsSortedByNameAndPlaysBanner() throws Exception {
        // Written out of order so the expected rows show that the list sorts by name.
        writeConfig(config("Gamma", "Alpha", "Beta"));
        SessionSelectionActivity list = openList().get();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(list));
        assertNull(dialogMessage());

        GifImageView banner = list.findViewById(R.id.gifBanner);
        // The banner appears only after later work; this polls up to 500 times at 10 ms, about
        // five seconds, idling the looper each time, until a drawable is set.
        for (int i = 0; i < 500 && banner.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first frame's width is checked: 120 pixels for the app's own banner image.
        assertEquals(120, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
    }

    /** A GIF file of width x 1 pixels, colours black and blue, holding the given blocks and the trailer. */
    private File gif(int width, int... blocks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each value goes through out.write(int), which keeps only the low eight bits, so width
        // must be below 256 to be read back unchanged.
        for (int b : new int[] {'G', 'I', 'F', '8', '9', 'a', width, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0xFF}) out.write(b);
        for (int b : blocks) out.write(b);
        out.write(0x3B);
        File file = new File(app.getFilesDir(), "test.gif");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** Lets the main looper run for the given time; the count then. */
    private static int after(int[] count, long millis) throws InterruptedException {
        // Sleeps in wall-clock time rather than only idling, so time-driven playback can advance;
        // idling every 10 ms lets any work it posts run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void bannerTogglePausesAndResumesPlayback() throws Exception {
        // one blue pixel, looped without end
        File file = gif(1, 0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0);
        int[] frames = {0};
        GifImageView banner = new GifImageView(app, null) {
            // Each invalidate() call is counted as a frame shown, so the count measures playback
            // without drawing.
            @Override
            public void invalidate() {
                frames[0]++;
            }
        };
        banner.setFile(file);
        banner.toggle();
        assertTrue(after(frames, 400) > 0);
        banner.toggle();
        // The 200 ms wait lets a frame already under way land before the paused count is taken;
        // the next 500 ms must then add none.
        int paused = after(frames, 200);
        assertEquals(paused, after(frames, 500));
        banner.toggle();
        assertTrue(after(frames, 400) > paused);
        // Stops playback so it does not keep running after the test ends.
        banner.stop();
    }

    @Test
    public void gifFrameWhoseDataEndsEarlyLeavesTheRestOfTheFile() throws Exception {
        // 4 x 1 pixels; the data holds a clear code and one blue pixel, then ends
        GifDecoder decoder = new GifDecoder(gif(4, 0x2C, 0, 0, 0, 0, 4, 0, 1, 0, 0, 2, 1, 0x0C, 0));
        decoder.readHeader();
        // The one decoded pixel gets its colour and the three pixels the data never reached stay
        // 0.
        assertArrayEquals(new int[] {0xFFFF0000, 0, 0, 0}, decoder.readNextFrame());
        // With the frame's data ended early, no further frame comes from what is left of the file.
        assertNull(decoder.readNextFrame());
    }

    @Test
    public void bannerCopyThatCannotBeWrittenGivesNoFile() {
        // The missing directory is not created, so writing the copy fails and saveStream returns
        // null.
        String path = new File(app.getFilesDir(), "missing/banner.gif").getPath();
        assertNull(StreamSaver.saveStream(new ByteArrayInputStream(new byte[1]), path));
    }

    @Test
    public void noFileGivesEmptyListWhereBadFileShowsLoaderError() throws Exception {
        assertEquals(Arrays.asList(), rows(openList().get()));
        assertNull(dialogMessage());

        // Tags left open, so the file does not parse.
        writeConfig("<MotoRDP><Session Name=\"A\">");
        openList();
        assertTrue(dialogMessage(), dialogMessage().contains(app.getString(R.string.moto_err_invalid_xnl_file)));
    }

    @Test
    public void swipeDownAndMenuRefreshReloadTheFile() throws Exception {
        writeConfig(config("One"));
        SessionSelectionActivity list = openList().get();
        assertEquals(Arrays.asList("One"), rows(list));

        writeConfig(config("Two"));
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly does what a finished pull-down gesture would.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(list.findViewById(R.id.swipeRefreshContainer), "mListener");
        swipe.onRefresh();
        assertEquals(Arrays.asList("Two"), rows(list));

        writeConfig(config("Three"));
        // performIdentifierAction returns true only when the refresh item is found and handled.
        assertTrue(menu(list).performIdentifierAction(R.id.action_refresh, 0));
        assertEquals(Arrays.asList("Three"), rows(list));

        // a reload that finds no file keeps what was loaded
        assertTrue(configFile().delete());
        swipe.onRefresh();
        assertTrue(menu(list).performIdentifierAction(R.id.action_refresh, 0));
        assertEquals(Arrays.asList("Three"), rows(list));
        assertNull(dialogMessage());
        // The kept session still opens, on the default 3389 since its server has no Port.
        assertEquals(3389, tap(list, "Three"));
    }

    @Test
    public void firstRunAgreementEnablesNextOnlyWhileAgreedThenShowsList() throws Exception {
        writeConfig(config("One"));
        // No acceptance is stored in this test, so starting the list asks for the agreement screen
        // for a result and builds no list yet.
        ActivityController<SessionSelectionActivity> list = Robolectric.buildActivity(SessionSelectionActivity.class).setup();
        Intent request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(EulaActivity.class.getName(), request.getComponent().getClassName());
        assertNull(list.get().findViewById(R.id.list));
        list.pause().stop();

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request).setup().get();
        View next = eula.findViewById(R.id.tvNext);
        CheckBox agree = eula.findViewById(R.id.chkAgree);
        assertFalse(next.isEnabled());
        // Each click flips the box, and Next is enabled only while it is checked.
        agree.performClick();
        assertTrue(next.isEnabled());
        agree.performClick();
        assertFalse(next.isEnabled());
        agree.performClick();
        next.performClick();
        assertTrue(eula.isFinishing());
        // Accepting stores show_eula as false so later starts skip the agreement.
        assertFalse(app.getSharedPreferences("zebra_erdp", Context.MODE_PRIVATE).getBoolean("show_eula", true));

        list.restart();
        // Hands the agreement's result code to the list as its activity result before it resumes.
        shadowOf(list.get()).receiveResult(request, shadowOf(eula).getResultCode(), null);
        list.resume();
        assertFalse(list.get().isFinishing());
        assertEquals(Arrays.asList("One"), rows(list.get()));
    }

    @Test
    public void menuRefreshBeforeTheListExistsLeavesItToBeShown() throws Exception {
        writeConfig(config("One"));
        ActivityController<SessionSelectionActivity> list = Robolectric.buildActivity(SessionSelectionActivity.class).setup();
        assertNull(list.get().findViewById(R.id.list));
        // A refresh before the list view exists must still be handled, without an error.
        assertTrue(menu(list.get()).performIdentifierAction(R.id.action_refresh, 0));
        list.pause().stop();
        // Acceptance is stored after the early refresh; on restart and resume the list must then
        // show the file's session.
        app.getSharedPreferences("zebra_erdp", Context.MODE_PRIVATE).edit().putBoolean("show_eula", false).commit();
        list.restart().resume();
        assertEquals(Arrays.asList("One"), rows(list.get()));
    }

    @Test
    public void refusedPermissionShowsErrorAndLeaves() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        refuseAudio(eula);
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());

        refuseAudio(openList().get());
    }

    @Test
    public void menuShowsVersionAndOpensAgreementReadOnly() throws Exception {
        SessionSelectionActivity list = openList().get();
        Menu menu = menu(list);
        // The version comes from the package's own info, so the menu title is checked against the
        // real value.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        assertEquals("Version " + versionName, menu.findItem(R.id.action_version).getTitle().toString());

        assertTrue(menu.performIdentifierAction(R.id.action_eula, 0));
        Intent request = shadowOf(list).getNextStartedActivity();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request).setup().get();
        assertEquals(View.GONE, eula.findViewById(R.id.llFooter).getVisibility());
        assertEquals(View.GONE, eula.findViewById(R.id.divider).getVisibility());
        // its Up arrow leads back to the list
        assertEquals(SessionSelectionActivity.class.getName(), NavUtils.getParentActivityIntent(eula).getComponent().getClassName());
    }

    @Test
    public void virtualKeyboardLayoutsLoad() throws Exception {
        // The SessionActivity is only built, not created, before the handler is constructed from
        // it.
        VirtualKeyboardHandler handler = new VirtualKeyboardHandler(Robolectric.buildActivity(SessionActivity.class).get());
        int keyboards = 0;
        // Finds every declared field of type Keyboard by reflection, so the count needs no list of
        // names; each one must hold at least one key.
        for (Field field : VirtualKeyboardHandler.class.getDeclaredFields()) {
            if (field.getType() == Keyboard.class) {
                field.setAccessible(true);
                assertFalse(field.getName(), ((Keyboard) field.get(handler)).getKeys().isEmpty());
                keyboards++;
            }
        }
        assertEquals(23, keyboards);
    }
}
