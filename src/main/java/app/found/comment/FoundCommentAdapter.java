/*
 * Feeds a RecyclerView with one header row for a found post, followed by either the post's
 * comments (tabMode 1) or the users who gave it love (tabMode 2). buildList reads comment records
 * from CommentManager by id. It places type 1 comments with at least five replies first, sorted by
 * reply count, each followed by at most one reply. It then adds every other comment with all its
 * replies and flags the first of these with firstNew when hot comments exist. Adapter position 0
 * always binds the header, and position p binds comments or focusUsers at p - 1. Because tabMode
 * decides the item count, the view types and the bind path, it must be set before
 * notifyDataSetChanged.
 */
package app.found.comment;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Comment;
import app.comment.ActivityHolder;
import app.comment.UserSession;
import app.comment.BottleLoveManager;
import app.comment.CommentManager;
import app.model.MessageRecord;
import app.util.AppUtils;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 发现评论列表的适配器
 * - tabMode == 1 为评论列表， == 2 为点发现点赞用户的列表
 * - 热评排在普通评论之前
 * - 回复数超过三条时折叠显示
 */
public class FoundCommentAdapter extends RecyclerView.Adapter<FoundCommentAdapter.CommentHolder> {

    /**
     * Rows in display order; adapter position p shows comments.get(p - 1) because the header takes
     * position 0.
     */
    public List<Comment> comments = new ArrayList<>();
    /**
     * Love-list rows in arrival order; getLastFocusId reads the createTime of the last one.
     */
    public List<MessageRecord> focusUsers = new ArrayList<>();

    public FoundData foundData = null;

    /**
     * True when the last buildList placed at least one hot comment; it decides where insertComment
     * puts new top-level comments and which sort label the header shows.
     */
    public boolean hasHotComments = false;
    public int tabMode = 1;
    /**
     * Remembered so a header rebind can restore the spinner state even when loadingLayout was
     * captured after hideLoading ran.
     */
    public boolean loadingHidden = false;
    /**
     * Captured only when the header is bound in comment mode; while null, showLoading and
     * hideLoading change only the flag.
     */
    public ConstraintLayout loadingLayout = null;

    /**
     * buildList runs before foundData is assigned; with an empty id list the rows stay empty, and
     * hideLoading only sets its flag because loadingLayout is still null.
     */
    public FoundCommentAdapter(FoundData mFound, List<Long> commentIds) {

        buildList(commentIds);
        foundData = mFound;
        tabMode = 1;
    }


    /**
     * Inserts into comments and returns a list index, not an adapter position. A top-level comment
     * goes to index 0 when there are no hot comments. Otherwise it goes before the row flagged
     * firstNew and takes over the flag. If no row is flagged, it is appended with the flag and -1
     * is returned.
     */
    public int insertComment(Comment comment) {

        int cIndex = -1;
        foundData.setMCommentNum(foundData.getMCommentNum());

        if (comment.getParentId() == 0) {
            if (! hasHotComments) {
                comments.add(0, comment.copy());
                return 0;
            }

            for (int cidx = 0; cidx < comments.size(); cidx ++) {

                Comment cur = comments.get(cidx);

                if (cur.firstNew) {
                    cur.firstNew = false;
                    comment.firstNew = true;
                    comments.add(cidx, comment.copy());
                    cIndex = cidx;
                    break;
                }
            }

            if (cIndex == -1) {
                comment.firstNew = true;
                comments.add(comment.copy());
            }

            return cIndex;
        }


        // Replies: cIndex counts the rows before the parent, and inner turns true once the parent
        // row is reached. If CommentManager knows no sub ids for the parent, the reply goes right
        // after it.
        boolean inner = false;
        cIndex = 0;

        for(Comment cm : comments) {

            if (cm.getId() == comment.parentId) {

                inner = true;

                List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(comment.parentId);

                if (subIds.size() == 0) {

                    cIndex ++;
                    comments.add(cIndex, comment.copy());
                    break;
                }

                continue;
            }

            if (inner == false) {

                cIndex ++;
                continue;
            }

            // The row after the parent decides the rest. A folded type 2 row with more than three
            // replies only gains one in its count, and -21 reports that nothing was inserted.
            // Otherwise the reply goes after the known replies: a parent at index 4 with 2 sub ids
            // gives 4 + 1 + 2 = 7.
            if (cm.type == 2 && cm.getReplyCount() > 3) {

                cm.setReplyCount(cm.getReplyCount() + 1);
                cIndex = -21;
                break;
            }

            List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(comment.parentId);

            cIndex += (1 + subIds.size());
            comments.add(cIndex, comment.copy());
            break;
        }

        return cIndex;
    }


