/**
 * A car on the track: the player's (type 7), a rival (9) or the boss (10). It follows the
 * segments, counts a lap when it passes from the last segment to the first, keeps to the road,
 * carries seven weapons, and is wrecked at health 0: it stops, then comes back with full health.
 * Its stats come from its row of LevelData.cars: top speed, acceleration, steering, braking,
 * armour (the share of damage it takes, in percent) and weight.
 */
public class Vehicle extends Entity {
	/**
	 * 14 world units in the 10-bit fixed point the distances use.
	 */
	private static final int CAR_LENGTH = 14 << 10;
	/**
	 * Milliseconds: update takes elapsed off it.
	 */
	private static final int WRECK_TIME = 2000;
	// A stuck hazard is drawn until its car is seven segments on; held back and without a boost,
	// even the fastest car drives fewer than that before it falls off.
	private static final int STUCK_TIME = 600;

	public int lap;
	public int width;
	public int rank;
	// 12288 reads as 200 on the display; a car moves its speed in world units every 50 ms.
	public int speed;
	public int heading;
	public int health;
	public int maxHealth;
	public int healthLevel;
	public int hitFlags;
	public int flags;
	public Weapon[] weapons;
	public int topSpeed;
	public int acceleration;
	protected int steering;
	protected int braking;
	protected int armour;
	protected int weight;
	protected int segmentsDriven;
	// Steering this frame, -1 left to 1 right, which also picks the sprite.
	protected int steer;
	// Time left of a hold-up (a hazard stuck on, ink on the screen) that caps the speed.
	protected int slowTime;
	protected RoadsideObject stuck;
	/**
	 * lateral << 10; lateral is always taken from it by keepOnRoad.
	 */
	private int lateralFine;
	/**
	 * -1 so the first segment's objects are checked too.
	 */
	private int checkedSegment = -1;
	private int wreckTime;
	// A bump found by collide, applied by resolveCollision once every pair is tested.
	private int bumpLateral;
	private int bumpSpeed;

	public Vehicle(int type, int imageSet, int carIndex) {
		this.type = type;
		frames = Engine.imageSets[imageSet];
		int[] stats = LevelData.cars[carIndex];
		// Speeds and rates are kept in 10-bit fixed point; steering, armour and weight stay whole.
		topSpeed = stats[0] << 10;
		acceleration = stats[1] << 10;
		steering = stats[2];
		braking = stats[3] << 10;
		armour = stats[4];
		weight = stats[5];
		width = 10;
		maxHealth = 100;
		weapons = new Weapon[7];

		for (int slot = 0; slot < 7; ++slot) {
			weapons[slot] = new Weapon(slot, this);
		}

		// Subclass overrides run here before the subclass's own fields are set, so a field
		// initializer in a subclass would undo what its reset sets.
		reset();
	}

	public void reset() {
		lap = 0;
		speed = 0;
		health = maxHealth;
		healthLevel = 0;
		hitFlags = 0;
		flags = 0;
		segmentsDriven = 0;
		slowTime = 0;
		stuck = null;
		wreckTime = 0;
		bumpLateral = 0;
		bumpSpeed = 0;
		collidable = true;
	}

	public void placeAt(int seg, int lateral) {
		segment = seg;
		progress = segmentLength(seg);
		this.lateral = lateral;
		lateralFine = lateral << 10;
		checkedSegment = -1;
		// Everyone starts behind the line, on the last segment; a car placed further on has
		// crossed it once.
		lap = seg == GameScreen.segmentData.length - 2 ? 0 : 1;
		heading = segmentHeading(seg);
		locate();
	}

	public void update(int elapsed) {
		hitFlags = 0;
		steer = 0;
		// Nobody moves during the start countdown.
		if (GameScreen.racePhase == 1) {
			return;
		}

		// While wrecked the car neither drives nor moves; when the time runs out it gets full
		// health and collides again.
		if (wreckTime > 0) {
			wreckTime -= elapsed;
			if (wreckTime <= 0) {
				health = maxHealth;
				collidable = true;
				healthChanged();
			}

			return;
		}

		// Ink sets slowTime without a stuck hazard, hence the null check; slowTime counts down
		// only while positive.
		if (slowTime > 0 && (slowTime -= elapsed) <= 0 && stuck != null) {
			stuck.attached = false;
			stuck = null;
		}

		drive(elapsed);
		move(elapsed);
	}

	// Speed and steering for this frame; the player's car reads the keys, rivals think.
	protected void drive(int elapsed) {
	}

