package app.message;

import app.model.Comment;
import app.model.MessageRecord;

/**
 * One row of the message list: a comment (type 1) or a love record (type 2).
 */
public class MsgEntry {
    public long id;
    // 1 comment, 2 love
    public int type;
    public Comment comment;
    public MessageRecord record;

    public MsgEntry(long id, Comment comment, int type) {
        this.id = id;
        this.comment = comment;
        this.type = type;
    }

    public MsgEntry(long id, MessageRecord record, int type) {
        this.id = id;
        this.record = record;
        this.type = type;
    }
}
