/*
 * Edits a post draft made of a text field, a draggable three-column picture grid, a topic label
 * and a public/private toggle, all mirrored into the draft held by CompanyFoundManager.
 * onCreateView looks up the views and fetches that draft. It then calls setupViews to build the
 * keyboard listener, grid and ItemTouchHelper, and only then calls restoreDraft to fill the views,
 * so the draft must exist before either runs. Typing writes straight into the draft, picker
 * results go to both the grid and the manager, and onPause saves the draft. submitPost starts an
 * image upload or calls uploadPost directly, and onPublishSuccess clears the draft and leaves the
 * screen.
 */
package app.found.comment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.picture.GlideImageLoader;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.ImageUploadManager;
import app.comment.LoadingFragment;
import app.listener.ToggleListener;
import app.util.AppUtils;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import com.luck.picture.lib.tools.ScreenUtils;

import com.callevex.moyu.R;
import com.callevex.moyu.bean.DraftRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublishFragment extends LoadingFragment {
    public String TAG = "PublishFragment";
    /**
     * eggsLayout holds the text field and the picture grid; titleLayout holds the submit button
     * (finishLayout).
     */
    public ConstraintLayout eggsLayout, titleLayout;

    /**
     * keyboardListener sets this layout's bottom margin to the keyboard height, so the layout sits
     * above the keyboard while it is open.
     */
    public ConstraintLayout bottomLayout;

    public EditText contentEdit;
    // Added in setupViews and removed in onDestroyView, as it sits on the window's observer.
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    public ConstraintLayout finishLayout;

    public PicGridAdapter pictureAdapter;
    public RecyclerView pictureRecycler;

    public ItemTouchHelper itemTouchHelper;
    public ToggleListener dragListener;
    /**
     * canAnimate lets onChildDraw scale a dragged item up once per long press. canSwap, when true
     * on a draw, scales the item back to 1.0.
     */
    public boolean canAnimate = true;
    public boolean canSwap = true;
    /**
     * Only the long-click listener in setupViews reads this. The gallery picker works out its own
     * limit from 9.
     */
    public int maxCount = 4;

    public ConstraintLayout topicLayout;
    public TextView topicText;
    public ConstraintLayout openLayout;
    public TextView privacyText;
    /**
     * This class only ever hides this layer, through hideGrayLayer.
     */
    public ConstraintLayout grayLayout;
    /**
     * This is the shared draft object from CompanyFoundManager.getDraft(). Fields are written to
     * it directly, and CompanyFoundManager.saveDraft in onPause persists it.
     */
    public DraftRecord draft;
    /**
     * Reports the drag as finished to dragListener. clearView calls this once a drop completes.
     */
    public final void clearDragState() {
        if (this.dragListener != null) {
            this.dragListener.onStateChanged(false);
            this.dragListener.onCheckChanged(false);
        }
    }
    /**
     * Flips the stored value between 0 and 1 and shows the matching label. Any other stored value
     * is left as is, and the label does not change.
     */
    public void togglePrivacy(){
        int pr = draft.getPravite();
        if(pr == 0){
            privacyText.setText("仅自己可见");
            draft.setPravite(1);
        }else if(pr == 1){
            privacyText.setText("公开");
            draft.setPravite(0);
        }
    }

    /**
     * Tags build up in the inherited tags field, joined by "|". Starting from "", adding "a" and
     * then "b" gives "a|b". submitPost resets the field to "" before each upload.
     */
    @Override
    public void addTag(String tag) {
        if(tags.length() > 0){
            tags += "|";
        }
        tags += tag;
    }

    /**
     * Opens the gallery picker for images only, with multiple selection, compression at quality 80
     * and no camera, and sends the picks to PictureResultCallback.
     */
    private final class AddPictureListener implements PicGridAdapter.OnAddClickListener

    {
        @Override
        public void onAddClick() {
            // Caps the grid at 9 pictures in total. With 3 already in the grid, the picker allows
            // 6 more.
            int selectSize = 9 - pictureAdapter.getPaths().size();
            PictureSelectionModel pictureSelectionModel = PictureSelector.create(ActivityHolder.getInstance().getActivity()).openGallery(PictureMimeType.ofImage());
            pictureSelectionModel.imageEngine(GlideImageLoader.getInstance());
            pictureSelectionModel.setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle());
            pictureSelectionModel.isWeChatStyle(true);
            pictureSelectionModel.selectionMode(PictureConfig.MULTIPLE);
            pictureSelectionModel.isCompress(true);
            pictureSelectionModel.isCamera(false);
            pictureSelectionModel.compressQuality(80);
            pictureSelectionModel.maxSelectNum(selectSize);
            pictureSelectionModel.forResult(new PictureResultCallback(pictureAdapter));
        }
    }
    public final AddPictureListener addPictureListener = new AddPictureListener();
    /**
     * Holds the adapter only through a WeakReference, so a pending picker result does not keep the
     * adapter alive. If the adapter has been collected, the images are still appended to the
     * manager's draft but the grid is not updated.
     */
    public static class PictureResultCallback implements OnResultCallbackListener<LocalMedia> {
        public String TAG = "PublishFragment";
        public WeakReference<PicGridAdapter> adapterRef;
        public PictureResultCallback(PicGridAdapter adapter){
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "PictureSelector Cancel");
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            // The picker runs with isCompress(true), so this collects the compressed paths. Each
            // path also goes to appendImage, which gives the grid and the draft the same paths in
            // the same order.
            List<String> paths = new ArrayList<>();
            for (LocalMedia media : result) {
                paths.add(media.getCompressPath());
                CompanyFoundManager.getInstance().appendImage(media.getCompressPath());
                Log.i(TAG, "是否压缩:" + media.isCompressed());
                Log.i(TAG, "压缩:" + media.getCompressPath());
                Log.i(TAG, "原图:" + media.getPath());
                Log.i(TAG, "绝对路径:" + media.getRealPath());
                Log.i(TAG, "是否裁剪:" + media.isCut());
                Log.i(TAG, "裁剪:" + media.getCutPath());
                Log.i(TAG, "是否开启原图:" + media.isOriginal());
                Log.i(TAG, "原图路径:" + media.getOriginalPath());
                Log.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(TAG, "Size: " + media.getSize());
                Log.i("MMM", "onResult: " + media.toString());
            }
            if (adapterRef.get() != null) {
                // addPaths appends to the existing list, and the full notify then rebinds every
                // cell, including any cell after the new pictures.
                adapterRef.get().addPaths(paths);
                adapterRef.get().notifyDataSetChanged();
            }
        }
    }

    /**
     * Must run after onCreateView has set host, contentEdit, eggsLayout and bottomLayout, because
     * all four are dereferenced here.
     */
    public void setupViews() {

        // Runs on every global layout pass. Example: a root height of 2000 px and a visible-frame
        // bottom of 1200 px give scrOffset 800. That is above 2000/4 = 500, so the keyboard counts
        // as shown and bottomLayout's margin becomes 800.
        keyboardListener = () -> {
            Rect r = new Rect();
            //获取Window对象
            Window window = ActivityHolder.getInstance().getActivity().getWindow();
            //获取当前Window内容的可视区域
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            //获取DecorView高度
            int dev = window.getDecorView().getRootView().getHeight();
            //scrOffset表示软键盘弹起的高度：整个Decor高度-底部到键盘上面的距离
            int scrOffset = dev - r.bottom;
            //高度超出屏幕高度的四分之一则认为键盘弹起了
            if (scrOffset > dev / 4) {
                //当键盘弹起并且与上次状态不一致时
                if (this.status == 1) {
                    // Status 1 means the margin is already set for a shown keyboard. Returning
                    // skips another requestLayout, which would fire this listener again.
                    return;
                }
                ConstraintLayout.LayoutParams rl = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                rl.bottomMargin = scrOffset;
                bottomLayout.requestLayout();
                status = 1;
            } else {
                //当键盘隐去并且和上次状态不一致时
                if (this.status == 2) {
                    // Status 2 means the margin is already 0, so this skips a layout request that
                    // would change nothing.
                    return;
                }
                ConstraintLayout.LayoutParams rl = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                rl.bottomMargin = 0;
                bottomLayout.requestLayout();
                status = 2;
            }
        };
        this.contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        pictureRecycler = eggsLayout.findViewById(R.id.recycler_pic);
        // Three columns with 8 dp gaps between cells and no gaps at the outer edges.
        GridLayoutManager layoutManager = new GridLayoutManager(host, 3, RecyclerView.VERTICAL, false);
        pictureRecycler.setLayoutManager(layoutManager);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration
                (3, ScreenUtils.dip2px(host, 8.0F), false);
        pictureRecycler.addItemDecoration(itemDecoration);


        pictureAdapter = new PicGridAdapter(host, addPictureListener, true, true);
        pictureRecycler.setAdapter(pictureAdapter);
        pictureRecycler.setItemViewCacheSize(18);
        pictureRecycler.setNestedScrollingEnabled(false);

        // Opens the photo viewer at the tapped index over the grid's current path list.
        pictureAdapter.setClickListener((view, position) -> {
            ImageUploadManager.UploadBatch batch = new ImageUploadManager.UploadBatch(position, pictureAdapter.getPaths(), false);
            ActivityHolder.getInstance().getActivity().showPhoto(batch);
        });
        // Resetting both flags lets the next draw in onChildDraw() scale the item once. With exactly
        // maxCount (4) items, the holder whose getLayoutPosition() equals size - 1 is not passed to startDrag. At any
        // other count, every holder is passed.
        pictureAdapter.setLongClickListener((holder, position, v) -> {
            canAnimate = true;
            canSwap = true;
            int size = pictureAdapter.getPaths().size();
            if(size != maxCount) {
                itemTouchHelper.startDrag(holder);
            } else
            {
                if(holder.getLayoutPosition() != size -1){
                    itemTouchHelper.startDrag(holder);
                }
            }

        });

        // Empty bodies, but onChildDraw() returns early while dragListener is null, so it must be set for
        // super.onChildDraw to run.
        dragListener = new ToggleListener() {
            @Override
            public void onStateChanged(boolean isEdit) {
            }

            @Override
            public void onCheckChanged(boolean isCheck) {
            }
        };
        // Several callbacks below act only on holders whose getItemViewType() is not 1.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {


            @Override
            public boolean isLongPressDragEnabled() {
                // Lets the helper start drags from long presses on its own, in addition to the
                // startDrag calls in the long-click listener.
                return true;
            }

            // A null holder defaults pos to 1, and pos 1 is skipped, so super.onSelectedChanged never sees a null
            // holder. onCheckChanged(true) fires only for ACTION_STATE_DRAG.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                int pos = 1;
                if(holder != null){
                    pos = holder.getItemViewType();
                }
                if(1 != pos) {
                    if (ItemTouchHelper.ACTION_STATE_DRAG == actionState && dragListener != null) {
                        dragListener.onCheckChanged(true);
                    }
                    super.onSelectedChanged(holder, actionState);
                }
            }

            // The swipe flags from getMovementFlags are 0, so swiping never reaches this method.
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int actionState) {

            }

            // Each call re-enables the canSwap branch in onChildDraw(), which onChildDraw() disables on the first
            // draw.
            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                canSwap = true;

                return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
            }


            // Holders whose getItemViewType() is not 1 dim to 0.7 here. clearView restores 1.0.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                 if(1 != viewHolder.getItemViewType()) {
                     viewHolder.itemView.setAlpha(0.7f);
                }

                // Dragging is allowed in all four directions because items wrap across three
                // columns.
                int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);

                return dragFlags;
            }

            // Neighbours are swapped one step at a time, so the items in between shift. E.g.
            // moving 0 to 2 on [a,b,c] swaps (0,1) then (1,2), giving [b,c,a]. A target whose getItemViewType()
            // is 1 changes nothing. Exceptions are swallowed, and the result is always true.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                try {
                    int fromPosition = source.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();

                    int pos = target.getItemViewType();
                    if (1 != pos) {
                        if (fromPosition < toPosition) {
                            for (int i = fromPosition; i < toPosition; i++) {
                                Collections.swap(pictureAdapter.getPaths(), i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(pictureAdapter.getPaths(), i, i - 1);
                            }
                        }
                        // Passing only the two endpoints matches the stepwise swaps, so
                        // RecyclerView shows one item moving and the items in between shifting.
                        pictureAdapter.notifyItemMoved(fromPosition, toPosition);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            }


            // Skipped for getItemViewType() == 1. Otherwise it undoes the dimming, rebinds the whole grid to the
            // reordered paths, and resets the drag flags.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                int pos = viewHolder.getItemViewType();
                if(1 != pos) {
                    viewHolder.itemView.setAlpha(1.0f);

                    super.clearView(recyclerView, viewHolder);
                    // The full rebind after a drop makes every cell show the path now stored at
                    // its index.
                    pictureAdapter.notifyDataSetChanged();

                    clearDragState();
                }

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                int pos = viewHolder.getItemViewType();
                if(1 != pos){

                    if(dragListener == null)return;
                        // scaleXBy(0.1f) takes a scale of 1.0 to 1.1. The flags then block a
                        // second enlargement until the next long press.
                        if (canAnimate) {
                            viewHolder.itemView.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100);
                            canAnimate = false;
                            canSwap = false;
                        }

                        // An invisible item view is reported to dragListener as unchecked on each
                        // draw.
                        if(View.INVISIBLE == viewHolder.itemView.getVisibility()){
                            dragListener.onCheckChanged(false);
                        }

                        if(canSwap){
                            viewHolder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100);
                        }
                        dragListener.onStateChanged(false);


                    // super applies the dX/dY offset that moves the dragged view. Type-1 holders
                    // skip it, so they are never drawn displaced.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

            }


        });
        // Attaching connects the helper's touch handling and the callbacks above to
        // pictureRecycler.
        itemTouchHelper.attachToRecyclerView(pictureRecycler);
    }
    /**
     * A non-empty draft shows the prompt from showHintTwo(3) instead of leaving. An empty draft
     * pops straight away.
     */
    public void onBackClick(){
        if(!CompanyFoundManager.getInstance().isDraftEmpty()){
            ActivityHolder.getInstance().getActivity().showHintTwo(3);
        }else{
            popBackStack();
        }
    }
    public void hideGrayLayer(){
        grayLayout.setVisibility(View.INVISIBLE);
    }
    /**
     * Stores the topic in the draft before updating the label. An empty string keeps the
     * placeholder "#添加话题", while "cats" becomes "#cats". TopicFragment.onDestroyView calls this
     * with its keyword.
     */
    public void setTopic(String topic){
        draft.setTopicname(topic);
        topicText.setText("#添加话题");
        if(topic.length() > 0){
            topicText.setText("#" + topic);
        }
        hideGrayLayer();
    }
    /**
     * Example: content "   " with no pictures fails the check and shows the toast, while content "
     * " with one picture passes. On success this resets tags, hides the keyboard, shows the
     * waiting view and calls enqueueImages(paths, 1). If that returns false, uploadPost publishes
     * at once. If it returns true, this method does nothing more.
     */
    public final void submitPost(View v){

        String content = contentEdit.getText().toString();
        List<String> paths = this.pictureAdapter.getPaths();
        if(!(content.length() == 0 || content.trim().length() == 0 ) || (paths.size()) != 0){
            tags = "";
            AppUtils.hideKeyboard(v);
            ActivityHolder.getInstance().getActivity().showWaitData();
            boolean started = ImageUploadManager.getInstance().enqueueImages(paths, 1);
            if(!started){
                uploadPost();
            }
        }else{
            AppUtils.showToast("不能发布空白信息", false);
        }
    }

    /**
     * The UI work is posted with runOnUiThread, so this can be called from a background thread. It
     * hides the waiting view, clears the draft, shows the success toast and leaves.
     */
    public void onPublishSuccess() {
        host.runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().hideWaitData();
            CompanyFoundManager.getInstance().clearDraft();
            AppUtils.showSuccessToast("发布成功", false);
            popBackStack();
        });
    }
    /**
     * Changes only the label and leaves draft.topicname untouched. TopicFragment's create tile
     * calls this.
     */
    public void setTopicText(String topic){
        topicText.setText("#" + topic);
    }
    /**
     * Needs pictureAdapter from setupViews, so it must run after setupViews. Setting the text
     * fires the TextWatcher added in onCreateView, which writes the same content back into the
     * draft. Empty strings are skipped, so views keep their layout defaults.
     */
    public void restoreDraft(){
        String content = draft.getContent();
        if(content.length() > 0){
            contentEdit.setText(content);
        }
        String topic = draft.getTopicname();
        if(topic.length() > 0){
            this.topicText.setText("#" + topic);
        }
        String pictures = draft.getImglist();
        if(pictures.length() > 0){
            // The stored image-list string is handed to appendPaths as is, and the adapter parses
            // it.
            this.pictureAdapter.appendPaths(pictures);
            this.pictureAdapter.notifyDataSetChanged();
        }
        // A value of 0 shows the public label. Any other value shows the private one.
        if(draft.getPravite() == 0) {
            privacyText.setText("公开");
        }else{
            privacyText.setText("仅自己可见");
        }
    }
    /**
     * Reads the text from the field rather than from draft.content. The tags are those added
     * through addTag since submitPost last reset them.
     */
    public void uploadPost(){
        String text = contentEdit.getText().toString();
        CompanyFoundManager.getInstance().publish(text, draft.getTopicname(), tags, draft.getPravite());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // host is set here before setupViews, which passes it to the layout manager, the spacing
        // and the adapter.
        rootView = inflater.inflate(R.layout.fragment_publish, container, false);
        host = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView17).setOnClickListener((v)->{
            onBackClick();
        });
        this.eggsLayout = rootView.findViewById(R.id.layout_eggs);
        this.titleLayout = rootView.findViewById(R.id.layout_title);
        this.bottomLayout = rootView.findViewById(R.id.layout_bottom);
        this.contentEdit = eggsLayout.findViewById(R.id.edit_eggs);
        finishLayout  = titleLayout.findViewById(R.id.layout_finish);
        topicText = rootView.findViewById(R.id.textView67);
        topicLayout = rootView.findViewById(R.id.layout_topic);
        topicLayout.setOnClickListener( (view)->{
            ActivityHolder.getInstance().getActivity().showTopic(draft.getTopicname());
        });
        privacyText = rootView.findViewById(R.id.textView68);
        this.openLayout = rootView.findViewById(R.id.layout_open);
        this.openLayout.setOnClickListener(
                (view)->{
                    togglePrivacy();
                }
        );
        grayLayout = rootView.findViewById(R.id.layout_gray);
        finishLayout.setOnClickListener( v -> submitPost(v));
        // The draft is fetched before the TextWatcher, setupViews and restoreDraft are set up,
        // because all three use it.
        this.draft = CompanyFoundManager.getInstance().getDraft();

        // Each edit copies the whole text into the draft, and onPause saves it.
        this.contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                draft.setContent(s.toString());
            }
        });
        setupViews();
        this.restoreDraft();

        AppUtils.showKeyboard(this.contentEdit);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();

    }
    @Override
    public void onPause() {

        // Saves on every pause, before super, so the text, pictures, topic and privacy setting
        // persist even when the screen is left without publishing.
        CompanyFoundManager.getInstance().saveDraft();
        super.onPause();
        Log.d(TAG, "onPause: ");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }


}
