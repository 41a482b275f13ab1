/*
 * Lists picker choices as text rows: type 0 gives years, type 1 gives class numbers, and any other
 * type gives an empty list. Tapping a row passes its text to the fragment tagged
 * "enter_school_frag" through setCity, which stores it and closes the picker.
 */
package app.school;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.comment.ActivityHolder;

import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class CitySelectAdapter extends RecyclerView.Adapter<CitySelectAdapter.CitySelectHolder> {
    public List<String> items=new ArrayList<>();

    public CitySelectAdapter(int type) {
        if(type==0){ //年级
            // Years run from the current year, read by formatting now as "yyyy", down to 1977
            // inclusive, newest first, which makes currentYear - 1976 rows.
            int currentYear= Integer.valueOf(AppUtils.formatTime(System.currentTimeMillis(), "yyyy"));
            for(int i=currentYear;i>=1977; --i){
                items.add(""+i);
            }
        }else if(type==1){ //班级
            // Class numbers "1" through "20".
            for(int i=1;i<=20; ++i){
                items.add(""+i);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CitySelectHolder holder, int position) {
        String city=items.get(position);
        TextView tv= holder.itemView.findViewById(R.id.txt_city);
        tv.setText(city);
        tv.setGravity(Gravity.CENTER);
        // The listener captures this row's string, and each bind sets a fresh listener, so
        // recycled holders never report an older row.
        tv.setOnClickListener(v->{
            EnterSchoolFragment frag= (EnterSchoolFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("enter_school_frag");
            if(frag!=null)
                frag.setCity(city);
        });
    }

    @NonNull
    @Override
    public CitySelectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_select, parent, false);
        return new CitySelectHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class CitySelectHolder extends RecyclerView.ViewHolder {
        public CitySelectHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
