/*
 * Shows a found's comment thread in a RecyclerView, with a bottom input bar for posting comments
 * and replies. onCreateView reads a found id and an optional target comment id from the arguments.
 * It calls setupView at once when the found is cached, or later through onFoundDataLoaded after
 * requesting it. setupView wires the list, the load-more footer, the count views, the keyboard
 * listener and the draft watcher; after that, the on... callbacks post their updates to the UI
 * thread. The input's tag holds the comment being replied to: sendComment reads it, and the
 * keyboard listener clears it when the keyboard closes.
 */
package app.found.comment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.BottleLoveManager;
import app.comment.CommentManager;
import app.comment.CompanyFoundManager;
import app.comment.ContainerActivity;
import app.comment.LoadingFragment;
import app.model.MessageRecord;
import app.util.AppUtils;
import app.model.Comment;
import app.model.UserInfo;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;

import java.util.List;

public class CommentFragment extends LoadingFragment {

    public String logTag = "CommentFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView commentList = null;
    public FoundCommentAdapter commentAdapter = null;
    /**
     * Set from the "basedata" pair in onCreateView; a targetCommentId of 0 or less means there is
     * no comment to jump to.
     */
    public long foundId = 0;
    public long targetCommentId = 0;

    public ConstraintLayout bottomLayout = null;
    public ConstraintLayout finishLayout = null;
    public EditText inputEdit = null;
    /**
     * Null until the found is cached or arrives through onFoundDataLoaded; setupView shows an
     * error toast and returns without it.
     */
    public FoundData foundData;
    // Added in setupView and removed in onDestroyView, as it sits on the window's observer.
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    /**
     * Jumps to the target comment when CommentManager already holds it, else asks for it with
     * requestBottleCommentNotice. With no target it does nothing. onDataRefreshed calls this again
     * after each reload, so a target missing earlier is looked up again against the fresh data.
     */
    public final void ensureTargetLoaded() {
        long commentId = targetCommentId;
        if (commentId <= 0){
            return;
        }
        Comment comment = CommentManager.getInstance().getComment(commentId);
        if (comment != null) {
            scrollToComment();
        } else{
            CommentManager.getInstance().requestBottleCommentNotice(commentId);
        }
    }

    /**
     * Builds a Comment from the input text and the reply target in the input's tag, hands it to
     * CommentManager, and disables send until the text changes. Blank input and input over 1000
     * characters are refused with a toast. The input text is not cleared here; that happens when
     * the keyboard-hidden branch of keyboardListener runs.
     */
    public final void sendComment(View view) {
        String msg = inputEdit.getText().toString();
        if (msg.length() == 0 || msg.trim().length() == 0){
            AppUtils.showToast("不能发布空白信息", false);
            return;
        }
        if (msg.length() > 1000){
            AppUtils.showToast("内容超过一定长度，请分段发送", false);
            return;
        }
        Comment target = (Comment)inputEdit.getTag();
        // 1: comment on the found, 2: reply to a top-level comment, 3: reply to a sub comment
        int type;
        long targetUid = 0;
        String targetUserName = "";
        long targetId = 0;
        long replyRoot = 0;
        long replyParent = 0;
        String targetComment = "";
        String imageUrl = "";
        if (target != null) {
            targetUid = target.getUid();
            targetUserName = target.getUserName();
            targetId = target.getCommentId();
            targetComment = target.getContent();
            // A target with parent id 0 is top level, so it becomes the reply parent and replyRoot
            // stays 0.
            if (target.getParentId() == 0) {
                replyParent = target.getCommentId();
                type = 2;
            } else {
                replyParent = target.replyParentId;
                replyRoot = target.replyRootId;
                if (replyRoot == 0) {
                    replyRoot = target.getCommentId();
                }
                type = 3;
            }
        } else {
            // No tag means a comment on the found itself, so the found's author is the target and
            // the found's image URL is sent along.
            targetUid = foundData.getMUid();
            targetComment = foundData.getMContent();
            type = 1;
            imageUrl = foundData.getMOssImgUrl();
        }
        UserInfo self = UserSession.getInstance().getCurrentUser();
        // Local message id made of user id and send time in milliseconds, e.g. user 42 at
        // millisecond 123456 gives "42_123456".
        String mid = self.getUid() + "_" + System.currentTimeMillis();
        Comment comment = new Comment(mid, self.getUid(), self.getUserName(), self.getAvatar(), msg, foundData.getMFoundId(), targetUid, targetUserName,
                targetId, targetComment, imageUrl,
                0, replyParent, replyRoot,
                type);
        CommentManager.getInstance().sendComment(comment, 0);
        AppUtils.hideKeyboard(view);
        setFinishDisabled(true);
    }

