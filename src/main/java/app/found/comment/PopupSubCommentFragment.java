/*
 * Shows one comment thread's replies in a popup that slides over the comment screen, with an input
 * bar for posting a reply. onCreateView reads the selected Comment from the "cmt_record" argument
 * and looks up its parent and sibling ids in CommentManager. It feeds them to a CommentAdapter2
 * and asks CommentManager for more replies when the stored list looks short. The send button
 * builds a Comment from the typed text, the current user and the reply target held in the
 * EditText's tag, then hands it to CommentManager.sendComment. Each edit mirrors the text into
 * CommentManager.lastRaw, and restoreDraft reads it back the next time the view is built. While
 * the view exists, the fragment tagged "comment_frag" has its popup background shown.
 */
package app.found.comment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CommentManager;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import app.util.AppUtils;
import app.model.Comment;
import app.model.UserInfo;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;

import java.util.List;

public class PopupSubCommentFragment extends LoadingFragment {
    public String logTag = "PopupSubComment";

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public CommentAdapter2 adapter = null;

    public ConstraintLayout bottomLayout = null;
    public ConstraintLayout finishLayout = null;
    public EditText inputEditText = null;
    // Added in onCreateView and removed in onDestroyView, as it sits on the window's observer.
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    public PopupSubCommentFragment() {
    }

    /**
     * Called from outside with a comment to show, so all adapter and RecyclerView work is posted
     * to the UI thread. When insertComment returns -1 the list scrolls to its last row. Otherwise
     * it scrolls one row past the returned position, clamped to the last index: with 5 rows and a
     * returned position of 4, it becomes 5 and is clamped back to 4.
     */
    public void onCommentAdded(Comment comment) {
        getActivity().runOnUiThread(() -> {
            int position = adapter.insertComment(comment.getKey());
            // Rebinds the whole list before scrolling, so getItemCount below already counts the
            // new row.
            adapter.notifyDataSetChanged();
            if (position == -1) {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                position++;
                position = position > adapter.getItemCount() - 1 ? adapter.getItemCount() - 1 : position;
                recyclerView.scrollToPosition(position);
            }

            CommentManager.getInstance().storeComment(comment);
        });
    }

    /**
     * Posts to host, which onCreateView assigns, so this relies on the view having been created.
     */
    public void refreshAdapter() {
        host.runOnUiThread(() -> adapter.loadComments());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        TranslateAnimation animation = null;
        if (FragmentTransaction.TRANSIT_FRAGMENT_OPEN == transit) {
            if (enter)
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            else
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        } else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            if (enter)
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            else
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        }

        if (null == animation) {
            animation = new TranslateAnimation(0,0,0,0);
        }
        animation.setDuration(400);
        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container.
        rootView = layoutInflater.inflate(R.layout.fragment_pop_sub_comment, viewGroup, false);
        host = ActivityHolder.getInstance().getActivity();

        // Requires arguments holding a serialized Comment under "cmt_record"; without them this
        // line throws.
        Comment item = (Comment) getArguments().getSerializable("cmt_record");
        long recordId = item.getId();
        // The parent is both the thread's header and the default reply target when no reply target
        // is set.
        Comment parent = CommentManager.getInstance().getComment(item.parentId);

