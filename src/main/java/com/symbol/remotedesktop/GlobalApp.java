package com.symbol.remotedesktop;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.welnenia.freerdpcore.services.LibWelneNia;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.profiles.FileLogger;
import app.rdp.RdpConnection;
import app.session.ClientSettings;
import app.session.ConfigLoader;
import app.session.SessionManager;

/**
 * The application: the loaded configuration, the open RDP sessions, the file log and the idle
 * timer shared by every screen.
 */
public class GlobalApp extends Application {
    private static GlobalApp instance;
    private static final FileLogger logger = new FileLogger();
    /**
     * Not final: initialize and importConfig replace it. A manager fetched earlier does not see a
     * later load.
     */
    private static SessionManager sessionManager = new SessionManager();
    private static final Map<Long, RdpConnection> sessions = new LinkedHashMap<>();
    private static final Handler idleHandler = new Handler(Looper.getMainLooper());
    private static final Runnable idleTimeout = GlobalApp::onIdleTimeout;
    /**
     * -3 means no file, so until a load succeeds the app reports a missing configuration.
     */
    private static int configStatus = -3;
    private static boolean fileLogging = false;
    private static boolean inBackground = false;
    private static long nextInstanceId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static GlobalApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return instance == null ? null : instance.getApplicationContext();
    }

    public static FileLogger getLogger() {
        return logger;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The session selected in the session manager. */
    public static ClientSettings getSettings() {
        return sessionManager.getCurrentGroup();
    }

    /**
     * Loads MotoRDP.xml from the app's external files dir, else from /enterprise/usr; the result
     * is read through getConfigStatus().
     */
    public static void initialize() {
        // Uses instance, so initialize must not be called before onCreate.
        File file = new File(instance.getExternalFilesDir(""), "MotoRDP.xml");
        if (!file.exists()) {
            file = new File("/enterprise/usr/MotoRDP.xml");
        }
        // without a file, what was loaded stays
        if (file.exists() || configStatus != 0) {
            // a reload starts from the defaults: what the new file leaves out keeps nothing of an earlier load
            sessionManager = new SessionManager();
            // Reaching here without a file means the last load had failed. The status then becomes
            // -3 over an empty manager.
            configStatus = file.exists() ? new ConfigLoader().loadFile(file) : -3;
        }
    }

    /** Loads a pushed configuration into a fresh session manager; a refused one leaves the loaded sessions as they were. */
    public static int importConfig(String xml) {
        // The fresh manager is installed before loadString runs; on a nonzero result the previous
        // one goes back. configStatus is not changed here.
        SessionManager loaded = sessionManager;
        sessionManager = new SessionManager();
        int result = new ConfigLoader().loadString(xml);
        if (result != 0) {
            sessionManager = loaded;
        }
        return result;
    }

    /** 0 when the configuration loaded, -3 when there is no file, else the loader's error code. */
    public static int getConfigStatus() {
        return configStatus;
    }

    /** LogEnable of the configuration switches the file log. */
    public static void applyConfig(boolean logEnable) {
        fileLogging = logEnable;
    }

    public static boolean isFileLoggingEnabled() {
        return fileLogging;
    }

    public static boolean isDebugLoggingEnabled() {
        return true;
    }

    public static boolean isEulaDisabled() {
        return false;
    }

    public static boolean isDoubleBuffered() {
        return false;
    }

    public static boolean isDefaultTimeoutEnabled() {
        return false;
    }

    public static boolean isCoverageCheckEnabled() {
        return true;
    }

    public static boolean isPrependDomainEnabled() {
        return true;
    }

    public static boolean isNonWifiMacAddress() {
        return false;
    }

    public static boolean x() {
        return false;
    }

    public static boolean isMobileNetwork() {
        // getActiveNetworkInfo is null with no network, which gives false.
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void setInBackground(boolean background) {
        inBackground = background;
    }

    /** A connection for a new engine instance, kept among the open sessions. */
    public static RdpConnection createSession(Context context) {
        synchronized (sessions) {
            // Ids start at 1 and are never reused in this process, even after removeSession.
            long id = nextInstanceId++;
            RdpConnection session = new RdpConnection(id);
            sessions.put(id, session);
            return session;
        }
    }

    public static Collection<RdpConnection> getSessions() {
        synchronized (sessions) {
            // The map's live view, not a copy. onIdleTimeout takes an array of it before
            // disconnecting.
            return sessions.values();
        }
    }

    /** Ends the engine's connection and drops the session. */
    public static void closeSession(long instanceId) {
        // The engine is told first, while the session is still in the map, then the entry is
        // dropped.
        LibWelneNia.disconnect(instanceId);
        removeSession(instanceId);
    }

    public static void removeSession(long instanceId) {
        synchronized (sessions) {
            sessions.remove(instanceId);
        }
    }

    /** Stops the idle timer. */
    public static void resetIdleTimer() {
        // removeCallbacks drops every pending post of idleTimeout, however many startIdleTimer
        // made.
        idleHandler.removeCallbacks(idleTimeout);
    }

    /** Disconnects the open sessions once the selected session's IdleTimeout (minutes) passes; 0 means never. */
    public static void startIdleTimer() {
        ClientSettings settings = getSettings();
        if (settings != null && settings.getIdleTimeoutMinutes() > 0) {
            // Each call posts one more timeout. The long factor keeps the math in long; 15 minutes
            // gives 900000 ms.
            idleHandler.postDelayed(idleTimeout, settings.getIdleTimeoutMinutes() * 60000L);
        }
    }

    private static void onIdleTimeout() {
        logger.log("GlobalApp", "Idle timeout - disconnecting");
        for (RdpConnection session : getSessions().toArray(new RdpConnection[0])) {
            // Only disconnects. The sessions stay in the map until removeSession.
            LibWelneNia.disconnect(session.getInstanceId());
        }
    }
}
