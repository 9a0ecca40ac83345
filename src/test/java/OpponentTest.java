import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The opponent's turns: in a match (the career's second mission, opened by the first) the
/// opponent takes its own shots from the tee after the player's, on the same swing meter.
public class OpponentTest {
    @Test
    public void theOpponentPlaysItsTurnsInAMatch() throws Exception {
        Host.watchErrors();
        CareerPath.fromStart();
        CareerPath.newCareer();
        CareerPath.open(CareerPath.SELECT, 53);
        Host.press(CareerPath.SELECT);
        CareerTest.playRound();
        Host.press(CareerPath.DOWN);
        Host.press(CareerPath.SELECT);
        assertEquals(2, GolfGame.getPlayerCount(GameState.roundType));
        PlayPath.toPlay();
        int[] tee = GameState.teePosition.clone();
        assertTrue(PlayPath.ready());
        PlayPath.swing();
        Host.waitFor(() -> GameState.currentPlayer == 1 && GameState.gameState == 5);
        Host.waitFor(() -> GameState.currentPlayer == 0 && GameState.gameState == 0);
        assertTrue("the opponent's ball left the tee", tee[1] - GameState.savedY[1] > 100 << 16);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
