/*
 * Keeps the app's shared state in one lazily created instance. It holds an in-memory SQLite
 * database with an arrivals table and a stop table, plus the location, direction, selected stop,
 * bus filter and other values that screens pass between them. Other classes fill the tables
 * through insertBus, insertStop and the alert inserts, and read them back as cursors that the
 * caller must close. updateNextStopsETA and getCurrentStopETA turn the seconds-to-arrival in the
 * last arrival row into clock times, formatted with the context stored by setAppContext.
 */
package com.zalnedor.busnyc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class AppData {
	//Defined variables
	public static final double METERS_TO_MILES = 0.000621371;
	public static final double METERS_TO_FEET = 3.28084;	
	public static final int NUMBER_OF_STOPS_SHOWN = 100;
	/**
	 * Kept as a string in meters; getSearchRangeInMiles parses it.
	 */
	public static final String SEARCH_RANGE = "800"; //Search range in meters
	public static final double WALKING_SPEED = 90.0; // 90 meters per min (roughly 3 mi / hr)
	public static final double STD_BUS_SPEED = 5; // 5 meters per second (roughly 10 mph)
	public static final int BUS_LINE_LIMIT = 4;
	/**
	 * Period handed to the refresher each time a route screen resumes.
	 */
	public static final long UPDATE_FREQUENCY = 20000;	
	public static final String DOWNTOWN = "Downtown";
	public static final String UPTOWN = "Uptown";
	public static final String EAST = "East";
	public static final String WEST = "West";
	/**
	 * Values of the bus filter; the constructor starts it at ONLY_LOCAL.
	 */
	public static final int ALL_BUSES = 2;
	public static final int ONLY_EXPRESS = 1;
	public static final int ONLY_LOCAL = 0;
	public static final String NO_DIRECTION = "1";
		
	//Column names in the bus table --- TODO Some of these need to be cleared up (when used)
	public static final String STOP_ID = "stop_id";
	public static final String STOP_NAME = "stop_name";
	public static final String STOP_LAT = "stop_lat";
	public static final String STOP_LNG = "stop_lon";
	public static final String BUS_ID = "bus_id";
	public static final String BUS_LINE = "bus_line";
	public static final String BUS_LINE_HTML = "bus_line_html";
	public static final String BUS_DIRECTION = "direction";	
	public static final String EXP_FLAG = "exp_flag";
	public static final String NEXT_HEADER = "next_header";
	public static final String NEXT = "next";
	public static final String BUS_SECONDS = "bus_seconds";
	public static final String BUS_DIST = "bus_dist";
	public static final String STOP_DIST = "stop_dist";
	public static final String BUS_DIST_TEXT = "bus_disttext";
	public static final String ETA = "eta";
	public static final String ETA_COMMENT = "eta_comment";
	public static final String ALERT_HEADER = "alert_header";
	public static final String ALERT_ID = "service_alert_id";
	public static final String ALERT_TEXT = "service_alert";
	public static final String STOP_MINS = "stop_mins";	
	public static final String BUS_LAT = "bus_lat";
	public static final String BUS_LNG = "bus_lon";
	
	//Column names in the stop table
	public static final String STOP_SECONDS = "stop_seconds";
	
	//Private final variables -- References to database table names
	private static final String BUS_TABLE = "bus_arrivals"; // Table used to display information
	private static final String STOP_TABLE = "stop_table"; // Table used to display information
	
	/**
	 * Arrivals and service alerts share this table. insertAlert writes rows with only the alert
	 * columns set and leaves the rest NULL.
	 */
	private static final String CREATE_BUS_TABLE = 
			"CREATE TABLE " + BUS_TABLE + 
			"(_id integer primary key autoincrement, " +
			STOP_ID + " integer , " +
			STOP_NAME + " text, " +
			STOP_DIST + " text, " +
			STOP_MINS + " real, " +
			BUS_ID + " text," +
			BUS_LINE + " text," +
			BUS_LINE_HTML + " text," +
			BUS_DIRECTION + " text," +
			BUS_SECONDS + " real," +
			BUS_DIST + " real," +
			ETA + " text," + 
			ETA_COMMENT + " text," +
			NEXT + " text," +
			NEXT_HEADER + " text," +
			BUS_DIST_TEXT + " text," +
			EXP_FLAG + " text," +
			ALERT_HEADER + " text," +
			ALERT_ID + " text," +
			ALERT_TEXT + " text);"; 
	
	/**
	 * One row per upcoming stop, holding its seconds beyond the current stop. ETA is stored as
	 * formatted text and rewritten by updateNextStopsETA. Unlike the arrivals table, STOP_MINS is
	 * declared as text here.
	 */
	private static final String CREATE_STOP_TABLE = 
			"CREATE TABLE " + STOP_TABLE + 
			"(_id integer primary key autoincrement, " +
			STOP_ID + " integer , " +
			STOP_NAME + " text, " +
			STOP_MINS + " text," +
			STOP_SECONDS + " integer, " +
			ETA + " text);"; 

	//The following global variables are used to pass data between activities (as well as persist through the activity lifecycle)
	private Context appContext;
	/**
	 * Set by trackAsyncPopulateDatabase; isAsyncPopulateDatabaseRunning reports only whether this
	 * is non-null.
	 */
	private ActivityMain.AsyncPopulateDatabase asyncPopulateDatabase;
	/**
	 * create(null) opens a memory-only database, so both tables last only as long as this process
	 * and start empty each time the instance is built.
	 */
	private SQLiteDatabase db = SQLiteDatabase.create(null);
	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static AppData instance;
	
	private double mLat;
	private double mLng;
	private String direction;
	private long selectedStopId;
	private int directionLoadStatus;
	private String busArrivalHeader;
	private int busFilter;
	
	//App preferences (TODO Encapsulate preferences in separate class
	public static final String SETTINGS_APP_VERSION = "app_version";
	public static final String SETTINGS_INTRO_READ = "intro_read";
	public static final String SETTINGS_BUS_FILTER = "bus_filter";
	public static final String SETTINGS_LATEST_EULA_READ = "eulav1_read";
	public static final String SETTINGS_CURRENT_DATABASE_VERSION = "current_db_version";
	public static final String SETTINGS_DATABASE_INCOMPLETE = "db_incomplete";
	
	/**
	 * Runs on the first getInstance call. It creates both tables in the fresh database and sets
	 * the defaults: no direction, location 0,0, stop 0 and the local-bus filter.
	 */
	public AppData() {
		//Create temporary database
		db.execSQL(AppData.CREATE_BUS_TABLE);
		db.execSQL(AppData.CREATE_STOP_TABLE);
		
		//Initialize default settings
		direction = NO_DIRECTION;
		mLat=0;
		mLng=0;
		selectedStopId = 0;
		directionLoadStatus = 0;
		busArrivalHeader = "Next bus";
		busFilter = ONLY_LOCAL; // "Local" = 0, "Express" = 1, "All" = 2
		
		Log.v(AppData.class.getName(), "Initialized temporary database to store bus arrival times");			
	}
	public void setBusFilter(int filter){
		busFilter = filter;
	}
	public int getBusFilter(){
		return busFilter;
	}
	public void setDirectionLoadStatus(int directionLoadStatus){
		this.directionLoadStatus = directionLoadStatus;
		
	}
	public int getDirectionLoadStatus(){
		return this.directionLoadStatus;
		
	}	
	public void setAppContext(Context appContext){
		this.appContext = appContext;
	}
	public Context getAppContext(){
		return appContext;
	}
	
	public void trackAsyncPopulateDatabase(ActivityMain.AsyncPopulateDatabase asyncPopulateDatabase){
		this.asyncPopulateDatabase = asyncPopulateDatabase;
	}
	/**
	 * True whenever a task reference is stored, even one that has finished; only passing null to
	 * the tracker makes it false again.
	 */
	public boolean isAsyncPopulateDatabaseRunning(){
		if (asyncPopulateDatabase == null){
			return false;
		} else {
			return true;
		}		
	}
	public ActivityMain.AsyncPopulateDatabase getAsyncPopulateDatabase(){
		return asyncPopulateDatabase;		
	}	
	public void setDirection(String direction){
		this.direction=direction;
	}
	
	public String getDirection(){
		return direction;
	}
	
	public void setBusArrivalHeader(String busArrivalHeader){
		this.busArrivalHeader = busArrivalHeader;
	}
	
	public String getBusArrivalHeader(){
		return busArrivalHeader;
	}	

	public void setStopId(long stopId){
		selectedStopId=stopId;
	}
	
	public long getStopId(){
		return selectedStopId;
	}	
	
	public void setLocation(double lat, double lng){
		mLat = lat;
		mLng = lng;	
	}
	
	public double getLat(){
		return mLat;
	}
	
	public double getLng(){
		return mLng;
	}
			
	/**
	 * Synchronized so that two threads calling for the first time cannot each build a separate
	 * database.
	 */
	public static synchronized AppData getInstance(){
		if (instance == null){
			instance = new AppData();
		}
		return instance;
	}
	
	/**
	 * Columns absent from values are stored as NULL.
	 */
	public synchronized void insertBus(ContentValues values) {			
	    db.insert(BUS_TABLE, null, values);
	}
	
	public synchronized void insertStop(ContentValues values) {			
		db.insert(STOP_TABLE, null, values);
	}	
	
	public void deleteAllStops() {			
		db.execSQL("DELETE FROM " + STOP_TABLE);
	}
	
	
	public void delete(Long stopId) {			
		// The ID is bound as text. Because stop_id has integer affinity, SQLite converts the
		// argument to a number before comparing. stopId must not be null, since toString is called
		// on it.
		db.execSQL("DELETE FROM " + BUS_TABLE + " WHERE " + STOP_ID + "=?", new String[]{stopId.toString()});
	}
	
	public void deleteAll() {			
		db.execSQL("DELETE FROM " + BUS_TABLE );
	}	
	
	//Deletes every bus row whose line differs from RouteId
	public void deleteAllBusesExcept(String RouteId) {			
		// IS NOT treats NULL as an ordinary value, so rows whose line is NULL, such as insertAlert
		// rows, are deleted too. Passing null keeps only those NULL-line rows.
		db.execSQL("DELETE FROM " + BUS_TABLE + " WHERE " + BUS_LINE + " IS NOT ?", new Object[]{RouteId});
	}	
	
	public Cursor getBusArrivalsByStop(Long stopId) {
		
	    Log.v(AppData.class.getName(), "getResults() called");  	    
	    
	    // The cursor is returned already moved to its first row, and the caller must close it.
	    Cursor cursor = db.rawQuery("SELECT _id, " + BUS_LINE + ", " + BUS_SECONDS + "," + BUS_DIST_TEXT + " FROM " + BUS_TABLE + " WHERE " + STOP_ID + "=? ORDER BY " + BUS_LINE, new String[]{stopId.toString()});

	    if (!cursor.moveToFirst()) {
	        Log.w(AppData.class.getName(), "getResults() returned no results");
	    }
	    Log.v(AppData.class.getName(), "getResults() completed, number of returnd rows, columns: " + cursor.getCount()+", "+cursor.getColumnCount());            
	    
	    return cursor; //TODO Ensure that cursor is properly closed.
	}	
	
	public Cursor getBusArrivals() {
		
	    Log.v(AppData.class.getName(), "getResults() called");
	    
		// Ordered by STOP_MINS ascending with NULLs first, so callers using moveToLast get the row
		// with the largest minutes value. Every caller must close this cursor.
		Cursor cursor = db.rawQuery("SELECT _id, " + STOP_MINS + ", " + BUS_LINE + ", " + BUS_LINE_HTML+ ", " + BUS_DIRECTION + ", " + BUS_SECONDS + ", " + BUS_DIST_TEXT + ", " + STOP_NAME + ", " + STOP_DIST + ", " + ETA + ", " + ETA_COMMENT + ", " + NEXT_HEADER + ", " + NEXT + ", " + STOP_ID + ", " + EXP_FLAG + ", " + ALERT_ID + ", " + ALERT_HEADER + ", " + ALERT_TEXT+ " FROM " + BUS_TABLE + " ORDER BY " + AppData.STOP_MINS, new String[]{}); 

	    if (!cursor.moveToFirst()) {
	        Log.w(AppData.class.getName(), "getResults() returned no results");
	    }
	    Log.v(AppData.class.getName(), "getResults() completed, number of returnd rows, columns: " + cursor.getCount()+", "+cursor.getColumnCount());
	    
	    return cursor; //TODO Ensure that cursor is properly closed.
	}
	
	public Cursor getNextStops() {
		
	    Log.v(AppData.class.getName(), "getNextStops() called");
	    
		// No ORDER BY is given, so the list follows whatever order SQLite returns the rows in.
		Cursor cursor = db.rawQuery("SELECT _id, " + STOP_NAME + ", " + STOP_SECONDS + ", " + STOP_MINS + ", " + ETA + " FROM " + STOP_TABLE , new String[]{});

	    if (!cursor.moveToFirst()) {
	        Log.w(AppData.class.getName(), "getNextStops() returned no results");
	    }
	    Log.v(AppData.class.getName(), "getNextStops() completed, number of returnd rows, columns: " + cursor.getCount()+", "+cursor.getColumnCount());
	    
	    return cursor; //TODO Ensure that cursor is properly closed.
	}
	
	public Cursor getLastStop() {
		
	    Log.v(AppData.class.getName(), "getNextStops() called");
	    
		// Returns at most one row: the stop with the largest STOP_SECONDS, which is the one
		// reached last.
		Cursor cursor = db.rawQuery("SELECT _id, " + STOP_NAME + ", " + STOP_SECONDS + ", " + STOP_MINS + ", " + ETA + " FROM " + STOP_TABLE + " ORDER BY " + STOP_SECONDS + " DESC LIMIT 1", new String[]{});

	    if (!cursor.moveToFirst()) {
	        Log.w(AppData.class.getName(), "getNextStops() returned no results");
	    }
	    Log.v(AppData.class.getName(), "getLastStop() completed, number of returnd rows, columns: " + cursor.getCount()+", "+cursor.getColumnCount());
	    
	    return cursor; //TODO Ensure that cursor is properly closed.
	}
	
	public boolean insertServiceAlert(ContentValues values){
		
	    boolean isUniqueAlert = false;
	    
		// Values are inserted only when no arrivals row already has this alert ID, and the Service
		// Alert header is added to values first. The method returns true only in that case, and
		// the caller's values object is changed.
		String serviceAlertId = values.getAsString(AppData.ALERT_ID);
		
		Cursor cursor = db.rawQuery("SELECT _id FROM " + BUS_TABLE + " WHERE " + AppData.ALERT_ID + "=?", new String[]{serviceAlertId}); 
		
	    //If Alert Id is not currently in database, insert as new alert
	    if (cursor.getCount() <= 0){
	    	isUniqueAlert=true;
			values.put(AppData.ALERT_HEADER,"Service Alert");
	    	insertBus(values);	    	
	    }
	    cursor.close();
	    
	    return isUniqueAlert;
	}
	
	/**
	 * Unlike insertServiceAlert, this inserts without checking for an existing row with the same
	 * alert ID.
	 */
	public void insertAlert(String header, String text,String alertId){
		
		ContentValues values = new ContentValues();
		values.put(AppData.ALERT_ID,alertId);
		values.put(AppData.ALERT_HEADER,header);
		values.put(AppData.ALERT_TEXT,text);		
		insertBus(values);
	}
	
	public void updateNextStopsETA(){
		
	    Log.w(AppData.class.getName(), "Starting updateNextStopsETA()...");
	    
		// Each stop's ETA is the bus's arrival at this stop plus that stop's seconds beyond it.
		// Example: a bus 120 s away and a stop 300 s further give now plus 420 s. With no arrival
		// rows, busSecs is 0 and the ETAs count from now.
		int busSecs = Math.round(getBusSecs());
		Cursor cursor = getNextStops();
		
        if (cursor.moveToFirst()) {
   	        while(!cursor.isAfterLast()) {
         	  // Column 0 is _id because getNextStops selects it first.
         	  int iid = cursor.getInt(0);
   	          int columnNumber = cursor.getColumnIndex(AppData.STOP_SECONDS);
    	      int secondsToStop = cursor.getInt(columnNumber);
   	          String nextStopETA =  getETA(busSecs + secondsToStop);
   	          ContentValues cv = new ContentValues();
   	          cv.put(AppData.ETA, nextStopETA);
   	          db.update(STOP_TABLE, cv, "_id = ?", new String[] { String.valueOf(iid) });
   	          cursor.moveToNext();
   	        }      
        }
        cursor.close();
		
	}
	
	public String getCurrentStopETA(){
	    int busSecs = Math.round(getBusSecs());
		return getETA(busSecs);
	}
	
	public String getSearchRangeInMiles(){
		// Example with "800": 800 × 10 / 1609 = 4.97, which rounds to 5 tenths and gives "0.5 mi".
		// Rounding to whole tenths keeps the label to one decimal place.
		int searchRangeInTenthsOfMiles = (int) Math.round(Double.valueOf(SEARCH_RANGE) * 10.0 / 1609.0);
		Double searchRangeInMiles = searchRangeInTenthsOfMiles / 10.0;
		return searchRangeInMiles.toString() + " mi";	
	}
	
	/**
	 * Reads BUS_SECONDS from the last arrivals row in STOP_MINS order, and returns 0 when the
	 * table is empty. Callers round the float to whole seconds.
	 */
	private float getBusSecs() {
		//Get time for next bus
		Cursor cursor = getBusArrivals();
		float busSecondsToStop = 0;
		
        if (cursor.moveToLast()) {
        	int columnNumber = cursor.getColumnIndex(AppData.BUS_SECONDS);
        	busSecondsToStop = cursor.getFloat(columnNumber);          
        }
        cursor.close();
		return busSecondsToStop;
	}
	
	/**
	 * Adds the seconds to the current time and formats the result as a time of day in the device's
	 * 12- or 24-hour style, using the stored app context.
	 */
	private String getETA(int secondsUntilArrival){
   	  Calendar calendar = Calendar.getInstance();
   	  calendar.add(Calendar.SECOND, secondsUntilArrival);
   	  java.text.DateFormat format=DateFormat.getTimeFormat(getAppContext());  
  
      return format.format(calendar.getTime());	
	}

}
