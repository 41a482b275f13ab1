/*
 * Holds the client's in-memory comment and notice state and turns server messages into updates of
 * that state. Request methods send named JSON messages through WebSocketManager. Handler methods
 * parse the replies, fill the maps below and then call whichever fragment is found under a fixed
 * tag. There are two comment stores. The main one is commentsById with its per-found and
 * per-parent id lists. The second is newCommentsById with its own lists, and syncSubCommentList
 * copies one parent's replies from the second store into the first. Notice records of both kinds
 * are merged into noticeList, and requestNewNotices and requestOldNotices page from its two ends.
 */
package app.comment;

import app.model.Comment;
import app.message.MsgEntry;
import app.model.MessageRecord;
import app.found.comment.CommentFragment;
import app.found.comment.MsgCommentFragment;
import app.found.comment.PopupSubCommentFragment;
import app.found.comment.PopupSubCommentNoticeFragment;
import app.socket.WebSocketManager;
import app.util.AppUtils;

import com.callevex.moyu.bean.FoundData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论管理类
 */
public class CommentManager {
    /**
     * Created eagerly when the class loads; getInstance returns this object, and every field below
     * lives on it.
     */
    public static final CommentManager instance = new CommentManager();
    /**
     * Notice-open flag; change it through setNoticeOpen so the server message and screen refresh
     * go with the change.
     */
    public boolean noticeOpen = false;
    /**
     * Main comment store keyed by comment id. storeComment, addCommentIfAbsent and
     * syncSubCommentList write it; the id lists below hold keys into it.
     */
    public Map<Long, Comment> commentsById = new HashMap<>();
    /**
     * Comments waiting for the server's acknowledgement, keyed by their client id; sendComment
     * fills it and onCommentSent reads it.
     */
    public Map<String, Comment> commentsByClientId = new HashMap<>();
    /**
     * Top-level comment ids (tocmtid 0) per found id, in display order.
     */
    public Map<Long, List<Long>> commentIdsByFound = new HashMap<>();
    /**
     * Reply ids keyed by the level-1 comment id they belong to, not by tocmtid. The first id's
     * sub-comment count is the one storeComment and incrementReplyCount raise.
     */
    public Map<Long, List<Long>> subIdsByParent = new HashMap<>();
    /**
     * Second comment store, filled by storeCommentIfAbsent from handleCommentResponse and by
     * storeNewComment. syncSubCommentList copies from it into the main store.
     */
    public Map<Long, Comment> newCommentsById = new HashMap<>();
    /**
     * Top-level ids per found id for the second store.
     */
    public Map<Long, List<Long>> newIdsByFound = new HashMap<>();
    /**
     * Reply ids per level-1 comment id for the second store.
     */
    public Map<Long, List<Long>> newIdsByParent = new HashMap<>();
    /**
     * Merged comment and love notices. Each batch is sorted by descending id, so index 0 holds the
     * largest id as long as new batches carry larger ids and old batches smaller ones.
     */
    public List<MsgEntry> noticeList = new ArrayList<>();
    public String lastRaw = "";
    /**
     * Comments per user id; onCommentSent puts each acknowledged comment at the front of the
     * current user's list.
     */
    public Map<Long, List<Comment>> popupCommentsByUser = new HashMap<>();

    public static CommentManager getInstance() {
        return instance;
    }

