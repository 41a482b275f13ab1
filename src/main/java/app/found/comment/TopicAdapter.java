/*
 * Shows topic search results as rows with a name and, when a topic has more than ten posts, a post
 * count. Tapping a row hands the name to the fragment tagged "topic_frag" through openTopic. Items
 * only grow through addItems and are emptied by clearItems, and each of these triggers a full
 * rebind.
 */
package app.found.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;

import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
    public List<CompanyFoundManager.TopicItem> items;

    public TopicAdapter(){
        this.items = new ArrayList<>();
    }
    public void clearItems(){
        this.items.clear();
        notifyDataSetChanged();
    }
    /**
     * Appends without removing duplicates, so a new search must call clearItems first.
     */
    public void addItems(List<CompanyFoundManager.TopicItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        public TopicViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        CompanyFoundManager.TopicItem item = this.items.get(position);
        TextView titleText = holder.itemView.findViewById(R.id.textView69);
        titleText.setText(item.name);
        TextView countText = holder.itemView.findViewById(R.id.textView27);
        // The count is reset to INVISIBLE first because holders are reused. A count of 10 stays
        // hidden, while 11 shows "11个动态".
        countText.setVisibility(View.INVISIBLE);
        if(item.count > 10){
            countText.setVisibility(View.VISIBLE);
            countText.setText(item.count + "个动态");
        }
        holder.itemView.setOnClickListener(
                (view)->{
                    // If no fragment has that tag, the tap does nothing.
                    TopicFragment frag = (TopicFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("topic_frag");
                    if(frag != null){
                        frag.openTopic(item.name);
                    }
                }
        );

    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_topic, parent, false);

        return new TopicViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
