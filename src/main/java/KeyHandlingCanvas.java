/*
 * Adapts device key, trackwheel, power, backlight and global events into canvas key calls and
 * showNotify/hideNotify calls, and paints the game through an off-screen buffer. The constructor
 * first sets the static screen size and input flags from deviceType. It then sizes the buffer,
 * registers itself with the running Application for all four listener kinds and crops the soft-key
 * icons, so the flags must be settled before the buffer and icons are made. A key press flows
 * keyDown, translateKey, mapToNumpad, keyPressed, and keyUp mirrors it into keyReleased;
 * trackwheel moves become presses of keys 2, 5 and 8. Nearly all state is static and shared by
 * every instance, including the flags read by the static drawing helpers drawSoftKey and
 * drawSprite, while subclasses draw through paintGame and may override the empty key hooks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;

public abstract class KeyHandlingCanvas extends Canvas implements KeyListener, TrackwheelListener, GlobalEventListener, SystemListener2 {
	/**
	 * Action codes returned by translateKey for two device keys; keyDown treats them as a
	 * hide-then-show request, and isSystemKey marks them so they never reach keyPressed.
	 */
	public static final int SOFT_KEY_LEFT_ACTION = 2000;
	public static final int SOFT_KEY_RIGHT_ACTION = 2001;
	/**
	 * Negative canvas codes for the soft keys; SOFT_KEY_RIGHT also starts the hold timer that
	 * paint checks.
	 */
	public static final int SOFT_KEY_RIGHT = -7;
	public static final int SOFT_KEY_LEFT = -6;
	public static final int KEY_CLEAR = -9;
	public static final int KEY_PAUSE = 19;
	public static final int KEY_FIRE_ALT = 21;
	public static final int KEY_ENTER = 10;
	public static final int KEY_LETTER_E = 101;
	public static final int KEY_LETTER_R = 114;
	public static final int KEY_LETTER_F = 102;
	public static final int KEY_LETTER_C = 99;
	public static final int KEY_LETTER_X = 120;
	public static final int KEY_LETTER_Z = 122;
	public static final int KEY_LETTER_S = 115;
	public static final int KEY_LETTER_W = 119;
	public static final int KEY_LETTER_D = 100;
	public static final int KEY_LETTER_I = 105;
	public static final int KEY_LETTER_O = 111;
	public static final int KEY_LETTER_L = 108;
	public static final int KEY_SPECIAL_165 = 165;
	public static final int KEY_LETTER_M = 109;
	public static final int KEY_LETTER_N = 110;
	public static final int KEY_LETTER_J = 106;
	public static final int KEY_LETTER_U = 117;
	public static final int KEY_LETTER_K = 107;
	public static final int KEY_DIGIT_0 = 48;
	public static final int KEY_LETTER_Q = 113;
	public static final int KEY_LETTER_A = 97;
	/**
	 * Changed in steps of 10 by changeVolume; from the start value of 50 it stays between 20 and
	 * 100.
	 */
	public static int soundVolume = 50;
	public static int noKeyCode = -1;
	/**
	 * Returned as the "consumed" answer by the trackwheel callbacks and by keyChar, keyRepeat and
	 * keyStatus; the constructor sets it true for device types 81, 90, 89 and 82.
	 */
	public static boolean eventConsumed = false;
	public static final boolean debugEnabled = false;
	public static String deviceModel = "63";
	public static boolean hasTwoSoftKeys = true;
	public static boolean useTouchLayout = true;
	public static boolean useFlipKeyboard = false;
	public static boolean useManualClip = true; // true: untransformed regions are drawn by clipping a full drawImage
	public static int screenHeight = 240;
	public static int screenWidth = 320;
	/**
	 * Selects a branch in the constructor and gates several device-specific paths; 91 is turned
	 * into 82 before any branch reads it.
	 */
	public static int deviceType = 89;
	public static boolean batteryChanged = false;
	public static boolean batteryLow = false;
	public static boolean poweredOff = false;
	public static boolean trackwheelRolled = false;
	public static String deviceName;
	public Image backBuffer = null;
	public Graphics backGraphics = null;
	public static long appForegroundGuid = -1270659756336956134L;
	public static long appBackgroundGuid = -8246942408779309615L;
	public static long appEventGuid = 945659952435832745L;
	public static long appCustomGuid = 5961289116197897667L;
	public static char pendingKeyChar;
	/**
	 * Character of the key currently down, after multi-tap cycling on types 81 and 82.
	 */
	public static char currentKeyChar;
	/**
	 * Together with lastCycleChar, holds the time and character of the last multi-tap result,
	 * which decide whether the next press cycles or starts over.
	 */
	private static long lastCycleTime = 0;
	private static char lastCycleChar = 0;
	/**
	 * Rows of characters sharing one key; cycleMultiTap finds a row by its first character only
	 * and steps through the rest.
	 */
	static final char multiTapKeys[][] = {
		{ 'Q', 'W' }, { 'E', 'R', '1' }, { 'T', 'Y', '2' }, { 'U', 'I', '3' },
		{ 'O', 'P' }, { 'A', 'S' }, { 'D', 'F', '4' }, { 'G', 'H', '5' },
		{ 'J', 'K', '6' }, { 'L' }, { 'Z', 'X' }, { 'C', 'V', '7' },
		{ 'B', 'N', '8' }, { 'M', '9' }, { ' ', '0' }
	};
	/**
	 * True when the last cycleMultiTap call started a new character instead of replacing the
	 * previous one.
	 */
	public static boolean multiTapNewKey = true;
	private static int lastMultiTapIndex = 0;
	public static char lastRawKeyChar;
	public static boolean showDebugOverlay = false;
	/**
	 * Time of the last right soft key press or release; with backHeld, paint closes the app once
	 * the key stays down for over 3000 ms.
	 */
	public static long lastBackPressTime = 0;
	public static boolean backHeld = false;
	public static Image softLeftIcon;
	public static Image softRightIcon;
	/**
	 * Extra icons drawn by drawSoftKey for positions from POS_ICON_BASE upward.
	 */
	public static Image softKeyIcons[];
	public static int POS_LEFT = 1;
	public static int POS_RIGHT = 2;
	public static int POS_ICON_BASE = 3;
	/**
	 * Set only by enableCompact and disableCompact, on devices without two soft keys; it changes
	 * both the icon crops and the results of mapToNumpad.
	 */
	public static boolean compactLayout = false;

	public KeyHandlingCanvas() {
		deviceName = DeviceInfo.getDeviceName();
		// Type 91 is folded into 82 here, so it takes the 82 branch below and all later 82 checks.
		if (deviceType == 91) {
			deviceType = 82;
		}
		if (deviceType == 87) {
			hasTwoSoftKeys = false;
			useTouchLayout = false;
			useFlipKeyboard = false;
			useManualClip = true;
		} else if (deviceType == 83) {
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = false;
		} else if (deviceType == 81) {
			eventConsumed = true;
			screenHeight = 260;
			screenWidth = 240;
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = true;
		} else if (deviceType == 90) {
			screenHeight = 320;
			screenWidth = 480;
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = false;
			deviceModel = "83";
			eventConsumed = true;
		} else if (deviceType == 89) {
			screenHeight = 360;
			screenWidth = 480;
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = true;
			deviceModel = "64";
			eventConsumed = true;
		} else if (deviceType == 82) {
			screenHeight = 320;
			screenWidth = 240;
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = false;
			deviceModel = "68";
			eventConsumed = true;
		} else {
			screenHeight = 240;
			screenWidth = 320;
			hasTwoSoftKeys = true;
			useTouchLayout = true;
			useFlipKeyboard = false;
			useManualClip = true;
			deviceModel = "63";
		}
		// Created after the branch so the buffer matches the screen size just chosen.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addTrackwheelListener(this);
		Application.getApplication().addSystemListener(this);
		Application.getApplication().addGlobalEventListener(this);
		// Loaded last because the crops chosen depend on hasTwoSoftKeys, set above.
		loadSoftKeyIcons();
	}

	public void batteryGood() {
		batteryLow = false;
	}

	public void batteryLow() {
		batteryLow = true;
	}

	/**
	 * Only records that a change happened and logs the foreground state.
	 */
	public void batteryStatusChange(int status) {
		batteryChanged = true;
		System.out.println((new StringBuffer("Application in foreground ")).append(Application.getApplication().isForeground()).toString());
		if (Application.getApplication().isForeground()) {
		}
	}

	public void powerOff() {
		// Shuts the app down through the shared GloftPG09 instance before marking power as off.
		GloftPG09.instance.destroyApp(true);
		poweredOff = true;
	}

	public void powerUp() {
		poweredOff = false;
	}

	/**
	 * Turning the backlight off pauses the canvas through hideNotify; turning it on resumes it.
	 */
	public void backlightStateChange(boolean on) {
		System.out.println((new StringBuffer("in backlightstate change ")).append(on).toString());
		if (!on) {
			hideNotify();
		} else if (on || !poweredOff) {
			showNotify();
		}
	}

	public void cradleMismatch(boolean mismatch) {
	}

	public void fastReset() {
	}

	public void powerOffRequested(int reason) {
		poweredOff = true;
	}

	public void usbConnectionStateChange(int usbState) {
		System.out.println((new StringBuffer("Application.getApplication().isForeground() is ")).append(Application.getApplication().isForeground()).toString());
		// On device types 90 and 89 a USB state of 1 restarts the canvas by hiding and then
		// showing it.
		if ((deviceType == 90 || deviceType == 89) && usbState == 1) {
			hideNotify();
			showNotify();
		}
	}

	public void paint(Graphics graphics) {
		try {
			// The back key has been down for over 3000 ms since its press, so the app is closed;
			// the rest of paint still runs for this frame.
			if (backHeld && System.currentTimeMillis() - lastBackPressTime > 3000) {
				hideNotify();
				GloftPG09.instance.destroyApp(true);
			}
			// Any exception from the hold check or the sleep is swallowed so painting always
			// continues.
			Thread.sleep(2L);
		} catch (Throwable t) { }
		// The game draws into the off-screen buffer, which is then copied in one drawImage at the
		// top-left corner; the debug overlay goes on top, directly on the screen graphics.
		backGraphics = backBuffer.getGraphics();
		paintGame(backGraphics);
		graphics.drawImage(backBuffer, 0, 0, 0);
		if (showDebugOverlay) {
			drawDebugOverlay(graphics);
		}
	}

	public void paintGame(Graphics graphics) {
	}

	public static boolean isDebugBuild() {
		return debugEnabled;
	}

	public static String getVersion() {
		return ApplicationDescriptor.currentApplicationDescriptor().getVersion();
	}

	public void eventOccurred(long guid, int data0, int data1, Object obj0, Object obj1) {
		System.out.println((new StringBuffer(" guid is ")).append(guid).append(" datas is ").append(data0).append("  ").append(data1).append("  foreground **").append(Application.getApplication().isForeground()).toString());
		// Types 81 and 82 pass every event to onSystemState, except appEventGuid with both data
		// values zero, which is dropped.
		if (deviceType == 81 || deviceType == 82) {
			if (guid == appEventGuid && data0 == 0 && data1 == 0) {
				return;
			}
			onSystemState(data0, data1, Application.getApplication().isForeground());
			return;
		}
		if (guid == appForegroundGuid) {
			showNotify();
		} else if (guid == appBackgroundGuid) {
			if (Application.getApplication().isForeground()) {
				hideNotify();
			}
		} else if (data0 == 1) {
			if (Application.getApplication().isForeground()) {
				if (obj1 != null) {
					deviceModel = obj1.toString();
				}
				hideNotify();
			}
		} else if ((data0 == 2 || data0 == 0) && (!poweredOff || (poweredOff && obj1 != null && obj1.toString().equals(deviceModel)))) {
			showNotify();
		}
	}

	public void onSystemState(int data0, int data1, boolean foreground) {
		// A (1, 0) state pauses on every device type; on 81 and 82 the states (0, 0), (2, 0) and
		// (2, 1) resume, but only in the foreground.
		if (data0 == 1 && data1 == 0) {
			hideNotify();
		} else if (deviceType == 81 || deviceType == 82) {
			if (((data0 == 0 && data1 == 0) || (data0 == 2 && data1 == 0) || (data0 == 2 && data1 == 1)) && foreground) {
				showNotify();
			} else if (((data0 == 0 && data1 == 0) || (data0 == 2 && data1 == 0)) && foreground) {
				showNotify();
			}
		}
	}

	public boolean trackwheelClick(int status, int time) {
		// A click acts as pressing key 5; on type 87 it is always reported as consumed.
		keyPressed(Canvas.KEY_NUM5);
		if (deviceType == 87) {
			return true;
		}
		return eventConsumed;
	}

	public boolean trackwheelRoll(int amount, int status, int time) {
		// A negative roll acts as one full tap of key 2 and a positive roll as one tap of key 8,
		// whatever the size, so amount -3 gives a single press and release of 2; zero sends
		// nothing.
		if (amount < 0) {
			keyPressed(Canvas.KEY_NUM2);
			keyReleased(Canvas.KEY_NUM2);
			trackwheelRolled = true;
		} else if (amount > 0) {
			keyPressed(Canvas.KEY_NUM8);
			keyReleased(Canvas.KEY_NUM8);
			trackwheelRolled = true;
		}
		return eventConsumed;
	}

	public boolean trackwheelUnclick(int status, int time) {
		keyReleased(Canvas.KEY_NUM5);
		return eventConsumed;
	}

	/**
	 * Turns a device key into a canvas code: 27 and 4098 become the right and left soft keys, 18
	 * and 17 become the action codes 2001 and 2000, 8 becomes clear, and the two volume keys
	 * change volume and return -1 so callers drop them.
	 */
	int translateKey(int rimKey) {
		int keyCode = Keypad.key(rimKey);
		if (keyCode == 27) {
			return SOFT_KEY_RIGHT;
		}
		if (keyCode == 18) {
			return SOFT_KEY_RIGHT_ACTION;
		}
		if (keyCode == 4098) {
			return SOFT_KEY_LEFT;
		}
		if (keyCode == 17) {
			return SOFT_KEY_LEFT_ACTION;
		}
		if (keyCode == 8) {
			return KEY_CLEAR;
		}
		if (keyCode == 4096) {
			changeVolume(keyCode);
			return -1;
		}
		if (keyCode == 4097) {
			changeVolume(keyCode);
			return -1;
		}
		return keyCode;
	}

	/**
	 * Key 4096 raises the volume by 10 while it is below 100 and 4097 lowers it by 10 while above
	 * 20; either returns true even when the limit stops the change. From 50, five raises give 100
	 * and three lowers give 20.
	 */
	public boolean changeVolume(int keyCode) {
		if (keyCode == 4096) {
			if (soundVolume < 100) {
				soundVolume += 10;
			}
			System.out.println((new StringBuffer("CurrentSound")).append(soundVolume).toString());
			return true;
		}
		if (keyCode == 4097) {
			if (soundVolume > 20) {
				soundVolume -= 10;
			}
			System.out.println((new StringBuffer("CurrentSound")).append(soundVolume).toString());
			return true;
		}
		return false;
	}

	/**
	 * These codes are never passed to keyPressed by keyDown and make keyUp report the event as not
	 * consumed.
	 */
	public boolean isSystemKey(int keyCode) {
		if (keyCode == SOFT_KEY_RIGHT_ACTION) {
			return true;
		}
		if (keyCode == SOFT_KEY_LEFT_ACTION) {
			return true;
		}
		if (keyCode == 19) {
			return true;
		}
		if (keyCode == 21) {
			return true;
		}
		return false;
	}

	public void onKeyHeld(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	/**
	 * A press within 1500 ms of the previous one on the same row steps to the next character of
	 * that row. With row E, R, 1: E then E gives R, a third E gives 1 and a fourth wraps back to
	 * E. After a pause of 1500 ms or more, or on a different row, the typed character comes back
	 * unchanged; characters that start no row pass through without touching the timer.
	 */
	private static char cycleMultiTap(char ch) {
		int i = 0;
		int keyIndex = -1;
		long now = System.currentTimeMillis();
		multiTapNewKey = false;
		// 15 matches the row count of multiTapKeys.
		for (i = 0; i < 15; i++) {
			if (ch == multiTapKeys[i][0]) {
				keyIndex = i;
			}
		}
		if (keyIndex == -1) {
			return ch;
		}
		if (lastMultiTapIndex != keyIndex) {
			multiTapNewKey = true;
		}
		lastMultiTapIndex = keyIndex;
		if (now - lastCycleTime >= 1500) {
			multiTapNewKey = true;
			lastCycleChar = ch;
			lastCycleTime = now;
			return ch;
		}
		// Finds where the previous result sits in the row; when it is not among the first length-1
		// entries (it was the last entry or came from another row), i ends at length-1 and wraps
		// to 0.
		for (i = 0; i < multiTapKeys[keyIndex].length - 1; i++) {
			if (lastCycleChar == multiTapKeys[keyIndex][i]) {
				break;
			}
		}
		if (i >= multiTapKeys[keyIndex].length - 1) {
			i = 0;
		} else {
			i++;
		}
		lastCycleChar = multiTapKeys[keyIndex][i];
		lastCycleTime = now;
		return multiTapKeys[keyIndex][i];
	}

	public boolean keyDown(int rimKey, int time) {
		System.out.println((new StringBuffer(" key code is ")).append(rimKey).toString());
		// The raw character is kept in lastRawKeyChar before multi-tap cycling can change
		// currentKeyChar.
		currentKeyChar = (char)Keypad.key(rimKey);
		lastRawKeyChar = currentKeyChar;
		if (deviceType == 81 || deviceType == 82) {
			currentKeyChar = cycleMultiTap(currentKeyChar);
		}
		int keyCode = translateKey(rimKey);
		System.out.println((new StringBuffer(" key is ")).append(keyCode).toString());
		// The action codes in the foreground restart the canvas with hideNotify then showNotify
		// and are reported as not consumed.
		if ((keyCode == SOFT_KEY_LEFT_ACTION || keyCode == SOFT_KEY_RIGHT_ACTION) && Application.getApplication().isForeground()) {
			hideNotify();
			System.out.println("red key hide notify");
			showNotify();
			return false;
		}
		if (keyCode == SOFT_KEY_RIGHT) {
			lastBackPressTime = System.currentTimeMillis();
			backHeld = true;
		}
		// Volume keys (-1) and system keys are reported as not consumed; everything else is mapped
		// to a canvas code and pressed.
		if (keyCode != -1 && !isSystemKey(keyCode)) {
			keyCode = mapToNumpad(keyCode);
			keyPressed(keyCode);
			return true;
		} else {
			return false;
		}
	}

	public boolean keyUp(int rimKey, int time) {
		// 0xffff marks that no character is held.
		currentKeyChar = 0xffff;
		int keyCode = translateKey(rimKey);
		if (keyCode == SOFT_KEY_LEFT_ACTION || keyCode == SOFT_KEY_RIGHT_ACTION) {
			return false;
		}
		if (keyCode == SOFT_KEY_RIGHT) {
			lastBackPressTime = System.currentTimeMillis();
			backHeld = false;
		}
		if (keyCode == -1) {
			return false;
		}
		// Codes that changeVolume does not handle, and system codes, are mapped and released; the
		// return value tells the device whether the event was consumed.
		if (!changeVolume(keyCode) || isSystemKey(keyCode)) {
			keyCode = mapToNumpad(keyCode);
			keyReleased(keyCode);
		}
		if (isSystemKey(keyCode)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean keyChar(char key, int status, int time) {
		return eventConsumed;
	}

	public boolean keyRepeat(int keyCode, int time) {
		return eventConsumed;
	}

	public boolean keyStatus(int keyCode, int time) {
		return eventConsumed;
	}

	/**
	 * Turns a device key code into a canvas key code, first by direct codes, then by the character
	 * the code maps to. For example '5' gives KEY_NUM5; on a device without two soft keys and
	 * outside compact layout, '#' gives the left soft key and '@' the right one.
	 */
	protected int mapToNumpad(int keyCode) {
		switch (keyCode) {
			case 1:
				return Canvas.KEY_NUM1;

			case 2:
				return Canvas.KEY_NUM4;

			case 5:
				return Canvas.KEY_NUM6;

			case 6:
				return Canvas.KEY_NUM8;

			// In compact layout code 36 becomes the right soft key; otherwise it joins the 71
			// case, which gives KEY_POUND only on devices without two soft keys.
			case 36:
				if (compactLayout) return SOFT_KEY_RIGHT;
				// falls through
			case 71:
				if (!hasTwoSoftKeys && !compactLayout) return Canvas.KEY_POUND;
				break;

			default:
				break;
		}
		// the mapped character only selects the result; unmatched keys return the original code
		switch (Keypad.map(keyCode, 257)) {
			case '\n':
				if (compactLayout) return SOFT_KEY_LEFT;
				break;

			case '#':
				if (!hasTwoSoftKeys && !compactLayout) return SOFT_KEY_LEFT;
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
				if (!hasTwoSoftKeys && !compactLayout) return SOFT_KEY_RIGHT;
				return keyCode;

			default:
				break;
		}
		return keyCode;
	}

	/**
	 * All icons are cropped from one sheet, using the compact crops first, then the two-soft-key
	 * crops, then the single-key crops. On any failure the stack trace is printed and the fields
	 * keep whatever was assigned before it.
	 */
	public static void loadSoftKeyIcons() {
		try {
			Image sheet = Image.createImage("/icon_softkey.png");
			if (compactLayout) {
				softLeftIcon = Image.createImage(sheet, 37, 30, 11, 18, 0);
				softRightIcon = Image.createImage(sheet, 25, 30, 11, 18, 0);
			} else if (hasTwoSoftKeys) {
				softLeftIcon = Image.createImage(sheet, 1, 15, 19, 14, 0);
				softRightIcon = Image.createImage(sheet, 22, 15, 19, 14, 0);
			} else {
				softLeftIcon = Image.createImage(sheet, 1, 30, 11, 18, 0);
				softRightIcon = Image.createImage(sheet, 13, 30, 11, 18, 0);
			}
			softKeyIcons = new Image[3];
			softKeyIcons[0] = Image.createImage(sheet, 1, 74, 30, 30, 0);
			softKeyIcons[1] = Image.createImage(sheet, 33, 74, 23, 23, 0);
			softKeyIcons[2] = Image.createImage(sheet, 33, 99, 17, 17, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void drawSoftKey(Graphics g, int position, int edgeOffset, int bottomMargin) {
		// Each pair of soft-key crops shares one height, so the left icon's height places both
		// icons bottomMargin above the screen's bottom edge.
		int y = screenHeight - softLeftIcon.getHeight() - bottomMargin;
		if (position == POS_LEFT) {
			g.drawImage(softLeftIcon, edgeOffset, y, 0);
		} else if (position == POS_RIGHT) {
			g.drawImage(softRightIcon, screenWidth - softRightIcon.getWidth() - edgeOffset, y, 0);
		}
		// Positions from POS_ICON_BASE select softKeyIcons[position - 3]; position 4 draws the 23
		// by 23 icon at x edgeOffset and y screenHeight - 23 - bottomMargin. Indexes past the
		// array draw nothing.
		if (position >= POS_ICON_BASE) {
			int idx = position - POS_ICON_BASE;
			if (idx < softKeyIcons.length) {
				int iconY = screenHeight - softKeyIcons[idx].getHeight() - bottomMargin;
				g.drawImage(softKeyIcons[idx], edgeOffset, iconY, 0);
			}
		}
	}

	/**
	 * Draw a region of an image. With manual clipping on, an untransformed
	 * region is drawn by clipping a full drawImage; otherwise drawRegion is used.
	 */
	public static void drawSprite(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
		if (!useManualClip) {
			g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, anchor);
			return;
		}
		// Only an untransformed region is drawn by clipping; transformed regions still use
		// drawRegion.
		if (transform == 0) {
			// A horizontally centred top anchor is shifted by half the region width before it
			// becomes a top-left anchor.
			if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
				// For example, a region width of 30 moves dstX left by 15.
				dstX -= w / 2;
				anchor = 0;
			}
			int oldCX = g.getClipX();
			int oldCY = g.getClipY();
			int oldCW = g.getClipWidth();
			int oldCH = g.getClipHeight();
			setClipIntersect(g, dstX, dstY, w, h);
			// The image is shifted by the source offset so the region lands on the destination:
			// srcX 10 and dstX 50 draw the image at x 40, putting its column 10 at 50. The earlier
			// clip is restored afterward.
			g.drawImage(img, dstX - srcX, dstY - srcY, anchor);
			g.setClip(oldCX, oldCY, oldCW, oldCH);
		} else {
			g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, anchor);
		}
	}

	/**
	 * Set intersected clip — newX/newY/newW/newH clamped to current clip.
	 */
	public static void setClipIntersect(Graphics g, int newX, int newY, int newW, int newH) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Example: a current clip of (0, 0, 320, 240) and a request of (300, 200, 50, 50) give
		// (300, 200, 20, 40).
		int ix = Math.max(cx, newX);
		int iy = Math.max(cy, newY);
		int iw = Math.min(cx + cw, newX + newW) - ix;
		int ih = Math.min(cy + ch, newY + newH) - iy;
		g.setClip(ix, iy, iw, ih);
	}

	/**
	 * Draw an RGB pixel array at (x, y).
	 * Negative positions are drawn through a temporarily translated origin.
	 */
	public static void drawRgbBuffer(Graphics g, int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		if (x >= 0 && y >= 0) {
			g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
		} else {
			// The origin is translated back by the same amounts afterward so later drawing is
			// unaffected.
			g.translate(x, y);
			g.drawRGB(rgbData, offset, scanlength, 0, 0, width, height, processAlpha);
			g.translate(-x, -y);
		}
	}

	/**
	 * Both this and disableCompact act only on devices without two soft keys and reload the icons,
	 * since their crops depend on compactLayout.
	 */
	public static void enableCompact() {
		if (!hasTwoSoftKeys && !compactLayout) {
			compactLayout = true;
			loadSoftKeyIcons();
		}
	}

	public static void disableCompact() {
		if (!hasTwoSoftKeys && compactLayout) {
			compactLayout = false;
			loadSoftKeyIcons();
		}
	}

	// Debug log
	static int maxLogLines = 4;
	/**
	 * Holds at most maxLogLines messages, oldest first, drawn by drawDebugOverlay.
	 */
	static Vector logLines = new Vector(maxLogLines);
	static long lastFpsTime;

	public static void drawDebugOverlay(Graphics g) {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastFpsTime;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int color = g.getColor();
		Font oldFont = g.getFont();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The clip limits the black fill to a band one text line high per log message, at least
		// one line; the FPS box in the right fifth of the first line is drawn within it.
		g.setClip(0, 0, screenWidth, (font.getHeight() + 2) * (logLines.size() == 0 ? 1 : logLines.size()));
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0x00FFFFFF);
		if (logLines.size() > 0) {
			for (int i = 0; i < logLines.size(); i++) {
				g.drawString((String)logLines.elementAt(i), 0, (font.getHeight() + 2) * i, 0);
			}
		}
		g.setColor(0x000000AA);
		int xPos = screenWidth - (screenWidth / 5);
		g.fillRect(xPos, 0, screenWidth, font.getHeight() + 2);
		g.setColor(0x00FFFF00);
		// The FPS is 1000 divided by the milliseconds since the previous overlay draw, so 40 ms
		// gives 25; 0 ms counts as 1. Clip, color and font are put back before returning.
		g.drawString("FPS: " + (1000 / (elapsed == 0 ? 1 : elapsed)), xPos + 2, 0, 0);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(color);
		g.setFont(oldFont);
		// Stamped after drawing, so the next interval includes this overlay's own drawing time.
		lastFpsTime = System.currentTimeMillis();
	}

	public static void clearDebugLog() {
		logLines.removeAllElements();
	}

	public static void logDebug(String msg) {
		// Once maxLogLines messages are held the oldest is removed, so only the newest ones stay.
		if (logLines.size() == maxLogLines) {
			logLines.removeElementAt(0);
		}
		logLines.addElement(msg);
	}

	/**
	 * On device type 82, key 0 maps to no game action and key 5 to FIRE.
	 */
	public int getGameAction(int keyCode) {
		// Other device types and other keys use the standard Canvas mapping.
		if (deviceType == 82) {
			if (keyCode == KEY_DIGIT_0) return 0;
			if (keyCode == Canvas.KEY_NUM5) return Canvas.FIRE;
		}
		return super.getGameAction(keyCode);
	}

}
