/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. Vibration is the
 * phone's hardware; the emulator has none, so the call is accepted and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }
}
