import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * With no saved progress the start goes straight into the first-run race, and its end
 * leads to the menu for good.
 */
public class FirstRunTest {
	@Test
	public void theFirstStartRacesThenTheMenuFollowsForGood() throws Exception {
		GameDriver.start(true);
		// State 10 is the race; game type 3 is the first-run race.
		assertEquals(10, Engine.currentState);
		assertEquals(3, GameScreen.gameType);
		GameDriver.raceUntilGo();
		// 3000 frames of 50 ms, 150 s, is enough to finish.
		GameDriver.drive(3000);
		assertEquals(3, GameScreen.racePhase);

		// Presses the right soft key one frame at a time, at most 200 frames, until the menu
		// shows.
		for (int frame = 0; frame < 200 && Engine.currentState != 4; ++frame) {
			GameDriver.press(GameDriver.RIGHT_SOFT);
		}

		assertEquals(4, Engine.currentState);
		assertFalse(Engine.firstRun);
		byte[] saved = Engine.loadRecord(1, 1);
		// The saved record's last byte carries the first-run flag in its lowest bit.
		assertEquals(1, saved[saved.length - 1] & 1);
	}
}
