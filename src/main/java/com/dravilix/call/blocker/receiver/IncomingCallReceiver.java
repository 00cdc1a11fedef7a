/*
 * Blocks incoming calls chosen by the user's settings and saved rules, then keeps a copy of each
 * blocked call. On a ring the listener reads the enable preferences, resolves the caller's name
 * through ContactsManager and asks DBAdapter whether that name is a target; when the name equals
 * the hidden-call string it blocks outright if that preference is on, or else checks the number
 * rules. Blocking silences the ringer, ends the call through an interface reached by reflection,
 * restores the ringer, starts StoreCallLogs and may post a notification. After a call that was not
 * blocked, the idle state opens CLogActivity once.
 */
package com.dravilix.call.blocker.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.dravilix.call.blocker.CallLogEntry;
import com.dravilix.call.blocker.ContactsManager;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;
import com.dravilix.call.blocker.ui.CLogActivity;
import com.dravilix.call.blocker.ui.WelcomeActivity;

import java.lang.reflect.Method;

/**
 * Each broadcast with extras opens the database and attaches a fresh call-state listener, and that
 * listener does the blocking. A listener detaches itself once the phone is idle.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Filled by endCall from the reflected getITelephony result.
	 */
	private ITelephony telephonyService;
	/**
	 * Set from the incoming_number extra and replaced by each non-empty number the listener
	 * reports; StoreCallLogs reads it later.
	 */
	private String phonenumber;
	private DBAdapter madapter;
	private Context context;
	/**
	 * Static, so it is shared by all receivers: set when CLogActivity is launched and cleared on
	 * the next ring, which keeps one call from launching the screen twice.
	 */
	public static boolean launched=false;
	/**
	 * True from a ring until that call is blocked, so only calls that went through lead to
	 * launchActivity on idle.
	 */
	private boolean IsShowCallLog=false;
	/**
	 * Starts at 0, which is CALL_STATE_IDLE, so an idle report seen before any ring or off-hook
	 * does nothing.
	 */
	private int prev_state;
	/**
	 * The ringer mode found before a blocked call was silenced, put back afterwards.
	 */
	private int ringerMode;
	 /**
	  * Sent as the "action" extra when CLogActivity is started.
	  */
	 public static final String CALL_ACTION_INCOMING = "com.km.fullcallerutil.INCOMING";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Broadcasts without extras are ignored, so no database is opened and no listener
		// attached.
		if (bundle == null) {
			return;
		}

	    // Opened here so the listener can query the rules while the phone rings.
	    madapter = new DBAdapter(context);

		this.context = context;

		Log.i("IncomingCallReceiver", bundle.toString());
		String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		Log.i("IncomingCallReceiver", "State: " + state);
		
		phonenumber = bundle.getString("incoming_number");
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CustomPhoneStateListener customPhoneListener = new CustomPhoneStateListener();
		// The listener keeps running after onReceive returns, until it unregisters itself on idle.
		telephony.listen(customPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
	}

	
	/**
	 * Fixed id, so each blocked-call notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION = 123;

	// Show the notification when the call is blocked.
	private void showNotification() {
	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
		
		Boolean value = context.getResources().getBoolean(R.bool.default_notification);
		// Falls back to the default_notification resource when the user never set the preference.
		boolean showNotification  = sp.getBoolean(context.getString(R.string.enable_notification), value);				
		if(showNotification)
		{
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Same text for the ticker and the expanded notification
		CharSequence title = context.getString(R.string.notification_title);
		CharSequence text = context.getString(R.string.notification_text);
		int icon = R.drawable.ic_launcher;
		// Set the icon, scrolling text and timestamp
		long when = System.currentTimeMillis();
		// Tapping the notification opens WelcomeActivity, and FLAG_AUTO_CANCEL then removes it.
		Notification notification = new Notification(icon, text, when);
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,WelcomeActivity.class), 0);
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, title, text,contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Send the notification.
		mNM.notify(NOTIFICATION, notification);		}
	}
	
	public void launchActivity(){

		// proceed turns true only when the first package is missing, and goes back to false if the
		// second or third is found, so the activity opens only when none of the three is
		// installed.
		boolean proceed = false;
		try {
			 context.getPackageManager() .getPackageInfo("com.dravilix.fullcaller", 0);
		} catch ( PackageManager.NameNotFoundException e ) {
			proceed=true;
		}
		
		if (proceed)
		{			
			try {
				context.getPackageManager() .getPackageInfo("com.dravilix.calldetailscreen", 0);
				proceed= false;
			} catch ( PackageManager.NameNotFoundException e ) {}
		}
		
		if (proceed)
		{			
			try {
				context.getPackageManager() .getPackageInfo("com.dravilix.calltalk", 0);
				proceed= false;
			} catch ( PackageManager.NameNotFoundException e ) {}
		}
		
		if(proceed)
		{ 
		// The start sits in finally after a 100 ms sleep, so it still runs if the sleep is
		// interrupted.
		Thread delayTimer = new Thread() {
			public void run() {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
				Log.e("receiver","***********");
				Log.e("receiver","Launching activity");
				 // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
				 // non-activity context such as this receiver's.
				 context.startActivity(new Intent().setClass(context, CLogActivity.class)
		                    
						.putExtra("action", CALL_ACTION_INCOMING)
						 .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		                    .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
		                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		};
		delayTimer.start();}
	}

	/**
	 * Inner class, so it reads and writes the receiver's phonenumber, prev_state, IsShowCallLog
	 * and context fields.
	 */
	public class CustomPhoneStateListener extends PhoneStateListener {
		private static final String TAG = "CustomPhoneStateListener";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Empty numbers are skipped so a later report without a number keeps the one from the
			// ring.
			if (!TextUtils.isEmpty(incomingNumber)) {
				phonenumber = incomingNumber;
			}
			Log.e(TAG, "**onCallStateChanged ** " + incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
				// Only an idle that follows a ring or off-hook counts as a call ending, and
				// prev_state is updated only then.
				if (prev_state == TelephonyManager.CALL_STATE_OFFHOOK || prev_state == TelephonyManager.CALL_STATE_RINGING) {
					prev_state = state;
					Log.d(TAG, "Missed Call from:" + phonenumber);
					
					// Launches only if this call was not blocked and nothing was launched since
					// the last ring.
					if(!launched && IsShowCallLog)
					{ 
					launched=true;
					launchActivity();
					}
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(TAG, "CALL_STATE_OFFHOOK");
				prev_state = state;
				break;
	
			case TelephonyManager.CALL_STATE_RINGING:
				{
				// A new ring clears the launch guard and marks the call as one to show until a
				// rule blocks it.
				launched=false;
				Log.d(TAG, "CALL_STATE_RINGING");
				prev_state = state;
				IsShowCallLog = true;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);			
				Boolean enablevalue = context.getResources().getBoolean(R.bool.default_enable);
				// Each preference falls back to its resource default when the user never set it.
				boolean enabled  = sp.getBoolean(context.getString(R.string.enable), enablevalue);	
				Boolean value = context.getResources().getBoolean(R.bool.default_notification);
				boolean showNotification  = sp.getBoolean(context.getString(R.string.enable_notification), value);						
				if(enabled){
					String senderName =ContactsManager.getContactName(context, phonenumber);
					// The resolved name picks the branch: the hidden-call string leads to the
					// all-hidden setting and the number rules, any other name to the name rules.
					if(senderName.equalsIgnoreCase(context.getString(R.string.chat_call_hidden))){
						
						// Defaults to false, so every such call is blocked only after the user
						// turns this on.
						boolean hiddenenabled = sp.getBoolean(context.getString(R.string.enable_unknown_block), false);
						
						if(hiddenenabled){
							
									IsShowCallLog = false;
									// The ringer is silenced before hanging up and put back to the
									// mode it was in before.
									setMute(true);
									endCall();
									setMute(false);
									new StoreCallLogs().execute();
									if(showNotification)
									{
										showNotification();							
									}
						}
						else if(madapter.isTargetNumber(phonenumber))
						{
							IsShowCallLog = false;
							setMute(true);
							endCall();
							setMute(false);
							new StoreCallLogs().execute();
							if(showNotification)
							{
							showNotification();
							}
						}
						
					}else{
						// Blocks only when the resolved name equals a stored display name.
						if(madapter.isTarget(senderName)) {
							IsShowCallLog = false;
							setMute(true);
							endCall();
							setMute(false);
							// Saved in the background because getCallLog sleeps for several
							// seconds before reading.
							new StoreCallLogs().execute();
							if(showNotification)
							{
							showNotification();
							}
						}
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Sleeps 3.5 s before querying so the ended call has time to appear in the system call log,
	 * then copies the newest entry whose number string equals phoneNumber into the app database.
	 * Returns null when nothing matches or any step throws.
	 */
	private CallLogEntry getCallLog(String phoneNumber) {
		
		CallLogEntry logentry = null;
		try {
			Thread.sleep(3500);
			String[] selectionArgs = new String[] { phoneNumber };

			Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,"number = ? ", selectionArgs, 
					"date DESC LIMIT 1");
			if (cursor.moveToFirst()) {
						do {
							logentry = CallLogEntry.fromCursor(cursor);
							madapter.addCallLogContact(logentry);
						} while (cursor.moveToNext());
			

			}
			cursor.close();

		} catch (Exception ex) {
			// Any failure lands here and the method returns whatever logentry held, usually null.
			Log.v("deleteNumber","Exception, unable to remove # from call log: " + ex.toString());

		}
		return logentry;
		
	}

	
	
	/**
	 * Muting sets the silent ringer mode; unmuting restores the mode saved when muting.
	 */
	private void setMute(boolean mute) {
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if (mute) {
			// Saved before silencing; unmuting without a prior mute writes the field's initial 0,
			// which is RINGER_MODE_SILENT.
			ringerMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else
			audioManager.setRingerMode(ringerMode);
	
		
	}

	/**
	 * Calls the private getITelephony method of the TelephonyManager's runtime class by
	 * reflection, making it accessible first, and ends the call through the returned interface.
	 * Any Throwable is printed and swallowed, so when the call cannot be ended the caller still
	 * restores the ringer and saves the log.
	 */
	public void endCall() {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {

			Class c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(telephonyManager);
			telephonyService.endCall();

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	  /**
	   * Runs getCallLog off the main thread; it reads the phonenumber field when the task runs,
	   * not when it is started.
	   */
	  private class StoreCallLogs extends AsyncTask<String, Void, String> {    //finally store the call logs
			@Override
			protected String doInBackground(String... arg0) {
				   getCallLog(phonenumber);  					
					return "Done";
				
			}

			@Override
			protected void onPostExecute(String result) {
				
			}

			@Override
			protected void onPreExecute() {
			
			}

			@Override
			protected void onProgressUpdate(Void... values) {
			
				
			}

		}

}
