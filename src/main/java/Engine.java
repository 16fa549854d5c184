import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game engine, and the sprite type the game draws with. The statics run the game: the loop
 * thread, the states (start, loading, menu, race, pause, results), keys, text, resources,
 * records and sound. An instance wraps one image and draws it, resampled when it is scaled.
 */
public final class Engine {
	/**
	 * States are only compared for equality in frame and render, so each value needs only to stay
	 * distinct.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_LOADING = 2;
	static final int STATE_MENU = 4;
	private static final int STATE_RACE = 10;
	static final int STATE_PAUSED = 30;
	static final int STATE_RESULTS = 45;
	static final int STATE_FIRST_RUN_OVER = 19;
	static final int STATE_RETRY = 100;

	// Key masks for steering; the race screen names the other masks itself.
	static final int KEY_LEFT = 4;
	static final int KEY_RIGHT = 32;
	/**
	 * A confirm is any one of these three key masks.
	 */
	private static final int KEYS_CONFIRM = 32768 | 4194304 | 16777216;
	static final int KEY_BACK = 2097152;

	private static final int FRAME_MS = 50;

	// Text of the engine's own screens.
	private static final int TEXT_LOADING = 570360330;
	private static final int TEXT_CAR = 570360331;
	private static final int TEXT_LOCKED = 570360332;
	private static final int TEXT_POINTS = 570360333;
	private static final int TEXT_PAUSED = 570360334;
	private static final int TEXT_PAUSE_HINT = 570360335;
	private static final int TEXT_NEW_TRACK = 570360336;
	private static final int TEXT_NEW_CAR = 570360337;
	private static final int TEXT_UPGRADE = 570360338;
	private static final int TEXT_MODE_DONE = 570360339;
	private static final int TEXT_RECORD = 570360340;

	private static final int IMAGE_HUD_ICONS = 33554910;
	private static final int IMAGE_SOFTKEYS = 33554911;
	private static final int IMAGE_ARROW_UP = 33554912;
	private static final int IMAGE_ARROW_DOWN = 33554913;
	// Finish, win, (unused), lose.
	private static final int[] JINGLE_IDS = { 184549750, 184549751, 184549752, 184549753 };

	// Ground colour of each track.
	private static final int[] GROUND_COLORS = { 0x3C7830, 0x2E4A3A, 0x8C7850 };
	// Frames in each image set's strip: pickups and the hazard, weapons 0 to 6, cars, scenery.
	private static final int[] SET_FRAMES = { 7, 1, 1, 1, 1, 1, 1, 1, 0, 3, 3, 3, 3, 3, 3, 4 };
	private static final int PANEL_COLOR = 0x1C2C48;
	private static final int MENU_COLOR = 0x102030;

	public static MIDlet midlet;
	public static Display display;
	private static MainCanvas canvas;
	/**
	 * threads[0] is the loop thread. Clearing or replacing it ends runLoop after the frame in
	 * progress. The array also serves as the lock for the key masks.
	 */
	public static Thread[] threads = new Thread[1];
	public static int threadCount;
	public static int currentState;
	// Time of the last frame; 0 makes the next frame's elapsed time 0.
	public static long frameTimer;
	public static int loadStep;
	private static boolean firstLoad = true;
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	private static Image screen;
	private static Graphics screenGraphics;

	public static Random random = new Random();
	public static int trackIndex;
	public static int carIndex;
	public static int menuIndex;

	private static int keysHeld;
	private static int keysNew;
	private static int keysPressed;

	private static Hashtable strings;
	public static BitmapFont mainFont;
	public static BitmapFont smallFont;
	public static boolean messageShown;
	// 3 is a race message at the top of the view; otherwise the panel is centred and waits for a
	// confirm key.
	public static int messageMode;
	private static char[][] message;
	private static BitmapFont messageFont;
	private static Vector pendingMessages = new Vector();
	public static int margin = 2;
	public static Engine softkeyIcons;
	public static int softkeyHeight;
	public static boolean softkeysSwapped;
	public static Engine arrowUp;
	public static Engine arrowDown;
	public static Engine bossIcons;
	public static int itemCount;
	public static char[][] unlockText;
	public static char[][] completionText;
	public static boolean showCompletion;
	public static boolean completionPending = true;
	public static boolean firstRun = true;
	public static boolean returningToMenu;
	public static boolean[] settings = new boolean[3];
	public static int pointsCap = 999999;
	public static int versionMajor = 1;
	public static int versionMinor = 0;

