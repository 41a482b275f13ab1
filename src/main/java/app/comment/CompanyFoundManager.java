/*
 * Keeps the client-side state for a company's feed of posts, its approval record, search history,
 * the post draft and the member list. It moves that state between a WebSocket server, a local
 * database and UI fragments. Each request method builds a JSON body and sends it under an event
 * name. Each handle/on method parses a reply, updates the shared lists and maps, then looks up a
 * fragment by tag and calls it only if it is attached. foundList is kept newest first:
 * requestNewContent uses its first id and requestOldContent its last id as cursors. Methods
 * reading companyInfo, approveInfo or draftRecord need them set first.
 */
package app.comment;

import app.found.comment.ApproveClockInFragment;
import app.found.comment.CommentFragment;
import app.found.comment.CompanyEditFragment;
import app.found.comment.CompanyFragment;
import app.found.comment.FindFragment;
import app.found.comment.PublishFragment;
import app.found.comment.TopicFragment;
import app.popup.HintTwoPopup;
import app.school.MyFoundFragment;
import app.socket.WebSocketManager;
import app.util.AppUtils;

import com.callevex.moyu.bean.DraftRecord;
import com.callevex.moyu.bean.FindHistory;
import com.callevex.moyu.bean.FoundData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single eagerly created instance whose public fields are mutated in place by the methods below,
 * so views reading these lists see what the handlers fill.
 */
public class CompanyFoundManager {

    // ==================== 单例 ====================

    public static final CompanyFoundManager instance = new CompanyFoundManager();

    /**
     * Returns the same object every time, so state persists across screens until reset() clears
     * it.
     */
    public static CompanyFoundManager getInstance() {
        return instance;
    }

    // ==================== 成员变量 ====================

    /** 当前认证的公司信息 */
    public CompanyInfo companyInfo;

    /**
     * Changed through setActive, which reacts only to a real change of value.
     */
    public boolean active = false;

    public String keyword = "";

    /** 认证信息 */
    public ApproveInfo approveInfo;

    /** 当前公司发现列表 */
    public List<FoundData> foundList = new ArrayList<>();

    /** 查找历史记录 */
    public List<FindHistory> historyList = new ArrayList<>();

    /** 公司用户列表 */
    public List<UserInfo> userList = new ArrayList<>();

    /** 每个用户的 Found 列表 */
    public Map<Long, List<FoundData>> foundsByUid = new HashMap<>();

    /** 每个 Found 的详情 */
    public Map<Long, FoundData> foundById = new HashMap<>();

    /** 正在编辑的草稿 */
    public DraftRecord draftRecord;

