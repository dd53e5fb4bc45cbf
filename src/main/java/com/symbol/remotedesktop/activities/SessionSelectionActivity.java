package com.symbol.remotedesktop.activities;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;
import com.symbol.remotedesktop.fragments.SessionFragment;
import com.symbol.remotedesktop.utilities.GifImageView;

import image.gif.StreamSaver;

import java.io.File;
import java.io.InputStream;

import app.rdp.RdpConnection;

import app.profiles.DeviceInputManager;

public class SessionSelectionActivity extends AppCompatActivity
				implements SessionFragment.OnSessionFragmentListener {

	private static final String TAG = SessionSelectionActivity.class.getSimpleName();

	private boolean sessionStarting = false;
	private SessionFragment sessionFragment;
	private GifImageView bannerView = null;

	/**
	 * Temporarily disables the keyguard for the current activity window
	 */
	private void dismissKeyguard() {
		// Both the window flag and the KeyguardLock are used. The lock only affects the keyguard
		// while it is held by this process.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("keyguard");
		mKeyguardLock.disableKeyguard();
	}

	/**
	 * Starts EULA activity
	 */
	private void startEula(boolean alreadyAccepted) {
		Intent eulaIntent = new Intent(this, EulaActivity.class);
		eulaIntent.putExtra("already_accepted", alreadyAccepted);
		// Request code 1 is shared with the session activity; onActivityResult treats a return
		// from either one the same way.
		startActivityForResult(eulaIntent, 1);
	}

	/**
	 * Starts the session activity
	 *
	 * @param motoRef - connection identifier
	 */
	@SuppressLint("WrongConstant")
	private void startSession(String motoRef) {
		// The banner animation is stopped before leaving; updateBanner restarts it on the next
		// resume.
		if (bannerView != null) {
			bannerView.stop();
			bannerView = null;
		}

		// Guards against starting the session twice
		if (!sessionStarting) {

			// The session must be selected in the config before SessionActivity starts, so it
			// reads the right settings.
			GlobalApp.getSessionManager().selectEntry(motoRef, getApplicationContext(),
					0, 1);

			RdpConnection.setWasLoggedIn(false);

			Bundle bundle = new Bundle();
			Intent intent = new Intent(getBaseContext(), SessionActivity.class);
			bundle.putString("motoRef", motoRef);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			// Cleared in onActivityResult. Without this guard, onResume with autostart enabled
			// could start the session again while it is already starting.
			sessionStarting = true;
		}
	}

	/**
	 * Loads/updates banner
	 */
	private void updateBanner() {
		if (bannerView == null) {
			bannerView = (GifImageView) this.findViewById(R.id.gifBanner);
			if (bannerView != null) {
				InputStream gifStream = this.getResources().openRawResource(R.raw.remotedesktop);
				// The GIF is copied from raw resources to a file because GifImageView is given a
				// File and not a stream. The copy is rewritten on every updateBanner that finds
				// the view.
				File gifFile = StreamSaver.saveStream(gifStream, this.getFilesDir().getAbsolutePath() + "/banner.gif");
				bannerView.setFile(gifFile);
				bannerView.toggle();
			}
		}
	}

	/**
	 * Loads session list
	 */
	private void showSessionList() {
		// The tag check stops the fragment from being replaced again on every onStart.
		if (getSupportFragmentManager().findFragmentByTag("SessionFragment") == null) {
			// Replace fragment empty placeholder by SessionFragment
			getSupportFragmentManager().beginTransaction()
							.replace(R.id.flListContainer, sessionFragment, "SessionFragment")
							.commit();
		}
	}

	/**
	 * Refreshes the displayed list of sessions
	 */
	private void refreshSessions() {
		if (sessionFragment != null) {
			sessionFragment.reloadConfig();
		}
	}

	/**
	 * Starts the EULA activity unless it is disabled or has already been shown
	 *
	 * @return - true if an EULA has been started
	 */
	private boolean showEulaIfNeeded() {
		if (!GlobalApp.isEulaDisabled()) {
			SharedPreferences prefs = getSharedPreferences("zebra_erdp", MODE_PRIVATE);
			// The preference defaults to true, so a fresh install shows the EULA until
			// EulaActivity stores false.
			if (prefs.getBoolean("show_eula", true) == true) {
				startEula(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the orientation expected by the selected session
	 *
	 * @return the orientation expected by the selected session, -2 if there is no configuration
	 */
	public int getSessionOrientation() {
		// -2 is the sentinel for "no configuration"; callers leave the orientation unchanged when
		// they get it.
		return (GlobalApp.getSessionManager() != null? GlobalApp.getSessionManager().getOrientation(): -2);
	}


	/**
	 * Exit if session closed.
	 */
	@Override
	public void onSessionClosed() {
		finish();
	}

	/**
	 * Handles the return from session activity.
	 * Finishes if requested, otherwise restores the session orientation.
	 *
	 * @param requestCode - code that was passed to intent
	 * @param resultCode  - indicates session activity start status
	 * @param data        - result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// The flag is reset first, so a new start is possible even if this activity stays
			// open.
			sessionStarting = false; // whether success or not
			// With autostart on, returning from a session ends the app instead of showing the
			// list.
			if ((resultCode == RESULT_OK) || (GlobalApp.getSessionManager().isBypassSessionList())) {
				finish();
			}

			int sessionOrientation = getSessionOrientation();
			if (sessionOrientation != -2) {
				// The orientation is set only when it differs, which avoids an extra configuration
				// change.
				if (getRequestedOrientation() != sessionOrientation) {
					setRequestedOrientation(sessionOrientation);
				}
			}

			GlobalApp.getLogger().log(TAG, "onActivityResult, resultCode = " + resultCode);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GlobalApp.getLogger().log(TAG, "onConfigurationChanged: " + newConfig.keyboardHidden);
	}

	/**
	 * Called when the activity is created
	 * Sets GUI defaults
	 * Instantiates session fragment
	 * Sets screen orientation expected by the selected session
	 *
	 * @param savedInstanceState - Bundle object containing the activity's previous state, null if it doesn't exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_selection);

		// Remove the action bar shadow
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setElevation(0);
		}

		int sessionOrientation = getSessionOrientation();
		if (sessionOrientation != -2) {
			if (getRequestedOrientation() != sessionOrientation) {
				setRequestedOrientation(sessionOrientation);
			}
		}

		sessionFragment = SessionFragment.newInstance();

		updateBanner();
	}

	/**
	 * Called when the options menu is created
	 * Displays the menu and the associated application version
	 *
	 * @param menu - the menu to display
	 * @return true - indicates the menu will be shown
	 */
	@SuppressLint("StringFormatInvalid")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		String versionName = "";
		PackageInfo pi = null;
		try {
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GlobalApp.getLogger().log(TAG, "Package name, " + this.getPackageName() + " not found.");
		}

		getMenuInflater().inflate(R.menu.menu_session_selection, menu);
		String template = getString(R.string.action_version);
		// Index 2 assumes the version item is the third entry in menu_session_selection. The
		// version name stays empty if the package lookup fails.
		menu.getItem(2).setTitle(String.format(template, versionName));

		return true;
	}

	/**
	 * Handles menu items selection
	 * <p>
	 * REFRESH - relays refresh request to session fragment to read session list and display it
	 * EULA - displays the EULA
	 * VERSION - does nothing; for version display only
	 *
	 * @param item
	 * @return true for the handled items, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			refreshSessions();
			return true;
		} else if (id == R.id.action_eula) {
			startEula(true);
			return true;
		} else if (id == R.id.action_version) {
			return true;
		}

		return false;
	}

	/**
	 * Stops the banner and pauses the device input manager.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (bannerView != null) {
			bannerView.stop();
		}
		// Set to null even if the banner was not loaded, so that onResume looks up the view again.
		bannerView = null;

		DeviceInputManager.getInstance(this).pause();
	}

	/**
	 * Reloads the banner, gets the device input manager
	 * and starts the configured session automatically if requested
	 */
	@Override
	protected void onResume() {

		// The banner is loaded before super.onResume.
		updateBanner();
		super.onResume();

		// Only gets the instance, which onPause had paused.
		DeviceInputManager.getInstance(this);

		if (GlobalApp.getSessionManager() != null) {
			if (GlobalApp.getSessionManager().isBypassSessionList()) {
				try {
					// Any exception from an autostart is caught and printed, so the list screen
					// stays open.
					startSession(GlobalApp.getSessionManager().getDefaultSession());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Displays sessions or eula
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// If EULA is displayed, avoid further work
		if (showEulaIfNeeded()) {
			return;
		}

		this.dismissKeyguard();
		showSessionList();
	}

	/**
	 * Starts a session based on the selected session name.
	 *
	 * @param selectedSession - identifier of selected session to start
	 */
	@Override
	public void onSessionSelected(String selectedSession) {
		startSession(selectedSession);
	}

}
