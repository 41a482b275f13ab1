package app.comment;

import app.found.comment.CommentFragment;
import app.model.MessageRecord;
import app.socket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爱心管理类
 * Likes on founds: "hitlove" and "cancelhitlove" change the current user's like, and
 * "getbottlelove" pages through the likers of one found, newest first.
 */
public class BottleLoveManager {
    public static final BottleLoveManager instance = new BottleLoveManager();

    public static BottleLoveManager getInstance() {
        return instance;
    }

    public void sendHitLove(long foundId, Long ownerUid, String content, String ossImgUrl) {
        try {
            JSONObject body = new JSONObject();
            body.put("found_id", foundId);
            body.put("touid", ownerUid);
            body.put("content", content);
            body.put("oss_img_url", ossImgUrl);
            WebSocketManager.getInstance().sendMessage("hitlove", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendCancelHitLove(long hitLoveId, long foundId) {
        try {
            JSONObject body = new JSONObject();
            body.put("hit_love_id", hitLoveId);
            body.put("found_id", foundId);
            WebSocketManager.getInstance().sendMessage("cancelhitlove", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * lastCreateTime is the createtime of the last liker held; 0 asks for the first page.
     */
    public void requestBottleLove(long foundId, long lastCreateTime) {
        try {
            JSONObject body = new JSONObject();
            body.put("found_id", foundId);
            body.put("lasttime", lastCreateTime);
            WebSocketManager.getInstance().sendMessage("getbottlelove", body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapters mark a new like with the placeholder id 1; the real id from the reply replaces
     * it in the database, so the next cancel sends the right id.
     */
    public void onHitLoveCreated(String data) {
        if (data.length() == 0) return;
        try {
            JSONObject json = new JSONObject(data);
            long foundId = json.getLong("found_id");
            long hitLoveId = json.getLong("hit_love_id");
            ActivityHolder.getInstance().getActivity().onHitLoveChanged(foundId, hitLoveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onCancelHitLoveResult(String data) {
        if (data.length() == 0) return;
        try {
            long foundId = new JSONObject(data).getLong("found_id");
            ActivityHolder.getInstance().getActivity().onHitLoveChanged(foundId, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Likers are built in the positional order CommentManager.parseBottleComment uses, which
     * FoundCommentAdapter reads back (avatarUrl holds the face url, nickname the nickname). The
     * fragment is told even for an empty page, so its load-more footer stops.
     */
    public void handleBottleLove(String data) {
        List<MessageRecord> list = new ArrayList<>();
        try {
            if (data.length() > 0) {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    long id = item.getLong("id");
                    long uid = item.getLong("uid");
                    String nickname = item.getString("nickname");
                    String faceUrl = item.getString("faceurl");
                    long createTime = item.getLong("createtime");
                    list.add(new MessageRecord(id, uid, faceUrl, nickname, "", "", createTime, 0, 0, 0));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            CommentFragment frag = (CommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("comment_frag");
            if (frag != null) {
                frag.onLovesLoaded(list);
            }
        }
    }
}
