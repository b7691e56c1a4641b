/*
 * Detail of a scene in two lists. Each scenePerform row names a device (deviceName, customName,
 * deviceTypeId) with its onOff value and instruct command. Each timing row gives a time and a week
 * string. All fields are read-only and filled by deserialization.
 */
package com.norratra.iot.entity;

import java.util.List;

/**
 * What a scene does (scenePerform) and when it runs (timing).
 */
public class SceneModeInfos {
    private List<ScenePerformBean> scenePerform;
    private List<TimingBean> timing;

    public List<ScenePerformBean> getScenePerform() {
        return scenePerform;
    }

    public List<TimingBean> getTiming() {
        return timing;
    }

    public static class ScenePerformBean {
        private String deviceName;
        private String customName;
        private String deviceTypeId;
        /**
         * Kept as a string, so compare it with a string rather than parsing it.
         */
        private String onOff;
        private String instruct;

        public String getDeviceName() {
            return deviceName;
        }

        public String getCustomName() {
            return customName;
        }

        public String getDeviceTypeId() {
            return deviceTypeId;
        }

        /**
         * "1" or "0".
         */
        public String getOnOff() {
            return onOff;
        }

        public String getInstruct() {
            return instruct;
        }
    }

    public static class TimingBean {
        private String time;
        /**
         * One string per row, unlike DeviceTiming's list of week names.
         */
        private String week;

        public String getTime() {
            return time;
        }

        public String getWeek() {
            return week;
        }
    }
}