	protected int speedLimit() {
		int limit = topSpeed;
		// A boost raises the limit by a quarter and a hold-up cuts it to 60 percent; both together
		// give 75 percent of top speed.
		if (weapons[2].firing) {
			limit += limit / 4;
		}

		if (slowTime > 0) {
			limit = limit * 3 / 5;
		}

		return limit;
	}

	protected final void accelerate(int elapsed) {
		int limit = speedLimit();
		if (speed < limit) {
			// Rates are per second and elapsed is in ms. Above the limit, as when a boost ends,
			// speed falls at the braking rate instead of dropping at once.
			speed = Math.min(limit, speed + acceleration * elapsed / 1000);
		} else {
			speed = Math.max(limit, speed - braking * elapsed / 1000);
		}
	}

	protected final void brake(int elapsed) {
		speed = Math.max(0, speed - braking * elapsed / 1000);
	}

	protected final void coast(int elapsed) {
		// Coasting loses speed at half the acceleration rate.
		speed = Math.max(0, speed - (acceleration >> 1) * elapsed / 1000);
	}

	// Steering units are whole units a second; 1024 fraction steps a unit make about one a ms.
	protected final void steerBy(int direction, int elapsed) {
		steer = direction;
		lateralFine += direction * steering * elapsed;
	}

	private void move(int elapsed) {
		// A bend pushes the car to its outside, harder the faster it goes.
		int bend = GameMath.angleDiff(segmentHeading(nextSegment(segment)), segmentHeading(segment));
		// The division comes before the multiply by elapsed, so below speed 3072 (speed >> 6 under
		// 48) a bend does not push at all.
		lateralFine -= bend * (speed >> 6) / 48 * elapsed;
		// Clamped after the bend's push, so the car never ends a frame off the road.
		keepOnRoad(elapsed);
		advance(speed * elapsed / 50);
		// The heading turns from this segment's toward the next one's along the segment.
		int from = segmentHeading(segment);
		heading = from + GameMath.angleDiff(segmentHeading(nextSegment(segment)), from) * travelled() / 1024;
		// Each segment's objects are checked once per visit, when the car is a quarter of the way
		// along it.
		if (checkedSegment != segment && travelled() >= 256) {
			// Roadside objects stand a quarter of the way along their segment.
			checkedSegment = segment;
			Entity[] objects = GameScreen.segmentObjects[segment];

			for (int idx = 0; idx < objects.length; ++idx) {
				if (objects[idx] instanceof RoadsideObject) {
					((RoadsideObject) objects[idx]).touch(this);
				}
			}
		}
	}

	// The car scrapes along the edge of the road, losing speed, instead of leaving it.
	private void keepOnRoad(int elapsed) {
		// Half the road less half the car, so the whole car stays on it. E.g. road 60, car 10:
		// edge 25 << 10.
		int edge = (GameScreen.segmentWidth[segment] - width) / 2 << 10;
		if (lateralFine > edge || lateralFine < -edge) {
			lateralFine = lateralFine > 0 ? edge : -edge;
			// Scraping slows the car only above a third of its top speed, by a twentieth every 50
			// ms.
			if (speed > topSpeed / 3) {
				speed -= speed * elapsed / 1000;
			}
		}

		// lateral is set only here, so every change to lateralFine must pass through keepOnRoad to
		// show.
		lateral = lateralFine >> 10;
	}

	protected void enterSegment() {
		++segmentsDriven;
		// A lap counts when the car enters segment 0.
		if (segment == 0) {
			++lap;
			lapCompleted();
		}
	}

	protected void lapCompleted() {
	}

	// True when this car is further round the lap than other.
	final boolean isAhead(Vehicle other) {
		int gap = GameMath.ringDelta(this, other, false);
		// On the same segment the lower progress is ahead.
		return gap > 0 || gap == 0 && progress < other.progress;
	}

