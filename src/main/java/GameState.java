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
        GameUtil.resetSoundQueue();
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
                GameView.drawMenuScreen(g);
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
        inputPressedNew |= GameUtil.keyMask(keyCode == KEY_ENTER ? -5 : keyCode);
    }

    public void keyReleased(int keyCode) {
        inputHeldMask |= GameUtil.keyMask(keyCode == KEY_ENTER ? -5 : keyCode);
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
                GameUtil.resumeMusic();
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
            GameUtil.pauseMusic();
            GameUtil.stopSound();
            GameUtil.resetInput(0);
        }
    }

    public void destroy() {
        running = false;
        GameUtil.stopSound();
        GameUtil.stopMidi();
    }

    // ===== GameState fields: the state that every other class reaches statically.

    // --- input: key masks, timers, secret sequences
    static int backKey;
    static Image backKeyImage;
    static int centerKey;
    static Image centerKeyImage;
    static boolean inLevel;
    static boolean inputBlocked;
    static int[] inputFlags = new int[1];
    static int inputHeldMask;
    static int inputMode;
    static int inputNow;
    static int inputPressedNew;
    static int inputTimer;
    static int inputUp;
    static int[] keySeqA = {0};
    static int keySeqAPos;
    static int[] keySeqB = {0};
    static int keySeqBPos;
    static int keysHeld;
    static int keysPressed;
    static int leftKey;
    static Image leftKeyImage;
    static int okKey;
    static int rightKey;
    static Image rightKeyImage;
    static boolean secretUnlocked;
    static boolean silentBack;

    // --- loop, screens and timing
    static int elapsedTime;
    static boolean exitRequested;
    static int frameCount;
    static int frameTime;
    static int gameState;
    static int gameType;
    static boolean inGame;
    static boolean introDone;
    static int lockState;
    static boolean paused;
    static int pausedFlag;
    static boolean pausePending;
    static int prevScreenId;
    static java.util.Random random = new java.util.Random();
    static int resumeMode;
    static int roundType;
    static int screenId;
    static int screenMode;
    static int screenTimer = -1;
    static int screenWidth;
    static int state;
    static int stateTimer;
    static int viewOffset;

    // --- sound and music
    static int bounceSoundStep;
    static int currentTrack = -1;
    static int defaultTrack;
    static int midiIndex = -1;
    static javax.microedition.media.Player midiPlayer;
    static int midiResume = -1;
    static java.io.ByteArrayInputStream[] midiStreams;
    static boolean musicMuted;
    static int[] queue = new int[5];
    static int queueAdds;
    static int queuedTrack = -1;
    static int queueLen;
    static boolean resultJingle;
    static int soundedSelection;
    static int soundIndex = -1;
    static boolean soundOn = true;
    static boolean soundPending;
    static javax.microedition.media.Player soundPlayer;
    static javax.microedition.media.Player[] soundPlayers;
    static int soundPlayingIndex = -1;
    static boolean soundRetry;
    static boolean trackChosen;
    static boolean trackDirection;
    static int trackState;
    static boolean vibrationOff;
    static boolean vibrationOn;
    static int volumeLevel = 50;

    // --- resource archive, string table and data tables
    static byte[] atanTable;
    static int[] bonusTable;
    static int[] costTable;
    static int[] damageTable;
    static byte[][] entries;
    static int entryCount;
    static int[] entryOffsets;
    static byte[] levelData;
    static int[] sqrtTable;
    static byte[] mapLayout;
    static int[] moveTable;
    static int[] pathTable;
    static int[] rangeTable;
    static int[][] rangeTables = new int[2][];
    static short[] sinTable;
    static byte[] stringData;
    static short[] stringOffsets;
    static int[] unitTable;

    // --- fonts
    static Sprite boldFont; // /d1 #6, the messages' second font
    static Sprite menuFont; // /d1 #7: draws course names 36+courseIds with palettes 1/2
    static Sprite messageFont;
    static Sprite messageSubFont;
    static Sprite smallFont; // /d1 #8 (line spacing 4), the play screen's small figures
    static Sprite textFont; // the play screen's body text
    static Sprite titleFont; // the play screen's big messages

    // --- sprites, cursors and images
    static int aimSpriteInner;
    static int aimSpriteOuter;
    static Cursor[] animations;
    static Cursor arrowCursor;
    static Sprite arrowSprite;
    static Sprite backgroundSheet;
    static Graphics bgGraphics;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Sprite buttonSprite;
    static Image[] cachedImages = new Image[0];
    static Cursor compassSprite;
    static Sprite cornerSprite; // /d1 #15, loaded unbuilt
    static Image courseImage;
    static Cursor[] cursors;
    static int cursorSprite; // a frame id
    static Sprite decorSheet;
    static Cursor effectSprite;
    static Image frameImage;
    static Sprite frameSprite;
    static Image greenImage;
    static Sprite groundSheet; // module = ground list entry, anchors pick one per terrain
    static Cursor highlightCursor;
    static Sprite iconSprite; // /d1 #12, the menus' icons; GameView drops it in play
    static int imgHeight;
    static int imgWidth;
    static Graphics layerGraphics;
    static Sprite levelSprite;
    static Sprite logoSprite;
    static Cursor mapCursor;
    static Sprite mapSprite;
    static Cursor markerCursor; // the in-game animated cursor: sprites[19] sequence 4
    static Cursor markerSprite;
    static Sprite markSprite;
    static Sprite maskSheet;
    static Image minimapImage; // the hole card's picture
    static Image[] objectImages;
    static Sprite objectSheet;
    static Cursor[] objectSprites;
    static Sprite overlaySheet;
    static Sprite overlaySprite;
    static Graphics panelGraphics;
    static Image[] pendingTileImages;
    static Cursor playerAnimator = new Cursor(); // how-to keeps its sequence; a hole attaches the golfer sheet (GolfGame.loadSceneSprites)
    static Cursor pointerCursor;
    static Image previewImage;
    static Cursor selectCursor;
    static Sprite selectedSprite;
    static boolean showCursor;
    static Sprite slopeSheet;
    static Sprite specialObjectSheet;
    static Sprite splash;
    static long splashStart;
    static Sprite[] sprites;
    static Sprite stageSprite;
    static int texHeight;
    static int texWidth;
    static Image tickImage;
    static Sprite tileSprite;
    static Sprite titleSprite;
    static int trailAnimEnd;
    static Sprite uiSprite;
    static int[] windAnimations = {0, 1, 2, 3, 4, 5, 6, 7};
    static Image windImage;

    // --- actor slots
    static int[] actorFlags = new int[44];
    static Cursor[] actors = new Cursor[44];
    static int firstFreeSlot;
    static boolean frozen;
    static int[] moveCur = new int[4];
    static int[] moveFlags = new int[4];
    static int[] moveStart = new int[4];
    static int[] moveStep = new int[4];
    static int[] moveTarget = new int[4];
    static boolean[] moving = new boolean[4];
    static int scrollX;

    // --- menus and menu layout
    static byte careerState;
    static int confirmMode;
    static int highlightedItem;
    static int highlightTimer;
    static boolean imagesReady;
    static int infoHeight;
    static short[] infoLines;
    static int infoScroll;
    static String infoText;
    static int lastMenuHeight;
    static int lastMenuWidth;
    static int lastSelection;
    static int menuCenterY;
    static boolean menuClosing;
    static int menuCount;
    static int menuDelay;
    static String[] menuExtras = new String[18];
    static boolean menuHasTitle;
    static int menuHeight = -1;
    static int menuHeightHint;
    static int menuId;
    static int menuIdx;
    static int[] menuItems = new int[18];
    static int menuMode;
    static String menuNote;
    static int menuSelection;
    static int[] menuStackIds = new int[8];
    static int[] menuStackSelections = new int[8];
    static int menuStackTop = -1;
    static int menuState;
    static String menuText;
    static int menuTimer;
    static String menuTitle;
    static int menuTitleHeight;
    static int menuTop;
    static int menuWidth = -1;
    static int[][] optionRanges = {{78, 79}, {65, 66}, {75, 77}};
    static int[] optionValues = {0, 0, 0, -1, -1, -1, -1}; // one per options row, 7; rows without a value hold -1
    static int paintColor;
    static boolean pendingKeepStack;
    static int pendingMenu;
    static int pendingPrevMenu;
    static int pendingSelection;
    static int portraitX;
    static int portraitY;
    static int previousMenu;
    static int recordPage;
    static boolean redrawAll;
    static boolean redrawField;
    static int redrawFlags;
    static boolean redrawHud;
    static boolean redrawMap;
    static boolean redrawNeeded;
    static int redrawPending;
    static boolean reloadNeeded;
    static int repaintFlags;
    static int resultStage;
    static int[] savedSettings = new int[9];
    static int scrollTop;
    static int slideOffset;
    static int tickerTextId;
    static int tickerX;
    static int[][] tutorialLayout = {{160, 132, 3}, {160, 132, 3}, {160, 132, 3}, {160, 132, 3}, {160, 132, 3}};
    static int tutorialPage;

    // --- career, save data, money, upgrades and records
    static int[][] bestScores = new int[2][3]; // courseCount × columns holes 1-9, 10-18, 1-18
    static byte careerLevel;
    static String careerName; // the career player's name in the round
    static boolean careerRestorePending;
    static int[] coursePoints = new int[2]; // one per course
    static int courseStates;
    static boolean forceWin;
    static boolean hasSavedRound; // cleared when a career round's last hole ends
    static int[] holeStates = new int[4]; // two ints per course: holes 0-8 and 9-17
    static int missionIndex;
    static byte[][] missionRanks = new byte[2][]; // rows allocated by resetGame, one per course
    // Missions of each course, one row each (GameView reads [0..9], GolfGame.getStoredEntry [10]):
    // {text id (222 + 2k, help text id + 1), course points to unlock, points on a win, money on a
    // win, rank bonus, round type (3 solo, 1 match play, 4 one hole, 0 ten players), first hole,
    // last hole (1-based; 0 for type 4: a hole of par 3 - target), win type << 16 | target (0: total
    // to par <= target, 196608: match play, 131072: place <= target, so a solo round with target 1
    // is won by finishing it), holes drawn (round types 1 and 2), match-play opponent (1..5)}.
    // Four a course: menu 53 shows four rows. The second opens at 0 points: advanceMissionState opens
    // the next course on the map only with the unlock of a mission after its first.
    static int[][][] missions = {
            {{222, 0, 100, 1000, 0, 3, 1, 1, 131072 | 1, 1, 0},
             {224, 0, 100, 2000, 1, 1, 1, 18, 196608 | 0, 3, 1},
             {226, 200, 100, 3000, 2, 4, 0, 0, 0 | (-1 & 0xFFFF), 1, 0},
             {228, 300, 100, 4000, 3, 0, 1, 9, 131072 | 3, 9, 0}},
            {{230, 0, 100, 1000, 0, 3, 1, 1, 131072 | 1, 1, 0},
             {232, 0, 100, 2000, 1, 1, 1, 18, 196608 | 0, 3, 2},
             {234, 200, 100, 3000, 2, 4, 0, 0, 0 | (-1 & 0xFFFF), 1, 0},
             {236, 300, 100, 4000, 3, 0, 1, 9, 131072 | 3, 9, 0}}};
    static int[] missionStates = new int[2]; // one per course, 3 bits per mission
    static int money;
    static boolean noCareer;
    // Save record (GameView.saveGame): 16 header bytes, holeStates (2 ints per course), missionStates
    // and coursePoints (1 int per course), missionRanks (1 byte per mission: 8), bestScores (3 ints
    // per course), stats (7 ints), saved-round flag, savedRound (241 bytes), promo flag.
    static int offsetBestScores = 16 + 8 * 2 + 4 * 2 + 4 * 2 + 8;
    static int offsetCoursePoints = 16 + 8 * 2 + 4 * 2;
    static int offsetMissionStates = 16 + 8 * 2;
    static int offsetPromoFlag = offsetBestScores + 12 * 2 + 28 + 1 + 241;
    static int offsetRanks = offsetCoursePoints + 4 * 2;
    static int offsetSavedFlag = offsetBestScores + 12 * 2 + 28;
    static int offsetSavedRound = offsetSavedFlag + 1;
    static int offsetStats = offsetBestScores + 12 * 2;
    static short playerStats;
    static int[] playerStatsTable = new int[10];
    static int powerBonus;
    static boolean promoSeen;
    static int recordMarker;
    static int roundBonus;
    static byte[] saveBuffer;
    static int[] savedCourses = new int[2];
    static int savedMode; // prepareScreen saves it, advanceRound restores it
    static int savedModeParam; // same save/restore pair
    static int[] savedRound = new int[241];
    static int savedRoundState;
    static int[] savedStrokes = new int[2];
    static int[] savedTarget = new int[3];
    static int[] savedX = new int[2];
    static int[] savedY = new int[2];
    static int saveSize = offsetPromoFlag + 1;
    static int shopSlot = 2; // the course map's slot after the courses opens the shop
    static int[] stats = new int[7];
    static int upgradeLevel;
    static int[] upgradePrices = {1000, 2000, 3000, 4000, 5000, 6000, 7000};
    static int[] upgradeSteps = {0x0001, 0x0010, 0x0100, 0x1000};

    // --- course, holes, players and scores of a round
    static int courseCount = 2; // two courses of 18 holes: the 36 hole numbers the data hold, see holeNumber
    static int[] courseIds = {0, 1};
    static int courseIndex;
    static int courseSlots = 2;
    // theme 1: the ground tiles keep palette 0 (GolfGame.loadGroundTiles), the one drawTileColumn reads
    static int[] courseTheme = {1, 1, 1};
    static int courseTotal = 2;
    static int currentHole; // the round's hole being played, 0..holeCount-1; the hole's number is holeIndex
    static int currentPlayer;
    static int difficulty;
    static int holeAngle;
    static int holeCount;
    static int[] holeCourses = new int[18];
    static int holeIndex; // the number 0..17 of the hole being played
    static byte[] holeList = new byte[18];
    static byte[][] holeScores = new byte[10][18];
    static int holeScreenX;
    static int holeScreenY;
    static int markerColor;
    static int[] markerColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    static int markerCount;
    static int markerLimit;
    static int markerScreenX;
    static int markerScreenY;
    static int markerSpacing;
    static int markerState;
    static int markerStopTime;
    static int nextCourse;
    static int nextHole;
    static boolean opponentIntroShown;
    // Rows of five (row * 5 + character - 1); the sixth character of menus 51 and 54 reads the next
    // row's first entry, and in row 2 the one past it.
    static short[] opponentStats = {0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x0000, 0x1111, 0x2222, 0x3333, 0x4444,  0x5555};
    static int playerCharacter;
    static int[] playerClubs = new int[10];
    static int[] playerExtras = new int[10];
    static int playerOffsetX;
    static int[] playerShotInfo = new int[10];
    static int[] playerShotSettings = new int[10];
    static int[][] playerShotState = new int[10][3];
    static int[] playerValues = new int[10];
    static int[] rankOrder = new int[10];
    static int roundIndex;
    static boolean roundStarted;
    static int strokeCounter;
    static byte[] strokeResults = new byte[10];
    static int strokes;
    static int[] totalScores = new int[10];

    // --- in-game message and HUD
    static String centerText;
    static boolean dialogOpen;
    static boolean hintsPending;
    static int hintText;
    static int messageAnchor;
    static boolean messageBlocking;
    static int messageColor;
    static int messageHeight;
    static short[] messageLines;
    static int messageState;
    static int messageStyle;
    static int messageSubColor;
    static String messageSubText;
    static String messageText;
    static int messageTimeout;
    static int messageTimer;
    static int messageValue;
    static boolean messageVisible;
    static int messageWidth;
    static int messageX;
    static int messageY;
    static int meterAcceleration;
    static boolean meterActive;
    static int meterBlink;
    static int meterPhase;
    static int meterSlide;
    static int[] meterSpeedsFairway = {49152, 49152, 49152, 49152, 49152, 49152, 49152};
    static int[] meterSpeedsRough = {49152, 49152, 49152, 49152, 49152, 49152, 49152}; // as meterSpeedsFairway
    static int[] meterSpeedsSand = {49152, 49152, 49152, 49152, 49152, 49152, 49152}; // as meterSpeedsFairway
    static int meterValue;
    static int meterVelocity;
    static boolean panelAutoClose;
    static int panelCenterX;
    static int panelCenterY;
    static Cursor panelCharacter;
    static boolean panelClipSet;
    static boolean panelDirty;
    static int panelOffset;
    static int panelProgress;
    static boolean panelReady;
    static int panelStartTime;
    static int panelTimer;
    static int promptState;
    static int promptY;
    static int softKeyMode;
    static Cursor titleBox;

    // --- camera, view and projection
    static int cameraAngle;
    static int cameraOffset;
    static int[] cameraPos = new int[3];
    static int cameraX;
    static int[] eyePoint = new int[3];
    static int[] eyePos = new int[3];
    static boolean fixedView;
    static boolean freeCameraMode;
    static int[] freeCameraPos = new int[3];
    static boolean headingOverride;
    // The 3-D view's two 336-wide ground buffers (drawTileColumn). The left one is also the
    // view itself (drawn at 0,0 in paint): the sky above row 112, the ground strips
    // stored 154 rows down and composed up into rows 112-213 (drawHorizon), 102 lines each.
    static Image horizonImageLeft = Image.createImage(336, 256);
    static Image horizonImageRight = Image.createImage(336, 102);
    static int[] leftRay = new int[3];
    static int[] lookAtPoint = new int[3];
    static int[] lookTarget = new int[3];
    static int minimapViewHalfHeight;
    static int minimapViewHalfWidth;
    static int panX;
    static int panY;
    static Object previewMask;
    static boolean previewShot;
    static int[] projectedVec = new int[3];
    static int[] rayVector = new int[3];
    static int[] rightRay = new int[3];
    static boolean skipHorizon;
    static boolean toggleView;
    static int viewAngle;
    static int[] viewDir = new int[3];
    static boolean viewDirty;
    static int viewFlag;
    static int[] viewMatrix = new int[12]; // 3x3 rotation, then the translation at 9-11: GameUtil.lookAt
    static int viewMode;
    static boolean viewportInvalid;
    static boolean viewReady;
    static int viewSetting;
    static int viewTargetX;
    static int viewTargetY;
    static int viewTileX;
    static int viewTileY;
    static int viewWrapX;
    static int viewWrapY;
    static int viewX;
    static int viewY;

    // --- aim, shot, ball and trajectory
    static int accuracyOffset;
    static int activeClub;
    static boolean aimActive;
    static int aimAngle;
    static int aimAngleSpeed;
    static int aimAngleTarget;
    static int aimBaseAngle; // the direction the panorama was built along
    static int[][] aimCandidates;
    static boolean aimChanged;
    static boolean aimConfirmed;
    static int aimCos;
    static int aimDelay;
    static int[] aimDelta = new int[3];
    static boolean aimDirty;
    static int aimDirX;
    static int aimDirY;
    static int aimDistance;
    static int aimDistanceSpeed;
    static int aimStep; // setAimStep: 16.16 step against the wind, from resetRound
    static int aimFrames;
    static boolean aimHintVisible;
    static Cursor aimIndicator;
    static boolean aiming;
    static boolean aimingActive;
    static boolean aimLineVisible;
    static int[] aimLineX = new int[24];
    static int[] aimLineY = new int[24];
    static boolean aimLocked;
    static Object aimMarks;
    static int aimMode;
    static boolean aimMoved;
    static int aimOffset; // pixels the view is panned from the panorama's centre
    static int aimPercent;
    static int[] aimProbe = new int[3];
    static boolean aimReset;
    static int aimRotationAccel;
    static int aimRotationSpeed; // rotateAim adds it to aimAngle
    static int aimScreenX;
    static int aimScreenY;
    static int aimScrollX;
    static int aimScrollY;
    static int aimSin;
    static int aimSpeedX;
    static int aimSpeedY;
    static int[] aimTarget = new int[3];
    static int aimTimer;
    static Object aimTrail;
    static int aimTurn;
    static int aimValue;
    static int apexStep;
    static int ballHeight;
    static boolean ballInCup;
    static int[] ballPosition = new int[3];
    static int ballScreenX;
    static int ballScreenY;
    static int ballSpeed;
    static int ballState;
    static boolean ballStopped;
    static int[] ballVelocity = new int[3];
    static int[] bestAim = new int[3];
    static int bounceCount;
    static int bounceMode;
    static boolean bouncePending;
    static int bounceStart;
    static byte[][] carryData = new byte[7][];
    static int[][] carryTables = new int[2][];
    static int[] clubAngles = new int[11];
    static int[] clubBackspin = new int[11];
    static boolean clubChanged;
    static int clubIndex;
    // Launch angle in degrees per club (simulateShot: sinDeg(2 * loft), cosDeg(loft)); the
    // longest club (0) flies lowest, the putters (9, 10) roll and take none.
    static int[] clubLoft = {10, 13, 16, 20, 24, 28, 32, 37, 44, 0, 0};
    static short[] clubModifiers = {256,256,256,256,256,256,256,256,256,256,256,256,256,256};
    static int clubPanelState;
    static int clubPanelTimer;
    static int clubTier;
    static int[] clubValues;
    static int[][] colliders = new int[4][4];
    static int cupHitStep;
    static int cupPhase;
    static int[] cupPosition;
    static int cupState;
    static int currentClub;
    static int curveAmount;
    static int hazardCount;
    static int[] hazardRects = new int[40];
    static int[] initialVelocity = new int[3];
    static int landingAngle;
    static int[] landingPos = new int[3];
    static int landingReaction;
    static int landingState;
    static int landingStep;
    static int[] lastBallPos;
    static int[] lieFactorsFairway = {12000,12000,12000,12000,12000,12000,12000};
    static int[] lieFactorsRough = {12000,12000,12000,12000,12000,12000,12000}; // as lieFactorsFairway
    static int[] lieFactorsSand = {12000,12000,12000,12000,12000,12000,12000}; // as lieFactorsFairway
    static int lieOffset;
    static int lieType;
    static boolean liveShot;
    static int maxPower;
    static int minimapTargetOffsetY; // tee-to-cup length in minimap pixels
    static int minimapTargetX; // the cup on the minimap
    static int minimapTargetY;
    static boolean perfectShotShown;
    static int pinAngle;
    static int powerBarOffset;
    static int[] previousAimTarget;
    static byte[][] rangeData = new byte[7][];
    static int rangeLevel;
    static boolean replayShot;
    static int rewindSteps;
    static int rimHitCount;
    static int selectedTarget;
    static int shotClub;
    static int shotCounter;
    static int shotDistance;
    static int shotEffect;
    static boolean shotFinished;
    static int shotFlags;
    static int[][] shotHistory;
    static int[] shotOrigin = new int[3];
    static int shotOutcome;
    static boolean shotPending;
    static int shotPower;
    static int shotResult;
    static int shotSpin;
    static int shotStyle;
    static int[] shotTarget = new int[3];
    static int shotTicks;
    static int shotType;
    static int[] shotVector = new int[3];
    static int[] simAcceleration = new int[3];
    static int[] simPosition = new int[3];
    static int simulationCount;
    static boolean specialTarget;
    static int spinAmount;
    static int[] spinForce = new int[3];
    static int spinTimer;
    static int sweetSpotHigh;
    static int sweetSpotLow;
    static int swingPower;
    static int swingTarget;
    static int targetAngle;
    static int targetDirection;
    static boolean targetFound;
    static boolean targetHit;
    static int[] targetIds;
    static int targetIndex;
    static int[] targetIndices = new int[2];
    static boolean targetLocked;
    static int targetPointCount;
    static int[][] targetPoints;
    static int targetPower;
    static boolean targetSelected;
    static int targetTimer;
    static int[] teePosition;
    static int[][] trail = new int[256][]; // simulateShot stops when it is full
    static int trailIndex;
    static int trailLength;
    static int trailScrollEnd;
    static int trailVisibleEnd;
    static int[][] trajectory;
    static int trajectoryCount;
    static int trajectoryLength;
    static int trajectoryPhase;
    static int[][] trajectoryPoints;
    static boolean trajectoryRunning;
    static int[] tweenTargets = new int[4];
    static boolean useAimDirection;
    static int windAngle;
    static int windDirection;
    static Cursor windIndicator;
    static int windSpeed;
    static int windStrength;

    // --- map, tiles, terrain and height map
    static byte[] backgroundAttributes; // /s base+2
    static int backgroundColumns;
    static byte[] backgroundMap;
    static int backgroundRows;
    static short[] baseTileFlags;
    static int[] baseTiles;
    static int boxHalfHeight;
    static int bufferTileX;
    static int bufferTileY;
    static Image cachedBackground;
    static Image cachedOverlay;
    static int[] cellLight;
    static int[] cellShadow;
    static int[] cellTint;
    static short[] collisionMasks;
    static int cursorHeight;
    static byte[] decorData;
    static short[] decorTiles;
    static int[] flatNormal = {0, 0, 65536}; // straight up, 16.16
    static Object greenArrows;
    static Object greenGrid;
    static Object greenMask;
    static Image greenOverlay;
    static Object greenOverlayMask;
    static Object greenShade;
    static int[] gridColor = new int[400];
    static int[] gridFlags;
    static int[] gridHeights;
    static int[] gridScreenX; // projected 10x40 ground grid, col + row * 10
    static int[] gridScreenY;
    static int gridScroll;
    static byte[] heightMap; // /h chunk base+2: the ground tiles' 2-bit transforms per cell
    static int heightScale;
    static int hitObject;
    static int hitObjectIndex;
    static int hitObjectMask;
    static int lastHitObject;
    static int[] layerCounts;
    static int[][] layerData;
    static int layerMode;
    static int[] layerOffsets = new int[8];
    static int[] layerSpeeds = new int[8];
    static int mapColumns;
    static int[][][] mapData;
    static boolean mapDirty;
    static byte[] mapExtras;
    static int mapHeight;
    static int mapHeightFixed;
    static int mapOriginX;
    static int mapOriginY;
    static boolean mapReady;
    static int mapRows;
    static int mapWidth;
    static int mapWidthFixed;
    static int markerHeight;
    static short[] maskIndices;
    static byte[] maskMap;
    static short[] maskTiles;
    static int[] materialNormals = new int[0];
    static short[] mergedTileFlags;
    // Two colours (inside, edge) per terrain code 0-23 (buildMinimap); each is the colour
    // GolfGame.colorToTerrain maps to that code, opaque, for both; codes it has none for stay 0.
    static int[] minimapColors = {0xFF65A326, 0xFF65A326, 0xFF86C238, 0xFF86C238, 0xFFAED056, 0xFFAED056, 0xFFD8E695, 0xFFD8E695,
            0xFF84B0AC, 0xFF84B0AC, 0xFF646464, 0xFF646464, 0xFF436E16, 0xFF436E16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0xFFFFFFF0, 0xFFFFFFF0, 0xFFFFFFF1, 0xFFFFFFF1, 0xFFFFFFF2, 0xFFFFFFF2, 0xFF7F0000, 0xFF7F0000, 0xFF00137F, 0xFF00137F,
            0xFFFFFFF3, 0xFFFFFFF3, 0xFF927F33, 0xFF927F33, 0, 0};
    static int minimapFactor;
    static int minimapHeight;
    static Object minimapMask;
    static int minimapScale;
    static int minimapStartY; // the tee's row on the minimap; the hole card's first marker
    static int minimapWidth;
    static Object objectBounds;
    static int objectCount;
    static byte[] objectData;
    static int[][] objectPositions = new int[1][];
    static int[][] objects;
    static int[] outsideTerrain = {3, 3, 3};
    static byte[] overlayAttributes;
    static int overlayCount;
    static int[] overlayDefs;
    static int[] overlayFlips;
    static short[] overlayFrames;
    static java.util.Hashtable overlayIndex;
    static byte[] overlayIndices; // /h chunk base+4: overlay list index per cell, -1 none
    static int[] overlayRotations;
    static Sprite overlaySet;
    static int overlayState;
    static short[] overlayTiles;
    static short[] pendingTileData;
    static byte[] rawMaskTiles;
    static byte[] rawOverlayTiles;
    static byte[] rawTileHeader;
    static int scrollTileX;
    static int scrollTileY;
    static Sprite shade;
    static int slopeColumns; // green height grid, 8 units a sample
    static int[] slopeGrid = new int[36];
    static short[] slopeMap;
    static int[] slopeNormals;
    static int slopeOriginX;
    static int slopeOriginY;
    static int slopeRows;
    static int slopeScale = 65536; // 1.0: the green normals as computed (nothing sets another)
    static int[] slopeVectors;
    static int[] tempNormal = new int[3];
    static int[] terrainFactors = {100, 100, 100, 100, 100, 100, 100};
    static java.util.Hashtable tileCache; // (rotation << 30 | overlay tile) -> remapped tile
    static int tileCount;
    static byte[] tileFlags;
    static short[] tileIndices;
    static Graphics tileLayer;
    static byte[] tileMap; // ground list index per cell
    static int[] tileMasks;
    static byte[] tileMaterials;
    static int tileOriginX;
    static int tileOriginY;
    static short[] tileRemap;
    static int[] tileSlopeIndex;
    static byte[] tileTerrain;
    static int[] visibleObjects = new int[800];
    static byte[] visibleTiles = new byte[102 * 65]; // 65 bytes per column: setTile writes, getMapByte reads; 102 columns
    static int wrapTileX;
    static int wrapTileY;

    // --- scratch vectors
    static int[] baseRotations;
    static int[] baseStats;
    static int[] sampleVecA = new int[3];
    static int[] sampleVecB = new int[3];
    static int[] scratchPoint = new int[3];
    static int[] scratchVector = new int[3];
    static int[] sideVector = new int[3];
    static int[] tempDirection = new int[3];
    static int[] tempPosition = new int[3];
    static int[] tempVec = new int[3];
    static int[] tempVecA = new int[3];
    static int[] tempVecB = new int[3];
    static int[] tempVector = new int[3];
    static int[] tempVectorA = new int[3];
    static int[] tempVectorB = new int[3];
    static int[] tempVectorC = new int[3];
    static int[] workVec = new int[3];

    // --- other state (one file each)
    static int activeSide;
    static boolean airborne;
    static int aiState;
    // The ground module (groundSheet) drawn for a terrain code (getAnchor); the generated ground
    // list holds terrains 0, 1, 2, 3, 4, 6 as modules 0-5, and edge strips after them
    static int[] anchors = {0, 1, 2, 3, 4, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int angleCurrent;
    static int angleMax;
    static int angleMin;
    static int angleStart;
    static int[] animationFlags = new int[1];
    static int[] animationTable;
    static int animFrame;
    static int animStep;
    static boolean autoPlay;
    static int barBaseX;
    static int bestAngleDiff;
    static int bestDistance;
    static int bestError;
    static boolean bestFound;
    static int bestStep;
    static int blinkCounter;
    static int[] boxCenter = new int[3];
    static int boxHalfWidth;
    static Image cachedScreen;
    static int candidateCount;
    static int[] candidates = new int[800];
    static boolean cheatsEnabled;
    static int[] clipRect;
    static int cloudsMoving;
    static byte[][] columnBuffers = new byte[102][];
    static int[] columnCounts = new int[102];
    static int compassDrawX;
    static int compassX;
    static int computerSkill;
    static int controlMode;
    static int coveredRunEnd;
    static int coveredRunLength;
    static int coveredRunStart;
    static int currentAngle;
    static int currentTeam;
    static int currentTick;
    static int cursorIndex;
    static int[] cursorPos = new int[3];
    static int cursorScreenX;
    static int cursorScreenY;
    static boolean cursorSelected;
    static int cursorWidth;
    static int cursorX;
    static int cursorY;
    static int dashPattern;
    static int demoMode;
    static byte[] deviationTable = new byte[42];
    static boolean dirty;
    static int dirtyFlags;
    static boolean distancesReady;
    static int drawEntryCount;
    // One entry per water-edge run CameraController.renderLightmap finds: at most one per two of
    // the 102 depth lines in each of the 65 columns
    static short[] drawEntryId = new short[65 * 51];
    static int[] drawEntryMark = new int[65 * 51];
    static short[] drawEntryX = new short[65 * 51];
    static short[] drawEntryY = new short[65 * 51];
    static int dropTime;
    static boolean edgeTriggered;
    static int[] effects = new int[256]; // 32 packIndex slots: 1 taken, 3 animation slot
    static int eventCount;
    static int[] events = new int[32]; // step, type pairs; simulateShot records type 3, an object hit
    static int[] flags = new int[0];
    static int frameStart;
    static boolean fullRedraw;
    static int gameFlags;
    static int[] history;
    static int historyBack;
    static int historyCount;
    static int[][] historyEntries;
    static int historyIndex;
    static int historyLength;
    static boolean hitCheckArmed;
    static long holdDuration;
    static boolean holding;
    static int holdNextPhase;
    static long holdStart;
    static int hudMode;
    static int hudOffsetX;
    static int idleCounter;
    static boolean itemChanged;
    static int labelX;
    static int landmarkIndex;
    static int[] landmarkOffsets = new int[8];
    static int lastWaypoint;
    static int levelChunkBase;
    static boolean levelLoaded;
    static int[][] lineTable;
    static int markerDrawX;
    static int markerDrop;
    static int markerFlags;
    static int markerFrame;
    static int[] markerPos = new int[3];
    static int markerTimer;
    static int markerWidth;
    static int markerX;
    static int markerY;
    static int maxDistance;
    static int modeParam;
    static int moveCost;
    static int movePoints;
    static boolean needsRedraw;
    static int nodeCount;
    static int[][] nodePositions;
    static int overrideHeading;
    static int packedCoord;
    static boolean pathBlocked;
    static int pathLength;
    static int pathPointCount;
    static int[][] pathPoints;
    static int pathPointTotal;
    static int pendingCost;
    static int pendingMode;
    static boolean pendingSave;
    static boolean perfectHit;
    static int phase;
    static boolean pointerEnabled;
    static int pointerMode;
    static Cursor popup;
    static boolean probeBlocked;
    static int randomMsgId;
    static int[] rankFlags = new int[10];
    static int[] recordCounts;
    static int refDirX;
    static int refDirY;
    static boolean replayActive;
    static int[][] replayFrames;
    static int replayIndex;
    static int replayMode;
    static int replayOption;
    static boolean replayPaused;
    static int replaySpeed;
    static int replayStep;
    static int replayStrength;
    static int replayTimer;
    static int[] replayVector = new int[3];
    static boolean resultSkipped;
    static boolean reverseCurve;
    static boolean rewardsDisabled;
    static String rewardText;
    static int roundPhase;
    static int roundState;
    static int ruleMode;
    static int runCount;
    static int[][] scoreBrackets = {{24, 0, 0}};
    static boolean scrollHintVisible;
    static int scrollSpeed;
    static int scrollSpeedX;
    static int scrollSpeedY;
    static Cursor scrollXArrow;
    static int scrollY;
    static Cursor scrollYArrow;
    static int searchBest;
    static int searchDelay;
    static int searchDistance;
    static boolean searchDone;
    static int searchHits;
    static int searchRange;
    static int[] searchResult;
    static int searchState;
    static int searchStep;
    static int searchStepLimit;
    static int searchSteps;
    static int selectedFrame;
    static int selectedItem;
    static int selectedNode;
    static boolean selectionChanged;
    static int[] shooterPos = new int[3];
    static boolean showHint;
    static boolean skipDisabled;
    static boolean skipHandled;
    static boolean skippedHoles;
    static boolean skipRequested;
    static int slotCount = 3; // course map: the courseSlots courses, then the shop
    static int[] slotNameIds = new int[10];
    static int[] slotStates = new int[10];
    static short[] slotStats = new short[10];
    static int specialEventHole;
    static int[] spriteDepth;
    static short[] spriteIds;
    static int[] spriteTable;
    static int[] spriteX;
    static int[] spriteY;
    static int[] statCaps;
    static int[] statSteps;
    static int stepResult;
    static Graphics stripBufferLeft = horizonImageLeft.getGraphics();
    static Graphics stripBufferRight = horizonImageRight.getGraphics();
    static int[][] styleVectors;
    static short[] subTextLines;
    static int surfaceContact;
    static boolean suspended;
    static boolean switchPending;
    static int[] teamFlags;
    static int tick;
    static int tipsShown;
    static short[] tournamentStats = {0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333,  0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333,  0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333, 0x3333};
    static int transitionStep;
    static int turnCount;
    static int[][] turnCounters = new int[2][3];
    static int turnPhase; // checkBonusReward holds and comes back to it, the next hole starts it at 0
    static boolean turnStarted;
    static int turnTick;
    static int[] tweenFlags = new int[4];
    static boolean[] tweenFree = new boolean[4];
    static int[] tweenStarts = new int[4];
    static int[] tweenSteps = new int[4];
    static int[] tweenValues;
    static int[] unitTimers = new int[10];
    static int visibleCount;
    static int visibleTotal;
    static int waypointCount;
    static int waypointIndex;
    static int[][] waypoints;

    // ===== GameState static helpers that callers use.

    /** Copies x, y, z (destination first). */
    static void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    /** 16.16 product in long (the view frustum's plane tests). */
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

    /** Menu row: text id in the low 29 bits, bit 31 hidden, bit 30 locked (GameView). */
    static void setMenuItem(int slot, int textId, boolean hidden, boolean locked) {
        menuItems[slot] = textId & 0x1FFFFFFF;
        GameView.setItemHidden(slot, hidden);
        GameView.setItemLocked(slot, locked);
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

    static int[][] searchRangeTable; // rangeTable[rangeLevel][0..1] of resetStage (2-D search ranges); GameUtil's rangeTable is a 1-D table read from /d1 entry 24
    static byte[][] runRecords; // appendRecord's 4-byte run records per index

    // A text box. It has no Graphics, so the text goes out through the message line
    // (GameLogic.drawMessage paints it) for one frame at x, y with that anchor; the box
    // width has no counterpart there.
    static void drawTextBox(String text, int x, int y, int width, int anchor) {
        GameLogic.showMessage(text, x, y, anchor, 0, 0, 1);
    }

    // Set by the engine: true when a loaded hole starts (GolfGame.runCommand 23), false at a new
    // load, a restart and the level's release. Nothing reads it.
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
    // (GameView.isHoleUnusable); the /h0../h3 packs hold 0..35.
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

    // Set at hole-load step 3 (GolfGame.runCommand) next to setScreenMode(-1); nothing reads it.
    // Not the program's exit (exitRequested).
    static boolean loaderExit;

    // Where checkSpriteHits finds an object on the aim line, 128 - its depth threshold
    // (-1 none).
    static int hitDepth;
}
