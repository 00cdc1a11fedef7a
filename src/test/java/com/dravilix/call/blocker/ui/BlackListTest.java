/*
 * Drives BlackListActivity with its real pickers. Entries come from the contact picker, the
 * call-log picker and the typed-number field, and are checked both in the list and through
 * DBAdapter. FakeDevice provides Ann and Bob as contacts and two calls: Ann's at date 2000 and an
 * unnamed missed call from 4440000 at date 1000.
 */
package com.dravilix.call.blocker.ui;

import static com.dravilix.call.blocker.ui.PickersTest.contactList;
import static com.dravilix.call.blocker.ui.PickersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravilix.call.blocker.FakeDevice;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

	private BlackListActivity blacklist;
	private ListView entries;
	private DBAdapter db;

	@Before
	public void setUp() {
		FakeDevice.install();
		FakeDevice.contact(7, "Ann", "5550001", null);
		FakeDevice.contact(8, "Bob", "5550002", null);
		FakeDevice.call("5550001", "Ann", 2000, CallLog.Calls.INCOMING_TYPE);
		FakeDevice.call("4440000", null, 1000, CallLog.Calls.MISSED_TYPE);
		blacklist = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		entries = (ListView) blacklist.findViewById(R.id.blacklist);
		db = new DBAdapter(blacklist);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Taps the button, lets the picker started for a result choose a row, and hands its result back. */
	private void pick(int button, int row) throws Exception {
		blacklist.findViewById(button).performClick();
		// The activity started for a result is taken from the shadow and built with that same
		// intent; after it chooses, its result code and intent are delivered to onActivityResult.
		ShadowActivity.IntentForResult started = shadowOf(blacklist).getNextStartedActivityForResult();
		Activity picker;
		if (button == R.id.button_add_contact) {
			picker = Robolectric.buildActivity(ListContactActivity.class, started.intent).setup().get();
			// Contacts come sorted by name, so row 1 is Bob.
			tap(contactList((ListContactActivity) picker), row);
		} else {
			picker = Robolectric.buildActivity(PickCallActivity.class, started.intent).setup().get();
			final ListView calls = ((PickCallActivity) picker).contactList;
			// PickCallActivity fills its list off the main thread, so the tap waits until both
			// calls appear.
			FakeDevice.waitFor(() -> calls.getAdapter().getCount() == 2);
			tap(calls, row);
		}
		shadowOf(blacklist).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private String entry(int position) {
		return ((TextView) entries.getAdapter().getView(position, null, entries).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void addsFromContactsAndCallLogThenRemoves() throws Exception {
		// Adds Bob from contacts, then call row 0, Ann's newer call, stored as contact 7, then row
		// 1, the unnamed call, stored as the pattern 4440000.
		pick(R.id.button_add_contact, 1);
		pick(R.id.button_add_call, 0);
		pick(R.id.button_add_call, 1);
		// Entries appear in the order they were added.
		assertEquals(3, entries.getAdapter().getCount());
		assertEquals("Bob", entry(0));
		assertEquals("Ann", entry(1));
		assertEquals("4440000", entry(2));
		assertTrue(db.isTarget("Bob"));
		assertTrue(db.isTarget("Ann"));
		assertTrue(db.isTargetNumber("4440000"));

		// Removing position 2 before position 1 keeps Ann at position 1 for the second tap.
		tap(entries, 2);
		tap(entries, 1);
		assertEquals(1, entries.getAdapter().getCount());
		assertFalse(db.isTargetNumber("4440000"));
		assertFalse(db.isTarget("Ann"));
	}

	@Test
	public void typedNumberIsStoredWithItsCriterionAndAnEmptyOneRefused() {
		blacklist.findViewById(R.id.button_add_number).performClick();
		// An empty field adds nothing and shows the enter_number toast.
		assertEquals("Enter a number", ShadowToast.getTextOfLatestToast());
		assertEquals(0, entries.getAdapter().getCount());

		((EditText) blacklist.findViewById(R.id.edit_number)).setText("0900");
		((Spinner) blacklist.findViewById(R.id.spinner_match)).setSelection(1);
		blacklist.findViewById(R.id.button_add_number).performClick();
		assertEquals(1, entries.getAdapter().getCount());
		// Spinner position 1 acts as a prefix match: "09001234" matches "0900", but "1230900" does
		// not.
		assertTrue(db.isTargetNumber("09001234"));
		assertFalse(db.isTargetNumber("1230900"));
	}
}
