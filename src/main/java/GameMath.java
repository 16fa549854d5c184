import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMath implements GameConstants
{
    private static Random random;
    private static int[][] streaks;
    private static int[][] flashes;
    private static int shift;
    private static int mask;
    private static int one;
    private static int piFixed;
    private static final int[] oddInverses;
    private static int[] oddInversesScaled;
    private static final int[] seriesCoefs;
    private static int[] seriesCoefsScaled;
    private static int polyA;
    private static int polyB;
    private static int polyC;
    private static int polyD;
    private static byte[] atanTable;
    private static int degreesPerRadian;
    private static short[] sinTable;
    private static int scale;
    
    /**
     * The sign follows the random value, so the result lies strictly between -n and n; n must not
     * be zero.
     */
    public static int randomSigned(final int n) {
        return GameMath.random.nextInt() % n;
    }
    
    public static int randomInt(final int n) {
        return Math.abs(GameMath.random.nextInt() % n);
    }
    
    /**
     * Lines are clipped above the bottom 16 pixel band; equal start and end rows draw nothing.
     */
    public static void fillTrapezoid(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int min = n6 - n3;
        if (min == 0) {
            return;
        }
        // Edge slopes carry 10 fraction bits.
        final int n7 = (n - n4 << 10) / min;
        final int n8 = (n5 - n2 << 10) / min;
        min = Math.min(min, Engine.screenHeight - 16 - n3);
        for (int i = 0; i < min; ++i) {
            graphics.drawLine(n - (i * n7 >> 10), n3 + i, n2 + (i * n8 >> 10), n3 + i);
        }
    }
    
    /**
     * Sorts the vertices by y into top, middle and bottom, then fills the two halves with 5 pixel
     * high bars, each 3 pixels wider than the span.
     */
    public static void fillTriangleBars(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        int n12 = 0;
        int n13;
        int n14;
        int n15;
        int n16;
        int n17;
        int n18;
        if (n2 > n4 && n2 > n6) {
            n13 = n;
            n14 = n2;
            if (n4 > n6) {
                n15 = n3;
                n16 = n4;
                n17 = n5;
                n18 = n6;
            }
            else {
                n15 = n5;
                n16 = n6;
                n17 = n3;
                n18 = n4;
            }
        }
        else if (n4 > n6) {
            n13 = n3;
            n14 = n4;
            if (n2 > n6) {
                n15 = n;
                n16 = n2;
                n17 = n5;
                n18 = n6;
            }
            else {
                n15 = n5;
                n16 = n6;
                n17 = n;
                n18 = n2;
            }
        }
        else {
            n13 = n5;
            n14 = n6;
            if (n2 > n4) {
                n15 = n;
                n16 = n2;
                n17 = n3;
                n18 = n4;
            }
            else {
                n15 = n3;
                n16 = n4;
                n17 = n;
                n18 = n2;
            }
        }
        // A flat triangle would divide by zero.
        if (n14 == n18) {
            return;
        }
        final int n19 = (n13 - n17 << 10) / (n14 - n18);
        if ((n8 = n14 - n16) != 0) {
            n7 = (n13 - n15 << 10) / n8;
        }
        if ((n10 = n16 - n18) != 0) {
            n9 = (n17 - n15 << 10) / n10;
        }
        // Upper part: from the middle vertex to the top vertex, in 5 pixel bars
        for (int i = 0; i < n8; i += 5) {
            int n20 = n16 + i;
            if (n20 < 0) {
                // Rows above the screen are skipped by jumping straight to row 0.
                i = -n16;
                n20 = 0;
            }
            else if (n20 > Engine.screenHeight - 16) {
                break;
            }
            final int n21 = n15 + (i * n7 >> 10);
            final int n22 = n17 + ((n20 - n18) * n19 >> 10);
            if (n21 > n22) {
                graphics.fillRect(n22 - 1, n20, n21 - n22 + 3, 5);
            }
            else {
                graphics.fillRect(n21 - 1, n20, n22 - n21 + 3, 5);
            }
        }
        // Lower part: from the bottom vertex to the middle vertex
        for (int i = 0; i < n10; i += 5) {
            int n23 = n18 + i;
            if (n23 < 0) {
                i = -n18;
                n23 = 0;
            }
            else if (n23 > Engine.screenHeight - 16) {
                break;
            }
            final int n24 = n17 - (i * n9 >> 10);
            final int n25 = n17 + (i * n19 >> 10);
            if (n24 > n25) {
                graphics.fillRect(n25 - 1, n23, n24 - n25 + 3, 5);
            }
            else {
                graphics.fillRect(n24 - 1, n23, n25 - n24 + 3, 5);
            }
        }
    }
    
    public static int distance(final Entity first, final Entity second) {
        if (first != null && second != null) {
            final int n = first.x - second.x;
            final int n2 = first.y - second.y;
            // Both terms are shifted before squaring so 10 fraction-bit positions keep the square
            // in range; pairs of null give 0.
            return sqrt(n * (n >> 10) + n2 * (n2 >> 10));
        }
        return 0;
    }
    
    /**
     * Segment gap around a closed track, taking the shorter way; wrapping uses length minus one.
     */
    public static int ringDelta(final Entity first, final Entity second, final boolean b) {
        int n;
        if (Math.abs(n = first.segment - second.segment) > GameScreen.segmentData.length / 2) {
            if (n < 0) {
                n = first.segment - second.segment + GameScreen.segmentData.length - 1;
            }
            else {
                n = first.segment - second.segment - GameScreen.segmentData.length + 1;
            }
        }
        return n;
    }
    
    /**
     * Wraps a degree difference into the range -179 to 179; for 350 and 10 it gives -20.
     */
    public static int angleDiff(final int n, final int n2) {
        int n3;
        if ((n3 = n - n2) >= 180) {
            n3 -= 360;
        }
        else if (n3 <= -180) {
            n3 += 360;
        }
        return n3;
    }
    
    /**
     * Streaks keep depth in slot 2, and x and y are projected as value times 60 over depth; spent
     * streaks get a new depth from 128 to 255.
     */
    public static void drawStreaks(final Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            if (GameMath.streaks[i][2] <= 64) {
                final int randomSigned = randomSigned(GameConstants.centerX);
                final int randomInt = randomInt(50);
                GameMath.streaks[i][2] = randomInt(128) + 128;
                GameMath.streaks[i][0] = randomSigned * GameMath.streaks[i][2] / 60;
                GameMath.streaks[i][1] = randomInt * GameMath.streaks[i][2] / 60;
            }
            else {
                GameMath.streaks[i][1] += 32 * sin(10) >> 10;
                GameMath.streaks[i][2] -= 32 * cos(10) >> 10;
            }
        }
        for (int j = 0; j < 10; ++j) {
            final int n14 = GameMath.streaks[j][2];
            final int n15 = GameMath.streaks[j][0];
            final int n16 = GameMath.streaks[j][1];
            final int n17 = n15 * 60 / n14;
            final int n18 = n16 * 60 / n14;
            final int n19 = n16 + (4 * sin(10) >> 10);
            final int n20 = n14 - (4 * cos(10) >> 10);
            final int n21 = n15 * 60 / n20;
            final int n22 = n19 * 60 / n20;
            graphics.setColor(12303291);
            graphics.drawLine(n17 + GameConstants.centerX, n18, n21 + GameConstants.centerX, n22);
        }
    }
    
    /**
     * Each flash appears for one frame only and is cleared straight after drawing.
     */
    public static void drawFlashes(final Graphics graphics) {
        for (int i = 0; i < 20; ++i) {
            if (GameMath.flashes[i][0] == 0 && randomInt(2) == 0) {
                GameMath.flashes[i][0] = 1;
                final int n = i * 18 + randomSigned(10);
                final int inner = Engine.randomBetween(Engine.screenHeight / 3, Engine.screenHeight >> 1);
                GameMath.flashes[i][1] = (Engine.screenWidth >> 1) + (inner * GameMath.cos(n) >> 10);
                GameMath.flashes[i][2] = (Engine.screenHeight >> 1) + (inner * GameMath.sin(n) >> 10);
                final int length = Engine.randomBetween(Engine.screenHeight >> 1, (Engine.screenHeight >> 1) + (Engine.screenHeight >> 3));
                GameMath.flashes[i][3] = GameMath.flashes[i][1] + (length * GameMath.cos(n) >> 10);
                GameMath.flashes[i][4] = GameMath.flashes[i][2] + (length * GameMath.sin(n) >> 10);
                GameMath.flashes[i][5] = 1;
            }
        }
        for (int j = 0; j < 20; ++j) {
            if (GameMath.flashes[j][0] == 1) {
                graphics.setColor(16777215);
                graphics.drawLine(GameMath.flashes[j][1], GameMath.flashes[j][2], GameMath.flashes[j][3], GameMath.flashes[j][4]);
                GameMath.flashes[j][0] = 0;
            }
        }
    }
    
    // Rescales the 16.16 fixed-point constants to the given number of fraction bits
    private static void setPrecision(final int shift) {
        // Out-of-range precision is ignored and leaves the earlier constants in place.
        if (shift > 13 || shift < 0) {
            return;
        }
        GameMath.shift = shift;
        // Constants are stored with 16 fraction bits; at 10 bits pi becomes 205887 shifted down by
        // 6, which is 3216.
        GameMath.piFixed = 205887 >> 16 - shift;
        GameMath.one = 1 << shift;
        GameMath.polyA = -1228 >> 16 - shift;
        GameMath.polyB = 4866 >> 16 - shift;
        GameMath.polyC = 13901 >> 16 - shift;
        GameMath.polyD = 102939 >> 16 - shift;
        for (int i = 0; i < GameMath.oddInverses.length; ++i) {
            GameMath.oddInversesScaled[i] = GameMath.oddInverses[i] >> 16 - shift;
        }
        for (int j = 0; j < GameMath.seriesCoefs.length; ++j) {
            GameMath.seriesCoefsScaled[j] = GameMath.seriesCoefs[j] >> 16 - shift;
        }
        GameMath.mask = GameMath.one - 1;
        GameMath.degreesPerRadian = divFixed(180 << GameMath.shift, GameMath.piFixed);
    }
    
    /**
     * Splits both magnitudes into whole and fraction parts so the product avoids 32-bit overflow
     * as far as possible.
     */
    private static int mulFixed(int n, int n2) {
        if (n == 0 || n2 == 0) {
            return 0;
        }
        boolean b = false;
        boolean b2 = false;
        if (n < 0) {
            b = true;
            n = -n;
        }
        if (n2 < 0) {
            b2 = true;
            n2 = -n2;
        }
        int n3 = (n >> GameMath.shift) * (n2 >> GameMath.shift) << GameMath.shift;
        n3 = n3 + (n & GameMath.mask) * (n2 >> GameMath.shift) + (n >> GameMath.shift) * (n2 & GameMath.mask) + ((n & GameMath.mask) * (n2 & GameMath.mask) >> GameMath.shift);
        if (b ^ b2) {
            n3 = -n3;
        }
        return n3;
    }
    
    /**
     * Division by zero saturates to the largest magnitude with the dividend's sign.
     */
    private static int divFixed(int n, int n2) {
        if (n == 0) {
            return 0;
        }
        if (n2 == 0) {
            if (n < 0) {
                return -2147483647;
            }
            return Integer.MAX_VALUE;
        }
        else {
            boolean b = false;
            boolean b2 = false;
            if (n < 0) {
                b = true;
                n = -n;
            }
            if (n2 < 0) {
                b2 = true;
                n2 = -n2;
            }
            int n3 = 0;
            int n4 = 0;
            // Normalises the dividend up and strips trailing zero bits from the divisor to keep
            // precision before the integer divide.
            while ((n & 1 << 30 - n3) == 0) {
                ++n3;
            }
            while ((n2 & 1 << n4) == 0) {
                ++n4;
            }
            final int n5 = GameMath.shift - (n3 + n4);
            n = (n << n3) / (n2 >> n4);
            if (n5 > 0) {
                n <<= n5;
            }
            else {
                n >>= -n5;
            }
            if (b ^ b2) {
                n = -n;
            }
            return n;
        }
    }
    
    /**
     * Eight Newton steps from a start of (n + 1) / 2; the result has the current fraction bits.
     */
    public static int sqrt(final int n) {
        int n2 = n + GameMath.one >> 1;
        for (int i = 0; i < 8; ++i) {
            n2 = n2 + divFixed(n, n2) >> 1;
        }
        return n2;
    }
    
    /**
     * Degrees from the second point to the first; the exact axes give 0, 90, 180 or 270.
     */
    public static int angleBetween(int n, int n2, int n3, int n4) {
        boolean b = true;
        boolean b2 = true;
        int i = n - n3;
        int n5 = n2 - n4;
        if (i == 0) {
            if (n5 >= 0) {
                return 0;
            }
            return 180;
        }
        else if (n5 == 0) {
            if (i >= 0) {
                return 270;
            }
            return 90;
        }
        else {
            if (n5 < 0) {
                b2 = false;
            }
            if (i < 0) {
                b = false;
            }
            int n6 = Math.abs(i);
            int n7 = Math.abs(n5);
            int n8 = n6 + n7;
            // Each share of the summed distance is scaled to 0 to 19 to index the table.
            n6 = n6 * 20 / n8;
            n7 = n7 * 20 / n8;
            int n9;
            if (b || b2) {
                if (b) {
                    if (!b2) {
                        n9 = 180 + GameMath.atanTable[n6 * 20 + n7];
                    }
                    else {
                        n9 = 270 + GameMath.atanTable[n7 * 20 + n6];
                    }
                }
                else {
                    n9 = GameMath.atanTable[n6 * 20 + n7];
                }
            }
            else {
                n9 = 90 + GameMath.atanTable[n7 * 20 + n6];
            }
            return n9;
        }
    }
    
    // Angles in degrees for a 20x20 grid of quantized |dx| and |dy| shares
    public static void buildAtanTable() {
        // The table is built with 10 fraction bits, leaving that precision in place afterwards.
        setPrecision(10);
        GameMath.atanTable = new byte[400];
        int n = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                // Ratio of cell indices plus one, so no cell divides by zero.
                final int ratio = (i + 1 << 10) / (j + 1);
                final int sqrt = sqrt(GameMath.one + mulFixed(ratio, ratio));
                final int quotient = divFixed(ratio, sqrt);
                boolean b = false;
                int n2;
                if (quotient < 0) {
                    b = true;
                    n2 = -quotient;
                }
                else {
                    n2 = quotient;
                }
                final int sqrt3 = sqrt(GameMath.one - n2);
                final int mulFixed = mulFixed(mulFixed(mulFixed(GameMath.polyA, n2) + GameMath.polyB, n2) - GameMath.polyC, n2) + GameMath.polyD;
                int mulFixed2 = GameMath.piFixed / 2 - mulFixed(sqrt3, mulFixed);
                if (b) {
                    mulFixed2 = -mulFixed2;
                }
                // Radians are turned into degrees and rounded before dropping the fraction bits.
                GameMath.atanTable[n] = (byte)(mulFixed(mulFixed2, GameMath.degreesPerRadian) + 512 >> 10);
                ++n;
            }
        }
    }
    
    /**
     * Generates sine for 0 to 90 in steps of one degree by integer recurrence, then mirrors it for
     * the other quadrants.
     */
    public static void buildSineTable() {
        GameMath.sinTable = new short[360];
        int n = 58368;
        int n2 = 0;
        for (int i = 0; i <= 90; ++i) {
            final int n3 = n2 / 57;
            GameMath.sinTable[i] = (short)n3;
            n -= n3;
            n2 += n / 57;
        }
        for (int j = 1; j <= 90; ++j) {
            GameMath.sinTable[j + 90] = GameMath.sinTable[90 - j];
        }
        for (int k = 1; k < 180; ++k) {
            GameMath.sinTable[k + 180] = (short)(-GameMath.sinTable[k]);
        }
    }
    
    /**
     * Any degree value, negative included, maps to an index from 0 to 359.
     */
    public static int sin(int n) {
        if (n >= 360) {
            n %= 360;
        }
        else if (n < 0) {
            if (n < -360) {
                n %= 360;
            }
            n = (n + 360) % 360;
        }
        return GameMath.sinTable[n];
    }
    
    /**
     * Cosine is sine shifted by 90 degrees.
     */
    public static int cos(int n) {
        n += 90;
        if (n >= 360) {
            n %= 360;
        }
        else if (n < 0) {
            if (n < -360) {
                n %= 360;
            }
            n = (n + 360) % 360;
        }
        return GameMath.sinTable[n];
    }
    
    public static int max(final int n, final int n2, final int n3) {
        if (n > n2) {
            if (n > n3) {
                return n;
            }
            return n3;
        }
        else {
            if (n2 > n3) {
                return n2;
            }
            return n3;
        }
    }
    
    public static int min(final int n, final int n2, final int n3) {
        if (n < n2) {
            if (n < n3) {
                return n;
            }
            return n3;
        }
        else {
            if (n2 < n3) {
                return n2;
            }
            return n3;
        }
    }
    
    static {
        GameMath.streaks = new int[10][3];
        GameMath.flashes = new int[20][6];
        GameMath.random = new Random();
        GameMath.shift = 0;
        GameMath.mask = 0;
        GameMath.piFixed = 0;
        oddInverses = new int[] { 43690, 26214, 18724, 14563, 11916, 10036, 9698 };
        GameMath.oddInversesScaled = new int[GameMath.oddInverses.length];
        seriesCoefs = new int[] { 10922, -182, 4 };
        GameMath.seriesCoefsScaled = new int[GameMath.seriesCoefs.length];
        GameMath.degreesPerRadian = 0;
        GameMath.scale = 1;
        for (int i = 0; i < 4; ++i) {
            GameMath.scale *= 10;
        }
        // Default precision is 13 fraction bits, the highest that setPrecision accepts.
        setPrecision(13);
    }
}
