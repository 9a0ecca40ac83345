/*
 * Adapts a MIDP Canvas to RIM devices. The constructor reads the first two digits of the device
 * name to choose screen size and input flags, allocates a back buffer of that size and registers
 * itself for key, trackwheel, system and global events. Raw key and trackwheel events are turned
 * into soft key constants and Canvas key codes and passed to keyPressed and keyReleased, while
 * system and global events call hideNotify and showNotify. paint renders paintContent into the
 * back buffer, copies it to the screen and can overlay the log. Static helpers draw soft key
 * icons, image regions and RGB data inside the current clip, and gunzipStream inflates a stream
 * into memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

import net.rim.device.api.compress.GZIPInputStream;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;

/// Canvas base for RIM devices: device setup, key mapping, system events
/// and the debug log overlay.
///

public abstract class GameCanvas extends Canvas implements KeyListener, TrackwheelListener, GlobalEventListener,
		SystemListener2 {
	// Soft key and keypad code and defintions:
	public static final int SOFT_KEY_LEFT = 2000;
	/**
	 * mapKeyCode returns SOFT_KEY_LEFT and SOFT_KEY_RIGHT for Keypad keys 17 and 18, and
	 * handleNavKey absorbs them. KEY_LEFT_SOFT and KEY_RIGHT_SOFT are the codes that actually
	 * reach keyPressed and keyReleased.
	 */
	public static final int SOFT_KEY_RIGHT = 2001;
	public static final int KEY_RIGHT_SOFT = -7;
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_CLEAR = -9;
	public static final int KEY_ENTER = 10;
	public static final int KEY_E = 101;
	public static final int KEY_R = 114;
	public static final int KEY_F = 102;
	public static final int KEY_C = 99;
	public static final int KEY_X = 120;
	public static final int KEY_Z = 122;
	public static final int KEY_S = 115;
	public static final int KEY_W = 119;
	public static final int KEY_D = 100;
	public static final int KEY_I = 105;
	public static final int KEY_O = 111;
	public static final int KEY_L = 108;
	public static final int KEY_PAD_ALT = 165;
	public static final int KEY_M = 109;
	public static final int KEY_N = 110;
	public static final int KEY_J = 106;
	public static final int KEY_U = 117;
	public static final int KEY_K = 107;
	public static final int KEY_0 = 48;
	public static final int KEY_Q = 113;
	public static final int KEY_A = 97;

	public static int lastKeyCode = -1;
	/**
	 * Return value of most listener callbacks here. The constructor sets it true for several
	 * device codes, so those events are reported as handled.
	 */
	public static boolean consumeEvents = false;
	public static final boolean DEBUG_ENABLED = false;
	// Device specific variables:
	public static boolean softKeysBelow = true;
	public static boolean hasFocusKeys = true;
	public static boolean hasTrackwheelRepeat = false;
	/**
	 * When true, drawImageRegion draws untransformed regions with a clip and drawImage instead of
	 * drawRegion.
	 */
	public static boolean nativeRegions = true;
	/**
	 * Defaults to 320x240. The constructor overwrites both values for the known device codes and
	 * then sizes backBuffer from them.
	 */
	public static int screenHeight = 240, screenWidth = 320;
	/**
	 * Set to the first two digits of the device name. parseInt throws if those characters are not
	 * digits, which makes construction fail.
	 */
	public static int deviceCode = 88;
	public static boolean batteryChanged = false, batteryLow = false;
	public static boolean powerSuspended = false;
	public static boolean trackwheelScrolled = false;
	public static String deviceName;
	public static boolean showLog = false;
	static int maxLogLines = 4;
	/**
	 * Holds at most maxLogLines entries, because logLine drops the oldest entry when the limit is
	 * reached.
	 */
	static Vector logLines = new Vector(maxLogLines);
	/**
	 * Time of the previous overlay draw. drawFpsOverlay measures the frame rate from the gap
	 * between it and now.
	 */
	static long lastFrameTime = 0L;

	/**
	 * Sized to screenWidth x screenHeight. paint renders paintContent into it and then copies it
	 * to the screen at 0,0.
	 */
	public Image backBuffer = null;
	public Graphics backGraphics = null;

	public static long appForegroundGuid = -1270659756336956134L;
	public static long appBackgroundGuid = -8246942408779309615L;
	/**
	 * On devices 81 and 82, eventOccurred ignores events with this guid when both data values are
	 * 0.
	 */
	public static long appEventGuid = 945659952435832745L;

	public static char pendingChar;
	public static char keyChar;

	/**
	 * cycleKeypadChar state: the last character it returned and when it returned it. A press
	 * within 1500 ms of the last one steps to the next character in the group.
	 */
	private static long lastKeypadTime = 0;
	private static char lastKeypadChar = (char) 0;
	/**
	 * Each row is one group. The first entry is the character a key produces, and repeated presses
	 * step through the later entries and then wrap back to the first.
	 */
	static final char[][] KEYPAD_CYCLE_TABLE = { { 'Q', 'W' }, { 'E', 'R', '1' }, { 'T', 'Y', '2' }, { 'U', 'I', '3' },
			{ 'O', 'P' }, { 'A', 'S' }, { 'D', 'F', '4' }, { 'G', 'H', '5' }, { 'J', 'K', '6' }, { 'L' }, { 'Z', 'X' },
			{ 'C', 'V', '7' }, { 'B', 'N', '8' }, { 'M', '9' }, { ' ', '0' } };
	/**
	 * Set by cycleKeypadChar. It is true when a press starts a new group or comes more than 1500
	 * ms after the previous one. It is false when the press cycles within the same group or when
	 * the character belongs to no group.
	 */
	public static boolean cycleReset = true;

	private static int lastKeypadIndex = 0;
	public static char lastKeyChar;
	public int debugIndex = 0;

	/**
	 * Time the right soft key went down, or -1 while the key is not held. keyRepeat compares
	 * against it.
	 */
	public static long backPressTime = -1;
	public static Image softkeyLeftIcon, softkeyRightIcon;
	public static Image softkeyIcons[];
	/**
	 * Side values for drawSoftKey. 1 and 2 draw the left and right icons. SOFTKEY_ICON_BASE plus n
	 * draws softkeyIcons[n].
	 */
	public static int SOFTKEY_ALIGN_LEFT = 1, SOFTKEY_ALIGN_RIGHT = 2, SOFTKEY_ICON_BASE = 3;
	/**
	 * Changed only by enableAlternateLayout and disableAlternateLayout, and both require
	 * softKeysBelow to be false. It changes which icons are loaded and how 36, 71, '\n', '#' and
	 * '@' are mapped.
	 */
	public static boolean alternateLayout = false;

	public GameCanvas() {
		deviceName = DeviceInfo.getDeviceName();
		deviceCode = Integer.parseInt(deviceName.substring(0, 2));

		// Device 91 is folded into 82, so it takes the 82 settings and the 81/82-only key and
		// event handling.
		if (deviceCode == 91) {
			deviceCode = 82;
		}

		if (deviceCode == 87) {
			softKeysBelow = false;
			hasFocusKeys = false;
			hasTrackwheelRepeat = false;
			nativeRegions = true;
		} else if (deviceCode == 83) {
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = false;
			consumeEvents = true;
		} else if (deviceCode == 81) {
			consumeEvents = true;

			screenHeight = 260;
			screenWidth = 240;

			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = true;
		} else if (deviceName.equals("9020") || (deviceCode == 97)) {
			screenHeight = 360;
			screenWidth = 480;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = false;
			consumeEvents = true;
		} else if (deviceCode == 90) {
			screenHeight = 320;
			screenWidth = 480;
			softKeysBelow = false;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = false;
			consumeEvents = true;
		} else if (deviceCode == 89) {
			screenHeight = 360;
			screenWidth = 480;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = true;
			consumeEvents = true;
		} else if (deviceCode == 82) {
			screenHeight = 320;
			screenWidth = 240;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = false;
			consumeEvents = true;
		} else if (deviceCode == 96) {
			screenHeight = 360;
			screenWidth = 480;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = false;
			consumeEvents = true;
		} else if (deviceCode == 85) {
			// This branch leaves nativeRegions at its current value, which is the initializer's
			// true unless something changed it.
			screenHeight = 240;
			screenWidth = 320;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			consumeEvents = true;
		} else {
			screenHeight = 240;
			screenWidth = 320;
			softKeysBelow = true;
			hasFocusKeys = true;
			hasTrackwheelRepeat = false;
			nativeRegions = true;
		}
		// Created only after the branches above, because screenWidth and screenHeight must be
		// final first.
		backBuffer = Image.createImage(screenWidth, screenHeight);

		// From here on the callbacks below receive device events. loadSoftKeyImages runs last
		// because it reads the softKeysBelow value chosen above.
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addTrackwheelListener(this);
		Application.getApplication().addSystemListener(this);
		Application.getApplication().addGlobalEventListener(this);
		loadSoftKeyImages();
	}


	/// system listener methods
	public void batteryGood() {
		batteryLow = false;
	}

	public void batteryLow() {
		batteryLow = true;
	}

	public void batteryStatusChange(int status) {
		batteryChanged = true;
	}

	public void powerOff() {
		// Destroys the midlet through its static instance before marking power as suspended.
		GloftPG09.getInstance().destroyApp(true);
		powerSuspended = true;
	}

	public void powerUp() {
		powerSuspended = false;
	}

	/**
	 * Backlight off hides the canvas. Backlight on shows it only while the application is in the
	 * foreground.
	 */
	public void backlightStateChange(boolean on) {
		if (!on) {
			hideNotify();
		} else {
			if (on || !powerSuspended) {
				if( Application.getApplication().isForeground())
				{
					showNotify();
				}
			}
		}
	}

	public void cradleMismatch(boolean mismatch) {

	}

	@Override
	public void fastReset() {

	}

	public void powerOffRequested(int reason) {
		powerSuspended = true;
	}

	public void usbConnectionStateChange(int usbState) {
		// State 1 while in the foreground triggers hideNotify followed by showNotify. All other
		// states are ignored.
		switch (usbState) {
			case 1:
				if(Application.getApplication().isForeground())
				{
					// hide and show to force clearing and reparenting
					hideNotify();
					showNotify();
				}
				break;
			default:
				break;
		}

	}

	public void paint(Graphics g) {

		// Brief pause before drawing the frame.
		try {
			Thread.sleep(2);
		} catch (Throwable t) {
		}

		// The Graphics object is fetched from the back buffer every frame. paintContent is empty
		// here, so subclasses supply the drawing.
		backGraphics = backBuffer.getGraphics();
		paintContent(backGraphics);
		g.drawImage(backBuffer, 0, 0, 0);

		if (showLog) {
			// The overlay is drawn onto the screen's Graphics after the copy, so it sits on top of
			// the frame.
			drawFpsOverlay(g);
		}
	}

	public void paintContent(Graphics g) {
	}

	public static String getVersion() {
		return net.rim.device.api.system.ApplicationDescriptor.currentApplicationDescriptor().getVersion();
	}

	/**
	 * Events are dropped when isPaused is true and the app is in the background. Devices other
	 * than 81 and 82 handle events directly, and 81 and 82 go through handleSystemEvent.
	 */
	public void eventOccurred(final long guid, final int data0, final int data1, Object object0, Object object1) {
		if (isPaused() && !Application.getApplication().isForeground())
		{

			return;
		}

		if (deviceCode != 81 && deviceCode != 82) {

			// This guid with data0 1 or 3 hides the canvas, then shows it again only if object0 is
			// non-null.
			if (guid == 5961289116197897667L && GameState.screenId != 13) {
				if (data0 == 1 || data0 == 3) {
					hideNotify();
					if (object0 != null) {
						showNotify();
					}
				}
			} else {

				// Screen 13 ignores every event reaching this branch, including the guid above, so
				// nothing is hidden or shown.
				if(GameState.screenId == 13)
					return;

				if (data0 == 1) {
					if(Application.getApplication().isForeground())
					{
						hideNotify();	
					}
				} else if (data0 == 2 || data0 == 0) {
					// Shows are suppressed while powerSuspended is set by powerOff or
					// powerOffRequested, until powerUp clears it.
					if (!powerSuspended) {
						showNotify();
					}
				}
			}
		} else {
			if (guid == appEventGuid && data0 == 0 && data1 == 0) {
				return;
			}

			handleSystemEvent(data0, data1, Application.getApplication().isForeground());
		}
	}
	
	public boolean isPaused()
	{
		// Always false here, so eventOccurred's early return never fires unless a subclass
		// overrides this.
		return false;
	}

	public void handleSystemEvent(int data0, int data1, boolean foreground) {
		
		
		// The pair (1,0) hides the canvas on any device. On 81 and 82, the pairs (0,0), (2,0) and
		// (2,1) show it only while in the foreground.
		if (data0 == 1 && data1 == 0) {
			hideNotify();
		}
		else if (deviceCode == 81 || deviceCode == 82) {
			if (((data0 == 0 && data1 == 0) || (data0 == 2 && data1 == 0)
					|| (data0 == 2 && data1 == 1)) && foreground) {
				showNotify();
			}
			else if (((data0 == 0 && data1 == 0) || (data0 == 2 && data1 == 0)) && foreground) {
				showNotify();
			}
		}
	}

	/**
	 * A click presses KEY_NUM5 and always reports the event as handled. trackwheelUnclick releases
	 * the same key.
	 */
	public boolean trackwheelClick(int status, int time) {
		keyPressed(Canvas.KEY_NUM5);
		return true;
	}

	public boolean trackwheelRoll(int amount, int status, int time) {
		// A negative roll presses KEY_NUM2 and a positive roll presses KEY_NUM8; zero presses
		// nothing. Every constructor branch sets hasTrackwheelRepeat to false.
		if (hasTrackwheelRepeat) {
			if (amount < 0) {
				keyPressed(Canvas.KEY_NUM2);
				trackwheelScrolled = true;
			} else if (amount > 0) {
				keyPressed(Canvas.KEY_NUM8);
				trackwheelScrolled = true;
			}
		}
		return consumeEvents;
	}

	public boolean trackwheelUnclick(int status, int time) {
		keyReleased(Canvas.KEY_NUM5);
		return consumeEvents;
	}

	/**
	 * Converts the raw code with Keypad.key and renames four results. 27 and 4098 become
	 * KEY_RIGHT_SOFT and KEY_LEFT_SOFT and continue as game keys. 18 and 17 become SOFT_KEY_RIGHT
	 * and SOFT_KEY_LEFT, which handleNavKey absorbs. All other keys pass through unchanged.
	 */
	int mapKeyCode(int keyCode) {
		// create a map directly from Keypad keyCodes to whatever reference values
		// are used by the system
		int key = Keypad.key(keyCode);
		if (key == 27) {
			return KEY_RIGHT_SOFT;
		} else if (key == 18) {
			return SOFT_KEY_RIGHT;
		} else if (key == 4098) {
			return KEY_LEFT_SOFT;
		} else if (key == 17) {
			return SOFT_KEY_LEFT;
		} else {
			return key;
		}
	}

	/**
	 * 4096 raises the volume by 10 and 4097 lowers it by 10. Returns true only for these two
	 * codes.
	 */
	public boolean handleVolumeKey(int keyCode) {
		if (keyCode == 4096) {
			volumeUp(10);
			return true;
		} else if (keyCode == 4097) {
			volumeDown(10);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A true result stops keyDown from pressing the key. 273 and SOFT_KEY_LEFT do nothing else,
	 * while SOFT_KEY_RIGHT also sends the application to the background.
	 */
	public boolean handleNavKey(int keyCode) {

		if (keyCode == 273) {
			return true;
		} else if (keyCode == SOFT_KEY_RIGHT) {
			Application.getApplication().requestBackground();
			return true;
		} else if (keyCode == SOFT_KEY_LEFT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * keyUp negates this result, so true makes keyUp report the event as unhandled. On device 85,
	 * code 273 also hides the canvas.
	 */
	public boolean handleBackKey(int keyCode) {

		if (deviceCode == 85 && keyCode == 273) {
			hideNotify();
			return true;
		}

		else if (keyCode == SOFT_KEY_RIGHT) {
			return true;
		} else if (keyCode == SOFT_KEY_LEFT) {
			return true;
		} else {
			return false;
		}
	}

	public void volumeUp(int step) {
		System.out.println("vol up" + debugIndex);
		// The shared level moves by step, then is pushed to whichever of the two players exists.
		GameState.volumeLevel += step;
		if (GameState.midiPlayer != null)
			((VolumeControl) GameState.midiPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
		if (GameState.soundPlayer != null)
			((VolumeControl) GameState.soundPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
	}

	public void volumeDown(int step) {
		System.out.println("vol down");
		GameState.volumeLevel -= step;
		if (GameState.midiPlayer != null)
			((VolumeControl) GameState.midiPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
		if (GameState.soundPlayer != null)
			((VolumeControl) GameState.soundPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
	}

	/**
	 * Multi-tap emulation for devices 81 and 82. A character that is not the first entry of any
	 * row is returned unchanged.
	 */
	private static char cycleKeypadChar(char phoneKey) {
		int group = -1;
		long now = System.currentTimeMillis();
		cycleReset = false;

		for (int i = 0; i < 15; i++) {
			if (phoneKey == KEYPAD_CYCLE_TABLE[i][0]) {
				group = i;
			}
		}

		if (group == -1)
			return phoneKey;

		if (lastKeypadIndex != group)
			cycleReset = true;
		lastKeypadIndex = group;

		// Within 1500 ms, returns the character after the last one returned. If that character is
		// the row's final entry or is not in this row, the cycle restarts at the first entry.
		// Example: four quick E presses give E, R, 1, E.
		if (now - lastKeypadTime < 1500) {
			int keyNum;
			for (keyNum = 0; keyNum < KEYPAD_CYCLE_TABLE[group].length - 1; keyNum++) {
				if (lastKeypadChar == KEYPAD_CYCLE_TABLE[group][keyNum])
					break;
			}
			int nextKey;
			if (keyNum >= KEYPAD_CYCLE_TABLE[group].length - 1) {
				nextKey = 0;
			} else {
				nextKey = keyNum + 1;
			}
			lastKeypadChar = KEYPAD_CYCLE_TABLE[group][nextKey];
			lastKeypadTime = now;
			return KEYPAD_CYCLE_TABLE[group][nextKey];
		}

		// A slow press always starts a new cycle from the key's own character.
		cycleReset = true;
		lastKeypadChar = phoneKey;
		lastKeypadTime = now;
		return phoneKey;
	}

	public boolean keyDown(int keyCode, int time) {
		// These two raw codes press the right soft key unless input is locked or screen 13 or 11 is
		// showing, in which case the event is swallowed. Otherwise processing continues and the
		// key is also mapped below.
		if ((keyCode == 268566528) || (keyCode == 268566529)) {

			if (!GameState.inputBlocked && GameState.screenId != 13
					&& GameState.screenId != 11)
			{
				keyPressed(KEY_RIGHT_SOFT);
			} else {
				return true;
			}
		}

		// Raw code 1769472 also presses the left soft key on screen 4 or when menuId is not 13,
		// then processing continues to the normal mapping.
		if (keyCode == 1769472) {

			if ((GameState.screenId == 4 || GameState.menuId != 13)) {
				keyPressed(KEY_LEFT_SOFT);
			}
		}

		// keyChar holds the current press's Keypad character until keyUp sets it to 0xffff.
		keyChar = (char) Keypad.key(keyCode);
		lastKeyChar = keyChar;
		if (deviceCode == 81 || deviceCode == 82)
			keyChar = cycleKeypadChar(keyChar);

		int newKeyCode = mapKeyCode(keyCode);
		// A code of -1, or a key consumed by handleNavKey, returns false without keyPressed. Any
		// other key is pressed as its game key and returns true.
		if ((newKeyCode != -1) && !handleNavKey(newKeyCode)) {

			// key down handlers:
			if (newKeyCode == KEY_RIGHT_SOFT) {
				// Starts the hold timer that keyRepeat checks.
				backPressTime = System.currentTimeMillis();
			}

			int gameKeyCode = mapToGameKey(newKeyCode);
			keyPressed(gameKeyCode);
			return true;
		} else {
			return false;
		}
	}

	public boolean keyUp(int keyCode, int time) {
		// Raw code 655360 releases -5 in addition to the mapped release below.
		if (keyCode == 655360) {
			System.out.println("enter key(up)");
			keyReleased(-5);
		}

		// Releases the right soft key for the codes keyDown presses it for. This release is not
		// gated on input or screen.
		if ((keyCode == 268566528) || (keyCode == 268566529)) {
			keyReleased(KEY_RIGHT_SOFT);
		}

		keyChar = ((char) 0xffff);

		int newKeyCode = mapKeyCode(keyCode);
		if (newKeyCode != -1) {
			// Volume keys act on release. Because && short-circuits, handleNavKey runs only for
			// the two volume codes and returns false for them. So every mapped key reaches
			// keyReleased, and releasing SOFT_KEY_RIGHT never backgrounds the app.
			if (handleVolumeKey(newKeyCode) && handleNavKey(newKeyCode)) {
			} else {
				if (newKeyCode == KEY_RIGHT_SOFT) {
					backPressTime = -1;
				}

				newKeyCode = mapToGameKey(newKeyCode);
				keyReleased(newKeyCode);
			}
			// Returns the inverse of handleBackKey on the game key.
			return !handleBackKey(newKeyCode);
		} else {
			return false;
		}
	}

	public boolean keyChar(char key, int status, int time) {
		return consumeEvents;
	}

	/**
	 * Holding the right soft key for more than 1500 ms backgrounds the application. keyUp resets
	 * backPressTime to -1, so a released key cannot trigger it.
	 */
	public boolean keyRepeat(int keyCode, int time) {
		// holding the back key sends the application to the background
		if (mapKeyCode(keyCode) == KEY_RIGHT_SOFT && backPressTime != -1) {
			if (System.currentTimeMillis() - backPressTime > 1500) {
				Application.getApplication().requestBackground();
			}
		}
		return consumeEvents;
	}

	public boolean keyStatus(int keyCode, int time) {
		return consumeEvents;
	}

	/**
	 * A few raw values are matched first. Then the character from Keypad.map with status 257
	 * selects a Canvas code, and unmatched keys are returned unchanged.
	 */
	protected int mapToGameKey(int newKeyCode) {

		// raw codes handled before the keypad character mapping
		switch (newKeyCode) {
			case 1:
				return Canvas.KEY_NUM1;
			case 2:
				return Canvas.KEY_NUM4;
			case 5:
				return Canvas.KEY_NUM6;
			case 6:
				return Canvas.KEY_NUM8;
			case 36:
				// With the alternate layout, 36 is the right soft key. Otherwise it falls through
				// to 71's test, and if that also fails, on to the character stage.
				if (alternateLayout) {
					return GameCanvas.KEY_RIGHT_SOFT;
				}
				// falls through
			case 71:
				if (!softKeysBelow && !alternateLayout) {
					return Canvas.KEY_POUND;
				}
				break;
			default:
				break;
		}

		int mappedChar = Keypad.map(newKeyCode, 257);
		switch (mappedChar) {
			case '\n':
				// Outside the alternate layout, '\n' breaks out of the switch and the key code is
				// returned unchanged.
				if (alternateLayout) {
					return GameCanvas.KEY_LEFT_SOFT;
				}
				break;
			// Where soft keys are not below the screen and the alternate layout is off, '#' and
			// '@' act as the left and right soft keys.
			case '#':
				if (!softKeysBelow && !alternateLayout) {
					return GameCanvas.KEY_LEFT_SOFT;
				}
				return Canvas.KEY_POUND;
			case '*':
				return Canvas.KEY_STAR;
			case '0':
				return Canvas.KEY_NUM0;
			case '1':
				return Canvas.KEY_NUM1;
			case '2':
				return Canvas.KEY_NUM2;
			case '3':
				return Canvas.KEY_NUM3;
			case '4':
				return Canvas.KEY_NUM4;
			case '5':
				return Canvas.KEY_NUM5;
			case '6':
				return Canvas.KEY_NUM6;
			case '7':
				return Canvas.KEY_NUM7;
			case '8':
				return Canvas.KEY_NUM8;
			case '9':
				return Canvas.KEY_NUM9;
			case '@':
				if (!softKeysBelow && !alternateLayout) {
					return GameCanvas.KEY_RIGHT_SOFT;
				}
				return newKeyCode;
			default:
				break;
		}

		return newKeyCode;
	}

	/**
	 * Cuts all icons from one sheet, with the layout flags choosing the left and right pair, so it
	 * must rerun when alternateLayout changes. On failure the error is printed and icons not yet
	 * assigned keep their previous values, which are null on the first load.
	 */
	public static void loadSoftKeyImages() {
		try {
			Image sheet = Image.createImage("/icon_softkey.png");
			if (alternateLayout) {
				softkeyLeftIcon = Image.createImage(sheet, 37, 30, 11, 18, 0);
				softkeyRightIcon = Image.createImage(sheet, 25, 30, 11, 18, 0);
			} else if (softKeysBelow) {
				softkeyLeftIcon = Image.createImage(sheet, 1, 15, 19, 14, 0);
				softkeyRightIcon = Image.createImage(sheet, 22, 15, 19, 14, 0);
			} else {
				softkeyLeftIcon = Image.createImage(sheet, 1, 30, 11, 18, 0);
				softkeyRightIcon = Image.createImage(sheet, 13, 30, 11, 18, 0);
			}

			softkeyIcons = new Image[3];
			softkeyIcons[0] = Image.createImage(sheet, 1, 74, 31, 31, 0);
			softkeyIcons[1] = Image.createImage(sheet, 33, 74, 24, 24, 0);
			softkeyIcons[2] = Image.createImage(sheet, 33, 99, 18, 18, 0);

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public static void drawSoftKey(Graphics g, int side, int x, int y) {
		// y is the gap to the bottom edge, and for the right icon x is measured from the right
		// edge. Example: screen height 240, a 14-pixel icon and y 2 give a top of 224. Sides past
		// SOFTKEY_ICON_BASE + 2 draw nothing.
		int iconY = GameCanvas.screenHeight - softkeyLeftIcon.getHeight() - y;
		if (side == SOFTKEY_ALIGN_LEFT) {
			g.drawImage(softkeyLeftIcon, x, iconY, 0);
		} else if (side == SOFTKEY_ALIGN_RIGHT) {
			g.drawImage(softkeyRightIcon, GameCanvas.screenWidth - softkeyRightIcon.getWidth() - x, iconY, 0);
		}

		if (side >= SOFTKEY_ICON_BASE) {
			int index = side - SOFTKEY_ICON_BASE;
			if (index < softkeyIcons.length) {
				iconY = GameCanvas.screenHeight - softkeyIcons[index].getHeight() - y;
				g.drawImage(softkeyIcons[index], x, iconY, 0);
			}
		}
	}

	public static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height,
									   int transform, int x_dest, int y_dest, int anchor) {
		if (!nativeRegions) {
			g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
		} else {
			// The clip limits drawing to the destination rectangle, and the whole image is offset
			// so the source corner lands on x_dest,y_dest. The caller's clip is restored
			// afterward.
			if (transform == 0) {
				// Centering uses the region width. A 100-pixel-wide region at x_dest 50 is placed
				// from x 0.
				if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
					x_dest -= width / 2;
					anchor = 0;
				}

				int prevClipX = g.getClipX();
				int prevClipY = g.getClipY();
				int prevClipW = g.getClipWidth();
				int prevClipH = g.getClipHeight();
				clipToRect(g, x_dest, y_dest, width, height);
				g.drawImage(img, x_dest - x_src, y_dest - y_src, anchor);
				g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
			} else {
				g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
			}
		}
	}

	/**
	 * Intersects the current clip with the rectangle. Example: clip 0,0,240,320 and rectangle
	 * 200,10,100,50 give 200,10,40,50. Rectangles that do not overlap give a zero or negative
	 * size.
	 */
	public static void clipToRect(Graphics g, int x1, int y1, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(Math.max(clipX, x1), Math.max(clipY, y1), (Math.min(clipX + clipW, x1 + width) - Math.max(clipX, x1)),
				(Math.min(clipY + clipH, y1 + height) - Math.max(clipY, y1)));

	}

	// negative positions are drawn through a translated origin
	public static void drawRgbOffset(Graphics g, int[] imgdata, int offset, int scanlength, int px, int py, int width,
									 int height, boolean processalpha) {
		// MIDP clips drawRGB to the clip; MicroEmulator writes every pixel and fails past the image
		// edge, so only the part inside the clip is passed on.
		int x0 = Math.max(px, g.getClipX()), y0 = Math.max(py, g.getClipY());
		int x1 = Math.min(px + width, g.getClipX() + g.getClipWidth()), y1 = Math.min(py + height, g.getClipY() + g.getClipHeight());
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		// Skips the pixels cut off at the top and left. Example: px -5, py 0, clip starting at 0
		// and scanlength 64 move the offset by 5.
		offset += (y0 - py) * scanlength + (x0 - px);
		px = x0;
		py = y0;
		width = x1 - x0;
		height = y1 - y0;
		// After clamping, px and py can only be negative when the clip starts left of or above the
		// origin. In that case the pixels are drawn at 0,0 in a translated system.
		if (px < 0 || py < 0) {
			g.translate(px, py);
			g.drawRGB(imgdata, offset, scanlength, 0, 0, width, height, processalpha);
			g.translate(-px, -py);
		} else {
			g.drawRGB(imgdata, offset, scanlength, px, py, width, height, processalpha);
		}
	}

	public static void enableAlternateLayout() {
		// Both methods act only when soft keys are not below the screen, and each reloads the
		// icons after the flag flips.
		if (!softKeysBelow && !alternateLayout) {
			alternateLayout = true;
			loadSoftKeyImages();
		}
	}

	public static void disableAlternateLayout() {
		if (!softKeysBelow && alternateLayout) {
			alternateLayout = false;
			loadSoftKeyImages();
		}
	}

	// shown only when showLog is set
	public static void drawFpsOverlay(Graphics g) {
		// The clip limits the black fill to the log rows, one row of font height plus 2 per line
		// and at least one row. FPS is 1000 divided by the milliseconds since the last overlay, so
		// 40 ms gives 25, and a 0 ms gap counts as 1. The caller's clip, color and font are
		// restored.
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastFrameTime;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int color = g.getColor();
		Font font = g.getFont();
		Font debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setClip(0, 0, screenWidth, ((debugFont.getHeight() + 2))
				* (logLines.size() == 0 ? 1 : logLines.size()));
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setFont(debugFont);
		g.setColor(0xffffff);

		if (logLines.size() > 0) {
			for (int i = 0; i < logLines.size(); i++) {

				g.drawString((String) logLines.elementAt(i), 0, (((debugFont.getHeight() + 2))) * i, 0);
			}
		}

		g.setColor(0x0000aa);
		int fpsX = screenWidth - (screenWidth / 5);
		g.fillRect(fpsX, 0, screenWidth, debugFont.getHeight() + 2);
		g.setColor(0xffff00);
		g.drawString("FPS: " + (1000 / (elapsed == 0 ? 1 : elapsed)), fpsX + 2, 0, 0);

		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(color);
		g.setFont(font);

		lastFrameTime = System.currentTimeMillis();
	}

	public static void clearLog() {
		logLines.removeAllElements();
	}

	public static void logLine(String line) {
		if (logLines.size() == maxLogLines) {
			logLines.removeElementAt(0);
		}

		logLines.addElement(line);
	}

	public int getGameAction(int keyCode) {
		// On devices 81 and 82, '0' has no action and '5' is FIRE. Other codes use the standard
		// Canvas mapping.
		if (deviceCode == 81 || deviceCode == 82) {
			if (keyCode == '0')
				return 0;
			if (keyCode == '5')
				return FIRE;
		}
		return super.getGameAction(keyCode);
	}

	/**
	 * Decompresses the whole stream into memory. The first pass counts and keeps the bytes to size
	 * the buffer. Any exception yields null instead of propagating.
	 */
	public static InputStream gunzipStream(InputStream is) {
		try {
			byte[] out = null;
			GZIPInputStream gzipIn = null;
			gzipIn = new GZIPInputStream(is);
			DataInputStream in = new DataInputStream(gzipIn);
			ByteArrayOutputStream kept = new ByteArrayOutputStream();
			int byteCount = 0;

			while (true) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				kept.write(b);
				++byteCount;
			}

			gzipIn = null;
			// the source is spent, so the second pass reads the bytes the first one kept
			in = new DataInputStream(new ByteArrayInputStream(kept.toByteArray()));
			// byteCount equals the number of bytes kept, so readFully fills out exactly.
			out = new byte[byteCount];
			in.readFully(out);
			is = null;
			gzipIn = null;

			return new ByteArrayInputStream(out);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isTrialLocked() {
		return false;
	}

	public boolean isAppForeground() {
		return Application.getApplication().isForeground();
	}
}
