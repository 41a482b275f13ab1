/*
 * Slides each newly bound item up into place by animating translationY from the view's measured
 * height to 0, reusing BaseAnimationAdapter for wrapping and once-only replay.
 */
package picture.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SlideInBottomAnimationAdapter extends BaseAnimationAdapter {

    public SlideInBottomAnimationAdapter(final RecyclerView.Adapter wrapped) {
        super(wrapped);
    }

    @Override
    public Animator[] getAnimators(final View view) {
        // A view not yet measured has height 0, so its item appears with no slide.
        return new Animator[]{ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0)};
    }
}
