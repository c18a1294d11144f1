/*
 * Keeps app settings in one private SharedPreferences file through a lazily created single
 * instance: the session cookie, an integer code, a guide flag and a saved Wi-Fi name and password.
 * getInstance must run before any getter or setter, because the static preferences and editor are
 * created only on its first call. Every setter writes synchronously with commit.
 */
package com.fendenia.hwdust.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String DEFAULT_SP_FILE = "skyNo1";
    private static final String COOKIE = "cookie";
    private static final String OLD_CODE = "oldcode";
    private static final String GUIDE = "guide";
    private static final String SSID = "SSID";
    private static final String PASSWORD = "password";
    private static SharedPreferences.Editor editor;
    private static SharedPreferences sp;
    private static SPUtil spUtil;

    private SPUtil() {
    }

    /**
     * Only the Context from the first call is used; later calls return the same instance whatever
     * Context they pass.
     */
    public static SPUtil getInstance(Context context) {
        if (spUtil == null) {
            spUtil = new SPUtil();
            sp = context.getSharedPreferences(DEFAULT_SP_FILE, Context.MODE_PRIVATE);
            editor = sp.edit();
        }
        return spUtil;
    }

    /**
     * 清除cookie
     */
    public void logout() {
        editor.remove(COOKIE);
        editor.commit();
    }

    /**
     * 设置cookie
     *
     * @param cookie cookie值
     */
    public void setCookie(String cookie) {
        editor.putString(COOKIE, cookie);
        editor.commit();
    }

    /**
     * 获取cookie
     *
     * @return cookie值，未设置时为空字符串
     */
    public String getCookie() {
        return sp.getString(COOKIE, "");
    }

    public void setOldCode(int oldcode) {
        editor.putInt(OLD_CODE, oldcode);
        editor.commit();
    }

    public int getOldCode() {
        return sp.getInt(OLD_CODE, 0);
    }

    public void setGuide(boolean guide) {
        editor.putBoolean(GUIDE, guide);
        editor.commit();
    }

    public boolean getGuide() {
        // Reads true until setGuide(false) has been stored.
        return sp.getBoolean(GUIDE, true);
    }

    /************************wifi**************************/
    public void setWifiInfo(String connId, String pwd) {
        editor.putString(SSID, connId);
        editor.putString(PASSWORD, pwd);
        editor.commit();
    }

    public String getWifiInfo() {
        // Joins the name and password with a comma; when nothing is stored, each part becomes the
        // text null, giving "null,null".
        return sp.getString(SSID, null) + "," + sp.getString(PASSWORD, null);
    }
}
