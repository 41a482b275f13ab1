// Stand-in for Xiaomi MiPush's message (com.xiaomi.mipush.sdk), which no registry serves.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    public String content, topic, alias, userAccount;

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
