/*
 * Keeps one animated sprite instance: a position in 16.16 fixed point, an optional parent chain
 * whose offsets add to it, and the current sequence, frame and time within that frame of a Sprite.
 * Callers pick a sequence, then call advance each tick with an elapsed step and paint with a
 * Graphics. advance moves at most one frame per call, forward, or backward when reverse is set.
 * getBounds fills one reused four-int buffer, updateEdgeFlags shifts that same buffer in place,
 * and hasEdgeFlag reads the flags that call leaves. Static helpers test rectangles stored either
 * as corners or as origin plus size.
 */
import javax.microedition.lcdui.Graphics;

class Cursor
{
    static final int KEY_SHIFT_A = 16;
    static final int KEY_SHIFT_B = 8;
    static final int KEY_SHIFT_C = 12;
    static final int MASK_LOW_12 = 4096;
    static final int MASK_LOW_12_ALT = 4095;
    static final int FLAG_2048 = 2048;
    static final int FLAG_1024 = 1024;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_8192 = 8192;
    public static final int LIMIT_205887 = 205887;
    static final int STATE_ZERO = 0;
    static final int STATE_ONE = 1;
    static final int STATE_THREE = 3;
    static final int STATE_FOUR = 4;
    static final int STATE_FIVE = 5;
    static final int STATE_SIX = 6;
    static final int STATE_ELEVEN = 11;
    static final int STATE_TWELVE = 12;
    static final int STATE_THIRTEEN = 13;
    static final int STATE_FOURTEEN = 14;
    static final int STATE_SIXTEEN = 16;
    static final int STATE_FIFTEEN = 15;
    static final int LIMIT_HUNDRED = 100;
     static final int KIND_ZERO = 0;
     static final int KIND_ONE = 1;
     static final int KIND_TWO = 2;
     static final int KIND_THREE = 3;
     static final int KIND_FOUR = 4;
     static final int KIND_FIVE = 5;
     static final int KIND_SIX = 6;
     
    static final int KIND_SEVEN = 7;
    static final int CODE_SIXTEEN = 16;
    static final int CODE_SEVENTEEN = 17;
    static final int CODE_EIGHTEEN = 18;

    static final int CODE_NINETEEN = 19;

    static final int CODE_TWENTY = 20;

    static final int CODE_TWENTY_ONE = 21;

    static final int CODE_TWENTY_TWO = 22;

    static final int CODE_TWENTY_THREE = 23;
    static final int CODE_FIFTEEN = 15;

    static final int CODE_SIXTEEN_ALT = 16;

    static final int CODE_ELEVEN = 11;
    static final int ORDER_ZERO = 0;
     static final int ORDER_ONE = 1;
     static final int ORDER_TWO = 2;
     static final int ORDER_THREE = 3;
     static final int ORDER_FOUR = 4;
     static final int ORDER_FIVE = 5;
     static final int ORDER_SIX = 6;
     
    static final int ORDER_SEVEN = 7;
    static final int ORDER_EIGHT = 8;
    static final int ORDER_NINE = 9;
    static final int ORDER_TEN = 10;
    static final int ORDER_SIX_ALT = 6;
    static final int ORDER_SEVEN_ALT = 7;
    static final int BIT_ONE = 1;
    static final int BIT_TWO = 2;
    static final int BIT_FOUR = 4;
    static final int OPT_ZERO = 0;
     static final int OPT_ONE = 1;
     static final int OPT_TWO = 2;
     static final int OPT_THREE = 3;
     
    static final int OPT_FOUR = 4;
    static final int OPT_SIX = 6;
    static final int OPT_SEVEN = 7;
    static final int OPT_EIGHT = 8;
    static final int OPT_NINE = 9;
    static final int OPT_TEN = 10;
    static final int PHASE_ZERO = 0;
    static final int PHASE_ONE = 1;
    static final int PHASE_TWO = 2;
    static final int PHASE_THREE = 3;
    static final int LEVEL_ZERO = 0;
    static final int LEVEL_ONE = 1;
    static final int LEVEL_TWO = 2;
    static final int LEVEL_THREE = 3;
    final static int MASK_4718592 = 0x480000;
    
