import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; builds the single canvas once and doubles as the body of the game loop
 * thread.
 */
public class GameMIDletBlur extends MIDlet implements Runnable {
	private static MainCanvas gameCanvas;
    private static Displayable display;
    public GameMIDletBlur() {
        Engine.midlet = this;
        GameMIDletBlur.display = (GameMIDletBlur.gameCanvas = Engine.createCanvas());
    }
    
    public void destroyApp(final boolean unconditional) {
    }
    
    public void pauseApp() {
        if (Engine.currentState != 4) {
            Engine.pauseGame(true);
        }
    }
    
    public void startApp() {
        Displayable display;
        if ((display = GameMIDletBlur.display) != null) {
            GameMIDletBlur.display = display;
            if (Engine.display.getCurrent() != display) {
                Engine.display.setCurrent(display);
            }
        }
        // Only resume the engine when the game canvas is the screen being shown.
        if (GameMIDletBlur.display == GameMIDletBlur.gameCanvas) {
            Engine.resume();
        }
    }
    
    /**
     * Whatever way the loop ends, even by an exception, the count drops and the first thread slot
     * is cleared.
     */
    public void run() {
        final int count = Engine.threadCount;
        Engine.threadCount = count + 1;
        try {
            Engine.runLoop();
        }
        catch (Exception ex) {}
        finally {
            Engine.threadCount--;
            Engine.threads[0] = null;
        }
    }
}
