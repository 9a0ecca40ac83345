import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// A hazard: the drive aimed far to the side of the hole flies off the map (out of bounds).
/// The penalty message waits, the ball goes back where it was struck, and the stroke costs two
/// more.
public class PenaltyTest {
    @Test
    public void outOfBoundsSendsTheBallBackWithTwoPenaltyStrokes() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        PlayPath.quickPlayHole();
        int[] tee = GameState.teePosition.clone();
        assertTrue(PlayPath.ready());
        // turn the aim from straight up the hole (angle 1024 of 4096) far to the right
        Host.display().keyPressed(CareerPath.RIGHT);
        Host.waitFor(() -> Math.abs(GameState.aimAngle - 1024) > 700 || GameState.meterPhase != 2);
        Host.display().keyReleased(CareerPath.RIGHT);
        PlayPath.swing(100 << 16);
        Host.waitFor(() -> GameState.gameState == 9);
        assertEquals("out of bounds", 1, GameState.shotResult);
        assertTrue(PlayPath.ready());
        assertEquals(3, GameState.strokes);
        assertEquals(tee[0], GameState.ballPosition[0]);
        assertEquals(tee[1], GameState.ballPosition[1]);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
