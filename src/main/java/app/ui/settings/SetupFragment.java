/*
 * Settings page with entries to account management and the about screen, plus two dots: one on the
 * account row and one for a required update. refresh is called by the account screen after a bind
 * and simply pops this page. Opening account management sets the UserSession ready flag to false,
 * which affects the account dot the next time this view is built.
 */
package app.ui.settings;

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
import app.util.AppUtils;

import com.callevex.moyu.R;

//设置页
public class SetupFragment extends LoadingFragment {
    /**
     * Used only as the log tag.
     */
    public String tag="SetUpFragment";

    public void refresh(){
        popBackStack();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setup, container, false);
        host= ActivityHolder.getInstance().getActivity();

        View acountSafeLayout=rootView.findViewById(R.id.layout_acount_safe);
        acountSafeLayout.setOnClickListener(v->{
            ActivityHolder.getInstance().getActivity().showAccountManager();
            // Cleared when the account screen opens; while the flag is true, onCreateView shows
            // the account dot even when an account is bound.
            UserSession.getInstance().setReady(false);
        });

        View btn=rootView.findViewById(R.id.imageView21);
        btn.setOnClickListener(v->{
            popBackStack();
        });

        View aboutLayout=rootView.findViewById(R.id.layout_about_app);
        aboutLayout.setOnClickListener(v->{
            ActivityHolder.getInstance().getActivity().showAboutApp();
        });

        ImageView dot=rootView.findViewById(R.id.img_dot_account);
        dot.setVisibility(View.INVISIBLE);
        UserInfo userInfo= UserSession.getInstance().getCurrentUser();
        TextView accountTxt=rootView.findViewById(R.id.textView11);
        // The dot is shown when neither a QQ nor a WeChat id is set; otherwise the text reads
        // "已绑定" and the dot stays hidden unless the session is ready.
        if (userInfo.getQqId().length() > 0 || userInfo.getWechatId().length() > 0) {
            accountTxt.setText("已绑定");
        } else {
            dot.setVisibility(View.VISIBLE);
        }
        if(UserSession.getInstance().isReady()){
            dot.setVisibility(View.VISIBLE);
        }


        ImageView updateDot=rootView.findViewById(R.id.img_dot_update);
        updateDot.setVisibility(View.INVISIBLE);
        TextView updateText=rootView.findViewById(R.id.textView40);
        updateText.setVisibility(View.INVISIBLE);

        // The dot and its text both appear only when an update exists and is forced;
        // AboutAppFragment uses the same two flags.
        if(AppUtils.hasUpdate&&AppUtils.forceUpdate){ //需要更新才显示
            updateDot.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
