/*
 * Binds a list of MsgEntry into two kinds of row, chosen by each entry's type: type 1 is a comment
 * row built from entry.comment, and type 2 is a like row built from entry.record. getItemViewType
 * returns the entry type, so onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills the same MsgViewHolder fields for either kind. Both row kinds open the related post or
 * comment through the activity from ActivityHolder when tapped. A row with pictures shows the
 * first one as a thumbnail and opens a full-screen preview of all of them. The adapter stores the
 * list it is given, not a copy, so its owner changes that list and then calls a notify method.
 */
package app.found.comment;

import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import app.util.AppUtils;
import app.model.Comment;
import app.message.MsgEntry;
import app.model.MessageRecord;
import app.model.SegmentInfo;
import app.comment.ActivityHolder;
import app.picture.GlideImageLoader;

import com.bumptech.glide.Glide;
import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.MsgViewHolder>{
    /**
     * The live list; getItemCount, getItemViewType and onBindViewHolder all read it at call time.
     */
    public List<MsgEntry> items;
    public MsgAdapter(List<MsgEntry> itemsParam) {
        items = itemsParam;
    }

    @Override
    public void onBindViewHolder(@NonNull MsgViewHolder holder, int position) {
        MsgEntry msgEntry = items.get(position);
        // Type 1 is a comment notice: the reply text is shown, the like icon is hidden, and the
        // name comes from the commenter.
        if(msgEntry.type == 1){
            // INVISIBLE rather than GONE keeps the hint's space in the layout.
            holder.hintText.setVisibility(View.INVISIBLE);
            holder.loveView.setVisibility(View.INVISIBLE);
            Comment comment = msgEntry.comment;
            String contentStr = comment.getContent();
            String datePattern = "MM月dd日 HH:mm";
            // Comment time is in seconds, so it is scaled to milliseconds before formatting. For
            // example, 1700000000 becomes 1700000000000 ms and is printed as month, day and
            // 24-hour time.
            String tmStr = AppUtils.formatDate(comment.getTime() * 1000l, datePattern);
            holder.nameText.setText(comment.getUserName());
            holder.timeText.setText(tmStr);
            AppUtils.loadAvatar(comment.getAvatar(), holder.avatarView);
            // The click handler below reads this tag back as a long.
            holder.avatarView.setTag(comment.getUserId());
            holder.avatarView.setOnClickListener(v->{
                long accountId = (long) v.getTag();
            });
            // Tapping the row opens the post at this specific comment; the reply text below does
            // the same.
            holder.rootLayout.setOnClickListener(v->{
                ActivityHolder.getInstance().getActivity().showComment(comment.getPostId(), comment.getCommentId());
            });
            holder.contentText.setText(contentStr);
            holder.replyText.setText(comment.getReplyContent());
            holder.replyText.setVisibility(View.VISIBLE);
            holder.replyText.setOnClickListener(v-> ActivityHolder.getInstance().getActivity().showComment(comment.getPostId(), comment.getCommentId()));
            // A non-empty pictures string makes the thumbnail replace the text. It is parsed into
            // segments, and only the first segment's url is loaded, center-cropped over a gray
            // placeholder.
            if(comment.pictures.length() > 0) {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.GONE);
                List<SegmentInfo> segments = AppUtils.parsePictures(comment.pictures);
                Glide.with(holder.pictureView.getContext())
                        .load(segments.get(0).url)
                        .centerCrop()
                        .placeholder(R.color.gray_light)
                        .into(holder.pictureView);
                holder.pictureView.setOnClickListener(v->{
                    // The preview list is rebuilt on each tap from every parsed segment and opened
                    // at index 0, so the preview always starts at the first picture.
                    List<LocalMedia> previewMedia = new ArrayList<>();
                    for(int i = 0; i < segments.size(); ++i){
                        LocalMedia tempEntry = new LocalMedia();
                        tempEntry.setPath(segments.get(i).url);
                        previewMedia.add(tempEntry);
                    }
                    PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance()
                            .getActivity()).themeStyle(R.style.picture_default_style);
                    // Sets the preview's orientation, download option and Glide-based image engine
                    // before opening the external preview.
                    model.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    model.isNotPreviewDownload(true);
                    model.imageEngine(GlideImageLoader.getInstance());
                    model.openExternalPreview(0, previewMedia);
                });
            } else {
                // Both visibilities are set in each branch because holders are recycled between
                // rows with and without pictures.
                holder.pictureView.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
            }
        } else if(msgEntry.type == 2) {
            holder.hintText.setVisibility(View.INVISIBLE);
            holder.loveView.setVisibility(View.VISIBLE);
            holder.replyText.setVisibility(View.GONE);
            MessageRecord messageRecord = msgEntry.record;
            holder.contentText.setText(messageRecord.content);
            String datePattern = "MM月dd日 HH:mm";
            // Same conversion as the comment branch: seconds times 1000, then formatted with the
            // same pattern.
            String tmStr = AppUtils.formatDate(messageRecord.time * 1000l, datePattern);
            holder.timeText.setText(tmStr);
            holder.avatarView.setTag(messageRecord.id);
            holder.nameText.setText(messageRecord.userName);
            AppUtils.loadAvatar(messageRecord.avatar, holder.avatarView);
            holder.avatarView.setTag(messageRecord.id);
            holder.avatarView.setOnClickListener(v->{
                long accountId = (long) v.getTag();
            });
            holder.rootLayout.setOnClickListener(v->{
                // A record of type 0 opens the post with comment id 0; any other type opens the
                // post at the record's commentId.
                if(messageRecord.type == 0) {
                    ActivityHolder.getInstance().getActivity().showComment(messageRecord.postId, 0);
                } else {
                    ActivityHolder.getInstance().getActivity().showComment(messageRecord.postId,
                            messageRecord.commentId);
                }
            });
            // The icon follows the same split: type 0 gets one like image, and every other type
            // gets the other.
            if(messageRecord.type == 0) {
                holder.loveView.setImageResource(R.mipmap.mybottle_love_sel);
            } else {
                holder.loveView.setImageResource(R.mipmap.mybottle_love_mz_sel);
            }
            // Same picture handling as the comment branch: the first picture becomes a thumbnail,
            // and a tap previews all of them from index 0.
            if(messageRecord.pictures.length() > 0) {
                holder.pictureView.setVisibility(View.VISIBLE);
                List<SegmentInfo> segments = AppUtils.parsePictures(messageRecord.pictures);
                Glide.with(holder.pictureView.getContext())
                        .load(segments.get(0).url)
                        .centerCrop()
                        .placeholder(R.color.gray_light)
                        .into(holder.pictureView);
                holder.pictureView.setOnClickListener(v->{
                    List<LocalMedia> previewMedia = new ArrayList<>();
                    for(int i = 0; i < segments.size(); ++i){
                        LocalMedia tempEntry = new LocalMedia();
                        tempEntry.setPath(segments.get(i).url);
                        previewMedia.add(tempEntry);
                    }
                    PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance()
                            .getActivity()).themeStyle(R.style.picture_default_style);
                    model.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    model.isNotPreviewDownload(true);
                    model.imageEngine(GlideImageLoader.getInstance());
                    model.openExternalPreview(0, previewMedia);
                });
                holder.contentText.setVisibility(View.GONE);
            } else {
                // Reset in this branch because a recycled holder may have hidden the text for an
                // earlier picture row.
                holder.contentText.setVisibility(View.VISIBLE);
                holder.pictureView.setVisibility(View.GONE);
            }
        }
    }
    @Override
    @NonNull
    public MsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the entry's type from getItemViewType; 1 inflates the comment layout and 2
        // inflates the like layout.
        MsgViewHolder holder = null;
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_comment,
                    parent,
                    false);
            holder = new MsgViewHolder(view);
        } else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_love,
                    parent,
                    false);
            holder = new MsgViewHolder(view);
        }
        return holder;
    }

    /**
     * One holder class serves both layouts by looking up the same set of ids, so the binder treats
     * either row the same way.
     */
    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameText;
        public TextView replyText;
        public TextView timeText;
        public TextView contentText;
        public ImageView pictureView;
        public ImageView loveView;
        public TextView hintText;
        public ConstraintLayout rootLayout;

        public MsgViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_toux);
            nameText = itemView.findViewById(R.id.txt_username);
            replyText = itemView.findViewById(R.id.txt_reply);
            timeText = itemView.findViewById(R.id.txt_time);
            contentText = itemView.findViewById(R.id.txt_msg);
            pictureView = itemView.findViewById(R.id.imageView);
            loveView = itemView.findViewById(R.id.imageView122);
            hintText = itemView.findViewById(R.id.textView82);
            LinearLayout divLayout = itemView.findViewById(R.id.div_layout);
            rootLayout = itemView.findViewById(R.id.layout_root);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type doubles as the view type, so the values 1 and 2 must match the
        // cases in onCreateViewHolder and onBindViewHolder.
        return items.get(position).type;
    }
}
