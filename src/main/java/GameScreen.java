/*
 * Runs one race of a pseudo-3D road racer: staged track loading, per-frame simulation and ranking,
 * camera and projection, drawing of road, actors and HUD, result screens, and the saved progress
 * record. loadLevel is called repeatedly, and each call advances Engine.loadStep by one stage; the
 * final stage calls resetRace, which runs a first update. update(elapsed) moves every actor, ranks
 * the vehicles, places the camera, and fills the per-row draw lists rowActors/rowCounts. paint
 * reads those lists along with startSegment and the camera statics, so it relies on update having
 * run first. finishRace builds the score lines, drawBanner reveals them and calls saveProgress
 * once, and saveProgress and loadProgress share one byte layout. clearAll releases everything, so
 * the next loadLevel rebuilds from scratch.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameConstants {
	/**
	 * Copied from Engine.trackIndex by startLevel before the staged load begins.
	 */
	public static int currentLevel;
	/**
	 * Set to the level number at load stage 80; it indexes horizonImageIds, skyColors, roadColors
	 * and hudColors, so each level picks its own palette.
	 */
	private static int colorIndex;
	public static int screenWidth;

	/**
	 * Lap count that ends a race: update calls finishRace once the player's lap reaches lapLimit +
	 * 1, and a value of -1 (or any value of 0 or less) never triggers that.
	 */
	public static int lapLimit = -1;
	public static int backgroundColor;

	/**
	 * raceFrames, statAccum and statSamples grow only while racePhase is 0, and statSpeed is
	 * recomputed every update from the player's speed.
	 */
	private int raceFrames;
	private int statSpeed;
	private int statAccum;
	private int statSamples;

	/**
	 * Camera position in 1024-scaled fixed point, written at the end of each update and read by
	 * paint and by actor projection.
	 */
	public static int cameraX;
	public static int cameraZ;
	public static int cameraY;
	/**
	 * Eye height from the previous update, compared with the new one to decide which way
	 * cameraLift eases.
	 */
	private int lastEyeHeight;
	private int carHeading;
	private int cameraDistance;

	/**
	 * Segment one behind the player, wrapped into the ring; it is the nearest drawing row and the
	 * centre of the collision window.
	 */
	public int startSegment;
	private int shakeTicks;

	/**
	 * Pixel offset added to every projected road and actor x; paint flips it between -2 and 2
	 * while shakeTicks lasts.
	 */
	public static int roadJitter;
	/**
	 * Race phase as used here: 1 during the countdown, 0 while racing, 2 until the player's lap
	 * becomes positive, and 3 after finishRace.
	 */
	public static int racePhase;

	private Engine horizonGraphic;
	/**
	 * Per segment, two ints read from the track file, used as the segment's world x and y (shifted
	 * by 10 like the camera).
	 */
	public static int[][] segmentData;
	/**
	 * Per-segment height and road width, each read as one unsigned byte, so both range from 0 to
	 * 255 before paint shifts them by 10.
	 */
	public static short[] segmentHeight;
	public static short[] segmentWidth;
	private byte[] segmentFlags;
	/**
	 * Objects placed on each segment by the track file. Entries can be null when a kind is not
	 * handled or a rival is skipped, and in mode 2 the boss occupies slot 0 of its segment.
	 */
	public static Entity[][] segmentObjects;

	/**
	 * Counts the rivals and the boss created while parsing. It sizes vehicles and rankOrder and is
	 * reset only by clearAll, so reloading the same level keeps the count.
	 */
	private static int rivalCount = 0;

	/**
	 * Six draw rows of up to 72 actors each, rebuilt every update and drawn by paint row by row.
	 */
	private byte[] rowCounts;
	private static Entity[][] rowActors;

	public static PlayerCar playerCar;
	public boolean pauseFlag;

	private static Hero boss;

	/**
	 * Slot 0 holds the player; rivals fill the later slots as paint first brings them into view,
	 * and unfilled slots stay null.
	 */
	public static Vehicle[] vehicles = new Vehicle[0];
	/**
	 * Fixed capacity of 80 entries filled in order by addActor; actorCount marks the used prefix.
	 */
	private static Entity[] actors = new Entity[80];
	private int actorCount;
	/**
	 * Distance to the first vehicle found close ahead of the player in the current update, or -1
	 * when there is none.
	 */
	private int nearestDistance;

	/**
	 * Active particles packed at the front of a 30-slot array; effectCount is the used length.
	 */
	public static Particle[] effects;
	public static int effectCount;
	/**
	 * Countdown in milliseconds. resetRace sets it to 3200 for the start countdown and finishRace
	 * sets it to 5000.
	 */
	public int timeLeft;
	public boolean timerRunning;

	private boolean musicPending;
	/**
	 * rankOrder[r] holds the vehicles index of the vehicle ranked r + 1; -1 marks a rank that has
	 * not been filled yet.
	 */
	private int[] rankOrder;
	/**
	 * Level whose track is in memory. When loadLevel is asked for this same level it only resets
	 * the race, and clearAll sets it back to -1 to force a full load.
	 */
	private int loadedLevel = -1;
	public static GameScreen instance;
	private static BitmapFont fontSmall;
	public static BitmapFont fontLarge;
	private static Engine iconPause;
	public static boolean raceFinished = false;
	public static Engine itemIcons;
	private static Engine iconAmmo;
	private static Engine iconHealth;
	private static Engine iconTarget;
	/**
	 * hudItem is the item icon cell shown in the bottom HUD, or -1 for none; hudItemState records
	 * the last request from setHudItem.
	 */
	private static int hudItem = -1;
	private static int frameCounter = 0;
	private static int hudItemState = 0;
	private int[] sectorTimes = new int[6];
	private String[] hudLabels = new String[9];
	public static int gameType;
	private static boolean raceWon;
	private String labelWon;
	private String labelRaceOver;
	private char[][] lostText;
	/**
	 * Milliseconds since the race finished; it drives the result banner, the boss hints and the
	 * line-by-line score reveal.
	 */
	public static int raceTime;
	private String[] scoreLabels;
	/**
	 * Seven score lines: base award, distance and speed bonus, time bonus, hit bonus, negative
	 * penalty, their sum, and the points total.
	 */
	private int[] scoreLines;
	static int distanceBonus;
	static int speedBonus;
	static int timeBonus;
	static int hitBonus;
	static int penalty;

	/**
	 * Value shown on the total line, which counts up by 20 per painted frame until it reaches
	 * scoreLines[5].
	 */
	private static int shownTotal;
	static int pointsTotal;
	public static boolean resultsSaved;
	static boolean trackUnlocked;
	static boolean carUnlocked;
	static boolean upgradeReached;
	static boolean firstModeWin;
	static boolean unlockTextPending;
	static int unlockedTrack;
	static int unlockedCar;
	static int upgradedCar;
	static int unlockTextTrack;
	public static String labelTitle;
	public static String labelSubtitle;
	public static String labelHint;
	public static String labelTrack;
	public static String labelMode;
	private static String labelFinalLap;
	private static String labelHit;
	private static String labelOuch;
	public static boolean showFinalLapBanner;
	public static boolean showHitBanner;
	public static boolean showOuchBanner;
	public static int bannerTimer;
	public static String[] trackNames;
	public static String[] modeNames;
	/**
	 * One byte per track holding the best star count for the race and for the target mode; both
	 * are persisted by saveProgress.
	 */
	static byte[] bestStars;
	static byte[] bestTargetStars;
	/**
	 * Bitmask with one bit per track index that is set once that track's boss is defeated.
	 */
	static byte bossesBeaten;
	static int totalScore;
	static byte trailerFlag;
	static byte[] progressLevels;
	static byte extraFlag;
	static byte[] progressFlags;
	/**
	 * scrollOffset is half the score table's overflow past the screen, and dragOffset is how far
	 * the player has scrolled it, at most down to -2 × scrollOffset.
	 */
	private int scrollOffset = 0;
	private int dragOffset = 0;
	static boolean bossWaiting;
	static boolean messageOpen;
	static boolean bossHintPending;
	static boolean introFlag;
	static boolean pauseMenuOpen;
	/**
	 * messageAge is the time since the current message opened; timeSinceMessage gates how often
	 * showMessage may open a new one.
	 */
	static int messageAge;
	static int timeSinceMessage;
	static int musicIndex;
	/**
	 * Rain streaks are drawn only on rain tracks and only while the segment behind the player is
	 * not marked as covered.
	 */
	private static boolean rainLevel = false;
	private static boolean underCover = false;
	public static int screenShake = 0;
	/**
	 * Per-track caches with 16 slots, filled by loadTrackData; a segmentCounts entry above zero
	 * marks that slot as already loaded.
	 */
	static int[] segmentCounts = new int[16];
	private static int[] objectCounts = new int[16];
	static int[][] segmentLinks = new int[16][];
	static int[] edgeCounts = new int[16];
	static int[][][] segmentEdges = new int[16][][];
	static int[] segmentInfo = new int[16];
	static int[][][] edgeLists = new int[16][][];
	private static int[] detailCounts = new int[16];
	private static int[][][] segmentDetails = new int[16][][];
	private static int[] extraCounts = new int[16];
	private static int[][][] segmentExtras = new int[16][][];
	static int[] trackVersion = new int[16];
	static int[][][] trackData = new int[16][][];
	static int[][] rankingEntries = new int[30][2];
	static int[] rankingRanks = new int[10];
	private static String lapLabel;
	private static StringBuffer lapText = new StringBuffer();
	private static String positionLabel;
	private static StringBuffer positionText = new StringBuffer();
	private static String goLabel;
	/**
	 * Segments that hold a rival or the boss, recorded while parsing so that a reload of the same
	 * level can reset just those objects.
	 */
	private static int[] rivalSegments;
	private static int rivalSegmentCount;
	/**
	 * Fixed-point cos and sin of the player heading, cached in update so that paint can project
	 * segments without recomputing them.
	 */
	static int cosHeading;
	static int sinHeading;
	/**
	 * One eighth of the screen width, set on the first load and used as the right margin of the
	 * health bar.
	 */
	private int hudOffset;
	/**
	 * hudDirty makes paint redraw the top bar and hudRedraw the bottom HUD; paint clears both
	 * after each frame.
	 */
	public static boolean hudDirty;
	public static boolean hudRedraw;
	/**
	 * Frames left for the raceFinished flag, which drawHud shows as a blinking icon; update clears
	 * the flag when the count reaches zero.
	 */
	public static int finishTicks;
	public static boolean cheatEnabled;
	/**
	 * Scenery objects are created only on segments up to this index.
	 */
	private static int sceneryLimit;
	/**
	 * True until the first full load finishes; shared labels, TrackInit and hudOffset are set up
	 * only during that first load.
	 */
	private boolean firstLoad = true;
	/**
	 * Extra camera height added to the eye height: large during the countdown, then eased within
	 * ±2048 as the car climbs or drops.
	 */
	private int cameraLift;
	/**
	 * Counts up to 10 updates while no message is open and restarts at zero while one is open.
	 */
	public static int idleTicks;
	public static boolean bonusActive;

	static {
		rivalSegments = new int[8];
		sceneryLimit = 1001;
		idleTicks = 0;
		bonusActive = false;
	}

	/**
	 * Registers this object as the shared instance and as Entity.game, so entities can reach the
	 * running screen.
	 */
	public GameScreen() {
		instance = this;
		Entity.game = this;
	}

	public final void startLevel() {
		// Only the first loading stage runs here; the caller must keep calling loadLevel until
		// Engine.loadStep reaches 100.
		currentLevel = Engine.trackIndex;
		loadLevel(currentLevel);
	}

	// Runs one loading stage per call; Engine.loadStep tracks progress up to 100.
	public final void loadLevel(int level) {
		try {
			// The first stage either short-circuits a reload of the loaded level or starts a fresh
			// load.
			if (Engine.loadStep < 1) {
				resultsSaved = false;
				Engine.loadStep = 1;
				// On a reload of the same level the actor list is rebuilt around the existing
				// player: rivals are not re-added here, only the rival and boss objects on
				// recorded segments are reset, and loadStep jumps straight to 100 before the
				// shared resetRace.
				if (loadedLevel == level) {
					for (int idx = 0; idx < actorCount; ++idx) {
						actors[idx] = null;
					}

					actorCount = 0;
					// The array is sized with the rivalCount kept from the earlier parse, so it
					// has room for every rival that paint later brings back into view.
					vehicles = new Vehicle[rivalCount + 1];
					playerCar.reset();
					raceFinished = false;
					addVehicle(playerCar);
					int idx = 0;

					try {
						for (; idx < 7; ++idx) {
							addActor(playerCar.weapons[idx]);
						}

						// Reset only objects of type 9 and 10 on segments that hold rivals or the
						// boss.
						for (int slot = 0; slot < rivalSegmentCount; ++slot) {
							for (int obj = 0; obj < segmentObjects[rivalSegments[slot]].length; ++obj) {
								if (segmentObjects[rivalSegments[slot]][obj] != null
										&& (segmentObjects[rivalSegments[slot]][obj].type == 10
												|| segmentObjects[rivalSegments[slot]][obj].type == 9)) {
									segmentObjects[rivalSegments[slot]][obj].reset();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					hudItem = -1;
					hudItemState = 0;
					playerCar.weapons[3].cooldown = 0;
					playerCar.weapons[2].charge = 0;

					// Clearing the target on all seven weapons keeps a retried race from aiming at
					// a vehicle index left over from the previous race.
					for (int slot = 0; slot < 7; ++slot) {
						playerCar.weapons[slot].setTarget(-1);
					}

					cameraDistance = 36;
					Engine.loadStep = 100;
					resetRace();
					return;
				}

				// The start of a fresh load. A value of 1 in the track table's first column marks
				// a rain track.
				Engine.prepareTrack();
				if (LevelData.tracks[Engine.trackIndex][0] == 1) {
					rainLevel = true;
				} else {
					rainLevel = false;
				}
			} else if (Engine.loadStep < 4) {
				Engine.loadStep = 4;
				saveProgress();
			} else if (Engine.loadStep < 5) {
				Engine.loadStep = 5;
			} else if (Engine.loadStep < 6) {
				Engine.loadStep = 6;
				if (firstLoad) {
					new TrackInit();
					hudOffset = Engine.screenWidth >> 3;
				}
			} else if (Engine.loadStep < 8) {
				Engine.loadStep = 8;
			} else if (Engine.loadStep < 9) {
				Engine.loadStep = 9;
				if (firstLoad) {
					// These labels are static and survive later loads, which is why they are read
					// only while firstLoad is still true.
					labelWon = Engine.getString(570360111);
					labelRaceOver = Engine.getString(570360127);
					lostText = Engine.mainFont.wrap(Engine.getString(570360165), Engine.screenWidth - 6);
					labelTitle = Engine.getString(570360117);
					labelSubtitle = Engine.getString(570360191);
					labelTrack = Engine.getString(570360279);
					labelMode = Engine.getString(570360193);
					labelHint = Engine.getString(570360202);
					scoreLabels = new String[7];
					scoreLabels[0] = Engine.getString(570360270);
					scoreLabels[1] = Engine.getString(570360211);
					scoreLabels[2] = Engine.getString(570360080);
					scoreLabels[3] = Engine.getString(570360221);
					scoreLabels[4] = Engine.getString(570360163);
					scoreLabels[5] = Engine.getString(570360096);
					scoreLabels[6] = Engine.getString(570360194);
					lapLabel = Engine.getString(570360167);
					positionLabel = Engine.getString(570360240);
					Engine.getString(570360075);
					Engine.getString(570360125);
					labelFinalLap = Engine.getString(570360142);
					labelHit = Engine.getString(570360237);
					labelOuch = Engine.getString(570360269);
				}
			} else if (Engine.loadStep < 10) {
				Engine.loadStep = 10;
				// Clearing ready before load makes LevelData re-read its tables, and loadTrack
				// then selects the current track.
				LevelData.ready = false;
				LevelData.load();
				LevelData.loadTrack(Engine.trackIndex);
				if (firstLoad) {
					goLabel = Engine.getString(570360082);
					trackNames = new String[LevelData.trackCount];

					// Only the first three track names are filled in; any later entries of the
					// array stay null.
					for (int idx = 0; idx < 3; ++idx) {
						trackNames[idx] = Engine.getString(LevelData.trackNameIds[idx]);
					}

					modeNames = new String[3];

					for (int idx = 0; idx < modeNames.length; ++idx) {
						modeNames[idx] = Engine.getString(GameConstants.optionNameIds[idx]);
					}
				}
			} else if (Engine.loadStep < 15) {
				Engine.loadStep = 15;
				Engine.loadSharedImages();
			} else if (Engine.loadStep < 19) {
				Engine.loadStep = 19;
			} else if (Engine.loadStep < 20) {
				// Each of these stages loads one shared sprite set, such as 0, 7, 15 or 1 to 6,
				// through loadSpriteSet, which gives it its own copy of the palette.
				Engine.loadStep = 20;
				loadSpriteSet(0);
			} else if (Engine.loadStep < 25) {
				Engine.loadStep = 25;
				loadSpriteSet(7);
			} else if (Engine.loadStep < 30) {
				Engine.loadStep = 30;
				loadSpriteSet(15);
			} else if (Engine.loadStep < 34) {
				Engine.loadStep = 34;
			} else if (Engine.loadStep < 35) {
				Engine.loadStep = 35;
				loadSpriteSet(1);
			} else if (Engine.loadStep < 36) {
				Engine.loadStep = 36;
				loadSpriteSet(2);
			} else if (Engine.loadStep < 39) {
				Engine.loadStep = 39;
			} else if (Engine.loadStep < 40) {
				Engine.loadStep = 40;
				loadSpriteSet(3);
			} else if (Engine.loadStep < 41) {
				Engine.loadStep = 41;
			} else if (Engine.loadStep < 42) {
				Engine.loadStep = 42;
				loadSpriteSet(4);
			} else if (Engine.loadStep < 44) {
				Engine.loadStep = 44;
			} else if (Engine.loadStep < 45) {
				Engine.loadStep = 45;
				loadSpriteSet(5);
			} else if (Engine.loadStep < 46) {
				Engine.loadStep = 46;
				loadSpriteSet(6);
			} else if (Engine.loadStep < 49) {
				Engine.loadStep = 49;
			} else if (Engine.loadStep < 50) {
				Engine.loadStep = 50;
				// Icons are created only when they are null, so they survive reloads until
				// clearAll drops them.
				if (iconAmmo == null) {
					iconAmmo = new Engine(Engine.loadImage(33554719));
				}

				if (iconHealth == null) {
					iconHealth = new Engine(Engine.loadImage(33554813));
				}

				if (iconPause == null) {
					iconPause = new Engine(Engine.loadImage(33554727));
				}

				fontSmall = Engine.smallFont;
				fontLarge = Engine.mainFont;

				for (int idx = 0; idx < 6; ++idx) {
					sectorTimes[idx] = 0;
				}

				hudLabels[0] = Engine.getString(570360197);
				hudLabels[1] = Engine.getString(570360164);
				hudLabels[2] = Engine.getString(570360260);
				hudLabels[3] = Engine.getString(570360160);
				hudLabels[4] = Engine.getString(570360252);
				hudLabels[5] = Engine.getString(570360140);
				hudLabels[6] = Engine.getString(570360094);
				hudLabels[7] = Engine.getString(570360201);
				hudLabels[8] = Engine.getString(570360072);
				// Mode 2 loads the boss icon strip used by drawBossHealth, and mode 1 loads the
				// target icon drawn beside the distance bar.
				if (gameType == 2) {
					Engine.getString(GameConstants.bossNameIds[Engine.trackIndex]);
					new Engine(Engine.loadImage(33554833));
					Engine.bossIcons = new Engine(Engine.loadRawImage(33554844));
				} else if (gameType == 1) {
					iconTarget = new Engine(Engine.loadImage(587137287));
				}
			} else if (Engine.loadStep < 54) {
				Engine.loadStep = 54;
			} else if (Engine.loadStep < 55) {
				Engine.loadStep = 55;
				// Rival sprites come from set 12 + carIndex, and the same set number is used when
				// RivalCar objects are created below.
				loadSpriteSet(12 + Engine.carIndex);
			} else if (Engine.loadStep < 59) {
				Engine.loadStep = 59;
			} else if (Engine.loadStep < 60) {
				Engine.loadStep = 60;
				// The player's sprite set is loaded just before the PlayerCar that uses set 9 +
				// carIndex is created.
				Engine.loadImageSet(9 + Engine.carIndex, 0, null);
				playerCar = new PlayerCar(7, 9 + Engine.carIndex, Engine.carIndex);
			} else if (Engine.loadStep < 64) {
				Engine.loadStep = 64;
			} else if (Engine.loadStep < 65) {
				Engine.loadStep = 65;
				// Track file layout: a short segment count; for each segment two ints and three
				// unsigned bytes; two byte counts of shorts that are skipped; then each segment's
				// object list.
				DataInputStream stream = Engine.openStream(GameConstants.trackFiles[level]);
				short segmentTotal = stream.readShort();
				segmentData = new int[segmentTotal][2];
				segmentHeight = new short[segmentTotal];
				segmentWidth = new short[segmentTotal];
				segmentFlags = new byte[segmentTotal];
				segmentObjects = new Entity[segmentTotal][];

				for (int seg = 0; seg < segmentTotal; ++seg) {
					segmentData[seg][0] = stream.readInt();
					segmentData[seg][1] = stream.readInt();
					segmentHeight[seg] = (short) stream.read();
					segmentWidth[seg] = (short) stream.read();
					segmentFlags[seg] = (byte) stream.read();
				}

				// The two short tables are read and discarded so the stream stays aligned for the
				// object lists that follow.
				int countA = stream.read();
				int countB = stream.read();

				for (int idx = 0; idx < countA; ++idx) {
					stream.readShort();
				}

				for (int idx = 0; idx < countB; ++idx) {
					stream.readShort();
				}

				for (int seg = 0; seg < segmentTotal; ++seg) {
					// Object count per segment; in mode 2 the boss segment gets one extra slot
					// at index 0 for the boss car.
					int objCount = stream.read();
					int firstObj = 0;
					if (gameType == 2 && seg == LevelData.tracks[Engine.trackIndex][14]) {
						++objCount;
						segmentObjects[seg] = new Entity[objCount];
						int[] paletteCopy = new int[GameConstants.palette.length];
						System.arraycopy(GameConstants.palette, 0, paletteCopy, 0, GameConstants.palette.length);
						Engine.loadImageSet(12 + LevelData.tracks[Engine.trackIndex][13], 0, paletteCopy);
						(boss = new Hero()).init();
						segmentObjects[seg][0] = boss;
						++rivalCount;
						firstObj = 1;
						// rivalSegments holds 8 entries, so at most 8 rival or boss segments
						// are recorded.
						rivalSegments[rivalSegmentCount++] = seg;
					} else {
						segmentObjects[seg] = new Entity[objCount];
					}

					for (; firstObj < objCount; ++firstObj) {
						// Each object record is kind, param and a lane byte stored with an offset
						// of 100 (a stored 85 gives lane -15). Kinds below 64 carry two more
						// bytes, variant and speed percentage.
						int kind = stream.read() & 255;
						int param = stream.read();
						int lane = (stream.read() & 255) - 100;
						int variant = 0;
						int speedPct = 100;
						if (kind < 64) {
							variant = stream.read() & 255;
							speedPct = stream.read() & 255;
						}

						if (kind < 64) {
							// Kind 0 is a roadside object whose variant picks the type: 0→11,
							// 1→12, 2→13, 3→16, 4→14, 5→15. Any other variant leaves the slot
							// null.
							if (kind == 0) {
								if (variant == 0) {
									segmentObjects[seg][firstObj] = new RoadsideObject(11, kind, seg, param, lane, variant, true);
								} else if (variant == 1) {
									segmentObjects[seg][firstObj] = new RoadsideObject(12, kind, seg, param, lane, variant, true);
								} else if (variant == 4) {
									segmentObjects[seg][firstObj] = new RoadsideObject(14, kind, seg, param, lane, variant, true);
								} else if (variant == 5) {
									segmentObjects[seg][firstObj] = new RoadsideObject(15, kind, seg, param, lane, variant, true);
								} else if (variant == 3) {
									segmentObjects[seg][firstObj] = new RoadsideObject(16, kind, seg, param, lane, variant, true);
								} else if (variant == 2) {
									segmentObjects[seg][firstObj] = new RoadsideObject(13, kind, seg, param, lane, variant, true);
								}
							} else if (kind >= 12 && kind <= 14) {
								if (gameType != 2) {
									int[] paletteCopy = new int[GameConstants.palette.length];
									System.arraycopy(GameConstants.palette, 0, paletteCopy, 0, GameConstants.palette.length);
									RivalCar rival = new RivalCar(9, 12 + Engine.carIndex, kind - 12);
									if (speedPct == 250) {
										rival.boosted = true;
										speedPct = 100;
									}

									rival.topSpeed = rival.topSpeed * speedPct / 100;
									rival.acceleration = rival.acceleration * speedPct / 100;
									rival.init();
									segmentObjects[seg][firstObj] = rival;
									++rivalCount;
									// Each rival's segment is recorded for the same-level reset
									// path; the array has eight slots, like the boss case above.
									rivalSegments[rivalSegmentCount++] = seg;
								}
							} else if (kind == 7) {
								segmentObjects[seg][firstObj] = new RoadsideObject(18, kind, seg, param, lane, variant, false);
							}
						} else if (seg <= sceneryLimit) {
							segmentObjects[seg][firstObj] = new SceneryObject(17, kind - 64, seg, param, lane);
						}
					}
				}

				stream.close();
			} else if (Engine.loadStep < 75) {
				Engine.loadStep = 75;
				// One slot per rival or boss plus the player; rivalCount must be final here
				// before the array is sized.
				vehicles = new Vehicle[rivalCount + 1];
				addVehicle(playerCar);

				// The player's seven weapons follow the player in the actor list, so update moves
				// them and they take part in collisions.
				for (int idx = 0; idx < 7; ++idx) {
					addActor(playerCar.weapons[idx]);
				}
			} else if (Engine.loadStep < 80) {
				Engine.loadStep = 80;
				colorIndex = level;
				horizonGraphic = new Engine(Engine.loadImage(GameConstants.horizonImageIds[colorIndex]));
				rowCounts = new byte[6];
				// Six rows match the six segments ahead of startSegment that update projects, and
				// 72 is the capacity of each row's draw list.
				rowActors = new Entity[6][72];
				loadedLevel = level;
			} else if (Engine.loadStep < 85) {
				Engine.loadStep = 85;
				Particle.initPool();
			} else if (Engine.loadStep < 90) {
				Engine.loadStep = 90;
			} else if (Engine.loadStep < 100) {
				Engine.loadStep = 100;
				// The last stage drops cached images, marks the first load as done and sets up the
				// race.
				Engine.imageCache.clear();
				firstLoad = false;
				resetRace();
			}

			// Runs after every stage except the same-level shortcut, which returns earlier.
			Engine.repaintLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives loadImageSet its own copy of the shared palette, so anything written into the array
	 * never reaches GameConstants.palette.
	 */
	private static void loadSpriteSet(int id) {
		int[] paletteCopy = new int[GameConstants.palette.length];
		System.arraycopy(GameConstants.palette, 0, paletteCopy, 0, GameConstants.palette.length);
		Engine.loadImageSet(id, 0, paletteCopy);
	}

	public static void updateLapText(int lap) {
		// The text is rebuilt into one reused buffer and the top bar is marked for redraw; lap 2
		// with lapLimit 3 gives the label followed by "2/3".
		hudDirty = true;
		lapText.delete(0, lapText.length());
		lapText.append(lapLabel).append(" ").append(lap).append("/").append(lapLimit);
	}

	/**
	 * Shows position out of rivalCount+1 vehicles.
	 */
	private static void updatePositionText(int lap) {
		// The argument is a position, not a lap: rank 2 with three rivals shows the label followed
		// by "2/4".
		hudDirty = true;
		positionText.delete(0, positionText.length());
		positionText.append(positionLabel).append(" ").append(lap).append("/").append(rivalCount + 1);
	}

	private void resetRace() {
		// Resets flags, bonuses, effects and actors for a new start and sets up the countdown; it
		// is used both after a full load and after a same-level reload.
		hudRedraw = true;
		hudDirty = true;
		bossWaiting = true;
		bossHintPending = true;
		introFlag = true;
		messageOpen = false;
		pauseMenuOpen = false;
		raceFinished = false;
		updateLapText(1);
		updatePositionText(rivalCount + 1);
		distanceBonus = 0;
		speedBonus = 0;
		timeBonus = 0;
		hitBonus = 0;
		penalty = 0;
		raceTime = 0;
		shakeTicks = 0;
		screenShake = 0;

		// Active particles are marked free and hidden before the array is replaced, so their
		// owners can reuse them.
		for (int idx = 0; idx < effectCount; ++idx) {
			effects[idx].free = true;
			effects[idx].visible = false;
		}

		effectCount = 0;
		effects = new Particle[30];

		// Every listed actor is reset, including weapons and any rivals already added to the list.
		for (int idx = 0; idx < actorCount; ++idx) {
			actors[idx].reset();
		}

		// 3200 ms of countdown makes paint show 3, 2 and 1, then the go label once less than 1000
		// ms is left.
		timeLeft = 3200;
		timerRunning = true;
		musicPending = true;
		pauseFlag = false;
		racePhase = 1;
		hudItem = -1;
		statAccum = 0;
		statSamples = 0;
		raceFrames = 0;
		statSpeed = 0;
		Engine.frameTimer = 0;
		playerCar.reset();
		// The player starts on the second-to-last segment at lateral offset 15.
		playerCar.placeAt(segmentData.length - 2, 15);
		cameraDistance = 36;
		// rankOrder entries stay -1 until ranks are computed; findPlayerTarget stops at the first -1.
		rankOrder = new int[rivalCount + 1];

		for (int idx = 0; idx <= rivalCount; ++idx) {
			rankOrder[idx] = -1;
		}

		// A zero-length update sets the ranks, the camera and the draw lists before the first
		// paint reads them.
		update(0);
	}

	public final void clearAll() {
		// Releases every image set that loadLevel loaded, including all three rival sets and the
		// player's set 9 + carIndex.
		Engine.releaseImageSet(0, 0);
		Engine.releaseImageSet(1, 0);
		Engine.releaseImageSet(2, 0);
		Engine.releaseImageSet(3, 0);
		Engine.releaseImageSet(4, 0);
		Engine.releaseImageSet(5, 0);
		Engine.releaseImageSet(6, 0);
		Engine.releaseImageSet(15, 0);
		Engine.releaseImageSet(7, 0);

		for (int idx = 0; idx < 3; ++idx) {
			Engine.releaseImageSet(idx + 12, 0);
		}

		Engine.releaseImageSet(9 + Engine.carIndex, 0);
		iconAmmo = null;
		iconHealth = null;
		iconPause = null;
		iconTarget = null;
		boss = null;
		loadedLevel = -1;
		segmentData = null;
		segmentHeight = null;
		segmentWidth = null;
		segmentFlags = null;
		segmentObjects = null;
		playerCar = null;
		// After this, vehicles is empty and loadedLevel is -1, so the next loadLevel has to take
		// the full parsing path.
		vehicles = new Vehicle[0];

		for (int idx = 0; idx < actorCount; ++idx) {
			actors[idx] = null;
		}

		actorCount = 0;

		for (int idx = 0; idx < effectCount; ++idx) {
			effects[idx].free = true;
			effects[idx].visible = false;
		}

		effectCount = 0;
		// effects ends up null after these steps; resetRace creates a new pool, so it has to run
		// before update or paint.
		effects = new Particle[30];
		rivalCount = 0;
		horizonGraphic = null;
		rowCounts = null;
		rowActors = null;
		effects = null;
		bossWaiting = true;
		bossHintPending = true;
		segmentCounts = null;
		objectCounts = null;
		segmentLinks = null;
		edgeCounts = null;
		segmentEdges = null;
		segmentInfo = null;
		edgeLists = null;
		detailCounts = null;
		segmentDetails = null;
		extraCounts = null;
		segmentExtras = null;
		trackVersion = null;
		trackData = null;
		// The track caches are replaced with empty 16-slot arrays, so loadTrackData reads each
		// track again on its next request.
		segmentCounts = new int[16];
		objectCounts = new int[16];
		segmentLinks = new int[16][];
		edgeCounts = new int[16];
		segmentEdges = new int[16][][];
		segmentInfo = new int[16];
		edgeLists = new int[16][][];
		detailCounts = new int[16];
		segmentDetails = new int[16][][];
		extraCounts = new int[16];
		segmentExtras = new int[16][][];
		trackVersion = new int[16];
		trackData = new int[16][][];
		// The rival segment list and its count start empty again, ready for the next parse to
		// record up to eight segments.
		rivalSegments = null;
		rivalSegments = new int[8];
		rivalSegmentCount = 0;
		Engine.imageCache.clear();
	}

	private void addVehicle(Vehicle vehicle) {
		// Finds the first null slot among the rivalCount + 1 slots. When none is free, slot ends
		// at rivalCount + 1, which is past the end of the array, so callers must only add vehicles
		// that were counted during parsing.
		int slot;
		for (slot = 0; slot < rivalCount + 1 && vehicles[slot] != null; ++slot) {
			;
		}

		vehicles[slot] = vehicle;
		addActor(vehicle);
	}

	/**
	 * Appends without a bound check against the 80-slot actors array.
	 */
	private void addActor(Entity actor) {
		actors[actorCount++] = actor;
	}

	public static void addEffect(Particle effect) {
		// Once 30 particles are active, a new particle is dropped without being marked as in use.
		if (effectCount < 30) {
			effects[effectCount] = effect;
			effect.free = false;
			++effectCount;
		}
	}

	private static void removeEffectAt(int index) {
		// The removed particle is released, then every later entry moves one slot left; slot 29
		// has no successor, so it is cleared. With effectCount 3, removing index 0 moves entries 1
		// and 2 into slots 0 and 1.
		effects[index].free = true;
		effects[index].visible = false;
		effects[index] = null;

		for (; index < effectCount; ++index) {
			if (index == 29) {
				effects[index] = null;
			} else {
				effects[index] = effects[index + 1];
			}
		}

		--effectCount;
	}

	public static void removeEffect(Particle effect) {
		// Matches by identity and removes only the first match; a particle that is not in the list
		// is ignored.
		for (int idx = 0; idx < effectCount; ++idx) {
			if (effects[idx] == effect) {
				removeEffectAt(idx);
				return;
			}
		}
	}

	public final void update(int elapsed) {
		// With DebugConfig.enabled, three keys toggle cheatEnabled, force a lost finish, or force
		// a win by setting rank 1, the target distance or zero boss health.
		if (DebugConfig.enabled) {
			if (Engine.isKeyPressed(1048576)) {
				cheatEnabled = !cheatEnabled;
			} else if (Engine.isKeyPressed(1024)) {
				racePhase = 3;
				pauseFlag = true;
				timeLeft = 5000;
				raceWon = false;
				bonusActive = false;
				Engine.menuIndex = 0;
				Engine.stopMusic();
				Engine.playMusic(0, false);
			} else if (Engine.isKeyPressed(512)) {
				playerCar.rank = 1;
				if (gameType == 1) {
					distanceBonus = LevelData.tracks[Engine.trackIndex][12];
				}

				if (gameType == 2) {
					boss.health = 0;
				}

				finishRace();
			}
		}

		// The finished indicator lasts finishTicks updates.
		if (raceFinished && --finishTicks <= 0) {
			raceFinished = false;
		}

		// messageAge always grows, but timeSinceMessage is frozen after the finish, so the message
		// rate limit does not run out while results are shown.
		messageAge += elapsed;
		if (racePhase != 3) {
			timeSinceMessage += elapsed;
		}

		if (!messageOpen && idleTicks < 10) {
			++idleTicks;
		}

		if (messageOpen) {
			idleTicks = 0;
			// A message closes after 5000 ms or on either key; the first time, a second message is
			// queued straight away, and setting timeSinceMessage to 10000 lets showMessage pass
			// its rate limit.
			if (messageAge >= 5000 || Engine.isKeyPressed(32768) || Engine.isKeyPressed(16777216)) {
				Engine.hideMessage();
				messageOpen = false;
				if (bossHintPending) {
					messageOpen = true;
					timeSinceMessage = 10000;
					showMessage(Engine.getString(570360144), false);
					bossHintPending = false;
				}
			}

		} else if (pauseMenuOpen) {
			// The pause panel closes after 7000 ms or on one of the same two keys.
			if (messageAge >= 7000 || Engine.isKeyPressed(32768) || Engine.isKeyPressed(16777216)) {
				Engine.hideMessage();
				pauseMenuOpen = false;
			}

		} else {
			// Normal play, when neither a message nor the pause panel is open.
			if (messageAge >= 5000) {
				Engine.hideMessage();
			}

			if (racePhase == 3) {
				raceTime += elapsed;
			}

			// Results wait for 3000 ms after the finish, or 8000 ms in boss mode so there is time
			// for the boss hint.
			int finishLimit = 3000;
			if (racePhase == 3 && gameType == 2) {
				finishLimit = 8000;
				if (raceTime >= 3000 && raceTime < 8000 && !Engine.messageShown) {
					timeSinceMessage = 10000;
					if (raceWon) {
						showMessage(Engine.getString(GameConstants.winHintIds[Engine.trackIndex]), false);
					} else if (boss.health > 0) {
						showMessage(Engine.getString(GameConstants.bossHintIds[Engine.trackIndex]), false);
					} else {
						// With no win and a defeated boss there is no hint to show, so
						// the wait is cut to its end.
						raceTime = 8000;
					}
				}
			}

			// Once the wait has passed, a win plays one jingle (except in mode 3) and a loss plays
			// another; both reset the menu index.
			if (racePhase == 3 && raceTime > finishLimit) {
				if (raceWon) {
					if (gameType != 3) {
						Engine.playJingle(1);
						Engine.menuIndex = 0;
					}
				} else {
					Engine.playJingle(3);
					Engine.menuIndex = 0;
				}

				if (raceWon) {
					if (gameType == 3) {
						Engine.setState(Engine.STATE_FIRST_RUN_OVER);
						return;
					}

					// Until one of the three keys checked here is pressed, only scrolling is
					// handled, and only after the total has finished counting. With scrollOffset
					// 10 and a step of 14, dragOffset goes 0, -14, -28 and then stops, because -28
					// is not above -20.
					if (!Engine.isKeyPressed(4194304) && !Engine.isKeyPressed(16777216) && !Engine.isKeyPressed(32768)) {
						if (shownTotal >= scoreLines[5] && scrollOffset > 0) {
							int step = fontLarge.getHeight() + 3;
							if (Engine.isKeyPressed(256)) {
								if (dragOffset < 0) {
									dragOffset += step;
									return;
								}
							} else if (Engine.isKeyPressed(128) && dragOffset > -scrollOffset << 1) {
								dragOffset -= step;
							}
						}

						return;
					}

					// When a key is pressed after the count has finished, the total is recomputed,
					// completion is checked and results are committed before the results state is
					// entered.
					if (shownTotal >= scoreLines[5]) {
						totalScore = 0;

						for (int idx = 0; idx < bestStars.length; ++idx) {
							// Total score is race stars plus target stars for each track, plus 4 for
							// each beaten boss or 5 for the last two; loadProgress computes the same
							// sum.
							totalScore += bestStars[idx] + bestTargetStars[idx];
							if ((bossesBeaten & 1 << idx) != 0) {
								if (idx < bestStars.length - 2) {
									totalScore += 4;
								} else {
									totalScore += 5;
								}
							}
						}

						// Completion is checked only while it is still pending, and it clears that
						// flag so the completion text is prepared once.
						if (Engine.completionPending) {
							int allMax = 1;

							for (int idx = 0; idx < bestStars.length; ++idx) {
								// Completion needs 5 race stars, some target stars and a beaten boss
								// on every track.
								if (bestStars[idx] != 5 || bestTargetStars[idx] == 0 || (bossesBeaten & 1 << idx) == 0) {
									allMax = 0;
									break;
								}
							}

							if (allMax != 0) {
								Engine.showCompletion = true;
								Engine.completionPending = false;
								Engine.completionText = Engine.mainFont.wrap(Engine.getString(570360278),
										Engine.screenWidth - 4 - (Engine.margin << 2));
							}
						}

						Engine.commitResults();
						Engine.checkUnlocks();
						if (gameType == 1 && unlockTextPending) {
							Engine.announceUnlock();
						}

						Engine.setState(Engine.STATE_RESULTS);
						Engine.returningToMenu = true;
						if (Engine.showCompletion) {
							saveProgress();
						}

						return;
					}

					// A key press during the count jumps straight to the final sum and pushes
					// raceTime past the point where the total line appears, then saves.
					shownTotal = scoreLines[5];
					raceTime = finishLimit + 5000;
					saveProgress();
					return;
				}

				// After a loss, one of the three keys goes to retry, the back key goes to results
				// (or to the first-run end in mode 3), and any other input keeps waiting.
				if (!Engine.isKeyPressed(4194304) && !Engine.isKeyPressed(16777216) && !Engine.isKeyPressed(32768)) {
					if (!Engine.isKeyPressed(Engine.KEY_BACK)) {
						return;
					}

					if (gameType == 3) {
						Engine.setState(Engine.STATE_FIRST_RUN_OVER);
						return;
					}

					Engine.commitResults();
					Engine.setState(Engine.STATE_RESULTS);
					Engine.returningToMenu = true;
				} else {
					Engine.setState(Engine.STATE_RETRY);
				}

				return;
			}

			// The draw lists are cleared here because actor projection below rebuilds them for
			// this frame.
			for (int idx = 0; idx < 6; ++idx) {
				rowCounts[idx] = 0;
			}

			// Iterates backwards so that the left shift in removeEffectAt does not skip particles
			// that have not been visited yet.
			for (int idx = effectCount - 1; idx >= 0; --idx) {
				Particle current = effects[idx];
				current.update();
				if (current.visible && current.changed) {
					removeEffectAt(idx);
				}
			}

			for (int idx = 0; idx < actorCount; ++idx) {
				actors[idx].update(elapsed);
			}

			if (racePhase != 3) {
				// Rank vehicles by lap, then segment, then progress within the segment.
				int previousRank = playerCar.rank;

				// A vehicle's rank is 1 plus the number of slots ahead of it. A null slot counts
				// as ahead, as does a vehicle on a higher lap, on the same lap and a higher
				// segment, or on the same segment with smaller progress. With three slots, the
				// player on lap 1 segment 5, a rival on lap 1 segment 7 and a null third slot, the
				// player is ranked 3.
				for (int idx = 0; idx < rivalCount + 1 && vehicles[idx] != null; ++idx) {
					Vehicle vehicle = vehicles[idx];
					vehicle.rank = 1;

					for (int other = 0; other < rivalCount + 1; ++other) {
						if (idx != other) {
							Vehicle otherVehicle;
							if ((otherVehicle = vehicles[other]) == null
									|| otherVehicle.lap > vehicle.lap) {
								++vehicle.rank;
							} else if (otherVehicle.lap == vehicle.lap
									&& (otherVehicle.segment > vehicle.segment
											|| otherVehicle.segment == vehicle.segment
													&& otherVehicle.progress < vehicle.progress)) {
								++vehicle.rank;
							}
						}
					}

					// Vehicles in exactly the same place get the same rank, so the later one
					// overwrites the earlier one's rankOrder entry.
					rankOrder[vehicle.rank - 1] = idx;
				}

				if (previousRank != playerCar.rank) {
					updatePositionText(playerCar.rank);
				}
			}

			// Looks for the first vehicle other than the player that is in the player's segment or
			// the next one, within the player's width sideways and within 49152 (48 << 10) in
			// distance.
			int scan = 0;

			int nearest;
			while (true) {
				Vehicle vehicle;
				if (scan >= rivalCount + 1 || (vehicle = vehicles[scan]) == null) {
					nearest = -1;
					break;
				}

				int gap;
				if (vehicle != playerCar
						&& (vehicle.segment == playerCar.segment
								|| vehicle.segment == Entity.nextSegment(playerCar.segment))
						&& Math.abs(vehicle.lateral - playerCar.lateral) <= playerCar.width
						&& (gap = GameMath.distance(playerCar, vehicle)) <= 49152) {
					nearest = gap;
					break;
				}

				++scan;
			}

			nearestDistance = nearest;
			if (nearestDistance != -1) {
				// This bit is only ever set here, never cleared.
				playerCar.flags |= 512;
			}

			int inRange;
			Vehicle vehicle;
			// Collisions run only for vehicles inside a window from four segments behind
			// startSegment to six ahead, wrapping at both ends. With 100 segments and startSegment
			// 1, rangeLow is -3, so segments 97 and above also count.
			for (int slot = 0; slot < rivalCount + 1
					&& (vehicle = vehicles[slot]) != null; ++slot) {
				inRange = 0;
				int rangeHigh = startSegment + 6;
				int rangeLow = startSegment - 4;
				if (vehicle.segment >= rangeLow && vehicle.segment <= rangeHigh) {
					inRange = 1;
				} else if (rangeLow < 0) {
					int wrapped = rangeLow + segmentData.length;
					if (vehicle.segment >= wrapped) {
						inRange = 1;
					}
				} else if (rangeHigh >= segmentData.length - 1) {
					int wrapped = rangeHigh - (segmentData.length - 1);
					if (vehicle.segment >= 0 && vehicle.segment <= wrapped) {
						inRange = 1;
					}
				}

				if (inRange != 0 && vehicle.collidable) {
					Vehicle other;
					// Each pair of vehicles is tested once, because only later slots are paired
					// with this one.
					for (int next = slot + 1; next < vehicles.length && (other = vehicles[next]) != null; ++next) {
						if (other.collidable) {
							vehicle.collide(other);
						}
					}

					// Actors of any type other than 7, 9 or 10 are tested against the vehicle, and
					// then the vehicle resolves its accumulated collisions.
					for (int idx = 0; idx < actorCount; ++idx) {
						Entity actor;
						if ((actor = actors[idx]).type != 7 && actor.type != 9 && actor.type != 10
								&& (vehicle.type == 9 || vehicle.type == 10 || vehicle.type == 7)
								&& actor.collidable) {
							actor.collide(vehicle);
						}
					}

					if (vehicle.type == 7 || vehicle.type == 9 || vehicle.type == 10) {
						vehicle.resolveCollision();
					}
				}
			}

			// The ring has segmentData.length - 1 playable segments; paint reads segment seg + 1,
			// so the last entry acts as a successor only. With 101 entries and the player on
			// segment 0, startSegment is 99.
			startSegment = playerCar.segment - 1;
			if (startSegment < 0) {
				startSegment += segmentData.length - 1;
			}

			underCover = false;
			// Segment height values 1 and 11 count as covered, which hides the rain streaks.
			if (segmentHeight[startSegment] == 1 || segmentHeight[startSegment] == 11) {
				underCover = true;
			}

			// Place the camera behind the player car and ease its height towards the car's.
			cameraDistance = 36;
			carHeading = playerCar.heading;
			// Camera sits cameraDistance units behind the car along its heading, scaled by
			// fixed-point sin and cos.
			int camX = playerCar.x - cameraDistance * GameMath.sin(carHeading);
			// The camera's eye height follows the car's height plus a fixed offset of 30720, which
			// is 30 in the 1024-scaled units.
			int eyeHeight = playerCar.z + 30720;
			int camY = playerCar.y + cameraDistance * GameMath.cos(carHeading);
			if (racePhase == 1) {
				// During the countdown the camera's lift follows the remaining time; 3200 ms
				// gives 47 << 10 at the start and reaches zero as the timer runs out.
				cameraLift = timeLeft / 67 << 10;
				if (cameraLift < 0) {
					cameraLift = 0;
				}
			} else if (lastEyeHeight < eyeHeight) {
				cameraLift -= 256;
				if (cameraLift < -2048) {
					cameraLift = -2048;
				}
			} else if (lastEyeHeight > eyeHeight) {
				cameraLift += 256;
				if (cameraLift > 2048) {
					cameraLift = 2048;
				}
			} else if (cameraLift > 0) {
				cameraLift -= 256;
			} else if (cameraLift < 0) {
				cameraLift += 256;
			}

			lastEyeHeight = eyeHeight;
			cameraX = camX;
			cameraY = camY;
			cameraZ = eyeHeight + cameraLift;
			cosHeading = GameMath.cos(carHeading);
			sinHeading = GameMath.sin(carHeading);

			for (int idx = 0; idx < actorCount; ++idx) {
				Entity actor;
				// Only actors within six segments ahead of startSegment, with wrapping, are
				// projected. Rotating by the heading gives a sideways offset and a depth, and the
				// depth is clamped to at least 1024 so the division cannot blow up.
				if ((actor = actors[idx]).segment + (segmentData.length - 1 - startSegment) < 6
						|| actor.segment < startSegment + 6 && actor.segment >= startSegment) {
					int dx = actor.x - cameraX;
					int dy = cameraY - actor.y;
					int sx = dx * GameMath.cos(carHeading) - dy * GameMath.sin(carHeading) >> 10;
					if (actor == playerCar) {
						// The player is held at the camera distance, 36 << 10 = 36864, so its
						// on-screen size stays constant.
						actor.depth = cameraDistance << 10;
					} else {
						actor.depth = dx * GameMath.sin(carHeading) + dy * GameMath.cos(carHeading) >> 10;
						if (actor.depth < 1024) {
							actor.depth = 1024;
						}
					}

					int sy = cameraZ - actor.z;
					// Screen position is camera-space coordinate × 60 / depth plus the screen
					// centre; sx 1024 at depth 2048 lands 30 pixels right of centerX.
					actor.screenX = sx * 60 / actor.depth + GameConstants.centerX;
					actor.screenY = sy * 60 / actor.depth + GameConstants.horizonLine;
					int row;
					// The row is the actor's segment offset from startSegment minus one, wrapped
					// and clamped at 0. With 101 entries, startSegment 98 and the actor on segment
					// 2, the offset is 4, so the row is 3.
					if ((row = actor.segment - startSegment) < 0) {
						row += segmentData.length - 1;
					}

					if (--row < 0) {
						row = 0;
					}

					// Keep each row's draw list sorted far to near.
					int rowCount = rowCounts[row];
					placed: {
						// Types above 5 are inserted before the first nearer entry, keeping the
						// row sorted from far to near. Types 5 and below are appended at the end,
						// so they draw over everything else in the row.
						if (actor.type > 5) {
							for (int insert = 0; insert < rowCount; ++insert) {
								if (actor.depth > rowActors[row][insert].depth) {
									System.arraycopy(rowActors[row], insert, rowActors[row],
											insert + 1, rowCount - insert);
									rowActors[row][insert] = actor;
									++rowCounts[row];
									break placed;
								}
							}
						}

						rowActors[row][rowCounts[row]++] = actor;
					}

					actor.refreshSprite();
				}
			}

			if (musicPending) {
				// Music starts on the first update that begins with the countdown at or below
				// zero, picking one of four entries; an entry of 0 falls back to a fixed track.
				if (timeLeft <= 0) {
					musicPending = false;
					musicIndex = GameMath.randomInt(4);
					if (GameConstants.musicIds[musicIndex] != 0) {
						Engine.playMusic(GameConstants.musicIds[musicIndex], true);
					} else {
						Engine.playMusic(184549745, true);
					}
				}

				timeLeft -= elapsed;
			}

			if (racePhase == 1) {
				// When the countdown ends, the lift is zeroed and racing begins; phase 2 waits for
				// the player's lap to become positive.
				if (timeLeft <= 0) {
					timerRunning = false;
					cameraLift = 0;
					timeLeft = 0;
					racePhase = 0;
				}
			} else if (racePhase == 2) {
				if (playerCar.lap > 0) {
					pauseFlag = false;
					racePhase = 0;
				}
			} else if (racePhase == 3) {
				// After the finish, timeLeft counts down from 5000. Once it runs out, the update
				// returns before collecting stats.
				timeLeft -= elapsed;
				if (timeLeft <= 0) {
					return;
				}
			}

			// Speed is scaled so that 12288 maps to 200, and 6144 maps to 100.
			statSpeed = Math.abs(playerCar.speed * 200 / 12288);
			if (racePhase == 0) {
				raceFrames++;
				statAccum += statSpeed;
				statSamples++;
				// With lapLimit 3, the race finishes on the update where the player's lap becomes
				// 4.
				if (lapLimit > 0 && playerCar.lap >= lapLimit + 1) {
					finishRace();
				}
			}

		}
	}

	// Record: points (4 bytes), race stars, target stars, beaten bosses, trailer flag,
	// progress levels, progress flags, extra flag, option bits.
	public static void saveProgress() {
		int cursor = 0;
		// Record size: 4 bytes of points, one byte per track for race stars and for target
		// stars, the beaten bosses and the trailer flag, one byte per track for progress levels
		// and for progress flags, then the extra flag and the option byte. Field order here must
		// match loadProgress byte for byte.
		byte[] record = new byte[4 + (bestStars.length << 1) + 2 + 2
				+ progressLevels.length + progressFlags.length];
		// Points are written big-endian, one byte at a time.
		record[cursor++] = (byte) (pointsTotal >> 24);
		record[cursor++] = (byte) (pointsTotal >> 16);
		record[cursor++] = (byte) (pointsTotal >> 8);
		record[cursor++] = (byte) pointsTotal;

		for (int idx = 0; idx < bestStars.length; ++idx) {
			record[cursor++] = bestStars[idx];
		}

		for (int idx = 0; idx < bestTargetStars.length; ++idx) {
			record[cursor++] = bestTargetStars[idx];
		}

		record[cursor++] = bossesBeaten;
		record[cursor++] = trailerFlag;

		for (int idx = 0; idx < progressLevels.length; ++idx) {
			record[cursor++] = progressLevels[idx];
		}

		for (int idx = 0; idx < progressFlags.length; ++idx) {
			record[cursor++] = progressFlags[idx];
		}

		record[cursor++] = extraFlag;
		// Bit 0 of the option byte is set once the first run is over, and bit 1 once completion is
		// no longer pending; loadProgress clears the matching Engine flags when it reads them
		// back.
		byte flagByte = (byte) (Engine.firstRun ? 0 : 1);
		if (!Engine.completionPending) {
			flagByte |= 2;
		}

		record[cursor] = flagByte;
		Engine.saveRecord(1, 1, record);
	}

	public final int findPlayerTarget() {
		int found = -1;
		// Returns the vehicles index of a vehicle whose GameMath.ringDelta gap to the player is
		// between 1 and 5, or -1. A leader scans from last place up to second place. Otherwise the
		// scan goes from the player's own rank entry, which gives a gap of 0 and is skipped,
		// toward first place, and stops at an unfilled entry.
		if (playerCar.rank < 2) {
			for (int rank = rivalCount; rank > 0; --rank) {
				if (rankOrder[rank] == -1) {
					break;
				}

				int gap;
				if ((gap = GameMath.ringDelta(vehicles[rankOrder[rank]], playerCar, false)) < 6 && gap > 0) {
					return rankOrder[rank];
				}
			}

			return found;
		} else {
			for (int rank = playerCar.rank - 1; rank >= 0; --rank) {
				if (rankOrder[rank] == -1) {
					found = -1;
					break;
				}

				int gap;
				if ((gap = GameMath.ringDelta(vehicles[rankOrder[rank]], playerCar, false)) < 6 && gap > 0) {
					found = rankOrder[rank];
					break;
				}
			}

			return found;
		}
	}

	public final int findRankedAhead(int position) {
		// For position 2 and above, this returns rankOrder[position - 2] with no distance check;
		// for a 1-based rank, that is the vehicle one place ahead. Below 2, it scans from last
		// place upward for a vehicle whose gap to the one in rankOrder[position] is between 1 and
		// 5.
		if (position < 2) {
			int found = -1;

			for (int rank = rivalCount; rank > 0; --rank) {
				if (rankOrder[rank] == -1 || rankOrder[position] == -1) {
					break;
				}

				int gap;
				if ((gap = GameMath.ringDelta(vehicles[rankOrder[rank]], vehicles[rankOrder[position]], false)) < 6
						&& gap > 0) {
					found = rankOrder[rank];
					break;
				}
			}

			return found;
		} else {
			return rankOrder[position - 2];
		}
	}

	/**
	 * Enters the finished state; stars and beaten-boss bits are written here, the save happens
	 * later when the score table completes.
	 */
	public final void finishRace() {
		racePhase = 3;
		Engine.playJingle(0);
		pauseFlag = true;
		timeLeft = 5000;
		raceWon = false;
		bonusActive = false;
		dragOffset = 0;
		// Mode 1 needs first place and the track's target distance, and mode 2 needs the boss
		// defeated. Modes 0 and 3 need only first place.
		if (gameType != 0 && gameType != 3) {
			if (gameType == 1) {
				if (playerCar.rank <= 1 && distanceBonus >= LevelData.tracks[Engine.trackIndex][12]) {
					raceWon = true;
					bonusActive = true;
					int stars = 0;
					// Stars follow the rank (1 gives 5, 2 gives 2, 3 gives 1), and only a better
					// result replaces the stored best for the track.
					if (playerCar.rank == 3) {
						stars = 1;
					} else if (playerCar.rank == 2) {
						stars = 2;
					} else if (playerCar.rank == 1) {
						stars = 5;
					}

					if (bestTargetStars[Engine.trackIndex] < stars) {
						bestTargetStars[Engine.trackIndex] = (byte) stars;
					}
				}
			} else if (gameType == 2) {
				if (boss.health <= 0) {
					raceWon = true;
					bonusActive = true;
					// Defeating the boss sets this track's bit in the beaten bosses; tracks index
					// bits, so only the first eight fit in a byte.
					bossesBeaten = (byte) (bossesBeaten | 1 << Engine.trackIndex);
				}

				// Resetting this holds back showMessage's 10000 ms gate, until update forces it
				// open during the boss-mode wait.
				timeSinceMessage = 0;
			}
		} else if (playerCar.rank <= 1) {
			raceWon = true;
			bonusActive = true;
			if (gameType == 0) {
				int stars = 0;
				if (playerCar.rank == 3) {
					stars = 1;
				} else if (playerCar.rank == 2) {
					stars = 2;
				} else if (playerCar.rank == 1) {
					stars = 5;
				}

				if (bestStars[Engine.trackIndex] < stars) {
					bestStars[Engine.trackIndex] = (byte) stars;
				}
			}
		}

		if (raceWon && gameType != 3) {
			scoreLines = new int[7];
			if (gameType == 2) {
				// The base award comes from column 7 of the track table in boss mode, and
				// otherwise from column 3 + rank - 1, so rank 1 reads column 3.
				scoreLines[0] = LevelData.tracks[Engine.trackIndex][7];
			} else {
				scoreLines[0] = LevelData.tracks[Engine.trackIndex][3 + playerCar.rank - 1];
			}

			// Distance counts half and each speed bonus is worth 100: a distance of 500 with speed
			// bonus 3 gives 550.
			scoreLines[1] = distanceBonus / 2 + 100 * speedBonus;
			scoreLines[2] = timeBonus;
			scoreLines[3] = hitBonus;
			scoreLines[4] = -penalty;
			scoreLines[5] = scoreLines[0] + scoreLines[1] + scoreLines[2]
					+ scoreLines[3] + scoreLines[4];
			// Holds the points before this race; drawBanner replaces it with the new total once
			// the count-up ends.
			scoreLines[6] = pointsTotal;
			int previousPoints = pointsTotal;
			int newPoints = pointsTotal += scoreLines[5];
			// The cap applies only to newPoints, which is used for the unlock checks below;
			// pointsTotal itself is not capped.
			if (Engine.settings[2]) {
				newPoints = newPoints >= Engine.pointsCap ? Engine.pointsCap : newPoints;
			}

			// The first track from index 1 whose threshold in column 2 is crossed by this award is
			// unlocked. With a threshold of 1000, 900 points before and 1100 after crosses it.
			for (int idx = 1; idx < LevelData.trackCount; ++idx) {
				if (newPoints >= LevelData.tracks[idx][2] && previousPoints < LevelData.tracks[idx][2]) {
					trackUnlocked = true;
					unlockedTrack = idx;
					break;
				}
			}

			// The first win in mode 0 or 1 on a track sets bit gameType in that track's progress
			// flags, and mode 1 also wraps the track's unlock text for later display.
			if ((gameType == 0 || gameType == 1)
					&& (progressFlags[Engine.trackIndex] & 1 << gameType) == 0) {
				firstModeWin = true;
				progressFlags[Engine.trackIndex] = (byte) (progressFlags[Engine.trackIndex] | 1 << gameType);
				if (gameType == 1) {
					unlockTextPending = true;
					unlockTextTrack = Engine.trackIndex;
					Engine.unlockText = Engine.smallFont.wrap(
							Engine.getString(GameConstants.unlockTextIds[unlockTextTrack]),
							Engine.screenWidth - 4 - (Engine.margin << 2));
				}
			}

			// Car unlocks use column 6 and upgrades use columns 7 or 8, recording only the first
			// car whose threshold this award crosses.
			for (int idx = 1; idx < LevelData.carCount; ++idx) {
				if (newPoints >= LevelData.cars[idx][6] && previousPoints < LevelData.cars[idx][6]) {
					carUnlocked = true;
					unlockedCar = idx;
					break;
				}
			}

			for (int idx = 0; idx < LevelData.carCount; ++idx) {
				if (newPoints >= LevelData.cars[idx][7] && previousPoints < LevelData.cars[idx][7]) {
					upgradeReached = true;
					upgradedCar = idx;
					break;
				}

				if (newPoints >= LevelData.cars[idx][8] && previousPoints < LevelData.cars[idx][8]) {
					upgradeReached = true;
					upgradedCar = idx;
					break;
				}
			}

			// A large penalty can make the sum negative, so the stored points are clamped at zero.
			if (pointsTotal < 0) {
				pointsTotal = 0;
			}

			// shownTotal restarts at zero so the table can count up to the total on screen.
			shownTotal = 0;
			raceTime = 0;
		}

		Engine.stopMusic();
		Engine.playMusic(0, false);
	}

	public final void paint(Graphics graphics) {
		if (frameCounter++ >= Integer.MAX_VALUE) {
			frameCounter = 0;
		}

		// The shake is skipped while paused, so a paused frame does not jitter.
		if (screenShake > 0 && Engine.currentState != Engine.STATE_PAUSED) {
			// screenShake frames of sideways shake alternate between 0 and 3 pixels.
			graphics.translate((screenShake & 1) * 3, 0);
			--screenShake;
		}

		// Drawing is clipped to the play area below the 16-pixel top bar.
		graphics.setClip(0, 16, Engine.screenWidth, GameConstants.viewHeight);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 6, Engine.screenWidth, GameConstants.viewBottom - 16);
		int horizonTop = 16;
		// A horizon image shorter than 131 pixels gets a sky band above it, so its bottom edge
		// always sits at y 147.
		if (horizonGraphic.getHeight() < 131) {
			horizonTop = 16 + (131 - horizonGraphic.getHeight());
			graphics.setColor(GameConstants.skyColors[colorIndex]);
			graphics.fillRect(0, 16, Engine.screenWidth, horizonTop - 16);
		}

		// Tile the horizon image, scrolled by the car's heading.
		// Round the tile count up so the tiled strip is at least as wide as the screen; e.g. a
		// 176-wide screen and 80-wide image need 3 tiles.
		int tiles = Engine.screenWidth / horizonGraphic.getWidth();
		if (Engine.screenWidth % horizonGraphic.getWidth() != 0) {
			++tiles;
		}

		int tileWidth = tiles * horizonGraphic.getWidth();
		int startX = 0;

		// The horizon scrolls with heading + 180, scaled so that 360 units cover one tiled strip.
		// With a 240-wide strip, an 80-wide image and heading 0, the shift is 119, which is 39
		// after the modulo, so tiles start at x -39.
		for (int tileX = -((tileWidth << 10) / 360 * (carHeading + 180) >> 10)
				% horizonGraphic.getWidth(); tileX < Engine.screenWidth; tileX += horizonGraphic.getWidth()) {
			horizonGraphic.draw(graphics, tileX, horizonTop);
		}

		// The ground line moves with camera height: at cameraZ of 30 << 10 it is 147 + (16 >> 2) =
		// 151.
		int groundTop = 147 + ((cameraZ >> 10) - 30 + 16 >> 2);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, groundTop, Engine.screenWidth, GameConstants.viewBottom - groundTop);
		// A hit flag with value 2 restarts three frames of road shake.
		if ((playerCar.hitFlags & 2) != 0) {
			shakeTicks = 3;
		}

		// The road jitters between -2 and 2 each frame while shake lasts, then returns to zero.
		if (shakeTicks > 0 && shakeTicks-- > 0) {
			if (roadJitter < 0) {
				roadJitter = 2;
			} else {
				roadJitter = -2;
			}
		} else {
			roadJitter = 0;
		}

		if (Engine.currentState == Engine.STATE_PAUSED) {
			roadJitter = 0;
		}

		// Project road segments from far to near and fill each strip.
		int prevLeft = 0;
		int prevRight = 0;
		int prevY = 0;
		int topRow;
		int row = topRow = startSegment + 6;
		// Depth is seeded at 20480 so the loop runs at least once. Rows then step toward the
		// camera until a segment projects closer than 20 << 10, and each strip between the
		// previous row and this one is filled with background and then a road trapezoid.
		int depth = 20480;

		while (depth >> 10 >= 20) {
			int seg = row;
			// Rows past the end of the ring wrap to its start, and negative rows wrap to its end.
			if (row >= segmentData.length - 1) {
				seg = row - (segmentData.length - 1);
			}

			if (seg < 0) {
				seg += segmentData.length - 1;
			}

			int dx = segmentData[seg][0] - cameraX;
			int dy = cameraY - segmentData[seg][1];
			int dh = cameraZ - (segmentHeight[seg] << 10);
			int lateral = dx * cosHeading - dy * sinHeading >> 10;
			if ((depth = dx * sinHeading + dy * cosHeading >> 10) < 1024) {
				depth = 1024;
			}

			// The road edges sit half the segment width either side of centre, so a width of 40
			// gives lateral ± 20480.
			int x0 = lateral - (segmentWidth[seg] << 10 >> 1);
			int x1 = lateral + (segmentWidth[seg] << 10 >> 1);
			int lx = x0 * 60 / depth + GameConstants.centerX + roadJitter;
			int rx = x1 * 60 / depth + GameConstants.centerX + roadJitter;
			int ly = dh * 60 / depth + GameConstants.horizonLine;
			if (row != topRow) {
				if (lx < Engine.screenWidth && rx >= 0) {
					graphics.setColor(backgroundColor);
					graphics.fillRect(0, prevY, Engine.screenWidth, ly - prevY);
				}

				if (prevY < GameConstants.viewBottom) {
					graphics.setColor(GameConstants.roadColors[colorIndex]);
					GameMath.fillTrapezoid(graphics, prevLeft, prevRight, prevY, lx, rx, ly);
				}
			}

			prevLeft = lx;
			prevRight = rx;
			prevY = ly;
			--row;
		}


		// A second pass from the far row to startSegment draws segment objects, brings rivals into
		// view and draws each row's sorted actors. The top and start rows draw no segment objects.
		for (int ridx = topRow; ridx >= startSegment; --ridx) {
			int seg = ridx;
			if (ridx >= segmentData.length - 1) {
				seg = ridx - (segmentData.length - 1);
			}

			int dx = segmentData[seg][0] - cameraX;
			int dy = cameraY - segmentData[seg][1];
			int dh = cameraZ - (segmentHeight[seg] << 10);
			int lateral = dx * cosHeading - dy * sinHeading >> 10;
			int segDepth;
			if ((segDepth = dx * sinHeading + dy * cosHeading >> 10) < 1024) {
				segDepth = 1024;
			}

			int leftX = (lateral - (segmentWidth[seg] << 10 >> 1)) * 60 / segDepth + GameConstants.centerX + roadJitter;
			int rowY = dh * 60 / segDepth + GameConstants.horizonLine;
			// Roadside y uses a point a quarter of the way into the next segment, which is why
			// segment seg + 1 has to exist.
			int midX = segmentData[seg][0] + (segmentData[seg + 1][0] - segmentData[seg][0] >> 2);
			int midY = segmentData[seg][1] + (segmentData[seg + 1][1] - segmentData[seg][1] >> 2);
			int mdx = midX - cameraX;
			int mdy = cameraY - midY;
			int midDepth;
			if ((midDepth = mdx * sinHeading + mdy * cosHeading >> 10) < 1024) {
				midDepth = 1024;
			}

			int midRowY = dh * 60 / midDepth + GameConstants.horizonLine;
			if (ridx != topRow) {
				if (ridx != startSegment) {
					for (int obj = 0; obj < segmentObjects[seg].length; ++obj) {
						if (segmentObjects[seg][obj] != null) {
							if (segmentObjects[seg][obj].type != 9 && segmentObjects[seg][obj].type != 10) {
								if (segmentObjects[seg][obj].type == 17) {
									segmentObjects[seg][obj].draw(graphics, leftX, rowY, topRow - ridx);
								} else if (segmentObjects[seg][obj].type == 11 || segmentObjects[seg][obj].type == 12
										|| segmentObjects[seg][obj].type == 13 || segmentObjects[seg][obj].type == 14
										|| segmentObjects[seg][obj].type == 16 || segmentObjects[seg][obj].type == 15
										|| segmentObjects[seg][obj].type == 18) {
									RoadsideObject roadside = (RoadsideObject) segmentObjects[seg][obj];
									int side = roadside.side;
									int offset = roadside.offset << 10;
									// Side 0 puts the object left of the road centre and any other
									// side puts it right. Scale is 3686400 / depth, which is 100
									// at the player's depth of 36864.
									int screenX = (side == 0 ? lateral - offset : lateral + offset) * 60
											/ segDepth + GameConstants.centerX + roadJitter;
									if (segmentObjects[seg][obj].type != 18) {
										roadside.sprite.setScale(100);
									}

									// Attached type-18 objects are skipped here and drawn at their
									// holder in the third pass.
									if (segmentObjects[seg][obj].type != 18 || !roadside.attached) {
										roadside.draw(graphics, screenX, midRowY, 3686400 / segDepth);
									}
								}
							} else {
								// A rival comes into view for the first time: put it on the road.
								RivalCar rival;
								if (((rival = (RivalCar) segmentObjects[seg][obj]).state) == -1) {
									rival.state = 0;
									// An even random value puts the rival at lateral 15 and any
									// other value at -15. Its speed comes from column 10 of the
									// track table, and then it and its seven weapons join the
									// update lists.
									rival.placeAt(seg, Engine.random.nextInt() % 2 == 0 ? 15 : -15);
									rival.speed = LevelData.tracks[Engine.trackIndex][10] << 10;
									addVehicle(rival);

									for (int k = 0; k < 7; ++k) {
										addActor(rival.weapons[k]);
									}
								}
							}
						}
					}
				}

				int laneIndex;
				// Only rows within rowCounts' six entries hold sorted actors.
				if ((laneIndex = ridx - startSegment) < rowCounts.length) {
					for (int pos = 0; pos < rowCounts[laneIndex]; ++pos) {
						Entity entity;
						// The player draws at its own projected position; other actors are scaled
						// like roadside objects, and type 3 is not drawn here.
						if ((entity = rowActors[laneIndex][pos]) == playerCar) {
							entity.draw(graphics, roadJitter);
						} else if (entity.type != 3) {
							int scale = 3686400 / entity.depth;
							entity.draw(graphics, roadJitter, 0, scale);
						}
					}
				}

				// The pending overlay is drawn once, in the nearest row, and then cleared.
				if (ridx == startSegment && Overlay.pending) {
					Overlay.source.frames[Overlay.source.frameIndex].draw(graphics, Overlay.x, Overlay.y, Overlay.scale);
					Overlay.pending = false;
				}
			}
		}

		// A third pass draws attached type-18 objects at their holder's projected position, from
		// three rows below the top down to six rows behind startSegment, with wrapping. Their
		// scale is taken relative to the player's depth.
		for (int ridx = topRow - 3; ridx >= startSegment - 6; --ridx) {
			int seg = ridx;
			if (ridx >= segmentData.length - 1) {
				seg = ridx - (segmentData.length - 1);
			}

			if (seg < 0) {
				seg += segmentData.length - 1;
			}

			for (int j = 0; j < segmentObjects[seg].length; ++j) {
				RoadsideObject roadside;
				if (segmentObjects[seg][j] != null
						&& segmentObjects[seg][j].type == 18
						&& (roadside = (RoadsideObject) segmentObjects[seg][j]).attached) {
					int holderX = roadside.holder.x;
					int holderY = roadside.holder.y;
					int dx = holderX - cameraX;
					int dy = cameraY - holderY;
					int dh = cameraZ - roadside.holder.z;
					int lateral = dx * cosHeading - dy * sinHeading >> 10;
					int depthSafe;
					if ((depthSafe = dx * sinHeading + dy * cosHeading >> 10) < 1024) {
						depthSafe = 1024;
					}

					int rowY = dh * 60 / depthSafe + GameConstants.horizonLine;
					int screenX = lateral * 60 / roadside.holder.depth + GameConstants.centerX + roadJitter;
					roadside.sprite.setScale(100);
					roadside.draw(graphics, screenX, rowY, playerCar.depth * 100 / depthSafe);
				}
			}
		}

		// This is the segment before startSegment, wrapped: with 101 segments and startSegment 0
		// it is 100. Roadside objects there are marked passed.
		int finishRow = (startSegment + segmentObjects.length - 1)
				% segmentObjects.length;

		int obj;
		for (obj = 0; obj < segmentObjects[finishRow].length; ++obj) {
			if (segmentObjects[finishRow][obj] != null
					&& (segmentObjects[finishRow][obj].type == 11
							|| segmentObjects[finishRow][obj].type == 12
							|| segmentObjects[finishRow][obj].type == 13
							|| segmentObjects[finishRow][obj].type == 14
							|| segmentObjects[finishRow][obj].type == 15
							|| segmentObjects[finishRow][obj].type == 16
							|| segmentObjects[finishRow][obj].type == 18)) {
				((RoadsideObject) segmentObjects[finishRow][obj]).passed = true;
			}
		}

		// The banner shows for 3 of every 6 frames. With cameraDistance 36, the scale is 102 and
		// the text sits 35 pixels above the car.
		if (bannerTimer > 0 && bannerTimer % 6 < 3) {
			int bannerScale = 36864 / cameraDistance / 10;
			int bannerY = bannerScale * 30 / 100 + 5;
			if (showFinalLapBanner) {
				Engine.mainFont.drawString(graphics, labelFinalLap, playerCar.screenX, playerCar.screenY - bannerY, 33);
			} else if (showHitBanner) {
				Engine.mainFont.drawString(graphics, labelHit, playerCar.screenX, playerCar.screenY - bannerY, 33);
			} else if (showOuchBanner) {
				Engine.mainFont.drawString(graphics, labelOuch, playerCar.screenX, playerCar.screenY - bannerY, 33);
			}
		}

		// The banner timer counts down only while weapon 2 is not firing; firing, or a timer at
		// zero, clears every banner flag.
		if (!playerCar.weapons[2].firing && bannerTimer > 0) {
			--bannerTimer;
		} else {
			showOuchBanner = false;
			showHitBanner = false;
			showFinalLapBanner = false;
			bannerTimer = 0;
		}

		if (rainLevel && !underCover) {
			GameMath.drawStreaks(graphics);
		}

		int barHeight;
		if (gameType == 1) {
			// The mode-1 bar fills up to 78 pixels in proportion to distance over the track's
			// target; a target of 1000 and a distance of 500 gives 39. The icon starts blinking
			// once the target is reached.
			if ((barHeight = distanceBonus * 78 / LevelData.tracks[Engine.trackIndex][12]) > 78) {
				barHeight = 78;
			}

			graphics.setColor(9640192);
			graphics.fillRect(Engine.screenWidth - 5 - 5, (Engine.screenHeight - 80) / 2, 5, 80);
			graphics.setColor(6361345);
			graphics.fillRect(Engine.screenWidth - 5 - 4, (Engine.screenHeight - 80) / 2 + 1, 3, 78);
			if (barHeight > 0) {
				graphics.setColor(16758784);
				graphics.fillRect(Engine.screenWidth - 5 - 4, Engine.screenHeight - (Engine.screenHeight - 80) / 2 - barHeight - 1, 3, barHeight);
			}

			if (distanceBonus < LevelData.tracks[Engine.trackIndex][12] || frameCounter % 6 < 3) {
				iconTarget.draw(graphics, Engine.screenWidth - 5 - 4 - iconTarget.getWidth(),
						Engine.screenHeight - (Engine.screenHeight - 80) / 2 - barHeight - 1
								- iconTarget.getHeight());
			}
		}

		if (racePhase == 1) {
			if (timeLeft > 0) {
				graphics.setColor(16411136);
				graphics.fillRect(0, (Engine.screenHeight - fontLarge.getHeight()) / 2 - 1, Engine.screenWidth,
						fontLarge.getHeight() + 2);
				// Whole seconds left are shown, so 2500 ms displays "2"; below 1000 ms the go
				// label replaces the digit.
				if (timeLeft / 1000 > 0) {
					fontLarge.drawString(graphics, String.valueOf(timeLeft / 1000), Engine.screenWidth >> 1,
							Engine.screenHeight >> 1, 3);
				} else {
					fontLarge.drawString(graphics, goLabel, Engine.screenWidth >> 1, Engine.screenHeight >> 1, 3);
				}
			}
		}

		// The boss bar appears only after the boss intro and hint flags have cleared, and it
		// disappears after the finish.
		if (gameType == 2 && !bossWaiting && !bossHintPending && racePhase != 3) {
			drawBossHealth(graphics);
		}

		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		// Below 10 health, a red double frame blinks around the play area.
		if (playerCar.health < 10 && frameCounter % 6 < 3) {
			graphics.setClip(0, 16, Engine.screenWidth, Engine.screenHeight - 16 - 16);
			graphics.setColor(16711680);
			graphics.drawRect(0, 16, Engine.screenWidth - 1, Engine.screenHeight - 16 - 16 - 1);
			graphics.setColor(16737352);
			graphics.drawRect(2, 18, Engine.screenWidth - 5, Engine.screenHeight - 16 - 16 - 5);
		}

		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		if (hudDirty) {
			// barHeight is reused here as a margin of screenHeight / 64 for the top-bar text.
			barHeight = Engine.screenHeight >> 6;
			graphics.setColor(GameConstants.skyColors[colorIndex]);
			graphics.fillRect(0, 0, Engine.screenWidth, 16);
			graphics.setColor(5000268);
			graphics.drawLine(0, 15, Engine.screenWidth, 15);
			fontLarge.drawString(graphics, positionText.toString(), barHeight, barHeight, 20);
			fontLarge.drawString(graphics, lapText.toString(), Engine.screenWidth - barHeight, barHeight, 24);
		}

		if (hudRedraw) {
			drawHud(graphics);
		}

		hudRedraw = false;
		hudDirty = false;
		if (racePhase == 3) {
			drawBanner(graphics);
		}

		if (DebugConfig.enabled) {
			graphics.setColor(16777215);
			graphics.drawString(Engine.versionMajor + "." + Engine.versionMinor, 20, 50, 20);
			if (cheatEnabled) {
				graphics.setColor(16711680);
				graphics.drawString("I am the God", Engine.screenWidth / 3, Engine.screenHeight / 5, 20);
			}
		}
	}

	public static void setHudItem(int value, int state) {
		// Repeated state-2 requests are ignored, as is a -1 request while item 0 is shown and
		// weapon 0 is idle. State 1 shows a new item, and state 2 makes drawHud clear the item
		// after one more draw.
		if (hudItemState == 2 && state == 2) {
			return;
		}

		if (value == -1 && hudItem == 0 && state == 2 && playerCar.weapons[0].state == 0) {
			return;
		}

		hudRedraw = true;
		hudItemState = state;
		if (state == 1) {
			hudItem = value;
			return;
		}

		if (hudItemState == 2) {
			hudRedraw = true;
		}
	}

	private void drawHud(Graphics graphics) {
		graphics.setColor(GameConstants.hudColors[colorIndex]);
		graphics.fillRect(0, Engine.screenHeight - 16, Engine.screenWidth, 16);
		graphics.setColor(5000268);
		graphics.drawLine(0, Engine.screenHeight - 16, Engine.screenWidth, Engine.screenHeight - 16);
		// The health bar is a quarter of the screen wide and fills health × width / 100 - 1
		// pixels; a 176-pixel screen gives a 44-pixel bar, and 50 health fills 21.
		int barWidth = Engine.screenWidth >> 2;
		graphics.setColor(12344086);
		int barY = Engine.screenHeight - 8;
		int barX = Engine.screenWidth - barWidth - hudOffset;
		graphics.drawRect(barX, barY, barWidth, 4);
		graphics.setColor(GameConstants.healthColors[playerCar.healthLevel]);
		graphics.fillRect(barX + 1, barY + 1, playerCar.health * barWidth / 100 - 1, 3);
		iconHealth.draw(graphics, Engine.screenWidth - hudOffset, barY - 2, 40, 0);
		int cellW = itemIcons.getWidth() / 7;
		int cellH = itemIcons.getHeight();
		// A shown selection is cleared after one draw when hudItemState was 2.
		if (hudItemState == 2) {
			hudItem = -1;
		}

		hudItemState = 0;
		// The icon strip has seven cells. Cell 6 is drawn as the empty slot, and the selected
		// item's cell goes over it after itemCount + 1 ammo icons.
		itemIcons.drawRegion(graphics, cellW * 6, cellW, cellH, 10, Engine.screenHeight, 36);
		if (hudItem != -1) {
			for (int k = 0; k < Engine.itemCount + 1; ++k) {
				iconAmmo.draw(graphics, cellW + 10 + 1 + k * iconAmmo.getWidth(),
						Engine.screenHeight - 3, 6, 0);
			}

			itemIcons.drawRegion(graphics, cellW * hudItem, cellW, cellH, 10, Engine.screenHeight, 36);
		}

		if (raceFinished && (frameCounter & 3) < 2) {
			iconPause.draw(graphics, Engine.screenWidth >> 1, Engine.screenHeight - 2, 33, 0);
		}
	}

	private void drawBanner(Graphics graphics) {
		int bannerLimit = 3000;
		if (gameType == 2) {
			bannerLimit = 8000;
		}

		// For the first 3000 ms after the finish, a win or race-over label is shown. After
		// bannerLimit, once no message is showing, the score table or the lost panel appears; in
		// between, nothing is drawn here.
		if (raceTime < 3000) {
			graphics.setColor(5138049);
			graphics.fillRect(0, Engine.screenHeight / 2 - fontSmall.getHeight() / 2 - 3, Engine.screenWidth,
					fontSmall.getHeight() + 6);
			Engine.drawPanel(graphics, Engine.screenHeight / 2 - fontSmall.getHeight() / 2 - 3,
					Engine.screenHeight / 2 + fontSmall.getHeight() / 2 + 3 - 1, false);
			if (raceWon) {
				fontSmall.drawString(graphics, labelWon, Engine.screenWidth >> 1, Engine.screenHeight >> 1, 3);
			} else {
				fontSmall.drawString(graphics, labelRaceOver, Engine.screenWidth >> 1, Engine.screenHeight >> 1, 3);
			}

		} else if (raceTime > bannerLimit && !Engine.messageShown) {
			if (raceWon) {
				// Score table, revealed one line per second, scrollable when taller than the screen.
				int lineH = fontLarge.getHeight() + 3;
				// The panel is nine lines tall plus the softkey height. Above 90% of the screen it
				// covers the whole screen, and past one line over the screen height it scrolls:
				// scrollOffset is half the overflow, arrows appear once saved, and the clip keeps
				// whole lines.
				int panelH = Engine.softkeyHeight + lineH * 9;
				graphics.setColor(0);
				if (panelH > Engine.screenHeight * 9 / 10) {
					graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
					Engine.drawPanel(graphics, 2, Engine.screenHeight - 3, false);
				} else {
					graphics.fillRect(0, Engine.screenHeight / 2 - panelH / 2, Engine.screenWidth, panelH + 1);
					Engine.drawPanel(graphics, Engine.screenHeight / 2 - panelH / 2, Engine.screenHeight / 2 + panelH / 2, false);
				}

				if (panelH > Engine.screenHeight + lineH - 2) {
					scrollOffset = (panelH - Engine.screenHeight) / 2;
					if (resultsSaved && dragOffset < 0) {
						Engine.arrowUp.draw(graphics, Engine.screenWidth >> 1, 3, 17, 0);
					}

					if (resultsSaved && dragOffset > -scrollOffset << 1) {
						Engine.arrowDown.draw(graphics, Engine.screenWidth >> 1, Engine.screenHeight - 3, 33, 0);
					}

					int iconX = 3;
					if (Engine.softkeysSwapped) {
						iconX = Engine.screenWidth - 3 - Engine.softkeyIcons.getWidth() / 4;
					}

					int iconY = Engine.screenHeight - Engine.softkeyIcons.getHeight() - 3;
					Engine.softkeyIcons.drawRegion(graphics, 0, Engine.softkeyIcons.getWidth() / 4, Engine.softkeyHeight, iconX, iconY, 20);
					graphics.setClip(0, lineH, Engine.screenWidth,
							(Engine.screenHeight / lineH - 1) * lineH);
				}

				int line;
				for (line = 0; line < 5 && raceTime >= bannerLimit + line * 1000; ++line) {
					fontLarge.drawString(graphics, scoreLabels[line], Engine.screenWidth >> 4,
							Engine.screenHeight / 2 - panelH / 2 + lineH * (line + 1)
									+ scrollOffset + dragOffset,
							20);
					fontLarge.drawString(graphics, String.valueOf(scoreLines[line]),
							Engine.screenWidth - (Engine.screenWidth >> 3),
							Engine.screenHeight / 2 - panelH / 2 + lineH * (line + 1)
									+ scrollOffset + dragOffset,
							24);
				}

				// Five seconds after bannerLimit the total line appears and counts up by 20 per
				// frame, scrolling a scrollable table to its bottom once while the player has not
				// scrolled it.
				if (raceTime > bannerLimit + 5000) {
					fontLarge.drawString(graphics, scoreLabels[5], Engine.screenWidth >> 4,
							Engine.screenHeight / 2 - panelH / 2 + lineH * 7 + scrollOffset
									+ dragOffset,
							20);
					fontLarge.drawString(graphics, String.valueOf(shownTotal), Engine.screenWidth - (Engine.screenWidth >> 3),
							Engine.screenHeight / 2 - panelH / 2 + lineH * 7 + scrollOffset
									+ dragOffset,
							24);
					if (shownTotal < scoreLines[5]) {
						shownTotal += 20;
						if (scrollOffset > 0 && dragOffset == 0) {
							while (dragOffset > -scrollOffset << 1) {
								dragOffset -= lineH;
							}
						}
					}
				}

				line = 6;
				fontLarge.drawString(graphics, scoreLabels[line],
						Engine.screenWidth >> 4,
						Engine.screenHeight / 2 - panelH / 2 + (lineH << 3) + scrollOffset
								+ dragOffset,
						20);
				fontLarge.drawString(graphics, String.valueOf(scoreLines[line]),
						Engine.screenWidth - (Engine.screenWidth >> 3),
						Engine.screenHeight / 2 - panelH / 2 + (lineH << 3) + scrollOffset
								+ dragOffset,
						24);
				if (shownTotal >= scoreLines[5]) {
					scoreLines[6] = pointsTotal;
					shownTotal = scoreLines[5];
					if (!resultsSaved) {
						saveProgress();
					}

					resultsSaved = true;
				}

				int iconX = 3;
				if (Engine.softkeysSwapped) {
					iconX = Engine.screenWidth - 3 - Engine.softkeyIcons.getWidth() / 4;
				}

				int iconY = Engine.screenHeight / 2 + panelH / 2 - Engine.softkeyIcons.getHeight()
						+ scrollOffset + dragOffset;
				if (resultsSaved && bonusActive) {
					Engine.softkeyIcons.drawRegion(graphics, 0, Engine.softkeyIcons.getWidth() / 4, Engine.softkeyHeight, iconX, iconY, 20);
				}

			} else {
				int iconW = Engine.softkeyIcons.getWidth() / 4;
				// lostText holds the characters, the line starts and the line ends from wrap; the
				// line count is the length of the starts array.
				int lineCount = lostText[1].length;
				int panelH = Engine.softkeyHeight + fontLarge.getHeight() * lineCount + 3;
				Engine.drawPanel(graphics, Engine.screenHeight / 2 - panelH / 2, Engine.screenHeight / 2 + panelH / 2, false);
				graphics.setColor(5138049);
				graphics.fillRect(0, Engine.screenHeight / 2 - panelH / 2, Engine.screenWidth, panelH);
				int iconY = Engine.screenHeight / 2 + panelH / 2 - Engine.softkeyHeight;
				int rightIconX = Engine.screenWidth - 3 - 3 - iconW;
				// The softkey strip holds four icons; swapped softkeys change which icons appear
				// at the left and right.
				if (Engine.softkeysSwapped) {
					Engine.softkeyIcons.drawRegion(graphics, iconW, iconW, Engine.softkeyHeight, 6, iconY, 20);
					Engine.softkeyIcons.drawRegion(graphics, 0, iconW, Engine.softkeyHeight, rightIconX, iconY, 20);
				} else {
					Engine.softkeyIcons.drawRegion(graphics, 0, iconW, Engine.softkeyHeight, 6, iconY, 20);
					Engine.softkeyIcons.drawRegion(graphics, iconW * 3, iconW, Engine.softkeyHeight, rightIconX, iconY, 20);
				}

				char[] chars = lostText[0];
				char[] lineStarts = lostText[1];
				char[] lineEnds = lostText[2];

				for (int line = 0; line < lineCount; ++line) {
					fontLarge.drawChars(graphics, chars, lineStarts[line], lineEnds[line], Engine.screenWidth >> 1,
							Engine.screenHeight / 2 - panelH / 2 + fontLarge.getHeight() * line, 0, 0,
							Engine.screenWidth, Engine.screenHeight, 17);
				}

			}
		}
	}

	public static void loadTrackData(int index) {
		// Each track slot is read only once and then served from the cache.
		if (segmentCounts[index] > 0) {
			return;
		}

		try {
			DataInputStream stream = Engine
					.openStream(Engine.getResourceIds(621347076)[index]);
			// Version 0 files carry five-column edge rows and nothing more. Later versions carry
			// four-column rows followed by detail and extra tables.
			trackVersion[index] = stream.read();
			segmentCounts[index] = stream.read();
			trackData[index] = new int[segmentCounts[index]][3];

			for (int idx = 0; idx < segmentCounts[index]; ++idx) {
				for (int sub = 0; sub < trackData[index][idx].length; ++sub) {
					trackData[index][idx][sub] = stream.readShort();
				}
			}

			objectCounts[index] = stream.read();
			segmentLinks[index] = new int[objectCounts[index]];

			for (int idx = 0; idx < objectCounts[index]; ++idx) {
				segmentLinks[index][idx] = stream.readInt();
			}

			edgeCounts[index] = stream.read();
			if (trackVersion[index] > 0) {
				segmentEdges[index] = new int[edgeCounts[index]][4];
			} else {
				segmentEdges[index] = new int[edgeCounts[index]][5];
			}

			for (int idx = 0; idx < edgeCounts[index]; ++idx) {
				for (int sub = 0; sub < segmentEdges[index][idx].length; ++sub) {
					segmentEdges[index][idx][sub] = stream.read();
				}
			}

			segmentInfo[index] = stream.read();
			edgeLists[index] = new int[segmentInfo[index]][3];

			for (int idx = 0; idx < segmentInfo[index]; ++idx) {
				for (int sub = 0; sub < 3; ++sub) {
					edgeLists[index][idx][sub] = stream.read();
				}
			}

			if (trackVersion[index] > 0) {
				detailCounts[index] = stream.read();
				segmentDetails[index] = new int[detailCounts[index]][2];

				for (int idx = 0; idx < detailCounts[index]; ++idx) {
					for (int sub = 0; sub < segmentDetails[index][idx].length; ++sub) {
						segmentDetails[index][idx][sub] = stream.readShort();
					}
				}

				extraCounts[index] = stream.read();
				segmentExtras[index] = new int[extraCounts[index]][4];

				for (int idx = 0; idx < extraCounts[index]; ++idx) {
					for (int sub = 0; sub < segmentExtras[index][idx].length; ++sub) {
						segmentExtras[index][idx][sub] = stream.read();
					}
				}
			}

			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	public static void loadProgress() {
		LevelData.ready = false;
		LevelData.load();
		// The per-track arrays are sized from LevelData, and they stay all zero when no saved
		// record exists.
		bestStars = new byte[LevelData.trackCount];
		bestTargetStars = new byte[LevelData.trackCount];
		progressLevels = new byte[LevelData.trackCount];
		progressFlags = new byte[LevelData.trackCount];
		byte[] record;
		if ((record = Engine.loadRecord(1, 1)) != null) {
			// Points are stored big-endian in the first four bytes; masking each byte with 255
			// stops sign extension from corrupting the higher bytes.
			pointsTotal = (record[0] & 255) << 24 | (record[1] & 255) << 16
					| (record[2] & 255) << 8 | record[3] & 255;
			int cursor = 4;

			for (int idx = 0; idx < bestStars.length; ++idx) {
				bestStars[idx] = record[cursor++];
			}

			for (int idx = 0; idx < bestTargetStars.length; ++idx) {
				bestTargetStars[idx] = record[cursor++];
			}

			bossesBeaten = record[cursor++];
			trailerFlag = record[cursor++];

			for (int idx = 0; idx < progressLevels.length; ++idx) {
				progressLevels[idx] = record[cursor++];
			}

			for (int idx = 0; idx < progressFlags.length; ++idx) {
				progressFlags[idx] = record[cursor++];
			}

			extraFlag = record[cursor++];
			byte flagByte;
			// The option byte is examined only when it is positive, and each set bit clears the
			// matching Engine flag.
			if ((flagByte = record[cursor]) > 0) {
				if ((flagByte & 1) != 0) {
					Engine.firstRun = false;
				}

				if ((flagByte & 2) != 0) {
					Engine.completionPending = false;
				}
			}
		}

		totalScore = 0;

		// With bosses beaten on track 0 and on the last track of six, the bonuses are 4 and 5,
		// added on top of each track's star bytes.
		for (int idx = 0; idx < bestStars.length; ++idx) {
			totalScore += bestStars[idx] + bestTargetStars[idx];
			if ((bossesBeaten & 1 << idx) != 0) {
				if (idx < bestStars.length - 2) {
					totalScore += 4;
				} else {
					totalScore += 5;
				}
			}
		}

	}

	public static void showMessage(String message, boolean silent) {
		// A silent request does nothing. Messages are also held back while the finish label shows
		// during the first 3000 ms after the finish.
		if (silent) {
			return;
		}

		if (racePhase == 3 && raceTime < 3000) {
			return;
		}

		// Messages are rate-limited to one per 10000 ms of play and need a living boss or the
		// finished state.
		if (timeSinceMessage >= 10000 && (boss.health > 0 || racePhase == 3)) {
			messageAge = 0;
			timeSinceMessage = 0;
			Engine.messageMode = 3;
			Engine.showMessage(message, Engine.mainFont, Engine.screenWidth, Engine.screenHeight);
			return;
		}

	}

	public static void drawBossHealth(Graphics graphics) {
		// The bar is as wide as one boss icon cell (the strip holds three) in proportion to
		// health, with at least 1 pixel while the boss lives. With a 30-pixel cell and 5 of 100
		// health, it is 1 pixel. The icon is the cell for the current track.
		int barY = Engine.screenHeight >> 2;
		graphics.setColor(16711680);
		int fillW = boss.health * (Engine.bossIcons.getWidth() / 3) / boss.maxHealth;
		if (boss.health > 0 && fillW == 0) {
			fillW = 1;
		}

		graphics.fillRect(Engine.screenWidth - Engine.bossIcons.getWidth() / 3, barY, fillW, 3);
		Engine.bossIcons.drawRegion(graphics, Engine.trackIndex * (Engine.bossIcons.getWidth() / 3),
				Engine.bossIcons.getWidth() / 3, Engine.bossIcons.getHeight(),
				Engine.screenWidth - Engine.bossIcons.getWidth() / 3, barY + 3, 20);
	}
}
