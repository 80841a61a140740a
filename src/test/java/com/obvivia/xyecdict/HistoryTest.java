/*
 * Robolectric tests of the history list: words and lookup times are written to the history
 * preferences, then HistoryActivity is opened from the dictionary tab's history button. The checks
 * cover newest-first order, the limit of 200 kept entries, opening a word and deleting selected
 * rows.
 */
package com.obvivia.xyecdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends Launcher {

	/** The history button on the dictionary tab, after the words were looked up at the given times. */
	HistoryActivity history(Object... wordsAndTimes) throws Exception {
		// Arguments alternate word and time in milliseconds; each pair becomes one history entry.
		SharedPreferences.Editor history = app.getSharedPreferences("history", 0).edit();
		for (int i = 0; i < wordsAndTimes.length; i += 2)
			history.putLong((String) wordsAndTimes[i], (Long) wordsAndTimes[i + 1]);
		history.commit();
		MainTabActivity main = launch();
		tab(main).findViewById(R.id.ibtn_history).performClick();
		// The history activity is built from the intent the tab host started, as a tap would open
		// it.
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
	}

	static List<String> rows(ListView list) {
		// Each row reads as its word and its displayed date and time.
		return rows(list, row -> ((TextView) row.findViewById(R.id.word)).getText() + " "
				+ ((TextView) row.findViewById(R.id.datetime)).getText());
	}

	@Test
	public void listsNewestFirstAndOpensAWord() throws Exception {
		HistoryActivity h = history("apple", 1000L, "中国", 3000L, "book", 2000L);
		ListView list = (ListView) h.findViewById(R.id.list_view);
		// Times 3000, 2000 and 1000 give the order 中国, book, apple, each shown with
		// Date.toLocaleString.
		assertEquals(List.of("中国 " + new Date(3000).toLocaleString(), "book " + new Date(2000).toLocaleString(),
				"apple " + new Date(1000).toLocaleString()), rows(list));
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(h).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("book", detail.getStringExtra("word"));
		h.findViewById(R.id.btn_return).performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void keepsTheNewest200() throws Exception {
		Object[] lookups = new Object[410];
		for (int i = 0; i < 205; i++) {
			lookups[2 * i] = "word" + i;
			lookups[2 * i + 1] = 1000L + i;
		}
		HistoryActivity h = history(lookups);
		SharedPreferences stored = app.getSharedPreferences("history", 0);
		assertEquals(200, stored.getAll().size());
		assertFalse(stored.contains("word4"));
		assertTrue(stored.contains("word5"));
		assertEquals(200, ((ListView) h.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void editModeSelectsAndDeletes() throws Exception {
		HistoryActivity h = history("apple", 1000L, "book", 2000L, "pear", 3000L);
		ListView list = (ListView) h.findViewById(R.id.list_view);
		Button edit = (Button) h.findViewById(R.id.btn_edit), delete = (Button) h.findViewById(R.id.btn_del);
		edit.performClick();
		// In edit mode the edit button reads cancel and the return button hides.
		assertEquals(h.getString(R.string.cancel), edit.getText().toString());
		assertEquals(View.GONE, h.findViewById(R.id.btn_return).getVisibility());
		h.findViewById(R.id.btn_checkall).performClick();
		assertEquals("删除 (3)", delete.getText().toString());
		// A second select-all tap clears every row again.
		h.findViewById(R.id.btn_checkall).performClick();
		list.performItemClick(null, 0, 0);
		// Rows are newest first, so rows 0 and 2 are pear and apple and book is left.
		list.performItemClick(null, 2, 0);
		assertEquals("删除 (2)", delete.getText().toString());
		delete.performClick();
		assertEquals(List.of("book"), new ArrayList<>(app.getSharedPreferences("history", 0).getAll().keySet()));
		assertEquals(1, list.getAdapter().getCount());
		// Deleting ends edit mode: the button reads editing again and delete hides.
		assertEquals(h.getString(R.string.editing), edit.getText().toString());
		assertEquals(View.GONE, delete.getVisibility());
		h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(h.isFinishing());
	}
}
