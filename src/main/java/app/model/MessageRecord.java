package app.model;

/**
 * Mutable record with public fields; the constructor leaves position at 0, so it changes only
 * through setPosition or direct assignment.
 */
public class MessageRecord {
    public long userId;
    public long groupId;
    public String nickname;
    public String avatarUrl;
    public String content;
    public String extra;
    public long createTime;
    public long updateTime;
    public long expireTime;
    public long position;
    public int status;
    public long time;
    public String userName;
    public String avatar;
    public long postId;
    public String pictures;
    public int type;
    public long commentId;

    public MessageRecord(long userId, long groupId, String nickname, String avatarUrl, String content, String extra, long createTime, long updateTime, long expireTime, int status) {
        this.userId = userId;
        this.groupId = groupId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.extra = extra;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.expireTime = expireTime;
        this.status = status;
        this.time = createTime;
        this.userName = avatarUrl;
        this.avatar = nickname;
        this.postId = updateTime;
        this.pictures = extra;
        this.type = status;
        this.commentId = expireTime;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
