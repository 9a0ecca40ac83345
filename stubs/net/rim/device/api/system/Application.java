// Stand-in for the BlackBerry net.rim.device.api.system.Application (not available off the device):
// only the members the program calls. MicroEmulator has no BlackBerry event source and no task
// switcher, so listeners are not called back and the program always runs in the foreground.
package net.rim.device.api.system;

public class Application {
    private static final Application current = new Application();

    public static Application getApplication() {
        return current;
    }

    public void addKeyListener(KeyListener l) {
    }

    public void addTrackwheelListener(TrackwheelListener l) {
    }

    public void addSystemListener(SystemListener l) {
    }

    public void addGlobalEventListener(GlobalEventListener l) {
    }

    public boolean isForeground() {
        return true;
    }

    public void requestBackground() {
    }
}