	public static Hashtable imageCache = new Hashtable();
	static Engine[][] imageSets = new Engine[16][];

	private static Player music;
	private static int musicId;
	private static boolean musicLoops;
	private static int lastJingle = -1;

	private final Image image;
	private int[] pixels;
	private int ownScale = 100;

	public Engine(Image image) {
		this.image = image;
	}

	// ---- the loop and the states

	public static MainCanvas createCanvas() {
		display = Display.getDisplay(midlet);
		canvas = new MainCanvas();
		return canvas;
	}

	/**
	 * Starts the loop thread when none runs; a paused race stays paused until a confirm key.
	 */
	public static void resume() {
		// The first frame after a resume counts 0 ms, so time spent away moves nothing.
		frameTimer = 0;
		// A resume while the loop runs starts no second thread.
		if (threads[0] == null) {
			threads[0] = new Thread((Runnable) midlet);
			threads[0].start();
		}
	}

	/**
	 * Runs frames until the thread is no longer the loop thread. A frame that fails is reported
	 * and the next one runs.
	 */
	public static void runLoop() {
		Thread self = Thread.currentThread();

		while (threads[0] == self) {
			long start = System.currentTimeMillis();
			// A stall does not throw the cars a long way in one frame.
			int elapsed = frameTimer == 0 ? 0 : (int) Math.min(100, start - frameTimer);
			// Elapsed time is capped: a 2000 ms stall counts as 100.
			frameTimer = start;
			try {
				frame(elapsed);
			} catch (Exception e) {
				e.printStackTrace();
			}

			canvas.repaint();
			canvas.serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try {
				// Sleeps what is left of 50 ms, at least 5. A 30 ms frame sleeps 20, and a 70 ms
				// frame still sleeps 5 so other threads get time.
				Thread.sleep(Math.max(5, FRAME_MS - spent));
			} catch (InterruptedException e) {
				// An interrupt ends the loop.
				return;
			}
		}
	}

	/**
	 * One frame: the keys that went down since the last one, the state's work, then its picture.
	 */
	static void frame(int elapsed) {
		// keysNew is filled by the event thread. Taking and clearing it under the lock keeps a key
		// that goes down in between.
		synchronized (threads) {
			keysPressed = keysNew;
			keysNew = 0;
		}

		switch (currentState) {
		case STATE_START:
			start();
			// Start and loading return before render. The loading screen is drawn by
			// repaintLoading instead.
			return;
		case STATE_LOADING:
			GameScreen.instance.startLevel();
			// startLevel runs once a frame until loadStep reaches 100.
			if (loadStep >= 100) {
				// Only the very first load can lead to the menu, and only once the first-run race
				// is behind. Later loads, and the first-run load, go into the race.
				if (firstLoad && !firstRun) {
					currentState = STATE_MENU;
				} else {
					currentState = STATE_RACE;
				}

				firstLoad = false;
			}
			return;
		case STATE_MENU:
			updateMenu();
			break;
		case STATE_RACE:
			GameScreen.instance.update(elapsed);
			break;
		case STATE_PAUSED:
			if (isKeyPressed(KEYS_CONFIRM)) {
				pauseGame(false);
			}
			break;
		case STATE_RESULTS:
			updateResults();
			break;
		case STATE_FIRST_RUN_OVER:
			firstRun = false;
			GameScreen.saveProgress();
			leaveRace();
			break;
		case STATE_RETRY:
			// Racing the same track again takes the short path of loadLevel.
			hideMessage();
			loadStep = 0;
			currentState = STATE_LOADING;
			return;
		}

		render();
	}

