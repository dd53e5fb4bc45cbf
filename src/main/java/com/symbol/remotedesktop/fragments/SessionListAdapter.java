package com.symbol.remotedesktop.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import app.session.ClientSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {

	private List<String> sessionNames;
	private final SessionFragment.OnSessionFragmentListener listener;

	/**
	 * Constructs this adapter
	 *
	 * @param listener - link to the fragment code to be notified on
	 */
	public SessionListAdapter(SessionFragment.OnSessionFragmentListener listener) {
		this.sessionNames = new ArrayList<>();
		// Names are loaded before listener is assigned; loadSessionNames does not use the
		// listener.
		loadSessionNames();
		this.listener = listener;
	}

	/**
	 * Extracts and sorts sessions friendly names from the GlobalApp configuration
	 */
	private void loadSessionNames() {
		// The list is cleared first, so a refresh with no config gives an empty list rather than
		// stale names.
		sessionNames.clear();

		if (GlobalApp.getSessionManager() != null) {
			Map<?, ClientSettings> sessionMap = GlobalApp.getSessionManager().getSessions();
			ClientSettings cs;
			Iterator<ClientSettings> sessions = sessionMap.values().iterator();
			while (sessions.hasNext()) {
				cs = sessions.next();
				// Only client names are kept, and onItemClicked passes that name on, so it acts as
				// the session identifier.
				sessionNames.add(cs.getClientName());
			}

			Collections.sort(sessionNames, (name1, name2) -> { return compareNames(name1, name2); });
		}
	}

	/**
	 * Comparator to sort names strings
	 *
	 * @param name1 - first name
	 * @param name2 - second name
	 * @return - <0 if name1 is less than name2, 0 if name1 and name2 are identical, >0 otherwise
	 */
	private static int compareNames(String name1, String name2) {
		// This is plain case-sensitive String order, so "Zeta" sorts before "alpha". A null client
		// name would throw here.
		return name1.compareTo(name2);
	}

	/**
	 * Handles click on session item.
	 * Sends the session name to the list fragment listener if any.
	 *
	 * @param holder - the clicked item ViewHolder
	 * @param view   - the clicked item View
	 */
	private void onItemClicked(SessionViewHolder holder, View view) {
		// The listener can be null if the fragment was detached when the adapter was built.
		if (null != listener) {
			listener.onSessionSelected(holder.sessionName);
		}
	}

	/******************************************************************************
	 **
	 ** SESSION LIST OPERATIONS
	 **
	 *******************************************************************************/

	/**
	 * Reloads the session names and redraws the list
	 */
	public void refresh() {
		loadSessionNames();
		// notifyDataSetChanged rebinds every row, because no change positions are tracked.
		notifyDataSetChanged();
	}

	/**
	 * Returns the number of displayed sessions
	 *
	 * @return the number of displayed sessions
	 */
	@Override
	public int getItemCount() {
		return sessionNames.size();
	}

	/**
	 * Called by RecyclerView to display the data at the specified position.
	 *
	 * @param holder   - ViewHolder which should be updated to represent the contents of the item at the given position
	 * @param position - the position of the item within the adapter's data set.
	 */
	@Override
	public void onBindViewHolder(SessionViewHolder holder, int position) {

		// The name is stored on the holder so that the click handler reports the row currently
		// bound, because recycled holders change rows.
		holder.sessionName = sessionNames.get(position);
		holder.nameView.setText(sessionNames.get(position));

		holder.itemRoot.setOnClickListener((view) -> onItemClicked(holder, view));
	}

	/**
	 * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
	 * This new ViewHolder should be constructed with a new View that can represent the items of the given type.
	 *
	 * @param parent   - the ViewGroup into which the new View will be added
	 * @param viewType - the view type of the new View.
	 * @return a new ViewHolder that holds a View of the given view type.
	 */
	@Override
	public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.fragment_session_item, parent, false);
		return new SessionViewHolder(view);
	}

	/******************************************************************************
	 **
	 ** CLASSES
	 **
	 *******************************************************************************/

	/**
	 * Describes an item view and metadata about its place within the RecyclerView
	 */
	public class SessionViewHolder extends RecyclerView.ViewHolder {
		public final View itemRoot;
		public final TextView nameView;
		public String sessionName;

		public SessionViewHolder(View view) {
			super(view);
			this.itemRoot = view;
			this.nameView = (TextView) view.findViewById(R.id.tvSessionName);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + nameView.getText() + "'";
		}
	}

}
