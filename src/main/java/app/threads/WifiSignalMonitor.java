/*
 * Samples the Wi-Fi signal on a background thread every 250 ms and turns the RSSI into a level
 * from 0 to 99, kept as text in signalText. It then posts to the UI thread to show that level with
 * a percent sign in the session title bar's debug text view. start creates one monitor. stop sets
 * its flag so the loop ends at its next check and clears instance so a later start creates a new
 * one.
 */
package app.threads;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.symbol.remotedesktop.R;

public class WifiSignalMonitor implements Runnable {

	// ----------------------------------------------------------------------------------
	// static and private class data

	private boolean		stopped = false;
	private static WifiSignalMonitor	  instance = null;
	private WifiManager wifiManager;
	private SessionActivity activity;

	// ----------------------------------------------------------------------------------
	WifiSignalMonitor(SessionActivity activity)
	{
		Context context = activity.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.activity = activity;
	}

	/**
	 * Written by the worker thread and read by updateTitlebar on the UI thread.
	 */
	public String signalText;
	/**
	 * Changes views, so it is called only through runOnUiThread; if the debug text view is not
	 * found, nothing changes. If found, the debug layout is also made visible.
	 */
	private void updateTitlebar() {

		LinearLayout  left = (LinearLayout)  activity.findViewById(R.id.session_titlebar_layout_debug);
		TextView textLeft = (TextView) activity.findViewById(R.id.session_titlebar_debug);
		if (textLeft != null) {
			left.setVisibility(View.VISIBLE);
			textLeft.setText(signalText + "%");
		}
	}
	public static int start(SessionActivity activity) {
		if (instance == null) {
			instance = new WifiSignalMonitor(activity);
			new Thread(instance).start();
		}
		return 0;
	}

    /**
     * No interrupt is sent, so the worker can finish its current sleep and post one more update
     * before it sees stopped.
     */
    public static int stop() {
    	if (instance != null) {
    		instance.stopped = true;
    		instance = null;
    	}

    	return 0;
    }

	@Override
	public void run() {
		try {

			// indefinite loop until stopped

			while (true) {
				if (stopped)
					break;

				// 100 levels give values 0 to 99; a level of 73 is shown as "73%".
				int numberOfLevels=100;
				WifiInfo wifiInfo;

				wifiInfo = wifiManager.getConnectionInfo();
				int strength = wifiInfo.getRssi();
				int signalLevel = 0;
				signalLevel = WifiManager.calculateSignalLevel(strength, numberOfLevels);
				signalText = Integer.toString(signalLevel);

				// The update is posted after the sleep, so the shown value is about 250 ms old
				// when it appears.
				Thread.sleep(250);

				Activity tmpactivity = activity;
				if (tmpactivity != null) {
					tmpactivity.runOnUiThread(() -> updateTitlebar());
				}

			}
		}
		catch(Exception exception) {
			// An exception, including an interrupted sleep, ends the monitor loop.
			exception.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
}
