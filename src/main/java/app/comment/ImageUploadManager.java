package app.comment;

import android.util.Log;

import app.found.comment.ApproveClockInFragment;
import app.found.comment.PublishFragment;
import app.login.LoginApi;
import app.socket.WebSocketManager;
import app.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传管理类
 * Uploads one batch of local pictures at a time, one picture after the other, through
 * LoginApi.uploadImage into the bucket "knowlegeimage". When the whole batch is done, the public
 * URLs are handed, in the order given, to the fragment that asked (kind 1 publish_frag, kind 2
 * approve_clock_in_frag). An avatar upload runs beside the batch and ends in "updatefaceurl".
 */
public class ImageUploadManager {
    public static final ImageUploadManager instance = new ImageUploadManager();

    public static ImageUploadManager getInstance() {
        return instance;
    }

    /** 当前批次，按网格顺序 */
    public List<UploadTask> batchTasks = new ArrayList<>();
    /** 当前批次已上传的公开地址 */
    public List<String> batchUrls = new ArrayList<>();
    public int batchKind = 0;
    /** 正在上传的头像 */
    public UploadTask avatarTask;

    /**
     * Returns false for an empty list, and then nothing is uploaded. Otherwise a new batch replaces
     * any unfinished one, and its first picture starts uploading.
     */
    public boolean enqueueImages(List<String> paths, int kind) {
        if (paths.size() == 0) {
            return false;
        }
        UploadTask first;
        synchronized (this) {
            batchTasks.clear();
            batchUrls.clear();
            batchKind = kind;
            for (int i = 0; i < paths.size(); i++) {
                batchTasks.add(new UploadTask(makeObjectKey(kind == 2 ? "approve" : "found", i, paths.get(i)), paths.get(i)));
            }
            first = batchTasks.get(0);
        }
        LoginApi.uploadImage(first);
        return true;
    }

    public void enqueueAvatarUpload(String localPath) {
        UploadTask task = new UploadTask(makeObjectKey("face", 0, localPath), localPath);
        synchronized (this) {
            avatarTask = task;
        }
        LoginApi.uploadImage(task);
    }

    public synchronized void clearQueue() {
        batchTasks.clear();
        batchUrls.clear();
        batchKind = 0;
        avatarTask = null;
    }

    /**
     * Called on the upload thread. A task that no longer belongs to the current batch (cleared or
     * replaced) is ignored.
     */
    public void onUploadSuccess(UploadTask task) {
        String url = getPublicUrl(task.objectKey);
        Log.d("ImageUpload", "uploaded " + task.localPath + " -> " + url);
        boolean isAvatar;
        synchronized (this) {
            isAvatar = task == avatarTask;
            if (isAvatar) {
                avatarTask = null;
            }
        }
        if (isAvatar) {
            sendAvatarUrl(url);
            return;
        }
        UploadTask next = null;
        List<String> urls = null;
        int kind;
        synchronized (this) {
            int index = batchTasks.indexOf(task);
            if (index < 0 || index != batchUrls.size()) {
                return;
            }
            batchUrls.add(url);
            kind = batchKind;
            if (batchUrls.size() < batchTasks.size()) {
                next = batchTasks.get(batchUrls.size());
            } else {
                urls = new ArrayList<>(batchUrls);
                batchTasks.clear();
                batchUrls.clear();
                batchKind = 0;
            }
        }
        if (next != null) {
            LoginApi.uploadImage(next);
            return;
        }
        final ContainerActivity activity = ActivityHolder.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        final List<String> doneUrls = urls;
        final int doneKind = kind;
        activity.runOnUiThread(() -> deliverUrls(activity, doneKind, doneUrls));
    }

    public void onUploadFailed(UploadTask task) {
        Log.e("ImageUpload", "upload failed " + task.localPath);
        synchronized (this) {
            if (task == avatarTask) {
                avatarTask = null;
            } else if (batchTasks.contains(task)) {
                batchTasks.clear();
                batchUrls.clear();
                batchKind = 0;
            } else {
                return;
            }
        }
        final ContainerActivity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.hideWaitData());
        }
        AppUtils.showToast("图片上传失败，请重试", false);
    }

    /**
     * Runs on the UI thread. When the asking page is gone, only the wait screen is closed.
     */
    public void deliverUrls(ContainerActivity activity, int kind, List<String> urls) {
        if (kind == 1) {
            PublishFragment frag = (PublishFragment) activity.getSupportFragmentManager().findFragmentByTag("publish_frag");
            if (frag != null) {
                for (String url : urls) {
                    frag.addTag(url);
                }
                frag.uploadPost();
                return;
            }
        } else if (kind == 2) {
            ApproveClockInFragment frag = (ApproveClockInFragment) activity.getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
            if (frag != null) {
                for (String url : urls) {
                    frag.addTag(url);
                }
                frag.submitClockIn();
                return;
            }
        }
        activity.hideWaitData();
    }

    public void sendAvatarUrl(String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("faceurl", url);
            WebSocketManager.getInstance().sendMessage("updatefaceurl", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The public address of an uploaded object, e.g. "http://127.0.0.1:8860/knowlegeimage/found_7_1700000000000_0.jpg".
     */
    public String getPublicUrl(String key) {
        return LoginApi.ossEndpoint + "/knowlegeimage/" + key;
    }

    /**
     * Keys hold no '/', '|', '&' or ',', which the image lists use as separators.
     */
    public String makeObjectKey(String prefix, int index, String localPath) {
        long uid = 0;
        if (UserSession.getInstance().getCurrentUser() != null) {
            uid = UserSession.getInstance().getCurrentUser().getUserId();
        }
        String ext = ".jpg";
        int dot = localPath.lastIndexOf('.');
        if (dot >= 0 && dot > localPath.lastIndexOf('/')) {
            String e = localPath.substring(dot).toLowerCase();
            if (e.matches("\\.[a-z0-9]{1,5}")) {
                ext = e;
            }
        }
        return prefix + "_" + uid + "_" + System.currentTimeMillis() + "_" + index + ext;
    }

    public static class UploadTask {
        /** OSS object key in the bucket "knowlegeimage" */
        public String objectKey;
        public String localPath;

        public UploadTask(String objectKey, String localPath) {
            this.objectKey = objectKey;
            this.localPath = localPath;
        }
    }

    /**
     * Arguments of the photo viewer: startIndex is the index of the first page shown, paths the images,
     * showMenu whether the save/share panel is offered.
     */
    public static class UploadBatch implements Serializable {
        public int startIndex;
        public List<String> paths;
        public boolean showMenu;

        public UploadBatch(int startIndex, List<String> paths, boolean showMenu) {
            this.startIndex = startIndex;
            this.paths = new ArrayList<>(paths);
            this.showMenu = showMenu;
        }
    }
}
