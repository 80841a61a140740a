/*
 * Robolectric tests of the tab host activity: tab switching and the saved tab, the language menu
 * and its restart, the rate link and the delayed exit. Each test launches through Launcher and
 * reads the config preferences and started intents.
 */
package com.obvivia.xyecdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.TextView;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest extends Launcher {

	@Test
	public void tabsSwitchAndTheLastTabReopens() throws Exception {
		MainTabActivity main = launch();
		assertNotNull(tab(main).findViewById(R.id.et_searchtext));
		RadioButton second = (RadioButton) main.findViewById(R.id.radio_button2);
		second.performClick();
		assertTrue(tab(main) instanceof TranslationActivity);
		assertTrue(second.isChecked());
		// The checked tab's label turns white and the others gray.
		assertEquals(Color.WHITE, second.getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) main.findViewById(R.id.radio_button1)).getCurrentTextColor());
		// The chosen tab is saved as 2 and reopens on the next launch.
		assertEquals(2, config().getInt("tab", 0));
		assertTrue(tab(launch()) instanceof TranslationActivity);

		// A saved tab outside the known ones opens the dictionary tab.
		config().edit().putInt("tab", 7).commit();
		assertTrue(tab(launch()) instanceof DictionaryActivity);
	}

	@Test
	public void languageChoiceIsSavedAndRestartsInIt() throws Exception {
		MainTabActivity main = launch();
		// The first start asks for the language once.
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		// Menu item 0 opens the language dialog; item 2 is the traditional choice.
		shadowOf((Activity) main).clickMenuItem(0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("繁体", dialog.getItems()[2]);
		dialog.clickOnItem(2);
		assertEquals(2, config().getInt("language", 0));
		// Choosing saves language 2 and restarts, so the new tab host draws its labels in
		// traditional characters.
		assertTrue(main.isFinishing());
		Intent restart = shadowOf((Activity) main).getNextStartedActivity();
		MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class, restart).setup().get();
		assertEquals("詞典", ((TextView) again.findViewById(R.id.radio_button1)).getText().toString());
		RoboMenu menu = new RoboMenu();
		again.onCreateOptionsMenu(menu);
		again.onPrepareOptionsMenu(menu);
		// The menu title is filled in prepare, so both create and prepare are called before
		// reading it.
		assertEquals("语言设定(繁体)", menu.findItem(0).getTitle().toString());
	}

	@Test
	public void rateOpensTheMarketPage() throws Exception {
		MainTabActivity main = launch();
		shadowOf((Activity) main).clickMenuItem(1);
		Intent rate = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.obvivia.xyecdict", rate.getDataString());
		// With no app-store app to open the link, the app goes on.
		shadowOf(app).checkActivities(true);
		shadowOf((Activity) main).clickMenuItem(1);
		assertFalse(main.isFinishing());
	}

	@Test
	public void exitFinishesAndEndsTheProcessASecondLater() throws Exception {
		MainTabActivity main = launch();
		AtomicInteger exits = new AtomicInteger();
		SecurityManager before = System.getSecurityManager();
		// The manager lets every permission check pass and turns System.exit into a counted
		// exception, so the JVM running the tests stays up.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.incrementAndGet();
				throw new SecurityException("no exit in tests");
			}
		});
		try {
			shadowOf((Activity) main).clickMenuItem(2);
			assertTrue(main.isFinishing());
			// The exit menu finishes at once, but System.exit is called only after a delay; 1500
			// ms covers the one second wait.
			assertEquals(0, exits.get());
			Thread.sleep(1500);
			assertEquals(1, exits.get());
		} finally {
			// The previous manager is restored even when an assertion fails.
			System.setSecurityManager(before);
		}
	}
}