    /**
     * Appends without notifying, so the caller must refresh the list.
     */
    public void addFocusUsers(List<MessageRecord> mrs) {

        focusUsers.addAll(focusUsers.size(), mrs);
    }


    /**
     * Finds the row whose id equals parent and clears its reply count so its fold hint no longer
     * shows on rebind. It then inserts copies of the listed replies directly after that row,
     * skipping the row's own id, and refreshes everything. Only the first matching row is handled.
     */
    public void expandReplies(long parent, List<Long> replies) {

        for (int i = 0; i < comments.size(); i++) {

            Comment mainComm = comments.get(i);
            if (mainComm.getId() != parent) {
                continue;
            }

            mainComm.setReplyCount(0);

            i ++;

            List<Comment> subs = new ArrayList<>();

            for (Long subId: replies) {

                Comment sub = CommentManager.getInstance().getComment(subId);
                if (sub.getId() == parent) {
                    continue;
                }

                subs.add(sub.copy());
            }

            comments.addAll(i, subs);

            notifyDataSetChanged();
            break;
        }
    }

    public void hideLoading() {

        // The flag is set before the null check so a later header bind also keeps the spinner
        // hidden.
        loadingHidden = true;

        if (loadingLayout == null || loadingLayout.getVisibility() == View.GONE) {
            return;
        }

        loadingLayout.setVisibility(View.GONE);
        ImageView loadImage = loadingLayout.findViewById(R.id.imageView94);


        // Stops the endless rotation started by showLoading.
        if (loadImage.getAnimation() != null) {

            loadImage.clearAnimation();
        }
    }

    public void loadComments(long found) {

        List<Long> commentIds = CommentManager.getInstance().getCommentIdsByFound(found);

        // An empty id list leaves the current rows untouched.
        if (commentIds.size() > 0) {

            buildList(commentIds);
            notifyDataSetChanged();
        }
    }

    /**
     * Updates the count, hides the loader and rebinds only the header row, which shows the count.
     */
    public void setCommentNum(int count) {

        if (foundData != null) {

            foundData.setMCommentNum(count);
            hideLoading();
            notifyItemChanged(0);
        }
    }

