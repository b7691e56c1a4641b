/*
 * Holds one message record for a message list. It has display fields (icon, title, description,
 * badge, relative time), delivery fields and statuses, and a content/extras pair whose types the
 * caller chooses. The string constants name message kinds, but nothing in this class reads them,
 * and setType accepts any string. All state is plain fields with getters and setters, and nothing
 * is validated.
 */
package com.norratra.iot.entity;

public class MessageType<Content, Extras> {
    /**
     * The first five constants name individual events and the last three name categories.
     * MessageTypeList has fields called ShareMessage, Alarm and DeviceMessage, which match the
     * three category values.
     */
    public static final String TYPE_SHARE_RECEIVED = "ShareReceive";
    public static final String TYPE_SHARE_SHARED = "DeviceShare";
    public static final String TYPE_DEVICE_ONLINE = "Online";
    public static final String TYPE_DEVICE_OFFLINE = "Offline";
    public static final String TYPE_DEVICE_ERROR = "Fault";

    public static final String TYPE_SHARE = "ShareMessage";
    public static final String TYPE_ALARM = "Alarm";
    public static final String TYPE_DEVICE = "DeviceMessage";

    private int icon;
    private String title;
    private String type;
    private String description;
    private String timeDiff;
    private boolean showBadge;
    private String messageId;
    private String toPlatform;
    private String toAudience;
    private String notificationTitle;
    private String msgTitle;
    /**
     * Typed by the Content parameter, so the same class can carry a different payload type for
     * each message kind without casting.
     */
    private Content content;
    private Extras extras;
    /**
     * Integer statuses with no meaning fixed here. All three start at 0 unless a setter, or the
     * four-argument constructor for readStatus, changes them.
     */
    private int readStatus;
    private int clearStatus;
    private int receiveStatus;
    private int sendCode;
    /**
     * A long with no unit fixed in this class. timeDiff is a separate string and is not computed
     * from it.
     */
    private long createAt;

    public MessageType(){}

    /**
     * Sets only the four display values. Every other field keeps its Java default (null, false or
     * 0), so type, content and createAt must be set separately.
     */
    public MessageType(int icon, String title, String description, int readStatus) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.readStatus = readStatus;
    }

    public String getTitle() {
        return title;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(String timeDiff) {
        this.timeDiff = timeDiff;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getToPlatform() {
        return toPlatform;
    }

    public void setToPlatform(String toPlatform) {
        this.toPlatform = toPlatform;
    }

    public String getToAudience() {
        return toAudience;
    }

    public void setToAudience(String toAudience) {
        this.toAudience = toAudience;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getClearStatus() {
        return clearStatus;
    }

    public void setClearStatus(int clearStatus) {
        this.clearStatus = clearStatus;
    }

    public int getSendCode() {
        return sendCode;
    }

    public void setSendCode(int sendCode) {
        this.sendCode = sendCode;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
