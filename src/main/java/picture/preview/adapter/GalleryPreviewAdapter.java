/*
 * Shows a strip of media cells for a preview screen: each cell loads its image through the
 * selector's static imageEngine, marks checked items with a border and shows a play icon on
 * videos. setItems keeps the given list by reference, and setSingleItem and removeItem change that
 * same list and then refresh the whole adapter. Clicks go to an optional listener with the
 * holder's current adapter position.
 */
package picture.preview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.style.PictureSelectorUIStyle;

import java.util.ArrayList;
import java.util.List;

public class GalleryPreviewAdapter extends RecyclerView.Adapter<GalleryPreviewAdapter.PreviewViewHolder> {

    /**
     * Holds the caller's list itself, so clear, add and remove here are seen by the caller too;
     * null until setItems, with a count of 0.
     */
    public List<LocalMedia> items;
    public OnItemClickListener itemClickListener;
    public PictureSelectionConfig config;

    public GalleryPreviewAdapter(PictureSelectionConfig config) {
        this.config = config;
    }

    /**
     * Does nothing before setItems has supplied a list; otherwise replaces all items with the one
     * given.
     */
    public void setSingleItem(LocalMedia item) {
        if (items != null) {
            items.clear();
            items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for a null or empty list; for a non-empty list the index must be in range.
     */
    public LocalMedia getItem(int index) {
        LocalMedia result = null;
        if (items != null && items.size() > 0) {
            result = items.get(index);
        }
        return result;
    }

    public boolean isEmpty() {
        boolean isEmpty = true;
        if (items != null && items.size() != 0) {
            isEmpty = false;
        }
        return isEmpty;
    }


    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the library's gallery cell layout; viewType is ignored because every cell uses
        // the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_wechat_preview_gallery, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder holder, final int position) {
        final LocalMedia media = getItem(position);
        if (media != null) {
            holder.border.setVisibility(media.isChecked() ? View.VISIBLE : View.GONE);
            if (config != null) {
                // The image is loaded only when a config was given and the static engine is set;
                // otherwise the recycled image view keeps whatever it showed before.
                if (PictureSelectionConfig.imageEngine != null) {
                    PictureSelectionConfig.imageEngine.loadImage(holder.itemView.getContext(), media.getPath(), holder.image);
                }
            }
            // The video test uses only the MIME type; the play icon is hidden for every other
            // type.
            boolean isVideo = PictureMimeType.isHasVideo(media.getMimeType());
            holder.playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    int pos = holder.getAdapterPosition();
                    // A negative position means the holder is no longer bound to an item, so the
                    // click is dropped.
                    if (pos >= 0) {
                        itemClickListener.onItemClick(holder.getAdapterPosition(), getItem(position), v);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Removes the first element equal to media, then refreshes the whole adapter.
     */
    public void removeItem(LocalMedia media) {
        if (items != null && items.size() > 0) {
            items.remove(media);
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(List<LocalMedia> list) {
        if (list == null) {
            // A null list becomes a new empty list, so items is never null after this call.
            list = new ArrayList<>();
        }
        this.items = list;
        notifyDataSetChanged();
    }


    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView playIcon;
        public View border;

        public PreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivImage);
            playIcon = itemView.findViewById(R.id.ivPlay);
            border = itemView.findViewById(R.id.viewBorder);
            // The border background comes from the global UI style when one is set; otherwise the
            // layout's own background stays.
            PictureSelectorUIStyle selectMainStyle = PictureSelectionConfig.uiStyle;
            if (selectMainStyle != null) {
                border.setBackgroundResource(selectMainStyle.picture_bottom_gallery_frameBackground);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, LocalMedia media, View view);
    }
}
