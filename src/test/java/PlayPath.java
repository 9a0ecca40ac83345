import javax.microedition.lcdui.Canvas;

/// The player's way through a hole, for the play tests: the quick-play menus, the loading screen,
/// the hole card, and swings on the swing meter stopped as a player aiming well would stop it.
class PlayPath {
    static final int SELECT = CareerPath.SELECT, BACK = CareerPath.BACK, FIVE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR,
            POUND = Canvas.KEY_POUND;

    /// From the main menu: quick play (entry 12), the golfer (54), course and hole (55), the hole
    /// loads (screen 3: '5' when it is ready), the hole card (15: select), play (4).
    static void quickPlayHole() throws Exception {
        CareerPath.mainMenuEntry(12);
        Host.waitFor(() -> GameState.menuId == 54);
        CareerPath.open(SELECT, 55);
        Host.press(SELECT);
        Host.press(SELECT);
        toPlay();
    }

    /// From the start of a hole's loading (screen 3) to play (screen 4).
    static void toPlay() throws Exception {
        Host.waitFor(() -> GameState.screenId == 3 && GameState.screenTimer >= 22);
        Host.press(FIVE);
        Host.waitFor(() -> GameState.screenId == 15 && GameState.screenTimer > 5);
        Host.press(SELECT);
        Host.waitFor(() -> GameState.screenId == 4);
    }

    /// Waits until the player may swing (the power meter runs) or the round's results show; true
    /// for the swing.
    static boolean ready() throws Exception {
        Host.waitFor(() -> results() || GameState.screenId == 4 && GameState.gameState == 0
                && GolfGame.isHuman(GameState.currentPlayer) && GameState.meterPhase == 2);
        return !results();
    }

    static boolean results() {
        return GameState.screenId == 11 && GameState.menuId == 13;
    }

    /// One swing: the power stopped at the target marker, then (off the green) the accuracy near
    /// the middle.
    static void swing() throws Exception {
        swing(GameState.targetPower);
    }

    /// A swing with the power stopped at the given 16.16 percentage (100 << 16 the top).
    static void swing(int power) throws Exception {
        Host.waitFor(() -> GameState.meterValue >= power - (4 << 16));
        Host.press(SELECT);
        if (GameState.meterPhase != 8) {
            Host.waitFor(() -> GameState.meterPhase == 6 && Math.abs(GameState.meterValue) < 2 << 16);
            Host.press(SELECT);
        }
        Host.waitFor(() -> GameState.gameState != 0);
    }

    /// The texts that the play view's top bar draws now, drawn on the display's thread, where the
    /// game's own painting runs.
    static java.util.List<String> topBar() throws Exception {
        java.util.List<String> texts = new java.util.Vector<>();
        Sprite font = GameState.textFont;
        Host.display().getDisplay().callSerially(() -> {
            GameState.textFont = new Sprite() {
                void setPalette(int palette) {
                }

                void drawText(javax.microedition.lcdui.Graphics g, String s, int x, int y, int anchor) {
                    texts.add(s);
                }
            };
            CameraController.drawTopBar(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
            GameState.textFont = font;
            texts.add(null);
        });
        Host.waitFor(() -> texts.contains(null));
        return texts;
    }

    /// Swings until the hole is over and the results show.
    static void playToResults() throws Exception {
        for (int i = 0; i < 15 && ready(); i++) {
            swing();
        }
        Host.waitFor(PlayPath::results);
    }
}
