/*
 * Maps the weather and air replies into nested beans: content lists one entry per city or station,
 * each with its id, name, province, point and a data block. The data block carries three lists:
 * air readings, current weather readings and a daily wrapper whose own data holds the forecast
 * days. Reaching one forecast day walks content, getData(), getDaily(), an element, getData(),
 * getDaily() and then the day, and every reference on that path is null when the reply lacks it.
 */
package com.fendenia.hwdust.bean;

import java.util.List;

/**
 * Weather and air of cities or stations (GET /weather/near and /weather/data).
 */
public class Weather extends BaseBean {

    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public static class ContentBean extends BaseBean {
        private String id;
        private String name;
        private String province;
        private PointBean point;
        private DataBeanXXXX data;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getProvince() {
            return province;
        }

        public PointBean getPoint() {
            return point;
        }

        public DataBeanXXXX getData() {
            // getData() is the only route to air, weather and forecast, so an entry without data
            // yields no readings at all.
            return data;
        }

        /**
         * x is the longitude, y the latitude.
         */
        public static class PointBean extends BaseBean {
            private double x;
            private double y;

            public double getX() {
                return x;
            }

            public double getY() {
                return y;
            }
        }

        public static class DataBeanXXXX extends BaseBean {
            /**
             * Each list is null when the reply omits it and may be empty, so check before reading
             * an element such as get(0).
             */
            private List<AirBean> air;
            private List<WeatherBean> weather;
            /**
             * Not the forecast itself: each DailyBeanX wraps a data object whose daily list holds
             * the days.
             */
            private List<DailyBeanX> daily;

            public List<AirBean> getAir() {
                return air;
            }

            public List<WeatherBean> getWeather() {
                return weather;
            }

            public List<DailyBeanX> getDaily() {
                return daily;
            }

            /**
             * Unlike WeatherBean and DailyBean, an air entry has no timestamp, so a reading
             * carries no time of its own.
             */
            public static class AirBean extends BaseBean {
                private DataBeanXXX data;

                public DataBeanXXX getData() {
                    return data;
                }

                /**
                 * OutdoorHistoryBean reuses this class for its hourly readings, so adding,
                 * renaming or retyping a field here changes how both replies are read.
                 */
                public static class DataBeanXXX extends BaseBean {
                    /**
                     * aqi is a double here but an int in RankingBean, so a value like 57.0 must be
                     * cast or rounded before it is compared with a ranking entry or shown as a
                     * whole number.
                     */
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

            /**
             * The current weather.
             */
            public static class WeatherBean extends BaseBean {
                /**
                 * Epoch milliseconds.
                 */
                private long timestamp;
                private DataBeanXX data;

                public long getTimestamp() {
                    return timestamp;
                }

                public DataBeanXX getData() {
                    return data;
                }

                public static class DataBeanXX extends BaseBean {
                    /**
                     * Weather code 0 to 31; the icon is the asset "<code>.png".
                     */
                    private int code;
                    private String text;
                    /**
                     * temperature and humidity are doubles, so text built with String.valueOf
                     * shows 21.0 rather than 21 unless formatted.
                     */
                    private double temperature;
                    private double humidity;
                    /**
                     * Text here, while DeviceDataBean carries windDirection as a double, so the
                     * two do not convert into each other directly.
                     */
                    private String wind_direction;
                    private double wind_scale;

                    public int getCode() {
                        return code;
                    }

                    public String getText() {
                        return text;
                    }

                    public double getTemperature() {
                        return temperature;
                    }

                    public double getHumidity() {
                        return humidity;
                    }

                    public String getWind_direction() {
                        return wind_direction;
                    }

                    public double getWind_scale() {
                        return wind_scale;
                    }
                }
            }

            public static class DailyBeanX extends BaseBean {
                private DataBeanX data;

                public DataBeanX getData() {
                    return data;
                }

                public static class DataBeanX extends BaseBean {
                    /**
                     * The forecast, one entry per day; the weather screen reads eight.
                     */
                    private List<DailyBean> daily;

                    /**
                     * Returned as is; the bean sets no length, so a reader wanting eight days must
                     * check size() first, or get(7) on a shorter list throws
                     * IndexOutOfBoundsException.
                     */
                    public List<DailyBean> getDaily() {
                        return daily;
                    }

                    public static class DailyBean extends BaseBean {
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
                             * high and low are separate values; the bean does not check that high
                             * is at least low.
                             */
                            private double high;
                            private double low;
                            /**
                             * code_day and code_night are doubles while the current code is an
                             * int; building an asset name from them needs an int cast first, since
                             * String.valueOf(5.0) + ".png" gives "5.0.png", not "5.png".
                             */
                            private double code_day;
                            private double code_night;
                            private String text_day;
                            private String text_night;
                            private String wind_direction;
                            private double wind_scale;

                            public double getHigh() {
                                return high;
                            }

                            public double getLow() {
                                return low;
                            }

                            public double getCode_day() {
                                return code_day;
                            }

                            public double getCode_night() {
                                return code_night;
                            }

                            public String getText_day() {
                                return text_day;
                            }

                            public String getText_night() {
                                return text_night;
                            }

                            public String getWind_direction() {
                                return wind_direction;
                            }

                            public double getWind_scale() {
                                return wind_scale;
                            }
                        }
                    }
                }
            }
        }
    }
}
