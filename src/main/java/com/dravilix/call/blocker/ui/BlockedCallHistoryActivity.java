package com.dravilix.call.blocker.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.call.blocker.AsyncContactImageLoader;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

/**
 * The calls that blocking recorded in the app's own call log, one row a caller.
 */
public class BlockedCallHistoryActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		CallLogAdapter adapter = new CallLogAdapter(this, new AsyncContactImageLoader(getApplicationContext(),
				getResources().getDrawable(R.drawable.ic_default_user)), false);
		DBAdapter mdbadapter = new DBAdapter(this);
		Cursor cursor = mdbadapter.getAllCallLogs();
		adapter.setCursor(cursor);
		cursor.close();
		mdbadapter.close();
		list.setAdapter(adapter);
	}
}
