package com.welnenia.freerdpcore.presentation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.appcompat.app.AppCompatActivity;

import broker.SessionBroker;

import com.welnenia.freerdpcore.application.NetworkStateReceiver;
import com.welnenia.freerdpcore.services.LibWelneNia;
import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import app.rdp.RdpConnection;
import app.session.ClientSettings;
import app.session.ConfigLoader;
import app.session.ReconnectPolicy;
import app.session.ServerEntry;
import app.threads.RdpEventSender;
import app.threads.ScreenRefreshTask;
import app.threads.WifiSignalMonitor;
import app.profiles.ClipboardSync;
import app.profiles.ConnectionProfile;
import app.profiles.ControlCodes;
import app.profiles.DeviceInputManager;
import app.profiles.ErrorStrings;
import app.profiles.KeyTables;
import app.profiles.MouseFlags;
import app.profiles.ProfileManager;
import app.profiles.SessionListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for native session callbacks, keyboard-view actions, scroll
 * changes, pointer input, clipboard changes, broker state and profile events, so every callback
 * below runs against the same fields and the same current connection.
 */
public class SessionActivity extends AppCompatActivity implements LibWelneNia.EventListener, KeyboardView.OnKeyboardActionListener,
        ScrollView2D.ScrollViewListener, SessionView.RemoteInputListener, ClipboardSync.ClipboardListener,
        SessionBroker.SessionStateListener, ProfileManager.ProfileListener {

    /**
     * Set in onCreate and handed out as the listener in bindSession and as the argument to
     * ScreenRefreshTask.start, so code outside the activity can reach the live screen without
     * holding a reference to it.
     */
    public static SessionActivity instance;
    /**
     * Null before connect and after cleanup; almost every sender checks for null first, and only
     * setRdpSession assigns it, so the event receiver, the timer task and the input paths all see
     * the same connection.
     */
    private RdpConnection rdpSession;
    private View titleBar;
    private SessionView sessionView;
    /**
     * Built once in createDialogs and reused for every credential prompt; the object also serves
     * as the monitor that onAuthenticate and onCredentialsPrompt wait on and that the OK and
     * Cancel handlers notify.
     */
    private RdpAlertDialog credentialsDialog;
    /**
     * Built once in createDialogs and reused for every certificate prompt; like the credentials
     * dialog it is also the wait/notify monitor for the verify callbacks.
     */
    private RdpAlertDialog certDialog;
    /**
     * Holds at most one connection-progress, error or WiFi-loss dialog; code that shows a new one
     * dismisses the old one first through dismissCurrentDialog so two never stack.
     */
    private RdpAlertDialog currentDialog;
    private ClipboardSync clipboardSync;
    private ScrollView2D scrollView;
    /**
     * Timer and task for the second back press; onBackConfirmClick creates both and BackPressTask
     * or onBackPressed cancels and clears them.
     */
    private Timer backPressTimer = null;
    private TimerTask backPressTask = null;
    /**
     * When non-null, closeSessionActivity reprocesses the activity intent to reconnect instead of
     * finishing; onNewIntent also parks a switch-session intent here until the user answers the
     * switch prompt.
     */
    private Intent pendingIntent = null;
    private RdpAlertDialog passwordDialog;
    /**
     * Public so other classes can ask whether the soft keyboard is shown; the layout listener
     * reads its visibility and height to size the scroll view.
     */
    public ERDPKeyboardView keyboardView = null;
    private VirtualKeyboardHandler keyboardHelper = null;
    /**
     * Layout index from the current entry; 6, 7 and 8 select the Azerty, Spanish and German
     * KeyTables lookups, and any other value uses the US table.
     */
    private int keyboardMode = 0;
    /**
     * Mode the helper uses for the extended keyboard; onCreate raises it to 12 unless the device
     * was detected as legacy.
     */
    private int defaultKeyboardMode = 4;
    private ZoomControls zoomControls;
    /**
     * True from the moment the first back-press dialog is confirmed until the back interval runs
     * out; a second back press inside that window shows the end-session prompt.
     */
    private boolean backPressPending = false;
    /**
     * Cache of the session view's last applied margins; the layout listener compares against it
     * and returns early when nothing changed, so setLayoutParams does not retrigger layout without
     * end.
     */
    private ViewGroup.MarginLayoutParams rootMargins = null;
    /**
     * Same role as rootMargins but for the scroll view's margins, whose bottom margin follows the
     * keyboard height.
     */
    private ViewGroup.MarginLayoutParams prevRootMargins = null;
    ProfileManager profileManager = null;
    private SessionBroker sessionBroker;
    /**
     * Counts the delayed move-to-origin nudges sent after graphics updates; capped at 2 and reset
     * to 0 on each first-time connect.
     */
    private int scrollRetries = 0;
    private boolean sysKeyboardVisible = false;
    private boolean extKeyboardVisible = false;
    /**
     * Target bitmap for native graphics updates; replaced whenever the remote display size or
     * depth changes.
     */
    private Bitmap frameBitmap;
    private Bitmap backBitmap = null;
    /**
     * Shared answer flag for the blocking prompts; each prompt resets it to false before showing
     * its dialog and the button handlers set it true before notifying.
     */
    private boolean dialogAnswered;
    /**
     * Number of consecutive pointer moves that replaced a still-pending delayed move;
     * sendMouseEvent uses it to decide when to stop delaying.
     */
    private int mouseEventCount = 0;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Height of the soft keyboard as measured in the layout listener, or 0 when clipping to the
     * window is off or the keyboard is hidden.
     */
    private int keyboardHeight = 0;
    /**
     * Static so it survives activity recreation; processIntent only loads and connects when it is
     * false, and onStop, onDisconnected and releaseSession clear it.
     */
    private static boolean sessionRunning = false;
    /**
     * Application context kept for the static preference helpers, so saveSerialNumber and
     * getDeviceSerial only work after onCreate has run.
     */
    private static Context appContext;
    /**
     * Set in onCreate from Build.DEVICE; it keeps the extended keyboard mode at 4 instead of 12.
     */
    private static boolean legacyDevice = false;
    /**
     * Index of the server entry the next retry will use, with -1 meaning no entry is left to try.
     */
    private int failoverServerIndex = -1;
    private SessionEventReceiver sessionEventReceiver;
    private SessionMessageHandler messageHandler;
    /**
     * When true, the next layout pass reapplies the stored keyboard visibility once and clears the
     * flag.
     */
    private boolean needsKeyboardRefresh = false;
    /**
     * Usable size measured from the root view in the layout listener, minus the title bar when it
     * is shown; connect uses these to size native and stretched sessions.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Credentials from the last answered prompt, reused by onAuthenticate for auto-login while the
     * session is not connected; releaseSession clears all three.
     */
    private String savedUser = "";
    private String savedPassword = "";
    private String savedDomain = "";
    /**
     * Last logged screen and session-view sizes; they only decide when the layout listener writes
     * a size change to the log.
     */
    private int lastScreenHeight = -1;
    private int lastScreenWidth = -1;
    private int sessionViewHeight = -1;
    private int sessionViewWidth = -1;
    private int keyboardViewHeight = -1;
    private int keyboardViewWidth = -1;
    private int topMargin = -1;
    private int leftMargin = -1;
    /**
     * Guards the layout listener so the launch intent is processed only on the first qualifying
     * layout pass, not on every later one.
     */
    private boolean intentPending = false;
    /**
     * Once true, closeSessionActivity returns at once so a close cannot run twice; releaseSession
     * resets it.
     */
    private boolean sessionExiting = false;
    /**
     * Single retry timer; setAlarm cancels any earlier one before arming, so only the latest
     * scheduled retry can fire.
     */
    private TimerTask failoverTask;
    private Timer failoverTimer = null;
    // 202 = failover connect pending, 203 = no alarm
    private int alarmType = 203;
    /**
     * Set by a shift or caps-lock key down and cleared on its key up; handleKeyEvent consumes
     * those keys instead of sending them.
     */
    public boolean shiftPressed = false;
    /**
     * Debounces the back key: set on the first onBackPressed and cleared only on the back key up,
     * so auto-repeat cannot open several dialogs.
     */
    private boolean backPressHandled = false;
    /**
     * Makes the scroll to the configured window origin happen only once, on the first graphics
     * update that finds a frame bitmap.
     */
    private boolean initialScrollDone = false;
    private SessionListener sessionListener = new SessionListener() {};

    /**
     * Created on the UI thread in onCreate, so messages sent from the connection thread, timer
     * threads and native callbacks run their cases on the UI thread; the message code in what
     * selects the action.
     */
    private class SessionMessageHandler extends Handler {
        private Toast toast = null;
        public SessionActivity activity;

        SessionMessageHandler(final SessionActivity activity) {
            this.activity = activity;
        }

        /**
         * Hands the connection's new frame drawable to the view and relayouts the scroll view so
         * its scroll range matches the new bitmap size.
         */
        private void refreshSessionView() {
            sessionView.setSurface(rdpSession);
            scrollView.requestLayout();
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: { // graphics updated
                    sessionView.refreshView();
                    // The refresh task is restarted only while the connection reports itself
                    // connected, so updates arriving during teardown do not revive it.
                    if (rdpSession != null && rdpSession.isSessionConnected()) {
                        ScreenRefreshTask.start(instance);
                    }
                    break;
                }
                case 3: { // hide zoom controls
                    zoomControls.hide();
                    break;
                }
                case 4: { // delayed mouse move
                    if (rdpSession != null) {
                        // arg1 and arg2 carry x and y; the message comes from sendMouseEvent after
                        // its 150 ms delay, or from onGraphicsUpdate as a nudge to 0,0.
                        RdpEventSender.sendCursor(activity, rdpSession.getInstanceId(), message.arg1, message.arg2,
                                MouseFlags.getMoveFlags());
                    }
                    break;
                }
                case 5: { // show a prompt dialog
                    // A prompt queued just before the user cancelled is dropped instead of shown.
                    if (rdpSession.isCancelledByUser()) {
                        return;
                    }
                    ((Dialog) message.obj).show();
                    // After a prompt appears, the progress dialog text is refreshed so it reflects
                    // the current retry counters.
                    if (currentDialog != null) {
                        updateConnectDialogOnUi(false);
                    }
                    break;
                }
                case 6: { // refresh the session view
                    // The handler already runs on the UI thread, so runOnUiThread runs the refresh
                    // at once rather than queueing it.
                    runOnUiThread(this::refreshSessionView);
                    break;
                }
                case 8: { // start the WiFi signal monitor
                    WifiSignalMonitor.start(activity);
                    break;
                }
                case 9: { // show a toast
                    // The previous toast is cancelled first so a burst of messages replaces the
                    // text instead of queueing long toasts one after another.
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                }
                case 10: { // connection failed
                    showConnectionError(0);
                    break;
                }
                case 11: { // set the scanner profile
                    try {
                        if (profileManager != null) {
                            // An empty profile name for the current group means the default
                            // profile, so the manager is reset; any other name is switched to.
                            // Failures are logged so a profile error cannot break the handler.
                            if (GlobalApp.getSessionManager().getCurrentGroupWedgeProfile().compareTo("") == 0) {
                                profileManager.resetProfile();
                                GlobalApp.getLogger().log("SessionActivity", "MsgHandler SET_PROFILE - profile set to default.");
                            } else {
                                profileManager.switchProfile(GlobalApp.getSessionManager().getCurrentGroupWedgeProfile());
                                GlobalApp.getLogger().log("SessionActivity", "MsgHandler SET_PROFILE - profile set to: " + GlobalApp.getSessionManager().getCurrentGroupWedgeProfile());
                            }
                        } else {
                            GlobalApp.getLogger().log("SessionActivity", "MsgHandler SET_PROFILE - motoDataWedge is NULL?????.");
                        }
                    } catch (Exception ex) {
                        GlobalApp.getLogger().log("SessionActivity", "MsgHandler SET_PROFILE - error setting profile: " + ex.getMessage());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onCreate for the session event action; besides native events it also receives
     * the type 5 broadcast from the retry timer and the type 2 broadcast from the connect thread,
     * and it runs each on the UI thread.
     */
    private class SessionEventReceiver extends BroadcastReceiver {
        /**
         * Makes this activity the listener of the live connection again, so graphics and prompt
         * callbacks reach the current screen after a connect.
         */
        private void bindSession() {
            GlobalApp.getLogger().log("SessionActivity", "bindSession called");
            rdpSession.setListener(instance);
        }

        /**
         * Alternate login is tried once per entry: the first call with dual login configured turns
         * it on, stores the current index and attempt count in the activity intent, and arms a
         * retry alarm; onConnectionSuccess turns it off again. Returns true only when that retry
         * was armed.
         */
        private boolean checkDualLoginFailover() {
            final ServerEntry settings = GlobalApp.getSessionManager().getCurrentEntry();
            if (settings.getDualLogin() && !settings.getAltLoginActive()) {
                pendingIntent = null;
                // Retry using alternate credentials
                settings.setAltLoginActive(true);
                failoverServerIndex = GlobalApp.getSessionManager().getCurrentIndex();
                GlobalApp.getLogger().log("SessionActivity", "checkDualLoginFailover: Retrying with Alt Login, bWasLoggedIn = " + RdpConnection.wasLoggedIn() + ", newServerIndex = " + failoverServerIndex);
                pendingIntent = getIntent();
                pendingIntent.putExtra("serverIndex", GlobalApp.getSessionManager().getCurrentIndex());
                pendingIntent.putExtra("numServers", GlobalApp.getSessionManager().getAttemptCount());
                // The activity intent now carries the index to reconnect to; when the alarm fires,
                // closeSessionActivity reprocesses getIntent and selectEntry picks that index.
                setIntent(pendingIntent);
                setAlarm(202, settings.getRetryDelay());
                return true;
            }
            return false;
        }

        /**
         * Runs on its own thread because it sleeps; after the configured wait it presses and
         * releases key code 0x0D so an interactive logon screen is submitted without the user.
         */
        private void sendEnterDelayed(int wait) {
            try {
                GlobalApp.getLogger().log("SessionActivity", "Interactive Login - Delay " + wait + "mSec.");
                Thread.sleep(wait);
                sendKeyEvent(0x0D, true);
                sendKeyEvent(0x0D, false);
                GlobalApp.getLogger().log("SessionActivity", "Interactive Login - Enter sent to Server");
            } catch (Exception ex) {
                // Sleep was interrupted, so the Enter key is not sent and the interrupt flag is
                // restored for the thread.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Stops screen refreshing and drops any queued pointer move so nothing is sent to a
         * connection that has just failed.
         */
        private void onConnectionFailure() {
            GlobalApp.getLogger().log("SessionActivity", "OnConnectionFailure");
            ScreenRefreshTask.stop();
            messageHandler.removeMessages(4);
        }

        /**
         * Handles both first connect and later logon success; the counters are reset to
         * failoverAttempts 1 and autoReconnectAttempts 0, which is the baseline checkRetries
         * counts up from.
         */
        private void onConnectionSuccess(boolean isReconnect) {
            GlobalApp.getLogger().log("SessionActivity", "OnConnectionSuccess");
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            // The connection may already have been cleared by a close that raced this event, in
            // which case only the dialog dismissal above applies.
            if (rdpSession == null)
                return;

            // Marks the user as logged in, which later makes onDisconnected treat a drop as a
            // reconnect case rather than a failed first attempt.
            RdpConnection.setWasLoggedIn(true);
            GlobalApp.getSessionManager().getCurrentEntry().setAltLoginActive(false);

            rdpSession.setSessionConnected(true);
            rdpSession.setDirty(false);
            RdpConnection.setFailoverAttempts(1);
            RdpConnection.setAutoReconnectAttempts(0);

            // View setup, idle timer, interactive-login Enter and the refresh task run only on the
            // first success, not on logon success (type 6) of a session that is already set up.
            if (!isReconnect) {
                rdpSession.setEstablished(true);
                bindSession();
                // Zoom range comes from the group: effective scale as the start, minimum scale and
                // maximum zoom level as the limits.
                sessionView.setZoomRange((float) GlobalApp.getSessionManager().getCurrentGroup().getEffectiveScale(),
                        (float) GlobalApp.getSessionManager().getCurrentGroup().getMinScale(),
                        (float) GlobalApp.getSessionManager().getCurrentGroup().getMaxZoomLevel());
                ImageView zoom = findViewById(R.id.session_titlebar_zoom);
                if (zoom != null)
                    zoom.setVisibility(View.VISIBLE);
                scrollView.setScrollEnabled(!GlobalApp.getSessionManager().getCurrentGroup().isScrollDisabled());
                GlobalApp.resetIdleTimer();
                GlobalApp.startIdleTimer();
                int wait = GlobalApp.getSessionManager().getCurrentEntry().getInteractiveLogin();
                if (wait > 0) {
                    new Thread(() -> sendEnterDelayed(wait)).start();
                }
                scrollRetries = 0;
                ScreenRefreshTask.start(instance);
            }

            // The signal-strength monitor is started only on a WiFi connection and only if roaming
            // is set to show RSSI.
            if (!GlobalApp.isMobileNetwork()) {
                if (GlobalApp.getSessionManager().getCurrentEntry().getRoaming().isShowRssi()) {
                    messageHandler.sendMessage(Message.obtain(null, 8, ""));
                }
            }
        }

        /**
         * bChecked is true for failure events (types 2 and 4) and false for a plain disconnect
         * (type 3). Any exception is printed and swallowed so one bad event cannot crash the
         * receiver.
         */
        private void onDisconnected(boolean bChecked) {
            try {
                int time = ScreenRefreshTask.getElapsedMs();
                GlobalApp.getLogger().log("SessionActivity", "OnDisconnected - Connect Time = " + (time / 1000));

                if (rdpSession == null)
                    return;

                rdpSession.setEstablished(false);

                // Clearing the static running flag lets processIntent load and connect again when
                // a retry or a new intent is processed.
                sessionRunning = false;
                messageHandler.removeMessages(4);

                // Selects the error text if no retry path returns first: 1 means retries complete,
                // 2 means terminated by the user.
                int retVal = 1;

                // This branch covers plain disconnects, user cancels, fatal errors and any drop
                // after a successful login; only a checked failure before login goes to the
                // failover branch below.
                if (!bChecked || rdpSession.isCancelledByUser() || rdpSession.isFatalError() || RdpConnection.wasLoggedIn()) {
                    // A session that had logged in and dropped for a non-fatal reason: try
                    // alternate login, then the retry counters, and only then report.
                    if (!rdpSession.isCancelledByUser() && !rdpSession.isFatalError() && RdpConnection.wasLoggedIn()) {
                        if (checkDualLoginFailover()) {
                            GlobalApp.getLogger().log("SessionActivity", "onDisconnected - checkDualLoginFailover is true" + GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() + " " + RdpConnection.getAutoReconnectAttempts());
                            return;
                        }

                        if (checkRetries()) {
                            GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Automatic Retry autoReconnectAttempts = " + RdpConnection.getAutoReconnectAttempts());
                            // With a retry delay the reconnect is delayed through the alarm; with
                            // a delay of 0 the connection is flagged disconnected and reconnected
                            // at once.
                            if (GlobalApp.getSessionManager().getCurrentEntry().getRetryDelay() != 0) {
                                pendingIntent = getIntent();
                                pendingIntent.putExtra("serverIndex", GlobalApp.getSessionManager().getCurrentIndex());
                                pendingIntent.putExtra("numServers", GlobalApp.getSessionManager().getAttemptCount());
                                setIntent(pendingIntent);
                                setAlarm(202, GlobalApp.getSessionManager().getCurrentEntry().getRetryDelay());
                                return;
                            } else {
                                rdpSession.setSessionConnected(false);
                                rdpSession.setDirty(false);
                                sessionReconnect();
                                return;
                            }
                        }

                        // Reconnect is disabled for this entry (maximum attempts 0), so the drop
                        // is shown as a connection failure rather than as retries complete.
                        if (RdpConnection.wasLoggedIn() && GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() == 0) {
                            GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Connection Terminated 3 " + GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() + " " + RdpConnection.getAutoReconnectAttempts());
                            showConnectionError(0);
                            return;
                        }
                        GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Connection Terminated 2 " + GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() + " " + RdpConnection.getAutoReconnectAttempts());
                    } else {
                        // Cancelled, fatal or never logged in: the activity intent is examined to
                        // see whether this disconnect was caused by a switch to another session.
                        pendingIntent = getIntent();
                        retVal = 2;
                        if (pendingIntent != null) {
                            String motoRef = pendingIntent.getExtras().getString("motoRef");
                            // The intent names a different group than the one loaded, so the
                            // current group and entry are cleared, which makes processIntent load
                            // the new group before connecting.
                            if (!GlobalApp.getSessionManager().getCurrentGroupName().contentEquals(motoRef)) {
                                // New intent to connect to another session
                                GlobalApp.getSessionManager().setCurrentGroup(null);
                                GlobalApp.getSessionManager().setCurrentEntry(null);
                                processIntent(pendingIntent);
                                pendingIntent = null;
                                return;
                            }
                            GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Result Canceled 3");
                            // Detaching the listener stops further callbacks from this connection
                            // reaching the screen.
                            rdpSession.setListener(null);
                            // A plain disconnect before login that was neither cancelled nor fatal
                            // is shown as a connection failure; a cancel or fatal error falls
                            // through to the terminated-by-user text.
                            if (!rdpSession.isCancelledByUser() && !rdpSession.isFatalError()) {
                                showConnectionError(0);
                                return;
                            }
                        } else {
                            GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Result Canceled 2");
                            rdpSession.setListener(null);
                            if (!rdpSession.isCancelledByUser() && !rdpSession.isFatalError()) {
                                showConnectionError(0);
                                return;
                            }
                        }
                    }
                } else {
                    // Checked failure before login: checkFailover advances the counters and arms a
                    // retry when allowed, in which case nothing is shown now.
                    if (checkFailover())
                        return;

                    // An index other than -1 means checkRetries ran but no retry was armed, so the
                    // listener is detached before the error is shown.
                    if (failoverServerIndex != -1) {
                        GlobalApp.getLogger().log("SessionActivity", "onDisconnected - No failover server available - newServerIndex = " + failoverServerIndex);
                        rdpSession.setListener(null);
                    } else if (checkDualLoginFailover()) {
                        GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Retry using alternate credentials");
                        return;
                    } else {
                        GlobalApp.getLogger().log("SessionActivity", "onDisconnected - Connection Failure - newServerIndex = -1");
                    }
                }

                // Reached when no retry path returned; the text depends on retVal, and an
                // auto-disconnect entry closes instead of showing it.
                showConnectionError(retVal);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events can arrive after the connection was cleared or while a new one is being
            // built, and those are ignored.
            if (rdpSession == null)
                return;

            // Only events for the current connection's instance id are handled, so broadcasts from
            // an older connection cannot drive this screen.
            if (rdpSession.getInstanceId() != intent.getExtras().getLong("EVENT_PARAM", -1L))
                return;

            switch (intent.getExtras().getInt("EVENT_TYPE", -1)) {
                case 1: { // connection success
                    if (!rdpSession.isCancelledByUser() && !rdpSession.isFatalError()) {
                        onConnectionSuccess(false);
                    }
                    break;
                }
                case 2: { // connection failure; continues as a checked disconnect
                    // The failure is fatal by default; error text containing any of the four
                    // listed phrases clears that flag, so such failures stay eligible for retries.
                    String Msg = LibWelneNia.welnenia_get_last_error_string(rdpSession.getInstanceId());
                    GlobalApp.getLogger().log("SessionActivity", "WELNENIA_EVENT_CONNECTION_FAILURE - Msg = " + Msg);
                    rdpSession.setFatalError(true);
                    if (Msg.contains("initiated by an administrative tool") || Msg.contains("cancelled") || Msg.contains("Success") || Msg.contains("failed")) {
                        rdpSession.setFatalError(false);
                    }
                    // Case 2 has no break, so after stopping refresh it continues into case 4 and
                    // runs the checked-disconnect logic.
                    onConnectionFailure();
                }
                case 4: { // disconnected, checked
                    onDisconnected(true);
                    break;
                }
                case 3: { // disconnected
                    onDisconnected(false);
                    break;
                }
                case 5: { // cancel application
                    // Also the path taken by the retry timer; closeSession is not forced, so a
                    // pending intent turns this into a reconnect.
                    closeSession(RESULT_CANCELED);
                    break;
                }
                case 6: { // logon success
                    // Logon success on a connection that is already set up only refreshes the
                    // connected state and counters.
                    onConnectionSuccess(true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replaces any pending hide, so the zoom controls disappear 4000 ms after the last zoom or
     * scroll interaction.
     */
    private void scheduleZoomHide() {
        messageHandler.removeMessages(3);
        messageHandler.sendEmptyMessageDelayed(3, 4000L);
    }

    /**
     * Type 202 with a non-zero delay arms a one-shot timer; type 203 or a delay of 0 only cancels.
     * When it fires, it broadcasts a type 5 event for the current instance id, which the receiver
     * turns into closeSession and so into a reconnect through the pending intent.
     */
    void setAlarm(int type, int delay) {
        GlobalApp.getLogger().log("SessionActivity", "setAlarm");
        // Stored before cancelling, and checked again inside the task when it fires, so a retry
        // only broadcasts if no later call has disarmed it.
        alarmType = type;
        // Cancel any previous failover timers
        if (failoverTimer != null) {
            failoverTimer.cancel();
            failoverTimer.purge();
            failoverTimer = null;
            failoverTask = null;
        }
        if (type != 203 && delay != 0) {
            failoverTimer = new Timer();
            failoverTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, which is why it hands off by
                    // broadcast instead of touching views or the connection directly.
                    if (alarmType == 202) {
                        GlobalApp.getLogger().log("SessionActivity", "Failover Retry");
                        if (rdpSession != null) {
                            Intent intent = new Intent("com.welnenia.welnenia.event.welnenia");
                            intent.putExtra("EVENT_TYPE", 5);
                            intent.putExtra("EVENT_PARAM", rdpSession.getInstanceId());
                            sendBroadcast(intent);
                        }
                    }
                }
            };
            GlobalApp.getLogger().log("SessionActivity", "Failover Scheduled in " + delay + " msec.");
            failoverTimer.schedule(failoverTask, delay);
        }
    }

    /**
     * Sends each scanned character to the remote side in order. In mode 8 characters go through
     * the keyboard helper with Y and Z, upper and lower case, exchanged for that layout; otherwise
     * control characters below 32 go as virtual key presses and the rest as Unicode. For example a
     * trailing carriage return, value 13, is sent as key code 13 down and up.
     */
    @Override
    public void onScan(String s, String t) {
        for (char b : s.toCharArray()) {
            if (keyboardMode == 8) {
                if (b == 'Y')
                    keyboardHelper.sendKeyEvent('Z', false, true);
                else if (b == 'Z')
                    keyboardHelper.sendKeyEvent('Y', false, true);
                else if (b == 'y')
                    keyboardHelper.sendKeyEvent('z', false, true);
                else if (b == 'z')
                    keyboardHelper.sendKeyEvent('y', false, true);
                else
                    keyboardHelper.sendKeyEvent(b, false, true);
            } else {
                if (b < 32)
                    sendKeyWithModifiers(b, false, false, false);
                else
                    sendUnicodeKey(b);
            }
        }
    }

    /**
     * Reads the build serial from the OEM info content provider and stores it through
     * saveSerialNumber; any failure, including a null cursor, ends up in the outer catch and is
     * only logged.
     */
    @SuppressLint("Range")
    public void readOemSerial() {
        try {
            Cursor sysInfo = getContentResolver().query(
                    Uri.parse("content://oem_info/oem.zebra.secure/build_serial"),
                    (String[]) null,
                    (String) null,
                    (String[]) null,
                    (String) null);
            if (sysInfo.moveToFirst()) {
                while (!sysInfo.isAfterLast()) {
                    // A provider row with no columns means the data is not readable by this app,
                    // so scanning stops.
                    if (sysInfo.getColumnCount() == 0) {
                        GlobalApp.getLogger().log("SessionActivity", "Couldn't retrieve content://oem_info/oem.zebra.secure/build_serial. Are you running as a system app?");
                        break;
                    } else {
                        int i = 0;
                        while (i < sysInfo.getColumnCount()) {
                            try {
                                // Column names are compared ignoring case; only the build_serial
                                // column is saved, but every column is logged.
                                if (sysInfo.getColumnName(i).compareToIgnoreCase("build_serial") == 0) {
                                    saveSerialNumber(sysInfo.getString(sysInfo.getColumnIndex(sysInfo.getColumnName(i))));
                                }
                                GlobalApp.getLogger().log("SessionActivity", "content://oem_info/oem.zebra.secure/build_serial: Column = " + sysInfo.getColumnName(i) + " Value = " + sysInfo.getString(sysInfo.getColumnIndex(sysInfo.getColumnName(i))));
                                GlobalApp.getLogger().log("SessionActivity", "OemInfo: " + sysInfo.getColumnName(i) + ": " + sysInfo.getString(sysInfo.getColumnIndex(sysInfo.getColumnName(i))));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            ++i;
                        }

                        // Moves to the next row only after all columns are read; the outer loop
                        // stops once the cursor is past the last row.
                        sysInfo.moveToNext();
                    }
                }
            } else {
                GlobalApp.getLogger().log("SessionActivity", "No Device Info Records Found");
            }
            sysInfo.close();
        } catch (Exception ex) {
            GlobalApp.getLogger().log("SessionActivity", "Unable to Obtain Serial Number from OEM: " + ex.getMessage());
        }
    }

    /**
     * Watches networks that offer validated internet access; the callback is kept in a field so
     * onDestroy can unregister the same instance.
     */
    private void registerNetworkCallback() {
        // Define the network callback
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Reconnects only a connection that exists, is not established and was not cancelled
            // by the user; retriesDone is only logged.
            private void checkNetworkState() {
                boolean retriesDone = (RdpConnection.getFailoverAttempts() > GlobalApp.getSessionManager().getCurrentEntry().getRetryCount());
                GlobalApp.getLogger().log("SessionActivity", "SessionActivity.checkNetworkState retriesDone = " + retriesDone);
                if (rdpSession != null && !rdpSession.isEstablished() && !rdpSession.isCancelledByUser()) {
                    GlobalApp.getLogger().log("SessionActivity", "SessionActivity.checkNetworkState reconnecting");
                    sessionReconnect();
                }
            }

            @Override
            public void onAvailable(Network network) {
                GlobalApp.getLogger().log("SessionActivity", "SessionActivity.checkNetworkState onAvailable");
                // On a mobile network with an entry loaded, the check runs 3000 ms after the
                // network appears, giving it time to settle first.
                if (GlobalApp.isMobileNetwork() && GlobalApp.getSessionManager().getCurrentEntry() != null) {
                    new Handler().postDelayed(() -> checkNetworkState(), 3000L);
                }
            }

            @Override
            public void onLost(Network network) {
                // Losing the network marks the connection disconnected and clean, which lets a
                // later sessionReconnect pass its isSessionConnected check.
                if (rdpSession == null)
                    return;
                rdpSession.setSessionConnected(false);
                rdpSession.setDirty(false);
            }
        };

        // Register the network callback
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        if (connectivityManager != null)
            connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Decides whether a failed or dropped connection gets another try and, if so, arms the retry
     * alarm. Returns true only when an alarm was armed; false tells the caller to try other paths
     * or show an error.
     */
    private boolean checkFailover() {
        GlobalApp.getLogger().log("SessionActivity", "checkFailover");
        pendingIntent = null;

        ServerEntry settings = GlobalApp.getSessionManager().getCurrentEntry();

        boolean bWasLoggedIn = false;
        if (rdpSession != null) {
            bWasLoggedIn = RdpConnection.wasLoggedIn();
        }

        int interval = settings.getRetryDelay();
        int elapsed = ScreenRefreshTask.getElapsedMs();

        // In one-shot mode a session that had logged in is never retried.
        if (GlobalApp.getSessionManager().isOneShot() && bWasLoggedIn) {
            GlobalApp.getLogger().log("SessionActivity", "checkFailover: OneShot = " + GlobalApp.getSessionManager().isOneShot() + ", bWasLoggedIn = " + bWasLoggedIn);
            return false;
        }

        if (checkRetries()) {
            // During auto-reconnect the wait comes from the reconnect policy; otherwise it is the
            // entry's retry delay.
            if (RdpConnection.getAutoReconnectAttempts() > 0) {
                interval = settings.getReconnectPolicy().getDelayMillis();
            }
            // Stores the index checkRetries chose, so the timer-driven reprocess connects to that
            // entry.
            pendingIntent = getIntent();
            pendingIntent.putExtra("serverIndex", GlobalApp.getSessionManager().getCurrentIndex());
            pendingIntent.putExtra("numServers", GlobalApp.getSessionManager().getAttemptCount());
            setIntent(pendingIntent);

            // On WiFi with no signal the user sees a WiFi-loss dialog while polling continues,
            // unless auto-reconnect is used up or the policy allows no more attempts for the time
            // already connected.
            if (!hasWifiSignal() && !GlobalApp.isMobileNetwork()) {
                dismissCurrentDialog();

                // Check if we should poll a few times or if we should give up the session
                if (RdpConnection.getAutoReconnectAttempts() >= settings.getReconnectPolicy().getMaxAttempts() || settings.getReconnectPolicy().getAllowedAttempts(elapsed) == 0) {
                    return false;
                }
                currentDialog = new RdpAlertDialog(this, 4, R.string.dlg_wifi_loss_title, R.string.dlg_msg_wifi, -1, -1, -1, null, null);
                rdpSession.setSessionConnected(false);
                rdpSession.setDirty(false);
                GlobalApp.getLogger().log("SessionActivity", "checkFailover: No WiFi Signal Found");
                // The WiFi-loss dialog only gets a Cancel button outside kiosk mode.
                if (!GlobalApp.getSessionManager().isKiosk())
                    currentDialog.setMiddleButton(ErrorStrings.get(R.string.cancel), this::onCancelFailoverClick);
                currentDialog.show();
                // A delay of 0 never arms the alarm, so the call reports no retry even when the
                // counters allowed one.
                if (interval == 0) {
                    return false;
                }
            } else if (interval == 0) {
                return false;
            }
            setAlarm(202, interval);
            return true;
        }
        return false;
    }

    /**
     * Advances the retry counters and picks the server index for the next attempt, returning true
     * when one should be made. Example with reconnect max 3 and retry count 2 after login: auto
     * attempts go 1, 2, 3 on the current server, the next call raises failoverAttempts from 1 to 2
     * and resets auto to 0, and once failoverAttempts would exceed 2 the manager moves to the next
     * entry and both counters reset.
     */
    private boolean checkRetries() {

        GlobalApp.getLogger().log("SessionActivity", "checkRetries");

        pendingIntent = null;

        GlobalApp.getLogger().log("SessionActivity", "checkRetries: failoverAttempts = " + RdpConnection.getFailoverAttempts() + " autoReconnectAttempts = " + RdpConnection.getAutoReconnectAttempts());

        boolean bWasLoggedIn = RdpConnection.wasLoggedIn();
        final ServerEntry settings = GlobalApp.getSessionManager().getCurrentEntry();

        // With dual login configured and not yet used, the alternate credentials are tried on the
        // same server without touching the counters.
        if (settings.getDualLogin() && !settings.getAltLoginActive()) {
            // Retry using alternate credentials
            settings.setAltLoginActive(true);
            failoverServerIndex = GlobalApp.getSessionManager().getCurrentIndex();
            GlobalApp.getLogger().log("SessionActivity", "checkRetries: Retrying with Alt Login, bWasLoggedIn = " + bWasLoggedIn + ", newServerIndex = " + failoverServerIndex);
            if (failoverServerIndex == -1) {
                return false;
            }
        } else {
            // A session that never logged in skips auto-reconnect and counts straight failover
            // attempts; a logged-in one uses auto-reconnect first.
            if (RdpConnection.getAutoReconnectAttempts() >= settings.getReconnectPolicy().getMaxAttempts() || !bWasLoggedIn) {
                // Next failover
                RdpConnection.incrementFailoverAttempts();
                RdpConnection.setAutoReconnectAttempts(0);
            } else {
                // Failover a couple times before asking user to start over
                RdpConnection.incrementAutoReconnectAttempts();
            }

            if (RdpConnection.getFailoverAttempts() > settings.getRetryCount()) {
                // moveToNextEntry returns the new index or -1 when no entry is left; on success
                // the refresh task is stopped and the counters restart for the new entry.
                failoverServerIndex = GlobalApp.getSessionManager().moveToNextEntry(getBaseContext(), bWasLoggedIn);
                if (failoverServerIndex != -1) {
                    GlobalApp.getLogger().log("SessionActivity", "checkRetries: OneShot = " + GlobalApp.getSessionManager().isOneShot() + ", bWasLoggedIn = " + bWasLoggedIn + ", newServerIndex = " + failoverServerIndex);
                    ScreenRefreshTask.setReady(false);
                    ScreenRefreshTask.stop();
                    RdpConnection.setFailoverAttempts(1);
                    RdpConnection.setAutoReconnectAttempts(0);
                    rdpSession.setSessionConnected(false);
                    rdpSession.setDirty(false);
                } else
                    GlobalApp.getLogger().log("SessionActivity", "checkRetries - Retries Complete returning false");
            } else {
                failoverServerIndex = GlobalApp.getSessionManager().getCurrentIndex();
                GlobalApp.getLogger().log("SessionActivity", "checkRetries: Retry with current server - OneShot = " + GlobalApp.getSessionManager().isOneShot() + ", bWasLoggedIn = " + bWasLoggedIn + ", newServerIndex = " + failoverServerIndex);
            }

            GlobalApp.getLogger().log("SessionActivity", "checkRetries: newServerIndex = " + failoverServerIndex + " failoverAttempts = " + RdpConnection.getFailoverAttempts() + " autoReconnectAttempts = " + RdpConnection.getAutoReconnectAttempts());

            // No retry when the logged-in session's policy forbids reconnects or when no server is
            // left.
            if ((bWasLoggedIn && settings.getReconnectPolicy().getMaxAttempts() == 0) || failoverServerIndex == -1) {
                return false;
            }
        }

        // On true, the activity intent holds the chosen index and attempt count for
        // processMotoIntentResult to pass to selectEntry.
        pendingIntent = getIntent();
        pendingIntent.putExtra("serverIndex", GlobalApp.getSessionManager().getCurrentIndex());
        pendingIntent.putExtra("numServers", GlobalApp.getSessionManager().getAttemptCount());
        setIntent(pendingIntent);

        return true;
    }

    /**
     * On a mobile network this always reports a signal; on WiFi the RSSI is mapped to 100 levels
     * and any level above 0 counts. An exception is logged and reports no signal.
     */
    private boolean hasWifiSignal() {
        // Check if WiFi is available
        boolean bWiFiFound = false;
        try {
            if (GlobalApp.isMobileNetwork()) {
                bWiFiFound = true;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int numberOfLevels = 100;
                int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                if (wifiLevel > 0)
                    bWiFiFound = true;
            }
        } catch (Exception e) {
            GlobalApp.getLogger().log("WiFi Exception", e.getMessage());
        }
        return bWiFiFound;
    }

    /**
     * Restarts the retry cycle from fresh counters for a connection that is known to be down; a
     * connection still marked connected is left alone.
     */
    private void sessionReconnect() {
        if (rdpSession == null)
            return;

        if (!rdpSession.isSessionConnected()) {
            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.sessionReconnect - isSessionConnected = false");
            sessionRunning = false;
            GlobalApp.resetIdleTimer();
            rdpSession.setDirty(true);
            RdpConnection.setFailoverAttempts(1);
            RdpConnection.setAutoReconnectAttempts(0);
            rdpSession.setFatalError(false);
            // The result is not needed: checkFailover arms the retry alarm itself when one is
            // allowed.
            checkFailover();
        } else
            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.sessionReconnect - isSessionConnected = true");
    }

    /**
     * Runs on a worker thread from startSessionConnect because it sleeps while waiting for WiFi
     * coverage and for the serial, then starts the native connect. Any exception is printed and
     * the thread's interrupt flag set.
     */
    private void connectOnWifi() {
        try {

            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.sessionConnect - Connecting to Session ");
            rdpSession.setDirty(true);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ReconnectPolicy settings = GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy();
            // The wait limit is the reconnect delay only for a logged-in session whose policy
            // allows reconnects; otherwise it is the entry's retry delay.
            int timeout = settings.getDelayMillis();
            if (settings.getMaxAttempts() == 0 || !RdpConnection.wasLoggedIn()) {
                timeout = GlobalApp.getSessionManager().getCurrentEntry().getRetryDelay();
            }
            int outOfRangeTimeout = GlobalApp.getSessionManager().getCurrentEntry().getRoaming().getTimeoutMs();
            int minimumCoverage = GlobalApp.getSessionManager().getCurrentEntry().getRoaming().getMinRssi();
            int elapsed;
            int numberOfLevels = 100;
            int wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), numberOfLevels);
            // With the coverage check on, data is held back while the signal level is at or below
            // the configured minimum; a timeout of 0 or less skips that wait.
            if (GlobalApp.isCoverageCheckEnabled()) {
                int coverageWarning = 0;
                elapsed = 0;
                if (outOfRangeTimeout > 0) {
                    // Polls every 100 ms and logs a warning every 5000 ms of waiting. For example
                    // with a 3000 ms out-of-range timeout, after 31 low polls elapsed is 3100 and
                    // the retry check runs.
                    while (wifiLevel <= minimumCoverage) {
                        Thread.sleep(100);
                        if (coverageWarning <= 0) {
                            GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - Warning Low Coverage holding off sending data" + " - RSSI = " + wifiLevel + " Delay = " + elapsed);
                            coverageWarning = 5000;
                        }
                        wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), numberOfLevels);
                        elapsed += 100;
                        coverageWarning -= 100;
                        if (elapsed > outOfRangeTimeout) {
                            GlobalApp.getLogger().log("SessionActivity", "SessionConnect: outOfRange Timeout" + " waiting for good coverage.");
                            dismissCurrentDialog();
                            // When no retry is left, a type 2 failure event is broadcast for this
                            // instance so the receiver runs the normal failure path on the UI
                            // thread.
                            if (!checkRetries()) {
                                rdpSession.setDirty(true);
                                dismissCurrentDialog();
                                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Lost WiFi Failover flag is false.");
                                Intent intent = new Intent("com.welnenia.welnenia.event.welnenia");
                                intent.putExtra("EVENT_TYPE", 2);
                                intent.putExtra("EVENT_PARAM", rdpSession.getInstanceId());
                                sendBroadcast(intent);
                                return;
                            }
                            // A retry was granted, so the dialog shows the new counters and the
                            // coverage wait starts over from 0.
                            updateConnectDialogOnUi(false);
                            elapsed = 0;
                        }
                    }
                }
            } else {
                elapsed = 0;
                // Without the coverage check the thread only waits for any signal at all, level 0
                // meaning none, giving up after the computed timeout.
                while (wifiLevel == 0) {
                    Thread.sleep(100);
                    wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), numberOfLevels);
                    elapsed += 100;
                    if (elapsed > timeout) {
                        GlobalApp.getLogger().log("SessionActivity", "SessionConnect: connection timeout due to no wiFi connection.");
                        if (!checkRetries()) {
                            rdpSession.setDirty(true);
                            dismissCurrentDialog();
                            GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Lost WiFi Failover flag is false.");
                            Intent intent = new Intent("com.welnenia.welnenia.event.welnenia");
                            intent.putExtra("EVENT_TYPE", 2);
                            intent.putExtra("EVENT_PARAM", rdpSession.getInstanceId());
                            sendBroadcast(intent);
                            return;
                        }
                        elapsed = 0;
                        updateConnectDialogOnUi(false);
                    }
                }
            }

            try {
                int retry = 0;
                // Up to five one-second waits for the stored serial to be anything other than
                // unknown, re-reading the provider each time.
                while (getDeviceSerial().compareToIgnoreCase("unknown") == 0 && retry < 5) {
                    GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Device ID is unknown.  Waiting for EMDK.");
                    retry++;
                    Thread.sleep(1000);
                    readOemSerial();
                }
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Device ID Obtained from EMDK: " + getDeviceSerial());
            } catch (Exception ex) {
                Thread.currentThread().interrupt();
            }

            // When configured, the serial is appended to the entry's user name before connecting.
            if (GlobalApp.getSessionManager().getCurrentEntry().getSerialNumberInUserName()) {
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Using Serial Number for user id.");
                String name = GlobalApp.getSessionManager().getCurrentEntry().getUsername() + getDeviceSerial();
                GlobalApp.getSessionManager().getCurrentEntry().setUsername(name);
            }

            rdpSession.connect(getApplicationContext(), getFilesDir().toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Mobile-network counterpart of connectOnWifi, run on a worker thread: no signal wait, only a
     * one-second pause when Ethernet is connected, then the serial wait, the user name and the
     * native connect.
     */
    private void connectOnMobile() {
        GlobalApp.getLogger().log("SessionActivity", "SessionActivity.sessionConnect - Connecting to Session using WLAN");
        rdpSession.setDirty(true);

        GlobalApp.getLogger().log("SessionActivity", "Is Connected to WLAN = " + NetworkStateReceiver.isWlanConnected(getApplicationContext()));
        GlobalApp.getLogger().log("SessionActivity", "Is Connected to Ethernet = " + NetworkStateReceiver.isEthernetConnected(getApplicationContext()));

        if (NetworkStateReceiver.isEthernetConnected(getApplicationContext())) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                Thread.currentThread().interrupt();
            }
        }

        try {
            int retry = 0;
            while (getDeviceSerial().compareToIgnoreCase("unknown") == 0 && retry < 5) {
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: Device ID is unknown.  WLAN waiting for EMDK.");
                retry++;
                Thread.sleep(1000);
                readOemSerial();
            }
            GlobalApp.getLogger().log("SessionActivity", "SessionConnect: WLAN Device ID Obtained from EMDK: " + getDeviceSerial());

        } catch (Exception ex) {
            Thread.currentThread().interrupt();
        }

        if (GlobalApp.getSessionManager().getCurrentEntry().getSerialNumberInUserName()) {
            GlobalApp.getLogger().log("SessionActivity", "SessionConnect: WLAN using Serial Number for user id.");
            String name = GlobalApp.getSessionManager().getCurrentEntry().getUsername() + getDeviceSerial();
            GlobalApp.getSessionManager().getCurrentEntry().setUsername(name);
        }

        rdpSession.connect(getApplicationContext(), getFilesDir().toString());
    }

    /**
     * Shows the configuration error message for the given code; its OK button closes the screen
     * through closeSession.
     */
    private void showXmlParseError(int error) {
        dismissCurrentDialog();
        currentDialog = new RdpAlertDialog(this, 3, R.string.xml_error_title, -1, -1, R.string.ok, -1, this::onErrorOkClick, null);
        String Msg = ConfigLoader.getErrorMessage(error);
        currentDialog.setMessage(Msg);
        GlobalApp.getLogger().writeLog("SessionActivity", "XML Parse Error: " + Msg, true);
        currentDialog.show();
    }

    private void cancelPendingMouse() {
        messageHandler.removeMessages(4);
    }

    /**
     * Replaces any dialog with the connection-progress dialog and, unless retries for this entry
     * are already used up, starts the connect on a worker thread chosen by network type. Once
     * retriesDone is true the dialog only offers OK, which closes the screen, and no connect
     * starts.
     */
    private void startSessionConnect() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (rdpSession == null)
            return;

        currentDialog = new RdpAlertDialog(this, 2, R.string.dlg_server_connection, -1, -1, -1, -1, null, null);

        GlobalApp.getLogger().log("SessionActivity", "SessionConnect: " + "failoverAttempts = " + RdpConnection.getFailoverAttempts() + " autoReconnectAttempts = " + RdpConnection.getAutoReconnectAttempts());

        // Example: with retry count 3, failoverAttempts 4 means retries are done.
        boolean retriesDone = (RdpConnection.getFailoverAttempts() > GlobalApp.getSessionManager().getCurrentEntry().getRetryCount());

        updateConnectDialogOnUi(retriesDone);
        setDialogButtons(retriesDone);
        if (retriesDone) {
            currentDialog.show();
        } else {
            currentDialog.show();
            if (!GlobalApp.isMobileNetwork()) {
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect - Network Type is WiFi & will be checking the WiFi Status");
                new Thread(this::connectOnWifi).start();
            } else {
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect - Network Type is Mobile & will not be checking the WiFi Status");

                new Thread(this::connectOnMobile).start();
            }
        }
    }

    /**
     * Event 1 shows retries complete, 0 connection failure, and any other value terminated by
     * user, each formatted with the entry name. With auto-disconnect set no dialog is shown and
     * the screen closes, forced, so no pending intent is honoured.
     */
    private void showConnectionError(int event) {
        dismissCurrentDialog();
        if (!GlobalApp.getSessionManager().getCurrentEntry().getAutoDisconnect()) {
            currentDialog = new RdpAlertDialog(this, 1, -1, -1, -1, R.string.ok, -1, this::onRetriesDoneOk, null);
            currentDialog.setMessage(event == 1 ? String.format(Locale.ENGLISH, ErrorStrings.get(R.string.error_connection_terminated_retries_complete), GlobalApp.getSessionManager().getCurrentEntry().getName()) : event == 0 ? String.format(Locale.ENGLISH, ErrorStrings.get(R.string.error_connection_failure), GlobalApp.getSessionManager().getCurrentEntry().getName()) : String.format(Locale.ENGLISH, ErrorStrings.get(R.string.error_connection_terminated_by_user), GlobalApp.getSessionManager().getCurrentEntry().getName()));
            currentDialog.show();
        } else {
            closeSessionActivity(RESULT_CANCELED, true);
        }
    }

    /**
     * Non-forced close, so a pending intent is turned into a reconnect instead of an exit.
     */
    private void closeSession(int resultCode) {
        closeSessionActivity(resultCode, false);
    }

    /**
     * With a pending intent and no force, the old native session is closed, the retry alarm
     * disarmed and the activity intent reprocessed; a return of 0 means a new connect started and
     * the screen stays. Every other outcome resets the static counters and finishes.
     */
    private void closeSessionActivity(int resultCode, boolean bForce) {
        GlobalApp.getLogger().log("SessionActivity", "closeSessionActivity called");
        // A close is already under way, so a second close request is ignored.
        if (sessionExiting)
            return;
        dismissCurrentDialog();

        if (pendingIntent != null && !bForce) {
            GlobalApp.resetIdleTimer();
            setAlarm(203, 0);

            if (rdpSession != null) {
                try {
                    // The native session is closed before the field is cleared so its id is still
                    // available.
                    GlobalApp.closeSession(rdpSession.getInstanceId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            pendingIntent = null;
            setRdpSession(null);
            GlobalApp.getLogger().log("SessionActivity", "closeSessionActivity - begin connect to server");
            // The activity intent carries the server index set by the retry logic, so this
            // reconnects to the chosen entry.
            int retVal = processIntent(getIntent());
            if (retVal == 0)
                return;
            sessionExiting = true;
            GlobalApp.getLogger().log("SessionActivity", "closeSessionActivity - exiting");
        } else {
            sessionExiting = true;
            GlobalApp.getLogger().log("SessionActivity", "closeSessionActivity - exiting2");
        }

        // Reset here so the next session starts as never logged in with fresh counters.
        RdpConnection.setWasLoggedIn(false);
        RdpConnection.setFailoverAttempts(1);
        RdpConnection.setAutoReconnectAttempts(0);

        cleanUpActivity(resultCode);
    }

    /**
     * Disconnects the native session, sets the result and finishes; the connection field is
     * cleared last so the disconnect can still use its id.
     */
    private void cleanUpActivity(int resultCode) {
        GlobalApp.getLogger().log("SessionActivity", "cleaning up activity");
        if (rdpSession != null) {
            rdpSession.setCancelledByUser(false);
            profileManager.unregister();
            LibWelneNia.disconnect(rdpSession.getInstanceId());
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
        setResult(resultCode);
        finish();

        setRdpSession(null);
    }

    /**
     * Writes the progress text for the current counters and marks the connection dirty while
     * retrying. Example for the auto-reconnect count: failoverAttempts 2, maximum attempts 3 and
     * autoReconnectAttempts 1 give (2 - 1) * 3 + 1 = 4. When retries are done, the counters are
     * reset and the connection marked clean.
     */
    private void updateConnectDialog(boolean retriesDone) {
        if (!retriesDone) {
            if (RdpConnection.wasLoggedIn() && GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() != 0) {
                int autoReconnectCount = ((RdpConnection.getFailoverAttempts() - 1) * GlobalApp.getSessionManager().getCurrentEntry().getReconnectPolicy().getMaxAttempts() + RdpConnection.getAutoReconnectAttempts());
                currentDialog.setMessage(ErrorStrings.get(R.string.dlg_msg_moto_connect)
                        + " " + GlobalApp.getSessionManager().getEntryHost() + '\n' + ErrorStrings.get(R.string.dlg_msg_moto_autoreconnect) + " "
                        + autoReconnectCount);
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: " + ErrorStrings.get(R.string.dlg_msg_moto_connect)
                        + " " + GlobalApp.getSessionManager().getEntryHost() + ", " + ErrorStrings.get(R.string.dlg_msg_moto_attempts) + RdpConnection.getFailoverAttempts()
                        + " " + ErrorStrings.get(R.string.dlg_msg_moto_autoreconnect) + " " + RdpConnection.getAutoReconnectAttempts());
            } else {
                currentDialog.setMessage(ErrorStrings.get(R.string.dlg_msg_moto_connect)
                        + " " + GlobalApp.getSessionManager().getEntryHost() + '\n' + ErrorStrings.get(R.string.dlg_msg_moto_attempts) + " "
                        + RdpConnection.getFailoverAttempts());
                GlobalApp.getLogger().log("SessionActivity", "SessionConnect: " + ErrorStrings.get(R.string.dlg_msg_moto_connect)
                        + " " + GlobalApp.getSessionManager().getEntryHost() + ", " + ErrorStrings.get(R.string.dlg_msg_moto_attempts) + " "
                        + RdpConnection.getFailoverAttempts());
            }
            rdpSession.setDirty(true);
        } else {
            currentDialog.setMessage(String.format(Locale.ENGLISH, ErrorStrings.get(R.string.error_connection_terminated_retries_complete), GlobalApp.getSessionManager()
                    .getEntryHost()) + '\n');
            GlobalApp.getLogger().log("SessionActivity", "SessionConnect: " + ErrorStrings.get(R.string.error_connection_failure)
                    + " " + GlobalApp.getSessionManager().getEntryHost());
            RdpConnection.setFailoverAttempts(1);
            RdpConnection.setAutoReconnectAttempts(0);
            rdpSession.setDirty(false);
        }
    }

    /**
     * Callable from worker threads; it posts the update to the UI thread and does nothing when no
     * dialog is showing.
     */
    private void updateConnectDialogOnUi(boolean retriesDone) {
        if (currentDialog == null)
            return;

        runOnUiThread(() -> updateConnectDialog(retriesDone));
    }

    /**
     * Builds a new native connection for the group, sizes its window from the measured display and
     * starts the connect. It relies on the layout listener having already set displayWidth and
     * displayHeight.
     */
    private void connect(ClientSettings settings) {
        GlobalApp.getLogger().log("SessionActivity", "connect called");

        setRdpSession(GlobalApp.createSession(getApplicationContext()));

        GlobalApp.getLogger().log("SessionActivity", "connect - display width,height = " + displayWidth + "," + displayHeight);
        // Kiosk groups ask the home screen to enter kiosk mode; releaseSession sends the matching
        // disable.
        if (GlobalApp.getSessionManager().isKiosk()) {
            Intent intent = new Intent("securehomescreen.MODIFY_KIOSK_MODE");
            intent.putExtra("enable", true);
            sendBroadcast(intent);
        }
        rdpSession.setListener(this);

        // Check if we should scale the image on both axes to fill screen
        if (settings.isStretched()) {
            int max = Math.max(displayWidth, displayHeight);
            settings.setWindowHeight(max);
            settings.setWindowWidth((int) (max * GlobalApp.getSessionManager().getCurrentGroup().getAspectRatio()));
            if (settings.getWindowHeight() > displayHeight) settings.setWindowHeight(displayHeight);
            if (settings.getWindowWidth() > displayWidth) settings.setWindowWidth(displayWidth);
        }

        // Check if we should set the resolution to match this devices resolution
        if (settings.isNative()) {
            settings.setWindowHeight(displayHeight);
            settings.setWindowWidth(displayWidth);
        }

        GlobalApp.getLogger().log("SessionActivity", "connect - display width,height = " + settings.getWindowWidth() + "," + settings.getWindowHeight());

        if (sessionView != null)
            sessionView.setLongPressTimeout(settings.getLongPressTimeout());
        keyboardMode = GlobalApp.getSessionManager().getCurrentEntry().getLayoutIndex();
        keyboardHelper.setMode(keyboardMode);
        startSessionConnect();
        // Opens the system keyboard at start by simulating a click on its title-bar button.
        if (GlobalApp.getSessionManager().getCurrentEntry().getShowKeyboard())
            findViewById(R.id.session_titlebar_sys_keyboard).performClick();
    }

    /**
     * Reallocates the frame bitmap at the new size: more than 16 bits per pixel uses ARGB_8888,
     * otherwise RGB_565. A second bitmap is made only in double-buffered mode, and message 6
     * reattaches the surface on the UI thread.
     */
    private void onDisplaySettingsChanged(int width, int height, int bpp) {
        if (rdpSession != null) {
            GlobalApp.getLogger().log("SessionActivity", "OnSettingsChanged - width,height = " + width + ", " + height);
            frameBitmap = Bitmap.createBitmap(width, height, (bpp > 16) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            if (GlobalApp.isDoubleBuffered()) {
                backBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(),
                        frameBitmap.getConfig());
            }

            rdpSession.setFrameDrawable(new BitmapDrawable(getResources(), frameBitmap));
            messageHandler.sendEmptyMessage(6);
        }
    }

    public void setRdpSession(RdpConnection rdpSession) {
        this.rdpSession = rdpSession;
    }

    /**
     * Undoes what onCreate and connect set up: scanner profile, kiosk mode, idle timer, retry
     * alarm, event receiver, clipboard listener, native session and refresh task, then clears the
     * saved credentials and the current group so the next launch loads the configuration again.
     */
    private void releaseSession() {

        if (profileManager != null) {
            profileManager.unregister();
            profileManager = null;
        }

        if (GlobalApp.getSessionManager() != null && GlobalApp.getSessionManager().isKiosk()) {
            Intent intent = new Intent("securehomescreen.MODIFY_KIOSK_MODE");
            intent.putExtra("enable", false);
            sendBroadcast(intent);
        }
        GlobalApp.resetIdleTimer();
        setAlarm(203, 0);
        unregisterReceiver(sessionEventReceiver);
        if (clipboardSync != null)
            clipboardSync.removeListener(this);

        if (rdpSession != null) {
            try {
                GlobalApp.removeSession(rdpSession.getInstanceId());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ScreenRefreshTask.stop();

        pendingIntent = null;
        setRdpSession(null);
        sessionExiting = false;
        sessionRunning = false;
        savedUser = "";
        savedDomain = "";
        savedPassword = "";
        GlobalApp.getSessionManager().setCurrentGroup(null);
    }

    /**
     * Safe to call with no dialog; afterwards currentDialog is always null.
     */
    private void dismissCurrentDialog() {
        if (currentDialog == null)
            return;
        currentDialog.dismiss();
        currentDialog = null;
    }

    /**
     * Expects currentDialog to be set. When retries are done, the counters are reset and the
     * button only closes the screen; otherwise the button cancels the connect in progress.
     */
    public void setDialogButtons(boolean retriesDone) {
        if (retriesDone) {
            rdpSession.setDirty(false);
            RdpConnection.setFailoverAttempts(1);
            RdpConnection.setAutoReconnectAttempts(0);
            currentDialog.setMiddleButton(ErrorStrings.get(R.string.ok), this::onRetryDoneOk);
        } else {
            currentDialog.setMiddleButton(ErrorStrings.get(R.string.cancel), this::onConnectCancelClick);
        }
    }

    /**
     * Loads the group named by the motoRef extra, using the optional serverIndex and numServers
     * extras (defaults -1 and 0), and applies the group's scanner profile. Returns the selectEntry
     * code, 0 meaning success; an exception is logged and returns whatever code was already set.
     */
    private int processMotoIntentResult(Intent intent) {
        int retVal = 0;
        try {
            final Bundle bundle = intent.getExtras();
            String motoRef = bundle.getString("motoRef");
            GlobalApp.getLogger().log("SessionActivity", "processIntent - Example Vendor Session = " + motoRef);

            boolean bLoad = true;

            // A live connection blocks loading unless it was flagged as closing by a session
            // switch; the flag is cleared so the reload happens only once.
            if (rdpSession != null) {
                if (rdpSession.isClosing()) {
                    rdpSession.setClosing(false);
                } else
                    bLoad = false;
            }

            if (bLoad) {
                int serverIndex = -1;
                int numServers = 0;
                if (profileManager == null)
                    profileManager = new ProfileManager(this);
                if (bundle.containsKey("serverIndex"))
                    serverIndex = bundle.getInt("serverIndex");
                if (bundle.containsKey("numServers"))
                    numServers = bundle.getInt("numServers");
                retVal = GlobalApp.getSessionManager().selectEntry(motoRef, getBaseContext(), serverIndex, numServers);
                if (retVal == 0) {
                    if (GlobalApp.getSessionManager().getCurrentGroupWedgeProfile().compareTo("") == 0) {
                        profileManager.resetProfile();
                    } else
                        profileManager.switchProfile(GlobalApp.getSessionManager().getCurrentGroupWedgeProfile());
                }
            }
        } catch (Exception ex) {
            GlobalApp.getLogger().log("SessionActivity", "Failed to Load Session: " + ex.getMessage());
        }

        return retVal;
    }

    /**
     * Returns 0 when a connect or reconnect was started, -1 when the current connection was
     * cancelled by the user, and any other value is a load error that has already been shown.
     */
    private int processIntent(Intent intent) {
        GlobalApp.getLogger().log("SessionActivity", "SessionActivity.processIntent");
        boolean bPaused = false;
        if (rdpSession != null)
            bPaused = rdpSession.isCancelledByUser();
        // A session that is still running is reconnected through the failover path instead of
        // being loaded again.
        if (sessionRunning) {
            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.processIntent - Session already running");
            if (!bPaused) {
                sessionReconnect();
                return 0;
            }
            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.processIntent - Session already running - connect cancelled by user");
            return -1;
        }

        if (!bPaused) {
            int retVal = 0;
            // The group is only loaded when none is current; that is why callers clear the group
            // before processing an intent for another session.
            if (GlobalApp.getSessionManager().getCurrentGroup() == null)
                retVal = processMotoIntentResult(intent);
            if (GlobalApp.getSessionManager().getCurrentGroup() != null && retVal == 0) {
                sessionRunning = true;
                GlobalApp.getLogger().log("SessionActivity", "SessionActivity.processIntent - Connecting to Session ");
                connect(GlobalApp.getSessionManager().getCurrentGroup());
            } else {
                pendingIntent = null;
                showXmlParseError(retVal);
            }
            return retVal;
        }
        GlobalApp.getLogger().log("SessionActivity", "SessionActivity.processIntent - Connect cancelled by user");
        return -1;
    }

    /**
     * Delays pointer moves by 150 ms and lets each new move replace a pending one. Example burst:
     * the first move posts, the second and third replace it and raise the count to 1 and 2, the
     * fourth finds a count of 3 and goes straight out through sendDelayedCursor, and the fifth
     * starts over at 0.
     */
    private void sendMouseEvent(int x, int y) {
        if (messageHandler.hasMessages(4)) {
            messageHandler.removeMessages(4);
            mouseEventCount++;
        } else
            mouseEventCount = 0;
        if (mouseEventCount > 2) {
            if (rdpSession != null) {
                RdpEventSender.sendDelayedCursor(this,
                        rdpSession.getInstanceId(), x, y, MouseFlags.getMoveFlags());
            }
        } else
            messageHandler.sendMessageDelayed(Message.obtain(null, 4, x, y), 150);
    }

    /**
     * Translates one hardware key into remote key events and always returns true, so the platform
     * never handles these keys itself. Layout table values carry the key code in the low 28 bits,
     * and bit 0x20000000 means shift must be held.
     */
    private boolean handleKeyEvent(int keyCode, KeyEvent evt) {
        int unchar = evt.getUnicodeChar();
        int scancode = KeyTables.getVirtualKeyCode(keyCode);

        // Enter arrives with character 10; both values are forced to 13 so the table lookups and
        // sends below see the same code.
        if (keyCode == KeyEvent.KEYCODE_ENTER && unchar == 10)
            unchar = scancode = 13;

        int ucs;

        if (keyboardMode == 6)
            ucs = KeyTables.getAzertyValue(unchar);
        else if (keyboardMode == 7)
            ucs = KeyTables.getSpanishValue(unchar);
        else if (keyboardMode == 8)
            ucs = KeyTables.getGermanValue(unchar);
        else
            ucs = KeyTables.getUsValue(unchar);

        // Shift and caps lock are only recorded; the shift state goes out with the following key
        // through the modifier helpers.
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                || keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
            shiftPressed = true;
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_FUNCTION) {
            return true;
        }

        // For the three layout modes, right Alt on its own is swallowed; its effect is read from
        // the meta state of the next key.
        if ((keyboardMode == 6 || keyboardMode == 7 || keyboardMode == 8)
                && keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            return true;
        }
        // In mode 6, right Alt with one of the listed symbols sends the symbol as Unicode rather
        // than as a key combination.
        if (keyboardMode == 6 && (evt.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0 &&
                Arrays.asList(
                                (int) '#', (int) '@', (int) '[', (int) '\\', (int) ']', (int) '`', (int) '{',
                                (int) '|', (int) '}', (int) '~')
                        .contains(unchar)) {
            sendUnicodeKey(unchar);
            return true;
        }

        if (keyboardMode == 7
                && (evt.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0) {
            List<Integer> list = Arrays.asList((int) '#', (int) '@', (int) '[', (int) '\\', (int) ']', (int) '{',
                    (int) '|', (int) '}', (int) '~', (int) '¨', (int) '¬', (int) '€');
            // The character is masked to 16 bits before the lookup and the send.
            if (list.contains(unchar & 0xFFFF)) {
                sendUnicodeKey(unchar & 0xFFFF);
                return true;
            }
        }

        if (keyboardMode == 8
                && (evt.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0) {
            List<Integer> list = Arrays.asList((int) '@', (int) '[', (int) '\\', (int) ']', (int) '{',
                    (int) '|', (int) '}', (int) '~', (int) '¨', (int) '²', (int) '³', (int) 'µ', (int) '€');
            if (list.contains(unchar & 0xFFFF)) {
                sendUnicodeKey(unchar & 0xFFFF);
                return true;
            }
        }

        // These two characters are always sent as Unicode in every layout mode.
        if (unchar == (int) '#' || unchar == (int) '£') {
            sendUnicodeKey(unchar);
            return true;
        }
        if (unchar == ControlCodes.MAPPED_CHAR.byteValue())
            unchar = ControlCodes.REPLACEMENT_CHAR.byteValue();

        // su folds shift and caps lock together as the shift argument of the sends below; metaMask
        // is the set of meta bits that blocks the plain-key branches.
        boolean su = evt.isShiftPressed() || evt.isCapsLockOn();
        // shift, alt, sym and caps lock
        final int metaMask = KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON | KeyEvent.META_SYM_ON | KeyEvent.META_CAPS_LOCK_ON;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // Navigation keys go through sendKeyWithMapping so a profile key map can replace
                // them with a byte sequence.
                sendKeyWithMapping(292, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_BACK:
                // Back first closes the soft keyboard; only when it is hidden is key code 8 sent.
                if (keyboardView.isKeyboardVisible()) {
                    updateKeyboardState(false, false);
                    return true;
                }
                sendKeyWithModifiers(8, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_TAB:
                sendKeyWithModifiers(9, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_MENU:
                sendKeyEvent(349, true);
                sendKeyEvent(349, false);
                return true;

            case KeyEvent.KEYCODE_FORWARD_DEL:
                sendKeyWithModifiers(302, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_DOT:
                // Without num lock, or with shift, the numpad dot sends 302; with num lock mode 6
                // sends 188 with shift and the other modes send 190.
                if (!evt.isNumLockOn() || evt.isShiftPressed()) {
                    sendKeyWithModifiers(302, false, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (keyboardMode == 6) {
                    sendKeyWithModifiers(188, true, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                sendKeyWithModifiers(190, false, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                sendKeyWithModifiers(13, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_WINDOW:
                sendKeyEvent(347, true);
                sendKeyEvent(347, false);
                return true;

            case KeyEvent.KEYCODE_DEL:
                sendKeyWithModifiers(8, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                sendKeyWithMapping(294, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendKeyWithMapping(296, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_MOVE_END:
                sendKeyWithMapping(291, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_INSERT:
                sendKeyEvent(301, true);
                sendKeyEvent(301, false);
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendKeyWithMapping(293, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendKeyWithMapping(295, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F1:
                // With the function modifier F1 to F10 send 122 to 131 instead of 112 to 121; F11
                // and F12 always send 122 and 123.
                sendKeyWithMapping(evt.isFunctionPressed() ? 122 : 112, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F2:
                sendKeyWithMapping(evt.isFunctionPressed() ? 123 : 113, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F3:
                sendKeyWithMapping(evt.isFunctionPressed() ? 124 : 114, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F4:
                sendKeyWithMapping(evt.isFunctionPressed() ? 125 : 115, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F5:
                sendKeyWithMapping(evt.isFunctionPressed() ? 126 : 116, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F6:
                sendKeyWithMapping(evt.isFunctionPressed() ? 127 : 117, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F7:
                sendKeyWithMapping(evt.isFunctionPressed() ? 128 : 118, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F8:
                sendKeyWithMapping(evt.isFunctionPressed() ? 129 : 119, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F9:
                sendKeyWithMapping(evt.isFunctionPressed() ? 130 : 120, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F10:
                sendKeyWithMapping(evt.isFunctionPressed() ? 131 : 121, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F11:
                sendKeyWithMapping(122, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_F12:
                sendKeyWithMapping(123, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_0:
                // Numpad digits follow the same scheme: num lock off sends the navigation code
                // through the mapping, a bare press sends the digit character code with shift in
                // mode 6, and any modifier sends 96 plus the digit, so numpad 3 with ctrl sends
                // 99.
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(301, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('0', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(96, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_1:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(291, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('1', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(97, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_2:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(296, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('2', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(98, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_3:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(290, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('3', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(99, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_4:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(293, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('4', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(100, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_5:
                // Numpad 5 has no num-lock-off branch, so it always sends its digit.
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('5', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(101, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_6:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(295, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('6', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(102, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_7:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(292, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('7', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(103, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_8:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(294, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('8', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(104, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_9:
                if (!evt.isNumLockOn()) {
                    sendKeyWithMapping(289, su, evt.isAltPressed(), evt.isCtrlPressed());
                    return true;
                }
                if (!evt.isShiftPressed() && !evt.isCapsLockOn() && !evt.isAltPressed() && !evt.isCtrlPressed()) {
                    sendKeyWithModifiers('9', keyboardMode == 6, false, false);
                    return true;
                }
                sendKeyWithModifiers(105, su, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                // The three layout modes send the slash as Unicode; the others send key 191.
                if (keyboardMode == 6 || keyboardMode == 7 || keyboardMode == 8) {
                    sendUnicodeKey('/');
                    return true;
                }
                sendKeyWithModifiers(191, false, evt.isAltPressed(), evt.isCtrlPressed());
                return true;

            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                sendUnicodeKey('*');
                return true;

            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                sendUnicodeKey('-');
                return true;

            default:
                // Mode 6 fallback. Ctrl and Alt combinations send the raw scancode; plain keys
                // prefer the layout value; a fixed list of table values is sent without shift;
                // digits with no meta bits are sent shifted; and a zero character is swallowed.
                if (keyboardMode == 6) {
                    if (evt.isCtrlPressed() && (scancode != 0)) {
                        sendKeyWithModifiers(scancode, false, false, true);
                        return true;
                    } else if (evt.isAltPressed() && (scancode != 0)) {
                        sendKeyWithModifiers(scancode, false, true, false);
                        return true;
                    } else if ((ucs > 0) && ((evt.getMetaState() & metaMask) == 0)) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    } else if (ucs == 58 || ucs == 64 || ucs == 56 || ucs == 53
                            || ucs == 189 || ucs == 49 || ucs == 190
                            || ucs == 60 || ucs == 62 || ucs == 51
                            || ucs == 220 || ucs == 219 || ucs == 221
                            || ucs == 191) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, false, false, false);
                        return true;
                    } else if (evt.isShiftPressed() && ucs != 0) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    } else if (48 <= unchar && unchar <= 57 && scancode > 0
                            && (evt.getMetaState() & metaMask) == 0) {
                        sendKeyWithModifiers(unchar, true, false, false);
                        return true;
                    } else if (unchar == (int) '/' || unchar == (int) '+') {
                        sendKeyWithModifiers(scancode & 0xFFFFFFF, true, false, false);
                        return true;
                    } else if (scancode > 0 && ((evt.getMetaState() & metaMask) == 0)) {
                        sendKeyWithModifiers(scancode, false, false, false);
                        return true;
                    } else if ((evt.isShiftPressed() && (scancode != 0)) || (evt.isCapsLockOn() && (scancode != 0))) {
                        sendKeyWithModifiers(scancode & 0xFFFFFFF, true, false, false);
                        return true;
                    } else if (unchar == 0) {
                        return true;
                    } else if (ucs != 0) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    }
                } else {
                    // Control Key Sequence
                    if (evt.isCtrlPressed() && (scancode != 0)) {
                        sendKeyWithModifiers(scancode, false, false, true);
                        return true;
                        // Alt Key Sequence
                    } else if (evt.isAltPressed() && (scancode != 0)) {
                        sendKeyWithModifiers(scancode, false, true, false);
                        return true;
                        // Function key sequence
                    } else if (evt.isFunctionPressed()) {
                        if (keyCode == KeyEvent.KEYCODE_5)
                            sendUnicodeKey(0x20AC);
                        else if (keyCode == KeyEvent.KEYCODE_7)
                            sendUnicodeKey(0x00A3);
                        return true;
                        // Everything else
                    } else if ((ucs > 0) && ((evt.getMetaState() & metaMask) == 0)) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    } else if (evt.isShiftPressed() && ucs != 0) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    } else if (scancode > 0 && ((evt.getMetaState() & metaMask) == 0)) {
                        sendKeyWithModifiers(scancode, false, false, false);
                        return true;
                    } else if ((evt.isShiftPressed() && (scancode != 0)) || (evt.isCapsLockOn() && (scancode != 0))) {
                        sendKeyWithModifiers(scancode & 0xFFFFFFF, true, false, false);
                        return true;
                    } else if (unchar == 0) {
                        return true;
                    } else if (ucs != 0) {
                        sendKeyWithModifiers(ucs & 0xFFFFFFF, (ucs & 0x20000000) != 0, false, false);
                        return true;
                    }
                }
                // Reached when no branch above sent anything; the character goes out as Unicode.
                sendUnicodeKey(unchar);
                return true;
        }
    }

    /**
     * The flag is set before notify, and the waiter rechecks it in a loop under the same monitor,
     * so the wake-up cannot be missed.
     */
    private void onCredentialsOk(View v) {
        dialogAnswered = true;
        synchronized (credentialsDialog) {
            credentialsDialog.notify();
        }
    }

    /**
     * Marking the connection cancelled makes the waiting prompt return false, which the caller
     * takes as the user declining.
     */
    private void onCredentialsCancel(View v) {
        dialogAnswered = true;
        if (rdpSession != null)
            rdpSession.setCancelledByUser(true);
        synchronized (credentialsDialog) {
            credentialsDialog.notify();
        }
    }

    private void onCertAcceptClick(View v) {
        dialogAnswered = true;
        synchronized (certDialog) {
            certDialog.notify();
        }
    }

    /**
     * Marking the connection cancelled makes the verify callback return 0 and reject the
     * certificate.
     */
    private void onCertRejectClick(View v) {
        dialogAnswered = true;
        if (rdpSession != null)
            rdpSession.setCancelledByUser(true);
        synchronized (certDialog) {
            certDialog.notify();
        }
    }

    /**
     * Forced close, so a pending reconnect intent is ignored and the screen exits.
     */
    private void onRetriesDoneOk(View v) {
        closeSessionActivity(RESULT_CANCELED, true);
    }

    private void onErrorOkClick(View v) {
        closeSession(RESULT_CANCELED);
    }

    /**
     * Opens the second-press window for getBackInterval milliseconds; a back press inside it asks
     * whether to end the session.
     */
    private void onBackConfirmClick(View v) {
        backPressPending = true;
        backPressTimer = new Timer();
        backPressTask = new BackPressTask();
        backPressTimer.schedule(backPressTask, GlobalApp.getSessionManager().getBackInterval());

    }

    private void onFinishClick(View v) {
        closeSession(RESULT_CANCELED);
    }

    /**
     * Only a matching admin password ends the session; a wrong password does nothing. The cancel
     * flag makes the following disconnect event take the cancelled path.
     */
    private void onPasswordOk(View v) {
        if (passwordDialog.getAdminPassword().equals(GlobalApp.getSessionManager().getAdminPassword())) {
            rdpSession.setCancelledByUser(true);
            LibWelneNia.disconnect(rdpSession.getInstanceId());
        }
    }

    /**
     * Cancels the native connect attempt and closes the screen.
     */
    private void onConnectCancelClick(View v) {
        if (rdpSession != null) {
            rdpSession.setCancelledByUser(true);
            LibWelneNia.cancelConnection(rdpSession.getInstanceId());
        }
        closeSession(RESULT_CANCELED);
    }

    /**
     * Clearing the logged-in flag and marking the connection closing sends the coming disconnect
     * down the cancelled path, where the new intent's motoRef no longer matches the loaded group
     * and it is processed instead.
     */
    private void onSwitchSessionClick(View v) {
        if (rdpSession != null) {
            RdpConnection.setWasLoggedIn(false);
            rdpSession.setClosing(true);
        }
        setIntent(pendingIntent);
        if (rdpSession != null)
            LibWelneNia.disconnect(rdpSession.getInstanceId());
    }

    /**
     * Clearing the pending intent before closing makes the close an exit instead of a reconnect.
     */
    private void onCancelFailoverClick(View v) {
        rdpSession.setCancelledByUser(true);
        pendingIntent = null;
        closeSession(RESULT_CANCELED);
    }

    private void onRetryDoneOk(View v) {
        closeSessionActivity(RESULT_CANCELED, true);
    }

    /**
     * Dropping the parked intent lets a later onNewIntent prompt again, since the prompt only
     * appears while pendingIntent is null.
     */
    private void onSwitchCancelClick(View v) {
        pendingIntent = null;
    }

    /**
     * Each click zooms by 0.5; the view returns whether another step is possible, which enables or
     * disables the zoom-in button.
     */
    private void onZoomInClick(View v) {
        scheduleZoomHide();
        zoomControls.setIsZoomInEnabled(sessionView.zoomIn(0.5f));
        zoomControls.setIsZoomOutEnabled(true);
    }

    private void onZoomOutClick(View v) {
        scheduleZoomHide();
        zoomControls.setIsZoomOutEnabled(sessionView.zoomOut(0.5f));
        zoomControls.setIsZoomInEnabled(true);
    }

    /**
     * Shows the system keyboard, the extended keyboard or neither; if both flags are true the
     * system keyboard wins. Zoom controls are hidden first so they never overlap a keyboard, and
     * the stored flags let the title-bar buttons and menu toggle state.
     */
    public void updateKeyboardState(boolean sysKbd, boolean extKbd) {
        messageHandler.removeMessages(3);
        if (zoomControls.getVisibility() == View.VISIBLE)
            zoomControls.setVisibility(View.GONE);

        if (sysKbd) {
            // The system keyboard uses the entry's layout mode and the extended one uses
            // defaultKeyboardMode; the helper is switched before the view is shown.
            keyboardHelper.setMode(keyboardMode);
            keyboardView.setKeyboardVisible(true);
            if (sessionView != null) {
                // The scroller update waits one second, giving the keyboard time to appear before
                // the view adjusts.
                messageHandler.postDelayed(this::updateSessionViewDisplay, 1000);
            }
        } else if (extKbd) {
            keyboardHelper.setMode(defaultKeyboardMode);
            keyboardView.setKeyboardVisible(true);
            if (sessionView != null)
                sessionView.setScrollerActive(GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderOnKeyboard());
        } else {
            if (sessionView != null)
                keyboardView.setKeyboardVisible(false);
            // With header bars hidden, closing the keyboard hides the title bar again.
            if (GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderBars()) {
                titleBar.setVisibility(View.GONE);
            }
        }

        sysKeyboardVisible = sysKbd;
        extKeyboardVisible = extKbd;
    }

    private void updateSessionViewDisplay() {
        sessionView.setScrollerActive(GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderOnKeyboard());
    }

    /**
     * Rebuilds the keyboards after a configuration change while keeping the current mode, and
     * reshows the keyboard if it was visible so it takes the new size.
     */
    private void refreshKeyboardLayout() {
        int mode = keyboardHelper.getMode();
        keyboardHelper.resetKeyboards();
        keyboardHelper.setMode(mode);
        if (keyboardView.isKeyboardVisible()) {
            keyboardView.setKeyboardVisible(true);
        }
    }

    /**
     * Runs on the back timer's thread when the second-press window ends; it clears the pending
     * flag and cancels and drops the timer and itself.
     */
    public class BackPressTask extends TimerTask {
        @Override
        public void run() {

            backPressPending = false;
            if (backPressTimer != null) {
                backPressTimer.cancel();
                backPressTimer.purge();
            }
            backPressTimer = null;
            if (backPressTask != null)
                backPressTask.cancel();
            backPressTask = null;
        }
    }

    /**
     * Applies immersive system-UI flags from the group settings. Hiding header bars makes the
     * layout full screen and adds FULLSCREEN when the status bar is hidden; hiding the system bar
     * also hides navigation. Each call replaces all flags, so when both settings are on, the
     * system-bar flags set last are the ones that stay.
     */
    private void applySystemUiVisibility(boolean btn) {

        if (GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderBars()) {

            boolean hideStatusBar = GlobalApp.getSessionManager().getCurrentGroup().getHideStatusBar();

            if (btn) {
                if (hideStatusBar) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            } else {
                if (hideStatusBar)
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }

            }
        }
        if (GlobalApp.getSessionManager().getCurrentGroup().getHideSystemBar()) {

            if (btn) {

                boolean hideStatusBar = GlobalApp.getSessionManager().getCurrentGroup().getHideStatusBar();
                if (hideStatusBar) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }

            } else {
                if (GlobalApp.getSessionManager().getCurrentGroup().getHideStatusBar())
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                else
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Flags are applied again when the window regains focus, so the bars are hidden again
        // after a dialog or the system UI took focus.
        if (GlobalApp.getSessionManager().getCurrentGroup() != null && hasFocus
                && GlobalApp.getSessionManager().getCurrentGroup().getHideSystemBar()) {
            applySystemUiVisibility(true);
        }
    }

    /**
     * Writes synchronously with commit, so the value is stored before the connect thread reads it
     * again.
     */
    public static void saveSerialNumber(String serialNumber) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString("SerialNumber", serialNumber);
        editor.commit();
    }

    /**
     * Falls back to Build.SERIAL when no serial was stored; the connect threads keep waiting while
     * this returns unknown.
     */
    public static String getDeviceSerial() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        return sharedPrefs.getString("SerialNumber", Build.SERIAL);
    }

    public static boolean isLegacyDevice() {
        return legacyDevice;
    }

    /**
     * Sets up the views, listeners and receiver but does not connect; the connect starts from the
     * global layout listener once the root view has a size. instance and appContext are set first
     * because the static helpers and later callbacks depend on them.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        GlobalApp.getLogger().log("SessionActivity", " ERDP Version 6.2.291 Build Type release");
        String deviceModel = Build.DEVICE;
        // A device name containing VC or ET6 in either case marks a legacy device, which keeps the
        // extended keyboard mode at 4.
        if (deviceModel.contains("VC") || deviceModel.contains("vc") || deviceModel.contains("ET6") || deviceModel.contains("et6"))
            legacyDevice = true;

        registerNetworkCallback();

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        GlobalApp.setInBackground(false);

        // A launch intent naming a session loads its group here when none is loaded; a failed load
        // clears the group again.
        if (extras.containsKey("motoRef") && GlobalApp.getSessionManager().getCurrentGroup() == null) {
            int retVal = processMotoIntentResult(getIntent());
            if (retVal != 0) {
                GlobalApp.getSessionManager().setCurrentGroup(null);
            } else if (GlobalApp.getSessionManager().getCurrentGroup().getOrientation() != -2) {
                int requestedOrientation = this.getRequestedOrientation();
                if (requestedOrientation != GlobalApp.getSessionManager().getCurrentGroup().getOrientation()) {
                    this.setRequestedOrientation(GlobalApp.getSessionManager().getCurrentGroup().getOrientation());
                }
            }
        } else {
            if (GlobalApp.getSessionManager().getCurrentGroup().getOrientation() != -2) {
                int requestedOrientation = this.getRequestedOrientation();
                if (requestedOrientation != GlobalApp.getSessionManager().getCurrentGroup().getOrientation()) {
                    this.setRequestedOrientation(GlobalApp.getSessionManager().getCurrentGroup().getOrientation());
                }
            }
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // The layout is chosen by the header setting: without header bars a separate layout is
        // used and the title bar is hidden.
        if (GlobalApp.getSessionManager().getCurrentGroup() != null) {
            if (GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderBars()) {
                setContentView(R.layout.session_hide_header);
                findViewById(R.id.slidable_title).setVisibility(View.GONE);
            } else {
                setContentView(R.layout.session);
                findViewById(R.id.slidable_title).setVisibility(View.VISIBLE);
            }
        }

        applySystemUiVisibility(true);

        GlobalApp.getLogger().log("SessionActivity", "Session.onCreate");

        String manufacturer = Build.MANUFACTURER;

        // The screen finishes on devices whose manufacturer string contains neither of the two
        // expected names; sessionExiting blocks the close path from running as well.
        if (!manufacturer.contains("Motorola Solutions") && !manufacturer.contains("Zebra Technologies")) {
            GlobalApp.getLogger().log("SessionActivity", "Non - Example Vendor Device ");
            sessionExiting = true;
            finish();
        }

        try {

            // Lets the session show over the lock screen and turns the keyguard off; a failure is
            // only logged.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            GlobalApp.getLogger().log("SessionActivity", "error trying to disable keyguard.  " + e.getMessage());
        }
        profileManager = new ProfileManager(this);
        final View rootView = findViewById(R.id.session_root_view);
        // Runs on every layout pass: it measures the display, processes the launch intent on the
        // first pass, and centres the session view above the soft keyboard. Margins are applied
        // only when they change, because setLayoutParams requests a new layout that would call
        // this listener again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void restoreScroll() {
                scrollView.setScrollY(keyboardHeight);
            }

            @Override
            @SuppressLint("WrongConstant")
            public void onGlobalLayout() {
                // The usable height excludes the title bar only when header bars are shown.
                rootView.setLeft(0);
                rootView.setTop(0);
                displayWidth = rootView.getWidth();
                displayHeight = rootView.getHeight();
                if (!GlobalApp.getSessionManager().getCurrentGroup().getHideHeaderBars())
                    displayHeight -= findViewById(R.id.slidable_title).getHeight();
                if (needsKeyboardRefresh) {
                    updateKeyboardState(sysKeyboardVisible, extKeyboardVisible);
                    needsKeyboardRefresh = false;
                }
                // Nothing below runs until the configuration status is 0.
                if (GlobalApp.getConfigStatus() == 0) {
                    if (!sessionRunning && getIntent() != null) {
                        // intentPending ensures the launch intent is processed once; an error
                        // return stops this pass before any sizing.
                        if (!intentPending) {
                            GlobalApp.getLogger().log("SessionActivity", "OnCreate - Processing new Intent");
                            intentPending = true;
                            int retVal = processIntent(getIntent());
                            if (retVal != 0) {
                                GlobalApp.getLogger().log("SessionActivity", "OnCreate - ProcessIntent returned error");
                                return;
                            }
                            sessionRunning = true;
                        }
                    } else if (sessionRunning && GlobalApp.getSessionManager().getCurrentGroup() == null) {
                        GlobalApp.getLogger().log("SessionActivity", "OnGlobalLayoutListener - Session Running and motoSettings is null");
                        moveTaskToBack(true);
                        return;
                    }
                    keyboardHeight = 0;
                    // The keyboard height is taken into account only when the group clips to the
                    // window and the keyboard is visible.
                    if (GlobalApp.getSessionManager().getCurrentGroup().getClipToWindow() && keyboardView.isKeyboardVisible()) {
                        keyboardHeight = keyboardView.getHeight();

                        if ((keyboardViewHeight != keyboardView.getHeight()) || (keyboardViewWidth != keyboardView.getWidth())) {
                            GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener - kbd Height = " + keyboardView.getHeight());
                            GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener - kbd Width = " + keyboardView.getWidth());

                            keyboardViewHeight = keyboardView.getHeight();
                            keyboardViewWidth = keyboardView.getWidth();
                        }
                    }
                    if (lastScreenHeight != displayHeight || lastScreenWidth != displayWidth || sessionViewHeight != sessionView.getHeight() || sessionViewWidth != sessionView.getWidth()) {
                        GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener"
                                + " - Screen Height = " + displayHeight
                                + " sessionView height = " + sessionView.getHeight());
                        GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener"
                                + " - Screen Width = " + displayWidth
                                + " sessionView width = " + sessionView.getWidth());

                        lastScreenHeight = displayHeight;
                        lastScreenWidth = displayWidth;
                        sessionViewHeight = sessionView.getHeight();
                        sessionViewWidth = sessionView.getWidth();
                    }
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) sessionView.getLayoutParams();
                    // Vertical centring within the space above the keyboard. Example: display
                    // height 1200, keyboard 400 and view 600 give a top margin of (1200 - 400 -
                    // 600) / 2 = 100; a view that fills or exceeds the space, or has no height
                    // yet, gets 0.
                    if ((displayHeight - keyboardHeight > sessionView.getHeight()) && sessionView.getHeight() != 0)
                        marginLayoutParams.topMargin = (displayHeight - keyboardHeight - sessionView.getHeight()) / 2;
                    else
                        marginLayoutParams.topMargin = 0;

                    // Horizontal centring the same way: display width 800 and view width 600 give
                    // a left margin of 100.
                    if (displayWidth > sessionView.getWidth() && sessionView.getWidth() != 0)
                        marginLayoutParams.leftMargin = (displayWidth - sessionView.getWidth()) / 2;
                    else
                        marginLayoutParams.leftMargin = 0;

                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();

                    // The scroll view stops above a visible keyboard so the remote screen is not
                    // drawn under it.
                    margin.bottomMargin = (keyboardView.isKeyboardVisible()) ? keyboardHeight : 0;

                    if (prevRootMargins == null) {
                        prevRootMargins = new ViewGroup.MarginLayoutParams(margin);
                        scrollView.setLayoutParams(margin);
                    } else {
                        if (prevRootMargins.leftMargin != margin.leftMargin
                                || prevRootMargins.rightMargin != margin.rightMargin
                                || prevRootMargins.topMargin != margin.topMargin
                                || prevRootMargins.bottomMargin != margin.bottomMargin) {
                            prevRootMargins.leftMargin = margin.leftMargin;
                            prevRootMargins.rightMargin = margin.rightMargin;
                            prevRootMargins.topMargin = margin.topMargin;
                            prevRootMargins.bottomMargin = margin.bottomMargin;
                            scrollView.setLayoutParams(margin);
                            // After the scroll view shrinks for the keyboard, the scroll is set to
                            // the keyboard height 250 ms later, once the new layout has settled.
                            if (keyboardHeight > 0 && GlobalApp.getSessionManager().getCurrentGroup().getClipToWindow())
                                messageHandler.postDelayed(this::restoreScroll, 250);
                        }
                    }

                    // Update the Margins
                    if (topMargin != marginLayoutParams.topMargin || leftMargin != marginLayoutParams.leftMargin) {
                        GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener - New TopMargin = " + marginLayoutParams.topMargin);
                        GlobalApp.getLogger().log("SessionActivity", "addOnGlobalLayoutListener - New LeftMargin = " + marginLayoutParams.leftMargin);
                        topMargin = marginLayoutParams.topMargin;
                        leftMargin = marginLayoutParams.leftMargin;
                    }
                    if (rootMargins == null)
                        rootMargins = new ViewGroup.MarginLayoutParams(marginLayoutParams);
                    else {
                        // Unchanged margins return here, which breaks the layout loop.
                        if ((rootMargins.leftMargin == marginLayoutParams.leftMargin) && (rootMargins.rightMargin == marginLayoutParams.rightMargin) && (rootMargins.topMargin == marginLayoutParams.topMargin) && (rootMargins.bottomMargin == marginLayoutParams.bottomMargin))
                            return;
                        rootMargins.leftMargin = marginLayoutParams.leftMargin;
                        rootMargins.rightMargin = marginLayoutParams.rightMargin;
                        rootMargins.topMargin = marginLayoutParams.topMargin;
                        rootMargins.bottomMargin = marginLayoutParams.bottomMargin;
                    }
                    sessionView.setLayoutParams(marginLayoutParams);
                }
            }
        });

        final ImageView keyboardBtn = (ImageView) findViewById(R.id.session_titlebar_sys_keyboard);
        final ImageView zoomBtn = (ImageView) findViewById(R.id.session_titlebar_zoom);
        final ImageView extKeyboardBtn = (ImageView) findViewById(R.id.session_titlebar_ext_keyboard);

        if (keyboardBtn != null) {
            keyboardBtn.setOnClickListener(this::onSysKeyboardClick);
            keyboardBtn.setFocusable(false);
        }

        if (zoomBtn != null) {
            zoomBtn.setOnClickListener(this::onZoomClick);
            zoomBtn.setFocusable(false);
        }

        if (extKeyboardBtn != null) {
            extKeyboardBtn.setOnClickListener(this::onExtKeyboardClick);
            extKeyboardBtn.setFocusable(false);
        }
        scrollView = (ScrollView2D) findViewById(R.id.sessionScrollView);
        scrollView.setScrollViewListener(this);
        titleBar = findViewById(R.id.slidable_title);
        sessionView = (SessionView) findViewById(R.id.sessionView);

        // The session view gets the activity as its input listener together with the scroll view
        // and title bar it manages.
        sessionView.attachInput(this, scrollView, titleBar);

        // Focus goes to the session view so hardware keys reach this activity's key handlers.
        sessionView.requestFocus();
        keyboardView = (ERDPKeyboardView) findViewById(R.id.keyboard);
        keyboardView.setPreviewEnabled(true);
        if (!legacyDevice)
            defaultKeyboardMode = 12;
        keyboardHelper = new VirtualKeyboardHandler(this);
        keyboardHelper.setMode(keyboardMode);
        keyboardView.setKeyboardVisible(false);
        // Created here, on the UI thread, so every message it handles runs on the UI thread.
        messageHandler = new SessionMessageHandler(this);
        sessionEventReceiver = new SessionEventReceiver();
        // registered once for the screen's life; releaseSession unregisters it in onDestroy
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welnenia.welnenia.event.welnenia");
        registerReceiver(sessionEventReceiver, filter);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        zoomControls.hide();
        zoomControls.setOnZoomInClickListener(this::onZoomInClick);
        zoomControls.setOnZoomOutClickListener(this::onZoomOutClick);
        // The dialogs must exist before the first connect because the native prompt callbacks lock
        // on them.
        createDialogs();
    }

    /**
     * Without modifiers the key is pressed and released alone. Otherwise modifiers go down in the
     * order alt, ctrl, shift, the key is tapped, and they come up in the same order; for example
     * ctrl with key 67 sends 162 down, 67 down, 67 up, 162 up.
     */
    public void sendKeyWithModifiers(int keyCode, boolean shift, boolean alt, boolean ctrl) {
        if (!shift && !alt && !ctrl) {
            sendKeyEvent(keyCode, true);
            sendKeyEvent(keyCode, false);
        } else {
            // 164 = left alt, 162 = left control, 160 = left shift
            if (alt)
                sendKeyEvent(164, true);
            if (ctrl)
                sendKeyEvent(162, true);
            if (shift)
                sendKeyEvent(160, true);
            sendKeyEvent(keyCode, true);
            sendKeyEvent(keyCode, false);
            if (alt)
                sendKeyEvent(164, false);
            if (ctrl)
                sendKeyEvent(162, false);
            if (shift)
                sendKeyEvent(160, false);
        }
    }

    /**
     * Every key send goes through here and is dropped, with a log line, while no connection
     * exists.
     */
    public void sendKeyEvent(int keyCode, boolean down) {
        if (rdpSession == null) {
            GlobalApp.getLogger().log("SessionActivity", "Session is not initialized");
            return;
        }

        RdpEventSender.sendKeyEvent(this, rdpSession.getInstanceId(), keyCode, down);
    }

    /**
     * The key is masked to 16 bits before it is sent as a press and a release, so for example
     * 0x1F600 is sent as 0xF600.
     */
    public void sendUnicodeKey(int key) {
        if (rdpSession == null) {
            GlobalApp.getLogger().log("SessionActivity", "Session is not initialized");
            return;
        }
        long instanceId = rdpSession.getInstanceId();
        int code = 0xFFFF & key;
        RdpEventSender.sendUnicodeKeyEvent(this, instanceId, code, true);
        RdpEventSender.sendUnicodeKeyEvent(this, rdpSession.getInstanceId(), code, false);
    }

    /**
     * When the group profile maps the key, its byte sequence is replayed instead of the key
     * itself; otherwise the key goes through sendKeyWithModifiers. The extended flag 0x100 is
     * cleared before indexing, so 292 looks up entry 36, and only keys below 256 can be mapped.
     */
    public void sendKeyWithMapping(int keyCode, boolean shift, boolean alt, boolean ctrl) {
        ConnectionProfile profile = GlobalApp.getSessionManager().getCurrentGroup().getProfile();
        // strip the extended key flag
        int mappedKey = keyCode & ~0x100;
        if (profile != null && mappedKey < 256 && profile.keyMap[mappedKey] != null) {

            // The same characters that get AltGr handling in handleKeyEvent for mode 6; here they
            // are sent with ctrl and alt held.
            Integer[] altGrChars = {35, 64, 91, 92, 93, 96, 123, 124, 125, 126};

            byte[] keys = profile.keyMap[mappedKey];
            boolean ctrlHeld = false;

            // Bytes are signed, so values of 128 and above become negative and, with no positive
            // layout value, are sent as negative key codes.
            for (byte b : keys) {
                int key = b;
                int ucs;

                if (keyboardMode == 6)
                    ucs = KeyTables.getAzertyValue(key);
                else if (keyboardMode == 8)
                    ucs = KeyTables.getGermanValue(key);
                else if (keyboardMode == 7)
                    ucs = KeyTables.getSpanishValue(key);
                else
                    ucs = KeyTables.getUsValue(key);

                // The ctrl-prefix byte holds ctrl down for exactly the next key in the sequence,
                // released right after it.
                if (key == ControlCodes.CTRL_PREFIX.byteValue()) {
                    sendKeyEvent(162, true);
                    ctrlHeld = true;
                } else {
                    if (ucs > 0) {
                        if (keyboardMode == 6 && Arrays.asList(altGrChars).contains(key)) {
                            sendKeyEvent(162, true);
                            sendKeyEvent(164, true);
                            sendKeyEvent(ucs & 0x0FFFFFFF, true);
                            sendKeyEvent(ucs & 0x0FFFFFFF, false);
                            sendKeyEvent(164, false);
                            sendKeyEvent(162, false);
                        } else if ((ucs & 0x20000000) == 0) {
                            sendKeyEvent(ucs, true);
                            sendKeyEvent(ucs, false);
                        } else {
                            sendKeyEvent(160, true);
                            sendKeyEvent((ucs & 0x0FFFFFFF), true);
                            sendKeyEvent((ucs & 0x0FFFFFFF), false);
                            sendKeyEvent(160, false);
                        }
                    } else {
                        sendKeyEvent(key, true);
                        sendKeyEvent(key, false);
                    }
                    if (ctrlHeld) {
                        sendKeyEvent(162, false);
                        ctrlHeld = false;
                    }
                }
            }
        } else {
            sendKeyWithModifiers(keyCode, shift, alt, ctrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.moto_session_menu, menu);
        MenuItem exit = menu.getItem(0);
        exit.setTitle(ErrorStrings.get(R.string.menu_sys_keyboard));
        exit = menu.getItem(1);
        exit.setTitle(ErrorStrings.get(R.string.menu_ext_keyboard));
        exit = menu.getItem(2);
        exit.setTitle(ErrorStrings.get(R.string.menu_exit));
        exit = menu.getItem(3);
        exit.setTitle(ErrorStrings.get(R.string.menu_about));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.session_sys_keyboard) {
            updateKeyboardState(!sysKeyboardVisible, false);
        } else if (id == R.id.session_ext_keyboard) {
            updateKeyboardState(false, !extKeyboardVisible);
        } else if (id == R.id.session_about) {
            String version;
            String fcoreVersion;

            // The version name of the installed package is shown together with the native library
            // version; a missing package shows the unknown-version text instead.
            try {
                version = getPackageManager().getPackageInfo("com.symbol.remotedesktop", PackageManager.GET_META_DATA).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = ErrorStrings.get(R.string.version_unknown);
            }
            fcoreVersion = LibWelneNia.getVersion();
            RdpAlertDialog aboutDialog = new RdpAlertDialog(this, 7, R.string.dlg_about, -1, -1, -1, -1, null, null);
            aboutDialog.setMessage(version + "\n" + "WelneNiaCore" + " v" + fcoreVersion);
            aboutDialog.show();
        } else if (id == R.id.menu_exit) {
            // With no admin password set, exit disconnects immediately; otherwise the password
            // dialog decides in onPasswordOk.
            if ("".contentEquals(GlobalApp.getSessionManager().getAdminPassword())) {
                rdpSession.setCancelledByUser(true);
                LibWelneNia.disconnect(rdpSession.getInstanceId());
            } else {
                passwordDialog = new RdpAlertDialog(this, 10, R.string.password, -1, -1, R.string.ok, R.string.cancel, this::onPasswordOk, null);
                passwordDialog.show();
            }
        }
        return true;
    }

    /**
     * Sleeps 100 ms on the UI thread and then rebuilds the keyboards 100 ms later, so the keyboard
     * layout matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        GlobalApp.getLogger().log("SessionActivity", "onConfigurationChanged: " + configuration.keyboardHidden);
        messageHandler.postDelayed(this::refreshKeyboardLayout, 100L);
    }

    /**
     * A new intent naming another session asks the user whether to switch and parks the intent in
     * pendingIntent; an intent for the same session, or one arriving while a switch is pending,
     * only finishes the screen when a session runs with no group loaded. Intents without motoRef
     * are processed directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        GlobalApp.getLogger().log("SessionActivity", "SessionActivity.onNewIntent");
        Bundle extras = intent.getExtras();
        if (extras.containsKey("motoRef")) {
            if (pendingIntent == null) {
                String motoRef = extras.getString("motoRef");
                if (!GlobalApp.getSessionManager().getCurrentGroupName().contentEquals(motoRef)) {
                    pendingIntent = intent;
                    RdpAlertDialog dlg = new RdpAlertDialog(this, 6, R.string.dlg_switch_session, -1, -1, R.string.yes, R.string.no,
                            this::onSwitchSessionClick, this::onSwitchCancelClick);
                    String format = ErrorStrings.get(R.string.dlg_switch_to_new_session);
                    dlg.setMessage(String.format(format, GlobalApp.getSessionManager().getCurrentGroupName(), motoRef));
                    dlg.show();
                } else if (sessionRunning && GlobalApp.getSessionManager().getCurrentGroup() == null) {
                    GlobalApp.getLogger().log("SessionActivity", "SessionActivity.onNewIntent - Session is already active on another task - motoSettings is null - exiting");
                    finish();
                }
            } else if (sessionRunning && GlobalApp.getSessionManager().getCurrentGroup() == null) {
                GlobalApp.getLogger().log("SessionActivity", "SessionActivity.onNewIntent - Session is already active on another task - motoSettings is null - exiting");
                finish();
            }
        } else {
            GlobalApp.getLogger().log("SessionActivity", "SessionActivity.onNewIntent - Calling Process Intent");
            processIntent(intent);
        }
        super.onNewIntent(intent);
    }

    /**
     * Handles text delivered as one multi-character event by sending each code point in turn;
     * events without text repeat onKeyDown repeatCount times instead.
     */
    @Override
    public boolean onKeyMultiple(final int keyCode, int repeatCount, final KeyEvent event) {
        String actualKey = event.getCharacters();
        if (actualKey != null) {
            for (int nKey2 = 0; nKey2 < event.getCharacters().length(); ++nKey2) {
                if (keyboardHelper != null) {
                    // In mode 8 the helper receives Y and Z swapped in both cases before the other
                    // characters are passed through unchanged.
                    if (keyboardMode == 8) {
                        int pressedAsciiCode = event.getCharacters().codePointAt(nKey2);
                        if (pressedAsciiCode == 0x59) {
                            keyboardHelper.sendKeyEvent(0x5A, false, true);
                            continue;
                        }
                        if (pressedAsciiCode == 0x5A) {
                            keyboardHelper.sendKeyEvent(0x59, false, true);
                            continue;
                        }
                        if (pressedAsciiCode == 0x79) {
                            keyboardHelper.sendKeyEvent(0x7A, false, true);
                            continue;
                        }
                        if (pressedAsciiCode == 0x7A) {
                            keyboardHelper.sendKeyEvent(0x79, false, true);
                            continue;
                        }
                    }
                    keyboardHelper.sendKeyEvent(event.getCharacters().codePointAt(nKey2), false, true);
                } else {
                    int ucs;
                    int key;
                    if (keyboardMode == 6)
                        ucs = KeyTables.getAzertyValue(event.getCharacters().codePointAt(nKey2));
                    else if (keyboardMode == 7)
                        ucs = KeyTables.getSpanishValue(event.getCharacters().codePointAt(nKey2));
                    else if (keyboardMode == 8)
                        ucs = KeyTables.getGermanValue(event.getCharacters().codePointAt(nKey2));
                    else {
                        // swap Y and Z
                        ucs = KeyTables.getUsValue(event.getCharacters().codePointAt(nKey2));
                        if (ucs == 0x7A)
                            ucs = 0x79;
                        else if (ucs == 0x5A)
                            ucs = 0x59;
                        else if (ucs == 0x79)
                            ucs = 0x7A;
                        else if (ucs == 0x59)
                            ucs = 0x5A;
                    }

                    // A layout value with the shift bit presses left shift, taps the key, and the
                    // common release below then lifts shift; without it the key goes down here and
                    // is released below. A zero value sends the raw code point.
                    if (ucs != 0) {

                        if ((ucs & 0x20000000) == 0) {
                            key = ucs & 0x0FFFFFFF;
                            sendKeyEvent(key, true);
                        } else {
                            key = 160;
                            sendKeyEvent(key, true);
                            int altKey = (ucs & 0x0FFFFFFF);
                            sendKeyEvent(altKey, true);
                            sendKeyEvent(altKey, false);
                        }
                    } else {
                        sendKeyEvent(event.getCharacters().codePointAt(nKey2), true);
                        key = event.getCharacters().codePointAt(nKey2);
                    }
                    sendKeyEvent(key, false);
                }
            }
        } else {
            for (int i = 0; i < repeatCount; i++) {
                onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    /**
     * The group's configured hotkey toggles the system keyboard before any other handling; back
     * goes to onBackPressed, and every other key is translated and consumed.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        if (GlobalApp.getSessionManager().getCurrentGroup().getStore().matches(keyCode, evt.isCtrlPressed(), evt.isAltPressed())) {
            updateKeyboardState(!keyboardView.isKeyboardVisible(), false);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return handleKeyEvent(keyCode, evt);
    }

    /**
     * Key ups are all consumed; they only clear the shift flag and re-arm the back-key debounce.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent evt) {
        if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_CAPS_LOCK)
            shiftPressed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressHandled = false;
        }
        return true;
    }

    @Override
    public void disableScrolling() {
        scrollView.setScrollEnabled(false);
    }

    /**
     * Attaches the clipboard listener, sends the scanner-input-plugin broadcast with
     * DISABLE_PLUGIN, and reapplies the scanner profile through message 11 one second later. The
     * catch block performs the rest of the resume work.
     */
    @Override
    protected void onResume() {
        super.onResume();

        GlobalApp.getLogger().log("SessionActivity", "Session.onResume - sessionExiting = " + sessionExiting);

        clipboardSync = ClipboardSync.getInstance(this);
        clipboardSync.addListener(this);

        Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "DISABLE_PLUGIN");
        getBaseContext().sendBroadcast(intent);

        if (profileManager != null) {
            Message msg = new Message();
            msg.what = 11;
            messageHandler.sendMessageDelayed(msg, 1000);
        }
        try {
            getSessionBroker();
            SessionBroker.connect(this.getApplicationContext(), this);
            // the session broker is never assigned, so this always continues in the handler below
            throw null;
        } catch (Exception ex) {
            GlobalApp.getLogger().log("SessionActivity", ex.getMessage());
            ScreenRefreshTask.setReady(true);
            DeviceInputManager.getInstance(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        GlobalApp.getLogger().log("SessionActivity", "Session.onStart - sessionExiting = " + sessionExiting);

        // On API 23 and later the three permissions are requested together with request code 1 if
        // any of them is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Any denied permission shows a toast and finishes the screen, with sessionExiting
                // set so the close path is skipped.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, "Unable to obtain permissions for " + permissions[i], Toast.LENGTH_LONG).show();
                        sessionExiting = true;
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Hides both keyboards and stops input, signal monitoring and event sending while the
        // screen is not in front.
        super.onPause();
        GlobalApp.getLogger().log("SessionActivity", "Session.onPause - sessionExiting = " + sessionExiting);
        updateKeyboardState(false, false);
        DeviceInputManager.getInstance(this).disable();
        try {
            getSessionBroker();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        WifiSignalMonitor.stop();
        RdpEventSender.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalApp.getLogger().log("SessionActivity", "Session.onStop - sessionExiting = " + sessionExiting);
        // Only a screen that is exiting drops its profile and clears the running flag; a screen
        // merely sent to the background keeps its session.
        if (sessionExiting) {
            if (profileManager != null)
                profileManager.unregister();
            sessionRunning = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the front marks the app as foreground unless the screen is exiting.
        if (!sessionExiting)
            GlobalApp.setInBackground(false);
        GlobalApp.getLogger().log("SessionActivity", "Session.onRestart - sessionExiting = " + sessionExiting);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback on API 23 and later, then releases everything the
        // session set up.
        super.onDestroy();
        GlobalApp.getLogger().log("SessionActivity", "Session.onDestroy - sessionExiting = " + sessionExiting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
        releaseSession();
    }

    /**
     * Ending a session takes two back presses within the back interval: the first shows a
     * click-again dialog whose OK opens the window, the second asks for confirmation. Kiosk mode
     * ignores back, a visible keyboard is closed instead, and an interval of 0 disables the
     * sequence.
     */
    @Override
    public void onBackPressed() {
        if (!backPressHandled) {
            backPressHandled = true;
            if (GlobalApp.getSessionManager().isKiosk()) {
                backPressHandled = false;
                return;
            }
            GlobalApp.getLogger().log("SessionActivity", "onBackPressed called");
            if (keyboardView.isKeyboardVisible()) {
                updateKeyboardState(false, false);
            } else {
                RdpAlertDialog dlg;
                // Second press inside the window: the timer is cancelled and, with no connection,
                // the screen closes at once; otherwise the end-session confirmation is shown.
                if (backPressPending) {
                    GlobalApp.getLogger().log("SessionActivity", "onBackPressed second time");
                    backPressPending = false;
                    if (backPressTimer != null) {
                        backPressTimer.cancel();
                        backPressTimer.purge();
                    }
                    if (backPressTask != null)
                        backPressTask.cancel();
                    backPressTask = null;
                    if (rdpSession == null) {
                        closeSession(RESULT_CANCELED);
                        return;
                    }
                    dlg = new RdpAlertDialog(this, 6, R.string.dlg_end_session, -1, -1, R.string.yes, R.string.no, this::onFinishClick, null);
                    dlg.setMessage(ErrorStrings.get(R.string.dlg_close_current_session) + "\n" + GlobalApp.getSessionManager().getCurrentGroupName());

                } else {
                    // A back press while the back timer is still set but the window is not marked
                    // pending cancels the timer and does nothing more.
                    if (backPressTimer != null) {
                        backPressPending = false;
                        backPressTimer.cancel();
                        backPressTimer.purge();
                        backPressTimer = null;
                        if (backPressTask != null)
                            backPressTask.cancel();
                        backPressTask = null;

                        return;
                    }
                    if (GlobalApp.getSessionManager().getBackInterval() == 0) {
                        return;
                    }
                    if (rdpSession == null) {
                        return;
                    }

                    dlg = new RdpAlertDialog(this, 5, R.string.dlg_end_session, R.string.click_again, -1, R.string.ok, -1, this::onBackConfirmClick, null);

                }
                dlg.show();
            }
        }

    }

    /**
     * Returns 1 to accept and 0 to reject. Accept-all entries and an exact match between the
     * configured certificate name and the common name are accepted silently; otherwise the calling
     * thread blocks until the user answers. It must not run on the UI thread, because the dialog
     * is shown through the handler on that thread.
     */
    @Override
    public int onVerifyCertificate(String commonName, String subject, String issuer, String fingerprint, boolean mismatch) {
        if (GlobalApp.getSessionManager().getCurrentEntry().getAcceptAllCertificates()) {

            GlobalApp.getLogger().log("SessionActivity", "OnVerifiyCertificate - Accepting All certificates.  Common Name = " + commonName);
            return 1;
        }

        if (!GlobalApp.getSessionManager().getCurrentEntry().getCertificate().isEmpty()) {
            GlobalApp.getLogger().log("SessionActivity", "OnVerifiyCertificate - Accepting"
                    + " Certificate " + GlobalApp.getSessionManager().getCurrentEntry().getCertificate() + ".  Checking Common Name = " + commonName);
            if (GlobalApp.getSessionManager().getCurrentEntry().getCertificate().compareTo(commonName) == 0) {
                GlobalApp.getLogger().log("SessionActivity", "OnVerifiyCertificate - Certificate Matched");
                return 1;

            }
        }

        dialogAnswered = false;

        String msg = ErrorStrings.get(R.string.dlg_msg_verify_certificate) + "\n" + "\n" + "Subject: " + subject + "\n" + "Issuer: " + issuer + "\n" + "Fingerprint: " + fingerprint;
        certDialog.setMessage(msg);
        // The dialog is shown on the UI thread through message 5 while this thread waits on the
        // same dialog object.
        messageHandler.sendMessage(Message.obtain(null, 5, certDialog));

        // Wait for the user to accept/reject the certificate, but
        // cancel if the thread is stopped.
        try {
            synchronized (certDialog) {
                while (!dialogAnswered)
                    certDialog.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // An interrupted wait, a cleared connection or a reject all count as rejection.
        if (!dialogAnswered || rdpSession == null || rdpSession.isCancelledByUser()) {
            return 0;
        }
        return 1;
    }

    /**
     * Same decision and blocking wait as onVerifyCertificate; the old certificate details are not
     * used.
     */
    @Override
    public int onVerifyChangedCertificate(String commonName, String subject, String issuer, String fingerprint, String oldSubject, String oldIssuer, String oldFingerprint) {
        if (GlobalApp.getSessionManager().getCurrentEntry().getAcceptAllCertificates()) {
            GlobalApp.getLogger().log("SessionActivity", "OnVerifyChangedCertificate - Accepting All certificates.  Common Name = " + commonName);
            return 1;
        }

        if (!GlobalApp.getSessionManager().getCurrentEntry().getCertificate().isEmpty()) {
            GlobalApp.getLogger().log("SessionActivity", "OnVerifyChangedCertificate - Accepting"
                    + " Certificate " + GlobalApp.getSessionManager().getCurrentEntry().getCertificate() + ".  Checking Common Name = " + commonName);
            if (GlobalApp.getSessionManager().getCurrentEntry().getCertificate().compareTo(commonName) == 0) {
                GlobalApp.getLogger().log("SessionActivity", "OnVerifyChangedCertificate - Certificate Matched");
                return 1;
            }
        }

        dialogAnswered = false;

        String msg = getResources().getString(R.string.dlg_msg_verify_certificate) + "\n" + "\n" + "Subject: " + subject + "\n" + "Issuer: " + issuer + "\n" + "Fingerprint: " + fingerprint;
        certDialog.setMessage(msg);
        messageHandler.sendMessage(Message.obtain(null, 5, certDialog));

        try {
            synchronized (certDialog) {
                while (!dialogAnswered)
                    certDialog.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        if (!dialogAnswered || rdpSession == null || rdpSession.isCancelledByUser()) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills the three builders with credentials and returns false if the user cancelled. With
     * auto-login, saved credentials are reused without a dialog while the session is not connected
     * and both user name and password are non-empty; otherwise they are cleared and the prompt is
     * shown. Without auto-login the prompt is always shown.
     */
    @Override
    public boolean onAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password) {
        dialogAnswered = false;

        if (rdpSession == null)
            return false;

        if (GlobalApp.getSessionManager().getCurrentEntry().getAutoLogin()) {
            if (!rdpSession.isSessionConnected() && !savedUser.isEmpty() && !savedPassword.isEmpty()) { // Credentials have been entered previously
                GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin - " + "Credentials have been entered previously.  Return true without showing dialog.");
                try {
                    username.setLength(0);
                    domain.setLength(0);
                    password.setLength(0);
                    username.append(savedUser);
                    password.append(savedPassword);
                    domain.append(savedDomain);
                } catch (Exception ex) {
                    GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin - Error setting username, etc in response: " + ex.getMessage());
                }

                dialogAnswered = true;
                return true;
            } else {
                GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin - Credentials have not been entered previously.");
                savedUser = "";
                savedPassword = "";
                savedDomain = "";
            }

        } else {
            GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin is false.  Display Credential Dialog.");
            if (!rdpSession.isSessionConnected() && !savedUser.isEmpty() && !savedPassword.isEmpty()) {
                GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin is false - " + "Credentials have been entered previously.  Return true without showing dialog.");
            } else {
                GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate AutoLogin is false - " + "Credentials have not been entered previously.");
            }
        }

        // A dialog still showing from an earlier prompt is dismissed before it is shown again with
        // the new values.
        if (credentialsDialog.isShowing()) {
            credentialsDialog.dismiss();
            GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate " + "Credentials Dialog is active - dismissing before showing again");
        }

        // The dialog starts out with whatever values the native side supplied.
        credentialsDialog.setCredentials(username.toString(), password.toString(), domain.toString());
        messageHandler.sendMessage(Message.obtain(null, 5, credentialsDialog));

        try {
            synchronized (credentialsDialog) {
                while (!dialogAnswered)
                    credentialsDialog.wait();
            }
        } catch (Exception e) {
            GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate " + "Credential Dialog Exception: " + e.getMessage());
            Thread.currentThread().interrupt();
        }

        GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate " + "Credentials Entered.");

        // The builders are cleared and refilled, and the answer is kept in the saved fields for
        // the next auto-login.
        try {
            username.setLength(0);
            domain.setLength(0);
            password.setLength(0);
            savedUser = credentialsDialog.getUsername();
            savedPassword = credentialsDialog.getPassword();
            savedDomain = credentialsDialog.getDomain();
            username.append(savedUser);
            domain.append(savedDomain);
            password.append(savedPassword);
        } catch (Exception ex) {
            GlobalApp.getLogger().log("SessionActivity", "OnAuthenticate" + " AutoLogin - Error setting username, etc in response after user enters data: " + ex.getMessage());
        }

        return !rdpSession.isCancelledByUser();
    }

    /**
     * Same blocking prompt as onAuthenticate but without saved credentials: the dialog starts from
     * the given values and its answer is copied back.
     */
    @Override
    public boolean onCredentialsPrompt(StringBuilder username, StringBuilder domain, StringBuilder password) {
        dialogAnswered = false;
        credentialsDialog.setCredentials(username.toString(), password.toString(), domain.toString());
        messageHandler.sendMessage(Message.obtain(null, 5, credentialsDialog));

        try {
            synchronized (credentialsDialog) {
                while (!dialogAnswered)
                    credentialsDialog.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        username.setLength(0);
        domain.setLength(0);
        password.setLength(0);
        username.append(credentialsDialog.getUsername());
        password.append(credentialsDialog.getPassword());
        domain.append(credentialsDialog.getDomain());
        return !rdpSession.isCancelledByUser();
    }

    /**
     * Remote clipboard text is written to the local clipboard.
     */
    @Override
    public void onRemoteClipboardChanged(String data) {
        GlobalApp.getLogger().log("SessionActivity", "OnRemoteClipboardChanged called");
        clipboardSync.setClipboardData(data);
    }

    /**
     * A button release first drops any delayed move, so an older move cannot reach the server
     * after the release.
     */
    @Override
    public void onPrimaryPointer(int x, int y, boolean down) {
        if (!down) {
            cancelPendingMouse();
        }
        if (rdpSession != null)
            RdpEventSender.sendCursor(this, rdpSession.getInstanceId(), x, y,
                    MouseFlags.getPrimaryButtonFlags(down));
    }

    @Override
    public void onSecondaryPointer(int x, int y, boolean down) {
        if (!down) {
            cancelPendingMouse();
        }
        if (rdpSession != null)
            RdpEventSender.sendCursor(this, rdpSession.getInstanceId(), x, y,
                    MouseFlags.getSecondaryButtonFlags(down));
    }

    @Override
    public void onPointerMove(int x, int y) {
        sendMouseEvent(x, y);
    }

    @Override
    public void onDisplayChanged(int width, int height, int bpp) {
        onDisplaySettingsChanged(width, height, bpp);
    }

    @Override
    public void onDisplayResized(int width, int height, int bpp) {
        onDisplaySettingsChanged(width, height, bpp);
    }

    /**
     * Copies the updated region into the frame bitmap and asks the UI thread to redraw. The region
     * size is divided by the group scale, so a 400 x 300 update at scale 2.0 copies 200 x 150;
     * updates before the session is established are ignored.
     */
    @Override
    public void onGraphicsUpdate(final int x, final int y, final int width, final int height) {
        try {
            if (rdpSession == null || !rdpSession.isEstablished())
                return;
            ScreenRefreshTask.setReady(false);
            float scale = (float) GlobalApp.getSessionManager().getCurrentGroup().getScale();
            int width2 = (int) (width / scale);
            int height2 = (int) (height / scale);

            if (frameBitmap != null) {
                LibWelneNia.updateGraphics(rdpSession.getInstanceId(), frameBitmap, x, y, width2, height2);

                messageHandler.sendEmptyMessage(1);
                // After the first updates, up to two delayed moves to 0,0 are sent one second
                // later, counted by scrollRetries.
                if (scrollRetries < 2) {
                    messageHandler.sendMessageDelayed(Message.obtain(null, 4, 0, 0), 1000);
                    scrollRetries++;
                }

                // The first drawn frame scrolls to the group's configured window origin, once.
                if (scrollView != null && !initialScrollDone) {
                    scrollView.scrollTo(GlobalApp.getSessionManager().getCurrentGroup().getWindowLeft(), GlobalApp.getSessionManager().getCurrentGroup().getWindowTop());
                    initialScrollDone = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both prompt dialogs are built once here and reused, which the blocking callbacks rely on
     * because they lock on these instances.
     */
    private void createDialogs() {
        certDialog = new RdpAlertDialog(this, 6, R.string.dlg_title_verify_certificate, -1, -1, R.string.yes, R.string.no, this::onCertAcceptClick, this::onCertRejectClick);
        credentialsDialog = new RdpAlertDialog(this, 9, R.string.dlg_title_credentials, -1, -1, R.string.ok, R.string.cancel, this::onCredentialsOk, this::onCredentialsCancel);
    }

    /**
     * Swipe, text and raw key callbacks from the keyboard view are accepted and ignored.
     */
    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int keyCode, int[] keyCodes) {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Toggles the system keyboard; since only one flag is passed as true, opening it closes the
     * extended keyboard.
     */
    private void onSysKeyboardClick(View v) {
        updateKeyboardState(!sysKeyboardVisible, false);
    }

    private void onExtKeyboardClick(View v) {
        updateKeyboardState(false, !extKeyboardVisible);
    }

    /**
     * Showing the zoom controls first closes any keyboard, enables each zoom button according to
     * the current zoom limits, and starts the 4000 ms auto-hide.
     */
    private void onZoomClick(View v) {
        if (zoomControls.isShown()) {
            zoomControls.hide();
        } else {
            updateKeyboardState(false, false);
            zoomControls.setIsZoomInEnabled(!sessionView.isMaxZoom());
            zoomControls.setIsZoomOutEnabled(!sessionView.isMinZoom());
            zoomControls.show();
            scheduleZoomHide();
        }
    }

    @Override
    public void swipeDown() {
    }

    /**
     * Scrolling keeps the zoom buttons in step with the zoom limits and pushes back the auto-hide.
     */
    @Override
    public void onScrollChanged(ScrollView2D view, int scrollXPx, int scrollYPx, int oldXPx, int oldYPx) {
        zoomControls.setIsZoomInEnabled(!sessionView.isMaxZoom());
        zoomControls.setIsZoomOutEnabled(!sessionView.isMinZoom());
        scheduleZoomHide();
    }

    @Override
    public void updateScrollEnabled() {
        scrollView.setScrollEnabled(!GlobalApp.getSessionManager().getCurrentGroup().isScrollDisabled());
    }

    /**
     * Local clipboard changes are sent to the remote side only while a connection exists.
     */
    @Override
    public void onClipboardChanged(String data) {
        GlobalApp.getLogger().log("SessionActivity", "onClipboardChanged: " + data);
        if (rdpSession != null)
            RdpEventSender.sendClipboard(this, rdpSession.getInstanceId(), data);
    }

    /**
     * Safe to call from any thread, because the toast is shown by the handler on the UI thread.
     */
    public void showToast(String message) {
        messageHandler.sendMessage(Message.obtain(null, 9, message));
    }

    public SessionBroker getSessionBroker() {
        return sessionBroker;
    }

    public RdpConnection getCurrentSession() {
        return rdpSession;
    }
}
