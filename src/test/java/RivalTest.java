import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rivals put on the road as they come into view, racing by themselves, ranked, and
 * bumping into other cars.
 */
public class RivalTest {
	private RivalCar rival;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
		// One race is shared by all the tests, so each test places the cars it needs.
		GameDriver.startRace(0, 0, 0);
	}

	@Before
	public void findTheRivalOnTheRoad() {
		// The rival is looked up again before each test, since the last test may have moved it.
		rival = GameDriver.rivalOnTheRoad();
	}

	@Test
	public void rivalsRaceByThemselvesAndArePassed() {
		assertEquals(0, rival.state);
		int start = rival.segment;
		GameDriver.frames(40);
		// Unplaced rivals count as ahead, so the waiting player is last.
		assertTrue(rival.segment > start);
		assertEquals(5, GameScreen.playerCar.rank);
		GameDriver.drive(700);
		assertTrue("the player passed no one", GameScreen.playerCar.rank < 5);
		int ahead = 0;

		for (int slot = 0; slot < GameScreen.vehicles.length; ++slot) {
			ahead += GameScreen.vehicles[slot].rank < GameScreen.playerCar.rank ? 1 : 0;
		}

		assertEquals(GameScreen.playerCar.rank - 1, ahead);
	}

	@Test
	public void ranksGoByLapThenSegmentThenDistanceLeft() {
		PlayerCar player = GameScreen.playerCar;
		rival.placeAt(10, 15);
		player.placeAt(10, -15);
		// Same lap and segment: less progress left puts the player ahead.
		player.progress = rival.progress - 1024;
		GameScreen.instance.update(0);
		assertTrue(player.rank < rival.rank);
		// One segment back outweighs any difference in progress.
		player.placeAt(9, -15);
		GameScreen.instance.update(0);
		assertTrue(player.rank > rival.rank);
		// A lap ahead outweighs being a segment behind.
		player.lap = rival.lap + 1;
		GameScreen.instance.update(0);
		assertTrue(player.rank < rival.rank);
	}

	@Test
	public void carsThatOverlapBumpApartAndTheOneBehindSlows() {
		PlayerCar player = GameScreen.playerCar;
		player.placeAt(20, 0);
		// The first update moves the window of tested segments to the player's new place.
		GameScreen.instance.update(0);
		rival.placeAt(20, 2);
		// With less distance left, the rival is ahead, so the faster player is the car behind.
		rival.progress = player.progress - 4096;
		rival.speed = 6144;
		player.speed = 12288;
		GameScreen.instance.update(0);
		// The bump pushes the player left of the centre line and the rival further right than 2.
		assertTrue(player.lateral < 0);
		assertTrue(rival.lateral > 2);
		assertTrue(player.speed < rival.speed);
		// Bit 1 of hitFlags marks the car as hit.
		assertEquals(2, player.hitFlags & 2);
	}
}
