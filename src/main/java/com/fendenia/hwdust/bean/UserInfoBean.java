/*
 * Describes the signed-in account in three parts: customize with avatar and nickname, verified,
 * and authentication with the login name; verified and authentication both carry a phone and an
 * email. Each part is a separate object reached by its getter and is null if the reply lacks it.
 */
package com.fendenia.hwdust.bean;

/**
 * The logged-in user (GET /user). It is also stored as JSON in the local database.
 */
public class UserInfoBean extends BaseBean {

    private CustomizeBean customize;
    private VerifiedBean verified;
    private AuthenticationBean authentication;

    public CustomizeBean getCustomize() {
        return customize;
    }

    public VerifiedBean getVerified() {
        return verified;
    }

    public AuthenticationBean getAuthentication() {
        return authentication;
    }

    /**
     * avatar has only a getter, so the nickname is the one customize value the bean lets callers
     * change.
     */
    public static class CustomizeBean extends BaseBean {
        private String avatar;
        private String nickname;

        public String getAvatar() {
            return avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }

    /**
     * The phone and email that have been verified.
     */
    public static class VerifiedBean extends BaseBean {
        /**
         * This phone and email are separate fields from those in AuthenticationBean; setting one
         * pair leaves the other as it was, so a change meant for both needs both setters.
         */
        private String phone;
        private String email;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /**
     * The names the user can log in with.
     */
    public static class AuthenticationBean extends BaseBean {
        private String name;
        private String phone;
        private String email;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
