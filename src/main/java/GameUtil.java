/*
 * Static helpers for a fixed-point mobile game: 16.16 vector and trigonometry math backed by
 * lookup tables, a textured triangle filler and perspective projection, little-endian byte
 * packing, a string table, gzip resource packs, audio playback, staged asset loading, a pool of
 * actor slots, a loading screen and per-frame key tracking. Nearly every method reads or writes
 * static fields of GameState and holds no state of its own. Assets come from a pack opened by
 * loadPackedData, are read by id through getResourceBytes and are dropped by resetStreamTables, so
 * the numbered steps of loadStage and loadLevelStage must run in ascending order. The sine,
 * arctangent and square-root helpers need the tables that loadStage step 27 fills.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import net.rim.device.api.compress.GZIPInputStream;

public class GameUtil
{

    /**
     * Called once per frame to turn the raw press bits gathered since the last call into this
     * frame's held, newly pressed and newly released sets.
     */
    static void updateInputState()
    {
        // inputTimer counts down to zero and stops there; resetInput is what loads it.
        if (GameState.inputTimer > 0)
        {
            GameState.inputTimer--;
        }
        // Bits in inputHeldMask are dropped from inputNow before the new presses are added, and
        // inputHeldMask then keeps only bits that were also newly pressed. A bit in both therefore
        // stays set in inputNow for this call and is dropped on the next.
        GameState.inputNow &= ~GameState.inputHeldMask;
        GameState.inputNow |= GameState.inputPressedNew;
        GameState.inputHeldMask &= GameState.inputPressedNew;
        GameState.inputPressedNew = 0;
        // keysPressed and inputUp compare against the previous frame's keysHeld, so keysHeld
        // must be overwritten only after both are computed.
        GameState.keysPressed = GameState.inputNow & ~GameState.keysHeld;
        GameState.inputUp = GameState.keysHeld & ~GameState.inputNow;
        GameState.keysHeld = GameState.inputNow;
    }

    // Maps a device key code to the game's key bit mask.
    public static int keyMask(int keyCode)
    {
        // Digit keys '0' to '9' get the ten lowest bits, so a digit's mask is 1 << (code - 48).
        // Some codes share a bit: 1 and -1 both give 1024, 6 and -2 give 2048, 2 and -3 give 4096,
        // 5 and -4 give 8192, so a test on that bit sees either key. Any unlisted code gives 0,
        // which matches no test.
        switch (keyCode)
        {
            case -35:
                return 8388608;

            case -10:
                return 1048576;

            case -8:
                return 4194304;

            case -7:
                return 32768;

            case -6:
                return 65536;

            case -5:
                return 16384;

            case -4:
                return 8192;

            case -3:
                return 4096;

            case -2:
                return 2048;

            case -1:
                return 1024;

            case 0:
                return 2097152;

            case 1:
                return 1024;

            case 2:
                return 4096;

            case 5:
                return 8192;

            case 6:
                return 2048;

            case 23:
                return 131072;

            case 35: // '#'
                return 524288;

            case 42: // '*'
                return 262144;

            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            default:
                return 0;
        }
    }

    // Table based atan2; returns an angle in 4096 units per turn.
    static int atan2Table(int x, int y)
    {
        // x == 0 is answered directly, so there is no division by it: a quarter turn (1024) for y
        // >= 0, the point (0, 0) included, and three quarters (3072) for y < 0. Every other branch
        // divides the smaller magnitude by the larger, so the index runs 0..512 and atanTable
        // needs 513 entries; each entry is read unsigned, doubled, and added to or taken from a
        // quadrant edge.
        if (x == 0)
        {
            return y < 0 ? 3072 : 1024;
        }
        if (x > 0)
        {
            if (y >= 0)
            {
                // x >= y >= 0, measured up from 0. Example x = 100, y = 50: index 50 * 512 / 100 =
                // 256 and the result is 1 + 2 * atanTable[256].
                if (x >= y)
                {
                    int index = y * 512 / x;
                    return 1 + ((GameState.atanTable[index] & 0xff) << 1);
                }
                // y > x > 0, measured down from a quarter turn; the ratio is inverted so the index
                // stays at most 512.
                int index = x * 512 / y;
                return 1023 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            // y < 0 with x > 0 falls in the last quarter, 3072..4095; y is negated so the same
            // ratios apply.
            y = -y;
            if (x >= y)
            {
                int index = y * 512 / x;
                return 4095 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            int index = x * 512 / y;
            return 3073 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        // For x < 0 the results mirror around 2048: above the axis they fall in 1024..2047, below
        // it in 2049..3071.
        x = -x;
        if (y >= 0)
        {
            if (x >= y)
            {
                int index = y * 512 / x;
                return 2047 - ((GameState.atanTable[index] & 0xff) << 1);
            }
            int index = x * 512 / y;
            return 1025 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        y = -y;
        if (x >= y)
        {
            int index = y * 512 / x;
            return 2049 + ((GameState.atanTable[index] & 0xff) << 1);
        }
        int index = x * 512 / y;
        return 3071 - ((GameState.atanTable[index] & 0xff) << 1);
    }

    public static final int sinTable(int angle)
    {
        // Angles use 4096 units per turn; masking with 0xfff wraps any int, negatives included,
        // into 0..4095. Only a quarter wave is stored, indexed 0..1024, and the other quarters are
        // folded onto it by mirroring and negating. Example: 3000 is past a half turn, becomes 952
        // and returns -sinTable[952]; 1500 returns sinTable[548].
        angle &= 0xfff;
        if (angle > 2048)
        {
            angle -= 2048;
            if (angle > 1024)
            {
                return -GameState.sinTable[2048 - angle];
            }
            return -GameState.sinTable[angle];
        }
        if (angle > 1024)
        {
            return GameState.sinTable[2048 - angle];
        }
        return GameState.sinTable[angle];
    }

    public static final int cosTable(int angle)
    {
        // cos(a) is sin(a + 1024), a quarter turn on; cosTable(0) reads sinTable[1024].
        return sinTable(angle + 1024);
    }

    public static final long distSqXY(int a[], int b[])
    {
        // Squared distance in the x/y plane only; each square is shifted down 16 bits so 16.16
        // inputs give a 16.16 result. Example: points 2.0 apart on x (dx = 131072) give 131072 *
        // 131072 >> 16 = 262144, which is 4.0.
        long dx = (long)a[0] - (long)b[0];
        long dy = (long)a[1] - (long)b[1];
        return (dx * dx >> 16) + (dy * dy >> 16);
    }

    public static final void setVec3(int v[], int x, int y, int z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final void setVec3Fixed(int v[], int x, int y, int z)
    {
        // Converts whole numbers to 16.16: 3 becomes 196608.
        v[0] = x << 16;
        v[1] = y << 16;
        v[2] = z << 16;
    }

    public static final void addVec(int a[], int b[])
    {
        a[0] += b[0];
        a[1] += b[1];
        a[2] += b[2];
    }

    public static final void subVec(int a[], int b[])
    {
        a[0] -= b[0];
        a[1] -= b[1];
        a[2] -= b[2];
    }

    public static final void scaleVec(int v[], int k)
    {
        // k is a 16.16 factor; the products go through long so the 32 by 32 bit multiply does not
        // wrap before the shift. k = 32768 halves each component.
        v[0] = (int)((long)v[0] * (long)k >> 16);
        v[1] = (int)((long)v[1] * (long)k >> 16);
        v[2] = (int)((long)v[2] * (long)k >> 16);
    }

    public static final void transformPoint(int out[], int p[], int m[])
    {
        // m is a 3x4 matrix in 16.16: m[0..2] is where the x axis goes, m[3..5] the y axis,
        // m[6..8] the z axis and m[9..11] the translation. The rotation sums are shifted back to
        // 16.16 before the translation is added, so the translation is not scaled. p is copied
        // into locals first, so out may be the same array as p.
        long x = p[0];
        long y = p[1];
        long z = p[2];
        out[0] = (int)((x * (long)m[0] + y * (long)m[3] + z * (long)m[6] >> 16) + (long)m[9]);
        out[1] = (int)((x * (long)m[1] + y * (long)m[4] + z * (long)m[7] >> 16) + (long)m[10]);
        out[2] = (int)((x * (long)m[2] + y * (long)m[5] + z * (long)m[8] >> 16) + (long)m[11]);
    }

    public static final void crossVec(int out[], int a[], int b[])
    {
        // Components are copied into longs before any write, so out may be the same array as a or
        // b; each product of two 16.16 values is shifted back by 16.
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        out[0] = (int)(ay * bz - az * by >> 16);
        out[1] = (int)(az * bx - ax * bz >> 16);
        out[2] = (int)(ax * by - ay * bx >> 16);
    }

    // Rotates the x/y part of a vector by an angle in degrees.
    public static final void rotateVec(int v[], int angle)
    {
        // x' = x cos - y sin and y' = y cos + x sin, each product through mulFixed16 with the
        // degree-based table values; z is left untouched.
        int x = v[0];
        int y = v[1];
        int c = cosDeg(angle);
        int s = sinDeg(angle);
        v[0] = mulFixed16(x, c) - mulFixed16(y, s);
        v[1] = mulFixed16(y, c) + mulFixed16(x, s);
    }

    public static final int lengthVec(int v[])
    {
        // Each square is shifted down 16 bits before summing, as in distFixed, and the sum goes to
        // GameState.isqrt.
        return (int)GameState.isqrt(((long)v[0] * (long)v[0] >> 16) + ((long)v[1] * (long)v[1] >> 16) + ((long)v[2] * (long)v[2] >> 16));
    }

    public static final void normalizeVec(int v[])
    {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        // A zero-length vector would divide by zero, so len is forced to 1 and such a vector comes
        // back as zeros. Each component is shifted up 16 before dividing so the quotient keeps 16
        // fractional bits.
        long len = GameState.isqrt(x * x + y * y + z * z >> 16);
        if (len == 0L)
        {
            len = 1L;
        }
        v[0] = (int)((x << 16) / len);
        v[1] = (int)((y << 16) / len);
        v[2] = (int)((z << 16) / len);
    }

    public static final int distFixed(int a[], int b[])
    {
        long dx = (long)a[0] - (long)b[0];
        long dy = (long)a[1] - (long)b[1];
        long dz = (long)a[2] - (long)b[2];
        // Three-dimensional counterpart of lengthVec applied to a - b; the differences are taken
        // in long before squaring.
        return (int)GameState.isqrt((dx * dx >> 16) + (dy * dy >> 16) + (dz * dz >> 16));
    }

    public static final long distLong(int a[], int b[])
    {
        // Plain Euclidean length in the x/y plane, in the same units as the inputs; the
        // differences are computed in int and then widened.
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return isqrtLong(dx * dx + dy * dy);
    }

    public static final int distInt(int a[], int b[])
    {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        // Same as distLong with the result shifted down 16, giving the whole-number part when the
        // coordinates are 16.16.
        return (int)(isqrtLong(dx * dx + dy * dy) >> 16);
    }

    public static final int dotVec(int a[], int b[])
    {
        // Each component is shifted down 8 bits before multiplying, so the product of two 16.16
        // values lands in 16.16 without a long: 1.0 times 1.0 is 256 * 256 = 65536. The low 8 bits
        // of every input are lost.
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    // Builds a 3x4 view matrix looking from eye towards target.
    public static final void lookAt(int m[], int eye[], int target[])
    {
        // Forward f is target - eye normalised, right r is (-fy, fx, 0) normalised in the x/y
        // plane, and up u is f cross r. They fill the rotation so that transformPoint yields a
        // point's dot products with r, u and f, and the translation is minus each axis dotted with
        // eye, which puts eye at the origin. Since r has no z part, m[6] is 0 and m[9] skips ez.
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long fl = GameState.isqrt(dx * dx + dy * dy + dz * dz >> 16);
        // Dividing by fl throws ArithmeticException when eye equals target, so the two points must
        // differ.
        long fx = (dx << 16) / fl;
        long fy = (dy << 16) / fl;
        long fz = (dz << 16) / fl;
        long rl = GameState.isqrt(fy * fy + fx * fx >> 16);
        // rl is zero, and this division throws, when the view points straight along z, because fx
        // and fy are then both 0.
        long rx = (-fy << 16) / rl;
        long ry = (fx << 16) / rl;
        long ux = -fz * ry >> 16;
        long uy = fz * rx >> 16;
        long uz = fx * ry - fy * rx >> 16;
        m[0] = (int)rx;
        m[1] = (int)ux;
        m[2] = (int)fx;
        m[3] = (int)ry;
        m[4] = (int)uy;
        m[5] = (int)fy;
        m[6] = 0;
        m[7] = (int)uz;
        m[8] = (int)fz;
        long ex = eye[0];
        long ey = eye[1];
        long ez = eye[2];
        m[9] = -(int)(rx * ex + ry * ey >> 16);
        m[10] = -(int)(ux * ex + uy * ey + uz * ez >> 16);
        m[11] = -(int)(fx * ex + fy * ey + fz * ez >> 16);
    }

    public static final boolean pointInPolygon(int px, int py, int poly[])
    {
        // Even-odd ray test over poly, a flat array of x, y pairs: j is the vertex after i,
        // wrapping to 0 after the last, and each edge from i to j toggles inside when it crosses
        // the horizontal line through py to the left of px. An empty array gives false and an odd
        // trailing value is ignored.
        int j = 0;
        boolean inside = false;
        int count = poly.length / 2;
        for (int i = 0; i < count; i++)
        {
            if (++j == count)
            {
                j = 0;
            }
            int xi = poly[i * 2];
            int yi = poly[i * 2 + 1];
            int xj = poly[j * 2];
            int yj = poly[j * 2 + 1];
            // The half-open test (one end below py, the other at or above) counts a vertex lying
            // exactly on that line once and guarantees yj - yi is non-zero. mulFixed here is (xj -
            // xi) * (py - yi) / (yj - yi), the edge's x offset at height py.
            if ((yi < py && yj >= py || yj < py && yi >= py) && (xi + mulFixed(py - yi, xj - xi, yj - yi)) < px)
            {
                inside = !inside;
            }
        }

        return inside;
    }

    // Texture-mapped triangle fill; vertices are {x, y, u, v} in 24.8 fixed point.
    public static final void drawTriangle(int dst[], int texture[], int vert0[], int vert1[], int vert2[])
    {
        // Three compare-and-swaps order the vertex references by y so p0 is highest on screen and
        // p2 lowest; the caller's arrays are not reordered. Every coordinate and step is 24.8, so
        // rows and columns advance by 0x100 and become pixels with >> 8. Nothing is clipped: each
        // covered pixel must lie inside dst, whose rows are GameState.texWidth wide, while texture
        // rows are GameState.texHeight wide and u, v are masked to 0..0x3fff texels.
        int p0[] = vert0;
        int p1[] = vert1;
        int p2[] = vert2;
        if (p0[1] > p1[1])
        {
            int swap[] = p0;
            p0 = p1;
            p1 = swap;
        }
        if (p0[1] > p2[1])
        {
            int swap[] = p0;
            p0 = p2;
            p2 = swap;
        }
        if (p1[1] > p2[1])
        {
            int swap[] = p1;
            p1 = p2;
            p2 = swap;
        }
        // A triangle with no height covers no row.
        if (p2[1] == p0[1])
        {
            return;
        }
        // pm copies p1's y and takes x, u and v interpolated along p0-p2; with p0 at row 0, p1 at
        // row 4 and p2 at row 10, pm lies 40% of the way from p0 to p2.
        int pm[] = new int[p0.length];
        pm[1] = p1[1];
        // pm is the point on the long edge p0-p2 at p1's height, which splits the triangle into a
        // flat-bottomed top half and a flat-topped bottom half. p0 and p2 differ in y here.
        pm[0] = p0[0] + (((p2[0] - p0[0]) << 8) / (p2[1] - p0[1]) * (pm[1] - p0[1]) >> 8);
        pm[2] = p0[2] + (((p2[2] - p0[2]) << 8) / (p2[1] - p0[1]) * (pm[1] - p0[1]) >> 8);
        pm[3] = p0[3] + (((p2[3] - p0[3]) << 8) / (p2[1] - p0[1]) * (pm[1] - p0[1]) >> 8);
        // The top half is skipped when p0 and p1 share a row, which also avoids dividing by zero;
        // both its edges start at p0. Each step is (delta << 8) / dy, a 24.8 change per row: 10
        // pixels across over 5 rows is (2560 << 8) / 1280 = 512, two pixels per row.
        if (p1[1] - p0[1] != 0)
        {
            int dx1 = (p1[0] - p0[0] << 8) / (p1[1] - p0[1]);
            int dx2 = (pm[0] - p0[0] << 8) / (pm[1] - p0[1]);
            int x1 = p0[0];
            int x2 = p0[0];
            int du1 = (p1[2] - p0[2] << 8) / (p1[1] - p0[1]);
            int dv1 = (p1[3] - p0[3] << 8) / (p1[1] - p0[1]);
            int du2 = (pm[2] - p0[2] << 8) / (pm[1] - p0[1]);
            int dv2 = (pm[3] - p0[3] << 8) / (pm[1] - p0[1]);
            int u1 = p0[2];
            int v1 = p0[3];
            int u2 = p0[2];
            int v2 = p0[3];
            // When p1 lies left of pm, the p1 edge (x1, u1, v1) is the left end of each span and
            // spans run from x1 to x2; otherwise the long edge is on the left, spans run from x2
            // to x1 and texture coordinates start from u2, v2.
            if (p1[0] < pm[0])
            {
                for (int iy = p0[1]; iy < p1[1]; iy += 0x100)
                {
                    int du;
                    int dv;
                    // du and dv spread the texture change evenly across the span; a zero-width
                    // span skips the division and draws nothing.
                    if (x1 != x2)
                    {
                        du = ((u2 - u1) << 8) / (x2 - x1);
                        dv = ((v2 - v1) << 8) / (x2 - x1);
                    } else
                    {
                        du = dv = 0;
                    }
                    int u = u1;
                    int v = v1;
                    for (int ix = x1; ix < x2; ix += 0x100)
                    {
                        // The pixel goes to row iy >> 8, column ix >> 8, so a span starting at a
                        // fractional x is drawn from the pixel it truncates to.
                        dst[(ix >> 8) + GameState.texWidth * (iy >> 8)] = texture[(u >> 8 & 0x3fff) + GameState.texHeight * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }

                    x1 += dx1;
                    x2 += dx2;
                    u1 += du1;
                    v1 += dv1;
                    u2 += du2;
                    v2 += dv2;
                }

            } else
            {
                // Mirror of the loop above for a long edge on the left.
                for (int iy = p0[1]; iy < p1[1]; iy += 0x100)
                {
                    int du;
                    int dv;
                    if (x1 != x2)
                    {
                        du = ((u2 - u1) << 8) / (x2 - x1);
                        dv = ((v2 - v1) << 8) / (x2 - x1);
                    } else
                    {
                        du = dv = 0;
                    }
                    int u = u2;
                    int v = v2;
                    for (int ix = x2; ix < x1; ix += 0x100)
                    {
                        dst[(ix >> 8) + GameState.texWidth * (iy >> 8)] = texture[(u >> 8 & 0x3fff) + GameState.texHeight * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }

                    x1 += dx1;
                    x2 += dx2;
                    u1 += du1;
                    v1 += dv1;
                    u2 += du2;
                    v2 += dv2;
                }

            }
        }
        // The bottom half covers p1's row down to p2's and is skipped when those rows match; its
        // short edge runs from p1 to p2 and takes its x, u and v steps from that pair.
        if (p2[1] - p1[1] != 0)
        {
            int dx1 = (p2[0] - p1[0] << 8) / (p2[1] - p1[1]);
            // The bottom half keeps the long edge going from pm, so x2 and the u2/v2 values
            // continue from the split point rather than from p0.
            int dx2 = (p2[0] - pm[0] << 8) / (p2[1] - pm[1]);
            int x1 = p1[0];
            int x2 = pm[0];
            int du1 = (p2[2] - p1[2] << 8) / (p2[1] - p1[1]);
            int dv1 = (p2[3] - p1[3] << 8) / (p2[1] - p1[1]);
            int du2 = (p2[2] - pm[2] << 8) / (p2[1] - pm[1]);
            int dv2 = (p2[3] - pm[3] << 8) / (p2[1] - pm[1]);
            int u1 = p1[2];
            int v1 = p1[3];
            int u2 = pm[2];
            int v2 = pm[3];
            // The same p1 versus pm test as the top half, so both halves keep the long edge on the
            // same side.
            if (p1[0] < pm[0])
            {
                for (int iy = p1[1]; iy < p2[1]; iy += 0x100)
                {
                    int du;
                    int dv;
                    if (x1 != x2)
                    {
                        du = ((u2 - u1) << 8) / (x2 - x1);
                        dv = ((v2 - v1) << 8) / (x2 - x1);
                    } else
                    {
                        du = dv = 0;
                    }
                    int u = u1;
                    int v = v1;
                    for (int ix = x1; ix < x2; ix += 0x100)
                    {
                        dst[(ix >> 8) + GameState.texWidth * (iy >> 8)] = texture[(u >> 8 & 0x3fff) + GameState.texHeight * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }

                    x1 += dx1;
                    x2 += dx2;
                    u1 += du1;
                    v1 += dv1;
                    u2 += du2;
                    v2 += dv2;
                }

            } else
            {
                for (int iy = p1[1]; iy < p2[1]; iy += 0x100)
                {
                    int du;
                    int dv;
                    if (x1 != x2)
                    {
                        du = ((u2 - u1) << 8) / (x2 - x1);
                        dv = ((v2 - v1) << 8) / (x2 - x1);
                    } else
                    {
                        du = dv = 0;
                    }
                    int u = u2;
                    int v = v2;
                    for (int ix = x2; ix < x1; ix += 0x100)
                    {
                        dst[(ix >> 8) + GameState.texWidth * (iy >> 8)] = texture[(u >> 8 & 0x3fff) + GameState.texHeight * (v >> 8 & 0x3fff)];
                        u += du;
                        v += dv;
                    }

                    x1 += dx1;
                    x2 += dx2;
                    u1 += du1;
                    v1 += dv1;
                    u2 += du2;
                    v2 += dv2;
                }

            }
        }
    }

    // Perspective projection onto a screen centred at (160, 120).
    public static final void projectPoint(int out[], int point[])
    {
        // Only points with point[2] of at least 65536, 1.0 in 16.16, are projected; anything
        // nearer or on the other side gives (0, 0), which also keeps the divisor from zero. f is
        // 2^39 / -point[2], so the offset is 128 * x / z pixels: point (1.0, 1.0, 2.0) gives f =
        // -2^22, x = 160 + 64 = 224 and y = 120 - 64 = 56, so positive x goes right and positive y
        // goes up.
        long z = -point[2];
        if (z > -65536L)
        {
            out[0] = out[1] = 0;
            return;
        }
        long f = (1L << 45) / z >> 6;
        out[0] = 160 - (int)(f * point[0] >> 32);
        out[1] = 120 + (int)(f * point[1] >> 32);
    }

    // Same projection with the vertical centre at 152.
    public static final void projectPoint2(int out[], int point[])
    {
        // Same arithmetic and same rejection of near points as projectPoint; only the screen row
        // that y = 0 lands on differs.
        long z = -point[2];
        if (z > -65536L)
        {
            out[0] = out[1] = 0;
            return;
        }
        long f = (1L << 45) / z >> 6;
        out[0] = 160 - (int)(f * point[0] >> 32);
        out[1] = 152 + (int)(f * point[1] >> 32);
    }

    public static final int toFixedB(int x)
    {
        // Returns x for any x whose product with 16 fits in an int; toFixedC, toFixedD and
        // toFixed16 compute the same.
        return x * 16 / 16;
    }

    public static final int toFixedC(int x)
    {
        return x * 16 / 16;
    }

    public static final int toFixedD(int x)
    {
        return x * 16 / 16;
    }

    public static final int scale8(int x)
    {
        // Halves x, rounding toward zero: 7 gives 3 and -7 gives -3.
        return x * 8 / 16;
    }

    public static final int scale8b(int x)
    {
        return x * 8 / 16;
    }

    public static final int times2(int x)
    {
        // Doubles x; x * 16 is a multiple of 8, so the division is exact.
        return x * 16 / 8;
    }

    public static final int times2b(int x)
    {
        return x * 16 / 8;
    }

    public static final int toFixed16(int x)
    {
        return x * 16 / 16;
    }

    public static final int toInt16(int x)
    {
        // The arithmetic shift drops the 16 fractional bits rounding toward negative infinity:
        // -1.5 (-98304) gives -2.
        return x * 16 / 16 >> 16;
    }

    public static final int toIntFixed(int x)
    {
        return x * 16 / 16 >> 16;
    }

    public static int divFixed(int a, int b)
    {
        // Returns b / a in 16.16, the divisor coming first. a = 0 is treated as 1, so the division
        // never throws, and b is widened before the shift so its upper bits survive. Example
        // divFixed(131072, 65536), 1.0 over 2.0, gives 32768, which is 0.5.
        if (a == 0)
        {
            a = 1;
        }
        return (int)(((long)b << 16) / (long)a);
    }

    public static final int mulFixed16(int a, int b)
    {
        // Product of two 16.16 values through a 64-bit intermediate: 1.5 times 2.0 is 98304 *
        // 131072 >> 16 = 196608, which is 3.0.
        return (int)((long)a * (long)b >> 16);
    }

    public static final int mulFixed(int a, int b, int c)
    {
        // Computes b * a / c: divFixed(c, a) is a / c in 16.16 and mulFixed16 scales b by it. c =
        // 0 is treated as 1 by divFixed.
        return mulFixed16(b, divFixed(c, a));
    }

    public static final int sinDeg(int angle)
    {
        // Degrees become 4096 units per turn, truncated (90 gives 1024, 1 gives 11), and the table
        // value is multiplied by 16; rotateVec uses the result as a 16.16 factor in mulFixed16.
        return sinTable(angle * 4096 / 360) << 4;
    }

    public static final int cosDeg(int angle)
    {
        return cosTable(angle * 4096 / 360) << 4;
    }

    public static final int lerp(int a, int b, int t)
    {
        // t is a 16.16 fraction: 0 gives a, 65536 gives b and 32768 the midpoint; (b - a) * t is
        // done in int.
        return a + ((b - a) * t >> 16);
    }

    public static final int clamp(int v, int min, int max)
    {
        // min is applied before max, so when min exceeds max the result is max.
        if (v < min)
        {
            v = min;
        }
        if (v > max)
        {
            v = max;
        }
        return v;
    }

    public static final int angleFixed(int x, int y)
    {
        // Drops 8 fractional bits from each input and negates y before the table lookup, so
        // vectors whose y is negative get angles in the first half turn, 0..2048.
        return atan2Table(x >> 8, -(y >> 8));
    }

    public static final int angleOf(int x, int y)
    {
        // Converts 4096 units per turn to degrees, truncating: 1024 gives 90 and 4095 gives 359.
        return angleFixed(x, y) * 360 >> 12;
    }

    public static final int squareFixed(int x)
    {
        return mulFixed16(x, x);
    }

    public static final int sign(int x)
    {
        if (x == 0)
        {
            return 0;
        }
        return x >= 0 ? 1 : -1;
    }

    // Newton iterations for a 16.16 square root.
    public static final int sqrtLoop(int value)
    {
        // Newton's method: starts at (value + 1.0) / 2 and repeats x = (x + value / x) / 2 eight
        // times, value / x coming from divFixed(x, value). For 4.0 (262144) the start is 2.5, then
        // about 2.05, then close to 2.0. A value of 0 halves x each round, leaving 128 from the
        // start of 32768.
        int x = value + 0x10000 >> 1;
        for (int i = 0; i < 8; i++)
        {
            x = x + divFixed(x, value) >> 1;
        }

        return x;
    }

    static boolean isKeyHeld(int flag)
    {
        return (GameState.keysHeld & flag) != 0;
    }

    static boolean isKeyReleased(int flag)
    {
        return (GameState.inputUp & flag) != 0;
    }

    static short[] readShortArray2(byte data[])
    {
        // Decodes little-endian pairs into signed shorts; an odd trailing byte is ignored. Bytes
        // 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
        short values[] = new short[data.length >> 1];
        int off = 0;
        for (int i = 0; i < values.length; i++)
        {
            values[i] = (short)((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
        }

        return values;
    }

    static int[] readIntArray(byte data[])
    {
        // Little-endian 32-bit values, four bytes each; up to three trailing bytes are ignored.
        int values[] = new int[data.length >> 2];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = (data[i << 2] & 0xff) + ((data[(i << 2) + 1] & 0xff) << 8) + ((data[(i << 2) + 2] & 0xff) << 16) + ((data[(i << 2) + 3] & 0xff) << 24);
        }

        return values;
    }

    static int[] readShortArray(byte data[], int length)
    {
        // Unlike readShortArray2 the pairs are read unsigned (0..65535) into ints and length sets
        // the count, so data must hold at least 2 * length bytes.
        int buf[] = new int[length];
        for (int i = 0; i < length; i++)
        {
            buf[i] = (data[i << 1] & 0xff) + ((data[(i << 1) + 1] & 0xff) << 8);
        }

        return buf;
    }

    static int readInts(byte data[], int offset, int dst[])
    {
        // Fills all of dst with single unsigned bytes starting at offset and returns the offset
        // just past them, so reads can be chained.
        for (int i = 0; i < dst.length; i++)
        {
            dst[i] = data[offset++] & 0xff;
        }

        return offset;
    }

    static String bytesToString(byte data[], int offset, int length)
    {
        // Maps each byte to the char of the same value 0..255, one char per byte, with no
        // multi-byte decoding.
        StringBuffer sb = new StringBuffer(length);
        int end = offset + length;
        for (int i = offset; i < end; i++)
        {
            sb.append((char)(data[i] & 0xff));
        }

        return sb.toString();
    }

    // Decodes UTF-8 with up to three bytes per char; returns "" on malformed input.
    static String decodeUtf8(byte data[], int offset, int length)
    {
        // Each char consumes at least one byte, so length chars always suffice. Two-byte form
        // example: C3 A9 gives (3 << 6) | 0x29 = 0xE9. A byte that fails the one- and two-byte
        // tests must pass the three-byte test, both continuation bytes inside the range, or the
        // whole result is empty.
        char chars[] = new char[length];
        int count = 0;
        int i = offset;
        while (i < offset + length)
        {
            if ((data[i] & 0x80) == 0)
            {
                chars[count++] = (char)data[i++];
                continue;
            }
            if ((data[i] & 0xe0) == 192 && i + 1 < offset + length && (data[i + 1] & 0xc0) == 128)
            {
                chars[count++] = (char)((data[i] & 0x1f) << 6 | data[i + 1] & 0x3f);
                i += 2;
                continue;
            }
            if ((data[i] & 0xe0) != 224 || i + 2 >= offset + length || (data[i + 1] & 0xc0) != 128 || (data[i + 2] & 0xc0) != 128)
            {
                return "";
            }
            chars[count++] = (char)((data[i] & 0xf) << 12 | (data[i + 1] & 0x3f) << 6 | data[i + 2] & 0x3f);
            i += 3;
        }
        return new String(chars, 0, count);
    }

    public static final String fixedToString(int value)
    {
        // Prints a 16.16 value with three decimals, truncated, padding the fraction with zeros:
        // 1.5 (98304) prints 1.500, and 65536 + 655 prints 1.009 since 655 * 1000 >> 16 = 9.
        // Negative values are negated first, so -1.5 prints -1.500 and values between -1 and 0
        // keep their sign, as in -0.500.
        if (value < 0)
        {
            int v = -value;
            int frac = (v & 0xffff) * 1000 >> 16;
            if (frac < 10)
            {
                return "-" + (v >> 16) + ".00" + frac;
            }
            if (frac < 100)
            {
                return "-" + (v >> 16) + ".0" + frac;
            }
            return "-" + (v >> 16) + "." + frac;
        }
        int frac = (value & 0xffff) * 1000 >> 16;
        if (frac < 10)
        {
            return (value >> 16) + ".00" + frac;
        }
        if (frac < 100)
        {
            return (value >> 16) + ".0" + frac;
        }
        return (value >> 16) + "." + frac;
    }

    static int writeShort(byte data[], int offset, short value)
    {
        // The writers store little-endian and return the offset after the last byte written,
        // matching readShort, readInt32 and readLong, so a record can be built by chaining
        // offsets.
        data[offset++] = (byte)(value & 0xff);
        data[offset++] = (byte)(value >>> 8 & 0xff);
        return offset;
    }

    static int writeInt32(byte[] dst, int dstOffset, int v)
    {
        dst[dstOffset++] = (byte)(v & 0xff);
        dst[dstOffset++] = (byte)(v >>> 8 & 0xff);
        dst[dstOffset++] = (byte)(v >>> 16 & 0xff);
        dst[dstOffset++] = (byte)(v >>> 24 & 0xff);
        return dstOffset;
    }

    static int writeLong(byte[] dst, int dstOffset, long v)
    {
        dst[dstOffset++] = (byte)(v & 255L);
        dst[dstOffset++] = (byte)(v >>> 8 & 255L);
        dst[dstOffset++] = (byte)(v >>> 16 & 255L);
        dst[dstOffset++] = (byte)(v >>> 24 & 255L);
        dst[dstOffset++] = (byte)(v >>> 32 & 255L);
        dst[dstOffset++] = (byte)(v >>> 40 & 255L);
        dst[dstOffset++] = (byte)(v >>> 48 & 255L);
        dst[dstOffset++] = (byte)(v >>> 56 & 255L);
        return dstOffset;
    }

    static int writeInts(byte dst[], int offset, int src[])
    {
        // Inverse of readInts: only the low 8 bits of each int are kept.
        for (int i = 0; i < src.length; i++)
        {
            dst[offset++] = (byte)(src[i] & 0xff);
        }

        return offset;
    }

    static int copyIn(byte dst[], int offset, byte src[])
    {
        // Copies all of src into dst at offset and returns the next free offset; copyOut fills all
        // of dst from src and returns the next unread offset.
        System.arraycopy(src, 0, dst, offset, src.length);
        return offset + src.length;
    }

    static int copyOut(byte src[], int offset, byte dst[])
    {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return offset + dst.length;
    }

    static short readShort(byte buf[], int offset)
    {
        // offset is a local copy, so the post-increments advance only within this call; the caller
        // steps its own offset by 2, 4 or 8.
        return (short)(buf[offset++] & 0xff | (buf[offset++] & 0xff) << 8);
    }

    static int readInt32(byte buf[], int offset)
    {
        return (buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8) + ((buf[offset++] & 0xff) << 16) + ((buf[offset++] & 0xff) << 24);
    }

    static long readLong(byte buf[], int offset)
    {
        return buf[offset++] & 0xffL | (buf[offset++] & 0xffL) << 8 | (buf[offset++] & 0xffL) << 16 | (buf[offset++] & 0xffL) << 24 | (buf[offset++] & 0xffL) << 32 | (buf[offset++] & 0xffL) << 40 | (buf[offset++] & 0xffL) << 48 | (buf[offset++] & 0xffL) << 56;
    }

    // Scales an image up by two, writing each source pixel as a 2x2 block, working from the end.
    public static void scaleUp2x(int src[], int dst[], int width, int height)
    {
        // dst must hold (2 * width) * (2 * height) pixels. lowerRow starts at the last pixel of
        // the bottom output row and upperRow at the last pixel of the row above; each source
        // pixel, read backwards from the end, fills two adjacent pixels in both rows. Example
        // width 2, height 1: src {A, B} becomes two rows of A A B B.
        int srcPos = width * height;
        int rowSize = width << 1;
        int lowerRow = rowSize * (height << 1) - 1;
        int upperRow = lowerRow - rowSize;
        int col = width;
        srcPos--;
        while (true)
        {
            int pixel = src[srcPos--];
            dst[lowerRow--] = pixel;
            dst[lowerRow--] = pixel;
            dst[upperRow--] = pixel;
            dst[upperRow--] = pixel;
            if (--col == 0)
            {
                // After a source row, lowerRow and upperRow have each moved back one output row,
                // so stepping back one more row puts them on the next pair.
                lowerRow -= rowSize;
                upperRow -= rowSize;
                col = width;
                if (--height == 0)
                {
                    return;
                }
            }
        }
    }

    public static Image scaleImage(Image source, int targetWidth, int targetHeight)
    {
        // Copies the source's pixels as ARGB ints, one getWidth() row per line, and leaves the
        // resampling to GameState.scaleBitmap.
        int buf[] = new int[source.getWidth() * source.getHeight()];
        source.getRGB(buf, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return GameState.scaleBitmap(buf, source.getWidth(), source.getHeight(), targetWidth, targetHeight);
    }

    static long isqrtLong(long v)
    {
        // If r is the root of v / 4, the root of v is 2r or 2r + 1, so the candidate 2r + 1 is
        // taken and lowered by one when its square exceeds v. Quarters below 2^32 go to sqrtFixed,
        // larger ones recurse. Example v = 10: the quarter is 2, and if sqrtFixed(2) is 1 the
        // candidate 3 is kept since 9 <= 10.
        if (v == 0L)
        {
            return 0L;
        }
        long x = v >> 2;
        long y = ((x < 0x100000000L ? sqrtFixed(x) : isqrtLong(x)) << 1) + 1L;
        if (v < y * y)
        {
            y--;
        }
        return y;
    }

    // Table-assisted integer square root.
    public static long sqrtFixed(long x)
    {
        // Values from 0x7fffffff up are divided by 2^16 and the root multiplied by 2^8 at the end,
        // because the square root of 2^16 is 2^8; the low 16 bits of precision are lost. A
        // negative x is taken by its magnitude.
        int shift = 0;
        if (x >= 0x7fffffff)
        {
            x >>= 16;
            shift = 1;
        }
        int v = (int)x;
        if (x < 0L)
        {
            v = -v;
        }
        int root;
        // Each range indexes sqrtTable with v shifted down by an even count and shifts the entry up
        // by half that count. One Newton step (approx + v / approx) / 2 then refines the estimate.
        if (v >= 0x10000)
        {
            // Every branch from here on picks a shift s that puts the index v >> s into 64..255
            // (0..255 when v < 256), so a 256-entry table suffices, and scales the entry by 2^(s/2
            // - 4): s = 24 shifts left 8, s = 10 left 1, s = 8 not at all, s = 6 right 1, s = 0
            // right 4. Example v = 0x50000: s = 12, index 80, entry shifted left 2.
            int approx;
            if (v >= 0x1000000)
            {
                if (v >= 0x10000000)
                {
                    if (v >= 0x40000000)
                    {
                        approx = GameState.sqrtTable[v >> 24] << 8;
                    } else
                    {
                        approx = GameState.sqrtTable[v >> 22] << 7;
                    }
                } else
                if (v >= 0x4000000)
                {
                    approx = GameState.sqrtTable[v >> 20] << 6;
                } else
                {
                    approx = GameState.sqrtTable[v >> 18] << 5;
                }
            } else
            if (v >= 0x100000)
            {
                if (v >= 0x400000)
                {
                    approx = GameState.sqrtTable[v >> 16] << 4;
                } else
                {
                    approx = GameState.sqrtTable[v >> 14] << 3;
                }
            } else
            if (v >= 0x40000)
            {
                approx = GameState.sqrtTable[v >> 12] << 2;
            } else
            {
                approx = GameState.sqrtTable[v >> 10] << 1;
            }
            // Newton refinement; the extra 1 in the numerator rounds the halved sum upward.
            root = (approx + 1 + v / approx) / 2;
        } else
        if (v < 256)
        {
            // Below 256 the entry shifted right 4 is returned directly, with no correction; the
            // 2^8 rescale still applies when x was reduced.
            int smallRoot = GameState.sqrtTable[v] >> 4;
            if (shift != 0)
            {
                smallRoot <<= 8;
            }
            return smallRoot;
        } else
        if (v >= 4096)
        {
            if (v >= 16384)
            {
                // From 256 up to 0xFFFF there is no Newton step; the scaled entry plus one is
                // lowered by the check below when its square overshoots.
                root = (GameState.sqrtTable[v >> 8] >> 0) + 1;
            } else
            {
                root = (GameState.sqrtTable[v >> 6] >> 1) + 1;
            }
        } else
        if (v >= 1024)
        {
            root = (GameState.sqrtTable[v >> 4] >> 2) + 1;
        } else
        {
            root = (GameState.sqrtTable[v >> 2] >> 3) + 1;
        }
        // The last step lowers root by one when it overshoots, so the result is never above the
        // true root by that one step.
        if (root * root > v)
        {
            // Only a single decrement is made, so the result can still be one above the true root
            // if the estimate was two or more too high.
            root--;
        }
        if (shift != 0)
        {
            root <<= 8;
        }
        return root;
    }

    public static final int randomBelow(int n)
    {
        // Yields 0..n-1 from the shared GameState.random; n must be positive.
        return abs(GameState.random.nextInt()) % n;
    }

    public static final void loadValues(String name, int values[])
    {
    }

    static void clearTables()
    {
        // After this getString cannot be used until loadTextTable or buildStringIndex fills the
        // table again.
        GameState.stringOffsets = null;
        GameState.stringData = null;
    }

    // Builds string offsets from zero-terminated entries.
    static void buildStringIndex()
    {
        // Two passes: the first counts zero bytes to size the array, the second records i + 1 for
        // each, so stringOffsets[k] is the start of string k + 1 and one past the terminator of
        // string k, the layout getString expects. The offsets are stored as shorts and read back
        // unsigned, so each must stay within 0..65535.
        int count = 0;
        for (int i = 0; i < GameState.stringData.length; i++)
        {
            if (GameState.stringData[i] == 0)
            {
                count++;
            }
        }

        GameState.stringOffsets = new short[count];
        for (int i = 0, pos = 0; i < GameState.stringData.length; i++)
        {
            if (GameState.stringData[i] == 0)
            {
                GameState.stringOffsets[pos++] = (short)(i + 1);
            }
        }

    }

    static void loadTextTable(byte data[], byte header[])
    {
        GameState.stringData = data;
        // The header is a little-endian 16-bit count followed by that many little-endian 16-bit
        // offsets, which getString reads the same way as those from buildStringIndex.
        int count = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
        GameState.stringOffsets = new short[count];
        for (int i = 0; i < count; i++)
        {
            GameState.stringOffsets[i] = (short)((header[(i << 1) + 2] & 0xff) + ((header[(i << 1) + 3] & 0xff) << 8));
        }

    }

    // Reads a string by prefixing its bytes with a length so readUTF can decode it.
    static String getString(int id)
    {
        // String id runs from stringOffsets[id - 1] (0 for id 0) to stringOffsets[id], less one
        // byte for the zero terminator. Example offsets {4, 9}: id 1 covers bytes 4..7, length 9 -
        // 4 - 1 = 4. readUTF decodes modified UTF-8 after a big-endian length, which the two
        // prefixed bytes supply; any decoding failure gives an empty string.
        int start = (id != 0) ? (GameState.stringOffsets[id - 1] & 0xffff) : 0;
        int end = GameState.stringOffsets[id] & 0xffff;
        int length = end - start - 1;
        if (length == 0)
        {
            return "";
        }
        try
        {
            byte data[] = new byte[length + 2];
            System.arraycopy(GameState.stringData, start, data, 2, length);
            data[0] = (byte)((length >> 8) & 0xff);
            data[1] = (byte)(length & 0xff);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            return dis.readUTF();
        } catch (Exception e)
        {
            return "";
        }
    }

    // The build ships one string table, so the language index is always 0.
    static int getLanguage()
    {
        return 0;
    }

    static void loadResourceSlot(int slot, int resId)
    {
        // Slots 6, 9 and 2 are never filled here and keep whatever they held. For the others the
        // pack entry resId is parsed into a new Sprite at sprites[slot], the pack's copy is
        // released, and module images are built for every palette.
        if (slot == 6 || slot == 9)
        {
            return;
        }
        // Exceptions are swallowed, so a failure can leave a partly loaded Sprite in the slot, or
        // the previous one if the failure came before it was replaced.
        try
        {
            if (slot == 2)
            {
                return;
            }
            byte buf[] = getResourceBytes(resId);
            if (buf == null)
            {
                return;
            }
            GameState.sprites[slot] = new Sprite();
            GameState.sprites[slot].load(buf, 0);
            releaseResource(resId);
            for (int i = 0; i < GameState.sprites[slot].paletteCount; i++)
            {
                GameState.sprites[slot].buildModuleImages(i, 0, -1, -1);
            }

            // Slots 0, 1, 18, 19 and 32 keep their image data after the module images are built;
            // every other slot frees it.
            if (slot != 0 && slot != 18 && slot != 1 && slot != 32 && slot != 19)
            {
                GameState.sprites[slot].freeImageData();
            }
        } catch (Exception e) { }
    }

    static String makeCharString(int value)
    {
        // Builds a two-char string: char 1 followed by value as a char.
        return "\001" + (char)value;
    }

    public static void loadSounds()
    {
        try
        {
            // Opens the /snd pack and reads 27 entries: 1..17 become WAV players, 21..25 are kept
            // as byte streams in midiStreams[2..6] for playMidi, and 0, 18, 19, 20 and 26 become
            // MIDI players. Empty entries, and players that fail to be created, stay null. The
            // pack tables are dropped at the end; the streams keep their own references to the
            // byte arrays.
            loadPackedData("/snd");
            int count = 27;
            GameState.soundPlayers = new Player[count];
            GameState.midiStreams = new ByteArrayInputStream[7];
            for (int i = 0; i < count; i++)
            {
                byte data[] = getResourceBytes(i);
                // A player the host cannot make (no audio line) is left null; the other entries still load.
                if (data != null) try
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    if (i > 0 && i < 18)
                    {
                        GameState.soundPlayers[i] = Manager.createPlayer(bais, "audio/x-wav");
                        continue;
                    }
                    if (i >= 21 && i <= 25)
                    {
                        GameState.midiStreams[i - 19] = new ByteArrayInputStream(data);
                        continue;
                    }
                    GameState.soundPlayers[i] = Manager.createPlayer(bais, "audio/midi");
                } catch (Exception e) { }
            }

            resetStreamTables();
        } catch (Exception e) { }
    }

    public static void resetSoundQueue()
    {
        // Empties the queue and the pending request; soundIndex -1 makes startSound do nothing.
        GameState.soundPending = false;
        GameState.queueLen = 0;
        GameState.queueAdds = 0;
        GameState.soundIndex = -1;
    }

    static void queueSound(int idx)
    {
        // The queue takes at most five entries counting both queueLen and queueAdds; further
        // requests are dropped, yet soundPending is still raised. After the increment the new
        // index goes at queueLen + queueAdds - 1, just past the earlier ones.
        if (!GameState.soundOn || idx < 0)
        {
            return;
        }
        if (GameState.queueLen + GameState.queueAdds < 5)
        {
            GameState.queueAdds++;
            GameState.queue[GameState.queueLen + GameState.queueAdds - 1] = idx;
        }
        GameState.soundPending = true;
    }

    // Stops music and sound while remembering which music to resume.
    static void pauseMusic()
    {
        // The music index is kept in midiResume so resumeMusic can restart it.
        if (GameState.midiIndex >= 0 && GameState.midiPlayer != null && GameState.midiPlayer.getState() == Player.STARTED)
        {
            // Runs only while MIDI is actually playing, so an idle player leaves midiResume alone.
            // midiResume is copied before stopMidi, which sets midiIndex to -1.
            GameState.midiResume = GameState.midiIndex;
            stopMidi();
            stopSound();
        }
    }

    static void resumeMusic()
    {
        // Restarts the saved track once and clears midiResume, so a second call does nothing until
        // pauseMusic saves one again.
        if (GameState.midiResume >= 0)
        {
            playMidi(GameState.midiResume);
            GameState.midiResume = -1;
        }
    }

    static boolean soundPlaying()
    {
        // Reports only the most recently started effect player; a getState failure counts as not
        // playing.
        if (GameState.soundPlayer != null)
        {
            try
            {
                return GameState.soundPlayer.getState() == Player.STARTED;
            } catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    static boolean midiPlaying()
    {
        if (GameState.midiPlayer != null)
        {
            try
            {
                return GameState.midiPlayer.getState() == Player.STARTED;
            } catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    public static void playSound(int index)
    {
        // Only records the request: startSound does the playback later, and soundRetry stays true
        // until a start succeeds.
        if (!GameState.soundOn || index < 0)
        {
            return;
        }
        GameState.soundIndex = index;
        GameState.soundRetry = true;
    }

    static void startSound()
    {
        // Does nothing when the requested player is missing or already playing, so a sound is not
        // restarted mid-play. Otherwise it prefetches, sets volumeLevel through the player's
        // VolumeControl (0..100 in the Mobile Media API), starts and records soundPlayingIndex.
        // soundRetry is cleared before the calls that can fail and set again in the catch, so a
        // failed start is tried on a later call.
        if (!GameState.soundOn || GameState.soundIndex < 0)
        {
            return;
        }
        try
        {
            if (GameState.soundPlayers[GameState.soundIndex] == null)
            {
                return;
            }
            if (GameState.soundPlayers[GameState.soundIndex].getState() == Player.STARTED)
            {
                return;
            }
            GameState.soundRetry = false;
            GameState.soundPlayer = GameState.soundPlayers[GameState.soundIndex];
            GameState.soundPlayer.prefetch();
            ((VolumeControl)GameState.soundPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
            GameState.soundPlayer.start();
            GameState.soundPlayingIndex = GameState.soundIndex;
        } catch (Exception e)
        {
            GameState.soundRetry = true;
        }
    }

    public static int stopSound()
    {
        try
        {
            // Stops and deallocates the effect player without closing it, so the same Player in
            // soundPlayers can be prefetched again. Returns -1 on every path.
            if (GameState.soundPlayer == null)
            {
                return -1;
            }
            GameState.soundPlayer.stop();
            GameState.soundPlayer.deallocate();
            GameState.soundPlayer = null;
            GameState.soundPlayingIndex = -1;
        } catch (Exception e) { }
        return -1;
    }

    public static void playMidi(int index)
    {
        // index selects midiStreams[index - 19]; only 21..25 have streams, so 19 and 20 return at
        // the null check. Asking for the track already playing is ignored. Otherwise the old
        // player is closed, the stream rewound so its bytes are read from the start, and a new
        // player realised, given the volume and started.
        if (!GameState.soundOn || index < 0)
        {
            return;
        }
        if (GameState.midiStreams[index - 19] == null)
        {
            return;
        }
        if (index == GameState.midiIndex && GameState.midiPlayer != null && GameState.midiPlayer.getState() == Player.STARTED)
        {
            return;
        }
        try
        {
            stopMidi();
            GameState.midiStreams[index - 19].reset();
            GameState.midiPlayer = Manager.createPlayer(GameState.midiStreams[index - 19], "audio/midi");
            GameState.midiPlayer.realize();
            ((VolumeControl)GameState.midiPlayer.getControl("VolumeControl")).setLevel(GameState.volumeLevel);
            GameState.midiPlayer.start();
            GameState.midiIndex = index;
        } catch (Exception e) { }
    }

    public static int stopMidi()
    {
        try
        {
            // Unlike stopSound this also closes the player, and playMidi creates a fresh one for
            // each start; midiIndex returns to -1.
            if (GameState.midiPlayer == null)
            {
                return -1;
            }
            GameState.midiPlayer.stop();
            GameState.midiPlayer.deallocate();
            GameState.midiPlayer.close();
            GameState.midiPlayer = null;
            GameState.midiIndex = -1;
        } catch (Exception e) { }
        return -1;
    }

    static void vibrate()
    {
        // Vibrates for 100 milliseconds through the MIDlet's Display, only while vibrationOn is
        // set.
        if (GameState.vibrationOn)
        {
            Display.getDisplay(GloftPG09.getInstance()).vibrate(100);
        }
    }

    // Reads a gzip packed archive: a 16-bit entry count, 32-bit offsets, then the entry bytes.
    static boolean loadPackedData(String name)
    {
        // Any previous pack is dropped first. The count is little-endian 16-bit and the offsets
        // little-endian 32-bit; entry i is the bytes between offsets i and i + 1, read in order,
        // so the last offset marks the end and entries[entryCount - 1] is never filled.
        // Zero-length entries stay null. Any exception returns false, leaving whatever tables were
        // built so far.
        resetStreamTables();
        try
        {
            // The pack is looked up through the program's own class: on Java 9 and later a system
            // class such as String only finds resources of its own module.
            DataInputStream is = new DataInputStream(new GZIPInputStream(GameUtil.class.getResourceAsStream(name)));
            GameState.entryCount = is.read() & 0xff;
            GameState.entryCount += (is.read() & 0xff) << 8;
            GameState.entryOffsets = new int[GameState.entryCount];
            for (int i = 0; i < GameState.entryCount; i++)
            {
                GameState.entryOffsets[i] = is.read() & 0xff;
                GameState.entryOffsets[i] += (is.read() & 0xff) << 8;
                GameState.entryOffsets[i] += (is.read() & 0xff) << 16;
                GameState.entryOffsets[i] += (is.read() & 0xff) << 24;
            }

            GameState.entries = new byte[GameState.entryCount][];
            for (int i = 0; i < GameState.entryCount - 1; i++)
            {
                int length = GameState.entryOffsets[i + 1] - GameState.entryOffsets[i];
                if (length > 0)
                {
                    GameState.entries[i] = new byte[length];
                    is.readFully(GameState.entries[i]);
                }
            }

            is.close();
            is = null;
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    static byte[] getResourceBytes(int id)
    {
        // Returns entry id of the current pack, or null for a zero-length or released entry; with
        // no pack loaded entries is null and the call throws NullPointerException.
        return GameState.entries[id];
    }

    static void releaseResource(int id)
    {
        // Ids outside 0..entryCount - 2, the range loadPackedData can fill, are ignored, as is a
        // call with no pack.
        if (id < 0 || id >= GameState.entryCount - 1 || GameState.entries == null)
        {
            return;
        } else
        {
            GameState.entries[id] = null;
            return;
        }
    }

    static void resetStreamTables()
    {
        // Drops the whole pack; arrays already handed out by getResourceBytes stay valid for
        // whoever holds them.
        GameState.entryOffsets = null;
        GameState.entries = null;
        GameState.entryCount = 0;
    }

    public static void loadLevelStage(int stage)
    {
        // One step of level loading per call. Step 2 loads sounds and allocates 33 sprite slots;
        // steps 3, 15, 21 and 24 open packs /s1 to /s4 and the steps after each read sprites from
        // that pack, so the steps must run in ascending order. Step 41 opens menu 8 when screenId
        // is 1 and otherwise lowers screenTimer.
        switch (stage)
        {
            case 1:
                break;

            case 2:
                loadSounds();
                GameState.sprites = new Sprite[33];
                break;

            case 3:
                loadPackedData("/s1");
                break;

            case 15:
                loadPackedData("/s2");
                break;

            case 21:
                loadPackedData("/s3");
                break;

            case 24:
                loadPackedData("/s4");
                break;

            case 40:
                resetStreamTables();
                // The cursors and frameImage are built only here, after the earlier steps have
                // filled every slot they read: 5, 15, 16, 18, 19 and 25.
                GameState.stageSprite = GameState.sprites[16];
                GameState.uiSprite = GameState.sprites[18];
                GameState.markerCursor = new Cursor();
                GameState.markerCursor.attachSequence(GameState.sprites[19], 4);
                GameState.selectCursor = new Cursor();
                GameState.selectCursor.attachSequence(GameState.sprites[5], 0);
                GameState.highlightCursor = new Cursor();
                GameState.highlightCursor.attachSequence(GameState.sprites[25], 0);
                GameState.arrowCursor = new Cursor();
                GameState.arrowCursor.attachSequence(GameState.sprites[19], 15);
                GameState.pointerCursor = new Cursor();
                GameState.pointerCursor.attachSequence(GameState.sprites[19], 7);
                GameState.frameImage = GameState.sprites[15].getFrameImage(0);
                initSlots();
                GameView.initGame();
                break;

            case 41:
                if (GameState.screenId == 1)
                {
                    GameView.openMenu(8, false);
                    GameState.resumeMode = 1;
                    break;
                }
                GameState.screenTimer--;
                break;

            default:
                // Steps 4..14 fill slots 0..10 from /s1 entries 0..10, 16..20 fill slots 11..15
                // from /s2 entries 0..4, 22..23 fill slots 16..17 from /s3 entries 0..1, and
                // 25..39 fill slots 18..32 from /s4 entries 0..14. Example step 30: idx 5, slot
                // 23.
                if (stage > 3 && stage < 15)
                {
                    int idx = stage - 3 - 1;
                    loadResourceSlot(0 + idx, idx);
                    break;
                }
                if (stage > 15 && stage < 21)
                {
                    int idx = stage - 15 - 1;
                    loadResourceSlot(11 + idx, idx);
                    break;
                }
                if (stage > 21 && stage < 24)
                {
                    int idx = stage - 21 - 1;
                    loadResourceSlot(16 + idx, idx);
                    break;
                }
                if (stage > 24 && stage <= 39)
                {
                    int idx = stage - 24 - 1;
                    loadResourceSlot(18 + idx, idx);
                }
                break;
        }
    }

    public static void loadStage(int stage)
    {
        // Startup counterpart of loadLevelStage: step 0 opens /d1, and steps 1, 2 and 24..27 build
        // sprites, fonts and lookup tables from its entries by id. Step 27 ends with
        // resetStreamTables, step 28 then opens /sp for the string table, and step 29 ends the
        // intro. Other step numbers do nothing.
        switch (stage)
        {
            case 0: // '\0'
                loadPackedData("/d1");
                break;

            case 1: // '\001'
                // splashStart marks when the splash appeared; step 29 measures its five seconds
                // from here.
                GameState.splashStart = System.currentTimeMillis();
                GameState.splash = new Sprite();
                GameState.splash.load(getResourceBytes(0), 0);
                GameState.splash.buildModuleImages(0, 0, -1, -1);
                GameState.splash.freeImageData();
                break;

            case 2: // '\002'
                GameState.logoSprite = new Sprite();
                GameState.logoSprite.load(getResourceBytes(1), 0);
                GameState.logoSprite.buildModuleImages(0, 0, -1, -1);
                GameState.logoSprite.buildModuleImages(1, 0, -1, -1);
                GameState.logoSprite.freeImageData();
                break;

            case 24: // '\030'
                GameState.titleSprite = new Sprite();
                GameState.titleSprite.load(getResourceBytes(3), 0);
                break;

            case 25: // '\031'
                GameState.buttonSprite = new Sprite();
                GameState.buttonSprite.load(getResourceBytes(2), 0);
                GameState.buttonSprite.buildFrameImages(1);
                GameState.buttonSprite.buildFrameImages(0);
                GameState.iconSprite = new Sprite();
                GameState.iconSprite.load(getResourceBytes(12), 0);
                GameState.levelSprite = new Sprite();
                GameState.levelSprite.load(getResourceBytes(13), 0);
                GameState.markSprite = new Sprite();
                GameState.markSprite.load(getResourceBytes(14), 0);
                GameState.frameSprite = new Sprite();
                GameState.frameSprite.load(getResourceBytes(10), 0);
                GameState.frameSprite.buildModuleImages(0, 0, -1, -1);
                GameView.loadIcons();
                GameState.arrowSprite = new Sprite();
                GameState.arrowSprite.load(getResourceBytes(11), 0);
                GameState.arrowSprite.buildModuleImages(0, 0, -1, -1);
                GameState.cornerSprite = new Sprite();
                GameState.cornerSprite.load(getResourceBytes(15), 0);
                GameState.iconSprite.buildModuleImages(0, 0, -1, -1);
                GameState.iconSprite.freeImageData();
                GameState.levelSprite.buildModuleImages(0, 0, -1, -1);
                GameState.levelSprite.freeImageData();
                GameState.markSprite.buildModuleImages(0, 0, -1, -1);
                GameState.markSprite.freeImageData();
                break;

            case 26: // '\032'
                GameState.textFont = new Sprite();
                GameState.textFont.load(getResourceBytes(4), 0);
                // Module images are built for every palette of each font; spacing is then set per
                // font, 1 for boldFont, -1 for menuFont and 0 for the rest.
                for (int i = 0; i < GameState.textFont.paletteCount; i++)
                {
                    GameState.textFont.buildModuleImages(i, 0, -1, -1);
                }

                GameState.textFont.setCharSpacing(0);
                GameState.titleFont = new Sprite();
                GameState.titleFont.load(getResourceBytes(5), 0);
                for (int i = 0; i < GameState.titleFont.paletteCount; i++)
                {
                    GameState.titleFont.buildModuleImages(i, 0, -1, -1);
                }

                GameState.titleFont.setCharSpacing(0);
                GameState.boldFont = new Sprite();
                GameState.boldFont.load(getResourceBytes(6), 0);
                for (int i = 0; i < GameState.boldFont.paletteCount; i++)
                {
                    GameState.boldFont.buildModuleImages(i, 0, -1, -1);
                }

                GameState.boldFont.setCharSpacing(1);
                GameState.menuFont = new Sprite();
                GameState.menuFont.load(getResourceBytes(7), 0);
                for (int i = 0; i < GameState.menuFont.paletteCount; i++)
                {
                    GameState.menuFont.buildModuleImages(i, 0, -1, -1);
                }

                GameState.menuFont.setCharSpacing(-1);
                GameState.smallFont = new Sprite();
                GameState.smallFont.load(getResourceBytes(8), 0);
                for (int i = 0; i < GameState.smallFont.paletteCount; i++)
                {
                    GameState.smallFont.buildModuleImages(i, 0, -1, -1);
                }

                GameState.smallFont.setCharSpacing(0);
                break;

            case 27: // '\033'
                // Entries 20..26 become little-endian int tables, 27 is widened unsigned into
                // sqrtTable for sqrtFixed, 16 becomes signed shorts for sinTable, and 19 stays raw
                // bytes that atan2Table reads unsigned. The pack is dropped at the end, so every
                // entry needed later must be taken before that.
                Sprite.charMap = getResourceBytes(9);
                GameState.pathTable = readIntArray(getResourceBytes(23));
                GameState.unitTable = readIntArray(getResourceBytes(20));
                GameState.moveTable = readIntArray(getResourceBytes(22));
                GameState.costTable = readIntArray(getResourceBytes(21));
                GameState.rangeTable = readIntArray(getResourceBytes(24));
                GameState.damageTable = readIntArray(getResourceBytes(25));
                GameState.bonusTable = readIntArray(getResourceBytes(26));
                byte sqrtBytes[] = getResourceBytes(27);
                GameState.sqrtTable = new int[sqrtBytes.length];
                for (int i = sqrtBytes.length - 1; i >= 0; i--)
                {
                    GameState.sqrtTable[i] = sqrtBytes[i] & 0xff;
                }

                sqrtBytes = null;
                GameState.levelData = getResourceBytes(28);
                GameState.mapLayout = getResourceBytes(29);
                GameState.sinTable = readShortArray2(getResourceBytes(16));
                GameState.atanTable = getResourceBytes(19);
                resetStreamTables();
                break;

            case 28: // '\034'
                loadPackedData("/sp");
                // Entry 0 is the string bytes and entry 1 the offset header.
                loadTextTable(getResourceBytes(0), getResourceBytes(1));
                break;

            case 29: // '\035'
                // Keeps the splash on screen for at least five seconds.
                if (System.currentTimeMillis() - GameState.splashStart < 5000L)
                {
                    GameState.screenTimer--;
                    break;
                }
                GameState.titleFont.setLineSpacing(4);
                GameState.boldFont.setLineSpacing(6);
                GameState.textFont.setLineSpacing(4);
                GameState.textFont.setLineSpacing(4);
                GameState.menuFont.setLineSpacing(4);
                GameState.textFont.setLineSpacing(4);
                GameState.smallFont.setLineSpacing(4);
                // setScene resets screenTimer to -1, which stops drawLoading painting; the splash
                // sprite is released and splashStart restarted.
                setScene(100);
                GameState.splashStart = System.currentTimeMillis();
                GameState.splash = null;
                GameState.introDone = true;
                // menuText comes from string 19 + menuIdx, so menuIdx must be set by now.
                GameState.menuText = getString(19 + GameState.menuIdx);
                break;

            default:
                break;
        }
    }

    // Renders a sprite frame to an RGB array, making the magenta background transparent.
    static int[] renderBitmap(Sprite resource, int frameIdx)
    {
        // Frame bounds come back in 16.16 and set GameState.imgWidth and imgHeight, the row width
        // of the returned array. The frame is drawn offset by minus its left and top so the
        // bounding box starts at (0, 0).
        int bounds[] = new int[4];
        resource.getFrameBounds(bounds, frameIdx, 0, 0, 0, 0, 0);
        GameState.imgWidth = bounds[2] - bounds[0] >> 16;
        GameState.imgHeight = bounds[3] - bounds[1] >> 16;
        Image img = Image.createImage(GameState.imgWidth, GameState.imgHeight);
        Graphics g = img.getGraphics();
        g.setColor(16711935);
        g.fillRect(0, 0, GameState.imgWidth, GameState.imgHeight);
        CameraController.drawCenteredSprite(g, frameIdx, -(bounds[0] >> 16), -(bounds[1] >> 16));
        int bmp[] = new int[GameState.imgWidth * GameState.imgHeight];
        img.getRGB(bmp, 0, GameState.imgWidth, 0, 0, GameState.imgWidth, GameState.imgHeight);
        // getDisplayColor gives the colour the device actually stores for the fill, so the test
        // still matches on screens with fewer colour bits; matching pixels have their alpha byte
        // cleared and the rest keep the alpha getRGB returned.
        int fixedColor = g.getDisplayColor(16711935);
        for (int i = 0; i < bmp.length; i++)
        {
            if ((bmp[i] & 0xffffff) == fixedColor)
            {
                bmp[i] &= 0xffffff;
            }
        }

        return bmp;
    }

    // Blends color a over b using a's alpha byte.
    static int blendColor(int a, int b)
    {
        // Each channel is weighted in place, a's by its alpha aa and b's by 256 - aa, masked one
        // byte above its home position and shifted down 8 at the end. aa = 0 gives b's RGB
        // unchanged; aa = 255 gives a's channel times 255 plus b's once, over 256.
        int aa = (a >> 24) & 0xff;
        int ar = a & 0xff0000;
        int ag = a & 0xff00;
        int ab = a & 0xff;
        int ia = 256 - aa;
        int ir = b & 0xff0000;
        int ig = b & 0xff00;
        int ib = b & 0xff;
        return (((ir * ia + ar * aa) & 0xff000000) | ((ig * ia + ag * aa) & 0xff0000) | ((ib * ia + ab * aa) & 0xff00)) >> 8;
    }

    static void setColorOf(Graphics g, int color)
    {
        g.setColor(color);
    }

    static void drawTextColored(Graphics g, Sprite font, String text, int x, int y, int anchor, int unused, int color)
    {
        // The palette stays selected on the font after drawing.
        font.setPalette(color);
        font.drawText(g, text, x, y, anchor);
    }

    static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static void setScene(int scene)
    {
        // screenTimer -1 makes drawLoading return at once.
        GameState.prevScreenId = GameState.screenId;
        GameState.screenId = scene;
        GameState.screenTimer = -1;
    }

    static boolean alwaysFalse(int i)
    {
        return false;
    }

    static boolean alwaysFalse2(int i)
    {
        return false;
    }

    static boolean alwaysFalse3(int i)
    {
        return false;
    }

    static void noopRender(Graphics g)
    {
    }

    static void resetSlot(int slot)
    {
        // Clears the values setSlotFull and stepSlotValue use; moveStep is left as it was.
        GameState.moveStart[slot] = GameState.moveCur[slot] = GameState.moveTarget[slot] = GameState.moveFlags[slot] = 0;
        GameState.moving[slot] = false;
    }

    static void setSlotSequence(int slot, int sequence)
    {
        if (GameState.actors[slot] == null)
        {
            return;
        } else
        {
            GameState.actors[slot].setSequenceIndex(sequence);
            return;
        }
    }

    static void initSlots()
    {
        // Fills actor slots 0..2 and 4..11 with sequences from sprites 16 and 20; 262144 is
        // 0x40000, so every one keeps advancing past the end of its sequence in updateSlot, with
        // transform 0.
        setSlotAll(0, 16, 0, 262144);
        setSlotAll(11, 20, 0, 262144);
        setSlotAll(2, 20, 1, 262144);
        setSlotAll(1, 20, 2, 262144);
        setSlotAll(4, 20, 3, 262144);
        setSlotAll(5, 20, 4, 262144);
        setSlotAll(6, 20, 5, 262144);
        setSlotAll(7, 20, 6, 262144);
        setSlotAll(8, 20, 7, 262144);
        setSlotAll(9, 20, 8, 262144);
        setSlotAll(10, 20, 9, 262144);
    }

    static void setSlotAll(int slot, int sprite, int entry, int flags)
    {
        // The slot's Cursor is reused when present. The low byte of flags becomes the transform
        // and the other bits go to actorFlags together with 0x20000, the in-use bit that
        // isSlotInUse and updateFirstFree test. When the slot was the first free one,
        // firstFreeSlot moves past it.
        if (GameState.actors[slot] == null)
        {
            GameState.actors[slot] = new Cursor();
        }
        GameState.actors[slot].attachSequence(GameState.sprites[sprite], entry);
        GameState.actors[slot].setTransform(flags & 0xff);
        GameState.actorFlags[slot] = 0x20000 | (flags & 0xffffff00);
        if (slot == GameState.firstFreeSlot)
        {
            updateFirstFree(slot);
        }
    }

    static void clearSlot(int slot)
    {
        // Empties the slot and lets updateFirstFree move firstFreeSlot down to it when it is
        // lower.
        GameState.actors[slot] = null;
        GameState.actorFlags[slot] = 0;
        updateFirstFree(slot);
    }

    // Advances firstFreeSlot to the next slot without the in-use bit.
    static void updateFirstFree(int slot)
    {
        // A freed slot below firstFreeSlot becomes the new value; the scan then moves upward past
        // slots with the in-use bit, stopping at 44 when every slot from there up is taken.
        // Example: firstFreeSlot 5 with slots 5 and 6 in use ends at 7.
        if (slot < GameState.firstFreeSlot)
        {
            GameState.firstFreeSlot = slot;
        }
        while (GameState.firstFreeSlot < 44)
        {
            if ((GameState.actorFlags[GameState.firstFreeSlot] & 0x20000) == 0)
            {
                break;
            }
            GameState.firstFreeSlot++;
        }
    }

    static void updateSlot(int slot)
    {
        // Nothing moves while GameState.frozen is set. Before the end of its sequence an actor
        // advances by frameTime; at the end, flag 0x80000 removes it, flag 0x40000 keeps it
        // advancing, and otherwise it stays on the last frame. 0x80000 wins when both are set.
        if (GameState.frozen)
        {
            return;
        }
        if (GameState.actors[slot] == null)
        {
            return;
        }
        if (GameState.actors[slot].isAtSequenceEnd())
        {
            if ((GameState.actorFlags[slot] & 0x80000) != 0)
            {
                clearSlot(slot);
            } else
            if ((GameState.actorFlags[slot] & 0x40000) != 0)
            {
                GameState.actors[slot].advance(GameState.frameTime);
                return;
            }
        } else
        {
            GameState.actors[slot].advance(GameState.frameTime);
        }
    }

    public static void drawLoading(Graphics g)
    {
        // screenTimer serves as the loading step: below 0 nothing is drawn, 0..21 show a progress
        // bar, 22 and above a blinking prompt. The background, title and panel are repainted only
        // on step 0 or while redrawPending is non-zero; the background is painted into bufferImage
        // once while dirty is set and then copied.
        if (GameState.screenTimer < 0)
        {
            return;
        }
        if (GameState.redrawPending != 0 || GameState.screenTimer == 0)
        {
            if (GameState.dirty)
            {
                GameState.frameSprite.paintFrame(GameState.bufferGraphics, 3, 160, 120, 0, 0, 0);
                GameState.dirty = false;
            }
            g.drawImage(GameState.bufferImage, 0, 0, 0);
            GameState.frameSprite.paintFrame(g, 6, 265, 2, 0, 0, 0);
            String title = "";
            // The title is the mission name for game type 5 and fixed strings 10 or 12 for types 0
            // and 1; other types show no title.
            if (GameState.gameType == 5)
            {
                title = getString(GameState.missions[GameState.courseIndex][GameState.missionIndex][0]);
            } else
            if (GameState.gameType == 0)
            {
                title = getString(10);
            } else
            if (GameState.gameType == 1)
            {
                title = getString(12);
            }
            GameState.titleFont.setPalette(0);
            GameState.titleFont.drawText(g, title, 160, 14, 3);
            drawLoadingPanel(g);
            GameState.redrawPending = 0;
        }
        String msg = "";
        // From step 22 the prompt shows while getCounter() % 20 is 11..19, 9 frames in 20, and
        // redrawPending is set to -1, non-zero, so the full panel is repainted on every call
        // beneath it.
        if (GameState.screenTimer >= 22)
        {
            // Blinking prompt once loading is done.
            if (getCounter() % 20 > 10)
            {
                msg = getString(83);
                GameState.textFont.setPalette(0);
                GameState.textFont.drawText(g, msg, 160, 221, 33);
            }
            GameState.redrawPending = -1;
        } else
        {
            // The bar's second frame is clipped to w * screenTimer / 21 pixels from its left edge,
            // so it fills as the step goes from 0 to 21: step 7 shows a third. The clip is then
            // reset to the whole 320 by 240 screen.
            GameState.sprites[29].paintFrame(g, 0, 160, 225, 0, 0, 0);
            int w = GameState.sprites[29].getFrameWidth(1);
            int h = GameState.sprites[29].getFrameHeight(0);
            setClipRect(g, 160 - w / 2, 225, w * GameState.screenTimer / 21, h);
            GameState.sprites[29].paintFrame(g, 1, 160, 225, 0, 0, 0);
            setClipRect(g, 0, 0, 320, 240);
            msg = getString(82) + "...";
            // The text is measured with all three dots so Sprite.textWidth, and with it the left
            // edge, stays fixed; the substring then keeps screenTimer & 3 dots, cycling 0 to 3.
            GameState.textFont.measureText(msg);
            msg = msg.substring(0, msg.length() - 3 + (GameState.screenTimer & 3));
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, msg, 320 - Sprite.textWidth >> 1, 220, 36);
        }
    }

    static boolean hasState()
    {
        return 0 != GameState.state;
    }

    static boolean slotDone(int slot)
    {
        // An empty slot counts as finished.
        if (GameState.actors[slot] == null)
        {
            return true;
        } else
        {
            return GameState.actors[slot].isAtSequenceEnd();
        }
    }

    static boolean isSlotMoving(int slot)
    {
        return GameState.moving[slot];
    }

    static boolean isSlotInUse(int slot)
    {
        return (GameState.actorFlags[slot] & 0x20000) != 0;
    }

    static boolean isKeyPressed(int mask)
    {
        return (GameState.keysPressed & mask) != 0;
    }

    static boolean hasFlag28(int idx)
    {
        // Tests the top four bits of slotStates; maskBits returns the other 28.
        return (GameState.slotStates[idx] & 0xf0000000) != 0;
    }

    static void setState(int value)
    {
        // States 1 and 2 get a timer of 3 for tickTimer to count down; every other state gets -1.
        GameState.state = value;
        switch (GameState.state)
        {
            case 1: // '\001'
            case 2: // '\002'
                GameState.stateTimer = 3;
                break;

            default:
                GameState.stateTimer = -1;
                break;
        }
    }

    static void unlockSecret()
    {
        GameState.secretUnlocked = true;
    }

    static void setStateZero()
    {
        setState(0);
    }

    static int gridIndex(int idx)
    {
        // Maps an index in a 6-wide grid onto the left half of a 12-wide one: 7 (row 1, column 1)
        // becomes 13.
        return idx / 6 * 12 + idx % 6;
    }

    static int maskBits(int idx)
    {
        return GameState.slotStates[idx] & 0xfffffff;
    }

    static int slotValue(int idx)
    {
        // Movement values carry 10 fractional bits, so this returns the whole part: 5120 gives 5.
        return GameState.moveCur[idx] >> 10;
    }

    static int slotTarget(int idx)
    {
        return GameState.moveTarget[idx] >> 10;
    }

    static int slotDelta(int idx)
    {
        return GameState.moveTarget[idx] - GameState.moveStart[idx] >> 10;
    }

    static int shl4(int v)
    {
        return v * 16;
    }

    static int shl16(int v)
    {
        return v << 16;
    }

    static int div16(int v)
    {
        return v / 16;
    }

    static int div16b(int v)
    {
        return v / 16;
    }

    static int mod16(int v)
    {
        return v % 16;
    }

    static int mod16b(int v)
    {
        return v % 16;
    }

    static int halfPlus20(int v)
    {
        return (v >> 1) + 20;
    }

    static int packIndex(int a, int b)
    {
        // Eight b values per a: (2, 3) gives 19.
        return (a << 3) + b;
    }

    static int shr4(int v)
    {
        return v >> 4;
    }

    static int shr4b(int v)
    {
        return v >> 4;
    }

    static int lowNibble(int v)
    {
        return v & 0xf;
    }

    static int lowNibble2(int v)
    {
        return v & 0xf;
    }

    static int nibbleBits(int v)
    {
        return v >> 4 & 0xf;
    }

    static int bits0(int v)
    {
        return v >> 0 & 0xf;
    }

    static int bits8(int v)
    {
        return v >> 8 & 0xf;
    }

    static int bits12(int v)
    {
        return v >> 12 & 0xf;
    }

    // Mask with bits low..high set.
    static int makeMask(int low, int high)
    {
        // Example low 2, high 4: ~3 & 31 is binary 11100, which is 28.
        return ~((1 << low) - 1) & ((1 << high + 1) - 1);
    }

    static int minInt(int a, int b)
    {
        return a > b ? b : a;
    }

    static int screenQuarter()
    {
        return GameState.viewOffset >> 2;
    }

    static int getHigh16(int v)
    {
        return v >> 16;
    }

    static int square100(int v)
    {
        // v squared over 100, truncated: 15 gives 2.
        return v * v / 100;
    }

    static int abs(int v)
    {
        return v >= 0 ? v : -v;
    }

    static int maxInt(int a, int b)
    {
        return a >= b ? a : b;
    }

    static int randomRange(int min, int max)
    {
        // Inclusive at both ends: min plus 0..(max - min); drawLoadingPanel uses 85..95 to pick
        // one of eleven strings.
        return min + abs(GameState.random.nextInt()) % (max - min + 1);
    }

    static int viewOffset()
    {
        return 320 + GameState.viewOffset;
    }

    static int getCounter()
    {
        return GameState.frameCount;
    }

    static int getScene()
    {
        return GameState.screenId;
    }

    static int getSceneState()
    {
        return GameState.screenTimer;
    }

    static int addSlot(int sprite, int entry, int frame, int flags)
    {
        // Returns -1 when all 44 slots are taken; otherwise builds a new Cursor in firstFreeSlot,
        // starts it at frame, splits flags as setSlotAll does, moves firstFreeSlot on and returns
        // the slot used.
        if (GameState.firstFreeSlot >= 44)
        {
            return -1;
        }
        GameState.actors[GameState.firstFreeSlot] = new Cursor();
        GameState.actors[GameState.firstFreeSlot].attachSequence(GameState.sprites[sprite], entry);
        GameState.actors[GameState.firstFreeSlot].setFrameIndex(frame);
        GameState.actors[GameState.firstFreeSlot].setTransform(flags & 0xff);
        GameState.actorFlags[GameState.firstFreeSlot] = 0x20000 | (flags & 0xffffff00);
        int slot = GameState.firstFreeSlot;
        updateFirstFree(slot);
        return slot;
    }

    static void drawSlot(int slot, Graphics g, int x, int y)
    {
        if (GameState.actors[slot] == null)
        {
            return;
        }
        if (slot == 0)
        {
            // Slot 0 is shifted horizontally by scrollX; other slots are drawn at x, y as given.
            x += GameState.scrollX;
        }
        GameState.actors[slot].setPosition(x, y);
        GameState.actors[slot].paint(g);
    }

    static void drawIfVisible(int slot, Graphics g, int x, int y)
    {
        // Draws before advancing, so the frame shown is the one current on entry; a slot without
        // the 0x20000 bit is neither drawn nor advanced.
        if (!isSlotInUse(slot))
        {
            return;
        } else
        {
            drawSlot(slot, g, x, y);
            updateSlot(slot);
            return;
        }
    }

    static boolean stepSlotValue(int slot)
    {
        // Flag 4 means the value was set at once, so there is nothing to step. Without flag 1, or
        // once stopped, moving is returned as it stands. Otherwise moveCur moves one moveStep
        // towards moveTarget and snaps onto it when less than a step remains, which ends the move:
        // start 0, target 10240 and step 640 reach the target on the sixteenth call.
        if ((GameState.moveFlags[slot] & 4) != 0)
        {
            return false;
        }
        if ((GameState.moveFlags[slot] & 1) == 0 || !GameState.moving[slot])
        {
            return GameState.moving[slot];
        }
        if (abs(GameState.moveCur[slot] - GameState.moveTarget[slot]) < abs(GameState.moveStep[slot]))
        {
            GameState.moveCur[slot] = GameState.moveTarget[slot];
        } else
        {
            GameState.moveCur[slot] += GameState.moveStep[slot];
        }
        if (GameState.moveCur[slot] == GameState.moveTarget[slot])
        {
            GameState.moving[slot] = false;
        }
        return GameState.moving[slot];
    }

    static void setSlotFull(int slot, int value, int flags, int duration)
    {
        // value is in whole units, stored with 10 fractional bits. Flag 4 puts moveCur straight on
        // the target and clears moving; otherwise the move starts from the current moveCur. With
        // flag 1 the step is the distance over 1024 / duration ticks, duration 0 meaning 64: 0 to
        // 10 with duration 64 gives 16 ticks of 640.
        GameState.moving[slot] = (flags & 4) == 0;
        if (!GameState.moving[slot])
        {
            GameState.moveCur[slot] = value << 10;
        }
        GameState.moveStart[slot] = GameState.moveCur[slot];
        GameState.moveTarget[slot] = value << 10;
        GameState.moveFlags[slot] = flags;
        if ((flags & 1) != 0)
        {
            if (duration == 0)
            {
                duration = 64;
            }
            int ticks = 1024 / duration;
            GameState.moveStep[slot] = (GameState.moveTarget[slot] - GameState.moveStart[slot]) / ticks;
        }
    }

    static boolean tickTimer()
    {
        // Returns false with no state. States 1 and 2 count their timer 3, 2, 1, 0; the call that
        // finds it at 0 moves state 1 to 2 and state 2 back to 0. After setState(1), calls 1..3
        // return true, calls 4..7 false while in state 2, and call 8 true as state 0 begins. A
        // state above 2 returns to 0 on its first call and a negative one rises by one per call.
        if (!hasState())
        {
            return false;
        }
        if (GameState.stateTimer <= 0)
        {
            if (GameState.state >= 2)
            {
                setStateZero();
            } else
            if (GameState.state == 1)
            {
                setState(2);
            } else
            {
                setState(GameState.state + 1);
            }
        } else
        {
            GameState.stateTimer--;
        }
        return GameState.state != 2;
    }

    // Tracks two secret key sequences.
    static void checkSecretCodes()
    {
        // Each sequence moves on only when its next expected key is newly pressed this frame.
        // Other keys leave both positions alone, except a press including mask 32 or 0x4000 (codes
        // '5' and -5 in keyMask) that matched neither, which resets both. Completing A unlocks the
        // secret; completing B starts level 5 when in a level, clears the board arrays and saves.
        boolean handled = false;
        if (isKeyPressed(GameState.keySeqA[GameState.keySeqAPos]))
        {
            handled = true;
            GameState.keySeqAPos++;
            if (GameState.keySeqAPos == GameState.keySeqA.length)
            {
                unlockSecret();
                GameState.keySeqAPos = 0;
                CameraController.showMessage(getString(3), null, -1, 120, 3, true, 30);
            }
        }
        if (isKeyPressed(GameState.keySeqB[GameState.keySeqBPos]))
        {
            handled = true;
            GameState.keySeqBPos++;
            if (GameState.keySeqBPos == GameState.keySeqB.length)
            {
                if (GameState.inLevel)
                {
                    GameView.startLevel(5);
                }
                GameView.resetBoardArrays();
                GameState.keySeqBPos = 0;
                GameView.saveGame(true);
                CameraController.showMessage(getString(4), null, -1, 120, 3, true, 30);
            }
        }
        if (isKeyPressed(32 | 0x4000) && !handled)
        {
            GameState.keySeqAPos = 0;
            GameState.keySeqBPos = 0;
        }
    }

    static void resetInput(int keyRepeatTime)
    {
        // Clears every input set so no key counts as held, pressed or released, and loads
        // inputTimer with keyRepeatTime for updateInputState to count down.
        GameState.inputTimer = keyRepeatTime;
        GameState.inputNow = 0;
        GameState.keysPressed = 0;
        GameState.inputUp = 0;
        GameState.keysHeld = 0;
        GameState.inputPressedNew = 0;
        GameState.inputHeldMask = 0;
    }

    public static void drawLoadingPanel(Graphics g)
    {
        // Three layouts: sprite 30's frame when the current course id is 0, a panel with a random
        // tip outside menu modes 1 and 2, and otherwise a table with one row per turn.
        if (GameState.courseIds[GameState.courseIndex] == 0)
        {
            GameState.sprites[30].paintFrame(g, 0, 160, 120, 0, 0, 0);
        } else
        if (GameState.menuMode != 2 && GameState.menuMode != 1)
        {
            GameView.drawPanel(g, 5, 60, 310, 120);
            GameState.textFont.setPalette(7);
            GameState.textFont.drawText(g, getString(84), 160, 70, 17);
            if (GameState.screenTimer == 0)
            {
                // A tip from strings 85..95 is picked only on step 0 and kept for the rest of the
                // load.
                GameState.randomMsgId = randomRange(85, 95);
            }
            String msg = getString(GameState.randomMsgId);
            short linePos[] = GameState.textFont.wrapText(msg, 304);
            GameState.textFont.setPalette(0);
            GameState.textFont.drawWrappedText(g, msg, linePos, 160, 120, 0, -1, 3);
        } else
        {
            int rows = GameView.getTurnCount();
            // The table is centred in 240 rows at 14 pixels per row plus two rows for the header:
            // 9 rows give h = 154 and top = 43.
            int h = 14 * (rows + 2);
            int top = (240 - h) / 2;
            GameView.drawPanel(g, 1, top, 318, h);
            int y = top - 2 - 4;
            y += 14;
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, getString(19), 9, y, 3);
            GameState.textFont.drawText(g, getString(18), 121, y, 3);
            GameState.textFont.drawText(g, getString(17), 251, y, 3);
            GameState.textFont.drawText(g, getString(163), 298, y, 3);
            y += 2;
            g.setColor(13421772);
            g.fillRect(1, y + 7, 318, 1);
            g.fillRect(17, top, 1, h);
            g.fillRect(225, top, 1, h);
            g.fillRect(277, top, 1, h);
            y += 6;
            for (int i = 0; i < rows; i++)
            {
                y += 14;
                // In game type 0 each row takes its course from holeCourses, otherwise every row
                // uses the current course; the current hole uses palette 1 and the others palette
                // 2.
                int course = GameState.gameType == 0 ? GameState.holeCourses[i] : GameState.courseIndex;
                int unitType = GameView.getSlotHole(i);
                if (i == GameState.currentHole)
                {
                    GameState.menuFont.setPalette(1);
                } else
                {
                    GameState.menuFont.setPalette(2);
                }
                GameState.menuFont.drawText(g, "" + (i + 1), 9, y, 3);
                GameState.menuFont.drawText(g, getString(36 + GameState.courseIds[course]), 121, y, 3);
                GameState.menuFont.drawText(g, "" + (unitType + 1), 251, y, 3);
                GameState.menuFont.drawText(g, "" + GameState.holePar(course, unitType), 298, y, 3);
            }

        }
    }

    static void flushCache(int bg)
    {
        resetStreamTables();
    }

    // Stores a rectangle as x, y, width, height.
    static void setRect(int r[], int x, int y, int w, int h)
    {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    // Absolute difference of two angles in degrees, wrapped into 0..180.
    static int angleDistance(int diff)
    {
        // A single wrap, so inputs in -540..540 end in 0..180: 270 becomes -90 and returns 90, and
        // -200 becomes 160.
        if (diff > 180)
        {
            diff -= 360;
        }
        if (diff < -180)
        {
            diff += 360;
        }
        return abs(diff);
    }
}
