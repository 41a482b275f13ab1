/*
 * Edits one class entry (city, school, major, grade, class and degree), or creates one when the
 * "class_info" argument is null. The plain fields hold current values and the initial* fields a
 * snapshot, so submit saves through UserSession only when something differs. City, grade and class
 * are chosen on separate screens opened through the activity. While one is open a gray layer
 * covers this view, and the picker reports back through setCity, setGradeOrClass and
 * hideGrayLayer. Text watchers fill school and major, and every change rebuilds the summary line
 * through updateDescText.
 */
package app.school;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.LoadingFragment;
import app.model.UserInfo;

import com.callevex.moyu.R;

public class ClassInfoEditFragment extends LoadingFragment {
    public static final String TAG = ClassInfoEditFragment.class.getSimpleName();
    public String city="";
    public String school="";
    public String major="";
    public String grade="";
    public String className="";
    /**
     * degree starts at 3 while initialDegree starts at 0, so a new entry already differs from its
     * snapshot before any edit, and submit will save it.
     */
    public int degree=3;
    /**
     * 0 for a new entry; otherwise the edited entry's id, passed back to saveClassInfo.
     */
    public long classId=0;
    public String initialCity="";
    public String initialSchool="";
    public String initialMajor="";
    public String initialGrade="";
    public String initialClass="";
    public int initialDegree=0;
    public ConstraintLayout progressLayout;
    public EditText schoolEdit, majorEdit;
    public TextView cityView, gradeView, classView;
    public CheckBox daxueBox, gaozhongBox, chuzhongBox, xiaoxueBox;

    /**
     * Removes the overlay shown while a picker is open. The picker calls this when its view is
     * destroyed.
     */
    public void hideGrayLayer(){
        rootView.findViewById(R.id.layout_gray).setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the picked city, shows it in the dark text color in place of the placeholder look,
     * and rebuilds the summary.
     */
    public void setCity(String province, String cityName){
        city=cityName;
        cityView.setText(city);
        cityView.setTextColor(Color.parseColor("#363942"));
        updateDescText();
    }

    /**
     * Type 0 is a grade and gets the suffix "级"; type 1 is a class and gets "班". For example, "3"
     * with type 1 becomes "3班". Any other type changes nothing but still refreshes the summary.
     */
    public void setGradeOrClass(String content, int type){
        if(type==0){
            grade=(content+"级");
            gradeView.setText(grade);
            gradeView.setTextColor(Color.parseColor("#363942"));
        }else if(type==1){
            className=(content+"班");
            classView.setText(className);
            classView.setTextColor(Color.parseColor("#363942"));
        }

        updateDescText();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UserSession.getInstance().getCurrentUser();
        rootView=inflater.inflate(R.layout.fragment_edit_class_info, container, false);

        host = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView82).setOnClickListener(v->{
            popBackStack();
        });

        // getArguments must be non-null. When an entry is given, both the current and the initial
        // fields start from it, and the delete action removes it by id and closes the screen.
        UserInfo.ClassInfo info= (UserInfo.ClassInfo) getArguments().getSerializable("class_info");
        if(info!=null){
            classId=info.id;city=initialCity=info.city;school=initialSchool=info.school;major=initialMajor=info.major;
            grade=initialGrade=info.grade;degree=initialDegree=info.degree;className=initialClass=info.className;

            rootView.findViewById(R.id.textView17).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.textView17).setOnClickListener(v->{
                UserSession.getInstance().deleteClassInfo(info.id);
                popBackStack();
            });
        }else{
            rootView.findViewById(R.id.textView17).setVisibility(View.INVISIBLE);
        }

        progressLayout=rootView.findViewById(R.id.layout_profress);
        gradeView=rootView.findViewById(R.id.layout_grade).findViewById(R.id.txt_grade);
        progressLayout.setVisibility(View.GONE);
        // Saved values go into the views only when non-empty, so an empty field keeps the look its
        // layout defines.
        if(grade.length()>0){
            gradeView.setText(grade);
            gradeView.setTextColor(Color.parseColor("#363942"));
        }

