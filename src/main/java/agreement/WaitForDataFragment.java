/*
 * Shows a loading screen whose image spins about its centre once every two seconds, without end,
 * until popBackStack clears the animation and then runs LoadingFragment's own back-stack handling.
 */
package agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.comment.ActivityHolder;
import app.comment.LoadingFragment;

import com.callevex.moyu.R;

public class WaitForDataFragment extends LoadingFragment {

    @Override
    public void popBackStack() {
        // Stops the endless rotation before the fragment leaves, since it would otherwise keep
        // running on the image.
        ImageView imageView = rootView.findViewById(R.id.imageView13);
        imageView.clearAnimation();
        super.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wait_for_data, container, false);
        host = ActivityHolder.getInstance().getActivity();
        ImageView imageView = rootView.findViewById(R.id.imageView13);

        // Pivots of 0.5 relative to the image itself turn it about its centre.
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());//不停顿
        animation.setDuration(2000);//设置动画持续时间
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数:INFINITE无限次
        animation.setFillAfter(true);//true:图片停在动画结束位置

        imageView.startAnimation(animation);

        return rootView;
    }
}
