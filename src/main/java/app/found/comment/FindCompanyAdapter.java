/*
 * Lists companies, each row showing avatar, name and member count. Callers replace the results
 * with clearItems and then addItems, and both redraw the whole list. Tapping a row passes its name
 * and id to the CompanyEditFragment registered under the tag "popup_company_edit".
 */
package app.found.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.util.AppUtils;

import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class FindCompanyAdapter extends RecyclerView.Adapter<FindCompanyAdapter.CompanyViewHolder> {

    public List<CompanyFoundManager.CompanyInfo> items = new ArrayList<>();

    /**
     * Empties the list and redraws, so old entries disappear before new ones arrive.
     */
    public void clearItems() {
        items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Appends after existing entries; call clearItems first to replace them.
     */
    public void addItems(List<CompanyFoundManager.CompanyInfo> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_find_company, parent, false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyViewHolder holder, int position) {
        CompanyFoundManager.CompanyInfo item = items.get(position);
        View toux_layout = holder.itemView.findViewById(R.id.layout_toux);
        ImageView toux = toux_layout.findViewById(R.id.img_toux);
        AppUtils.loadAvatar(item.faceUrl,toux);

        TextView name = holder.itemView.findViewById(R.id.textView51);
        name.setText(item.name);
        TextView number = holder.itemView.findViewById(R.id.textView52);
        // The empty-string prefix turns the numeric count into text; the suffix is the unit for
        // people.
        number.setText("" + item.number + "人");

        holder.itemView.setOnClickListener(v -> {
            // The edit fragment is looked up at tap time, not at bind time; if it is no longer
            // registered, the null check makes the tap do nothing.
            CompanyEditFragment fragment = (CompanyEditFragment) ActivityHolder.getInstance()
                    .getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("popup_company_edit");
            if (fragment != null) {
                fragment.onCompanySelected(item.name, item.id);
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class CompanyViewHolder extends RecyclerView.ViewHolder {
        public CompanyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
