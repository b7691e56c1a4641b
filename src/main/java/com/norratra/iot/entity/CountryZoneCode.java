/*
 * Pairs a country name with its code and a mutable chosen flag, so a picker list can mark an
 * entry; the name and code are fixed at construction.
 */
package com.norratra.iot.entity;

public class CountryZoneCode {
    private String country;
    private String code;
    private boolean chosen;

    public CountryZoneCode(String country, String code, boolean chosen) {
        this.country = country;
        this.code = code;
        this.chosen = chosen;
    }

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
