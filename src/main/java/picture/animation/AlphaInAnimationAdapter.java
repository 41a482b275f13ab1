/*
 * Fades each newly bound list item in by animating its alpha from alphaFrom up to 1; wrapping,
 * once-only replay and timing come from BaseAnimationAdapter.
 */
package picture.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AlphaInAnimationAdapter extends BaseAnimationAdapter {

    public final float alphaFrom;

    public AlphaInAnimationAdapter(final RecyclerView.Adapter wrapped) {
        // The default start of 0 makes items fade in from fully transparent.
        this(wrapped, 0.0F);
    }

    public AlphaInAnimationAdapter(final RecyclerView.Adapter wrapped, final float alphaFrom) {
        super(wrapped);
        this.alphaFrom = alphaFrom;
    }

    @Override
    public Animator[] getAnimators(final View view) {
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1.0F)};
    }
}
