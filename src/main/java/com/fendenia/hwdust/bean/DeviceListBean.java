package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * One entry of the user's device list (GET /adapter). deviceDataBean, statusBean and
 * deviceLocationBean are not in the reply; the app fills them from later requests.
 */
public class DeviceListBean extends BaseBean {

    private String id;
    private LinkedBean linked;
    private CustomizeBean customize;
    private List<String> authorizations;
    private DeviceDataBean deviceDataBean;
    private StatusBean statusBean;
    private DeviceLocationBean deviceLocationBean;

    public String getId() {
        return id;
    }

    public LinkedBean getLinked() {
        return linked;
    }

    public CustomizeBean getCustomize() {
        return customize;
    }

    public List<String> getAuthorizations() {
        return authorizations;
    }

    public DeviceDataBean getDeviceDataBean() {
        return deviceDataBean;
    }

    public void setDeviceDataBean(DeviceDataBean deviceDataBean) {
        this.deviceDataBean = deviceDataBean;
    }

    public StatusBean getStatusBean() {
        return statusBean;
    }

    public void setStatusBean(StatusBean statusBean) {
        this.statusBean = statusBean;
    }

    public DeviceLocationBean getDeviceLocationBean() {
        return deviceLocationBean;
    }

    public void setDeviceLocationBean(DeviceLocationBean deviceLocationBean) {
        this.deviceLocationBean = deviceLocationBean;
    }

    /**
     * The device behind this entry; its id looks like "Y1-00A1B2C3".
     */
    public static class LinkedBean extends BaseBean {
        private String id;

        public String getId() {
            return id;
        }
    }

    public static class CustomizeBean extends BaseBean {
        private String name;
        /**
         * Last visit, epoch milliseconds.
         */
        private long visitTime;

        public String getName() {
            return name;
        }

        public long getVisitTime() {
            return visitTime;
        }
    }
}