    // ==================== 通用 ====================

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // The early return means passing the current value triggers no refresh; only a
        // true-to-false or false-to-true change reaches onRefreshRequest on the current activity.
        if (this.active == active) return;
        this.active = active;
        ActivityHolder.getInstance().getActivity().onRefreshRequest();
    }

    public void setCompanyInfo(long id, String faceUrl, String name, int number, int foundCount) {
        // The object is created only on the first call and afterwards overwritten field by field,
        // so any view holding the companyInfo reference sees the new values.
        if (companyInfo == null) {
            companyInfo = new CompanyInfo();
        }
        companyInfo.id = id;
        companyInfo.faceUrl = faceUrl;
        companyInfo.name = name;
        companyInfo.number = number;
        companyInfo.foundCount = foundCount;
    }

    public CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    public void quitCompany() {
        // Without a company there is no id to send, so the user gets a toast and no loading state
        // is started.
        if (companyInfo == null) {
            AppUtils.showToast("没有公司信息", false);
            return;
        }
        // Puts the activity into its loading state before company_quit goes out; the server's
        // reply is not handled in this method.
        ActivityHolder.getInstance().getActivity().onStartLoad();
        try {
            JSONObject body = new JSONObject();
            body.put("company_id", companyInfo.id);
            WebSocketManager.getInstance().sendMessage("company_quit", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearCompanyState() {
        // Needs companyInfo to be non-null. Unlike reset(), it keeps the object and blanks its
        // fields to 0 and "", so references held elsewhere stay usable.
        companyInfo.id = 0;
        companyInfo.faceUrl = "";
        companyInfo.foundCount = 0;
        companyInfo.number = 0;
        companyInfo.name = "";
        approveInfo = null;
        // Approval state is cleared on the current user with type and result both 0, and cached
        // found data is removed from the database as well as from foundList.
        UserSession.getInstance().getCurrentUser().setApproveState(0, 0);
        foundList.clear();
        DatabaseManager.getInstance().deleteAllFoundData();
        ActivityHolder.getInstance().getActivity().onResumeLoad();

        // The hint popup is refreshed only if it is currently attached under the tag
        // pop_hint_two_frag.
        HintTwoPopup popup = (HintTwoPopup) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("pop_hint_two_frag");
        if (popup != null) {
            popup.refreshCompany();
        }
    }

    public void reset() {
        // companyInfo becomes null, so methods that read companyInfo.id need setCompanyInfo again.
        // The lists and maps are emptied in place, while active and draftRecord are left unchanged
        // and the database is not touched.
        companyInfo = null;
        keyword = "";
        approveInfo = null;
        foundList.clear();
        historyList.clear();
        userList.clear();
        foundsByUid.clear();
        foundById.clear();
    }

    // ==================== DeleteFoundData ====================

    public void deleteMyFound(long foundId) {
        // Only sends del_my_found with the id; local removal happens in handleFoundDeleted.
        try {
            JSONObject body = new JSONObject();
            body.put("found_id", foundId);
            WebSocketManager.getInstance().sendMessage("del_my_found", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==================== Publish ====================

    public void publish(String content, String topic, String ossImgList, int systemOpen) {
        // Needs companyInfo set, because the post is sent with its id.
        try {
            JSONObject body = new JSONObject();
            body.put("company_id", companyInfo.id);
            body.put("content", content);
            body.put("topic", topic);
            body.put("oss_img_url", ossImgList);
            body.put("content_status", systemOpen);
            // systemOpen goes out under content_status, while parseFoundData reads the stored
            // value back from system_open.
            WebSocketManager.getInstance().sendMessage("publish", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void notifyPublishFrag(String callback) {
        // The callback argument is not used; success is reported only to an attached publish_frag.
        PublishFragment frag = (PublishFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("publish_frag");
        if (frag != null) {
            frag.onPublishSuccess();
        }
    }

    // ==================== 认证 ====================

    public void companyApprove(String city, String company, long companyId, String approveOssPath, int type) {
        // Unlike publish, the company id comes in as an argument, so this does not depend on
        // companyInfo being set.
        try {
            JSONObject body = new JSONObject();
            body.put("city", city);
            body.put("company_name", company);
            body.put("approve_oss_path", approveOssPath);
            body.put("type", type);
            body.put("company_id", companyId);
            WebSocketManager.getInstance().sendMessage("company_approve", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestApproveInfo() {
        WebSocketManager.getInstance().sendMessage("get_approve_info", "{}");
    }

    public void handleApproveInfo(String data) {
        try {
            // Only this constructor can throw. Every opt* read falls back to 0 or "" on a missing
            // key, so a partial reply still yields an ApproveInfo: {"type":1} gives id 0, result 0
            // and empty strings.
            JSONObject json = new JSONObject(data);
            long id = json.optLong("id");
            String city = json.optString("city");
            String companyName = json.optString("company_name");
            long companyId = json.optLong("company_id");
            String imglist = json.optString("imagelist");
            int type = json.optInt("type");
            int result = json.optInt("result");
            String desc = json.optString("failure_desc");
            // Replaces approveInfo wholesale and copies type and result onto the current user, so
            // both hold the same approval state.
            approveInfo = new ApproveInfo(id, city, companyName, companyId, imglist, type, result, desc);
            UserSession.getInstance().getCurrentUser().setApproveState(type, result);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the approval fragment returns home even when parsing failed and
            // approveInfo kept its previous value.
            ApproveClockInFragment frag = (ApproveClockInFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
            if (frag != null) {
                frag.returnToHome();
            }
        }
    }

    public void handleApproveInfoUpdate(String data) {
        try {
            // Parses exactly like handleApproveInfo. The only difference is the fragment callback
            // in finally, which refreshes the approval view in place instead of returning home.
            JSONObject json = new JSONObject(data);
            long id = json.optLong("id");
            String city = json.optString("city");
            String companyName = json.optString("company_name");
            long companyId = json.optLong("company_id");
            String imglist = json.optString("imagelist");
            int type = json.optInt("type");
            int result = json.optInt("result");
            String desc = json.optString("failure_desc");
            approveInfo = new ApproveInfo(id, city, companyName, companyId, imglist, type, result, desc);
            UserSession.getInstance().getCurrentUser().setApproveState(type, result);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            ApproveClockInFragment frag = (ApproveClockInFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
            if (frag != null) {
                frag.refreshApprovalState();
            }
        }
    }

    public void withdrawApprove() {
        // An id of 0 is what optLong yields when the reply carried no id, so it is treated like
        // having no approval record at all.
        if (approveInfo == null || approveInfo.id == 0) {
            AppUtils.showToast("数据错误", false);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("approve_id", approveInfo.id);
            WebSocketManager.getInstance().sendMessage("company_approve_withdraw", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resetApprove() {
        // Needs approveInfo to be non-null. Only type and result are zeroed; id, city and the
        // other fields are kept, so the record still exists but reads as not approved.
        approveInfo.type = 0;
        approveInfo.result = 0;
        UserSession.getInstance().getCurrentUser().setApproveState(0, 0);
        ApproveClockInFragment frag = (ApproveClockInFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
        if (frag != null) {
            frag.onRevokeSuccess();
        }
    }

    public ApproveInfo getApproveInfo() {
        return approveInfo;
    }

    // ==================== 草稿箱 ====================

    public DraftRecord getDraft() {
        // Reloads from the database on every call, replacing whatever draftRecord held. A fresh
        // draft gets "" in each field set here, which isDraftEmpty and appendImage depend on when
        // they call length().
        draftRecord = DatabaseManager.getInstance().getDraft();
        if (draftRecord == null) {
            draftRecord = new DraftRecord();
            draftRecord.setTitle("");
            draftRecord.setContent("");
            draftRecord.setTopicname("");
            draftRecord.setImglist("");
            draftRecord.setLocation("");
            draftRecord.setLongitude("");
            draftRecord.setLatitude("");
        }
        return draftRecord;
    }

    public void saveDraft() {
        // Does nothing before getDraft has been called or after clearDraft.
        if (draftRecord == null) return;
        DatabaseManager.getInstance().saveDraft(draftRecord);
    }

    public void clearDraft() {
        // Deletes every stored draft, then drops the in-memory one, so the next getDraft starts
        // blank unless something is saved in between.
        DatabaseManager.getInstance().deleteAllDrafts();
        draftRecord = null;
    }

    public void appendImage(String url) {
        // Images are kept as one '&'-separated string, and getDraft must have run first. Example:
        // "" plus a.jpg gives "a.jpg"; adding b.jpg then gives "a.jpg&b.jpg".
        String imgList = draftRecord.getImglist();
        if (imgList.length() > 0) {
            imgList = imgList + "&" + url;
        } else {
            imgList = url;
        }
        draftRecord.setImglist(imgList);
    }

    public void removeImageAt(long index) {
        String imgList = draftRecord.getImglist();
        // Rebuilds the list by clearing it and re-appending every part except the one at index.
        // Example: "a&b&c" with index 1 splits into [a,b,c] and becomes "a&c". An index past the
        // end leaves the content unchanged.
        draftRecord.setImglist("");
        String[] parts = imgList.split("&");
        for (int i = 0; i < parts.length; i++) {
            if (i != index) {
                appendImage(parts[i]);
            }
        }
    }

    public boolean isDraftEmpty() {
        // A missing draft counts as empty. Longitude and latitude are not checked, so a draft with
        // only coordinates set still reads as empty.
        if (draftRecord == null) return true;
        return draftRecord.getTitle().length() == 0
                && draftRecord.getContent().length() == 0
                && draftRecord.getTopicname().length() == 0
                && draftRecord.getImglist().length() == 0
                && draftRecord.getLocation().length() == 0;
    }

    // ==================== 话题搜索 ====================

    public void findTopic(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_topic", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onTopicsFound(String data) {
        // The list is created outside the try, so after a parse error the fragment in finally
        // still receives the items read so far, possibly none. Missing name or count become "" or
        // 0.
        List<TopicItem> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String name = item.optString("name");
                int count = item.optInt("count");
                list.add(new TopicItem(name, count));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            TopicFragment frag = (TopicFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("topic_frag");
            if (frag != null) {
                frag.showSearchResult(list);
            }
        }
    }

    public void findTopicOld(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_topic_old", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onTopicsFoundOld(String data) {
        // Parses the same way as onTopicsFound, but hands the items to showMoreResults instead of
        // showSearchResult.
        List<TopicItem> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String name = item.optString("name");
                int count = item.optInt("count");
                list.add(new TopicItem(name, count));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            TopicFragment frag = (TopicFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("topic_frag");
            if (frag != null) {
                frag.showMoreResults(list);
            }
        }
    }

    // ==================== 内容搜索 ====================

    public void findContent(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_content", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void findContentOld(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_content_old", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onContentFound(String data) {
        // Each element goes through parseFoundData. On a parse error, the items collected before
        // it still reach found_find_frag through finally.
        List<FoundData> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                list.add(parseFoundData(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            FindFragment frag = (FindFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("found_find_frag");
            if (frag != null) {
                frag.onContentResult(list);
            }
        }
    }

    // ==================== 公司搜索 ====================

    public void findCompany(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_company", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void findCompanyOld(String keyword) {
        try {
            JSONObject body = new JSONObject();
            body.put("find", keyword);
            WebSocketManager.getInstance().sendMessage("find_company_old", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==================== 搜索历史 ====================

    public void addFindHistory(String keyword) {
        // Newest first: the entry goes to index 0 in memory. It is saved with a null id and the
        // current time in milliseconds.
        FindHistory history = new FindHistory(null, keyword, System.currentTimeMillis());
        historyList.add(0, history);
        DatabaseManager.getInstance().addFindHistory(history);
    }

    public void clearFindHistory() {
        // Clears the in-memory list and the stored history together.
        historyList.clear();
        DatabaseManager.getInstance().deleteAllFindHistory();
    }

    public List<FindHistory> getFindHistory() {
        // The old list is emptied before being replaced, so a caller still holding the previous
        // list sees it become empty. The field then points at what the database returns for the
        // argument 14.
        historyList.clear();
        historyList = DatabaseManager.getInstance().getFindHistory(14);
        return historyList;
    }

    // ==================== 公司搜索结果 ====================

    public void onCompanyListLoaded(String data) {
        // Missing fields default to 0 or "", and the key "nunber" is read as written. The edit
        // popup and the find fragment each get the same list if attached. The four-argument
        // constructor leaves foundCount at 0.
        List<CompanyInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long id = item.optLong("id");
                String name = item.optString("name");
                String faceurl = item.optString("faceurl");
                int nunber = item.optInt("nunber");
                list.add(new CompanyInfo(id, name, faceurl, nunber));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            CompanyEditFragment frag = (CompanyEditFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("popup_company_edit");
            if (frag != null) {
                frag.onSearchResult(list);
            }
            FindFragment find = (FindFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("found_find_frag");
            if (find != null) {
                find.onCompanyResult(list);
            }
        }
    }

    public void onCompanyListLoadedMore(String data) {
        // Same parsing as onCompanyListLoaded. The edit popup gets onMoreResult, while the find
        // fragment still gets onCompanyResult just as on a first load.
        List<CompanyInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long id = item.optLong("id");
                String name = item.optString("name");
                String faceurl = item.optString("faceurl");
                int nunber = item.optInt("nunber");
                list.add(new CompanyInfo(id, name, faceurl, nunber));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            CompanyEditFragment frag = (CompanyEditFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("popup_company_edit");
            if (frag != null) {
                frag.onMoreResult(list);
            }
            FindFragment find = (FindFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("found_find_frag");
            if (find != null) {
                find.onCompanyResult(list);
            }
        }
    }

    // ==================== 发现列表 ====================

    public List<FoundData> loadFoundList(int limit) {
        // Same replace pattern as getFindHistory: the previous foundList is emptied, then the
        // field points at the database result for limit. handleFoundCounts calls this to get the
        // items it updates.
        foundList.clear();
        foundList = DatabaseManager.getInstance().getSystemOpenFoundData(limit);
        return foundList;
    }

    public void requestCompanyContent() {
        try {
            JSONObject body = new JSONObject();
            // Needs companyInfo set.
            body.put("company_id", companyInfo.id);
            WebSocketManager.getInstance().sendMessage("get_company_content", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleFoundList(String data) {
        // Parsed items are appended to the end of foundList and saved to the database only when at
        // least one parsed. The activity is notified in every case, even with an empty list.
        List<FoundData> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FoundData found = parseFoundData(item);
                list.add(found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (list.size() > 0) {
                foundList.addAll(list);
                DatabaseManager.getInstance().addFoundData(list);
            }
            ActivityHolder.getInstance().getActivity().onFoundLoaded(list);
        }
    }

    public void requestUserFound(long uid) {
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            // The cursor is the create time of the last item already held for this user, or 0 when
            // none is cached. Cached times [300, 200] send lasttime 200.
            body.put("lasttime", getLastCreateTime(uid));
            WebSocketManager.getInstance().sendMessage("get_user_found", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleMyFoundList(String data) {
        List<FoundData> list = new ArrayList<>();
        // uid is overwritten by each parsed item, so the value used is the last item's and the
        // batch is filed under one user. An empty array leaves uid at 0, and an empty list is
        // created under key 0.
        long uid = 0;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FoundData found = parseFoundData(item);
                list.add(found);
                uid = found.getMUid();
            }
            List<FoundData> userFounds = getOrCreateUserFounds(uid);
            // Appends after the items already held, which is the end getLastCreateTime reads its
            // cursor from.
            userFounds.addAll(userFounds.size(), list);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            MyFoundFragment frag = (MyFoundFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("my_found_frag");
            if (frag != null) {
                frag.refreshFoundList();
            }
        }
    }

    public void requestFoundInComment(long foundId) {
        try {
            JSONObject body = new JSONObject();
            body.put("found_id", foundId);
            WebSocketManager.getInstance().sendMessage("get_found_in_comment", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleFoundDetail(String data) {
        // An empty reply returns at once, without notifying the fragment.
        if (data.length() == 0) return;
        try {
            JSONObject json = new JSONObject(data);
            FoundData item = parseFoundData(json);
            // Cached by found id so findFoundById can fall back to it. On a parse error the
            // fragment is not notified, because the call sits inside try rather than in a finally
            // block.
            foundById.put(item.getMFoundId(), item);
            CommentFragment frag = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (frag != null) {
                frag.onFoundDataLoaded(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestOldContent() {
        try {
            JSONObject body = new JSONObject();
            body.put("company_id", companyInfo.id);
            // foundList is newest first, so its last item is the oldest held and serves as the
            // paging cursor; an empty list sends 0.
            body.put("old_content_id", foundList.size() > 0 ? foundList.get(foundList.size() - 1).getMFoundId() : 0);
            WebSocketManager.getInstance().sendMessage("get_old_company_content", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void appendOldContent(String data) {
        List<FoundData> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FoundData found = parseFoundData(item);
                list.add(found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Older items go on the end of foundList. The activity gets onFoundMore even for an
            // empty batch.
            if (list.size() > 0) {
                foundList.addAll(list);
                DatabaseManager.getInstance().addFoundData(list);
            }
            ActivityHolder.getInstance().getActivity().onFoundMore(list);
        }
    }

    public void requestNewContent() {
        try {
            JSONObject body = new JSONObject();
            body.put("company_id", companyInfo.id);
            // The refresh cursor is the newest held item at index 0, or 0 when nothing is cached.
            body.put("new_content_id", foundList.size() > 0 ? foundList.get(0).getMFoundId() : 0);
            WebSocketManager.getInstance().sendMessage("get_new_company_content", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleNewContent(String data) {
        List<FoundData> list = new ArrayList<>();
        boolean isRestart = false;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FoundData found = parseFoundData(item);
                // The reply's last item is the overlap check. If it equals the current newest id,
                // the batch connects to what is held and the break drops that duplicate; otherwise
                // the database and foundList are wiped and the whole batch becomes the list.
                // Example: held newest 50, reply [53,52,51,50] prepends [53,52,51]; reply
                // [60,59,58] restarts with all three. With an empty foundList, any nonzero last id
                // triggers a restart.
                if (i == array.length() - 1) {
                    long currentFirstId = foundList.size() > 0 ? foundList.get(0).getMFoundId() : 0;
                    if (found.getMFoundId() != currentFirstId) {
                        isRestart = true;
                        DatabaseManager.getInstance().deleteAllFoundData();
                        foundList.clear();
                    } else {
                        break;
                    }
                }
                list.add(found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (list.size() > 0) {
                // The batch is inserted as a block at index 0, keeping the reply's order ahead of
                // older items. isRestart tells the activity whether the list was wiped or only
                // extended.
                foundList.addAll(0, list);
                DatabaseManager.getInstance().addFoundData(list);
            }
            ActivityHolder.getInstance().getActivity().onFoundRefreshed(isRestart, list);
        }
    }

    /**
     * 解析公司 Found 数据
     */
    public FoundData parseFoundData(JSONObject json) {
        // Every field is read with opt*, so missing keys become 0 or "" and this never throws.
        // Keys such as "creaet_time" and "commentnum" are read as written, and the first FoundData
        // argument is null.
        long id = json.optLong("id");
        long companyId = json.optLong("company_id");
        long uid = json.optLong("uid");
        String nickname = json.optString("nickname");
        String faceurl = json.optString("faceurl");
        String content = json.optString("content");
        String ossImgUrl = json.optString("oss_img_url");
        String topic = json.optString("topic");
        long createTime = json.optLong("creaet_time");
        int systemOpen = json.optInt("system_open");
        long hitLoveId = json.optLong("hit_love_id");
        int commentNum = json.optInt("commentnum");
        int loveNum = json.optInt("lovenum");
        return new FoundData(null, id, companyId, uid, nickname, faceurl, content, loveNum, createTime, ossImgUrl, hitLoveId, commentNum, topic, systemOpen);
    }

    public long getLastCreateTime(long uid) {
        // Returns 0 when the user has no list or an empty one; otherwise the create time of the
        // last item in that user's list.
        List<FoundData> list = foundsByUid.get(uid);
        if (list == null) return 0;
        if (list.size() == 0) return 0;
        return list.get(list.size() - 1).getMCreateTime();
    }

    public List<FoundData> getOrCreateUserFounds(long uid) {
        // computeIfAbsent stores the new empty list in the map, so items added to the returned
        // list stay filed under uid.
        return foundsByUid.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    public FoundData findFoundById(long foundId) {
        // The database is consulted first. The foundById cache, filled by handleFoundDetail, is
        // used only when no row exists, and the result is null if neither has the id.
        FoundData data = DatabaseManager.getInstance().getFoundData(foundId);
        if (data != null) {
            return data;
        }
        return foundById.get(foundId);
    }

    public void updateHitLove(long foundId, long hitLoveId) {
        // Only the database row changes; in-memory lists keep their previous hitLoveId.
        DatabaseManager.getInstance().setHitLoveId(foundId, hitLoveId);
    }

    public void setFoundSystemOpen(long foundId, int systemOpen) {
        try {
            JSONObject body = new JSONObject();
            body.put("found_id", foundId);
            body.put("system_open", systemOpen);
            WebSocketManager.getInstance().sendMessage("set_found_system_open", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleFoundSystemOpen(String data) {
        // Unlike the opt* parsing elsewhere, getLong and getInt throw when found_id or system_open
        // is missing. That skips every update and view callback below.
        if (data.length() == 0) return;
        try {
            JSONObject json = new JSONObject(data);
            long foundId = json.getLong("found_id");
            int systemOpen = json.getInt("system_open");
            DatabaseManager.getInstance().setSystemOpen(foundId, systemOpen);
            // Only the current user's own list in foundsByUid is updated, and only its first item
            // with a matching id.
            List<FoundData> list = foundsByUid.get(UserSession.getInstance().getCurrentUser().getUserId());
            if (list != null && list.size() > 0) {
                for (FoundData item : list) {
                    if (item.getMFoundId() == foundId) {
                        item.setMSystemOpen(systemOpen);
                        break;
                    }
                }
            }
            // Each attached view is told in turn, and onResumeLoad on the activity runs last.
            androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment commentFrag = (CommentFragment) fm.findFragmentByTag("comment_frag");
            if (commentFrag != null) {
                commentFrag.onSystemOpenChanged(foundId, systemOpen);
            }
            MyFoundFragment myFoundFrag = (MyFoundFragment) fm.findFragmentByTag("my_found_frag");
            if (myFoundFrag != null) {
                myFoundFrag.notifyAdapter();
            }
            ActivityHolder.getInstance().getActivity().onResumeLoad();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleFoundDeleted(String data) {
        // Parses as strictly as handleFoundSystemOpen: a missing found_id skips all steps below.
        if (data.length() == 0) return;
        try {
            long foundId = new JSONObject(data).getLong("found_id");
            DatabaseManager.getInstance().deleteFoundData(foundId);
            List<FoundData> list = foundsByUid.get(UserSession.getInstance().getCurrentUser().getUserId());
            if (list != null && list.size() > 0) {
                // The iterator's own remove lets the list shrink while it is being walked,
                // avoiding ConcurrentModificationException. The loop stops after the first match,
                // and foundList and foundById are not changed here.
                Iterator<FoundData> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getMFoundId() == foundId) {
                        iterator.remove();
                        break;
                    }
                }
            }
            androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment commentFrag = (CommentFragment) fm.findFragmentByTag("comment_frag");
            if (commentFrag != null) {
                commentFrag.onFoundDeleted();
            }
            MyFoundFragment myFoundFrag = (MyFoundFragment) fm.findFragmentByTag("my_found_frag");
            if (myFoundFrag != null) {
                myFoundFrag.notifyAdapter();
            }
            ActivityHolder.getInstance().getActivity().onResumeLoad();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateFoundData(List<FoundData> list) {
        // Each item becomes seven '&'-separated fields closed by '|'. Example: id 7, 2 comments, 5
        // loves, hit 0, uid 3, nickname n, face f.png gives "7&2&5&0&3&n&f.png|". An empty list
        // sends "".
        String foundInfo = "";
        for (FoundData f : list) {
            foundInfo += f.getMFoundId() + "&" + f.getMCommentNum() + "&" + f.getMLoveNum() + "&" + f.getMHitLoveId() + "&" + f.getMUid() + "&" + f.getMNickname() + "&" + f.getMFaceurl() + "|";
        }
        try {
            JSONObject body = new JSONObject();
            body.put("found_info", foundInfo);
            WebSocketManager.getInstance().sendMessage("update_found_data_cmt", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleFoundCounts(String data) {
        if (data.length() == 0) return;
        try {
            JSONArray array = new JSONArray(data);
            List<FoundData> list = new ArrayList<>();
            boolean changed = false;
            // Reloads foundList from the database with 14 as the limit and updates only those
            // items; reply entries whose id is not in that set are ignored.
            List<FoundData> sysOpenedList = loadFoundList(14);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long foundId = item.optLong("found_id");
                int cmtCount = item.optInt("cmt_count");
                long ownHitLove = item.optLong("own_hit_love");
                int loveCount = item.optInt("love_count");
                // getInt is strict, so a missing delete key throws and abandons the whole batch
                // before any database update.
                int deleted = item.getInt("delete");
                String nickname = item.optString("nickname");
                String faceurl = item.optString("avator");
                for (FoundData data2 : sysOpenedList) {
                    if (data2.getMFoundId() == foundId) {
                        // A delete flag of 1 removes the row from the database. The item is not
                        // added to list, so the batch update below skips it.
                        if (deleted == 1) {
                            removeFoundLocal(foundId);
                        } else {
                            data2.setMCommentNum(cmtCount);
                            data2.setMLoveNum(loveCount);
                            data2.setMHitLoveId(ownHitLove);
                            data2.setMNickname(nickname);
                            data2.setMFaceurl(faceurl);
                            list.add(data2);
                        }
                        break;
                    }
                }
                // Set for every array entry, matched or not, so any non-empty reply triggers the
                // database write and onResumeLoad, even when list is empty.
                changed = true;
            }
            if (changed) {
                DatabaseManager.getInstance().updateFoundData(list);
                ActivityHolder.getInstance().getActivity().onResumeLoad();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void removeFoundLocal(long foundId) {
        // Only deletes the database row; foundList and the per-user lists keep the item.
        DatabaseManager.getInstance().deleteFoundData(foundId);
    }

    // ==================== 公司用户 ====================

    public void requestCompanyUsers(long companyId) {
        try {
            JSONObject body = new JSONObject();
            body.put("company_id", companyId);
            WebSocketManager.getInstance().sendMessage("get_company_user", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleUserList(String data) {
        // The parsed batch is appended to userList, but the fragment receives only this batch, so
        // repeated calls accumulate members in userList.
        List<UserInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                long uid = item.optLong("uid");
                String nickname = item.optString("nickname");
                String imgurl = item.optString("imgurl");
                int sex = item.optInt("sex");
                String desc = item.optString("desc");
                list.add(new UserInfo(uid, nickname, imgurl, sex, desc));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (list.size() > 0) {
                userList.addAll(list);
            }
            CompanyFragment frag = (CompanyFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("company_frag");
            if (frag != null) {
                frag.updateMembers(list);
            }
        }
    }

    public List<UserInfo> getUserList() {
        // Returns the live list, so callers see later appends made by handleUserList.
        return userList;
    }

    // ==================== Data Model ====================

    public static class CompanyInfo {
        /**
         * Plain mutable holder. setCompanyInfo fills all five fields, while the four-argument
         * constructor leaves foundCount at 0.
         */
        public int foundCount;
        public long id;
        public String name;
        public String faceUrl;
        public int number;

        public CompanyInfo() {
        }

        /**
         * foundCount is not set by this constructor and stays 0.
         */
        public CompanyInfo(long id, String name, String faceUrl, int number) { 
            this.id = id; 
            this.name = name;
            this.faceUrl = faceUrl;
            this.number = number; 
        }
    }

    public static class UserInfo {
        /**
         * status is set only by the one-argument constructor. The five-argument one keeps just
         * nickname and image URL, leaving status at 0.
         */
        public int status;
        public String nickname;
        public String imageUrl;

        public UserInfo(long uid, String nickname, String imgurl, int sex, String desc) { 
            this.nickname=nickname;
            this.imageUrl=imgurl;
        }

        public UserInfo(int status) { 
            // This constructor fills the text fields with "" rather than leaving them null.
            this.status = status;
            this.nickname = "";
            this.imageUrl = "";
        }
    }

    public static class ApproveInfo {
        /**
         * Holds the approval reply fields one for one. type and result are also pushed to the
         * current user through setApproveState, and resetApprove zeroes them in place.
         */
        public long id;
        public String city;
        public String companyName;
        public long companyId;
        public String imageList;
        public int type;
        public int result;
        public String failureDesc;

        public ApproveInfo(long id, String city, String companyName, long companyId, String imageList, int type, int result, String failureDesc) {
            this.id = id;
            this.city = city;
            this.companyName = companyName;
            this.companyId = companyId;
            this.imageList = imageList;
            this.type = type;
            this.result = result;
            this.failureDesc = failureDesc;
        }
    }

    public static class UserListWrapper {
        /**
         * Holds the list it is given, not a copy.
         */
        public List<UserInfo> users;

        public UserListWrapper(List<UserInfo> users) { this.users = users; }
    }

    public static class TopicItem {
        /**
         * One topic search hit as parsed by onTopicsFound and onTopicsFoundOld; missing values
         * arrive as "" and 0.
         */
        public String name;
        public int count;

        public TopicItem(String name, int count) { 
            this.name = name; 
            this.count = count; 
        }
    }
}
