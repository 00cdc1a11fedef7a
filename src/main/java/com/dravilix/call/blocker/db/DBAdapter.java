/*
 * Stores blocked contacts and number-match rules in a "contact" table, and copies of blocked calls
 * in a "calllog" table, in a local SQLite database. The constructor opens the database at once
 * through the nested helper, which creates both tables on first use. Every later query and insert
 * goes through the single db handle. The incoming-call receiver asks the isTarget methods whether
 * a name or number should be blocked and records blocked calls with addCallLogContact, while the
 * get methods hand out cursors already placed on their first row.
 */
package com.dravilix.call.blocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dravilix.call.blocker.CallLogEntry;

public class DBAdapter {
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column order fixes the INDEX constants: ALL_COLUMNS puts _id at 0, contactid at 1 and so on
	 * up to type at 6 and matchcriteria at 7, and ALL_COLUMNS_LOG maps one to one onto
	 * INDEX_LOG_ID through INDEX_TYPE. Reordering either array changes which column each constant
	 * points to.
	 */
	private final String[] ALL_COLUMNS = new String[] { ID, CONTACT_ID, DISPLAY_NAME, LOOKUP, URI, PHOTO_URI, CTYPE,MATCH };
	private final String[] ALL_COLUMNS_LOG = new String[] { LOG_ID, CONTACT_ID, NUMBER, CACHED_NAME, DATE,DURATION,TYPE };

	public static final int INDEX_LOG_ID = 0;
	public static final int INDEX_CONTACT_ID = 1;
	public static final int INDEX_NUMBER = 2;
	public static final int INDEX_CACHED_NAME = 3;
	public static final int INDEX_DATE = 4;
	public static final int INDEX_DURATION = 5;
	public static final int INDEX_TYPE = 6;
	

	/**
	 * Positions within ALL_COLUMNS for contact cursors; position 0 (_id) and 7 (matchcriteria)
	 * have no constant here.
	 */
	public final static int INDEXCONTACT_ID = 1;
	public final static int INDEXNAME = 2;
	public final static int INDEXLOOKUP = 3;
	public final static int INDEXURI = 4;
	public final static int INDEXPHOTO_URI = 5;
	public final static int INDEXCTYPE= 6;

	private static final String DATABASE_NAME = "lite.db";
	private static final String _ID = "_id";

	// Contact
	private static final String CONTACT = "contact";
	/**
	 * Compared by getAllHiddenContact and the two-argument isTarget; the call-log TYPE constant
	 * uses the same column name in the other table.
	 */
	private static final String CTYPE = "type";
	private static final String ID = "_id";
	private static final String CONTACT_ID ="contactid";
	private static final String DISPLAY_NAME ="displayname";
	private static final String LOOKUP ="lookupuri";
	private static final String URI  ="contacturi";
	private static final String PHOTO_URI ="thumburi";
	/**
	 * Holds the rule text read by isTargetNumber; rows with it set keep the pattern itself in
	 * displayname and contactid.
	 */
	private static final String MATCH ="matchcriteria";

	// call log cloumns
	private static final String LOG_ID = "_id";
	private static final String TYPE = "type";
	private static final String NUMBER = "number";
	private static final String DATE = "date";
	private static final String DURATION = "duration";

	private static final String URL = "url";
	private static final String IMAGE_NAME = "imagename";
	private static final String SUCCESS = "success";

	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase db;
	private Context context;
	 private static final String   TABLE_CALL_LOG = "calllog";
	 private static final String CACHED_NAME ="cachedname";
	 
	private static final String TAG =  DBAdapter.class.getSimpleName();

	/**
	 * contactid is UNIQUE, so a second row with the same id is refused, and addContact skips it
	 * instead of failing.
	 */
	public static final String CONTACT_TABLE_CREATE = "CREATE TABLE "+CONTACT
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," 
								+CONTACT_ID+" TEXT UNIQUE, "
								+DISPLAY_NAME+" TEXT , "
								+LOOKUP+"  TEXT,"
								+URI+"  TEXT , "
								+PHOTO_URI + " TEXT, "
								+CTYPE + " TEXT, "
								+ MATCH+ " TEXT " 
								+ ");";

