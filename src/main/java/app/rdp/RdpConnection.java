package app.rdp;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.welnenia.freerdpcore.services.LibWelneNia;
import com.symbol.remotedesktop.GlobalApp;

/**
 * One remote session keyed by a native instance id, plus the UI state flags the session screen
 * toggles; the static members are shared by every connection.
 */
public class RdpConnection {

	private boolean connected = false;
	private boolean paused = false;
	private boolean scaled = false;
	private boolean reconnecting = false;
	private boolean dirty = false;
	private boolean closing = false;
	private BitmapDrawable thumbnail;
	private long instanceId;
	private LibWelneNia.EventListener listener;

	private static boolean verbose;

	private static int eventCount;

	/**
	 * Starts at 1; callers read it and then call incrementNextId, so two threads doing that at
	 * once can get the same value.
	 */
	private static int nextId = 1;

	public RdpConnection(long instanceId) {
		this.instanceId = instanceId;
		this.listener = null;
	}

	public static int getEventCount() {
		return(eventCount);
	}

	public static int getNextId() {
		return(nextId);
	}

	public static void incrementEventCount() {
		eventCount++;
	}

	public static void incrementNextId() {
		nextId++;
	}

	public static boolean isVerbose() {
		return(verbose);
	}

	public static void setEventCount(int count) {
		eventCount = count;
	}

	public static void setNextId(int id) {
		nextId = id;
	}

	public static void setVerbose(boolean debug) {
		verbose = debug;
	}

	/**
	 * Loads the current global connection settings into the native instance first and only
	 * connects if that succeeds, so a false result can mean either step failed.
	 */
	public boolean connect(Context context, String errorCode) {
		if (!LibWelneNia.setConnectionInfo(context, instanceId, GlobalApp.getSessionManager(), errorCode)) {
			return(false);
		}
		else {
			return(LibWelneNia.connect(instanceId));
		}
	}

	public long getInstanceId() {
		return(instanceId);
	}

	public BitmapDrawable getThumbnail() {
		return(thumbnail);
	}

	public LibWelneNia.EventListener getListener() {
		return(listener);
	}

	public boolean isPaused() {
		return(paused);
	}

	public boolean isScaled() {
		return(scaled);
	}

	public boolean isReconnecting() {
		return(reconnecting);
	}

	public boolean isDirty() {
		return(dirty);
	}

	public boolean isClosing() {
		return(closing);
	}

	public boolean isConnected() {
		return(connected);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setScaled(boolean scaled) {
		this.scaled = scaled;
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setThumbnail(BitmapDrawable thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public void setListener(LibWelneNia.EventListener listener) {
		this.listener = listener;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
