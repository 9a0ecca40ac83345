/*
 * Keeps one animated sprite: a 16.16 fixed-point position that may be relative to a chain of
 * parent sprites, a sequence and frame from a Sprite frame set, and a frame timer that advance
 * steps forward or backward. draw and updateEdgeFlags add up the parent chain's raw fixed
 * positions before use, while getX and getY floor each level to pixels and then add. getBounds
 * fills one reused four-int array, and updateEdgeFlags then shifts that array in place. The static
 * helpers test boxes either as edge pairs or as origin plus size. A negative frameTime makes
 * getBounds return whole-sequence or whole-frame bounds, and makes the next draw skip painting and
 * clear it.
 */
import javax.microedition.lcdui.Graphics;

class AnimatedSprite {
	static final int FIXED_SHIFT = 16;
	static final int BYTE_SHIFT = 8;
	/**
	 * A second fixed-point scale with 12 fraction bits: FRACTION_ONE is 1<<12, FRACTION_MASK is
	 * FRACTION_ONE-1 and keeps the fraction, and FRACTION_HALF and FRACTION_QUARTER are its half
	 * and quarter.
	 */
	static final int FRACTION_SHIFT = 12;
	static final int FRACTION_ONE = 4096;
	static final int FRACTION_MASK = 4095;
	static final int FRACTION_HALF = 2048;
	static final int FRACTION_QUARTER = 1024;
	/**
	 * FIXED_ONE is 1<<FIXED_SHIFT, the unit of the 16.16 positions; FIXED_HALF and FIXED_EIGHTH
	 * are a half and an eighth of it.
	 */
	public static final int FIXED_ONE = 65536;
	public static final int FIXED_HALF = 32768;
	public static final int FIXED_EIGHTH = 8192;
	// PI in 16.16 fixed point
	public static final int FIXED_PI = 205887;
	static final int SCREEN_0 = 0;
	static final int SCREEN_1 = 1;
	static final int SCREEN_3 = 3;
	static final int SCREEN_4 = 4;
	static final int SCREEN_5 = 5;
	static final int SCREEN_6 = 6;
	static final int SCREEN_11 = 11;
	static final int SCREEN_12 = 12;
	static final int SCREEN_13 = 13;
	static final int SCREEN_14 = 14;
	static final int SCREEN_16 = 16;
	static final int SCREEN_15 = 15;
	static final int SCREEN_100 = 100;
	static final int DIRECTION_0 = 0;
	static final int DIRECTION_1 = 1;
	static final int DIRECTION_2 = 2;
	static final int DIRECTION_3 = 3;
	static final int DIRECTION_4 = 4;
	static final int DIRECTION_5 = 5;
	static final int DIRECTION_6 = 6;
	static final int DIRECTION_7 = 7;
	static final int EVENT_16 = 16;
	static final int EVENT_17 = 17;
	static final int EVENT_18 = 18;
	static final int EVENT_19 = 19;
	static final int EVENT_20 = 20;
	static final int EVENT_21 = 21;
	static final int EVENT_22 = 22;
	static final int EVENT_23 = 23;
	static final int RANGE_15 = 15;
	static final int RANGE_16 = 16;
	static final int RANGE_11 = 11;
	static final int ACTION_0 = 0;
	static final int ACTION_1 = 1;
	static final int ACTION_2 = 2;
	static final int ACTION_3 = 3;
	static final int ACTION_4 = 4;
	static final int ACTION_5 = 5;
	static final int ACTION_6 = 6;
	static final int ACTION_7 = 7;
	static final int ACTION_8 = 8;
	static final int ACTION_9 = 9;
	static final int ACTION_10 = 10;
	static final int ACTION_SPAN_6 = 6;
	static final int ACTION_SPAN_7 = 7;
	static final int OPTION_BIT_1 = 1;
	static final int OPTION_BIT_2 = 2;
	static final int OPTION_BIT_4 = 4;
	static final int ITEM_0 = 0;
	static final int ITEM_1 = 1;
	static final int ITEM_2 = 2;
	static final int ITEM_3 = 3;
	static final int ITEM_4 = 4;
	static final int ITEM_6 = 6;
	static final int ITEM_7 = 7;
	static final int ITEM_8 = 8;
	static final int ITEM_9 = 9;
	static final int ITEM_10 = 10;
	static final int PHASE_0 = 0;
	static final int PHASE_1 = 1;
	static final int PHASE_2 = 2;
	static final int PHASE_3 = 3;
	static final int ALIGN_BASE = 0;
	static final int ALIGN_LEFT = 1;
	static final int ALIGN_CENTER = 2;
	static final int ALIGN_RIGHT = 3;
	static final int PACKED_DEFAULT = 0x480000;
	static final int STYLE_0 = 0;
	static final int STYLE_1 = 1;
	static final int STYLE_2 = 2;
	static final int STYLE_3 = 3;
	static final int STYLE_4 = 4;
	static final int STYLE_5 = 5;
	static final int STYLE_6 = 6;
	static final int STYLE_7 = 7;
	static final int STYLE_8 = 8;
	static final int STYLE_9 = 9;
	static final int STYLE_10 = 10;
	static final int STYLE_11 = 11;
	static final int LAYER_0 = 0;
	static final int LAYER_1 = 1;
	static final int LAYER_2 = 2;
	static final int LAYER_NONE = -1;
	static final int SLOT_0 = 0;
	static final int SLOT_1 = 1;
	static final int SLOT_2 = 2;
	static final int SLOT_3 = 3;
	static final int SLOT_4 = 4;
	static final int SLOT_NONE = -1;
	static final int SIDE_1 = 1;
	static final int SIDE_0 = 0;
	static final int SIDE_2 = 2;
	static final int MASK_BIT_1 = 1;
	static final int MASK_BIT_2 = 2;
	static final int MASK_BIT_4 = 4;
	static final int SCALE_SHIFT = 10;
	static final int SCALE_ONE = 1024;
	static final int SCALE_32 = 32;
	static final int SCALE_64 = 64;
	static final int SCALE_128 = 128;
	static final int SCALE_256 = 256;
	static final int SCALE_384 = 384;
	static final int SCALE_512 = 512;
	static final int SCALE_768 = 768;
	static final int COUNT_10 = 10;
	static final int COUNT_2 = 2;
	static final int TYPE_0 = 0;
	static final int TYPE_1 = 1;
	static final int TYPE_2 = 2;
	static final int TYPE_3 = 3;
	static final int TYPE_4 = 4;
	static final int TYPE_5 = 5;
	static final int TYPE_LAST = 5;
	static final int SIZE_10 = 10;
	static final int SIZE_5 = 5;
	static final int SIZE_18 = 18;
	static final int SIZE_23 = 23;
	static final int HIGH_NIBBLE_MASK = 0xf0000000;
	static final int INT_MAX = 0x7fffffff;
	static final int ALL_BITS = -1;
	static final int STAT_0 = 0;
	static final int STAT_1 = 1;
	static final int STAT_2 = 2;
	static final int STAT_3 = 3;
	static final int STAT_4 = 4;
	static final int STAT_5 = 5;
	static final int STAT_6 = 6;
	static final int CODE_64 = 64;
	static final int CODE_65 = 65;
	static final int CODE_254 = 254;
	static final int CODE_255 = 255;
	static final int RESULT_NEG_3 = -3;
	static final int RESULT_NEG_2 = -2;
	static final int RESULT_NEG_1 = -1;
	static final int RESULT_0 = 0x00;
	static final int RESULT_1 = 0x01;
	static final int RESULT_2 = 0x02;
	static final int RESULT_3 = 0x03;
	static final int RESULT_4 = 0x04;
	static final int RESULT_5 = 0x05;
	static final int RESULT_6 = 0x06;
	static final int RESULT_7 = 0x07;
	static final int RESULT_8 = 0x08;
	static final int RESULT_9 = 0x09;
	static final int MARGIN_2 = 2;
	static final int MARGIN_18 = 18;
	static final int SOUND_0 = 0;
	static final int SOUND_1 = 1;
	static final int SOUND_6 = 6;
	static final int DELAY_SHORT_MS = 1000;
	static final int DELAY_MEDIUM_MS = 5000;
	static final int DELAY_LONG_MS = 10000;
	static final int SPEED_0 = 0;
	static final int SPEED_1 = 1;
	static final int SPEED_2 = 2;
	static final int SPEED_3 = 3;
	static final int FLAG_1 = 0x1; 
	static final int FLAG_2 = 0x2;
	static final int FLAG_4 = 0x4; 
	static final int FLAG_8 = 0x8;
	static final int FLAG_16 = 0x10; 
	static final int FLAG_32 = 32; 
	static final int MENU_NONE = -1; 
	static final int MENU_0 = 0; 
	static final int MENU_1 = 1; 
	static final int MENU_2 = 2; 
	static final int MENU_3 = 3; 
	static final int MENU_4 = 4; 
	static final int CMD_0 = 0; 
	static final int CMD_3 = 3; 
	static final int CMD_4 = 4; 
	static final int CMD_6 = 6; 
	static final int CMD_7 = 7; 
	static final int CMD_8 = 8; 
	static final int CMD_100 = 100;
	static final int CMD_101 = 101;
	static final int CMD_102 = 102;
	static final int CMD_103 = 103;
	static final int CMD_104 = 104;
	static final int CMD_105 = 105;
	static final int CMD_106 = 106;
	static final int CMD_50 = 50;
	static final int KEY_NONE = -1; 
	static final int KEY_6 = 6; 
	static final int KEY_7 = 7; 
	static final int KEY_8 = 8; 
	static final int KEY_9 = 9; 
	static final int KEY_13 = 13; 
	static final int KEY_16 = 16; 
	static final int KEY_18 = 18; 
	static final int KEY_9999 = 9999;
	static final int KEY_51 = 51; 
	static final int KEY_52 = 52; 
	static final int KEY_53 = 53; 
	static final int KEY_54 = 54; 
	static final int KEY_55 = 55; 
	static final int KEY_56 = 56; 
	static final int KEY_57 = 57; 
	static final int KEY_60 = 60; 
	static final int KEY_61 = 61; 
	static final int KEY_62 = 62; 
	static final int CHANNEL_0 = 0; 
	static final int CHANNEL_1 = 1; 
	static final int CHANNEL_2 = 2; 
	static final int CHANNEL_3 = 3; 
	static final int CHANNEL_4 = 4; 
	static final int CHANNEL_5 = 5; 
	static final int CHANNEL_6 = 6; 
	static final int CHANNEL_7 = 7; 
	static final int DEFAULT_CHANNEL = 5; 
	static final int RGB_MASK = 0xffffff;
	static final int STATE_BIT_1 = 0x0001;
	static final int STATE_BIT_2 = 0x0002;
	static final int STATE_BIT_4 = 0x0004;
	static final int STATE_BIT_8 = 0x0008;
	static final int STATE_BIT_16 = 0x0010;
	static final int STATE_BIT_32 = 0x0020;
	static final int STATE_BIT_64 = 0x0040;
	static final int STATE_BIT_128 = 0x0080;
	static final int STATE_BIT_256 = 0x0100;
	static final int STATE_BIT_512 = 0x0200;
	static final int STATE_BIT_1024 = 0x0400;
	/**
	 * Equals the OR of STATE_BIT_16 through STATE_BIT_1024: 16+32+64+128+256+512+1024 = 2032.
	 */
	static final int STATE_BITS_16_TO_1024 = 2032;
	static final int STATE_BIT_2048 = 0x0800;
	static final int STATE_FIELD_MASK = 0x0f000000;
	static final int STATE_TOP_MASK = 0xf0000000;
	static final int STATE_BIT_4096 = 0x1000;
	static final int PANEL_0 = 0;
	static final int PANEL_1 = 1;
	static final int PANEL_2 = 2;
	static final int PANEL_3 = 3;
	static final int PANEL_4 = 4;
	static final int PANEL_5 = 5;
	static final int TOGGLE_OFF = 0;
	static final int TOGGLE_ON = 1;
	static final int ROW_0 = 0;
	static final int ROW_1 = 1;
	static final int ROW_2 = 2;
	static final int ROW_3 = 3;
	static final int ROW_40 = 40;
	static final int COLUMN_0 = 0;
	static final int COLUMN_1 = 1;
	static final int COLUMN_4 = 4;
	static final int COLUMN_15 = 15;
	static final int COLUMN_LAST = 15;
	static final int TARGET_NONE = -1;
	static final int TARGET_0 = 0;
	static final int TARGET_1 = 1;
	static final int TARGET_3 = 3;
	static final int TARGET_4 = 4;
	static final int TARGET_5 = 5;
	static final int LOAD_0 = 0; 
	static final int LOAD_1 = 1; 
	static final int LOAD_2 = 2; 
	static final int LOAD_3 = 3; 
	static final int LOAD_4 = 4; 
	static final int LOAD_BIT_16 = 1 << 16;
	static final int LOAD_BIT_17 = 1 << 17;
	static final int OFFSET_0 = 0; 
	static final int OFFSET_4 = 4; 
	static final int OFFSET_9 = 9; 
	static final int OFFSET_27 = 27; 
	static final int OFFSET_30 = 30; 
	static final int PART_0 = 0; 
	static final int PART_1 = 1; 
	static final int PART_2 = 2; 
	static final int PART_3 = 3; 
	static final int SEGMENT_0 = 0; 
	static final int SEGMENT_1 = 1; 
	static final int SEGMENT_2 = 2; 
	static final int UNIT_0 = 0; 
	static final int UNIT_1 = 1; 
	static final int UNIT_5 = 5; 
	static final int FIELD_0 = 0; 
	static final int FIELD_1 = 1; 
	static final int FIELD_2 = 2; 
	static final int FIELD_3 = 3; 
	static final int FIELD_4 = 4; 
	static final int FIELD_5 = 5; 
	static final int MODE_0 = 0;
	static final int MODE_1 = 1;
	static final int MODE_2 = 2;
	static final int[] ORDER = { 1, 0 };
	/**
	 * ORDER has two entries, so ORDER_LENGTH and ORDER_END are 2, ORDER_TOTAL is 3 and ORDER_LAST
	 * is 2.
	 */
	static final int ORDER_LENGTH = AnimatedSprite.ORDER.length;
	static final int ORDER_END = AnimatedSprite.ORDER_LENGTH;
	static final int ORDER_TOTAL = AnimatedSprite.ORDER_END+1;
	static final int ORDER_LAST = AnimatedSprite.ORDER_TOTAL-1;
	static final int TIMEOUT_NONE = 0;
	static final int TIMEOUT_LONG_MS = 5000;
	static final int TIMEOUT_SHORT_MS = 3000;
	static final int TIMEOUT_STEP = 20;
	static final int CHANNEL_BITS = 8;
	/**
	 * Each mask with its matching shift pulls one 8-bit channel out of a value within RGB_MASK,
	 * e.g. (c & GREEN_MASK) >> GREEN_SHIFT.
	 */
	static final int RED_MASK = 0xff0000;
	static final int GREEN_MASK = 0xff00;
	static final int BLUE_MASK = 0xff;
	static final int RED_SHIFT = 16;
	static final int GREEN_SHIFT = 8;
	static final int BLUE_SHIFT = 0;
	static final int GLYPH_3 = 3;
	static final int GLYPH_12 = 12;
	static final int GLYPH_1 = 1;
	static final boolean DEBUG_DRAW = false;
	static final int DRAW_OFFSET_X = 0;
	static final int DRAW_OFFSET_Y = 0;
	/**
	 * Screen size in pixels; updateEdgeFlags shifts these into 16.16 before comparing them with
	 * fixed-point bounds.
	 */
	static final int SCREEN_WIDTH = 480;
	static final int SCREEN_HEIGHT = 360;
	static final int FRAME_SHIFT = 12;
	/**
	 * Unit of frameTime: getAnimFrameTime's per-frame duration is multiplied by this, and advance
	 * never adds less than this in one call.
	 */
	static final int FRAME_TICKS = 270336;
	// Positions are kept in 16.16 fixed point
	int posX;
	int posY;
	/**
	 * Passed unchanged to every paint and bounds call on the frame set.
	 */
	int transform;
	Sprite frameSet;
	int sequence;
	int frame;
	/**
	 * Time spent on the current frame, in the scale of FRAME_TICKS; a negative value is a marker
	 * read by draw and getBounds rather than elapsed time.
	 */
	int frameTime;
	/**
	 * Four ints filled by getBounds and returned directly, so every caller shares this array and
	 * updateEdgeFlags overwrites it.
	 */
	int[] bounds; 
	/**
	 * Optional; this sprite's position is stored relative to it, and draw and updateEdgeFlags
	 * follow the chain to its top.
	 */
	AnimatedSprite parent;
	static final boolean DEBUG_BOUNDS = false;
	/**
	 * When true, setSequence starts on the last frame and advance steps backward, wrapping from
	 * frame 0 to the last frame.
	 */
	boolean reverse = false;
	/**
	 * Either 0 or 0xf after updateEdgeFlags; no other method in this class writes it.
	 */
	int edgeFlags;
	/**
	 * Leaves bounds and frameSet null; getBounds allocates bounds on demand, and draw and advance
	 * return early while frameSet is null.
	 */
	AnimatedSprite() {
	}
	AnimatedSprite(Sprite _frameSet, int _x, int _y, AnimatedSprite _parent) {
		// + binds tighter than <<, so this is _x<<16, converting pixels to 16.16; e.g. x = 3 gives
		// 196608.
		posX = _x<<8+8;
		posY = _y<<8+8;
		transform = 0;
		frameSet = _frameSet;
		bounds = new int[4];
		parent = _parent;
	}
	void setSequence(int _sequence) {
		sequence = _sequence;
		// Needs a non-null frameSet; frameTime restarts so the first frame gets its full duration.
		frame = reverse ? frameSet.getAnimFrameCount(sequence)-1 : 0;
		frameTime = 0;
	}
	void setFrame(int _frame) {
		// Choosing the current frame again keeps its elapsed time, so repeated calls don't stall
		// the animation.
		if(_frame != frame) {
			frame = _frame;
			frameTime = 0;
		}
	}
	void setFrameTime(int _frameTime) {
		frameTime = _frameTime;
	}
	void setFrameSet(Sprite _frameSet, int _sequence) {
		frameSet = _frameSet;
		setSequence(_sequence);
	}
	void setTransform(int _transform) {
		transform = _transform;
	}
	void setPosition(int _posX, int _posY) {
		// Same pixel-to-16.16 conversion as the constructor; setPositionFixed takes values that
		// are already fixed point.
		posX = _posX<<8+8;
		posY = _posY<<8+8;
	}
	void setPositionFixed(int _posX, int _posY) {
		posX = _posX;
		posY = _posY;
	}
	int getX() {
		// Floors each level to pixels before adding the parent's, so the result can be a pixel
		// below draw's, which adds fixed values first: a child and a parent each at 0x8000 give 0
		// here but 1 in draw.
		if(parent != null) {
			return (posX>>8+8) + parent.getX();
		}
		return posX>>8+8;
	}
	int getY() {
		if(parent != null) {
			return (posY>>8+8) + parent.getY();
		}
		return posY>>8+8;
	}
	boolean isAtEnd() {
		if(!reverse) {
			if(frame != frameSet.getAnimFrameCount(sequence)-1) {
				return false;
			}
		} else {
			if(frame != 0) {
				return false;
			}
		}
		// A duration of 0 or less (limit below one tick) counts as ended at once; otherwise the
		// end is reached within the last tick, e.g. duration 3 counts as ended once frameTime is
		// at least 2*FRAME_TICKS.
		int frameLimit = frameSet.getAnimFrameTime(sequence, frame)*FRAME_TICKS;
		return frameLimit < FRAME_TICKS || frameTime >= frameLimit - FRAME_TICKS;
	}
	void draw(Graphics g) {
		if(frameSet == null) {
			return;
		}
		int sourceX = posX;
		int sourceY = posY;
		AnimatedSprite p = parent;
		// Sums raw 16.16 values up the chain so rounding to pixels happens only once.
		while(p != null) {
			sourceX += p.posX;
			sourceY += p.posY;
			p = p.parent;
		}
		sourceX >>= 8+8;
		sourceY >>= 8+8;
		int offsetX = 0;
		int offsetY = 0;
		sourceX += offsetX;
		sourceY += offsetY;
		// A negative frameTime suppresses painting for this call and is cleared, so the next draw
		// paints normally.
		if(frameTime >= 0) {
			frameSet.paintAnimFrame(g, sequence, frame, sourceX, sourceY, transform, 0, 0);
		} else {
			frameTime = 0;
		}
	}
	void advance(long delta) {
		if(frameSet == null) {
			return;
		}
		int frameLimit = frameSet.getAnimFrameTime(sequence, frame)*FRAME_TICKS;
		// Frames with no positive duration are held: advance never moves past them.
		if(frameLimit < FRAME_TICKS) {
			return;
		}
		// Each call adds at least one tick, so a zero or tiny delta still makes progress.
		if(delta < FRAME_TICKS) {
			delta = FRAME_TICKS;
		}
		int previousTime = frameTime;
		// delta is a long; the compound assignment narrows the sum back to int.
		frameTime += delta;
		if(frameLimit > frameTime) {
			return;
		}
		// At most one frame step per call; any time past the limit is discarded.
		frameTime = 0;
		if(!reverse) {
			++frame;
			if(frame >= frameSet.getAnimFrameCount(sequence)) {
				// Stays on the last frame instead of looping when one large delta jumped past it
				// from more than a tick before its end. With limit 2T, previousTime 0 and delta
				// 3T, 0+T < 2T and 3T > T, so the frame stays with frameTime = 2T and isAtEnd is
				// true. The next call adds at least T and steps again, and because previousTime
				// now equals the limit, it wraps to 0.
				if((previousTime+FRAME_TICKS < frameLimit) && (delta > FRAME_TICKS)) {
					frameTime = frameLimit;
					--frame;
				} else {
					frame = 0;
				}
			}
		} else {
			--frame;
			if(frame < 0) {
				// Mirror of the forward case: a large jump past frame 0 holds on it for one call
				// before wrapping to the last frame.
				if((previousTime+FRAME_TICKS < frameLimit) && (delta > FRAME_TICKS)) {
					frameTime = frameLimit;
					++frame;
				} else {
					frame = frameSet.getAnimFrameCount(sequence)-1;
				}
			}			
		}
	}
	/**
	 * Results are in 16.16 fixed point, as the frame set gives them, relative to this sprite's own
	 * position only; parent offsets are not added.
	 */
	int[] getBounds() {
		// Only the no-argument constructor leaves this null.
		if(bounds == null) {
			bounds = new int[4];
		}
		if(frameSet != null) {
			// The normal case gives the current frame's rectangle; a negative frameTime asks for
			// the whole sequence's bounds instead, or the bare frame's if sequence is negative.
			// With no frame set, or both negative, the array keeps whatever it held.
			if(frameTime >= 0) {
				frameSet.getAnimFrameRect(bounds, sequence, frame, posX, posY, transform, 0, 0);
			} else if(sequence >= 0) {
				frameSet.getSequenceBounds(bounds, sequence, posX, posY, transform);
			} else if(frame >= 0) {
				frameSet.getFrameBounds(bounds, frame, posX, posY, transform, 0, 0);
			}
		}
		return bounds;
	}
	/**
	 * Boxes are {left, top, right, bottom} with inclusive edges, so boxes that only touch count as
	 * overlapping; e.g. {0,0,10,10} and {10,10,20,20} overlap.
	 */
	static boolean overlaps(int[] b1, int[] b2) {
		if(b1[0] > b2[2]) {
			return false;
		}
		if(b1[2] < b2[0]) {
			return false;
		}
		if(b1[1] > b2[3]) {
			return false;
		}
		if(b1[3] < b2[1]) {
			return false;
		}
		return true;
	}
	/**
	 * Same edge-pair layout as overlaps; points on an edge count as inside.
	 */
	static boolean containsPoint(int px, int py, int[] bounds) {
		if(px < bounds[0]) {
			return false;
		}
		if(px > bounds[2]) {
			return false;
		}
		if(py < bounds[1]) {
			return false;
		}
		if(py > bounds[3]) {
			return false;
		}
		return true;
	}
	/**
	 * Boxes are {x, y, width, height}, with the right edge at x+width; {0,0,10,10} and {10,10,5,5}
	 * overlap because they meet at (10,10).
	 */
	static boolean overlapsSized(int[] b1, int[] b2) {
		if(b1[0] > b2[2] + b2[0]) {
			return false;
		}
		if(b1[2] + b1[0] < b2[0]) {
			return false;
		}
		if(b1[1] > b2[3] + b2[1]) {
			return false;
		}
		if(b1[3] + b1[1] < b2[1]) {
			return false;
		}
		return true;
	}
	/**
	 * Origin-plus-size layout; with width 10 at x 0, px = 10 is still inside.
	 */
	static boolean containsPointSized(int px, int py, int[] bounds) {
		if(px < bounds[0]) {
			return false;
		}
		if(px > bounds[2] + bounds[0]) {
			return false;
		}
		if(py < bounds[1]) {
			return false;
		}
		if(py > bounds[3] + bounds[1]) {
			return false;
		}
		return true;
	}
	void updateEdgeFlags() {
		int px = 0;
		int py = 0;
		AnimatedSprite p = parent;
		while(p != null) {
			px += p.posX;
			py += p.posY;
			p = p.parent;
		}
		// This is the shared bounds array, and the shifts below modify it in place, so getBounds
		// has to be called again before the bounds are reused.
		int[] box = getBounds();
		// Subtracting the screen size in 16.16 lets each test compare against zero. box[0] >= 0
		// means the left edge is at or past SCREEN_WIDTH, and box[1] >= 0 means the top is at or
		// below SCREEN_HEIGHT; e.g. a left edge at 500 px gives 500-480 = 20 px, so the flags stay
		// 0.
		box[0] += px-(SCREEN_WIDTH<<16);
		box[1] += py-(SCREEN_HEIGHT<<16);
		box[2] += px;
		box[3] += py;
		edgeFlags = 0;
		// all four flags are set only while the box reaches into the screen area
		if(box[0] >= 0) {
		} else if(box[2] < 0) {
		} else if(box[1] >= 0) {
		} else if(box[3] < 0) {
		} else {
			edgeFlags |= 0xf;
		}
	}
	boolean hasEdgeFlag(int singleFlag) {
		// Because edgeFlags is 0 or 0xf, bits 1, 2, 4 and 8 all give the same answer; a mask with
		// several bits is true if any of them matches.
		return (edgeFlags & singleFlag) != 0;
	}
}
