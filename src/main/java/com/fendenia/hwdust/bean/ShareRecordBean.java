package com.fendenia.hwdust.bean;

/**
 * A share link of a device (GET /adapter/{id}/shareLinks).
 */
public class ShareRecordBean extends BaseBean {

    private String id;
    private String name;
    /**
     * Expiry, epoch milliseconds.
     */
    private long expires;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getExpires() {
        return expires;
    }
}
