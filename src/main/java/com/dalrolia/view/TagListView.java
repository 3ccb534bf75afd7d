/*
 * Builds one TextView per Tag from the tag layout and places them left to right with a fixed gap,
 * starting a new row when the next view would pass the inner width. onMeasure and onLayout run the
 * same wrapping walk over the children, so they must stay in step: measure adds up the row heights
 * for the view's own height, and layout puts each child where that walk lands it. setTags replaces
 * every child view, and the delete mark becomes part of the text at that moment.
 */
package com.dalrolia.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolia.R;

/**
 * Shows tags side by side, wrapping to a new row when a row is full. In delete mode (the default)
 * each tag carries a delete mark; a tap on a tag hands that same Tag to the OnTagClickListener.
 */
public class TagListView extends ViewGroup {

	/**
	 * Gap both between tags in a row and between rows: 8dp, for example 24 px at density 3.
	 */
	private final int mSpacing;
	private List<Tag> mTags = new ArrayList<Tag>();
	private OnTagClickListener mOnTagClickListener;
	private boolean mDeleteMode = true;

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
	}

	/** Keeps the given list (not a copy) and shows its tags. */
	public void setTags(List<Tag> tags) {
		mTags = tags;
		removeAllViews();
		// Each listener captures its own Tag through the final loop variable, so a tap reports the
		// very object held in the given list.
		for (final Tag tag : tags) {
			TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tag, this, false);
			tagView.setText(mDeleteMode ? tag.getTitle() + " ×" : tag.getTitle());
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnTagClickListener != null) {
						mOnTagClickListener.onTagClick(tag);
					}
				}
			});
			addView(tagView);
		}
	}

	public List<Tag> getTags() {
		return mTags;
	}

	/** Takes effect at the next setTags. */
	public void setDeleteMode(boolean deleteMode) {
		mDeleteMode = deleteMode;
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mOnTagClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit (UNSPECIFIED), every tag fits on one row. Otherwise the padding is
		// taken off so that x counts from the inner left edge.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test puts a tag wider than the row on a row of its own, with no empty row
			// before it. Example: maxWidth 300, spacing 24, widths 120, 120, 100: the third tag
			// starts at x 288, and 288 + 100 > 300, so it wraps to y = rowHeight + 24.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			// Width runs to the right edge of the widest row, without a trailing gap, because the
			// gap is only added after this line.
			usedWidth = Math.max(usedWidth, x + w);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Wraps against the inner width actually laid out, using the same test as onMeasure, so
		// that each child lands on the row whose height was counted for it.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			// Children keep the size measured in onMeasure. Only their position comes from here,
			// offset by the padding.
			child.layout(getPaddingLeft() + x, getPaddingTop() + y,
					getPaddingLeft() + x + w, getPaddingTop() + y + h);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	public interface OnTagClickListener {
		void onTagClick(Tag tag);
	}
}