    static final int TYPE_ZERO = 0;
     static final int TYPE_ONE = 1;
     static final int TYPE_TWO = 2;
     static final int TYPE_THREE = 3;
     static final int TYPE_FOUR = 4;
     static final int TYPE_FIVE = 5;
     static final int TYPE_SIX = 6;
     
    static final int TYPE_SEVEN = 7;
    static final int TYPE_EIGHT = 8;
    static final int TYPE_NINE = 9;
    static final int TYPE_TEN = 10;
    static final int TYPE_ELEVEN = 11;
    static final int MODE_ZERO = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_NEG_ONE = -1;
    static final int SIDE_ZERO = 0;
     static final int SIDE_ONE = 1;
     static final int SIDE_TWO = 2;
     static final int SIDE_THREE = 3;
     
    static final int SIDE_FOUR = 4;
    static final int NONE_NEG_ONE = -1;
    static final int SIDE_ONE_ALT = 1;
    static final int SIDE_ZERO_ALT = 0;
    static final int SIDE_TWO_ALT = 2;
    static final int BIT_ONE_ALT = 1;
    static final int BIT_TWO_ALT = 2;
    static final int BIT_FOUR_ALT = 4;
    final static int COUNT_TEN = 10;
    static final int SIZE_1024 = 1024;
    final static int SIZE_32 = 32;
    final static int SIZE_64 = 64;
    final static int SIZE_128 = 128;
    final static int SIZE_256 = 256;
    final static int SIZE_384 = 384;
    final static int SIZE_512 = 512;
    final static int SIZE_768 = 768;
    final static int COUNT_TEN_ALT = 10;
    final static int COUNT_TWO = 2;
    final static int INDEX_ZERO = 0;
     final static int INDEX_ONE = 1;
     final static int INDEX_TWO = 2;
     final static int INDEX_THREE = 3;
     final static int INDEX_FOUR = 4;
     final static int INDEX_FIVE = 5;
     
    final static int INDEX_FIVE_ALT = 5;
    final static int COUNT_TEN_B = 10;
    final static int INDEX_FIVE_B = 5;
    
    final static int SIZE_EIGHTEEN = 18;
    static final int SIZE_TWENTY_THREE = 23;
    final static int MASK_NEG_268435456 = 0xf0000000;
    final static int MAX_INT = 0x7fffffff;
    static final int RESULT_NEG_ONE = -1;
    static final int RESULT_ZERO = 0;
     static final int RESULT_ONE = 1;
     static final int RESULT_TWO = 2;
     static final int RESULT_THREE = 3;
     
    static final int RESULT_FOUR = 4;
    static final int RESULT_FIVE = 5;
    static final int RESULT_SIX = 6;
    static final int CODE_64 = 64;
    final static int CODE_65 = 65;
    final static int CODE_254 = 254;
     static final int CODE_255 = 255;
     static final int CODE_NEG_3 = -3;
     static final int CODE_NEG_2 = -2;
     static final int CODE_NEG_1 = -1;
     static final int CODE_ZERO = 0;
     
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FOUR = 4;
    static final int CODE_FIVE = 5;
    static final int CODE_SIX = 6;
    static final int CODE_SEVEN = 7;
    static final int CODE_EIGHT = 8;
    static final int CODE_NINE = 9;
    static final int CODE_TWO_ALT = 2;
    static final int CODE_EIGHTEEN2 = 18;
    static final int FLAG_ZERO = 0;
     
    static final int FLAG_ONE = 1;
    static final int FLAG_SIX = 6;
    
    static final int TIMEOUT_1000 = 1000;
    
