/*
 * Two-button confirmation popup whose text and confirm action depend on the Integer "type"
 * argument. Type 0 sends a WeChat login request, 1 quits the company, 2 opens the approval screen
 * and 3 saves or discards a draft. Cancel pops the popup, except in type 3, where both buttons act
 * on the draft and then pop twice. refreshCompany lets other code close this popup and the
 * fragment tagged company_frag, then stop the activity's loading state.
 */
package app.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import app.comment.WeChatHelper;
import app.found.comment.CompanyFragment;

import com.callevex.moyu.R;

public class HintTwoPopup  extends LoadingFragment {

    public String tag = "PopupHintTwo";
    public TextView messageView, confirmView, cancelView;


    /**
     * Needs host, which onCreateView sets, so it must be called only after the view exists. The
     * work is posted to the UI thread for the fragment and view changes. The company fragment is
     * popped only if it is currently registered under company_frag.
     */
    public void refreshCompany(){
        host.runOnUiThread(()->{
            popBackStack();

            CompanyFragment frag = (CompanyFragment)ActivityHolder.getInstance().getActivity().
                    getSupportFragmentManager().findFragmentByTag("company_frag");
            if (frag != null)
                frag.popBackStack();
            ActivityHolder.getInstance().getActivity().onStopLoad();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_pop_login_hint, container, false);
        host = ActivityHolder.getInstance().getActivity();

        //////////////////////////////set view/////////////////////////////
        ConstraintLayout layout_bg = rootView.findViewById(R.id.layout_bg);
        messageView = layout_bg.findViewById(R.id.textView10);
        confirmView = layout_bg.findViewById(R.id.textView12);
        cancelView = layout_bg.findViewById(R.id.textView13);

        // Same view as cancelView. Type 3 later replaces this listener, because a view keeps only
        // one click listener.
        TextView tv_cancel = layout_bg.findViewById(R.id.textView13);
        tv_cancel.setOnClickListener(v -> popBackStack());

        // The arguments must hold an Integer under "type"; other values leave only the cancel
        // action wired.
        int popupType = (int) getArguments().getSerializable("type");

        // Type 0 keeps the layout's own message and button texts and changes only the confirm
        // action.
        if (popupType == 0) {
            confirmView.setOnClickListener(v -> WeChatHelper.getInstance().sendLoginRequest());
        } else if (popupType == 1) {
            messageView.setText("退出后，不再接受动态消息且再次认证需要重新认证，确定要退出吗？");
            confirmView.setText("确定");
            confirmView.setOnClickListener(v -> CompanyFoundManager.getInstance().quitCompany());
        } else if (popupType == 2) {
            messageView.setText("还没认证在职公司");
            confirmView.setText("去认证");
            confirmView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showApprove());
        } else if (popupType == 3) {
            messageView.setText("保留此次编辑？");
            confirmView.setText("保留");
            cancelView.setText("不保留");
            // Both draft choices update the draft first and then call the inherited popBackStack
            // twice.
            confirmView.setOnClickListener(v -> {
                CompanyFoundManager.getInstance().saveDraft();
                popBackStack();
                popBackStack();
            });
            cancelView.setOnClickListener(v -> {
                CompanyFoundManager.getInstance().clearDraft();
                popBackStack();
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

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart: ");
    }
}
