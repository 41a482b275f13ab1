package app.found.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.listener.OnItemClickListener;
import app.listener.ItemClickListener;
import app.comment.CompanyFoundManager;

import com.bumptech.glide.Glide;
import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class PicGridAdapter extends RecyclerView.Adapter<PicGridAdapter.PicViewHolder> {
    public LayoutInflater inflater;
    // 选择的图片路径
    public List<String> paths;
    // 最多选择
    public int maxCount;
    /**
     * Single-tap listener for picture tiles; it is bound only if set before onBindViewHolder runs.
     */
    public OnItemClickListener clickListener;
    public ItemClickListener longClickListener;
    /**
     * Checked at each bind, so changing it takes effect only for tiles bound afterwards.
     */
    public boolean deletable;
    /**
     * Also controls whether a deletion is mirrored to CompanyFoundManager.
     */
    public boolean showAddButton;
    public OnAddClickListener addCallback;

    /**
     * Starts with an empty path list and a cap of 9.
     */
    public  PicGridAdapter(Context context, OnAddClickListener callback
            , boolean deletable, boolean showAddButton) {
        // inflater对象
        inflater = LayoutInflater.from(context);
        maxCount = 9;
        this.paths = new ArrayList<>();
        this.addCallback = callback;
        this.deletable = deletable;
        this.showAddButton = showAddButton;
    }
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    /**
     * Returns the live list, so a caller's changes affect the grid without any notification.
     */
    public List<String> getPaths() {
        if (paths == null) {
            return new ArrayList<String>();
        }
        return paths;
    }

    public List<String> getLocalPaths() {
        List<String> localPaths = new ArrayList<>();
        for(String picPath : paths) {
            if(picPath.startsWith("http://")) {
            } else {
                localPaths.add(picPath);
            }
        }
        return localPaths;
    }

    public String getRemoteUrls() {
        String result = "";
        for(String picPath : paths) {
            if(picPath.startsWith("http://")) {
                if(result.length() > 0) {
                    result = result + "|";
                }
                result = result + picPath;
            }
        }
        return result;
    }

    /**
     * The add tile sits directly after the last picture.
     */
    public final boolean isAddPosition(int position) {
        return position == paths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When showAddButton is false, every position reports type 2, even one equal to
        // paths.size().
        if(isAddPosition(position) && showAddButton) {
            return 1;
        } else {
            return 2;
        }
    }
    @Override
    public void onBindViewHolder(PicViewHolder holder, int position) {
        if(getItemViewType(position) == 1) {
            holder.imageView.setImageResource(R.mipmap.pic_small_bg);
            // The add tile only forwards the tap; adding paths and notifying are left to the
            // callback's owner.
            holder.imageView.setOnClickListener(v->addCallback.onAddClick());
            holder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            String path = paths.get(position);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v->{
                // The position is read at tap time, because earlier deletions shift the rows.
                // NO_POSITION or an index past the list is ignored.
                int cur = holder.getAdapterPosition();
                if (cur != RecyclerView.NO_POSITION && paths.size() > cur) {
                    if(showAddButton) {
                        CompanyFoundManager.getInstance().removeImageAt(cur);
                    }
                    paths.remove(cur);
                    notifyItemRemoved(cur);
                    // For example, with 9 pictures no add tile is shown; deleting one leaves 8 =
                    // maxCount - 1, so the count becomes 9 again with the add tile at position 8.
                    if(showAddButton && paths.size() == maxCount - 1) {
                        // Dropping below the cap brings the add tile back at the end.
                        notifyItemInserted(paths.size());
                    }
                    // Rebinds from the removed index through the end, so later tiles pick up their
                    // new paths and listeners.
                    notifyItemRangeChanged(cur, paths.size());
                }
            });
            // Reset to visible before the deletable check because holders are recycled between
            // tiles.
            holder.deleteButton.setVisibility(View.VISIBLE);
            if(!deletable) {
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }
            // Glide加载
            Glide.with(holder.imageView.getContext())
                    .load(path)
                    .centerCrop()
                    .placeholder(R.mipmap.pic_small_bg)
                    .into(holder.imageView);
            // 设置监听
            if (clickListener != null) {
                holder.itemView.setOnClickListener(v -> {
                    int cur = holder.getAdapterPosition();
                    clickListener.onItemClick(v, cur);
                });
            }
            if(longClickListener != null) {
                // Returning true consumes the long press, so no click follows it.
                holder.itemView.setOnLongClickListener(v -> {
                    int cur = holder.getAdapterPosition();
                    longClickListener.onItemClick(holder, cur, v);
                    return true;
                });
            }
        }
    }
    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types use the same tile layout; onBindViewHolder tells them apart.
        View view = inflater.inflate(R.layout.item_throw_pic, parent, false);
        return new PicViewHolder(view);
    }
    @Override
    public int getItemCount() {
        // At 9 or more paths the add tile is dropped and only the pictures are counted.
        if(showAddButton) {
            if (paths.size() < maxCount) {
                return paths.size() + 1;
            } else {
                return paths.size();
            }
        } else {
            return paths.size();
        }
    }

    public static class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView, deleteButton;
        public PicViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fiv);
            deleteButton = itemView.findViewById(R.id.iv_del);
        }
    }
    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }
    public interface OnAddClickListener {
        void onAddClick();
    }
    public void setLongClickListener(ItemClickListener listener) {
        longClickListener = listener;
    }
    /**
     * Splits on "&", so "a&b" adds two entries. No notification is sent, and no cap is applied
     * here; past 9 paths the add tile simply stops appearing.
     */
    public void appendPaths(String newPaths) {
        String[] splitPaths = newPaths.split("&");
        for(int i = 0; i < splitPaths.length; ++i) {
            paths.add(splitPaths[i]);
        }
    }
    /**
     * Appends the list as given, again without notifying.
     */
    public void addPaths(List<String> newPaths) {
        if(paths == null) {
            paths = new ArrayList<>();
        }
        paths.addAll(newPaths);
    }
    /**
     * The character class matches a literal "|", the same separator getRemoteUrls produces, so
     * "A|B" becomes two entries that replace the current ones.
     */
    public void replacePaths(String newPaths) {
        paths.clear();
        String[] splitPaths = newPaths.split("[\\|]");
        for(int i = 0; i < splitPaths.length; ++i) {
            paths.add(splitPaths[i]);
        }
    }
}
