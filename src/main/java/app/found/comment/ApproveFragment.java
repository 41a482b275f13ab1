/*
 * Menu screen that offers the verification options. Each entry opens the verification form through
 * the activity with its own type number from 0 to 3, and the back button pops the fragment.
 */
package app.found.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.comment.ActivityHolder;
import app.comment.LoadingFragment;

import com.callevex.moyu.R;

public class ApproveFragment extends LoadingFragment {

    public ApproveFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_approve, container, false);
        host = ActivityHolder.getInstance().getActivity();
        rootView.findViewById(R.id.imageView30).setOnClickListener(v -> {
            popBackStack();
        });
        // The numbers passed here become the form's type argument. The form gives 2 and 3 the same
        // contract labels, so the last two entries show the same form text.
        rootView.findViewById(R.id.layout_clock_in).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(0);
        });
        rootView.findViewById(R.id.layout_work_card).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(1);
        });
        rootView.findViewById(R.id.layout_contract).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(2);
        });
        rootView.findViewById(R.id.layout_invite_code).setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(3);
        });
        return rootView;
    }
}