    /**
     * Merges a batch of newer notices into the front of noticeList and hands only this batch to
     * the notice fragment as latest data.
     */
    public void handleNewNotices(String json) {
        List<MsgEntry> entries = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // With del_old true the held notices are dropped first, so the list ends up as just
            // this batch.
            if (jsonObject.getBoolean("del_old")) {
                noticeList.clear();
            }
            int cmtCount = jsonObject.getInt("cmt_count");
            String cmtRecords = jsonObject.getString("cmt_records");
            // A count of zero skips parsing the records string entirely, whatever it holds.
            if (cmtCount > 0) {
                JSONArray cmtArray = new JSONArray(cmtRecords);
                if (cmtArray.length() > 0) {
                    new ArrayList<>();
                    for (int i = 0; i < cmtArray.length(); i++) {
                        Comment comment = parseCommentJson(cmtArray.getJSONObject(i).toString());
                        if (comment != null) {
                            // Comment notices are keyed by notice id. Like notices use their
                            // record noticeId, which parseBottleComment sets from notice_id, so
                            // both kinds sort on the same scale.
                            entries.add(new MsgEntry(comment.getNoticeId(), comment, 1));
                        }
                    }
                }
            }
            // Love records go through parseBottleComment and are tagged 2, while comments above
            // are tagged 1, so the fragment can tell the kinds apart.
            int loveCount = jsonObject.getInt("love_count");
            String loveRecords = jsonObject.getString("love_records");
            if (loveCount > 0) {
                JSONArray loveArray = new JSONArray(loveRecords);
                if (loveArray.length() > 0) {
                    for (int i = 0; i < loveArray.length(); i++) {
                        MessageRecord record = parseBottleComment(loveArray.getJSONObject(i).toString());
                        if (record != null) {
                            entries.add(entries.size(), new MsgEntry(record.getNoticeId(), record, 2));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Entries parsed before the failing key stay in the batch, and the finally block still
            // sorts, merges and publishes them.
            e.printStackTrace();
        } finally {
            if (entries.size() > 0) {
                // The comparator compares the second id against the first, so larger ids come
                // first: ids 5, 9, 7 sort to 9, 7, 5.
                Collections.sort(entries, new Comparator<MsgEntry>() {
                    @Override
                    public int compare(MsgEntry first, MsgEntry second) {
                        return AppUtils.toLongObject(second.id).compareTo(AppUtils.toLongObject(first.id));
                    }
                });
                // Inserting at index 0 keeps the newest batch ahead of everything held.
                noticeList.addAll(0, entries);
            }
            // The fragment is looked up every time; when it isn't attached, the list is still
            // updated and nothing else happens.
            MsgCommentFragment msgCommentFragment = (MsgCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("notice_frag");
            if (msgCommentFragment != null) {
                msgCommentFragment.onLatestData(entries);
            }
        }
    }

    /**
     * Asks for notices older than the smallest held id. The last entry is the smallest when the
     * list keeps its descending order.
     */
    public void requestOldNotices() {
        long minId;
        if (noticeList.size() > 0) {
            minId = noticeList.get(noticeList.size() - 1).id;
        } else {
            // With nothing held, min_id 0 is sent.
            minId = 0;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("min_id", minId);
            WebSocketManager.getInstance().sendMessage("get_notice_record_old", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of handleNewNotices for older pages: there is no del_old check, and the sorted
     * batch is appended rather than prepended.
     */
    public void handleOldNotices(String json) {
        List<MsgEntry> entries = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int cmtCount = jsonObject.getInt("cmt_count");
            String cmtRecords = jsonObject.getString("cmt_records");
            if (cmtCount > 0) {
                JSONArray cmtArray = new JSONArray(cmtRecords);
                if (cmtArray.length() > 0) {
                    new ArrayList<>();
                    for (int i = 0; i < cmtArray.length(); i++) {
                        Comment comment = parseCommentJson(cmtArray.getJSONObject(i).toString());
                        if (comment != null) {
                            entries.add(new MsgEntry(comment.getNoticeId(), comment, 1));
                        }
                    }
                }
            }
            int loveCount = jsonObject.getInt("love_count");
            String loveRecords = jsonObject.getString("love_records");
            if (loveCount > 0) {
                JSONArray loveArray = new JSONArray(loveRecords);
                if (loveArray.length() > 0) {
                    for (int i = 0; i < loveArray.length(); i++) {
                        MessageRecord record = parseBottleComment(loveArray.getJSONObject(i).toString());
                        if (record != null) {
                            entries.add(entries.size(), new MsgEntry(record.getNoticeId(), record, 2));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (entries.size() > 0) {
                Collections.sort(entries, new Comparator<MsgEntry>() {
                    @Override
                    public int compare(MsgEntry first, MsgEntry second) {
                        return AppUtils.toLongObject(second.id).compareTo(AppUtils.toLongObject(first.id));
                    }
                });
                // Appending puts this page after the held entries, which fits descending order
                // when every id here is smaller than the held ones.
                noticeList.addAll(entries);
            }
            MsgCommentFragment msgCommentFragment = (MsgCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("notice_frag");
            if (msgCommentFragment != null) {
                // Only this page is passed to the fragment, which adds it as more data.
                msgCommentFragment.onMoreData(entries);
            }
        }
    }

    /**
     * Loads the replies to one comment, adds unknown ones to the main store and reports the reply
     * ids to the comment fragment. An empty payload only shows an error toast.
     */
    public void handleCommentReplies(String json) {
        if (json.length() == 0) {
            AppUtils.showToast("数据错误", false);
            return;
        }
        List<Long> arrayList = new ArrayList<Long>() {};
        try {
            JSONObject jsonObject = new JSONObject(json);
            long cmtid = jsonObject.getLong("cmtid");
            JSONArray jsonArray = new JSONArray(jsonObject.getString("records"));
            for (int i = 0; i < jsonArray.length(); i++) {
                // parseComment returns null for a record with a missing or mistyped key, so that
                // record is skipped and the loop goes on.
                Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                if (parsedComment != null) {
                    addCommentIfAbsent(parsedComment);
                    // The id is listed even when the comment was already stored, so the fragment
                    // gets every reply in this response.
                    arrayList.add(parsedComment.getId());
                }
            }
            // A JSON error before this point skips the fragment call entirely.
            CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onRepliesLoaded(cmtid, arrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the sub-comments in records to the main store and asks the sub-comment popup to redraw
     * from that store.
     */
    public void handleSubCommentReplies(String json) {
        if (json.length() == 0) {
            AppUtils.showToast("数据错误", false);
            return;
        }
        List<Comment> arrayList = new ArrayList<Comment>() {
        };
        try {
            JSONArray jsonArray = new JSONArray(new JSONObject(json).getString("records"));
            for (int i = 0; i < jsonArray.length(); i++) {
                Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                // The && order means addCommentIfAbsent runs only for parsed records, and a record
                // is kept only when its id was new.
                if (parsedComment != null && addCommentIfAbsent(parsedComment)) {
                    arrayList.add(parsedComment);
                }
            }
            PopupSubCommentFragment popupSubCommentFragment = (PopupSubCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("popup_sub_comment_frag");
            if (popupSubCommentFragment != null) {
                popupSubCommentFragment.refreshAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A payload that parses as a comment marks notices open and requests a screen refresh.
     * setNoticeOpen refreshes on its own only when the flag changes; this call refreshes either
     * way.
     */
    public void handleNoticeEntered(String json) {
        if (parseCommentJson(json) != null) {
            setNoticeOpen(true);
            ActivityHolder.getInstance().getActivity().onRefreshRequest();
        }
    }

    /**
     * Sends getsubcommentless for one comment under its parent; the reply is handled elsewhere.
     */
    public void requestSubCommentsLess(long commentId, long parentCommentId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmtid", commentId);
            jsonObject.put("parent_cmtid", parentCommentId);
            WebSocketManager.getInstance().sendMessage("getsubcommentless", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as requestSubCommentsLess under the getsubcommentmore message name.
     */
    public void requestSubCommentsMore(long commentId, long parentCommentId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmtid", commentId);
            jsonObject.put("parent_cmtid", parentCommentId);
            WebSocketManager.getInstance().sendMessage("getsubcommentmore", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the flag already has this value. Otherwise it stores the new value and
     * requests a refresh, and when closing it first tells the server with enter_notice.
     */
    public void setNoticeOpen(boolean open) {
        if (noticeOpen != open) {
            noticeOpen = open;
            if (!open) {
                WebSocketManager.getInstance().sendMessage("enter_notice", "{}");
            }
            ActivityHolder.getInstance().getActivity().onRefreshRequest();
        }
    }

    /**
     * Makes the main store's replies for parentId match the second store. For example, with newIds
     * [11, 12, 13] and two held ids, subIds becomes [11, 12, 13], the parent's count 3 and comment
     * 11's count 2. Returns true on every path.
     */
    public boolean syncSubCommentList(long parentId) {
        if (getComment(parentId) == null) {
            // When the parent is missing from the main store, it must exist in the second store:
            // storeComment reads from the comment it is given, and a top-level parent also goes
            // through storeComment's ordered insert by found.
            storeComment(getNewComment(parentId));
        }
        List<Long> subIds = getSubIdsByParent(parentId);
        List<Long> newIds = getNewIdsByParent(parentId);
        // Only sizes are compared, so equal-length lists with different ids are left as they are.
        if (subIds.size() == newIds.size()) {
            return true;
        }
        subIds.clear();
        for (Long id : newIds) {
            Comment newComment = getNewComment(id);
            if (newComment != null) {
                // Comments found in the second store replace any main-store entry with the same
                // id.
                commentsById.put(id, newComment);
            }
            // The id is listed even when the second store has no comment for it.
            subIds.add(id);
        }
        if (newIds.size() > 0) {
            // Both lookups must resolve: the parent was ensured above, and the first reply must
            // have reached commentsById through the loop or earlier.
            getComment(parentId).setSubCommentCount(newIds.size());
            getComment(newIds.get(0).longValue()).setSubCommentCount(newIds.size() - 1);
        }
        return true;
    }

    /**
     * Adds hot_records to the main store when hot_count is positive. Known ids are skipped, and
     * new top-level ids are appended, not placed by reply count.
     */
    public final void parseHotComments(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("hot_count") > 0) {
                JSONArray jsonArray = new JSONArray(jsonObject.getString("hot_records"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                    if (parsedComment != null) {
                        addCommentIfAbsent(parsedComment);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as parseHotComments for new_count and new_records.
     */
    public final void parseNewComments(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("new_count") > 0) {
                JSONArray jsonArray = new JSONArray(jsonObject.getString("new_records"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                    if (parsedComment != null) {
                        addCommentIfAbsent(parsedComment);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON array of comments, adds unknown ones to the main store and returns one element
     * per parsed record, including records whose id was already held. A bad array string yields an
     * empty list.
     */
    public final List<Comment> parseCommentList(String json) {
        ArrayList arrayList = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                if (parsedComment != null) {
                    addCommentIfAbsent(parsedComment);
                    arrayList.add(parsedComment.copy());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Builds a Comment from one record. Every key read here must be present with a matching type;
     * otherwise the JSONException is caught and null is returned.
     */
    public Comment parseComment(JSONObject jsonObject) {
        try {
            long noticeId = jsonObject.getLong("notice_id");
            long id = jsonObject.getLong("id");
            long uid = jsonObject.getLong("uid");
            String nickname = jsonObject.getString("nickname");
            String faceUrl = jsonObject.getString("faceurl");
            jsonObject.getInt("sex");
            String msg = jsonObject.getString("msg");
            long toCommentId = jsonObject.getLong("tocmtid");
            long toUid = jsonObject.getLong("touid");
            String toNickname = jsonObject.getString("tonickname");
            String toMsg = jsonObject.getString("tomsg");
            long time = jsonObject.getLong("time");
            int praiseNum = jsonObject.getInt("praise_num");
            long ownPraise = jsonObject.getLong("own_praise");
            int subCommentCount = jsonObject.getInt("sub_cmt_count");
            long foundId = jsonObject.getLong("found_id");
            long level1CommentId = jsonObject.getLong("level1_cmt_id");
            long level2CommentId = jsonObject.getLong("level2_cmt_id");
            int levelType = jsonObject.getInt("level_type");
            Comment comment = new Comment(id, uid, faceUrl, nickname, msg, foundId, toUid, toNickname, toCommentId, toMsg, "", time, praiseNum, ownPraise, level1CommentId, level2CommentId, levelType);
            // The reply count and notice id are set after construction because the constructor
            // takes neither.
            comment.setSubCommentCount(subCommentCount);
            comment.setNoticeId(noticeId);
            return comment;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for an empty string or text that is not a JSON object, and otherwise whatever
     * parseComment returns.
     */
    public final Comment parseCommentJson(String json) {
        if (json.length() == 0) {
            return null;
        }
        try {
            return parseComment(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a MessageRecord from one love notice, with notice_id set separately after
     * construction. An empty string or any missing key gives null.
     */
    public final MessageRecord parseBottleComment(String json) {
        if (json.length() == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            long id = jsonObject.getLong("id");
            long noticeId = jsonObject.getLong("notice_id");
            long uid = jsonObject.getLong("uid");
            String faceUrl = jsonObject.getString("faceurl");
            String nickname = jsonObject.getString("nickname");
            long bottleId = jsonObject.getLong("bottleid");
            String bottleMsg = jsonObject.getString("bottlemsg");
            long createTime = jsonObject.getLong("createtime");
            MessageRecord messageRecord = new MessageRecord(id, uid, faceUrl, nickname, bottleMsg, jsonObject.getString("imagelist"), createTime, bottleId, 0, 0);
            messageRecord.setNoticeId(noticeId);
            return messageRecord;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Top-level comments (tocmtid 0) go into the list for their found, placed just before the
     * first comment with fewer than 5 replies. With ids [A(7 replies), B(6), C(2)], C is found at
     * index 2 and the new id goes in there, giving [A, B, new, C]. A match at index 0 inserts
     * at the front. If every comment has 5 or more replies, or the list is empty, the id is
     * appended. Every id already in the list must resolve in commentsById, or the reply-count
     * lookup throws NullPointerException.
     */
    public void storeComment(Comment comment) {
        boolean inserted;
        commentsById.put(comment.getId(), comment);
        if (comment.getToCommentId() == 0) {
            List<Long> ids = getCommentIdsByFound(comment.getFoundId());
            if (ids.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= ids.size()) {
                        inserted = false;
                        break;
                    } else if (getComment(ids.get(i).longValue()).getSubCommentCount() < 5) {
                        ids.add(i, comment.getId());
                        inserted = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (!inserted) {
                    ids.add(comment.getId());
                    return;
                }
                return;
            }
            ids.add(comment.getId());
            return;
        }
        // Replies skip the ordering above: they are filed under level1CommentId and appended.
        List<Long> subIds = getSubIdsByParent(comment.level1CommentId);
        if (subIds.size() > 0) {
            Comment first = getComment(subIds.get(0).longValue());
            // The first reply's count is raised only when it is already positive: 2 becomes 3,
            // while 0 stays 0.
            if (first != null && first.getSubCommentCount() > 0) {
                first.setSubCommentCount(first.getSubCommentCount() + 1);
            }
        }
        // There is no duplicate check, so storing the same reply twice lists its id twice.
        subIds.add(comment.getId());
    }

    /**
     * Applies the same first-reply count bump as storeComment's reply branch without storing or
     * listing the comment.
     */
    public void incrementReplyCount(Comment comment) {
        List<Long> subIds = getSubIdsByParent(comment.level1CommentId);
        if (subIds.size() > 0) {
            Comment first = getComment(subIds.get(0).longValue());
            if (first != null && first.getSubCommentCount() > 0) {
                first.setSubCommentCount(first.getSubCommentCount() + 1);
            }
        }
    }

    /**
     * storeComment's rules applied to the second store: top-level ids go before the first comment
     * with fewer than 5 replies, and replies are appended under their level-1 id after the
     * first-reply count bump.
     */
    public void storeNewComment(Comment comment) {
        newCommentsById.put(comment.getId(), comment);
        if (comment.getToCommentId() == 0) {
            List<Long> ids = getNewIdsByFound(comment.getFoundId());
            // An empty list falls straight to the append branch. Every held id must resolve in
            // newCommentsById, or the count lookup throws NullPointerException.
            int i = 0;
            while (true) {
                if (i >= ids.size()) {
                    ids.add(comment.getId());
                    break;
                } else if (getNewComment(ids.get(i).longValue()).getSubCommentCount() < 5) {
                    ids.add(i, comment.getId());
                    break;
                } else {
                    i++;
                }
            }
        } else {
            List<Long> ids = getNewIdsByParent(comment.level1CommentId);
            if (ids.size() > 0) {
                Comment newComment = getNewComment(ids.get(0).longValue());
                if (newComment != null && newComment.getSubCommentCount() > 0) {
                    newComment.setSubCommentCount(newComment.getSubCommentCount() + 1);
                }
            }
            ids.add(comment.getId());
        }
    }

    /**
     * Sends a new comment or reply with its client id; the server's cmtid and time come back later
     * through onCommentSent.
     */
    public void sendComment(Comment comment, int type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("found_id", comment.getFoundId());
            jsonObject.put("msg", comment.getMsg());
            jsonObject.put("tocmtid", comment.getToCommentId());
            jsonObject.put("touid", comment.getToUid());
            jsonObject.put("clientid", comment.getClientId());
            jsonObject.put("type", type);
            jsonObject.put("level1_cmt_id", comment.level1CommentId);
            jsonObject.put("level2_cmt_id", comment.level2CommentId);
            jsonObject.put("level", comment.level);
            // Registered before sending, so the acknowledgement can find the comment under the
            // clientid echoed back.
            commentsByClientId.put(comment.getClientId(), comment);
            WebSocketManager.getInstance().sendMessage("comment", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes a sent comment. It takes the id and time from the server, tells one open comment
     * view, raises the found's count and puts the comment at the front of the current user's popup
     * list.
     */
    public void onCommentSent(String json) {
        if (json.length() == 0) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            long commentId = jsonObject.getLong("cmtid");
            String clientId = jsonObject.getString("clientid");
            long createAt = jsonObject.getLong("create_at");
            // An unknown clientid leaves all state unchanged.
            Comment comment = commentsByClientId.get(clientId);
            if (comment != null) {
                comment.setId(commentId);
                comment.setTime(createAt);
                androidx.fragment.app.FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                // Only the first attached view in this order gets the comment: notice popup, then
                // sub-comment popup, then the comment list.
                PopupSubCommentNoticeFragment popupSubCommentNoticeFragment = (PopupSubCommentNoticeFragment) fragmentManager.findFragmentByTag("popup_sub_comment_notice_frag");
                if (popupSubCommentNoticeFragment != null) {
                    popupSubCommentNoticeFragment.onCommentAdded(comment);
                } else {
                    PopupSubCommentFragment popupSubCommentFragment = (PopupSubCommentFragment) fragmentManager.findFragmentByTag("popup_sub_comment_frag");
                    if (popupSubCommentFragment != null) {
                        popupSubCommentFragment.onCommentAdded(comment);
                    } else {
                        CommentFragment commentFragment = (CommentFragment) fragmentManager.findFragmentByTag("comment_frag");
                        if (commentFragment != null) {
                            commentFragment.onCommentAdded(comment);
                        }
                    }
                }
                // Reached only for a known clientid, so the count rises once per matched
                // acknowledgement.
                increaseCommentCount(comment.getFoundId());
                getPopupComments(UserSession.getInstance().getCurrentUser().getUserId()).add(0, comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one to the found's comment number; a found not held by CompanyFoundManager is skipped.
     */
    public void increaseCommentCount(long foundId) {
        FoundData foundData = CompanyFoundManager.getInstance().findFoundById(foundId);
        if (foundData != null) {
            foundData.setMCommentNum(foundData.getMCommentNum() + 1);
        }
    }

    /**
     * Returns the live list for the found, creating and registering an empty one on first use, so
     * callers can add to it directly.
     */
    public List<Long> getCommentIdsByFound(long foundId) {
        List<Long> list = commentIdsByFound.get(foundId);
        if (list != null) {
            return list;
        }
        ArrayList arrayList = new ArrayList();
        commentIdsByFound.put(foundId, arrayList);
        return arrayList;
    }

    /**
     * Lazy, live list as in getCommentIdsByFound, for the second store's top-level ids.
     */
    public List<Long> getNewIdsByFound(long foundId) {
        List<Long> list = newIdsByFound.get(foundId);
        if (list != null) {
            return list;
        }
        ArrayList arrayList = new ArrayList();
        newIdsByFound.put(foundId, arrayList);
        return arrayList;
    }

    /**
     * Lazy, live list of second-store reply ids for a level-1 comment.
     */
    public List<Long> getNewIdsByParent(long parentId) {
        List<Long> list = newIdsByParent.get(parentId);
        if (list != null) {
            return list;
        }
        ArrayList arrayList = new ArrayList();
        newIdsByParent.put(parentId, arrayList);
        return arrayList;
    }

    /**
     * Lazy, live list of main-store reply ids for a level-1 comment.
     */
    public List<Long> getSubIdsByParent(long parentId) {
        List<Long> list = subIdsByParent.get(parentId);
        if (list != null) {
            return list;
        }
        ArrayList arrayList = new ArrayList();
        subIdsByParent.put(parentId, arrayList);
        return arrayList;
    }

    /**
     * Handles a comment query answer. Code 0 fills the second store and reports comment_cout to
     * the comment fragment; code 2 shows a deleted-comment toast; any other code does nothing.
     */
    public void handleCommentResponse(String json) {
        if (json.length() == 0) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            // Both keys are read before code is checked, so a code 2 reply without them throws and
            // shows no toast.
            int commentCount = jsonObject.getInt("comment_cout");
            String records = jsonObject.getString("records");
            if (code == 0) {
                JSONArray jsonArray = new JSONArray(records);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Comment parsedComment = parseComment(jsonArray.getJSONObject(i));
                    if (parsedComment != null) {
                        // These records go to the second store, which syncSubCommentList later
                        // copies into the main one.
                        storeCommentIfAbsent(parsedComment);
                    }
                }
                CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
                if (commentFragment != null) {
                    commentFragment.onCommentCountChanged(commentCount);
                }
            } else if (code == 2) {
                AppUtils.showToast("该评论已被删除", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends getbottlecommentnoticev3 for one notice comment id.
     */
    public void requestBottleCommentNotice(long noticeCommentId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notice_cmtid", noticeCommentId);
            WebSocketManager.getInstance().sendMessage("getbottlecommentnoticev3", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty payload tells the comment fragment the list is empty. A payload that yields no
     * comments, including an unparseable one, triggers neither callback.
     */
    public void handleCommentList(String json) {
        if (json.length() == 0) {
            CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onListEmpty();
            }
            return;
        }
        List<Comment> comments = parseCommentList(json);
        if (comments.size() > 0) {
            CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onNewCommentsLoaded(comments);
            }
        }
    }

    /**
     * Pages older comments for a found from the time of the last listed top-level id. It returns
     * false without sending when none are held, and true otherwise, even if building the message
     * failed.
     */
    public boolean requestOldComments(long foundId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bottleid", foundId);
            List<Long> ids = getCommentIdsByFound(foundId);
            if (ids.size() == 0) {
                return false;
            }
            // The last id must resolve in commentsById, or getTime throws NullPointerException.
            jsonObject.put("lasttime", getComment(ids.get(ids.size() - 1).longValue()).getTime());
            WebSocketManager.getInstance().sendMessage("getbottleoldcommentv3", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public Comment getComment(long id) {
        return commentsById.get(id);
    }

    /**
     * Adds a comment to the main store only when its id is unknown and returns whether it did. It
     * appends to the found or level-1 list without the reply-count ordering of storeComment.
     */
    public boolean addCommentIfAbsent(Comment comment) {
        if (getComment(comment.getId()) != null) {
            return false;
        }
        commentsById.put(comment.getId(), comment);
        if (comment.getToCommentId() == 0) {
            getCommentIdsByFound(comment.getFoundId()).add(comment.getId());
            return true;
        }
        getSubIdsByParent(comment.level1CommentId).add(comment.getId());
        return true;
    }

    /**
     * Returns the live list for the key, creating an empty one first if needed; onCommentSent keys
     * it by the current user id.
     */
    public List<Comment> getPopupComments(long key) {
        List<Comment> list = popupCommentsByUser.get(key);
        if (list != null) {
            return list;
        }
        ArrayList arrayList = new ArrayList();
        popupCommentsByUser.put(key, arrayList);
        return arrayList;
    }

    public Comment getNewComment(long id) {
        return newCommentsById.get(id);
    }

    /**
     * Second-store counterpart of addCommentIfAbsent. Known ids are skipped, and new ones are
     * appended without storeNewComment's ordering or count bump.
     */
    public void storeCommentIfAbsent(Comment comment) {
        if (getNewComment(comment.getId()) != null) {
            return;
        }
        newCommentsById.put(comment.getId(), comment);
        if (comment.getToCommentId() == 0) {
            getNewIdsByFound(comment.getFoundId()).add(comment.getId());
        } else {
            getNewIdsByParent(comment.level1CommentId).add(comment.getId());
        }
    }

    /**
     * Reloads a found's comments into the main store, then tells the comment fragment the data
     * changed; an empty payload reports an empty list instead.
     */
    public void handleCommentsRefresh(String json) {
        if (json.length() == 0) {
            CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onListEmpty();
            }
            return;
        }
        // Hot records are parsed first, so new top-level hot ids are listed before new ids from
        // new_records.
        parseHotComments(json);
        parseNewComments(json);
        CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (commentFragment != null) {
            commentFragment.onDataRefreshed();
        }
    }

    /**
     * Asks the server for a found's comments with get_found_comment.
     */
    public void requestFoundComments(long foundId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("found_id", foundId);
            WebSocketManager.getInstance().sendMessage("get_found_comment", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isNoticeOpen() {
        return noticeOpen;
    }

    /**
     * Returns the held list itself, so changes by callers show in later paging.
     */
    public List<MsgEntry> getNoticeList() {
        return noticeList;
    }

    /**
     * Sends get_notice_record with an empty JSON object.
     */
    public void requestNotices() {
        WebSocketManager.getInstance().sendMessage("get_notice_record", "{}");
    }

    /**
     * Full notice load: it parses both kinds as handleNewNotices does and publishes them as
     * refresh data.
     */
    public void handleNoticeRecords(String json) {
        List<MsgEntry> entries = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int cmtCount = jsonObject.getInt("cmt_count");
            String cmtRecords = jsonObject.getString("cmt_records");
            if (cmtCount > 0) {
                JSONArray cmtArray = new JSONArray(cmtRecords);
                if (cmtArray.length() > 0) {
                    for (int i = 0; i < cmtArray.length(); i++) {
                        Comment comment = parseCommentJson(cmtArray.getJSONObject(i).toString());
                        if (comment != null) {
                            entries.add(new MsgEntry(comment.getNoticeId(), comment, 1));
                        }
                    }
                }
            }
            int loveCount = jsonObject.getInt("love_count");
            String loveRecords = jsonObject.getString("love_records");
            if (loveCount > 0) {
                JSONArray loveArray = new JSONArray(loveRecords);
                if (loveArray.length() > 0) {
                    for (int i = 0; i < loveArray.length(); i++) {
                        MessageRecord record = parseBottleComment(loveArray.getJSONObject(i).toString());
                        if (record != null) {
                            entries.add(entries.size(), new MsgEntry(record.getNoticeId(), record, 2));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The held entries are replaced only when something was parsed; an empty result keeps
            // them, but the fragment still gets the empty batch.
            if (entries.size() > 0) {
                Collections.sort(entries, new Comparator<MsgEntry>() {
                    @Override
                    public int compare(MsgEntry first, MsgEntry second) {
                        return AppUtils.toLongObject(second.id).compareTo(AppUtils.toLongObject(first.id));
                    }
                });
                // A full load replaces the entries held, so none is listed twice.
                noticeList.clear();
                noticeList.addAll(entries);
            }
            MsgCommentFragment msgCommentFragment = (MsgCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("notice_frag");
            if (msgCommentFragment != null) {
                msgCommentFragment.onRefreshData(entries);
            }
        }
    }

    /**
     * Asks for notices newer than the first held id, which is the largest while the list keeps
     * descending order; 0 is sent when nothing is held.
     */
    public void requestNewNotices() {
        long maxId;
        if (noticeList.size() > 0) {
            maxId = noticeList.get(0).id;
        } else {
            maxId = 0;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("max_id", maxId);
            WebSocketManager.getInstance().sendMessage("get_notice_record_new", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutable holder for two long values; it implements Serializable so it can go through Java
     * serialization.
     */
    public static class LongPair implements Serializable {
        public long first;
        public long second;

        public LongPair(long first, long second) {
            this.first = first;
            this.second = second;
        }
    }
}
