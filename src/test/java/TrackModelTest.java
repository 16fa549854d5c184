import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The first load reads the selected track's model through its id table.
 */
public class TrackModelTest {
	@Test
	public void theFirstLoadReadsTheModelWhichStaysCachedUntilClearAll() throws Exception {
		GameDriver.start(false);
		// Track 0's model is of version 0: four points, four edges of five bytes, two faces.
		int[][] points = GameScreen.trackData[0];
		assertEquals(4, points.length);
		assertEquals(-40, points[0][0]);
		assertEquals(0, GameScreen.trackVersion[0]);
		assertEquals(5, GameScreen.segmentEdges[0][0].length);
		assertEquals(2, GameScreen.edgeLists[0].length);
		// Loading a cached track again keeps the same arrays.
		GameScreen.loadTrackData(0);
		assertSame(points, GameScreen.trackData[0]);

		// Track 1's is of version 1, with four-byte edges.
		GameScreen.loadTrackData(1);
		assertEquals(1, GameScreen.trackVersion[1]);
		// Version 1 has five edges of four bytes each.
		assertEquals(5, GameScreen.edgeCounts[1]);
		assertEquals(4, GameScreen.segmentEdges[1][0].length);

		GameScreen.instance.clearAll();
		assertNull(GameScreen.trackData[0]);
		// clearAll drops the cached model and zeroes the segment count.
		assertEquals(0, GameScreen.segmentCounts[0]);
	}
}
