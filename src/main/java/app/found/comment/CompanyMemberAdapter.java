/*
 * Lays out company members as rows of up to five cells, followed by one footer row with the
 * company's name, avatar, a "more" entry and a quit entry. appendMembers caps each batch at 20
 * members, adds one extra cell, groups the cells with groupIntoRows and appends the rows to items.
 * getItemViewType and getItemCount then treat every index below items.size() as a member row and
 * the one index after it as the footer. hasMore, set when a batch is cut, shows the "more" entry
 * and hides the spacer under the last row.
 */
package app.found.comment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.util.AppUtils;

import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class CompanyMemberAdapter extends RecyclerView.Adapter<CompanyMemberAdapter.MemberViewHolder> {

    /**
     * One entry per visible row of up to five users; the footer is not stored here.
     */
    public List<CompanyFoundManager.UserListWrapper> items = new ArrayList<>();
    /**
     * Set once any batch exceeds 20 members and never cleared.
     */
    public boolean hasMore = false;

    public CompanyMemberAdapter(List<CompanyFoundManager.UserInfo> members) {
        // An empty list adds nothing, so the adapter shows only the footer; appendMembers alone
        // would still add the extra cell.
        if(members.size()==0)return;
        appendMembers(members);
    }

    /**
     * Example: 23 members give indices 0 to 19 (20 cells), hasMore becomes true at index 20, then
     * the extra cell makes 21, grouped as 5, 5, 5, 5, 1 into five rows. With 7 members there are 8
     * cells, in rows of 5 and 3.
     */
    public void appendMembers(List<CompanyFoundManager.UserInfo> members) {
        List<CompanyFoundManager.UserInfo> cells = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            if (i > 19) {
                hasMore = true;
                break;
            }
            cells.add(members.get(i));
        }
        // This extra UserInfo(1) cell is added after every batch, including a cut one and an empty
        // one.
        cells.add(new CompanyFoundManager.UserInfo(1));
        items.addAll(groupIntoRows(cells));
    }

    public final List<CompanyFoundManager.UserListWrapper> groupIntoRows(List<CompanyFoundManager.UserInfo> members) {
        List<CompanyFoundManager.UserListWrapper> rows = new ArrayList<>();
        if (members.size() > 0) {
            // i advances by 5 from 0, so the modulo check below holds on every pass; each pass
            // copies up to five members, and the last row takes what remains.
            for (int i = 0; i < members.size(); i += 5) {
                CompanyFoundManager.UserListWrapper row;
                if (i % 5 == 0) {
                    List<CompanyFoundManager.UserInfo> cellItems = new ArrayList<>();
                    for (int j = i; j < i + 5; j++) {
                        if (members.size() <= j) break;
                        cellItems.add(members.get(j));
                    }
                    row = new CompanyFoundManager.UserListWrapper(cellItems);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public final void bindRow(MemberViewHolder holder, CompanyFoundManager.UserListWrapper item, int index) {
        // All five slots are hidden first because holders are recycled; only slots with a user are
        // shown again, so a short row leaves its trailing slots blank.
        holder.itemView.findViewById(R.id.layout_1).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_2).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_3).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_4).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_5).setVisibility(View.INVISIBLE);

        int[] resIds = {R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4, R.id.layout_5};
        // Rows hold at most five users, which keeps i within resIds.
        for (int i = 0; i < item.users.size(); i++) {
            CompanyFoundManager.UserInfo info = item.users.get(i);
            ConstraintLayout layout = holder.itemView.findViewById(resIds[i]);
            layout.setVisibility(View.VISIBLE);
            // The listener is set on each bind so it captures this cell's user; a status 1 cell
            // replaces it with a no-op below.
            layout.setOnClickListener(v -> {
                AppUtils.openProfile(info.imageUrl);
            });
            ImageView toux = layout.findViewById(R.id.img_toux);
            AppUtils.loadAvatar(info.imageUrl,toux);
            TextView name = layout.findViewById(R.id.textView56);
            name.setText(info.nickname);
            name.setVisibility(View.VISIBLE);
            // Cells with status 1 show the invite icon in place of the loaded avatar and hide the
            // name.
            if (info.status == 1) { //邀请
                toux.setImageResource(R.mipmap.user_invite);
                name.setVisibility(View.INVISIBLE);
                layout.setOnClickListener(v -> {});
            }
        }
        ConstraintLayout layout = holder.itemView.findViewById(R.id.layout_space);
        layout.setVisibility(View.GONE);
        // The spacer appears only under the last member row, and only when no members were cut
        // off.
        if (index == items.size() - 1 && !hasMore) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MemberViewHolder viewHolder;
        //元素显示
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_company_user, parent, false);
            viewHolder = new MemberViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_company_option, parent, false);
            viewHolder = new MemberViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        Log.d("voice fate adatper", "pos = " + position);
        //元素数据绑定
        if (getItemViewType(position) == 0) {
            bindRow(holder, items.get(position), position);
        } else {
            ConstraintLayout layout = holder.itemView.findViewById(R.id.layout_more);
            layout.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showCompanyMore();
            });
            // The "more" entry is shown only when hasMore is true; tapping it asks the activity to
            // show the full member list.
            layout.setVisibility(View.GONE);
            if (hasMore) {
                layout.setVisibility(View.VISIBLE);
            }

            ConstraintLayout quitLayout = holder.itemView.findViewById(R.id.layout_quit);
            quitLayout.setOnClickListener(v -> { //退出群
                ActivityHolder.getInstance().getActivity().showHintTwo(0x01);
            });

            CompanyFoundManager.CompanyInfo companyInfo = CompanyFoundManager.getInstance().getCompanyInfo();
            View layout_info = holder.itemView.findViewById(R.id.layout_info);
            View layout_name = layout_info.findViewById(R.id.layout_name);
            TextView name = layout_name.findViewById(R.id.textView28);
            name.setText(companyInfo.name);

            View toux_layout = holder.itemView.findViewById(R.id.layout_faceurl).findViewById(R.id.layout_toux);
            ImageView toux = toux_layout.findViewById(R.id.img_toux);
            // An empty faceUrl skips loading, leaving whatever image the view already holds.
            if (companyInfo.faceUrl.length() > 0) {
                AppUtils.loadAvatar(companyInfo.faceUrl,toux);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.size() > position) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so the count is at least 1 even with no rows.
        return items.size() + 1;
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
