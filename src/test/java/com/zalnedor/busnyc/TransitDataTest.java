/*
 * Tests the transit database and the nearby-stop queries built on it, both directly through
 * TransitDB and through the main screen's stop list. Most tests fill the database from the shipped
 * assets with TestSupport.populated first. The first test leaves it empty to exercise the fill
 * that a first start runs. The bus filter, the chosen direction and the location are all kept in
 * AppData, so tests either set them there and read TransitDB, or start the screen and wait for its
 * background load to reach the expected row count.
 */
package com.zalnedor.busnyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The transit database, the nearby stops, the direction picker and the bus type filter. */
@RunWith(RobolectricTestRunner.class)
public class TransitDataTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void firstStartFillsDatabaseOnce() throws Exception {
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		// With no database version stored, the start opens a progress dialog and fills the tables
		// in the background.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// The fill ends by storing database version 2, so waiting on that value waits for the fill
		// to finish.
		TestSupport.await(() -> activity.getPreferences(0).getInt("current_db_version", 0) == 2);
		assertEquals(46, TransitDB.getInstance().getTableSize(TransitDB.TABLE_STOPS));
		assertEquals(90, TransitDB.getInstance().getTableSize(TransitDB.TABLE_SPEED));
		assertEquals(52, TransitDB.getInstance().getTableSize(TransitDB.TABLE_ROUTING));

