package app.model;

/**
 * Mutable record with public fields; the constructor leaves noticeId at 0, so it changes only
 * through setNoticeId or direct assignment.
 */
public class MessageRecord {
    public long userId;
    public long groupId;
    public String avatarUrl;
    public String nickname;
    public String content;
    public String extra;
    public long createTime;
    public long updateTime;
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

    public MessageRecord(long userId, long groupId, String avatarUrl, String nickname, String content, String extra, long createTime, long updateTime, long expireTime, int status) {
        this.userId = userId;
        this.groupId = groupId;
        this.avatarUrl = avatarUrl;
        this.nickname = nickname;
        this.content = content;
        this.extra = extra;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.expireTime = expireTime;
        this.status = status;
        this.time = createTime;
        this.userName = nickname;
        this.avatar = avatarUrl;
        this.postId = updateTime;
        this.pictures = extra;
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
