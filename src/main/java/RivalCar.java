/**
 * A car that races by itself: it drives toward its top speed, keeps to its own line and goes
 * round a car in its way, and fires a weapon at the car ranked ahead of it whenever the shared
 * cooldown allows. The marks are the segments driven after which it moves on to its next
 * weapon; a plain rival's are all 0, so it uses the last weapon, the plain shot.
 */
public class RivalCar extends Vehicle {
	private static final int PLAIN_COOLDOWN = 120;

	// Frames between weapon uses, shared by every rival on the track.
	public static int cooldown;

	// -1 until the car is put on the road, when its segment first comes into view.
	public int state;
	public boolean boosted;
	public int firstMark;
	public int secondMark;
	public int thirdMark;
	public int fourthMark;
	public int fifthMark;
	public int sixthMark;
	private int line;
	private int framesSinceShot;

	public RivalCar(int type, int imageSet, int carIndex) {
		super(type, imageSet, carIndex);
		// Every rival built sets the shared cooldown back to the plain value, so a change made
		// before all rivals are built is lost.
		cooldown = PLAIN_COOLDOWN;
	}

	public void init() {
		state = -1;
		// A boosted rival keeps its speed byte at 100 percent and picks up speed twice as fast.
		if (boosted) {
			// Doubles on every call, so init must run only once per car.
			acceleration <<= 1;
		}
	}

	public void reset() {
		super.reset();
		state = -1;
		framesSinceShot = 0;
	}

	public void placeAt(int seg, int lateral) {
		super.placeAt(seg, lateral);
		// Remembered so the car returns to this line once it has passed a car.
		line = lateral;
	}

	protected void drive(int elapsed) {
		accelerate(elapsed);
		int wanted = line;
		Vehicle blocking = carInTheWay();
		if (blocking != null) {
			// Pass on the side with more road.
			wanted = blocking.lateral > 0 ? blocking.lateral - 2 * width : blocking.lateral + 2 * width;
		}

		// A dead band of one unit either side keeps the car from weaving round its line.
		steerBy(wanted > lateral + 1 ? 1 : wanted < lateral - 1 ? -1 : 0, elapsed);
		// Counted in frames, not milliseconds. The count starts again even when no target is
		// found, so the next try waits a full cooldown.
		if (++framesSinceShot >= cooldown && rank > 0 && GameScreen.racePhase == 0) {
			framesSinceShot = 0;
			int target = game.findRankedAhead(rank);
			// A rival never fires at itself.
			if (target != -1 && GameScreen.vehicles[target] != this) {
				useWeapon(currentWeapon(), target);
			}
		}
	}

	// A slower car a short way ahead on nearly the same line.
	private Vehicle carInTheWay() {
		for (int slot = 0; slot < GameScreen.vehicles.length; ++slot) {
			Vehicle other = GameScreen.vehicles[slot];
			if (other != null && other != this && other.speed < speed
					&& Math.abs(other.lateral - lateral) < width + 2 && other.isAhead(this)
					&& GameMath.ringDelta(other, this, false) <= 1) {
				return other;
			}
		}

		return null;
	}

	// One more weapon for each mark passed, from 0 up to 6.
	final int currentWeapon() {
		// The marks need not rise: any passed mark sets its weapon, and a later passed mark wins.
		// All zero marks always give weapon 6.
		int[] marks = { firstMark, secondMark, thirdMark, fourthMark, fifthMark, sixthMark };
		int weapon = 0;

		for (int idx = 0; idx < marks.length; ++idx) {
			if (segmentsDriven >= marks[idx]) {
				weapon = idx + 1;
			}
		}

		return weapon;
	}
}
