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
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
