/*
 * Checks that number patterns match incoming numbers by their stored criterion, with each
 * criterion's hits and misses.
 */
package com.dravilix.call.blocker.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	@Test
	public void numberPatternsMatchByTheirCriterion() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		// The asserts require that the dashes in "555-0001" do not stop a match with "5550001",
		// and that the "Ends With" pattern "99" does not match the shorter number "9".
		db.addContact("", "555-0001", "", "", "", "0", "Exactly Same");
		db.addContact("", "99", "", "", "", "0", "Ends With");
		db.addContact("", "123", "", "", "", "0", "Includes");
		assertTrue(db.isTargetNumber("5550001"));
		assertTrue(db.isTargetNumber("4440099"));
		assertFalse(db.isTargetNumber("9"));
		assertTrue(db.isTargetNumber("401230"));
		assertFalse(db.isTargetNumber("4440000"));
		// A hidden caller has no number: no match, and no failure.
		assertFalse(db.isTargetNumber(null));
		db.close();
	}
}