		// reset clears the singletons but not the stored version or the tables. A second start
		// therefore runs no fill and still sees the same 46 stops.
		TestSupport.reset();
		TestSupport.start(ActivityMain.class, null);
		assertFalse(AppData.getInstance().isAsyncPopulateDatabaseRunning());
		assertEquals(46, TransitDB.getInstance().getTableSize(TransitDB.TABLE_STOPS));
	}

	@Test
	public void stopNamedForAnExpresswayIsFilledIn() throws Exception {
		// The shipped assets, and a stop whose name holds the letters EXP, as an expressway's does.
		File apk = File.createTempFile("assets", ".zip");
		apk.deleteOnExit();
		// bstops.csv is the last entry opened, so the line written after the loop is appended to
		// it as one extra stop row.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String name : new String[] { "speeds.csv", "routing.csv", "bstops.csv" }) {
				out.putNextEntry(new ZipEntry("assets/" + name));
				out.write(Files.readAllBytes(Paths.get("src/main/assets", name)));
			}
			out.write("401099,'E 34 St/QUEENS MIDTOWN EXPWY',40.7445,-73.9718,'M34+',0,0,1,0,''\n".getBytes());
		}
		// The archive is added as an asset path and handed out through a context wrapper, so
		// populateDatabase reads these assets in place of the app's own.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		AppData.getInstance().setAppContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
		assertTrue(TransitDB.getInstance().populateDatabase());
		List<String> names = new ArrayList<>();
		Cursor stops = TransitDB.getInstance().getNearbyStops(TestSupport.LAT, TestSupport.LNG, 100);
		while (stops.moveToNext()) {
			names.add(stops.getString(stops.getColumnIndex("stop_name")));
		}
		assertTrue(names.contains("E 34 St/QUEENS MIDTOWN EXPWY"));
		AppData.getInstance().setBusFilter(AppData.ONLY_EXPRESS);
		// The express-only filter still finds 8 stops, as it does without the extra row, so EXP in
		// a stop name does not make the stop express.
		assertEquals(8, TransitDB.getInstance().getNearbyStops(TestSupport.LAT, TestSupport.LNG, 100).getCount());
	}

	@Test
	public void nearbyStopsNearestFirst() {
		TestSupport.populated();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		ListView stops = activity.getListView();
		TestSupport.await(() -> stops.getAdapter().getCount() == 38);
		// Row 0 holds the stop name, its lines, an empty field and the distance.
		assertEquals("6 Av/W 39 St|M5 M7||0.1 mi", TestSupport.row(stops, 0));
		double last = 0;
		for (String row : TestSupport.rows(stops)) {
			assertTrue(row, row.matches(".*\\|\\d+\\.\\d mi"));
			// Takes the miles from the last field and checks that they never decrease down the
			// list.
			double miles = Double.parseDouble(row.replaceAll(".*\\|(\\S+) mi", "$1"));
			assertTrue(miles >= last);
			last = miles;
		}

		// About ten miles north the stops lie on both sides of 10 mi; the nearest still come first.
		Cursor far = TransitDB.getInstance().getNearbyStops(TestSupport.LAT + 0.1, TestSupport.LNG, 4);
		List<String> miles = new ArrayList<>();
		while (far.moveToNext()) {
			miles.add(far.getString(far.getColumnIndex("stop_dist")));
		}
		assertEquals(Arrays.asList("8.4 mi", "8.4 mi", "8.6 mi", "8.8 mi"), miles);
	}

	@Test
	public void noLocationFixListsNoStopsUntilOneComes() throws Exception {
		TestSupport.populated();
		Location fix = ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Without a fix, AppData's latitude stays at 0 and the list stays empty. Restoring the fix
		// and resuming again must then fill the list.
		TestSupport.locate(null);
		ActivityController<ActivityMain> controller = TestSupport.controller(ActivityMain.class, null);
		controller.pause().resume();
		TestSupport.idle();
		assertEquals(0, AppData.getInstance().getLat(), 0);
		assertEquals(0, controller.get().getListView().getAdapter().getCount());

		TestSupport.locate(fix);
		controller.pause().resume();
		TestSupport.await(() -> controller.get().getListView().getAdapter().getCount() == 38);
	}

	@Test
	public void directionPickToggles() {
		TestSupport.populated();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		ListView stops = activity.getListView();
		TestSupport.await(() -> stops.getAdapter().getCount() == 38);

		activity.findViewById(R.id.button_uptown).performClick();
		assertEquals("Next Bus going Uptown", TestSupport.text(activity, R.id.next_bus_header));
		assertEquals("Nearby Stops - Uptown", TestSupport.text(activity, R.id.stops_header));
		// Uptown narrows the 38 stops to 6, and column() shows that every one of them has 1 in its
		// Uptown column.
		TestSupport.await(() -> stops.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList(1), column(activity, "Uptown"));

		// A second click on the same button turns the direction off again. The plain headers and
		// the instruction come back along with the full 38 stops, while the stored direction reads
		// "1".
		activity.findViewById(R.id.button_uptown).performClick();
		assertEquals("Next Bus", TestSupport.text(activity, R.id.next_bus_header));
		assertEquals("Nearby Stops", TestSupport.text(activity, R.id.stops_header));
		assertEquals(activity.getString(R.string.instruction), TestSupport.text(activity, R.id.empty_message));
		assertEquals("1", AppData.getInstance().getDirection());
		TestSupport.await(() -> stops.getAdapter().getCount() == 38);

		// Directions held in strings built at run time mean the same as the literals.
		AppData.getInstance().setDirection(new StringBuilder("1").toString());
		// Loader 1, run directly on this thread, returns null for this direction.
		assertNull(((AsyncCursorLoader) activity.getLoaderManager().<Cursor>getLoader(1)).loadInBackground());
		AppData.getInstance().setDirection(new StringBuilder("East").toString());
		// A new start keeps a direction that was set beforehand in AppData.
		TestSupport.start(ActivityMain.class, null);
		assertEquals("East", AppData.getInstance().getDirection());
	}

	@Test
	public void expressFilterIsKeptAndRestored() throws Exception {
		TestSupport.populated();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		TestSupport.await(() -> activity.getListView().getAdapter().getCount() == 38);
		Spinner spinner = TestSupport.find(activity, Spinner.class, null);
		// Position 1 of the bus-type spinner is Express. Choosing it reloads the list to 8 stops,
		// all flagged EXP, and stores filter 1.
		spinner.setSelection(1);
		assertEquals("Express", spinner.getSelectedItem());
		TestSupport.await(() -> activity.getListView().getAdapter().getCount() == 8);
		assertEquals(Arrays.asList("EXP"), column(activity, "exp_flag"));
		assertEquals(1, activity.getPreferences(0).getInt("bus_filter", 0));

		// reset clears AppData, so the spinner position and filter after the restart must come
		// from the saved bus_filter preference.
		TestSupport.reset();
		ActivityMain again = TestSupport.start(ActivityMain.class, null);
		TestSupport.await(() -> again.getListView().getAdapter().getCount() == 8);
		assertEquals(1, TestSupport.find(again, Spinner.class, null).getSelectedItemPosition());
		assertEquals(AppData.ONLY_EXPRESS, AppData.getInstance().getBusFilter());
	}

	@Test
	public void nearbyLinesWithinRangeAtTheirNearestStop() {
		TestSupport.populated();
		AppData.getInstance().setBusFilter(AppData.ALL_BUSES);
		// Each nearby line is paired with its nearest stop. At the "500" range M34+ at 401053
		// drops out while M42 stays.
		assertEquals(Arrays.asList("M5 401003", "M7 401003", "BXM2 401072"),
				lines(TransitDB.getInstance().getNearbyLines(TestSupport.LAT, TestSupport.LNG, "800", "Uptown")));
		assertEquals(Arrays.asList("M42 401034", "M34+ 401053"),
				lines(TransitDB.getInstance().getNearbyLines(TestSupport.LAT, TestSupport.LNG, "800", "East")));
		assertEquals(Arrays.asList("M42 401034"),
				lines(TransitDB.getInstance().getNearbyLines(TestSupport.LAT, TestSupport.LNG, "500", "East")));
	}

	@Test
	public void stopLinesFollowTheFilter() {
		TestSupport.populated();
		TransitDB db = TransitDB.getInstance();
		// Under the default filter, stop 401003 has the lines M5 and M7. Under express-only that
		// stop has none, while 401082 has BXM2.
		assertEquals(Arrays.asList("M5 401003", "M7 401003"), lines(db.getStopLines(TestSupport.LAT, TestSupport.LNG, 401003)));
		AppData.getInstance().setBusFilter(AppData.ONLY_EXPRESS);
		assertEquals(0, db.getStopLines(TestSupport.LAT, TestSupport.LNG, 401003).getCount());
		assertEquals(Arrays.asList("BXM2 401082"), lines(db.getStopLines(TestSupport.LAT, TestSupport.LNG, 401082)));
	}

	@Test
	public void nearbyStopsByBusType() {
		TestSupport.populated();
		int[] counts = { 38, 8, 46 };
		// The filters run from ONLY_LOCAL to ALL_BUSES and index counts directly: 38, 8 and 46
		// stops. Express rows number 0 only under the local filter.
		for (int filter = AppData.ONLY_LOCAL; filter <= AppData.ALL_BUSES; filter++) {
			AppData.getInstance().setBusFilter(filter);
			Cursor stops = TransitDB.getInstance().getNearbyStops(TestSupport.LAT, TestSupport.LNG, 100);
			assertEquals(counts[filter], stops.getCount());
			int express = 0;
			while (stops.moveToNext()) {
				express += "EXP".equals(stops.getString(stops.getColumnIndex("exp_flag"))) ? 1 : 0;
			}
			assertEquals(filter == AppData.ONLY_LOCAL ? 0 : 8, express);
		}
		// The last argument caps the row count, here at 5.
		assertEquals(5, TransitDB.getInstance().getNearbyStops(TestSupport.LAT, TestSupport.LNG, 5).getCount());
	}

	@Test
	public void busSpeedByTimeBandWithNextDayRetryAndDefault() {
		TestSupport.populated();
		TransitDB db = TransitDB.getInstance();
		// 30000 s after midnight is 08:20, which falls in M7's band from 07:00 at 3.2 m/s. 3600 s
		// is 01:00, which yields the 19:00 band's 5.2 m/s. The unknown line Q99 gets 5.0.
		assertEquals(3.2, db.getBusSpeed("M7", "1", "0", 30000), 1e-9);
		assertEquals(5.2, db.getBusSpeed("M7", "1", "0", 3600), 1e-9);
		assertEquals(5.0, db.getBusSpeed("Q99", "0", "0", 30000), 1e-9);
	}

	private static List<Object> column(ActivityMain activity, String name) {
		List<Object> values = new ArrayList<>();
		// Walks the activity's stop cursor and keeps each distinct value in the order first seen.
		// Each value is kept as an Integer or a String according to the column's type.
		Cursor cursor = activity.mCursorStops;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Object value = cursor.getType(cursor.getColumnIndex(name)) == Cursor.FIELD_TYPE_INTEGER
					? (Object) cursor.getInt(cursor.getColumnIndex(name)) : cursor.getString(cursor.getColumnIndex(name));
			if (!values.contains(value)) {
				values.add(value);
			}
		}
		return values;
	}

	private static List<String> lines(Cursor cursor) {
		List<String> lines = new ArrayList<>();
		// Iterates from the cursor's current position, so it expects a cursor that has not been
		// moved yet. Each entry is a route id followed by a stop id.
		while (cursor.moveToNext()) {
			lines.add(cursor.getString(cursor.getColumnIndex("route_id")) + " "
					+ cursor.getLong(cursor.getColumnIndex("stop_id")));
		}
		return lines;
	}
}
