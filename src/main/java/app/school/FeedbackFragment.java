/*
 * Shows a feedback form. The back icon pops the activity's back stack. The send button passes the
 * text to UserSession.sendFeedback and closes the screen, but only when the text is not blank.
 */
package app.school;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.LoadingFragment;
import app.util.AppUtils;

import com.callevex.moyu.R;

public class FeedbackFragment extends LoadingFragment {

    public View rootView3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView3 = inflater.inflate(R.layout.fragment_feedback,container,false);
        host = ActivityHolder.getInstance().getActivity();

        //返回上一页
        rootView3.findViewById(R.id.imageView82).setOnClickListener(

                (view-> {
                    // Uses the activity's fragment manager directly, unlike the send path, which
                    // goes through popBackStack.
                    getActivity().getSupportFragmentManager().popBackStack();
                })

        );

        EditText edit_feedback = rootView3.findViewById(R.id.edit_feedback);

        //发送反馈
        rootView3.findViewById(R.id.textView16).setOnClickListener(v->{
            String content = edit_feedback.getText().toString();
            // trim() also rejects text made only of spaces or line breaks. For example, "   "
            // shows the warning toast and the form stays open with its text.
            if(content.length() == 0 || content.trim().length() == 0){
                AppUtils.showToast("不能发布空白信息",false);
            }else {
                UserSession.getInstance().sendFeedback(content);
                popBackStack();
            }
        });

        return rootView3;
    }

}
