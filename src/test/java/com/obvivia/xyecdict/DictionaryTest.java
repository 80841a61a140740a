/*
 * Robolectric tests of the dictionary tab and the word page it opens, each starting the app
 * through Launcher.launch so the word data is installed before the test acts. They type into the
 * search box, tap rows, buttons and keys as a user would, then check list rows, saved preferences,
 * the next started intent and the HTML a WebView was given. The helpers rows, open and page turn a
 * ListView or WebView into strings, or open a word in one call. Static settings such as
 * MainTabActivity.language are changed inside a test, before the action they should affect.
 */
package com.obvivia.xyecdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.obvivia.xyecdict.util.AudioPlayTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest extends Launcher {

	/**
	 * Dictionary rows are plain TextViews, so each row reads as its text.
	 */
	static List<String> rows(ListView list) {
		return rows(list, row -> ((TextView) row).getText().toString());
	}

	@Test
	public void firstStartInstallsTheDataWithAProgressDialog() throws Exception {
		launch();
		assertTrue(config().getBoolean("installed", false));
		assertTrue(new File(DictionaryActivity.AppSdcardPath + "ecdict").exists());
		// Exactly one install progress dialog has been shown and then dismissed.
		assertEquals(1, progressDialogs());
		// Kept so the second start can be checked for a new language prompt by identity.
		android.app.Dialog languagePrompt = ShadowAlertDialog.getLatestAlertDialog();
		// Once installed, the next start opens the data without copying or asking again.
		launch();
		assertEquals(1, progressDialogs());
		assertSame(languagePrompt, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(DictionaryActivity.cedb);
	}

	/**
	 * Counts progress dialogs that were shown and are no longer showing, that is, dismissed.
	 */
	static int progressDialogs() {
		int shown = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && !dialog.isShowing())
				shown++;
		return shown;
	}

	@Test
	public void failedCopyRestartsOnInternalStorage() throws Exception {
		// The install copy runs off the main thread, and its exceptions would not reach the test
		// runner; the default handler collects them for the last assertion.
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// A file where the data folder should be makes the copy to external storage fail.
		File folder = new File(DictionaryActivity.AppSdcardPath).getParentFile();
		// The folder and everything in it is removed deepest path first, since a directory can
		// only be deleted once it is empty.
		folder.getParentFile().mkdirs();
		if (folder.exists())
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		assertTrue(folder.createNewFile());
		MainTabActivity main = launch();
		// The handler and the blocking file are removed right after the launch so later tests
		// start with a normal storage folder.
		Thread.setDefaultUncaughtExceptionHandler(null);
		folder.delete();
		// After the external copy fails, the app stores the internal data path, leaves installed
		// unset and starts the dictionary again.
		assertEquals(DictionaryActivity.AppDataPath, config().getString("apppath", null));
		assertFalse(config().getBoolean("installed", true));
		assertEquals(DictionaryActivity.class.getName(),
				shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void searchListsWordsAsYouType() throws Exception {
		MainTabActivity main = launch();
		DictionaryActivity dict = (DictionaryActivity) tab(main);
		EditText search = (EditText) dict.findViewById(R.id.et_searchtext);
		// Each setText triggers a new search; "App" matches words beginning app whatever the case.
		search.setText("App");
		assertEquals(List.of("apple", "application", "apply", "appoint"), rows(dict.lv_datalist));
		search.setText("中");
		assertEquals(List.of("中国", "中文", "中心"), rows(dict.lv_datalist));
		search.setText("3D");
		assertEquals(List.of("3D电影"), rows(dict.lv_datalist));
		// With the traditional setting a traditional character query finds traditional entries.
		MainTabActivity.language = 2;
		search.setText("學");
		assertEquals(List.of("學生", "學習"), rows(dict.lv_datalist));
		dict.findViewById(R.id.ibtn_deltext).performClick();
		assertEquals("", search.getText().toString());
		assertEquals(0, dict.lv_datalist.getAdapter().getCount());

		// Tapping the box enters search mode: cancel shows and the navigation bar hides until back
		// is released.
		search.performClick();
		assertEquals(View.VISIBLE, dict.btn_cancel.getVisibility());
		assertEquals(View.GONE, dict.rl_navigation.getVisibility());
		dict.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, dict.btn_cancel.getVisibility());
		assertEquals(View.VISIBLE, dict.rl_navigation.getVisibility());
	}

	@Test
	public void corruptDataIsCopiedAgainAndSearched() throws Exception {
		MainTabActivity main = launch();
		DictionaryActivity dict = (DictionaryActivity) tab(main);
		// The data file is overwritten with bytes that are not a valid database, so the next
		// search fails.
		Files.write(new File(DictionaryActivity.AppSdcardPath + "ecdict").toPath(), new byte[8192]);
		((EditText) dict.findViewById(R.id.et_searchtext)).setText("app");
		assertEquals(0, dict.lv_datalist.getAdapter().getCount());
		// The failed search clears the installed flag, finishes the tab and starts it again to
		// reinstall.
		assertFalse(config().contains("installed"));
		assertTrue(dict.isFinishing());
		Intent restart = shadowOf((Activity) main).getNextStartedActivity();
		DictionaryActivity again = Robolectric.buildActivity(DictionaryActivity.class, restart).setup().get();
		// Polls up to 100 times 50 ms, idling the main looper so the install's posted results run,
		// until the new progress dialog exists and has been dismissed.
		for (int i = 0; i < 100 && (again.pdialog == null || again.pdialog.isShowing()); i++) {
			Thread.sleep(50);
			idle();
		}
		((EditText) again.findViewById(R.id.et_searchtext)).setText("app");
		assertEquals(List.of("apple", "application", "apply", "appoint"), rows(again.lv_datalist));
	}

	/** Types text in the first tab and taps the first row, as a user opens a word. */
	static DetailActivity open(MainTabActivity main, String text) {
		DictionaryActivity dict = (DictionaryActivity) tab(main);
		((EditText) dict.findViewById(R.id.et_searchtext)).setText(text);
		// Row 0 is tapped; the detail intent is started through the tab host activity, so it is
		// read from main.
		dict.lv_datalist.performItemClick(null, 0, 0);
		Intent detail = shadowOf((Activity) main).getNextStartedActivity();
		return Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
	}

	static String page(WebView view) {
		// The word page is built as HTML and handed to loadDataWithBaseURL, not loaded from a URL.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tappingARowShowsTheWordAndSavesItInHistory() throws Exception {
		MainTabActivity main = launch();
		DetailActivity detail = open(main, "apple");
		String page = page(detail.wv_detail);
		assertTrue(page.startsWith("<html><link rel=\"stylesheet\" href=\"file:///android_asset/dict.css\""));
		assertTrue(page.contains("<h2>apple&nbsp;&nbsp;<img align=\"top\" src=\"file:///android_asset/speaker.png\" onclick=\"playaudio.play()\"/></h2>"));
		assertTrue(page.contains("n. 苹果"));
		// Opening a word stores it in history with a timestamp above zero.
		assertTrue(app.getSharedPreferences("history", 0).getLong("apple", 0) > 0);
		detail.findViewById(R.id.btn_return).performClick();
		assertTrue(detail.isFinishing());

		detail = open(main, "中");
		// Typing 中 opens the first row, 中国, with its pinyin and meanings.
		assertTrue(page(detail.wv_detail).contains("<h5>[zhongguo]</h5><ol><li><h4>China</h4></li><li><h4>Middle Kingdom</h4></li></ol>"));
		assertEquals("中国", ((TextView) detail.findViewById(R.id.tv_word)).getText().toString());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void traditionalSettingKeepsTraditionalCharacters() throws Exception {
		MainTabActivity main = launch();
		MainTabActivity.language = 2;
		// The default setting shows this entry as 苹果; setting 2 keeps it as 蘋果.
		assertTrue(page(open(main, "apple").wv_detail).contains("n. 蘋果"));
	}

	@Test
	public void bookmarkButtonSavesTheWordAndDisablesItself() throws Exception {
		MainTabActivity main = launch();
		DetailActivity detail = open(main, "book");
		assertTrue(detail.ibtn_bookmarkadd.isEnabled());
		detail.ibtn_bookmarkadd.performClick();
		// The bookmark is saved with a timestamp, and the button stays disabled when the same word
		// is opened again.
		assertTrue(app.getSharedPreferences("bookmark", 0).getLong("book", 0) > 0);
		assertFalse(detail.ibtn_bookmarkadd.isEnabled());
		assertFalse(open(main, "book").ibtn_bookmarkadd.isEnabled());
	}

	@Test
	public void moreLoadsTheWordPageThenShowsTheCutLine() throws Exception {
		DetailActivity detail = open(launch(), "hello");
		detail.btn_more.performClick();
		assertEquals(app.getString(R.string.loading), detail.btn_more.getText().toString());
		// The extra page URL ends with the word; the button reads the loading text until the page
		// ends.
		assertEquals("http://dict.hujiang.com/em/Android/en/1.6.7/hello", shadowOf(detail.wv_more).getLastLoadedUrl());
		WebViewClient client = shadowOf(detail.wv_more).getWebViewClient();
		// A load error replaces the extra page with a failure message; finishing the page then
		// hides the button and shows the cut line.
		client.onReceivedError(detail.wv_more, -2, "no network", "http://dict.hujiang.com/");
		assertTrue(page(detail.wv_more).contains("Failed to load more"));
		client.onPageFinished(detail.wv_more, "http://dict.hujiang.com/");
		assertEquals(View.GONE, detail.btn_more.getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_cutline).getVisibility());
	}

	@Test
	public void speakerPlaysOnlineThenFallsBackToTextToSpeech() throws Exception {
		// AsyncTasks run inline on the calling thread, so each play finishes before idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the app creates is collected, and invalid state calls behave as on a
		// device.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		String url = AudioPlayTask.AUDIOROOTURL + "&tl=en&q=apple";
		// Only the URL for apple has media, 100 ms long, so any other word fails online playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(100, 0));
		DetailActivity detail = open(launch(), "apple");
		ShadowTextToSpeech tts = shadowOf(MainTabActivity.mTts);

		detail.play();
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// Advancing 200 ms lets the 100 ms clip end; text to speech must not have been used.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertNull(tts.getLastSpokenText());

		// Online play fails for a word with no audio: the engine speaks it instead.
		detail.word = "apples";
		detail.play();
		idle();
		assertEquals("apples", tts.getLastSpokenText());

		// No network: straight to the engine; a language it lacks gives the network error.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network the engine speaks pear and no third player is created.
		detail.word = "pear";
		detail.play();
		idle();
		assertEquals("pear", tts.getLastSpokenText());
		assertEquals(2, players.size());
		// The engine has only US English, so French cannot be spoken offline.
		detail.lang = "fr";
		detail.play();
		idle();
		assertEquals(app.getString(R.string.errornetwork), ShadowToast.getTextOfLatestToast());
	}
}
