/*
 * Carries one device's history as plain getters and setters: an earliest sample, a latest sample
 * and a list of records, each pairing a timestamp and recordCount with a set of readings. The
 * earliest and latest readings share one field layout, while each record's readings use humidity
 * and temperature and add tvoc, so code moving values between them must map fields by hand. No
 * method checks or derives anything; every value is exactly what was last set, and primitives left
 * unset read as 0.
 */
package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * History for one device: the earliest and latest samples plus a list of records.
 */
public class HistoryBean extends BaseBean {

    /**
     * Null until setDeviceId is called; nothing in this bean checks it against anything else.
     */
    private String deviceId;
    /**
     * Null until setEarliesttData is called, so readers must check it before reaching into its
     * data.
     */
    private EarliesttDataBean earliesttData;
    /**
     * Null until setLatestData is called; its timestamp and recordCount are independent of the
     * size of data, since nothing here computes them.
     */
    private LatestDataBean latestData;
    /**
     * setData keeps the caller's list reference and getData hands back that same list, so edits on
     * either side are shared; null until set, and no order of records is enforced.
     */
    private List<RecordBean> data;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public EarliesttDataBean getEarliesttData() {
        return earliesttData;
    }

    public void setEarliesttData(EarliesttDataBean earliesttData) {
        this.earliesttData = earliesttData;
    }

    public LatestDataBean getLatestData() {
        return latestData;
    }

    public void setLatestData(LatestDataBean latestData) {
        this.latestData = latestData;
    }

    public List<RecordBean> getData() {
        return data;
    }

    public void setData(List<RecordBean> data) {
        this.data = data;
    }

    /**
     * Earliest sample with its timestamp and recordCount.
     */
    public static class EarliesttDataBean {

        /**
         * Primitive, so an object built without a timestamp reads 0 rather than null, and a caller
         * cannot tell an absent value from a real 0.
         */
        private long timestamp;
        private int recordCount;
        /**
         * Unlike the primitive timestamp and recordCount beside it, this one is null until setData
         * is called.
         */
        private DataBean data;

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(int recordCount) {
            this.recordCount = recordCount;
        }

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * Readings named hum and temp, with no tvoc.
         */
        public static class DataBean {

            /**
             * Every reading is a primitive double defaulting to 0.0, so a reading that was never
             * set looks the same as a measured 0.0.
             */
            private double ch2o;
            private double co2;
            private double hum;
            private double pm2d5;
            private double temp;
            private double pm1d0;

            private double pm10;

            public double getCh2o() {
                return ch2o;
            }

            public void setCh2o(double ch2o) {
                this.ch2o = ch2o;
            }

            public double getCo2() {
                return co2;
            }

            public void setCo2(double co2) {
                this.co2 = co2;
            }

            public double getHum() {
                return hum;
            }

            public void setHum(double hum) {
                this.hum = hum;
            }

            public double getPm2d5() {
                return pm2d5;
            }

            public void setPm2d5(double pm2d5) {
                this.pm2d5 = pm2d5;
            }

            public double getTemp() {
                return temp;
            }

            public void setTemp(double temp) {
                this.temp = temp;
            }

            public double getPm1d0() {
                return pm1d0;
            }

            public void setPm1d0(double pm1d0) {
                this.pm1d0 = pm1d0;
            }


            public double getPm10() {
                return pm10;
            }

            public void setPm10(double pm10) {
                this.pm10 = pm10;
            }
        }
    }

    /**
     * Same shape as EarliesttDataBean but a separate type with its own nested sample class, so an
     * instance of one cannot be assigned to the other.
     */
    public static class LatestDataBean {

        private long timestamp;
        private int recordCount;
        private LatestSampleBean data;


        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(int recordCount) {
            this.recordCount = recordCount;
        }

        public LatestSampleBean getData() {
            return data;
        }

        public void setData(LatestSampleBean data) {
            this.data = data;
        }

        /**
         * Same fields as EarliesttDataBean.DataBean.
         */
        public static class LatestSampleBean {

            /**
             * Field names and types match EarliesttDataBean.DataBean one for one, so converting
             * between them is a getter-to-setter copy of seven doubles.
             */
            private double ch2o;
            private double co2;
            private double hum;
            private double pm2d5;
            private double temp;
            private double pm1d0;

            private double pm10;

            public double getCh2o() {
                return ch2o;
            }

            public void setCh2o(double ch2o) {
                this.ch2o = ch2o;
            }

            public double getCo2() {
                return co2;
            }

            public void setCo2(double co2) {
                this.co2 = co2;
            }

            public double getHum() {
                return hum;
            }

            public void setHum(double hum) {
                this.hum = hum;
            }

            public double getPm2d5() {
                return pm2d5;
            }

            public void setPm2d5(double pm2d5) {
                this.pm2d5 = pm2d5;
            }

            public double getTemp() {
                return temp;
            }

            public void setTemp(double temp) {
                this.temp = temp;
            }

            public double getPm1d0() {
                return pm1d0;
            }

            public void setPm1d0(double pm1d0) {
                this.pm1d0 = pm1d0;
            }


            public double getPm10() {
                return pm10;
            }

            public void setPm10(double pm10) {
                this.pm10 = pm10;
            }
        }
    }

    /**
     * One element of HistoryBean's data list; each element holds its own timestamp, recordCount
     * and readings.
     */
    public static class RecordBean {
        /**
         * Taken as given: nothing here sorts records by it or compares it with the earliest and
         * latest timestamps.
         */
        private long timestamp;
        private int recordCount;
        private SampleBean data;

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getRecordCount() {
            return recordCount;
        }

        public void setRecordCount(int recordCount) {
            this.recordCount = recordCount;
        }

        public SampleBean getData() {
            return data;
        }

        public void setData(SampleBean data) {
            this.data = data;
        }

        /**
         * To fill this from a LatestSampleBean, hum maps to humidity, temp maps to temperature,
         * the other five copy by name, and tvoc stays 0.0 because the source has no such field.
         */
        public static class SampleBean {

            private double ch2o;
            private double co2;
            private double humidity;
            private double pm2d5;
            /**
             * Named temperature here but temp in the earliest and latest samples; both are
             * doubles, so values carry over unchanged.
             */
            private double temperature;
            private double pm1d0;
            private double tvoc;
            private double pm10;

            public double getTvoc() {
                return tvoc;
            }

            public void setTvoc(double tvoc) {
                this.tvoc = tvoc;
            }

            public double getCh2o() {
                return ch2o;
            }

            public void setCh2o(double ch2o) {
                this.ch2o = ch2o;
            }

            public double getCo2() {
                return co2;
            }

            public void setCo2(double co2) {
                this.co2 = co2;
            }

            public double getPm2d5() {
                return pm2d5;
            }

            public void setPm2d5(double pm2d5) {
                this.pm2d5 = pm2d5;
            }

            public double getHumidity() {
                return humidity;
            }

            public void setHumidity(double humidity) {
                this.humidity = humidity;
            }

            public double getTemperature() {
                return temperature;
            }

            public void setTemperature(double temperature) {
                this.temperature = temperature;
            }

            public double getPm1d0() {
                return pm1d0;
            }

            public void setPm1d0(double pm1d0) {
                this.pm1d0 = pm1d0;
            }


            public double getPm10() {
                return pm10;
            }

            public void setPm10(double pm10) {
                this.pm10 = pm10;
            }
        }
    }
}
