/*
 * Holds a device's configuration as plain fields read and written through accessors, with no
 * checks and no defaults beyond null.
 */
package com.fendenia.hwdust.bean;

/**
 * Device configuration.
 */
public class ConfigBean extends BaseBean {

    private String deviceId;
    private String upgradeVersion;
    private String weatherId;
    /**
     * A separate object from upgradeVersion, so each holds its own version string and nothing
     * keeps the two in step; null until setUpgrading is called.
     */
    private UpgradingBean upgrading;

    public String getUpgradeVersion() {
        return upgradeVersion;
    }

    public void setUpgradeVersion(String upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }

    public String getWeatherId() {
        return weatherId;
    }

    public void setWeatherId(String weatherId) {
        this.weatherId = weatherId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public UpgradingBean getUpgrading() {
        return upgrading;
    }

    public void setUpgrading(UpgradingBean upgrading) {
        this.upgrading = upgrading;
    }


    /**
     * Static, so an UpgradingBean can be created without any enclosing ConfigBean.
     */
    public static class UpgradingBean {
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
