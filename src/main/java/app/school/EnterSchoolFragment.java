/*
 * A sliding picker that lists grades (type 0) or class numbers (type 1) through CitySelectAdapter.
 * A tapped row calls setCity, which records the text and pops the screen. When the view is
 * destroyed, any choice goes to the editor tagged "class_info_edit_frag" through setGradeOrClass,
 * and that editor's gray layer is hidden either way. Tapping layout_city_select or textView10 pops
 * without a choice.
 */
package app.school;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.LoadingFragment;

import com.callevex.moyu.R;

public class EnterSchoolFragment extends LoadingFragment {
    public CitySelectAdapter cityAdapter;
    public int type;
    /**
     * Holds the chosen row text; empty means nothing was picked.
     */
    public String city="";
    public String tag= "EnterSchoolFragment";

    public void setCity(String c){
        city=c;
        popBackStack();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        TranslateAnimation animation=null;

        if(transit== FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if(enter){
                animation=new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,
                        Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0);
            }else{
                animation=new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-1.0f);
            }
        }else if(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE==transit){
            if(enter){
                animation=new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,
                        Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0);
            }else{
                animation=new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,
                        Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1.0f);
            }
        }

        if(animation==null){
            animation=new TranslateAnimation(0,0,0,0);
        }

        animation.setDuration(400);
        return animation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_enter_school, container, false);

        host= ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.layout_city_select).setOnClickListener(v->{
            popBackStack();
        });

        rootView.findViewById(R.id.textView10).setOnClickListener(v->{
            popBackStack();
        });

        RecyclerView recyclerView=rootView.findViewById(R.id.recycler_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(host,RecyclerView.VERTICAL,false));
        // The "type" argument must be present because it is unboxed from Integer. It selects the
        // list and is passed back along with the choice.
        type= (Integer) getArguments().getSerializable("type");
        cityAdapter=new CitySelectAdapter(type);
        recyclerView.setAdapter(cityAdapter);
        recyclerView.setItemViewCacheSize(50);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs on every exit, including a dismissal without a pick, so the editor's overlay is
        // always removed.
        ClassInfoEditFragment frag= (ClassInfoEditFragment) host.getSupportFragmentManager().findFragmentByTag("class_info_edit_frag");
        if(frag!=null){
            if(city.length()>0){
                frag.setGradeOrClass(city,type);
            }

            frag.hideGrayLayer();
        }

        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
