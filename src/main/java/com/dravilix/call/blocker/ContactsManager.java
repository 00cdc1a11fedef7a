/*
 * Turns a phone number into the matching contact's name, id and thumbnail URI through the contacts
 * provider's phone lookup, and gives callers a display name with a fallback string.
 */
package com.dravilix.call.blocker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Looks numbers up in the phone's contacts.
 */
public class ContactsManager {

	/**
	 * The name of the contact that has this number, or the chat_call_hidden string when no contact
	 * has it (a hidden number included).
	 */
	public static String getContactName(Context context, String number) {
		String name = getContactNameThumbId(context, number)[0];
		return name != null ? name : context.getString(R.string.chat_call_hidden);
	}

	/**
	 * {name, contact id, photo thumbnail URI} of the contact that has this number; each entry is
	 * null when unknown.
	 */
	public static String[] getContactNameThumbId(Context context, String number) {
		String[] result = new String[3];
		if (TextUtils.isEmpty(number)) {
			return result;
		}
		// Uri.encode keeps characters such as '+' or '#' inside one path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.PHOTO_THUMBNAIL_URI }, null, null, null);
		if (cursor != null) {
			// With several matching contacts only the first row is used; with none, all three
			// entries stay null.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < result.length; i++) {
					// The projection's order is the result's order, so column i fills slot i.
					result[i] = cursor.getString(i);
				}
			}
			cursor.close();
		}
		return result;
	}
}
