/*
 * Shows a comment thread as a flat list: adapter position 0 is rootComment itself, and position p
 * ≥ 1 shows items.get(p-1). loadComments rebuilds items from the ids CommentManager holds under
 * the root, placing each direct child of the root followed by the deeper replies grouped under it.
 * insertComment splices one new comment into that same order. getItemViewType picks one layout for
 * the root and its direct children and another for deeper replies, and onBindViewHolder fills
 * either one, sending taps to showReply and the "more replies" row to CommentManager.
 */
package app.found.comment;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.UserSession;
import app.comment.CommentManager;
import app.model.Comment;
import app.comment.CompanyFoundManager;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentAdapter2 extends RecyclerView.Adapter<CommentAdapter2.CommentHolder> {
    /**
     * The flattened thread below the header row. Each reply sits after its top-level comment and
     * that comment's earlier replies, so list index i is shown at adapter position i+1.
     */
    public List<Comment> items = new ArrayList<>();
    public Comment rootComment;

    /**
     * Fills items at once from CommentManager's cache through loadComments, so rootComment must be
     * assigned before that call.
     */
    public CommentAdapter2(Comment rootComment, List<Long> showIds) {
        this.rootComment=rootComment;
        loadComments();
    }

    //返回插入位置(含头部一项), 在根部添加时返回-1
    public int insertComment(Comment comment){
        //在根部添加
        if(comment.getParentId()==rootComment.getId()){
            // A direct child of the root is appended at the end of items, after every existing
            // group, and -1 signals that no position was computed.
            items.add(comment);
            return -1;
        }else{//找到父评论位置
            int index=0;
            // sib counts the comments already in items that share the new comment's topCommentId.
            // The new one is placed after all of them, which relies on those replies sitting
            // contiguously right after their top-level comment.
            int sib=0;

            for(int i=0;i<items.size();++i){
                if(items.get(i).topCommentId== comment.topCommentId){
                    ++sib;
                }
            }

            // Example: items [A(id 10), r1(top 10), B(id 20)] and a new reply with topCommentId 10
            // give sib 1. The match is at i=0, so index becomes 0+1=1, the reply is inserted at 2
            // giving [A, r1, new, B], and 2 is returned. If no item has that id, nothing is
            // inserted, index ends at items.size(), and items.size()+1 is returned.
            for(int i=0;i<items.size();++i){
                if(items.get(i).getId()== comment.topCommentId){
                    index+=sib;
                    items.add(index+1,comment);
                    break;
                }else{
                    ++index;
                }
            }

            return index+1;
        }
    }

    public void loadComments(){
        // Each id is resolved with getComment and dereferenced directly, so every listed id must
        // map to a cached comment.
        List<Long> showIds= CommentManager.getInstance().getSubIdsByParent(rootComment.getId());

        items.clear();

        List<Comment> topComments=new ArrayList<>();
        Map<Long,List<Comment>> map=new HashMap<>();

        long id;
        for(Iterator<Long> it=showIds.iterator(); it.hasNext();){
            id=it.next();
            Comment comment= CommentManager.getInstance().getComment(id);
            // The first pass keeps the direct children of the root in the order the ids arrive.
            // That order becomes the order of the groups in items.
            if(comment.getParentId()==rootComment.getId()){
                topComments.add(comment);
            }
        }

        for(Iterator<Long> it=showIds.iterator(); it.hasNext();) {
            id = it.next();
            Comment comment = CommentManager.getInstance().getComment(id);
            // The second pass groups every deeper reply of this root under its topCommentId and
            // keeps the arrival order inside each group.
            if(comment.getParentId()==rootComment.getId()) continue;
            if(comment.rootCommentId!=rootComment.getId()) continue;

            List<Comment> list=map.get(comment.topCommentId);
            if(list==null){
                list=new ArrayList<>();
                list.add(comment);
                map.put(comment.topCommentId, list);
            }else{
                list.add(comment);
            }
        }

        // The third pass flattens the groups: each top-level comment is followed by its replies. A
        // reply whose topCommentId matches no top-level comment in this set is left out of items.
        for(Comment c: topComments){
            items.add(c);
            List<Comment> list=map.get(c.getId());
            if(list!=null&&list.size()>0){
                items.addAll(items.size(), list);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Maps a comment id to its adapter position by adding 1 for the header row at 0. Returns -1
     * when the id is not in items.
     */
    public int findParentPosition(long parentId){
        for(int i=0; i< items.size(); ++i){
            if(items.get(i).getId()== parentId){
                return i+1;//注意之前的布局
            }
        }

        return -1;
    }


    @Override
    public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
        // Holders are recycled, so each visibility changed below is first reset here and then set
        // for this position.
        holder.contentLayout.setVisibility(View.VISIBLE);

        // Position 0 still binds rootComment, but its content stays invisible, so the row only
        // reserves the header's space.
        if(position==0) {
            holder.contentLayout.setVisibility(View.INVISIBLE);
        }

        // firstNewText is null in any layout that lacks its id, and the check skips it there. The
        // banner shows only at position 1, the first comment under the header.
        if(holder.firstNewText!=null){
            holder.firstNewText.setVisibility(View.GONE);
            holder.firstNewLayout.setVisibility(View.GONE);
            if(position==1){
                holder.firstNewText.setVisibility(View.VISIBLE);
                holder.firstNewLayout.setVisibility(View.VISIBLE);
            }
        }

        Comment comment = null;

        if(position == 0) {
            comment = rootComment;
        }
        else { // index-1数据项
            comment = items.get(position - 1);
        }
        // getTime is multiplied by 1000, so it holds seconds, while formatTime takes milliseconds.
        String timeText = AppUtils.formatTime(comment.getTime() * 1000L,"MM月dd日 HH:mm");

        holder.usernameView.setText(comment.getUsername());
        holder.messageView.setText(comment.getContent());
        holder.timeView.setText(timeText);
        AppUtils.loadImage(comment.getAvatar(),holder.avatarView);
        // The user id travels in the view's tag, so the click listener reads it back from v
        // instead of capturing comment.
        holder.avatarView.setTag(comment.getUserId());
        holder.avatarView.setOnClickListener(v->{
            long uid= (long) v.getTag();
        });

        // target is an effectively final copy of comment so the lambdas below can capture it.
        // Tapping the row or the message text both lead to showReply for this comment.
        Comment target=comment;

        holder.itemView.setOnClickListener(v->{
            showReply(target);
        });

        holder.messageView.setOnClickListener(v->{
            showReply(target);
        });

        holder.itemView.setLongClickable(true);

        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener(v->{
            return true;
        });

        holder.messageView.setLongClickable(true);

        holder.messageView.setOnLongClickListener(v->{
            return true;
        });

        int type=getItemViewType(position);
        if(type==2){
            holder.replyUsernameView.setText(comment.getReplyName());
            // The message starts with "回复" + reply name + ":  ", painted transparent so it takes
            // up space without being seen, while replyUsernameView receives the name itself. For a
            // 3-character name the prefix is 2+3+1+2 = 8 characters, and the span covers indices 0
            // to 8.
            String prefix="回复"+comment.getReplyName()+":  ";
            SpannableStringBuilder builder=new SpannableStringBuilder(prefix+comment.getContent());
            ForegroundColorSpan span=new ForegroundColorSpan(Color.TRANSPARENT);
            builder.setSpan(span,0, prefix.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.messageView.setText(builder);
            holder.subCountLayout.setVisibility(View.GONE);

            int count= comment.getSubCount();
            // The spinner is stopped on every bind so a recycled holder does not keep rotating
            // from an earlier row.
            hideSpinner(holder.loadingIcon);
            // The expander appears only when getSubCount is above 3. With 5 it reads "展开更多5个回复
            // >".
            if(count>3){
                holder.subCountLayout.setVisibility(View.VISIBLE);
                holder.expandText.setVisibility(View.VISIBLE);
                holder.expandText.setText("展开更多"+count+"个回复  >");
                holder.subCountLayout.setOnClickListener(v->{
                    showSpinner(holder.loadingIcon);
                    // On tap, if CommentManager has no cached children of this comment, the label
                    // is hidden and a fetch is requested while the spinner keeps turning.
                    // Otherwise the spinner stops at once.
                    List<Long> ids= CommentManager.getInstance().getSubIdsByParent(target.getId());
                    if(ids.size()==0){
                        holder.expandText.setVisibility(View.INVISIBLE);
                        CommentManager.getInstance().requestSubCommentsLess(target.getId(), target.getParentId());
                    }else{
                        hideSpinner(holder.loadingIcon);
                    }
                });
            }
        }

        holder.authorTagView.setVisibility(View.INVISIBLE);
        // The author tag shows only when the commenter's id equals getMUid of the FoundData for
        // the comment's found id. The lookup result is dereferenced directly, so it must exist.
        FoundData foundData= CompanyFoundManager.getInstance().findFoundById(comment.getFoundId());
        if(comment.getUserId()==foundData.getMUid()){
            holder.authorTagView.setVisibility(View.VISIBLE);
        }

        // The like count becomes text through string concatenation.
        holder.tagView.setText(""+comment.getLikeCount());
        holder.moreButton.setOnClickListener(v->{
            AppUtils.onMoreClick();
        });
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CommentHolder holder=null;
        //此处view id可以复用
        if(viewType==1) { //root
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
            holder = new CommentHolder(view);
        }
        else if(viewType==2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_reply, parent, false);
            holder = new CommentHolder(view);
        }

        return holder;
    }

    public final void showReply(Comment comment){
        // Comments written by the current user do not start a reply. Any other comment is handed
        // to the popup fragment tagged "popup_sub_comment_frag" when that fragment is present.
        if(comment.getUserId()==(UserSession.getInstance().getCurrentUser().getUserId())){
            return;
        }

        PopupSubCommentFragment frag= (PopupSubCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("popup_sub_comment_frag");
        if(frag!=null){
            frag.setReplyTarget(comment);
        }
    }

    public final void showSpinner(ImageView loadingIcon){
        loadingIcon.setVisibility(View.VISIBLE);
        // One full turn every 2000 ms around the icon's center. Animation.INFINITE makes it loop
        // until cleared.
        RotateAnimation animation=new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        loadingIcon.startAnimation(animation);
    }

    public final void hideSpinner(ImageView loadingIcon){
        // clearAnimation ends the endlessly repeating rotation started by showSpinner.
        loadingIcon.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return items.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 and direct children of the root get type 1, and every deeper reply gets type
        // 2.
        if(position==0){
            return 1;
        }

        Comment comment=items.get(position-1);
        if(comment.getParentId()==rootComment.getId()){
            return 1;
        }else{
            return 2;
        }
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView, loadingIcon, moreButton;
        public TextView usernameView, messageView, timeView, replyUsernameView, expandText, authorTagView, tagView, firstNewText;
        public ConstraintLayout subCountLayout;
        public LinearLayout contentLayout, firstNewLayout;

        /**
         * Looks up every view that either layout may contain. findViewById returns null for an id
         * the inflated layout lacks.
         */
        public CommentHolder(@NonNull View itemView) {
            super(itemView);
            avatarView=itemView.findViewById(R.id.img_toux);
            usernameView=itemView.findViewById(R.id.txt_username);
            messageView=itemView.findViewById(R.id.txt_msg);
            timeView=itemView.findViewById(R.id.txt_time);
            replyUsernameView=itemView.findViewById(R.id.txt_username6);
            authorTagView=itemView.findViewById(R.id.textView71);
            moreButton=itemView.findViewById(R.id.imageView65);
            tagView=itemView.findViewById(R.id.txt_tag);
            subCountLayout=itemView.findViewById(R.id.layout_sub_count);
            expandText=itemView.findViewById(R.id.textView98);
            loadingIcon=itemView.findViewById(R.id.imageView149);
            firstNewText=itemView.findViewById(R.id.textView102);
            contentLayout=itemView.findViewById(R.id.linearLayout10);
            firstNewLayout=itemView.findViewById(R.id.layout_first_new);
        }
    }
}
