/*
 * Binds prepared rows of up to five company members to the same row layout the member grid uses,
 * showing each user's avatar and nickname. The fragment that owns it passes in its list of rows,
 * and the adapter keeps that reference, so later changes to the list appear after a notify call.
 * Cells here get no click handling and no special treatment by status.
 */
package app.found.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.CompanyFoundManager;
import app.util.AppUtils;

import com.callevex.moyu.R;

import java.util.List;

public class CompanyMoreAdapter extends RecyclerView.Adapter<CompanyMoreAdapter.MoreViewHolder> {

    public List<CompanyFoundManager.UserListWrapper> rows;

    public CompanyMoreAdapter(List<CompanyFoundManager.UserListWrapper> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public MoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_company_user, parent, false);
        return new MoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MoreViewHolder holder, int position) {
        CompanyFoundManager.UserListWrapper item = rows.get(position);
        // Every slot is hidden before binding because recycled holders keep the previous row's
        // visibility; slots past the row's user count stay hidden.
        holder.itemView.findViewById(R.id.layout_1).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_2).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_3).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_4).setVisibility(View.INVISIBLE);
        holder.itemView.findViewById(R.id.layout_5).setVisibility(View.INVISIBLE);

        int[] resIds = {
                R.id.layout_1,
                R.id.layout_2,
                R.id.layout_3,
                R.id.layout_4,
                R.id.layout_5
        };
        // A row never has more than five users, so resIds[i] stays in range.
        for (int i = 0; i < item.users.size(); i++) {
            ConstraintLayout layout = holder.itemView.findViewById(resIds[i]);
            layout.setVisibility(View.VISIBLE);
            CompanyFoundManager.UserInfo info = item.users.get(i);
            // The avatar view is looked up inside layout_toux here, one level deeper than in the
            // member grid's binding.
            ImageView toux = layout.findViewById(R.id.layout_toux).findViewById(R.id.img_toux);
            AppUtils.loadAvatar(info.imageUrl,toux);
            TextView name = layout.findViewById(R.id.textView56);
            name.setText(info.nickname);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
