/*
 * Groups a type label with a double num and an int max, all set once by the constructor yet public
 * and mutable.
 */
package com.fendenia.hwdust.bean;

public class StationDataBean {

    public String type;
    public double num;

    public int max;

    public StationDataBean(String type, double num, int max) {
        this.type = type;
        this.num = num;
        this.max = max;
    }
}
