/*
 * Draws 27 index entries, A to Z then "#", in equal-height rows that fill the view, and maps a
 * touch's Y to one of those rows. Pressing or sliding onto a new row records it in choose, reports
 * the letter to the listener and shows it in the dialog TextView. Lifting or cancelling clears
 * choose and hides that view. onDraw reads choose to colour the active letter, which is why every
 * touch event ends in invalidate().
 */
package com.dalrolia.view.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrolia.R;

/**
 * Letter index down the side of a sorted list. Touching or sliding over a letter reports it to
 * the OnTouchingLetterChangedListener and shows it large in the given TextView until the finger
 * is lifted.
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private TextView mTextDialog;
	/**
	 * Index of the highlighted letter; -1 means none is highlighted.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	/** The view that shows the touched letter. */
	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each of the 27 letters gets getHeight() / 27 pixels, so on a 540 px view a row is 20 px.
		float rowHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? getResources().getColor(R.color.orange) : Color.GRAY);
			float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
			// Baseline that centres the glyph in its row: ascent is negative, so subtracting the
			// mean of ascent and descent moves the text down by half its height from the row's
			// middle.
			float y = rowHeight * i + rowHeight / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Same row split as onDraw. At y 250 on a 540 px view, 250 / 540 * 27 = 12.5, which casts
		// to 12, "M". At y 540 or beyond the index is 27 or more, and the bounds check below
		// ignores it.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
		} else if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(LETTERS[index]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
		}
		// Redraws on every event so the highlight follows choose. Returning true keeps the rest of
		// the gesture's move and up events coming to this view.
		invalidate();
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
