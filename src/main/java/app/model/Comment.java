/*
 * Model of a comment built by one of two constructors: the server one with id, likes and avatar,
 * or the local one with a client id before sending. Both constructors pass the level-1 id, the
 * level-2 id and the level through private setters. Each setter writes one value into every alias
 * field, so all alias names read the same after construction. Writing one public alias field later
 * changes only that field. copy rebuilds through the server constructor, then copies the fields it
 * does not take. The getters are aliases that return these same fields.
 */
package app.model;

import java.io.Serializable;

/**
 * A comment on a found. Comments from the server carry their id; a comment being sent carries a
 * client id until the server echoes it back with the real id and time. Several screens read one
 * value under different names; the getters and the duplicate public fields all hold that value.
 */
public class Comment implements Serializable {
    public long id;
    /**
     * Stays "" for server comments unless copy carries it over.
     */
    public String clientId = "";
    /**
     * Neither constructor sets it; only setNoticeId or copy does, otherwise it stays 0.
     */
    public long noticeId;
    public long uid;
    public String nickname;
    public String avatar;
    public String msg;
    public long foundId;
    public long toUid;
    public String toNickname;
    // the immediate parent, 0 = top level
    public long toCommentId;
    public String toMsg;
    public String pictures;
    // seconds
    public long time;
    public int praiseNum;
    // > 0 when liked by the current user
    public long ownPraise;
    /**
     * Left at 0 by both constructors; set through setSubCommentCount, setReplyCount or copy.
     */
    public int subCommentCount;

    // level-1 id (thread root), under each name the callers use
    public long level1CommentId;
    public long parentId;
    public long replyParentId;
    public long rootCommentId;

    // level-2 id, under each name the callers use
    public long level2CommentId;
    public long topCommentId;
    public long replyRootId;
    public long replyToId;

    // 1 top, 2 reply to top, 3 deeper
    public int level;
    public int type;

    public boolean firstNew = false;

    /**
     * From the server.
     */
    public Comment(long id, long uid, String faceUrl, String nickname, String msg, long foundId, long toUid, String toNickname, long toCommentId, String toMsg, String pictures, long time, int praiseNum, long ownPraise, long level1Id, long level2Id, int level) {
        // The server's face URL is stored in avatar.
        this.id = id;
        this.uid = uid;
        this.avatar = faceUrl;
        this.nickname = nickname;
        this.msg = msg;
        this.foundId = foundId;
        this.toUid = toUid;
        this.toNickname = toNickname;
        this.toCommentId = toCommentId;
        this.toMsg = toMsg;
        this.pictures = pictures;
        this.time = time;
        this.praiseNum = praiseNum;
        this.ownPraise = ownPraise;
        setLevel1Id(level1Id);
        setLevel2Id(level2Id);
        setLevel(level);
    }

    /**
     * Written locally, before sending.
     */
    public Comment(String clientId, long uid, String nickname, String avatar, String msg, long foundId, long toUid, String toNickname, long toCommentId, String toMsg, String pictures, long time, long level1Id, long level2Id, int level) {
        // id, praiseNum and ownPraise stay 0 for a local comment until the server's echo gives the
        // real values.
        this.clientId = clientId;
        this.uid = uid;
        this.nickname = nickname;
        this.avatar = avatar;
        this.msg = msg;
        this.foundId = foundId;
        this.toUid = toUid;
        this.toNickname = toNickname;
        this.toCommentId = toCommentId;
        this.toMsg = toMsg;
        this.pictures = pictures;
        this.time = time;
        setLevel1Id(level1Id);
        setLevel2Id(level2Id);
        setLevel(level);
    }

    /**
     * For example, setLevel1Id(42) leaves level1CommentId, parentId, replyParentId and
     * rootCommentId all at 42.
     */
    private void setLevel1Id(long value) {
        level1CommentId = value;
        parentId = value;
        replyParentId = value;
        rootCommentId = value;
    }

    private void setLevel2Id(long value) {
        level2CommentId = value;
        topCommentId = value;
        replyRootId = value;
        replyToId = value;
    }

    /**
     * type always mirrors level here (1 top, 2 reply to top, 3 deeper).
     */
    private void setLevel(int value) {
        level = value;
        type = value;
    }

    public Comment copy() {
        // The alias ids are rebuilt from level1CommentId and level2CommentId, so a copy loses any
        // value written directly into one of the other alias fields.
        Comment c = new Comment(id, uid, avatar, nickname, msg, foundId, toUid, toNickname, toCommentId, toMsg, pictures, time, praiseNum, ownPraise, level1CommentId, level2CommentId, level);
        c.clientId = clientId;
        c.noticeId = noticeId;
        c.subCommentCount = subCommentCount;
        c.firstNew = firstNew;
        return c;
    }

    /**
     * getKey and getData return this same object, not a copy, so changes made through them affect
     * the original.
     */
    public Comment getKey() {
        return this;
    }

    public Comment getData() {
        return this;
    }

    // id
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Same value as getId.
     */
    public long getCommentId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(long noticeId) {
        this.noticeId = noticeId;
    }

    // uid
    public long getUserId() {
        return uid;
    }

    public long getUid() {
        return uid;
    }

    // nickname
    public String getUserName() {
        return nickname;
    }

    public String getUsername() {
        return nickname;
    }

    public String getNickname() {
        return nickname;
    }

    // avatar
    public String getAvatar() {
        return avatar;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    // msg
    public String getContent() {
        return msg;
    }

    public String getMsg() {
        return msg;
    }

    // time (seconds)
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCreateTime() {
        return time;
    }

    // foundId
    public long getFoundId() {
        return foundId;
    }

    public long getTargetId() {
        return foundId;
    }

    public long getPostId() {
        return foundId;
    }

    public long getToUid() {
        return toUid;
    }

    // toNickname
    public String getReplyName() {
        return toNickname;
    }

    public String getReplyNickname() {
        return toNickname;
    }

    public String getTargetUserName() {
        return toNickname;
    }

    public String getReplyContent() {
        return toMsg;
    }

    // toCommentId, the immediate parent
    public long getParentId() {
        // Returns toCommentId, the immediate parent, not the parentId field. For example, a level
        // 3 reply with toCommentId 57 and level-1 id 42 gives getParentId() 57, while the parentId
        // field holds 42.
        return toCommentId;
    }

    public long getToCommentId() {
        return toCommentId;
    }

    // level-1 id
    public long getParentRef() {
        // Use this for the thread root; getParentId gives the direct parent instead.
        return level1CommentId;
    }

    // sub-comment count
    public int getSubCommentCount() {
        return subCommentCount;
    }

    public void setSubCommentCount(int count) {
        this.subCommentCount = count;
    }

    public int getReplyCount() {
        return subCommentCount;
    }

    /**
     * setReplyCount and setSubCommentCount both write subCommentCount.
     */
    public void setReplyCount(int count) {
        this.subCommentCount = count;
    }

    public int getSubCount() {
        return subCommentCount;
    }

    // praiseNum
    public int getLikeCount() {
        return praiseNum;
    }

    public int getLoveNum() {
        return praiseNum;
    }

    // ownPraise
    public long getLikedAt() {
        // Returns ownPraise, the same value as getLoveId.
        return ownPraise;
    }

    public long getLoveId() {
        return ownPraise;
    }

    /**
     * True only when ownPraise is above 0; zero or a negative value reads as not liked.
     */
    public boolean isLiked() {
        return ownPraise > 0;
    }
}
