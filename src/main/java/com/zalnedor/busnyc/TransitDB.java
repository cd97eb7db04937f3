package com.zalnedor.busnyc;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Singleton helper for the transit database, filled from CSV assets by populateDatabase.
 */
public class TransitDB extends SQLiteOpenHelper {

	// Database Constants
	private static final String DATABASE_NAME = "transitNYC.db";
	public static final int DATABASE_VERSION = 2;

	// Table names - DO NOT BEGIN WITH NUMERALS
	public static final String TABLE_SPEED = "speed";
	public static final String TABLE_ROUTING = "routing";
	public static final String TABLE_STOPS = "stops";

	// Unique Table Column Names
	public static final String DIRECTION_ID = "direction_id";
	public static final String DAY_OF_WEEK_ID = "day_of_week_id";
	public static final String ROUTE_TIME = "route_time_sec";
	public static final String DIRECTION = "direction";
	public static final String STOP_DIST = "stop_dist";
	public static final String STOP_LINES = "lines";

	// Shared Table Column Names
	public static final String STOP_LAT = "stop_lat";
	public static final String STOP_LNG = "stop_lon";
	public static final String ROUTE_ID = "route_id";
	public static final String STOP_NAME = "stop_name";
	public static final String STOP_ID = "stop_id";
	public static final String SPEED = "avg_speed";
	public static final String UPTOWN = "Uptown";
	public static final String DOWNTOWN = "Downtown";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String EXP_FLAG = "exp_flag";

	// Stores bus stops along with the directions and lines that serve them.
	private static final String CREATE_TABLE_STOPS = "create table "
			+ TABLE_STOPS + "(" + BaseColumns._ID
			+ " integer primary key autoincrement, " + STOP_ID
			+ " integer not null, " + STOP_NAME + " text not null, "
			+ STOP_LAT + " real not null, " + STOP_LNG + " real not null, "
			+ STOP_LINES + " text not null," + UPTOWN + " integer not null,"
			+ DOWNTOWN + " integer not null," + EAST + " integer not null,"
			+ WEST + " integer not null," + EXP_FLAG + " text not null);";

	// Stores the average speed of a route per direction and day of week at
	// the given time measured as seconds past midnight.
	private static final String CREATE_TABLE_SPEED = "create table "
			+ TABLE_SPEED + "(" + BaseColumns._ID
			+ " integer primary key autoincrement, " + ROUTE_ID
			+ " text not null, " + DIRECTION_ID + " integer not null, "
			+ DAY_OF_WEEK_ID + " integer not null, " + ROUTE_TIME
			+ " integer not null, " + SPEED + " real not null); ";

	// Stores the routes that visit every stop along with information describing
	// the routes' directions and available bus lines.
	private static final String CREATE_TABLE_ROUTING = "create table "
			+ TABLE_ROUTING + "(" + BaseColumns._ID
			+ " integer primary key autoincrement, " + ROUTE_ID
			+ " text not null, " + DIRECTION + " text not null," + UPTOWN
			+ " integer not null," + DOWNTOWN + " integer not null," + EAST
			+ " integer not null," + WEST + " integer not null," + EXP_FLAG
			+ " text not null," + STOP_ID + " integer not null, " + STOP_LAT
			+ " real not null, " + STOP_LNG + " real not null); ";

	// Column constants used to calculate distance as function of latitude and
	// longitude degrees.
	private static final String UPTOWN_LNG = "40844";
	private static final String EAST_LNG = "73699";
	private static final String UPTOWN_LAT = "97499";
	private static final String EAST_LAT = "-54263";
	/**
	 * Each "?" pair takes the caller's latitude and longitude, so queries using this bind lat,
	 * lng, lat, lng first. The result is a sum of two absolute projected offsets, not a
	 * straight-line distance.
	 */
	private static final String DIST_CALC0 = "abs((" + STOP_LAT + "-(?))*"
			+ UPTOWN_LAT + "+(" + STOP_LNG + "-(?))*" + UPTOWN_LNG
			+ ") + abs((" + STOP_LAT + "-(?))*" + EAST_LAT + "+" + "("
			+ STOP_LNG + "-(?))*" + EAST_LNG + ") ";
	private static final String DIST_CALC = DIST_CALC0 + " AS " + STOP_DIST;
	/**
	 * With GROUP BY, SQLite returns the other selected columns from the row that gave the minimum,
	 * so each route reports its nearest stop.
	 */
	private static final String DIST_CALC_MIN = "min(" + DIST_CALC0 + ") AS "
			+ STOP_DIST;
	private static final String ALL_BUSES = "";
	private static final String ONLY_EXP = " AND " + EXP_FLAG + "='EXP'";
	private static final String ONLY_LOCAL = " AND " + EXP_FLAG + "!='EXP'";

