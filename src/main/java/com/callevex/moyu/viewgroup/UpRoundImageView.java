/*
 * Clips its image to a rounded rectangle with the same radius on all four corners before ImageView
 * draws it. The radius comes from the upRadius XML attribute or from applyDefaultRadius; 0 leaves
 * the corners square.
 */
package com.callevex.moyu.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.AppUtils;
import com.callevex.moyu.R;
import app.comment.ActivityHolder;

public class UpRoundImageView extends AppCompatImageView {
	public float cornerRadius;

	public UpRoundImageView(Context context) {
		super(context);
		cornerRadius  = 0;
	}

	public UpRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerRadius  = 0;
		readAttributes(attrs);
	}

	public void applyDefaultRadius(int imageRadius) {
		// The radius is worked out against the activity from ActivityHolder rather than this
		// view's context.
		cornerRadius = AppUtils.getDefaultRadius(ActivityHolder.getInstance().getActivity(), imageRadius);
	}

	public final void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.UpRoundImageView);
		int count = typedArray.getIndexCount();
		// Only attributes present in the XML are visited, so a view without upRadius keeps 0.
		for (int i = 0; i < count; i++) {
			int index = typedArray.getIndex(i);
			switch (index) {
				// Index 0 of R.styleable.UpRoundImageView is the corner radius, read in pixels with
				// 0 as the default.
				case R.styleable.UpRoundImageView_upRadius:
					cornerRadius = typedArray.getDimensionPixelSize(index, 0);
					break;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Eight values are an x and y radius for each of the four corners; equal values give
		// circular corners.
		float[] radius = new float[8];
		radius[0] = cornerRadius;
		radius[1] = cornerRadius;
		radius[2] = cornerRadius;
		radius[3] = cornerRadius;
		radius[4] = cornerRadius;
		radius[5] = cornerRadius;
		radius[6] = cornerRadius;
		radius[7] = cornerRadius;
		// The path is rebuilt each draw from the current size, so the clip follows resizes.
		Path path = new Path();
		final int width = getWidth();
		final int height = getHeight();
		path.addRoundRect(new RectF(0, 0, width, height), radius, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
