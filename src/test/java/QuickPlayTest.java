import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// Quick play from the main menu (golfer 54, course and hole 55, the hole loads, the
/// hole card), and the hole played to the cup with the swing meter: the ball flies from the tee,
/// the strokes are counted, and the results (menu 13) show the hole's score; select goes back to
/// the main menu.
public class QuickPlayTest {
    @Test
    public void aQuickPlayHoleIsPlayedToTheCupAndItsResultShown() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        PlayPath.quickPlayHole();
        assertEquals("the hole's loading ran its step 11 to the end", -1, GameState.tileCount);
        int[] tee = GameState.teePosition.clone();
        assertTrue(PlayPath.ready());
        int[] onCup = GameState.cupPosition.clone(), roll = {1 << 16, 0, 0};
        assertTrue("a ball rolling on the cup is near it", GolfGame.isNearCup(onCup, roll));
        int club = GameState.currentClub;
        Host.press(PlayPath.POUND);
        Host.press(PlayPath.POUND);
        assertEquals("'#' steps to the next club", club + 2, GameState.currentClub);
        Host.press(PlayPath.STAR);
        assertEquals("'*' steps back", club + 1, GameState.currentClub);
        Host.press(PlayPath.STAR);
        PlayPath.swing();
        assertTrue(PlayPath.ready());
        assertEquals(1, GameState.strokes);
        assertTrue("the top bar shows stroke 2", PlayPath.topBar().contains(GameUtil.getString(162) + " 2"));
        assertTrue("the drive goes up the hole", tee[1] - GameState.ballPosition[1] > 300 << 16);
        PlayPath.playToResults();
        assertTrue(GameState.strokes >= 2);
        assertEquals("the last shot went in the cup", 3, GameState.shotResult);
        assertEquals(GameState.strokes - 4, GameState.totalScores[0]);
        CareerPath.open(PlayPath.SELECT, 16);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
