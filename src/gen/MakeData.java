/*
 * MakeData: writes the program's data set in its plainest working form, laid out as the resource
 * readers in src/main/java parse it:
 *   packs /d1 /sp /snd /s1 /s2 /s3 /s4 /mnmp and the hole packs /ig /m /s /h0../h3,
 *   PNGs /icon_softkey.png /soft3.png /tick.png /back.png.
 * Sprites are solid-rectangle placeholders, texts are "#<id>", sounds are silent, and one plain
 * course serves every hole. The sine, arctangent and square-root tables hold real values.
 * Run: java src/gen/MakeData.java <outdir>   (JDK 11+, no dependencies; the build writes into
 * target/classes so every file lands at the class-path root).
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public class MakeData {
    // Every UI/level sprite gets one shape that covers all its callers' indexes:
    // frames: highest drawn is 64 (sprites[19], CameraController); computed frames
    // (cursor/marker frames, iconSprite >= 38) have no bound in the code, so 80.
    // anims: /mnmp uses courseId*18 + hole%18 with course ids 0..2 (GameView; ids from the
    // icon/text slots 1+id and 36+id, 4 and 39 being "locked", GameView) = 54, so 80.
    // palettes: fonts use palette 12 (GameView textFont.setPalette(12)), so 13.
    static final int FRAMES = 80, ANIMS = 80, PALETTES = 13;
    static final int TEXTS = 314;          // highest text id 313
    static final int HOLES = 36;           // hole numbers >= 36 are unusable
    static final int COLS = 24, ROWS = 40; // map in 16-unit cells (>= 21 x 16 for the tile view)
    static final int GX = 8, GY = 2, GW = 8, GH = 6; // green, in cells
    static final int SW = GW * 2, SH = GH * 2;       // green height grid, 8 units per sample
    // Terrain codes per ground module (GolfGame terrain & 15; colours from colorToTerrain,
    // GolfGame). The engine's lies: 1 fairway (woods allowed, the AI's fallback target),
    // 2 green, 3 rough (isRough, the off-map lie), 4 water, 6 bunker (isBunker); 0 is unused here.
    static final int[] TERRAIN = {0, 1, 2, 3, 4, 6};
    static final int[] TERRAIN_RGB = {0x65A326, 0x86C238, 0xAED056, 0xD8E695, 0x84B0AC, 0x436E16};
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        byte[] ui = sprite(argb(0xFF808080), PALETTES, 8, 8, 8, 8, new byte[][] {fill(64, 1)}, FRAMES, ANIMS);
        // Fonts: module 0 is the glyph (its width is the space advance, its height the line
        // height); every char maps to frame 0 (charMap all zeros), 5 wide so glyphs keep a gap.
        // Palette 1, the selected menu row's (GameView.drawMenuItem), is yellow so the choice shows.
        byte[] font = sprite(new int[][] {argb(0xFFFFFFFF), argb(0xFFFFD700)}, PALETTES, 4, 8, 5, 8, new byte[][] {fill(32, 1)}, FRAMES, ANIMS);

        // /d1: GameUtil.loadStage 0-27, GameView.ensureImages.
        byte[][] d1 = new byte[30][];
        for (int i : new int[] {0, 1, 2, 3, 10, 11, 12, 13, 14, 15}) d1[i] = ui;
        for (int i = 4; i <= 8; i++) d1[i] = font;
        d1[9] = new byte[256];                          // char -> glyph frame
        Buf sin = new Buf();                            // quarter sine, 4096 = 1.0, index 0..1024
        for (int i = 0; i <= 1024; i++) sin.u16((int) Math.round(4096 * Math.sin(i * Math.PI / 2048)));
        d1[16] = sin.toByteArray();
        d1[19] = new byte[513];                         // octant atan: angle = 1 + 2*t[y*512/x], 4096/turn
        for (int n = 0; n <= 512; n++) d1[19][n] = (byte) Math.min(255, (int) (Math.atan(n / 512.0) * 1024 / Math.PI));
        for (int i = 20; i <= 26; i++) d1[i] = new byte[4]; // readIntArray tables: no consumer, non-null
        d1[27] = new byte[256];                         // sqrtFixed seed: floor(16*sqrt(i))
        for (int i = 0; i < 256; i++) d1[27][i] = (byte) (int) Math.floor(16 * Math.sqrt(i));
        d1[28] = new byte[1];                           // levelData, mapLayout: no consumer
        d1[29] = new byte[1];
        pack("d1", d1);

        // /sp: e0 = strings each ended by a 0 byte, e1 = u16 count + u16 end offset (one past the
        // terminator) per string; decoded with readUTF (GameUtil.loadTextTable/getString).
        // The about text (286) keeps the "*" that GameView.showInfo replaces with the version.
        Buf text = new Buf(), index = new Buf().u16(TEXTS);
        for (int i = 0; i < TEXTS; i++) {
            text.bytes(("#" + i + (i == 286 ? " *" : "")).getBytes("US-ASCII")).u8(0);
            index.u16(text.size());
        }
        pack("sp", text.toByteArray(), index.toByteArray());

        // /snd: 27 entries (GameUtil.loadSounds): 1-17 WAV, the rest MIDI.
        byte[][] snd = new byte[27][];
        for (int i = 0; i < 27; i++) snd[i] = (i >= 1 && i <= 17) ? silentWav() : emptyMidi();
        pack("snd", snd);

        // Level sprite slots (GameUtil.loadLevelStage): /s1 e0-10 -> sprites 0-10,
        // /s2 e0-4 -> 11-15, /s3 e0-1 -> 16-17, /s4 e0-14 -> 18-32. Slots 2, 6, 9 are skipped.
        pack("s1", repeat(ui, 11));
        pack("s2", repeat(ui, 5));
        pack("s3", repeat(ui, 2));
        pack("s4", repeat(ui, 15));

        // The hole: rough everywhere, fairway, tee box, green, a bunker and a pond (values are
        // module indexes into TERRAIN).
        byte[] map = new byte[COLS * ROWS];
        java.util.Arrays.fill(map, (byte) 3); // rough
        rect(map, 6, 9, 12, 25, 1);   // fairway
        rect(map, 10, 35, 4, 3, 1);   // tee box
        rect(map, GX, GY, GW, GH, 2); // green
        rect(map, 16, 3, 3, 3, 5);    // bunker
        rect(map, 2, 18, 7, 6, 4);    // water
        int[] terrainPal = new int[TERRAIN_RGB.length];
        for (int i = 0; i < terrainPal.length; i++) terrainPal[i] = 0xFF000000 | TERRAIN_RGB[i];

        // /mnmp e0: hole overview (GameView.initResultSlide), one pixel per cell.
        pack("mnmp", sprite(terrainPal, 1, COLS, ROWS, COLS, ROWS, new byte[][] {map}, FRAMES, ANIMS));

        // /ig (GolfGame.loadLevelStep 0-2, loadObjectSheets): e0 green height sheet, frame
        // hole+1 = module hole+1 of SW x SH samples (low byte = height); e1-e3 object sheets
        // (type-1 cup drawn with frames 29/30).
        int[] gray = new int[256];
        for (int i = 0; i < 256; i++) gray[i] = 0xFF000000 | i * 0x010101;
        byte[] green = new byte[SW * SH];
        for (int y = 0; y < SH; y++)
            for (int x = 0; x < SW; x++) green[y * SW + x] = (byte) (128 + (x + y) / 2); // gentle tilt
        // (CameraController.initMapBuffers stores 255 - v as a byte, so samples stay 128..255)
        byte[][] greens = repeat(green, HOLES + 1);
        byte[] slopes = sprite(gray, 1, SW, SH, SW, SH, greens, HOLES + 1, 1);
        byte[] objects = sprite(argb(0xFFFFFFFF), 1, 4, 12, 4, 12, new byte[][] {fill(48, 1)}, FRAMES, ANIMS);
        pack("ig", slopes, objects, objects, objects);

        // /m (GolfGame.loadGroundTiles, loadOverlayTiles): e0 ground tiles (2 palettes:
        // theme 0 keeps palette 1), e1 overlay tiles, e2 collision-mask tiles, e3 decor tiles,
        // e4 terrain per ground module, e5 unread, e6 material per mask module. Ground modules are
        // 64x16: the map view draws their left 16x16, the 3-D view 49-pixel rows of them
        // (CameraController.drawTileColumn); modules 6-17 are the edge strips (anchor * 2 + 6, + 7)
        // in their terrain's colour.
        byte[][] tiles = new byte[TERRAIN.length * 3][];
        for (int i = 0; i < tiles.length; i++) tiles[i] = fill(1024, i < TERRAIN.length ? i : (i - TERRAIN.length) >> 1);
        byte[] blank = sprite(new int[] {0}, 2, 16, 16, 16, 16, new byte[][] {fill(256, 0)}, 1, 1);
        byte[] terrain = new byte[tiles.length];
        for (int i = 0; i < terrain.length; i++) terrain[i] = (byte) TERRAIN[i < TERRAIN.length ? i : (i - TERRAIN.length) >> 1];
        pack("m", sprite(terrainPal, 2, 64, 16, 16, 16, tiles, tiles.length, 1), blank, blank, blank,
             terrain, null, new byte[1]);

        // /s (GolfGame.loadSetResources): per theme t (0, 1) e3t header, e3t+1 map, e3t+2
        // 2-bit transforms (4 cells a byte); e6/e7 background sheet (exactly 1 palette:
        // remapModules rebuilds every palette, only palette 0 is built); e8-14 range and e15-21
        // carry tables, 11 u16 per club for 7 player types. Clubs 0-8 shorten with the index,
        // 9 and 10 are the rolling clubs (GolfGame.getClubKind, selectClubReaching).
        // Units are those of halfDistance (map units / 2); the values are placeholders.
        int bc = 24, br = 7; // 7 rows of 16 fill the sky above the 3-D view's horizon row 112
        byte[] bgHeader = new Buf().u8(bc).u8(br).u8(0).u16(0).u16(1).toByteArray();
        byte[] bgMap = new byte[bc * br];
        for (int x = 0; x < bc; x++) bgMap[(br - 1) * bc + x] = 1;
        byte[] bgSheet = sprite(new int[] {0xFF9CC8F0, 0xFF5A8C3C}, 1, 16, 16, 16, 16,
                                new byte[][] {fill(256, 0), fill(256, 1)}, 2, 1);
        int[] range = {240, 220, 200, 185, 170, 155, 140, 125, 100, 60, 20};
        Buf rangeBuf = new Buf(), carryBuf = new Buf();
        for (int c = 0; c < 11; c++) {
            rangeBuf.u16(range[c]);
            carryBuf.u16(c < 9 ? range[c] * 9 / 10 : range[c]);
        }
        byte[][] s = new byte[22][];
        s[0] = s[3] = bgHeader;
        s[1] = s[4] = bgMap;
        s[2] = s[5] = new byte[(bc * br + 3) / 4];
        s[6] = s[7] = bgSheet;
        for (int i = 0; i < 7; i++) {
            s[8 + i] = rangeBuf.toByteArray();
            s[15 + i] = carryBuf.toByteArray();
        }
        pack("s", s);

        // /h<k>: hole h in /h(h/9) at chunks (h%9)*10 .. +9 (GolfGame.loadLevelStep 1-13).
        // Chunk 0/3/6: [cols, rows, 0] + s16 module list (-1 = none); 1/4/7: u8 list index per
        // cell; 2/5/8: per-cell attributes, all zero; 9: object records (u8 count, s16 fields).
        Buf groundBuf = new Buf().u8(COLS).u8(ROWS).u8(0);
        for (int i = 0; i < TERRAIN.length * 3; i++) groundBuf.u16(i); // every ground module is listed
        byte[] groundList = groundBuf.toByteArray();
        byte[] noneList = new Buf().u8(COLS).u8(ROWS).u8(0).u16(-1).toByteArray();
        byte[] zeros = new byte[COLS * ROWS];
        // Overlays: every cell names list entry 255 and every entry is -1 (none), so the cells read
        // "none" (65535) before GolfGame.maskMissingTiles (step 10) and -1 after it.
        byte[] noCells = fill(COLS * ROWS, 255);
        Buf overlayBuf = new Buf().u8(COLS).u8(ROWS).u8(0);
        for (int i = 0; i < 256; i++) overlayBuf.u16(-1);
        byte[] overlayList = overlayBuf.toByteArray();
        int teeX = 12 * 16, teeY = 36 * 16 + 8, cupX = (GX + GW / 2) * 16, cupY = (GY + 3) * 16;
        byte[] records = new Buf()
            .rec(1, teeX, teeY, 0, 0)                   // tee
            .rec(2, cupX, cupY, 1, 0, 7, 0)             // object type 1 = cup (flags: top view, 3-D)
            .rec(3, GX * 16, GY * 16, SW, SH)           // origin of the green height grid
            .rec(5, cupX, 20 * 16)                      // AI target point on the fairway
            .toByteArray();
        for (int file = 0; file * 9 < HOLES; file++) {
            byte[][] h = new byte[90][];
            for (int hole = 0; hole < 9; hole++) {
                byte[][] c = {groundList, map, zeros, overlayList, noCells, zeros, noneList, zeros, zeros, records};
                System.arraycopy(c, 0, h, hole * 10, 10);
            }
            pack("h" + file, h);
        }

        // PNGs, blank: soft-key sheet crops reach x 57 and y 117 (GameCanvas);
        // the other three are copied whole (GameView.loadIcons).
        png("icon_softkey.png", 57, 117);
        png("soft3.png", 19, 14);
        png("tick.png", 19, 14);
        png("back.png", 19, 14);
    }

    /**
     * Sprite as Sprite.load reads it: flags 0x01000000 (paletted pixels),
     * modules w x h, one fmodule per module, frame f showing module f % modules with bounds
     * bw x bh, every animation one anim-frame showing frame 0, ARGB8888 palettes,
     * 8-bit pixels (0x5602).
     */
    static byte[] sprite(int[] colors, int palettes, int w, int h, int bw, int bh, byte[][] modules, int frames, int anims) {
        return sprite(new int[][] {colors}, palettes, w, h, bw, bh, modules, frames, anims);
    }

    /** The same, with palette p coloured colors[p] (colors[0] past the end). */
    static byte[] sprite(int[][] colors, int palettes, int w, int h, int bw, int bh, byte[][] modules, int frames, int anims) {
        int n = modules.length;
        Buf b = new Buf().u16(0x03DF).u32(0x01000000).u16(n);
        for (int m = 0; m < n; m++) b.u8(w).u8(h);
        b.u16(n);
        for (int m = 0; m < n; m++) b.u8(m).u8(0).u8(0).u8(0);       // module, x, y, flags
        b.u16(frames);
        for (int f = 0; f < frames; f++) b.u8(1).u8(0).u16(f % n);    // fmodule count, pad, start
        for (int f = 0; f < frames; f++) b.u8(0).u8(0).u8(bw).u8(bh); // bounds
        b.u16(1).u8(0).u8(1).u8(0).u8(0).u8(0);                       // frame 0, time 1, dx, dy, flags
        b.u16(anims);
        for (int a = 0; a < anims; a++) b.u8(1).u8(0).u16(0);
        b.u16(0x8888).u8(palettes).u8(colors[0].length & 0xFF);
        for (int p = 0; p < palettes; p++)
            for (int c : colors[p < colors.length ? p : 0]) b.u32(c);
        b.u16(0x5602);
        for (byte[] px : modules) b.u16(px.length).bytes(px);
        return b.toByteArray();
    }

    /** Pack as GameUtil.loadPackedData reads it: gzip(u16 N, N x u32 offset, entries); N = entries + 1. */
    static void pack(String name, byte[]... entries) throws IOException {
        Buf b = new Buf().u16(entries.length + 1);
        int off = 0;
        b.u32(off);
        for (byte[] e : entries) b.u32(off += (e == null ? 0 : e.length));
        for (byte[] e : entries) if (e != null) b.bytes(e);
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(new File(out, name)))) {
            b.writeTo(o);
        }
    }

    static byte[] silentWav() { // 8 kHz, 8-bit mono PCM, 400 samples of silence (128)
        int n = 400;
        return new Buf().bytes("RIFF".getBytes()).u32(36 + n).bytes("WAVEfmt ".getBytes()).u32(16)
            .u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8).bytes("data".getBytes()).u32(n)
            .bytes(fill(n, 128)).toByteArray();
    }

    static byte[] emptyMidi() { // format 0, one track holding only End of Track
        return new Buf().bytes("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96)
            .bytes("MTrk".getBytes()).be32(4).u8(0).u8(0xFF).u8(0x2F).u8(0).toByteArray();
    }

    static void png(String name, int w, int h) throws IOException {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", new File(out, name));
    }

    static void rect(byte[] map, int x0, int y0, int w, int h, int v) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) map[y * COLS + x] = (byte) v;
    }

    static byte[] fill(int n, int v) {
        byte[] a = new byte[n];
        java.util.Arrays.fill(a, (byte) v);
        return a;
    }

    static byte[][] repeat(byte[] e, int n) {
        byte[][] a = new byte[n][];
        java.util.Arrays.fill(a, e);
        return a;
    }

    static int[] argb(int c) { return new int[] {0, c}; } // colour 0 transparent, 1 the fill

    /** Little-endian byte writer (big-endian only for MIDI). */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u32(int v) { return u16(v).u16(v >> 16); }
        Buf be16(int v) { return u8(v >> 8).u8(v); }
        Buf be32(int v) { return be16(v >> 16).be16(v); }
        Buf bytes(byte[] a) { write(a, 0, a.length); return this; }
        Buf rec(int... fields) { // object record: u8 field count, s16 fields
            u8(fields.length);
            for (int f : fields) u16(f);
            return this;
        }
    }
}
