// Stand-in for TwinklingRefreshLayout's arrow header (com.lcodecore.tkrefreshlayout.header), which no registry
// serves: an arrow that turns with the pull and spins while refreshing.
package com.lcodecore.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * A centred arrow that turns with the pull up to 180 degrees at full fraction, spins a full turn
 * every 800 ms while refreshing, and is cleared back to 0 by reset; onFinish calls the end
 * listener at once, with no finishing animation.
 */
public class SinaRefreshView extends FrameLayout implements IHeaderView {
    private final ImageView arrow;

    public SinaRefreshView(Context context) {
        super(context);
        arrow = new ImageView(context);
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setArrowResource(int resId) {
        arrow.setImageResource(resId);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        arrow.setRotation(Math.min(fraction, 1f) * 180);
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        arrow.setRotation(Math.min(fraction, 1f) * 180);
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(800);
        spin.setRepeatCount(Animation.INFINITE);
        arrow.startAnimation(spin);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        animEndListener.onAnimEnd();
    }

    @Override
    public void reset() {
        arrow.clearAnimation();
        arrow.setRotation(0);
    }
}