	// Defines singleton instance of TransitDB.
	private static SQLiteDatabase db;
	private static TransitDB instance;
	/**
	 * Uses the application context from AppData, so AppData must be initialised before first use.
	 */
	public static synchronized TransitDB getInstance() {
		if (instance == null) {
			instance = new TransitDB(AppData.getInstance().getAppContext());
		}
		return instance;
	}

	private TransitDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		try {
			// If opening fails, db stays null and later isOpen calls throw a NullPointerException.
			db = super.getReadableDatabase();
		} catch (SQLiteException sqle) {
			Log.e(TransitDB.class.getName(), "Failed to open database: " + sqle);
		}
	}

	// Open main application database for reading if it is closed.
	public void open() {
		try {
			if (!db.isOpen()) {
				db = super.getReadableDatabase();
				Log.v(TransitDB.class.getName(), "Opened Database.");
			}
		} catch (SQLiteException sqle) {
			Log.e(TransitDB.class.getName(), "Failed to open database: " + sqle);
		}
	}

	@Override
	public void close() {
		if (db.isOpen()) {
			super.close();
		}
		Log.v(TransitDB.class.getName(), "Closed Database.");
	}

	/*
	 * Return selection columns, specified by COLUMN constants, of N nearby
	 * stops that are in the currently selected direction.
	 */
	public Cursor getNearbyStops(double mLat, double mLng, int N) {
		Log.i(TransitDB.class.getName(), "Querying nearby stops. DB open? "
				+ db.isOpen());
		Cursor cursor = null;
		if (db.isOpen()) {
			// The direction name is inserted directly as a column name, so it must be one of
			// Uptown, Downtown, East or West.
			cursor = db
					.rawQuery(
							"SELECT *, "
									+ " round(("
									+ DIST_CALC0
									+ ")*6.21371E-4, 1) || ' mi' AS "
									+ STOP_DIST
									+ " FROM "
									+ TABLE_STOPS
									+ " WHERE "
									+ AppData.getInstance().getDirection()
									+ "=1"
									+ getFilterSQL()
									// By the distance itself; its text would sort 10.0 mi
									// before 9.0 mi.
									+ " ORDER BY "
									+ DIST_CALC0 + " LIMIT ?",
							new String[] { String.valueOf(mLat),
									String.valueOf(mLng), String.valueOf(mLat),
									String.valueOf(mLng), String.valueOf(mLat),
									String.valueOf(mLng), String.valueOf(mLat),
									String.valueOf(mLng), String.valueOf(N) });
			Log.i(TransitDB.class.getName(),
					"Retrieved nearby stops from database.");
		} else
			Log.e(TransitDB.class.getName(),
					"Tried to access database before opening it.");
		return cursor;
	}

	/*
	 * Return selection columns, specified by COLUMN constants, of bus lines
	 * within MAX_STOP_DIST that serve stops in the currently selected
	 * direction.
	 */
	public Cursor getNearbyLines(double mLat, double mLng,
			String MAX_STOP_DIST, String direction) {
		Cursor cursor = null;
		if (db.isOpen()) {
			try {
				cursor = db
						.rawQuery(
								"SELECT " + ROUTE_ID + ", " + STOP_ID
										+ ", " + DIST_CALC_MIN + ", "
										+ EXP_FLAG + " FROM " + TABLE_ROUTING
										+ " WHERE " + direction + "=1 "  
										+ getFilterSQL()
										+ " GROUP BY "
										+ ROUTE_ID + " HAVING " + STOP_DIST
										+ "< " + MAX_STOP_DIST
										+ " ORDER BY " + STOP_DIST + ", "
										+ ROUTE_ID,
								new String[] { String.valueOf(mLat),
										String.valueOf(mLng),
										String.valueOf(mLat),
										String.valueOf(mLng) });
				Log.i(TransitDB.class.getName(),
						"Retrieved nearby lines from database:" + cursor.getCount());
			} catch (SQLiteException sqle) {
				Log.e(TransitDB.class.getName(), "SQLite error: " + sqle);
			}
		} else
			Log.e(TransitDB.class.getName(),
					"Tried to access database before opening it.");
		return cursor;
	}

	/**
	 * A bus filter of 0 keeps local buses, 1 keeps express buses, and any other value applies no
	 * filter.
	 */
	private String getFilterSQL() {
		String express_cond = ALL_BUSES;
		if (AppData.getInstance().getBusFilter() == AppData.ONLY_LOCAL) {
			express_cond = ONLY_LOCAL;
		}
		if (AppData.getInstance().getBusFilter() == AppData.ONLY_EXPRESS) {
			express_cond = ONLY_EXP;
		}
		return express_cond;
	}

	/*
	 * Retrieves all lines that serve the given stop.
	 */
	public Cursor getStopLines(double mLat, double mLng, long stopId) {
		Log.i(TransitDB.class.getName(), "Getting routes for stopId: " + stopId);
		Cursor cursor = null;
		if (db.isOpen()) {
			try {
				cursor = db.rawQuery("SELECT " + ROUTE_ID + ", " + STOP_ID
						+ ", " + DIST_CALC + ", " + EXP_FLAG
						+ " FROM " + TABLE_ROUTING + " WHERE " + STOP_ID + "=?"
						+ getFilterSQL() + " GROUP BY " + ROUTE_ID
						+ " ORDER BY " + ROUTE_ID, new String[] {
						String.valueOf(mLat), String.valueOf(mLng),
						String.valueOf(mLat), String.valueOf(mLng),
						String.valueOf(stopId) });
				Log.i(TransitDB.class.getName(),
						"Retrieved bus lines from database:" + cursor.getCount());
			} catch (SQLiteException sqle) {
				Log.e(TransitDB.class.getName(), "SQLite error: " + sqle);
			}
		} else
			Log.e(TransitDB.class.getName(),
					"Tried to access database before opening it.");
		return cursor;
	}

	/*
	 * Get bus speed given route (line) ID, the route's directionId, the day
	 * of week and the time (in seconds since midnight).
	 */
	public double getBusSpeed(String route_id, String directionId,
			String dayOfWeekId, long time_sec) {
		// Default speed returned when the database is closed or no row matches.
		double speed = AppData.STD_BUS_SPEED;
		Cursor cursor;
		if (db.isOpen()) {
			cursor = db
					.rawQuery(
							"SELECT " + SPEED + " FROM "
									+ TABLE_SPEED + " WHERE " + ROUTE_ID
									+ "=? AND " + DIRECTION_ID
									+ "=? AND " + DAY_OF_WEEK_ID
									+ " =? AND " + ROUTE_TIME
									+ "<=?  ORDER BY -" + ROUTE_TIME // sort
																// descending
									+ " LIMIT 1",
							new String[] { route_id, directionId, dayOfWeekId,
									String.valueOf(time_sec) });
			if (cursor.getCount() == 0) {
				cursor.close();
				// Retry with the time shifted by one day.
				cursor = db.rawQuery("SELECT " + SPEED + " FROM "
						+ TABLE_SPEED + " WHERE " + ROUTE_ID + "=? AND "
						+ DIRECTION_ID + "=? AND " + DAY_OF_WEEK_ID 
						+ " =? AND " + ROUTE_TIME	+ "<=?  ORDER BY -" + ROUTE_TIME
						+ " LIMIT 1",
						new String[] { route_id, directionId, dayOfWeekId,
								String.valueOf(time_sec + 24 * 60 * 60) });
			}
			if (cursor.moveToFirst()) {
				speed = cursor.getDouble(0);
			}
			cursor.close();
			Log.v(TransitDB.class.getName(),
					"Retrieved bus speed from database: " + speed);
		} else {
			Log.e(TransitDB.class.getName(),
					"Tried to access database before opening it.");
		}
		return speed;
	}

	/* A utility function to get the direction of a bus route ID and stop ID. */
	public String getDirection(String stop_id, String route_id) {
		Log.i(TransitDB.class.getName(), "Getting bus direction for "
				+ route_id + ", " + stop_id);
		Cursor cursor = db.rawQuery("SELECT " + DIRECTION + " FROM " + TABLE_ROUTING
				+ " WHERE " + ROUTE_ID + "=? AND " + STOP_ID
				+ "=? LIMIT 1", new String[] { route_id, stop_id });
		// Assumes a matching row exists; with none, getString throws.
		cursor.moveToFirst();
		String direction = cursor.getString(0);
		cursor.close();
		Log.i(TransitDB.class.getName(),
				"Retrieved bus direction from database: " + direction);
		return direction;	
	}

	/* Returns the size of the database table in number of rows. */
	public long getTableSize(String tableName) {
		return DatabaseUtils.queryNumEntries(db, tableName);
	}

	/* Lookup transitNYC.db csv files from asset directory and use them to fill
	 * internal database tables. */
	public boolean populateDatabase() {
		Log.i(TransitDB.class.getName(),
				"At beginning of populateDatabase().");
		// Closes the read-only handle before reopening for writing, and does all deletes and
		// inserts in one transaction so a failure rolls everything back.
		close();
		db = this.getWritableDatabase();
		db.beginTransaction();
		String sqlcommand, row;
		InputStream CSVInput = null;
		BufferedReader CSVReader;
		try {
			Log.i(TransitDB.class.getName(), "Starting to populate database.");
			db.execSQL("DELETE FROM " + TABLE_STOPS);
			db.execSQL("DELETE FROM " + TABLE_SPEED);
			db.execSQL("DELETE FROM " + TABLE_ROUTING);

			// Fill stops table
			Log.v(TransitDB.class.getName(),
					"Initializating database, populating stops table");
			CSVInput = AppData.getInstance().getAppContext().getAssets()
					.open("bstops.csv");
			CSVReader = new BufferedReader(new InputStreamReader(CSVInput));
			
			while ((row = CSVReader.readLine()) != null) {
				// The express flag, the last field, is quoted because stop rows are inserted as raw
				// SQL values, so the other fields must already be valid SQL literals.
				row = row.replaceAll(",EXP$", ",'EXP'");
				sqlcommand = "INSERT INTO " + TABLE_STOPS
						+ " (" + STOP_ID + ", " + STOP_NAME + ", "
						+ STOP_LAT + ", " + STOP_LNG + ", " + STOP_LINES + ", "
						+ UPTOWN + ", " + DOWNTOWN + ", " + EAST + ", " + WEST
						+ ", " + EXP_FLAG + ") values(" + row + ");";
				Log.i(TransitDB.class.getName(), "Executing: " + sqlcommand);
				db.execSQL(sqlcommand);
			}
			CSVInput.close();
			// Fill stop speeds table
			Log.v(TransitDB.class.getName(),
					"Initializating database, populating speeds table");
			CSVInput = AppData.getInstance().getAppContext().getAssets()
					.open("speeds.csv");
			CSVReader = new BufferedReader(new InputStreamReader(CSVInput));
			while ((row = CSVReader.readLine()) != null) {
				// Wrapping every field in quotes stores each value as a text literal; a comma or
				// quote inside a field would break the statement.
				row = row.replace(",", "','");
				sqlcommand = "INSERT INTO "
						+ TABLE_SPEED + " (" + ROUTE_ID 
						+ ", " + DIRECTION_ID + ", " + DAY_OF_WEEK_ID + ", "
						+ ROUTE_TIME + ", " + SPEED
						+ ") values('" + row + "');";
				db.execSQL(sqlcommand);
			}
			CSVInput.close();
			// Fill stop routing table
			Log.v(TransitDB.class.getName(),
					"Initializating database, populating routing table");
			CSVInput = AppData.getInstance().getAppContext().getAssets()
					.open("routing.csv");
			CSVReader = new BufferedReader(new InputStreamReader(CSVInput));
			while ((row = CSVReader.readLine()) != null) {
				row = row.replace(",", "','");
				sqlcommand = "INSERT INTO "
						+ TABLE_ROUTING + " (" + ROUTE_ID 
						+ ", " + DIRECTION + ", " + UPTOWN + ", " + DOWNTOWN
						+ ", " + EAST + ", " + WEST + ", " + EXP_FLAG + ", "
						+ STOP_ID + ", " + STOP_LAT
						+ ", " + STOP_LNG + ") values('" + row + "');";
				db.execSQL(sqlcommand);
			}
			CSVInput.close();
			db.setTransactionSuccessful();
			return true;
		} catch (IOException ioe) {
			Log.e(TransitDB.class.getName(),
					"IO failure when handling database initialization file: "
							+ ioe.toString());
			// The finally block still ends the transaction, and because it was never marked
			// successful, it rolls back.
			return false;
		} catch (SQLException sqle) {
			Log.e(TransitDB.class.getName(),
					"Failed to initialize database: " + sqle.toString());
		} finally {
			db.endTransaction();
			// A failure part-way leaves its file open; closing a closed asset does nothing.
			if (CSVInput != null) {
				try {
					CSVInput.close();
				} catch (IOException ioe) {
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_STOPS); // Table of Stops
		db.execSQL(CREATE_TABLE_SPEED); // Table of Speeds
		db.execSQL(CREATE_TABLE_ROUTING); // Table of Routing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TransitDB.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// An upgrade drops the tables and recreates them empty, so populateDatabase must run again
		// afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STOPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPEED);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTING);
		onCreate(db);
	}
}
