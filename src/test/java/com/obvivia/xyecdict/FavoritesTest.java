/*
 * Robolectric tests of the favorites tab: bookmarks are written to the bookmark preferences before
 * the tab opens, then its list, letter bar, edit mode and saved scroll position are checked. Rows
 * read as their visible group header plus word, so a row under the same letter as the row above
 * shows an empty header.
 */
package com.obvivia.xyecdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivia.xyecdict.view.LetterListBarView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends Launcher {

	/**
	 * Bookmarks get a fixed timestamp and are committed before the third tab is tapped, so the tab
	 * lists them when it loads.
	 */
	FavoritesActivity favoritesTab(MainTabActivity main, String... words) {
		SharedPreferences.Editor bookmarks = app.getSharedPreferences("bookmark", 0).edit();
		for (String word : words)
			bookmarks.putLong(word, 1000);
		bookmarks.commit();
		main.findViewById(R.id.radio_button3).performClick();
		idle();
		return (FavoritesActivity) tab(main);
	}

	/** Each row as its header (or "") and its word. */
	static List<String> rows(ListView list) {
		return rows(list, row -> {
			TextView alpha = (TextView) row.findViewById(R.id.alpha);
			return (alpha.getVisibility() == View.VISIBLE ? alpha.getText() : "") + " "
					+ ((TextView) row.findViewById(R.id.word)).getText();
		});
	}

	@Test
	public void bookmarksAreGroupedByPinyinAndOpen() throws Exception {
		MainTabActivity main = launch();
		FavoritesActivity f = favoritesTab(main, "苹果", "apple", "3D电影", "中國", "book", "pear");
		ListView list = (ListView) f.findViewById(R.id.list_view);
		// 苹果 reads pingguo, so it joins the p group after pear and its header is hidden; 3D电影
		// starts with no letter and goes under #.
		assertEquals(List.of("# 3D电影", "a apple", "b book", "p pear", " 苹果", "z 中國"), rows(list));

		LetterListBarView bar = (LetterListBarView) f.findViewById(R.id.letterListBarView);
		touch(bar, 16); // P
		// P selects pear, the first row of the p group, at position 3.
		assertEquals(3, list.getSelectedItemPosition());
		touch(bar, 3); // C has no words
		// A letter with no group leaves the selection where it was.
		assertEquals(3, list.getSelectedItemPosition());
		touch(bar, 26); // Z
		assertEquals(5, list.getSelectedItemPosition());

		// A word saved in the other script is found under it.
		list.performItemClick(null, 5, 0);
		assertEquals("中國", shadowOf((Activity) main).getNextStartedActivity().getStringExtra("word"));
	}

	/**
	 * y is the middle of a slot, so slot n is hit: on a 270 px bar, letter 16 gives y = 270 * 16.5
	 * / 27 = 165, index 16.
	 */
	static void touch(LetterListBarView bar, int letter) {
		float y = bar.getHeight() * (letter + 0.5f) / 27;
		// A down then an up event, so the bar reports the letter and then clears its touched slot.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void editModeSelectsAndDeletes() throws Exception {
		FavoritesActivity f = favoritesTab(launch(), "apple", "book", "pear");
		ListView list = (ListView) f.findViewById(R.id.list_view);
		Button delete = (Button) f.findViewById(R.id.btn_del);
		f.findViewById(R.id.ibtn_edit).performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 0);
		// Rows 0 and 2 are selected, so the delete label counts 2.
		assertEquals("删除 (2)", delete.getText().toString());
		f.findViewById(R.id.btn_checkall).performClick();
		assertEquals("删除 (3)", delete.getText().toString());
		// A second tap on select-all clears every row, and delete disables with nothing selected.
		f.findViewById(R.id.btn_checkall).performClick();
		assertFalse(delete.isEnabled());
		list.performItemClick(null, 1, 0);
		delete.performClick();
		// Only book, at row 1, is removed, both from the list and from the bookmark preferences.
		assertEquals(List.of("a apple", "p pear"), rows(list));
		assertFalse(app.getSharedPreferences("bookmark", 0).contains("book"));
		// Deleting leaves edit mode on until cancel is tapped.
		assertEquals(View.VISIBLE, f.findViewById(R.id.btn_cancel).getVisibility());
		f.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.ibtn_edit).getVisibility());
	}

	@Test
	public void scrollPositionComesBackOnResume() throws Exception {
		String[] words = new String[40];
		// Numbers from 100 keep every word the same length, so their sorted order follows i.
		for (int i = 0; i < words.length; i++)
			words[i] = "word" + (100 + i);
		FavoritesActivity f = favoritesTab(launch(), words);
		ListView list = (ListView) f.findViewById(R.id.list_view);
		list.setSelection(20);
		idle();
		// ListView has no getter for its scroll listener, so the app's listener is read by
		// reflection and told scrolling stopped at position 20.
		AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(list, "mOnScrollListener");
		scrolled.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Pausing and resuming the tab must restore the position the listener recorded.
		started.pause().resume();
		idle();
		assertEquals(20, list.getFirstVisiblePosition());
	}
}
