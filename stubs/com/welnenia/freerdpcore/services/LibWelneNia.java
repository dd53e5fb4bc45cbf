package com.welnenia.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import app.session.SessionManager;

/**
 * Stand-in for the native RDP engine and the remote desktop server (the real bridge is a JNI
 * library that these machines can't have). Skeleton: members the app calls.
 */
public class LibWelneNia {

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

    public static boolean setConnectionInfo(Context context, long instance, SessionManager settings, String filesDir) {
        return false;
    }

    public static boolean connect(long instance) {
        return false;
    }

    public static boolean disconnect(long instance) {
        return false;
    }

    public static boolean cancelConnection(long instance) {
        return false;
    }

    public static boolean sendCursorEvent(long instance, int x, int y, int flags) {
        return false;
    }

    public static boolean sendKeyEvent(long instance, int keycode, boolean down) {
        return false;
    }

    public static boolean sendUnicodeKeyEvent(long instance, int keycode, boolean down) {
        return false;
    }

    public static boolean sendClipboardData(long instance, String data) {
        return false;
    }

    public static String welnenia_get_last_error_string(long instance) {
        return "";
    }

    public static String getVersion() {
        return "";
    }

    public static boolean updateGraphics(long instance, Bitmap bitmap, int x, int y, int width, int height) {
        return false;
    }
}
