/*
 * Drives arrival lookups from end to end against the local bus-time server that TestSupport runs,
 * with the transit database filled before each test. The screen tests tap a stop or a direction,
 * wait with TestSupport.await for loads on real background threads, and read each row as its
 * TextView texts joined by '|'. The later tests set TestSupport.fixedAnswer to a hand-built JSON
 * answer, call BusTimeJSON directly and read the cached rows back from AppData. This lets every
 * expected ETA, distance and flag be traced from the numbers in the answer.
 */
package com.zalnedor.busnyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bus arrivals from the bus-time service, the route screen and the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {
	/**
	 * This is the alert text that the server's default answer attaches to the lines at stop
	 * 401003. It must lead the first arrival row and appear only once for both lines.
	 */
	private static final String ALERT_M5 = "Uptown M5 and M7 buses make no stop at 6 Av/W 43 St";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Filling the database here means the stop list appears straight away instead of after a
		// first-start fill.
		TestSupport.populated();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	private static ActivityMain startAndTapNearestStop() {
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		ListView stops = activity.getListView();
		// Under the default filter 38 stops are listed. Row 0 is the nearest, 6 Av/W 39 St, which
		// is stop 401003.
		TestSupport.await(() -> stops.getAdapter().getCount() == 38);
		shadowOf(stops).performItemClick(0);
		return activity;
	}

	private static ListView arrivals(ActivityMain activity) {
		return (ListView) activity.findViewById(R.id.result_list);
	}

	/** bus_line of each arrival row, "alert:" and its header for alert rows. */
	private static List<String> lines(Cursor cursor) {
		List<String> lines = new ArrayList<>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Alert rows carry a null bus_line, so that is how they are told apart, and they are
			// labelled with their alert_header instead.
			String line = cursor.getString(cursor.getColumnIndex("bus_line"));
			lines.add(line != null ? line : "alert:" + cursor.getString(cursor.getColumnIndex("alert_header")));
		}
		return lines;
	}

	@Test
	public void stopTapShowsArrivalsOfItsLinesAndAlertOnce() {
		ActivityMain activity = startAndTapNearestStop();
		assertEquals("Next Bus at 6 Av/W 39 St", TestSupport.text(activity, R.id.next_bus_header));
		ListView list = arrivals(activity);
		// The three rows are the service alert once, followed by M5 and M7, the two lines at this
		// stop.
		TestSupport.await(() -> list.getAdapter().getCount() == 3);
		assertEquals("[alert:Service Alert, M5, M7]", lines(AppData.getInstance().getBusArrivals()).toString());
		assertTrue(TestSupport.row(list, 0).startsWith("Service Alert|" + ALERT_M5));
		String m5 = TestSupport.row(list, 1);
		// The trailing part accepts either a Next header with a list of minutes or two empty
		// fields.
		assertTrue(m5, m5.matches("M5\\|\\|Uptown\\|\\d+ min\\|.+\\|6 Av/W 39 St\\|0\\.1 mi\\|(Next\\|\\d+(, \\d+)* min|\\|)"));
		Cursor cursor = AppData.getInstance().getBusArrivals();
		cursor.moveToPosition(1);
		// bus_line_html wraps the line name in a font colour tag for display.
		assertEquals("<font color=#33B5E5>M5</font>", cursor.getString(cursor.getColumnIndex("bus_line_html")));
	}

	@Test
	public void directionShowsNearbyLinesHeadingThere() {
		// The main screen reads its settings from preferences named ActivityMain, so the filter
		// has to be set before it starts. With all buses, 46 stops are listed.
		activityPrefs().putInt("bus_filter", AppData.ALL_BUSES).commit();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		TestSupport.await(() -> activity.getListView().getAdapter().getCount() == 46);
		activity.findViewById(R.id.button_downtown).performClick();
		ListView list = arrivals(activity);
		// The test waits on the direction load status as well as the row count, so the rows it
		// checks come from a finished direction load.
		TestSupport.await(() -> list.getAdapter().getCount() == 4 && AppData.getInstance().getDirectionLoadStatus() == 1);
		// Heading Downtown brings in the express line BXM2 beside M5 and M7, and its row carries
		// EXP in the second field.
		assertEquals("[alert:Service Alert, BXM2, M5, M7]", lines(AppData.getInstance().getBusArrivals()).toString());
		List<String> rows = TestSupport.rows(list);
		assertTrue(rows.get(1), rows.get(1).startsWith("BXM2|EXP|Downtown|"));
		assertTrue(rows.get(2), rows.get(2).startsWith("M5||Downtown|"));
	}

	@Test
	public void noNearbyLinesAlertDoesNotOpenSite() {
		activityPrefs().putInt("bus_filter", AppData.ONLY_EXPRESS).commit();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		// With the express-only filter there are 8 stops, and East then finds no express line
		// within range, which the single row explains.
		TestSupport.await(() -> activity.getListView().getAdapter().getCount() == 8);
		activity.findViewById(R.id.button_east).performClick();
		ListView list = arrivals(activity);
		TestSupport.await(() -> list.getAdapter().getCount() == 1);
		assertEquals("No nearby bus lines found|Could not find any MTA New York City buses heading East within 0.5 mi."
				+ " Most likely you are outside the covered New York City area.", TestSupport.row(list, 0));
		shadowOf(list).performItemClick(0);
		// Unlike the failed-request alert below, tapping this alert starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedRequestShowsNoBusesAlertThatOpensSite() {
		// A 500 status with an empty body makes the request fail, which leaves the single 'No
		// buses en route' row.
		TestSupport.fixedStatus = 500;
		TestSupport.fixedAnswer = "";
		ActivityMain activity = startAndTapNearestStop();
		ListView list = arrivals(activity);
		TestSupport.await(() -> list.getAdapter().getCount() == 1);
		assertEquals("No buses en route|Could not find any buses currently serving the selected stop. "
				+ "Check mta.info for information on bus service in your area.", TestSupport.row(list, 0));
		shadowOf(list).performItemClick(0);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.mta.info", site.getDataString());
	}

	@Test
	public void refreshButtonSpinsAndReloads() {
		ActivityMain activity = startAndTapNearestStop();
		TestSupport.await(() -> arrivals(activity).getAdapter().getCount() == 3);
		// The cache is emptied and the cursor currently shown is kept, so the waits below pass
		// only after a fresh load has filled the cache again and the old cursor has been closed.
		AppData.getInstance().deleteAll();
		Cursor shown = ((android.support.v4.widget.CursorAdapter) arrivals(activity).getAdapter()).getCursor();
		View refresh = TestSupport.find(activity, TextView.class, "Refresh");
		refresh.performClick();
		// While it loads, the Refresh view runs an animation set to repeat without end.
		assertEquals(Animation.INFINITE, refresh.getAnimation().getRepeatCount());
		TestSupport.await(() -> AppData.getInstance().getBusArrivals().getCount() == 3);
		TestSupport.await(shown::isClosed); // the rows that a reload replaces are released
	}

	@Test
	public void arrivalTapOpensRouteWithStopsAfterTheAskedOne() {
		ActivityMain activity = startAndTapNearestStop();
		ListView list = arrivals(activity);
		TestSupport.await(() -> list.getAdapter().getCount() == 3);
		shadowOf(list).performItemClick(1);
		// Tapping an arrival narrows the cached arrivals to the line of that row, here M5.
		assertEquals("[M5]", lines(AppData.getInstance().getBusArrivals()).toString());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent that was started is replayed into a new route screen, which shows the tapped
		// row's line, direction, stop and ETA.
		ActivityShowBusRoute route = TestSupport.start(ActivityShowBusRoute.class, intent);
		assertEquals("M5", TestSupport.text(route, R.id.busline));
		assertEquals("Uptown", TestSupport.text(route, R.id.direction));
		assertEquals("6 Av/W 39 St", TestSupport.text(route, R.id.stop0));
		assertTrue(TestSupport.text(route, R.id.eta0).matches("\\d+ min"));
		ListView next = route.getListView();
		// The next stops load in the background. Each row shows a stop name, the minutes after the
		// tapped stop and a clock time.
		TestSupport.await(() -> next.getAdapter().getCount() == 3);
		List<String> rows = TestSupport.rows(next);
		String[] names = { "6 Av/W 43 St", "6 Av/W 47 St", "6 Av/W 51 St" };
		for (int i = 0; i < 3; i++) {
			assertTrue(rows.get(i), rows.get(i).matches(names[i] + "\\|\\+\\d+ min\\|\\d{1,2}:\\d\\d.*"));
		}
		assertEquals(1, next.getAdapter().getItemViewType(2));

		shadowOf(route).clickMenuItem(R.id.menu_info);
		TestSupport.idle();
		assertTrue(TestSupport.dialog(route, "Info").isShowing());
		// The home button goes up by starting the main screen.
		shadowOf(route).clickMenuItem(android.R.id.home);
		assertEquals(ActivityMain.class.getName(), shadowOf(route).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void debugScreenListsCachedArrivalsAndRequeries() {
		ActivityMain activity = startAndTapNearestStop();
		TestSupport.await(() -> arrivals(activity).getAdapter().getCount() == 3);
		TestSupport.finish(); // the main screen's refreshes stop before the debug screen reads the cache
		// The debug screen takes the stop id and stop name as extras, under the same keys the main
		// screen uses.
		Intent intent = new Intent(activity, ActivityShowDebugInfo.class)
				.putExtra(ActivityMain.EXTRA_STOP_ID, 401003L).putExtra(ActivityMain.EXTRA_STOP_NAME, "6 Av/W 39 St");
		ActivityShowDebugInfo debug = TestSupport.start(ActivityShowDebugInfo.class, intent);
		assertEquals("6 Av/W 39 St", TestSupport.text(debug, R.id.next_bus_header));
		ListView list = debug.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The first row is M5 with its ETA, followed by raw fields such as depTime.
		assertTrue(TestSupport.row(list, 0), TestSupport.row(list, 0).matches("(?s)M5\\|\\d+ min, .*depTime: .*"));
		AppData.getInstance().deleteAll();
		// With the cache emptied, a tap queries it again and the list drops to no rows.
		shadowOf(list).performItemClick(0);
		TestSupport.await(() -> list.getAdapter().getCount() == 0);
	}

	// Rules of BusTimeJSON on fixed answers. M5 and M7 at stop 401003 head Uptown (direction 0);
	// weekday speeds from 07:00 are 3.0 (M5) and 3.2 (M7) m/s, from 19:00 5.0 and 5.2 m/s.

	private static String visit(String line, String recorded, String departure, double fromCall, double along,
			String presentable, String onward) {
		// Builds one visit to stop 401003 in direction 0, recorded at the given time, for a trip
		// that leaves its origin at the departure time. fromCall is the bus's distance to the stop
		// in metres, and along is the stop's distance along the route.
		return "{\"RecordedAtTime\":\"2026-12-14T" + recorded + ".000-05:00\",\"MonitoredVehicleJourney\":{"
				+ "\"LineRef\":\"MTA NYCT_" + line + "\",\"DirectionRef\":\"0\",\"VehicleRef\":\"MTA NYCT_7001\","
				+ "\"FramedVehicleJourneyRef\":{\"DatedVehicleJourneyRef\":\"MTA NYCT_" + line + "-Weekday-1\"},"
				+ "\"OriginAimedDepartureTime\":\"2026-12-14T" + departure + ".000-05:00\",\"MonitoredCall\":{"
				+ "\"StopPointRef\":\"MTA_401003\",\"StopPointName\":\"6 Av/W 39 St\",\"Extensions\":{\"Distances\":{"
				+ "\"PresentableDistance\":\"" + presentable + "\",\"DistanceFromCall\":" + fromCall
				+ ",\"CallDistanceAlongRoute\":" + along + "}}},\"OnwardCalls\":{" + onward + "}}}";
	}

	private static String answer(String now, String... visits) {
		// The ResponseTimestamp is the 'now' from which a report's age is measured.
		return "{\"Siri\":{\"ServiceDelivery\":{\"ResponseTimestamp\":\"2026-12-14T" + now
				+ ".000-05:00\",\"StopMonitoringDelivery\":[{\"MonitoredStopVisit\":[" + String.join(",", visits)
				+ "]}]}}}";
	}

	private static ArrivalRow arrival(String line, String answer) {
		// The cache is emptied first, so the single row read back comes from this answer alone.
		AppData.getInstance().deleteAll();
		TestSupport.fixedAnswer = answer;
		// The last argument is the express flag, empty here, unlike the "EXP" passed for BXM2
		// below.
		BusTimeJSON.updateArrivalsNext(401003L, 450, line, "");
		return new ArrivalRow(AppData.getInstance().getBusArrivals());
	}

	/** The first arrival row, read by column name. */
	private static final class ArrivalRow {
		final Cursor cursor;

		ArrivalRow(Cursor cursor) {
			this.cursor = cursor;
			// The test fails unless the answer yields exactly one row. With several visits, the
			// later buses go into that row's next column.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
		}

		String get(String column) {
			return cursor.getString(cursor.getColumnIndex(column));
		}
	}

	@Test
	public void etaFromDistanceAndTableSpeedLessReportAgeWithNextBuses() {
		// The first bus is 1200 m away and M5 runs at 3.0 m/s at 08:10, so it needs 400 s. Taking
		// off the 30 s since it was recorded leaves 370 s, about 6.2 min, shown as 6 min.
		ArrivalRow row = arrival("M5", answer("08:10:30",
				visit("M5", "08:10:00", "08:00:00", 1200, 2000, "2 stops away", ""),
				visit("M5", "08:10:00", "07:52:00", 1350, 2000, "3 stops away", ""),
				visit("M5", "08:10:00", "07:44:00", 2730, 2000, "1.7 miles away", "")));
		assertEquals("6 min", row.get("eta"));
		assertEquals("2 stops away", row.get("eta_comment"));
		assertEquals("Next", row.get("next_header"));
		// The other buses work out the same way: (1350 / 3.0) - 30 = 420 s, which is 7 min, and
		// (2730 / 3.0) - 30 = 880 s, about 14.7 min, shown as 15.
		assertEquals("7, 15 min", row.get("next"));
		assertEquals("0.3 mi", row.get("stop_dist"));
		assertEquals(5.0, Double.parseDouble(row.get("stop_mins")), 1e-9);
		assertEquals("Uptown", row.get("direction"));
		assertFalse(row.get("bus_disttext").contains("Serving previous trip"));
	}

	@Test
	public void busBeforeItsDepartureServesPreviousTrip() {
		// The trip leaves 570 s after now, at 08:20:00, and then needs 400 s for the 1200 m at 3.0
		// m/s. That gives 970 s, about 16 min, and the comment adds the 10 minutes of layover.
		ArrivalRow waiting = arrival("M5", answer("08:10:30",
				visit("M5", "08:10:00", "08:20:00", 1200, 1200, "0.7 miles away", "")));
		assertEquals("16 min", waiting.get("eta"));
		assertEquals("0.7 mi  + 10 min layover", waiting.get("eta_comment"));
		assertTrue(waiting.get("bus_disttext").contains("Serving previous trip \n"));
		assertNull(waiting.get("next"));

		// The departure time has already passed, yet the bus is still 1500 m out, further than the
		// stop lies along the route, so the row is marked as delayed. The ETA is (1500 / 3.0) - 30
		// = 470 s, about 8 min.
		ArrivalRow late = arrival("M5", answer("08:10:30",
				visit("M5", "08:10:00", "08:10:10", 1500, 1200, "0.9 miles away", "")));
		assertEquals("8 min", late.get("eta"));
		assertEquals("0.9 miles away", late.get("eta_comment"));
		assertTrue(late.get("bus_disttext").contains("Serving previous trip (delayed)"));
	}

	@Test
	public void departureBeforeMidnightRollsOver() {
		// A departure at 23:50 against a now of 00:10:30 counts as 20 minutes earlier, not as a
		// time later that day. Using M7's 5.2 m/s, (1200 / 5.2) - 30 is about 201 s, which is 3
		// min.
		ArrivalRow row = arrival("M7", answer("00:10:30",
				visit("M7", "00:10:00", "23:50:00", 1200, 2000, "2 stops away", "")));
		assertEquals("3 min", row.get("eta"));
		assertTrue(row.get("bus_disttext"), row.get("bus_disttext").contains("deMins: 20,"));
		assertFalse(row.get("bus_disttext").contains("Serving previous trip"));
	}

	@Test
	public void lineRefCarriesAgencyAndEncodedPlus() {
		TestSupport.fixedAnswer = answer("08:10:30");
		BusTimeJSON.updateArrivalsNext(401072L, 300, "BXM2", "EXP");
		// The express line gets a different agency prefix in LineRef. For M34+ the space is
		// encoded as %20 and the plus sign as %2B.
		assertTrue(TestSupport.lastQuery, TestSupport.lastQuery.endsWith("&MonitoringRef=401072&LineRef=MTABC_BXM2&MaximumStopVisits=3"));
		BusTimeJSON.updateArrivalsNext(401053L, 300, "M34+", "");
		assertTrue(TestSupport.lastQuery, TestSupport.lastQuery.endsWith("&LineRef=MTA%20NYCT_M34%2B&MaximumStopVisits=3"));
		// An answer with no visits leaves no arrival rows.
		assertEquals(0, AppData.getInstance().getBusArrivals().getCount());
	}

	@Test
	public void nextStopsAreThoseAfterTheAskedStop() {
		// The onward calls list stops both before and after 401003, each with its distance from
		// the bus, and only the stops past 401003 are kept.
		String onward = "\"OnwardCall\":[" + call(401002, 100) + "," + call(401003, 500) + "," + call(401004, 1400)
				+ "," + call(401005, 2300) + "]";
		TestSupport.fixedAnswer = answer("08:10:30", visit("M5", "08:10:00", "08:00:00", 500, 1300, "1 stop away", onward));
		BusTimeJSON.getNextStops(401003L, "M5");
		assertTrue(TestSupport.lastQuery, TestSupport.lastQuery.endsWith("&MaximumStopVisits=1&StopMonitoringDetailLevel=calls"));
		Cursor stops = AppData.getInstance().getNextStops();
		assertEquals(2, stops.getCount());
		// 43 St lies 1400 - 500 = 900 m past the asked stop, which at 3.0 m/s is 300 s, shown as
		// +5 min. 47 St lies 1800 m past it, which is 600 s, shown as +10 min.
		assertEquals("6 Av/W 43 St +5 min 300", stops.getString(1) + " " + stops.getString(3) + " " + stops.getInt(2));
		stops.moveToNext();
		assertEquals("6 Av/W 47 St +10 min 600", stops.getString(1) + " " + stops.getString(3) + " " + stops.getInt(2));
	}

	private static String call(long stopId, double fromCall) {
		// Each stop is named from its id: 401002 is 35 St and each following id is 4 streets
		// further on, so 401004 is 43 St.
		return "{\"StopPointRef\":\"MTA_" + stopId + "\",\"StopPointName\":\"6 Av/W " + (35 + (stopId - 401002) * 4)
				+ " St\",\"Extensions\":{\"Distances\":{\"DistanceFromCall\":" + fromCall + "}}}";
	}

	private static android.content.SharedPreferences.Editor activityPrefs() {
		// This is the main screen's own preferences file, so values written here are read as that
		// screen's settings.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ActivityMain", 0).edit();
	}
}
