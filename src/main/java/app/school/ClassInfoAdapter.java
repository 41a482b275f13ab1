/*
 * Shows each of a user's class entries as one line of text. Tapping a line asks the activity to
 * open the editor for that entry.
 */
package app.school;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.model.UserInfo;

import com.callevex.moyu.R;

import java.util.List;

public class ClassInfoAdapter extends RecyclerView.Adapter<ClassInfoAdapter.ClassInfoHolder> {
    /**
     * Holds the caller's list by reference, so notifyDataSetChanged shows any changes made to that
     * same list.
     */
    public List<UserInfo.ClassInfo> classes;

    public ClassInfoAdapter(List<UserInfo.ClassInfo> classes) {
        this.classes=classes;
    }

    @Override
    public void onBindViewHolder(@NonNull ClassInfoHolder holder, int position) {
        UserInfo.ClassInfo info=classes.get(position);
        TextView textView= holder.itemView.findViewById(R.id.txt_class_info);

        // A space separates city and school only when both are non-empty, and the other parts are
        // joined directly. For example, "A", "B", "C", "3级", "2班" give "A BC3级2班".
        if(info.city.length()>0&& info.school.length()>0){
            textView.setText(info.city+" "+ info.school+ info.major+ info.grade+ info.className);
        }else {
            textView.setText(info.city + info.school + info.major + info.grade + info.className);
        }

        holder.itemView.setOnClickListener(v->{
            ActivityHolder.getInstance().getActivity().showClassInfoEdit(info);
        });
    }

    @NonNull
    @Override
    public ClassInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_info, parent, false);
        return new ClassInfoHolder(view);
    }

    @Override
    public int getItemCount() {
        return classes.size();
    }

    public static class ClassInfoHolder extends RecyclerView.ViewHolder {
        public ClassInfoHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
