package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * Hourly air history of a city (GET /weather/data with start and duration).
 */
public class OutdoorHistoryBean extends BaseBean {

    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public static class ContentBean {
        private DataBeanX data;

        public DataBeanX getData() {
            return data;
        }

        public static class DataBeanX {
            private List<AirBean> air;

            public List<AirBean> getAir() {
                return air;
            }

            public static class AirBean {
                /**
                 * Epoch milliseconds.
                 */
                private long timestamp;
                private DataBean data;

                public long getTimestamp() {
                    return timestamp;
                }

                public DataBean getData() {
                    return data;
                }

                public static class DataBean {
                    private double aqi;
                    private double pm25;
                    private double pm10;
                    private double so2;
                    private double no2;
                    private double co;
                    private double o3;

                    public double getAqi() {
                        return aqi;
                    }

                    public double getPm25() {
                        return pm25;
                    }

                    public double getPm10() {
                        return pm10;
                    }

                    public double getSo2() {
                        return so2;
                    }

                    public double getNo2() {
                        return no2;
                    }

                    public double getCo() {
                        return co;
                    }

                    public double getO3() {
                        return o3;
                    }
                }
            }
        }
    }
}
