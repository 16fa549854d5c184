import javax.microedition.lcdui.Graphics;

/**
 * Something standing on the road a quarter of the way along its segment. Types 11 to 16 are
 * power-up pickups (variant is the power-up): the player's car takes one by driving over it, and
 * it is gone until its segment has been passed. Type 18 is a hazard: it sticks to the car that
 * hits it (holder), holds it back, costs it param health, and is carried along until it falls off.
 */
public final class RoadsideObject extends Entity {
	// Pickup frames come first in image set 0; the hazard's follows them.
	private static final int HAZARD_FRAME = 6;

	public int side;
	public int offset;
	public Engine sprite;
	public boolean attached;
	public Vehicle holder;
	public boolean passed;
	private final int param;
	private final int variant;
	private final boolean pickup;
	private boolean taken;

	public RoadsideObject(int type, int kind, int seg, int param, int lane, int variant, boolean pickup) {
		this.type = type;
		this.param = param;
		this.variant = variant;
		this.pickup = pickup;
		segment = seg;
		lateral = lane;
		// Side 0 is left of the centre line, 1 at or right of it; offset is the distance from it.
		side = lane < 0 ? 0 : 1;
		offset = Math.abs(lane);
		sprite = Engine.imageSets[0][pickup ? variant : HAZARD_FRAME];
	}

	// A taken object comes back once its segment has been passed.
	private boolean present() {
		// passed is cleared when the object is taken, so only a pass made after that brings it
		// back; a hazard still stuck on a car never comes back.
		if (taken && passed && !attached) {
			taken = false;
		}

		return !taken;
	}

	/**
	 * A car passing the object's place: a pickup goes to the player's car, the hazard to any car,
	 * when the car is across it.
	 */
	public final void touch(Vehicle vehicle) {
		// Across it means less than the car's width from it sideways; rival cars drive through
		// pickups.
		if (!present() || Math.abs(vehicle.lateral - lateral) >= vehicle.width || pickup && vehicle != GameScreen.playerCar) {
			return;
		}

		taken = true;
		passed = false;
		if (pickup) {
			GameScreen.playerCar.heldItem = variant;
			GameScreen.setHudItem(variant, 1);
		} else {
			attached = true;
			// holder is set before stick, whose damage may wreck the car.
			holder = vehicle;
			vehicle.stick(this, param);
		}
	}

	public final void draw(Graphics graphics, int x, int y, int scale) {
		// A stuck hazard is drawn even though it counts as taken.
		if (attached || present()) {
			sprite.draw(graphics, x, y, scale);
		}
	}
}
