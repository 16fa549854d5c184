/*
 * Binds the MIDlet lifecycle to the static Engine. The constructor registers itself as
 * Engine.midlet and keeps the canvas Engine creates. startApp shows that canvas and resumes the
 * engine, pauseApp pauses play unless the menu is up, and run executes Engine's loop on a thread.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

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
        if (Engine.currentState != Engine.STATE_MENU) {
            Engine.pauseGame(true);
        }
    }
    
    public void startApp() {
        if (GameMIDletBlur.display != null) {
            if (Engine.display.getCurrent() != GameMIDletBlur.display) {
                Engine.display.setCurrent(GameMIDletBlur.display);
            }
        }
        if (GameMIDletBlur.display == GameMIDletBlur.gameCanvas) {
            Engine.resume();
        }
    }
    
    public void run() {
        Engine.threadCount++;
        try {
            Engine.runLoop();
        }
        catch (Exception ex) {}
        finally {
            // Runs even when runLoop throws, so the thread count and the first thread slot are
            // still reset.
            Engine.threadCount--;
            Engine.threads[0] = null;
        }
    }
}
