package com.fendenia.hwdust.bean;

/**
 * A city found by the search (GET /weather/search). Cities without a point are not listed.
 */
public class CityBean extends BaseBean {

    private String name;
    private PointBean point;

    public String getName() {
        return name;
    }

    public PointBean getPoint() {
        return point;
    }

    /**
     * x is the longitude, y the latitude.
     */
    public static class PointBean {
        private double x;
        private double y;

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }
}
