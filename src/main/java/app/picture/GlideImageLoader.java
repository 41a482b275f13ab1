/*
 * Implements the picture-selector library's ImageEngine on top of Glide, so the selector's grids,
 * folder list and preview screens load images through one shared loader, handed out by
 * getInstance. Each method starts a Glide request bound to the given Context. The preview variant
 * decodes to a Bitmap and picks, per image, between a plain ImageView and a subsampling view for
 * long images, reporting progress to an optional callback. Grid and folder thumbnails are
 * downscaled and center-cropped, with a placeholder shown while they load.
 */
package app.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.callevex.moyu.R;

public class GlideImageLoader implements ImageEngine {

    /**
     * Written by getInstance on first use; being public, other code can also replace it.
     */
    public static GlideImageLoader instance;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static GlideImageLoader getInstance() {
        if (instance == null) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 加载图片
     *
     * @param context   上下文
     * @param url       资源url
     * @param imageView imageView
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Glide picks the decoder from the source and ties the request's lifetime to the given
        // context.
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * 加载图片
     *
     * @param context   上下文
     * @param url       资源url
     * @param imageView imageView
     */
    @Override
    public void loadImage(Context context, String url, final ImageView imageView,
                                      final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // Decoding as a Bitmap gives the raw width and height that decide below which of the two
        // views shows the image.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {

                    @Override
                    public void setResource(@Nullable Bitmap resource) {
                        // The loading indicator is hidden before the null check, so it closes even
                        // when no bitmap arrives.
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                        if (resource != null) {
                            // The width and height test picks the mode: long images go to the
                            // subsampling view, others to the plain ImageView, and exactly one of
                            // the two is left visible.
                            boolean isLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(isLongImage ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(isLongImage ? View.GONE : View.VISIBLE);
                            if (isLongImage) {
                                // 加载长图
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomDpi(2);
                                // A state of scale 0, center (0,0) and orientation 0 is passed, so
                                // each newly set image starts from this fixed state and not from
                                // an earlier one.
                                longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        // The super call keeps the target's own placeholder handling before the
                        // caller's indicator is shown.
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure only the indicator is hidden; neither view's visibility is
                        // changed.
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }
                });
    }

    /**
     * 加载动图
     */
    public void loadGif(Context context, String url, ImageView imageView) {
        // asGif requests an animated GIF decode, so the frames play in the ImageView.
        Glide.with(context)
                .asGif()
                .load(url)
                .into(imageView);
    }

    /**
     * 加载缩略图
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Thumbnails are decoded at 200x200 and center-cropped to fill the cell, with the
        // placeholder shown until the bitmap arrives.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .apply(new RequestOptions()
                        .placeholder(R.drawable.picture_image_placeholder))
                .into(imageView);
    }

    /**
     * 加载图片列表图片
     *
     * @param context         上下文
     */
    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url,
                                @NonNull final ImageView imageView) {
        // The 180x180 size is halved by sizeMultiplier 0.5, so the decoded bitmap targets about
        // 90x90 pixels before the center crop.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .apply(new RequestOptions().placeholder(R.drawable.picture_image_placeholder))
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void setResource(Bitmap resource) {
                        // The bitmap is wrapped in a drawable with corners rounded by 8 pixels,
                        // built with the outer context's resources.
                        RoundedBitmapDrawable circularDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularDrawable);
                    }
                });
    }
}
