import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import net.rim.device.api.compress.GZIPInputStream;

public class MathUtil {

    // cos of an angle in degrees, as fixed 16.16
    public static final int cosAngle(int angle) {
        return cosTable(angle * 4096 / 360) << 4;
    }

    // squared 2D distance, fixed 16.16
    public static final long distanceSq(int[] a, int[] b) {
        long dx = (long) a[0] - b[0];
        long dy = (long) a[1] - b[1];
        return (dx * dx >> 16) + (dy * dy >> 16);
    }

    static void resetState(int param) {
        GameState.resetAll();
    }

    static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    // Reads a gzipped archive: entry count, entry offsets, then the entry data
    static boolean loadArchive(String path) {
        clearResourceIndex();
        try {
            DataInputStream gzip = new DataInputStream(new GZIPInputStream("a".getClass().getResourceAsStream(path)));
            GameState.resourceCount = gzip.read() & 255;
            GameState.resourceCount += (gzip.read() & 255) << 8;
            GameState.resourceOffsets = new int[GameState.resourceCount];
            for (int i = 0; i < GameState.resourceCount; i++) {
                GameState.resourceOffsets[i] = gzip.read() & 255;
                GameState.resourceOffsets[i] += (gzip.read() & 255) << 8;
                GameState.resourceOffsets[i] += (gzip.read() & 255) << 16;
                GameState.resourceOffsets[i] += (gzip.read() & 255) << 24;
            }
            GameState.resourceData = new byte[GameState.resourceCount][];
            for (int j = 0; j < GameState.resourceCount - 1; j++) {
                int sz = GameState.resourceOffsets[j + 1] - GameState.resourceOffsets[j];
                if (sz > 0) {
                    GameState.resourceData[j] = new byte[sz];
                    gzip.readFully(GameState.resourceData[j]);
                }
            }
            gzip.close();
            gzip = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void drawObject(int objIdx, Graphics g, int x, int y) {
        if (GameState.objects[objIdx] == null) {
            return;
        }
        if (objIdx == 0) {
            x += GameState.objectShiftX;
        }
        GameState.objects[objIdx].setPosition(x, y);
        GameState.objects[objIdx].draw(g);
    }

    public static final void setVector(int[] out, int x, int y, int z) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    // out = matrix * point (3x3 rotation followed by translation in matrix[9..11])
    public static final void transformPoint(int[] out, int[] point, int[] matrix) {
        long ex = point[0];
        long ey = point[1];
        long ez = point[2];
        out[0] = (int) ((ex * matrix[0] + ey * matrix[3] + ez * matrix[6] >> 16) + matrix[9]);
        out[1] = (int) ((ex * matrix[1] + ey * matrix[4] + ez * matrix[7] >> 16) + matrix[10]);
        out[2] = (int) ((ex * matrix[2] + ey * matrix[5] + ez * matrix[8] >> 16) + matrix[11]);
    }

    public static final int dotProduct(int[] a, int[] b) {
        return ((a[0] >> 8) * (b[0] >> 8)) + ((a[1] >> 8) * (b[1] >> 8)) + ((a[2] >> 8) * (b[2] >> 8));
    }

    static int extractNibble(int value) {
        return (value >> 4) & 0xF;
    }

    static boolean hasHighFlag(int objIndex) {
        return (GameState.objectParams[objIndex] & 0xF0000000) != 0;
    }

    static boolean isPressed(int key) {
        return (GameState.keysHeld & key) != 0;
    }

    static void clearStringTable() {
        GameState.stringOffsets = null;
        GameState.stringData = null;
    }

    static int readBytes(byte[] data, int offset, byte[] dest) {
        System.arraycopy(data, offset, dest, 0, dest.length);
        return offset + dest.length;
    }

    static int getIntegerPart(int fixedValue) {
        return fixedValue >> 16;
    }

    static void updateObject(int objIndex) {
        if (GameState.objectsFrozen) {
            return;
        }
        if (GameState.objects[objIndex] == null) {
            return;
        }
        if (GameState.objects[objIndex].isAtEnd()) {
            if ((GameState.objectFlags[objIndex] & 0x80000) != 0) {
                releaseObject(objIndex);
            } else if ((GameState.objectFlags[objIndex] & 0x40000) != 0) {
                GameState.objects[objIndex].advance(GameState.frameStep);
            }
        } else {
            GameState.objects[objIndex].advance(GameState.frameStep);
        }
    }

    static void clearResourceIndex() {
        GameState.resourceOffsets = null;
        GameState.resourceData = null;
        GameState.resourceCount = 0;
    }

    // Applies pending presses and releases and derives the pressed/released edges
    static void updateInputState() {
        if (GameState.inputDelay > 0) {
            GameState.inputDelay--;
        }
        GameState.keyState &= (~GameState.pendingReleases);
        GameState.keyState |= GameState.pendingPresses;
        GameState.pendingReleases &= GameState.pendingPresses;
        GameState.pendingPresses = 0x00000000;
        GameState.keysPressed = GameState.keyState & ~GameState.keysHeld;
        GameState.keysReleased = GameState.keysHeld & ~GameState.keyState;
        GameState.keysHeld = GameState.keyState;
    }

    // fixed 16.16 scale of a 3D vector
    public static final void scaleVector(int[] out, int m) {
        out[0] = (int) ((((long) out[0]) * m) >> 16);
        out[1] = (int) ((((long) out[1]) * m) >> 16);
        out[2] = (int) ((((long) out[2]) * m) >> 16);
    }

    // perspective projection to screen coordinates centred at (240, 180)
    public static final void projectPoint(int[] out, int[] point) {
        long v = -point[2];
        if (v > -65536) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long sz = 35184372088832L / v >> 6;
        out[0] = 240 - (int) ((sz * point[0]) >> 32);
        out[1] = 180 + (int) ((sz * point[1]) >> 32);
    }

    static void updateFirstFree(int forceIndex) {
        if (forceIndex < GameState.firstFreeObject) {
            GameState.firstFreeObject = forceIndex;
        }
        while (GameState.firstFreeObject < 44) {
            if ((GameState.objectFlags[GameState.firstFreeObject] & 0x20000) == 0) {
                break;
            }
            GameState.firstFreeObject++;
        }
    }

    static void loadSprite(int slot, int resourceIndex) {
        try {
            if (slot == 6 || slot == 9 || slot == 2) {
                return;
            }
            byte[] data = getResourceBytes(resourceIndex);
            if (data == null) {
                return;
            }
            GameState.sprites[slot] = new Sprite();
            GameState.sprites[slot].load(data, 0);
            releaseResource(resourceIndex);
            for (int i = 0; i < GameState.sprites[slot].paletteCount; i++) {
                GameState.sprites[slot].createImages(i, 0, -1, -1);
            }
            if (!(slot == 0 || slot == 18 || slot == 1 || slot == 32 || slot == 19)) {
                GameState.sprites[slot].releaseData();
            }
        } catch (Exception e) {
        }
    }

    static int writeBytes(byte[] dest, int offset, byte[] source) {
        System.arraycopy(source, 0, dest, offset, source.length);
        return offset + source.length;
    }

    static void releaseObject(int index) {
        GameState.objects[index] = null;
        GameState.objectFlags[index] = 0;
        updateFirstFree(index);
    }

    static String controlCharString(int option) {
        return new StringBuffer().append("\u0001").append((char) option).toString();
    }

    // sine lookup for 4096 angle steps, using a quarter-wave table
    public static final int sinTable(int angle) {
        int A = angle & 0x0FFF;
        if (A > 2048) {
            A -= 2048;
            if (A > 1024) {
                return -GameState.sineTable[2048 - A];
            } else {
                return -GameState.sineTable[A];
            }
        } else if (A > 1024) {
            return GameState.sineTable[2048 - A];
        } else {
            return GameState.sineTable[A];
        }
    }

    static void releaseResource(int index) {
        if (index < 0 || index >= GameState.resourceCount - 1 || GameState.resourceData == null) {
            return;
        }
        GameState.resourceData[index] = null;
    }

    // mask with bits low..high set
    static int bitMask(int low, int high) {
        int x = 1 << (high + 1);
        x -= 1;
        return x & ~((1 << low) - 1);
    }

    static int randomRange(int minValue, int maxValue) {
        return minValue + abs(GameState.random.nextInt()) % (maxValue - minValue + 1);
    }

    static void setObjectFrame(int index, int frameValue) {
        if (GameState.objects[index] == null) {
            return;
        }
        GameState.objects[index].setSequence(frameValue);
    }

    static String bytesToString(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer(length);
        int stop = offset + length;
        for (int i = offset; i < stop; i++) {
            sb.append((char) (data[i] & 255));
        }
        return sb.toString();
    }

    public static final int clamp(int value, int low, int high) {
        if (value < low) {
            value = low;
        }
        if (value > high) {
            value = high;
        }
        return value;
    }

    static boolean tickPhase() {
        if (!isInGame()) {
            return false;
        }
        if (GameState.gameModeTimer <= 0) {
            if (GameState.gameMode >= 2) {
                setModeIdle();
            } else if (GameState.gameMode == 1) {
                setGameMode(2);
            } else {
                setGameMode(GameState.gameMode + 1);
            }
        } else {
            GameState.gameModeTimer--;
        }
        if (GameState.gameMode == 2) {
            return false;
        }
        return true;
    }

    public static final void subtractVector(int[] out, int[] other) {
        out[0] -= other[0];
        out[1] -= other[1];
        out[2] -= other[2];
    }

    static void initSpriteTable() {
        setObjectSprite(0, 16, 0, 0x00040000);
        setObjectSprite(11, 20, 0, 0x00040000);
        setObjectSprite(2, 20, 1, 0x00040000);
        setObjectSprite(1, 20, 2, 0x00040000);
        setObjectSprite(4, 20, 3, 0x00040000);
        setObjectSprite(5, 20, 4, 0x00040000);
        setObjectSprite(6, 20, 5, 0x00040000);
        setObjectSprite(7, 20, 6, 0x00040000);
        setObjectSprite(8, 20, 7, 0x00040000);
        setObjectSprite(9, 20, 8, 0x00040000);
        setObjectSprite(10, 20, 9, 0x00040000);
    }

    public static final int nextRandom(int k) {
        return abs(GameState.random.nextInt()) % k;
    }

    public static final int scaleUp(int k) {
        return k * 22 / 16;
    }

    public static void resetPlayState() {
        GameState.soundQueuePending = false;
        GameState.soundQueueStart = 0;
        GameState.soundQueueLength = 0;
        GameState.pendingSound = -1;
    }

    // sin of an angle in degrees, as fixed 16.16
    public static final int sinAngle(int angle) {
        return sinTable(angle * 0x1000 / 360) << 4;
    }

    // Decodes a string table entry by prefixing its length and reading it as modified UTF-8
    static String getString(int index) {
        int rangeStart = index == 0 ? 0 : (GameState.stringOffsets[index - 1] & 65535);
        int length = (GameState.stringOffsets[index] & 65535) - rangeStart - 1;
        if (length == 0) {
            return "";
        }
        try {
            byte[] wrapped = new byte[length + 2];
            System.arraycopy(GameState.stringData, rangeStart, wrapped, 2, length);
            wrapped[0] = (byte) ((length >> 8) & 0xFF);
            wrapped[1] = (byte) (length & 0xFF);
            return new DataInputStream(new ByteArrayInputStream(wrapped)).readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    static int lowNibble(int value) {
        return value & 0xF;
    }

    public static final int scaleTo22(int k) {
        return k * 16 / 22;
    }

    // little-endian 16-bit write
    static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    // Decodes UTF-8 bytes of up to three bytes per character; returns "" on malformed input
    static String decodeUtf8(byte[] data, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int pos = offset;
        while (pos < offset + length) {
            if ((data[pos] & 0x80) == 0) {
                chars[count++] = (char) data[pos++];
                continue;
            }
            if ((data[pos] & 0xe0) == 192 && pos + 1 < offset + length && (data[pos + 1] & 0xc0) == 128) {
                chars[count++] = (char) ((data[pos] & 0x1f) << 6 | data[pos + 1] & 0x3f);
                pos += 2;
                continue;
            }
            if ((data[pos] & 0xe0) != 224 || pos + 2 >= offset + length || (data[pos + 1] & 0xc0) != 128
                    || (data[pos + 2] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) ((data[pos] & 0xf) << 12 | (data[pos + 1] & 0x3f) << 6 | data[pos + 2] & 0x3f);
            pos += 3;
        }
        return new String(chars, 0, count);
    }

    // even-odd test of a point against a polygon given as x,y pairs
    public static final boolean pointInPolygon(int x, int y, int[] points) {
        int next = 0;
        boolean inside = false;
        int count = points.length / 2;
        for (int i = 0; i < count; i++) {
            if (++next == count) {
                next = 0;
            }
            int x0 = points[i * 2];
            int y0 = points[i * 2 + 1];
            int x1 = points[next * 2];
            int y1 = points[next * 2 + 1];
            if ((y0 < y && y1 >= y || y1 < y && y0 >= y) && x0 + mulDiv(y - y0, x1 - x0, y1 - y0) < x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static final int scaleToPixelShift(int k) {
        return (k * 22 / 16) >> 16;
    }

    // little-endian 16-bit read
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset++] & 0xff) << 8);
    }

    // One step of the in-game asset loading sequence
    public static void loadGameAssets(int step) {
        switch (step) {
            case 1:
                break;
            case 2:
                loadSounds();
                GameState.sprites = new Sprite[33];
                break;
            case 3:
                loadArchive("/s1");
                break;
            case 15:
                loadArchive("/s2");
                break;
            case 21:
                loadArchive("/s3");
                break;
            case 24:
                loadArchive("/s4");
                break;
            case 40:
                clearResourceIndex();
                GameState.stageSprite = GameState.sprites[16];
                GameState.characterSprite = GameState.sprites[18];
                GameState.cursorAnim = new AnimatedSprite();
                GameState.cursorAnim.setFrameSet(GameState.sprites[19], 4);
                GameState.markerAnim = new AnimatedSprite();
                GameState.markerAnim.setFrameSet(GameState.sprites[5], 0);
                GameState.effectAnim = new AnimatedSprite();
                GameState.effectAnim.setFrameSet(GameState.sprites[25], 0);
                GameState.highlightAnim = new AnimatedSprite();
                GameState.highlightAnim.setFrameSet(GameState.sprites[19], 15);
                GameState.selectAnim = new AnimatedSprite();
                GameState.selectAnim.setFrameSet(GameState.sprites[19], 7);
                GameState.frameSize = GameState.sprites[15].getFrameSize(0);
                initSpriteTable();
                GameUi.setupObjects();
                break;
            case 41:
                if (GameState.stage == 1) {
                    GameState.startCounter = 0;
                    setStage(12);
                    GameState.soundActive = true;
                    GameUi.prepareGame();
                    GameState.gameStarted = true;
                    try {
                        GameState.soundPlayer = GameState.soundPlayers[12];
                        System.out.println("sound cgame");
                        GameState.soundPlayer.prefetch();
                    } catch (Exception e) {
                    }
                    stopBgm();
                    playBgm(22);
                    break;
                }
                GameState.stageCounter--;
                break;
            default:
                // Sprite sheets of the archives opened above
                if (step > 3 && step < 15) {
                    int index = step - 3 - 1;
                    loadSprite(0 + index, index);
                    break;
                }
                if (step > 15 && step < 21) {
                    int index = step - 15 - 1;
                    loadSprite(11 + index, index);
                    break;
                }
                if (step > 21 && step < 24) {
                    int index = step - 21 - 1;
                    loadSprite(16 + index, index);
                    break;
                }
                if (step > 24 && step <= 39) {
                    int index = step - 24 - 1;
                    loadSprite(18 + index, index);
                }
                break;
        }
    }

    static int getViewWidth() {
        return 480 + GameState.extraWidth;
    }

    // (value << 16) / divisor, treating a zero divisor as 1
    public static int fixedDivide(int divisor, int value) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) value << 16) / divisor);
    }

