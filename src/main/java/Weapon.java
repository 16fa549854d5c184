/**
 * One of the seven weapons every car carries, registered as an actor; its type is its slot.
 * 0 a missile that homes in on its target, 1 a mine left on the road, 2 a boost, 3 ink thrown
 * over the target (drawn over the view, and slowing the car), 4 a shield, 5 a shock wave that
 * strikes every car close by, 6 a plain shot straight ahead.
 */
public final class Weapon extends Entity {
	// Per slot: damage, speed as a percentage of the owner's top speed, and how long it lasts.
	private static final int[] DAMAGE = { 25, 20, 0, 10, 0, 15, 10 };
	/**
	 * Only the missile and the shot move by themselves; the others follow a car.
	 */
	private static final int[] SPEED = { 160, 0, 0, 0, 0, 0, 150 };
	/**
	 * In milliseconds: a mine lies on the road for 20 s.
	 */
	private static final int[] LIFETIME = { 4000, 20000, 3000, 3000, 5000, 400, 2000 };
	/**
	 * Distances along the road; the shock wave's reach ignores the side.
	 */
	private static final int REACH = 12 << 10;
	private static final int SHOCK_REACH = 40 << 10;

	// 0 idle, 1 under way.
	public int state;
	// Milliseconds left before the weapon is spent.
	public int cooldown;
	// Boost time left.
	public int charge;
	public boolean firing;
	private final Vehicle owner;
	private int target = -1;
	private boolean waveGoingOff;

	public Weapon(int slot, Vehicle owner) {
		type = slot;
		this.owner = owner;
		// Image sets 1 to 7 are the weapons'; set 0 holds the roadside objects.
		frames = Engine.imageSets[slot + 1];
	}

	public final void setTarget(int slot) {
		target = slot;
	}

	public final void reset() {
		state = 0;
		cooldown = 0;
		charge = 0;
		firing = false;
		collidable = false;
		target = -1;
	}

	private Vehicle victim() {
		return target >= 0 && target < GameScreen.vehicles.length ? GameScreen.vehicles[target] : null;
	}

	/**
	 * Sets the weapon off from its owner's place; the missile and the ink need a target and do
	 * not go off without one.
	 */
	public final void fire() {
		Vehicle victim = victim();
		if ((type == 0 || type == 3) && victim == null) {
			return;
		}

		// Firing again while under way restarts the full lifetime.
		state = 1;
		cooldown = LIFETIME[type];
		// Ink sits on its target; every other weapon starts at its owner.
		followVehicle(type == 3 ? victim : owner);
		// Only weapons that strike by contact collide; the ink's one hit is dealt here in fire.
		collidable = type == 0 || type == 1 || type == 5 || type == 6;
		waveGoingOff = type == 5;
		if (type == 2) {
			firing = true;
			charge = cooldown;
		} else if (type == 3) {
			// max so the ink never shortens a longer hold-up already on the car.
			victim.slowTime = Math.max(victim.slowTime, cooldown);
			victim.damage(DAMAGE[3], owner);
		}
	}

	private void followVehicle(Vehicle vehicle) {
		segment = vehicle.segment;
		progress = vehicle.progress;
		lateral = vehicle.lateral;
		locate();
	}

	public final void update(int elapsed) {
		if (state == 0) {
			return;
		}

		// Reset at expiry also clears firing, which ends the boost's raised speed limit.
		if ((cooldown -= elapsed) <= 0) {
			reset();
			return;
		}

		switch (type) {
		case 0:
		case 6:
			Vehicle victim = victim();
			// The missile steers sideways toward its target's line as it flies, halving the gap
			// each frame so that it lines up even on a car one segment ahead.
			if (type == 0 && victim != null) {
				// Integer halving: a gap of 20 closes to 10, 5, 2 and then stays at 1, less than a
				// car's width.
				lateral += (victim.lateral - lateral) / 2;
			}

			// Per 50 ms: a missile from a car of top speed 153600 moves 245760, 1.6 times that.
			advance(owner.topSpeed * SPEED[type] / 100 * elapsed / 50);
			break;
		case 2:
			charge = cooldown;
			followVehicle(owner);
			break;
		case 3:
			Vehicle inked = victim();
			if (inked != null) {
				followVehicle(inked);
			}
			break;
		case 4:
			followVehicle(owner);
			break;
		case 5:
			// The wave strikes once, in the frame it goes off.
			collidable = waveGoingOff;
			waveGoingOff = false;
			followVehicle(owner);
			break;
		}
	}

	public final void collide(Vehicle vehicle) {
		// A weapon never hits its owner or a wrecked car.
		if (state == 0 || vehicle == owner || vehicle.isWrecked()) {
			return;
		}

		int distance = GameMath.distance(this, vehicle);
		if (type == 5 ? distance < SHOCK_REACH
				: distance < REACH && Math.abs(vehicle.lateral - lateral) < vehicle.width) {
			vehicle.damage(DAMAGE[type], owner);
			// The wave is not reset by a hit, so it strikes every car in reach; the rest are spent
			// on their first hit.
			if (type != 5) {
				reset();
			}
		}
	}

	public final void refreshSprite() {
		// Ink is drawn after the nearest row, over the car it covers.
		if (type == 3 && state != 0) {
			Overlay.pending = true;
			Overlay.source = this;
			Overlay.x = screenX;
			Overlay.y = screenY;
			// At depth 36864 (36 << 10) the ink is drawn at 100 percent, at twice that depth at
			// 50.
			Overlay.scale = 3686400 / depth;
		}
	}

	public final void draw(javax.microedition.lcdui.Graphics graphics, int offsetX, int offsetY, int scale) {
		// An idle weapon is never drawn.
		if (state != 0) {
			super.draw(graphics, offsetX, offsetY, scale);
		}
	}
}
