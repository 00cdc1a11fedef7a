/*
 * Fills the screen with the phone's call log, newest first by the provider's default sort order.
 * showCalls builds the list for this screen and for the blocked-call history alike.
 */
package com.dravilix.call.blocker.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.dravilix.call.blocker.AsyncContactImageLoader;
import com.dravilix.call.blocker.R;

/**
 * Post-call screen: the phone's call log, one row a caller, each with the block button. A
 * FragmentActivity, since the adapter's block dialog is a support DialogFragment.
 */
public class CLogActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCalls(this, getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER), true);
	}

	/** Shows the calls as the whole screen, one row a caller, with or without the block button. */
	static void showCalls(Activity activity, Cursor cursor, boolean isLog) {
		ListView list = new ListView(activity);
		activity.setContentView(list);
		// isLog decides whether rows show the block button.
		CallLogAdapter adapter = new CallLogAdapter(activity, new AsyncContactImageLoader(activity.getApplicationContext(),
				activity.getResources().getDrawable(R.drawable.ic_default_user)), isLog);
		// query may return null; the list is then shown with no rows.
		if (cursor != null) {
			adapter.setCursor(cursor);
			// The adapter has taken the rows in setCursor, so the cursor is closed here and no
			// cursor stays open with the screen.
			cursor.close();
		}
		list.setAdapter(adapter);
	}
}
