/*
 * Edits the current user's profile: avatar, nickname, sex and intro. onCreateView copies the saved
 * values from UserSession into nickname, sex and intro and fills the inputs. The avatar goes
 * through the image picker and PictureCallback, which shows and uploads it right away. Sex changes
 * arrive from ModifySexFragment through updateSexView. Name, intro and sex are written back only
 * in onDestroy, which compares the inputs with the copies taken at creation. The remaining
 * lifecycle overrides only log.
 */
package app.school;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.picture.GlideImageLoader;
import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.ImageUploadManager;
import app.comment.LoadingFragment;
import app.model.UserInfo;
import app.util.AppUtils;

import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.style.PictureSelectorUIStyle;

import com.bumptech.glide.Glide;
import com.callevex.moyu.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class MineInfoFragment extends LoadingFragment {
    //日志专用tag
    public String tag = "MineInfoFragment";
    public static String getClassName() {
        return className;
    }
    /**
     * Used as the log tag by the static PictureCallback, which has no fragment instance to read
     * tag from.
     */
    public static final String className = MineInfoFragment.class.getSimpleName();

    public ImageView avatarView = null;
    public EditText nameInput = null;
    /**
     * sex keeps the value loaded at creation, and selectedSex the one currently shown. onDestroy
     * saves when they differ.
     */
    public int sex = 0;
    public int selectedSex;
    public String intro;
    public String nickname;
    public EditText introInput = null;

    public static class PictureCallback implements OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {
        /**
         * Held weakly, so a late picker result does not keep a destroyed view alive. If the view
         * is gone, only the store and upload happen.
         */
        public WeakReference<ImageView> avatarView;

        public PictureCallback(ImageView view){
            avatarView = new WeakReference<>(view);
        }

        @Override
        public void onResult(List<com.luck.picture.lib.entity.LocalMedia> result) {
            // Every entry overwrites picPath, so with several results the last compress path wins.
            // With an empty result, "" is what gets stored and enqueued.
            String picPath = "";
            for (com.luck.picture.lib.entity.LocalMedia media : result) {
                Log.i(getClassName(), "是否压缩:" + media.isCompressed());
                Log.i(getClassName(), "压缩:" + media.getCompressPath());
                Log.i(getClassName(), "原图:" + media.getPath());
                Log.i(getClassName(), "绝对路径:" + media.getRealPath());
                Log.i(getClassName(), "是否裁剪:" + media.isCut());
                Log.i(getClassName(), "裁剪:" + media.getCutPath());
                Log.i(getClassName(), "是否开启原图:" + media.isOriginal());
                Log.i(getClassName(), "原图路径:" + media.getOriginalPath());
                Log.i(getClassName(), "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(getClassName(), "Size: " + media.getSize());
                // The compressed path is used because openPicker turns compression on. The other
                // paths are only logged.
                picPath = media.getCompressPath();
                Log.i("MMM", "onResult: " + media.toString());

            }

            if(avatarView.get() != null){
                Glide.with(avatarView.get().getContext())
                        .load(picPath)
                        .placeholder(R.color.gray_light)
                        .into(avatarView.get());
            }

            // The new path is stored in the session and queued for upload at once, independent of
            // the save in onDestroy.
            UserSession.getInstance().getCurrentUser().setAvatarUrl(picPath);
            ImageUploadManager.getInstance().enqueueAvatarUpload(picPath);

        }

        @Override
        public void onCancel() {
            Log.i(getClassName(), "PictureSelector Cancel");
        }
    }

    public void openPicker(){
        // Configured for one image with a 1:1 crop and compression at quality 80, matching the
        // compress path that PictureCallback reads.
        PictureSelectionModel picSelector= PictureSelector.create(this)
                .openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage());
        picSelector.imageEngine(GlideImageLoader.getInstance());
        picSelector.setPictureUIStyle(PictureSelectorUIStyle.ofNewStyle());
        picSelector.selectionMode(PictureConfig.SINGLE);
        picSelector.isEnableCrop(true);
        picSelector.isCompress(true);
        picSelector.compressQuality(80);
        picSelector.showCropFrame(true);
        picSelector.showCropGrid(true);
        picSelector.rotateEnabled(true);
        picSelector.scaleEnabled(true);
        picSelector.isSingleDirectReturn(true);
        picSelector.withAspectRatio(1, 1);
        // The callback captures avatarView now, so openPicker must run after onCreateView has set
        // it.
        picSelector.forResult(new PictureCallback(avatarView));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_mine_info,container,false);
        host = ActivityHolder.getInstance().getActivity();

        //返回上一页
        rootView.findViewById(R.id.imageView21).setOnClickListener(

                (view-> {
                    popBackStack();
                })

        );

        //获取当前用户信息
        UserInfo user = UserSession.getInstance().getCurrentUser();
        nickname = user.getNickname();
        sex = user.getSex();
        intro = user.getIntro();

        //修改头像
        avatarView = rootView.findViewById(R.id.img_toux);
        avatarView.setOnClickListener(v->openPicker());
        // Only a non-empty URL is loaded. Otherwise the layout's own image stays.
        if(user.getAvatarUrl().length()>0)
            AppUtils.loadAvatar(user.getAvatarUrl(), avatarView);

        //修改个人昵称
        nameInput = rootView.findViewById(R.id.edit_username);
        // The text is darkened only when a nickname exists, so an empty one keeps the layout's
        // default look.
        if(nickname.length()>0) {
            nameInput.setText(nickname);
            nameInput.setTextColor(Color.parseColor("#363942"));
        }

        //修改性别
        ConstraintLayout layout_sex = rootView.findViewById(R.id.layout_sex);
        layout_sex.setOnClickListener(v->{
            ActivityHolder.getInstance().getActivity().showModifySex();
        });
        // Also sets selectedSex to the loaded value, so sex counts as changed only after the sex
        // screen reports a different value.
        updateSexView(sex);

        introInput = rootView.findViewById(R.id.editText2);
        if(intro.length() > 0) {
            introInput.setText(intro);
            introInput.setTextColor(Color.parseColor("#363942"));
        }
        Log.d(tag, "onCreateView: ");
        return rootView;
    }
    //更新修改性别
    public void updateSexView(int sex_arg) {
        selectedSex = sex_arg;
        TextView txt_sex = rootView.findViewById(R.id.textView50);
        // Values other than 1 or 2 leave the label as the layout set it, though selectedSex still
        // stores them.
        if (selectedSex == 1) {
            txt_sex.setText("男");
            txt_sex.setTextColor(Color.parseColor("#363942"));
        } else if (selectedSex == 2) {
            txt_sex.setText("女");
            txt_sex.setTextColor(Color.parseColor("#363942"));
        }
    }


    //当前fragment被销毁
    @Override
    public void onDestroy() {
        // Reads the inputs through the fields kept from onCreateView, since this runs after the
        // view has been destroyed.
        String name = nameInput.getText().toString();
        String newIntro = introInput.getText().toString();
        // Any single change saves all three values. For example, editing only the intro still
        // sends the current name and selectedSex.
        if(!nickname.equals(name) || !intro.equals(newIntro) || sex != selectedSex) {
            UserSession.getInstance().updateMineInfo(name, newIntro, selectedSex);
            // The activity is told to show its content only when something was saved.
            ActivityHolder.getInstance().getActivity().onShowContent();
        }

        super.onDestroy();
        Log.d(tag, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        host.detachMineInfo();
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(tag, "onAttach: ");
    }

    @Override
    public void onDetach() {
        Log.d(tag, "onDetach: ");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate: ");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop: ");
    }


}
