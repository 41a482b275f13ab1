/*
 * Shows the images of a list of SegmentInfo entries as rounded, Glide-loaded views in a grid, and
 * a tap opens the photo viewer at that index. setImageUrls sets itemAspectRatio and adds the
 * views. onMeasure then chooses columnCount, itemWidth and itemHeight from the child count, the
 * width spec and that ratio. It writes those sizes into each child's layout params and, unless the
 * spec is exact, sizes itself with gridWidth and gridHeight. onLayout places children from the
 * same fields, so it needs columnCount to be non-zero, as onMeasure or setColumnCount leave it;
 * with 0 the modulo throws ArithmeticException.
 */
package com.callevex.moyu.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppUtils;
import app.model.SegmentInfo;
import app.comment.ActivityHolder;
import app.comment.ImageUploadManager;

import com.bumptech.glide.Glide;
import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class FoundImagesLayout extends ViewGroup {
    public int columnCount;
    /**
     * A float in pixels, 2.5 dp scaled by display density, used for both column and row gaps.
     */
    public float spacing =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getContext().getResources().getDisplayMetrics());
    public int itemWidth;
    public int itemHeight;
    /**
     * Width divided by height; it stays 0 until setImageUrls or setItemAspectRatio sets it.
     */
    public float itemAspectRatio;

    public FoundImagesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundImagesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public float getItemAspectRatio() {
        return itemAspectRatio;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public float getSpacing() {
        return spacing;
    }

    @Override
    public void measureChild(View view, int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        view.measure(
                ViewGroup.getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width),
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.height));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With 3 columns, child 4 goes to column 1 of row 1.
            int columnIndex = i % columnCount;
            int rowIndex = i / columnCount;
            // With itemWidth 300 and spacing 7.5, column 2 starts at 2 × 307.5 = 615 past the left
            // padding.
            int left = (int) (getPaddingLeft() + columnIndex * (itemWidth + spacing));
            int top = (int) (getPaddingTop() + rowIndex * (itemHeight + spacing));
            child.layout(left, top, left + itemWidth, top + itemHeight);
        }
    }

    @Override
    public void onMeasure(int width, int height) {
        int imagesCount = getChildCount();
        // A single image gets a size from its own ratio. For example, a 1000 px spec with 32 dp at
        // 96 px gives w = (int)(904 × 0.7714286) = 697. A ratio of 0.5 gives 348 × 697, which the
        // 0.8 scaling cuts to 278 × 557.
        if (imagesCount == 1) {
            columnCount = 1;
            itemWidth = AppUtils.dpToPx(getContext(), 32);
            int w = (int) ((MeasureSpec.getSize(width) - itemWidth) * 0.7714286f);
            // A ratio below 1 is taller than wide, so the height takes the full w and the width
            // shrinks by the ratio.
            if (itemAspectRatio < 1f) {
                itemHeight = w;
                itemWidth = (int) (w * itemAspectRatio);
            } else {
                itemWidth = w;
                itemHeight = (int) (w / itemAspectRatio);
            }
            itemWidth *= 0.8;
            itemHeight *= 0.8;
        } else {
            int imagesWidth = AppUtils.dpToPx(getContext(), 32);
            // Up to four images use 2 columns; five or more use 3.
            columnCount = imagesCount <= 4 ? 2 : 3;
            // Cells are a third of the width left after 32 dp, padding and two gaps, whatever the
            // column count. For example, 1080 − 96 − 15 = 969 gives 323 px, and the ratio of 1
            // makes the cell square.
            itemWidth =
                    (int) ((MeasureSpec.getSize(width) - imagesWidth - getPaddingLeft() - getPaddingRight() - spacing * 2)
                            / 3f);
            itemHeight = (int) (itemWidth / itemAspectRatio);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // The params are overwritten on every measure pass, so sizes set elsewhere do not
            // last.
            params.width = itemWidth;
            params.height = itemHeight;
            measureChild(child, width, height);
        }
        int modeHeight = MeasureSpec.getMode(height);
        // When wrap_content or unbounded, the spec becomes EXACTLY the grid size, which
        // View.onMeasure then keeps as the measured size.
        if (modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.makeMeasureSpec(gridHeight(itemHeight), MeasureSpec.EXACTLY);
        }
        int modeWidth = MeasureSpec.getMode(width);
        if (modeWidth == MeasureSpec.AT_MOST || modeWidth == MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.makeMeasureSpec(gridWidth(itemWidth), MeasureSpec.EXACTLY);
        }
        super.onMeasure(width, height);
    }

    /**
     * onMeasure resets columnCount on every pass, and this only invalidates, so the value lasts
     * until the next measure.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        invalidate();
    }

    public void setImageUrls(List<SegmentInfo> list) {
        removeAllViews();
        if (list.size() == 0) {
            return;
        }
        // For example, a 1080 × 1920 image gives 0.5625, which takes the portrait branch in
        // onMeasure.
        if (list.size() == 1) {
            // For a single image the ratio is width / height, and it drives the
            // single-image sizing in onMeasure.
            itemAspectRatio = list.get(0).width / (float) list.get(0).height;
        } else {
            itemAspectRatio = 1.0f;
        }
        // One list shared by every click listener, so the viewer always gets all URLs plus the
        // tapped index.
        List<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            imageUrls.add(list.get(i).text);
        }
        for (int i = 0; i < list.size(); i++) {
            UpRoundImageView imageView = new UpRoundImageView(getContext());
            imageView.applyDefaultRadius(3);
            Glide.with(imageView.getContext())
                    .load(list.get(i).text)
                    .centerCrop()
                    .placeholder(R.color.gray_light)
                    .into(imageView);
            addView(imageView);
            // The position is stored on the view and read back as an int when the view is tapped.
            imageView.setTag(i);
            imageView.setOnClickListener(v -> {
                int index = (int) v.getTag();
                ImageUploadManager.UploadBatch batch = new ImageUploadManager.UploadBatch(index, imageUrls, true);
                ActivityHolder
                        .getInstance()
                        .getActivity().showPhoto(batch);
            });
        }
    }

    /**
     * No relayout is requested, and setImageUrls overwrites the value.
     */
    public void setItemAspectRatio(float ratio) {
        itemAspectRatio = ratio;
    }

    /**
     * Spacing feeds both the measured size and child positions, so a full layout is requested.
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        requestLayout();
        invalidate();
    }

    // 计算最终布局高度
    public final int gridHeight(int itemHeight) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int height = paddingTop + paddingBottom;
        int itemCount = getChildCount();
        if (itemCount > 0) {
            // This is the number of rows after the first: 5 items in 3 columns give (5 − 1) / 3 =
            // 1, so 2 rows. Spacing is truncated after multiplying, so 7.5 × 1 adds 7.
            int rowCount = (itemCount - 1) / columnCount;
            height += rowCount * itemHeight + (int) (spacing * rowCount);
            height += itemHeight;
        }
        return height;
    }

    // 计算最终布局宽度
    public final int gridWidth(int itemWidth) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // For example, two 323 px cells with 7.5 spacing and no padding give 646 + 7 = 653.
        int width = paddingLeft + paddingRight;
        int itemCount = getChildCount();
        if (itemCount > 0) {
            // Fewer items than columns sit side by side with itemCount-1 gaps; otherwise the
            // width is one full row of columnCount items.
            if (itemCount < columnCount) {
                width += itemWidth * itemCount + (int) (spacing * (itemCount - 1));
            } else {
                width += itemWidth * columnCount + (int) (spacing * (columnCount - 1));
            }
        }
        return width;
    }
}