    static final int TIMEOUT_5000 = 5000;
    static final int TIMEOUT_10000 = 10000;
    static final int STEP_ZERO = 0;
    static final int STEP_ONE = 1;
    static final int STEP_TWO = 2;
    static final int STEP_THREE = 3;
    static final int BIT_ONE_B = 1;
    static final int BIT_TWO_B = 2;
    static final int BIT_FOUR_B = 4;
    static final int BIT_EIGHT = 8;
    static final int BIT_SIXTEEN = 16;
    static final int BIT_THIRTY_TWO = 32;
    static final int CODE_NEG_1_ALT = -1;
    static final int CHOICE_ZERO = 0;
     static final int CHOICE_ONE = 1;
     static final int CHOICE_TWO = 2;
     static final int CHOICE_THREE = 3;
     
    static final int CHOICE_FOUR = 4;
    static final int CHOICE_ZERO_ALT = 0;
    static final int CHOICE_THREE_ALT = 3;
    static final int CHOICE_FOUR_ALT = 4;
    static final int CHOICE_SIX = 6;
    static final int CHOICE_SEVEN = 7;
    static final int CHOICE_EIGHT = 8;
    static final int EVENT_100 = 100;
    static final int EVENT_101 = 101;
    static final int EVENT_102 = 102;
    static final int EVENT_103 = 103;
    static final int EVENT_104 = 104;
    static final int EVENT_105 = 105;
    static final int EVENT_106 = 106;
    static final int LIMIT_FIFTY = 50;
    static final int CODE_NEG_1_B = -1;
    static final int CODE_SIX_B = 6;
    static final int CODE_SEVEN_B = 7;
    static final int CODE_EIGHT_B = 8;
    static final int CODE_NINE_B = 9;
    static final int CODE_THIRTEEN = 13;
    static final int CODE_SIXTEEN_B = 16;
    static final int CODE_EIGHTEEN_B = 18;
    static final int LIMIT_9999 = 9999;
    static final int CODE_FIFTY_ONE = 51;
    static final int CODE_FIFTY_TWO = 52;
    static final int CODE_FIFTY_THREE = 53;
    static final int CODE_FIFTY_FOUR = 54;
    static final int CODE_FIFTY_FIVE = 55;
    static final int CODE_FIFTY_SIX = 56;
    static final int CODE_FIFTY_SEVEN = 57;
    static final int CODE_SIXTY = 60;
    static final int CODE_SIXTY_ONE = 61;
    static final int CODE_SIXTY_TWO = 62;
    static final int LEVEL_ZERO_B = 0;
    static final int LEVEL_ONE_B = 1;
    static final int LEVEL_TWO_B = 2;
    static final int LEVEL_THREE_B = 3;
    static final int LEVEL_FOUR = 4;
    static final int LEVEL_FIVE = 5;
    static final int LEVEL_SIX = 6;
    static final int LEVEL_SEVEN = 7;
    static final int LEVEL_EIGHT = 8;
    static final int LEVEL_SIX_B = 6;
    static final int COLOR_MASK_24 = 0xffffff;
    static final int BIT_ONE_C = 1;
    static final int BIT_TWO_C = 2;
    static final int BIT_FOUR_C = 4;
    static final int BIT_EIGHT_B = 8;
    static final int BIT_SIXTEEN_B = 16;
    static final int BIT_THIRTY_TWO_B = 32;
    static final int BIT_SIXTY_FOUR = 64;
    static final int BIT_ONE_TWENTY_EIGHT = 128;
    static final int BIT_TWO_FIFTY_SIX = 256;
    static final int BIT_FIVE_TWELVE = 512;
    static final int BIT_ONE_THOUSAND_TWENTY_FOUR = 1024;
    static final int MASK_2032 = 0x7f0;
    static final int BIT_2048 = 0x800;
    static final int MASK_251658240 = 0xf000000;
    static final int MASK_NEG_268435456_B = 0xf0000000;
    static final int BIT_4096 = 0x1000;
    static final int SLOT_ZERO = 0;
    static final int SLOT_ONE = 1;
    static final int SLOT_TWO = 2;
    static final int SLOT_THREE = 3;
    static final int SLOT_FOUR = 4;
    static final int SLOT_FIVE = 5;
    static final int SWITCH_ZERO = 0;
    static final int SWITCH_ONE = 1;
    static final int PICK_ZERO = 0;
    static final int PICK_ONE = 1;
    static final int PICK_TWO = 2;
    static final int PICK_THREE = 3;
    static final int LIMIT_FORTY = 40;
    static final int FORM_ZERO = 0;
    static final int FORM_ONE = 1;
    static final int FORM_FOUR = 4;
    static final int FORM_FIFTEEN = 15;
    static final int FORM_FIFTEEN_B = 15;
    static final int FORM_NEG_ONE = -1;
    static final int KEY_ZERO = 0;
    static final int KEY_ONE = 1;
    static final int KEY_THREE = 3;
    static final int KEY_FOUR = 4;
    static final int KEY_FIVE = 5;
    static final int ROLE_ZERO = 0;
    static final int ROLE_ONE = 1;
    static final int ROLE_TWO = 2;
    static final int ROLE_THREE = 3;
    static final int ROLE_FOUR = 4;
    static final int BIT_65536 = 0x10000;
    static final int BIT_131072 = 0x20000;
    static final int STAGE_ZERO = 0;
    static final int STAGE_FOUR = 4;
    static final int STAGE_NINE = 9;
    static final int STAGE_TWENTY_SEVEN = 27;
    static final int STAGE_THIRTY = 30;
    static final int GROUP_ZERO = 0;
    static final int GROUP_ONE = 1;
    static final int GROUP_TWO = 2;
    static final int GROUP_THREE = 3;
    static final int MODE_ZERO_B = 0;
    static final int MODE_ONE_B = 1;
    static final int MODE_TWO_B = 2;
    static final int TRACK_ZERO = 0;
    static final int TRACK_ONE = 1;
    static final int TRACK_FIVE = 5;
    static final int PLANE_ZERO = 0;
    static final int PLANE_ONE = 1;
    static final int PLANE_TWO = 2;
    static final int PLANE_THREE = 3;
    static final int PLANE_FOUR = 4;
    static final int PLANE_FIVE = 5;
    static final int ALIGN_ZERO = 0;
    static final int ALIGN_ONE = 1;
    static final int ALIGN_TWO = 2;
    static final int[] ZERO_ONE_ORDER = {
        1,
        0
    };
    /**
     * The derived sizes chain from the two-element array: LENGTH is 2, LAST is also 2, SIZE is 2 +
     * 1 = 3, and INDEX_MAX is 3 - 1 = 2.
     */
    static final int ZERO_ONE_ORDER_LENGTH = Cursor.ZERO_ONE_ORDER.length;
    static final int ZERO_ONE_ORDER_LAST = Cursor.ZERO_ONE_ORDER_LENGTH;
    static final int ZERO_ONE_ORDER_SIZE = Cursor.ZERO_ONE_ORDER_LAST + 1;
    static final int ZERO_ONE_ORDER_INDEX_MAX = Cursor.ZERO_ONE_ORDER_SIZE - 1;
    static final int DEFAULT_ZERO = 0;
    static final int TIMEOUT_5000_B = 5000;
    static final int TIMEOUT_3000 = 3000;
    static final int LIMIT_TWENTY = 20;
    static final int LIMIT_EIGHT = 8;
    static final int COLOR_RED_MASK = 0xff0000;
    static final int COLOR_GREEN_MASK = 0xff00;
    static final int COLOR_BLUE_MASK = 0xff;
    static final int SHIFT_SIXTEEN = 16;
    static final int SHIFT_EIGHT = 8;
    static final int NONE_ZERO = 0;
    static final int NONE_THREE = 3;
    static final int NONE_TWELVE = 12;
    static final int NONE_ONE = 1;
    static final boolean DEBUG_ENABLED = false;
    static final int DRAW_OFFSET_X = 0;

