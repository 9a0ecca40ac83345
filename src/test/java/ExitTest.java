import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/// Exit asks first (menu 7, mode 0); "no" returns to the main menu, "yes" ends the MIDlet.
public class ExitTest {
    @Test
    public void exitRefusedReturnsAndConfirmedEndsTheMidlet() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        CareerPath.mainMenuEntry(16);
        Host.waitFor(() -> GameState.menuId == 7);
        assertEquals(0, GameState.confirmMode);
        // the confirmation starts on "no"
        assertEquals(66, GameView.getItemId(GameState.menuSelection));
        CareerPath.open(CareerPath.SELECT, 16);
        GloftPG09 midlet = GloftPG09.getInstance();
        CareerPath.mainMenuEntry(16);
        Host.waitFor(() -> GameState.menuId == 7);
        Host.press(CareerPath.UP);
        // the MIDlet ends on the press, before the key is let go
        Host.display().keyPressed(CareerPath.SELECT);
        Host.waitFor(() -> !GameState.thread.isAlive());
        assertFalse(GameState.running);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
