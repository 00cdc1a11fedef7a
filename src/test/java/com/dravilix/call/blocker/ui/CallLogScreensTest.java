/*
 * Covers the screens built on CLogActivity.showCalls: the post-call screen that opens after an
 * unblocked call ends, its block dialog, and the blocked-call history. Each test starts from
 * FakeDevice with Ann as contact 7.
 */
package com.dravilix.call.blocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.call.blocker.CallLogEntry;
import com.dravilix.call.blocker.FakeDevice;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DBAdapter db;

	@Before
	public void setUp() {
		FakeDevice.install();
		FakeDevice.contact(7, "Ann", "5550001", null);
		db = new DBAdapter(app);
	}

	/** A call from Ann rings and ends without being blocked. */
	private void callEnds() {
		FakeDevice.ring("5550001");
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Reporting idle twice checks that one ended call opens the post-call screen only once.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void postCallScreenOpensOnceAndItsButtonBlocksTheCaller() throws Exception {
		callEnds();
		// waitFor polls for the start, idling the main looper between tries.
		FakeDevice.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CLogActivity.class.getName(), started.getComponent().getClassName());
		// The pause gives a second start time to arrive before the check that there is none.
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedActivity());

		ActivityController<CLogActivity> screen = Robolectric.buildActivity(CLogActivity.class, started).setup();
		ListView list = FakeDevice.listOf(screen.get());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.ContactName)).getText().toString());
		// Tapping the row's block button opens the confirmation dialog.
		row.findViewById(R.id.ButtonBlockContact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen turns while the dialog is open.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog must still be there after recreation, and confirming it lists Ann.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db.isTarget("Ann"));

		FakeDevice.ring("5550001");
		// Ann's next call is blocked, giving one notification.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void postCallScreenStaysClosedWhenASiblingAppIsInstalled() throws Exception {
		PackageInfo sibling = new PackageInfo();
		sibling.packageName = "com.dravilix.calltalk";
		// With the package the test installs present, the post-call screen must not open after a
		// call.
		shadowOf(app.getPackageManager()).installPackage(sibling);
		callEnds();
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void historyShowsTheRecordedCallsOneRowACaller() {
		// Two calls from Ann, at 3000 and 2000, and one unnamed call from 4440000, all stored
		// under contact id "7".
		long[] dates = { 3000, 2000, 1000 };
		String[] names = { "Ann", "Ann", null };
		for (int i = 0; i < dates.length; i++) {
			CallLogEntry call = new CallLogEntry();
			call.contactId = "7";
			call.cachedName = names[i];
			call.number = names[i] == null ? "4440000" : "5550001";
			call.date = dates[i];
			call.type = CallLog.Calls.INCOMING_TYPE;
			db.addCallLogContact(call);
		}
		BlockedCallHistoryActivity history = Robolectric.buildActivity(BlockedCallHistoryActivity.class).setup().get();
		ListView list = FakeDevice.listOf(history);
		// Three records make two rows, so grouping does not go by contact id alone; Ann's row
		// comes first and counts 2.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.ContactName)).getText().toString());
		assertEquals("(2)", ((TextView) row.findViewById(R.id.ContactCallCount)).getText().toString());
		// History rows hide the block button, since showCalls gets isLog false.
		assertEquals(View.GONE, row.findViewById(R.id.ButtonBlockContact).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		// A row without a name shows the number in its information field.
		assertEquals("4440000", ((TextView) row.findViewById(R.id.ContactInformation)).getText().toString());
	}
}