    static final int DRAW_OFFSET_Y = 0;
    /**
     * The literals 20971520 and 15728640 in updateEdgeFlags equal these two values shifted left by
     * 16 (320 * 65536 and 240 * 65536).
     */
    static final int SCREEN_WIDTH = 320;
    static final int SCREEN_HEIGHT = 240;
    static final int SIZE_TWELVE = 12;
    /**
     * The value 270336 that advance and isAtSequenceEnd use as the minimum step and as the
     * multiplier for frame durations.
     */
    static final int FRAME_TICKS = 0x42000;
    // positions are 16.16 fixed point
    int fixedX;
    /**
     * Whole-pixel part is fixedY >> 16, so a value of 0x00058000 reads as pixel 5 and the low half
     * is dropped.
     */
    int fixedY;
    /**
     * Passed unchanged to every drawFrame and bounds call on frames.
     */
    int transform;
    /**
     * When null, paint and advance return at once and getBounds leaves the buffer as it was.
     */
    Sprite frames;
    int sequenceIndex;
    int frameIndex;
    /**
     * Accumulates advance steps within the current frame. A negative value makes paint skip
     * drawing once and reset it to 0, and makes getBounds fall back to sequence or frame-index
     * bounds.
     */
    int frameTime;
    /**
     * Shared output of getBounds, overwritten on every call and shifted in place by
     * updateEdgeFlags.
     */
    int[] boundsBuffer;
    /**
     * Offsets of every ancestor are summed into the drawn position, so the chain must not loop or
     * the sums never end.
     */
    Cursor parent;
    static final boolean TRACE_ENABLED = false;
    /**
     * Read by setSequenceIndex, isAtSequenceEnd and advance to choose the first frame, the last
     * frame and the step direction; set it before choosing a sequence so playback starts at the
     * right end.
     */
    boolean reverse = false;
    /**
     * Holds either 0 or 15 after updateEdgeFlags; no other value is ever written.
     */
    int edgeFlags;

