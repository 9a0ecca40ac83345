/*
 * Starts the MIDlet, waits until its display shows the GameState canvas, and then waits until back
 * graphics exist.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsGameStateAndTheLoopPaintsIt() throws Exception {
        Host.start();
        GameState game = GloftPG09.getInstance().game;
        Host.waitFor(() -> Display.getDisplay(GloftPG09.getInstance()).getCurrent() == game);
        // The timer is read once the canvas is current, so the wait below needs at least three
        // more timer steps after that.
        int t = GameState.screenTimer;
        Host.waitFor(() -> game.backGraphics != null && GameState.screenTimer > t + 2);
        assertNotNull(game.backGraphics);
    }
}
