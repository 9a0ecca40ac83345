import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// The main class: the game's canvas, its loop thread and the state every other class reaches
/// statically.
public class GameState extends GameCanvas implements Runnable {
    static GameState instance;
    static Thread thread;
    static volatile boolean running, hidden;
    static long startTime, lastFrameMs;

    public GameState() {
        instance = this;
        setFullScreenMode(true);
        GameUtil.resetFlags();
        GameUtil.resetInput(0);
        GameUtil.setScene(0);
        Display.getDisplay(GloftPG09.getInstance()).setCurrent(this);
    }

    public void run() {
        startTime = lastFrameMs = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int) Math.min(now - lastFrameMs, 200) << 12;
            elapsedTime = (int) (now - startTime);
            lastFrameMs = now;
            if (hidden) {
                sleep(100);
                continue;
            }
            frameCount++;
            GameUtil.updateInputState();
            if (pausePending && (screenId == 4 || screenId == 5 || screenId == 15)) {
                openPauseMenu();
            }
            screenTimer++;
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameUtil.tickTimer();
            if (queueAdds > 0) {
                GameUtil.playSound(queue[queueLen]);
                queueLen++;
                queueAdds--;
                if (queueAdds == 0) {
                    queueLen = 0;
                    soundPending = false;
                }
            }
            if (soundRetry) {
                GameUtil.startSound();
            }
            repaint();
            serviceRepaints();
            if (exitRequested) {
                running = false;
                GloftPG09.getInstance().destroyApp(true);
                return;
            }
            sleep(66 - (System.currentTimeMillis() - now));
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms < 1 ? 1 : ms);
        } catch (InterruptedException e) {
        }
    }

    // the in-game pause: the pause menu (6) opens over the round, whose engine state is left as it
    // is (screen 11 does not run it), so resume (GameView.handleMenuCommand 59) goes on from there
    static void openPauseMenu() {
        pausePending = false;
        GameView.openMainMenu();
    }

    static void update() {
        switch (screenId) {
            case 0:
                GameUtil.loadStage(screenTimer);
                break;
            case 100:
                if (screenTimer > 0) {
                    GameUtil.setScene(1);
                }
                break;
            case 1:
                GameUtil.loadLevelStage(screenTimer);
                break;
            case 11:
                GameView.updateMenu();
                break;
            case 12:
                GameView.handleContinueKey();
                break;
            case 13:
                GameView.handlePopupInput();
                break;
            case 16:
                GameView.handleCloseKey();
                break;
            case 3:
                GolfGame.runCommand(screenTimer);
                break;
            case 15:
                if (screenTimer == 0) {
                    // the card draws the course icon, which the start of the last hole dropped
                    // (GameView.animateSlide) and only the menus reload otherwise
                    GameView.ensureImages();
                    GameView.initResultSlide();
                }
                GameView.animateSlide();
                break;
            case 5:
                GameUtil.setScene(4);
                break;
            case 4:
                // the back soft key pauses the round
                if ((keysPressed & 0x8000) != 0) {
                    openPauseMenu();
                } else {
                    GolfGame.update();
                }
                break;
        }
    }

    public void paintContent(Graphics g) {
        switch (screenId) {
            case 0:
                if (splash != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    splash.paintFrame(g, 0, 0, 0, 0, 0, 0);
                }
                break;
            case 100:
            case 1:
                if (logoSprite != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    logoSprite.paintFrame(g, 0, 0, 0, 0, 0, 0);
                }
                break;
            case 11:
                GameView.drawLevelSelect(g);
                break;
            case 12:
                GameView.drawTitleScreen(g);
                break;
            case 13:
                GameView.drawPopup(g);
                break;
            case 16:
                GameView.drawMessageScreen(g);
                break;
            case 3:
                GameUtil.drawLoading(g);
                break;
            case 15:
                // the hole card is set up by the first update (screenTimer 0)
                if (screenTimer >= 0) {
                    GameView.drawResultSlide(g);
                }
                break;
            case 4:
            case 5:
                // the engine's painter: the view of its screen mode (CameraController.paint for the
                // 3-D view), the top bar and its messages; the menus draw it under a closed menu too
                GolfGame.paint(g);
                break;
        }
        if (messageState != 0) {
            CameraController.drawMessage(g);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void keyPressed(int keyCode) {
        inputPressedNew |= GameUtil.keyCode(keyCode == KEY_ENTER ? -5 : keyCode);
    }

    public void keyReleased(int keyCode) {
        inputHeldMask |= GameUtil.keyCode(keyCode == KEY_ENTER ? -5 : keyCode);
    }

    // called by the MIDlet's start and by the display when the canvas is shown, on two threads: one loop only
    public synchronized void showNotify() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        } else if (hidden) {
            hidden = false;
            if (menuId != 6) {
                GameUtil.stopPendingSound();
            }
            // outside a round (boot, title, promo, the menus before play) nothing waits for the pause menu
            if (!inGame && screenId != 3 && screenId != 4 && screenId != 5 && screenId != 15) {
                paused = pausePending = false;
            }
            repaintFlags = -1;
            GameUtil.resetInput(2);
        }
    }

    public void hideNotify() {
        if (!hidden) {
            hidden = true;
            paused = pausePending = true;
            GameUtil.checkMidi();
            GameUtil.stopSound();
            GameUtil.resetInput(0);
        }
    }

    public void destroy() {
        running = false;
        GameUtil.stopSound();
        GameUtil.stopMidi();
    }

    // ===== GameState fields: one per concept, canonical names (see REPORT.md, renames.tsv).
    // Trailing comment: the files that use the field, and the names other files used for it.

    // --- input: key masks, timers, secret sequences
    static int backKey; // GV
    static Image backKeyImage; // GV
    static int centerKey; // GV
    static Image centerKeyImage; // GV
    static boolean inLevel; // GU
    static boolean inputBlocked; // CC4,GC; was GC.inputLocked
    static int[] inputFlags = new int[1]; // CC2
    static int inputHeldMask; // GU
    static int inputMode; // CC3
    static int inputNow; // GU
    static int inputPressedNew; // GU
    static int inputTimer; // GU
    static int inputUp; // GU
    static int[] keySeqA = {0}; // GU
    static int keySeqAPos; // GU
    static int[] keySeqB = {0}; // GU
    static int keySeqBPos; // GU
    static int keysHeld; // CC,CC2,CC3,CC5,CC6,GG,GU,GV; was CC2.keyState CC5.keyHeld CC6.keyState GU.inputState GV.keyHoldState
    static int keysPressed; // CC,CC3,CC5,GG,GU,GV; was CC5.keyPressed GU.inputDown
    static int leftKey; // GV
    static Image leftKeyImage; // GV
    static int okKey; // GV
    static int rightKey; // GV
    static Image rightKeyImage; // GV
    static boolean secretUnlocked; // GU
    static boolean silentBack; // GV

    // --- loop, screens and timing
    static int elapsedTime; // CC,GG; was GG.currentTime
    static boolean exitRequested; // GG,GV
    static int frameCount; // CC3,CC4,GU,GV; was CC4.frameCounter
    static int frameTime; // CC,CC6,GG,GL,GU,GV; was GU.inputTick
    static int gameState; // CC4,CC5,CC6,GG,GL; was CC4.gameMode CC5.playState CC6.mode
    static int gameType; // CC5,GG,GL,GV; was CC5.gameMode GL.gameMode GV.gameMode
    static boolean inGame; // GV
    static boolean introDone; // GU
    static int lockState; // CC3
    static boolean paused; // CC3,GG,GV
    static int pausedFlag; // GL
    static boolean pausePending; // GV
    static int prevScreenId; // GU
    static java.util.Random random = new java.util.Random(); // GU
    static int resumeMode; // GU
    static int roundType; // GG,GV; was GG.gameMode
    static int screenId; // CC3,CC4,GC,GG,GU,GV; was GC.currentScreen GG.appState GV.gameState
    static int screenMode; // GG
    static int screenTimer = -1; // GG,GU,GV; was GG.loadStep GV.loadStep
    static int screenWidth; // CC5
    static int state; // CC3,GU
    static int stateTimer; // GG,GU
    static int viewOffset; // GU

    // --- sound and music
    static int bounceSoundStep; // GG
    static int currentTrack = -1; // GV
    static int defaultTrack; // GV
    static int midiIndex = -1; // GU
    static javax.microedition.media.Player midiPlayer; // GC,GU; was GC.musicPlayer
    static int midiResume = -1; // GU
    static java.io.ByteArrayInputStream[] midiStreams; // GU
    static boolean musicMuted; // GG
    static int[] queue = new int[5]; // GU
    static int queueAdds; // GU
    static int queuedTrack = -1; // GV
    static int queueLen; // GU
    static boolean resultJingle; // GV
    static int soundedSelection; // GV
    static int soundIndex = -1; // GU
    static boolean soundOn = true; // GU,GV; was GU.soundEnabled
    static boolean soundPending; // GU
    static javax.microedition.media.Player soundPlayer; // GC,GG,GU; was GG.activeSound
    static javax.microedition.media.Player[] soundPlayers; // GG,GU; was GG.sounds
    static int soundPlayingIndex = -1; // GU
    static boolean soundRetry; // GU
    static boolean trackChosen; // GV
    static boolean trackDirection; // CC2
    static int trackState; // GV
    static boolean vibrationOff; // GV
    static boolean vibrationOn; // GV
    static int volumeLevel = 50; // GC,GU; was GU.volume

    // --- resource archive, string table and data tables
    static byte[] atanTable; // GU
    static int[] bonusTable; // GU
    static int[] costTable; // GU
    static int[] damageTable; // GU
    static byte[][] entries; // GU (CC6 entries[] = effects)
    static int entryCount; // GU
    static int[] entryOffsets; // GU
    static byte[] levelData; // GU
    static int[] logTable; // GU
    static byte[] mapLayout; // GU
    static int[] moveTable; // GU
    static int[] pathTable; // GU
    static int[] rangeTable; // GU (CC's 2-D use is searchRangeTable)
    static int[][] rangeTables = new int[2][]; // GG
    static short[] sinTable; // GU
    static byte[] stringData; // GU
    static short[] stringOffsets; // GU
    static int[] unitTable; // GU

    // --- fonts
    static Sprite boldFont; // CC2,GG,GU; was GU.fontC (/d1 #6, the one loaded font the other names leave), GG.outlineFont (the messages' second font)
    static Sprite menuFont; // GU,GV; was GU.fontD (/d1 #7: both draw course names 36+courseIds with palettes 1/2)
    static Sprite messageFont; // GL
    static Sprite messageSubFont; // GL
    static Sprite smallFont; // CC2,CC4,GG,GL,GU,GV; was GU.fontE (/d1 #8: line spacing 4, which CC restores), GG.numberFont (the play screen's small figures)
    static Sprite textFont; // CC,CC5,GU,GV; was GU.fontA, CC.font (the play screen's body text)
    static Sprite titleFont; // CC2,CC4,GG,GL,GU,GV; was GU.fontB, largeFont (GL.bigFont: the play screen's big messages)

    // --- sprites, cursors and images
    static int aimSpriteInner; // CC6
    static int aimSpriteOuter; // CC6
    static Cursor[] animations; // GL
    static Cursor arrowCursor; // GU
    static Sprite arrowSprite; // GU
    static Sprite backgroundSheet; // GG,GL; was GL.backgroundTiles
    static Graphics bgGraphics; // CC6
    static Graphics bufferGraphics; // CC2,GV
    static Image bufferImage; // CC2,GV
    static Sprite buttonSprite; // GU,GV
    static Image[] cachedImages = new Image[0]; // GG
    static Cursor compassSprite; // CC
    static Sprite cornerSprite; // GU,GV; was GU.boardSprite (/d1 #15, loaded unbuilt; the other build calls it panelSprite)
    static Image courseImage; // GG
    static Cursor[] cursors; // unused: CC2's cursors[] are the actor slots, actors
    static int cursorSprite; // CC6 (a frame id; CC's animated cursor is markerCursor: sprites[19] seq 4, which the MathUtil twin calls cursorAnim)
    static Sprite decorSheet; // GG
    static Cursor effectSprite; // CC
    static Image frameImage; // GU
    static Sprite frameSprite; // GU,GV; was GU.hudSprite
    static Image greenImage; // GG
    static Sprite groundSheet; // GG,CC2,CC3,CC5; was CC.tileSet (module = ground list entry, anchors pick one per terrain)
    static Cursor highlightCursor; // GU
    static Sprite iconSprite; // GU,GV; was GU.panelSprite (/d1 #12, the menus' icons; GameView drops it in play, so
    // CC's in-game cursor sheet of that name, and CC4.overlayRenderer, is the HUD sheet sprites[19])
    static int imgHeight; // GU
    static int imgWidth; // GU
    static Graphics layerGraphics; // CC5
    static Sprite levelSprite; // GU,GV; was GU.iconSprite
    static Sprite logoSprite; // GU
    static Cursor mapCursor; // GV
    static Sprite mapSprite; // GV
    static Cursor markerCursor; // GU, CC (CC: was cursorSprite)
    static Cursor markerSprite; // CC
    static Sprite markSprite; // GU,GV; was GU.frameSprite
    static Sprite maskSheet; // GG
    static Image minimapImage; // CC,CC5,GG,GV; was GV.meterImage (the hole card's picture; minimapWidth/Height were GV.meterWidth/Height)
    static Image[] objectImages; // GG
    static Sprite objectSheet; // GG
    static Cursor[] objectSprites; // CC
    static Sprite overlaySheet; // GG
    static Sprite overlaySprite; // CC4
    static Graphics panelGraphics; // GL
    static Image[] pendingTileImages; // GL
    static Cursor playerAnimator = new Cursor(); // GG, GV (was players[0]: how-to keeps its sequence); a hole attaches the golfer sheet (GolfGame.loadSceneSprites)
    static Cursor pointerCursor; // GU
    static Image previewImage; // GG
    static Cursor selectCursor; // GU
    static Sprite selectedSprite; // CC4
    static boolean showCursor; // GL
    static Sprite slopeSheet; // GG
    static Sprite specialObjectSheet; // GG
    static Sprite splash; // GU
    static long splashStart; // GU
    static Sprite[] sprites; // CC,CC3,CC4,CC6,GG,GL,GU,GV
    static Sprite stageSprite; // GU; was GU.levelSprite
    static int texHeight; // GU
    static int texWidth; // GU
    static Image tickImage; // GV
    static Sprite tileSprite; // CC4
    static Sprite titleSprite; // GU,GV; was GU.menuSprite
    static int trailAnimEnd; // CC6
    static Sprite uiSprite; // GU
    static int[] windAnimations = {0, 1, 2, 3, 4, 5, 6, 7}; // GG
    static Image windImage; // GG

    // --- actor slots
    static int[] actorFlags = new int[44]; // GU
    static Cursor[] actors = new Cursor[44]; // GU
    static int firstFreeSlot; // GU
    static boolean frozen; // GU
    static int[] moveCur = new int[4]; // GU
    static int[] moveFlags = new int[4]; // GU
    static int[] moveStart = new int[4]; // GU
    static int[] moveStep = new int[4]; // GU
    static int[] moveTarget = new int[4]; // GU
    static boolean[] moving = new boolean[4]; // GU
    static int scrollX; // CC6,GU

    // --- menus and menu layout
    static byte careerState; // GV
    static int confirmMode; // GV
    static int highlightedItem; // GG
    static int highlightTimer; // GV
    static boolean imagesReady; // GV
    static int infoHeight; // GV
    static short[] infoLines; // GV
    static int infoScroll; // GV
    static String infoText; // GV
    static int lastMenuHeight; // GV
    static int lastMenuWidth; // GV
    static int lastSelection; // GV
    static int menuCenterY; // GV
    static boolean menuClosing; // GV
    static int menuCount; // GV
    static int menuDelay; // GV
    static String[] menuExtras = new String[18]; // GV
    static boolean menuHasTitle; // GV
    static int menuHeight = -1; // GV
    static int menuHeightHint; // GV
    static int menuId; // GC,GV; was GC.menuFlag
    static int menuIdx; // GU
    static int[] menuItems = new int[18]; // GV
    static int menuMode; // GU
    static String menuNote; // GV
    static int menuSelection; // GV
    static int[] menuStackIds = new int[8]; // GV
    static int[] menuStackSelections = new int[8]; // GV
    static int menuStackTop = -1; // GV
    static int menuState; // GG
    static String menuText; // GU
    static int menuTimer; // GV
    static String menuTitle; // GV
    static int menuTitleHeight; // GV
    static int menuTop; // GV
    static int menuWidth = -1; // GV
    static int[][] optionRanges = {{78, 79}, {65, 66}, {75, 77}}; // GV
    static int[] optionValues = {0, 0, 0, -1, -1, -1, -1}; // GV (one per options row, 7; rows without a value hold -1)
    static int paintColor; // GV
    static boolean pendingKeepStack; // GV
    static int pendingMenu; // GV
    static int pendingPrevMenu; // GV
    static int pendingSelection; // GV
    static int portraitX; // GV
    static int portraitY; // GV
    static int previousMenu; // GV
    static int recordPage; // GV
    static boolean redrawAll; // GV
    static boolean redrawField; // GV
    static int redrawFlags; // CC,CC5,GL
    static boolean redrawHud; // CC3,GV
    static boolean redrawMap; // CC3
    static boolean redrawNeeded; // GG
    static int redrawPending; // GU
    static boolean reloadNeeded; // GV
    static int repaintFlags; // GV
    static int resultStage; // GV
    static int[] savedSettings = new int[9]; // GV
    static int scrollTop; // GV
    static int slideOffset; // GV
    static int tickerTextId; // GV
    static int tickerX; // GV
    static int[][] tutorialLayout = {{160, 132, 3}, {160, 132, 3}, {160, 132, 3}, {160, 132, 3}, {160, 132, 3}}; // GV
    static int tutorialPage; // GV

    // --- career, save data, money, upgrades and records
    static int[][] bestScores = new int[2][3]; // GV (courseCount × columns holes 1-9, 10-18, 1-18)
    static byte careerLevel; // GV
    static String careerName; // GG,GV; was GG.playerName (the career player's name in the round)
    static boolean careerRestorePending; // GV
    static int[] coursePoints = new int[2]; // GV (one per course)
    static int courseStates; // GV
    static boolean forceWin; // GV
    static boolean hasSavedRound; // GG,GV; was GG.continueAvailable (cleared when a career round's last hole ends)
    static int[] holeStates = new int[4]; // GV (two ints per course: holes 0-8 and 9-17)
    static int missionIndex; // GV
    static byte[][] missionRanks = new byte[2][]; // GV (rows allocated by resetGame, one per course)
    // Missions of each course, one row each (GameView reads [0..9], GolfGame.getStoredEntry [10]):
    // {text id (222 + 2k, help text id + 1), course points to unlock, points on a win, money on a
    // win, rank bonus, round type (3 solo, 1 match play, 4 one hole, 0 ten players), first hole,
    // last hole (1-based; 0 for type 4: a hole of par 3 - target), win type << 16 | target (0: total
    // to par <= target, 196608: match play, 131072: place <= target, so a solo round with target 1
    // is won by finishing it), holes drawn (round types 1 and 2), match-play opponent (1..5)}.
    // Four a course: menu 53 shows four rows. The second opens at 0 points: updateUnitCount opens
    // the next course on the map only with the unlock of a mission after its first.
    static int[][][] missions = {
            {{222, 0, 100, 1000, 0, 3, 1, 1, 131072 | 1, 1, 0},
             {224, 0, 100, 2000, 1, 1, 1, 18, 196608 | 0, 3, 1},
             {226, 200, 100, 3000, 2, 4, 0, 0, 0 | (-1 & 0xFFFF), 1, 0},
             {228, 300, 100, 4000, 3, 0, 1, 9, 131072 | 3, 9, 0}},
            {{230, 0, 100, 1000, 0, 3, 1, 1, 131072 | 1, 1, 0},
             {232, 0, 100, 2000, 1, 1, 1, 18, 196608 | 0, 3, 2},
             {234, 200, 100, 3000, 2, 4, 0, 0, 0 | (-1 & 0xFFFF), 1, 0},
             {236, 300, 100, 4000, 3, 0, 1, 9, 131072 | 3, 9, 0}}}; // GV,GG (GG called it records)
    static int[] missionStates = new int[2]; // GV (one per course, 3 bits per mission)
    static int money; // GV
    static boolean noCareer; // GV
    // Save record (GameView.saveGame): 16 header bytes, holeStates (2 ints per course), missionStates
    // and coursePoints (1 int per course), missionRanks (1 byte per mission: 8), bestScores (3 ints
    // per course), stats (7 ints), saved-round flag, savedRound (241 bytes), promo flag.
    static int offsetBestScores = 16 + 8 * 2 + 4 * 2 + 4 * 2 + 8; // GV
    static int offsetCoursePoints = 16 + 8 * 2 + 4 * 2; // GV
    static int offsetMissionStates = 16 + 8 * 2; // GV
    static int offsetPromoFlag = offsetBestScores + 12 * 2 + 28 + 1 + 241; // GV
    static int offsetRanks = offsetCoursePoints + 4 * 2; // GV
    static int offsetSavedFlag = offsetBestScores + 12 * 2 + 28; // GV
    static int offsetSavedRound = offsetSavedFlag + 1; // GV
    static int offsetStats = offsetBestScores + 12 * 2; // GV
    static short playerStats; // GG,GV; was GG.customStats
    static int[] playerStatsTable = new int[10]; // GV
    static int powerBonus; // GV
    static boolean promoSeen; // GV
    static int recordMarker; // GG
    static int roundBonus; // GG,GV; was GG.rewardAmount
    static byte[] saveBuffer; // GV
    static int[] savedCourses = new int[2]; // GG
    static int savedMode; // CC4,CC5; was CC5.roundMode (prepareScreen saves it, advanceRound restores it)
    static int savedModeParam; // CC4,CC5; was CC5.roundResult (same save/restore pair)
    static int[] savedRound = new int[241]; // GV
    static int savedRoundState; // CC5
    static int[] savedStrokes = new int[2]; // GG
    static int[] savedTarget = new int[3]; // CC4
    static int[] savedX = new int[2]; // GG; was CC.playerX
    static int[] savedY = new int[2]; // GG
    static int saveSize = offsetPromoFlag + 1; // GV
    static int shopSlot = 2; // GV (the course map's slot after the courses opens the shop)
    static int[] stats = new int[7]; // GV
    static int upgradeLevel; // CC3
    static int[] upgradePrices = {1000, 2000, 3000, 4000, 5000, 6000, 7000}; // GV
    static int[] upgradeSteps = {0x0001, 0x0010, 0x0100, 0x1000}; // GV

    // --- course, holes, players and scores of a round
    static int courseCount = 2; // GV (two courses of 18 holes: the 36 hole numbers the data hold, see holeNumber)
    static int[] courseIds = {0, 1}; // GV
    static int courseIndex; // CC2,CC3,GG,GL,GV; was GG.currentCourse GL.currentCourse
    static int courseSlots = 2; // GV
    // theme 1: the ground tiles keep palette 0 (GolfGame.loadGroundTiles), the one drawTileColumn reads
    static int[] courseTheme = {1, 1, 1}; // CC2,CC3,GG,GL; was CC2.courseFlags CC3.lightLevels GL.courseStyles
    static int courseTotal = 2; // GV
    static int currentHole; // GG,GU,GV; was GG.currentHoleIndex (the round's hole being played, 0..holeCount-1; the hole's number is holeIndex, which CC and GG read as currentHole)
    static int currentPlayer; // CC,CC2,CC3,CC4,CC6,GG,GL,GU,GV
    static int difficulty; // GG,GV; was GV.speedSetting
    static int holeAngle; // CC3
    static int holeCount; // GV
    static int[] holeCourses = new int[18]; // GV
    static int holeIndex; // CC,GG,GV; was CC.currentHole GG.currentHole (the number 0..17 of the hole being played)
    static byte[] holeList = new byte[18]; // GV
    static byte[][] holeScores = new byte[10][18]; // GG,GV
    static int holeScreenX; // CC3
    static int holeScreenY; // CC3
    static int markerColor; // CC5
    static int[] markerColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF}; // GV
    static int markerCount; // GV
    static int markerLimit; // GV
    static int markerScreenX; // CC4
    static int markerScreenY; // CC4
    static int markerSpacing; // GV
    static int markerState; // CC6
    static int markerStopTime; // CC
    static int nextCourse; // GV
    static int nextHole; // GV
    static boolean opponentIntroShown; // GG
    // Rows of five (row * 5 + character - 1); the sixth character of menus 51 and 54 reads the next
    // row's first entry, and in row 2 the one past it.
    static short[] opponentStats = {0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x5555}; // GG
    static int playerCharacter; // GG,GV; was GV.opponentLevel
    static int[] playerClubs = new int[10]; // GL
    static int[] playerExtras = new int[10]; // GV
    static int playerOffsetX; // GL
    static int[] playerShotInfo = new int[10]; // CC2
    static int[] playerShotSettings = new int[10]; // GL
    static int[][] playerShotState = new int[10][3]; // CC2
    static int[] playerValues = new int[10]; // GV
    static int[] rankOrder = new int[10]; // GG,GV
    static int roundIndex; // GG
    static boolean roundStarted; // CC5,GV
    static int strokeCounter; // GG
    static byte[] strokeResults = new byte[10]; // GG; was CC.scores
    static int strokes; // GG
    static int[] totalScores = new int[10]; // GG,GV

    // --- in-game message and HUD
    static String centerText; // CC4,GL; was CC4.message
    static boolean dialogOpen; // CC4
    static boolean hintsPending; // CC4
    static int hintText; // CC3
    static int messageAnchor; // GL
    static boolean messageBlocking; // CC2
    static int messageColor; // GL
    static int messageHeight; // CC2
    static short[] messageLines; // CC2
    static int messageState; // CC2
    static int messageStyle; // CC2,GL
    static int messageSubColor; // GL
    static String messageSubText; // CC2
    static String messageText; // CC,CC2,GL,GV
    static int messageTimeout; // CC2
    static int messageTimer; // CC
    static int messageValue; // CC2
    static boolean messageVisible; // CC,GL
    static int messageWidth; // CC2
    static int messageX; // CC2,GL
    static int messageY; // CC2,GL
    static int meterAcceleration; // GG
    static boolean meterActive; // GG
    static int meterBlink; // GG
    static int meterPhase; // GG
    static int meterSlide; // GG
    static int[] meterSpeedsFairway = {49152, 49152, 49152, 49152, 49152, 49152, 49152}; // GG
    static int[] meterSpeedsRough = {49152, 49152, 49152, 49152, 49152, 49152, 49152}; // GG (as meterSpeedsFairway)
    static int[] meterSpeedsSand = {49152, 49152, 49152, 49152, 49152, 49152, 49152}; // GG (as meterSpeedsFairway)
    static int meterValue; // GG,GV
    static int meterVelocity; // GG
    static boolean panelAutoClose; // CC5
    static int panelCenterX; // CC
    static int panelCenterY; // CC
    static Cursor panelCharacter; // GL
    static boolean panelClipSet; // GL
    static boolean panelDirty; // GL
    static int panelOffset; // CC5,GG
    static int panelProgress; // CC
    static boolean panelReady; // GL
    static int panelStartTime; // CC
    static int panelTimer; // CC5
    static int promptState; // GG
    static int promptY; // GG
    static int softKeyMode; // GG
    static Cursor titleBox; // CC4

    // --- camera, view and projection
    static int cameraAngle; // CC4
    static int cameraOffset; // CC5
    static int[] cameraPos = new int[3]; // CC2,CC3,CC4,CC6
    static int cameraX; // GL
    static int[] eyePoint = new int[3]; // CC
    static int[] eyePos = new int[3]; // CC4
    static boolean fixedView; // CC3
    static boolean freeCameraMode; // CC
    static int[] freeCameraPos = new int[3]; // CC
    static boolean headingOverride; // CC4
    // CC2,CC4: the 3-D view's two 336-wide ground buffers (drawTileColumn). The left one is also the
    // view itself (was CC4.mapImage, drawn at 0,0 in paint): the sky above row 112, the ground strips
    // stored 154 rows down and composed up into rows 112-213 (drawHorizon), 102 lines each.
    static Image horizonImageLeft = Image.createImage(336, 256);
    static Image horizonImageRight = Image.createImage(336, 102);
    static int[] leftRay = new int[3]; // CC4
    static int[] lookAtPoint = new int[3]; // CC
    static int[] lookTarget = new int[3]; // CC4
    static int minimapViewHalfHeight; // CC
    static int minimapViewHalfWidth; // CC
    static int panX; // CC4
    static int panY; // CC4
    static Object previewMask; // GG
    static boolean previewShot; // CC2
    static int[] projectedVec = new int[3]; // CC6
    static int[] rayVector = new int[3]; // CC4
    static int[] rightRay = new int[3]; // CC4
    static boolean skipHorizon; // CC2
    static boolean toggleView; // CC5
    static int viewAngle; // CC
    static int[] viewDir = new int[3]; // CC4
    static boolean viewDirty; // CC3
    static int viewFlag; // CC4
    static int[] viewMatrix = new int[12]; // CC,CC3,CC4,CC6; was CC6.projection (3x3 rotation, then the translation at 9-11: GameUtil.lookAt)
    static int viewMode; // CC,CC5,GU,GV
    static boolean viewportInvalid; // CC3
    static boolean viewReady; // CC
    static int viewSetting; // GV
    static int viewTargetX; // CC3
    static int viewTargetY; // CC3
    static int viewTileX; // CC3,CC5,CC6
    static int viewTileY; // CC3,CC5,CC6
    static int viewWrapX; // CC3
    static int viewWrapY; // CC3
    static int viewX; // CC6
    static int viewY; // CC6

    // --- aim, shot, ball and trajectory
    static int accuracyOffset; // GG
    static int activeClub; // GL
    static boolean aimActive; // CC2
    static int aimAngle; // CC,CC2,CC3,CC5,GG,GL
    static int aimAngleSpeed; // unused: CC2's angle speed is aimRotationSpeed
    static int aimAngleTarget; // CC2
    static int aimBaseAngle; // CC,CC4; was CC4.heading (the direction the panorama was built along)
    static int[][] aimCandidates; // CC6
    static boolean aimChanged; // CC,CC2
    static boolean aimConfirmed; // CC2
    static int aimCos; // CC5
    static int aimDelay; // GG
    static int[] aimDelta = new int[3]; // CC5
    static boolean aimDirty; // CC,GG
    static int aimDirX; // CC2,GL
    static int aimDirY; // CC2,GL
    static int aimDistance; // CC,CC2,CC3
    static int aimDistanceSpeed; // CC2
    static int aimStep; // CC5 (setAimStep: 16.16 step against the wind, from resetRound)
    static int aimFrames; // CC,CC2
    static boolean aimHintVisible; // CC2
    static Cursor aimIndicator; // CC2
    static boolean aiming; // CC6
    static boolean aimingActive; // GL
    static boolean aimLineVisible; // GL
    static int[] aimLineX = new int[24]; // CC6; was CC.pathX
    static int[] aimLineY = new int[24]; // CC6
    static boolean aimLocked; // CC,CC5
    static Object aimMarks; // GG
    static int aimMode; // GV
    static boolean aimMoved; // GG
    static int aimOffset; // CC,CC2; was CC2.viewYaw (pixels the view is panned from the panorama's centre)
    static int aimPercent; // GG
    static int[] aimProbe = new int[3]; // CC5
    static boolean aimReset; // CC2
    static int aimRotationAccel; // GL
    static int aimRotationSpeed; // GL, CC (was aimTurn), CC2 (was aimAngleSpeed): rotateAim adds it to aimAngle
    static int aimScreenX; // CC6
    static int aimScreenY; // CC6
    static int aimScrollX; // GG
    static int aimScrollY; // GG
    static int aimSin; // CC5
    static int aimSpeedX; // CC3
    static int aimSpeedY; // CC3
    static int[] aimTarget = new int[3]; // CC2,CC5,GG,GL; was CC.aimPos, aimPoint
    static int aimTimer; // GL
    static Object aimTrail; // GG
    static int aimTurn; // unused: CC's aim turn is aimRotationSpeed
    static int aimValue; // CC5,CC6
    static int apexStep; // GG
    static int ballHeight; // GL
    static boolean ballInCup; // GG
    static int[] ballPosition = new int[3]; // GG,GV; was CC.ballPos, playerPos, currentPlayerPos, viewPos
    static int ballScreenX; // CC3
    static int ballScreenY; // CC3
    static int ballSpeed; // GL
    static int ballState; // CC2,GL
    static boolean ballStopped; // GL
    static int[] ballVelocity = new int[3]; // GG
    static int[] bestAim = new int[3]; // CC6
    static int bounceCount; // GG
    static int bounceMode; // GG
    static boolean bouncePending; // GG
    static int bounceStart; // GG
    static byte[][] carryData = new byte[7][]; // GG
    static int[][] carryTables = new int[2][]; // GG
    static int[] clubAngles = new int[11]; // CC3
    static int[] clubBackspin = new int[11]; // GG
    static boolean clubChanged; // GG
    static int clubIndex; // CC3,GV
    // GG: launch angle in degrees per club (simulateShot: sinFixed(2 * loft), cosDeg(loft)); the
    // longest club (0) flies lowest, the putters (9, 10) roll and take none.
    static int[] clubLoft = {10, 13, 16, 20, 24, 28, 32, 37, 44, 0, 0};
    static short[] clubModifiers = {256,256,256,256,256,256,256,256,256,256,256,256,256,256}; // GG
    static int clubPanelState; // GG
    static int clubPanelTimer; // GG
    static int clubTier; // GG
    static int[] clubValues; // GG
    static int[][] colliders = new int[4][4]; // GG
    static int cupHitStep; // GG
    static int cupPhase; // GG
    static int[] cupPosition; // GG; was CC.holePos, targetPos, GL.pinPos, GV.startPosition
    static int cupState; // GG
    static int currentClub; // GG,GL
    static int curveAmount; // GG
    static int hazardCount; // GG
    static int[] hazardRects = new int[40]; // GG
    static int[] initialVelocity = new int[3]; // GG
    static int landingAngle; // CC2,CC6
    static int[] landingPos = new int[3]; // CC6
    static int landingReaction; // GG
    static int landingState; // GL
    static int landingStep; // GG
    static int[] lastBallPos; // CC3
    static int[] lieFactorsFairway = {12000,12000,12000,12000,12000,12000,12000}; // GG
    static int[] lieFactorsRough = {12000,12000,12000,12000,12000,12000,12000}; // GG (as lieFactorsFairway)
    static int[] lieFactorsSand = {12000,12000,12000,12000,12000,12000,12000}; // GG (as lieFactorsFairway)
    static int lieOffset; // GG
    static int lieType; // CC3
    static boolean liveShot; // GL
    static int maxPower; // GV
    static int minimapTargetOffsetY; // CC,GV; was GV.shotLength (tee-to-cup length in minimap pixels)
    static int minimapTargetX; // CC,CC5,GV; was CC5.minimapIconX, GV.meterMarkX (the cup on the minimap)
    static int minimapTargetY; // CC,CC5,GV; was CC5.minimapIconY, GV.meterMarkY
    static boolean perfectShotShown; // GG
    static int pinAngle; // unused: CC2's ball-to-hole angle is targetAngle (read by GameLogic.isAimOutsideRange)
    static int powerBarOffset; // CC3
    static int[] previousAimTarget; // GG
    static byte[][] rangeData = new byte[7][]; // GG
    static int rangeLevel; // CC
    static boolean replayShot; // GL
    static int rewindSteps; // CC3
    static int rimHitCount; // GG
    static int selectedTarget; // GG
    static int shotClub; // CC2
    static int shotCounter; // CC2
    static int shotDistance; // CC2,GG,GV
    static int shotEffect; // CC6
    static boolean shotFinished; // GL
    static int shotFlags; // GL
    static int[][] shotHistory; // CC3
    static int[] shotOrigin = new int[3]; // GG,GL
    static int shotOutcome; // CC6
    static boolean shotPending; // GL
    static int shotPower; // CC2,CC6,GG
    static int shotResult; // CC2,CC6,GG,GV
    static int shotSpin; // GL
    static int shotStyle; // GL
    static int[] shotTarget = new int[3]; // CC2
    static int shotTicks; // CC6
    static int shotType; // CC2,CC6,GV
    static int[] shotVector = new int[3]; // GL
    static int[] simAcceleration = new int[3]; // GG
    static int[] simPosition = new int[3]; // GG
    static int simulationCount; // CC6
    static boolean specialTarget; // CC6
    static int spinAmount; // GG
    static int[] spinForce = new int[3]; // GG
    static int spinTimer; // GG
    static int sweetSpotHigh; // GG
    static int sweetSpotLow; // GG
    static int swingPower; // GV
    static int swingTarget; // GV
    static int targetAngle; // CC2,CC4,CC5,CC6,GL
    static int targetDirection; // CC5
    static boolean targetFound; // CC5
    static boolean targetHit; // CC5
    static int[] targetIds; // GL
    static int targetIndex; // CC5,GL
    static int[] targetIndices = new int[2]; // GG
    static boolean targetLocked; // CC5,GG
    static int targetPointCount; // GG
    static int[][] targetPoints; // CC2,GG,GL
    static int targetPower; // GG
    static boolean targetSelected; // GL
    static int targetTimer; // GG
    static int[] teePosition; // GG; was CC.startPos
    static int[][] trail = new int[256][]; // CC6,GG (simulateShot stops when it is full)
    static int trailIndex; // CC6
    static int trailLength; // CC6,GG
    static int trailScrollEnd; // CC6
    static int trailVisibleEnd; // CC6
    static int[][] trajectory; // CC2
    static int trajectoryCount; // GL
    static int trajectoryLength; // CC2
    static int trajectoryPhase; // GL
    static int[][] trajectoryPoints; // GL
    static boolean trajectoryRunning; // GL
    static int[] tweenTargets = new int[4]; // GG
    static boolean useAimDirection; // GL
    static int windAngle; // CC5,GG
    static int windDirection; // CC6,GG,GL
    static Cursor windIndicator; // GG
    static int windSpeed; // GG
    static int windStrength; // CC5

    // --- map, tiles, terrain and height map
    static byte[] backgroundAttributes; // GG,GL; was GL.backgroundRotations (/s base+2)
    static int backgroundColumns; // GG,GL
    static byte[] backgroundMap; // GG,GL
    static int backgroundRows; // GG,GL
    static short[] baseTileFlags; // CC4
    static int[] baseTiles; // CC4
    static int boxHalfHeight; // CC5
    static int bufferTileX; // CC6
    static int bufferTileY; // CC6
    static Image cachedBackground; // GG
    static Image cachedOverlay; // GG
    static int[] cellLight; // CC4
    static int[] cellShadow; // CC4
    static int[] cellTint; // CC4
    static short[] collisionMasks; // GG
    static int cursorHeight; // GL
    static byte[] decorData; // GG
    static short[] decorTiles; // GG
    static int[] flatNormal = {0, 0, 65536}; // GG (straight up, 16.16)
    static Object greenArrows; // GG
    static Object greenGrid; // GG
    static Object greenMask; // GG
    static Image greenOverlay; // GG
    static Object greenOverlayMask; // GG
    static Object greenShade; // GG
    static int[] gridColor = new int[400]; // CC6
    static int[] gridFlags; // CC4; was CC.tileLevels (and gridHeights, gridScreenX/Y: tileHeights, pointX/Y)
    static int[] gridHeights; // CC4
    static int[] gridScreenX; // CC4,CC6; was CC6.gridX (projected 10x40 ground grid, col + row * 10)
    static int[] gridScreenY; // CC4,CC6; was CC6.gridY
    static int gridScroll; // CC4
    static byte[] heightMap; // GG,CC3; was CC3.tileFlips (/h chunk base+2: the ground tiles' 2-bit transforms per cell)
    static int heightScale; // CC5
    static int hitObject; // CC4
    static int hitObjectIndex; // GL
    static int hitObjectMask; // GG
    static int lastHitObject; // GG
    static int[] layerCounts; // CC
    static int[][] layerData; // CC
    static int layerMode; // CC3
    static int[] layerOffsets = new int[8]; // GL
    static int[] layerSpeeds = new int[8]; // GL
    static int mapColumns; // CC,GG
    static int[][][] mapData; // GU
    static boolean mapDirty; // CC4
    static byte[] mapExtras; // GG
    static int mapHeight; // CC2,CC3,CC4,CC5,GG,GL
    static int mapHeightFixed; // GG,CC; was CC.worldHeight
    static int mapOriginX; // GL
    static int mapOriginY; // GL
    static boolean mapReady; // CC4
    static int mapRows; // CC,GG
    static int mapWidth; // CC2,CC3,CC4,CC5,GG,GL
    static int mapWidthFixed; // GG,CC; was CC.worldWidth
    static int markerHeight; // CC6
    static short[] maskIndices; // GG
    static byte[] maskMap; // GG
    static short[] maskTiles; // GG
    static int[] materialNormals = new int[0]; // GG
    static short[] mergedTileFlags; // CC4
    // CC: two colours (inside, edge) per terrain code 0-23 (buildMinimap); each is the colour
    // GolfGame.colorToTerrain maps to that code, opaque, for both; codes it has none for stay 0.
    static int[] minimapColors = {0xFF65A326, 0xFF65A326, 0xFF86C238, 0xFF86C238, 0xFFAED056, 0xFFAED056, 0xFFD8E695, 0xFFD8E695,
            0xFF84B0AC, 0xFF84B0AC, 0xFF646464, 0xFF646464, 0xFF436E16, 0xFF436E16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0xFFFFFFF0, 0xFFFFFFF0, 0xFFFFFFF1, 0xFFFFFFF1, 0xFFFFFFF2, 0xFFFFFFF2, 0xFF7F0000, 0xFF7F0000, 0xFF00137F, 0xFF00137F,
            0xFFFFFFF3, 0xFFFFFFF3, 0xFF927F33, 0xFF927F33, 0, 0};
    static int minimapFactor; // CC
    static int minimapHeight; // CC,CC5
    static Object minimapMask; // GG
    static int minimapScale; // CC,CC5
    static int minimapStartY; // CC,GV (the tee's row on the minimap; the hole card's first marker)
    static int minimapWidth; // CC,CC5
    static Object objectBounds; // GG
    static int objectCount; // CC,CC4,GG
    static byte[] objectData; // GG
    static int[][] objectPositions = new int[1][]; // CC
    static int[][] objects; // CC3,CC4,GG; was CC.items, spriteData
    static int[] outsideTerrain = {3, 3, 3}; // GG
    static byte[] overlayAttributes; // GG; was CC3.tileRotations
    static int overlayCount; // CC4
    static int[] overlayDefs; // CC3
    static int[] overlayFlips; // CC3
    static short[] overlayFrames; // CC4
    static java.util.Hashtable overlayIndex; // CC4
    static byte[] overlayIndices; // CC3,GG; was GG.overlayMap (/h chunk base+4: overlay list index per cell, -1 none)
    static int[] overlayRotations; // CC4
    static Sprite overlaySet; // CC3
    static int overlayState; // CC6
    static short[] overlayTiles; // CC4,GG; was CC3.sourceImages
    static short[] pendingTileData; // GL
    static byte[] rawMaskTiles; // GG
    static byte[] rawOverlayTiles; // GG
    static byte[] rawTileHeader; // GG
    static int scrollTileX; // CC2
    static int scrollTileY; // CC2
    static Sprite shade; // GL
    static int slopeColumns; // GG,CC3,CC4,CC5; was CC.heightMapWidth, gridCols, gridColumns (green height grid, 8 units a sample)
    static int[] slopeGrid = new int[36]; // GL
    static short[] slopeMap; // GG,CC3,CC4; was CC.heightMap, heights
    static int[] slopeNormals; // GG,CC3,CC4; was CC.heightNormals, normals
    static int slopeOriginX; // GG,CC4,CC5; was CC.heightMapOriginX, gridOriginX
    static int slopeOriginY; // GG,CC4,CC5; was CC.heightMapOriginY, gridOriginY
    static int slopeRows; // GG,CC3,CC4,CC5; was CC.heightMapHeight, gridRows
    static int slopeScale = 65536; // GG: 1.0, the green normals as computed (nothing sets another)
    static int[] slopeVectors; // CC2
    static int[] tempNormal = new int[3]; // CC3,GG
    static int[] terrainFactors = {100, 100, 100, 100, 100, 100, 100}; // CC3
    static java.util.Hashtable tileCache; // GG,GL; was GL.tileRemap ((rotation << 30 | overlay tile) -> remapped tile)
    static int tileCount; // GG,GL; was GL.remappedTileCount
    static byte[] tileFlags; // CC5,GL
    static short[] tileIndices; // CC3,GG
    static Graphics tileLayer; // CC6
    static byte[] tileMap; // CC2,CC5,CC6,GG; was CC3.tileIndices (ground list index per cell)
    static int[] tileMasks; // CC2
    static byte[] tileMaterials; // GG
    static int tileOriginX; // CC2
    static int tileOriginY; // CC2
    static short[] tileRemap; // CC4
    static int[] tileSlopeIndex; // CC2
    static byte[] tileTerrain; // GG; was CC3.tileAttributes
    static int[] visibleObjects = new int[800]; // CC4; was CC.visibleList
    static byte[] visibleTiles = new byte[102 * 65]; // CC3,CC4,CC5; was CC5.mapBytes, CC3.shadowMap (65 bytes per column: setTile writes, getMapByte reads; 102 columns)
    static int wrapTileX; // CC5
    static int wrapTileY; // CC5

    // --- scratch vectors
    static int[] baseRotations; // CC4
    static int[] baseStats; // GG
    static int[] sampleVecA = new int[3]; // CC5
    static int[] sampleVecB = new int[3]; // CC5
    static int[] scratchPoint = new int[3]; // CC4
    static int[] scratchVector = new int[3]; // CC4
    static int[] sideVector = new int[3]; // CC4
    static int[] tempDirection = new int[3]; // GG
    static int[] tempPosition = new int[3]; // GG
    static int[] tempVec = new int[3]; // CC6
    static int[] tempVecA = new int[3]; // CC2,CC3
    static int[] tempVecB = new int[3]; // CC2,CC3
    static int[] tempVector = new int[3]; // CC4,GG
    static int[] tempVectorA = new int[3]; // GG
    static int[] tempVectorB = new int[3]; // GG
    static int[] tempVectorC = new int[3]; // GG
    static int[] workVec = new int[3]; // CC6

    // --- other state (one file each)
    static int activeSide; // CC4
    static boolean airborne; // GG
    static int aiState; // CC2,CC6
    // CC5: the ground module (groundSheet) drawn for a terrain code (getAnchor); the generated ground
    // list holds terrains 0, 1, 2, 3, 4, 6 as modules 0-5, and edge strips after them
    static int[] anchors = {0, 1, 2, 3, 4, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int angleCurrent; // CC2
    static int angleMax; // CC2
    static int angleMin; // CC2
    static int angleStart; // CC2
    static int[] animationFlags = new int[1]; // GL
    static int[] animationTable; // GL
    static int animFrame; // CC6
    static int animStep; // CC4
    static boolean autoPlay; // CC6
    static int barBaseX; // CC3
    static int bestAngleDiff; // CC6
    static int bestDistance; // CC6,GG
    static int bestError; // CC2
    static boolean bestFound; // CC6
    static int bestStep; // CC6
    static int blinkCounter; // CC6
    static int[] boxCenter = new int[3]; // CC5
    static int boxHalfWidth; // CC5
    static Image cachedScreen; // GG
    static int candidateCount; // CC4
    static int[] candidates = new int[800]; // CC4
    static boolean cheatsEnabled; // CC3,GG
    static int[] clipRect; // CC3
    static int cloudsMoving; // GL
    static byte[][] columnBuffers = new byte[102][]; // GL
    static int[] columnCounts = new int[102]; // GL
    static int compassDrawX; // CC
    static int compassX; // CC
    static int computerSkill; // GL
    static int controlMode; // CC2
    static int coveredRunEnd; // GG
    static int coveredRunLength; // GG
    static int coveredRunStart; // GG
    static int currentAngle; // CC5
    static int currentTeam; // CC6
    static int currentTick; // CC4
    static int cursorIndex; // GL
    static int[] cursorPos = new int[3]; // CC4,CC5
    static int cursorScreenX; // CC4
    static int cursorScreenY; // CC4
    static boolean cursorSelected; // GL
    static int cursorWidth; // GL
    static int cursorX; // GL,GV
    static int cursorY; // GV
    static int dashPattern; // GL
    static int demoMode; // CC3
    static byte[] deviationTable = new byte[42]; // CC2
    static boolean dirty; // GU
    static int dirtyFlags; // CC2,CC5
    static boolean distancesReady; // CC5
    static int drawEntryCount; // GL, CC3 (was runCount)
    // GL: one entry per water-edge run CameraController.renderLightmap finds: at most one per two of
    // the 102 depth lines in each of the 65 columns
    static short[] drawEntryId = new short[65 * 51]; // GL
    static int[] drawEntryMark = new int[65 * 51]; // GL
    static short[] drawEntryX = new short[65 * 51]; // GL
    static short[] drawEntryY = new short[65 * 51]; // GL
    static int dropTime; // CC
    static boolean edgeTriggered; // CC5
    static int[] effects = new int[256]; // CC4,CC6,GG; was CC6.entries (32 packIndex slots: 1 taken, 3 animation slot)
    static int eventCount; // GG
    static int[] events = new int[32]; // GG (step, type pairs; simulateShot records type 3, an object hit)
    static int[] flags = new int[0]; // GG
    static int frameStart; // CC5
    static boolean fullRedraw; // CC2,GL
    static int gameFlags; // CC5
    static int[] history; // CC
    static int historyBack; // CC3
    static int historyCount; // CC,CC5
    static int[][] historyEntries; // CC5
    static int historyIndex; // CC3
    static int historyLength; // CC3
    static boolean hitCheckArmed; // CC5
    static long holdDuration; // GG
    static boolean holding; // GG
    static int holdNextPhase; // GG
    static long holdStart; // GG
    static int hudMode; // CC6
    static int hudOffsetX; // CC3
    static int idleCounter; // GG
    static boolean itemChanged; // CC6
    static int labelX; // CC5
    static int landmarkIndex; // GL
    static int[] landmarkOffsets = new int[8]; // GL
    static int lastWaypoint; // CC
    static int levelChunkBase; // GG
    static boolean levelLoaded; // GG
    static int[][] lineTable; // CC5
    static int markerDrawX; // CC6
    static int markerDrop; // CC
    static int markerFlags; // CC6
    static int markerFrame; // CC4
    static int[] markerPos = new int[3]; // CC4
    static int markerTimer; // CC6
    static int markerWidth; // CC6
    static int markerX; // CC,CC6,GV
    static int markerY; // CC,CC6,GV
    static int maxDistance; // CC3
    static int modeParam; // CC4
    static int moveCost; // CC4
    static int movePoints; // CC4
    static boolean needsRedraw; // CC5
    static int nodeCount; // CC5
    static int[][] nodePositions; // CC5
    static int overrideHeading; // CC4
    static int packedCoord; // CC6
    static boolean pathBlocked; // CC4
    static int pathLength; // GL
    static int pathPointCount; // GL
    static int[][] pathPoints; // GL
    static int pathPointTotal; // GL
    static int pendingCost; // GV
    static int pendingMode; // CC5
    static boolean pendingSave; // GG
    static boolean perfectHit; // GG
    static int phase; // CC3
    static boolean pointerEnabled; // CC6
    static int pointerMode; // CC6
    static Cursor popup; // GL
    static boolean probeBlocked; // CC5
    static int randomMsgId; // GU
    static int[] rankFlags = new int[10]; // GG
    static int[] recordCounts; // CC3
    static int refDirX; // CC2
    static int refDirY; // CC2
    static boolean replayActive; // CC5
    static int[][] replayFrames; // CC5
    static int replayIndex; // CC5
    static int replayMode; // CC5
    static int replayOption; // CC5
    static boolean replayPaused; // GL
    static int replaySpeed; // GG
    static int replayStep; // GG
    static int replayStrength; // CC5
    static int replayTimer; // CC5
    static int[] replayVector = new int[3]; // CC5
    static boolean resultSkipped; // GG
    static boolean reverseCurve; // GL
    static boolean rewardsDisabled; // GG
    static String rewardText; // GG
    static int roundPhase; // CC
    static int roundState; // CC5
    static int ruleMode; // CC3
    static int runCount; // unused: CC3's run count is drawEntryCount
    static int[][] scoreBrackets = {{24, 0, 0}}; // GG
    static boolean scrollHintVisible; // CC6
    static int scrollSpeed; // CC2,CC6
    static int scrollSpeedX; // CC5
    static int scrollSpeedY; // CC5
    static Cursor scrollXArrow; // CC6
    static int scrollY; // CC6
    static Cursor scrollYArrow; // CC6
    static int searchBest; // CC
    static int searchDelay; // CC
    static int searchDistance; // CC
    static boolean searchDone; // CC
    static int searchHits; // CC
    static int searchRange; // CC
    static int[] searchResult; // CC
    static int searchState; // CC
    static int searchStep; // CC,CC6
    static int searchStepLimit; // CC
    static int searchSteps; // CC,CC2,CC6
    static int selectedFrame; // CC4
    static int selectedItem; // CC,CC6
    static int selectedNode; // CC5
    static boolean selectionChanged; // CC5
    static int[] shooterPos = new int[3]; // CC6
    static boolean showHint; // GL
    static boolean skipDisabled; // GG
    static boolean skipHandled; // GG
    static boolean skippedHoles; // GG
    static boolean skipRequested; // GG
    static int slotCount = 3; // GV (course map: the courseSlots courses, then the shop)
    static int[] slotNameIds = new int[10]; // GG
    static int[] slotStates = new int[10]; // GG,GV; was GV.playerCharacters
    static short[] slotStats = new short[10]; // GG
    static int specialEventHole; // GG
    static int[] spriteDepth; // CC4
    static short[] spriteIds; // CC4
    static int[] spriteTable; // unused: CC2's spriteTable[22] is sprites[22]
    static int[] spriteX; // CC4
    static int[] spriteY; // CC4
    static int[] statCaps; // GG
    static int[] statSteps; // GG
    static int stepResult; // CC5
    static Graphics stripBufferLeft = horizonImageLeft.getGraphics(); // CC2,CC4; was CC4.mapGraphics
    static Graphics stripBufferRight = horizonImageRight.getGraphics(); // CC2
    static int[][] styleVectors; // GL
    static short[] subTextLines; // CC2
    static int surfaceContact; // GG
    static boolean suspended; // GG
    static boolean switchPending; // GG
    static int[] teamFlags; // CC6
    static int tick; // CC6
    static int tipsShown; // GG
    static short[] tournamentStats = {0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333,  0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333,  0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333}; // GG
    static int transitionStep; // GG
    static int turnCount; // CC
    static int[][] turnCounters = new int[2][3]; // GG
    static int turnPhase; // GG,GV; was GV.eventCounter (checkBonusReward holds and comes back to it, the next hole starts it at 0)
    static boolean turnStarted; // GG
    static int turnTick; // CC4
    static int[] tweenFlags = new int[4]; // GG
    static boolean[] tweenFree = new boolean[4]; // GG
    static int[] tweenStarts = new int[4]; // GG
    static int[] tweenSteps = new int[4]; // GG
    static int[] tweenValues; // GG
    static int[] unitTimers = new int[10]; // CC4
    static int visibleCount; // CC4,CC5
    static int visibleTotal; // CC4
    static int waypointCount; // CC4
    static int waypointIndex; // CC
    static int[][] waypoints; // CC,CC4

    // ===== GameState static helpers that callers use and that have no body anywhere else.
    // Calls to helpers that do exist elsewhere are renamed instead (renames.tsv).

    /** Copies x, y, z (destination first). Was copyVec (CC.2, CC.5, GameLogic), copyPoint (CC). */
    static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    /** 16.16 product in long (CC.4 frustum plane tests). */
    static long mulFixed(long a, long b) {
        return (a * b) >> 16;
    }

    static void toLongVector(long[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    static void scaleLongVector(long[] v, long k) {
        v[0] = (v[0] * k) >> 16;
        v[1] = (v[1] * k) >> 16;
        v[2] = (v[2] * k) >> 16;
    }

    static void addToLongVector(long[] v, int[] a) {
        v[0] += a[0];
        v[1] += a[1];
        v[2] += a[2];
    }

    /** out = a - b. */
    static void subtractVectors(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    /** Rotates x, y by a cos/sin pair in 1.12 fixed point (GameUtil.rotateVec with given cos/sin). */
    static void rotateVector(int[] v, int cos, int sin) {
        int x = v[0];
        int y = v[1];
        v[0] = (x * cos - y * sin) >> 12;
        v[1] = (y * cos + x * sin) >> 12;
    }

    /** 16.16 square root: sqrt(v * 65536) (GameUtil.normalizeVec needs a 16.16 length). */
    static long isqrt(long v) {
        return GameUtil.isqrtLong(v << 16);
    }

    /** Stops the sound effect and the music (GameView before leaving for the promo, sound off). */
    static void stopSounds(boolean release) {
        GameUtil.stopSound();
        GameUtil.stopMidi();
    }

    /** Menu row: text id in the low 29 bits, bit 31 hidden, bit 30 locked (GameView:1536-1537). */
    static void setMenuItem(int slot, int textId, boolean hidden, boolean locked) {
        menuItems[slot] = textId & 0x1FFFFFFF;
        GameView.setUnitHidden(slot, hidden);
        GameView.setUnitFlag(slot, locked);
    }

    /** Scales an ARGB buffer of w x h to nw x nh (nearest pixel). */
    static javax.microedition.lcdui.Image scaleBitmap(int[] argb, int w, int h, int nw, int nh) {
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            int row = (y * h / nh) * w;
            for (int x = 0; x < nw; x++) {
                out[y * nw + x] = argb[row + x * w / nw];
            }
        }
        return javax.microedition.lcdui.Image.createRGBImage(out, nw, nh, true);
    }

    // Split off by ccA (CameraController lines 1-2299):
    static int[][] searchRangeTable; // CC: rangeTable[rangeLevel][0..1] of resetStage (2-D search ranges); GameUtil's rangeTable is a 1-D table read from /d1 entry 24
    static byte[][] runRecords; // CC3: appendRecord's 4-byte run records per index (was records, which GolfGame uses as a 3-D opponent table)

    // CC6 drawText's box. It has no Graphics, so the text goes out through the message line
    // (GameLogic.drawMessage paints it) for one frame at x, y with flag as the anchor; the box
    // width has no counterpart there.
    static void drawTextBox(String text, int x, int y, int width, int flag) {
        GameLogic.showMessage(text, x, y, flag, 0, 0, 1);
    }

    // Split off by gsm (GolfGame, GameView, GameUtil lines):
    // Set by the engine: true when a loaded hole starts (GolfGame.runCommand 23), false at a new
    // load, a restart and the level's release. Nothing in the tree reads it.
    static boolean gameActive;

    static void setGameActive(boolean active) {
        gameActive = active;
    }

    // Par of each hole number 0..35. The generated data serve one plain course for all of them,
    // tee to cup about 500 map units (250 in club-range units, a driver carries 240): par 4.
    static byte[] holePars = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    // Hole number of hole 0..17 of a course: 18 per course id, the numbering the /mnmp hole
    // overviews use (GameView.initResultSlide). Numbers of 36 and up have no hole data
    // (GameView.isCellFree); the /h0../h3 packs hold 0..35.
    static int holeNumber(int course, int hole) {
        return courseIds[course] * 18 + hole;
    }

    static byte holePar(int course, int hole) {
        return holePars[holeNumber(course, hole)];
    }

    // Only caller GameView.drawStats2, which nothing calls; what the panel shows cannot be read
    // off the call, so it draws nothing.
    static void drawInfoPanel(Graphics g, int level, int hp, int cost, int price, int chance, int basePower, boolean focus, int style) {
    }

    // GG: set at hole-load step 3 (GolfGame.runCommand) next to setScreenMode(-1); the other
    // build's own flag, whose reader is gone. Not the program's exit (exitRequested).
    static boolean loaderExit;

    // CC3: where checkSpriteHits finds an object on the aim line, 128 - its depth threshold
    // (-1 none); CC3 called it targetAngle, the name the others give the ball-to-cup angle.
    static int hitDepth;
}
