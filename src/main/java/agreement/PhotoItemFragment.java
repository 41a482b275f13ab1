/*
 * Displays one image loaded by Glide from the "url" argument and lets the user pan it with one
 * finger, pinch-zoom it with two, tap it to pop the back stack, and long-press it to open the
 * settings panel of the PhotoPagerFragment tagged "photo_frag". The touch listener keeps its
 * gesture state in the fields: touchMode, drawMatrix rebuilt from savedMatrix on every move, and
 * originalRect and originalValues taken on the first press. While a drag sits against an edge it
 * turns the pager's swipe on, and otherwise it turns it off, so panning and page swiping don't
 * compete. A background thread started in onCreateView watches pressStartTime to fire the long
 * press, and onDestroyView stops it.
 */
package agreement;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.comment.ActivityHolder;
import app.comment.ContainerActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.callevex.moyu.R;

public class PhotoItemFragment extends Fragment {
    public String tag = "PhotoItemFragment";
    /**
     * Replaced by the "url" argument in onCreateView, so a fragment recreated through the empty
     * constructor still gets its address.
     */
    public String url = "";
    public ContainerActivity cActivity;

    /**
     * 0 when idle or after a release, 1 for a one-finger drag after ACTION_DOWN, 2 for a pinch
     * after a second finger lands more than 10 px away.
     */
    public int touchMode = 0;
    /**
     * The matrix applied to the image at the end of every handled touch event. Moves rebuild it
     * from savedMatrix, so each offset or scale is measured from the gesture start and not added
     * up event by event.
     */
    public Matrix drawMatrix = new Matrix();
    /**
     * Snapshot taken at ACTION_DOWN and again when a pinch begins; every move starts over from it.
     */
    public Matrix savedMatrix = new Matrix();
    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began. For example, 200 px then and 300 px now gives a scale
     * of 1.5.
     */
    public float oldDistance = 1.f;
    /**
     * The image bounds on screen, measured on the first press and again after each release. Drags
     * are clamped against it.
     */
    public RectF originalRect = null;
    /**
     * Matrix values from the very first press. They are restored when a release leaves the scale
     * under 0.7 and when the fragment pauses.
     */
    public float[] originalValues = new float[10];

    /**
     * Loop flag for the long-press thread. It is volatile because the UI thread writes it while
     * the watcher reads it.
     */
    public volatile boolean running = true;
    /**
     * 0 means no press is being timed. Movement, a second finger, cancel and every release set it
     * back to 0.
     */
    public volatile long pressStartTime = 0;
    public ImageView imageView = null;


    public View rootView;

    /**
     * Used when the system recreates the fragment. The url then comes from the saved arguments.
     */
    public PhotoItemFragment() {
    }

