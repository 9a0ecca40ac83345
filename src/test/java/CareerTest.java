import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The career: a new career (level 51, course map 52, missions 53), a mission played through its
/// hole to the round's result (menu 13), its reward, and all of it read back after a restart.
public class CareerTest {
    /// Plays the round as the player does: the hole loads (3) and goes on with '5'; a shot is the
    /// select key to start the swing, again when the power meter reaches the aim's mark, and again
    /// when the accuracy meter passes its middle; the hole card, the messages and the hole's
    /// result take the select key; until the round's results (menu 13) open.
    static void playUntilResults() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        long last = 0;
        while (!(GameState.screenId == 11 && GameState.menuId == 13)) {
            long now = System.currentTimeMillis();
            if (now > end) {
                throw new AssertionError("the round did not end");
            }
            boolean swing = GameState.screenId == 4 && GameState.gameState == 0 && !GameState.holding;
            boolean press;
            if (swing && GameState.meterPhase == 2) {
                press = GameState.meterVelocity > 0 && GameState.meterValue + GameState.meterVelocity >= GameState.targetPower;
            } else if (swing && GameState.meterPhase == 6) {
                press = Math.abs(GameState.meterValue) < 2 << 16;
            } else {
                press = now - last > 1500;
            }
            if (press) {
                Host.press(GameState.screenId == 3 ? '5' : CareerPath.SELECT);
                last = System.currentTimeMillis();
            }
            Thread.sleep(5);
        }
    }

    /// Plays a mission's round through its holes: after each hole's results the select key goes on
    /// to the next hole; after the last, through the result messages, to the missions (53), to the
    /// course map (52) when the round completed the course, or to the career's end (screen 16).
    static void playRound() throws Exception {
        do {
            playUntilResults();
            while (GameState.screenId == 11 && GameState.menuId == 13) {
                Host.press(CareerPath.SELECT);
            }
            Host.waitFor(() -> GameState.screenId == 3 || GameState.screenId == 16 || GameState.menuId == 53 || GameState.menuId == 52);
        } while (GameState.screenId == 3);
    }

    @Test
    public void aMissionIsPlayedAndItsRewardSaved() throws Exception {
        Host.watchErrors();
        CareerPath.fromStart();
        CareerPath.newCareer();
        CareerPath.open(CareerPath.SELECT, 53);
        int money = GameState.money;
        // the first mission: hole 1 alone, won by finishing it
        Host.press(CareerPath.SELECT);
        playRound();
        assertEquals(3, GameView.getBits(GameState.missionStates[0], 0)); // won
        assertEquals(1, GameView.getBits(GameState.missionStates[0], 1)); // the next one open
        assertEquals(GameState.missions[0][0][2], GameState.coursePoints[0]);
        assertTrue(GameState.money >= money + GameState.missions[0][0][3]);
        assertFalse(GameState.hasSavedRound);
        int earned = GameState.money;
        CareerPath.restart();
        assertEquals(3, GameView.getBits(GameState.missionStates[0], 0));
        assertEquals(GameState.missions[0][0][2], GameState.coursePoints[0]);
        assertEquals(earned, GameState.money);
        assertFalse(GameState.hasSavedRound);
        // the mission it opened, a match against one opponent over drawn holes, from the career read back
        CareerPath.mainMenuEntry(11);
        Host.waitFor(() -> GameState.menuId == 57);
        CareerPath.open(CareerPath.SELECT, 52);
        CareerPath.open(CareerPath.SELECT, 53);
        Host.press(CareerPath.DOWN);
        Host.press(CareerPath.SELECT);
        playRound();
        assertEquals(3, GameView.getBits(GameState.missionStates[0], 1)); // won hole by hole
        assertEquals(GameState.missions[0][0][2] + GameState.missions[0][1][2], GameState.coursePoints[0]);
        assertTrue(Host.errors.isEmpty()); // the result screens and messages drew
    }

    @Test
    public void leavingANewCareerUnstartedKeepsTheStoredOne() throws Exception {
        CareerPath.fromStart();
        CareerPath.newCareer();
        Host.press(CareerPath.BACK);
        Host.waitFor(() -> GameState.menuId == 16);
        CareerPath.mainMenuEntry(11);
        Host.waitFor(() -> GameState.menuId == 57);
        Host.press(CareerPath.DOWN);
        CareerPath.open(CareerPath.SELECT, 51); // a new career: the old one is cleared in memory
        assertTrue(GameState.noCareer);
        CareerPath.open(CareerPath.BACK, 16);
        assertFalse(GameState.noCareer);
        assertEquals(1, GameState.careerLevel);
    }

    @Test
    public void winningTheLastMissionFinishesTheCareer() throws Exception {
        CareerPath.fromStart();
        CareerPath.newCareer();
        // every mission of both courses won but the first, which is open
        GameState.missionStates[0] = 1 | 3 << 3 | 3 << 6 | 3 << 9;
        GameState.missionStates[1] = 3 | 3 << 3 | 3 << 6 | 3 << 9;
        CareerPath.open(CareerPath.SELECT, 53);
        Host.press(CareerPath.SELECT);
        playRound();
        Host.waitFor(() -> GameState.screenId == 16);
        assertEquals(4, GameState.careerState);
        Host.press(CareerPath.SELECT); // the message closes to the main menu
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 16);
    }
}
