// Stand-in for the BlackBerry net.rim.device.api.system.GlobalEventListener.
package net.rim.device.api.system;

public interface GlobalEventListener {
    void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
