/*
 * Holds the state of one remote desktop connection, named by a native instance id, together with
 * static counters and a logged-in flag that every connection shares. The instance flags are plain
 * fields with getters and setters, and nothing in this class sets them by itself. connect hands
 * the connection settings to the native library first and starts a connection only if that step
 * succeeds.
 */
package app.rdp;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.welnenia.freerdpcore.services.LibWelneNia;
import com.symbol.remotedesktop.GlobalApp;

public class RdpConnection {

	private boolean fatalError = false;
	private boolean cancelledByUser = false;
	private boolean established = false;
	private boolean sessionConnected = false;
	private boolean dirty = false;
	private boolean closing = false;
	private BitmapDrawable frameDrawable;
	private long instanceId;
	private LibWelneNia.EventListener listener;

	/**
	 * Static, so one value covers all connections in the process and outlives any single
	 * RdpConnection.
	 */
	private static boolean wasLoggedIn;

	/**
	 * Defaults to 0 and changes only through setAutoReconnectAttempts and
	 * incrementAutoReconnectAttempts.
	 */
	private static int autoReconnectAttempts;

	/**
	 * Starts at 1; callers read it and then call incrementFailoverAttempts, so two threads doing that at
	 * once can get the same value.
	 */
	private static int failoverAttempts = 1;

	/**
	 * The listener stays null until setListener is called, so callers of getListener must allow
	 * for null.
	 */
	public RdpConnection(long instanceId) {
		this.instanceId = instanceId;
		this.listener = null;
	}

	public static int getAutoReconnectAttempts() {
		return(autoReconnectAttempts);
	}

	public static int getFailoverAttempts() {
		return(failoverAttempts);
	}

	public static void incrementAutoReconnectAttempts() {
		autoReconnectAttempts++;
	}

	public static void incrementFailoverAttempts() {
		failoverAttempts++;
	}

	public static boolean wasLoggedIn() {
		return(wasLoggedIn);
	}

	public static void setAutoReconnectAttempts(int attempts) {
		autoReconnectAttempts = attempts;
	}

	public static void setFailoverAttempts(int attempts) {
		failoverAttempts = attempts;
	}

	public static void setWasLoggedIn(boolean loggedIn) {
		wasLoggedIn = loggedIn;
	}

	/**
	 * errorCode goes only to setConnectionInfo; if that returns false, the method returns false
	 * and no connect is attempted.
	 */
	public boolean connect(Context context, String errorCode) {
		if (!LibWelneNia.setConnectionInfo(context, instanceId, GlobalApp.getSessionManager(), errorCode)) {
			return(false);
		}
		else {
			// Returns the native connect result for this instance id.
			return(LibWelneNia.connect(instanceId));
		}
	}

	public long getInstanceId() {
		return(instanceId);
	}

	public BitmapDrawable getFrameDrawable() {
		return(frameDrawable);
	}

	public LibWelneNia.EventListener getListener() {
		return(listener);
	}

	public boolean isCancelledByUser() {
		return(cancelledByUser);
	}

	public boolean isEstablished() {
		return(established);
	}

	public boolean isSessionConnected() {
		return(sessionConnected);
	}

	public boolean isDirty() {
		return(dirty);
	}

	public boolean isClosing() {
		return(closing);
	}

	public boolean isFatalError() {
		return(fatalError);
	}

	public void setCancelledByUser(boolean cancelledByUser) {
		this.cancelledByUser = cancelledByUser;
	}

	public void setEstablished(boolean established) {
		this.established = established;
	}

	public void setSessionConnected(boolean sessionConnected) {
		this.sessionConnected = sessionConnected;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setFrameDrawable(BitmapDrawable frameDrawable) {
		this.frameDrawable = frameDrawable;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public void setListener(LibWelneNia.EventListener listener) {
		this.listener = listener;
	}

	public void setFatalError(boolean fatalError) {
		this.fatalError = fatalError;
	}
}
