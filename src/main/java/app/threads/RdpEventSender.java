/*
 * Sends remote desktop input events (cursor, key, unicode key, clipboard, delayed cursor) through
 * a queue to one background worker that passes them to the native library in arrival order. Each
 * static send method starts the worker if none is running, then offers its event to the static
 * eventQueue, which the constructor points at the newest worker's own queue. Before each event is
 * sent on Wi-Fi with a nonzero timeout, the worker holds back while the signal level is at or
 * below the roaming threshold. It can show "Buffering" and ends itself if the session disconnects
 * during a long weak spell. stop() sets the flag and posts an exit event to wake a blocked take().
 */
package app.threads;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.welnenia.freerdpcore.services.LibWelneNia;
import com.symbol.remotedesktop.GlobalApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RdpEventSender implements Runnable {

	/**
	 * type picks the fields that are read: 1 and 5 use the cursor fields, 2 and 3 use keyCode and
	 * keyDown, 4 uses text, and 0 carries nothing and only wakes the worker.
	 */
	private static class Event {
		int type;
		long sessionHandle;
		int cursorX;
		int cursorY;
		int cursorFlags;
		int keyCode;
		boolean keyDown;
		String text;
	}

	// ----------------------------------------------------------------------------------
	// static and private class data

	private boolean stopped = false;
	/**
	 * Non-null while a worker counts as running; start and stop change it under the class lock,
	 * and the exiting worker clears it only if it still points at itself.
	 */
	private static RdpEventSender instance = null;
	private static BlockingQueue<Event> eventQueue = null;
	/**
	 * Only this worker's run() takes from it, so events in an older worker's queue never reach a
	 * newer worker.
	 */
	private final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();


	// ---------------------------------------------------------------------------------------------------------------------------------

	private WifiManager wifiManager;
	/**
	 * Level on a 0 to 99 scale from calculateSignalLevel with 100 levels, compared against the
	 * configured minimum.
	 */
	private int signalLevel;

	private SessionActivity activity;

	// ----------------------------------------------------------------------------------
	RdpEventSender(SessionActivity activity)
	{
		Context context = activity.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		this.activity = activity;

		// The sends fill the newest worker's queue; a worker still ending after stop() keeps its own.
		eventQueue = queue;

	}

	/**
	 * LinkedBlockingQueue is unbounded here, so offer puts the event in the queue.
	 */
	public static boolean sendClipboard(SessionActivity activity, long sessionHandle, String text) {
		Event event = new Event();
		event.type = 4;
		event.sessionHandle = sessionHandle;
		event.text = text;
		start(activity);
		return(eventQueue.offer(event));
	}

	public static boolean sendCursor(SessionActivity activity, long sessionHandle, int x, int y, int flags) {
		Event event = new Event();
		event.type = 1;
		event.sessionHandle = sessionHandle;
		event.cursorX = x;
		event.cursorY = y;
		event.cursorFlags = flags;
		start(activity);
		return(eventQueue.offer(event));
	}

	/**
	 * The worker sleeps 150 ms before it sends this cursor event.
	 */
	public static boolean sendDelayedCursor(SessionActivity activity, long sessionHandle, int x, int y, int flags) {

		Event event = new Event();
		event.type = 5;
		event.sessionHandle = sessionHandle;
		event.cursorX = x;
		event.cursorY = y;
		event.cursorFlags = flags;
		start(activity);
		return(eventQueue.offer(event));
	}

	/**
	 * After sending, the worker sleeps for the group key delay when it is nonzero, which paces
	 * keystrokes.
	 */
	public static boolean sendKeyEvent(SessionActivity activity, long sessionHandle, int keycode, boolean down) {

		Event event = new Event();
		event.type = 2;
		event.sessionHandle = sessionHandle;
		event.keyCode = keycode;
		event.keyDown = down;
		start(activity);
		return(eventQueue.offer(event));
	}

	public static boolean sendUnicodeKeyEvent(SessionActivity activity, long sessionHandle, int keycode, boolean down) {

		Event event = new Event();
		event.type = 3;
		event.sessionHandle = sessionHandle;
		event.keyCode = keycode;
		event.keyDown = down;
		start(activity);
		return(eventQueue.offer(event));
	}

	// ----------------------------------------------------------------------------------

	public static synchronized int start(SessionActivity activity) {
		if (instance == null) {
			instance = new RdpEventSender(activity);
			new Thread(instance).start();
		}
		return 0;
	}

    /**
     * eventQueue still points at this worker's queue, so postExit wakes the worker being stopped;
     * clearing instance makes the next send start a new worker.
     */
    public static synchronized int stop() {
    	if (instance != null) {
    		instance.stopped = true;
    		postExit();
    		instance = null;
    	}

    	return 0;
    }

    /**
     * With stopped set, the worker breaks out after take() returns this event; without stop(),
     * type 0 reaches the switch default and nothing happens.
     */
    public static boolean postExit() {
		Event event = new Event();
		event.type = 0;
		return(eventQueue.offer(event));
    }

	@Override
	public void run() {
		try {

			// These settings are read once when the worker starts, so later changes reach only a
			// worker started after them.
			int delay = GlobalApp.getSessionManager().getCurrentGroup().getKeyDelay();

			int outOfRangeDelay = GlobalApp.getSessionManager().getCurrentEntry().getRoaming().getTimeoutMs();
			int sigThreshhold = GlobalApp.getSessionManager().getCurrentEntry().getRoaming().getMinRssi();
			boolean showRoamingWarning = GlobalApp.getSessionManager().getCurrentEntry().getRoaming().isShowWarning();
			if (GlobalApp.getLogger() != null)
				GlobalApp.getLogger().log("SessionActivity","SendRDPEventThread - Out of Range Settings - sigThreshhold = " +
						sigThreshhold + " outOfRangeDelay = " + outOfRangeDelay + " showRoamingWarning = " + showRoamingWarning +
						" isWiFiMacAddress = " + !GlobalApp.isNonWifiMacAddress());

			// indefinite loop until stopped

			while (true) {

				// Blocks until an event arrives; stopped is checked right after, so a stopped
				// worker sends nothing more from its queue.
				Event event = queue.take();
				if (event == null || stopped) {
					break;
				}

				try {
					// user config of  outOfRangeDelay == 0 --> skip processing
					if (!GlobalApp.isNonWifiMacAddress() && (outOfRangeDelay > 0)) {

						signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100);

						// Each pass sleeps 100 ms while the level is at or below the threshold.
						// warningDelay starts at 0, so the first pass warns and later warnings
						// come every 50 passes (5 s). Example: outOfRangeDelay 3000 reaches the
						// out-of-range wait after 30 weak passes.
						for (int delayChecked = 0, warningDelay = 0; signalLevel <= sigThreshhold;) {

							// suspend sending data till we are back in coverage

							if (stopped)
								break;

							Thread.sleep(100);

							// send a message to user making them aware of a potential problem
							if (warningDelay <= 0) {
								if (GlobalApp.getLogger() != null)
									GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - Warning Low Coverage holding off sending data - RSSI = " + signalLevel + " Delay = " + delayChecked);
								
								if (showRoamingWarning) {
									// The toast is shown only while the session reports itself
									// connected.
									if (activity.getCurrentSession().isSessionConnected())
										activity.showToast("Buffering");
								}
								// warn again after 5 seconds
								warningDelay = 5000;
							}

							delayChecked += 100; // time spent waiting on a weak signal
							warningDelay -= 100; // count down to the next warning

							// still out of coverage after outOfRangeDelay?
							if ((signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100)) <= sigThreshhold
									&& delayChecked >= outOfRangeDelay) {
								if (GlobalApp.getLogger() != null)
									GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - AP Out of Range - RSSI = " + signalLevel + " Delay = " + delayChecked);

								if (showRoamingWarning) {
									if (activity.getCurrentSession().isSessionConnected())
										activity.showToast("Buffering");
								}

								// wait until the signal recovers or the session ends
								while (!stopped) {
									// Polls every 100 ms. The break returns to the for condition,
									// which now sees a level above the threshold, so the held
									// event is then sent.
									if ((signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100)) > sigThreshhold) {
										if (GlobalApp.getLogger() != null)
											GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - Signal Recovered while waiting for disconnect - RSSI = " + signalLevel);
										break;
									}
									// Once the session has dropped, the worker empties its queue
									// and unregisters itself only if it is still the current
									// instance, so the next send starts a fresh worker.
									if (!activity.getCurrentSession().isSessionConnected()) {
										if (GlobalApp.getLogger() != null)
											GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - Connection Terminated. Exiting Thread.");
										// stop this thread and drop the queued events
										queue.clear();
										stopped = true;
										synchronized (RdpEventSender.class) {
											if (instance == this)
												instance = null;
										}
										return;
									}
									Thread.sleep(100);
								}
							}
						}
					}

					// An event held back while stop() ran is dropped here instead of sent.
					if (!stopped) {

						switch (event.type) {
							case 1:
								LibWelneNia.sendCursorEvent(event.sessionHandle, event.cursorX, event.cursorY, event.cursorFlags);
								break;
							case 2:
								LibWelneNia.sendKeyEvent(event.sessionHandle, event.keyCode, event.keyDown);
								if (delay != 0)
									Thread.sleep(delay);
								break;
							case 3:
								LibWelneNia.sendUnicodeKeyEvent(event.sessionHandle, event.keyCode, event.keyDown);
								if (delay != 0)
									Thread.sleep(delay);
								break;
							case 4:
								LibWelneNia.sendClipboardData(event.sessionHandle, event.text);
								break;
							case 5:
								// delay before sending the cursor event
								try {
									Thread.sleep(150);
									LibWelneNia.sendCursorEvent(event.sessionHandle, event.cursorX, event.cursorY, event.cursorFlags);
								}
								catch(InterruptedException exception) {
									if (GlobalApp.getLogger() != null)
										GlobalApp.getLogger().log("SessionActivity", "SendRDPEventThread - Delayed Cursor Interrupted ");
									Thread.currentThread().interrupt();
								}
								break;
							default:
								break;
						}
					}
				}
				catch(Exception exception) {
					exception.printStackTrace();
					// Only an interrupt is passed on, ending the worker at its next take(); a failed
					// send loses just that event.
					if (exception instanceof InterruptedException)
						Thread.currentThread().interrupt();
				}
			}
		}
		catch(Exception exception) {
			// Any exception outside the per-event try, including an interrupted take(), ends the
			// worker here.
			exception.printStackTrace();
			Thread.currentThread().interrupt();
		}

		if (GlobalApp.getLogger() != null)
			GlobalApp.getLogger().log("SessionActivity","SendRDPEventThread - Exiting Thread.");

		// stop this thread and drop the queued events
		queue.clear();
		// The identity check keeps a replacement worker, started after stop(), registered.
		synchronized (RdpEventSender.class) {
			if (instance == this)
				instance = null;
		}
    }
}
