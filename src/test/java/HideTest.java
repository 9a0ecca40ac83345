import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/// Hidden at the title, the loop and the music pause; shown again they resume with no pause
/// menu waiting; the volume keys step the volume level given to the players.
public class HideTest {
    @Test
    public void hiddenOutsidePlayPausesAndShownResumes() throws Exception {
        Host.watchErrors();
        Host.start();
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 8);
        Host.press(CareerPath.SELECT);
        Host.waitFor(() -> GameState.screenId == 12 && GameState.midiPlayer != null);
        MIDletBridge.getMIDletAccess(GloftPG09.getInstance()).pauseApp();
        assertNull(GameState.midiPlayer);
        int frames = GameState.frameCount;
        Thread.sleep(500);
        assertEquals(frames, GameState.frameCount);
        MIDletBridge.getMIDletAccess(GloftPG09.getInstance()).startApp();
        Host.waitFor(() -> GameState.frameCount > frames + 2);
        assertEquals(400, GameState.midiPlayer.getState());
        assertFalse(GameState.pausePending);
        // a volume key (BlackBerry code 4096 up, 4097 down) acts on release
        GameState game = GloftPG09.getInstance().game;
        // (MicroEmulator's VolumeControl keeps no level: the level the players are given is checked)
        game.keyUp(4096 << 16, 0);
        assertEquals(60, GameState.volumeLevel);
        game.keyUp(4097 << 16, 0);
        assertEquals(50, GameState.volumeLevel);
        assertTrue(Host.errors.toString(), Host.errors.isEmpty());
    }
}
