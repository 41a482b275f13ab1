/*
 * Feeds the home list. Adapter position 0 is a company header built from CompanyFoundManager's
 * company info and the current user's status, and each later position shows one FoundData.
 * getItemCount, getItemViewType and onBindViewHolder therefore all count the header as one extra
 * row. The header sends taps through onVerifyClick and onCompanyClick, which check identity and
 * status before opening the approval, clock-in, share or company screens. Item rows work like the
 * search list's rows but add image grids, a share button and an avatar preview, and likes are
 * toggled on the item at once and sent through BottleLoveManager.
 */
package app.found.comment;

import android.graphics.Color;
import android.util.Log;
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
import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.BottleLoveManager;
import app.comment.CompanyFoundManager;
import app.comment.ContainerActivity;
import app.model.UserInfo;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {
    public List<FoundData> items;

    /**
     * Copies the given elements into a new list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public HomeAdapter(List<FoundData> itemList) {
        this.items = new ArrayList<>();
        this.items.addAll(itemList);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Inserts at list index 0, which is adapter position 1, just below the company header.
     */
    public void prependItems(List<FoundData> itemList) {

        items.addAll(0, itemList);
        notifyDataSetChanged();
    }

    public void appendItems(List<FoundData> itemList) {
        items.addAll(itemList);
        notifyDataSetChanged();
    }

    /**
     * Picks the screen for the header's status button. An empty company name wins over everything
     * and calls showHintTwo(0). Otherwise, identity 0 opens approval, status 0 or 2 calls
     * showApproveClockIn(99), and any other status opens the share screen with no item data.
     */
    public final void onVerifyClick() {
        UserInfo userInfo = UserSession.getInstance().getCurrentUser();
        String company = userInfo.getCompany();

        if (company.length() == 0) {
            ActivityHolder.getInstance().getActivity().showHintTwo(0);

            return;
        }

        int status = userInfo.getStatus();
        int identity = userInfo.getIdentity();
        if (identity == 0) {
            ActivityHolder.getInstance().getActivity().showApprove();

        } else if (status == 0 || status == 2) {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(99);

        } else {
            ActivityHolder.getInstance().getActivity().showShare(null);
        }
    }

    /**
     * Uses the same identity and status checks as onVerifyClick but skips the company-name check.
     * A user who passes both opens the company page by the id in CompanyFoundManager's company
     * info.
     */
    public final void onCompanyClick() {
        UserInfo userInfo = UserSession.getInstance().getCurrentUser();
        int status = userInfo.getStatus();
        int identity = userInfo.getIdentity();
        if (identity == 0) {
            ActivityHolder.getInstance().getActivity().showApprove();

        } else if (status == 0 || status == 2) {
            ActivityHolder.getInstance().getActivity().showApproveClockIn(99);

        } else {
            CompanyFoundManager.CompanyInfo companyInfo = CompanyFoundManager.getInstance().getCompanyInfo();
            ActivityHolder.getInstance().getActivity().showCompany(companyInfo.id);
        }
    }

    /**
     * Identity 0 is checked before status, so it shows the unverified state whatever the status
     * is. Status 0 and status 2 each get their own label and colour. Any other status shows the
     * company name and number.
     */
    public final void bindCompanyHeader(HomeViewHolder holder) {
        TextView companyTv = holder.itemView.findViewById(R.id.textView26);
        TextView vipNumTv = holder.itemView.findViewById(R.id.textView33);

        ConstraintLayout finishLayout = holder.itemView.findViewById(R.id.layout_finish);
        TextView clockStatus = holder.itemView.findViewById(R.id.textView15);
        CompanyFoundManager.CompanyInfo companyInfo = CompanyFoundManager.getInstance().getCompanyInfo();
        UserInfo userInfo = UserSession.getInstance().getCurrentUser();

        int status = userInfo.getStatus();
        int identity = userInfo.getIdentity();
        if (identity == 0) {
            companyTv.setText("未认证公司");
            // INVISIBLE keeps the number's space in the layout, unlike GONE.
            vipNumTv.setVisibility(View.INVISIBLE);
            clockStatus.setText("未认证");
            clockStatus.setTextColor(Color.parseColor("#999999"));

        } else if (status == 0) {
            companyTv.setText("未认证公司");
            vipNumTv.setVisibility(View.INVISIBLE);
            clockStatus.setText("认证中");
            clockStatus.setTextColor(Color.parseColor("#ffa628"));

        } else if (status == 2) {
            companyTv.setText("未认证公司");
            vipNumTv.setVisibility(View.INVISIBLE);
            clockStatus.setText("认证失败");
            clockStatus.setTextColor(Color.parseColor("#fa4f90"));

        } else {
            companyTv.setText(companyInfo.name);
            // Joining with "" turns the number into text for setText.
            vipNumTv.setText("" + companyInfo.number);
            vipNumTv.setVisibility(View.VISIBLE);

            clockStatus.setText("切克闹");
            clockStatus.setTextColor(Color.parseColor("#4553da"));
        }

        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerifyClick();
            }
        });

        // The face image sits inside the layout_toux view, so it is looked up through that view.
        View toux = holder.itemView.findViewById(R.id.layout_toux);
        ImageView faceImage = toux.findViewById(R.id.img_toux);

        faceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompanyClick();
            }
        });

        companyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompanyClick();
            }
        });

        vipNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompanyClick();
            }
        });

        // The image is loaded only when a URL is set. Otherwise it keeps whatever the layout or an
        // earlier bind left there.
        if (companyInfo.faceUrl.length() > 0) {
            AppUtils.loadImage(companyInfo.faceUrl, faceImage);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull HomeViewHolder holder, int adapterPosition) {
        Log.d("voice fate adatper", "pos = " + adapterPosition);
        if (adapterPosition == 0) {
            bindCompanyHeader(holder);
            return;
        }

        int position = adapterPosition - 1;
        FoundData data = items.get(position);
        String timestamp = AppUtils.formatTime(data.getMCreateTime());

        ImageView faceImage = holder.itemView.findViewById(R.id.img_toux);
        TextView username = holder.itemView.findViewById(R.id.txt_username);
        TextView content = holder.itemView.findViewById(R.id.txt_msg);
        TextView time = holder.itemView.findViewById(R.id.txt_time);
        TextView loveTv = holder.itemView.findViewById(R.id.txt_love2);
        TextView replyCnt = holder.itemView.findViewById(R.id.txt_leave_msg2);

        ImageButton replyBtn = holder.itemView.findViewById(R.id.replyBtn);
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
            content.setText(data.getMContent());
        }

        time.setText(timestamp);

        shareCnt.setVisibility(View.INVISIBLE);

        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Company info is read at click time, so the share uses the company name current
                // at that moment.
                CompanyFoundManager.CompanyInfo companyInfo = CompanyFoundManager.getInstance().getCompanyInfo();

                ContainerActivity.ShareData shareData = new ContainerActivity.ShareData(
                        companyInfo.name,
                        data.getMFoundId(),
                        data.getMContent(),
                        data.getMOssImgUrl());

                ActivityHolder.getInstance().getActivity().showShare(shareData);
            }
        });

        // The text is set before the label is hidden, so the love click handler can still parse a
        // number when the count is 0.
        loveTv.setText(String.valueOf(data.getMLoveNum()));
        loveTv.setVisibility(View.GONE);
        if (data.getMLoveNum() > 0) {
            loveTv.setText(String.valueOf(data.getMLoveNum()));
            loveTv.setVisibility(View.VISIBLE);
        }

        faceImage.setTag(data.getMUid());
        AppUtils.loadImage(data.getMFaceurl(), faceImage);

        // Tapping the avatar previews the author's face image.
        faceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showImagePreview(data.getMFaceurl());
            }
        });

        long foundId = data.getMFoundId();
        replyCnt.setTag(foundId);
        replyCnt.setText(String.valueOf(data.getMCommentNum()));
        if (data.getMCommentNum() == 0) {
            replyCnt.setText("评论");
        }

        holder.itemView.setTag(foundId);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long foundId = (Long) v.getTag();

                ActivityHolder.getInstance().getActivity().showComment(foundId, 0L);
            }
        });

        if (data.getMHitLoveId() > 0) {
            loveBtn.setImageResource(R.mipmap.mybottle_love_sel);
        } else {
            loveBtn.setImageResource(R.mipmap.mybottle_love);
        }

        loveBtn.setTag(foundId);

        loveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.canClick()) {
                    return;
                }

                if (data.getMHitLoveId() > 0) { // if loved, then cancel like
                    int loveNum = data.getMLoveNum() - 1;
                    if (loveNum < 0) {
                        loveNum = 0;
                    }

                    data.setMLoveNum(loveNum);

                    // The id sent is whatever the item holds at click time. It is cleared right
                    // after, so a second tap sends a like instead.
                    long hitLoveId = data.getMHitLoveId();
                    data.setMHitLoveId(0L);

                    BottleLoveManager.getInstance().sendCancelHitLove(hitLoveId, foundId);
                    loveBtn.setImageResource(R.mipmap.mybottle_love);

                    String oldText = loveTv.getText().toString();
                    long oldCount = Long.valueOf(oldText);
                    long newCount = oldCount - 1;
                    loveTv.setText(String.valueOf(newCount));
                } else { // if not loved, then like it
                    // Optimistic like: the count becomes at least 1, so the label, hidden when the
                    // count was 0, is shown again.
                    data.setMLoveNum(data.getMLoveNum() + 1);
                    data.setMHitLoveId(1L);

                    BottleLoveManager.getInstance().sendHitLove(foundId, data.getMUid(), data.getMContent(), data.getMOssImgUrl());
                    loveBtn.setImageResource(R.mipmap.mybottle_love_sel);

                    String oldText = loveTv.getText().toString();
                    long oldCount = Long.valueOf(oldText);
                    long newCount = oldCount + 1;
                    loveTv.setText(String.valueOf(newCount));
                    loveTv.setVisibility(View.VISIBLE);
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        String ossImgUrl = data.getMOssImgUrl();

        // Hidden first, and shown only when AppUtils.loadFoundImages returns true for this item's
        // image URL string.
        foundImagesLayout.setVisibility(View.GONE);
        if (AppUtils.loadFoundImages(ossImgUrl, foundImagesLayout)) {
            foundImagesLayout.setVisibility(View.VISIBLE);
        }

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
    public HomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 inflates the company header and every other type inflates item_found. Both
        // are wrapped in the same holder class.
        HomeViewHolder holder = null;
        if (viewType == 0) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_home_company, parent, false);
            holder = new HomeViewHolder(itemView);
        } else {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_found, parent, false);
            holder = new HomeViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size() + 1; // with an extra line for company
    }

    @Override
    public int getItemViewType(int pos) {
        // Only position 0 is the header type. This must match the offset of one used in
        // onBindViewHolder and getItemCount.
        if (pos == 0) {
            return 0;
        }

        return 1;
    }

    public static class HomeViewHolder extends RecyclerView.ViewHolder {

        public HomeViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
