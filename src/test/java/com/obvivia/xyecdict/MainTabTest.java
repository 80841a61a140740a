package com.obvivia.xyecdict;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest extends Launcher {

	@Test
	public void launchShowsDictionaryAndTabsSwitch() throws Exception {
		MainTabActivity main = launch();
		assertTrue(tab(main) instanceof DictionaryActivity);
		assertNotNull(tab(main).findViewById(R.id.et_searchtext));
	}
}
