/*
 * Holds one contact's identifiers; toString prints name, newline, then contactID.
 */
package com.dravilix.call.blocker.db;

public class Contact {
	String contactID;
	String contactName;
	String lookupKey;
	String contactUri;
	int ID;

	public String toString() {
		return contactName + " \n" + contactID;

	}

}
