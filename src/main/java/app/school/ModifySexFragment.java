/*
 * Lets the user choose sex 1 or 2 on a two-option screen and passes the choice back to the profile
 * screen. setSex resets both rows to unselected, then highlights the one matching the value. It is
 * called with the stored user value at creation and again on each row tap. Closing by any route
 * runs onDestroyView, which hands the current sex to the fragment tagged "mine_frag".
 */
package app.school;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.LoadingFragment;
import app.model.UserInfo;

import com.callevex.moyu.R;

public class ModifySexFragment extends LoadingFragment {
    //日志专用tag
    public String tag = "ModifySexFragment";

    public int sex = 0;

    /**
     * Needs rootView, so it can run only after inflation in onCreateView. Any value other than 1
     * or 2 leaves both rows unselected.
     */
    public final void setSex(int sex) {
        this.sex = sex;
        TextView layout_boy_text = rootView.findViewById(R.id.textView141);
        layout_boy_text.setTextColor(Color.parseColor("#363942"));
        ImageView mbox_selected1 = rootView.findViewById(R.id.imageView7);
        mbox_selected1.setVisibility(View.INVISIBLE);
        TextView layout_girl_text = rootView.findViewById(R.id.textView143);
        layout_girl_text.setTextColor(Color.parseColor("#363942"));
        ImageView mbox_selected2 = rootView.findViewById(R.id.imageView101);
        mbox_selected2.setVisibility(View.INVISIBLE);
        if (sex == 1) {
            layout_boy_text.setTextColor(Color.parseColor("#0a77fd"));
            mbox_selected1.setVisibility(View.VISIBLE);
        } else if (sex == 2) {
            layout_girl_text.setTextColor(Color.parseColor("#0a77fd"));
            mbox_selected2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_sex,container,false);
        host = ActivityHolder.getInstance().getActivity();

        //返回上一页
        rootView.findViewById(R.id.imageView21).setOnClickListener(

                (view-> {
                    popBackStack();
                })

        );

        //获取当前用户信息
        UserInfo user = UserSession.getInstance().getCurrentUser();

        // Starts from the saved value. Leaving without a tap hands back the same sex, so
        // MineInfoFragment sees no change.
        setSex(user.getSex());
        //选择性别
        rootView.findViewById(R.id.layout_boy).setOnClickListener(v->setSex(1));
        rootView.findViewById(R.id.layout_girl).setOnClickListener(v->setSex(2));
        // Confirm only closes the screen, because sex already holds the last tapped value.
        rootView.findViewById(R.id.textView8).setOnClickListener(v->{
            user.getSex();
            popBackStack();
        });

        return rootView;
    }
    @Override
    public void onDestroyView() {

        // Runs on every close, so the back button and confirm both return the last tapped value.
        MineInfoFragment mineInfoFragment = (MineInfoFragment) host.getSupportFragmentManager().findFragmentByTag("mine_frag");
        if (mineInfoFragment != null) {
            mineInfoFragment.updateSexView(sex);
        }
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

}
