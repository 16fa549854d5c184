/*
 * Plays the distance-target mode and the boss mode on a game started once for the class, reading
 * results from GameScreen's static fields. Each test opens its race with GameDriver.startRace and
 * ends with backToTheMenu, so the next test can start its own race from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distance-target mode and the boss race.
 */
public class ModeTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
		// Track 1 needs 3000 points before the menu starts it, so this total keeps the tracks used
		// here open.
		GameScreen.pointsTotal = 20000;
	}


	@Test
	public void theTargetModeIsWonInFirstPlaceWithTheDistanceDriven() {
		GameDriver.startRace(1, 0, 0);
		// Rolling slowly earns nothing toward the target.
		Engine.keyDown(GameDriver.UP);
		GameDriver.frames(10);
		Engine.keyUp(GameDriver.UP);
		GameDriver.frames(10);
		assertEquals(0, GameScreen.distanceBonus);
		GameDriver.drive(3000);
		assertEquals(1, GameScreen.playerCar.rank);
		// Element 12 of a track's LevelData row is the distance the bonus must reach to win this
		// mode first.
		assertTrue(GameScreen.distanceBonus >= LevelData.tracks[0][12]);
		assertEquals(5, GameScreen.bestTargetStars[0]);
		GameDriver.backToTheMenu();
	}

	@Test
	public void firstPlaceWithoutTheDistanceDoesNotWinTheTargetMode() {
		GameDriver.startRace(1, 0, 1);
		byte best = GameScreen.bestTargetStars[1];
		// Rank and distance are forced and finishRace is called at once, one unit under the
		// target, so only the distance decides the loss.
		GameScreen.playerCar.rank = 1;
		GameScreen.distanceBonus = LevelData.tracks[1][12] - 1;
		GameScreen.instance.finishRace();
		assertFalse(GameScreen.bonusActive);
		assertEquals(best, GameScreen.bestTargetStars[1]);
		GameDriver.backToTheMenu();
	}

	@Test
	public void theBossSpeaksFightsAndIsDestroyed() {
		GameDriver.startRace(2, 0, 0);
		Hero boss = (Hero) GameScreen.segmentObjects[LevelData.tracks[0][14]][0];
		assertEquals(2, GameScreen.vehicles.length);
		// The boss waits until the player comes within four segments, then speaks.
		for (int frame = 0; frame < 1000 && !GameScreen.messageOpen; ++frame) {
			GameDriver.drive(1);
		}

		assertTrue(Engine.messageShown);
		assertTrue(boss.segment - GameScreen.playerCar.segment <= 4);
		GameDriver.press(GameDriver.FIRE);
		// The hint follows, then the boss's health bar shows while it races.
		assertTrue(Engine.messageShown);
		assertFalse(GameScreen.bossHintPending);
		GameDriver.press(GameDriver.FIRE);
		int start = boss.segment;
		GameDriver.drive(40);
		assertTrue(boss.segment != start);
		// Damage of 1000 ends the race at once: phase 3 and bit 0 of bossesBeaten set.
		boss.damage(1000, GameScreen.playerCar);
		assertEquals(3, GameScreen.racePhase);
		assertEquals(1, GameScreen.bossesBeaten & 1);
		GameDriver.backToTheMenu();
	}
}
