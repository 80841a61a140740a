/*
 * Robolectric tests of the translation tab against a local HTTP service started before each test
 * and stopped after it. AsyncTasks run inline, so a translation finishes before idle returns. The
 * tests check when buttons enable, the result text, the language codes sent, error toasts, the
 * language drop-downs and voice input.
 */
package com.obvivia.xyecdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvivia.xyecdict.stub.TranslateServer;
import com.obvivia.xyecdict.view.SpinnerButton;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest extends Launcher {

	HttpServer server;

	@Before
	public void startService() throws Exception {
		server = TranslateServer.start();
		// Each AsyncTask body runs on the calling thread, so results are posted before the test
		// idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	/**
	 * The second tab holds the translation activity.
	 */
	TranslationActivity translateTab() throws Exception {
		MainTabActivity main = launch();
		main.findViewById(R.id.radio_button2).performClick();
		return (TranslationActivity) tab(main);
	}

	static SpinnerButton spinner(Activity activity, int id) {
		return (SpinnerButton) activity.findViewById(id);
	}

	/** Opens the button's drop-down and taps the row. */
	void pick(SpinnerButton button, int row) {
		button.performClick();
		// The drop-down's content is a LinearLayout whose first child is the list of languages.
		ListView list = (ListView) ((LinearLayout) shadowOf(app).getLatestPopupWindow()
				.getContentView()).getChildAt(0);
		list.performItemClick(null, row, 0);
	}

	@Test
	public void translatesTheInputThroughTheService() throws Exception {
		TranslationActivity t = translateTab();
		SpinnerButton source = spinner(t, R.id.sb_source), target = spinner(t, R.id.sb_target);
		assertEquals("English", source.getText().toString());
		assertEquals("中 文", target.getText().toString());
		EditText input = (EditText) t.findViewById(R.id.et_inputstr);
		View translate = t.findViewById(R.id.ibtn_exchange);
		input.setText("   ");
		// Input of only spaces disables both translate and speaking the input.
		assertFalse(translate.isEnabled() || t.findViewById(R.id.ibtn_radio1).isEnabled());
		input.setText("Hello. How are you?");
		assertTrue(translate.isEnabled() && t.findViewById(R.id.ibtn_radio1).isEnabled());
		translate.performClick();
		idle();
		// The service's answer shows each sentence tagged with the target code, so the request
		// asked for simplified Chinese.
		assertEquals("[zh-CN] Hello. [zh-CN] How are you?", ((EditText) t.findViewById(R.id.tv_result)).getText().toString());
		// Speaking the result is enabled once a result exists.
		assertTrue(t.findViewById(R.id.ibtn_radio2).isEnabled());

		// With the traditional setting the same target is sent as zh-TW.
		MainTabActivity.language = 2;
		translate.performClick();
		idle();
		assertEquals("[zh-TW] Hello. [zh-TW] How are you?", ((EditText) t.findViewById(R.id.tv_result)).getText().toString());

		// With the service down the tab shows the network error toast.
		server.stop(0);
		translate.performClick();
		idle();
		assertEquals(t.getString(R.string.errornetwork), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void languagesArePickedSwappedAndKept() throws Exception {
		TranslationActivity t = translateTab();
		SpinnerButton source = spinner(t, R.id.sb_source), target = spinner(t, R.id.sb_target);
		// Row 0 of the source list is automatic detection.
		pick(source, 0);
		assertEquals(t.getString(R.string.detect), source.getText().toString());
		t.findViewById(R.id.ibtn_swap).performClick();
		// After swapping with detect as source, both drop-downs stand at position 0.
		assertEquals(0, source.getPosition());
		assertEquals(0, target.getPosition());
		// Detect can't be spoken.
		((EditText) t.findViewById(R.id.et_inputstr)).setText("bonjour");
		t.findViewById(R.id.ibtn_radio1).performClick();
		idle();
		assertEquals(t.getString(R.string.canotplay), ShadowToast.getTextOfLatestToast());

		// Rows 3 and 1 are picked and then swapped, so the source reads English and the target
		// Français.
		pick(source, 3);
		pick(target, 1);
		t.findViewById(R.id.ibtn_swap).performClick();
		assertEquals("English", source.getText().toString());
		assertEquals("Français", target.getText().toString());
		// Pausing saves the chosen positions; a new launch of the tab shows both at 2.
		started.pause();
		TranslationActivity again = translateTab();
		assertEquals(2, spinner(again, R.id.sb_source).getPosition());
		assertEquals(2, spinner(again, R.id.sb_target).getPosition());
	}

	@Test
	public void voiceInputFillsTheTextAndTranslatesIt() throws Exception {
		// With no speech recognizer installed, the record button is hidden.
		assertEquals(View.GONE, translateTab().findViewById(R.id.ibtn_record).getVisibility());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognize";
		// Registering a recognizer for the speech intent makes the record button available.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		TranslationActivity t = translateTab();
		t.findViewById(R.id.ibtn_record).performClick();
		Intent asked = shadowOf(t).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The recognizer is asked for the source language, English.
		assertEquals("en", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		ArrayList<String> heard = new ArrayList<>(List.of("good morning", "good mourning"));
		// Of several candidates the first fills the input and is translated at once.
		t.onActivityResult(0, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		idle();
		assertEquals("good morning", ((EditText) t.findViewById(R.id.et_inputstr)).getText().toString());
		assertEquals("[zh-CN] good morning", ((EditText) t.findViewById(R.id.tv_result)).getText().toString());
	}
}
