package com.symbol.remotedesktop.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import app.session.ConfigLoader;

import java.io.File;
import java.util.Objects;

public class SessionFragment extends Fragment {

	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private OnSessionFragmentListener listener;
	private SessionListAdapter adapter;
	private BroadcastReceiver configReceiver;

	/**
	 * Dismisses the dialog and terminates the current activity
	 */
	private void onErrorDismissed(DialogInterface dialog, int which) {
		// The listener is cleared in onDetach, so this needs the fragment to still be attached.
		dialog.dismiss();
		// Exits the session selection
		listener.onSessionClosed();
	}

	/**
	 * Dismisses the dialog
	 */
	private static void onDismissClicked(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Creates a new instance
	 *
	 * @return a SessionFragment
	 */
	public static SessionFragment newInstance() {
		return new SessionFragment();
	}

	/**
	 * Registers the 'config refreshed' broadcast receiver
	 * The contents of the receive intent:
	 * - result: 0 means success, something else is a problem
	 * - errmsg: if decoding failed, string identifying the cause.
	 */
	private void registerConfigReceiver() {
		if (configReceiver == null) {
			configReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A missing "result" extra counts as 0, that is success, and reloads the
					// config.
					int rc = intent.getIntExtra("result", 0);
					if (rc == 0) {
						reloadConfig();
					} else {
						String errmsg = "Config Receiver unable to Decode or Parse configuration.\r\n";
						// -44 is the decoding exception case, where the sender's errmsg extra is
						// appended. Any other non-zero code uses the message for that code
						// instead.
						if (rc == -44) {
							errmsg = "Exception while decoding configuration.\r\n";
							errmsg += intent.getStringExtra("errmsg");
						} else {
							errmsg += ConfigLoader.getErrorMessage(rc);
						}
						showErrorDialog(errmsg);
					}
				}
			};
			Context context = Objects.requireNonNull(getContext());
			// The receiver is registered in onResume but only unregistered in onDestroy; the null
			// check stops it from being registered twice on repeated resumes.
			LocalBroadcastManager.getInstance(context).registerReceiver(configReceiver, new IntentFilter("com.symbol.remotedesktop.REFRESH_CONFIG"));
		}
	}

	/**
	 * Reads the connection configuration and updates current sessions
	 */
	public void reloadConfig() {
		// Before onCreateView there is no list to fill; the fragment's onStart loads and fills it.
		if (recyclerView == null) return;
		try {
			GlobalApp.initialize();
			if (GlobalApp.getConfigStatus() == 0) {
				// The adapter is created lazily on the first successful load; recyclerView exists
				// because onCreateView has run.
				if (adapter == null) {
					adapter = new SessionListAdapter(listener);
					recyclerView.setAdapter(adapter);
				} else {
					adapter.refresh();
				}
			} else {
				String errmsg = "Unable to read or Parse config file.\r\n" + ConfigLoader.getErrorMessage(GlobalApp.getConfigStatus());
				showErrorDialog(errmsg);
			}
		} catch (Exception e) {
			showErrorDialog("Unable to read config file.");
		} finally {
			if (refreshLayout != null) refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Builds an alert dialog to display error message
	 *
	 * @param message - problem description
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
						.setMessage(message)
						.setNegativeButton(android.R.string.cancel,
										(d, w) -> {
											onErrorDismissed(d, w);
										});
		dialogBuilder.show();
	}

	/**
	 * Builds an alert dialog to display info message
	 *
	 * @param message - problem description
	 */
	private void showInfoDialog(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
						.setMessage(message)
						.setNegativeButton(android.R.string.cancel,
										(d, w) -> {
											onDismissClicked(d, w);
										});
		dialogBuilder.show();
	}

	/**
	 * Unregisters the config receiver.
	 */
	private void unregisterConfigReceiver() {
		if (configReceiver != null) {
			Context context = Objects.requireNonNull(getContext());
			LocalBroadcastManager.getInstance(context).unregisterReceiver(configReceiver);
			// Cleared so that a later registerConfigReceiver can register again.
			configReceiver = null;
		}
	}

	/**
	 * Keeps the host as listener; the host must implement OnSessionFragmentListener
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host activity must implement OnSessionFragmentListener; any other host fails fast
		// here instead of hitting a cast error later.
		if (!(activity instanceof OnSessionFragmentListener)) {
			throw new RuntimeException(activity.toString() + " must implement OnSessionFragmentListener");
		}
		listener = (OnSessionFragmentListener) activity;
	}

	/**
	 * Initializes recycler view and its refresh handler
	 *
	 * @param inflater           - LayoutInflater object used access the corresponding layout
	 * @param container          - container view (ViewGroup)
	 * @param savedInstanceState - saved bundle
	 * @return the inflated view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_session_list, container, false);

		Context context = view.getContext();
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshContainer);
		refreshLayout.setOnRefreshListener(
			() -> { GlobalApp.initialize(); populateSessions();
			});
		return view;
	}

	/**
	 * Unregisters the config receiver
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterConfigReceiver();
	}

	/**
	 * Removes the listener reference
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Displays the sessions of the current configuration.
	 * Used on start up and on user manual refresh
	 */
	public void populateSessions() {
		try {
			if (GlobalApp.getConfigStatus() == 0) {
				if (adapter == null) {
					adapter = new SessionListAdapter(listener);
					recyclerView.setAdapter(adapter);
				} else {
					adapter.refresh();
				}
			} else if (GlobalApp.getConfigStatus() == -3) {
				if (adapter == null) {
					adapter = new SessionListAdapter(listener);
					recyclerView.setAdapter(adapter);
				}
				String path = Objects.requireNonNull(getContext()).getExternalFilesDir("").getPath();
				File cfgfile = new File(path, "MotoRDP.xml");
				if( cfgfile.exists()) {
					String errmsg = "Unable to read config file.\r\n" + ConfigLoader.getErrorMessage(GlobalApp.getConfigStatus());
					showInfoDialog(errmsg);
				}
			} else {
				String errmsg = "Unable to read or Parse config file.\r\n" + ConfigLoader.getErrorMessage(GlobalApp.getConfigStatus());
				showErrorDialog(errmsg);
			}
		} catch (Exception e) {
			showErrorDialog("Unable to read config file.");
		} finally {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Handles permissions requests result received.
	 * Either populates list or displays permission error dialog
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Same request code 1 as the request in onStart; one denied permission stops the list from
		// being filled.
		if (requestCode == 1) {
			for (int i = 0; i < permissions.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					showErrorDialog("You must grant the required permissions to continue.");
					return;
				}
			}
		}
		GlobalApp.initialize();
		populateSessions();
	}

	/**
	 * Registers the config receiver
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerConfigReceiver();
	}

	/**
	 * Requests the required permissions if missing, otherwise displays the current sessions
	 */
	@Override
	public void onStart() {
		super.onStart();

		Context context = Objects.requireNonNull(getContext());
		boolean canRun = true;
		// ContextCompat is used here instead of the SDK check in EulaActivity. Any one missing
		// permission triggers a request for all three.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_DENIED ||
						ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_DENIED ||
						ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
										== PackageManager.PERMISSION_DENIED) {

			// Request all permissions upfront instead of one by one
			this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
			canRun = false;
		}

		// OK, do proceed
		if (canRun) {
			GlobalApp.initialize();
			// GlobalApp.initialize must run before populateSessions reads the config status.
			populateSessions();
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnSessionFragmentListener {
		void onSessionSelected(String selectedSession);

		void onSessionClosed();
	}

}