    /**
     * Maps the target id through the adapter's indexOfComment. -1 shows an error toast, -11 opens
     * the target in the activity's sub comment view, and any non-negative value scrolls the list
     * there; other negative values do nothing.
     */
    public final void scrollToComment() {
        int index = commentAdapter.indexOfComment(targetCommentId);
        if (index == -1) {
            AppUtils.showToast("数据错误", false);
        } else if (index == -11){
            ActivityHolder.getInstance().getActivity()
                    .showSubComment(CommentManager.getInstance().getComment(targetCommentId));
        } else if (index >= 0){
            commentList.scrollToPosition(index);
        }
    }

    /**
     * Needs foundData set. An empty comment cache triggers a full request, whose result arrives
     * through onDataRefreshed; otherwise the target comment is sought right away.
     */
    public final void setupView() {
        if (foundData == null) {
            AppUtils.showToast("数据错误", false);
            return;
        }
        LinearLayoutManager linearLayoutManager;

        // The click listeners set in bindCounts read commentAdapter only when tapped, so binding
        // before the adapter exists is fine.
        bindCounts(foundData.getMCommentNum(), foundData.getMLoveNum());

        List<Long> comments = CommentManager.getInstance().getCommentIdsByFound(foundId);
        commentAdapter = new FoundCommentAdapter(foundData, comments);

        commentList = rootView.findViewById(R.id.contentCommentList);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(linearLayoutManager);
        commentList.setAdapter(commentAdapter);
        // Keeps up to 9999 off-screen rows bound instead of recycling them.
        commentList.setItemViewCacheSize(9999);

        if (comments.size() == 0){
            CommentManager.getInstance().requestFoundComments(foundId);
        } else{
            ensureTargetLoaded();
        }

        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("found_activity", "onScrollStateChanged newState = "+newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = linearLayoutManager.findFirstVisibleItemPosition();
                Log.d("found_activity", "onScrolled pos = "+pos+", dy = "+dy);
                // The count views appear once the first visible row is at position 2 or later: pos
                // 2 shows them, pos 0 or 1 hides them.
                if(pos>1){
                    setActionsVisibility(View.VISIBLE);
                }else{
                    setActionsVisibility(View.INVISIBLE);
                }
            }
        });

        refreshLayout = rootView.findViewById(R.id.refreshReplyLayout);
        SinaRefreshView headerView = new SinaRefreshView(host);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);

        LoadingView footer = new LoadingView(host);
        refreshLayout.setBottomView(footer);

        refreshLayout.setEnableOverScroll(false);
        // Pull-to-refresh is off. The callback below branches on the adapter mode: 1 asks for older
        // comments, 2 asks for loves after the last focus id.
        refreshLayout.setEnableRefresh(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                if (commentAdapter.getMode() == 1) {
                    // If no request goes out, finishLoadmore is called here at once. Otherwise the load
                    // callbacks below call it.
                    if (!CommentManager.getInstance().requestOldComments(foundId)){
                        refreshLayout.finishLoadmore();
                    }
                } else if (commentAdapter.getMode() == 2) {
                    // onLovesLoaded ends the footer for this branch.
                    long lastFocusId = commentAdapter.getLastFocusId();
                    BottleLoveManager.getInstance().requestBottleLove(foundId, lastFocusId);
                }
            }
        });

        bottomLayout = rootView.findViewById(R.id.layout_bottom);
        finishLayout = rootView.findViewById(R.id.layout_finish);
        inputEdit = bottomLayout.findViewById(R.id.editText3);
        // Send starts disabled; the text watcher below enables it once there is text.
        setFinishDisabled(true);

        finishLayout.setOnClickListener(view -> {
            sendComment(view);
        });

        // status: 1 = keyboard shown, 2 = keyboard hidden
        keyboardListener = () -> {
            Rect r = new Rect();
            Window window = ActivityHolder.getInstance().getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            //获取屏幕的高度
            int screenHeight = window.getDecorView().getRootView().getHeight();
            //计算被键盘遮挡的高度
            int heightDifference = screenHeight - r.bottom;

            //当高度差与总高度比大于1/4时，判定键盘弹开
            if (heightDifference > (screenHeight / 4)) {
                if (status == 1){
                    return;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                // Raising the bar by the covered height keeps it above the keyboard: a screen of
                // 2000 with a visible bottom of 1200 gives a difference of 800, over the 500
                // threshold, so the margin becomes 800.
                params.bottomMargin = heightDifference;
                bottomLayout.requestLayout();
                status = 1;
            }
            else {
                if (status == 2){
                    return;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                params.bottomMargin = 0;
                bottomLayout.requestLayout();
                status = 2;

                // Closing the keyboard drops the text, the reply target and its hint, so the next
                // send goes to the found as type 1. The cleared text also passes through the
                // watcher, which empties the stored draft and disables send.
                inputEdit.setText("");
                inputEdit.clearFocus();
                inputEdit.setTag(null);
                inputEdit.setHint("请输入评论");
            }

        };
        inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is kept as the draft that restoreDraft puts back the next time the
                // view is set up.
                CommentManager.getInstance().lastRaw = s.toString();
                if (s.length() > 0) {
                    setFinishDisabled(false);
                } else {
                    setFinishDisabled(true);
                }
            }
        });

        rootView.findViewById(R.id.imageView21).setOnClickListener(view -> {
            goBack();
        });

        // Runs after the watcher is attached, so restored text also switches send on. status 2
        // (keyboard hidden) keeps the first layout pass from clearing the restored text.
        status = 2;
        restoreDraft();

    }

    /**
     * Fills in the comment and love totals and hides the four count views until onScrolled shows
     * them. Tapping a love view switches the adapter to mode 2; tapping a comment view switches it
     * to mode 1.
     */
    public final void bindCounts(int commentCount, int loveCount){
        ImageButton replyBtn = rootView.findViewById(R.id.replyBtn3);
        ImageButton loveBtn = rootView.findViewById(R.id.loveBtn3);
        TextView allComment = rootView.findViewById(R.id.txt_allcomment);
        TextView allLove = rootView.findViewById(R.id.txt_alllove2);
        replyBtn.setVisibility(View.INVISIBLE);
        loveBtn.setVisibility(View.INVISIBLE);
        allComment.setVisibility(View.INVISIBLE);
        allLove.setVisibility(View.INVISIBLE);
        allComment.setText(""+commentCount);
        allLove.setText(""+loveCount);
        allLove.setOnClickListener(view -> {
            commentAdapter.setMode(2);
        });
        loveBtn.setOnClickListener(view -> {
            commentAdapter.setMode(2);
        });
        allComment.setOnClickListener(view -> {
            commentAdapter.setMode(1);
        });
        replyBtn.setOnClickListener(view -> {
            commentAdapter.setMode(1);
        });
    }

    /**
     * true disables the send layout and false enables it.
     */
    public final void setFinishDisabled(boolean disabled){
        if (disabled){
            finishLayout.setEnabled(false);
            finishLayout.setClickable(false);
        } else{
            finishLayout.setClickable(true);
            finishLayout.setEnabled(true);
        }
    }

    /**
     * Applies one visibility to the same four views bindCounts fills; onScrolled and onCreateView
     * call it.
     */
    public final void setActionsVisibility(int visible){
        ImageButton replyBtn = rootView.findViewById(R.id.replyBtn3);
        ImageButton loveBtn = rootView.findViewById(R.id.loveBtn3);
        TextView allComment = rootView.findViewById(R.id.txt_allcomment);
        TextView allLove = rootView.findViewById(R.id.txt_alllove2);
        replyBtn.setVisibility(visible);
        loveBtn.setVisibility(visible);
        allComment.setVisibility(visible);
        allLove.setVisibility(visible);
    }

    /**
     * On the UI thread, raises the count on screen by one (e.g. "7" becomes "8") and inserts the
     * comment into the adapter. An insert result of -21 keeps the comment out of the store and
     * only raises a reply count. -1 scrolls to the last row; any other result scrolls one row past
     * it, clamped to the last row: index 5 with 5 rows gives 6, which is clamped to 4.
     */
    public void onCommentAdded(Comment comment) {
        getActivity().runOnUiThread(() -> {
            TextView allComment = rootView.findViewById(R.id.txt_allcomment);
            int oldCount = Integer.valueOf(allComment.getText().toString());
            allComment.setText("" + (++oldCount));
            int index = commentAdapter.insertComment(comment.getData());
            commentAdapter.notifyDataSetChanged();
            if (index != -21) {
                CommentManager.getInstance().storeComment(comment);
            } else {
                CommentManager.getInstance().incrementReplyCount(comment);
            }
            if (index == -1) {
                commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
            } else {
                ++index;
                if (index > commentAdapter.getItemCount() - 1) {
                    index = commentAdapter.getItemCount() - 1;
                }
                commentList.scrollToPosition(index);
            }
        });
    }

    /**
     * Reloads the adapter from the manager's cache for this found, ends any load-more spinner and
     * retries the jump to the target.
     */
    public void onDataRefreshed() {
        host.runOnUiThread(() -> {
            commentAdapter.loadComments(foundId);
            refreshLayout.finishLoadmore();
            ensureTargetLoaded();
        });
    }

    /**
     * With nothing more to load, both pull directions are switched off, and the pending footer is
     * finished so it stops spinning.
     */
    public void onListEmpty() {
        host.runOnUiThread(() -> {
            CommentManager.getInstance().getCommentIdsByFound(foundId).size();

            commentAdapter.hideLoading();
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableLoadmore(false);
            refreshLayout.finishLoadmore();
        });
    }

    /**
     * Writes the new total into the cached found and the adapter, then has the activity show the
     * sub comment notice for the target; a found missing from the cache only gives a toast.
     */
    public void onCommentCountChanged(int commentCount) {
        host.runOnUiThread(() -> {
            FoundData data = CompanyFoundManager.getInstance().findFoundById(foundId);
            if (data == null){
                AppUtils.showToast("瓶子数据错误", false);
                return;
            }
            data.setMCommentNum(commentCount);
            commentAdapter.setCommentNum(commentCount);
            ActivityHolder.getInstance()
                    .getActivity().showSubCommentNotice(targetCommentId);
        });
    }

    /**
     * Appends love records for mode 2 and ends the footer started by onLoadMore.
     */
    public void onLovesLoaded(List<MessageRecord> loves) {
        host.runOnUiThread(() -> {
            commentAdapter.addFocusUsers(loves);
            commentAdapter.notifyDataSetChanged();
            refreshLayout.finishLoadmore();
        });
    }

    /**
     * Appends older comments, ends the footer and moves the list down by 50 pixels.
     */
    public void onNewCommentsLoaded(List<Comment> newComments) {
        host.runOnUiThread(() -> {
            commentAdapter.appendComments(newComments);
            refreshLayout.finishLoadmore();
            commentList.scrollBy(0, 50);
        });
    }

    /**
     * foundData is set before posting, so setupView, which returns early on null, sees it; this
     * answers the requestFoundInComment call made in onCreateView.
     */
    public void onFoundDataLoaded(FoundData data) {
        foundData = data;
        getActivity().runOnUiThread(()->{
            setupView();
        });
    }

    /**
     * Passes a comment's reply ids to the adapter to expand under it, on the UI thread.
     */
    public void onRepliesLoaded(long commentId, List<Long> replyIds) {
        host.runOnUiThread(()->{
            commentAdapter.expandReplies(commentId, replyIds);
        });
    }

    /**
     * Shows the option sheet and offers the opposite visibility: an open of 4 offers "visible to
     * all" and sets 0, and any other value offers "only me" and sets 4. Each call replaces the
     * listeners, so they act on the latest bottleId. Every action, and a tap on the sheet itself,
     * hides the sheet.
     */
    public void showOptionsMenu(long bottleId, int open) {
        ConstraintLayout layout = rootView.findViewById(R.id.layout_option);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(view -> layout.setVisibility(View.INVISIBLE));
        TextView textView = rootView.findViewById(R.id.textView26);

        int newOpen;
        if (open == 4){
            newOpen = 0;
            textView.setText("所有人可见");
        } else {
            newOpen = 4;
            textView.setText("仅自己可见");
        }
        textView.setOnClickListener(view -> {
            layout.setVisibility(View.INVISIBLE);
            CompanyFoundManager.getInstance().setFoundSystemOpen(bottleId, newOpen);
        });

        TextView delete = rootView.findViewById(R.id.textView22);
        delete.setOnClickListener(view -> {
            layout.setVisibility(View.INVISIBLE);
            CompanyFoundManager.getInstance().deleteMyFound(bottleId);
        });

        TextView cancel = rootView.findViewById(R.id.textView27);
        cancel.setOnClickListener(view -> {
            layout.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Stores the comment in the input's tag, where sendComment reads it to build a reply, then
     * shows the keyboard; the keyboard-hidden branch clears the tag again.
     */
    public void setReplyTarget(Comment comment) {
        inputEdit.setHint("回复：" + comment.getUserName());
        inputEdit.setTag(comment);
        AppUtils.showKeyboard(inputEdit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(logTag, "onActivityCreated: ");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach: ");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView: ");
        rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        host = (ContainerActivity)getActivity();
        setActionsVisibility(View.INVISIBLE);

        if(getArguments()!=null){
            CommentManager.LongPair id = (CommentManager.LongPair) getArguments().getSerializable("basedata");
            targetCommentId = id.second;
            foundId = id.first;
            foundData = CompanyFoundManager.getInstance().findFoundById(id.first);
            if (foundData == null){
                CompanyFoundManager.getInstance().requestFoundInComment(id.first);
            } else{
                setupView();
            }
        }

        // The option sheet starts gone; showOptionsMenu makes it visible.
        rootView.findViewById(R.id.layout_option).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach: ");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause: ");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    /**
     * Applies a visibility change only when it is for the shown found, then redraws; the success
     * toast shows in every case.
     */
    public void onSystemOpenChanged(long id, int open) {
        getActivity().runOnUiThread(()->{
            if (foundData != null){
                if (foundData.getMFoundId() == id){
                    foundData.setMSystemOpen(open);
                    commentAdapter.notifyDataSetChanged();
                }
            }
            AppUtils.showToast("操作成功", false);
        });
    }

    public void setPopupBgVisibility(int visibility) {
        ConstraintLayout bg = rootView.findViewById(R.id.popcomment_bg);
        bg.setVisibility(visibility);
    }

    public void restoreDraft() {
        String lastRaw = CommentManager.getInstance().lastRaw;
        // Only a non-empty draft is restored.
        if (lastRaw.length() > 0){
            inputEdit.setText(lastRaw);
        }
    }

    /**
     * Rebuilds the adapter for a parent comment only when syncSubCommentList returns true; on
     * false the list stays as it is.
     */
    public void syncSubComments(long foundId, long parentId) {
        if (!CommentManager.getInstance().syncSubCommentList(parentId)){
            return;
        }
        commentAdapter.reloadWith(foundId, parentId);
    }
    public final void goBack(){
        host.getSupportFragmentManager().popBackStack();
    }

    /**
     * Called from the socket thread when the shown found was deleted, so it posts to the UI thread.
     */
    public void onFoundDeleted() {
        host.runOnUiThread(() -> {
            AppUtils.showToast("删除成功", false);
            goBack();
        });
    }
}