    // Scales a fixed 16.16 vector to unit length
    public static final void normalize(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        long len = GameState.squareRoot(x * x + y * y + z * z >> 16);
        if (len == 0L) {
            len = 1L;
        }
        v[0] = (int) ((x << 16) / len);
        v[1] = (int) ((y << 16) / len);
        v[2] = (int) ((z << 16) / len);
    }

    // Angle of (x, y) in 4096 steps, using an arctangent table per octant
    static int atan2Fixed(int x, int y) {
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    int index = y * 512 / x;
                    return ((GameState.atanTable[index] & 0xff) << 1) + 1;
                }
                int index = x * 512 / y;
                return 1023 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            int negY = -y;
            if (x >= negY) {
                int index = negY * 512 / x;
                return 4095 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            int index = x * 512 / negY;
            return 3073 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        int negX = -x;
        if (y >= 0) {
            if (negX >= y) {
                int index = y * 512 / negX;
                return 2047 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            int index = negX * 512 / y;
            return 1025 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        int negY = -y;
        if (negX >= negY) {
            int index = negY * 512 / negX;
            return 2049 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        int index = negX * 512 / negY;
        return 3071 - ((GameState.atanTable[index] & 0xff) << 1);
    }

    // sets a vector from integer coordinates converted to fixed 16.16
    public static final void setVectorFixed(int[] out, int x, int y, int z) {
        out[0] = x << 16;
        out[1] = y << 16;
        out[2] = z << 16;
    }

    // fixed 16.16 value as text with three decimals
    public static final String formatFixed(int value) {
        if (value < 0) {
            int magnitude = -value;
            int fraction = (magnitude & 0xffff) * 1000 >> 16;
            if (fraction < 10) {
                return new StringBuffer().append("-").append(magnitude >> 16).append(".00").append(fraction).toString();
            }
            if (fraction < 100) {
                return new StringBuffer().append("-").append(magnitude >> 16).append(".0").append(fraction).toString();
            }
            return new StringBuffer().append("-").append(magnitude >> 16).append(".").append(fraction).toString();
        }
        int fraction = (value & 0xffff) * 1000 >> 16;
        if (fraction < 10) {
            return new StringBuffer().append(value >> 16).append(".00").append(fraction).toString();
        }
        if (fraction < 100) {
            return new StringBuffer().append(value >> 16).append(".0").append(fraction).toString();
        }
        return new StringBuffer().append(value >> 16).append(".").append(fraction).toString();
    }

    static int multiplyBy22(int value) {
        return value * 22;
    }

    // The index data holds a 16-bit entry count followed by 16-bit end offsets
    static void loadStringTable(byte[] textData, byte[] indexData) {
        GameState.stringData = textData;
        int entryCount = indexData[0] & 0xff | (indexData[1] & 0xff) << 8;
        GameState.stringOffsets = new short[entryCount];
        for (int i = 0; i < entryCount; i++) {
            GameState.stringOffsets[i] = (short) ((indexData[i * 2 + 2] & 0xff) + ((indexData[i * 2 + 3] & 0xff) << 8));
        }
    }

    static boolean isDisabled(int objIndex) {
        return false;
    }

    static void setStage(int stage) {
        GameState.previousStage = GameState.stage;
        GameState.stage = stage;
        GameState.stageCounter = -1;
    }

    // little-endian 32-bit read
    static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);
    }

    static void renderEmpty(Graphics g) {
    }

    static int getObjectParam(int objIdx) {
        return GameState.objectParams[objIdx] & 0xFFFFFFF;
    }

    public static void drawMenu(Graphics g) {
        if (GameState.gameLevels[GameState.selectedGame] == 0) {
            GameState.sprites[30].draw(g, 0, 240, 180, 0, 0, 0);
        } else if (GameState.resultMode == 2 || GameState.resultMode == 1) {
            int extra;
            int gameCount = GameUi.getCount();
            int height = (gameCount + 2) * 20;
            int baseY = ((360 - height) / 2) + 7;
            GameUi.drawFrame(g, 1, baseY, 478, height);
            extra = baseY - 2 - 4;
            // Column headers
            GameState.font1.setPalette(0);
            extra += 20;
            GameState.font1.drawText(g, getString(18), 13, extra, 3);
            GameState.font1.drawText(g, getString(17), 203, extra, 3);
            GameState.font1.drawText(g, getString(16), 412, extra, 3);
            GameState.font1.drawText(g, getString(162), 461, extra, 3);
            // Horizontal line
            extra += 2;
            g.setColor(0xCCCCCC);
            g.fillRect(1, extra + 8 + 2, 478, 1);
            // Vertical lines
            g.fillRect(25, baseY, 1, height);
            g.fillRect(381, baseY, 1, height);
            g.fillRect(443, baseY, 1, height);
            // Score rows
            extra += 6;
            for (int i = 0; i < gameCount; i++) {
                extra += 20;
                int stage = GameState.playMode == 0 ? GameState.rankedGames[i] : GameState.selectedGame;
                int host = GameUi.getCardRank(i);
                if (i == GameState.highlightedRank) {
                    GameState.font4.setPalette(1);
                } else {
                    GameState.font4.setPalette(2);
                }
                GameState.font4.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 13, extra, 3);
                GameState.font4.drawText(g, getString(35 + GameState.gameLevels[stage]), 203, extra, 3);
                GameState.font4.drawText(g, new StringBuffer().append("").append(host + 1).toString(), 412, extra, 3);
                GameState.font4.drawText(g, new StringBuffer().append("").append(GameState.getRecord(stage, host)).toString(), 461, extra, 3);
            }

        } else {
            GameUi.drawFrame(g, 5, 120, 470, 120);
            GameState.font1.setPalette(7);
            GameState.font1.drawText(g, getString(83), 240, 130, 17);
            if (GameState.stageCounter == 0) {
                GameState.tipIndex = randomRange(84, 94);
            }
            String string = getString(GameState.tipIndex);
            short lines[] = GameState.font1.wrapText(string, 460);
            GameState.font1.setPalette(0);
            GameState.font1.drawWrappedText(g, string, lines, 240, 187, 0, -1, 3);
        }
    }

