import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

  static final int SHIFT_16 = 16;

  static final int SHIFT_8 = 8;

  static final int SHIFT_12 = 12;

  static final int ONE_SHIFTED_12 = 4096;

  static final int MASK_12_BITS = 4095;

  static final int HALF_SHIFTED_12 = 2048;

  static final int QUARTER_SHIFTED_12 = 1024;

  public static final int FIXED_ONE = 65536;

  public static final int FIXED_HALF = 32768;

  public static final int FIXED_EIGHTH = 8192;

  public static final int FIXED_PI = 205887;

  static final int KIND_0 = 0;

  static final int KIND_1 = 1;

  static final int KIND_3 = 3;

  static final int KIND_4 = 4;

  static final int KIND_5 = 5;

  static final int KIND_6 = 6;

  static final int KIND_11 = 11;

  static final int KIND_12 = 12;

  static final int KIND_13 = 13;

  static final int KIND_14 = 14;

  static final int KIND_16 = 16;

  static final int KIND_15 = 15;

  static final int KIND_100 = 100;

  static final int STEP_0 = 0;

  static final int STEP_1 = 1;

  static final int STEP_2 = 2;

  static final int STEP_3 = 3;

  static final int STEP_4 = 4;

  static final int STEP_5 = 5;

  static final int STEP_6 = 6;

  static final int STEP_7 = 7;

  static final int STEP_16 = 16;

  static final int STEP_17 = 17;

  static final int STEP_18 = 18;

  static final int STEP_19 = 19;

  static final int STEP_20 = 20;

  static final int STEP_21 = 21;

  static final int STEP_22 = 22;

  static final int STEP_23 = 23;

  static final int LIMIT_15 = 15;

  static final int LIMIT_16 = 16;

  static final int LIMIT_11 = 11;

  static final int SLOT_0 = 0;

  static final int SLOT_1 = 1;

  static final int SLOT_2 = 2;

  static final int SLOT_3 = 3;

  static final int SLOT_4 = 4;

  static final int SLOT_5 = 5;

  static final int SLOT_6 = 6;

  static final int SLOT_7 = 7;

  static final int SLOT_8 = 8;

  static final int SLOT_9 = 9;

  static final int SLOT_10 = 10;

  static final int SLOT_EXTRA_6 = 6;

  static final int SLOT_EXTRA_7 = 7;

  static final int OPTION_BIT_1 = 1;

  static final int OPTION_BIT_2 = 2;

  static final int OPTION_BIT_4 = 4;

  static final int PHASE_0 = 0;

  static final int PHASE_1 = 1;

  static final int PHASE_2 = 2;

  static final int PHASE_3 = 3;

  static final int PHASE_4 = 4;

  static final int PHASE_6 = 6;

  static final int PHASE_7 = 7;

  static final int PHASE_8 = 8;

  static final int PHASE_9 = 9;

  static final int PHASE_10 = 10;

  static final int SIDE_0 = 0;

  static final int SIDE_1 = 1;

  static final int SIDE_2 = 2;

  static final int SIDE_3 = 3;

  static final int PART_0 = 0;

  static final int PART_1 = 1;

  static final int PART_2 = 2;

  static final int PART_3 = 3;

  static final int FIXED_72 = 4718592;

  static final int ITEM_0 = 0;

  static final int ITEM_1 = 1;

  static final int ITEM_2 = 2;

  static final int ITEM_3 = 3;

  static final int ITEM_4 = 4;

  static final int ITEM_5 = 5;

  static final int ITEM_6 = 6;

  static final int ITEM_7 = 7;

  static final int ITEM_8 = 8;

  static final int ITEM_9 = 9;

  static final int ITEM_10 = 10;

  static final int ITEM_11 = 11;

  static final int LEVEL_0 = 0;

  static final int LEVEL_1 = 1;

  static final int LEVEL_2 = 2;

  static final int RESULT_NONE = -1;

  static final int RESULT_0 = 0;

  static final int RESULT_1 = 1;

  static final int RESULT_2 = 2;

  static final int RESULT_3 = 3;

  static final int RESULT_4 = 4;

  static final int SIGN_NEGATIVE = -1;

  static final int SIGN_POSITIVE = 1;

  static final int SIGN_ZERO = 0;

  static final int COUNT_2 = 2;

  static final int MASK_BIT_1 = 1;

  static final int MASK_BIT_2 = 2;

  static final int MASK_BIT_4 = 4;

  static final int COUNT_10 = 10;

  static final int SIZE_1024 = 1024;

  static final int SIZE_32 = 32;

  static final int SIZE_64 = 64;

  static final int SIZE_128 = 128;

  static final int SIZE_256 = 256;

  static final int SIZE_384 = 384;

  static final int SIZE_512 = 512;

  static final int SIZE_768 = 768;

  static final int RATE_10 = 10;

  static final int RATE_2 = 2;

  static final int TIER_0 = 0;

  static final int TIER_1 = 1;

  static final int TIER_2 = 2;

  static final int TIER_3 = 3;

  static final int TIER_4 = 4;

  static final int TIER_5 = 5;

  static final int TIER_LIMIT = 5;

  static final int RANGE_10 = 10;

  static final int RANGE_5 = 5;

  static final int RANGE_18 = 18;

  static final int RANGE_23 = 23;

  static final int MASK_TOP_NIBBLE = -268435456;

  static final int INT_MAX = 2147483647;

  static final int ORDER_NONE = -1;

  static final int ORDER_0 = 0;

  static final int ORDER_1 = 1;

  static final int ORDER_2 = 2;

  static final int ORDER_3 = 3;

  static final int ORDER_4 = 4;

  static final int ORDER_5 = 5;

  static final int ORDER_6 = 6;

  static final int CODE_64 = 64;

  static final int CODE_65 = 65;

  static final int CODE_254 = 254;

  static final int CODE_255 = 255;

  static final int OFFSET_MINUS_3 = -3;

  static final int OFFSET_MINUS_2 = -2;

  static final int OFFSET_MINUS_1 = -1;

  static final int OFFSET_0 = 0;

  static final int OFFSET_1 = 1;

  static final int OFFSET_2 = 2;

  static final int OFFSET_3 = 3;

  static final int OFFSET_4 = 4;

  static final int OFFSET_5 = 5;

  static final int OFFSET_6 = 6;

  static final int OFFSET_7 = 7;

  static final int OFFSET_8 = 8;

  static final int OFFSET_9 = 9;

  static final int SPACING_2 = 2;

  static final int SPACING_18 = 18;

  static final int INDEX_0 = 0;

  static final int INDEX_1 = 1;

  static final int INDEX_6 = 6;

  static final int TIME_1000 = 1000;

  static final int TIME_5000 = 5000;

  static final int TIME_10000 = 10000;

  static final int GRADE_0 = 0;

  static final int GRADE_1 = 1;

  static final int GRADE_2 = 2;

  static final int GRADE_3 = 3;

  static final int FLAG_1 = 1;

  static final int FLAG_2 = 2;

  static final int FLAG_4 = 4;

  static final int FLAG_8 = 8;

  static final int FLAG_16 = 16;

  static final int FLAG_32 = 32;

  static final int CHOICE_NONE = -1;

  static final int CHOICE_0 = 0;

  static final int CHOICE_1 = 1;

  static final int CHOICE_2 = 2;

  static final int CHOICE_3 = 3;

  static final int CHOICE_4 = 4;

  static final int ENTRY_0 = 0;

  static final int ENTRY_3 = 3;

  static final int ENTRY_4 = 4;

  static final int ENTRY_6 = 6;

  static final int ENTRY_7 = 7;

  static final int ENTRY_8 = 8;

  static final int ENTRY_100 = 100;

  static final int ENTRY_101 = 101;

  static final int ENTRY_102 = 102;

  static final int ENTRY_103 = 103;

  static final int ENTRY_104 = 104;

  static final int ENTRY_105 = 105;

  static final int ENTRY_106 = 106;

  static final int ENTRY_50 = 50;

  static final int TARGET_NONE = -1;

  static final int TARGET_6 = 6;

  static final int TARGET_7 = 7;

  static final int TARGET_8 = 8;

  static final int TARGET_9 = 9;

  static final int TARGET_13 = 13;

  static final int TARGET_16 = 16;

  static final int TARGET_18 = 18;

  static final int TARGET_9999 = 9999;

  static final int TARGET_51 = 51;

  static final int TARGET_52 = 52;

  static final int TARGET_53 = 53;

  static final int TARGET_54 = 54;

  static final int TARGET_55 = 55;

  static final int TARGET_56 = 56;

  static final int TARGET_57 = 57;

  static final int TARGET_60 = 60;

  static final int TARGET_61 = 61;

  static final int TARGET_62 = 62;

  static final int CHANNEL_0 = 0;

  static final int CHANNEL_1 = 1;

  static final int CHANNEL_2 = 2;

  static final int CHANNEL_3 = 3;

  static final int CHANNEL_4 = 4;

  static final int CHANNEL_5 = 5;

  static final int CHANNEL_6 = 6;

  static final int CHANNEL_7 = 7;

  static final int CHANNEL_LIMIT = 5;

  static final int MASK_RGB = 16777215;

  static final int ATTR_1 = 1;

  static final int ATTR_2 = 2;

  static final int ATTR_4 = 4;

  static final int ATTR_8 = 8;

  static final int ATTR_16 = 16;

  static final int ATTR_32 = 32;

  static final int ATTR_64 = 64;

  static final int ATTR_128 = 128;

  static final int ATTR_256 = 256;

  static final int ATTR_512 = 512;

  static final int ATTR_1024 = 1024;

  static final int ATTR_MASK_2032 = 2032;

  static final int ATTR_2048 = 2048;

  static final int MASK_NIBBLE_24 = 251658240;

  static final int MASK_NIBBLE_28 = -268435456;

  static final int ATTR_4096 = 4096;

  static final int STAGE_0 = 0;

  static final int STAGE_1 = 1;

  static final int STAGE_2 = 2;

  static final int STAGE_3 = 3;

  static final int STAGE_4 = 4;

  static final int STAGE_5 = 5;

  static final int SWITCH_OFF = 0;

  static final int SWITCH_ON = 1;

  static final int ROW_0 = 0;

  static final int ROW_1 = 1;

  static final int ROW_2 = 2;

  static final int ROW_3 = 3;

  static final int ROW_40 = 40;

  static final int COLUMN_0 = 0;

  static final int COLUMN_1 = 1;

  static final int COLUMN_4 = 4;

  static final int COLUMN_15 = 15;

  static final int COLUMN_MAX = 15;

  static final int POSITION_NONE = -1;

  static final int POSITION_0 = 0;

  static final int POSITION_1 = 1;

  static final int POSITION_3 = 3;

  static final int POSITION_4 = 4;

  static final int POSITION_5 = 5;

  static final int WAVE_0 = 0;

  static final int WAVE_1 = 1;

  static final int WAVE_2 = 2;

  static final int WAVE_3 = 3;

  static final int WAVE_4 = 4;

  static final int FIXED_VALUE_1 = 65536;

  static final int FIXED_VALUE_2 = 131072;

  static final int MARK_0 = 0;

  static final int MARK_4 = 4;

  static final int MARK_9 = 9;

  static final int MARK_27 = 27;

  static final int MARK_30 = 30;

  static final int ZONE_0 = 0;

  static final int ZONE_1 = 1;

  static final int ZONE_2 = 2;

  static final int ZONE_3 = 3;

  static final int BAND_0 = 0;

  static final int BAND_1 = 1;

  static final int BAND_2 = 2;

  static final int PASS_0 = 0;

  static final int PASS_1 = 1;

  static final int PASS_5 = 5;

  static final int SORT_0 = 0;

  static final int SORT_1 = 1;

  static final int SORT_2 = 2;

  static final int SORT_3 = 3;

  static final int SORT_4 = 4;

  static final int SORT_5 = 5;

  static final int TRACK_0 = 0;

  static final int TRACK_1 = 1;

  static final int TRACK_2 = 2;

  static final int[] SWAP_PAIR = { 1, 0 };

  static final int SWAP_PAIR_LENGTH = Sprite.SWAP_PAIR.length;

  static final int SWAP_COUNT = Sprite.SWAP_PAIR_LENGTH;

  static final int SWAP_COUNT_PLUS_ONE = Sprite.SWAP_COUNT + 1;

  static final int SWAP_BOUND = Sprite.SWAP_COUNT_PLUS_ONE - 1;

  static final int DELAY_0 = 0;

  static final int DELAY_5000 = 5000;

  static final int DELAY_3000 = 3000;

  static final int DELAY_20 = 20;

  static final int DELAY_8 = 8;

  static final int MASK_RED = 16711680;

  static final int MASK_GREEN = 65280;

  static final int MASK_BLUE = 255;

  static final int SHIFT_RED = 16;

  static final int SHIFT_GREEN = 8;

  static final int SHIFT_BLUE = 0;

  static final int UNIT_3 = 3;

  static final int UNIT_12 = 12;

  static final int UNIT_1 = 1;

  static final int UNIT_32 = 32;

  static final int UNIT_16 = 16;

  static final int UNIT_8 = 8;

  static final int PIXEL_BUFFER_SIZE = 25600;

  static final int PIXEL_BUFFER_CAPACITY = 25600;

  static final short MARKER_991 = 991;

  static final int DATA_FLAG_1 = 1;

  static final int OFFSETS_BYTE = 2;

  static final int DATA_FLAG_4 = 4;

  static final int DATA_FLAG_16 = 16;

  static final int OFFSETS_SHORT = 32;

  static final int DATA_FLAG_256 = 256;

  static final int FRAME_MODULE_OFFSETS_SHORT = 1024;

  static final int DATA_FLAG_2048 = 2048;

  static final int DATA_FLAG_4096 = 4096;

  static final int FRAME_EXTRA_RECTS = 8192;

  static final int DATA_FLAG_16384 = 16384;

  static final int FRAME_RECTS = 32768;

  static final int DATA_FLAG_65536 = 65536;

  static final int ANIM_OFFSETS_SHORT = 262144;

  static final int DATA_FLAG_524288 = 524288;

  static final int PALETTED_PIXELS = 16777216;

  static final int DATA_FLAG_33554432 = 33554432;

  static final int DATA_FLAG_67108864 = 67108864;

  static final int DATA_FLAG_134217728 = 134217728;

  static final int DATA_FLAG_268435456 = 268435456;

  static final int PNG_MODULES = 536870912;

  static final int DATA_FLAGS_65793 = 65793;

  static final int DATA_FLAGS_16843009 = 16843009;

  static final int DATA_FLAGS_16843009_ALT = 16843009;

  static final int DATA_FLAGS_65795 = 65795;

  static final int DATA_FLAGS_50397441 = 50397441;

  static final int DATA_FLAGS_536936707 = 536936707;

  static final short PIXEL_FORMAT_8888 = -30584;

  static final short PIXEL_FORMAT_4444 = 17476;

  static final short PIXEL_FORMAT_5515 = 21781;

  static final short PIXEL_FORMAT_565 = 25861;

  static final short ENCODING_1BIT = 512;

  static final short ENCODING_2BIT = 1024;

  static final short ENCODING_4BIT = 5632;

  static final short ENCODING_8BIT = 22018;

  static final short ENCODING_PACKED_RUN = 25840;

  static final short ENCODING_RUN_SINGLE = 10225;

  static final short ENCODING_RUN_BLOCK = 22258;

  static final byte BYTE_CODE_1 = 1;

  static final byte BYTE_CODE_2 = 2;

  static final byte BYTE_CODE_3 = 3;

  static final byte BYTE_CODE_4 = 4;

  static final byte BYTE_FLAG_16 = 16;

  static final byte BYTE_FLAG_32 = 32;

  static final byte HYPER_FRAME_FLAG = 16;

  static final int INDEX_HIGH_BITS = 192;

  static final int INDEX_MASK = 1023;

  static final int INDEX_HIGH_MASK = 768;

  static final int INDEX_HIGH_SHIFT = 2;

  static final byte TRANSFORM_FLAG_16 = 16;

  static final byte TRANSFORM_FLAG_32 = 32;

  static int sharedValue;

  static final int[] FLIP_ORDER = new int[] {
      0,
      2,
      1,
      3,
      5,
      7,
      4,
      6
  };

  static int tileWidth = 16;

  static int tileHeight = 16;

  boolean tintEnabled = false;

  int tintAlpha;

  boolean gradientEnabled = false;

  static int gradientShift = 8;

  int gradientTop = -1;

  int gradientBottom = -1;

  int gradientStartAlpha = 255 << Sprite.gradientShift;

  int gradientEndAlpha = 255 << Sprite.gradientShift;

  int gradientStep;

  static final String EXTRA_CHARS = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba";

  static final int EXTRA_CHARS_OFFSET = 86;

  static int textWidth;

  static int textHeight;

  static byte[] charMap;

  static boolean paletteSwitchEnabled = true;

  static int linePalette = -1;

  int lineSpacing;

  int charSpacing;

  static final int LINE_BUFFER_SIZE = 400;

  static short[] lineBuffer = new short[Sprite.LINE_BUFFER_SIZE];

  boolean fadeEnabled;

  static int textStart = -1;

  static int textEnd = -1;

  static int[] pixelBuffer = new int[Sprite.PIXEL_BUFFER_SIZE];

  int moduleCount;

  short[] moduleX;

  short[] moduleY;

  short[] moduleWidth;

  short[] moduleHeight;

  byte[] frameRectStart;

  byte[] frameRects;

  byte[] frameModuleCount;

  short[] frameModuleStart;

  byte[] frameBounds;

  byte[] frameExtraRects;

  byte[] frameModuleIndex;

  short[] frameModuleX;

  short[] frameModuleY;

  byte[] frameModuleExtra;

  byte[] frameModuleFlags;

  byte[] animFrameCount;

  short[] animFrameStart;

  byte[] animFrameIndex;

  byte[] animFrameTime;

  short[] animFrameX;

  short[] animFrameY;

  byte[] animFrameFlags;

  int[][] frameCache;

  int version;

  int dataFlags;

  int[][] palettes;

  byte[][] paletteData;

  byte[] pngPalettes;

  int paletteCount;

  int colorCount;

  int currentPalette;

  boolean hasAlpha;

  short pixelEncoding;

  int runIndexMask;

  int runIndexBits;

  byte[] imageData;

  int[] moduleDataOffset;

  Image[][] moduleImages;

  Image[] frameImages;

  int[] cacheX;

  int[] cacheY;

  int[] cacheWidth;

  int[] cacheHeight;

  int[] cacheFlags;

  static int lastX;

  static int lastY;

  static final boolean DEBUG = false;

  static final boolean DEBUG_BOUNDS = false;

  static final boolean DEBUG_MODULES = false;

  static final boolean DEBUG_FRAMES = false;

  static final boolean DEBUG_ANIMS = false;

  static final boolean DEBUG_TEXT = false;

  static void drawImageRegion(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
    GameCanvas.drawImageRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  static void setClip(final Graphics g, final int x, final int y, final int width, final int height) {
    GameCanvas.clipToRect(g, x, y, width, height);
  }

  static void setColor(final Graphics g, final int red, final int green, final int blue) {
    g.setColor(red, green, blue);
  }

  void load(final byte[] data, int offset) {
    try {
      final short header = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      this.dataFlags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
      this.moduleCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
      if (this.moduleCount > 0) {
        if ((this.dataFlags & (Sprite.OFFSETS_BYTE | Sprite.OFFSETS_SHORT)) != 0) {
          this.moduleX = new short[this.moduleCount];
          this.moduleY = new short[this.moduleCount];
        }
        this.moduleWidth = new short[this.moduleCount];
        this.moduleHeight = new short[this.moduleCount];
        for (int i = 0; i < this.moduleCount; ++i) {
          if ((this.dataFlags & Sprite.OFFSETS_BYTE) != 0) {
            this.moduleX[i] = data[offset++];
            this.moduleY[i] = data[offset++];
          }
          if ((this.dataFlags & Sprite.OFFSETS_SHORT) != 0) {
            this.moduleX[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.moduleY[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          }
          if ((this.dataFlags & Sprite.OFFSETS_SHORT) != 0) {
            this.moduleWidth[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.moduleHeight[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          }
          else {
            this.moduleWidth[i] = data[offset++];
            this.moduleHeight[i] = data[offset++];
          }
        }
      }
      final int frameModuleTotal = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
      if (frameModuleTotal > 0) {
        this.frameModuleIndex = new byte[frameModuleTotal];
        this.frameModuleX = new short[frameModuleTotal];
        this.frameModuleY = new short[frameModuleTotal];
        this.frameModuleFlags = new byte[frameModuleTotal];
        for (int j = 0; j < frameModuleTotal; ++j) {
          this.frameModuleIndex[j] = data[offset++];
          if ((this.dataFlags & Sprite.FRAME_MODULE_OFFSETS_SHORT) != 0) {
            this.frameModuleX[j] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.frameModuleY[j] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          }
          else {
            this.frameModuleX[j] = data[offset++];
            this.frameModuleY[j] = data[offset++];
          }
          this.frameModuleFlags[j] = data[offset++];
        }
      }
      if ((this.dataFlags & Sprite.FRAME_RECTS) != 0) {
        final short rectCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        this.frameRects = new byte[rectCount << 2];
        for (int k = 0; k < rectCount; ++k) {
          this.frameRects[k << 2] = data[offset++];
          this.frameRects[(k << 2) + 1] = data[offset++];
          this.frameRects[(k << 2) + 2] = data[offset++];
          this.frameRects[(k << 2) + 3] = data[offset++];
        }
      }
      final int frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
      if (frameCount > 0) {
        this.frameModuleCount = new byte[frameCount];
        this.frameModuleStart = new short[frameCount];
        this.frameRectStart = new byte[frameCount];
        byte rectStart = 0;
        for (int l = 0; l < frameCount; ++l) {
          this.frameModuleCount[l] = data[offset++];
          ++offset;
          this.frameModuleStart[l] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          if ((this.dataFlags & Sprite.FRAME_RECTS) != 0) {
            this.frameRectStart[l] = rectStart;
            rectStart += data[offset++] & 0xFF;
          }
        }
        final int boundsSize = frameCount << 2;
        this.frameBounds = new byte[boundsSize];
        for (int n = 0; n < boundsSize; ++n) {
          this.frameBounds[n] = data[offset++];
        }
        if ((this.dataFlags & Sprite.FRAME_EXTRA_RECTS) != 0) {
          final int extraSize = frameCount << 2;
          this.frameExtraRects = new byte[extraSize];
          for (int n = 0; n < extraSize; ++n) {
            this.frameExtraRects[n] = data[offset++];
          }
        }
      }
      final int animFrameTotal = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
      if (animFrameTotal > 0) {
        this.animFrameIndex = new byte[animFrameTotal];
        this.animFrameTime = new byte[animFrameTotal];
        this.animFrameX = new short[animFrameTotal];
        this.animFrameY = new short[animFrameTotal];
        this.animFrameFlags = new byte[animFrameTotal];
        for (int n = 0; n < animFrameTotal; ++n) {
          this.animFrameIndex[n] = data[offset++];
          this.animFrameTime[n] = data[offset++];
          if ((this.dataFlags & Sprite.ANIM_OFFSETS_SHORT) != 0) {
            this.animFrameX[n] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.animFrameY[n] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
          }
          else {
            this.animFrameX[n] = data[offset++];
            this.animFrameY[n] = data[offset++];
          }
          this.animFrameFlags[n] = data[offset++];
        }
      }
      final int animCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
      if (animCount > 0) {
        this.animFrameCount = new byte[animCount];
        this.animFrameStart = new short[animCount];
        for (int n = 0; n < animCount; ++n) {
          this.animFrameCount[n] = data[offset++];
          ++offset;
          this.animFrameStart[n] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        }
      }
      if (this.moduleCount <= 0) {
        return;
      }
      if ((this.dataFlags & Sprite.PALETTED_PIXELS) != 0) {
        final short pixelFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        this.paletteCount = data[offset++] & 0xFF;
        this.colorCount = data[offset++] & 0xFF;
        if (this.colorCount == 0) {
          this.colorCount = 256;
        }
        this.palettes = new int[32][];
        for (int p = 0; p < this.paletteCount; ++p) {
          this.palettes[p] = new int[this.colorCount];
          if (pixelFormat == Sprite.PIXEL_FORMAT_8888) {
            for (int c = 0; c < this.colorCount; ++c) {
              final int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
              if ((color & 0xFF000000) != 0xFF000000) {
                this.hasAlpha = true;
              }
              this.palettes[p][c] = color;
            }
          }
          else if (pixelFormat == Sprite.PIXEL_FORMAT_4444) {
            for (int c = 0; c < this.colorCount; ++c) {
              final int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
              if ((color & 0xF000) != 0xF000) {
                this.hasAlpha = true;
              }
              this.palettes[p][c] = (color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4 | (color & 0xF);
            }
          }
          else if (pixelFormat == Sprite.PIXEL_FORMAT_565) {
            for (int c = 0; c < this.colorCount; ++c) {
              final int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
              int alpha = -16777216;
              // magenta marks the transparent color
              if (color == 63519) {
                alpha = 0;
                this.hasAlpha = true;
              }
              this.palettes[p][c] = alpha | (color & 0xF800) << 8 | (color & 0x7E0) << 5 | (color & 0x1F) << 3;
            }
          }
        }
        this.pixelEncoding = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        if (this.pixelEncoding == Sprite.ENCODING_PACKED_RUN) {
          int bits = this.colorCount - 1;
          this.runIndexMask = 1;
          this.runIndexBits = 0;
          while (bits != 0) {
            bits >>= 1;
            this.runIndexMask <<= 1;
            this.runIndexBits++;
          }
          this.runIndexMask--;
        }
        if (this.moduleCount > 0) {
          this.moduleDataOffset = new int[this.moduleCount];
          int total = 0;
          int scan = offset;
          for (int m = 0; m < this.moduleCount; ++m) {
            final int size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
            this.moduleDataOffset[m] = total;
            scan += size;
            total += size;
          }
          this.imageData = new byte[total];
          for (int m = 0; m < this.moduleCount; ++m) {
            final int size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            System.arraycopy(data, offset, this.imageData, this.moduleDataOffset[m], size);
            offset += size;
          }
        }
      }
      if ((this.dataFlags & Sprite.PNG_MODULES) != 0) {
        final int dataSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        this.imageData = new byte[dataSize];
        System.arraycopy(data, offset, this.imageData, 0, dataSize);
        int pos = offset + dataSize;
        this.paletteCount = data[pos++] & 0xFF;
        this.colorCount = data[pos++] & 0xFF;
        if (this.colorCount == 0) {
          this.colorCount = 256;
        }
        final int blockSize = this.colorCount * 3 + 4 + this.colorCount + 4;
        this.pngPalettes = new byte[this.paletteCount * blockSize];
        System.arraycopy(data, pos, this.pngPalettes, 0, this.paletteCount * blockSize);
      }
    }
    catch (Exception ex) {
    }
  }

  public void remapModules(final int count, final short[] map) {
    final int length = map.length;
    final short[] widths = new short[count];
    final short[] heights = new short[count];
    for (int i = 0; i < count; ++i) {
      widths[i] = this.moduleWidth[0];
      heights[i] = this.moduleHeight[0];
    }
    this.moduleWidth = widths;
    this.moduleHeight = heights;
    for (int p = 0; p < this.paletteCount; ++p) {
      final Image[] images = new Image[count];
      for (int i = 0; i < length; ++i) {
        if (map[i] >= 0) {
          images[i] = this.moduleImages[p][map[i]];
        }
      }
      this.moduleImages[p] = images;
    }
    final int[] offsets = new int[count];
    for (int i = 0; i < length; ++i) {
      if (map[i] >= 0) {
        offsets[i] = this.moduleDataOffset[map[i]];
      }
    }
    this.moduleDataOffset = offsets;
    this.moduleCount = count;
  }

  void buildModuleImages(final int palette, final int first, int last, final int copyFrom) {
    if (this.moduleCount == 0) {
      return;
    }
    if (last == -1) {
      last = this.moduleCount - 1;
    }
    if (this.moduleImages == null) {
      this.moduleImages = new Image[this.paletteCount][];
    }
    if ((this.dataFlags & Sprite.PALETTED_PIXELS) != 0) {
      if (this.moduleImages[palette] == null) {
        this.moduleImages[palette] = new Image[this.moduleCount];
      }
      if (copyFrom >= 0) {
        for (int i = first; i <= last; ++i) {
          this.moduleImages[palette][i] = this.moduleImages[copyFrom][i];
        }
      }
      else {
        final int savedPalette = this.currentPalette;
        this.currentPalette = palette;
        for (int j = first; j <= last; ++j) {
          final int width = this.moduleWidth[j] & 0xFF;
          final int height = this.moduleHeight[j] & 0xFF;
          if (width > 0 && height > 0) {
            final int[] pixels = this.decodeModule(j, 0);
            if (pixels != null) {
              boolean hasAlpha = false;
              final int size = width * height;
              for (int k = 0; k < size; ++k) {
                if ((pixels[k] & 0xFF000000) != 0xFF000000) {
                  hasAlpha = true;
                  break;
                }
              }
              this.moduleImages[palette][j] = Image.createRGBImage(pixels, width, height, hasAlpha);
            }
          }
        }
        this.currentPalette = savedPalette;
      }
    }
    if ((this.dataFlags & Sprite.PNG_MODULES) != 0) {
      try {
        if (this.moduleImages[palette] == null) {
          this.moduleImages[palette] = new Image[1];
        }
        final int paletteSize = this.colorCount * 3 + 4;
        final int alphaSize = this.colorCount + 4;
        // patch the palette chunks of the stored PNG with the selected palette
        System.arraycopy(this.pngPalettes, palette * (paletteSize + alphaSize), this.imageData, 41, paletteSize);
        System.arraycopy(this.pngPalettes, palette * (paletteSize + alphaSize) + paletteSize, this.imageData, 41 + paletteSize + 8, alphaSize);
        this.moduleImages[palette][0] = Image.createImage(this.imageData, 0, this.imageData.length);
      }
      catch (Exception ex) {
      }
    }
  }

  void buildFrameImages(final int frame) {
    final int count = this.getFrameModuleCount(frame);
    for (int i = 0; i < count; ++i) {
      final int index = this.frameModuleStart[frame] + i;
      final int moduleFlags = this.frameModuleFlags[index] & 0xFF;
      final int module = this.frameModuleIndex[index] & 0xFF | (moduleFlags & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
      // flag 0x10 marks an entry that refers to another frame instead of a module
      if ((moduleFlags & Sprite.HYPER_FRAME_FLAG) != 0) {
        this.buildFrameImages(module);
      } else {
        this.buildModuleImages(0, module, module, -1);
      }
    }
  }

  void buildAnimImages(final int anim) {
    final int count = this.getAnimFrameCount(anim);
    for (int i = 0; i < count; ++i) {
      final int index = this.animFrameStart[anim] + i;
      this.buildFrameImages(this.animFrameIndex[index] & 0xFF | (this.animFrameFlags[index] & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT);
    }
  }

  void freeImageData() {
    this.imageData = null;
    this.moduleDataOffset = null;
    this.palettes = null;
    if ((this.dataFlags & Sprite.PNG_MODULES) != 0) {
      this.pngPalettes = null;
    }
  }

  void freeModuleImages(final int palette) {
    if (this.moduleImages == null || this.moduleImages[palette] == null) {
      return;
    }
    if ((this.dataFlags & Sprite.PNG_MODULES) != 0) {
      this.moduleImages[palette][0] = null;
    }
    else {
      for (int i = 0; i < this.moduleCount; ++i) {
        this.moduleImages[palette][i] = null;
      }
    }
  }

  Image createModuleImage(final int module, final int flags, final boolean processAlpha) {
    final int[] pixels = this.decodeModule(module, flags);
    if (pixels == null) {
      return null;
    }
    return Image.createRGBImage(pixels, this.getModuleWidth(module), this.getModuleHeight(module), processAlpha);
  }

  int getAnimFrameTime(final int anim, final int index) {
    return this.animFrameTime[this.animFrameStart[anim] + index] & 0xFF;
  }

  int getAnimFrameCount(final int anim) {
    return this.animFrameCount[anim] & 0xFF;
  }

  int getFrameModuleCount(final int frame) {
    return this.frameModuleCount[frame] & 0xFF;
  }

  int getModuleWidth(final int module) {
    return this.moduleWidth[module] & 0xFF;
  }

  int getModuleHeight(final int module) {
    return this.moduleHeight[module] & 0xFF;
  }

  int getFrameWidth(final int frame) {
    return this.frameBounds[frame * 4 + 2] & 0xFF;
  }

  int getFrameHeight(final int frame) {
    return this.frameBounds[frame * 4 + 3] & 0xFF;
  }

  int getFrameModuleX(final int frame, final int index) {
    return this.frameModuleX[this.frameModuleStart[frame] + index];
  }

  int getFrameModuleY(final int frame, final int index) {
    return this.frameModuleY[this.frameModuleStart[frame] + index];
  }

  int getFrameModuleWidth(final int frame, final int index) {
    final int entry = this.frameModuleStart[frame] + index;
    final int module = this.frameModuleIndex[entry] & 0xFF | (this.frameModuleFlags[entry] & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
    return this.moduleWidth[module] & 0xFF;
  }

  int getFrameModuleHeight(final int frame, final int index) {
    final int entry = this.frameModuleStart[frame] + index;
    final int module = this.frameModuleIndex[entry] & 0xFF | (this.frameModuleFlags[entry] & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
    return this.moduleHeight[module] & 0xFF;
  }

  int getAnimFrame(final int anim, final int index) {
    return this.animFrameIndex[this.animFrameStart[anim] + index] & 0xFF;
  }

  void getAnimFrameRect(final int[] rect, final int anim, final int index, final int x, final int y, final int flags, int offsetX, int offsetY) {
    final int entry = this.animFrameStart[anim] + index;
    final int frame = this.animFrameIndex[entry] & 0xFF | (this.animFrameFlags[entry] & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
    if ((flags & 0x20) != 0) {
      if ((flags & 0x1) != 0) {
        offsetX += this.animFrameX[entry];
      }
      else {
        offsetX -= this.animFrameX[entry];
      }
      if ((flags & 0x2) != 0) {
        offsetY += this.animFrameY[entry];
      }
      else {
        offsetY -= this.animFrameY[entry];
      }
    }
    this.getFrameBounds(rect, frame, x, y, flags ^ (this.animFrameFlags[entry] & 0xF), offsetX, offsetY);
  }

  void getFrameExtraRect(final int[] rect, final int frame) {
    int index = frame << 2;
    rect[0] = this.frameExtraRects[index++];
    rect[1] = this.frameExtraRects[index++];
    rect[2] = this.frameExtraRects[index++];
    rect[3] = this.frameExtraRects[index++];
  }

  int countFrameRects(final int frame) {
    if (frame >= this.frameRectStart.length) {
      return -1;
    }
    if (frame == this.frameRectStart.length - 1) {
      return (this.frameRects.length >> 2) - this.frameRectStart[frame];
    }
    return this.frameRectStart[frame + 1] - this.frameRectStart[frame];
  }

  void getFrameRect(final int[] rect, final int frame, final int index) {
    int pos = index + this.frameRectStart[frame] << 2;
    rect[0] = this.frameRects[pos++];
    rect[1] = this.frameRects[pos++];
    rect[2] = this.frameRects[pos++];
    rect[3] = this.frameRects[pos++];
  }

  int getFrameRectCount(final int frame) {
    final byte start = this.frameRectStart[frame];
    if (frame < this.frameRectStart.length - 1) {
      return this.frameRectStart[frame + 1] - start;
    }
    return (this.frameRects.length >> 2) - start;
  }

  int getFrameCount() {
    return this.frameModuleCount.length;
  }

  void getFrameBounds(final int[] rect, final int frame, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
    int index = frame << 2;
    final byte left = this.frameBounds[index++];
    final byte top = this.frameBounds[index++];
    final int width = this.frameBounds[index++] & 0xFF;
    final int height = this.frameBounds[index++] & 0xFF;
    int dx;
    if ((flags & 0x1) != 0) {
      dx = offsetX + (left + width);
    }
    else {
      dx = offsetX - left;
    }
    int dy;
    if ((flags & 0x2) != 0) {
      dy = offsetY + (top + height);
    }
    else {
      dy = offsetY - top;
    }
    rect[0] = x - (dx << 16);
    rect[1] = y - (dy << 16);
    rect[2] = rect[0] + (width << 16);
    rect[3] = rect[1] + (height << 16);
  }

  void getSequenceBounds(final int[] rect, final int anim, final int x, final int y, final int flags) {
    // union of the rects of every frame of the animation
    final int[] frameRect = new int[4];
    final int count = this.getAnimFrameCount(anim);
    for (int i = 0; i < count; ++i) {
      this.getAnimFrameRect(frameRect, anim, i, x, y, flags, 0, 0);
      if (i == 0 || frameRect[0] < rect[0]) {
        rect[0] = frameRect[0];
      }
      if (i == 0 || frameRect[1] < rect[1]) {
        rect[1] = frameRect[1];
      }
      if (i == 0 || frameRect[2] > rect[2]) {
        rect[2] = frameRect[2];
      }
      if (i == 0 || frameRect[3] > rect[3]) {
        rect[3] = frameRect[3];
      }
    }
  }

  void getFrameModuleRect(final int[] rect, final int frame, final int index, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
    final int left = this.getFrameModuleX(frame, index);
    final int top = this.getFrameModuleY(frame, index);
    final int width = this.getFrameModuleWidth(frame, index);
    final int height = this.getFrameModuleHeight(frame, index);
    // placed and flipped as getFrameBounds places a frame
    rect[0] = x - (((flags & 0x1) != 0 ? offsetX + (left + width) : offsetX - left) << 16);
    rect[1] = y - (((flags & 0x2) != 0 ? offsetY + (top + height) : offsetY - top) << 16);
    rect[2] = rect[0] + (width << 16);
    rect[3] = rect[1] + (height << 16);
  }

  void getModuleRect(final int[] rect, final int module, final int x, final int y, final int flags) {
    rect[0] = x;
    rect[1] = y;
    rect[2] = x + ((this.moduleWidth[module] & 0xFF) << 16);
    rect[3] = y + ((this.moduleHeight[module] & 0xFF) << 16);
  }

  Image getModuleImage(final int module, final int palette) {
    return this.moduleImages[palette][module];
  }

  Image getFrameImage(final int frame) {
    if (this.frameImages == null) {
      return null;
    }
    return this.frameImages[frame];
  }

  void releaseCache() {
    this.frameImages = null;
    this.frameCache = null;
  }

  void paintAnimFrame(final Graphics graphics, final int anim, final int index, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
    final int entry = this.animFrameStart[anim] + index;
    final int frame = this.animFrameIndex[entry] & 0xFF | (this.animFrameFlags[entry] & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
    int dx;
    if ((flags & 0x1) != 0) {
      dx = offsetX + this.animFrameX[entry];
    }
    else {
      dx = offsetX - this.animFrameX[entry];
    }
    int dy;
    if ((flags & 0x2) != 0) {
      dy = offsetY + this.animFrameY[entry];
    }
    else {
      dy = offsetY - this.animFrameY[entry];
    }
    this.paintFrame(graphics, frame, x - dx, y - dy, flags ^ (this.animFrameFlags[entry] & 0xF), dx, dy);
  }

  void paintFrame(final Graphics graphics, final int frame, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
    final int count = this.frameModuleCount[frame] & 0xFF;
    for (int i = 0; i < count; ++i) {
      this.paintFrameModule(graphics, frame, i, x, y, flags, offsetX, offsetY);
    }
  }

  void paintFrameModule(final Graphics graphics, final int frame, final int index, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
    final int entry = this.frameModuleStart[frame] + index;
    final int moduleFlags = this.frameModuleFlags[entry] & 0xFF;
    final int module = this.frameModuleIndex[entry] & 0xFF | (moduleFlags & Sprite.INDEX_HIGH_BITS) << Sprite.INDEX_HIGH_SHIFT;
    int px;
    int py;
    // flag 0x10 marks an entry that refers to another frame instead of a module
    if ((moduleFlags & Sprite.HYPER_FRAME_FLAG) != 0) {
      if ((flags & 0x1) != 0) {
        px = x - this.frameModuleX[entry];
      }
      else {
        px = x + this.frameModuleX[entry];
      }
      if ((flags & 0x2) != 0) {
        py = y - this.frameModuleY[entry];
      }
      else {
        py = y + this.frameModuleY[entry];
      }
    }
    else {
      if ((flags & 0x1) != 0) {
        px = x - (this.frameModuleX[entry] + (this.moduleWidth[module] & 0xFF));
      }
      else {
        px = x + this.frameModuleX[entry];
      }
      if ((flags & 0x2) != 0) {
        py = y - (this.frameModuleY[entry] + (this.moduleHeight[module] & 0xFF));
      }
      else {
        py = y + this.frameModuleY[entry];
      }
    }
    if ((moduleFlags & Sprite.HYPER_FRAME_FLAG) != 0) {
      this.paintFrame(graphics, module, px, py, flags ^ (moduleFlags & 0xF), offsetX, offsetY);
    }
    else {
      this.paintModule(graphics, module, px, py, flags ^ (moduleFlags & 0xF));
    }
  }

  void paintModule(final Graphics graphics, final int module, final int x, final int y, final int flags) {
    final int width = this.moduleWidth[module] & 0xFF;
    final int height = this.moduleHeight[module] & 0xFF;
    if (width > 0 && height > 0) {
      final int clipX = graphics.getClipX();
      final int clipY = graphics.getClipY();
      final int clipWidth = graphics.getClipWidth();
      final int clipHeight = graphics.getClipHeight();
      if (x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
        Image image = null;
        if ((this.dataFlags & Sprite.PNG_MODULES) != 0) {
          if (this.moduleImages == null || this.moduleImages[this.currentPalette] == null) {
            this.buildModuleImages(this.currentPalette, 0, 0, 0);
          }
          GameCanvas.drawImageRegion(graphics, this.moduleImages[this.currentPalette][0], this.moduleX[module] & 0xFF, this.moduleY[module] & 0xFF, width, height, Sprite.FLIP_ORDER[flags & 0x7], x, y, 0);
          return;
        }
        if ((this.dataFlags & Sprite.PALETTED_PIXELS) != 0) {
          if (this.moduleImages != null && this.moduleImages[this.currentPalette] != null && !this.tintEnabled) {
            image = this.moduleImages[this.currentPalette][module];
          }
          if (image == null) {
            final int[] pixels = this.decodeModule(module, flags);
            if (flags != 0) {
              final int[] transformed = new int[width * height];
              transformPixels(pixels, transformed, width, height, flags);
              GameCanvas.drawRgbOffset(graphics, transformed, 0, width, x, y, width, height, true);
              return;
            }
            if (this.gradientEnabled) {
              // fade the alpha vertically between gradientTop and gradientBottom
              if (y + height < this.gradientTop) {
                final int alpha = (this.gradientStartAlpha >> Sprite.gradientShift & 0xFF) << 24;
                for (int i = 0; i < width * height; ++i) {
                  pixels[i] = alpha | pixels[i] & 0xFFFFFF;
                }
              }
              else if (y > this.gradientBottom) {
                final int alpha = (this.gradientEndAlpha >> Sprite.gradientShift & 0xFF) << 24;
                for (int i = 0; i < width * height; ++i) {
                  pixels[i] = alpha | pixels[i] & 0xFFFFFF;
                }
              }
              else {
                final int from = y >= this.gradientTop ? y : this.gradientTop;
                final int to = y + height <= this.gradientBottom ? y + height : this.gradientBottom;
                final int startAlpha = (this.gradientStartAlpha >> Sprite.gradientShift & 0xFF) << 24;
                int p;
                for (p = 0; p < (from - y) * width; ++p) {
                  pixels[p] = startAlpha | pixels[p] & 0xFFFFFF;
                }
                int level = this.gradientStartAlpha + this.gradientStep * (from - this.gradientTop);
                for (int row = from; row < to; ++row) {
                  final int rowAlpha = (level >> Sprite.gradientShift & 0xFF) << 24;
                  int col = 0;
                  while (col < width) {
                    pixels[p] = rowAlpha | pixels[p] & 0xFFFFFF;
                    col++;
                    p++;
                  }
                  level += this.gradientStep;
                }
                final int endAlpha = (this.gradientEndAlpha >> Sprite.gradientShift & 0xFF) << 24;
                for (; p < width * height; ++p) {
                  pixels[p] = endAlpha | pixels[p] & 0xFFFFFF;
                }
              }
            }
            GameCanvas.drawRgbOffset(graphics, pixels, 0, width, x, y, width, height, this.hasAlpha);
            return;
          }
          GameCanvas.drawImageRegion(graphics, image, 0, 0, width, height, Sprite.FLIP_ORDER[flags & 0x7], x, y, 0);
        }
      }
    }
  }

  void paintCachedModule(final Graphics graphics, final int module, final int x, final int y, final int flags) {
    GameCanvas.drawImageRegion(graphics, this.moduleImages[this.currentPalette][module], 0, 0, Sprite.tileWidth, Sprite.tileHeight, Sprite.FLIP_ORDER[flags & 0x7], x, y, 0);
  }

  void setTintAlpha(final int alpha) {
    this.tintAlpha = (alpha & 0xFF) << 24;
  }

  void enableTint() {
    this.tintEnabled = true;
  }

  void disableTint() {
    this.tintEnabled = false;
  }

  void enableGradient(final int top, final int bottom, final int startAlpha, final int endAlpha) {
    this.gradientEnabled = true;
    this.setGradient(top, bottom, startAlpha, endAlpha);
  }

  void disableGradient() {
    this.gradientEnabled = false;
  }

  void setGradient(int top, int bottom, int startAlpha, int endAlpha) {
    if (top >= 0 && bottom >= 0 && startAlpha >= 0 && endAlpha >= 0) {
      if (top > bottom) {
        final int swapY = bottom;
        bottom = top;
        top = swapY;
        final int swapAlpha = endAlpha;
        endAlpha = startAlpha;
        startAlpha = swapAlpha;
      }
      this.gradientTop = top;
      this.gradientBottom = bottom;
      this.gradientStartAlpha = startAlpha << Sprite.gradientShift;
      this.gradientEndAlpha = endAlpha << Sprite.gradientShift;
      this.gradientStep = (this.gradientEndAlpha - this.gradientStartAlpha) / (this.gradientBottom - this.gradientTop);
    }
  }

  int[] decodeModule(final int module, final int flags) {
    if (this.imageData != null && this.moduleDataOffset != null) {
      final int width = this.moduleWidth[module] & 0xFF;
      final int height = this.moduleHeight[module] & 0xFF;
      final byte[] data = this.imageData;
      int src = this.moduleDataOffset[module];
      int dst = 0;
      final int size = width * height;
      final int[] buffer = Sprite.pixelBuffer;
      int[] palette = this.palettes[this.currentPalette];
      if (palette == null) {
        return null;
      }
      if (this.tintEnabled) {
        final int[] tinted = new int[palette.length];
        System.arraycopy(palette, 0, tinted, 0, palette.length);
        for (int i = 0; i < palette.length; ++i) {
          if ((tinted[i] >> 24 & 0xFF) != 0) {
            tinted[i] = this.tintAlpha | tinted[i] & 0xFFFFFF;
          }
        }
        palette = tinted;
      }
      if (this.pixelEncoding == Sprite.ENCODING_PACKED_RUN) {
        // low bits hold the color index, high bits the run length minus one
        while (dst < size) {
          final int value = data[src++] & 0xFF;
          final int color = palette[value & this.runIndexMask];
          int run = value >> this.runIndexBits;
          while (run-- >= 0) {
            buffer[dst++] = color;
          }
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_RUN_SINGLE) {
        while (dst < size) {
          int value = data[src++] & 0xFF;
          if (value > 127) {
            final int color = palette[data[src++] & 0xFF];
            value -= 128;
            while (value-- > 0) {
              buffer[dst++] = color;
            }
            continue;
          }
          buffer[dst++] = palette[value];
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_RUN_BLOCK) {
        while (dst < size) {
          int value = data[src++] & 0xFF;
          if (value > 127) {
            value -= 128;
            while (value-- > 0) {
              buffer[dst++] = palette[data[src++] & 0xFF];
            }
            continue;
          }
          final int color = palette[data[src++] & 0xFF];
          while (value-- > 0) {
            buffer[dst++] = color;
          }
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_4BIT) {
        while (dst < size) {
          buffer[dst++] = palette[data[src] >> 4 & 0xF];
          buffer[dst++] = palette[data[src] & 0xF];
          src++;
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_2BIT) {
        while (dst < size) {
          buffer[dst++] = palette[data[src] >> 6 & 0x3];
          buffer[dst++] = palette[data[src] >> 4 & 0x3];
          buffer[dst++] = palette[data[src] >> 2 & 0x3];
          buffer[dst++] = palette[data[src] & 0x3];
          src++;
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_1BIT) {
        while (dst < size) {
          buffer[dst++] = palette[data[src] >> 7 & 0x1];
          buffer[dst++] = palette[data[src] >> 6 & 0x1];
          buffer[dst++] = palette[data[src] >> 5 & 0x1];
          buffer[dst++] = palette[data[src] >> 4 & 0x1];
          buffer[dst++] = palette[data[src] >> 3 & 0x1];
          buffer[dst++] = palette[data[src] >> 2 & 0x1];
          buffer[dst++] = palette[data[src] >> 1 & 0x1];
          buffer[dst++] = palette[data[src] & 0x1];
          src++;
        }
      }
      else if (this.pixelEncoding == Sprite.ENCODING_8BIT) {
        while (dst < size) {
          buffer[dst++] = palette[data[src++] & 0xFF];
        }
      }
      return buffer;
    }
    return null;
  }

  static void transformPixels(final int[] src, final int[] dst, final int w, final int h, final int flags) {
    int pos = 0;
    switch (flags & 0x7) {
      case 0: {
                System.arraycopy(src, 0, dst, 0, w * h);
                break;
      		}
      case 1: {
                for (int j = 0; j < h; ++j) {
                    int srcPos = (j + 1) * w;
                    for (int k = 0; k < w; ++k) {
                      dst[pos++] = src[--srcPos];
                    }
                }
                break;
      }
      case 2: {
                for (int l = 0; l < h; ++l) {
                    System.arraycopy(src, (h - l - 1) * w, dst, pos, w);
                    pos += w;
                }
                break;
      }
      case 3: {
                for (int j = 0; j < h; ++j) {
            	  int srcPos = (h - j) * w;
                    for (int k = 0; k < w; ++k) {
                    	dst[pos++] = src[--srcPos];
                    }
                }
                break;
      }
      default:
                break;
    }
  }

  void onStart() {
  }

  int getLineSpacing() {
    return this.lineSpacing;
  }

  int getLineHeight() {
    return this.getModuleHeight(0);
  }

  void setLineSpacing(final int gap) {
    this.lineSpacing = gap;
  }

  void resetLineSpacing() {
    this.lineSpacing = (this.moduleHeight[0] & 0xFF) >> 1;
  }

  void setCharSpacing(final int gap) {
    this.charSpacing = gap;
  }

  short[] wrapText(final String s, final int maxWidth) {
    final int length = s.length();
    short lineWidth = 0;
    short pos = 1;
    short lastSpace = 0;
    short wordWidth = 0;
    int canBreak = 0;
    int newlineCount = 0;
    for (int i = 0; i < length; ++i) {
      if (s.charAt(i) == '\n') {
        ++newlineCount;
      }
    }
    char palette = '\0';
    char spacePalette = '\0';
    for (int j = 0; j < length; ++j) {
      final char ch = s.charAt(j);
      if (ch == ' ') {
        lineWidth += (this.moduleWidth[0] & 0xFF) + this.frameModuleX[0];
        lastSpace = (short)j;
        wordWidth = 0;
        spacePalette = palette;
        canBreak = 1;
        if (lineWidth > maxWidth) {
          canBreak = 0;
          int back = lastSpace;
          while (back >= 0 && s.charAt(back) == ' ') {
            --back;
            lineWidth -= (this.moduleWidth[0] & 0xFF) + this.frameModuleX[0];
          }
          for (; lastSpace < length && s.charAt(lastSpace) == ' '; lastSpace++) {
          }
          lastSpace--;
          j = lastSpace;
          Sprite.lineBuffer[pos++] = (short)(lastSpace + 1 | palette << 12);
          Sprite.lineBuffer[pos++] = (short)(lineWidth - wordWidth);
          lineWidth = 0;
        }
      }
      else if (ch == '\n') {
        Sprite.lineBuffer[pos++] = (short)j;
        Sprite.lineBuffer[pos++] = lineWidth;
        lineWidth = 0;
        wordWidth = 0;
        palette = '\0';
      }
      else {
        int glyph;
        if (ch < ' ') {
          if (ch == '\u0001') {
            if (++j < length) {
              palette = s.charAt(j);
            }
            continue;
          }
          if (ch != '\u0002') {
            continue;
          }
          j++;
          glyph = s.charAt(j);
        }
        else if (ch <= '\u00ff') {
          glyph = Sprite.charMap[ch] & 0xFF;
        }
        else {
          glyph = Sprite.EXTRA_CHARS.indexOf(ch);
          if (glyph < 0) {
            continue;
          }
          glyph += Sprite.EXTRA_CHARS_OFFSET;
        }
        final int advance = (this.frameBounds[(glyph << 2) + 2] & 0xFF) + this.charSpacing;
        wordWidth += advance;
        lineWidth += advance;
        if (lineWidth > maxWidth && canBreak != 0) {
          canBreak = 0;
          int back = lastSpace;
          while (back >= 0 && s.charAt(back) == ' ') {
            --back;
            lineWidth -= (this.moduleWidth[0] & 0xFF) + this.frameModuleX[0];
          }
          Sprite.lineBuffer[pos++] = (short)(lastSpace + 1 | spacePalette << 12);
          Sprite.lineBuffer[pos++] = (short)(lineWidth - wordWidth);
          lineWidth = 0;
          j = lastSpace;
        }
      }
    }
    if (lineWidth != 0) {
      Sprite.lineBuffer[pos++] = (short)(length | palette << 12);
      Sprite.lineBuffer[pos++] = lineWidth;
    }
    Sprite.lineBuffer[0] = (short)(pos / 2);
    return Sprite.lineBuffer;
  }

  void drawWrappedText(final Graphics graphics, final String s, final short[] lines, final int x, int y, final int firstLine, int maxLines, final int anchor) {
    final int clipY = graphics.getClipY();
    final int clipHeight = graphics.getClipHeight();
    if (this.fadeEnabled) {
      this.enableTint();
    }
    final short lineCount = lines[0];
    final int fontHeight = this.moduleHeight[0] & 0xFF;
    if (maxLines == -1) {
      maxLines = lineCount + 1;
    }
    final int lineStep = this.getLineSpacing() + fontHeight;
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineStep * (lineCount - 1);
    }
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= lineStep * (lineCount - 1) >> 1;
    }
    int row = 0;
    for (int line = firstLine; line < lineCount && row <= maxLines - 1; ++line, ++row) {
      Sprite.textStart = line > 0 ? lines[(line - 1) * 2 + 1] & 0xFFF : 0;
      Sprite.textEnd = lines[line * 2 + 1] & 0xFFF;
      if (Sprite.textStart < s.length() && s.charAt(Sprite.textStart) == '\n') {
        ++Sprite.textStart;
      }
      int lineX = x;
      int lineY = y + row * lineStep;
      if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
        if ((anchor & Graphics.RIGHT) != 0) {
          lineX -= lines[(line + 1) * 2];
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
          lineX -= lines[(line + 1) * 2] >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
          lineY -= this.moduleHeight[0] & 0xFF;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
          lineY -= (this.moduleHeight[0] & 0xFF) >> 1;
        }
      }
      final int savedPalette = this.currentPalette;
      if (Sprite.paletteSwitchEnabled && line > 0 && lines[(line - 1) * 2 + 1] >> 12 != 0) {
        Sprite.linePalette = lines[(line - 1) * 2 + 1] >> 12;
      }
      if (this.fadeEnabled) {
        if (lineY + this.getModuleHeight(0) >= clipY && lineY <= clipY + clipHeight) {
          int alpha;
          if (lineY < clipY + clipHeight / 2) {
            alpha = (lineY + this.getModuleHeight(0) - clipY) * 80 / (this.getModuleHeight(0) + this.getLineSpacing());
          }
          else {
            alpha = (clipY + clipHeight - lineY) * 80 / (this.getModuleHeight(0) + this.getLineSpacing());
          }
          if (alpha > 255) {
            alpha = 255;
          }
          this.setTintAlpha(alpha);
          this.drawText(graphics, s, lineX, lineY, 0);
        }
      }
      else {
        this.drawText(graphics, s, lineX, lineY, 0);
      }
      Sprite.linePalette = -1;
      this.currentPalette = savedPalette;
    }
    if (this.fadeEnabled) {
      this.disableTint();
    }
    Sprite.textStart = -1;
    Sprite.textEnd = -1;
  }

  void drawWrappedTextOnce(final Graphics graphics, final String s, final short[] lines, final int x, final int y, final int firstLine, final int maxLines, final int anchor) {
    this.drawWrappedText(graphics, s, lines, x, y, firstLine, maxLines, anchor);
    this.fadeEnabled = false;
  }

  static void setTextRange(final int start, final int end) {
    Sprite.textStart = start;
    Sprite.textEnd = end;
  }

  void measureText(final String s) {
    Sprite.textWidth = 0;
    Sprite.textHeight = this.moduleHeight[0] & 0xFF;
    int lineWidth = 0;
    final int start = Sprite.textStart >= 0 ? Sprite.textStart : 0;
    final int end = Sprite.textEnd >= 0 ? Sprite.textEnd : s.length();
    for (int i = start; i < end; ++i) {
      final char ch = s.charAt(i);
      int glyph;
      if (ch > ' ') {
        if (ch <= '\u00ff') {
          glyph = Sprite.charMap[ch] & 0xFF;
        }
        else {
          glyph = Sprite.EXTRA_CHARS.indexOf(ch);
          if (glyph < 0) {
            continue;
          }
          glyph += Sprite.EXTRA_CHARS_OFFSET;
        }
      }
      else {
        if (ch == ' ') {
          lineWidth += (this.moduleWidth[0] & 0xFF) + this.frameModuleX[0];
          continue;
        }
        if (ch == '\n') {
          if (lineWidth > Sprite.textWidth) {
            Sprite.textWidth = lineWidth;
          }
          lineWidth = 0;
          Sprite.textHeight += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
          continue;
        }
        switch (ch) {
          case '\u0001':
            i++;
            continue;
          case '\u0002':
            i++;
            glyph = s.charAt(i);
            break;
          default:
            continue;
        }
      }
      lineWidth += (this.frameBounds[(glyph << 2) + 2] & 0xFF) + this.charSpacing;
    }
    if (lineWidth > Sprite.textWidth) {
      Sprite.textWidth = lineWidth;
    }
    if (Sprite.textWidth > 0) {
      Sprite.textWidth -= this.frameModuleX[0];
    }
  }

  void drawText(final Graphics graphics, final String s, int x, final int y, final int anchor) {
    int top = y - this.frameModuleY[0];
    if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
      this.measureText(s);
      if ((anchor & Graphics.RIGHT) != 0) {
        x -= Sprite.textWidth;
      }
      else if ((anchor & Graphics.HCENTER) != 0) {
        x -= Sprite.textWidth >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        top -= Sprite.textHeight;
      }
      else if ((anchor & Graphics.VCENTER) != 0) {
        top -= Sprite.textHeight >> 1;
      }
    }
    int penX = x;
    int penY = top;
    final int savedPalette = this.currentPalette;
    if (Sprite.linePalette != -1) {
      this.currentPalette = Sprite.linePalette;
    }
    final int start = Sprite.textStart >= 0 ? Sprite.textStart : 0;
    final int end = Sprite.textEnd >= 0 ? Sprite.textEnd : s.length();
    for (int i = start; i < end; ++i) {
      final char ch = s.charAt(i);
      int glyph;
      if (ch > ' ') {
        if (ch <= '\u00ff') {
          glyph = Sprite.charMap[ch] & 0xFF;
        }
        else {
          glyph = Sprite.EXTRA_CHARS.indexOf(ch);
          if (glyph < 0) {
            continue;
          }
          glyph += Sprite.EXTRA_CHARS_OFFSET;
        }
      }
      else {
        if (ch == ' ') {
          penX += (this.moduleWidth[0] & 0xFF) + this.frameModuleX[0];
          continue;
        }
        if (ch == '\n') {
          penX = x;
          penY += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
          continue;
        }
        switch (ch) {
          case '\u0001':
            // the next character selects the palette, a space restores the previous one
            i++;
            if (Sprite.paletteSwitchEnabled) {
              if (s.charAt(i) < this.paletteCount) {
                this.currentPalette = s.charAt(i);
              }
              if (s.charAt(i) == ' ') {
                this.currentPalette = savedPalette;
              }
            }
            continue;
          case '\u0002':
            i++;
            glyph = s.charAt(i);
            break;
          default:
            continue;
        }
      }
      this.paintFrame(graphics, glyph, penX, penY, 0, 0, 0);
      penX += (this.frameBounds[(glyph << 2) + 2] & 0xFF) + this.charSpacing;
    }
    this.currentPalette = savedPalette;
  }

  static int splitLines(final String s, final int start, final int end, final char separator, final int[] positions) {
    int count = 0;
    positions[0] = start - 1;
    for (int i = start; i < end; ++i) {
      if (s.charAt(i) == separator) {
        ++count;
        positions[count] = i;
      }
    }
    ++count;
    positions[count] = end;
    return count;
  }

  void drawTextShadowed(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
    // A copy one pixel down and right in palette 1 sits under the text, the way the message box
    // lays a palette 1 copy under its title. Fonts with one palette draw the text only.
    final int palette = this.currentPalette;
    if (this.paletteCount > 1) {
      this.setPalette(1);
      this.drawText(graphics, s, x + 1, y + 1, anchor);
      this.setPalette(palette);
    }
    this.drawText(graphics, s, x, y, anchor);
  }

  void drawMultilineText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
    this.drawMultilineText(graphics, s, x, y, anchor, 0, s.length());
  }

  void drawMultilineText(final Graphics graphics, final String s, final int x, int y, final int anchor, final int start, final int end) {
    final int[] positions = new int[100];
    final int lineCount = splitLines(s, start, end, '\n', positions);
    final int lineStep = this.lineSpacing + (this.moduleHeight[0] & 0xFF);
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineStep * (lineCount - 1);
    }
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= lineStep * (lineCount - 1) >> 1;
    }
    for (int i = 0; i < lineCount; ++i) {
      Sprite.textStart = positions[i] + 1;
      Sprite.textEnd = positions[i + 1];
      this.drawText(graphics, s, x, y + i * lineStep, anchor);
    }
    Sprite.textStart = -1;
    Sprite.textEnd = -1;
  }

  void onDone() {
  }

  void setPalette(final int palette) {
    if (palette < this.paletteCount) {
      this.currentPalette = palette;
    }
  }

  int getPalette() {
    return this.currentPalette;
  }

  static int[] applyColorEffect(final int effect, final int[] pixels) {
    if (effect < 0) {
      return pixels;
    }
    if (effect == 0) {
      return null;
    }
    final int[] result = new int[pixels.length];
    switch (effect) {
      case 4: {
        // grayscale
        for (int i = 0; i < pixels.length; ++i) {
          final int alpha = pixels[i] & 0xFF000000;
          final int red = (pixels[i] & 0xFF0000) >> 16;
          final int green = (pixels[i] & 0xFF00) >> 8;
          final int gray = (red + (pixels[i] & 0xFF) + green) / 3 & 0xFF;
          result[i] = gray << 16 | gray << 8 | gray | alpha;
        }
        break;
      }
      default:
        break;
    }
    return result;
  }

}
