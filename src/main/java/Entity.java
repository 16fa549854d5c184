import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that stands on the track. World units carry 10 fraction bits. An entity's
 * place on the road is its segment, the distance left to the segment's end point (progress) and
 * its sideways offset from the centre line in whole units (lateral); x, y and z follow from them.
 */
public abstract class Entity {
	public static GameScreen game;

	// Lengths and headings of the loaded track's segments, worked out once a track.
	private static int[][] measuredTrack;
	private static int[] segmentLengths;
	private static int[] segmentHeadings;

	public int type;
	public int x;
	public int y;
	public int z;
	public int segment;
	public int progress;
	public int lateral;
	public int depth;
	public int screenX;
	public int screenY;
	public boolean collidable;
	public Engine[] frames;
	public int frameIndex;

	/**
	 * The last point repeats the first, so the last index is never a segment of its own and the
	 * track wraps there.
	 */
	public static int nextSegment(int seg) {
		// With 10 points there are segments 0 to 8, and segment 8 is followed by 0.
		return seg + 1 >= GameScreen.segmentData.length - 1 ? 0 : seg + 1;
	}

	private static void measureTrack() {
		// Compared by identity, so only a new segmentData array is measured again.
		if (measuredTrack == GameScreen.segmentData) {
			return;
		}

		int[][] points = GameScreen.segmentData;
		segmentLengths = new int[points.length - 1];
		segmentHeadings = new int[points.length - 1];

		for (int seg = 0; seg < points.length - 1; ++seg) {
			int dx = points[seg + 1][0] - points[seg][0];
			int dy = points[seg + 1][1] - points[seg][1];
			// Each term is shifted before squaring, as GameMath.distance does, to stay in range.
			segmentLengths[seg] = GameMath.sqrt(dx * (dx >> 10) + dy * (dy >> 10));
			segmentHeadings[seg] = GameMath.angleBetween(points[seg][0], points[seg][1], points[seg + 1][0],
					points[seg + 1][1]);
		}

		measuredTrack = points;
	}

	public static int segmentLength(int seg) {
		measureTrack();
		return segmentLengths[seg];
	}

	/**
	 * Heading in degrees from the segment's start point to its end point; forward for heading h
	 * is (sin h, -cos h).
	 */
	public static int segmentHeading(int seg) {
		measureTrack();
		return segmentHeadings[seg];
	}

	/**
	 * Moves forward along the road by distance, on into the following segments; each segment
	 * entered is reported to enterSegment.
	 */
	protected void advance(int distance) {
		progress -= distance;

		// Lands on as many segments as the distance covers. Reaching exactly 0 counts as entering
		// the next segment.
		while (progress <= 0) {
			segment = nextSegment(segment);
			progress += segmentLength(segment);
			enterSegment();
		}

		locate();
	}

	protected void enterSegment() {
	}

	/**
	 * Share of the segment behind the entity, out of 1024.
	 */
	protected final int travelled() {
		int length = segmentLength(segment);
		// Length 800 with 200 left gives 600 * 1024 / 800 = 768. A zero-length segment counts as
		// 0.
		return length > 0 ? (length - progress) * 1024 / length : 0;
	}

	// World position from the place on the road; right of heading h is (cos h, sin h).
	protected void locate() {
		int[] from = GameScreen.segmentData[segment];
		// segment + 1 is always a valid point, because the last point is never a segment.
		int[] to = GameScreen.segmentData[segment + 1];
		int share = travelled();
		int heading = segmentHeading(segment);
		// Segments are kept under 2000 units, so the products stay in range.
		x = from[0] + (to[0] - from[0]) * share / 1024 + lateral * GameMath.cos(heading);
		y = from[1] + (to[1] - from[1]) * share / 1024 + lateral * GameMath.sin(heading);
		// Heights are whole units shifted up 10 bits. The slope times share, out of 1024, gives
		// the same scale: heights 2 and 4 at share 512 give z = 2048 + 1024 = 3072, which is 3
		// units.
		z = (GameScreen.segmentHeight[segment] << 10)
				+ (GameScreen.segmentHeight[segment + 1] - GameScreen.segmentHeight[segment]) * share;
	}

	public void update(int elapsed) {
	}

	public void reset() {
	}

	public void collide(Vehicle vehicle) {
	}

	// Picks the frame to show once the entity has been projected for this frame.
	public void refreshSprite() {
	}

	public void draw(Graphics graphics, int offsetX) {
		draw(graphics, offsetX, 0, 100);
	}

	/**
	 * Draws the current frame standing on its projected point, moved by offsetX and offsetY, at
	 * scale percent.
	 */
	public void draw(Graphics graphics, int offsetX, int offsetY, int scale) {
		if (frames != null) {
			// An entity without frames draws nothing.
			frames[frameIndex].draw(graphics, screenX + offsetX, screenY + offsetY, scale);
		}
	}
}