    /**
     * Adds the given objects as they are, without regrouping under parents or hot sorting, and
     * refreshes even when the list is empty.
     */
    public void appendComments(List<Comment> comms) {

        if (comms.size() > 0) {

            comments.addAll(comments.size(), comms);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter position (list index + 1) of a shown comment. A type 2 row with 1 to 7
     * replies has its count cleared as a side effect, so at index 3 with 5 replies the count
     * becomes 0 and 4 is returned. A type 2 row with 8 or more replies gives -11.
     */
    public int indexOfComment(long commentId) {

        for (int i = 0; i < comments.size(); i++) {

            Comment comm = comments.get(i);
            if (comm.getId() == commentId) {

                if (comm.type == 2 && comm.getReplyCount() == 0) {

                    return i + 1;
                }

                if (comm.type == 2 && comm.getReplyCount() < 8) {

                    comm.setReplyCount(0);
                    return i + 1;
                }

                if (comm.type == 2 && comm.getReplyCount() >= 8) {

                    return -11;
                }

                return i + 1;
            }
        }

        // A comment not in the list but listed by CommentManager under its parent also gives -11;
        // anything else gives -1.
        Comment comm = CommentManager.getInstance().getComment(commentId);
        if (comm != null) {

            List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(comm.parentId);

            for (long subId : subIds) {

                if (subId == commentId) {

                    return -11;
                }
            }
        }

        return -1;
    }

    public int getMode() {
        return tabMode;
    }

    /**
     * Returns 0 when no love users are loaded yet.
     */
    public long getLastFocusId() {

        if (focusUsers.size() == 0) {
            return 0;
        }

        return focusUsers.get(focusUsers.size() - 1).createTime;
    }

    public void showLoading() {

        // The flag is cleared first, but when rows already exist the loader is hidden at once, so
        // the spinner appears only on an empty comment list.
        loadingHidden = false;

        if (loadingLayout == null) {
            return;
        }

        if (comments.size() > 0) {

            hideLoading();
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);

        ImageView loadImage = loadingLayout.findViewById(R.id.imageView94);

        // One full turn about the image centre every 2000 ms, repeated without end; fillAfter
        // keeps the last frame.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        loadImage.startAnimation(rotateAnimation);
    }

    /**
     * 从数据库的评论列表构造显示列表
     * - 热评按回复数从多到少排在前面，每条热评最多带一条回复
     * - 普通评论的回复添加在主评论后面，无论多少个都一次添加
     *
     * @param commentIds 用到的评论ID列表
     */
    public void buildList(List<Long> commentIds) {

        // Returns before clearing, so an empty id list keeps the existing rows and hasHotComments.
        if (commentIds.size() == 0) {
            return;
        }

        comments.clear();
        hasHotComments = false;

        List<Comment> hotComms = new ArrayList<>();
        List<Comment> commList = new ArrayList<>();

        // 分离热评跟普通评论
        for(Long cid : commentIds) {

            Comment comm = CommentManager.getInstance().getComment(cid);

            // A comment counts as hot only when it is type 1 with at least five replies, so a type
            // 1 comment with 4 replies stays ordinary and brings all its replies along at once.
            if (comm.type != 1 || comm.getReplyCount() < 5) {

                commList.add(comm.copy());

                List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(comm.getId());

                for(Long subId: subIds) {

                    commList.add(CommentManager.getInstance().getComment(subId).copy());
                }

                continue;
            }

            hotComms.add(comm.copy());
        }


        // Sorts by reply count, largest first; Collections.sort is stable, so equal counts keep
        // the order of commentIds.
        Collections.sort(hotComms, new Comparator<Comment>() {
            @Override
            public int compare(Comment o1, Comment o2) {
                return Integer.valueOf(o2.getReplyCount()).compareTo(Integer.valueOf(o1.getReplyCount()));
            }
        });


        Iterator<Comment> hotIterator = hotComms.iterator();
        while (hotIterator.hasNext()) {

            Comment hot = hotIterator.next();

            comments.add(hot);

            List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(hot.getId());

            // The i <= 0 bound lets at most the first reply of each hot comment through; missing
            // replies are skipped.
            for (int i = 0; i < subIds.size() && i <= 0; i++) {

                Comment sub = CommentManager.getInstance().getComment(subIds.get(i));

                if (sub != null) {
                    comments.add(sub.copy());
                }
            }

            // hasHotComments is cleared at the start of each rebuild and set here.
            hasHotComments = true;
        }

        if (commList.size() > 0) {

            // The firstNew flag marks where the ordinary comments start after the hot block;
            // insertComment moves it to each new top-level comment.
            if (hasHotComments) {
                commList.get(0).firstNew = true;
            }

            comments.addAll(comments.size(), commList);
        }

        // When called from the constructor, loadingLayout is still null, so only the flag changes.
        hideLoading();
    }

    /**
     * Redraws everything because the item count and view types both depend on the mode.
     */
    public void setMode(int mode) {

        tabMode = mode;
        notifyDataSetChanged();
    }

    public void reloadWith(long foundId, long oldest) {

        List<Long> commentIds = CommentManager.getInstance().getCommentIdsByFound(foundId);

        if (commentIds.size() > 0) {

            // Clearing here empties the list even before buildList's own clear.
            comments.clear();
            buildList(commentIds);
            notifyDataSetChanged();
        }
    }


    /**
     * Applies the same comment-tab styling that bindHeader applies, then redraws all rows so the
     * header is rebound in comment mode.
     */
    public final void selectCommentTab(CommentHolder holder) {

        tabMode = 1;

        holder.loveButton.setImageResource(R.mipmap.mybottle_love);
        holder.loveCountText.setTextColor(Color.parseColor("#999999"));

        holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg_sel);
        holder.commentCountText.setTextColor(Color.parseColor("#4453da"));

        holder.sortLabelText.setText("最新评论");
        if (hasHotComments) {
            holder.sortLabelText.setText("热门评论");
        }

        notifyDataSetChanged();
    }

    /**
     * Switches to the love list and asks BottleLoveManager for loves starting from 0 only when
     * none are loaded and the post has at least one.
     */
    public final void selectLoveTab(CommentHolder holder) {

        tabMode = 2;

        holder.loveButton.setImageResource(R.mipmap.mybottle_love_sel);
        holder.loveCountText.setTextColor(Color.parseColor("#4453da"));

        holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg);
        holder.commentCountText.setTextColor(Color.parseColor("#999999"));

        holder.sortLabelText.setText("所有爱心");

        if (focusUsers.size() == 0 && foundData.getMLoveNum() > 0) {

            BottleLoveManager.getInstance().requestBottleLove(foundData.getMFoundId(), 0L);
        }

        notifyDataSetChanged();
    }

