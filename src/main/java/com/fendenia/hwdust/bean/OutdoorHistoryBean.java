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

            /**
             * One hour's reading, in the same shape as the air readings of {@link Weather}.
             */
            public static class AirBean {
                /**
                 * Epoch milliseconds.
                 */
                private long timestamp;
                private Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX data;

                public long getTimestamp() {
                    return timestamp;
                }

                public Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX getData() {
                    return data;
                }
            }
        }
    }
}