    /**
     * Leaves boundsBuffer null and frames unset; getBounds allocates the buffer on first use.
     */
    Cursor() {
    }

    /**
     * Pixel coordinates go into the high 16 bits, so x = 5 becomes 327680; inputs must stay within
     * -32768..32767 or the shift overflows int.
     */
    Cursor(final Sprite frames, final int x, final int y, final Cursor parent) {
        this.fixedX = x << 16;
        this.fixedY = y << 16;
        this.transform = 0;
        this.frames = frames;
        this.boundsBuffer = new int[4];
        this.parent = parent;
    }

    /**
     * Forward playback starts at frame 0, reverse at the last frame of the new sequence. frames
     * must already be set because the frame count is read from it.
     */
    void setSequenceIndex(final int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
        this.frameIndex = (this.reverse ? (this.frames.getAnimFrameCount(this.sequenceIndex) - 1) : 0);
        this.frameTime = 0;
    }

    void setFrameIndex(final int frameIndex) {
        if (frameIndex != this.frameIndex) {
            this.frameIndex = frameIndex;
            this.frameTime = 0;
        }
    }

    void setFrameTime(final int frameTime) {
        this.frameTime = frameTime;
    }

    /**
     * frames is assigned first because setSequenceIndex reads the frame count from the new Sprite,
     * not the old one.
     */
    void attachSequence(final Sprite frames, final int sequenceIndex) {
        this.frames = frames;
        this.setSequenceIndex(sequenceIndex);
    }

    void setTransform(final int transform) {
        this.transform = transform;
    }

    /**
     * Takes whole pixels and discards any fraction held before; setFixedPosition takes raw 16.16
     * values instead.
     */
    void setPosition(final int x, final int y) {
        this.fixedX = x << 16;
        this.fixedY = y << 16;
    }

    void setFixedPosition(final int fixedX, final int fixedY) {
        this.fixedX = fixedX;
        this.fixedY = fixedY;
    }

    /**
     * Shifts each level to pixels before summing, whereas paint sums fixed values and shifts once.
     * With a child at 32768 and a parent at 32768, this returns 0 while paint draws at 1.
     */
    int getAbsoluteX() {
        if (this.parent != null) {
            return (this.fixedX >> 16) + this.parent.getAbsoluteX();
        }
        return this.fixedX >> 16;
    }

