/*
 * Base fragment for screens that hold their ContainerActivity host and root view, that can show a
 * spinning loading overlay, and that slide sideways when opened or closed. showLoading and
 * hideLoading look up layout_reqdata inside rootView, so rootView must be set before either is
 * called. onCreateAnimation turns the transaction's transition type into a 400 ms slide.
 */
package app.comment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callevex.moyu.R;

public class LoadingFragment extends Fragment {
    /**
     * Must be set before popBackStack is called, since that method pops the host's back stack.
     */
    public ContainerActivity host;
    public View rootView;
    public int status = 0;
    /**
     * Built up by addTag; it stays empty until the first tag is added.
     */
    public String tags = "";

    public void popBackStack() {
        host.getSupportFragmentManager().popBackStack();
    }

    public void hideLoading() {
        ConstraintLayout layout = rootView.findViewById(R.id.layout_reqdata);
        // An overlay that is already hidden returns at once, so calling this twice is harmless.
        if (layout.getVisibility() == View.GONE) {
            return;
        }
        layout.setVisibility(View.GONE);
        ImageView imageView = layout.findViewById(R.id.imageView94);
        // Clearing the animation stops the endless rotation that showLoading started.
        if (imageView.getAnimation() != null) {
            imageView.clearAnimation();
        }
    }

    public void showLoading() {
        ConstraintLayout layout = rootView.findViewById(R.id.layout_reqdata);
        layout.setVisibility(View.VISIBLE);
        ImageView imageView = layout.findViewById(R.id.imageView94);
        // The pivots at 0.5 of the view's own size rotate it about its centre.
        RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        ra.setInterpolator(new LinearInterpolator());
        // One full turn takes 2000 ms and repeats until hideLoading clears it.
        ra.setDuration(1000*2);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setFillAfter(true);
        imageView.startAnimation(ra);
    }

    public void addTag(String tag) {
        // The separator goes only between tags: "a" followed by "b" gives "a|b".
        if (tags.length() > 0) {
            tags += "|";
        }
        tags += tag;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // On open, the entering view slides in from one width to the right, and the leaving view
        // slides out one width to the left.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f, // fromXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // toXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
                        Animation.RELATIVE_TO_SELF, -1.0f, // toXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        } else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit){
            if (enter) {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f, // fromXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // toXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
                        Animation.RELATIVE_TO_SELF, 1.0f, // toXDelta
                        Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        }

        if (anim == null) {
            // Other transition values get a zero-distance move, so nothing slides but the 400 ms
            // duration still applies.
            anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
        }
        anim.setDuration(400);
        return anim;
    }

}
