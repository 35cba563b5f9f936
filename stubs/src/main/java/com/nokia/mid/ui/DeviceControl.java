// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibra is a device
// that this host does not have: starting and stopping it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
