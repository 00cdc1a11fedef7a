/*
 * Runs the main menu screen. onCreate initializes the ad client, opens a DBAdapter that onDestroy
 * closes, seeds two preferences on first launch, and copies the database file to a backup. onClick
 * sends the blacklist, history and preferences buttons to their activities and the help and
 * promotion buttons to ACTION_VIEW intents. The back key opens EndWall and finishes instead of the
 * normal back handling when the ad client's endAd flag is set. isFirst and setFirst share the
 * "first" key in the same preferences file as the seeded defaults.
 */
package com.dravilix.call.blocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.call.blocker.R;
import com.dravilix.call.blocker.db.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MainActivity extends SherlockActivity implements View.OnClickListener {

	public static final int CALL = 1;
	public static final int SMS = 2;
	public static final int REQUEST_SELECT_SINGLE_IMAGE = 1;
	public static final int REQUEST_FULL_IMAGE = 2;
	private static final String PREF_NAME = "com.dravilix.call.blocker_preferences";
	public static final String PromotingAppMarketLink1 = "https://play.google.com/store/apps/details?id=com.dravilix.fullcaller";
	public static final String PromotingAppMarketLink2 = "https://play.google.com/store/apps/details?id=com.dravilix.pink.keyboard";
	public static final String PromotingAppMarketLink3 = "https://play.google.com/store/apps/details?id=com.dravilix.voicepassword";
	private DBAdapter mdbadapter = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.activity_main);
        Dexati.initialize(this);
         mdbadapter = new DBAdapter(this);
         
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar));
        // isFirst reads false until setFirst stores true, so this block runs on the first launch
        // and again only after the preferences file is cleared.
        if (!isFirst(getBaseContext())) {
            setFirst(getBaseContext(), true);
            SharedPreferences settings = getSharedPreferences(
                    PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The keys come from string resources, so these switches are stored under whatever
                // names those resources hold; commit writes synchronously before onCreate
                // continues.
                editor.putBoolean(getString(R.string.enable), true);
                editor.putBoolean(getString(R.string.enable_notification), true);
                editor.commit();
                
        }
       
        
        // Runs on every onCreate, so the backup is replaced with the current database each time
        // this screen is created.
        copyDB();
    }
    
   
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default back handling does not also run after
        // this activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && Dexati.endAd) {
            startActivity(new Intent(this, EndWall.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    protected void onDestroy() {
        super.onDestroy();
        if(mdbadapter!=null){mdbadapter.close();}
        
    }
    
    private void copyDB() {
        File dir = new File(getFilesDir(), "backup");
        if(!dir.exists()){
            dir.mkdirs();
        }

        // A missing lite.db makes FileInputStream throw FileNotFoundException, an IOException,
        // which the catch below logs while the screen carries on.
        File currentDB = getDatabasePath("lite.db");
        File backupDB = new File(dir, "lite.db");

        try {
            FileInputStream fis = new FileInputStream(currentDB);
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = fis.getChannel();
                // FileOutputStream truncates an existing backup, so an older copy is overwritten
                // rather than appended to.
                dst = new FileOutputStream(backupDB).getChannel();
                src.transferTo(0, src.size(), dst);
            } finally {
                // Both channels are closed in finally even if the transfer throws; dst stays null
                // if opening the output stream failed.
                if(src != null) {
                    src.close();
                }
                if(dst != null){
                    dst.close();
                }
            }
        } catch (IOException e) {

            Log.e("backup", "Error backuping up database: " + e.getMessage(), e);
        }
    }
    @Override
    protected void onResume() {
    	  super.onResume();
    	
     }
   	
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any view id not listed here is ignored.
        switch (id)
        {
        
        	//for App install	
        	case R.id.promotingAppId1:
        		openMarketLink(PromotingAppMarketLink1);
        		break;
        	case R.id.promotingAppId2:
        		openMarketLink(PromotingAppMarketLink2);
        		break;
        	case R.id.promotingAppId3:
        		openMarketLink(PromotingAppMarketLink3);
        		break;
        		
        	case R.id.button_blacklist:
                Intent intent = new Intent();
                intent.setClass(this, BlackListActivity.class);
                startActivity(intent);
                break;
            case R.id.button_history:
                Intent historyIntent = new Intent();
                historyIntent.setClass(this, BlockedCallHistoryActivity.class);
                startActivity(historyIntent); 
                break;
            case R.id.button_preferences:
                Intent preferencesIntent = new Intent();
                preferencesIntent.setClass(this, PreferencesActivity.class);
                startActivity(preferencesIntent);
                break;
            case R.id.button_help:                
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=rD3a4yFJ8BA")));
                break;
        }  
       
    }

 	 private void openMarketLink(String market_url) {
			Uri url = Uri.parse(market_url);
			Intent i = new Intent(Intent.ACTION_VIEW, url);
			// These flags keep the opened viewer out of the history stack once the user leaves it
			// and clear it when the task is reset.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
			startActivity(i);
		}

    /**
     * @desc set if the app is running first time 
     * @param context Context
     * @param flag boolean
     */
    public static void setFirst(Context context, boolean flag) {
        SharedPreferences settings = context.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first", flag);
        editor.commit();
    }

    /**
     * @desc is running first time
     * @param context Context
     * @return boolean
     */
    public static boolean isFirst(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
            PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("first", false);
    }
}
