/*
 * Backs both system provider authorities with one in-memory SQLite database held in a static
 * field, so any provider instance Robolectric creates reads the same data. install must run first
 * in each test. contact and call seed rows, ring imitates an incoming call from end to end, and
 * listOf and waitFor help tests read screens and wait for background work. Table and column names
 * follow the platform's contract constants, so the app's queries run unchanged.
 */
package com.dravilix.call.blocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stands in for the phone: its contacts and call log, one SQLite table each, served under the
 * providers' authorities so that the app reads them as on a device.
 */
public class FakeDevice extends ContentProvider {

	private static SQLiteDatabase db;

	public static void install() {
		// A null path gives a fresh in-memory database, so each install starts empty.
		db = SQLiteDatabase.create(null);
		// One row per contact with a single number; the columns after has_phone_number are left
		// null by contact() but let projections naming them resolve.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, number TEXT,"
				+ " photo_thumb_uri TEXT, has_phone_number INTEGER, contact_status TEXT, times_contacted INTEGER,"
				+ " last_time_contacted INTEGER, starred INTEGER)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER)");
		Robolectric.setupContentProvider(FakeDevice.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(FakeDevice.class, ContactsContract.AUTHORITY);
	}

	public static void contact(long id, String name, String number, String photoUri) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		// The lookup key is derived from the id, so id 7 gives "key7".
		values.put("lookup", "key" + id);
		values.put("display_name", name);
		values.put("number", number);
		values.put("photo_thumb_uri", photoUri);
		// A contact without a number is flagged as having none, so a HAS_PHONE_NUMBER=1 filter
		// leaves it out.
		values.put("has_phone_number", number == null ? 0 : 1);
		db.insert("contacts", null, values);
	}

	public static void call(String number, String name, long date, int type) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("date", date);
		// Every seeded call lasts 30 seconds.
		values.put("duration", 30);
		values.put("type", type);
		db.insert("calls", null, values);
	}

	/**
	 * A call rings from this number: the call state moves to ringing, the call log records it
	 * under the contact's name as the phone does, and the phone-state broadcast is sent.
	 */
	public static void ring(String number) {
		Context context = RuntimeEnvironment.getApplication();
		// The receiver copies a blocked call in an AsyncTask: run it at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf((TelephonyManager) context.getSystemService(TelephonyManager.class))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// The name comes from the contact with exactly this number, or is null; the row is written
		// before the broadcast, so anything the broadcast starts can already read it.
		db.execSQL("INSERT INTO calls (number, name, date, duration, type)"
				+ " VALUES (?, (SELECT display_name FROM contacts WHERE number = ?), ?, 0, ?)",
				new Object[] { number, number, System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE });
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Runs the broadcast receiver, and anything it posts to the main looper, before ring
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list that a screen shows as its whole content. */
	public static ListView listOf(Activity activity) {
		// showCalls sets the ListView as the content view, which makes it child 0 of
		// android.R.id.content.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Runs the main looper until the condition holds, for work done off the main thread. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 25 ms, about five seconds, idling the main looper each round so
		// that results posted from background threads are delivered.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, since the last round's idle may have met the
		// condition.
		if (!condition.call()) {
			throw new AssertionError("condition not reached");
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The first path segment names the table: calls for the call log, contacts for contacts.
		String table = uri.getPathSegments().get(0);
		// A phone lookup becomes an exact match on the number column; getLastPathSegment returns
		// the number decoded, as it was before Uri.encode.
		if (table.equals("phone_lookup")) {
			table = "contacts";
			selection = "number = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are not supported, so any write through these authorities fails with an
		// exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
