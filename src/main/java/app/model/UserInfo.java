/*
 * Holds one user's profile, bound accounts, membership, verification state and class list in
 * public fields, which the setters and several same-value getters also reach. The constructor
 * fills the profile and bound-account fields. Phone, invite codes, membership and verification
 * come later through their setters and read "", 0 or false until then. isGuest decides guest
 * status from the three account fields together. addClassInfo, removeClassInfo, updateClassInfo
 * and setClassInfoId edit the class list in place, finding entries by server id or by client id.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user as the server describes it (see UserSession.parseUser). Several screens read the same
 * value under different names; each such getter returns the one field.
 */
public class UserInfo {
    public boolean isMine;
    public long uid;
    public int sex;
    public String nickname;
    public String avatarUrl;
    public long birthday;
    public String openId;
    public String openIdQq;
    public String regId;
    public String signDesc;

    /**
     * These start as "" rather than null, so isGuest and string callers see an unset phone or code
     * as empty.
     */
    public String tel = "";
    public String inviteCode = "";
    public String bindInviteCode = "";

    public boolean proMember = false;
    public int proProduct = 0;
    public String proCreateAt = "";
    public String proEndAt = "";

    // 0 none, 1 clock-in, 2 work card, 3 contract
    public int approveType = 0;
    // 0 pending, 1 approved, 2 failed
    public int approveResult = 0;

    /**
     * Starts as an empty list, not null, so getClassCount and the loops below can run before any
     * class is added.
     */
    public List<ClassInfo> classInfos = new ArrayList<>();
    public boolean classInfoRequested = false;

    /**
     * uid arrives as a boxed Long and is unboxed into the field, so a null uid throws
     * NullPointerException here. Fields not in the parameter list keep their declared defaults.
     */
    public UserInfo(boolean isMine, Long uid, int sex, String nickName, String headUrl, long birthday, String openId, String openIdQq, String regId, String signDesc) {
        this.isMine = isMine;
        this.uid = uid;
        this.sex = sex;
        this.nickname = nickName;
        this.avatarUrl = headUrl;
        this.birthday = birthday;
        this.openId = openId;
        this.openIdQq = openIdQq;
        this.regId = regId;
        this.signDesc = signDesc;
    }

    // uid
    public long getUid() {
        return uid;
    }

    public long getUserId() {
        return uid;
    }

    // sex
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    // nickname
    public String getNickname() {
        return nickname;
    }

    public String getUserName() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    // avatar
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAvatar() {
        return avatarUrl;
    }

    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }

    public void setFaceUrl(String url) {
        this.avatarUrl = url;
    }

    // WeChat open_id, "" for a guest
    public String getOpenId() {
        return openId;
    }

    public String getWechatId() {
        return openId;
    }

    public String getCompany() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    // QQ open_id_qq
    public String getQqId() {
        return openIdQq;
    }

    // sign_desc
    public String getIntro() {
        return signDesc;
    }

    public String getDescription() {
        return signDesc;
    }

    public void setSignDesc(String signDesc) {
        this.signDesc = signDesc;
    }

    // tel
    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPhone() {
        return tel;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setBindInviteCode(String bindInviteCode) {
        this.bindInviteCode = bindInviteCode;
    }

    /**
     * Writes the four membership values together, so product and dates are replaced as one set.
     */
    public void setProMember(boolean proMember, int product, String createAt, String endAt) {
        this.proMember = proMember;
        this.proProduct = product;
        this.proCreateAt = createAt;
        this.proEndAt = endAt;
    }

    // approve_type
    public int getApproveType() {
        return approveType;
    }

    public int getVerifyState() {
        return approveType;
    }

    public int getIdentity() {
        return approveType;
    }

    // approve_result
    public int getApproveResult() {
        return approveResult;
    }

    public int getVerifyResult() {
        return approveResult;
    }

    public int getStatus() {
        return approveResult;
    }

    public void setApprove(int type, int result) {
        this.approveType = type;
        this.approveResult = result;
    }

    public void setApproveState(int type, int result) {
        setApprove(type, result);
    }

    /**
     * No WeChat, QQ or phone account is bound.
     */
    public boolean isGuest() {
        // All three fields must be empty, and null and "" both count as empty. Example: openId "",
        // openIdQq null and tel "x" gives false, because tel is set.
        return isEmpty(openId) && isEmpty(openIdQq) && isEmpty(tel);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---------------------------------------------------------------- classes

    public List<ClassInfo> getClassInfos() {
        // Returns the list itself, not a copy, so a caller that changes it changes this user's
        // classes.
        return classInfos;
    }

    public int getClassCount() {
        return classInfos.size();
    }

    /**
     * A placeholder (saved locally, id not yet known) is appended. An entry from the server
     * replaces the entry with the same id, so a repeated list reply adds nothing twice.
     */
    public void addClassInfo(ClassInfo info, boolean placeholder) {
        // Placeholders keep ClassInfo's default id 0 until setClassInfoId runs, so matching them
        // by id would let a second placeholder overwrite the first. They are appended instead.
        if (!placeholder) {
            for (int i = 0; i < classInfos.size(); i++) {
                if (classInfos.get(i).id == info.id) {
                    // Replacing keeps the entry's position. Example: ids [5, 0, 9] and a server
                    // entry with id 9 → index 2 is replaced and the size stays 3.
                    classInfos.set(i, info);
                    return;
                }
            }
        }
        classInfos.add(info);
    }

    public void removeClassInfo(long id) {
        // Only the first entry with this id is removed; an unknown id changes nothing.
        for (int i = 0; i < classInfos.size(); i++) {
            if (classInfos.get(i).id == id) {
                classInfos.remove(i);
                return;
            }
        }
    }

    public void updateClassInfo(long id, String city, String school, int classType, String major, String enterYear, String classNumber) {
        // Changes the matching object in place, so anything holding that same ClassInfo sees the
        // new values. The parameters map to ClassInfo's field names: classType to degree,
        // enterYear to grade and classNumber to className.
        for (ClassInfo info : classInfos) {
            if (info.id == id) {
                info.city = city;
                info.school = school;
                info.degree = classType;
                info.major = major;
                info.grade = enterYear;
                info.className = classNumber;
                return;
            }
        }
    }

    /**
     * Gives the placeholder saved under clientId the id the server assigned.
     */
    public void setClassInfoId(String clientId, long id) {
        for (ClassInfo info : classInfos) {
            // clientId is the receiver of equals, so it must not be null. Entries that keep the
            // default clientId "" never match a non-empty clientId, and only the first match gets
            // the id.
            if (clientId.equals(info.clientId)) {
                info.id = id;
                return;
            }
        }
    }

    public static class ClassInfo implements Serializable {
        /**
         * 0 until a server id is set through addClassInfo's replacement or setClassInfoId.
         */
        public long id = 0;
        /**
         * setClassInfoId matches on this value to give a locally saved entry its server id.
         */
        public String clientId = "";
        public String city;
        public String school;
        public String major;
        // enter year, e.g. "2015级"
        public String grade;
        // class number, e.g. "3班"
        public String className;
        // class type: 1 大学, 2 高中, 3 初中, 4 小学
        public int degree;

        public ClassInfo(String city, String school, int classType, String major, String enterYear, String classNumber) {
            this.city = city;
            this.school = school;
            this.degree = classType;
            this.major = major;
            this.grade = enterYear;
            this.className = classNumber;
        }
    }
}
