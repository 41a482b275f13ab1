/*
 * Shows a province-then-city picker as a sliding panel. CityAdapter calls selectProvince and
 * selectCity. A province puts the header into its two-step state, while a municipality or a city
 * records the choice and closes the panel. Tapping the blank area or the cancel button closes it
 * without setting a city. onDestroyView then delivers the choice to any listed target screen
 * present by tag and hides that screen's overlay.
 */
package app.school;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.AreaDataLoader;
import app.comment.LoadingFragment;
import app.found.comment.ApproveClockInFragment;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.JsonBean;

import java.util.ArrayList;

/**
 * Province-then-city picker. The result is delivered in onDestroyView to the clock-in screen and
 * the class editor, so every exit closes through popBackStack after the fields are set.
 */
public class CitySelectFragment extends LoadingFragment {
    //日志专用tag
    public String tag = "CitySelectFragment";

    /**
     * Visible only while cities are listed. Its visibility is the flag the province header checks
     * to decide whether a tap goes back.
     */
    public TextView arrowView = null;
    public TextView provinceText = null;
    public CityAdapter adapter = null;
    /**
     * Both start empty. A result is reported only when both are non-empty, so closing before a
     * city is chosen reports nothing.
     */
    public String selectedProvince = "";
    public String selectedCity = "";

    public void selectCity(String city) {
        selectedCity = city;
        popBackStack();
    }

    public void selectProvince(String province){
        selectedProvince = province;

        // These four names have no separate city step. The province name is used as the city too,
        // and the panel closes at once.
        if(province.equals("北京市") || province.equals("天津市") || province.equals("上海市") || province.equals("重庆市")){
            selectedCity = province;
            popBackStack();
        }else {
            // For any other province, the header shows its name in the dark colour and the arrow
            // appears, marking the city step.
            provinceText.setText(province);
            provinceText.setTextColor(Color.parseColor("#363942"));
            arrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;

        // On open, the entering panel slides up from one own height below into place, while the
        // leaving view slides up by its own height.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {//进入
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

            } else {// 返回
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
            }
        } else if(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit){
            if (enter) {//进入
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);

            } else {// 返回
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            }
        }
        // Any other transit gets a zero-distance translation. The method therefore never returns
        // null, and every case lasts 400 ms.
        if (animation == null) {
            animation = new TranslateAnimation(0f, 0f, 0f, 0f);
        }
        animation.setDuration(400);

        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_city_select,container,false);
        host = ActivityHolder.getInstance().getActivity();

        //空白处选项关闭
        rootView.findViewById(R.id.layout_city_select).setOnClickListener(

                (view-> {
                    popBackStack();
                })

        );

        //取消选择
        rootView.findViewById(R.id.textView10).setOnClickListener(

                (view-> {
                    popBackStack();
                })

        );

        provinceText = rootView.findViewById(R.id.textView9);
        arrowView = rootView.findViewById(R.id.textView14);
        provinceText.setOnClickListener(
                (view-> {
                    // While the arrow is invisible the list already shows provinces, so the tap is
                    // ignored.
                    if(arrowView.getVisibility() == View.INVISIBLE)
                        return;
                    arrowView.setVisibility(View.INVISIBLE);
                    provinceText.setTextColor(Color.parseColor("#0a77fd"));
                    // Restores the header colour and returns the adapter to level 0. The stored
                    // province text is left as it was.
                    adapter.resetToProvinces();
                })
        );

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_content);
        LinearLayoutManager layoutManager = new LinearLayoutManager(host, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        AreaDataLoader areaDataLoader = AreaDataLoader.getInstance();
        ArrayList<JsonBean> provinces = areaDataLoader.getProvinces();
        adapter = new CityAdapter(provinces);
        recyclerView.setAdapter(adapter);
        // Keeps up to 50 off-screen rows bound, so they are reused without another
        // onBindViewHolder call.
        recyclerView.setItemViewCacheSize(50);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Each target is looked up by tag, so either, both or neither may receive the result. Each
        // present target gets the city only when both strings are set, but its overlay is hidden
        // in every case.
        ApproveClockInFragment approveClockInFragment = (ApproveClockInFragment) host.getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
        if(approveClockInFragment != null) {

            if(selectedProvince.length() > 0 && selectedCity.length() > 0) {
                approveClockInFragment.showCity(selectedProvince, selectedCity);
            }
            approveClockInFragment.hideMask();
        }
        ClassInfoEditFragment classInfoEditFragment = (ClassInfoEditFragment) host.getSupportFragmentManager().findFragmentByTag("class_info_edit_frag");
        if(classInfoEditFragment != null) {
            if(selectedProvince.length() > 0 && selectedCity.length() > 0) {
                classInfoEditFragment.setCity(selectedProvince, selectedCity);
            }
            classInfoEditFragment.hideGrayLayer();
        }
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

}
