package com.fendenia.hwdust.bean;

/**
 * Reply of the geocoder (GET /geocoder/v2/): status 0 means result holds the address.
 */
public class LocatonInfoBean extends BaseBean {

    private int status;
    private ResultBean result;

    public int getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
