/*
 * Lays out search-history tags left to right in rows, and a tap on a tag runs that search again. A
 * tag wraps to a new row when it would pass the screen width minus two spacings. onMeasure runs
 * the placement first, so rowCount and itemHeight describe the current children before
 * measureHeight turns them into a height. setHistoryList rebuilds every tag in list order, while
 * addHistoryItem puts one new tag in front. Each tap looks up the fragment tagged
 * "found_find_frag" through ActivityHolder and passes it the text stored on the tapped view.
 */
package com.callevex.moyu.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppUtils;
import app.found.comment.FindFragment;
import app.comment.ActivityHolder;

import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class FindHistoryLayout extends ViewGroup {
	/**
	 * Used as the gap between tags in a row and between rows, and twice over as the margin the
	 * wrap test keeps from the screen width.
	 */
	public int spacing = AppUtils.dpToPx(getContext(), 16);
	public int rowCount;
	public int itemHeight ;

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Row count and item height are recomputed on every layout pass, onMeasure's included, and
		// measureHeight reads the values left by the latest pass.
		rowCount = 1;
		itemHeight = 0;
		float itemLeft = 0;
		// All widths are gathered first because each left edge is advanced by the width of the
		// previous child, not the current one.
		List<Integer> widths = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = AppUtils.getViewWidth(child);
			widths.add(width);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = AppUtils.getViewWidth(child);
			int height = AppUtils.getViewHeight(child);
			// Ends up as the last child's height; measureHeight then treats every row as this
			// tall.
			itemHeight = height;
			if (i > 0) {
				// With left padding 0, spacing 48 and widths 100 then 200, the second tag starts
				// at 0 + 100 + 48 = 148.
				itemLeft += widths.get(i - 1) + spacing;
				// On a 1080 px screen with spacing 48 the limit is 984, so a tag at 900 that is
				// 120 wide (1020) moves to the left padding of a new row.
				if ((int) itemLeft + width > (AppUtils.getScreenWidth(child.getContext()) - spacing * 2)) {
					itemLeft = getPaddingLeft();
					rowCount++;
				}
			} else {
				itemLeft += getPaddingLeft();
			}
			// Rows step by the current child's height plus spacing, so row 2 with 40 px tags, 48
			// px spacing and no padding starts at 88.
			int top = getPaddingTop() + (rowCount - 1) * (height + spacing);
			child.layout((int) itemLeft, top, (int) itemLeft + width, top + height);
		}
	}

	@Override
	public void onMeasure(int width, int height) {
		// Children are placed here too, so measureHeight counts the rows of the current children.
		onLayout(false, 0, 0, 0, 0);
		setMeasuredDimension(measureWidth(width), measureHeight(height));
	}

	public final int measureHeight(int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childHeight = 0;
		switch (mode) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				// Height for wrap_content or an unbounded height is n rows plus n-1 gaps. Three rows
				// of 40 px with 48 px spacing give 216.
				if (rowCount > 1) {
					childHeight = rowCount * itemHeight + (rowCount - 1) * spacing;
				} else {
					childHeight = itemHeight;
				}
				break;
			case MeasureSpec.EXACTLY:
				childHeight = height;
				break;
			default:
				break;
		}

		return childHeight;
	}

	public final int measureWidth(int widthMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidth = 0;
		switch (mode) {
			case MeasureSpec.AT_MOST:
				// With wrap_content on a 1080 px parent this gives 984, the same limit the wrap
				// test uses.
				childWidth = width - spacing * 2;
				break;
			case MeasureSpec.EXACTLY:
				childWidth = width;
				break;
			// An unbounded width measures as 0.
			case MeasureSpec.UNSPECIFIED:
				break;
			default:
				break;
		}

		return childWidth;
	}

	public void addHistoryItem(String s) {
		View view1 = LayoutInflater.from(getContext()).inflate(R.layout.item_text_history, this, false);
		ConstraintLayout layoutTag = view1.findViewById(R.id.layout_tag);
		TextView textView = view1.findViewById(R.id.textView45);
		textView.setText(s);
		// Index 0 puts the newest tag first, so the next layout pass places it at the start of the
		// first row and pushes the others along.
		addView(view1,0);
		// The text is kept on the clickable view so the listener reads it from the view it
		// receives.
		layoutTag.setTag(s);
		layoutTag.setOnClickListener(v -> {
			FindFragment findFragment = (FindFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("found_find_frag");
			if (findFragment != null) {
				findFragment.search((String)v.getTag());
			}
		});
	}

	public void setHistoryList(List<String> history) {
		removeAllViews();
		// history must not be null; an empty list just leaves the view cleared.
		if (history.size() == 0) {
			return;
		}
		for (int i = 0; i < history.size(); i++) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.item_text_history, this, false);
			ConstraintLayout layoutTag = view.findViewById(R.id.layout_tag);
			TextView textView = view.findViewById(R.id.textView45);
			textView.setText(history.get(i));
			// Tags are appended, so list order is display order.
			addView(view);
			layoutTag.setTag(history.get(i));
			layoutTag.setOnClickListener(v -> {
				FindFragment findFragment = (FindFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("found_find_frag");
				if (findFragment != null) {
					findFragment.search((String)v.getTag());
				}
			});
		}
	}

	public void clearChildren() {
		removeAllViews();
	}

	public FindHistoryLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FindHistoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
