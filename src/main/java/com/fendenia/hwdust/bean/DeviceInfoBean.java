/*
 * Holds a device's id and, under mversion, its firmware and hardware version strings; mversion has
 * no initial value, so it is null when the reply omits it.
 */
package com.fendenia.hwdust.bean;

/**
 * Device information (GET /device/{id}). firmware looks like "Y1 1.0.3".
 */
public class DeviceInfoBean extends BaseBean {

    private String id;
    private MversionBean mversion;

    public String getId() {
        return id;
    }

    public MversionBean getMversion() {
        return mversion;
    }

    public static class MversionBean {
        private String firmware;
        private String hardware;

        public String getFirmware() {
            return firmware;
        }

        public String getHardware() {
            return hardware;
        }
    }
}
