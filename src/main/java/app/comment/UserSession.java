/*
 * Holds process-wide login state: the current user, a cache of parsed users keyed by uid, the
 * service account uid, a readiness flag, and state for two kinds of downloads. Outgoing requests
 * build a small JSON object and send it over WebSocketManager under a command name. Incoming
 * responses reach the handle methods as JSON text; these parse them, update currentUser or other
 * managers, and refresh the current activity or a fragment found by tag. Many methods dereference
 * currentUser, so setCurrentUser must run first. A JSON error is printed and processing stops at
 * the failed read.
 */
package app.comment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.model.UserInfo;
import app.socket.WebSocketManager;
import app.login.LoginApi;
import app.school.ClassInfoFragment;
import app.ui.settings.AccountManagerFragment;
import app.util.ActivityUtil;
import app.util.AppUtils;

import com.callevex.moyu.LoginActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    public static final UserSession instance = new UserSession();

    public long serviceUid;
    public boolean ready = false;

    /**
     * Keys are uid values written as decimal strings, so the TreeMap orders them as text: "10"
     * sorts before "9".
     */
    public Map<String, UserInfo> userCache = new TreeMap<>();
    public UserInfo currentUser;

    // 图片下载管理
    public long saveImageDownloadId = 0;
    /**
     * Set by registerDownloadReceiver and cleared by unregisterDownloadReceiver. While it is
     * non-null, a further registration call does nothing.
     */
    public BroadcastReceiver downloadReceiver = null;
    public String imagePath;
    public String imageFileName;

    // 下载数据
    public DownloadManager downloadManager;
    /**
     * The receiver compares each completed download against this id, and a match opens
     * downloadFilePath.
     */
    public long pendingDownloadId;
    public String downloadFilePath;

    public void logout() {
        // Finishes the open activities first, then reads the holder again to get the activity used
        // to start the login screen. Only after that does it close the socket and show the toast.
        ActivityUtil.finishAll(ActivityHolder.getInstance().getActivity());

        // 跳转登录页
        Activity activity = ActivityHolder.getInstance().getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);

        // 断开连接
        WebSocketManager.getInstance().closeSocket();

        AppUtils.showToast("注销账号成功", false);
    }

    /**
     * Clears only the ready flag and the cache. currentUser, serviceUid and the download fields are
     * kept.
     */
    public void reset() {
        ready = false;
        userCache.clear();
    }

    public static UserSession getInstance() {
        return instance;
    }

    public long getServiceUid() {
        return serviceUid;
    }

    public boolean isReady() {
        return ready;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    // 绑定微信
    public void bindWechat(String openId, String unionId) {
        // Skips the request when the stored open id is non-empty and equal to the new one. An
        // empty stored id never matches, so binding from an unbound state always sends. The union
        // id is sent but not kept locally.
        String currentOpenId = currentUser.getOpenId();
        if (currentOpenId.length() > 0 && currentOpenId.equals(openId)) {
            return;
        }
        currentUser.setOpenId(openId);

        try {
            JSONObject metaObject = new JSONObject();
            metaObject.put("openid", openId);
            metaObject.put("unionid", unionId);
            WebSocketManager.getInstance().sendMessage("bindwechat", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    // 微信登录结果
    public void handleWechatLogin(String response) {
        // Empty text is ignored before any parsing.
        if (response.length() == 0) {
            return;
        }
        try {
            JSONObject metaObject = new JSONObject(response);
            // All three keys are read before code is checked, so a response missing openid or
            // unionid is dropped even when code is 0.
            String openId = metaObject.getString("openid");
            String unionId = metaObject.getString("unionid");
            int code = metaObject.getInt("code");

            // Code 0 ends the loading state and, if the account fragment is attached, tells it the
            // bind succeeded. Code 1 starts a WeChat login with the returned ids, and any other
            // code does nothing.
            if (code == 0) {
                ActivityHolder.getInstance().getActivity().onLoadFinished();
                AccountManagerFragment f = (AccountManagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("account_manager_frag");
                if (f != null) {
                    f.onBindSuccess();
                }
            } else if (code == 1) {
                LoginApi.postWechatLogin(openId, unionId);
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleLoginResult(String response) {
        if (response.length() == 0) {
            return;
        }
        try {
            JSONObject metaObject = new JSONObject(response);
            String openId = metaObject.getString("openid");
            int code = metaObject.getInt("code");

            // Uses the same codes as handleWechatLogin, but code 0 only notifies the account
            // fragment and does not call onLoadFinished. Code 1 starts a QQ login with openid
            // alone.
            if (code == 0) {
                AccountManagerFragment f = (AccountManagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("account_manager_frag");
                if (f != null) {
                    f.onBindSuccess();
                }
            } else if (code == 1) {
                LoginApi.postQqLogin(openId);
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleFoundSettings(String response) {
        try {
            JSONObject metaObject = new JSONObject(response);
            // Both flags are read before either manager is changed, so a response missing one of
            // them leaves both settings as they were.
            boolean newFoundHint = metaObject.getBoolean("new_found_hint");
            boolean unreadNoticeNotify = metaObject.getBoolean("unread_notice_notify");

            CommentManager.getInstance().setNoticeOpen(unreadNoticeNotify);
            CompanyFoundManager.getInstance().setActive(newFoundHint);

            ActivityHolder.getInstance().getActivity().onRefreshRequest();
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void setServiceAccount(long uid, String nickname, String faceUrl) {
        this.serviceUid = uid;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void handleClassInfoUpdate(String response) {
        try {
            JSONObject f = new JSONObject(response);
            String clientId = f.getString("client_id");
            long id = f.getLong("class_info_id");

            // client_id is the temporary id that saveClassInfo gave a new class entry, and this
            // call attaches the server id to that entry.
            currentUser.setClassInfoId(clientId, id);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleEnableFlag(String response) {
        if (response.length() == 0) {
            return;
        }
        // The response content is not parsed: any non-empty text turns the flag on, and nothing in
        // this class turns it off.
        AppUtils.flagEnabled = true;
    }

    // 发送反馈
    public void sendFeedback(String feedback) {
        try {
            JSONObject metaObject = new JSONObject();
            metaObject.put("feedback", feedback);
            WebSocketManager.getInstance().sendMessage("feedback", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleClassInfoList(String response) {
        try {
            JSONArray arr = new JSONArray(response);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject metaObject = arr.getJSONObject(i);
                long id = metaObject.getLong("id");
                String city = metaObject.getString("city");
                String school = metaObject.getString("school");
                String major = metaObject.getString("major");
                String enterYear = metaObject.getString("enter_year");
                String classNumber = metaObject.getString("class_number");
                int classType = metaObject.getInt("class_type");

                UserInfo.ClassInfo classInfo = new UserInfo.ClassInfo(city, school, classType, major, enterYear, classNumber);
                classInfo.id = id;
                // Server entries are added with false, while saveClassInfo adds its placeholders
                // with true.
                currentUser.addClassInfo(classInfo, false);

                // 发送刷新消息
                ClassInfoFragment f = (ClassInfoFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("class_info_frag");
                // The fragment is looked up and refreshed once per element, so three entries
                // refresh it three times, and an empty array adds and refreshes nothing. A bad
                // element stops the loop, but entries added before it stay.
                if (f != null) {
                    f.refreshOnUiThread();
                }
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void showSendSuccess() {
        AppUtils.showToast("发送成功", false);
    }

    public void deleteAccount() {
        WebSocketManager.getInstance().sendMessage("deleteaccount", "{}");
    }

    public void deleteClassInfo(long classId) {
        try {
            JSONObject f = new JSONObject();
            f.put("class_id", classId);
            WebSocketManager.getInstance().sendMessage("del_class_info", f.toString());

            // The local entry is removed right after sending, without waiting for a server reply.
            currentUser.removeClassInfo(classId);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void requestClassInfo() {
        WebSocketManager.getInstance().sendMessage("get_class_info", "{}");
    }

    public void shareFound(long foundId, long type) {
        try {
            JSONObject metaObject = new JSONObject();
            metaObject.put("found_id", foundId);
            metaObject.put("type", type);
            WebSocketManager.getInstance().sendMessage("share_found", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void setUseTime(long useTime) {
        try {
            JSONObject metaObject = new JSONObject();
            metaObject.put("usetime", useTime);
            // LoginApi.channel is sent together with the usage time.
            metaObject.put("channel", LoginApi.channel);
            WebSocketManager.getInstance().sendMessage("setusetime", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void updateMineInfo(String name, String sign, int sex) {
        try {
            // currentUser takes the new values before the request goes out, and nothing in this
            // class reverts them.
            JSONObject metaObject = new JSONObject();
            metaObject.put("new_name", name);
            metaObject.put("new_sign", sign);
            metaObject.put("new_sex", sex);

            // 刷新本地数据
            currentUser.setSex(sex);
            currentUser.setNickname(name);
            currentUser.setSignDesc(sign);

            WebSocketManager.getInstance().sendMessage("update_mine_info", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void saveClassInfo(long id, String city, String school, String major, String enterYear, String classNumber, int classType) {
        try {
            JSONObject metaObject = new JSONObject();
            // The id is unique per user and millisecond; for example, uid 42 at time 123456 gives
            // "class_info42_123456". It goes to the server and, for a new entry, stays on the
            // placeholder so that handleClassInfoUpdate can find it.
            String clientId = "class_info" + currentUser.getUid() + "_" + new Date().getTime();
            metaObject.put("client_id", clientId);
            metaObject.put("new_id", id);
            metaObject.put("new_city", city);
            metaObject.put("new_school", school);
            metaObject.put("new_major", major);
            metaObject.put("new_enter_year", enterYear);
            metaObject.put("new_class_number", classNumber);
            metaObject.put("new_type", classType);
            // id 0 marks a new class entry, so a placeholder with no server id is added locally.
            // Any other id edits the existing entry in place. The request is sent in both cases.
            if (id == 0) {
                // 临时填充class_info
                UserInfo.ClassInfo classInfo = new UserInfo.ClassInfo(city, school, classType, major, enterYear, classNumber);
                classInfo.clientId = clientId;
                currentUser.addClassInfo(classInfo, true);
            } else {
                currentUser.updateClassInfo(id, city, school, classType, major, enterYear, classNumber);
            }

            WebSocketManager.getInstance().sendMessage("update_class_info", metaObject.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void cacheUser(UserInfo user) {
        long id = user.getUid();
        // A user already cached under the same uid is replaced; this lookup only logs that it
        // existed.
        UserInfo exUser = userCache.get(String.valueOf(id));
        if (exUser != null) {
            Log.d("moyu debug", id + " has existed");
        }
        userCache.put(String.valueOf(id), user);
    }

    public UserInfo parseUser(boolean isMine, JSONObject metaObject) {
        try {
            // Every key read here is required. A missing or mistyped key makes the whole parse
            // return null and reports the exception to CrashReport.
            Long uid = metaObject.getLong("uid");
            int sex = metaObject.getInt("sex");
            String headUrl = metaObject.getString("imgurl");
            String nickName = metaObject.getString("nickname");
            long birthday = metaObject.getLong("birthday");
            String openId = metaObject.getString("open_id");
            String openIdQq = metaObject.getString("open_id_qq");
            String regId = metaObject.getString("reg_id");
            String signDesc = metaObject.getString("sign_desc");

            UserInfo userInfo = new UserInfo(isMine, uid, sex, nickName, headUrl, birthday, openId, openIdQq, regId, signDesc);
            // Phone, invite codes and pro membership are read only when isMine is false.
            if (!isMine) {
                String tel = metaObject.getString("tel");
                userInfo.setTel(tel);

                String inviteCode = metaObject.getString("invite_code");
                userInfo.setInviteCode(inviteCode);

                String bindInviteCode = metaObject.getString("bind_invite_code");
                userInfo.setBindInviteCode(bindInviteCode);

                boolean isProMember = metaObject.getBoolean("pro_member");
                int proProduct = metaObject.getInt("pro_product");
                String proMemberCreateAt = metaObject.getString("pro_member_create_at");
                String proMemberEndAt = metaObject.getString("pro_member_end_at");
                userInfo.setProMember(isProMember, proProduct, proMemberCreateAt, proMemberEndAt);
            }
            {
                long companyId = metaObject.getLong("company_id");
                String faceUrl = metaObject.getString("company_face_url");
                String companyName = metaObject.getString("company_name");
                int companyNumber = metaObject.getInt("company_number");
                int companyFoundCount = metaObject.getInt("company_found_count");

                // Runs for every parse that gets this far, whichever user it is, so parsing any
                // user overwrites the company info in CompanyFoundManager. If the approve keys
                // below are missing, this has already happened even though null is returned.
                CompanyFoundManager.getInstance().setCompanyInfo(companyId, faceUrl, companyName, companyNumber, companyFoundCount);
            }
            {
                int approveType = metaObject.getInt("approve_type");
                int approveResult = metaObject.getInt("approve_result");

                userInfo.setApprove(approveType, approveResult);
            }
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        return null;
    }

    public void handleUserInfo(String response) {
        try {
            // parseUser is called with isMine true, so tel, invite and pro fields are not read
            // from this response.
            JSONObject metaObject = new JSONObject(response);
            // 创建用户数据
            UserInfo user = parseUser(true, metaObject);
            if (user == null) {
                return;
            }
            // Both keys are required. If either is missing, the exception skips cacheUser,
            // although parseUser has already updated the company info.
            boolean focused = metaObject.getBoolean("focused");
            boolean canChatPrivate = metaObject.getBoolean("can_chat_private");

            cacheUser(user);

            ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleNicknameUpdate(String response) {
        try {
            JSONObject metaObject = new JSONObject(response);
            String nickName = metaObject.getString("nickname");
            // The nickname changes only once the server sends it back, unlike updateMineInfo,
            // which changes it before sending.
            currentUser.setNickname(nickName);
            ActivityHolder.getInstance().getActivity().onShowContent();

            // 给出提示
            AppUtils.showToast("修改成功", false);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleSexUpdate(String response) {
        try {
            JSONObject metaObject = new JSONObject(response);
            int sex = metaObject.getInt("sex");
            currentUser.setSex(sex);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void handleAvatarUpdate(String response) {
        try {
            JSONObject metaObject = new JSONObject(response);
            String imgUrl = metaObject.getString("faceurl");
            currentUser.setFaceUrl(imgUrl);
            AppUtils.showToast("头像更新成功", false);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    // 处理pro更新
    public void handleProUpdate(String response) {
        try {
            JSONObject metaObject = new JSONObject(response);
            int proProduct = metaObject.getInt("pro_product");
            String proMemberCreateAt = metaObject.getString("pro_member_create_at");
            String proMemberCreateEnd = metaObject.getString("pro_member_end_at");
            UserSession us = UserSession.getInstance();
            UserInfo user = us.getCurrentUser();
            // Only products below 100 mark the user as pro and show the dialog. For 100 or above
            // the response has no effect.
            if (proProduct < 100) {
                user.setProMember(true, proProduct, proMemberCreateAt, proMemberCreateEnd);
                ActivityUtil.showProDialog(ActivityHolder.getInstance().getActivity(), false, false, false);

                ActivityHolder.getInstance().getActivity().refreshProInfo();
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public void registerDownloadReceiver(Context context) {
        // 注册下载
        if (downloadReceiver == null) {
            // One receiver serves both kinds of download. It checks the completed id against
            // pendingDownloadId first and saveImageDownloadId second, and a missing id extra
            // defaults to -1.
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId == pendingDownloadId) {
                            Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                            // 检查状态
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            // downloadManager must already be set, as downloadImage does, before a
                            // completion that matches pendingDownloadId arrives.
                            Cursor cursor = downloadManager.query(query);

                            // The toast reports completion for any finish, but the file is opened
                            // only when the status is successful. An empty cursor skips the open.
                            if (cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                    AppUtils.openFile(context, downloadFilePath);
                                }
                            }
                            cursor.close();
                        } else if (downloadId == saveImageDownloadId) {
                            try {
                                // A picture that can't be put in the gallery is not reported saved.
                                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                        imagePath, imageFileName, null);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return;
                            }
                            // After the gallery insert, a media scan is broadcast for the
                            // downloaded file and success is reported.
                            File file = new File(imagePath);
                            Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(file);
                            intent2.setData(uri);
                            context.sendBroadcast(intent2);
                            AppUtils.showToast("保存成功", false);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registration happens once; a later call does nothing until
            // unregisterDownloadReceiver clears the field.
            context.registerReceiver(downloadReceiver, intentFilter);
        }

    }

    public void unregisterDownloadReceiver(Context context) {
        BroadcastReceiver receiver = downloadReceiver;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets a later registerDownloadReceiver call register again.
            downloadReceiver = null;
        }
    }

    public void downloadImage(final Context context, String url) {
        if (url.length() == 0) {
            AppUtils.showErrorToast("数据出错,请重试", false);
            return;
        }
        // The millisecond timestamp in the name makes a clash with an existing file unlikely. If
        // such a file exists, the method returns without downloading.
        imageFileName = "found_pic_" + System.currentTimeMillis() + ".jpg";
        File file1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                imageFileName);
        if (file1.exists()) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI); // 设置允许使用的网络类型，这里是移动网络和wifi都可以
        // The system notification is hidden, and completion is handled only through the receiver.
        // That receiver must be registered for the picture to reach the gallery.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // imagePath and imageFileName are stored before enqueueing because the receiver reads them
        // when the download completes. A second call before the first finishes overwrites them and
        // saveImageDownloadId, so only the latest image goes to the gallery.
        imagePath = file1.getAbsolutePath();
        request.setDestinationUri(Uri.fromFile(file1));

        // 保存id
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        saveImageDownloadId = downloadManager.enqueue(request);
    }

}
