/*
 * Callback for a RecyclerView item click, given its holder, position and view.
 */
package app.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemClickListener {

    public void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View view);
}
