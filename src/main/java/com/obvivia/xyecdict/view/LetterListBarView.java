/*
 * Draws # and A to Z in 27 equal slots down the view and maps a touch's y to a slot by the same
 * division, so the letter reported is the one drawn there. The touched field holds the last
 * reported slot; the listener is called only when it changes and the field resets on lift.
 */
package com.obvivia.xyecdict.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows # and A to Z down its height and tells its listener the letter under the finger each
 * time that letter changes.
 */
public class LetterListBarView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener listener;
	private int touched = -1;
	private Paint paint = new Paint();

	public LetterListBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a 540 px height each slot is 20 px, the text size is 16 when the width is at least
		// 20 px, and A's baseline sits at 36.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setTextSize(Math.min(singleHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Clearing the slot on lift lets the next touch on the same letter be reported again.
			touched = -1;
			return true;
		}
		// A y of 170 on a 540 px view gives 170 / 540 * 27 = 8.5, truncated to 8, which is H;
		// below the view the index reaches 27 or more and is skipped.
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (index != touched && index >= 0 && index < letters.length) {
			touched = index;
			if (listener != null)
				listener.onTouchingLetterChanged(letters[index]);
		}
		return true;
	}
}
