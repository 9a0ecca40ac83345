import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The next hole and the round's end: the main menu's three-hole round is played through;
/// each hole's results (menu 13) lead to the next hole's loading, and after the last one to the
/// main menu. (A hole over used to leave the next hole unset, so the first was loaded again.)
public class RoundTest {
    @Test
    public void aRoundOfThreeHolesIsPlayedToItsEnd() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        CareerPath.mainMenuEntry(10);
        assertEquals(3, GameView.getTurnCount());
        for (int hole = 0; hole < 3; hole++) {
            if (hole == 2) {
                // the last hole's card, with the ball level with the cup: no distance to mark
                Host.waitFor(() -> GameState.screenId == 3 && GameState.screenTimer >= 22);
                GameState.ballPosition[1] = GameState.cupPosition[1];
            }
            PlayPath.toPlay();
            assertEquals(hole, GameState.currentHole);
            PlayPath.playToResults();
            Host.press(PlayPath.SELECT);
            if (hole < 2) {
                Host.waitFor(() -> GameState.screenId == 3);
            }
        }
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 16);
        assertEquals(-1, GameView.findNextHoleSlot());
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
