import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A track loaded from its file, driven with the keys to the finish and back to the menu.
 */
public class RaceTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
		// This is more than track 1's 3000-point threshold, so locked tracks can be started.
		GameScreen.pointsTotal = 20000;
	}

	@Test
	public void loadsTheTrackFileAndDrivesItToTheFinish() {
		GameDriver.startRace(0, 0, 2);
		// Track 2: 248 segments closed by a repeat of the first point, two laps, two long climbs.
		assertEquals(249, GameScreen.segmentData.length);
		assertEquals(GameScreen.segmentData[0][0], GameScreen.segmentData[248][0]);
		assertEquals(2, GameScreen.lapLimit);
		int highest = 0;
		int rivals = 0;
		int pickups = 0;
		int scenery = 0;

		// Only the 248 real segments: entry 248 repeats the first point.
		for (int seg = 0; seg < 248; ++seg) {
			highest = Math.max(highest, GameScreen.segmentHeight[seg]);
			// Shorter than the camera's distance behind the car, so no segment start nears it.
			assertTrue(Entity.segmentLength(seg) < 36 << 10);

			for (int idx = 0; idx < GameScreen.segmentObjects[seg].length; ++idx) {
				Entity object = GameScreen.segmentObjects[seg][idx];
				rivals += object instanceof RivalCar ? 1 : 0;
				// Object types 11 to 16 are the pickups.
				pickups += object.type >= 11 && object.type <= 16 ? 1 : 0;
				scenery += object instanceof SceneryObject ? 1 : 0;
			}
		}

		assertEquals(130, highest);
		assertEquals(4, rivals);
		assertEquals(8, pickups);
		assertTrue(scenery > 20);

		// Held left, the car runs along the road's edge and no further.
		Engine.keyDown(GameDriver.UP | Engine.KEY_LEFT);
		GameDriver.frames(60);
		Engine.keyUp(GameDriver.UP | Engine.KEY_LEFT);
		PlayerCar car = GameScreen.playerCar;
		// The edge is half the free width, (road width - car width) / 2, on the left side.
		assertEquals(-(GameScreen.segmentWidth[car.segment] - car.width) / 2, car.lateral);
		assertTrue(car.speed > 0);

		GameDriver.drive(3000);
		assertEquals(3, GameScreen.racePhase);
		// After two laps the count reads 3, one past the lap limit.
		assertEquals(3, GameScreen.playerCar.lap);

		// Each FIRE press steps through the results; the frame bound keeps a stuck screen from
		// hanging the test.
		for (int frame = 0; frame < 1000 && Engine.currentState != 4; ++frame) {
			GameDriver.press(GameDriver.FIRE);
		}

		assertEquals(4, Engine.currentState);
		// Back at the menu, the track's segment data is released.
		assertNull(GameScreen.segmentData);
	}

	@Test
	public void wholeTurnsBelowMinusOneTurnWrapToNought() {
		// Angles are in degrees: -720 is two whole turns back, and -810 is -720 - 90, the same
		// angle as 270.
		assertEquals(GameMath.sin(0), GameMath.sin(-720));
		assertEquals(GameMath.cos(270), GameMath.cos(-810));
	}
}
