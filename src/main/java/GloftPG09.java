/*
 * Runs the game as a MIDlet. The constructor keeps a static instance, which GameCanvas.powerOff
 * uses, and creates GameState, which startApp, pauseApp and destroyApp then show, hide or destroy.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPG09 extends MIDlet {
    final static long NO_TOKEN = -1;
    GameState game;
    static GloftPG09 instance;

    public GloftPG09() {
        instance = this;
        game = new GameState();
    }

    public void startApp() {
        game.showNotify();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        game.destroy();
        notifyDestroyed();
    }

    public static GloftPG09 getInstance() {
        return instance;
    }
}