	/**
	 * date is UNIQUE, so the same call copied twice with the same timestamp keeps only the first
	 * row.
	 */
	public static final String CALL_LOG_TABLE_CREATE = "CREATE TABLE "+ TABLE_CALL_LOG
								+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+CONTACT_ID+" TEXT, "
								+NUMBER+" TEXT , "
								+CACHED_NAME+" TEXT , "
								+DATE+"  LONG UNIQUE,"
								+DURATION+"  LONG ,"
								+TYPE+" INTEGER " 														
								+ ");";
    
	
	/**
	 * Opens the database immediately, so each new adapter holds an open handle until close is
	 * called.
	 */
	public DBAdapter (Context context) {
		// The version passed here decides when onUpgrade runs.
		mOpenHelper = new DatabaseHelper(context,DATABASE_NAME , null, DATABASE_VERSION);
		this.context = context;
		this.open();		
	}

	public Context getContext() {
		return context;
	}

	/** Opens the database for writing, falling back to read-only if that fails.
	 * @throws SQLiteException */
	public DBAdapter open() throws SQLiteException {
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = mOpenHelper.getReadableDatabase();
		}
		return this;
	}

	/** Closes the database if it is open. */
	public void close() {
		
		// Guarded so a second close, or a close before any open set db, does nothing to the
		// database.
		if(db != null && db.isOpen())
			db.close();
		
		Log.d("dbadapter", "********* DB Adapter Close***************");
	}

	public boolean isOpen(){
		return db != null ? db.isOpen() : false;
	}
	
	/** Drops the given table if it exists. */
	public void dropTable(String tableName){
		db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
	}

	/**
	 * The CREATE statements have no IF NOT EXISTS, so this throws when the tables already exist;
	 * drop them first with dropTable.
	 */
	public void createTables(){
		Log.e("dbadapter", "**********OnCreate***********************");	
		mOpenHelper.createTables(db);
	}
	
	//*****************************************************************
	//**************Store methods **************************************
	//*****************************************************************	

	public Boolean addContact(String cid, String contactName, String lookUp ,String uri ,String thumburi, String type, String match) {	
		ContentValues cv = new ContentValues();
		// With a match rule the name, which is the pattern text, also becomes the unique
		// contactid, so each pattern is stored once; otherwise the given contact id is the key.
		// Example: addContact(null, "0800", ..., "Starts With") stores contactid "0800".
		if(match!=null)
		{
			cv.put(CONTACT_ID, contactName);
		}else
		{
		cv.put(CONTACT_ID, cid);
		}
		cv.put(DISPLAY_NAME, contactName);
		cv.put(LOOKUP, lookUp);
		cv.put(URI, uri);
		cv.put(PHOTO_URI, thumburi);
		cv.put(CTYPE, type);
		cv.put(MATCH, match);

		// CONFLICT_IGNORE skips a duplicate contactid instead of raising; a result of -1 is
		// reported as not inserted.
		long result = db.insertWithOnConflict(CONTACT, null, cv,SQLiteDatabase.CONFLICT_IGNORE);
		
		if (result != -1) {
			Log.i("DB", cid + " :  " + result);
			return true;
		} else {
			Log.i("DB", "** Not Inserted Successfully: "+ contactName);
			return false;
		}
	}
	/**
	 * Returns true for any non-null entry, even when the UNIQUE date turned the insert into a
	 * no-op; only a null entry gives false.
	 */
	public Boolean addCallLogContact(CallLogEntry entry) {	
		
		if (entry != null) {
			
			ContentValues cv = new ContentValues();
			cv.put(CONTACT_ID, entry.contactId);
			cv.put(NUMBER, entry.number);
			cv.put(CACHED_NAME, entry.cachedName);
			cv.put(DATE, entry.date); 
			cv.put(DURATION, entry.duration);

			cv.put(TYPE, entry.type);

			db.insertWithOnConflict(TABLE_CALL_LOG, null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
			Log.d("callLog", entry.cachedName +" "+ entry.duration + entry.number);

		} else {
			return false;
		}
		return true;
	}

	

	
	/**
	 * Empties the table but keeps its schema, unlike dropTable.
	 */
	public void deleteTable(String TABLE_NAME){
		db.execSQL("DELETE FROM " + TABLE_NAME + ";");
	}
	
	// get all contacts
	public Cursor getAll(){
		// Returns every contact row ordered by _id with the cursor on its first row, or null if
		// the query throws; the caller must close it.
		Cursor result = null;
		Cursor cursor;
		try{
			cursor = db.query(CONTACT, ALL_COLUMNS, null, null, null, null, ID, null);
			cursor.moveToFirst();
			result = cursor;
		}
		catch(Exception e){
			e.printStackTrace();
		}
   	return result;
	}

	public Cursor getAllHiddenContact(String cType){
		// Same as getAll, limited to rows whose type column equals cType.
		Cursor result = null;
		Cursor cursor;
		try{
			cursor = db.query(CONTACT, ALL_COLUMNS, "type = ?", new String[]{cType} , null, null, ID, null);
			cursor.moveToFirst();
			result = cursor;
		}
		catch(Exception e){
			e.printStackTrace();
		}
   	return result;
	}
	
	//get all call log of this contact
	public Cursor getAllHiddenCall(String contactid){
		Cursor result = null;
		Cursor cursor;
		try{
			
			cursor = db.query(TABLE_CALL_LOG, ALL_COLUMNS_LOG, "contactid = ?", new String[]{String.valueOf(contactid)}, null, null, ID, null);
			cursor.moveToFirst();
			result = cursor;
		}
		catch(Exception e){
			e.printStackTrace();
		}
   	return result;
	}
	
	@Deprecated
	public Cursor getAllHiddenCall(String contactid, String contactName){
		Cursor result = null;
		Cursor cursor;
		try{
			// Selects call-log rows whose cachedname equals contactName, ordered by _id.
			cursor = db.query(TABLE_CALL_LOG, ALL_COLUMNS_LOG, "cachedname = ?", new String[]{String.valueOf(contactName)}, null, null, ID, null);
			cursor.moveToFirst();
			result = cursor;
		}
		catch(Exception e){
			e.printStackTrace();
		}
   	return result;
	}
	//get all call logs
	public Cursor getAllCallLogs(){
		Cursor result = null;
		Cursor cursor;
		try{
			// Every stored call, newest first by date; null if the query throws.
			cursor = db.query(TABLE_CALL_LOG, ALL_COLUMNS_LOG, null, null, null, null, DATE +" DESC", null);
			cursor.moveToFirst();
			result = cursor;
		}
		catch(Exception e){
			e.printStackTrace();
		}
   	return result;
	}
	
	//check if a contact name of the given type is target
	public boolean isTarget(String contactName, String type){
		// Needs display name and type to match together; returns true on the first row found, and
		// the finally block still closes the cursor. Any exception yields false.
		boolean isTarget = false;
		Cursor cursor = null;
		try{
			
			cursor = db.query(CONTACT, ALL_COLUMNS, "displayname = ? and type = ?", new String[]{String.valueOf(contactName), String.valueOf(type)}, null, null, ID , null);
			cursor.moveToFirst();
		
			if(cursor.getCount() > 0) //match found
			{				
				Log.d("adapter", cursor.getColumnName(0)+" "+cursor.getString(0)+" "+cursor.getColumnName(1)+" "+cursor.getString(1));
				return true;
			}	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor != null) cursor.close();
		}
   	return isTarget;
	}

	
	public boolean isTarget(String contactName){
		boolean isTarget = false;
		Cursor cursor = null;
		try{
			
			// Only displayname is fetched because the rows are just counted; SQLite's default =
			// comparison is case-sensitive, so the name must match exactly.
			cursor = db.query(CONTACT, new String[]{DISPLAY_NAME,}, "displayname = ?", new String[]{String.valueOf(contactName)}, null, null, ID , null);
			cursor.moveToFirst();
		
			if(cursor.getCount() > 0) //match found
			{				
				Log.d("adapter", " found Match! "+cursor.getColumnName(0)+" "+cursor.getString(0));
				return true;
			}	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor != null) cursor.close();
		}
   	return isTarget;
	}
	

	public boolean isTargetNumber(String phonenumber){
		// Walks every contact row that has a match rule and returns true on the first rule the
		// number satisfies; it returns false when no rule matches, when there are no rule rows, or
		// when anything throws.
		boolean isTarget = false;
		Cursor cursor = null;
		try{
			
			cursor =db.rawQuery("SELECT displayname,matchcriteria from contact where matchcriteria NOT NULL",null);
				if(cursor.getCount() > 0) //match table
			    {
				while(cursor.moveToNext())
				{
					String contact=cursor.getString(0);
					String type=cursor.getString(1);
					Log.d("adapter", contact+" :"+type);
					if(type!=null && type.equalsIgnoreCase("Exactly Same"))
					{
						// Exact rules go through PhoneNumberUtils.compare, which compares the two
						// as phone numbers rather than as plain strings.
						if(PhoneNumberUtils.compare(phonenumber,contact))
						{
						Log.e("adapter", "Matched:" + contact +" =>"+phonenumber);
						return true;
						}
					}else if (type!=null && type.equalsIgnoreCase("Starts With"))
					{
						// Prefix test: with pattern "0800" and number "08001234", regionMatches
						// compares the first four characters and matches; a pattern longer than
						// the number makes regionMatches return false.
						if(phonenumber.regionMatches(0, contact, 0,  contact.length()))
						{
							Log.e("adapter", "Starts With" + contact +" :"+phonenumber);
							return true;
						}
					} else if (type!=null && type.equalsIgnoreCase("Ends With"))
					{
						
						// Suffix test: the offset is number length minus pattern length, e.g.
						// "1234" in "5551234" starts at 7 - 4 = 3. A pattern longer than the
						// number gives a negative offset, for which regionMatches returns false.
						if(phonenumber.regionMatches(phonenumber.length()-contact.length() , contact, 0,  contact.length() ))
						{
							Log.e("adapter", "Ends With" + contact +" :"+phonenumber);
							return true;
						}
						
					} else if (type!=null && type.equalsIgnoreCase("Includes"))
					{
						if(phonenumber.contains(contact))
						{
							Log.e("adapter", "Includes" + contact +" :"+phonenumber);
							return true;
						}
					}
				}         
				   Log.e("adapter", "Did not Matched");
					 return false;
			    }else
			    {
			    return  false;
			    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor != null) cursor.close();
		}
   	// Reached only after an exception was caught, so it gives false.
   	return isTarget;
	}

	public void deleteContact(String contact){
		try{
			// Deletes by contactid, which for pattern rows is the pattern text itself; failures
			// are printed and otherwise ignored.
			db.delete(CONTACT, CONTACT_ID + " = ?", new String[]{contact});
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

 
	/**
	 * SQLiteOpenHelper calls onCreate when the database has no schema yet and onUpgrade when
	 * DATABASE_VERSION is above the stored version, both while the handle is being opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		
		DatabaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public void onCreate(SQLiteDatabase db){
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("dbadapter", "***************OnUpgrade*********************");
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			onCreate(db);
		}

		/**
		 * Works on the handle passed in rather than the adapter's field, because onCreate receives
		 * it before getWritableDatabase has returned.
		 */
		public void createTables(SQLiteDatabase db){
			 Log.e("dbadapter", "***********Database Created*****************");
			 
			db.execSQL(CONTACT_TABLE_CREATE);				

			db.execSQL(CALL_LOG_TABLE_CREATE);	
		
		}
	}
}
