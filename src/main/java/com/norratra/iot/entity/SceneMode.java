/*
 * Holds a scene's server fields plus the transient resId. After parsing, only sceneName,
 * delayTime, isEnabled and resId can change, so the UI can rename a scene, set its delay, switch
 * it on or off and attach a picture. The three-argument constructor builds a built-in scene with
 * no id.
 */
package com.norratra.iot.entity;

/**
 * A scene. conditionName is "手动执行", "定时执行", "sunrise" or "sunset"; time and delayTime are
 * "HH:mm". resId is the local picture of a built-in scene.
 */
public class SceneMode {
    private String id;
    private String sceneName;
    private String conditionName;
    private String conditionId;
    private String createAt;
    private String province;
    private String city;
    private String timingId;
    private String time;
    private String delayTime;
    /**
     * An int flag, kept as the server sends it.
     */
    private int isEnabled;
    /**
     * Transient, so it is never serialized and is 0 for scenes parsed from the server.
     */
    private transient int resId;

    public SceneMode() {
    }

    public SceneMode(String sceneName, int resId, String conditionName) {
        this.sceneName = sceneName;
        this.resId = resId;
        this.conditionName = conditionName;
    }

    public String getId() {
        return id;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getConditionName() {
        return conditionName;
    }

    public String getConditionId() {
        return conditionId;
    }

    public String getCreateAt() {
        return createAt;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getTimingId() {
        return timingId;
    }

    public String getTime() {
        return time;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public int getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
