/*
 * Weather readings kept as the strings the service returns. Only temperature and humidity have
 * setters, so they can be overwritten after parsing while the others stay as received.
 */
package com.norratra.iot.entity;

public class WeatherInfos {
    private String temperature;
    private String humidity;
    private String weather;
    private String pollutionIndex;
    private String airCondition;

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getWeather() {
        return weather;
    }

    public String getPollutionIndex() {
        return pollutionIndex;
    }

    public String getAirCondition() {
        return airCondition;
    }
}
