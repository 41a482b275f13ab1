/*
 * Shows a waiting screen: a hint text chosen by the "type" argument and an image spinning
 * endlessly about its centre. onCreateView starts the rotation, and onDestroyView stops it,
 * finding the same image again through rootView.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callevex.moyu.R;

public class LoseNetFragment extends Fragment {
    /**
     * Kept after onCreateView so onDestroyView can look up the spinning image again.
     */
    public View rootView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_losenet, container, false);



        // The arguments must hold an Integer under "type". A missing bundle or value fails here
        // with a NullPointerException during unboxing.
        int type = (int) getArguments().getSerializable("type");

        TextView txt = rootView.findViewById(R.id.txt_hint);
        // Values other than 1 and 2 leave the hint text as the layout defines it.
        if(type == 1) {
            txt.setText("断线重连中...");
        } else if (type == 2) {
            txt.setText("数据加载中...");
        }

        ImageView imageView = rootView.findViewById(R.id.imageView8);
        // Pivot values of 0.5 relative to the image itself put the axis at its centre, so one full
        // turn takes 2000 ms in place.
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

    @Override
    public void onDestroyView() {
        ImageView imageView = rootView.findViewById(R.id.imageView8);
        imageView.clearAnimation();
        super.onDestroyView();
    }
}
