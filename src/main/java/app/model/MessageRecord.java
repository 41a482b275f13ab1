/*
 * Holds one message whose constructor fills each value twice. The fields time, userName, avatar,
 * postId, pictures, type and commentId mirror createTime, nickname, avatarUrl, bottleId,
 * imageList, status and expireTime.
 */
package app.model;

/**
 * Mutable record with public fields; the constructor leaves noticeId at 0, so it changes only
 * through setNoticeId or direct assignment.
 */
public class MessageRecord {
    public long id;
    public long uid;
    public String avatarUrl;
    public String nickname;
    public String content;
    public String imageList;
    public long createTime;
    public long bottleId;
    public long expireTime;
    public long noticeId;
    public int status;
    public long time;
    public String userName;
    public String avatar;
    public long postId;
    public String pictures;
    public int type;
    public long commentId;

    public MessageRecord(long id, long uid, String avatarUrl, String nickname, String content, String imageList, long createTime, long bottleId, long expireTime, int status) {
        this.id = id;
        this.uid = uid;
        this.avatarUrl = avatarUrl;
        this.nickname = nickname;
        this.content = content;
        this.imageList = imageList;
        this.createTime = createTime;
        this.bottleId = bottleId;
        this.expireTime = expireTime;
        this.status = status;
        // The mirror copies are made only here. Assigning one public field later does not change
        // its twin, and each String pair shares the same reference.
        this.time = createTime;
        this.userName = nickname;
        this.avatar = avatarUrl;
        this.postId = bottleId;
        this.pictures = imageList;
        this.type = status;
        this.commentId = expireTime;
    }

    public long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(long noticeId) {
        this.noticeId = noticeId;
    }
}
