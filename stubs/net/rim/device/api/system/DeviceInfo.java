// Stand-in for the BlackBerry net.rim.device.api.system.DeviceInfo: names a 320x240 device
// (GameCanvas reads the model number from the first two digits).
package net.rim.device.api.system;

public class DeviceInfo {
    public static String getDeviceName() {
        return "8520";
    }
}
