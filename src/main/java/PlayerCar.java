/**
 * The player's car, driven by the keys: up accelerates, down brakes, left and right steer, fire
 * (or 5) uses the power-up held. It also earns the race's bonuses as it drives.
 */
public final class PlayerCar extends Vehicle {
	// Time a segment may take before the time bonus runs out.
	private static final int PAR_MS_PER_SEGMENT = 100;

	// The power-up held, -1 for none; the HUD shows the same through GameScreen.setHudItem.
	public int heldItem;
	/**
	 * 0 until the car has been ranked once, so no overtake is counted on the first frame.
	 */
	private int lastRank;
	private int raceTime;

	public PlayerCar(int type, int imageSet, int carIndex) {
		super(type, imageSet, carIndex);
		// Each upgrade threshold the points total has passed adds a tenth to top speed and
		// acceleration.
		int[] stats = LevelData.cars[carIndex];
		// Stats columns 7 and 8 are the two points thresholds, so upgrades is 0, 1 or 2.
		int upgrades = (GameScreen.pointsTotal >= stats[7] ? 1 : 0) + (GameScreen.pointsTotal >= stats[8] ? 1 : 0);
		// E.g. a top speed of 150 << 10 = 153600 with both upgrades gains 30720.
		topSpeed += topSpeed * upgrades / 10;
		acceleration += acceleration * upgrades / 10;
	}

	public final void reset() {
		super.reset();
		heldItem = -1;
		lastRank = 0;
		raceTime = 0;
		Engine.itemCount = 0;
	}

	protected final void drive(int elapsed) {
		// Phase 3 is after the finish: the car slows to a stop and the keys are ignored.
		if (GameScreen.racePhase == 3) {
			brake(elapsed);
			return;
		}

		if (Engine.isKeyDown(256)) {
			accelerate(elapsed);
		} else if (Engine.isKeyDown(128)) {
			brake(elapsed);
		} else {
			coast(elapsed);
		}

		steerBy(Engine.isKeyDown(Engine.KEY_LEFT) ? -1 : Engine.isKeyDown(Engine.KEY_RIGHT) ? 1 : 0, elapsed);
		// The power-up goes only when useWeapon reports it went off.
		if (heldItem != -1 && (Engine.isKeyPressed(32768) || Engine.isKeyPressed(4194304))
				&& useWeapon(heldItem, game.findPlayerTarget())) {
			// A missile with nothing to chase does not go off and stays held.
			heldItem = -1;
			GameScreen.setHudItem(-1, 2);
		}

		raceTime += elapsed;
		// Driving close behind another car (flag 512) gets a tenth more speed out of the slipstream.
		if ((flags & 512) != 0) {
			// The flag is cleared every frame, so the slipstream lasts only while something sets
			// it again.
			flags &= ~512;
			if (Engine.isKeyDown(256)) {
				// Gains a 200th of top speed a frame, up to 110 percent of it.
				speed = Math.min(speed + topSpeed / 200, topSpeed + topSpeed / 10);
			}
		}

		// Distance driven at three quarters of top speed or more counts toward the distance bonus.
		if (speed >= topSpeed * 3 / 4) {
			// speed * elapsed / 50 is the distance this frame; the shift keeps whole units. E.g.
			// 153600 at 50 ms adds 150.
			GameScreen.distanceBonus += speed * elapsed / 50 >> 10;
		}

		// Every place gained is an overtake.
		if (lastRank != 0 && rank < lastRank) {
			// Gaining two places in one frame counts two.
			GameScreen.speedBonus += lastRank - rank;
		}

		lastRank = rank;
	}

	protected final void lapCompleted() {
		// Laps up to lapLimit are still being driven; a higher lap means the car has finished.
		if (lap <= GameScreen.lapLimit) {
			GameScreen.updateLapText(lap);
			// The final lap banner is shown only in races of more than one lap.
			if (lap == GameScreen.lapLimit && lap > 1) {
				GameScreen.showFinalLapBanner = true;
				GameScreen.showHitBanner = false;
				GameScreen.showOuchBanner = false;
				GameScreen.bannerTimer = 30;
			}
		} else if (GameScreen.racePhase == 0) {
			// E.g. 3 laps of a 41 segment track: 3 * 40 * 100 = 12000 ms; finishing in 9000 ms
			// gives 3000 / 100 = 30.
			int par = GameScreen.lapLimit * (GameScreen.segmentData.length - 1) * PAR_MS_PER_SEGMENT;
			GameScreen.timeBonus = Math.max(0, par - raceTime) / 100;
		}
	}
}
