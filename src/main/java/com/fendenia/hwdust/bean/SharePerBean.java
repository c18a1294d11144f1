/*
 * Describes one share of a device with another account: ids, type, creation time, granted
 * authorizations, a customized name and a linked id. The user's name and nickname are attached
 * afterwards through setUserInfoBean, the only setter of the outer bean.
 */
package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * A user the device is shared with (GET /adapter/{id}/shareAdapters). userInfoBean is not in the
 * reply; the app fills it from GET /user/info.
 */
public class SharePerBean extends BaseBean {

    private String id;
    private String type;
    private String accountId;
    /**
     * Epoch milliseconds as a numeric string.
     */
    private String createTime;
    private List<String> authorizations;
    private CustomizeBean customize;
    private LinkedBean linked;
    private UserInfoBean userInfoBean;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Kept as text, so it must be parsed, for example with Long.parseLong, before use as a time;
     * that call throws NumberFormatException on a non-numeric or empty value.
     */
    public String getCreateTime() {
        return createTime;
    }

    public List<String> getAuthorizations() {
        return authorizations;
    }

    public CustomizeBean getCustomize() {
        return customize;
    }

    public LinkedBean getLinked() {
        return linked;
    }

    public UserInfoBean getUserInfoBean() {
        return userInfoBean;
    }

    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.userInfoBean = userInfoBean;
    }

    /**
     * Distinct from DeviceListBean's CustomizeBean and LinkedBean despite the names: these do not
     * extend BaseBean, and one type cannot stand in for the other.
     */
    public static class CustomizeBean {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class LinkedBean {
        private String id;

        public String getId() {
            return id;
        }
    }

    /**
     * Name and nickname of the account (GET /user/info).
     */
    public static class UserInfoBean {
        private String name;
        private String nickname;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }
}
