/*
 * Builds the profile screen: avatar, name, description, verification status and notification dot,
 * plus click handlers that open screens on the activity held by ActivityHolder. onCreateView takes
 * a snapshot of the current user into userInfo, binds the views, and then calls loadUserInfo and
 * updateVerifyStatus, both of which need those views bound first. Guest mode is decided by an
 * empty open id, read afresh from UserSession on each check. The nickname, avatar and description
 * come from the userInfo snapshot instead. noticeDot is bound last, so updateNoticeDot works only
 * after onCreateView has returned.
 */
package com.callevex.moyu.fragment.mineinfo;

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
import app.comment.CommentManager;
import app.comment.LoadingFragment;
import app.comment.WeChatHelper;
import app.model.UserInfo;
import app.util.AppUtils;

import com.callevex.moyu.R;

public class UserMyInfoUpFragment extends LoadingFragment {

    public static final String TAG = UserMyInfoUpFragment.class.getSimpleName();

    /**
     * Pops a single entry from the activity fragment manager's back stack.
     */
    @Override
    public void popBackStack() {

        // 只关闭当前的，
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public TextView usernameView;
    public TextView descView;
    public TextView statusView;
    public ImageView classDot;
    public ImageView companyIcon;
    public ImageView setupDot;
    public ImageView helpIcon;
    public ImageView noticeDot;

    public UserInfo userInfo = null;
    public ConstraintLayout guestLayout;

    /**
     * Posts loadUserInfo to the host's UI thread so callers on other threads can use it. It still
     * reads from the userInfo snapshot taken in onCreateView.
     */
    public void updateUserInfoOnUi() {
        host.runOnUiThread(() -> {

            loadUserInfo();

        });
    }

    public void refreshVerifyState() {
        updateVerifyStatus();
    }

    /**
     * Both icons are hidden first, then the state and the result may each set the label. The
     * result is checked last, so it wins. For example, state 2 with result 1 shows the verified
     * label and the company icon. A state of 4 or more with result 0 leaves the label text
     * unchanged.
     */
    public void updateVerifyStatus() {

        UserInfo ui = UserSession.getInstance().getCurrentUser();

        int verifyResult = ui.getVerifyResult();
        int status = ui.getVerifyState();

        companyIcon.setVisibility(View.INVISIBLE);
        classDot.setVisibility(View.INVISIBLE);

        if (status == 0) {
            statusView.setText("未认证");
            statusView.setTextColor(Color.parseColor("#999999"));
            classDot.setVisibility(View.VISIBLE);
        } else if (status > 0 && status < 4) {
            statusView.setText("认证中");
            statusView.setTextColor(Color.parseColor("#ffa628"));
        }

        // A result of 2 marks failure and shows the class dot whatever the state said.
        if (verifyResult == 2) {
            statusView.setText("认证失败");
            classDot.setVisibility(View.VISIBLE);
            statusView.setTextColor(Color.parseColor("#fa4f90"));
        } else if (verifyResult == 1) {
            statusView.setText("已认证");
            companyIcon.setVisibility(View.VISIBLE);
            statusView.setTextColor(Color.parseColor("#ffa32c"));
        }
    }

    public void updateNoticeDot() {
        // Reset to hidden on every call so that a closed notice setting clears a dot shown
        // earlier.
        noticeDot.setVisibility(View.INVISIBLE);

        if (CommentManager.getInstance().isNoticeOpen()) {
            noticeDot.setVisibility(View.VISIBLE);
        }

    }

    public void loadUserInfo() {

        ImageView avatarView = rootView.findViewById(R.id.img_toux);
        avatarView.setVisibility(View.VISIBLE);

        // The avatar is loaded only for a non-empty URL; otherwise the view keeps whatever image
        // it already shows.
        if (userInfo.getAvatarUrl().length() > 0) {
            AppUtils.loadImage(userInfo.getAvatarUrl(), avatarView);
        }

        guestLayout = rootView.findViewById(R.id.layout_guest);
        guestLayout.setVisibility(View.GONE);
        // The click listener is replaced on each call, and tapping the guest area sends a WeChat
        // login request.
        guestLayout.setOnClickListener(v -> WeChatHelper.getInstance().sendLoginRequest());

        UserInfo ui = UserSession.getInstance().getCurrentUser();
        String open_id = ui.getOpenId();

        // An empty open id means a guest: the name becomes the guest label, taps on the name or
        // avatar open hint 0, and the description is removed from the layout.
        if (open_id.length() == 0) {

            guestLayout.setVisibility(View.VISIBLE);

            usernameView.setText("游客");
            usernameView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showHintTwo(0));
            avatarView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showHintTwo(0));

            descView.setVisibility(View.GONE);

        } else {

            // INVISIBLE rather than GONE keeps the guest area's space in the layout for signed-in
            // users.
            guestLayout.setVisibility(View.INVISIBLE);

            // Default name, replaced by the nickname when the nickname is non-empty.
            usernameView.setText("摸鱼");

            if (userInfo.getNickname().length() > 0) {
                usernameView.setText(userInfo.getNickname());
            }
            usernameView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showMine());
            avatarView.setOnClickListener(v -> AppUtils.previewImage(userInfo.getAvatarUrl()));
            descView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showMine());
            // An empty description leaves the view's previous text in place.
            if (userInfo.getDescription().length() > 0) {
                descView.setText(userInfo.getDescription());
            }
            descView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Snapshot taken before inflating; loadUserInfo reads the name, avatar and description
        // from it.
        userInfo = UserSession.getInstance().getCurrentUser();

        rootView = inflater.inflate(
                R.layout.fragment_usermy_up_info, container, false);

        host = ActivityHolder.getInstance().getActivity();

        usernameView = rootView.findViewById(R.id.txt_username);
        descView = rootView.findViewById(R.id.txtDesc);
        statusView = rootView.findViewById(R.id.textView154);
        classDot = rootView.findViewById(R.id.img_dot_class);
        // The company icon is looked up inside the company row, not directly in the root view.
        companyIcon = rootView.findViewById(R.id.layout_company).findViewById(R.id.imageView16);

        setupDot = rootView.findViewById(R.id.img_setup_dot);
        setupDot.setVisibility(View.INVISIBLE);

        // 看是否登录了
        String openId = UserSession.getInstance().getCurrentUser().getOpenId();

        // Guests see the setup dot, and this class never hides it again.
        if (openId.length() == 0) {
            setupDot.setVisibility(View.VISIBLE);
        }


        ImageView setupBut = rootView.findViewById(R.id.imageView7);
        setupBut.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showSetup();
        });

        rootView.findViewById(R.id.layout_company).setOnClickListener(v -> {

            String currentOpenId = UserSession.getInstance().getCurrentUser().getOpenId();

            // Guests get hint 0. Signed-in users with state 0 go to approval, and any other state
            // opens the clock-in screen with 99.
            if (currentOpenId.length() == 0) {
                // 游客登录
                ActivityHolder.getInstance().getActivity().showHintTwo(0);

            } else {

                int status = UserSession.getInstance().getCurrentUser().getVerifyState();

                if (status == 0) {
                    // 去认证
                    ActivityHolder.getInstance().getActivity().showApprove();
                } else {
                    ActivityHolder.getInstance().getActivity().showApproveClockIn(99);
                }
            }


        });

        rootView.findViewById(R.id.layout_found).setOnClickListener(v -> {

            // Only the verify state is checked here: state 0 shows hint 2, and any other state
            // opens showMyFound.
            int status = UserSession.getInstance().getCurrentUser().getVerifyState();

            if (status == 0) {
                ActivityHolder.getInstance().getActivity().showHintOne(2);
            } else {
                ActivityHolder.getInstance().getActivity().showMyFound();
            }
        });

        rootView.findViewById(R.id.layout_class).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showClassInfo();
        });

        rootView.findViewById(R.id.layout_feedback).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showFeedback();
        });

        // These must run after every view they touch is bound. noticeDot is bound afterwards, and
        // neither of them uses it.
        loadUserInfo();
        updateVerifyStatus();

        noticeDot = rootView.findViewById(R.id.img_notice_dot);
        // Starts hidden; only updateNoticeDot shows it.
        noticeDot.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.layout_notice).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showNotice());

        helpIcon = rootView.findViewById(R.id.imageView76);
        helpIcon.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showHelp();
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");
    }
}