    /**
     * Also stores the url in the arguments, so it survives recreation through the empty
     * constructor.
     */
    public PhotoItemFragment(String url) {
        this.url = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    /**
     * Finds the pager through the activity held by ActivityHolder and does nothing if no fragment
     * carries the "photo_frag" tag.
     */
    public void disablePagerScroll() {
        PhotoPagerFragment pageFragment = (PhotoPagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");

        if (pageFragment != null) {
            pageFragment.disableScroll();
        }
    }

    public void enablePagerScroll() {
        PhotoPagerFragment pageFragment = (PhotoPagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");

        if (pageFragment != null) {
            pageFragment.enableScroll();
        }

    }

    public void startLongPressWatch() {
        // Fires the long click once a press passes 700 ms, then clears the start time so it fires
        // once per press. The long click is posted to the UI thread. The loop stops when
        // onDestroyView clears running.
        new Thread(() -> {
            while (running) {
                if (pressStartTime > 0 && System.currentTimeMillis() - pressStartTime > 700 && pressStartTime > 0) {
                    imageView.post(imageView::performLongClick);
                    // Because of this reset, the release that follows a long press fails the
                    // pressStartTime > 0 test in ACTION_UP and does not also count as a tap.
                    pressStartTime = 0;
                }
            }
        }).start();
    }

    /**
     * Needs at least two pointers. For example, fingers at (0,0) and (30,40) are 50 px apart.
     */
    public final float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Maps the drawable's intrinsic bounds through drawMatrix, not through the view's own matrix,
     * so it reflects the last matrix this fragment built. Without a drawable it returns an empty
     * rectangle at the origin.
     */
    public RectF getImageRect(ImageView imageView) {

        Drawable d = imageView.getDrawable();

        RectF rectF = new RectF();
        if (d != null) {
            // 设置RectF
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            // 将RectF按照 ImageView 的Matrix变换
            drawMatrix.mapRect(rectF);
            Log.i(tag, "left  111" + rectF.left + "  " + rectF.top + "  " + rectF.right + "  " + rectF.bottom);
        }
        return rectF;
    }

    /**
     * 计算两个触点的中心点
     */
    public final PointF getMidPoint(MotionEvent event) {
        // For example, fingers at (0,0) and (30,40) give a midpoint of (15,20).
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(midX, midY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_item, container, false);
        cActivity = ActivityHolder.getInstance().getActivity();
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }

        // Turns the pager's swipe back on, since PhotoPagerFragment switches it off in its own
        // onCreateView.
        enablePagerScroll();

        imageView = rootView.findViewById(R.id.imageView40);

        // Both listener callbacks return false, so Glide still sets the loaded drawable, or its
        // error handling, on imageView as usual.
        Glide.with(imageView.getContext()).
                load(url).
                listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                }).
                into(imageView);

        // This runs only through the performClick in the touch listener. That listener consumes
        // every event, so the view never detects a tap by itself.
        imageView.setOnClickListener(v ->{
            cActivity.getSupportFragmentManager().popBackStack();

        });
        // Reached when the watcher thread posts performLongClick. It does nothing if the pager
        // fragment cannot be found.
        imageView.setOnLongClickListener(v -> {
            PhotoPagerFragment pageFragment = (PhotoPagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
            if (pageFragment != null) {
                pageFragment.showSettingsPanel();
            }
            return false;
        });

        imageView.setOnTouchListener((v, event) -> {
            ImageView view = (ImageView) v;
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            Log.d(tag, "onTouch: x= " + x + "y=" + y);

            // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP from any finger
            // match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: // 按下
                    // Starts from the view's current image matrix, so the layout from FIT_CENTER
                    // becomes the starting point when the scale type switches to MATRIX below.
                    drawMatrix.set(view.getImageMatrix());
                    savedMatrix.set(drawMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    // Captured only on the first press, so originalValues keep the matrix from
                    // before any zoom for every later reset.
                    if (originalRect == null) {
                        originalRect = getImageRect(view);
                        drawMatrix.getValues(originalValues);
                    }
                    pressStartTime = System.currentTimeMillis(); // 长按开始
                    Log.d(tag, "onTouch: ACTION_DOWN");
                    break;
                case MotionEvent.ACTION_UP: // 抬起
                // Lifting any finger of a pinch ends the whole gesture. touchMode drops to 0, and
                // moves are ignored until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP: // 非主点抬起
                    if (touchMode == 1) {
                        // A tap is a one-finger release within 100 ms of the press with no move in
                        // between, because any move zeroes pressStartTime. A release after 80 ms
                        // clicks, and a release after 150 ms does not.
                        if (System.currentTimeMillis() - pressStartTime < 100 && pressStartTime > 0) {
                            imageView.performClick();
                        }

                    }


                    touchMode = 0;

                    // Re-measured so the next drag is clamped against where the image now sits.
                    originalRect = getImageRect(view);


                    Matrix matrix = view.getImageMatrix();

                    float[] values = new float[10];
                    matrix.getValues(values);

                    Log.d(tag, "onTouch: ACTION_UP scale = " + values[Matrix.MSCALE_X]);

                    // 缩小到小于0.7使恢复图片大小
                    if (values[Matrix.MSCALE_X] < 0.7) {
                        // Returning here skips the switch to MATRIX at the end, which would undo
                        // FIT_CENTER.
                        pressStartTime = 0;
                        // Goes back to the first-press matrix and lets FIT_CENTER lay the drawable
                        // out again.
                        drawMatrix.setValues(originalValues);
                        view.setImageMatrix(drawMatrix);
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        enablePagerScroll();
                        return true;
                    }

                    pressStartTime = 0;

                    Log.d(tag, "onTouch: ACTION_UP");
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) { // 单点拖动
                        // The offset is measured from the press point and applied to savedMatrix,
                        // so it is the total shift of this drag.
                        float deltaX = event.getX() - startPoint.x; // 得到x轴的移动距离
                        float deltaY = event.getY() - startPoint.y; // 得到y轴的移动距离

                        // The int casts ignore jitter under 1 px. A deltaX of 0.6 still counts as
                        // no movement and keeps the press timed.
                        if (((int) deltaX != 0) || ((int) deltaY != 0)) {
                            pressStartTime = 0;
                        }

                        // 获取窗口根视图的宽高
                        Window window = ActivityHolder.getInstance().getActivity().getWindow();
                        // The screen size is taken as the size of the window's decor root view.
                        int screenWidth = window.getDecorView().getRootView().getWidth();
                        int screenHeight = window.getDecorView().getRootView().getHeight();

                        float imageHeight = originalRect.bottom - originalRect.top;

                        boolean bound = false;

                        // 保证不滑出屏幕
                        if (originalRect.left + deltaX >= 0) {
                            // If the drag would bring the left edge to 0 or beyond, the shift
                            // lands it exactly at 0. For example, left −100 with deltaX 150
                            // becomes deltaX 100. The right edge is held at screenWidth the same
                            // way.
                            deltaX = -originalRect.left;
                            bound = true;
                        } else if (originalRect.right + deltaX <= screenWidth) {
                            deltaX = screenWidth - originalRect.right;
                            bound = true;
                        }

                        // An image shorter than the screen does not move vertically at all. A
                        // taller one has its bottom held at screenHeight and its top at 0.
                        if (imageHeight < screenHeight) {
                            deltaY = 0;
                        } else if (originalRect.bottom + deltaY <= screenHeight) {
                            deltaY = screenHeight - originalRect.bottom;
                            bound = true;
                        } else if (originalRect.top + deltaY >= 0) {
                            deltaY = -originalRect.top;
                            bound = true;
                        }

                        // At an edge the pager may swipe, so pushing past the edge turns the page.
                        // Away from an edge, swiping is off so the drag pans the image.
                        if (bound) {
                            enablePagerScroll();
                        } else {
                            disablePagerScroll();
                        }

                        drawMatrix.set(savedMatrix);
                        drawMatrix.postTranslate(deltaX, deltaY);

                        Log.d(tag, "onTouch: ACTION_MOVE drag : dx = " + deltaX + ", dy = " + deltaY);
                        break;
                    }

                    if (touchMode == 2) {
                        disablePagerScroll();
                        // 发生缩放
                        pressStartTime = 0;

                        float distance = getDistance(event);
                        // Skips moves while the fingers are 10 px apart or less, where the ratio
                        // would swing sharply.
                        if (distance > 10f) {
                            drawMatrix.set(savedMatrix);
                            // Scales about the midpoint fixed when the pinch began. For example,
                            // 200 px becoming 300 px gives 1.5.
                            float scale = distance / oldDistance;
                            drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                            Log.d(tag, "onTouch: ACTION_MOVE drag : scale = " + scale + ", midpoint x  = " + midPoint.x + ", midpoint x  = " + midPoint.y);
                            Log.d(tag, "onTouch: ACTION_MOVE drag : realRect = " + originalRect);
                        }

                        break;
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel only stops press timing. touchMode and the matrix stay as they were.
                    pressStartTime = 0;
                    Log.d(tag, "onTouch: ACTION_CANCEL");

                    break;
                case MotionEvent.ACTION_POINTER_DOWN: // 多点 增加手指
                    //当有非主要的点按下(即第二个或者后面的点被按下)时触发
                    //记录为缩放模式
                    pressStartTime = 0;

                    oldDistance = getDistance(event);
                    // Pinch mode starts only above 10 px of spacing, which also keeps the later
                    // division away from tiny values. Otherwise touchMode stays 1 and moves keep
                    // dragging.
                    if (oldDistance > 10f) {
                        savedMatrix.set(drawMatrix);
                        midPoint = getMidPoint(event);
                        touchMode = 2;
                    }

                    Log.d(tag, "onTouch: ACTION_POINTER_DOWN");
                    break;
            }

            // Every event except the shrink reset ends here. On ACTION_DOWN this writes back the
            // view's own matrix, so the image does not jump when the scale type becomes MATRIX.
            view.setImageMatrix(drawMatrix);
            view.setScaleType(ImageView.ScaleType.MATRIX);

            // Consuming every event keeps the view's built-in click and long-click detection out
            // of the way. Both come from this listener and the watcher thread instead.
            return true;
        });


        // Set before starting the watcher, so a view created again after onDestroyView gets a
        // running loop.
        running = true;
        startLongPressWatch();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Ends the watcher loop on its next check.
        running = false;

        super.onDestroyView();

        Log.d(tag, "onDestroyView: ");
    }

    @Override
    public void onPause() {
        // If the image is left scaled when the fragment pauses, it is reset to the first-press
        // matrix and FIT_CENTER, so it comes back unzoomed.
        originalRect = getImageRect(imageView);


        Matrix matrix = imageView.getImageMatrix();

        float[] values = new float[10];
        matrix.getValues(values);

        if (values[Matrix.MSCALE_X] != 1) {
            drawMatrix.setValues(originalValues);
            imageView.setImageMatrix(drawMatrix);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        super.onPause();

        Log.d(tag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(tag, "onResume: ");
    }
}
