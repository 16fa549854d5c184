/*
 * Static fixed-point math and effect drawing for the game. Angles are whole degrees: sin and cos
 * read a 360-entry table that buildSineTable must fill first, and callers multiply by the result
 * and shift right by 10. angleBetween reads a 20 by 20 table built by buildAtanTable. The
 * fixed-point helpers share one precision, 13 fraction bits after class load and 10 once
 * buildAtanTable runs, so sqrt and distance use whichever was set last. The filled shapes clip
 * against the screen height minus 16; streaks keep their points in a static array between calls,
 * while each flash lasts a single drawFlashes call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMath implements GameConstants
{
    private static Random random;
    /**
     * Ten streak points as {x, y, depth}; x and y are stored multiplied by depth / 60 so that
     * projecting with 60 / depth recovers the screen offset.
     */
    private static int[][] streaks;
    /**
     * Twenty flash slots as {active, start x, start y, end x, end y, spawn flag}; slot i always
     * aims near i * 18 degrees.
     */
    private static int[][] flashes;
    /**
     * Fraction bits used by mulFixed, divFixed and sqrt; one and mask follow from it in
     * setPrecision.
     */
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
    /**
     * Whole degrees indexed by row * 20 + column, each the angle whose tangent is (row + 1) /
     * (column + 1).
     */
    private static byte[] atanTable;
    private static int degreesPerRadian;
    /**
     * Sine per whole degree 0..359, peaking near 1024 at 90.
     */
    private static short[] sinTable;
    private static int scale;
    
    /**
     * The sign follows the random value, so the result lies strictly between -bound and bound;
     * bound must not be zero.
     */
    public static int randomSigned(final int bound) {
        return GameMath.random.nextInt() % bound;
    }
    
    /**
     * The remainder's magnitude is below bound, so the result lies in 0..bound-1; a bound of zero
     * throws ArithmeticException.
     */
    public static int randomInt(final int bound) {
        return Math.abs(GameMath.random.nextInt() % bound);
    }
    
    /**
     * Draws one horizontal line per row from topY down, moving the left end from topLeft to
     * bottomLeft and the right end from topRight to bottomRight with 10-bit fixed-point slopes.
     * For example, topLeft 50, bottomLeft 40 and 10 rows give a slope of 1024, so row 5 starts at
     * 45. Equal y values draw nothing.
     */
    public static void fillTrapezoid(final Graphics graphics, final int topLeft, final int topRight, final int topY, final int bottomLeft, final int bottomRight, final int bottomY) {
        int rows = bottomY - topY;
        if (rows == 0) {
            return;
        }
        final int leftSlope = (topLeft - bottomLeft << 10) / rows;
        final int rightSlope = (bottomRight - topRight << 10) / rows;
        // The clip comes after the slopes, so visible rows keep the full shape's edges; a topY at
        // or below the clip line draws nothing.
        rows = Math.min(rows, Engine.screenHeight - 16 - topY);
        for (int i = 0; i < rows; ++i) {
            graphics.drawLine(topLeft - (i * leftSlope >> 10), topY + i, topRight + (i * rightSlope >> 10), topY + i);
        }
    }
    
    /**
     * Sorts the vertices so top has the largest y and bottom the smallest. It then fills the
     * triangle with bars 5 pixels tall between the long bottom-to-top edge and the edge through
     * the middle vertex, each bar one pixel wider on both sides.
     */
    public static void fillTriangleBars(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        int upperSlope = 0;
        int upperRows = 0;
        int lowerSlope = 0;
        int lowerRows = 0;
        int topX;
        int topY;
        int midX;
        int midY;
        int bottomX;
        int bottomY;
        if (y1 > y2 && y1 > y3) {
            topX = x1;
            topY = y1;
            if (y2 > y3) {
                midX = x2;
                midY = y2;
                bottomX = x3;
                bottomY = y3;
            }
            else {
                midX = x3;
                midY = y3;
                bottomX = x2;
                bottomY = y2;
            }
        }
        else if (y2 > y3) {
            topX = x2;
            topY = y2;
            if (y1 > y3) {
                midX = x1;
                midY = y1;
                bottomX = x3;
                bottomY = y3;
            }
            else {
                midX = x3;
                midY = y3;
                bottomX = x1;
                bottomY = y1;
            }
        }
        else {
            topX = x3;
            topY = y3;
            if (y1 > y2) {
                midX = x1;
                midY = y1;
                bottomX = x2;
                bottomY = y2;
            }
            else {
                midX = x2;
                midY = y2;
                bottomX = x1;
                bottomY = y1;
            }
        }
        // All three y values are equal, so there is no area, and the long-edge slope would divide
        // by zero.
        if (topY == bottomY) {
            return;
        }
        // X change per unit of y along the long edge, in 10-bit fixed point; bottom (0, 0) and top
        // (20, 40) give (20 << 10) / 40 = 512.
        final int longSlope = (topX - bottomX << 10) / (topY - bottomY);
        // Zero rows when top and middle share y, which leaves the slope at 0 and skips the upper
        // loop; the same holds below for middle and bottom.
        if ((upperRows = topY - midY) != 0) {
            upperSlope = (topX - midX << 10) / upperRows;
        }
        if ((lowerRows = midY - bottomY) != 0) {
            lowerSlope = (bottomX - midX << 10) / lowerRows;
        }
        // Upper part: from the middle vertex to the top vertex, in 5 pixel bars
        for (int i = 0; i < upperRows; i += 5) {
            int barY = midY + i;
            // A bar above y 0 jumps i so barY becomes 0; edgeX below then uses the jumped i, so it
            // stays on its edge.
            if (barY < 0) {
                i = -midY;
                barY = 0;
            }
            else if (barY > Engine.screenHeight - 16) {
                break;
            }
            final int edgeX = midX + (i * upperSlope >> 10);
            // The long edge is measured from the bottom vertex, hence barY - bottomY; with the
            // slope of 512 above, barY 30 gives bottomX + 15.
            final int longX = bottomX + ((barY - bottomY) * longSlope >> 10);
            if (edgeX > longX) {
                graphics.fillRect(longX - 1, barY, edgeX - longX + 3, 5);
            }
            else {
                graphics.fillRect(edgeX - 1, barY, longX - edgeX + 3, 5);
            }
        }
        // Lower part: from the bottom vertex to the middle vertex
        for (int i = 0; i < lowerRows; i += 5) {
            int barY = bottomY + i;
            if (barY < 0) {
                i = -bottomY;
                barY = 0;
            }
            else if (barY > Engine.screenHeight - 16) {
                break;
            }
            // Moves from bottomX toward midX, reaching it when i equals lowerRows.
            final int edgeX = bottomX - (i * lowerSlope >> 10);
            // Here barY - bottomY equals i, so the long edge uses i directly.
            final int longX = bottomX + (i * longSlope >> 10);
            if (edgeX > longX) {
                graphics.fillRect(longX - 1, barY, edgeX - longX + 3, 5);
            }
            else {
                graphics.fillRect(edgeX - 1, barY, longX - edgeX + 3, 5);
            }
        }
    }
    
    /**
     * Squares each difference with one factor shifted right by 10, then takes sqrt. At 10 fraction
     * bits this returns the straight-line distance in the same units: dx 3072 and dy 4096 sum to
     * 25600, and the result is about 5120. Either entity null gives 0.
     */
    public static int distance(final Entity first, final Entity second) {
        if (first != null && second != null) {
            final int dx = first.x - second.x;
            final int dy = first.y - second.y;
            return sqrt(dx * (dx >> 10) + dy * (dy >> 10));
        }
        return 0;
    }
    
    /**
     * Segment difference on a ring of segmentData.length - 1 segments, taken the short way when
     * the plain gap exceeds half the length; with length 101, segments 95 and 5 give 90, which
     * wraps to -10.
     */
    public static int ringDelta(final Entity first, final Entity second, final boolean b) {
        int gap;
        if (Math.abs(gap = first.segment - second.segment) > GameScreen.segmentData.length / 2) {
            if (gap < 0) {
                gap = first.segment - second.segment + GameScreen.segmentData.length - 1;
            }
            else {
                gap = first.segment - second.segment - GameScreen.segmentData.length + 1;
            }
        }
        return gap;
    }
    
    /**
     * Signed difference folded into -180..180; a of 10 and b of 350 give -340, which becomes 20.
     */
    public static int angleDiff(final int a, final int b) {
        int diff;
        if ((diff = a - b) >= 180) {
            diff -= 360;
        }
        else if (diff <= -180) {
            diff += 360;
        }
        return diff;
    }
    
    /**
     * Moves each streak toward the viewer. Each is drawn as a short line from its projection (x *
     * 60 / depth, y * 60 / depth), shifted right by centerX, to the point 4 units further along
     * its motion.
     */
    public static void drawStreaks(final Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            // A respawned streak gets depth 128..255 and x, y scaled by depth / 60, so its first
            // projection lands on the random start point.
            if (GameMath.streaks[i][2] <= 64) {
                final int startX = randomSigned(GameConstants.centerX);
                final int startY = randomInt(50);
                GameMath.streaks[i][2] = randomInt(128) + 128;
                GameMath.streaks[i][0] = startX * GameMath.streaks[i][2] / 60;
                GameMath.streaks[i][1] = startY * GameMath.streaks[i][2] / 60;
            }
            else {
                // One step removes at most 32 depth, since the scaled cosine is at most 1024, so
                // depth stays above 32 and the projections never divide by zero.
                GameMath.streaks[i][1] += 32 * sin(10) >> 10;
                GameMath.streaks[i][2] -= 32 * cos(10) >> 10;
            }
        }
        for (int j = 0; j < 10; ++j) {
            final int depth = GameMath.streaks[j][2];
            final int x = GameMath.streaks[j][0];
            final int y = GameMath.streaks[j][1];
            final int screenX = x * 60 / depth;
            final int screenY = y * 60 / depth;
            final int tailY = y + (4 * sin(10) >> 10);
            final int tailDepth = depth - (4 * cos(10) >> 10);
            final int tailScreenX = x * 60 / tailDepth;
            final int tailScreenY = tailY * 60 / tailDepth;
            graphics.setColor(12303291);
            graphics.drawLine(screenX + GameConstants.centerX, screenY, tailScreenX + GameConstants.centerX, tailScreenY);
        }
    }
    
    /**
     * Each free slot, with a one in two chance, spawns a ray at i * 18 degrees plus -9..9,
     * starting at a random distance from the screen centre and extending further outward. Every
     * active ray is then drawn in white once and freed.
     */
    public static void drawFlashes(final Graphics graphics) {
        for (int i = 0; i < 20; ++i) {
            if (GameMath.flashes[i][0] == 0 && randomInt(2) == 0) {
                GameMath.flashes[i][0] = 1;
                final int angle = i * 18 + randomSigned(10);
                final int inner = Engine.randomBetween(Engine.screenHeight / 3, Engine.screenHeight >> 1);
                GameMath.flashes[i][1] = (Engine.screenWidth >> 1) + (inner * GameMath.cos(angle) >> 10);
                GameMath.flashes[i][2] = (Engine.screenHeight >> 1) + (inner * GameMath.sin(angle) >> 10);
                final int length = Engine.randomBetween(Engine.screenHeight >> 1, (Engine.screenHeight >> 1) + (Engine.screenHeight >> 3));
                GameMath.flashes[i][3] = GameMath.flashes[i][1] + (length * GameMath.cos(angle) >> 10);
                GameMath.flashes[i][4] = GameMath.flashes[i][2] + (length * GameMath.sin(angle) >> 10);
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
        // Shifts outside 0..13 are ignored, and the previous precision stays.
        if (shift > 13 || shift < 0) {
            return;
        }
        GameMath.shift = shift;
        // Constants are held with 16 fraction bits and shifted down to the new precision; at shift
        // 10, 205887 >> 6 = 3216.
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
        // 180 divided by pi in the new precision, used by buildAtanTable to turn radians into
        // degrees.
        GameMath.degreesPerRadian = divFixed(180 << GameMath.shift, GameMath.piFixed);
    }
    
    /**
     * Splits each magnitude into integer and fraction parts and sums the four partial products, so
     * the full double-width product is never formed; the sign is restored afterwards. At 10 bits,
     * 1536 (1.5) times 2048 (2.0) gives 2048 + 1024 = 3072 (3.0).
     */
    private static int mulFixed(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        boolean negativeA = false;
        boolean negativeB = false;
        if (a < 0) {
            negativeA = true;
            a = -a;
        }
        if (b < 0) {
            negativeB = true;
            b = -b;
        }
        int product = (a >> GameMath.shift) * (b >> GameMath.shift) << GameMath.shift;
        product = product + (a & GameMath.mask) * (b >> GameMath.shift) + (a >> GameMath.shift) * (b & GameMath.mask) + ((a & GameMath.mask) * (b & GameMath.mask) >> GameMath.shift);
        if (negativeA ^ negativeB) {
            product = -product;
        }
        return product;
    }
    
    /**
     * A zero divisor returns Integer.MAX_VALUE with the dividend's sign. Otherwise the dividend is
     * shifted left until bit 30 is set and the divisor's trailing zero bits are dropped, both to
     * keep precision. Their integer quotient is then shifted by shift minus both shift counts. At
     * 10 bits, 3072 / 2048 shifts by 19 and 11, divides to 1610612736, and shifts right by 20 to
     * 1536 (1.5).
     */
    private static int divFixed(int dividend, int divisor) {
        if (dividend == 0) {
            return 0;
        }
        if (divisor == 0) {
            if (dividend < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        else {
            boolean negativeDividend = false;
            boolean negativeDivisor = false;
            if (dividend < 0) {
                negativeDividend = true;
                dividend = -dividend;
            }
            if (divisor < 0) {
                negativeDivisor = true;
                divisor = -divisor;
            }
            int dividendShift = 0;
            int divisorShift = 0;
            while ((dividend & 1 << 30 - dividendShift) == 0) {
                ++dividendShift;
            }
            while ((divisor & 1 << divisorShift) == 0) {
                ++divisorShift;
            }
            final int resultShift = GameMath.shift - (dividendShift + divisorShift);
            dividend = (dividend << dividendShift) / (divisor >> divisorShift);
            if (resultShift > 0) {
                dividend <<= resultShift;
            }
            else {
                dividend >>= -resultShift;
            }
            if (negativeDividend ^ negativeDivisor) {
                dividend = -dividend;
            }
            return dividend;
        }
    }
    
    /**
     * Eight Newton steps from a start of (value + 1) / 2; the result has the current fraction bits.
     */
    public static int sqrt(final int value) {
        int estimate = value + GameMath.one >> 1;
        for (int i = 0; i < 8; ++i) {
            estimate = estimate + divFixed(value, estimate) >> 1;
        }
        return estimate;
    }
    
    /**
     * Degrees of the vector from (x0, y0) to (x1, y1): 0 along positive y, 90 along negative x,
     * 180 along negative y and 270 along positive x. The quadrant comes from the signs and the
     * offset within it from atanTable.
     */
    public static int angleBetween(int x1, int y1, int x0, int y0) {
        boolean positiveDx = true;
        boolean positiveDy = true;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Axis directions return early, which also keeps both shares below 20, so the table index
        // stays within 0..399.
        if (dx == 0) {
            if (dy >= 0) {
                return 0;
            }
            return 180;
        }
        else if (dy == 0) {
            if (dx >= 0) {
                return 270;
            }
            return 90;
        }
        else {
            if (dy < 0) {
                positiveDy = false;
            }
            if (dx < 0) {
                positiveDx = false;
            }
            int shareX = Math.abs(dx);
            int shareY = Math.abs(dy);
            int sum = shareX + shareY;
            // Each share is its part of |dx| + |dy| on a scale of 20, truncated; dx -30 and dy 10
            // give shares 15 and 5, index 305, in the 0..90 quadrant.
            shareX = shareX * 20 / sum;
            shareY = shareY * 20 / sum;
            int angle;
            if (positiveDx || positiveDy) {
                if (positiveDx) {
                    if (!positiveDy) {
                        angle = 180 + GameMath.atanTable[shareX * 20 + shareY];
                    }
                    else {
                        angle = 270 + GameMath.atanTable[shareY * 20 + shareX];
                    }
                }
                else {
                    angle = GameMath.atanTable[shareX * 20 + shareY];
                }
            }
            else {
                angle = 90 + GameMath.atanTable[shareY * 20 + shareX];
            }
            return angle;
        }
    }
    
    // Angles in degrees for a 20x20 grid of quantized |dx| and |dy| shares
    public static void buildAtanTable() {
        // Leaves the shared precision at 10 fraction bits for every later fixed-point call.
        setPrecision(10);
        GameMath.atanTable = new byte[400];
        int cell = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                // Row i, column j uses the tangent (i + 1) / (j + 1); its sine is ratio / sqrt(1 +
                // ratio squared).
                final int ratio = (i + 1 << 10) / (j + 1);
                final int hypotenuse = sqrt(GameMath.one + mulFixed(ratio, ratio));
                final int quotient = divFixed(ratio, hypotenuse);
                boolean negative = false;
                int magnitude;
                if (quotient < 0) {
                    negative = true;
                    magnitude = -quotient;
                }
                else {
                    magnitude = quotient;
                }
                // Arc sine of that sine, taken as pi / 2 minus sqrt(1 - x) times a cubic in x,
                // giving radians.
                final int root = sqrt(GameMath.one - magnitude);
                final int poly = mulFixed(mulFixed(mulFixed(GameMath.polyA, magnitude) + GameMath.polyB, magnitude) - GameMath.polyC, magnitude) + GameMath.polyD;
                int radians = GameMath.piFixed / 2 - mulFixed(root, poly);
                if (negative) {
                    radians = -radians;
                }
                // Converts to degrees and adds half a unit before shifting out 10 fraction bits,
                // which rounds to the nearest degree; diagonal cells come out near 45.
                GameMath.atanTable[cell] = (byte)(mulFixed(radians, GameMath.degreesPerRadian) + 512 >> 10);
                ++cell;
            }
        }
    }
    
    /**
     * Steps sine and cosine together one degree at a time with a rotation of 1/57 radian, held
     * multiplied by 57, so the first quadrant peaks near 58368 / 57 = 1024. It then mirrors 0..89
     * into 91..180 and negates 1..179 into 181..359.
     */
    public static void buildSineTable() {
        GameMath.sinTable = new short[360];
        int cosine = 58368;
        int sine = 0;
        for (int i = 0; i <= 90; ++i) {
            final int value = sine / 57;
            GameMath.sinTable[i] = (short)value;
            cosine -= value;
            sine += cosine / 57;
        }
        for (int j = 1; j <= 90; ++j) {
            GameMath.sinTable[j + 90] = GameMath.sinTable[90 - j];
        }
        for (int k = 1; k < 180; ++k) {
            GameMath.sinTable[k + 180] = (short)(-GameMath.sinTable[k]);
        }
    }
    
    /**
     * Reduces any angle, including large negatives, to 0..359 before the lookup; -370 becomes -10,
     * then 350.
     */
    public static int sin(int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        else if (angle < 0) {
            if (angle < -360) {
                angle %= 360;
            }
            angle = (angle + 360) % 360;
        }
        return GameMath.sinTable[angle];
    }
    
    public static int cos(int angle) {
        return sin(angle + 90);
    }
    
    public static int max(final int a, final int b, final int c) {
        if (a > b) {
            if (a > c) {
                return a;
            }
            return c;
        }
        else {
            if (b > c) {
                return b;
            }
            return c;
        }
    }
    
    public static int min(final int a, final int b, final int c) {
        if (a < b) {
            if (a < c) {
                return a;
            }
            return c;
        }
        else {
            if (b < c) {
                return b;
            }
            return c;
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
        // Class load starts at 13 fraction bits; buildAtanTable later lowers this to 10.
        setPrecision(13);
    }
}