    public final void bindHeader(CommentHolder holder, int position, FoundData found) {

        // 更多按钮，仅发布者本人可见
        ImageView moreButton = holder.itemView.findViewById(R.id.imageView19);
        // The more button is shown only when the post's uid matches the current user's id.
        moreButton.setVisibility(View.INVISIBLE);
        if (found.getMUid() == UserSession.getInstance().getCurrentUser().getUserId()) {

            moreButton.setVisibility(View.VISIBLE);
        }

        moreButton.setOnClickListener(v -> {

            // Does nothing when no fragment with the tag comment_frag is attached.
            CommentFragment frag = (CommentFragment) ActivityHolder.getInstance().getActivity()
                    .getSupportFragmentManager().findFragmentByTag("comment_frag");

            if (frag != null) {
                frag.showOptionsMenu(found.getMFoundId(), found.getMSystemOpen());
            }
        });

        // 头像
        holder.avatar.setTag(found.getMUid());
        AppUtils.loadAvatar(found.getMFaceurl(), holder.avatar);
        holder.avatar.setOnClickListener(v -> {

            long uid = (Long)v.getTag();
        });

        // 昵称
        holder.nicknameText.setText(found.getMNickname());

        // 发布时间
        long ts = found.getMCreateTime();
        // The create time is multiplied by 1000 before formatting.
        String cres = AppUtils.formatDate(ts * 1000, "yyyy年MM月dd日 HH:mm");
        holder.timeText.setText(cres);

        // 内容
        holder.contentText.setVisibility(View.GONE);
        if (found.getMContent().length() > 0) {
            holder.contentText.setText(found.getMContent());
            holder.contentText.setVisibility(View.VISIBLE);
        }

        // 图片
        holder.imagesLayout.setVisibility(View.GONE);
        if (AppUtils.loadOptionalImage(found.getMOssImgUrl(), holder.imagesLayout)) {

            holder.imagesLayout.setVisibility(View.VISIBLE);
        }

        // The mask is shown only for open category 4. When a topic is shown for any other
        // category, the mask is set INVISIBLE, which keeps its space in the layout.
        ConstraintLayout openMask = holder.itemView.findViewById(R.id.layout_open);
        openMask.setVisibility(View.GONE);
        int openCat = found.getMSystemOpen();

        if (openCat == 4) {

            openMask.setVisibility(View.VISIBLE);
        }

        // 话题标签
        ConstraintLayout tagLayout = holder.itemView.findViewById(R.id.layout_tag);
        TextView tagLabel = tagLayout.findViewById(R.id.textView45);
        String topic = found.getMTopic();
        tagLayout.setVisibility(View.GONE);
        if (topic.length() > 0) {

            tagLabel.setText("#" + topic);
            tagLayout.setVisibility(View.VISIBLE);

            if (openCat != 4) {
                openMask.setVisibility(View.INVISIBLE);
            }
        }

        holder.shareCountText.setVisibility(View.INVISIBLE);
        holder.shareIcon.setOnClickListener(v -> {
        });

        // A zero count is replaced by a text label, and a zero love count is hidden with INVISIBLE
        // below.
        holder.commentCountText.setText("" + found.getMCommentNum());
        if (found.getMCommentNum() == 0) {
            holder.commentCountText.setText("评论");
        }

        holder.loveCountText.setText("" + found.getMLoveNum());
        holder.loveCountText.setVisibility(View.VISIBLE);
        if (found.getMLoveNum() == 0) {
            holder.loveCountText.setVisibility(View.INVISIBLE);
        }

        // 评论列表 / 爱心列表
        holder.loveCountText.setOnClickListener(v -> {

            selectLoveTab(holder);
        });
        holder.loveButton.setOnClickListener(v -> {

            selectLoveTab(holder);
        });
        holder.commentCountText.setOnClickListener(v -> {

            selectCommentTab(holder);
        });
        holder.replyButton.setOnClickListener(v -> {

            selectCommentTab(holder);
        });

        // 显示页签
        if (tabMode == 1) {

            holder.loveButton.setImageResource(R.mipmap.mybottle_love);
            holder.loveCountText.setTextColor(Color.parseColor("#999999"));

            holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg_sel);
            holder.commentCountText.setTextColor(Color.parseColor("#4453da"));

            holder.sortLabelText.setText("最新评论");
            if (hasHotComments) {
                holder.sortLabelText.setText("热门评论");
            }
        }
        else {

            holder.loveButton.setImageResource(R.mipmap.mybottle_love_sel);
            holder.loveCountText.setTextColor(Color.parseColor("#4453da"));

            holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg);
            holder.commentCountText.setTextColor(Color.parseColor("#999999"));