        daxueBox=rootView.findViewById(R.id.checkBox_daxue);
        // Each box reacts only to being checked. selectDegree then unchecks the others, so the
        // four act as one choice of degree 1 to 4.
        daxueBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                selectDegree(1);
            }
        });
        gaozhongBox=rootView.findViewById(R.id.checkBox_gaoz);
        gaozhongBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                selectDegree(2);
            }
        });
        chuzhongBox=rootView.findViewById(R.id.checkBox_chuz);
        chuzhongBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                selectDegree(3);
            }
        });
        xiaoxueBox=rootView.findViewById(R.id.checkBox_xiaox);
        xiaoxueBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                selectDegree(4);
            }
        });

        cityView=rootView.findViewById(R.id.txt_city);
        // Opening a picker first hides both text cursors and shows the gray layer. Grade and class
        // open the same picker with type 0 and type 1.
        cityView.setOnClickListener(v->{
            schoolEdit.setCursorVisible(false);
            majorEdit.setCursorVisible(false);
            rootView.findViewById(R.id.layout_gray).setVisibility(View.VISIBLE);
            ActivityHolder.getInstance().getActivity().showCitySelect();
        });

        if(initialCity.length()>0){
            cityView.setText(initialCity);
            cityView.setTextColor(Color.parseColor("#363942"));
        }

        gradeView.setOnClickListener(v->{
            schoolEdit.setCursorVisible(false);
            majorEdit.setCursorVisible(false);
            rootView.findViewById(R.id.layout_gray).setVisibility(View.VISIBLE);
            ActivityHolder.getInstance().getActivity().showEnterSchool(0);
        });

        schoolEdit=rootView.findViewById(R.id.edit_school);
        // Touching the field turns its cursor back on, and returning false lets the EditText
        // handle the touch as usual.
        schoolEdit.setOnTouchListener((v, event) -> {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                schoolEdit.setCursorVisible(true);
            }
            return false;
        });

        // The watcher is attached before initialSchool is written into the field, so that setText
        // also runs afterTextChanged and refreshes the summary.
        schoolEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                school=s.toString();
                updateDescText();
            }
        });

        if(initialSchool.length()>0){
            schoolEdit.setText(initialSchool);
            schoolEdit.setTextColor(Color.parseColor("#363942"));
        }

        majorEdit=rootView.findViewById(R.id.edit_major);
        majorEdit.setOnTouchListener((v, event) -> {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                majorEdit.setCursorVisible(true);
            }
            return false;
        });

        majorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                major=s.toString();
                updateDescText();
            }
        });

        if(initialMajor.length()>0){
            majorEdit.setText(initialMajor);
            // The major field is made visible only when a saved major exists.
            majorEdit.setVisibility(View.VISIBLE);
            majorEdit.setTextColor(Color.parseColor("#363942"));
        }

        classView=rootView.findViewById(R.id.txt_class);
        classView.setOnClickListener(v->{
            schoolEdit.setCursorVisible(false);
            majorEdit.setCursorVisible(false);
            rootView.findViewById(R.id.layout_gray).setVisibility(View.VISIBLE);
            ActivityHolder.getInstance().getActivity().showEnterSchool(1);
        });

        if(initialClass.length()>0){
            classView.setText(initialClass);
            classView.setTextColor(Color.parseColor("#363942"));
        }

        // submit closes the screen only when there is something to save.
        rootView.findViewById(R.id.layout_finish).setOnClickListener(v->{
            submit();
        });

        // This runs last because selectDegree touches schoolEdit, majorEdit and progressLayout,
        // which must already be looked up.
        if(initialDegree>0){
            selectDegree(initialDegree);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // On leaving, the list screen tagged "class_info_frag" is refreshed and the activity is
        // told that the editor closed, before the view is torn down.
        ClassInfoFragment frag= (ClassInfoFragment) host.getSupportFragmentManager().findFragmentByTag("class_info_frag");
        if(frag!=null){
            frag.refreshList();
        }
        ActivityHolder.getInstance().getActivity().onClassInfoEditClosed();
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    public final void submit(){
        // Nothing is saved when every field equals its snapshot, and the screen then stays open.
        if(className.equals(initialClass)&&degree==initialDegree&&grade.equals(initialGrade)&&major.equals(initialMajor)&&
                school.equals(initialSchool)&&city.equals(initialCity)){
            return;
        }

        UserSession.getInstance().saveClassInfo(classId, city, school, major, grade, className, degree);
        popBackStack();
    }

    /**
     * Checking a box here fires its listener, which calls back with the same value. CompoundButton
     * does not notify again while it is already notifying, so the calls end there.
     */
    public final void selectDegree(int dg){
        degree=dg;
        daxueBox.setChecked(false);
        gaozhongBox.setChecked(false);
        chuzhongBox.setChecked(false);
        xiaoxueBox.setChecked(false);
        schoolEdit.setCursorVisible(false);
        majorEdit.setCursorVisible(false);
        // The progress row is shown only for degree 1.
        progressLayout.setVisibility(View.GONE);

        if(dg==1){
            daxueBox.setChecked(true);
            progressLayout.setVisibility(View.VISIBLE);
        }else if(dg==2){
            gaozhongBox.setChecked(true);
        }else if(dg==3){
            chuzhongBox.setChecked(true);
        }else if(dg==4){
            xiaoxueBox.setChecked(true);
        }
    }

    public final void updateDescText(){
        TextView tv=rootView.findViewById(R.id.textdesc);
        // Uses the same joining rule as the list rows, but with "·" between city and school.
        if(city.length()>0&& school.length()>0) {
            tv.setText(city+"·"+school+major+grade+ className);
        }else{
            tv.setText(city+school+major+grade+ className);
        }
    }
}
