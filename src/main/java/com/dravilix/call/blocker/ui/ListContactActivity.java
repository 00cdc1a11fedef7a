/*
 * Hosts ContactsListFragment as a contact picker. When the fragment reports a selection through
 * OnContactsInteractionListener, the activity returns the contact's id, name, lookup key, URI and
 * photo URI as result extras and finishes. A search intent passes its query to the fragment and
 * sets a results title, and isSearchResultView then refuses further searches from this instance.
 */
package com.dravilix.call.blocker.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.Utils;

@SuppressLint("NewApi")
/**
 * This activity displays a list of the contacts in the contacts content provider and returns
 * the selected contact to the caller
 *
 */
public class ListContactActivity extends FragmentActivity implements
ContactsListFragment.OnContactsInteractionListener {
private boolean isSearchResultView = false;
ContentResolver cr = null;
  
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cr = getContentResolver();
    // The action bar background is set only above Gingerbread, and a NoSuchMethodError from a
    // platform lacking these methods is caught and printed so the screen still loads.
    if (Utils.aboveGingerbread())
    {
    	try {
    	ActionBar mActionBar=getActionBar();
    	if(mActionBar!=null)
    	mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar));
    	 }
    	catch(java.lang.NoSuchMethodError e) {
    	 e.printStackTrace();
    	}
    	}
    	 setContentView(R.layout.activity_contact);
    	 final Intent intent = getIntent();
         if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         final String searchQuery = intent.getStringExtra(SearchManager.QUERY);

         // The fragment is looked up by id in the layout set just above, so setContentView must
         // run before this lookup.
         final ContactsListFragment mContactsListFragment = (ContactsListFragment)
         getSupportFragmentManager().findFragmentById(R.id.contact_list);

         isSearchResultView = true;
         mContactsListFragment.setSearchQuery(searchQuery);

         final String title = getString(R.string.contacts_list_search_results_title, searchQuery);
         setTitle(title);
         }
}

/**
* {@inheritDoc}
*/
@Override
public void onContactSelected(Uri contactUri, String contactId, String lookupKey,String ContactName,String PhotoUri) {

    Intent intent = new Intent();
    // Callers must read these exact keys, including "lokkupkey"; contactUri must be non-null
    // because toString is called on it.
    intent.putExtra("contactId",contactId);
    intent.putExtra("ContactName",ContactName);
    intent.putExtra("lokkupkey",lookupKey);
    intent.putExtra("contactUri",contactUri.toString());
    intent.putExtra("PhotoUri",PhotoUri);
    setResult(RESULT_OK, intent);
    finish();
}

/**
* {@inheritDoc}
*/
@Override
public void onSelectionCleared() {
}

/**
* {@inheritDoc}
*/
@Override
public boolean onSearchRequested() {
// Don't allow another search if this activity instance is already showing
// search results.
return !isSearchResultView && super.onSearchRequested();
}


}
