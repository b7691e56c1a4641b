/*
 * Holds a room's server fields plus two transient fields, picRes and checked, that serializers
 * honouring transient skip. The three constructors serve different uses: empty for
 * deserialization, name plus local picture for built-in entries, and id, name, icon and checked
 * for a selection list. equals and hashCode use the same four fields, as hash-based collections
 * require.
 */
package com.norratra.iot.entity;

import java.util.Objects;

/**
 * A room of the user. icon is a Base64 PNG; picRes and checked are local. Equality covers the
 * server fields only, so a reloaded but unchanged list keeps its hash code.
 */
public class Room {
    private String id;
    private String roomName;
    private String icon;
    private int deviceTotal;
    /**
     * A drawable resource id for rooms built with the two-argument constructor; 0 otherwise.
     */
    private transient int picRes;
    private transient boolean checked;

    public Room() {
    }

    public Room(String roomName, int picRes) {
        this.roomName = roomName;
        this.picRes = picRes;
    }

    public Room(String id, String roomName, String icon, boolean checked) {
        this.id = id;
        this.roomName = roomName;
        this.icon = icon;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getIcon() {
        return icon;
    }

    public int getDeviceTotal() {
        return deviceTotal;
    }

    public int getPicRes() {
        return picRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof Room)) {
            return false;
        }
        Room room = (Room) o;
        // checked and picRes are left out, so toggling a selection never changes equality.
        return deviceTotal == room.deviceTotal && Objects.equals(id, room.id)
                && Objects.equals(roomName, room.roomName) && Objects.equals(icon, room.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, roomName, icon, deviceTotal);
    }
}
