/*
 * Lists the current user's class entries and opens the editor to add or change one. The adapter
 * gets the list from UserInfo.getClassInfos, and callers refresh it after the data changes:
 * refreshOnUiThread from other threads, and refreshList on the UI thread, which the editor calls
 * when it closes.
 */
package app.school;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.LoadingFragment;
import app.model.UserInfo;

import com.callevex.moyu.R;

import java.util.List;

public class ClassInfoFragment extends LoadingFragment {
    public ClassInfoAdapter classAdapter;

    public void refreshOnUiThread(){
        // Posts the refresh to the UI thread because notifyDataSetChanged must run there.
        host.runOnUiThread(()->{
            classAdapter.notifyDataSetChanged();
        });
    }

    public void refreshList(){
        classAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.fragment_class_info, container, false);

        host=ActivityHolder.getInstance().getActivity();
        rootView.findViewById(R.id.imageView82).setOnClickListener(v->{ popBackStack();});

        UserInfo userInfo=UserSession.getInstance().getCurrentUser();
        List<UserInfo.ClassInfo> classes=userInfo.getClassInfos();
        // Class info is requested at most once per UserInfo. The flag is set right away, so
        // reopening the screen does not ask again.
        if (!userInfo.classInfoRequested){
            // Class info is fetched only for a UserInfo that has not been asked before.
            UserSession.getInstance().requestClassInfo();
            userInfo.classInfoRequested=true;
        }

        RecyclerView recyclerView=rootView.findViewById(R.id.recycler_class);
        LinearLayoutManager layoutManager=new LinearLayoutManager(host, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        classAdapter=new ClassInfoAdapter(classes);
        recyclerView.setAdapter(classAdapter);
        recyclerView.setItemViewCacheSize(50);

        rootView.findViewById(R.id.textView16).setOnClickListener(v->{
            // Adding stops at four entries. Passing null tells the editor to create a new entry.
            if(userInfo.getClassCount()>=4){
                return;
            }

            ActivityHolder.getInstance().getActivity().showClassInfoEdit(null);
        });

        return rootView;
    }
}
