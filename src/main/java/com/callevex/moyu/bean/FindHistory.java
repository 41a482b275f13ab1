/*
 * Holds one search-history row for FindHistoryDao, which builds it through the three-argument
 * constructor and saves it through the getters.
 */
package com.callevex.moyu.bean;

/**
 * One search keyword; localTime is the device time in ms when it was searched.
 */
public class FindHistory {
    /**
     * Null until FindHistoryDao.updateKeyAfterInsert writes the new row id back.
     */
    public Long id;
    public String content;
    /**
     * Primitive, so it cannot be null, matching the NOT NULL LOCAL_TIME column.
     */
    public long localTime;

    public FindHistory(Long id, String content, long localTime) {
        this.id = id;
        this.content = content;
        this.localTime = localTime;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getLocalTime() {
        return this.localTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }
}
