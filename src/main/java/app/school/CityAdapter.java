/*
 * Drives a two-level list in one RecyclerView. At level 0 each row is a province from the list
 * passed in, and tapping one switches to level 1, where the rows are the cities of the province
 * remembered by index. Taps are forwarded to the picker fragment found under the tag
 * "city_select_frag" through the activity holder. If that fragment is not present, clicks change
 * nothing. resetToProvinces switches back to level 0.
 */
package app.school;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.JsonBean;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

    /**
     * Held by reference. Level 1 reads items.get(selectedProvince).getCityList(), so every
     * province entry needs a city list.
     */
    public List<JsonBean> items;
    /**
     * 0 shows provinces and 1 shows cities. Any other value binds no text, while getItemCount
     * still counts cities.
     */
    public int level;
    /**
     * Index into items, set only when a province row is tapped. It keeps its old value after
     * resetToProvinces until another province is tapped.
     */
    public int selectedProvince;

    public CityAdapter(List<JsonBean> list) {
        this.items = list;
        this.level = 0;
    }

    public void resetToProvinces(){
        level = 0;
        notifyDataSetChanged();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_select, parent, false);
        return new CityViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        if(level == 0) {
            String cityName = items.get(position).getName();
            TextView t_city = holder.itemView.findViewById(R.id.txt_city);
            t_city.setText(cityName);

            t_city.setOnClickListener(v -> {
                CitySelectFragment citySelectFragment = (CitySelectFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("city_select_frag");
                // When the fragment is not found, level stays 0 and the list is not redrawn.
                if (citySelectFragment != null) {
                    citySelectFragment.selectProvince(cityName);
                    // The index is stored before level changes, so the rebind that follows reads
                    // the right city list. For example, tapping row 3 makes the list show the
                    // cities of items.get(3).
                    selectedProvince = position;
                    level = 1;
                    notifyDataSetChanged();
                }
            });
        }else if(level ==1){
            String cityName = items.get(selectedProvince).getCityList().get(position).getName();
            TextView t_city = holder.itemView.findViewById(R.id.txt_city);
            t_city.setText(cityName);
            t_city.setOnClickListener(v-> {
                CitySelectFragment citySelectFragment = (CitySelectFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("city_select_frag");
                if (citySelectFragment != null) {
                    citySelectFragment.selectCity(cityName);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        if(level == 0) {
            return items.size();
        }else {
            // Also reached for any level other than 0.
            return items.get(selectedProvince).getCityList().size();
        }
    }

    public static class CityViewHolder extends RecyclerView.ViewHolder {
        public CityViewHolder(View itemView) {
            super(itemView);
        }
    }

}
