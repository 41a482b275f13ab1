/*
 * Binds a feed of posts below a fixed header row. Position 0 is the publish header, and each
 * position p of 1 or more shows items.get(p - 1). Each post row gets a day label, and a year label
 * for past years; each appears only when the row above belongs to a different day or year.
 * Content, images, an open badge and a topic tag are each reset before being shown, because views
 * are recycled. Taps open the publish screen or the post's comments through the activity holder.
 */
package app.school;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.util.AppUtils;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoundListAdapter extends RecyclerView.Adapter<FoundListAdapter.FoundViewHolder> {

    public List<FoundData> items;
    /**
     * A day string is appended each time a day label is made visible, including when the same row
     * is bound again, so entries can repeat.
     */
    public List<String> seenDates;
    /**
     * Maps a year to 1 once its label has been shown on some row.
     */
    public Map<String, Integer> yearsShown;

    public FoundListAdapter(List<FoundData> list) {
        this.items = list;
        seenDates = new ArrayList<>();
        yearsShown = new HashMap<>();
    }

    @Override
    public FoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_today, parent, false);
            return new FoundViewHolder(itemView);
        }else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_user, parent, false);
            return new FoundViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(FoundViewHolder holder, int position) {

        if(position == 0){
            holder.itemView.findViewById(R.id.imageView18).setOnClickListener(v->{
                ActivityHolder.getInstance().getActivity().showPublish();
            });
            return;
        }

        // Shifted by one because the header takes position 0. For example, position 1 binds
        // items.get(0).
        FoundData data = items.get(position-1);

        // Creation times are in seconds, so they are multiplied by 1000 to get milliseconds. The
        // day label appears only on the first row of each MMdd day, i.e. when the row above has
        // another day.
        String time_text = AppUtils.formatTime(data.getMCreateTime()*1000L,"MMdd");
        // position > 1 keeps the first post from comparing against the header, so it always shows
        // its day. At position 4 the check compares items.get(3) with items.get(2).
        boolean timeExist = position > 1 && AppUtils.formatTime(items.get(position-2).getMCreateTime()*1000L,"MMdd").equals(time_text);
        TextView t_time = holder.itemView.findViewById(R.id.txt_time4);
        if(timeExist) {
            t_time.setVisibility(View.GONE);
        }else {
            seenDates.add(time_text);
            t_time.setVisibility(View.VISIBLE);
        }
        String timeStr = AppUtils.formatDateTime(data.getMCreateTime());
        // Only the text before the first space gets 24 dp and bold. If formatDateTime returns no
        // space, split yields the whole string and all of it is styled.
        String[] timeSplit = timeStr.split(" ");
        SpannableString ss = new SpannableString(timeStr);
        // The true argument makes 24 a size in dip rather than raw pixels.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(24,true);
        ss.setSpan(ass, 0, timeSplit[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ss.setSpan(boldSpan, 0, timeSplit[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t_time.setText(ss);

        TextView txtYear = holder.itemView.findViewById(R.id.txtYear);
        // Hidden first because rows are reused. The year shows only when it differs from the
        // current year, and only on the first row of that year.
        txtYear.setVisibility(View.GONE);

        //显示年份
        String year = AppUtils.formatTime(data.getMCreateTime()*1000L, "yyyy");
        String theYear = AppUtils.formatTime(System.currentTimeMillis(), "yyyy");
        if(!year.equals(theYear)){
            // Position 1 always shows a past year. Later rows show it only when the row above has
            // a different year, so two posts from the same past year in a row label only the
            // first.
            if(position == 1 || !AppUtils.formatTime(items.get(position-2).getMCreateTime()*1000L, "yyyy").equals(year)) {
                txtYear.setVisibility(View.VISIBLE);
                txtYear.setText(year + "年");
                yearsShown.put(year,1);
            }
        }

        // Badge visibility set here is overridden by the reset at layout_open below.
        if(data.getMSystemOpen() == 4) {
            holder.itemView.findViewById(R.id.layout_open).setVisibility(View.VISIBLE);
        }else {
            holder.itemView.findViewById(R.id.layout_open).setVisibility(View.INVISIBLE);
        }

        TextView t_msg = holder.itemView.findViewById(R.id.txt_msg4);
        t_msg.setVisibility(View.GONE);
        String content = data.getMContent();
        // Hidden unless non-empty, so an empty post leaves no gap for the message.
        if(content.length()>0) {
            t_msg.setText(data.getMContent());
            t_msg.setVisibility(View.VISIBLE);
        }

        //打开查看详情
        holder.itemView.setOnClickListener(v->{
            ActivityHolder.getInstance().getActivity().showComment(data.getMFoundId(), 0L);
        });

        String imgUrl = data.getMOssImgUrl();
        FoundImagesLayout imagesLayout = holder.itemView.findViewById(R.id.found_images_layout);
        imagesLayout.setVisibility(View.GONE);
        // The image area becomes visible only when bindImages returns true.
        boolean showImages = AppUtils.bindImages(imgUrl, imagesLayout);

        if(showImages){
            imagesLayout.setVisibility(View.VISIBLE);
        }

        // The badge is reset to GONE here, so its final state is decided only by this check and
        // the topic check below.
        ConstraintLayout layout_open = holder.itemView.findViewById(R.id.layout_open);
        layout_open.setVisibility(View.GONE);
        if(data.getMSystemOpen() == 4)
            layout_open.setVisibility(View.VISIBLE);

        ConstraintLayout layout_topic = holder.itemView.findViewById(R.id.layout_topic);
        TextView txt_topic = layout_topic.findViewById(R.id.textView67);
        String topic = data.getMTopic();
        layout_topic.setVisibility(View.GONE);
        if(topic.length()>0) {
            txt_topic.setText("#" + topic);
            layout_topic.setVisibility(View.VISIBLE);
            // With a topic but an open value other than 4, the badge becomes INVISIBLE rather than
            // GONE and keeps its space in the row.
            if(data.getMSystemOpen() != 4) {
                layout_open.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the publish row.
        return items.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the type check in onCreateViewHolder(): 0 only for the header position.
        if (position == 0)
            return 0;
        return 1;
    }

    public static class FoundViewHolder extends RecyclerView.ViewHolder {
        public FoundViewHolder(View itemView) {
            super(itemView);
        }
    }
}
