/*
 * Exercises the power-up path on one race shared by every test in the class: pickups collected
 * from roadside objects, the held item fired through GameDriver.press, damage with armour, shield
 * and cheat, wrecks and recovery, the hazard that sticks to a car, and a rival's own firing. Cars
 * and objects carry state between tests, so each test places and resets what it reads with
 * placeAt, reset or the passed flag first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pickups, the power-up held and fired, weapon hits, wrecks and the hazard.
 */
public class WeaponTest {
	/**
	 * Both fields are read again before every test, since tests may move cars and rivalOnTheRoad
	 * finds whichever rival is now running.
	 */
	private PlayerCar player;
	private RivalCar rival;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start(false);
		GameDriver.startRace(0, 0, 0);
	}

	@Before
	public void findCars() {
		player = GameScreen.playerCar;
		rival = GameDriver.rivalOnTheRoad();
	}

	@Test
	public void aPickupTakenIsFiredAtARivalAhead() {
		// Track 0 has a missile pickup on segment 17, 15 units left of the centre line; it is
		// back on the road if another test took it.
		((RoadsideObject) GameScreen.segmentObjects[17][0]).passed = true;
		// A heldItem of -1 means nothing held; steering to -15 from segment 9 runs the car over
		// the pickup, and the 400-frame bound fails the test rather than hanging.
		player.placeAt(9, -15);
		player.heldItem = -1;

		for (int frame = 0; frame < 400 && player.heldItem == -1; ++frame) {
			GameDriver.drive(1, -15);
		}

		assertEquals(0, player.heldItem);
		int chased = -1;

		// findPlayerTarget returns -1 until some vehicle can be chased, then its index into
		// GameScreen.vehicles.
		for (int frame = 0; frame < 400 && chased == -1; ++frame) {
			GameDriver.drive(1, 0);
			chased = GameScreen.instance.findPlayerTarget();
		}

		Vehicle target = GameScreen.vehicles[chased];
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, player.heldItem);
		GameDriver.frames(40);
		assertTrue(target.health < target.maxHealth);
		assertTrue(GameScreen.hitBonus > 0);
	}

	@Test
	public void aTakenPickupIsGoneUntilItsSegmentHasBeenPassed() {
		RoadsideObject pickup = (RoadsideObject) GameScreen.segmentObjects[17][0];
		player.reset();
		player.lateral = pickup.lateral;
		// Taking the pickup clears passed: the second touch gives nothing until passed is set true
		// again.
		pickup.passed = true;
		pickup.touch(player);
		assertEquals(0, player.heldItem);
		player.heldItem = -1;
		pickup.touch(player);
		assertEquals(-1, player.heldItem);
		pickup.passed = true;
		pickup.touch(player);
		assertEquals(0, player.heldItem);
	}

	@Test
	public void aMissileWithNothingToChaseStaysHeld() {
		// The only rival is 80 segments behind and the player is stopped, so the missile has no
		// target ahead and firing leaves it held, its weapon idle.
		player.placeAt(120, 0);
		player.speed = 0;
		rival.placeAt(40, 0);
		GameScreen.instance.update(0);
		player.heldItem = 0;
		GameScreen.setHudItem(0, 1);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, player.heldItem);
		assertEquals(0, player.weapons[0].state);
	}

	@Test
	public void armourShieldAndCheatDecideWhatAHitCosts() {
		int hits = GameScreen.hitBonus;
		int penalty = GameScreen.penalty;
		rival.reset();
		rival.damage(20, player);
		// Armour from LevelData.cars[0][4] cuts the damage in percent: at 50 the 20 points become
		// 10, leaving 90, and hitBonus grows by 5 per point lost.
		assertEquals(100 - 20 * LevelData.cars[0][4] / 100, rival.health);
		assertEquals(hits + (100 - rival.health) * 5, GameScreen.hitBonus);
		player.reset();
		player.damage(20, rival);
		assertEquals(80, player.health);
		assertEquals(penalty + 100, GameScreen.penalty);
		assertEquals(2, player.hitFlags & 2);
		// Weapon 4 absorbs the next hit; with it reset, cheatEnabled alone must keep health at 80.
		player.useWeapon(4, -1);
		player.damage(20, rival);
		assertEquals(80, player.health);
		player.weapons[4].reset();
		GameScreen.cheatEnabled = true;
		player.damage(20, rival);
		GameScreen.cheatEnabled = false;
		assertEquals(80, player.health);
	}

	@Test
	public void aWreckedCarStopsThenComesBackWithFullHealth() {
		rival.placeAt(120, 0);
		rival.speed = 8192;
		rival.damage(500, player);
		assertTrue(rival.isWrecked());
		assertEquals(0, rival.speed);
		assertFalse(rival.collidable);
		// Forty-one frames are enough for the wreck to end with health and collisions restored.
		GameDriver.frames(41);
		assertEquals(100, rival.health);
		assertTrue(rival.collidable);
	}

	@Test
	public void theHazardSticksToTheCarThatHitsIt() {
		// Track 0's hazard stands on segment 93, 10 units right of the centre line.
		RoadsideObject hazard = (RoadsideObject) GameScreen.segmentObjects[93][0];
		player.reset();
		player.placeAt(93, 10);
		player.speed = player.topSpeed;
		GameDriver.frames(3);
		assertTrue(hazard.attached);
		assertTrue(hazard.holder == player);
		assertTrue(player.health < 100);
		// Its car level with the camera: the hazard is drawn at the nearest depth.
		player.x = GameScreen.cameraX;
		player.y = GameScreen.cameraY;
		GameScreen.instance.paint(Image.createImage(176, 220).getGraphics());
		Engine.keyDown(GameDriver.UP);
		GameDriver.frames(6);
		// While the hazard clings, speed stays at most three fifths of top speed, such as 6000 for
		// a top speed of 10000.
		assertTrue(player.speed <= player.topSpeed * 3 / 5);

		// It falls off before its car leaves the stretch where a stuck hazard is drawn.
		for (int frame = 0; frame < 40 && hazard.attached; ++frame) {
			assertTrue(player.segment - hazard.segment <= 7);
			GameDriver.frames(1);
		}

		Engine.keyUp(GameDriver.UP);
		assertFalse(hazard.attached);
	}

	@Test
	public void aRivalFiresTheWeaponItsMarksChooseAtTheCarAhead() {
		assertEquals(6, rival.currentWeapon());
		rival.firstMark = 3;
		rival.secondMark = 6;
		// With segmentsDriven at 4, past firstMark 3 and short of secondMark 6, currentWeapon
		// picks weapon 1; the shared cooldown is shortened for three frames and then restored for
		// the other tests.
		rival.thirdMark = rival.fourthMark = rival.fifthMark = rival.sixthMark = 50;
		rival.segmentsDriven = 4;
		assertEquals(1, rival.currentWeapon());
		rival.segmentsDriven = 0;
		rival.reset();
		rival.state = 0;
		rival.placeAt(120, 0);
		player.reset();
		player.placeAt(128, 0);
		int cooldown = RivalCar.cooldown;
		RivalCar.cooldown = 2;
		GameDriver.frames(3);
		RivalCar.cooldown = cooldown;
		assertEquals(1, rival.weapons[0].state);
	}
}
