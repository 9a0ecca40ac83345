// Stand-in for the BlackBerry net.rim.device.api.system.ApplicationDescriptor: the version is the
// running MIDlet's MIDlet-Version property, as the emulator hands it on.
package net.rim.device.api.system;

import org.microemu.MIDletBridge;

public class ApplicationDescriptor {
    public static ApplicationDescriptor currentApplicationDescriptor() {
        return new ApplicationDescriptor();
    }

    public String getVersion() {
        return MIDletBridge.getAppProperty("MIDlet-Version");
    }
}
