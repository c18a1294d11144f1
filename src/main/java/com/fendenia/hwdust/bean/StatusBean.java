/*
 * Holds a device's position as longitude and latitude plus six integer settings, settings_00 to
 * settings_05. Every value sits inside a small wrapper whose data field holds the number, so a
 * reading takes two calls, for example getLatitude().getData().
 */
package com.fendenia.hwdust.bean;

/**
 * Device status (GET /device/{id}/status): its position and settings_00 to settings_05.
 */
public class StatusBean extends BaseBean {

    private CoordinateBean longitude;
    private CoordinateBean latitude;
    private SettingBean settings_00;
    private SettingBean settings_01;
    private SettingBean settings_02;
    private SettingBean settings_03;
    private SettingBean settings_04;
    private SettingBean settings_05;

    public CoordinateBean getLongitude() {
        return longitude;
    }

    public CoordinateBean getLatitude() {
        return latitude;
    }

    public SettingBean getSettings_00() {
        return settings_00;
    }

    public SettingBean getSettings_01() {
        return settings_01;
    }

    public SettingBean getSettings_02() {
        return settings_02;
    }

    public SettingBean getSettings_03() {
        return settings_03;
    }

    public SettingBean getSettings_04() {
        return settings_04;
    }

    public SettingBean getSettings_05() {
        return settings_05;
    }

    /**
     * A wrapper is null when the reply omits that key, so check it before calling getData(); the
     * double inside defaults to 0.0.
     */
    public static class CoordinateBean extends BaseBean {
        private double data;

        public double getData() {
            return data;
        }
    }

    public static class SettingBean extends BaseBean {
        private int data;

        public int getData() {
            return data;
        }
    }
}
