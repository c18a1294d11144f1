/*
 * Models device readings as a list of timestamped entries, each wrapping one set of values: pm10,
 * pm2d5, temperature, humidity, windSpeed and windDirection. The outer list, an entry and its
 * values are each reached through getData() at their level.
 */
package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * Device readings (GET /device/{id}/data/latest and the websocket messages).
 */
public class DeviceDataBean extends BaseBean {

    private List<DataBeanX> data;

    public List<DataBeanX> getData() {
        return data;
    }

    public static class DataBeanX extends BaseBean {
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

        public static class DataBean extends BaseBean {
            /**
             * All six values are primitive doubles, so a value the reply leaves out reads as 0.0
             * and cannot be told apart from a real zero.
             */
            private double pm10;
            private double pm2d5;
            private double temperature;
            private double humidity;
            private double windSpeed;
            private double windDirection;

            public double getPm10() {
                return pm10;
            }

            public double getPm2d5() {
                return pm2d5;
            }

            public double getTemperature() {
                return temperature;
            }

            public double getHumidity() {
                return humidity;
            }

            public double getWindSpeed() {
                return windSpeed;
            }

            public double getWindDirection() {
                return windDirection;
            }
        }
    }
}
