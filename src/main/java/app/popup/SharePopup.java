/*
 * Share-sheet popup with two modes, chosen by the optional ShareData argument. Without it, the
 * text invites people to the current company's circle, and all four targets are wired: two WeChat
 * scenes (0 and 1), a QQ friend and QQ Zone. With it, textView105 is hidden and the text comes
 * from the post's summary or its image count. Only the two WeChat targets are wired in that mode,
 * and each also records the share through UserSession with the post id. Every wired target closes
 * the popup after sharing.
 */
package app.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.ContainerActivity;
import app.comment.LoadingFragment;
import app.comment.QqShareHelper;
import app.comment.WeChatHelper;
import app.model.SegmentInfo;
import app.util.AppUtils;

import com.callevex.moyu.R;

import java.util.List;

public class SharePopup extends LoadingFragment {

    public String tag = "PopupShare";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_pop_share, container, false);
        host = ActivityHolder.getInstance().getActivity();

        //////////////////////////////set view/////////////////////////////
        rootView.getRootView().setOnClickListener(v -> popBackStack());

        // A missing "share_dt" key gives null, which selects the company-invite mode.
        ContainerActivity.ShareData shareData = (ContainerActivity.ShareData) getArguments().getSerializable("share_dt");

        if (shareData == null) {
            // Requires CompanyFoundManager to already hold company info. The text is fixed here
            // and captured by all four click handlers.
            String shareContent = "来【"+ CompanyFoundManager.getInstance().getCompanyInfo().name + "】摸鱼圈，轻松开启有趣有料的职场生活吧！";
            rootView.findViewById(R.id.layout_wechat).setOnClickListener(v -> {
                WeChatHelper.getInstance().shareToWeChat(0,0, shareContent, "一起来摸鱼");
                popBackStack();
            });
            rootView.findViewById(R.id.layout_friend).setOnClickListener(v -> {
                WeChatHelper.getInstance().shareToWeChat(0, 1, shareContent, "一起来摸鱼");
                popBackStack();
            });
            rootView.findViewById(R.id.layout_qq).setOnClickListener(v -> {
                QqShareHelper.getInstance().shareByScene(0, QqShareHelper.qqFriendShareScene, shareContent);
                popBackStack();
            });
            rootView.findViewById(R.id.layout_qq_zone).setOnClickListener(v -> {
                QqShareHelper.getInstance().shareByScene(0, QqShareHelper.qqZoneShareScene, shareContent);
                popBackStack();
            });
        } else {
            rootView.findViewById(R.id.textView105).setVisibility(View.GONE);

            List<SegmentInfo> segmentInfoList = AppUtils.parseSegments(shareData.imageUrl);
            // Example: an empty summary and an imageUrl that parses into 3 segments give the text
            // 分享了3张图片, and a null parse counts as 0. The summary must be non-null for the length
            // check.
            int imageCount = segmentInfoList == null ? 0 : segmentInfoList.size();
            String shareContent = shareData.summary.length() == 0 ? "分享了"+imageCount+"张图片" : shareData.summary;
            String shareTitle = "來自【"+shareData.title+"】摸鱼圈消息";

            View layout_friend = rootView.findViewById(R.id.layout_friend);
            layout_friend.setOnClickListener(v -> {
                WeChatHelper.getInstance().shareToWeChat(0, 1, shareContent, shareTitle);
                // The friend target shares with WeChat scene 1 and reports 0 to shareFound; the
                // wechat target below uses scene 0 and reports 1.
                UserSession.getInstance().shareFound(shareData.id, 0);
                popBackStack();
            });
            View layout_wechat = rootView.findViewById(R.id.layout_wechat);
            layout_wechat.setOnClickListener(v -> {
                WeChatHelper.getInstance().shareToWeChat(0,0, shareContent, shareTitle);
                UserSession.getInstance().shareFound(shareData.id, 1);
                popBackStack();
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
