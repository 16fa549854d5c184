import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, as the host starts it, then stops the loop
 * thread so that a test runs the frames itself, 50 ms each.
 */
final class GameDriver {
	/**
	 * The same masks MainCanvas gives for these keys.
	 */
	static final int UP = 256;
	static final int DOWN = 128;
	static final int FIRE = 32768;
	static final int RIGHT_SOFT = 2097152;

	static void start(boolean firstRun) throws Exception {
		Engine.firstRun = firstRun;
		Headless.main(new String[] { "--usesystemclassloader", "GameMIDletBlur" });
		// Gives the game 30 s to reach the menu or a race.
		long until = System.currentTimeMillis() + 30000;

		while (Engine.currentState != 4 && Engine.currentState != 10) {
			assertTrue("the game reached neither the menu nor a race", System.currentTimeMillis() < until);
			Thread.sleep(20);
		}

		Thread loop = Engine.threads[0];
		Engine.threads[0] = null;
		// Waits for the loop thread to end, so from here only the test calls Engine.frame.
		loop.join();
	}

	static void frames(int count) {
		for (int frame = 0; frame < count; ++frame) {
			Engine.frame(50);
		}
	}

	static void press(int mask) {
		// Held for exactly one frame, so it counts as one press.
		Engine.keyDown(mask);
		Engine.frame(50);
		Engine.keyUp(mask);
	}

	/**
	 * Picks mode, car and track in the menu with the keys and starts the race; returns after the
	 * countdown.
	 */
	static void startRace(int mode, int car, int track) {
		int[] wanted = { mode, car, track };
		int[] current = { GameScreen.gameType, Engine.carIndex, Engine.trackIndex };

		assertTrue("not in the menu", Engine.currentState == 4);

		for (int row = 0; row < 3; ++row) {
			while (Engine.menuIndex != row) {
				press(DOWN);
			}

			// Each row has three choices that wrap round: from 2 to 1 takes two presses, 2 to 0 to
			// 1.
			for (int step = current[row]; step != wanted[row]; step = (step + 1) % 3) {
				press(Engine.KEY_RIGHT);
			}
		}

		press(FIRE);
		raceUntilGo();
	}

	static void raceUntilGo() {
		// Runs at most 400 frames, 20 s, until the race has started and the countdown is over.
		for (int frame = 0; frame < 400 && (Engine.currentState != 10 || GameScreen.racePhase == 1); ++frame) {
			Engine.frame(50);
		}
	}

	static void drive(int maxFrames) {
		drive(maxFrames, 0);
	}

	/**
	 * Full throttle, steering for a line, until the race is over or the frames run out.
	 */
	static void drive(int maxFrames, int line) {
		Engine.keyDown(UP);

		for (int frame = 0; frame < maxFrames && GameScreen.racePhase != 3; ++frame) {
			int lateral = GameScreen.playerCar.lateral;
			// Both are released each frame; a dead band of 2 either side of the line keeps the car
			// from weaving.
			Engine.keyUp(Engine.KEY_LEFT | Engine.KEY_RIGHT);
			if (lateral > line + 2) {
				Engine.keyDown(Engine.KEY_LEFT);
			} else if (lateral < line - 2) {
				Engine.keyDown(Engine.KEY_RIGHT);
			}

			Engine.frame(50);
		}

		// Releases every key, so later frames do not go on driving.
		Engine.keyUp(UP | Engine.KEY_LEFT | Engine.KEY_RIGHT);
	}

	/**
	 * After the finish: a won race's table and messages are confirmed, a lost race is left with
	 * the right soft key.
	 */
	static void backToTheMenu() {
		// bonusActive marks a won race, whose table is confirmed with fire.
		int key = GameScreen.bonusActive ? FIRE : RIGHT_SOFT;

		for (int frame = 0; frame < 2000 && Engine.currentState != 4; ++frame) {
			press(key);
		}

		assertTrue("not back in the menu", Engine.currentState == 4);
	}

	/**
	 * A rival put on the road, driving on until the first one comes into view.
	 */
	static RivalCar rivalOnTheRoad() {
		// Rivals join the vehicles only once their segment comes into view, so the test drives a
		// frame at a time for at most 400.
		for (int frame = 0; frame < 400; ++frame) {
			for (int slot = 0; slot < GameScreen.vehicles.length; ++slot) {
				if (GameScreen.vehicles[slot] instanceof RivalCar) {
					return (RivalCar) GameScreen.vehicles[slot];
				}
			}

			drive(1);
		}

		throw new AssertionError("no rival on the road");
	}
}
