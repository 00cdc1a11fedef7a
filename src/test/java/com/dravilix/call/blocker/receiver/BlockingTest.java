/*
 * Drives the whole blocking path through FakeDevice: a caller is put on the block list, ring sends
 * the phone-state broadcast, and each test checks the app's recorded calls, notifications and
 * ringer. In every test, Ann (contact 7) and Bob (contact 8) are the phone's contacts.
 */
package com.dravilix.call.blocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dravilix.call.blocker.FakeDevice;
import com.dravilix.call.blocker.db.DBAdapter;
import com.dravilix.call.blocker.ui.PreferencesActivity;
import com.dravilix.call.blocker.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DBAdapter db;

	@Before
	public void setUp() {
		FakeDevice.install();
		FakeDevice.contact(7, "Ann", "5550001", null);
		FakeDevice.contact(8, "Bob", "5550002", null);
		db = new DBAdapter(app);
	}

	/**
	 * Counts the blocked calls copied into the app's own call log.
	 */
	private int recordedCalls() {
		Cursor cursor = db.getAllCallLogs();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size();
	}

	@Test
	public void blacklistedContactIsBlockedRecordedAndNotified() {
		// Ann is listed by contact id "7", not by number.
		db.addContact("7", "Ann", "", "", "", "0", null);
		AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		FakeDevice.ring("5550001");
		// The ringer must be back in the mode it had before the call.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		Cursor cursor = db.getAllCallLogs();
		assertTrue(cursor.moveToFirst());
		assertEquals("5550001", cursor.getString(DBAdapter.INDEX_NUMBER));
		cursor.close();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// The notification's tap target must be WelcomeActivity.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void unknownCallerMatchingAPatternIsBlockedOthersRing() {
		db.addContact("", "0900", "", "", "", "0", "Starts With");
		// "09001234" starts with "0900" and is recorded; "01234567" and Bob's number do not match,
		// so the count stays 1 with a single notification.
		FakeDevice.ring("09001234");
		assertEquals(1, recordedCalls());
		FakeDevice.ring("01234567");
		FakeDevice.ring("5550002");
		assertEquals(1, recordedCalls());
		assertEquals(1, notifications());
	}

	@Test
	public void unknownBlockingBlocksAnyCallerNotInContacts() {
		// Unknown-caller blocking is on and notifications are off; commit writes synchronously, so
		// both values are stored before the first ring.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_unknown_block", true)
				.putBoolean("enable_notification", false).commit();
		// Bob is a contact, so only the unlisted 4440000 is blocked.
		FakeDevice.ring("5550002");
		assertEquals(0, recordedCalls());
		FakeDevice.ring("4440000");
		assertEquals(1, recordedCalls());
		assertEquals(0, notifications());
	}

	@Test
	public void aHiddenCallAfterAnEndedCallIsNotTakenForThatCaller() {
		FakeDevice.ring("5550001");
		// Ann's call ends unblocked; only then is she listed, and a call with an empty number
		// rings.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		db.addContact("7", "Ann", "", "", "", "0", null);
		FakeDevice.ring("");
		// Nothing is recorded, so the empty number was not taken as Ann's.
		assertEquals(0, recordedCalls());
		assertEquals(0, notifications());
	}

	@Test
	public void preferencesScreenTurnsBlockingOff() {
		db.addContact("7", "Ann", "", "", "", "0", null);
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		String[] keys = { "enable", "enable_notification", "enable_unknown_block" };
		// The defaults are blocking on, notifications on and unknown blocking off.
		boolean[] defaults = { true, true, false };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(defaults[i], ((CheckBoxPreference) preferences.findPreference(keys[i])).isChecked());
		}
		ListView list = preferences.getListView();
		// Row 0 is the first preference, the "enable" checkbox; clicking it turns blocking off, so
		// Ann's call goes through.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		FakeDevice.ring("5550001");
		assertEquals(0, recordedCalls());
		assertEquals(0, notifications());
	}
}
