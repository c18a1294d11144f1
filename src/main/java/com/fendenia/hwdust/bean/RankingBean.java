package com.fendenia.hwdust.bean;

/**
 * One city of the air ranking (GET /weather/rank).
 */
public class RankingBean extends BaseBean {

    private String id;
    private String name;
    private int aqi;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAqi() {
        return aqi;
    }
}
