/*
 * Describes one menu row: a title, optional content text, optional picture and icon resource, and
 * flags for arrow, badge and enabled state. Builder writes straight into a single MenuItem that it
 * creates up front, and build returns that same object. Calling build twice therefore gives one
 * shared item, and later Builder calls still change it. After building, only showBadge and enable
 * can be changed.
 */
package com.norratra.iot.entity;

/**
 * One row of the settings-style menus. The no-arg constructor makes a divider (null title); rows
 * come from the Builder and show the arrow unless told otherwise.
 */
public class MenuItem {
    private String title;
    private String content;
    private String picture;
    private int icon;
    /**
     * Defaults to true, so both the no-arg constructor and the Builder show the arrow unless
     * showArrow(false) is called.
     */
    private boolean showArrow = true;
    private boolean showBadge;
    /**
     * Defaults to false, so a row from the Builder is disabled unless enable(true) is called.
     */
    private boolean enable;

    public MenuItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Base64 image data, or null.
     */
    public String getPicture() {
        return picture;
    }

    /**
     * 0 unless icon was called on the Builder.
     */
    public int getIcon() {
        return icon;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public static class Builder {
        private final MenuItem item = new MenuItem();

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder icon(int icon) {
            item.icon = icon;
            return this;
        }

        public Builder content(String content) {
            item.content = content;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            item.showArrow = showArrow;
            return this;
        }

        public Builder showBadge(boolean showBadge) {
            item.showBadge = showBadge;
            return this;
        }

        public Builder picture(String picture) {
            item.picture = picture;
            return this;
        }

        public Builder enable(boolean enable) {
            item.enable = enable;
            return this;
        }

        public MenuItem build() {
            return item;
        }
    }
}
