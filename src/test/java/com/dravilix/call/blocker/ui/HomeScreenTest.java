/*
 * Robolectric tests that run the launch screen and MainActivity through their lifecycles, then
 * check what they left behind: intents recorded by each ShadowActivity, the default shared
 * preferences, and the backup copy of the database. Every test builds fresh activities, so one
 * test can create MainActivity twice against the same preferences. The ad client's static endAd
 * flag outlives a test, so it is reset after each one.
 */
package com.dravilix.call.blocker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.call.blocker.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetAdClient() {
		// This is static, so without the reset the true value set in the Back test would carry
		// into later tests and make their Back presses open the end wall.
		Dexati.endAd = false;
	}

	private MainActivity home() {
		// setup() runs create, start, postCreate, resume and visible, so every onCreate side
		// effect has already happened when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launcherOpensHomeScreen() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// Pops the oldest intent the activity started, or gives null if it started none.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void firstLaunchTurnsBlockingAndNotificationsOnOnce() {
		home();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(preferences.getBoolean("enable", false));
		assertTrue(preferences.getBoolean("enable_notification", false));
		// After the first create both flags read true. Writing false and creating again must still
		// read false, so the defaults are applied only when absent, not on every start.
		preferences.edit().putBoolean("enable", false).commit();
		home();
		assertFalse(preferences.getBoolean("enable", true));
	}

	@Test
	public void everyCreateBacksUpTheDatabase() throws Exception {
		MainActivity main = home();
		File backup = new File(main.getFilesDir(), "backup/lite.db");
		assertTrue(backup.length() > 0);
		// Byte-for-byte equality shows the backup is a copy of the live database file, which a
		// non-empty file alone would not.
		assertArrayEquals(Files.readAllBytes(main.getDatabasePath("lite.db").toPath()), Files.readAllBytes(backup.toPath()));
	}

	@Test
	public void buttonsOpenTheirScreensAndLinks() {
		MainActivity main = home();
		ShadowActivity shadow = shadowOf(main);
		int[] screens = { R.id.button_blacklist, R.id.button_history, R.id.button_preferences };
		Class<?>[] opened = { BlackListActivity.class, BlockedCallHistoryActivity.class, PreferencesActivity.class };
		for (int i = 0; i < screens.length; i++) {
			main.findViewById(screens[i]).performClick();
			// Popping each intent right after its click keeps the next iteration from reading a
			// stale one.
			assertEquals(opened[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.button_help).performClick();
		assertEquals("http://www.youtube.com/watch?v=rD3a4yFJ8BA", shadow.getNextStartedActivity().getDataString());

		int[] apps = { R.id.promotingAppId1, R.id.promotingAppId2, R.id.promotingAppId3 };
		String[] links = { MainActivity.PromotingAppMarketLink1, MainActivity.PromotingAppMarketLink2, MainActivity.PromotingAppMarketLink3 };
		// Masking keeps only these three bits, so other flags on the intent are allowed but all
		// three must be set. If NO_HISTORY were missing, the masked value would differ from flags.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		for (int i = 0; i < apps.length; i++) {
			main.findViewById(apps[i]).performClick();
			Intent market = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals(links[i], market.getDataString());
			assertEquals(flags, market.getFlags() & flags);
		}
	}

	@Test
	public void backOpensEndWallOnlyWhenTheAdClientAsks() {
		MainActivity main = home();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A full down-and-up Back press with endAd false starts nothing and only finishes the
		// activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());

		Dexati.endAd = true;
		main = home();
		// Only the down event is sent, so the end wall must already be started on key down.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(EndWall.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
