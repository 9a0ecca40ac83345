import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/// The promo overlay (screen 13) opened from the main menu through the Popup stand-in, and
/// closed back to the main menu with the back key.
public class PromoTest {
    @Test
    public void thePromoOpensFromTheMainMenuAndClosesBackToIt() throws Exception {
        Host.watchErrors();
        CareerPath.toMainMenu();
        CareerPath.mainMenuEntry(13);
        Host.waitFor(() -> GameState.screenId == 13);
        assertEquals(1, Popup.getState());
        assertTrue(GameState.promoSeen);
        Host.press(CareerPath.SELECT);
        assertEquals(13, GameState.screenId);
        CareerPath.open(CareerPath.BACK, 16);
        assertEquals(0, Popup.getState());
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
