/*
 * Carries one call's fields copied out of a cursor row, so the call can be kept after its cursor
 * is closed.
 */
package com.dravilix.call.blocker;

import android.database.Cursor;
import android.provider.CallLog;

/**
 * One call, read from the phone's call log or from the app's own calllog table.
 */
public class CallLogEntry {
	public String contactId;
	public String number;
	public String cachedName;
	public long date;
	public long duration;
	public int type;
	/** Calls collapsed into this entry; CallLogAdapter increments it. */
	public int callCount = 1;

	/**
	 * Reads the cursor's current row by column name. The app's table has contactid and cachedname;
	 * the phone's call log has no contact id, so its row id stands in for it, and its cached name
	 * is the name column.
	 */
	public static CallLogEntry fromCursor(Cursor cursor) {
		CallLogEntry entry = new CallLogEntry();
		// getColumnIndex returns -1 for a missing column, and that is what selects the fallback; a
		// phone call-log cursor has no contactid column, so the row's _ID column is read instead.
		int contactId = cursor.getColumnIndex("contactid");
		entry.contactId = cursor.getString(contactId >= 0 ? contactId : cursor.getColumnIndex(CallLog.Calls._ID));
		int cachedName = cursor.getColumnIndex("cachedname");
		entry.cachedName = cursor.getString(cachedName >= 0 ? cachedName : cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		// Number, date, duration and type have no fallback, so both sources must carry these
		// columns under the CallLog names.
		entry.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		entry.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		entry.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
		entry.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
		return entry;
	}
}
