/*
 * Maps a numeric reading to a quality level and a compass bearing to a wind-direction name.
 * getAirQuality picks a ladder of upper bounds by the type string and returns the first band the
 * value fits. getWindDirection splits the circle into eight named 45-degree sectors.
 */
package com.fendenia.hwdust.utils;

import com.fendenia.hwdust.bean.AirBean;

//用于计算各种公式的工具类
public class AirUtil {

    /**
     * 传入参数range返回相应范围（1——更优 ，2——良好，3——轻度污染，
     * 4——中度污染，5——重度污染，6——严重重度污染）
     *
     * @param range 传入需要计算的值
     * @param air   传入灰尘类型，判断需要比较的阈值
     * @return 质量等级，未知类型返回0
     */
    public static int getAirQuality(double range, String air) {
        // The starting 1 is overwritten on every path, and the final else sets 0 for a type string
        // matching none of the AirBean constants.
        int quality = 1;
        // air must be non-null, because equals is called on it and a null type throws
        // NullPointerException.
        if (air.equals(AirBean.AQI)) {
            // In every ladder each band excludes its lower bound and includes its upper one, so
            // the range > x tests only restate what the previous else already ensured; for AQI,
            // 100 gives 2 and 100.1 gives 3.
            if (range <= 50) {
                quality = 1;
            } else if (range > 50 && range <= 100) {
                quality = 2;
            } else if (range > 100 && range <= 150) {
                quality = 3;
            } else if (range > 150 && range <= 200) {
                quality = 4;
            } else if (range > 200 && range <= 300) {
                quality = 5;
            } else {
                // Values past the last bound land in the top level, and so does NaN, because it
                // fails every comparison.
                quality = 6;
            }
        } else if (air.equals(AirBean.PM2D5)) {
            // Example: a PM2.5 reading of 80 passes 35 and 75 and stops at the 115 bound, giving
            // 3.
            if (range <= 35) {
                quality = 1;
            } else if (range > 35 && range <= 75) {
                quality = 2;
            } else if (range > 75 && range <= 115) {
                quality = 3;
            } else if (range > 115 && range <= 150) {
                quality = 4;
            } else if (range > 150 && range <= 250) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.PM10)) {
            if (range <= 50) {
                quality = 1;
            } else if (range > 50 && range <= 150) {
                quality = 2;
            } else if (range > 150 && range <= 250) {
                quality = 3;
            } else if (range > 250 && range <= 350) {
                quality = 4;
            } else if (range > 350 && range <= 420) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.SO2)) {
            if (range <= 150) {
                quality = 1;
            } else if (range > 150 && range <= 500) {
                quality = 2;
            } else if (range > 500 && range <= 650) {
                quality = 3;
            } else if (range > 650 && range <= 800) {
                quality = 4;
            } else if (range > 800 && range <= 1600) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.NO2)) {
            if (range <= 100) {
                quality = 1;
            } else if (range > 100 && range <= 200) {
                quality = 2;
            } else if (range > 200 && range <= 700) {
                quality = 3;
            } else if (range > 700 && range <= 1200) {
                quality = 4;
            } else if (range > 1200 && range <= 2340) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.CO)) {
            if (range <= 5) {
                quality = 1;
            } else if (range > 5 && range <= 10) {
                quality = 2;
            } else if (range > 10 && range <= 35) {
                quality = 3;
            } else if (range > 35 && range <= 60) {
                quality = 4;
            } else if (range > 60 && range <= 90) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.O3)) {
            if (range <= 160) {
                quality = 1;
            } else if (range > 160 && range <= 200) {
                quality = 2;
            } else if (range > 200 && range <= 300) {
                quality = 3;
            } else if (range > 300 && range <= 400) {
                quality = 4;
            } else if (range > 400 && range <= 800) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.TEMP)) {
            // Temperature has only five levels, so anything above 37 returns 5 and never 6; e.g.
            // 20 falls in (18, 28] and gives 3.
            if (range <= 4) {
                quality = 1;
            } else if (range > 4 && range <= 18) {
                quality = 2;
            } else if (range > 18 && range <= 28) {
                quality = 3;
            } else if (range > 28 && range <= 37) {
                quality = 4;
            } else {
                quality = 5;
            }
        } else if (air.equals(AirBean.HUM)) {
            // Humidity stops at level 4: 50 gives 3 and 70 gives 4.
            if (range <= 20) {
                quality = 1;
            } else if (range > 20 && range <= 40) {
                quality = 2;
            } else if (range > 40 && range <= 65) {
                quality = 3;
            } else {
                quality = 4;
            }
        } else if (air.equals(AirBean.PM1D0)) {
            if (range <= 25) {
                quality = 1;
            } else if (range > 25 && range <= 45) {
                quality = 2;
            } else if (range > 45 && range <= 70) {
                quality = 3;
            } else if (range > 70 && range <= 90) {
                quality = 4;
            } else if (range > 90 && range <= 150) {
                quality = 5;
            } else {
                quality = 6;
            }
        } else if (air.equals(AirBean.CO2)) {
            // CO2 tops out at level 5; e.g. 2000 lies in (1700, 3000] and gives 3.
            if (range <= 800) {
                quality = 1;
            } else if (range > 800 && range <= 1700) {
                quality = 2;
            } else if (range > 1700 && range <= 3000) {
                quality = 3;
            } else if (range > 3000 && range <= 5500) {
                quality = 4;
            } else {
                quality = 5;
            }
        } else if (air.equals(AirBean.CH2O)) {
            // This ladder uses fractional bounds; 0.08 itself still counts as 1, and 0.1 gives 2.
            if (range <= 0.08) {
                quality = 1;
            } else if (range > 0.08 && range <= 0.3) {
                quality = 2;
            } else if (range > 0.3 && range <= 0.5) {
                quality = 3;
            } else if (range > 0.5 && range <= 0.75) {
                quality = 4;
            } else {
                quality = 5;
            }
        } else if (air.equals(AirBean.TVOC)) {
            // TVOC has four levels; 0.4 gives 2 and 1.0 gives 4.
            if (range <= 0.2) {
                quality = 1;
            } else if (range > 0.2 && range <= 0.4) {
                quality = 2;
            } else if (range > 0.4 && range <= 0.8) {
                quality = 3;
            } else {
                quality = 4;
            }
        } else {
            quality = 0;
        }
        return quality;
    }

    /**
     * 传入参数windDirection返回相应风向
     *
     * @param windDirection 风向范围值
     * @return 风向名称
     */
    public static String getWindDirection(double windDirection) {
        String wind = "";
        // Each sector is 45 degrees wide around a compass point, so 22.9 is north, 23 is northeast
        // and 90 is east; negative values also fall into this first branch.
        if (windDirection < 23) {
            wind = "北风";
        } else if (windDirection < 68) {
            wind = "东北风";
        } else if (windDirection < 113) {
            wind = "东风";
        } else if (windDirection < 158) {
            wind = "东南风";
        } else if (windDirection < 203) {
            wind = "南风";
        } else if (windDirection < 248) {
            wind = "西南风";
        } else if (windDirection < 293) {
            wind = "西风";
        } else if (windDirection < 338) {
            wind = "西北风";
        } else {
            // Bearings of 338 or more, including 360 and larger, wrap back to north.
            wind = "北风";
        }
        return wind;
    }
}