    public static final int scaleUpAgain(int k) {
        return k * 22 / 16;
    }

    // fixed 16.16 square
    public static final int fixedSquare(int value) {
        return fixedMul(value, value);
    }

    // reads count little-endian unsigned 16-bit values
    static int[] bytesToUnsignedShorts(byte[] data, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = (data[i << 1] & 0xff) + ((data[(i << 1) + 1] & 0xff) << 8);
        }
        return values;
    }

    static boolean isLocked(int objIndex) {
        return false;
    }

    static int getHighNibble(int value) {
        return (value >> 12) & 0xF;
    }

    static byte[] getResourceBytes(int index) {
        return GameState.resourceData[index];
    }

    // out = a x b, fixed 16.16
    public static final void crossProduct(int[] out, int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        out[0] = (int) (ay * bz - az * by >> 16);
        out[1] = (int) (az * bx - ax * bz >> 16);
        out[2] = (int) (ax * by - ay * bx >> 16);
    }

    static void drawTextWithPalette(Graphics g, Sprite font, String text, int x, int y, int anchor, int unused, int palette) {
        font.setPalette(palette);
        font.drawText(g, text, x, y, anchor);
    }

    // index in a 12-wide grid for a 6-wide numbering
    static int toGridIndex(int value) {
        return value / 6 * 12 + value % 6;
    }

    static void resetSlot(int index) {
        GameState.slotCounter[index] = 0;
        GameState.slotValue[index] = 0;
        GameState.slotTarget[index] = 0;
        GameState.slotStep[index] = 0;
        GameState.slotActive[index] = false;
    }

    // factor * value / divisor through fixed-point arithmetic
    public static final int mulDiv(int value, int factor, int divisor) {
        return fixedMul(factor, fixedDivide(divisor, value));
    }

    public static int stopSound() {
        try {
            if (GameState.soundPlayer == null) {
                return -1;
            }
            GameState.soundPlayer.stop();
            GameState.soundPlayer.deallocate();
            GameState.soundPlayer = null;
            GameState.currentSound = -1;
        } catch (Exception exc) {
        }
        return -1;
    }

    static int shiftDown4(int value) {
        return value >> 4;
    }

    // little-endian 32-bit values from a byte array
    static int[] bytesToIntArray(byte[] data) {
        int count = data.length >> 2;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = (data[i << 2] & 0xff) + ((data[(i << 2) + 1] & 0xff) << 8) + ((data[(i << 2) + 2] & 0xff) << 16)
                    + ((data[(i << 2) + 3] & 0xff) << 24);
        }
        return values;
    }

    static int getStage() {
        return GameState.stage;
    }

    // integer square root of a long, splitting off two bits per recursion level
    static long sqrtFixed(long value) {
        if (value == 0L) {
            return 0L;
        }
        long quarter = value >> 2;
        long root = ((quarter >= 4294967296L ? sqrtFixed(quarter) : sqrtLong(quarter)) << 1) + 1L;
        return value < root * root ? root - 1L : root;
    }

    static int shiftDown4Again(int value) {
        return value >> 4;
    }

    static boolean isReleased(int key) {
        return (GameState.keysReleased & key) != 0;
    }

    public static final void addVector(int[] out, int[] other) {
        out[0] += other[0];
        out[1] += other[1];
        out[2] += other[2];
    }

    // little-endian 16-bit values from a byte array
    static short[] bytesToShortArray(byte[] data) {
        int count = data.length >> 1;
        short[] values = new short[count];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        }
        return values;
    }

    // direction of a fixed 16.16 vector in degrees
    public static final int angleDegrees(int x, int y) {
        return atan2Vector(x, y) * 360 >> 12;
    }

    // Creates an object in the first free slot; returns its index or -1 when full
    static int createObject(int spriteIndex, int animIndex, int action, int flags) {
        if (GameState.firstFreeObject >= 44) {
            return -1;
        }
        GameState.objects[GameState.firstFreeObject] = new AnimatedSprite();
        GameState.objects[GameState.firstFreeObject].setFrameSet(GameState.sprites[spriteIndex], animIndex);
        GameState.objects[GameState.firstFreeObject].setAction(action);
        GameState.objects[GameState.firstFreeObject].setTransform(flags & 0xff);
        GameState.objectFlags[GameState.firstFreeObject] = 0x20000 | flags & ~0xff;
        int index = GameState.firstFreeObject;
        updateFirstFree(index);
        return index;
    }

    static void setGameMode(int mode) {
        GameState.gameMode = mode;
        switch (GameState.gameMode) {
            case 1:
            case 2:
                GameState.gameModeTimer = 3;
                break;
            default:
                GameState.gameModeTimer = -1;
                break;
        }
    }

    static int scaleBy22(int value) {
        return value / 22;
    }

    public static final int sign(int value) {
        if (value == 0) {
            return 0;
        }
        return value < 0 ? -1 : 1;
    }

    static int packIndex(int high, int low) {
        return (high << 3) + low;
    }

    // fixed 16.16 multiply
    public static final int fixedMul(int x, int y) {
        return (int) ((((long) x) * y) >> 16);
    }

    // Renders one sprite frame into a pixel array; the magenta background becomes transparent
    static int[] renderToImage(Sprite sprite, int frame) {
        int[] rct = new int[4];
        sprite.computeQuad(rct, frame, 0, 0, 0, 0, 0);
        GameState.renderedWidth = (rct[2] - rct[0]) >> 16;
        GameState.renderedHeight = (rct[3] - rct[1]) >> 16;
        Image drawn = Image.createImage(GameState.renderedWidth, GameState.renderedHeight);
        Graphics g = drawn.getGraphics();
        g.setColor(16711935);
        g.fillRect(0, 0, GameState.renderedWidth, GameState.renderedHeight);
        GameScene.drawIconCentered(g, frame, -(rct[0] >> 16), -(rct[1] >> 16));
        int[] rgb = new int[GameState.renderedWidth * GameState.renderedHeight];
        drawn.getRGB(rgb, 0, GameState.renderedWidth, 0, 0, GameState.renderedWidth, GameState.renderedHeight);
        int displayTransRGB = g.getDisplayColor(16711935);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == displayTransRGB) {
                rgb[i] &= 0xFFFFFF;
            }
        }
        return rgb;
    }

    // blends the color of pictA over colB using pictA's alpha byte
    static int alphaBlend(int pictA, int colB) {
        int a = (pictA >> 24) & 0xFF;
        int r = pictA & 0xFF0000;
        int g = pictA & 0xFF00;
        int b = pictA & 0xFF;
        int ib = 256 - a;
        return ((((colB & 0xFF0000) * ib + r * a) & 0xFF000000) | (((colB & 0xFF00) * ib + g * a) & 0xFF0000) | (((colB & 0xFF) * ib + b * a) & 0xFF00)) >> 8;
    }

    // One step of the start-up loading sequence
    public static void loadStageAssets(int mode) {
        switch (mode) {
            case 0:
                loadArchive("/d1");
                break;
            case 1:
                GameState.loadStartTime = System.currentTimeMillis();
                GameState.splashSprite = new Sprite();
                GameState.splashSprite.load(getResourceBytes(0), 0);
                GameState.splashSprite.createImages(0, 0, -1, -1);
                GameState.splashSprite.releaseData();
                break;
            case 2:
                GameState.logoSprite = new Sprite();
                GameState.logoSprite.load(getResourceBytes(1), 0);
                GameState.logoSprite.createImages(0, 0, -1, -1);
                GameState.logoSprite.createImages(1, 0, -1, -1);
                GameState.logoSprite.releaseData();
                break;
            case 3:
                GameState.boardSprite = new Sprite();
                GameState.boardSprite.load(getResourceBytes(2), 0);
                GameState.boardSprite.renderFrame(1);
                GameState.boardSprite.renderFrame(0);
                GameState.hudSprite = new Sprite();
                GameState.hudSprite.load(getResourceBytes(12), 0);
                GameState.arrowSprite = new Sprite();
                GameState.arrowSprite.load(getResourceBytes(13), 0);
                GameState.cardSprite = new Sprite();
                GameState.cardSprite.load(getResourceBytes(14), 0);
                GameState.menuSprite = new Sprite();
                GameState.menuSprite.load(getResourceBytes(10), 0);
                GameState.menuSprite.createImages(0, 0, -1, -1);
                GameUi.loadIcons();
                GameState.iconSprite = new Sprite();
                GameState.iconSprite.load(getResourceBytes(11), 0);
                GameState.iconSprite.createImages(0, 0, -1, -1);
                GameState.panelSprite = new Sprite();
                GameState.panelSprite.load(getResourceBytes(15), 0);
                GameState.hudSprite.createImages(0, 0, -1, -1);
                GameState.hudSprite.releaseData();
                GameState.arrowSprite.createImages(0, 0, -1, -1);
                GameState.arrowSprite.releaseData();
                GameState.cardSprite.createImages(0, 0, -1, -1);
                GameState.cardSprite.releaseData();
                break;
            case 24:
                GameState.titleSprite = new Sprite();
                GameState.titleSprite.load(getResourceBytes(3), 0);
                break;
            case 25:
                try {
                    Thread.sleep(10L);
                } catch (Exception exc) {
                }
                break;
            case 26:
                // Fonts
                GameState.font1 = new Sprite();
                GameState.font1.load(getResourceBytes(4), 0);
                for (int i = 0; i < GameState.font1.paletteCount; i++) {
                    GameState.font1.createImages(i, 0, -1, -1);
                }
                GameState.font1.setCharGap(0);
                GameState.font2 = new Sprite();
                GameState.font2.load(getResourceBytes(5), 0);
                for (int i = 0; i < GameState.font2.paletteCount; i++) {
                    GameState.font2.createImages(i, 0, -1, -1);
                }
                GameState.font2.setCharGap(0);

                GameState.font3 = new Sprite();
                GameState.font3.load(getResourceBytes(6), 0);
                for (int i = 0; i < GameState.font3.paletteCount; i++) {
                    GameState.font3.createImages(i, 0, -1, -1);
                }
                GameState.font3.setCharGap(0);

                GameState.font4 = new Sprite();
                GameState.font4.load(getResourceBytes(7), 0);
                for (int i = 0; i < GameState.font4.paletteCount; i++) {
                    GameState.font4.createImages(i, 0, -1, -1);
                }
                GameState.font4.setCharGap(0);

                GameState.font5 = new Sprite();
                GameState.font5.load(getResourceBytes(8), 0);
                for (int i = 0; i < GameState.font5.paletteCount; i++) {
                    GameState.font5.createImages(i, 0, -1, -1);
                }
                GameState.font5.setCharGap(0);

                break;
            case 27:
                // Lookup tables
                Sprite.charMap = getResourceBytes(9);
                GameState.layoutTable = bytesToIntArray(getResourceBytes(23));
                GameState.speedTable = bytesToIntArray(getResourceBytes(20));
                GameState.bonusTable = bytesToIntArray(getResourceBytes(22));
                GameState.timeTable = bytesToIntArray(getResourceBytes(21));
                GameState.rewardTable = bytesToIntArray(getResourceBytes(24));
                GameState.limitTable = bytesToIntArray(getResourceBytes(25));
                GameState.patternTable = bytesToIntArray(getResourceBytes(26));
                byte data[] = getResourceBytes(27);
                GameState.sqrtTable = new int[data.length];
                for (int i = GameState.sqrtTable.length - 1; i >= 0; i--) {
                    GameState.sqrtTable[i] = data[i] & 0xFF;
                }
                data = null;
                GameState.levelData = getResourceBytes(28);
                GameState.mapData = getResourceBytes(29);
                GameState.sineTable = bytesToShortArray(getResourceBytes(16));
                GameState.atanTable = getResourceBytes(19);
                clearResourceIndex();
                break;
            case 28:
                // String table
                loadArchive("/sp");
                loadStringTable(getResourceBytes(0), getResourceBytes(1));
                break;
            case 29:
                // Keeps the splash screen up for at least five seconds
                if (System.currentTimeMillis() - GameState.loadStartTime < 5000L) {
                    GameState.stageCounter--;
                    break;
                }
                GameState.font2.setSpacing(4);
                GameState.font3.setSpacing(6);
                GameState.font1.setSpacing(4);
                GameState.font1.setSpacing(4);
                GameState.font4.setSpacing(4);
                GameState.font1.setSpacing(4);
                GameState.font5.setSpacing(4);
                setStage(100);
                GameState.loadStartTime = System.currentTimeMillis();
                GameState.splashSprite = null;
                GameState.loadingDone = true;
                GameState.titleText = getString(19 + GameState.titleIndex);
                break;
            default:
                break;
        }
    }

    public static final int scaleToPixelShiftAgain(int k) {
        return (k * 22 / 16) >> 16;
    }

    public static final int halve(int k) {
        return k * 8 / 16;
    }

    // Stops both players while the background music is running and remembers the track
    static void checkBgmFinished() {
        if (GameState.currentBgm >= 0 && GameState.bgmPlayer != null && GameState.bgmPlayer.getState() == Player.STARTED) {
            GameState.resumeBgm = GameState.currentBgm;
            stopBgm();
            stopSound();
        }
    }

    public static void queueSound(int sfxId) {
        if (GameState.soundActive && sfxId >= 0) {
            GameState.pendingSound = sfxId;
            GameState.soundRequested = true;
        }
    }

    static void resetInputState(int delay) {
        GameState.inputDelay = delay;
        GameState.keyState = 0x00000000;
        GameState.keysPressed = 0x00000000;
        GameState.keysReleased = 0x00000000;
        GameState.keysHeld = 0x00000000;
        GameState.pendingPresses = 0x00000000;
        GameState.pendingReleases = 0x00000000;
    }

    static int min(int x, int y) {
        return x <= y ? x : y;
    }

    // little-endian 64-bit read
    static long readLong(byte[] data, int offset) {
        return ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFFL) << 24) | ((data[offset++] & 0xFFL) << 32) | ((data[offset++] & 0xFFL) << 40) | ((data[offset++] & 0xFFL) << 48) | ((data[offset++] & 0xFFL) << 56));
    }

    // Builds a view matrix looking from eye towards target (rotation in [0..8], translation in [9..11])
    public static final void buildLookAt(int[] matrix, int[] eye, int[] target) {
        long dir[] = new long[3];
        dir[0] = target[0] - eye[0];
        dir[1] = target[1] - eye[1];
        dir[2] = target[2] - eye[2];
        long len = GameState.squareRoot(((dir[0] * dir[0]) + (dir[1] * dir[1]) + (dir[2] * dir[2])) >> 16);
        dir[0] = (dir[0] << 16) / len;
        dir[1] = (dir[1] << 16) / len;
        dir[2] = (dir[2] << 16) / len;
        long ud[] = new long[3];
        long side[] = new long[3];
        len = GameState.squareRoot(((dir[1] * dir[1]) + (dir[0] * dir[0])) >> 16);
        side[0] = (-dir[1] << 16) / len;
        side[1] = (dir[0] << 16) / len;
        side[2] = 0;
        ud[0] = (-dir[2] * side[1]) >> 16;
        ud[1] = (dir[2] * side[0]) >> 16;
        ud[2] = ((dir[0] * side[1]) - (dir[1] * side[0])) >> 16;
        matrix[0] = (int) side[0];
        matrix[1] = (int) ud[0];
        matrix[2] = (int) dir[0];
        matrix[3] = (int) side[1];
        matrix[4] = (int) ud[1];
        matrix[5] = (int) dir[1];
        matrix[6] = 0;
        matrix[7] = (int) ud[2];
        matrix[8] = (int) dir[2];
        long ex = eye[0];
        long ey = eye[1];
        long ez = eye[2];
        matrix[9] = -(int) ((side[0] * ex + side[1] * ey) >> 16);
        matrix[10] = -(int) ((ud[0] * ex + ud[1] * ey + ud[2] * ez) >> 16);
        matrix[11] = -(int) ((dir[0] * ex + dir[1] * ey + dir[2] * ez) >> 16);
    }

    public static final int distance(int v1[], int v2[]) {
        return (int) GameState.squareRoot((((((long) v1[0]) - v2[0]) * (((long) v1[0]) - v2[0])) >> 16) + (((((long) v1[1]) - v2[1]) * (((long) v1[1]) - v2[1])) >> 16) + (((((long) v1[2]) - v2[2]) * (((long) v1[2]) - v2[2])) >> 16));
    }

    static boolean isObjectDone(int index) {
        if (GameState.objects[index] == null) {
            return true;
        }
        return GameState.objects[index].isAtEnd();
    }

    static boolean isInGame() {
        return 0 != GameState.gameMode;
    }

    // table-based integer square root; values from 2^31 up are shifted down first
    public static long sqrtLong(long k) {
        int shifted = 0;
        long dest = k;
        if (k >= 0x7FFFFFFF) {
            shifted = 1;
            dest >>= 16;
        }
        int value = (int) dest;
        if (dest < 0) {
            value = -value;
        }

        int root = 0;
        if (value >= 0x10000) {
            if (value >= 0x1000000) {
                if (value >= 0x10000000) {
                    if (value >= 0x40000000) {
                        root = GameState.sqrtTable[value >> 24] << 8;
                    } else {
                        root = GameState.sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 0x4000000) {
                    root = GameState.sqrtTable[value >> 20] << 6;
                } else {
                    root = GameState.sqrtTable[value >> 18] << 5;
                }
            } else if (value >= 0x100000) {
                if (value >= 0x400000) {
                    root = GameState.sqrtTable[value >> 16] << 4;
                } else {
                    root = GameState.sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 0x40000) {
                root = GameState.sqrtTable[value >> 12] << 2;
            } else {
                root = GameState.sqrtTable[value >> 10] << 1;
            }
            root = (1 + root + (value / root)) / 2;
        } else {
            if (value < 256) {
                int ret = GameState.sqrtTable[value] >> 4;
                if (shifted != 0) {
                    ret <<= 8;
                }
                return ret;
            }
            if (value >= 0x1000) {
                if (value >= 0x4000) {
                    root = 1 + (GameState.sqrtTable[value >> 8] >> 0);
                } else {
                    root = 1 + (GameState.sqrtTable[value >> 6] >> 1);
                }
            } else {
                if (value >= 0x400) {
                    root = 1 + (GameState.sqrtTable[value >> 4] >> 2);
                } else {
                    root = 1 + (GameState.sqrtTable[value >> 2] >> 3);
                }
            }

        }

        if (root * root > value) {
            root--;
        }
        if (shifted != 0) {
            root <<= 8;
        }
        return root;
    }

    // writes the low byte of each value
    static int writeIntArray(byte[] data, int dataIndex, int[] source) {
        for (int i = 0; i < source.length; i++) {
            data[dataIndex++] = (byte) (source[i] & 255);
        }
        return dataIndex;
    }

    static int remainder22(int x) {
        return x % 22;
    }

    static void playPendingSound() {
        if (GameState.resumeBgm >= 0) {
            playBgm(GameState.resumeBgm);
            GameState.resumeBgm = -1;
        }
    }

    // Texture-mapped triangle; vertices are {x, y, u, v} in 24.8 fixed point
    public static final void fillTriangle(int[] target, int[] texturePixels, int[] v1, int[] v2, int[] v3) {

        int top[] = v1;
        int mid[] = v2;
        int bottom[] = v3;

        if (top[1] > mid[1]) {
            int tmp[] = top;
            top = mid;
            mid = tmp;
        }
        if (top[1] > bottom[1]) {
            int tmp[] = top;
            top = bottom;
            bottom = tmp;
        }
        if (mid[1] > bottom[1]) {
            int tmp[] = mid;
            mid = bottom;
            bottom = tmp;
        }
        // a triangle with no height covers no row
        if (bottom[1] == top[1]) {
            return;
        }

        // point on the long edge at the height of the middle vertex
        int split[] = new int[top.length];
        split[1] = mid[1];
        split[0] = top[0] + (int) ((long) ((bottom[0] - top[0] << 8) / (bottom[1] - top[1]) * (split[1] - top[1])) >> 8);
        split[2] = top[2] + (int) ((long) ((bottom[2] - top[2] << 8) / (bottom[1] - top[1]) * (split[1] - top[1])) >> 8);
        split[3] = top[3] + (int) ((long) ((bottom[3] - top[3] << 8) / (bottom[1] - top[1]) * (split[1] - top[1])) >> 8);

        // upper half
        if (mid[1] - top[1] != 0) {
            int leftStep = (mid[0] - top[0] << 8) / (mid[1] - top[1]);
            int rightStep = (split[0] - top[0] << 8) / (split[1] - top[1]);
            int xa = top[0];
            int xb = top[0];
            int uaStep = (mid[2] - top[2] << 8) / (mid[1] - top[1]);
            int vaStep = (mid[3] - top[3] << 8) / (mid[1] - top[1]);
            int ubStep = (split[2] - top[2] << 8) / (split[1] - top[1]);
            int vbStep = (split[3] - top[3] << 8) / (split[1] - top[1]);
            int ua = top[2];
            int va = top[3];
            int ub = top[2];
            int vb = top[3];
            if (mid[0] < split[0]) {
                for (int y = top[1]; y < mid[1]; y += 256) {
                    int du;
                    int dv;
                    if (xa != xb) {
                        du = (ub - ua << 8) / (xb - xa);
                        dv = (vb - va << 8) / (xb - xa);
                    } else {
                        du = 0;
                        dv = 0;
                    }
                    int u = ua;
                    int v = va;
                    for (int x = xa; x < xb; x += 256) {
                        target[(x >> 8) + GameState.screenWidth * (y >> 8)] = texturePixels[(u >> 8 & 0x3fff) + GameState.textureWidth * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }
                    xa += leftStep;
                    xb += rightStep;
                    ua += uaStep;
                    va += vaStep;
                    ub += ubStep;
                    vb += vbStep;
                }
            } else {
                for (int y = top[1]; y < mid[1]; y += 256) {
                    int du;
                    int dv;
                    if (xa != xb) {
                        du = (ub - ua << 8) / (xb - xa);
                        dv = (vb - va << 8) / (xb - xa);
                    } else {
                        du = 0;
                        dv = 0;
                    }
                    int u = ub;
                    int v = vb;
                    for (int x = xb; x < xa; x += 256) {
                        target[(x >> 8) + GameState.screenWidth * (y >> 8)] = texturePixels[(u >> 8 & 0x3fff) + GameState.textureWidth * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }
                    xa += leftStep;
                    xb += rightStep;
                    ua += uaStep;
                    va += vaStep;
                    ub += ubStep;
                    vb += vbStep;
                }
            }
        }

        // lower half
        if (bottom[1] - mid[1] != 0) {
            int leftStep = (bottom[0] - mid[0] << 8) / (bottom[1] - mid[1]);
            int rightStep = (bottom[0] - split[0] << 8) / (bottom[1] - split[1]);
            int xa = mid[0];
            int xb = split[0];
            int uaStep = (bottom[2] - mid[2] << 8) / (bottom[1] - mid[1]);
            int vaStep = (bottom[3] - mid[3] << 8) / (bottom[1] - mid[1]);
            int ubStep = (bottom[2] - split[2] << 8) / (bottom[1] - split[1]);
            int vbStep = (bottom[3] - split[3] << 8) / (bottom[1] - split[1]);
            int ua = mid[2];
            int va = mid[3];
            int ub = split[2];
            int vb = split[3];
            if (mid[0] < split[0]) {
                for (int y = mid[1]; y < bottom[1]; y += 256) {
                    int du;
                    int dv;
                    if (xa != xb) {
                        du = (ub - ua << 8) / (xb - xa);
                        dv = (vb - va << 8) / (xb - xa);
                    } else {
                        du = 0;
                        dv = 0;
                    }
                    int u = ua;
                    int v = va;
                    for (int x = xa; x < xb; x += 256) {
                        target[(x >> 8) + GameState.screenWidth * (y >> 8)] = texturePixels[(u >> 8 & 0x3fff) + GameState.textureWidth * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }
                    xa += leftStep;
                    xb += rightStep;
                    ua += uaStep;
                    va += vaStep;
                    ub += ubStep;
                    vb += vbStep;
                }
            } else {
                for (int y = mid[1]; y < bottom[1]; y += 256) {
                    int du;
                    int dv;
                    if (xa != xb) {
                        du = (ub - ua << 8) / (xb - xa);
                        dv = (vb - va << 8) / (xb - xa);
                    } else {
                        du = 0;
                        dv = 0;
                    }
                    int u = ub;
                    int v = vb;
                    for (int x = xb; x < xa; x += 256) {
                        target[(x >> 8) + GameState.screenWidth * (y >> 8)] = texturePixels[(u >> 8 & 0x3fff) + GameState.textureWidth * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }
                    xa += leftStep;
                    xb += rightStep;
                    ua += uaStep;
                    va += vaStep;
                    ub += ubStep;
                    vb += vbStep;
                }
            }
        }
    }

    static void markDirty() {
        GameState.dirty = true;
    }

    static int getTimer() {
        return GameState.stageCounter;
    }

    public static final int scaleTo22Again(int k) {
        return k * 16 / 22;
    }

    public static final int vectorLength(int v[]) {
        return (int) GameState.squareRoot((((long) v[0] * v[0]) >> 16) + (((long) v[1] * v[1]) >> 16) + (((long) v[2] * v[2]) >> 16));
    }

    public static final int lerp(int a, int b, int k) {
        return a + (((b - a) * k) >> 16);
    }

    // perspective projection to screen coordinates centred at (240, 210)
    public static final void projectPointCentered(int[] out, int[] point) {
        long v = -point[2];
        if (v > -65536) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long sz = 35184372088832L / v >> 6;
        out[0] = 240 - (int) ((sz * point[0]) >> 32);
        out[1] = 210 + (int) ((sz * point[1]) >> 32);
    }

    // little-endian 32-bit write
    static int writeInt(byte[] data, int dataIndex, int value) {
        data[dataIndex++] = (byte) (value & 0x000000FF);
        data[dataIndex++] = (byte) ((value & 0x0000FF00) >>> 8);
        data[dataIndex++] = (byte) ((value & 0x00FF0000) >>> 16);
        data[dataIndex++] = (byte) ((value & 0xFF000000) >>> 24);
        return dataIndex;
    }

    // Appends a sound effect to the queue of at most five entries
    static void queueSoundEffect(int sfxId) {
        if (GameState.soundActive && sfxId >= 0) {
            if (GameState.soundQueueStart + GameState.soundQueueLength < 5) {
                GameState.soundQueueLength++;
                GameState.soundQueue[GameState.soundQueueStart + GameState.soundQueueLength - 1] = sfxId;
            }
            GameState.soundQueuePending = true;
        }
    }

    public static Image scaleImage(Image src, int newWidth, int newHeight) {
        int srcWidth = src.getWidth(), srcHeight = src.getHeight(), srcLength = srcWidth * srcHeight;
        int[] srcRGB = new int[srcLength];
        src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        return GameState.createScaledImage(srcRGB, srcWidth, srcHeight, newWidth, newHeight);
    }

    public static final long distanceSquaredFixed(int a[], int b[]) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return sqrtFixed((dx * dx) + (dy * dy));
    }

    public static final int distanceFixed(int a[], int b[]) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return (int) (sqrtFixed((dx * dx) + (dy * dy)) >> 16);
    }

    // Builds the string offsets from the zero terminators in the string data
    static void buildStringIndex() {
        int count = 0;
        for (int i = 0; i < GameState.stringData.length; i++) {
            if (GameState.stringData[i] == 0) {
                count++;
            }
        }
        GameState.stringOffsets = new short[count];
        count = 0;
        for (int i = 0; i < GameState.stringData.length; i++) {
            if (GameState.stringData[i] == 0) {
                GameState.stringOffsets[count++] = (short) (i + 1);
            }
        }
    }

    public static final int halveAgain(int k) {
        return k * 8 / 16;
    }

    // fixed 16.16 square root by eight Newton iterations
    public static final int fixedSqrt(int k) {
        int dest = (k + 0x10000) >> 1;

        for (int i = 0; i < 8; i++) {
            dest += fixedDivide(dest, k);
            dest >>= 1;
        }
        return dest;
    }

    public static void drawLoadingScreen(Graphics g) {
        if (GameState.stageCounter < 0) {
            return;
        }
        String strLoading = "";
        if (GameState.redrawState != 0 || GameState.stageCounter == 0) {
            // Background, title and info panel
            if (GameState.backdropDirty) {
                GameState.menuSprite.draw(GameState.backdropGraphics, 3, 240, 180, 0, 0, 0);
                GameState.backdropDirty = false;
            }
            g.drawImage(GameState.backdropImage, 0, 0, 0);
            GameState.menuSprite.draw(g, 6, 435, 2, 0, 0, 0);
            if (GameState.playMode == 5) {
                strLoading = getString(GameState.levelNames[GameState.selectedGame][GameState.selectedLevel][0]);
            } else if (GameState.playMode == 0) {
                strLoading = getString(10);
            } else if (GameState.playMode == 1) {
                strLoading = getString(12);
            }
            GameState.font2.setPalette(0);
            GameState.font2.drawText(g, strLoading, 240, 38, 3);
            drawMenu(g);
            GameState.redrawState = 0;
        }
        if (GameState.stageCounter >= 22) {
            // Loading finished: blinking prompt and command bar
            if (getFrameCount() % 20 > 10) {
                strLoading = getString(82);
                GameState.font1.setPalette(0);
                GameState.font1.drawText(g, strLoading, 480 / 2, 360 - 24, 33);
            }
            setClipRect(g, 0, 0, 480, 360);
            GameUi.setMenuBounds(184, -1);
            GameState.redrawState = 4;
            GameUi.drawCommandBar(g);
            GameState.redrawState = 4;
        } else {
            // Progress bar: the filled frame is clipped to the current progress
            GameState.sprites[29].draw(g, 0, 240, 340, 0, 0, 0);
            int off = GameState.sprites[29].getOffsetX(1);
            int extra = GameState.sprites[29].getOffsetY(0);
            setClipRect(g, 240 - (off / 2), 340, (off * GameState.stageCounter) / (22 - 1), extra);
            GameState.sprites[29].draw(g, 1, 240, 340, 0, 0, 0);
            setClipRect(g, 0, 0, 480, 360);

            strLoading = getString(81);
            strLoading = new StringBuffer().append(strLoading).append("...").toString();
            GameState.font1.measureText(strLoading);
            strLoading = strLoading.substring(0, strLoading.length() - 3 + (GameState.stageCounter & 3));
            GameState.font1.setPalette(0);
            GameState.font1.drawText(g, strLoading, (480 - Sprite.textWidth) >> 1, 360 - 24, 36);
        }
    }

    static void setObjectSprite(int objIndex, int spriteIndex, int animIndex, int flags) {
        if (GameState.objects[objIndex] == null) {
            GameState.objects[objIndex] = new AnimatedSprite();
        }
        GameState.objects[objIndex].setFrameSet(GameState.sprites[spriteIndex], animIndex);
        GameState.objects[objIndex].setTransform(flags & 0xFF);
        GameState.objectFlags[objIndex] = (flags & 0xFFFFFF00) | 0x20000;
        if (objIndex == GameState.firstFreeObject) {
            updateFirstFree(objIndex);
        }
    }

    static void setModeIdle() {
        setGameMode(0);
    }

    static void drawIfValid(int index, Graphics g, int x, int y) {
        if (!isObjectActive(index)) {
            return;
        }
        drawObject(index, g, x, y);
        updateObject(index);
    }

    static boolean isHidden(int objIndex) {
        return false;
    }

    static int halfPlus20(int k) {
        return (k >> 1) + 20;
    }

    static int getMidNibble(int value) {
        return (value >> 8) & 0xF;
    }

    // rotates the x/y components by an angle in degrees
    public static final void rotateVector(int v[], int angle) {
        int x = v[0];
        int y = v[1];
        int cos = cosAngle(angle);
        int sin = sinAngle(angle);
        v[0] = fixedMul(x, cos) - fixedMul(y, sin);
        v[1] = fixedMul(y, cos) + fixedMul(x, sin);
    }

    static boolean isPressedNow(int k) {
        return (GameState.keysPressed & k) != 0;
    }

    public static final void printVector(String tag, int vec[]) {
        System.out.println(tag + " = { " + formatFixed(vec[0]) + " " + formatFixed(vec[1]) + " " + formatFixed(vec[2]) + " }");
        System.out.println(tag + " = { " + vec[0] + " " + vec[1] + " " + vec[2] + " }");
    }

    static int quotient22(int k) {
        return k / 22;
    }

    static int squareDiv100(int k) {
        return (k * k) / 100;
    }

    public static final int doubleScale(int k) {
        return k * 16 / 8;
    }

    // Sounds 1-17 are WAV players, 21-25 are kept as MIDI streams, the rest are MIDI players
    public static void loadSounds() {
        try {
            loadArchive("/snd");
            int SOUNDCOUNT = 27;
            GameState.soundPlayers = new Player[SOUNDCOUNT];
            GameState.bgmStreams = new ByteArrayInputStream[7];
            for (int i = 0; i < SOUNDCOUNT; i++) {
                byte[] data = getResourceBytes(i);
                // a player that can't be made is left null; the other sounds still load
                if (data != null) try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    if (i > 0 && i < 18) {
                        GameState.soundPlayers[i] = Manager.createPlayer(bis, "audio/x-wav");
                    } else if (i >= 21 && i <= 25) {
                        GameState.bgmStreams[i - 19] = new ByteArrayInputStream(data);
                    } else {
                        GameState.soundPlayers[i] = Manager.createPlayer(bis, "audio/midi");
                    }
                } catch (Exception exc) {
                }
            }
            clearResourceIndex();
        } catch (Exception exc) {
        }
    }

    static boolean isObjectActive(int index) {
        return (GameState.objectFlags[index] & 0x20000) != 0;
    }

    public static final int scaleX2(int k) {
        return k * 16 / 8;
    }

    static boolean isBgmPlaying() {
        if (GameState.bgmPlayer != null) {
            try {
                if (GameState.bgmPlayer.getState() == Player.STARTED) {
                    return true;
                }
            } catch (Exception exc) {
            }
        }
        return false;
    }

    static int lowNibbleAgain(int k) {
        return k & 0xF;
    }

    static int getViewQuarter() {
        return GameState.extraWidth >> 2;
    }

    static int toFixed(int v) {
        return v << 16;
    }

    static void playQueuedSound() {
        if (GameState.soundActive && GameState.pendingSound >= 0) {
            try {
                if (GameState.soundPlayers[GameState.pendingSound] == null) {
                    return;
                }
                if (GameState.soundPlayers[GameState.pendingSound].getState() == Player.STARTED) {
                    return;
                }
                GameState.soundRequested = false;
                GameState.soundPlayer = GameState.soundPlayers[GameState.pendingSound];
                System.out.println("sound cgame");
                GameState.soundPlayer.prefetch();
                ((VolumeControl) ((Controllable) GameState.soundPlayer).getControl("VolumeControl")).setLevel(KeyHandlingCanvas.soundVolume);
                GameState.soundPlayer.start();
                GameState.currentSound = GameState.pendingSound;
            } catch (Exception exc) {
                GameState.soundRequested = true;
            }
        }
    }

    public static int stopBgm() {
        try {
            if (GameState.bgmPlayer == null) {
                return -1;
            }
            GameState.bgmPlayer.stop();
            GameState.bgmPlayer.deallocate();
            GameState.bgmPlayer.close();
            GameState.bgmPlayer = null;
            GameState.currentBgm = -1;
        } catch (Exception exc) {
        }
        return -1;
    }

    static int readUnsignedBytes(byte[] data, int offset, int[] storage) {
        for (int i = 0; i < storage.length; i++) {
            storage[i] = data[offset++] & 0xFF;
        }
        return offset;
    }

    static int max(int x, int y) {
        return x >= y ? x : y;
    }

    static boolean isSoundPlaying() {
        if (GameState.soundPlayer != null) {
            try {
                if (GameState.soundPlayer.getState() == Player.STARTED) {
                    return true;
                }
            } catch (Exception exc) {
            }
        }
        return false;
    }

    // little-endian 64-bit write
    static int writeLong(byte[] data, int destIndex, long value) {
        data[destIndex++] = (byte) (value & 0x00000000000000FFL);
        data[destIndex++] = (byte) ((value & 0x000000000000FF00L) >>> 8);
        data[destIndex++] = (byte) ((value & 0x0000000000FF0000L) >>> 16);
        data[destIndex++] = (byte) ((value & 0x00000000FF000000L) >>> 24);
        data[destIndex++] = (byte) ((value & 0x000000FF00000000L) >>> 32);
        data[destIndex++] = (byte) ((value & 0x0000FF0000000000L) >>> 40);
        data[destIndex++] = (byte) ((value & 0x00FF000000000000L) >>> 48);
        data[destIndex++] = (byte) ((value & 0xFF00000000000000L) >>> 56);
        return destIndex;
    }

    // maps a key code to its bit in the key state
    public static int keyToFlag(int s0) {
        switch (s0) {
            case -1:
                return 0x0400;                  // up
            case 1:
                return 0x0400;                  // up
            case 2:
                return 0x1000;
            case -2:
                return 0x0800;
            case 6:
                return 0x0800;
            case -3:
                return 0x1000;
            case 5:
                return 0x2000;
            case -4:
                return 0x2000;
            case 0:
                return 0x00200000;
            case -6:
                return 0x00010000;
            case -5:
                return 0x4000;
            case -8:
                return 0x00400000;
            case -35:
                return 0x00800000;
            case -10:
                return 0x00100000;
            case 57:
                return 0x0200;                  // 9
            case 56:
                return 0x0100;                  // 8
            case 55:
                return 0x0080;                  // 7
            case 54:
                return 0x0040;                  // 6
            case 53:
                return 0x0020;                  // 5
            case 52:
                return 0x0010;                  // 4
            case 51:
                return 0x0008;                  // 3
            case 50:
                return 0x0004;                  // 2
            case 49:
                return 0x0002;                  // 1
            case 48:
                return 0x0001;                  // 0
            case 35:
                return 0x00080000;              // #
            case 42:
                return 0x00040000;              // *
            case 23:
                return 0x00020000;
            case -7:
                return 0x00008000;
            default:
                return 0;
        }
    }

    static int getFrameCount() {
        return GameState.frameCount;
    }

    static int remainder22Again(int k) {
        return k % 22;
    }

    // angle of a fixed 16.16 vector in 4096 steps, with y pointing down
    public static final int atan2Vector(int x, int y) {
        return atan2Fixed(x >> 8, -(y >> 8));
    }

    // Doubles a pixel buffer in both directions, working backwards from the last pixel
    public static void scaleBuffer(int[] input, int[] scaled, int fromWidth, int fromHeight) {
        int srcIndex = fromWidth * fromHeight;
        int toWidth = fromWidth << 1;
        int lowerRow = toWidth * (fromHeight << 1) - 1;
        int upperRow = lowerRow - toWidth;
        int remaining = fromWidth;
        srcIndex--;
        while (true) {
            int pixel = input[srcIndex--];
            scaled[lowerRow--] = pixel;
            scaled[lowerRow--] = pixel;
            scaled[upperRow--] = pixel;
            scaled[upperRow--] = pixel;
            if (--remaining == 0) {
                lowerRow -= toWidth;
                upperRow -= toWidth;
                remaining = fromWidth;
                if (--fromHeight == 0) {
                    return;
                }
            }
        }
    }

    static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void playBgm(int soundID) {
        System.out.println(new StringBuffer().append("in sound of PLAYBGM").append(GameState.soundActive).append("  ").append(GameState.currentBgm).append("  ").append(soundID).toString());
        if (GameState.soundActive && soundID >= 0) {
            if (GameState.bgmStreams[soundID - 19] == null) {
                return;
            }
            if (soundID == GameState.currentBgm && GameState.bgmPlayer != null && GameState.bgmPlayer.getState() == Player.STARTED) {
                return;
            }
            try {
                GameState.bgmStreams[soundID - 19].reset();
                GameState.bgmPlayer = Manager.createPlayer(GameState.bgmStreams[soundID - 19], "audio/midi");
                System.out.println("in playing");
                GameState.bgmPlayer.realize();
                // the volume control is only there once the player is realized
                ((VolumeControl) ((Controllable) GameState.bgmPlayer).getControl("VolumeControl")).setLevel(KeyHandlingCanvas.soundVolume);
                GameState.bgmPlayer.start();
                GameState.currentBgm = soundID;
            } catch (Exception exc) {
                System.out.println(new StringBuffer().append("s_currentBGM is ").append(GameState.bgmPlayer).toString());
                exc.printStackTrace();
            }
        }
    }

    // cosine lookup for 4096 angle steps
    public static final int cosTable(int angle) {
        return sinTable(angle + 1024);
    }

    // Tracks two secret key sequences; a key outside both resets them
    static void handleSelection() {
        boolean matched = false;
        if (isPressedNow(GameState.secretSequence1[GameState.secretIndex1])) {
            matched = true;
            GameState.secretIndex1++;
            if (GameState.secretIndex1 == GameState.secretSequence1.length) {
                markDirty();
                GameState.secretIndex1 = 0;
                GameScene.showDialog(getString(3), null, -1, 180, 3, true, 30);
            }
        }
        if (isPressedNow(GameState.secretSequence2[GameState.secretIndex2])) {
            matched = true;
            GameState.secretIndex2++;
            if (GameState.secretIndex2 == GameState.secretSequence2.length) {
                if (GameState.levelReloadEnabled) {
                    GameUi.loadLevel(5);
                }
                GameUi.clearBoard();
                GameState.secretIndex2 = 0;
                GameUi.saveOrLoad(true);
                GameScene.showDialog(getString(4), null, -1, 180, 3, true, 30);
            }
        }
        if (isPressedNow(32) && !matched) {
            GameState.secretIndex1 = 0;
            GameState.secretIndex2 = 0;
        }
    }

    static int getLowBits(int value) {
        return (value >> 0) & 0xF;
    }

}
