/*
 * Runs a background loop that every 100 ms asks the activity to redraw the whole window, sized
 * from the current group's width and height, while any session exists. The static ready flag gates
 * each redraw: a pass that finds it unset only sets it, so setReady(false) skips one refresh.
 * elapsedMs counts the completed sleeps since the loop began. stop() sets the flag and interrupts
 * the thread.
 */
package app.threads;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.symbol.remotedesktop.GlobalApp;

public class ScreenRefreshTask implements Runnable {

	// ----------------------------------------------------------------------------------
	// static and private class data

	private static Thread worker;
	private final SessionActivity activity;
	private static ScreenRefreshTask instance = null;
	private boolean stopped = false;
	private static boolean ready = false;
	/**
	 * Reset to 0 when run starts and raised by 100 after each sleep that completes; an interrupted
	 * sleep adds nothing.
	 */
	private static int elapsedMs = 0;

	// ----------------------------------------------------------------------------------

	ScreenRefreshTask(SessionActivity activity){
		this.activity = activity;
	}

	public static int getElapsedMs() {
		return(elapsedMs);
	}

	public static void setReady(boolean r) {
		 ready = r;
	}

	/**
	 * Creates a worker only when none is registered; a call while one runs does nothing.
	 */
	public static void start(SessionActivity activity) {

		if (instance == null) {
			instance = new ScreenRefreshTask(activity);
			worker = new Thread(instance);
			worker.start();
		}

	}

    /**
     * The interrupt cuts the current sleep short, and the loop exits when it next checks stopped.
     */
    public static void stop() {
    	if (instance != null) {
    		instance.stopped = true;
    		if (worker != null) {
    			worker.interrupt();
    		}
    	}

    	worker = null;
    	instance = null;
    }

    @Override
    public void run() {

			GlobalApp.getLogger().log("SessionActivity","Refresh Task Starting");

    		// indefinite loop until stopped
    		elapsedMs = 0;
			while (true) {

				if (stopped)
					break;

				// With no sessions the loop only logs, then keeps sleeping and checking.
				if (!GlobalApp.getSessions().isEmpty())  {

					// refresh only once ready is set; a pass with ready unset just sets it
					if (ready)
						activity.onGraphicsUpdate(0, 0, GlobalApp.getSessionManager().getCurrentGroup().getWindowWidth(), GlobalApp.getSessionManager().getCurrentGroup().getWindowHeight());
					ready = true;
				}
				else {
					GlobalApp.getLogger().log("SessionActivity","RefreshScreenThread - no session available");
				}

				try {
					Thread.sleep(100);
					elapsedMs += 100;
				} catch(Exception exception) {
					exception.printStackTrace();
					// With the flag restored, later sleeps throw at once, so the loop relies on
					// stopped to exit.
					Thread.currentThread().interrupt();
				}
			}

		GlobalApp.getLogger().log("SessionActivity","Refresh Task Exiting");
    }
}
