// Stand-in for the promo ("more games") overlay, an ad service that is not rebuilt here: it shows a
// plain screen with the title it is given and closes on the back key.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Popup {
    private static int state;
    private static String title = "";

    public static boolean isAvailable() {
        return true;
    }

    public static boolean hasExtra() {
        return true;
    }

    public static void open(String text, int mode) {
        title = text == null ? "" : text;
        state = 1;
    }

    public static void openExtra() {
        open("", 1);
    }

    public static int getState() {
        return state;
    }

    // key 26 is back; the overlay is closed and true tells the caller to return to its menu
    public static boolean handleKey(int key) {
        if (key == 26) {
            state = 0;
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, 160, 8, Graphics.TOP | Graphics.HCENTER);
    }
}