    int getAbsoluteY() {
        if (this.parent != null) {
            return (this.fixedY >> 16) + this.parent.getAbsoluteY();
        }
        return this.fixedY >> 16;
    }

    /**
     * True when the frame is the last one (the first in reverse) and either its duration gives a
     * product below 270336, meaning advance never moves it, or frameTime is within one minimum
     * step of the frame's end. Duration 3 gives 811008, so this holds once frameTime reaches
     * 540672.
     */
    boolean isAtSequenceEnd() {
        if (!this.reverse) {
            if (this.frameIndex != this.frames.getAnimFrameCount(this.sequenceIndex) - 1) {
                return false;
            }
        } else if (this.frameIndex != 0) {
            return false;
        }
        // Durations up to 7943 keep duration * 270336 within int range.
        final int frameLimit = this.frames.getAnimFrameTime(this.sequenceIndex, this.frameIndex) * FRAME_TICKS;
        return frameLimit < FRAME_TICKS || this.frameTime >= frameLimit - FRAME_TICKS;
    }

    /**
     * Walks the parent chain in fixed point and converts to pixels only once, so fractional
     * offsets from several levels can add up to a whole pixel.
     */
    void paint(final Graphics graphics) {
        if (this.frames == null) {
            return;
        }
        int fixedX = this.fixedX;
        int fixedY = this.fixedY;
        for (Cursor cursor = this.parent; cursor != null; cursor = cursor.parent) {
            fixedX += cursor.fixedX;
            fixedY += cursor.fixedY;
        }
        final int x = fixedX >> 16;
        final int y = fixedY >> 16;
        // A negative frameTime suppresses one draw and is cleared here, so the next paint draws
        // normally.
        if (this.frameTime >= 0) {
            this.frames.paintAnimFrame(graphics, this.sequenceIndex, this.frameIndex, x, y, this.transform, 0, 0);
            return;
        }
        this.frameTime = 0;
    }

    /**
     * delta is the elapsed step in the same fixed units as frameTime. The frame changes at most
     * once per call and leftover time is dropped, because frameTime restarts at 0.
     */
    void advance(long delta) {
        if (this.frames == null) {
            return;
        }
        // A duration below 1 gives a product under 270336 and freezes the frame, so no time builds
        // up on it.
        final int frameLimit = this.frames.getAnimFrameTime(this.sequenceIndex, this.frameIndex) * FRAME_TICKS;
        if (frameLimit < FRAME_TICKS) {
            return;
        }
        // Steps smaller than 270336 are raised to it. With duration 2 (threshold 540672), two
        // minimum steps from 0 reach the threshold and move to the next frame.
        if (delta < FRAME_TICKS) {
            delta = FRAME_TICKS;
        }
        // The time before this step is kept to tell a step that crossed the end from one that only
        // just reached it.
        final int previousTime = this.frameTime;
        this.frameTime += (int)delta;
        if (frameLimit > this.frameTime) {
            return;
        }
        this.frameTime = 0;
        if (!this.reverse) {
            if (++this.frameIndex >= this.frames.getAnimFrameCount(this.sequenceIndex)) {
                // a large step that overshoots the end holds the last frame instead of wrapping
                if (previousTime + FRAME_TICKS < frameLimit && delta > FRAME_TICKS) {
                    this.frameIndex--;
                    this.frameTime = frameLimit;
                    return;
                }
                // A normal step past the last frame loops back to the first frame.
                this.frameIndex = 0;
                return;
            }
        }
        else if (--this.frameIndex < 0) {
            if (previousTime + FRAME_TICKS < frameLimit && delta > FRAME_TICKS) {
                this.frameIndex++;
                this.frameTime = frameLimit;
                return;
            }
            // Reverse playback below frame 0 loops to the last frame of the sequence.
            this.frameIndex = this.frames.getAnimFrameCount(this.sequenceIndex) - 1;
        }
    }

