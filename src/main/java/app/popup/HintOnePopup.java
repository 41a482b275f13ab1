/*
 * Popup fragment that shows one of two fixed messages, chosen by the Integer "type" argument, with
 * a close control that pops it. For type 1, destroying its view also requests three more
 * back-stack pops from the held activity's fragment manager. Closing it therefore also unwinds
 * three earlier back-stack entries.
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
import app.comment.LoadingFragment;

import androidx.fragment.app.FragmentManager;

import com.callevex.moyu.R;

public class HintOnePopup extends LoadingFragment {

    public String tag = "PopupHintOne";
    public int popupType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_pop_class_limit, container, false);
        host = ActivityHolder.getInstance().getActivity();

        //////////////////////////////set view/////////////////////////////
        ConstraintLayout layout_bg = rootView.findViewById(R.id.layout_bg);
        TextView tv_close = layout_bg.findViewById(R.id.textView12);
        tv_close.setOnClickListener(v -> popBackStack());

        TextView messageView = rootView.findViewById(R.id.textView10);

        // The arguments must hold an Integer under "type"; any value other than 1 or 2 keeps the
        // layout's own text. Type 1 says the submission was sent for review, and type 2 asks the
        // user to verify the company first.
        popupType = (int) getArguments().getSerializable("type");
        if (popupType == 1) {
            messageView.setText("发送成功,我们会在第一时间进行审核~");
        } else if (popupType == 2) {
            messageView.setText("请先认证公司~");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");

        // popupType is a field set in onCreateView, so this check sees the value from the last
        // view created.
        if (popupType == 1)  {
            FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
        }
    }
}
