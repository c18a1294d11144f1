package com.fendenia.hwdust.bean;

/**
 * A firmware the device can take (GET /device/firmware/{id}/suitable); version looks like
 * "Y1 1.0.4".
 */
public class FirmWareBean extends BaseBean {

    private String version;

    public String getVersion() {
        return version;
    }
}
