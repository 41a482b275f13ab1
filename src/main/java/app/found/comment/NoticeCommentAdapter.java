/*
 * Lists one root comment at adapter position 0 and the replies to it below, taken from
 * CommentManager's new comments for that root. The comments list holds only the replies, so list
 * index i is adapter position i + 1 in binding, lookup and counting. rebuildList puts each direct
 * reply before its own replies, and insertComment keeps that order when replies arrive one at a
 * time. Tapping a row sends it as the reply target to the popup sub comment notice fragment.
 */
package app.found.comment;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CommentManager;
import app.comment.CompanyFoundManager;
import app.util.AppUtils;
import app.model.Comment;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoticeCommentAdapter extends RecyclerView.Adapter<NoticeCommentAdapter.CommentViewHolder> {

    /**
     * Replies in display order without the root; adapter position p maps to index p - 1.
     */
    public List<Comment> comments = new ArrayList<>();
    public Comment rootComment;

    public NoticeCommentAdapter(Comment rootComment, List<Long> foundComments) {
        this.rootComment = rootComment;
        rebuildList();
    }

    /**
     * Adds one reply and returns its list index, or -1 for a direct reply to the root, which goes
     * to the end. Any other reply goes after its root reply and after the existing comments that
     * share its replyRootId. With [A, A1, A2, B], where A1 and A2 carry replyRootId A, a new reply
     * to A lands at index 3, before B. When no comment has that id, nothing is added and size + 1
     * is returned. The caller must notify the adapter.
     */
    public int insertComment(Comment comment){
        if (comment.getParentId() == rootComment.getCommentId()){
            comments.add(comment);
            return -1;
        }
        int index = 0;
        int preCount = 0;
        for (int i=0; i<comments.size(); i++){
            if (comments.get(i).replyRootId == comment.replyRootId){
                preCount++;
            }
        }
        for (int i=0; i<comments.size(); i++){
            if (comments.get(i).getCommentId() == comment.replyRootId){
                //找到父评论
                index = index + preCount + 1;
                comments.add(index, comment);
                return index;
            }
            index++;
        }
        return index + 1;
    }

    /**
     * Only non-direct replies whose replyParentId is the root are grouped, keyed by replyRootId;
     * other ids are left out, and so are groups whose key is not a direct reply. Notifies the
     * adapter when done.
     */
    public void rebuildList(){
        List<Long> newComments = CommentManager.getInstance().getNewIdsByParent(rootComment.getCommentId());
        comments.clear();

        // direct replies to the root comment, each followed by its own replies
        List<Comment> firstFloor = new ArrayList<>();
        HashMap<Long, List<Comment>> others = new HashMap<>();
        for(long newId: newComments){
            Comment comment = CommentManager.getInstance().getNewComment(newId);
            if(comment.getParentId() == rootComment.getCommentId()){
                firstFloor.add(comment);
            }
        }
        for(long newId: newComments){
            Comment comment = CommentManager.getInstance().getNewComment(newId);
            if(comment.getParentId() == rootComment.getCommentId()){
                continue;
            }
            if (comment.replyParentId == rootComment.getCommentId()){
                List<Comment> list = others.get(comment.replyRootId);
                if (list == null){
                    List<Comment> newList = new ArrayList<>();
                    newList.add(comment);
                    others.put(comment.replyRootId, newList);
                } else{
                    list.add(comment);
                }
            }
        }

        for (Comment first : firstFloor){
            comments.add(first);
            List<Comment> second = others.get(first.getCommentId());
            if (second != null && second.size() > 0) {
                comments.addAll(comments.size(), second);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns an adapter position, not a list index: 0 for the root, i + 1 for list index i, and
     * -1 when the id is absent.
     */
    public int indexOfComment(long targetCommentId){
        if (rootComment.getCommentId() == targetCommentId){
            return 0;
        }
        int i=0;
        for (; i<comments.size(); i++){
            Comment comment = comments.get(i);
            if (comment.getCommentId() == targetCommentId){
                return i+1;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {
        // Rows are reused, so topLayout is reset to visible before position 0 hides it.
        holder.topLayout.setVisibility(View.VISIBLE);
        if (position == 0){
            holder.topLayout.setVisibility(View.INVISIBLE);
        }

        // Only layouts that contain textView102 have firstNewText; in others findViewById leaves
        // it null. The first-new marker shows only at position 1, the first reply.
        if (holder.firstNewText != null) {
            holder.firstNewText.setVisibility(View.GONE);
            holder.firstNewLayout.setVisibility(View.GONE);
            if (position == 1) {
                holder.firstNewText.setVisibility(View.VISIBLE);
                holder.firstNewLayout.setVisibility(View.VISIBLE);
            }
        }
        Comment dataItem = null;
        if (position == 0){
            dataItem = rootComment;
        } else{
            dataItem = comments.get(position - 1);
        }

        // Times are kept in seconds and scaled to milliseconds before formatting as month, day,
        // hour and minute.
        String time = AppUtils.formatTime(dataItem.getTime() * 1000L,
                "MM月dd日 HH:mm");

        holder.userNameText.setText(dataItem.getUserName());
        holder.messageText.setText(dataItem.getContent());
        holder.timeText.setText(time);
        AppUtils.loadImage(dataItem.getAvatar(), holder.avatarImage);
        holder.avatarImage.setTag(dataItem.getUid());

        holder.avatarImage.setOnClickListener(view -> {
            long uid = (long)view.getTag();
        });

        Comment finalDataItem = dataItem;
        holder.itemView.setOnClickListener(view -> {
            showReply(finalDataItem);
        });
        holder.messageText.setOnClickListener(view -> {
            showReply(finalDataItem);
        });

        holder.itemView.setLongClickable(true);
        // Long presses are consumed and nothing further happens.
        holder.itemView.setOnLongClickListener(view -> {
            return true;
        });

        holder.messageText.setLongClickable(true);
        holder.messageText.setOnLongClickListener(view -> {
            return true;
        });

        if (getItemViewType(position) == 2){
            // 回复
            holder.replyUserNameText.setText(dataItem.getTargetUserName());
            // The prefix is drawn transparent, so it takes up space without showing; for a
            // three-character name it covers the first 8 characters.
            String pre = "回复"+ dataItem.getTargetUserName() + ":  ";
            SpannableStringBuilder builder = new SpannableStringBuilder(pre + dataItem.getContent());
            ForegroundColorSpan transparentSpan = new ForegroundColorSpan(Color.TRANSPARENT);
            builder.setSpan(transparentSpan, 0,  pre.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.messageText.setText(builder);
            holder.subCountLayout.setVisibility(View.GONE);
            dataItem.getReplyCount();
            hideIndicator(holder.indicatorImage);
        }

        holder.ownerTagText.setVisibility(View.INVISIBLE);
        FoundData foundData = CompanyFoundManager.getInstance().findFoundById(dataItem.getFoundId());
        // The owner tag marks comments written by the found's author, as read from the cached
        // found.
        if(dataItem.getUid() == foundData.getMUid()){
            holder.ownerTagText.setVisibility(View.VISIBLE);
        }

        // A love id above 0 means the current user has loved this comment.
        if (dataItem.getLoveId() > 0){
            //已点赞
            holder.loveImage.setImageResource(R.mipmap.mybottle_love_mz_sel);
        } else{
            // 未点赞
            holder.loveImage.setImageResource(R.mipmap.mybottle_love_mz);
        }
        holder.loveCountText.setText(""+dataItem.getLoveNum());
        holder.loveImage.setOnClickListener(view -> {
            boolean isLogin = AppUtils.isLoggedIn();
            if (!isLogin){
                return;
            }
            finalDataItem.getCommentId();
        });
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentViewHolder holder = null;

        // getItemViewType only returns 1 or 2.
        if (viewType == 1){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            holder = new CommentViewHolder(v);
        } else if (viewType == 2){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_reply, parent, false);
            holder = new CommentViewHolder(v);
        }
        return holder;
    }

    /**
     * Ignores the user's own comments; otherwise passes the comment to the fragment tagged
     * "popup_sub_comment_notice_frag", if it is present.
     */
    public final void showReply(Comment comment){
        if (comment.getUid() == UserSession.getInstance().getCurrentUser().getUid()){
            //不能给自己的评论回复
            return;
        }
        PopupSubCommentNoticeFragment fragment = (PopupSubCommentNoticeFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager()
                .findFragmentByTag("popup_sub_comment_notice_frag");
        if (fragment != null){
            fragment.setReplyTarget(comment);
        }
    }

    /**
     * Hides the indicator and stops any animation on it.
     */
    public final void hideIndicator(ImageView imageView){
        imageView.setVisibility(View.GONE);
        imageView.clearAnimation();
    }
    @Override
    public int getItemCount() {
        // One extra row for the root comment.
        return comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        //1 评论
        //2 评论回复
        if (position == 0){
            return 1;
        }
        Comment dataItem = comments.get(position - 1);
        if (dataItem.getParentId() == rootComment.getCommentId()){
            return 1;
        }

        return 2;
    }

    /**
     * Shared by both row layouts; views that a layout lacks stay null.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarImage;
        public TextView userNameText;
        public TextView messageText;
        public TextView timeText;
        public TextView replyUserNameText;
        public TextView ownerTagText;
        public ImageView loveImage;
        public TextView loveCountText;
        public ConstraintLayout subCountLayout;
        public ImageView indicatorImage;
        public TextView firstNewText;
        public LinearLayout topLayout;
        public LinearLayout firstNewLayout;

        public CommentViewHolder(View view) {
            super(view);
            avatarImage = view.findViewById(R.id.img_toux);
            userNameText = view.findViewById(R.id.txt_username);
            messageText = view.findViewById(R.id.txt_msg);
            timeText = view.findViewById(R.id.txt_time);
            replyUserNameText = view.findViewById(R.id.txt_username6);
            ownerTagText = view.findViewById(R.id.textView71);
            loveImage = view.findViewById(R.id.imageView65);
            loveCountText = view.findViewById(R.id.txt_tag);
            subCountLayout = view.findViewById(R.id.layout_sub_count);
            TextView subCountText = view.findViewById(R.id.textView98);
            indicatorImage = view.findViewById(R.id.imageView149);
            firstNewText = view.findViewById(R.id.textView102);
            topLayout = view.findViewById(R.id.linearLayout10);
            firstNewLayout = view.findViewById(R.id.layout_first_new);
        }
    }
}
