package app.found.comment;

import androidx.annotation.NonNull;

import app.comment.ActivityHolder;

/**
 * Company results of the search screen. Rows are FindCompanyAdapter's, but a tap opens the
 * company instead of picking it.
 */
public class CompanyResultAdapter extends FindCompanyAdapter {

    @Override
    public void onBindViewHolder(@NonNull CompanyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        long id = items.get(position).id;
        holder.itemView.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showCompany(id));
    }
}
