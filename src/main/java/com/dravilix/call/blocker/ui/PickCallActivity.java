/*
 * Shows the device call log as a pick list and returns the tapped caller's name and number to the
 * starting activity as extras. onCreate builds a CallLogAdapter with isLog false, so no block
 * buttons appear, and QueryHandler loads the call log on a worker thread. The query's completion
 * hands the cursor to setCursor, which folds it into one item per caller. runQuery, the
 * FilterQueryProvider method, builds a T9-style GLOB query over contacts from typed digits and
 * letters. The ad view is paused, resumed and destroyed along with the activity.
 */
package com.dravilix.call.blocker.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dravilix.call.blocker.AsyncContactImageLoader;
import com.dravilix.call.blocker.CallLogEntry;
import com.dravilix.call.blocker.R;

public class PickCallActivity extends SherlockActivity implements
	AdapterView.OnItemClickListener, FilterQueryProvider {    
    private CallLogAdapter mCallLogAdapter;
    public ListView contactList;
    private QueryHandler mQueryHandler;
    private Cursor mContactsCursor;
    private boolean mDialerEnabled;
    private boolean mT9MatchStartOfNamesOnly;
    private boolean mT9MatchPhoneNumbers;
    private boolean mT9OrderByTimesContacted;
    private boolean mFavoriteContactsFirst;
    AdView adView=null;
    private AsyncContactImageLoader mAsyncContactImageLoader;
    /**
     * Columns fetched by runQuery for both the contacts URI and the phone URI.
     */
    public static final String[] PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.CONTACT_STATUS,
        ContactsContract.Contacts.TIMES_CONTACTED,
        ContactsContract.Contacts.LAST_TIME_CONTACTED,
        ContactsContract.Contacts.STARRED,
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_pick_call);
        adView=(AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
         adView.loadAd(adRequest);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar));
        mQueryHandler = new QueryHandler(getContentResolver());
        contactList = (ListView) findViewById(R.id.ContactListView);
        mContactsCursor = null;
      
        mAsyncContactImageLoader = new AsyncContactImageLoader(getApplicationContext(),getResources().getDrawable(R.drawable.ic_default_user));
        // The application context is enough here because isLog false hides the block button, so
        // the FragmentActivity cast in showBlockDialog is never reached from this list.
        mCallLogAdapter = new CallLogAdapter(getApplicationContext(), mAsyncContactImageLoader, false);
        mDialerEnabled = true;
        
        mT9MatchStartOfNamesOnly = false;
        mT9OrderByTimesContacted = false;
        prepareListeners();
        contactList.setAdapter(mCallLogAdapter);
        // Started after the adapter is attached, because the completion callback fills that
        // adapter.
        mQueryHandler.getCallLog();
    }

    private void prepareListeners() {
        contactList.setOnItemClickListener(this);
        
    }
    private class QueryHandler extends AsyncQueryHandler {
		
		private static final int TOKEN_GET_CALL_LOG = 1;
		private static final int TOKEN_CALL_CONTACT = 2;
		private static final int TOKEN_SHOW_CONTACT_FOR_NUMBER = 3;
		private static final int TOKEN_SHOW_CONTACT_FOR_LOOKUP_KEY = 4;

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * Handle query completion
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			switch (token) {
			case TOKEN_GET_CALL_LOG:
				// Managing the cursor ties it to the activity lifecycle; setCursor reads it fully
				// into entries right away.
				startManagingCursor(c);
				mCallLogAdapter.setCursor(c);
				
				break;

			case TOKEN_CALL_CONTACT:
				// The first row's number is the fallback, and a row with IS_SUPER_PRIMARY 1
				// replaces it and ends the scan. Rows A(0), B(1) dial B; rows A(0), C(0) dial A.
				// An empty cursor dials nothing and leaves the activity open.
				if (c.moveToFirst()) {
					String numberToCall = c.getString(c
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					do {
						int isSuperPrimary = c.getInt(c
								.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY));
						if (isSuperPrimary == 1) {
							numberToCall = c.getString(c
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							break;
						}
					} while (c.moveToNext());

					c.close();
					Uri uri = Uri.parse("tel:" + Uri.encode(numberToCall));
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
					finish();
				}
				break;

			default:
				break;
			}
		}

		public void getCallLog() {
			// A null projection fetches all columns, and DEFAULT_SORT_ORDER puts the newest call
			// first, so setCursor's first entry per caller carries that caller's latest date and
			// type.
			startQuery(TOKEN_GET_CALL_LOG, null, CallLog.Calls.CONTENT_URI,
					null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		public void showContactForNumber(final String phoneNumber) {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			startQuery(TOKEN_SHOW_CONTACT_FOR_NUMBER, phoneNumber, uri,
					new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		}


	}

     @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CallLogEntry entry = mCallLogAdapter.getItem(position);
        // A null item returns RESULT_CANCELED; otherwise the "name" extra may be null or empty for
        // unnamed callers.
        if (entry != null) {
        	Intent intent = new Intent();
        	Bundle args=new Bundle();
        	args.putString("name",entry.cachedName);
        	args.putString("number",entry.number);
        	         intent.putExtras(args);
        	         setResult(RESULT_OK, intent);
        	         finish();
        } else {
        	setResult(RESULT_CANCELED);
	         finish();
        }
    }
     
    private void callNumberAndFinish(CharSequence number) {
        // A null or empty number shows a toast and keeps the activity open; any other number is
        // URI-encoded into a tel: URI for ACTION_CALL, which needs the call-phone permission.
        if (number == null || number.length() == 0) {
            Toast.makeText(this, R.string.contact_has_no_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = Uri.parse("tel:" + Uri.encode(number.toString()));
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // The previous filter cursor is released from lifecycle management before a new managed
        // query replaces it.
        stopManagingCursor(mContactsCursor);

        // With no constraint, every contact with a phone number is listed by display name, with
        // starred contacts first when mFavoriteContactsFirst is set.
        if (constraint == null || constraint.length() == 0) {
            mContactsCursor =
                    managedQuery(ContactsContract.Contacts.CONTENT_URI,
                            PROJECTION,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
                            null,
                            mFavoriteContactsFirst ? ContactsContract.Contacts.STARRED + " DESC, "
                                    + ContactsContract.Contacts.DISPLAY_NAME
                                    : ContactsContract.Contacts.DISPLAY_NAME);
            return mContactsCursor;
        }

        String[] t9Lookup = getResources().getStringArray(R.array.t9lookup);
        StringBuilder where = new StringBuilder();
        String constraintString = constraint.toString();
        int constraintLength = constraintString.length();

        for (int pos = 0; pos < constraintLength; pos++) {
            char c = constraintString.charAt(pos);
            // Each digit becomes the t9lookup entry at its index, '+' stays literal, and any other
            // character becomes a GLOB class of its two cases. For example "a" gives "[aA]", so
            // with start-of-name matching off the name argument is "*[aA]*".
            if (c >= '0' && c <= '9') {
                where.append(t9Lookup[c - '0']);
            } else if (c == '+') {
                where.append(c);
            } else {
                // Any other character is matched case-insensitively.
                where.append("[" + Character.toLowerCase(c) + Character.toUpperCase(c) + "]");
            }
        }

        // If we want to match phone numbers, query all phones and match either the
        // display name or the number. Otherwise query just the contacts table.
        Uri uri = mT9MatchPhoneNumbers ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                : ContactsContract.Contacts.CONTENT_URI;

        // Prefix for the name pattern: empty matches only at the start of the name.
        final String filterText = mT9MatchStartOfNamesOnly ? "" : "*";
        final String selection = mT9MatchPhoneNumbers
                ? "(" + ContactsContract.Contacts.DISPLAY_NAME + " GLOB ?)"
                        + " OR ("
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)"

                : "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1) AND "
                        + ContactsContract.Contacts.DISPLAY_NAME + " GLOB ?";

        // With phone matching on, the second argument matches numbers by prefix with LIKE, so
        // typing 55 gives "55%".
        final String[] selectionArgs = mT9MatchPhoneNumbers ? new String[] {
                filterText + where.toString() + "*",
                constraintString + "%"
        } : new String[] {
                filterText + where.toString() + "*"
        };

        // Sort keys are appended in priority order, each followed by a comma, and display name
        // always comes last; with both flags set the order is starred, times contacted, last time
        // contacted, then display name.
        StringBuilder orderByBuilder = new StringBuilder();
        if (mFavoriteContactsFirst) {
            orderByBuilder.append(ContactsContract.Contacts.STARRED);
            orderByBuilder.append(" DESC,");
        }
        if (mT9OrderByTimesContacted) {
            orderByBuilder.append(ContactsContract.Contacts.TIMES_CONTACTED);
            orderByBuilder.append(" DESC,");
            orderByBuilder.append(ContactsContract.Contacts.LAST_TIME_CONTACTED);
            orderByBuilder.append(" DESC, ");
        }
        orderByBuilder.append(ContactsContract.Contacts.DISPLAY_NAME);
        String orderBy = orderByBuilder.toString();

        mContactsCursor = managedQuery(uri, PROJECTION, selection, selectionArgs, orderBy);
        return mContactsCursor;
    }
    
    public void onPause() {
    	// The ad view is paused before the activity pauses and resumed after it resumes.
    	if(adView!=null)
    	adView.pause();
    	super.onPause();
    	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	if(adView!=null)
    	adView.resume();
    	}
    
    @Override
    public void onDestroy() {
       if(adView!=null)
    	adView.destroy();
       super.onDestroy();
    	}

}