    /**
     * Bounds come from this cursor's own position only; parent offsets are not added. The returned
     * array is the shared buffer, so copy it before calling again if both results are needed.
     */
    int[] getBounds() {
        if (this.boundsBuffer == null) {
            this.boundsBuffer = new int[4];
        }
        if (this.frames != null) {
            // The first matching case wins. A non-negative frameTime uses the current frame;
            // otherwise the whole sequence is used when sequenceIndex is non-negative; otherwise
            // frameIndex alone.
            if (this.frameTime >= 0) {
                this.frames.getAnimFrameRect(this.boundsBuffer, this.sequenceIndex, this.frameIndex, this.fixedX, this.fixedY, this.transform, 0, 0);
            }
            else if (this.sequenceIndex >= 0) {
                this.frames.getSequenceBounds(this.boundsBuffer, this.sequenceIndex, this.fixedX, this.fixedY, this.transform);
            }
            else if (this.frameIndex >= 0) {
                this.frames.getFrameBounds(this.boundsBuffer, this.frameIndex, this.fixedX, this.fixedY, this.transform, 0, 0);
            }
        }
        return this.boundsBuffer;
    }

    /**
     * Both arrays hold left, top, right, bottom with edges inclusive, so rectangles that only
     * touch count as overlapping: [0,0,10,10] and [10,5,20,15] pass because 10 >= 10.
     */
    static boolean rectsOverlap(final int[] rect1, final int[] rect2) {
        return rect1[0] <= rect2[2] && rect1[2] >= rect2[0] && rect1[1] <= rect2[3] && rect1[3] >= rect2[1];
    }

    /**
     * Same corner layout as rectsOverlap; points on an edge count as inside.
     */
    static boolean containsPoint(final int x, final int y, final int[] rect) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    /**
     * Both arrays hold x, y, width, height; the far edge is origin plus size and is inclusive, so
     * [0,0,10,10] and [10,0,5,5] overlap.
     */
    static boolean rectsOverlapSized(final int[] rect1, final int[] rect2) {
        return rect1[0] <= rect2[2] + rect2[0] && rect1[2] + rect1[0] >= rect2[0] && rect1[1] <= rect2[3] + rect2[1] && rect1[3] + rect1[1] >= rect2[1];
    }

    /**
     * Origin-plus-size layout as in rectsOverlapSized; x = 10 lies inside [0,0,10,10] because 10
     * <= 0 + 10.
     */
    static boolean containsPointSized(final int x, final int y, final int[] rect) {
        return x >= rect[0] && x <= rect[2] + rect[0] && y >= rect[1] && y <= rect[3] + rect[1];
    }

    /**
     * Sums ancestor offsets, then shifts the buffer from getBounds in place. An array that a
     * caller got earlier from getBounds therefore now holds these shifted values.
     */
    void updateEdgeFlags() {
        int offsetX = 0;
        int offsetY = 0;
        for (Cursor cursor = this.parent; cursor != null; cursor = cursor.parent) {
            offsetX += cursor.fixedX;
            offsetY += cursor.fixedY;
        }
        final int[] bounds = this.getBounds();
        // 20971520 and 15728640 are the screen width and height in 16.16 fixed point
        bounds[0] += offsetX - 20971520;
        bounds[1] += offsetY - 15728640;
        bounds[2] += offsetX;
        bounds[3] += offsetY;
        // Cleared first, so a cursor that does not pass the test below reads as having no flags.
        this.edgeFlags = 0;
        // After the shifts, the test passes when left is below the width value, right is at least
        // 0, top is below the height value and bottom is at least 0. All four low bits are then
        // set together.
        if (bounds[0] < 0 && bounds[2] >= 0 && bounds[1] < 0 && bounds[3] >= 0) {
            this.edgeFlags = 15;
        }
    }

    /**
     * True when any bit of mask is also set in edgeFlags. Because edgeFlags is only 0 or 15, any
     * mask touching the low four bits gives the last updateEdgeFlags result, and mask = 0 always
     * gives false.
     */
    boolean hasEdgeFlag(final int mask) {
        return (this.edgeFlags & mask) != 0;
    }
}
