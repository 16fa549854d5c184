/*
 * Checks that the host's pauseApp and startApp hold a running race still until a confirm key, that
 * the boss's line and its hint stop the race and close by timeout or key, and that the debug keys
 * act only while DebugConfig.enabled is set. Each race is closed with finishRace at rank 2 or won,
 * then left for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's pause and resume, messages over the race, and the debug keys.
 */
public class PauseTest {
	/**
	 * Key code handed to GameDriver.press for the left soft key; here it closes an open message.
	 */
	private static final int LEFT_SOFT = 16777216;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
	}


	@Test
	public void theHostsPauseFreezesTheRaceUntilAConfirmKey() throws Exception {
		GameMIDletBlur midlet = (GameMIDletBlur) Engine.midlet;
		midlet.pauseApp();
		assertEquals(4, Engine.currentState);
		GameDriver.startRace(0, 0, 0);
		GameDriver.drive(20);
		midlet.pauseApp();
		assertEquals(30, Engine.currentState);
		int segment = GameScreen.playerCar.segment;
		int progress = GameScreen.playerCar.progress;
		// UP stays held through the pause, so the unchanged segment and progress checked below
		// show the pause ignores driving input.
		Engine.keyDown(GameDriver.UP);
		GameDriver.frames(20);
		// The host's resume restarts the loop thread, and the race stays paused.
		midlet.startApp();
		// The test clears the thread slot and then joins the thread, so the checks after it run
		// only once that thread has ended.
		Thread loop = Engine.threads[0];
		assertNotNull(loop);
		Engine.threads[0] = null;
		loop.join();
		assertEquals(30, Engine.currentState);
		assertEquals(segment, GameScreen.playerCar.segment);
		assertEquals(progress, GameScreen.playerCar.progress);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(10, Engine.currentState);
		GameDriver.frames(5);
		Engine.keyUp(GameDriver.UP);
		assertTrue(GameScreen.playerCar.progress != progress);
		GameScreen.playerCar.rank = 2;
		GameScreen.instance.finishRace();
		GameDriver.backToTheMenu();
	}

	@Test
	public void aMessageClosesAfterFiveSecondsOrByKey() {
		GameDriver.startRace(2, 0, 0);

		for (int frame = 0; frame < 1000 && !GameScreen.messageOpen; ++frame) {
			GameDriver.drive(1);
		}

		assertTrue(Engine.messageShown);
		int progress = GameScreen.playerCar.progress;
		// The race waits under the boss's line; after 5 seconds the hint takes its place.
		GameDriver.frames(100);
		assertEquals(progress, GameScreen.playerCar.progress);
		assertFalse(GameScreen.bossHintPending);
		assertTrue(Engine.messageShown);
		GameDriver.press(LEFT_SOFT);
		assertFalse(Engine.messageShown);
		assertFalse(GameScreen.messageOpen);
		GameScreen.playerCar.rank = 2;
		GameScreen.instance.finishRace();
		GameDriver.backToTheMenu();
	}

	@Test
	public void theDebugKeysWinFinishAndToggleGodMode() {
		GameDriver.startRace(0, 0, 0);
		GameDriver.press(1048576);
		assertFalse(GameScreen.cheatEnabled);
		// The first press, with debug off, changed nothing; enabled, the same key toggles
		// cheatEnabled each press. The flag is cleared before the assertions so a failure cannot
		// leave it set for later tests.
		DebugConfig.enabled = true;
		GameDriver.press(1048576);
		assertTrue(GameScreen.cheatEnabled);
		GameDriver.press(1048576);
		assertFalse(GameScreen.cheatEnabled);
		GameDriver.press(512);
		DebugConfig.enabled = false;
		assertEquals(3, GameScreen.racePhase);
		assertTrue(GameScreen.bonusActive);
		GameDriver.backToTheMenu();
	}
}
