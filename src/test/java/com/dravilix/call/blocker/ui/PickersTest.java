/*
 * Robolectric tests for the two pickers, the contact list and the call-log list, run against
 * contacts and calls placed on FakeDevice. setUp writes a small real PNG so Ann's photo URI
 * decodes, then adds three contacts, of whom only Ann and Bob have numbers. contactList and tap
 * reach a picker's ListView and click a row as a user would, and each test then reads the result
 * intent the picker set. Where the call list or a photo fills in later, FakeDevice.waitFor is used
 * before asserting.
 */
package com.dravilix.call.blocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.call.blocker.FakeDevice;
import com.dravilix.call.blocker.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/**
	 * Kept as a URI string so it can be compared directly with the PhotoUri extra of the result.
	 */
	private String annPhoto;

	@Before
	public void setUp() throws Exception {
		File photo = File.createTempFile("ann", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// A real 4x4 PNG is needed, not an empty file, so the call picker can decode it into the
		// BitmapDrawable checked later.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		annPhoto = Uri.fromFile(photo).toString();
		FakeDevice.install();
		FakeDevice.contact(7, "Ann", "5550001", annPhoto);
		FakeDevice.contact(8, "Bob", "5550002", null);
		// With no number, Cara is left out of both pickers, so they show 2 rows, not 3.
		FakeDevice.contact(9, "Cara", null, null);
	}

	static ListView contactList(ListContactActivity activity) {
		// The cast assumes the fragment under contact_list is a ListFragment; any other fragment
		// type makes it throw.
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contact_list)).getListView();
	}

	static void tap(ListView list, int position) {
		// The row view comes from the adapter and is passed with its position and item id,
		// matching what a real click hands the activity's listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void contactPickerListsContactsWithNumbersAndReturnsTheTappedOne() {
		ListContactActivity picker = Robolectric.buildActivity(ListContactActivity.class).setup().get();
		ListView list = contactList(picker);
		assertEquals(2, list.getAdapter().getCount());
		tap(list, 0);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("7", result.getStringExtra("contactId"));
		assertEquals("Ann", result.getStringExtra("ContactName"));
		// These extra keys must match the activity's spelling exactly, including lokkupkey.
		assertEquals("key7", result.getStringExtra("lokkupkey"));
		// The lookup URI joins the lookup key key7 and the contact id 7.
		assertEquals("content://com.android.contacts/contacts/lookup/key7/7", result.getStringExtra("contactUri"));
		assertEquals(annPhoto, result.getStringExtra("PhotoUri"));
	}

	@Test
	public void searchIntentReachesThePickerAndFiltersIt() {
		// setPackage limits resolution to this app, so the assert proves the manifest routes
		// ACTION_SEARCH to ListContactActivity.
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(ListContactActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(search, 0).activityInfo.name);
		ListContactActivity picker = Robolectric.buildActivity(ListContactActivity.class,
				search.putExtra(SearchManager.QUERY, "bo")).setup().get();
		ListView list = contactList(picker);
		// Of Ann and Bob, only Bob contains "bo", so one row remains.
		assertEquals(1, list.getAdapter().getCount());
		tap(list, 0);
		assertEquals("Bob", shadowOf(picker).getResultIntent().getStringExtra("ContactName"));
		assertEquals("Search results for bo", picker.getTitle().toString());
	}

	@Test
	public void callPickerShowsOneRowACallerAndReturnsTheTappedOne() throws Exception {
		// Times are relative to now. Ann's calls are 1 and 2 minutes old and the unknown number's
		// is 3 minutes old.
		long now = System.currentTimeMillis();
		FakeDevice.call("5550001", "Ann", now - 60000, CallLog.Calls.MISSED_TYPE);
		FakeDevice.call("5550001", "Ann", now - 120000, CallLog.Calls.INCOMING_TYPE);
		FakeDevice.call("4440000", null, now - 180000, CallLog.Calls.OUTGOING_TYPE);
		ActivityController<PickCallActivity> controller = Robolectric.buildActivity(PickCallActivity.class).setup();
		final ListView list = controller.get().contactList;
		// Three calls from two callers must collapse to two rows.
		FakeDevice.waitFor(() -> list.getAdapter().getCount() == 2);

		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.ContactName)).getText().toString());
		TextView count = (TextView) row.findViewById(R.id.ContactCallCount);
		// Ann has two calls, so the count reads (2). It takes the missed colour because her latest
		// call, at now - 60000, was missed.
		assertEquals("(2)", count.getText().toString());
		assertEquals(controller.get().getResources().getColor(R.color.label_missed), count.getCurrentTextColor());
		assertEquals(DateUtils.getRelativeTimeSpanString(now - 60000).toString(), ((TextView) row.findViewById(R.id.ContactLastDialed)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.ButtonBlockContact).getVisibility());
		final ImageView image = (ImageView) row.findViewById(R.id.ContactImage);
		// The photo arrives after the row is built, so the first drawable is not a bitmap and the
		// bitmap shows up later.
		assertFalse(image.getDrawable() instanceof BitmapDrawable);
		FakeDevice.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// A pause and resume before tapping checks that the list still answers clicks after the
		// activity comes back.
		controller.pause().resume();
		tap(list, 1);
		Intent result = shadowOf(controller.get()).getResultIntent();
		// Row 1 is the call with no name, so the name extra is null and only the number is
		// returned.
		assertEquals(null, result.getStringExtra("name"));
		assertEquals("4440000", result.getStringExtra("number"));
		controller.pause().stop().destroy();
	}

	@Test
	public void t9SearchMatchesLettersOfEachDigit() {
		PickCallActivity activity = Robolectric.buildActivity(PickCallActivity.class).setup().get();
		// An empty query matches every caller: Ann and Bob.
		Cursor all = activity.runQuery("");
		assertEquals(2, all.getCount());
		// On a phone keypad 2 holds ABC and 6 holds MNO, so A, n, n spell 266. Bob is 262 and does
		// not match, and 999 matches neither name.
		Cursor ann = activity.runQuery("266");
		assertTrue(ann.moveToFirst());
		assertEquals(1, ann.getCount());
		// Column 2 of the query's cursor holds the caller's name.
		assertEquals("Ann", ann.getString(2));
		assertEquals(0, activity.runQuery("999").getCount());
	}
}
