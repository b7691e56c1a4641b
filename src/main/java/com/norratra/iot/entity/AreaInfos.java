/*
 * Deserialized province entry with its city list, each level carrying its own checked flag for
 * selection in a list. The two levels are independent: setting a province's flag changes none of
 * its cities' flags.
 */
package com.norratra.iot.entity;

import java.util.List;

/**
 * One province of the weather service's city list. checked is a local selection flag.
 */
public class AreaInfos {
    private String province;
    private List<CityBean> city;
    private boolean checked;

    public String getProvince() {
        return province;
    }

    public List<CityBean> getCity() {
        return city;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class CityBean {
        private String city;
        private boolean checked;

        public String getCity() {
            return city;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
