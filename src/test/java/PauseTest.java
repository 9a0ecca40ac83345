import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/// Pausing and hiding in play: the back key opens the pause menu (6) over the round, and resume
/// returns to the swing where it was; hidden during play, the program comes back to the pause
/// menu, and back resumes; restart (with its confirmation) starts the hole again.
public class PauseTest {
    @Test
    public void thePauseMenuOpensInPlayAndResumeReturnsToIt() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        PlayPath.quickPlayHole();
        assertTrue(PlayPath.ready());
        int[] ball = GameState.ballPosition.clone();
        CareerPath.open(PlayPath.BACK, 6);
        Host.press(PlayPath.SELECT);
        Host.waitFor(() -> GameState.screenId == 4);
        assertTrue(PlayPath.ready());
        assertEquals(ball[1], GameState.ballPosition[1]);

        MIDletBridge.getMIDletAccess(GloftPG09.getInstance()).pauseApp();
        MIDletBridge.getMIDletAccess(GloftPG09.getInstance()).startApp();
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 6);
        Host.press(PlayPath.BACK);
        Host.waitFor(() -> GameState.screenId == 4);
        assertTrue(PlayPath.ready());

        PlayPath.swing();
        assertTrue(PlayPath.ready());
        assertEquals(1, GameState.strokes);
        CareerPath.open(PlayPath.BACK, 6);
        Host.press(CareerPath.DOWN);
        CareerPath.open(PlayPath.SELECT, 7);
        Host.press(CareerPath.UP);
        Host.press(PlayPath.SELECT);
        assertTrue(PlayPath.ready());
        assertEquals(0, GameState.strokes);
        assertEquals(GameState.teePosition[1], GameState.ballPosition[1]);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
