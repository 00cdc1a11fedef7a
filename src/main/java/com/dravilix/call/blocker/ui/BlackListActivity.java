/*
 * Lists the app's block list from DBAdapter and edits it. Buttons start the contact or call-log
 * picker for a result, or store the typed number with the chosen match criterion, and
 * onActivityResult stores what a picker returns. After every change, refresh swaps in a fresh
 * cursor, because the adapter was built with flags 0 and does not requery by itself. The DBAdapter
 * lives from onCreate to onDestroy.
 */
package com.dravilix.call.blocker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.call.blocker.ContactsManager;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

/**
 * The blocked entries: added from contacts, from the call log or as a number pattern, and removed
 * by a tap.
 */
public class BlackListActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	private static final int PICK_CONTACT = 1;
	private static final int PICK_CALL = 2;
	private DBAdapter mdbadapter;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list);
		mdbadapter = new DBAdapter(this);
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mdbadapter.getAll(),
				new String[] { "displayname", "matchcriteria" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		ListView list = (ListView) findViewById(R.id.blacklist);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Not an OnClickListener override: it is public with one View parameter, as a layout's
	 * android:onClick handler needs, and it tells the three add buttons apart by id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add_contact:
			startActivityForResult(new Intent(this, ListContactActivity.class), PICK_CONTACT);
			break;
		case R.id.button_add_call:
			startActivityForResult(new Intent(this, PickCallActivity.class), PICK_CALL);
			break;
		case R.id.button_add_number:
			EditText edit = (EditText) findViewById(R.id.edit_number);
			String number = edit.getText().toString().trim();
			// An empty pattern would match every caller.
			if (number.length() == 0) {
				Toast.makeText(this, R.string.enter_number, Toast.LENGTH_SHORT).show();
				break;
			}
			// The spinner's item text itself becomes the stored match criterion, so the spinner's
			// entries must read exactly like the criteria the database understands, such as "Ends
			// With".
			String match = ((Spinner) findViewById(R.id.spinner_match)).getSelectedItem().toString();
			mdbadapter.addContact("", number, "", "", "", "0", match);
			edit.setText("");
			refresh();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that sets no data, leaves the list unchanged; the early
		// return also skips refresh.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_CONTACT) {
			mdbadapter.addContact(data.getStringExtra("contactId"), data.getStringExtra("ContactName"),
					data.getStringExtra("lokkupkey"), data.getStringExtra("contactUri"), data.getStringExtra("PhotoUri"), "0", null);
		} else if (requestCode == PICK_CALL) {
			// Stored as CallLogAdapter's block dialog stores a caller.
			String name = data.getStringExtra("name");
			String number = data.getStringExtra("number");
			String[] contact = ContactsManager.getContactNameThumbId(this, number);
			// A caller with a name that still resolves to a contact is stored by contact id, like
			// a picked contact; otherwise the number becomes an exact-match pattern, so an unnamed
			// call from 4440000 gives the pattern "4440000".
			if (!TextUtils.isEmpty(name) && contact[1] != null) {
				mdbadapter.addContact(contact[1], name, "", "", contact[2] == null ? "" : contact[2], "0", null);
			} else {
				mdbadapter.addContact("", number, "", "", "", "0", "Exactly Same");
			}
		}
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A pattern entry's stored contact id is the pattern itself.
		Cursor cursor = mAdapter.getCursor();
		// Positions map one to one onto cursor rows because the list has no header rows.
		cursor.moveToPosition(position);
		mdbadapter.deleteContact(cursor.getString(DBAdapter.INDEXCONTACT_ID));
		refresh();
	}

	private void refresh() {
		// changeCursor closes the cursor it replaces.
		mAdapter.changeCursor(mdbadapter.getAll());
	}

	@Override
	protected void onDestroy() {
		// The adapter's cursor is closed first, then the database it came from.
		mAdapter.changeCursor(null);
		mdbadapter.close();
		super.onDestroy();
	}
}
