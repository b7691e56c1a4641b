package com.norratra.iot.entity;

/**
 * toggle() must leave isOn() returning the opposite of before.
 */
public interface IToggle {
    /**
     * Sets this instance's toggled state.
     * @param on new toggle state
     */
    void setOn(boolean on);

    /**
     * @return true if this instance is toggled on
     */
    boolean isOn();

    /**
     * Toggles the state. Changed to the opposite state.
     */
    void toggle();
}
