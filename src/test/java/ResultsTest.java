import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Results and the points they bring, unlocks, saved progress and the retry.
 */
public class ResultsTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
	}

	@Test
	public void aWonRaceIsScoredSavedAndUnlocksATrack() {
		// Track 1 needs 3000 points: with none, the menu does not start it.
		Engine.trackIndex = 1;
		// FIRE on the menu starts the selected track. Staying in state 4 means it was refused.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, Engine.currentState);
		Engine.trackIndex = 0;

		GameDriver.startRace(0, 0, 0);
		GameDriver.drive(3000);
		assertEquals(1, GameScreen.playerCar.rank);
		// Track column 3 gives a base, plus half the distance bonus and 100 per speed bonus, plus
		// the time and hit bonuses, less the penalty. For example, a base of 500, a distance bonus
		// of 300 and 2 speed bonuses give 500 + 150 + 200.
		int earned = LevelData.tracks[0][3] + GameScreen.distanceBonus / 2 + 100 * GameScreen.speedBonus
				+ GameScreen.timeBonus + GameScreen.hitBonus - GameScreen.penalty;
		// The total started at zero, so it must equal this race's earnings exactly.
		assertEquals(earned, GameScreen.pointsTotal);
		assertEquals(5, GameScreen.bestStars[0]);

		// The table counts up; confirm, then one message per unlock, then the menu.
		int messages = 0;

		for (int frame = 0; frame < 2000 && Engine.currentState != 4; ++frame) {
			// A message counts as shown in state 45 when this press is the one that closes it.
			boolean shown = Engine.currentState == 45 && Engine.messageShown;
			GameDriver.press(GameDriver.FIRE);
			messages += shown && !Engine.messageShown ? 1 : 0;
		}

		assertEquals(4, Engine.currentState);
		assertTrue(messages >= 2);

		// What was saved comes back with the next start.
		int points = GameScreen.pointsTotal;
		// Both are cleared first, so the asserts below prove that loadProgress restored them.
		GameScreen.pointsTotal = 0;
		GameScreen.bestStars[0] = 0;
		GameScreen.loadProgress();
		assertEquals(points, GameScreen.pointsTotal);
		assertEquals(5, GameScreen.bestStars[0]);

		// Track 1 now starts, because the points just earned unlocked it.
		GameDriver.startRace(0, 0, 1);
		assertEquals(10, Engine.currentState);
		assertEquals(1, Engine.trackIndex);
		GameScreen.playerCar.rank = 2;
		GameScreen.instance.finishRace();
		GameDriver.backToTheMenu();
	}


	@Test
	public void aLostRaceEarnsNothingAndIsRetriedOnTheSameTrack() {
		GameDriver.startRace(0, 0, 0);
		int points = GameScreen.pointsTotal;
		int[][] track = GameScreen.segmentData;
		GameDriver.drive(200);
		// Track 0's first rival is loaded on segment 8, and is on the road by now.
		RivalCar first = (RivalCar) GameScreen.segmentObjects[8][0];
		assertEquals(0, first.state);
		GameScreen.playerCar.rank = 2;
		GameScreen.instance.finishRace();
		assertEquals(points, GameScreen.pointsTotal);
		// Its segment also holds a slot left empty, as by an object kind the loader makes nothing of.
		Entity[] objects = GameScreen.segmentObjects[8];
		// The empty slot comes first, so the retry meets a null before the rival.
		Entity[] withEmptySlot = new Entity[objects.length + 1];
		System.arraycopy(objects, 0, withEmptySlot, 1, objects.length);
		GameScreen.segmentObjects[8] = withEmptySlot;
		GameDriver.frames(70);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.raceUntilGo();
		assertEquals(10, Engine.currentState);
		// The retry reuses the loaded track arrays instead of reading the file again.
		assertSame(track, GameScreen.segmentData);
		// The player restarts on the last real segment, just before the line.
		assertEquals(GameScreen.segmentData.length - 2, GameScreen.playerCar.segment);
		// State -1 takes the rival off the road until it comes into view again.
		assertEquals(-1, first.state);

		// Every rival on the road restarts within the first four segments.
		for (int slot = 0; slot < GameScreen.vehicles.length; ++slot) {
			assertTrue(GameScreen.vehicles[slot] == null || GameScreen.vehicles[slot] == GameScreen.playerCar
					|| GameScreen.vehicles[slot].segment < 4);
		}

		GameScreen.playerCar.rank = 2;
		GameScreen.instance.finishRace();
		GameDriver.backToTheMenu();
	}
}