            holder.sortLabelText.setText("所有爱心");
        }

        // Restores the loader state recorded by showLoading or hideLoading.
        if (loadingHidden) {
            hideLoading();
        }
        else {
            showLoading();
        }
    }

    /**
     * 设置评论条目的样式
     */
    public final void bindComment(CommentHolder holder, int position) {

        // Binding a comment row forces comment mode; only this path stores the header's
        // loadingLayout.
        tabMode = 1;

        if (position == 0) {

            loadingLayout = holder.loadingLayout;

            bindHeader(holder, position, foundData);
            return;
        }

        Comment comment = comments.get(position - 1);
        String timeShow = AppUtils.formatTimeAgo(comment.getCreateTime());

        holder.nicknameText.setText(comment.getNickname());
        holder.contentText.setText(comment.getContent());

        holder.timeText.setText(timeShow);

        AppUtils.loadAvatar(comment.getAvatarUrl(), holder.avatar);

        holder.avatar.setTag(comment.getUserId());
        holder.avatar.setOnClickListener(v -> {
            long ruid = (Long)v.getTag();
        });

        // Tapping the row or its text sets the comment as the reply target through openComment.
        holder.itemView.setOnClickListener(v -> {

            openComment(comment);
        });
        holder.contentText.setOnClickListener(v -> {

            openComment(comment);
        });

        holder.itemView.setLongClickable(true);
        // Returning true consumes long presses so they trigger nothing else.
        holder.itemView.setOnLongClickListener(v -> true);

        holder.contentText.setLongClickable(true);
        holder.contentText.setOnLongClickListener(v -> true);

        // 最新评论标题
        if (getItemViewType(position) == 1) {

            // The section label is reset first because recycled rows may have shown it.
            holder.firstNewLayout.setVisibility(View.GONE);
            holder.firstNewText.setVisibility(View.GONE);

            if (comment.firstNew) {

                holder.firstNewLayout.setVisibility(View.VISIBLE);
                holder.firstNewText.setVisibility(View.VISIBLE);
            }
        }

        // 回复评论格式
        if (getItemViewType(position) == 2) {

            holder.replyUserText.setText(comment.getReplyNickname());

            // The reply prefix is drawn in transparent colour, so it keeps its width in the text
            // while replyUserText shows the name.
            String pres = "回复" + comment.getReplyNickname() + ":  ";
            SpannableStringBuilder sbs = new SpannableStringBuilder(pres + comment.getContent());
            ForegroundColorSpan fgs = new ForegroundColorSpan(Color.TRANSPARENT);
            sbs.setSpan(fgs, 0, pres.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.contentText.setText(sbs);

            // 折叠提示
            holder.subCountLayout.setVisibility(View.GONE);
            int cnum = comment.getReplyCount();

            // Clears any spinner left over from a recycled row.
            stopSpin(holder.subCountIcon);

            // 显示折叠信息
            if (comment.type == 2 && cnum > 3 && cnum < 8) {

                holder.subCountLayout.setVisibility(View.VISIBLE);
                holder.subCountText.setVisibility(View.VISIBLE);

                holder.subCountText.setText("展开更多" + cnum + "个回复  >");

                holder.subCountLayout.setOnClickListener(v -> {

                    startSpin(holder.subCountIcon);

                    long mainId = comment.getParentId();
                    List<Long> subIds = CommentManager.getInstance().getSubIdsByParent(mainId);

                    // The cached sub ids under the parent must number cnum + 1, because the
                    // clicked row's own id is among them and expandReplies skips it. For cnum 5
                    // that means 6 ids. Otherwise CommentManager is asked to fetch the replies
                    // while the spinner runs.
                    if (subIds.size() != cnum + 1) {

                        holder.subCountText.setVisibility(View.INVISIBLE);
                        CommentManager.getInstance().requestSubCommentsLess(comment.getId(), comment.getParentId());
                    }
                    else {
                        stopSpin(holder.subCountIcon);
                        expandReplies(comment.getId(), subIds);
                    }
                });
            }
            else if (comment.type == 2 && cnum >= 8) {

                holder.subCountLayout.setVisibility(View.VISIBLE);
                holder.subCountText.setVisibility(View.VISIBLE);

                holder.subCountText.setText("查看全部" + cnum + "个回复  >");

                holder.subCountLayout.setOnClickListener(v -> {

                    ActivityHolder.getInstance().getActivity().showSubComment(comment);
                });
            }
        }

        // 发布者本人的评论标记
        holder.ownMarkText.setVisibility(View.GONE);
        // Marks comments written by the post's author.
        if (comment.getUserId() == foundData.getMUid().longValue()) {

            holder.ownMarkText.setVisibility(View.VISIBLE);
        }

        // 点赞状态
        if (comment.getLikedAt() > 0) {

            holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
        }
        else {

            holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz);
        }

        // 点赞数
        holder.likeCountText.setText("" + comment.getLikeCount());

        // 评论点赞事件
        holder.likeIcon.setOnClickListener(v -> {

            if (AppUtils.isLoggedIn()) {
                comment.getId();
            }
        });
    }

    public void bindFocusUser(CommentHolder holder, int position) {

        // Binding a love row forces love mode; its header bind does not capture loadingLayout.
        tabMode = 2;

        if (position == 0) {

            bindHeader(holder, position, foundData);
            return;
        }

        MessageRecord fu = focusUsers.get(position - 1);

        holder.nicknameText.setText(fu.nickname);
        AppUtils.loadAvatar(fu.avatarUrl, holder.avatar);

        holder.rootLayout.setOnClickListener(v -> {
        });
    }

    /**
     * The header row is counted in both modes, so an empty list still shows one row.
     */
    @Override
    public int getItemCount() {

        if (tabMode == 1) {
            return comments.size() + 1;
        }

        return focusUsers.size() + 1;
    }

    /**
     * View types: 0 header, 1 top-level comment (parentId 0), 2 reply, 3 love user; any other mode
     * falls back to 0.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0;
        }

        if (tabMode == 1) {

            if (comments.get(position - 1).getParentId() == 0) {

                return 1;
            }
            else {

                return 2;
            }
        }
        else if (tabMode == 2) {
            return 3;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(CommentHolder commentHolder, int position) {
        if (tabMode == 1) {
            bindComment(commentHolder, position);
        }
        else {
            bindFocusUser(commentHolder, position);
        }
    }

    /**
     * A view type outside 0 to 3 leaves the holder null.
     */
    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CommentHolder holder = null;

        if (viewType == 0) {

            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_found, parent, false);
            holder = new CommentHolder(contentView);
        }
        else if (viewType == 1) {

            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
            holder = new CommentHolder(contentView);
        }
        else if (viewType == 2) {

            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_reply, parent, false);
            holder = new CommentHolder(contentView);
        }
        else if (viewType == 3) {

            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_focus, parent, false);
            holder = new CommentHolder(contentView);
        }

        return holder;
    }

    /**
     * Ignores the current user's own comments; otherwise the comment becomes the reply target of
     * the comment fragment, if one is attached.
     */
    public final void openComment(Comment comment) {

        long uid = UserSession.getInstance().getCurrentUser().getUserId();
        if (comment.getUserId() == uid) {
            return;
        }

        // 不回复固定账号 88 的评论
        if (comment.getUserId() == 88L) {
            return;
        }

        CommentFragment frag = (CommentFragment) ActivityHolder.getInstance().getActivity()
                .getSupportFragmentManager().findFragmentByTag("comment_frag");

        if (frag != null) {
            frag.setReplyTarget(comment);
        }
    }

    /**
     * Makes the icon visible before starting the same endless rotation that showLoading uses.
     */
    public final void startSpin(ImageView view) {

        view.setVisibility(View.VISIBLE);

        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }


    /**
     * Hides the icon and stops its rotation; bindComment calls it on every reply bind.
     */
    public final void stopSpin(ImageView view) {

        view.setVisibility(View.GONE);

        view.clearAnimation();
    }

    /**
     * One holder serves all four layouts; findViewById returns null for ids absent from the
     * inflated layout, so each view type may use only the fields its layout defines.
     */
    public static class CommentHolder extends RecyclerView.ViewHolder {

        public TextView nicknameText;
        public TextView contentText;
        public TextView timeText;
        public ConstraintLayout rootLayout;
        public ImageView avatar;
        public TextView loveCountText;
        public TextView shareCountText;
        public ImageView shareIcon;
        public TextView commentCountText;
        public ImageButton replyButton;
        public ImageButton loveButton;
        public TextView sortLabelText;
        public ConstraintLayout loadingLayout;
        public FoundImagesLayout imagesLayout;

        public LinearLayout firstNewLayout;
        public TextView firstNewText;

        public TextView replyUserText;
        public TextView ownMarkText;
        public ConstraintLayout subCountLayout;
        public TextView subCountText;
        public ImageView likeIcon;
        public ImageView subCountIcon;
        public TextView likeCountText;

        public CommentHolder(View view) {
            super(view);

            avatar = view.findViewById(R.id.img_toux);
            nicknameText = view.findViewById(R.id.txt_username);
            contentText = view.findViewById(R.id.txt_msg);
            timeText = view.findViewById(R.id.txt_time);
            imagesLayout = view.findViewById(R.id.found_images_layout);

            commentCountText = view.findViewById(R.id.txt_allcomment2);
            loveCountText = view.findViewById(R.id.txt_alllove);
            replyButton = view.findViewById(R.id.replyBtn2);
            loveButton = view.findViewById(R.id.loveBtn2);
            sortLabelText = view.findViewById(R.id.textView62);
            loadingLayout = view.findViewById(R.id.layout_reqdata);

            replyUserText = view.findViewById(R.id.txt_username6);
            ownMarkText = view.findViewById(R.id.textView71);

            TextView tagLabel = view.findViewById(R.id.textView45);
            ConstraintLayout layout = view.findViewById(R.id.layout_tag);
            shareCountText = view.findViewById(R.id.txt_share_count);
            shareIcon = view.findViewById(R.id.imgShare);
            likeIcon = view.findViewById(R.id.imageView65);

            likeCountText = view.findViewById(R.id.txt_tag);
            rootLayout = view.findViewById(R.id.layout_root);
            subCountLayout = view.findViewById(R.id.layout_sub_count);

            subCountText = view.findViewById(R.id.textView98);
            subCountIcon = view.findViewById(R.id.imageView149);

            firstNewLayout = view.findViewById(R.id.layout_first_new);
            firstNewText = view.findViewById(R.id.textView102);
        }
    }
}
