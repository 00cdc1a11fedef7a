/*
 * Shows contacts with at least one phone number, sorted by name and optionally narrowed by a
 * substring search, and reports a tapped contact to the hosting activity through
 * OnContactsInteractionListener. Every load runs a fresh provider query and swaps the adapter's
 * cursor; the last cursor is released in onDestroy.
 */
package com.dravilix.call.blocker.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The phone's contacts that have a number, by name, filtered by the search query when one is set.
 * A tap hands the contact to the activity.
 */
public class ContactsListFragment extends ListFragment {

	/**
	 * onListItemClick relies on this column order by index: 0 id, 1 lookup key, 2 name, 3
	 * thumbnail URI.
	 */
	private static final String[] PROJECTION = new String[] {
		Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI };

	private OnContactsInteractionListener mOnContactSelectedListener;
	private SimpleCursorAdapter mAdapter;
	private String mSearchTerm;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement the listener, otherwise this cast throws
		// ClassCastException.
		mOnContactSelectedListener = (OnContactsInteractionListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
		loadContacts();
	}

	/** Shows only the contacts whose name contains the query. */
	public void setSearchQuery(String query) {
		mSearchTerm = query;
		// Before onActivityCreated there is no adapter yet; the term is kept and the first load
		// applies it.
		if (mAdapter != null) {
			loadContacts();
		}
	}

	private void loadContacts() {
		String selection = Contacts.HAS_PHONE_NUMBER + "=1";
		String[] selectionArgs = null;
		if (mSearchTerm != null) {
			selection += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
			// The term is wrapped in % on both sides, so "nn" matches "Ann"; a % or _ typed by the
			// user also acts as a LIKE wildcard.
			selectionArgs = new String[] { "%" + mSearchTerm + "%" };
		}
		mAdapter.changeCursor(getActivity().getContentResolver().query(Contacts.CONTENT_URI, PROJECTION,
				selection, selectionArgs, Contacts.DISPLAY_NAME));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		// The lookup URI pairs the row's id with its lookup key.
		Uri uri = Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
		mOnContactSelectedListener.onContactSelected(uri, cursor.getString(0), cursor.getString(1),
				cursor.getString(2), cursor.getString(3));
	}

	@Override
	public void onDestroy() {
		// Null when the fragment is destroyed before onActivityCreated ran.
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/** Implemented by the activity that holds this list. */
	public interface OnContactsInteractionListener {
		void onContactSelected(Uri contactUri, String contactId, String lookupKey, String ContactName, String PhotoUri);

		void onSelectionCleared();
	}
}
