import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas, full screen: it shows what Engine has drawn and hands key presses to
 * Engine as masks.
 */
public final class MainCanvas extends Canvas {
	public MainCanvas() {
		// The game draws its own bars, so it needs all 176x220 pixels.
		setFullScreenMode(true);
	}

	protected final void paint(Graphics graphics) {
		Engine.paint(graphics);
	}

	protected final void keyPressed(int keyCode) {
		Engine.keyDown(keyMask(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		Engine.keyUp(keyMask(keyCode));
	}

	// Soft keys and the number keys the game names come first; the rest go by game action.
	private int keyMask(int keyCode) {
		switch (keyCode) {
		// -6 and -7 are the usual left and right soft key codes; they have no game action, so they
		// are matched by code.
		case -6:
			return 16777216;
		case -7:
			return 2097152;
		case KEY_NUM1:
			return 512;
		case KEY_NUM3:
			return 1024;
		case KEY_NUM5:
			return 4194304;
		case KEY_POUND:
			return 1048576;
		}

		int action;
		try {
			// A code that is no key throws here; it gives mask 0, as does any key with no mask
			// below.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}

		switch (action) {
		case UP:
			return 256;
		case DOWN:
			return 128;
		case LEFT:
			return Engine.KEY_LEFT;
		case RIGHT:
			return Engine.KEY_RIGHT;
		case FIRE:
			return 32768;
		}

		return 0;
	}
}
