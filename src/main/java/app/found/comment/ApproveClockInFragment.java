/*
 * Runs the screen where a user enters a city, a company and up to four photos to request company
 * verification, or views and withdraws a request already sent. onCreateView finds the views,
 * builds the photo grid through initPicRecycler, and then reads the "type" argument. Values below
 * 4 only relabel a new form. A value of 99 renders the cached request through loadApprovalState.
 * Photos flow from picCallback to the picker, then to PictureResultListener, then to
 * onPicturesSelected. The action button calls trySubmit, which returns, withdraws, enqueues local
 * photos for upload, or calls submitClockIn directly.
 */
package app.found.comment;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picture.GlideImageLoader;
import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.ImageUploadManager;
import app.comment.LoadingFragment;
import app.listener.ToggleListener;
import app.model.UserInfo;
import app.util.AppUtils;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.style.PictureSelectorUIStyle;

import com.callevex.moyu.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApproveClockInFragment extends LoadingFragment {

    /**
     * Serializable pair that carries the current company name and id to the company editor when
     * the company field is tapped.
     */
    public static class CompanyArgs implements Serializable {
        public String name;
        public long id;

        public CompanyArgs(String name, long id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Form kind: 0 is clock-in, 1 is work card and 2 is contract, as onRevokeSuccess reads it.
     * From the arguments it can also be 3 or 99. loadApprovalState overwrites it with the server
     * type minus one, and submitClockIn sends it.
     */
    public int type;
    public ConstraintLayout uploadLayout,maskLayout,failureLayout;
    public TextView cityText,companyText,failureText;
    public TextView titleText,docLabelText,hintText,actionText;
    public RecyclerView picRecycler;
    public PicGridAdapter picAdapter;
    public ToggleListener dragCallback;
    /**
     * These two flags are shared between the long-press listener and the touch callback through
     * the static accessors below, and together they drive the scale animation in onChildDraw.
     */
    public boolean scaleReset = true;
    public boolean dragging = true;
    public androidx.recyclerview.widget.ItemTouchHelper touchHelper;
    /**
     * When the grid holds exactly this many paths, the long-press handler does not start a drag on
     * the last cell.
     */
    public int maxPicCount = 4;
    /**
     * An empty or blank name means no company is chosen yet, and trySubmit rejects it.
     */
    public String companyName = "";
    public String cityValue = "";
    public long companyId;

    public ApproveClockInFragment() {
    }

    /**
     * Posted to the UI thread so it can be called from a background callback. It hides the wait
     * overlay and switches the activity to tab 1.
     */
    public void returnToHome() {
        host.runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().hideWaitData();
            ActivityHolder.getInstance().getActivity().switchTab(1);
        });
    }

    /**
     * Undoes the locking from loadApprovalState after a withdrawal: the fields are editable again,
     * the button label goes back from revoke, the title is picked by type, and photos become
     * deletable. The whole grid is refreshed so every cell redraws with its delete control.
     */
    public void onRevokeSuccess() {
        host.runOnUiThread(() -> {
            cityText.setEnabled(true);
            companyText.setEnabled(true);
            companyText.setTextColor(Color.parseColor("#363942"));
            uploadLayout.setEnabled(true);
            actionText.setText("完成");
            if (type == 0) {
                titleText.setText("打卡认证");
            } else if (type == 1) {
                titleText.setText("工牌认证");
            } else if (type == 2) {
                titleText.setText("劳动合同认证");
            }
            uploadLayout.setBackgroundResource(R.drawable.shape_corner_up_upload);
            picAdapter.setDeletable(true);
            picAdapter.notifyDataSetChanged();
            ActivityHolder.getInstance().getActivity().hideWaitData();
            AppUtils.showToast("撤回成功", false);
        });

    }


    public void hideMask() {
        maskLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The name must be non-null because length() is called on it. An empty name shows the grey
     * placeholder instead. The mask opened by the company click is hidden here.
     */
    public void setCompanyInfo(String name, long id) {
        companyName = name;
        companyId = id;
        if (name.length() > 0) {
            companyText.setText(name);
            companyText.setTextColor(Color.parseColor("#363942"));
        } else {
            companyText.setText("公司/单位名字");
            companyText.setTextColor(Color.parseColor("#9b9b9d"));
        }
        hideMask();
    }

    /**
     * Wraps loadApprovalState in runOnUiThread, because that method touches views and may be
     * triggered off the UI thread.
     */
    public void refreshApprovalState() {
        host.runOnUiThread(() -> {
            loadApprovalState();
        });

    }

    /**
     * Renders the cached request from CompanyFoundManager. If nothing is cached, it only shows an
     * error toast and leaves the form unchanged.
     */
    public void loadApprovalState() {
        CompanyFoundManager.ApproveInfo ainfo = CompanyFoundManager.getInstance().getApproveInfo();
        if (ainfo == null){
            AppUtils.showToast("数据出错", false);
            return;
        }
        companyId = ainfo.companyId;
        // Server types start at 1 and local types at 0. For example, a server type of 3 becomes 2,
        // which is the contract title in onRevokeSuccess.
        type = ainfo.type -1;
        // && binds tighter than ||, so inputs lock when a request is pending (result 0 with a
        // positive type) or approved (result 1). A failed request (result 2) stays editable.
        if (ainfo.result == 0 && ainfo.type > 0 || ainfo.result == 1) {
            cityText.setEnabled(false);
            companyText.setEnabled(false);
            uploadLayout.setEnabled(false);
            uploadLayout.setBackgroundResource(R.drawable.shape_corner_up_upload_gray);
        }
        cityText.setText(ainfo.city);
        cityText.setTextColor(Color.parseColor("#363942"));
        companyName = ainfo.companyName;
        companyText.setText(companyName);
        // Replaces the grid contents with the server's image list rather than appending to it.
        picAdapter.replacePaths(ainfo.imageList);
        picAdapter.notifyDataSetChanged();
        picRecycler.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        // The type labels come first, so a failed work-card or contract request shows its own.
        if (ainfo.type == 2) {
            titleText.setText("工牌认证");
            docLabelText.setText("工牌照片");
            hintText.setText("请提供本人在职公司工牌照片");
        } else if (ainfo.type == 3) {
            titleText.setText("劳动合同认证");
            docLabelText.setText("劳动合同");
            hintText.setText("请提供已盖章的公司劳动合同照片");
        } else if (ainfo.type == 1) {
            titleText.setText("打卡认证");
        }
        // The result picks the final state. 1 shows success and hides the button. 2 shows the
        // failure reason. Any other value is treated as pending: the button becomes revoke and a
        // suffix is added to the title. For example, server type 1 with result 0 yields the
        // clock-in title plus the pending suffix.
        if (ainfo.result == 1) {
            titleText.setText("认证成功");
            actionText.setVisibility(View.GONE);
        } else if (ainfo.result == 2) {
            companyText.setTextColor(Color.parseColor("#363942"));
            failureLayout.setVisibility(View.VISIBLE);
            failureText.setText(ainfo.failureDesc + "，请修改后重新提交");
        } else {
            actionText.setText("撤回");
            //认证中
            titleText.append("-审核中");
        }
    }

    /**
     * Appends rather than replaces, and makes the grid visible again because initPicRecycler hides
     * it while it is empty.
     */
    public void onPicturesSelected(List<String> list) {
        picAdapter.addPaths(list);
        picAdapter.notifyDataSetChanged();
        picRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * When province and city are equal, the name is shown only once. Otherwise both are joined by
     * a space, so "A" and "B" give "A B". submitClockIn reads the displayed text, not cityValue.
     */
    public void showCity(String province, String city) {

        if (!province.equals(city)) {
            cityValue = province + " " + city;
            cityText.setText(cityValue);
        } else {
            cityValue = province;
            cityText.setText(province);
        }
        cityText.setTextColor(Color.parseColor("#363942"));
    }


    /**
     * Limits the picker to the free slots: with 1 photo already in the grid, remainingCount is 4 -
     * 1 = 3. It opens a multi-select gallery of images only, with no camera, and compression at
     * quality 80.
     */
    public final PicGridAdapter.OnAddClickListener picCallback = new PicGridAdapter.OnAddClickListener() {
        @Override
        public void onAddClick() {
            int remainingCount = 4 - getPicAdapter(ApproveClockInFragment.this).getPaths().size();
            PictureSelectionModel selector = PictureSelector.create(ActivityHolder.getInstance().getActivity()).openGallery(PictureMimeType.ofImage());
            selector.imageEngine(GlideImageLoader.getInstance());
            selector.setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle());
            selector.isWeChatStyle(true);
            selector.selectionMode(PictureConfig.MULTIPLE);
            selector.isCompress(true);
            selector.isCamera(false);
            selector.compressQuality(80);
            // 最大选择数量
            selector.maxSelectNum(remainingCount);
            selector.forResult(new PictureResultListener(ApproveClockInFragment.this));
        }
    };

    /**
     * Static, and holds the fragment only through a WeakReference, so a pending picker result does
     * not keep the fragment alive.
     */
    public static class PictureResultListener implements OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {

        public String logTag = "approve_clock_in_frag";

        public WeakReference<ApproveClockInFragment> fragmentRef;

        public PictureResultListener(ApproveClockInFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(List<com.luck.picture.lib.entity.LocalMedia> result) {
            // 结果回调
            List<String> list
                    = new ArrayList<>();
            for (com.luck.picture.lib.entity.LocalMedia media : result) {
                // The compressed path is taken because the picker was configured with
                // isCompress(true).
                list.add(media.getCompressPath());
                Log.i(logTag, "是否压缩:" + media.isCompressed());
                Log.i(logTag, "压缩:" + media.getCompressPath());
                Log.i(logTag, "原图:" + media.getPath());
                Log.i(logTag, "绝对路径:" + media.getRealPath());
                Log.i(logTag, "是否裁剪:" + media.isCut());
                Log.i(logTag, "裁剪:" + media.getCutPath());
                Log.i(logTag, "是否开启原图:" + media.isOriginal());
                Log.i(logTag, "原图路径:" + media.getOriginalPath());
                Log.i(logTag, "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(logTag, "Size: " + media.getSize());
                Log.i("MMM", "onResult: " + media.toString());
            }

            // If the fragment has already been collected, the selection is dropped silently.
            if (fragmentRef.get() != null) {
                fragmentRef.get().onPicturesSelected(list);
            }
        }

        @Override
        public void onCancel() {
            Log.i(logTag, "PictureSelector Cancel");

        }
    }

    /**
     * These static accessors give the anonymous touch callback access to the fragment's drag
     * fields and adapter.
     */
    public static PicGridAdapter getPicAdapter(ApproveClockInFragment fragment) {
        return fragment.picAdapter;
    }
    public static ToggleListener getDragCallback(ApproveClockInFragment fragment) {
        return fragment.dragCallback;
    }
    public static boolean isScaleReset(ApproveClockInFragment fragment) {
        return fragment.scaleReset;
    }
    /**
     * Returns the value it stored, not the previous one.
     */
    public static boolean setScaleReset(ApproveClockInFragment fragment,boolean scaleReset) {
        fragment.scaleReset = scaleReset;
        return scaleReset;
    }
    public static boolean isDragging(ApproveClockInFragment fragment) {
        return fragment.dragging;
    }
    public static boolean setDragging(ApproveClockInFragment fragment,boolean dragging) {
        fragment.dragging = dragging;
        return dragging;
    }
    public static void onDragCleared(ApproveClockInFragment fragment) {
        fragment.resetDragState();
    }
    /**
     * Must run after rootView and host are set and before the type handling in onCreateView,
     * because loadApprovalState uses picAdapter. It builds a 4-column grid with 8dp spacing.
     */
    public final void initPicRecycler() {
        picRecycler = rootView.findViewById(R.id.recycler_pic);
        int spanCount = 4;
        GridLayoutManager picLayoutManager = new GridLayoutManager(host, spanCount, RecyclerView.VERTICAL, false);
        picRecycler.setLayoutManager(picLayoutManager);
        picRecycler.addItemDecoration(new com.luck.picture.lib.decoration.GridSpacingItemDecoration(spanCount, com.luck.picture.lib.tools.ScreenUtils.dip2px(host, 8f), false));
        UserInfo userInfo = UserSession.getInstance().getCurrentUser();
        int approveResult = userInfo.getApproveResult();
        int approveType = userInfo.getApproveType();
        boolean showAddButton;
        // Uses the same pending-or-approved rule as loadApprovalState, but reads it from the
        // session user. In those states the add cell is not shown.
        if ((approveResult == 0 && approveType > 0) || approveResult == 1) {
            showAddButton = false;
        } else {
            showAddButton = true;
        }
        picAdapter = new PicGridAdapter(host, picCallback, showAddButton, false);
        picRecycler.setAdapter(picAdapter);
        picRecycler.setItemViewCacheSize(6);
        picRecycler.setNestedScrollingEnabled(false);
        // Opens the photo viewer at the tapped index, with the whole path list.
        picAdapter.setClickListener((view, position) -> {
            ImageUploadManager.UploadBatch batch = new ImageUploadManager.UploadBatch(position, picAdapter.getPaths(), false);
            ActivityHolder.getInstance().getActivity().showPhoto(batch);
        });
        if (picAdapter.getPaths().size() == 0)
            picRecycler.setVisibility(View.GONE);
        picAdapter.setLongClickListener((holder,position,view)->{

            // These flags are re-armed on every long press, so the next draw in onChildDraw applies the
            // small grow animation exactly once.
            scaleReset = true;
            dragging = true;
            int count = picAdapter.getPaths().size();
            // Below capacity, any cell can be dragged. At capacity the last cell cannot: with 4
            // photos, a long press on position 3 starts no drag.
            if (count != maxPicCount) {
                touchHelper.startDrag(holder);
            } else if (holder.getLayoutPosition() != count - 1) { // 最后一个不允许拖拽
                touchHelper.startDrag(holder);
            }
        });

        // A no-op listener. It still matters: onChildDraw returns early when this is null, so
        // without it no drag animation is drawn.
        dragCallback =new ToggleListener() {
            @Override
            public void onStateChanged(boolean isFree) {

            }

            @Override
            public void onCheckChanged(boolean visible) {

            }
        };
        touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(new androidx.recyclerview.widget.ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // items of view type 1 are not dragged
                int type = 1;
                if (viewHolder != null) {
                    type = viewHolder.getItemViewType();
                }
                if (type != 1) {
                    if (androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
                        if (getDragCallback(ApproveClockInFragment.this) != null)
                            getDragCallback(ApproveClockInFragment.this).onCheckChanged(true);
                    }
                    super.onSelectedChanged(viewHolder, actionState);
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int type = viewHolder.getItemViewType();
                if (type != 1) {
                    // Dimmed while grabbed. The alpha is restored to 1 in clearView when the drag ends.
                    viewHolder.itemView.setAlpha(0.7f);
                }
                // 15 is UP|DOWN|LEFT|RIGHT (1|2|4|8), so items move in any direction. The swipe
                // flags of 0 disable swiping.
                return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(15, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                try {
                    //得到目标View的Adapterposition
                    int from = viewHolder.getAdapterPosition();
                    //得到目标View的Adapterposition
                    int to = target.getAdapterPosition();
                    //得到目标View的itemViewType
                    int type = target.getItemViewType();

                    // items of view type 1 keep their position
                    if (type != 1) {
                        // Adjacent swaps shift the dragged path one slot at a time. Moving from 0
                        // to 2 swaps (0,1) then (1,2), so the item ends at 2 and the items between
                        // move back one place.
                        if (from < to) {
                            for (int i = from; i < to; i++) {
                                Collections.swap(getPicAdapter(ApproveClockInFragment.this).getPaths(), i, i + 1);
                            }
                        } else {
                            for (int i = from; i > to; i--) {
                                Collections.swap(getPicAdapter(ApproveClockInFragment.this).getPaths(), i, i - 1);
                            }
                        }
                        getPicAdapter(ApproveClockInFragment.this).notifyItemMoved(from, to);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns true even when the target is type 1 and nothing moved, or when the swap
                // threw.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int type = viewHolder.getItemViewType();
                //恢复View的可见性
                if (type != 1) {
                    viewHolder.itemView.setAlpha(1f);
                    super.clearView(recyclerView, viewHolder);

                    // After the alpha reset, a full refresh rebinds every cell to the reordered
                    // list, and the drag listener state is then cleared.
                    getPicAdapter(ApproveClockInFragment.this).notifyDataSetChanged();
                    onDragCleared(ApproveClockInFragment.this);
                }
            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float startDx, float startDy) {
                // Re-arms dragging when the drop animation is set up, so the next onChildDraw
                // scales the cell back to 1.
                setDragging(ApproveClockInFragment.this,true);
                return super.getAnimationDuration(recyclerView, animationType, startDx, startDy);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
                int type = viewHolder.getItemViewType();
                if (type != 1) {
                    if (getDragCallback(ApproveClockInFragment.this) == null) return;
                    // On the first draw after a long press, the cell grows by 0.1. Both flags are
                    // then cleared so the growth is applied once, until getAnimationDuration sets
                    // dragging again.
                    if (isScaleReset(ApproveClockInFragment.this)) {
                        viewHolder.itemView.animate()
                                .scaleXBy(0.1f)
                                .scaleYBy(0.1f)
                                .setDuration(100);
                        setScaleReset(ApproveClockInFragment.this,false);
                        setDragging(ApproveClockInFragment.this,false);
                    }

                    if (View.INVISIBLE == viewHolder.itemView.getVisibility()) {
                        getDragCallback(ApproveClockInFragment.this).onCheckChanged(false);
                    }
                    if (isDragging(ApproveClockInFragment.this)) {
                        viewHolder.itemView.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100);
                    }
                    getDragCallback(ApproveClockInFragment.this).onStateChanged(false);
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        });
        touchHelper.attachToRecyclerView(picRecycler);

    }

    public final void resetDragState() {
        // dragCallback is assigned only inside initPicRecycler, so this guards any call made
        // before then.
        if (dragCallback == null) {
            return;
        }
        dragCallback.onStateChanged(false);
        dragCallback.onCheckChanged(false);
    }

    /**
     * Joins the uploaded URLs and the tags string with "|". With URLs R and tags T the result is
     * "R|T". With no URLs it is just T. With neither it is an empty string.
     */
    public void submitClockIn() {
        String city = cityText.getText().toString();
        String approvePaths = picAdapter.getRemoteUrls();
        if (approvePaths.length() == 0) {
            if (tags.length() > 0) {
                approvePaths = tags;
            }
        } else if (tags.length() > 0) {
            approvePaths = approvePaths + "|" + tags;
        }

        CompanyFoundManager.getInstance().companyApprove(city,companyName,companyId,approvePaths,type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_approve_clock_in, container, false);
        // host must be set before initPicRecycler, which uses it as the context for the layout
        // manager and the spacing.
        host = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView30).setOnClickListener(v -> {
            popBackStack();
        });

        cityText = rootView.findViewById(R.id.txt_city);
        companyText = rootView.findViewById(R.id.txt_company);
        failureLayout = rootView.findViewById(R.id.layout_failure);
        failureText = failureLayout.findViewById(R.id.txt_failure_desc);
        failureLayout.setVisibility(View.GONE);
        ConstraintLayout layoutClockIn = rootView.findViewById(R.id.layout_clock_in);
        titleText = rootView.findViewById(R.id.textView61);
        docLabelText = layoutClockIn.findViewById(R.id.textView156);
        hintText = layoutClockIn.findViewById(R.id.textView38);


        maskLayout = rootView.findViewById(R.id.layout_gray);
        // Shows the grey mask over the form before opening the city picker. setCompanyInfo and
        // hideMask take it down.
        cityText.setOnClickListener(v -> {
            maskLayout.setVisibility(View.VISIBLE);
            ActivityHolder.getInstance().getActivity().showCitySelect();
        });
        companyText = rootView.findViewById(R.id.txt_company);
        companyText.setOnClickListener(v -> {
            maskLayout.setVisibility(View.VISIBLE);
            CompanyArgs args = new CompanyArgs(companyName, companyId);
            ActivityHolder.getInstance().getActivity().showCompanyEdit(args);
        });
        uploadLayout = rootView.findViewById(R.id.layout_upload);

        // The upload area opens the same picker as the grid's add cell.
        uploadLayout.setOnClickListener(v -> {
            picCallback.onAddClick();
        });

        actionText = rootView.findViewById(R.id.textView66);
        actionText.setOnClickListener(v -> {
            trySubmit();
        });

        // Builds the grid before the type dispatch below, because the 99 branch can call
        // loadApprovalState, which fills picAdapter.
        initPicRecycler();

        // The arguments must hold "type" as an Integer. A missing value would fail when it is
        // unboxed.
        type = (Integer) getArguments().getSerializable("type");
        if (type < 4) {
            if(type ==0){
                //打卡
            }else if (type == 1) {
                titleText.setText("工牌认证");
                docLabelText.setText("工牌照片");
                hintText.setText("请提供本人在职公司工牌照片");
            } else if (type == 2 || type == 3) {
                titleText.setText("劳动合同认证");
                docLabelText.setText("劳动合同");
                hintText.setText("请提供已盖章的公司劳动合同照片");
            }
        } else if (type == 99) {
            CompanyFoundManager.ApproveInfo ainfo = CompanyFoundManager.getInstance().getApproveInfo();
            // With no cached request, or a cached id of 0, the data is requested from the server.
            // Otherwise the cached request is rendered at once.
            if (ainfo == null || ainfo.id == 0)
                CompanyFoundManager.getInstance().requestApproveInfo();
            else {
                loadApprovalState();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells the activity the screen is closed each time its view is torn down.
        ActivityHolder.getInstance().getActivity().onApproveClosed();


    }

    /**
     * When approved there is nothing to do. When a request exists and has not failed (result 2),
     * the button revokes it. New or failed requests continue to validation and submit.
     */
    public void trySubmit() {
        int approveType = UserSession.getInstance().getCurrentUser().getApproveType();
        int approveResult = UserSession.getInstance().getCurrentUser().getApproveResult();
        // An approved request leaves the button inert.
        if (approveType > 0 && approveResult == 1) {
            return;
        }
        // Any nonzero type other than a failed request (a positive type with result 2) is
        // withdrawn instead of submitted, with the wait overlay shown first.
        if (approveType != 0) {
            if (approveType > 0 && approveResult == 2) {
                // falls through to the submission below
            } else {
                ActivityHolder.getInstance().getActivity().showWaitData();
                CompanyFoundManager.getInstance().withdrawApprove();
                return;
            }
        }
        if (companyName.length() == 0 || companyName.trim().length() == 0) {
            AppUtils.showToast("请填写公司/单位名称", false);
            return;
        }

        if (picAdapter.getPaths().size() == 0) {
            AppUtils.showToast("请上传上下班打卡图片", false);
            return;
        }

        // Cleared before each attempt so submitClockIn does not append values left over from an
        // earlier one.
        tags = "";
        //collect paths
        List<String> localPaths = picAdapter.getLocalPaths();
        // Local photos are handed to the upload queue with 2 as the second argument. The wait
        // overlay appears only if enqueueImages returns true, and this method returns either way
        // without submitting.
        if (localPaths.size() > 0) {
            if (ImageUploadManager.getInstance().enqueueImages(localPaths, 2)) {
                ActivityHolder.getInstance().getActivity().showWaitData();
            }
            return;
        }
        // Reached only when every photo is already remote, so the request is sent at once.
        submitClockIn();
    }
}
