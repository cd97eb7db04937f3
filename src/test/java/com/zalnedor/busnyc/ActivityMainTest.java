/*
 * Checks the main screen under Robolectric. It covers the texts shown on a first start, which
 * start-up dialogs appear according to the stored preference flags, and where dialog buttons and
 * the Info menu lead. Each test begins with the singletons cleared and a location set by
 * TestSupport.reset, and the activities it started are paused afterwards. Dialogs are looked up by
 * their fragment tags, so those tags are part of what is checked.
 */
package com.zalnedor.busnyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start-up of the main screen, its dialogs and the Info menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void firstStartShowsScreenAndAgreementUntilAgreed() {
		// TestSupport.populated is not called here, so this is a first start with an empty
		// database and no agreement flags stored yet.
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		TestSupport.idle();
		assertEquals("Next bus", TestSupport.text(activity, R.id.next_bus_header));
		assertEquals("Nearby Stops", TestSupport.text(activity, R.id.stops_header));
		assertEquals(activity.getString(R.string.instruction), TestSupport.text(activity, R.id.empty_message));
		assertEquals("Uptown", TestSupport.text(activity, R.id.button_uptown));
		// The latitude comes from the last known GPS location that TestSupport.reset put in place.
		assertEquals(TestSupport.LAT, AppData.getInstance().getLat(), 1e-9);

		AlertDialog eula = TestSupport.dialog(activity, "EULA");
		AlertDialog welcome = TestSupport.dialog(activity, "welcome");
		assertTrue(eula.isShowing());
		assertTrue(welcome.isShowing());
		// The EULA and welcome dialogs show at the same time, and each positive button stores its
		// own flag, which is checked below.
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.getPreferences(0).getBoolean("eulav1_read", false));
		assertTrue(activity.getPreferences(0).getBoolean("intro_read", false));

		// A second start in the same test reads the stored flags, so no start-up dialog fragment
		// is added.
		ActivityMain again = TestSupport.start(ActivityMain.class, null);
		TestSupport.idle();
		assertNull(again.getFragmentManager().findFragmentByTag("EULA"));
		assertNull(again.getFragmentManager().findFragmentByTag("welcome"));
		assertNull(again.getFragmentManager().findFragmentByTag("whatnew"));
	}

	@Test
	public void whatsNewShowsWhenVersionGrewAfterIntro() {
		ActivityMain first = TestSupport.start(ActivityMain.class, null);
		// These are the preferences that the second start reads: the intro is marked read and the
		// stored version is 0, below the 1 that is stored once What's new has been handled.
		first.getPreferences(0).edit().putBoolean("intro_read", true).putInt("app_version", 0).commit();
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		TestSupport.idle();
		AlertDialog whatsNew = TestSupport.dialog(activity, "whatnew");
		assertEquals(activity.getString(R.string.dialog_title_whats_new), shadowOf(whatsNew).getTitle());
		// The negative button of What's new leads on to the hints dialog, which is tagged NEXT.
		whatsNew.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(activity.getString(R.string.dialog_title_hints),
				shadowOf(TestSupport.dialog(activity, "NEXT")).getTitle());
		assertEquals(1, activity.getPreferences(0).getInt("app_version", 0));
	}

	@Test
	public void infoNextOpensHints() {
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		TestSupport.idle();
		shadowOf(activity).clickMenuItem(R.id.menu_info);
		TestSupport.idle();
		AlertDialog info = TestSupport.dialog(activity, "Info");
		assertEquals(activity.getString(R.string.dialog_title_info), shadowOf(info).getTitle());
		// The positive button of the Info dialog opens the same hints dialog that What's new leads
		// to.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(activity.getString(R.string.dialog_title_hints),
				shadowOf(TestSupport.dialog(activity, "NEXT")).getTitle());
	}

	@Test
	public void everyDialogIdOpens() {
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		// The titles are listed in dialog-id order, so id n must show titles[n - 1].
		int[] titles = { R.string.dialog_title_no_internet, R.string.EULA_title, R.string.dialog_title_welcome,
				R.string.dialog_title_info, R.string.dialog_title_hints, R.string.dialog_title_whats_new,
				R.string.dialog_title_database_update };
		for (int id = 1; id <= 7; id++) {
			AppDialog.newInstance(id).show(activity.getFragmentManager(), "id" + id);
			TestSupport.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(titles[id - 1]), shadowOf(dialog).getTitle());
		}
		// GIVEN_DIALOG shows a Dialog that is handed in instead of building one, and the Play
		// services error dialog fills that role here.
		Dialog error = GooglePlayServicesUtil.getErrorDialog(2, activity, 9000);
		AppDialog.newInstance(AppDialog.GIVEN_DIALOG).show(activity.getFragmentManager(), error);
		TestSupport.idle();
		assertTrue(error.isShowing());
	}

	@Test
	public void noInternetDialogOpensSettings() {
		ActivityMain activity = TestSupport.start(ActivityMain.class, null);
		AppDialog.newInstance(AppDialog.NO_INTERNET).show(activity.getFragmentManager(), "INTERNET");
		TestSupport.idle();
		TestSupport.dialog(activity, "INTERNET").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The positive button must start an activity whose action opens the system settings.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(android.provider.Settings.ACTION_SETTINGS, settings.getAction());
	}
}
