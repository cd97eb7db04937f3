package com.zalnedor.busnyc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up of the tests: fresh app singletons, a location, the bus-time server, waits. */
final class TestSupport {
	static final double LAT = 40.7536;
	static final double LNG = -73.9832;

	/** Answer of the bus-time server: null hands the request to the stand-in, else this body. */
	static volatile String fixedAnswer;
	static volatile int fixedStatus = 200;
	static volatile String lastQuery;
	private static HttpServer server;
	private static final List<ActivityController<?>> started = new ArrayList<>();

	private TestSupport() {
	}

	/** Clears the app's singletons, points BusTimeJSON at this JVM's server and sets a location. */
	static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { AppData.class, TransitDB.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		fixedAnswer = null;
		fixedStatus = 200;
		if (server == null) {
			server = BusTimeFixture.start();
			System.setProperty("busnyc.bustime.url",
					"http://127.0.0.1:" + server.getAddress().getPort() + bustime.BusTimeServer.PATH);
		}
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LNG);
		locate(location);
	}

	/** Sets the device's last known location; null for a device with no fix yet. */
	static void locate(Location location) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Fills the transit database from the assets as a first start would, and records its version. */
	static void populated() {
		AppData.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		if (!TransitDB.getInstance().populateDatabase()) {
			fail("database not filled");
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("ActivityMain", 0).edit()
				.putInt("current_db_version", TransitDB.DATABASE_VERSION).commit();
	}

	/**
	 * Lets a first-run fill end and pauses every activity that a test started, so that neither
	 * outlives its test.
	 */
	static void finish() {
		ActivityMain.AsyncPopulateDatabase fill = AppData.getInstance().getAsyncPopulateDatabase();
		if (fill != null) {
			await(() -> fill.getStatus() == android.os.AsyncTask.Status.FINISHED);
		}
		for (ActivityController<?> controller : started) {
			controller.pause();
		}
		started.clear();
	}

	static <T extends Activity> T start(Class<T> activityClass, android.content.Intent intent) {
		return controller(activityClass, intent).get();
	}

	static <T extends Activity> ActivityController<T> controller(Class<T> activityClass, android.content.Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		started.add(controller);
		return controller;
	}

	/** Runs the main looper until the condition holds; background loads run on real threads. */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a list row's TextViews, joined by '|'. */
	static String row(ListView list, int position) {
		StringBuilder text = new StringBuilder();
		collect(list.getAdapter().getView(position, null, list), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView) {
			text.append(text.length() > 0 ? "|" : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(list, i));
		}
		return rows;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog(Activity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
	}

	/** The first view of the given class in the activity's window, action bar included. */
	static <V extends View> V find(Activity activity, Class<V> viewClass, String text) {
		return find(activity.getWindow().getDecorView(), viewClass, text);
	}

	private static <V extends View> V find(View view, Class<V> viewClass, String text) {
		if (viewClass.isInstance(view)
				&& (text == null || text.equals(((TextView) view).getText().toString()))) {
			return viewClass.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), viewClass, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The bus-time server of the tests: the stand-in, or a fixed answer that a test sets. */
	static final class BusTimeFixture {
		static HttpServer start() throws Exception {
			bustime.BusTimeServer standIn = new bustime.BusTimeServer();
			HttpServer http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext(bustime.BusTimeServer.PATH, exchange -> {
				lastQuery = exchange.getRequestURI().getRawQuery();
				String answer = fixedAnswer;
				if (answer == null) {
					standIn.handle(exchange);
					return;
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(fixedStatus, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			http.start();
			return http;
		}
	}
}
