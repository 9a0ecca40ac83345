/*
 * A career is made first so the records pages exist, then back presses return to the main menu,
 * and errors are watched only from there on; the options entries are then opened in turn, and each
 * page count is checked by stepping past an end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// From the options, the how-to pages (menu 60, ten, wrapping), the about text (61, with the
/// MIDlet's version) and, once a career exists, the records pages (62, two); back returns to the
/// options.
public class PagesTest {
    static final int LEFT = -3;

    @Test
    public void howToAboutAndRecordsArePagedAndBackReturns() throws Exception {
        CareerPath.toMainMenu();
        CareerPath.newCareer();
        // newCareer leaves the course map open, so back is pressed until the main menu shows.
        while (GameState.menuId != 16) {
            Host.press(CareerPath.BACK);
        }
        Host.watchErrors();
        CareerPath.mainMenuEntry(15);
        Host.waitFor(() -> GameState.menuId == 18);
        CareerPath.mainMenuEntry(71);
        Host.waitFor(() -> GameState.menuId == 60);
        Host.press(CareerPath.RIGHT);
        assertEquals(1, GameState.tutorialPage);
        Host.press(LEFT);
        // From page 1, two lefts go to 0 and then wrap to 9, the last of ten.
        Host.press(LEFT);
        assertEquals(9, GameState.tutorialPage);
        CareerPath.open(CareerPath.BACK, 18);
        CareerPath.mainMenuEntry(72);
        Host.waitFor(() -> GameState.menuId == 61);
        assertTrue(GameState.infoText, GameState.infoText.startsWith("#286 1.0\n"));
        CareerPath.open(CareerPath.BACK, 18);
        CareerPath.mainMenuEntry(73);
        Host.waitFor(() -> GameState.menuId == 62);
        Host.press(CareerPath.RIGHT);
        assertEquals(1, GameState.recordPage);
        Host.press(CareerPath.RIGHT);
        assertEquals(0, GameState.recordPage);
        CareerPath.open(CareerPath.BACK, 18);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
