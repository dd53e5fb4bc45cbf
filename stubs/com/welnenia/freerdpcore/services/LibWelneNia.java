/*
 * Keeps one Instance per engine instance id in a synchronized map, and setConnectionInfo must come
 * first: for an id it never recorded, connect, disconnect and the send methods return false and
 * the error lookup returns an empty string. connect gives a new socket to a thread of its own, and
 * the socket field then marks the live attempt. disconnect acts only while that field is set, and
 * fail and the end of run act only while it still holds their own socket; each clears the field
 * before closing and broadcasting. The certificate step fails when no session in GlobalApp carries
 * the instance id.
 */
package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.symbol.remotedesktop.GlobalApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.rdp.RdpConnection;
import app.session.ClientSettings;
import app.session.ServerEntry;
import app.session.SessionManager;

/**
 * Stand-in for the native RDP engine and the remote desktop server (the real bridge is a JNI
 * library that these machines can't have). It opens a plain TCP connection to the configured server
 * address and port, plays the log-on through the session screen's callbacks, paints the desktop in
 * one colour and writes each input event that would reach the server to android.util.Log under TAG.
 */
public class LibWelneNia {

    public static final String TAG = "LibWelneNia";

    private static final String EVENT_ACTION = "com.welnenia.welnenia.event.welnenia";
    private static final int EVENT_CONNECTED = 1;
    private static final int EVENT_FAILED = 2;
    private static final int EVENT_DISCONNECTED = 3;
    private static final int DESKTOP_COLOR = 0xFF3A6EA5;

    /** What setConnectionInfo recorded for one engine instance, and its connection. */
    private static class Instance {
        Context context;
        String host, user, password, domain;
        int port, width, height, bpp;
        volatile Socket socket;
        volatile String error = "";
    }

    private static final Map<Long, Instance> instances = Collections.synchronizedMap(new HashMap<>());

    /** Callbacks the engine makes into the session screen. */
    public interface EventListener {
        int onVerifyCertificate(String commonName, String subject, String issuer, String fingerprint, boolean mismatch);

        int onVerifyChangedCertificate(String commonName, String subject, String issuer, String fingerprint,
                                       String oldSubject, String oldIssuer, String oldFingerprint);

        boolean onAuthenticate(StringBuilder username, StringBuilder domain, StringBuilder password);

        boolean onCredentialsPrompt(StringBuilder username, StringBuilder domain, StringBuilder password);

        void onRemoteClipboardChanged(String data);

        void onDisplayChanged(int width, int height, int bpp);

        void onDisplayResized(int width, int height, int bpp);

        void onGraphicsUpdate(int x, int y, int width, int height);
    }

    /** Records the selected server and session; the alternate log-on is used once the screen turned it on. */
    public static boolean setConnectionInfo(Context context, long instance, SessionManager settings, String filesDir) {
        Instance s = new Instance();
        ServerEntry entry = settings.getCurrentEntry();
        ClientSettings session = settings.getCurrentGroup();
        s.context = context;
        s.host = settings.getEntryHost();
        s.port = settings.getEntryPort();
        s.user = entry.getAltLoginActive() ? entry.getAltUsername() : entry.getUsername();
        s.password = entry.getAltLoginActive() ? entry.getAltPassword() : entry.getPassword();
        s.domain = entry.getDomain();
        s.width = session.getWindowWidth();
        s.height = session.getWindowHeight();
        s.bpp = session.getColorDepth();
        instances.put(instance, s);
        return true;
    }

    /** Starts connecting on the engine's own thread; the outcome arrives as an event. */
    public static boolean connect(long instance) {
        Instance s = instances.get(instance);
        if (s == null)
            return false;
        Socket socket = new Socket();
        s.socket = socket;
        new Thread(() -> run(instance, s, socket), TAG + "-" + instance).start();
        return true;
    }

    public static boolean disconnect(long instance) {
        Instance s = instances.get(instance);
        Socket socket = s == null ? null : s.socket;
        if (socket == null)
            return false;
        s.socket = null;
        close(socket);
        broadcast(s.context, EVENT_DISCONNECTED, instance);
        return true;
    }

    public static boolean cancelConnection(long instance) {
        return disconnect(instance);
    }

