/*
 * Lists the found items from a content search for FindFragment. FindFragment empties it with
 * clearItems on each new search and appends each reply's page with addItems. Each bind fills an
 * item_found row from its FoundData: author name and avatar, text, time, comment count and an
 * optional topic tag. A tap on the row passes the item's id to showComment. The love button flips
 * the like on the bound FoundData at once, updates the icon and label, and sends a like or a
 * cancel through BottleLoveManager.
 */
package app.found.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.BottleLoveManager;
import app.comment.CompanyFoundManager;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.List;

public class FoundAdapter extends RecyclerView.Adapter<FoundAdapter.FoundViewHolder> {
    /**
     * Owned by the adapter. clearItems empties it and addItems appends to it, and both redraw the
     * whole list.
     */
    public List<FoundData> items = new ArrayList<>();

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows. FindFragment empties the list before each new search, so
     * load-more pages pile up under the first page.
     */
    public void addItems(List<FoundData> itemList) {
        items.addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull FoundViewHolder holder, int position) {
        FoundData data = items.get(position);
        String timestamp = AppUtils.formatTime(data.getMCreateTime());

        ImageView faceImage = holder.itemView.findViewById(R.id.img_toux);
        TextView username = holder.itemView.findViewById(R.id.txt_username);
        TextView content = holder.itemView.findViewById(R.id.txt_msg);
        TextView timestampTv = holder.itemView.findViewById(R.id.txt_time);
        TextView loveTv = holder.itemView.findViewById(R.id.txt_love2);
        TextView replyCnt = holder.itemView.findViewById(R.id.txt_leave_msg2);

        ImageButton loveBtn = holder.itemView.findViewById(R.id.loveBtn);
        TextView shareCnt = holder.itemView.findViewById(R.id.txt_share_count);

        ImageView imageShare = holder.itemView.findViewById(R.id.imgShare);
        ImageView more = holder.itemView.findViewById(R.id.imageView66);

        TextView tagTv = holder.itemView.findViewById(R.id.textView45);
        ConstraintLayout tagLayout = holder.itemView.findViewById(R.id.layout_tag);

        ImageButton focusBtn = holder.itemView.findViewById(R.id.imgFocus);
        FoundImagesLayout foundImagesLayout = holder.itemView.findViewById(R.id.found_images_layout);

        focusBtn.setVisibility(View.GONE);

        username.setTag(data.getMUid());
        username.setText(data.getMNickname());
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        content.setVisibility(View.GONE);
        if (data.getMContent().length() > 0) {
            content.setVisibility(View.VISIBLE);
            content.setText(data.getMContent().toString());
        }

        timestampTv.setText(timestamp);
        shareCnt.setVisibility(View.INVISIBLE);

        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The label always holds a plain number, including 0, because the love click handler
        // parses it back with Long.valueOf.
        loveTv.setText(String.valueOf(data.getMLoveNum()));
        if (data.getMLoveNum() == 0) {
            loveTv.setText("0");
        }

        faceImage.setTag(data.getMUid());
        AppUtils.loadImage(data.getMFaceurl(), faceImage);

        faceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        long foundId = data.getMFoundId();
        replyCnt.setTag(foundId);
        replyCnt.setText(String.valueOf(data.getMCommentNum()));
        // When there are no comments, a label is shown instead of the count 0.
        if (data.getMCommentNum() == 0) {
            replyCnt.setText("评论");
        }

        // The click handler reads this id back from the tag, unboxing the Long stored here.
        holder.itemView.setTag(foundId);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long foundId = (Long) v.getTag();
                ActivityHolder.getInstance().getActivity().showComment(foundId, 0L);
            }
        });

        // A positive hit-love id means the current user has liked this item.
        if (data.getMHitLoveId() > 0) {
            loveBtn.setImageResource(R.mipmap.mybottle_love_sel);
        } else {
            loveBtn.setImageResource(R.mipmap.mybottle_love);
        }

        loveBtn.setTag(foundId);
        loveTv.setText(String.valueOf(data.getMLoveNum()));

        loveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.canClick()) {
                    return;
                }

                // The data count is clamped at zero (0 goes to -1, then back to 0). The label is
                // worked out separately, as its own text minus one.
                if (data.getMHitLoveId() > 0) { // if loved, then cancel like
                    int loveNum = data.getMLoveNum() - 1;
                    if (loveNum < 0) {
                        loveNum = 0;
                    }

                    data.setMLoveNum(loveNum);

                    // Read before being reset to 0 because the cancel request needs the id of the
                    // like being removed. A like made here holds the placeholder 1; the reply's real
                    // id lands on the stored found, so that one is sent when it is known.
                    FoundData stored = CompanyFoundManager.getInstance().findFoundById(foundId);
                    // Worked example: after a like here, data holds 1. If the stored found holds
                    // 57, then 57 is sent; if it is null or 0, then 1 is sent.
                    long hitLoveId = stored != null && stored.getMHitLoveId() > 0 ? stored.getMHitLoveId() : data.getMHitLoveId();
                    data.setMHitLoveId(0L);

                    BottleLoveManager.getInstance().sendCancelHitLove(hitLoveId, foundId);
                    loveBtn.setImageResource(R.mipmap.mybottle_love);

                    String oldText = loveTv.getText().toString();
                    long oldCount = Long.valueOf(oldText);
                    long newCount = oldCount - 1;
                    loveTv.setText(String.valueOf(newCount));

                } else { // if not loved, then like it
                    // The change is optimistic: the count and liked state change before any reply,
                    // and 1 marks the item as liked until a real id is known.
                    data.setMLoveNum(data.getMLoveNum() + 1);
                    data.setMHitLoveId(1L);

                    BottleLoveManager.getInstance().sendHitLove(foundId, data.getMUid(), data.getMContent(), data.getMOssImgUrl());
                    loveBtn.setImageResource(R.mipmap.mybottle_love_sel);

                    String oldText = loveTv.getText().toString();
                    long oldCount = Long.valueOf(oldText);
                    long newCount = oldCount + 1;
                    loveTv.setText(String.valueOf(newCount));
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Hidden first, so a recycled row does not keep an earlier item's tag. It is shown only
        // for a non-empty topic, with a leading #, so "food" shows as "#food".
        tagLayout.setVisibility(View.GONE);
        String topic = data.getMTopic();
        if (topic.length() > 0) {
            tagLayout.setVisibility(View.VISIBLE);
            tagTv.setText("#" + topic);

            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @NonNull
    @Override
    public FoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates item_found without attaching it to the parent; RecyclerView attaches the row
        // itself.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_found, parent, false);
        return new FoundViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class FoundViewHolder extends RecyclerView.ViewHolder {

        public FoundViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