        recyclerView = rootView.findViewById(R.id.contentCommentList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The check below reads list.get(0), so the list must hold at least one id.
        List<Long> list = CommentManager.getInstance().getSubIdsByParent(item.parentId);
        // Request the remaining replies when the loaded list is incomplete
        if (list.size() != CommentManager.getInstance().getComment(list.get(0)).getReplyCount() + 1) {
            CommentManager.getInstance().requestSubCommentsMore(recordId, item.parentId);
        }

        adapter = new CommentAdapter2(parent, list);
        recyclerView.setAdapter(adapter);
        // Keeps up to 9999 off-screen item views cached instead of recycling them, so scrolling
        // back does not rebind rows.
        recyclerView.setItemViewCacheSize(9999);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("found_activity", "onScrollStateChanged newState = " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = linearLayoutManager.findFirstVisibleItemPosition();
                Log.d("found_activity", "onScrolled pos = " + pos + ", dy = " + dy);
            }
        });

        refreshLayout = rootView.findViewById(R.id.refreshReplyLayout);
        SinaRefreshView headerView = new SinaRefreshView(host);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        LoadingView loadMoreFooterView = new LoadingView(host);
        refreshLayout.setBottomView(loadMoreFooterView);
        refreshLayout.setEnableOverScroll(false);
        // Pull-to-refresh and overscroll are turned off; only the load-more footer stays in play.
        refreshLayout.setEnableRefresh(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // The handler is created on the UI thread, so the footer's loading state ends
                // there 500 ms after load-more starts.
                new Handler().postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });

        bottomLayout = rootView.findViewById(R.id.layout_bottom);
        finishLayout = rootView.findViewById(R.id.layout_finish);

        // Runs before inputEditText is found, which is fine because setSendDisabled touches only
        // finishLayout; sending stays off until text is typed.
        setSendDisabled(true);
        inputEditText = bottomLayout.findViewById(R.id.editText3);
        finishLayout.setOnClickListener(view -> {
            String comment = inputEditText.getText().toString();
            // Empty or whitespace-only text and text over 1000 characters each show a toast and
            // return, leaving the input untouched.
            if (comment.length() == 0 || comment.trim().length() == 0) {
                AppUtils.showToast("不能发布空白信息", false);
                return;
            } else if (comment.length() > 1000) {
                AppUtils.showToast("内容超过一定长度，请分段发送", false);
                return;
            }

            long toUserId = 0;
            long toCommentId = 0;
            long commentRef = 0;
            long parentRef = 0;
            // Type 2 is the default; it switches to 3 only when the reply target is itself a
            // reply.
            int commentType = 2;
            String toName = "";
            String toAvatar = "";
            // The tag is set by setReplyTarget; null means the reply goes to the thread's parent.
            Comment replyTarget = (Comment)inputEditText.getTag();
            if (null != replyTarget) {
                toUserId = replyTarget.getUserId();
                toName = replyTarget.getUserName();
                toCommentId = replyTarget.getId();
                toAvatar = replyTarget.getAvatar();
                // A target with a nonzero parent ref is itself a reply. The new comment keeps that
                // target's parent and points at its replyToId, or at the target itself when that
                // is 0. For example, a target with id 42, parentId 7 and replyToId 0 gives
                // parentRef 7, commentRef 42 and type 3.
                if (replyTarget.getParentRef() != 0) {
                    parentRef = replyTarget.parentId;
                    long targetRef = replyTarget.replyToId;
                    if (0 == targetRef) {
                        targetRef = replyTarget.getId();
                    }
                    commentRef = targetRef;
                    commentType = 3;
                } else {
                    // A top-level target becomes the parent, with commentRef left at 0.
                    parentRef = replyTarget.getId();
                }
            } else {
                toUserId = parent.getUserId();
                toName = parent.getUserName();
                toCommentId = parent.getId();
                toAvatar = parent.getAvatar();
                parentRef = parent.getId();
            }

            //发送消息
            UserInfo userInfo = UserSession.getInstance().getCurrentUser();
            // Temporary id built from user id and current millis, e.g. user 15 at 1000 ms gives
            // "15_1000".
            String tmpCommentId = userInfo.getUserId() + "_" + System.currentTimeMillis();
            // The target id always comes from the thread's parent, whichever comment is being
            // answered.
            Comment newComment = new Comment(tmpCommentId, userInfo.getUserId(), userInfo.getUserName(), userInfo.getAvatar(),
                    comment, parent.getTargetId(), toUserId, toName, toCommentId, toAvatar, "",
                    0L, parentRef, commentRef, commentType);
            // Mode 0 here; the notice popup sends with 1.
            CommentManager.getInstance().sendComment(newComment, 0);

            AppUtils.hideSoftInput(view);
            //清除数据
            inputEditText.setText("");
            inputEditText.clearFocus();
            //清除回复目标
            if (null != replyTarget) {
                inputEditText.setTag(null);
                inputEditText.setHint("请输入评论");
            }
            setSendDisabled(true);
        });

        // Keep the input bar above the soft keyboard
        keyboardListener = () -> {
            Rect r = new Rect();
            Activity activity = ActivityHolder.getInstance().getActivity();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int rootHeight = window.getDecorView().getRootView().getHeight();
            // The keyboard counts as open when the strip hidden below the visible frame is over a
            // quarter of the root height. With a root of 2000 px and r.bottom at 1200, 800 > 500,
            // so the bar's margin becomes 800 px plus 16 dp. Otherwise the margin falls back to 16
            // dp.
            if ((rootHeight - r.bottom) > (rootHeight / 4)) {
                ConstraintLayout.LayoutParams params
                        = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                int offsetDistance = AppUtils.dp2px(bottomLayout.getContext(), 16);
                // Asks for a layout only when the margin changes: each layout pass calls this again.
                if (params.bottomMargin == (rootHeight - r.bottom) + offsetDistance) return;
                params.bottomMargin = (rootHeight - r.bottom) + offsetDistance;
                bottomLayout.requestLayout();
            } else {
                ConstraintLayout.LayoutParams params
                        = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                int offsetDistance = AppUtils.dp2px(bottomLayout.getContext(), 16);
                if (params.bottomMargin == offsetDistance) return;
                params.bottomMargin = offsetDistance;
                bottomLayout.requestLayout();
            }
        };
        inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Writing on every edit keeps the draft in the shared CommentManager after this
                // fragment's view is gone.
                CommentManager.getInstance().lastRaw = editable.toString();
                if (editable.length() > 0)
                    setSendDisabled(false);
                else
                    setSendDisabled(true);
            }
        });

        // Runs after the watcher is attached, so a restored draft also enables the send button.
        restoreDraft();

        // If the comment screen is not in the fragment manager, no background is shown and no
        // initial scroll happens.
        CommentFragment fragment = (CommentFragment)host.getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (null != fragment) {
            fragment.setPopupBgVisibility(View.VISIBLE);

            // Scrolls to the row for the selected comment's id; a negative result shows an error
            // toast instead.
            int position = adapter.findParentPosition(item.getId());
            if (position < 0) {
                AppUtils.showToast("数据错误", false);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }

        ImageView imageView = rootView.findViewById(R.id.imageView160);
        imageView.setOnClickListener(view -> popBackStack());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the comment screen's popup background again before the view is torn down.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        CommentFragment fragment = (CommentFragment)host.getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (null != fragment) {
            fragment.setPopupBgVisibility(View.INVISIBLE);
        }
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    /**
     * inputEditText exists only after onCreateView, so this must be called after it. The tag it
     * stores is read and cleared by the send click.
     */
    public void setReplyTarget(Comment reply) {
        inputEditText.setHint("回复：" + reply.getUserName());
        inputEditText.setTag(reply);
        AppUtils.showSoftInput(inputEditText);
    }

    /**
     * lastRaw must not be null; an empty draft leaves the field as it is.
     */
    public void restoreDraft() {
        String draft = CommentManager.getInstance().lastRaw;
        if (draft.length() > 0) {
            inputEditText.setText(draft);
        }
    }

    /**
     * Sets enabled and clickable together so a disabled button neither looks active nor takes
     * clicks.
     */
    public final void setSendDisabled(boolean disabled) {
        if (disabled) {
            finishLayout.setEnabled(false);
            finishLayout.setClickable(false);
        } else {
            finishLayout.setClickable(true);
            finishLayout.setEnabled(true);
        }
    }
}