	/**
	 * Cars that overlap bump apart sideways, and the one behind drops to below the speed of the
	 * one in front; a heavier car gives way less.
	 */
	public void collide(Vehicle other) {
		// Overlap means closer than a car length along the road and nearer than a car width
		// sideways.
		if (GameMath.distance(this, other) >= CAR_LENGTH || Math.abs(lateral - other.lateral) >= width) {
			return;
		}

		// The cars are pushed one unit past touching, shared by the other car's weight. E.g. equal
		// weights, 4 apart, width 10: push 7 << 10 and each moves 3584, ending 11 apart.
		int push = (width - Math.abs(lateral - other.lateral) + 1) << 10;
		// With equal laterals this car goes right.
		int side = lateral >= other.lateral ? 1 : -1;
		bumpLateral += side * push * other.weight / (weight + other.weight);
		other.bumpLateral -= side * push * weight / (weight + other.weight);
		Vehicle behind = isAhead(other) ? other : this;
		Vehicle front = behind == this ? other : this;
		// The car behind ends at 90 percent of the front car's speed; with several bumps the
		// biggest drop wins, not their sum.
		behind.bumpSpeed = Math.max(behind.bumpSpeed, behind.speed - front.speed * 9 / 10);
		hitFlags |= 2;
		other.hitFlags |= 2;
	}

	public void resolveCollision() {
		if (bumpLateral != 0 || bumpSpeed != 0) {
			lateralFine += bumpLateral;
			// Applied after every pair is tested, so the order of the pairs does not matter.
			speed = Math.max(0, speed - bumpSpeed);
			bumpLateral = 0;
			bumpSpeed = 0;
			// An elapsed of 0 clamps the car to the road without the scraping loss.
			keepOnRoad(0);
			locate();
		}
	}

	public final boolean isWrecked() {
		// health 0 also covers the boss, which wreck leaves without a wreck time, so it stays
		// wrecked.
		return wreckTime > 0 || health <= 0;
	}

	/**
	 * A hit from a weapon or a hazard; armour takes its share off, the shield (weapon 4) all of
	 * it. The player's hits count toward the hit bonus, the hits it takes toward the penalty.
	 */
	public void damage(int amount, Vehicle attacker) {
		if (isWrecked() || weapons[4].state != 0 || this == GameScreen.playerCar && GameScreen.cheatEnabled) {
			return;
		}

		// armour is the share taken, in percent: 25 damage on armour 80 costs 20, rounded down.
		amount = amount * armour / 100;
		health = Math.max(0, health - amount);
		hitFlags |= 2;
		// A hit from a hazard has no attacker and earns no bonus.
		if (attacker != null && attacker == GameScreen.playerCar) {
			GameScreen.hitBonus += amount * 5;
			showBanner(true);
		}

		if (this == GameScreen.playerCar) {
			GameScreen.penalty += amount * 5;
			showBanner(false);
		}

		healthChanged();
		if (health <= 0) {
			wreck();
		}
	}

	private static void showBanner(boolean won) {
		GameScreen.showHitBanner = won;
		GameScreen.showOuchBanner = !won;
		GameScreen.showFinalLapBanner = false;
		GameScreen.bannerTimer = 18;
	}

	private void healthChanged() {
		// Health above 60 percent is level 0, above 30 level 1, else 2: the index into
		// healthColors.
		int share = health * 100 / maxHealth;
		healthLevel = share > 60 ? 0 : share > 30 ? 1 : 2;
		if (this == GameScreen.playerCar) {
			GameScreen.hudRedraw = true;
		}
	}

	private void wreck() {
		speed = 0;
		collidable = false;
		// A destroyed boss stays down and wins the boss race.
		if (type == 10 && GameScreen.gameType == 2) {
			// The race is finished only once, even if the boss is hit again.
			if (GameScreen.racePhase != 3) {
				game.finishRace();
			}

			return;
		}

		// A boss in any other mode comes back like any car.
		wreckTime = WRECK_TIME;
		if (this == GameScreen.playerCar) {
			GameScreen.screenShake = 10;
		}
	}

	// A hazard holds the car back for a while and is carried along until it falls off.
	public final void stick(RoadsideObject hazard, int harm) {
		stuck = hazard;
		slowTime = STUCK_TIME;
		// stuck and slowTime are set first, so they hold even if this damage wrecks the car.
		damage(harm, null);
	}

	/**
	 * Fires one weapon at a vehicle slot (-1 for none); true when the weapon went off.
	 */
	public final boolean useWeapon(int slot, int target) {
		weapons[slot].setTarget(target);
		weapons[slot].fire();
		// Still 0 after fire means a missile or ink with no target did not go off. Firing a weapon
		// that is under way restarts it.
		return weapons[slot].state != 0;
	}

	// Frames: straight, turning left, turning right.
	public void refreshSprite() {
		// A car with fewer than three frames always shows frame 0.
		frameIndex = frames.length < 3 ? 0 : steer < 0 ? 1 : steer > 0 ? 2 : 0;
	}
}
