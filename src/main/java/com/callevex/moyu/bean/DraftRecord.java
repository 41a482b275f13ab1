/*
 * Holds a publish draft's fields for DraftRecordDao. The DAO builds drafts through the
 * nine-argument constructor in column order and writes them back through the getters.
 */
package com.callevex.moyu.bean;

/**
 * The one publish draft kept by DatabaseManager. imglist joins image paths with '&'; pravite is
 * 0 for everyone, 1 for the author only. A null id means the row is not stored yet.
 */
public class DraftRecord {
    /**
     * Stays null until DraftRecordDao.updateKeyAfterInsert writes the new row id into it.
     */
    public Long id;
    public String title;
    public String content;
    public String topicname;
    public String imglist;
    public String location;
    /**
     * Coordinates are kept as strings, matching the TEXT columns the DAO creates, so no number
     * parsing happens on save or load.
     */
    public String longitude;
    public String latitude;
    /**
     * A primitive, so it can never be null; this matches the NOT NULL PRAVITE column. A draft made
     * with the empty constructor has 0.
     */
    public int pravite;

    /**
     * Argument order follows columns 0 to 8 of DRAFT_RECORD, which is the order
     * DraftRecordDao.readEntity passes cursor values in.
     */
    public DraftRecord(Long id, String title, String content, String topicname, String imglist, String location, String longitude, String latitude, int pravite) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.topicname = topicname;
        this.imglist = imglist;
        this.location = location;
        this.longitude = longitude;
        this.latitude = latitude;
        this.pravite = pravite;
    }

    /**
     * Leaves every string and the id null and pravite 0, which counts as a not-yet-stored draft.
     */
    public DraftRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopicname() {
        return this.topicname;
    }

    public void setTopicname(String topicname) {
        this.topicname = topicname;
    }

    public String getImglist() {
        return this.imglist;
    }

    public void setImglist(String imglist) {
        this.imglist = imglist;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getPravite() {
        return this.pravite;
    }

    public void setPravite(int pravite) {
        this.pravite = pravite;
    }
}
