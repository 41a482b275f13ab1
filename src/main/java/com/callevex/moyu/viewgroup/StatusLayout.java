/*
 * An empty view whose height is the system status bar height and whose width is the width spec
 * size, for reserving that space in a layout. The height comes from the platform
 * "status_bar_height" dimension when that resource exists.
 */
package com.callevex.moyu.viewgroup;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class StatusLayout extends View {

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec modes are ignored and only the sizes are used.
		int width = widthSpecSize(widthMeasureSpec);
		int height = heightSpecSize(heightMeasureSpec);
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int barHeight = 0;
		if (resourceId > 0) {
			barHeight = getResources().getDimensionPixelSize(resourceId);
		} else {
			// Without the platform dimension, the height spec size is used as it is.
			barHeight = height;
		}
		int sdkVer = Build.VERSION.SDK_INT;
		// Below KITKAT both tests pass, so the view collapses to zero height.
		if (sdkVer < Build.VERSION_CODES.LOLLIPOP && sdkVer < Build.VERSION_CODES.KITKAT) {
			barHeight = 0;
		}
		setMeasuredDimension(width, barHeight);
	}

	public final int heightSpecSize(int heightMeasureSpec) {
		return MeasureSpec.getSize(heightMeasureSpec);
	}

	public final int widthSpecSize(int widthMeasureSpec) {
		return MeasureSpec.getSize(widthMeasureSpec);
	}

	public StatusLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StatusLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
