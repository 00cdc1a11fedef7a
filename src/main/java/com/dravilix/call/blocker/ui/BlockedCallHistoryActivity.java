/*
 * Shows the blocked calls the app recorded, grouped per caller and without block buttons.
 * showCalls has read and closed the cursor before it returns, so the database is closed right
 * away.
 */
package com.dravilix.call.blocker.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.call.blocker.db.DBAdapter;

/**
 * The calls that blocking recorded in the app's own call log, one row a caller.
 */
public class BlockedCallHistoryActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBAdapter mdbadapter = new DBAdapter(this);
		CLogActivity.showCalls(this, mdbadapter.getAllCallLogs(), false);
		mdbadapter.close();
	}
}