	// Tables, saved progress and the race screen, then the first load: the first-run race while
	// firstRun is set, otherwise a load that leads to the menu.
	private static void start() {
		// The tables are built before anything else reads GameMath.
		GameMath.buildSineTable();
		GameMath.buildAtanTable();
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		// Frames are drawn into this canvas-sized image, and paint only copies it out.
		screen = Image.createImage(screenWidth, screenHeight);
		screenGraphics = screen.getGraphics();
		mainFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF);
		smallFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
		GameScreen.loadProgress();
		new GameScreen();
		// Mode 3 is the first-run race. The menu's % 3 never reaches it, and leaveRace turns it
		// back to 0.
		GameScreen.gameType = firstRun ? 3 : 0;
		loadStep = 0;
		currentState = STATE_LOADING;
	}

	public static void setState(int state) {
		currentState = state;
	}

	/**
	 * The host pauses the game (true) or a confirm key ends the pause (false); only a race
	 * pauses, and its music stops meanwhile.
	 */
	public static void pauseGame(boolean paused) {
		// A pause outside a race, or a resume outside a pause, changes nothing.
		if (paused && currentState == STATE_RACE) {
			currentState = STATE_PAUSED;
			stopMusic();
		} else if (!paused && currentState == STATE_PAUSED) {
			currentState = STATE_RACE;
			// The paused time does not count as elapsed time for the first frame back.
			frameTimer = 0;
			// The race screen draws its bars again over the pause panel.
			GameScreen.hudDirty = true;
			GameScreen.hudRedraw = true;
			// Only looping music comes back. A jingle cut off by the pause stays off.
			if (musicLoops) {
				playMusic(musicId, true);
			}
		}
	}

	// Frees the race and shows the menu.
	private static void leaveRace() {
		GameScreen.instance.clearAll();
		hideMessage();
		stopMusic();
		returningToMenu = false;
		if (GameScreen.gameType == 3) {
			GameScreen.gameType = 0;
		}

		currentState = STATE_MENU;
	}

	// ---- the menu: mode, car and track, one row each

	private static boolean carLocked(int car) {
		// The car is locked while its threshold is above the points; equal points unlock it.
		return LevelData.cars[car][6] > GameScreen.pointsTotal;
	}

	private static boolean trackLocked(int track) {
		return LevelData.tracks[track][2] > GameScreen.pointsTotal;
	}

	private static void updateMenu() {
		if (isKeyPressed(KEY_BACK)) {
			// Clearing the loop thread ends runLoop after this frame.
			threads[0] = null;
			midlet.notifyDestroyed();
			return;
		}

		if (isKeyPressed(256)) {
			// Adding 2 mod 3 steps back one with wrap-around: 0 goes to 2.
			menuIndex = (menuIndex + 2) % 3;
		} else if (isKeyPressed(128)) {
			menuIndex = (menuIndex + 1) % 3;
		}

		int step = isKeyPressed(KEY_LEFT) ? -1 : isKeyPressed(KEY_RIGHT) ? 1 : 0;
		if (menuIndex == 0) {
			// Adding the count before % keeps the sum non-negative. Mode 0 with step -1 gives (0 +
			// 3 - 1) % 3 = 2. Cars and tracks wrap the same way.
			GameScreen.gameType = (GameScreen.gameType + 3 + step) % 3;
		} else if (menuIndex == 1) {
			carIndex = (carIndex + LevelData.carCount + step) % LevelData.carCount;
		} else {
			trackIndex = (trackIndex + LevelData.trackCount + step) % LevelData.trackCount;
		}

		// Every start from the menu is a full load of the chosen track.
		if (isKeyPressed(KEYS_CONFIRM) && !carLocked(carIndex) && !trackLocked(trackIndex)) {
			GameScreen.instance.clearAll();
			loadStep = 0;
			currentState = STATE_LOADING;
		}
	}

	private static String carName(int car) {
		return getString(TEXT_CAR) + " " + (car + 1);
	}

	private static void drawMenu(Graphics graphics) {
		graphics.setColor(MENU_COLOR);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int lineH = mainFont.getHeight() + 4;
		mainFont.drawString(graphics, GameScreen.labelTitle, screenWidth >> 1, 8, 17);
		smallFont.drawString(graphics, GameScreen.labelSubtitle, screenWidth >> 1, 8 + lineH, 17);
		String[] names = { GameScreen.labelMode, getString(TEXT_CAR), GameScreen.labelTrack };
		String[] values = { GameScreen.modeNames[GameScreen.gameType], carName(carIndex),
				GameScreen.trackNames[trackIndex] };
		boolean[] locked = { false, carLocked(carIndex), trackLocked(trackIndex) };
		int[] thresholds = { 0, LevelData.cars[carIndex][6], LevelData.tracks[trackIndex][2] };
		int top = 16 + 2 * lineH;

		for (int row = 0; row < 3; ++row) {
			int y = top + row * 2 * lineH;
			if (row == menuIndex) {
				graphics.setColor(PANEL_COLOR);
				graphics.fillRect(margin, y - 2, screenWidth - 2 * margin, 2 * lineH - 2);
				drawPanel(graphics, y - 2, y + 2 * lineH - 4, false);
			}

			smallFont.drawString(graphics, names[row], 8, y, 20);
			mainFont.drawString(graphics, "< " + values[row] + " >", screenWidth >> 1, y + lineH - 4, 17);
			if (locked[row]) {
				smallFont.drawString(graphics, getString(TEXT_LOCKED) + " " + thresholds[row], screenWidth - 8, y, 24);
			}
		}

		// The best result of the chosen mode on the chosen track, as stars.
		int stars = GameScreen.gameType == 0 ? GameScreen.bestStars[trackIndex]
				: GameScreen.gameType == 1 ? GameScreen.bestTargetStars[trackIndex]
						: (GameScreen.bossesBeaten & 1 << trackIndex) != 0 ? 5 : 0;
		StringBuffer record = new StringBuffer(getString(TEXT_RECORD)).append(' ');

		for (int star = 0; star < 5; ++star) {
			record.append(star < stars ? '*' : '-');
		}

		// Leaves room for the record line, the points line and the hint at the bottom.
		int bottom = screenHeight - 4 - 3 * smallFont.getHeight();
		smallFont.drawString(graphics, record.toString(), 8, bottom, 20);
		smallFont.drawString(graphics, getString(TEXT_POINTS) + " " + GameScreen.pointsTotal, 8,
				bottom + smallFont.getHeight(), 20);
		smallFont.drawString(graphics, GameScreen.labelHint, screenWidth >> 1, screenHeight - 2, 33);
	}

	// ---- results: what the race unlocked, one message at a time, then the menu

	public static void commitResults() {
		// Points are capped only while settings[2] is set.
		if (settings[2] && GameScreen.pointsTotal > pointsCap) {
			GameScreen.pointsTotal = pointsCap;
		}

		GameScreen.saveProgress();
	}

	private static void queueMessage(String text) {
		// Wraps to the panel's inner width. On a 176 wide screen with margin 2 that is 176 - 4 - 8
		// = 164.
		pendingMessages.addElement(smallFont.wrap(text, screenWidth - 4 - (margin << 2)));
	}

	/**
	 * Turns what finishRace found into messages: a new track, a new car, an upgrade, a mode won
	 * on a track for the first time.
	 */
	public static void checkUnlocks() {
		if (GameScreen.trackUnlocked) {
			GameScreen.trackUnlocked = false;
			queueMessage(getString(TEXT_NEW_TRACK) + " " + GameScreen.trackNames[GameScreen.unlockedTrack]);
		}

		if (GameScreen.carUnlocked) {
			GameScreen.carUnlocked = false;
			queueMessage(getString(TEXT_NEW_CAR) + " " + carName(GameScreen.unlockedCar));
		}

		if (GameScreen.upgradeReached) {
			GameScreen.upgradeReached = false;
			queueMessage(getString(TEXT_UPGRADE) + " " + carName(GameScreen.upgradedCar));
		}

		if (GameScreen.firstModeWin) {
			GameScreen.firstModeWin = false;
			queueMessage(getString(TEXT_MODE_DONE) + " " + GameScreen.modeNames[GameScreen.gameType]);
		}
	}

	public static void announceUnlock() {
		GameScreen.unlockTextPending = false;
		// unlockText is queued as it stands, so it must already be in the form wrap returns.
		pendingMessages.addElement(unlockText);
	}

	private static void updateResults() {
		// One message at a time. A confirm hides it, and the next frame takes the next one from
		// the queue.
		if (messageShown) {
			if (isKeyPressed(KEYS_CONFIRM)) {
				hideMessage();
			}

			return;
		}

		if (showCompletion) {
			showCompletion = false;
			pendingMessages.addElement(completionText);
		}

		// The menu comes only once the queue is empty and returningToMenu is set.
		if (!pendingMessages.isEmpty()) {
			message = (char[][]) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			messageFont = smallFont;
			messageMode = 1;
			messageShown = true;
		} else if (returningToMenu) {
			leaveRace();
		}
	}

	// ---- pictures

	public static void paint(Graphics graphics) {
		if (screen != null) {
			graphics.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The states that pass straight on to another (19, 100) leave the last picture up.
	private static void render() {
		Graphics graphics = screenGraphics;
		// Clears any translation and clip left from the last frame. The race's own paint is
		// followed by the same reset, so the panels below draw in screen coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (currentState == STATE_MENU) {
			drawMenu(graphics);
			return;
		}

		if (currentState == STATE_RESULTS) {
			graphics.setColor(MENU_COLOR);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else if (currentState == STATE_RACE || currentState == STATE_PAUSED) {
			GameScreen.instance.paint(graphics);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			return;
		}

		if (messageShown) {
			drawMessage(graphics);
		}

		if (currentState == STATE_PAUSED) {
			int lineH = mainFont.getHeight();
			int top = (screenHeight >> 1) - lineH - 4;
			graphics.setColor(PANEL_COLOR);
			graphics.fillRect(margin, top, screenWidth - 2 * margin, 2 * lineH + 8);
			drawPanel(graphics, top, top + 2 * lineH + 8, false);
			mainFont.drawString(graphics, getString(TEXT_PAUSED), screenWidth >> 1, top + 4, 17);
			smallFont.drawString(graphics, getString(TEXT_PAUSE_HINT), screenWidth >> 1, top + 4 + lineH, 17);
		}
	}

	public static void repaintLoading() {
		Graphics graphics = screenGraphics;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(MENU_COLOR);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int barY = screenHeight >> 1;
		mainFont.drawString(graphics, getString(TEXT_LOADING), screenWidth >> 1, barY - 4, 33);
		graphics.setColor(0xFFFFFF);
		// The frame spans x 20 to screenWidth - 21, and the fill starts 2 pixels inside it.
		graphics.drawRect(20, barY, screenWidth - 41, 8);
		// loadStep runs from 0 to 100. On a 176 wide screen, step 50 fills (176 - 44) * 50 / 100 =
		// 66 pixels.
		graphics.fillRect(22, barY + 2, (screenWidth - 44) * loadStep / 100, 5);
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Draws a frame between two rows across the screen, filled first when asked.
	 */
	public static void drawPanel(Graphics graphics, int top, int bottom, boolean fill) {
		if (fill) {
			graphics.setColor(PANEL_COLOR);
			graphics.fillRect(margin, top, screenWidth - 2 * margin, bottom - top);
		}

		graphics.setColor(0xFFFFFF);
		// drawRect covers width + 1 pixels, hence the -1. The second, darker rectangle sits 2
		// pixels inside the first.
		graphics.drawRect(margin, top, screenWidth - 1 - 2 * margin, bottom - top);
		graphics.setColor(0x7080A0);
		graphics.drawRect(margin + 2, top + 2, screenWidth - 5 - 2 * margin, bottom - top - 4);
	}

	// ---- messages

	/**
	 * Opens a panel of text, wrapped to the width given, over the race.
	 */
	public static void showMessage(String text, BitmapFont font, int width, int height) {
		// Text is wrapped to the given width less the panel's borders.
		message = font.wrap(text, width - 4 - (margin << 2));
		messageFont = font;
		messageShown = true;
	}

	public static void hideMessage() {
		messageShown = false;
	}

	private static void drawMessage(Graphics graphics) {
		int lineH = messageFont.getHeight();
		int lines = message[1].length;
		// Only centred panels leave a row for the soft key icon. Three lines of a 14 pixel font in
		// race mode give 3 * 14 + 8 = 50.
		int panelH = lines * lineH + 8 + (messageMode == 3 ? 0 : softkeyHeight + 2);
		int top = messageMode == 3 ? 20 : (screenHeight - panelH) >> 1;
		drawPanel(graphics, top, top + panelH, true);

		for (int line = 0; line < lines; ++line) {
			messageFont.drawChars(graphics, message[0], message[1][line], message[2][line], screenWidth >> 1,
					top + 4 + line * lineH, 0, 0, screenWidth, screenHeight, 17);
		}

		if (messageMode != 3) {
			// Only the first quarter of the soft key strip is drawn.
			softkeyIcons.drawRegion(graphics, 0, softkeyIcons.getWidth() / 4, softkeyHeight, margin + 4,
					top + panelH - softkeyHeight - 3, 20);
		}
	}

	// ---- keys

	static void keyDown(int mask) {
		synchronized (threads) {
			keysHeld |= mask;
			keysNew |= mask;
		}
	}

	static void keyUp(int mask) {
		synchronized (threads) {
			// Releasing clears only the held mask. A press already in keysNew is still seen next
			// frame, so a tap shorter than a frame is not lost.
			keysHeld &= ~mask;
		}
	}

	/**
	 * True in the frame in which one of the keys went down.
	 */
	public static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public static boolean isKeyDown(int mask) {
		return (keysHeld & mask) != 0;
	}

	// ---- text

	/**
	 * Text by id from the plain strings resource, one "id=text" line each.
	 */
	public static String getString(int id) {
		// The table is read on the first call only. If the read fails partway, the lines read so
		// far stay, and every other id gives "".
		if (strings == null) {
			strings = new Hashtable();
			try {
				InputStreamReader reader = new InputStreamReader(Engine.class.getResourceAsStream("/strings.txt"), "UTF-8");
				StringBuffer line = new StringBuffer();
				int next;

				do {
					next = reader.read();
					// A line ends at '\n' or at the end of the stream. trim removes a trailing
					// '\r'. Lines with no key before '=', and lines starting with '#', are
					// skipped.
					if (next == '\n' || next == -1) {
						String text = line.toString().trim();
						int equals = text.indexOf('=');
						if (equals > 0 && !text.startsWith("#")) {
							// The text is everything after the first '=', so later '=' signs stay
							// in it.
							strings.put(Integer.valueOf(text.substring(0, equals).trim()), text.substring(equals + 1));
						}

						line.setLength(0);
					} else {
						line.append((char) next);
					}
				} while (next != -1);

				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String text = (String) strings.get(new Integer(id));
		return text == null ? "" : text;
	}

	// ---- resources: each is named by its id

	public static DataInputStream openStream(int id) throws IOException {
		InputStream stream = Engine.class.getResourceAsStream("/" + id + ".dat");
		if (stream == null) {
			throw new IOException("no resource " + id);
		}

		return new DataInputStream(stream);
	}

	/**
	 * An id table: a count byte, then that many ids.
	 */
	public static int[] getResourceIds(int id) throws IOException {
		DataInputStream stream = openStream(id);
		// The count is one unsigned byte, so a table holds 0 to 255 ids. Each id is a 4-byte
		// big-endian int.
		int[] ids = new int[stream.read()];

		for (int idx = 0; idx < ids.length; ++idx) {
			ids[idx] = stream.readInt();
		}

		stream.close();
		return ids;
	}

	/**
	 * Images are kept in imageCache while a load runs, so each is read once.
	 */
	public static Image loadImage(int id) throws IOException {
		// The same id gives back the same Image object while it is in the cache.
		Integer key = new Integer(id);
		Image image = (Image) imageCache.get(key);
		if (image == null) {
			image = loadRawImage(id);
			imageCache.put(key, image);
		}

		return image;
	}

	public static Image loadRawImage(int id) throws IOException {
		return Image.createImage("/" + id + ".png");
	}

	/**
	 * Cuts a set's strip into its frames; a palette of colour pairs recolours them, each first
	 * colour of a pair becoming the second. Only variant 0 of the art ships.
	 */
	public static void loadImageSet(int set, int variant, int[] palette) {
		try {
			Image strip = Image.createImage("/set" + set + ".png");
			// All frames of a strip are the same width: a 210 wide strip of 7 frames gives frames
			// 30 wide.
			int width = strip.getWidth() / SET_FRAMES[set];
			int height = strip.getHeight();
			Engine[] frames = new Engine[SET_FRAMES[set]];
			int[] argb = new int[width * height];

			for (int frame = 0; frame < frames.length; ++frame) {
				strip.getRGB(argb, 0, width, frame * width, 0, width, height);
				if (palette != null) {
					for (int idx = 0; idx < argb.length; ++idx) {
						for (int pair = 0; pair + 1 < palette.length; pair += 2) {
							// Only the RGB part is compared, and the pixel keeps its own alpha.
							// The first matching pair wins, so a recoloured pixel is not matched
							// again by a later pair.
							if ((argb[idx] & 0xFFFFFF) == palette[pair]) {
								argb[idx] = argb[idx] & 0xFF000000 | palette[pair + 1];
								break;
							}
						}
					}
				}

				frames[frame] = new Engine(Image.createRGBImage(argb, width, height, true));
			}

			imageSets[set] = frames;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void releaseImageSet(int set, int variant) {
		imageSets[set] = null;
	}

	/**
	 * Images every race shares: the power-up icons, the soft key icons and the scroll arrows.
	 */
	public static void loadSharedImages() throws IOException {
		// itemIcons marks the shared images as loaded, so they are read once.
		if (GameScreen.itemIcons == null) {
			GameScreen.itemIcons = new Engine(loadImage(IMAGE_HUD_ICONS));
			softkeyIcons = new Engine(loadImage(IMAGE_SOFTKEYS));
			softkeyHeight = softkeyIcons.getHeight();
			arrowUp = new Engine(loadImage(IMAGE_ARROW_UP));
			arrowDown = new Engine(loadImage(IMAGE_ARROW_DOWN));
		}
	}

	public static void prepareTrack() {
		GameScreen.lapLimit = LevelData.tracks[trackIndex][1];
		GameScreen.backgroundColor = GROUND_COLORS[trackIndex];
	}

	// ---- records

	public static byte[] loadRecord(int store, int id) {
		try {
			RecordStore records = RecordStore.openRecordStore("game" + store, true);
			// Record ids start at 1. An id above the record count reads as null, and so does any
			// failure.
			byte[] data = records.getNumRecords() >= id ? records.getRecord(id) : null;
			records.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(int store, int id, byte[] data) {
		try {
			RecordStore records = RecordStore.openRecordStore("game" + store, true);
			// addRecord gives the next free id, so the data lands under id only when id is one
			// past the count.
			if (records.getNumRecords() >= id) {
				records.setRecord(id, data, 0, data.length);
			} else {
				records.addRecord(data, 0, data.length);
			}

			records.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- sound; a tune that cannot be played is left out

	public static void playMusic(int id, boolean loop) {
		stopMusic();
		musicId = id;
		musicLoops = loop;
		// Forgets the last jingle so the same jingle can play again after this music.
		lastJingle = -1;
		music = startPlayer(id, loop);
	}

	public static void stopMusic() {
		if (music != null) {
			try {
				// A failed close is ignored, and the player is dropped either way.
				music.close();
			} catch (Exception e) {
			}

			music = null;
		}
	}

	/**
	 * The race screen asks for its jingle every frame while the results wait, so a jingle plays
	 * once until other music starts.
	 */
	public static void playJingle(int jingle) {
		if (jingle != lastJingle) {
			stopMusic();
			musicLoops = false;
			lastJingle = jingle;
			music = startPlayer(JINGLE_IDS[jingle], false);
		}
	}

	private static Player startPlayer(int id, boolean loop) {
		InputStream stream = Engine.class.getResourceAsStream("/" + id + ".mid");
		if (stream == null) {
			return null;
		}

		try {
			Player player = Manager.createPlayer(stream, "audio/midi");
			if (loop) {
				// A loop count of -1 repeats until closed.
				player.setLoopCount(-1);
			}

			player.start();
			return player;
		} catch (Exception e) {
			// A null player means silence; stopMusic and playMusic accept it.
			return null;
		}
	}

	// ---- misc

	public static int randomBetween(int low, int high) {
		// Math.abs folds negative remainders into 0..high-low. With low 3 and high 5, % 3 gives
		// -2..2, so the result is 3..5.
		return low + Math.abs(random.nextInt() % (high - low + 1));
	}

	// ---- the sprite

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	/**
	 * The sprite's own size in percent, which every scaled drawing is multiplied by.
	 */
	public final void setScale(int percent) {
		ownScale = percent;
	}

	public final void draw(Graphics graphics, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics graphics, int x, int y, int anchor, int transform) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public final void drawRegion(Graphics graphics, int srcX, int width, int height, int x, int y, int anchor) {
		graphics.drawRegion(image, srcX, 0, width, height, Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * Draws the sprite standing on (x, y), scaled by percent: the image is resampled, and only
	 * the part inside the clip is worked out.
	 */
	public final void draw(Graphics graphics, int x, int y, int percent) {
		// The two percentages multiply: percent 50 on a sprite scaled 200 gives 100.
		int scale = percent * ownScale / 100;
		int width = image.getWidth() * scale / 100;
		int height = image.getHeight() * scale / 100;
		if (width <= 0 || height <= 0) {
			return;
		}

		// The sprite's bottom centre sits on (x, y).
		int left = x - (width >> 1);
		int top = y - height;
		// Only the part of the scaled sprite inside the clip is sampled.
		int fromX = Math.max(left, graphics.getClipX());
		int fromY = Math.max(top, graphics.getClipY());
		int toX = Math.min(left + width, graphics.getClipX() + graphics.getClipWidth());
		int toY = Math.min(top + height, graphics.getClipY() + graphics.getClipHeight());
		if (fromX >= toX || fromY >= toY) {
			return;
		}

		int imageW = image.getWidth();
		// The source pixels are read on the first scaled draw and kept for the sprite's life.
		if (pixels == null) {
			pixels = new int[imageW * image.getHeight()];
			image.getRGB(pixels, 0, imageW, 0, 0, imageW, image.getHeight());
		}

		int[] scaled = new int[(toX - fromX) * (toY - fromY)];
		int cursor = 0;

		for (int row = fromY; row < toY; ++row) {
			// Nearest-neighbour sampling. row - top is below height, so the source row stays
			// inside the image. A 20 high image drawn 40 high repeats each row twice.
			int sourceRow = (row - top) * image.getHeight() / height * imageW;

			for (int column = fromX; column < toX; ++column) {
				scaled[cursor++] = pixels[sourceRow + (column - left) * imageW / width];
			}
		}

		// processAlpha true keeps transparent pixels transparent.
		graphics.drawRGB(scaled, 0, toX - fromX, fromX, fromY, toX - fromX, toY - fromY, true);
	}
}
