/*
 * Inflates the user agreement screen, wires its back arrow, and shows a fixed HTML agreement in a
 * transparent WebView. The agreement body is substituted into the %s slot of a minimal HTML
 * wrapper and loaded with loadData. When the held activity's container is the login layout, the
 * status bar spacer is hidden before the view is returned.
 */
package agreement;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import app.comment.ActivityHolder;
import app.comment.LoadingFragment;

import com.callevex.moyu.R;

/**
 * Shows the user agreement as fixed HTML built into the code, the same way PrivacyFragment shows
 * the privacy policy. Nothing is loaded from the network.
 */
public class UserAgreementFragment extends LoadingFragment {
    /**
     * Root of the inflated layout; onCreateView fills it and returns it.
     */
    public View rootView2;

    public UserAgreementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_user_agreement, container, false);
        // Sets host to the activity ActivityHolder holds at the time the view is created.
        host = ActivityHolder.getInstance().getActivity();

        ImageView backbutton = rootView2.findViewById(R.id.imageView150);
        // The back arrow calls popBackStack, so it leaves this fragment rather than the activity.
        backbutton.setOnClickListener(v -> popBackStack());

        WebView webView = rootView2.findViewById(R.id.webview);

        // 透明背景，隐藏竖直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // Clearing the color and then the background drawable's alpha lets the layout behind show
        // through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        // Same wrapper as PrivacyFragment; the body below must stay free of raw '#' and '%'.
        String aboutText = "<html><head></head><body style=\"text-align:justify;margin:0;\">%s</body></html>";
        // Paragraphs and headings are separated only by <br> tags, so the body needs no block
        // elements. The wrapper's justify style applies to all of it.
        String agreementText = "欢迎使用本应用。请您在使用前仔细阅读本协议。您开始使用本应用，即表示您已阅读并同意本协议。<br>" +
                "<br>" +
                "一、账号<br>" +
                "<br>" +
                "您可以游客身份或通过微信、QQ登录使用本应用。请妥善保管您的账号，通过您的账号进行的操作视为您本人的操作。<br>" +
                "<br>" +
                "二、发布的内容<br>" +
                "<br>" +
                "您发布的动态、评论和图片应当真实、合法，不得侵犯他人的合法权益，不得含有违法或不良信息。对违反本协议的内容，我们有权删除。<br>" +
                "<br>" +
                "三、公司认证<br>" +
                "<br>" +
                "申请公司认证时，您应当提交真实的资料。认证资料仅用于审核。<br>" +
                "<br>" +
                "四、个人信息<br>" +
                "<br>" +
                "我们如何收集和使用您的个人信息，请见《隐私政策》。<br>" +
                "<br>" +
                "五、服务的变更与终止<br>" +
                "<br>" +
                "我们可能调整或停止部分服务。您可以随时在设置中注销账号。<br>" +
                "<br>" +
                "六、协议的更新<br>" +
                "<br>" +
                "本协议更新后，我们会在应用内提示您。更新后您继续使用本应用，即表示您同意更新后的协议。";
        // String.format places the body into the wrapper's %s. The result is loaded as text/html
        // with the utf-8 encoding, so the Chinese text renders without escaping.
        webView.loadData(String.format(aboutText, agreementText), "text/html", "utf-8");
        // 从登录页进入时隐藏状态栏占位
        if(ActivityHolder.getInstance().getActivity().getContainerId()==R.id.loginlayout)
            rootView2.findViewById(R.id.statusLayout31).setVisibility(View.GONE);
        // The status spacer is hidden before the view is returned, so the first layout already
        // lacks it.
        return rootView2;
    }
}
