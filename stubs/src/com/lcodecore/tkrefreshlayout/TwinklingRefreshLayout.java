// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry serves: a pull-to-refresh
// and load-more container around one content view. Pulling the content down from its top past the header height
// calls onRefresh, pulling it up from its end calls onLoadMore; finishRefreshing/finishLoadmore put it back.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A pull-to-refresh container that moves its first child with translationY. It follows a vertical
 * drag at half the finger's distance. On release past headerHeight it calls startRefresh or
 * startLoadMore, which notify the listener; finishRefreshing and finishLoadmore reset the offset
 * and hide the edge views.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private IHeaderView headerView;
    private IBottomView bottomView;
    private RefreshListenerAdapter listener;
    private View content;
    private float headerHeight;
    private boolean enableRefresh = true, enableLoadmore = true;
    private boolean refreshing, loadingMore;
    private float downY;
    private int pulling; // 1 down (refresh), -1 up (load more)

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            content = getChildAt(0);
        }
    }

    private View content() {
        if (content == null && getChildCount() > 0) {
            content = getChildAt(0);
        }
        return content;
    }

    public void setHeaderView(IHeaderView header) {
        if (headerView != null) {
            removeView(headerView.getView());
        }
        headerView = header;
        addEdgeView(header.getView(), Gravity.TOP);
    }

    public void setBottomView(IBottomView bottom) {
        if (bottomView != null) {
            removeView(bottomView.getView());
        }
        bottomView = bottom;
        addEdgeView(bottom.getView(), Gravity.BOTTOM);
    }

    private void addEdgeView(View view, int gravity) {
        content();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, (int) headerHeight, gravity));
        view.setVisibility(GONE);
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    /**
     * Empty in this stub, so the argument is ignored and over-scroll bounce never changes, unlike
     * the library, where this flag turns that effect on or off.
     */
    public void setEnableOverScroll(boolean enable) {
    }

    public void setHeaderHeight(float dp) {
        headerHeight = dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Also ignored here, unlike the library, where float-refresh mode keeps the content still
     * while the header slides over it.
     */
    public void setFloatRefresh(boolean floatRefresh) {
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        listener = refreshListener;
    }

    public void startRefresh() {
        if (refreshing || loadingMore) {
            return;
        }
        refreshing = true;
        offset(headerHeight);
        if (headerView != null) {
            headerView.getView().setVisibility(VISIBLE);
            headerView.startAnim(headerHeight, headerHeight);
        }
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public void startLoadMore() {
        if (refreshing || loadingMore) {
            return;
        }
        loadingMore = true;
        offset(-headerHeight);
        if (bottomView != null) {
            bottomView.getView().setVisibility(VISIBLE);
            bottomView.startAnim(headerHeight, headerHeight);
        }
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    public void finishRefreshing() {
        refreshing = false;
        offset(0);
        if (headerView != null) {
            headerView.onFinish(() -> {
            });
            headerView.reset();
            headerView.getView().setVisibility(GONE);
        }
    }

    public void finishLoadmore() {
        loadingMore = false;
        offset(0);
        if (bottomView != null) {
            bottomView.reset();
            bottomView.getView().setVisibility(GONE);
        }
    }

    private void offset(float y) {
        if (content() != null) {
            content.setTranslationY(y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View c = content();
        if (c == null || refreshing || loadingMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dy > slop && enableRefresh && !c.canScrollVertically(-1)) {
                    pulling = 1;
                } else if (dy < -slop && enableLoadmore && !c.canScrollVertically(1)) {
                    pulling = -1;
                }
                return pulling != 0;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pulling == 0) {
            return super.onTouchEvent(ev);
        }
        float dy = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pulling == 1 && dy > 0) {
                    offset(dy);
                    if (headerView != null) {
                        headerView.getView().setVisibility(VISIBLE);
                        headerView.onPullingDown(dy / headerHeight, headerHeight * 2, headerHeight);
                    }
                } else if (pulling == -1 && dy < 0) {
                    offset(dy);
                    if (bottomView != null) {
                        bottomView.getView().setVisibility(VISIBLE);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dir = pulling;
                pulling = 0;
                if (dir == 1 && dy >= headerHeight) {
                    if (headerView != null) {
                        headerView.onPullReleasing(dy / headerHeight, headerHeight * 2, headerHeight);
                    }
                    startRefresh();
                } else if (dir == -1 && -dy >= headerHeight) {
                    startLoadMore();
                } else if (dir == 1) {
                    finishRefreshing();
                } else {
                    finishLoadmore();
                }
                return true;
        }
        return true;
    }
}
