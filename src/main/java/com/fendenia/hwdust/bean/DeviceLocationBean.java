/*
 * Holds a location description plus a centre point nested as location.center. Both inner objects
 * are created with the bean, so a new one starts at 0, 0 and callers can set coordinates through
 * getLocation().getCenter() without building the inner objects.
 */
package com.fendenia.hwdust.bean;

/**
 * Stored device location (GET /device/{id}/location). center x is the latitude, y the longitude.
 */
public class DeviceLocationBean extends BaseBean {

    private String description;
    private LocationBean location = new LocationBean();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocationBean getLocation() {
        return location;
    }

    public static class LocationBean extends BaseBean {
        private CenterBean center = new CenterBean();

        public CenterBean getCenter() {
            return center;
        }

        /**
         * The axes here are the reverse of Weather's PointBean, where x is the longitude.
         */
        public static class CenterBean extends BaseBean {
            private double x;
            private double y;

            public double getX() {
                return x;
            }

            public void setX(double x) {
                this.x = x;
            }

            public double getY() {
                return y;
            }

            public void setY(double y) {
                this.y = y;
            }
        }
    }
}
