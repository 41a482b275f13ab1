/*
 * Acts as the pull-to-refresh header for the tkrefreshlayout library. It inflates a layout with
 * one arrow image, turns the arrow in step with the pull while dragging and releasing, spins it
 * endlessly while refreshing, and clears the spin on reset. All three constructors chain to the
 * last one, which inflates the layout, so arrowView is set before any callback touches it.
 */
package app.ui.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

import com.callevex.moyu.R;

public class RefreshHeaderView extends FrameLayout implements IHeaderView {
    public ImageView arrowView;


    public RefreshHeaderView(@NonNull Context context) {
        this(context, null);
    }

    public RefreshHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void startAnim(float screenRatio, float durationRatio) {
        // One turn about the arrow's centre every 1500 ms, repeated until reset clears it.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    @Override
    public void onPullingDown(float screenRatio, float durationRatio, float scrollHeight) {
        if (screenRatio < 1) {
            // Rotation is 180 × screenRatio × scrollHeight ÷ durationRatio. For example, 0.5, 2
            // and 1 give 180°. It updates only while screenRatio is under 1.
            arrowView.setRotation((screenRatio * scrollHeight / durationRatio) * 180);
            if (arrowView.getVisibility() == View.GONE) {
                arrowView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onPullReleasing(float screenRatio, float durationRatio, float scrollHeight) {

        // Same formula as while pulling, but with no limit on screenRatio.
        arrowView.setRotation((screenRatio * scrollHeight / durationRatio) * 180);
    }


    @Override
    public View getView() {
        // The header is this FrameLayout itself.
        return RefreshHeaderView.this;
    }

    @Override
    public void onFinish(OnAnimEndListener refreshListener) {

        // No closing animation runs, so the listener is told at once that the header has finished.
        refreshListener.onAnimEnd();
    }

    public void setPullDownStr(String str) {

    }

    public void setReleaseRefreshStr(String str) {

    }

    public void setRefreshingStr(String str) {

    }

    public final void initView() {
        // Inflated without a parent, then added as this view's child.
        View view = View.inflate(getContext(), R.layout.view_customheader, null);
        arrowView = view.findViewById(R.id.iv_arrow);

        addView(view);
    }


    @Override
    public void reset() {
        //清除动画，显示箭尾
        arrowView.clearAnimation();
        // clearAnimation also drops the end state kept by setFillAfter, and the arrow is shown
        // again in case it was gone.
        arrowView.setVisibility(View.VISIBLE);
    }

    public void setArrowResource(int resId) {
        arrowView.setImageResource(resId);
    }



}
