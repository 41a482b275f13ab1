/*
 * Holds one found's fields with a fourteen-argument constructor and a get/set pair per field. The
 * boxed Long fields can carry null, while the int and long fields always hold a number, 0 if never
 * set. The getter and setter names keep each field's m prefix.
 */
package com.callevex.moyu.bean;

/**
 * A found (post) as FoundDataDao stores it in FOUND_DATA. A null mId means the row is not stored
 * yet. mCreateTime is in seconds; mSystemOpen is 0 for everyone, 4 for the author only.
 */
public class FoundData {
    public Long mId;
    /**
     * Boxed, so unlike the primitive counters further down it can be null when no value was given.
     */
    public Long mFoundId;
    public Long mCompanyId;
    public Long mUid;
    public String mNickname;
    public String mFaceurl;
    public String mContent;
    /**
     * A primitive; a new object holds 0 until set, and it cannot represent an absent value.
     */
    public int mLoveNum;
    /**
     * Seconds, so it must be multiplied by 1000 for millisecond APIs: 90 becomes 90000.
     */
    public long mCreateTime;
    public String mOssImgUrl;
    public long mHitLoveId;
    public int mCommentNum;
    public String mTopic;
    /**
     * Only 0 and 4 carry the meanings given above; this class itself does not check the value.
     */
    public int mSystemOpen;

    /**
     * Positional parameters with runs of the same type (four Longs, then two Strings) mean swapped
     * arguments still compile; callers must follow this exact order.
     */
    public FoundData(Long mId, Long mFoundId, Long mCompanyId, Long mUid, String mNickname, String mFaceurl, String mContent, int mLoveNum, long mCreateTime, String mOssImgUrl, long mHitLoveId, int mCommentNum, String mTopic, int mSystemOpen) {
        this.mId = mId;
        this.mFoundId = mFoundId;
        this.mCompanyId = mCompanyId;
        this.mUid = mUid;
        this.mNickname = mNickname;
        this.mFaceurl = mFaceurl;
        this.mContent = mContent;
        this.mLoveNum = mLoveNum;
        this.mCreateTime = mCreateTime;
        this.mOssImgUrl = mOssImgUrl;
        this.mHitLoveId = mHitLoveId;
        this.mCommentNum = mCommentNum;
        this.mTopic = mTopic;
        this.mSystemOpen = mSystemOpen;
    }

    public Long getMId() {
        return this.mId;
    }

    public void setMId(Long mId) {
        this.mId = mId;
    }

    public Long getMFoundId() {
        return this.mFoundId;
    }

    public void setMFoundId(Long mFoundId) {
        this.mFoundId = mFoundId;
    }

    public Long getMCompanyId() {
        return this.mCompanyId;
    }

    public void setMCompanyId(Long mCompanyId) {
        this.mCompanyId = mCompanyId;
    }

    public Long getMUid() {
        return this.mUid;
    }

    public void setMUid(Long mUid) {
        this.mUid = mUid;
    }

    public String getMNickname() {
        return this.mNickname;
    }

    public void setMNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public String getMFaceurl() {
        return this.mFaceurl;
    }

    public void setMFaceurl(String mFaceurl) {
        this.mFaceurl = mFaceurl;
    }

    public String getMContent() {
        return this.mContent;
    }

    public void setMContent(String mContent) {
        this.mContent = mContent;
    }

    public int getMLoveNum() {
        return this.mLoveNum;
    }

    public void setMLoveNum(int mLoveNum) {
        this.mLoveNum = mLoveNum;
    }

    public long getMCreateTime() {
        return this.mCreateTime;
    }

    public void setMCreateTime(long mCreateTime) {
        this.mCreateTime = mCreateTime;
    }

    public String getMOssImgUrl() {
        return this.mOssImgUrl;
    }

    public void setMOssImgUrl(String mOssImgUrl) {
        this.mOssImgUrl = mOssImgUrl;
    }

    public long getMHitLoveId() {
        return this.mHitLoveId;
    }

    public void setMHitLoveId(long mHitLoveId) {
        this.mHitLoveId = mHitLoveId;
    }

    public int getMCommentNum() {
        return this.mCommentNum;
    }

    public void setMCommentNum(int mCommentNum) {
        this.mCommentNum = mCommentNum;
    }

    public String getMTopic() {
        return this.mTopic;
    }

    public void setMTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public int getMSystemOpen() {
        return this.mSystemOpen;
    }

    public void setMSystemOpen(int mSystemOpen) {
        this.mSystemOpen = mSystemOpen;
    }
}
