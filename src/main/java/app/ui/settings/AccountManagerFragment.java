/*
 * Account management screen: shows the WeChat binding state, a switch-account entry that returns
 * to the login screen, and a hidden panel whose delete control deletes the account after three
 * taps. Which rows appear depends on whether the current user is a guest or has neither a WeChat
 * id nor a phone. onBindSuccess is the callback after a WeChat bind: it refreshes the settings
 * fragment tagged "setup_frag" and pops this screen. clickCount is shared between the panel's
 * handler and onDestroyView, which resets it.
 */
package app.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.LoadingFragment;
import app.comment.WeChatHelper;
import app.model.UserInfo;
import app.util.ActivityUtil;
import app.util.AppUtils;
import app.socket.WebSocketManager;

import com.callevex.moyu.LoginActivity;
import com.callevex.moyu.R;

//账号管理

public class AccountManagerFragment extends LoadingFragment {

    /**
     * Number of taps on the delete control; reset only in onDestroyView.
     */
    public int clickCount=0;

    public void showDebugPanel(){
        // Reopening the panel sets fresh listeners but does not reset clickCount, so taps keep
        // counting across openings within one view.
        ConstraintLayout cl=rootView.findViewById(R.id.settinglayout);
        cl.setVisibility(View.VISIBLE);
        cl=cl.findViewById(R.id.layout_bg);
        ImageView close=cl.findViewById(R.id.textView43);
        close.setOnClickListener(v->{
            ConstraintLayout cl_=rootView.findViewById(R.id.settinglayout);
            cl_.setVisibility(View.INVISIBLE);
        });

        ImageView deleteAccount=cl.findViewById(R.id.textView42);
        deleteAccount.setOnClickListener(v->{
            clickCount++;
            // The third tap, and each one after it, calls deleteAccount again.
            if(clickCount>=3){ //删除账号
                UserSession.getInstance().deleteAccount();
            }
            TextView txt=rootView.findViewById(R.id.textView29);
            // Shows progress as "1/3", "2/3", then "3/3", "4/3" and so on.
            txt.setText(""+clickCount+"/3");
        });



    }

    public void onBindSuccess() {
        // refresh on that fragment calls popBackStack itself, so together with the call below two
        // pops are requested.
        SetupFragment fragment = (SetupFragment)host.getSupportFragmentManager().findFragmentByTag("setup_frag");
        if(fragment!=null){
            fragment.refresh();
        }
        popBackStack();
        AppUtils.showToast("绑定成功",false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_account_manager, container, false);
        host= ActivityHolder.getInstance().getActivity();

        View returnBtn=rootView.findViewById(R.id.imageView21);
        returnBtn.setOnClickListener(v->{
            getActivity().getSupportFragmentManager().popBackStack();
        });

        ConstraintLayout wechatLayout=rootView.findViewById(R.id.layout_wechat);

        wechatLayout.setOnClickListener(v->{
            //微信绑定
            WeChatHelper.getInstance().sendLoginRequest();
        });
        UserInfo currentUser= UserSession.getInstance().getCurrentUser();
        // setClickable(false) comes after setOnClickListener above, which turns clicking back on;
        // once bound, the WeChat row ignores taps.
        if(currentUser.getWechatId().length()>0){
            wechatLayout.setClickable(false);
            TextView txt=wechatLayout.findViewById(R.id.textView5);
            txt.setText(" 已绑定");
            txt.setTextColor(Color.parseColor("#999999"));

            wechatLayout.findViewById(R.id.imageView3).setVisibility(View.INVISIBLE);
            wechatLayout.findViewById(R.id.imageView3).setClickable(false);
        }

        TextView warningtxt=rootView.findViewById(R.id.textView4);
        warningtxt.setOnClickListener(v->{ //打开
            showDebugPanel();
        });

        ConstraintLayout switchLayout=rootView.findViewById(R.id.layout_switch); //登录切换
        // Guests and users with neither WeChat nor phone see the WeChat bind row but no switch row
        // and no entry to the hidden panel; all others see the switch row and the entry, and the
        // WeChat row only if WeChat is already bound.
        if(currentUser.isGuest()||(currentUser.getWechatId().length()==0&&currentUser.getPhone().length()==0)){ //游客登录
            switchLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.textView18).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_wechat).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.layout_wechat).setVisibility(View.GONE);
            if(currentUser.getWechatId().length()>0){ //已经绑定微信
                rootView.findViewById(R.id.layout_wechat).setVisibility(View.VISIBLE);
            }
            rootView.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.textView18).setVisibility(View.INVISIBLE);
            switchLayout.setVisibility(View.VISIBLE);
        }

        switchLayout.setOnClickListener(v->{
            // Finishes the host, starts the login activity, then closes the socket connection.
            ActivityUtil.finishActivity(host);
            host.startActivity(new Intent(host,LoginActivity.class));
            WebSocketManager.getInstance().closeSocket();
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Resetting here means a recreated view starts counting taps from zero.
        clickCount=0;
        super.onDestroyView();
        Log.d("account manager fragment", "onDestroyView: ");
    }
}
