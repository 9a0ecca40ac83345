/// The player's way through the start and the career menus, for the career, shop and save tests.
class CareerPath {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, BACK = GameCanvas.KEY_RIGHT_SOFT;

    /// From the program's start (or its restart) to the main menu: the sound question, the title
    /// (select opens the promo overlay, back leaves it), the main menu (16).
    static void toMainMenu() throws Exception {
        Host.start();
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 8);
        Host.press(SELECT);
        Host.waitFor(() -> GameState.screenId == 12);
        Host.press(SELECT);
        Host.waitFor(() -> GameState.screenId == 13);
        Host.press(BACK);
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == 16);
    }

    /// The main menu of a program just started: the first start in this JVM, a restart after it.
    static void fromStart() throws Exception {
        if (Host.started) {
            restart();
        } else {
            toMainMenu();
        }
    }

    /// The program starts again: the boot sequence runs from its first step, reads the record
    /// store where it does at every start (GameView.initGame), and comes to the main menu.
    static void restart() throws Exception {
        GameUtil.setScene(0);
        toMainMenu();
    }

    /// Presses a key and waits for the menu it opens.
    static void open(int key, int menu) throws Exception {
        Host.press(key);
        Host.waitFor(() -> GameState.screenId == 11 && GameState.menuId == menu);
    }

    /// Moves to the main-menu entry with the given text id (11 career) and selects it.
    static void mainMenuEntry(int textId) throws Exception {
        for (int i = 0; i < GameState.menuCount && GameView.getItemId(GameState.menuSelection) != textId; i++) {
            Host.press(DOWN);
        }
        Host.press(SELECT);
    }

    /// From the main menu, a new career at the first level: career, (new career, if one exists,)
    /// level (51), the course map (52).
    static void newCareer() throws Exception {
        mainMenuEntry(11);
        Host.waitFor(() -> GameState.menuId == 51 || GameState.menuId == 57);
        if (GameState.menuId == 57) {
            Host.press(DOWN);
            open(SELECT, 51);
        }
        open(SELECT, 52);
    }
}
