package com.obvivia.xyecdict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a launcher does, with the real tab host. Robolectric's own TabActivity and
 * TabHost shadows fake the tabs and never start a tab's activity; robolectric.properties replaces
 * them with the pass-through shadows below.
 */
public abstract class Launcher {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	protected Application app;
	protected ActivityController<MainTabActivity> started;

	/** Robolectric keeps one class loader for all tests: the app's statics start as in a new process. */
	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				app.getBaseContext());
		if (DictionaryActivity.cedb != null) {
			DictionaryActivity.cedb.close();
			DictionaryActivity.ecdb.close();
		}
		DictionaryActivity.cedb = DictionaryActivity.ecdb = null;
		DictionaryActivity.defaultDBPath = DictionaryActivity.AppSdcardPath;
		MainTabActivity.language = 0;
		MainTabActivity.mTts = null;
	}

	/** MainTabActivity from the manifest's MAIN/LAUNCHER intent, once its first start is done. */
	protected MainTabActivity launch() throws InterruptedException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		started = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
		MainTabActivity main = started.get();
		for (int i = 0; i < 100 && !config().getBoolean("initlang", false); i++)
			Thread.sleep(50);
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected android.content.SharedPreferences config() {
		return app.getSharedPreferences("config", 0);
	}

	/** Each row of the list, as read from its view. */
	protected static List<String> rows(ListView list, Function<View, String> read) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(read.apply(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	protected static Activity tab(MainTabActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}
}
