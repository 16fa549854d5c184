import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator, runs the first load and shows the menu.
 */
public class StartTest {
	@Test
	public void startsIntoTheMenuAfterTheFirstLoad() throws Exception {
		GameDriver.start(false);
		assertEquals(4, Engine.currentState);
		// The other tests paint at this screen size, 176 by 220.
		assertEquals(176, Engine.screenWidth);
		assertEquals(220, Engine.screenHeight);
		assertEquals("Harbour Loop", GameScreen.trackNames[0]);
		assertEquals("Boss", GameScreen.modeNames[2]);
		assertNotNull(GameScreen.playerCar);
	}
}
