/*
 * Wraps another RecyclerView adapter and forwards counts, ids, view types, holder creation,
 * binding and lifecycle calls to it, so the wrapped adapter's data appears unchanged. After each
 * bind it runs the animators that the subclass's getAnimators returns for the item view. With
 * firstOnly set, lastPosition records the highest position animated so far, so scrolling back
 * shows items without replaying the animation.
 */
package picture.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.animators.ViewHelper;

public abstract class BaseAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The wrapped adapter; all data and view holders come from it.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Animation length in milliseconds, given to every animator together with the interpolator
     * below.
     */
    public int duration = 250;

    public Interpolator interpolator = new LinearInterpolator();

    /**
     * Highest adapter position animated so far; -1 means none, so position 0 animates on its first
     * bind.
     */
    public int lastPosition = -1;

    /**
     * When false, every bind animates, not only the first time a position is reached.
     */
    public boolean firstOnly = true;

    public BaseAnimationAdapter(final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void registerAdapterDataObserver(final RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(final RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        adapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public long getItemId(final int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(final int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        adapter.onBindViewHolder(holder, position);
        final int adapterPosition = holder.getAdapterPosition();
        // Example: after positions 0 to 5 have animated, lastPosition is 5; rebinding position 3
        // takes the else branch, while position 6 animates and sets lastPosition to 6.
        if (!firstOnly || adapterPosition > lastPosition) {
            for (final Animator anim : getAnimators(holder.itemView)) {
                anim.setDuration(duration).start();
                anim.setInterpolator(interpolator);
            }
            lastPosition = adapterPosition;
        } else {
            // already animated once: reset the view instead of animating again
            ViewHelper.clear(holder.itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        adapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        adapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // Here the wrapped adapter is called first, the reverse order of the other lifecycle
        // forwards.
        adapter.onViewRecycled(holder);
        super.onViewRecycled(holder);
    }

    /**
     * Returns the animators to run on an item view; each gets the shared duration and
     * interpolator.
     */
    public abstract Animator[] getAnimators(View view);
}
