/*
 * Builds the rows of a call list. setCursor turns call-log rows into one CallLogEntry per caller.
 * getView inflates a row or reuses one whose ViewCache tag holds its child views, then bindView
 * fills it with the name, relative date, number, a call count colored by call type, and the photo
 * from the AsyncContactImageLoader. The image view's tag lets bindView drop photos meant for a row
 * that has since been reused. When the adapter is built with isLog true, each row's block button
 * opens BlockCallDialogFragment, which saves the caller through DBAdapter as a contact or as a
 * bare number.
 */
package com.dravilix.call.blocker.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.call.blocker.AsyncContactImageLoader;
import com.dravilix.call.blocker.CallLogEntry;
import com.dravilix.call.blocker.ContactsManager;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

import java.util.HashMap;

public class CallLogAdapter extends ArrayAdapter<CallLogEntry> {

    /**
     * Used to inflate rows and, in showBlockDialog, cast to FragmentActivity, so it must be one
     * whenever isLog is true.
     */
    private Context mContext;
    private Resources mResources;
    private AsyncContactImageLoader mAsyncContactImageLoader;
    /**
     * Fixed at construction; when false every row hides its block button, so a recycled row never
     * needs the button shown again.
     */
    private boolean ISLOG = false;

    public CallLogAdapter(Context context, AsyncContactImageLoader asyncContactImageLoader, boolean isLog) {
        super(context, 0);
        mContext = context;
        mResources = mContext.getResources();
        mAsyncContactImageLoader = asyncContactImageLoader;
        ISLOG = isLog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Only a freshly inflated row gets a ViewCache; a recycled convertView already carries the
        // tag set here, which bindView reads back.
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.list_row_call_log, null);
            ViewCache viewCache = new ViewCache(rowView);
            rowView.setTag(viewCache);
        }
        bindView(position, rowView);
        return rowView;
    }

    /**
     * Replaces the items with one entry per caller. Rows with a non-empty cached name are grouped
     * by that name; other rows are grouped by number. A repeated key only increments the callCount
     * of the first entry seen for it, so date, type and number come from that first row. Example:
     * rows "Ann", unnamed 555, "Ann" give two items, and Ann's count is incremented once. Two
     * numbers saved under the same name merge into one item. An empty cursor leaves no items.
     */
    public void setCursor(Cursor cursor) {
        // Clearing first lets setCursor be called again with a new cursor without adding
        // duplicates to the old items.
        clear();
        if (cursor.moveToFirst()) {
            HashMap<String, CallLogEntry> lookupMap = new HashMap<String, CallLogEntry>();
            HashMap<String, CallLogEntry> lookupNumber = new HashMap<String, CallLogEntry>();
            do {
                CallLogEntry callLogEntry = CallLogEntry.fromCursor(cursor);
                if (callLogEntry.cachedName != null && !"".equals(callLogEntry.cachedName)) {
                    if (!lookupMap.containsKey(callLogEntry.cachedName)) {
                        add(callLogEntry);
                        lookupMap.put(callLogEntry.cachedName, callLogEntry);
                    } else {
                        CallLogEntry mapEntry = lookupMap.get(callLogEntry.cachedName);
                        mapEntry.callCount++;
                    }
                } else {
                    // HashMap accepts a null key, so unnamed rows whose number is null also fold
                    // into one item.
                    if (!lookupNumber.containsKey(callLogEntry.number)) {
                        add(callLogEntry);
                        lookupNumber.put(callLogEntry.number, callLogEntry);
                    } else {
                        callLogEntry = lookupNumber.get(callLogEntry.number);
                        callLogEntry.callCount++;
                    }

                }

            } while (cursor.moveToNext());

        }

    }


    private void bindView(int position, View rowView) {
        ViewCache viewCache = (ViewCache) rowView.getTag();
        // Declared final so the click listener below can capture the entry bound now.
        final CallLogEntry entry = getItem(position);
        if (!ISLOG) {
            viewCache.CallBlock.setVisibility(View.GONE);
        } else {
            viewCache.CallBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showBlockDialog(entry.contactId, entry.cachedName, entry.number);

                }
            });
        }

        // A null or empty cached name shows the unknown label; a date of 0 shows the not-contacted
        // label, otherwise DateUtils renders a span relative to now, such as "2 hours ago".
        String contactName = (entry.cachedName != null && !"".equals(entry.cachedName)) ? entry.cachedName : mResources.getString(R.string.unknown);
        String lastDialed = entry.date == 0 ? mResources.getString(R.string.not_contacted) : DateUtils.getRelativeTimeSpanString(entry.date).toString();
        viewCache.contactName.setText(contactName);
        viewCache.contactLastDialed.setText(lastDialed);
        viewCache.contactInformation.setText(entry.number);

        // A callCount of 3 displays as "(3)"; its text color is the only place the call type
        // appears in the row.
        viewCache.contactCallCount.setText("(" + entry.callCount + ")");
        int color = getColorForCallType(entry.type);
        viewCache.contactCallCount.setTextColor(color);

        // Tagging the image view with the number lets the callback check that the row still shows
        // this number; if the row was rebound to another caller, the tag differs and the image is
        // dropped.
        viewCache.contactImage.setTag(entry.number);
        Drawable cachedImage = mAsyncContactImageLoader.loadDrawableForNumber(entry.number, new AsyncContactImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String phoneNumber) {
                if (phoneNumber != null && phoneNumber.equals(viewCache.contactImage.getTag())) {
                    viewCache.contactImage.setImageDrawable(imageDrawable);
                }
            }
        });
        // The drawable returned directly is set right away, so a reused row does not keep the
        // previous caller's picture.
        viewCache.contactImage.setImageDrawable(cachedImage);

    }


    /**
     * Maps the three CallLog.Calls types to label colors; any other type returns 0, which as an
     * Android color int is fully transparent.
     */
    private int getColorForCallType(int type) {
        int color = 0;
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                color = mResources.getColor(R.color.label_incoming);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                color = mResources.getColor(R.color.label_outgoing);
                break;
            case CallLog.Calls.MISSED_TYPE:
                color = mResources.getColor(R.color.label_missed);
                break;
        }
        return color;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewCache {
        public final TextView contactName;
        public final TextView contactLastDialed;
        public final TextView contactInformation;
        public final TextView contactCallCount;
        public final ImageView contactImage;
        public final ImageButton CallBlock;

        public ViewCache(View baseView) {
            contactName = (TextView) baseView.findViewById(R.id.ContactName);
            contactLastDialed = (TextView) baseView.findViewById(R.id.ContactLastDialed);
            contactInformation = (TextView) baseView.findViewById(R.id.ContactInformation);
            contactCallCount = (TextView) baseView.findViewById(R.id.ContactCallCount);
            contactImage = (ImageView) baseView.findViewById(R.id.ContactImage);
            CallBlock = (ImageButton) baseView.findViewById(R.id.ButtonBlockContact);
        }
    }

    public interface SpeakListener {
        void onSpeakClick(int position, String phoneNumber);

    }

    /**
     * The string is the tag under which the dialog is added to the support fragment manager.
     */
    public void showBlockDialog(String contactId, String cachedName, String number) {

        BlockCallDialogFragment dialog = new BlockCallDialogFragment(contactId, cachedName, number);
        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "DialogFragment");
    }

    /**
     * A static fragment that the constructor hands its arguments as a Bundle, so the fragment
     * manager can recreate it through the empty constructor. The ValidFragment lint check would
     * otherwise report the constructor with arguments.
     */
    @SuppressLint("ValidFragment")
    public static class BlockCallDialogFragment extends DialogFragment {

        private String contactId;
        private String cachedName;
        private String number;

        public BlockCallDialogFragment() {
        }

        public BlockCallDialogFragment(String contactId, String cachedName, String number) {
            Bundle args = new Bundle();
            args.putString("contactId", contactId);
            args.putString("cachedName", cachedName);
            args.putString("number", number);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Values are read from the arguments bundle rather than from constructor fields, so
            // they are still there when the fragment is recreated through the empty constructor.
            contactId = getArguments().getString("contactId");
            cachedName = getArguments().getString("cachedName");
            number = getArguments().getString("number");


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The title prefers the name, then the number; with both empty the dialog has no
            // title.
            if (cachedName != null && !"".equals(cachedName))
                builder.setTitle("Block " + cachedName);
            else if (number != null && !"".equals(number))
                builder.setTitle("Block " + number);
            builder.setMessage(R.string.block_contact)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String PhotoUri = null;

                            DBAdapter mdb = new DBAdapter(getActivity());
                            // A caller with both a cached name and a contact id is saved as a
                            // contact, with the photo URI taken from the third element
                            // ContactsManager returns for the number, or an empty string when that
                            // element is empty.
                            if (cachedName != null && !"".equals(cachedName) && contactId != null && !"".equals(contactId)) {

                                String[] array = ContactsManager.getContactNameThumbId(getActivity(), number);
                                if (!TextUtils.isEmpty(array[2])) {
                                    PhotoUri = array[2];
                                }

                                mdb.addContact(contactId, cachedName, "", "", PhotoUri == null ? "" : PhotoUri, "0", null);
                                mdb.close();
                            } else {
                                // Without a name or contact id, the number goes in the argument
                                // where the contact branch puts the name, and the match criteria
                                // "Exactly Same" is passed instead of null.
                                String matchCriteria = "Exactly Same";
                                mdb.addContact("", number, "", "", "", "0", matchCriteria);
                                if (mdb != null)
                                    mdb.close();
                            }


                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();

        }
    }

}
