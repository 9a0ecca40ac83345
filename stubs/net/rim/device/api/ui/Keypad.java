// Stand-in for the BlackBerry net.rim.device.api.ui.Keypad: a BlackBerry key code holds the key's
// character in its upper 16 bits and the status in the lower ones.
package net.rim.device.api.ui;

public final class Keypad {
    public static int key(int keycode) {
        return keycode >>> 16;
    }

    public static char map(int key, int status) {
        return (char) key;
    }
}