    public static boolean sendCursorEvent(long instance, int x, int y, int flags) {
        return send(instance, "cursor x=" + x + " y=" + y + " flags=0x" + Integer.toHexString(flags));
    }

    public static boolean sendKeyEvent(long instance, int keycode, boolean down) {
        return send(instance, "key code=" + keycode + " down=" + down);
    }

    public static boolean sendUnicodeKeyEvent(long instance, int keycode, boolean down) {
        return send(instance, "unicode code=" + keycode + " down=" + down);
    }

    public static boolean sendClipboardData(long instance, String data) {
        return send(instance, "clipboard data=" + data);
    }

    public static String welnenia_get_last_error_string(long instance) {
        Instance s = instances.get(instance);
        return s == null ? "" : s.error;
    }

    public static String getVersion() {
        return "0.0 (stand-in for the native RDP engine)";
    }

    /** Copies the given area of the remote desktop, which is one plain colour, into the bitmap. */
    public static boolean updateGraphics(long instance, Bitmap bitmap, int x, int y, int width, int height) {
        int left = Math.max(x, 0), top = Math.max(y, 0);
        int right = Math.min(x + width, bitmap.getWidth()), bottom = Math.min(y + height, bitmap.getHeight());
        if (right <= left)
            return false;
        int[] row = new int[right - left];
        Arrays.fill(row, DESKTOP_COLOR);
        for (int r = top; r < bottom; r++)
            bitmap.setPixels(row, 0, row.length, left, r, row.length, 1);
        return true;
    }

    /** The engine thread: connect, certificate, log-on, desktop size, then wait until either side closes. */
    private static void run(long instance, Instance s, Socket socket) {
        try {
            socket.connect(new InetSocketAddress(s.host, s.port), 15000);
        } catch (IOException | IllegalArgumentException e) {
            fail(instance, s, socket, "The connection failed: " + e.getMessage());
            return;
        }
        EventListener listener = listener(instance);
        String name = "CN=" + s.host;
        if (listener == null || listener.onVerifyCertificate(s.host, name, name, fingerprint(s.host), false) == 0) {
            fail(instance, s, socket, "The connection was cancelled: certificate not accepted.");
            return;
        }
        if (s.user.isEmpty() || s.password.isEmpty()) {
            StringBuilder user = new StringBuilder(s.user), domain = new StringBuilder(s.domain);
            StringBuilder password = new StringBuilder(s.password);
            if (!listener.onAuthenticate(user, domain, password)) {
                fail(instance, s, socket, "The connection was cancelled: no credentials.");
                return;
            }
            s.user = user.toString();
            s.domain = domain.toString();
            s.password = password.toString();
        }
        Log.i(TAG, "logon " + instance + " " + s.host + ":" + s.port + " user=" + s.user + " domain=" + s.domain);
        listener.onDisplayChanged(s.width, s.height, s.bpp);
        broadcast(s.context, EVENT_CONNECTED, instance);
        try {
            while (socket.getInputStream().read() != -1) {
                // the server's data is not interpreted
            }
        } catch (IOException e) {
            // closed by disconnect, or the connection broke
        }
        if (s.socket == socket) {
            s.socket = null;
            close(socket);
            broadcast(s.context, EVENT_DISCONNECTED, instance);
        }
    }

    /** Ends a connect attempt with the failure event, unless disconnect or cancel ended it first. */
    private static void fail(long instance, Instance s, Socket socket, String error) {
        if (s.socket != socket)
            return;
        s.socket = null;
        close(socket);
        s.error = error;
        Log.i(TAG, "failed " + instance + ": " + error);
        broadcast(s.context, EVENT_FAILED, instance);
    }

    private static boolean send(long instance, String event) {
        Instance s = instances.get(instance);
        if (s == null || s.socket == null || !s.socket.isConnected())
            return false;
        Log.i(TAG, event);
        return true;
    }

    private static EventListener listener(long instance) {
        for (RdpConnection session : GlobalApp.getSessions().toArray(new RdpConnection[0])) {
            if (session.getInstanceId() == instance)
                return session.getListener();
        }
        return null;
    }

    private static void broadcast(Context context, int type, long instance) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("EVENT_TYPE", type);
        intent.putExtra("EVENT_PARAM", instance);
        context.sendBroadcast(intent);
    }

    private static String fingerprint(String host) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(host.getBytes("UTF-8")))
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
