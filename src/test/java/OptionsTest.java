import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The options (menu 18) change with left and right and take effect; sound off silences the
/// menu sounds and stays off when the options are opened again.
public class OptionsTest {
    static final int LEFT = -3;

    @Test
    public void eachOptionChangesWithLeftAndRightAndIsKept() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        CareerPath.mainMenuEntry(15);
        Host.waitFor(() -> GameState.menuId == 18);
        boolean vibration = GameState.vibrationOn;
        int difficulty = GameState.difficulty;
        Host.press(CareerPath.RIGHT);
        assertFalse(GameState.soundOn);
        assertEquals(79, GameState.optionValues[0]);
        // with the sound off, moving the selection asks for no sound
        GameState.soundIndex = -1;
        Host.press(CareerPath.DOWN);
        assertEquals(-1, GameState.soundIndex);
        Host.press(CareerPath.RIGHT);
        assertEquals(!vibration, GameState.vibrationOn);
        Host.press(LEFT);
        assertEquals(vibration, GameState.vibrationOn);
        Host.press(CareerPath.DOWN);
        Host.press(LEFT);
        assertEquals((difficulty + 2) % 3, GameState.difficulty);
        CareerPath.open(CareerPath.BACK, 16);
        CareerPath.mainMenuEntry(15);
        Host.waitFor(() -> GameState.menuId == 18);
        assertEquals(79, GameState.optionValues[0]);
        Host.press(LEFT);
        assertTrue(GameState.soundOn);
        GameState.soundIndex = -1;
        Host.press(CareerPath.DOWN);
        assertEquals(17, GameState.soundIndex);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
