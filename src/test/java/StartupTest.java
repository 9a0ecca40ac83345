import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/// The boot loading (screens 0, 100, 1), the sound question (menu 8), the title
/// (screen 12) waiting for a key, the main menu (16), and each main-menu entry opening its screen.
public class StartupTest {
    @Test
    public void theBootLeadsThroughTheSoundQuestionAndTheTitleToTheMainMenu() throws Exception {
        Host.watchErrors();
        if (Host.started) {
            GameUtil.setScene(0);
        }
        List<Integer> screens = new ArrayList<>();
        Thread watch = new Thread(() -> {
            while (screens.size() < 10) {
                if (screens.isEmpty() || screens.get(screens.size() - 1) != GameState.screenId) {
                    screens.add(GameState.screenId);
                }
                GameState.sleep(2);
            }
        });
        watch.setDaemon(true);
        watch.start();
        Host.start();
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 8);
        assertEquals(List.of(0, 100, 1, 11), screens);
        Host.press(CareerPath.SELECT);
        Host.waitFor(() -> GameState.screenId == 12);
        // "yes" turns the sound on and starts the menu music
        assertTrue(GameState.soundOn);
        assertEquals(400, GameState.midiPlayer.getState());
        Thread.sleep(1000);
        assertEquals(12, GameState.screenId);
        Host.press(CareerPath.SELECT);
        Host.waitFor(() -> GameState.screenId == 13);
        Host.press(CareerPath.BACK);
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 16);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }

    @Test
    public void eachMainMenuEntryOpensWhatItNames() throws Exception {
        CareerPath.fromStart();
        Host.watchErrors();
        // career (level, or continue when one exists), opponent level, options, exit confirmation
        int[][] entries = {{11, 51}, {12, 54}, {15, 18}, {16, 7}};
        for (int[] e : entries) {
            CareerPath.mainMenuEntry(e[0]);
            Host.waitFor(() -> GameState.screenId == 11 && (GameState.menuId == e[1] || e[1] == 51 && GameState.menuId == 57));
            CareerPath.open(CareerPath.BACK, 16);
        }
        // the two promo entries open the overlay (screen 13)
        for (int id : new int[] {13, 14}) {
            CareerPath.mainMenuEntry(id);
            Host.waitFor(() -> GameState.screenId == 13);
            CareerPath.open(CareerPath.BACK, 16);
        }
        // quick play starts a round at once: the hole loads (screen 3)
        CareerPath.mainMenuEntry(10);
        Host.waitFor(() -> GameState.screenId == 3);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
