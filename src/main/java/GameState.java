import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/// The main class: the game's canvas, its loop thread and the state every other class reaches
/// statically.
public class GameState extends GameCanvas implements Runnable {
    static GameState instance;
    static Thread thread;
    static volatile boolean running, hidden;

    // top-level screen and its frame counter
    static int currentScreen = 0, screenTimer = -1;
    static int menuFlag = -1;
    static boolean inputLocked;

    // keys reported since the last frame
    static int keysDown, keysUp;

    static int volumeLevel = 50;
    static Player musicPlayer, soundPlayer;

    public GameState() {
        instance = this;
        setFullScreenMode(true);
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!hidden) {
                screenTimer++;
                repaint();
                serviceRepaints();
            }
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    public void paintContent(Graphics g) {
    }

    public void keyPressed(int keyCode) {
        keysDown |= 1 << (keyCode & 31);
    }

    public void keyReleased(int keyCode) {
        keysUp |= 1 << (keyCode & 31);
    }

    public void showNotify() {
        hidden = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void hideNotify() {
        hidden = true;
    }

    public void destroy() {
        running = false;
        thread = null;
    }
}
