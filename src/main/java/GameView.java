/*
 * Drives the golf game's menu, results, tutorial, records and shop screens, and keeps career
 * progress in GameState. Each frame, updateMenu routes input by menuId and then calls
 * updateScrollWindow, playSelectSound and updateMenuAnimation. drawMenuScreen then paints by
 * menuId under repaintFlags: bit 0 is the background, bit 2 the soft keys, and bit 4+n row n.
 * openMenu builds the rows of menuItems and pushes the previous menu onto a stack of at most eight
 * entries, which goBack pops. Course, hole and mission progress live in 3-bit fields packed into
 * ints by packBits and read by getBits, and saveGame writes them to, or reads them from, one
 * record store record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only static methods, and all state they touch is GameState's static fields, so a change made by
 * any caller is seen by every screen drawn afterwards.
 */
public class GameView
{
    /**
     * Second records page: eight rows 15 pixels apart from y 75, each with a label string (290 to
     * 296, then 301) at x 22, its value at x 296, and a one-pixel rule under it. Entries 3 and 4
     * are shown through formatCostLabel, entry 6 through formatScore, and the last row is
     * countLeft's result.
     */
    static void drawStatsScreen(Graphics g) {
        drawPanel(g, 13, 67, 294, 125);
        GameState.textFont.setPalette(0);
        int y = 75;
        GameState.textFont.drawText(g, GameUtil.getString(290), 22, y, 6);
        GameState.textFont.drawText(g, "" + GameState.stats[0], 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.drawText(g, GameUtil.getString(291), 22, y, 6);
        GameState.textFont.drawText(g, "" + GameState.stats[1], 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.drawText(g, GameUtil.getString(292), 22, y, 6);
        GameState.textFont.drawText(g, "" + GameState.stats[2], 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.drawText(g, GameUtil.getString(293), 22, y, 6);
        GameState.textFont.drawText(g, formatCostLabel(GameState.stats[3]), 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.drawText(g, GameUtil.getString(294), 22, y, 6);
        GameState.textFont.drawText(g, formatCostLabel(GameState.stats[4]), 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.drawText(g, GameUtil.getString(295), 22, y, 6);
        GameState.textFont.drawText(g, "" + GameState.stats[5], 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        // Only the stats[6] row uses palette 7; palette 0 is set again straight after so the
        // countLeft row matches the rest.
        GameState.textFont.setPalette(7);
        GameState.textFont.drawText(g, GameUtil.getString(296), 22, y, 6);
        GameState.textFont.drawText(g, formatScore(GameState.stats[6]), 296, y, 10);
        g.fillRect(13, y + 7, 294, 1);
        y += 15;
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, GameUtil.getString(301), 22, y, 6);
        final int left = countLeft();
        GameState.textFont.drawText(g, "" + left, 296, y, 10);
    }
    
    /**
     * Paints only when some repaintFlags bit is set and clears all of them at the end, so the page
     * is drawn once and stays as it is until handleRecordsInput sets repaintFlags to -1.
     */
    static void drawRecordsScreen(Graphics g) {
        if (GameState.repaintFlags == 0) {
            return;
        }
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        GameState.textFont.setPalette(0);
        // The counter shows recordPage + 1 over a fixed total of 2, matching handleRecordsInput,
        // which wraps recordPage between 0 and 1.
        GameState.textFont.drawText(g, new StringBuffer().append("").append(GameState.recordPage + 1).append(" / ").append(2).toString(), 160, 41, 3);
        GameState.sprites[19].paintFrame(g, 39, 130, 41, 0, 0, 0);
        GameState.sprites[19].paintFrame(g, 40, 190, 41, 0, 0, 0);
        // Page 0 is the best-score table and page 1 the stats list; no other page value draws a
        // body.
        if (GameState.recordPage == 0) {
            drawBestScores(g);
        }
        else if (GameState.recordPage == 1) {
            drawStatsScreen(g);
        }
        GameState.repaintFlags = 0;
    }
    
    /**
     * Tutorial page renderer; like drawRecordsScreen it draws only when repaintFlags is non-zero
     * and clears it afterwards, and handleTutorialInput sets -1 on each page turn.
     */
    static void drawTutorialScreen(Graphics g) {
        if (GameState.repaintFlags == 0) {
            return;
        }
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        GameState.textFont.setPalette(0);
        // tutorialPage runs from 0 to 9, so the counter reads 1/10 to 10/10.
        GameState.textFont.drawText(g, new StringBuffer().append("").append(GameState.tutorialPage + 1).append("/").append(10).toString(), 160, 41, 3);
        GameState.sprites[19].paintFrame(g, 39, 130, 41, 0, 0, 0);
        GameState.sprites[19].paintFrame(g, 40, 190, 41, 0, 0, 0);
        drawPanel(g, 1, 57, 318, 150);
        String text = "";
        int cx;
        int y;
        int anc;
        // Pages 5 to 9 are text only, with two strings per page centred at (160,132); pages 0 to 4
        // take one string and a layout row from tutorialLayout.
        if (GameState.tutorialPage >= 5) {
            // two text entries per page, separated by blank lines
            final int first = 86 + (GameState.tutorialPage - 5) * 2;
            // Page 5 gives first = 86 (strings 86 and 87) and page 9 gives first = 94 (strings 94
            // and 95); the bound of 95 stops any read past the last string.
            for (int i = 0; i < 2 && first + i <= 95; ++i) {
                text = new StringBuffer().append(text).append(GameUtil.getString(first + i)).toString();
                // The separator goes only between the two strings of a page, never after the
                // second one.
                if (first + i < 95 && i != 1) {
                    text = new StringBuffer().append(text).append("\n\n\n").toString();
                }
            }
            cx = 160;
            y = 132;
            anc = 3;
        }
        else {
            text = GameUtil.getString(GameState.tutorialPage + 281);
            // Each tutorialLayout row holds x, y and anchor for that page's text, in that order.
            cx = GameState.tutorialLayout[GameState.tutorialPage][0];
            y = GameState.tutorialLayout[GameState.tutorialPage][1];
            anc = GameState.tutorialLayout[GameState.tutorialPage][2];
        }
        // wrapText breaks the text to 314 pixels and returns the line table that drawWrappedText
        // uses to lay out the lines.
        final short[] lines = GameState.textFont.wrapText(text, 314);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawWrappedText(g, text, lines, cx, y, 0, -1, anc);
        // Illustrations for pages 0 to 4 draw over the text; pages 5 to 9 fall to default and show
        // text only.
        switch (GameState.tutorialPage) {
            case 0: {
                CameraController.drawCenteredSprite(g, 24, 165, 167);
                GameUtil.drawIfVisible(0, g, 165, 163);
                GameLogic.drawPlayer(g, 10, -35);
                break;
            }
            case 1: {
                CameraController.drawCenteredSprite(g, 24, 165, 157);
                GameUtil.drawIfVisible(0, g, 165, 153);
                GameState.sprites[19].paintFrame(g, 58, 31, 120, 0, 0, 0);
                GameState.sprites[19].paintFrame(g, 59, 289, 120, 0, 0, 0);
                break;
            }
            case 2: {
                CameraController.drawCenteredSprite(g, 24, 165, 167);
                GameUtil.drawIfVisible(0, g, 165, 163);
                GameLogic.drawPlayer(g, 10, -35);
                GameState.sprites[19].paintFrame(g, 61, 222, 162, 0, 0, 0);
                break;
            }
            case 3: {
                CameraController.drawCenteredSprite(g, 24, 165, 167);
                GameUtil.drawIfVisible(0, g, 165, 163);
                GameLogic.drawPlayer(g, 1, -35);
                GameState.sprites[19].paintFrame(g, 61, 124, 168, 0, 0, 0);
                break;
            }
            case 4: {
                CameraController.drawCenteredSprite(g, 0, 160, 112);
                GameState.sprites[19].paintFrame(g, 58, 130, 112, 0, 0, 0);
                GameState.sprites[19].paintFrame(g, 59, 190, 112, 0, 0, 0);
                // Page 4 puts the four frames 58 to 61 left, right, above and below the centre
                // sprite at (160,112), each 30 pixels away.
                GameState.sprites[19].paintFrame(g, 60, 160, 82, 0, 0, 0);
                GameState.sprites[19].paintFrame(g, 61, 160, 142, 0, 0, 0);
                break;
            }
            default: {
                break;
            }
        }
        GameState.repaintFlags = 0;
    }
    
    static int getHoleNumber() {
        // Combines the current courseIndex and holeIndex through GameState.holeNumber.
        return GameState.holeNumber(GameState.courseIndex, GameState.holeIndex);
    }
    
    /**
     * Packs the running round into savedRound. Layout: [0] mission, [1] course, [2] hole count,
     * [3..20] holeList, [21..200] holeScores (index 21 + player*18 + hole, so player 2, hole 5 is
     * 62), [201..210] totals, [211..220] extras, [221..230] playerValues and [231..240] slot
     * states: 241 entries, the count saveGame copies.
     */
    public static void saveRoundState() {
        GameState.savedRound[0] = GameState.missionIndex;
        GameState.savedRound[1] = GameState.courseIndex;
        GameState.savedRound[2] = GameState.holeCount;
        // Copies all 18 holeList bytes, including slots beyond holeCount, so the not-played flag
        // in bit 7 is kept for every slot.
        for (int i = 0; i < 18; ++i) {
            GameState.savedRound[3 + i] = GameState.holeList[i];
        }
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 18; ++j) {
                GameState.savedRound[21 + i * 18 + j] = GameState.holeScores[i][j];
            }
        }
        for (int i = 0; i < 10; ++i) {
            GameState.savedRound[201 + i] = GameState.totalScores[i];
        }
        for (int i = 0; i < 10; ++i) {
            GameState.savedRound[211 + i] = GameState.playerExtras[i];
        }
        for (int i = 0; i < 10; ++i) {
            GameState.savedRound[221 + i] = GameState.playerValues[i];
        }
        for (int i = 0; i < 10; ++i) {
            // The top four bits are cleared. startMission applies the same mask when restoring.
            GameState.savedRound[231 + i] = GameState.slotStates[i] & 0xFFFFFFF;
        }
        // hasSavedRound decides whether openMenu 16 keeps title item 9, and saveGame stores it as
        // its own flag byte.
        GameState.hasSavedRound = true;
    }
    
    /**
     * Builds the digits right to left from the magnitude, putting a comma before every third
     * digit. For -1234567 the string grows as "7", "67", "567", ",567", ..., "1,234,567", and the
     * minus sign is added at the end.
     */
    static String formatNumber(final int value) {
        final String sep = ",";
        String s = "";
        int rest = value;
        if (rest <= 0) {
            rest = -rest;
        }
        int c = 0;
        // The do-while runs at least once, so 0 gives "0" and not an empty string.
        do {
            // c counts the digits already in the current group; a comma goes in just before the
            // fourth digit of each group is added.
            if (c == 3) {
                s = new StringBuffer().append(sep).append(s).toString();
                c = 0;
            }
            s = new StringBuffer().append("").append(rest % 10).append(s).toString();
            ++c;
            rest /= 10;
        } while (rest > 0);
        if (value < 0) {
            s = new StringBuffer().append("-").append(s).toString();
        }
        return s;
    }
    
    /**
     * Undoes openSettings: it reads savedSettings back in the same index order, leaves the
     * tutorial with goBack and forces a full repaint.
     */
    static void restoreSettings() {
        GameState.viewMode = GameState.savedSettings[0];
        GameState.aimMode = GameState.savedSettings[1];
        // The view setting and the current player are set through GolfGame methods rather than
        // direct field writes, as openSettings did when it changed them.
        GolfGame.setViewSetting(GameState.savedSettings[2]);
        GameState.playerAnimator.setSequenceIndex(GameState.savedSettings[3]);
        GolfGame.setCurrentPlayer(GameState.savedSettings[4]);
        GameState.swingPower = GameState.savedSettings[5];
        GameState.swingTarget = GameState.savedSettings[6];
        GameState.clubIndex = GameState.savedSettings[7];
        GameState.maxPower = GameState.savedSettings[8];
        goBack();
        GameState.repaintFlags = -1;
    }
    
    /**
     * Looks at every holeList entry, not only the first holeCount, comparing the 7-bit hole
     * numbers taken by getSlotHole.
     */
    static boolean containsHole(final int hole) {
        for (int i = 0; i < GameState.holeList.length; ++i) {
            if (getSlotHole(i) == hole) {
                return true;
            }
        }
        return false;
    }
    
    static boolean isLocked(final int itemId) {
        // Always false, so the title rows that openMenu 16 builds through it are never locked or
        // hidden by this test.
        return false;
    }
    
    /**
     * Maps a stored item id back to its row, skipping locked rows. When no unlocked row has the id
     * it returns 0, so goBack lands on the first row if the item was removed in the meantime.
     */
    static int findItemSlot(final int itemId) {
        for (int i = 0; i < GameState.menuCount; ++i) {
            if (!isItemLocked(i)) {
                if (getItemId(i) == itemId) {
                    return i;
                }
            }
        }
        return 0;
    }
    
    /**
     * Commands are the item ids of in-game menu 6, whose rows openMenu fills with 59 to 63. 59
     * resumes play, 61 opens options menu 18, and 60, 62 and 63 open the confirm dialog with
     * confirmMode 1, 2 and 0.
     */
    static void handleMenuCommand(final int command) {
        switch (command) {
            case 59: {
                CameraController.restoreState();
                // silentBack keeps goBack from starting the title music while it pops the entry
                // that opening the menu pushed.
                if (GameState.inGame) {
                    GameState.silentBack = true;
                    goBack();
                    GameState.silentBack = false;
                    GameState.inGame = false;
                }
                GameUtil.setScene(4);
                // trackChosen becomes true the first time a track is current and is never cleared
                // here.
                if (!GameState.trackChosen) {
                    GameState.trackChosen = (GameState.currentTrack != -1);
                }
                GameUtil.setState(0);
                GameState.paused = false;
                GameState.pausePending = false;
                // All three redraw flags are raised so the game screen is fully repainted over the
                // closed menu.
                GameState.redrawAll = true;
                GameState.redrawHud = true;
                GameState.redrawField = true;
                break;
            }
            case 60: {
                setMode(1);
                break;
            }
            case 61: {
                openMenu(18, false);
                break;
            }
            case 62: {
                setMode(2);
                break;
            }
            case 63: {
                setMode(0);
                break;
            }
        }
    }
    
    /**
     * menuHeight -1 means no panel. Otherwise the panel is centred horizontally on the 320-pixel
     * screen and vertically on menuCenterY, and drawClipPanel draws it.
     */
    static void drawMenuPanel(final Graphics g, final boolean isActive) {
        if (GameState.menuHeight == -1) {
            return;
        }
        final int margin = 0;
        final int x = (320 - GameState.menuWidth) / 2;
        final int y = GameState.menuCenterY - GameState.menuHeight / 2 - margin;
        final int width = GameState.menuWidth;
        final int height = GameState.menuHeight + 2 * margin;
        drawClipPanel(g, x, y, width, height);
    }
    
    /**
     * Paints the title art and frame 6 into bufferGraphics, the off-screen background that
     * drawBackground and drawMenuScreen later copy. It does nothing until ensureImages has loaded
     * titleSprite.
     */
    static void drawTitleIcon() {
        if (GameState.titleSprite == null) {
            return;
        }
        final Graphics g = GameState.bufferGraphics;
        GameState.titleSprite.paintFrame(g, 0, 0, 120, 0, 0, 0);
        GameState.frameSprite.paintFrame(g, 6, 265, 2, 0, 0, 0);
    }
    
    /**
     * Runs when a confirm dialog is accepted. Row 0 is the first answer (string 65) and any other
     * row the second. Modes: 0 exit, 1 restart the hole, 2 end the level, 3 reset the career, 4
     * resume the saved round, 5 buy an upgrade.
     */
    static void handleSoftKeyAction() {
        if (GameState.menuSelection == 0) {
            switch (GameState.confirmMode) {
                case 0: {
                    GameState.exitRequested = true;
                    break;
                }
                case 1: {
                    // Two pops are needed, one for the dialog and one for the in-game menu under
                    // it, before the hole restarts.
                    goBack();
                    goBack();
                    GolfGame.startHole(true);
                    break;
                }
                case 2: {
                    GameState.currentTrack = -1;
                    GameState.queuedTrack = -1;
                    GameUtil.stopMidi();
                    // The menu sprites are loaded again before endLevel returns to the menus.
                    ensureImages();
                    GameState.titleFont.freeModuleImages(4);
                    endLevel(true);
                    break;
                }
                case 3: {
                    resetGame(true);
                    goBack();
                    break;
                }
                case 4: {
                    // With restore true, startMission ignores the -1 course and mission and reads
                    // both from savedRound.
                    startMission(-1, -1, true);
                    GameUtil.setScene(3);
                    break;
                }
                case 5: {
                    // goBack runs first so menuSelection is the shop row chosen before the dialog
                    // (shop 56 stores a row index on the stack); upgradeSteps is then indexed by
                    // that stat and not by the dialog row.
                    goBack();
                    // pendingCost was set by tryUpgrade, which allows the purchase only when money
                    // covers it.
                    GameState.money -= GameState.pendingCost;
                    adjustStats(GameState.upgradeSteps[GameState.menuSelection]);
                    // The upgraded stats are copied into the per-player table for currentPlayer,
                    // then written to storage.
                    GameState.playerStatsTable[GameState.currentPlayer] = GameState.playerStats;
                    GameState.repaintFlags = -1;
                    saveGame(true);
                    break;
                }
            }
        }
        else {
            switch (GameState.confirmMode) {
                case 4: {
                    // Declining the resume question opens the course map without pushing, so it
                    // replaces the closed dialog.
                    openMenu(52, true);
                    break;
                }
                default: {
                    GameState.silentBack = true;
                    goBack();
                    GameState.silentBack = false;
                    break;
                }
            }
        }
    }
    
    /**
     * menuItems entries pack four things: bits 0-28 the item id (getItemId), bit 29 the selected
     * or new badge, bit 30 locked and bit 31 hidden. This sets or clears bit 29 only.
     */
    static void setItemSelected(final int index, final boolean selected) {
        if (selected) {
            GameState.menuItems[index] |= 0x20000000;
        }
        else {
            GameState.menuItems[index] &= 0xDFFFFFFF;
        }
    }
    
    /**
     * Puts the career back to its start: no career, level 0, 20000 money, careerState 2, only
     * course 0 and its mission 0 new, every hole usable, and saved round, boards and records
     * cleared. save true writes the result out.
     */
    public static void resetGame(final boolean save) {
        GameState.noCareer = true;
        GameState.careerLevel = 0;
        GameState.playerStats = 0;
        GameState.money = 20000;
        GameState.careerName = "";
        GameState.careerState = 2;
        for (int i = 0; i < GameState.courseCount; ++i) {
            // Every course starts at 0 (locked); course 0 alone is then set to 1 (new).
            setCourseState(i, 0);
        }
        setCourseState(0, 1);
        for (int course = 0; course < GameState.courseCount; ++course) {
            for (int hole = 0; hole < 18; ++hole) {
                // State 2 is non-zero, so isHoleUnusable counts each of the 18 holes of every
                // course as usable.
                setHoleState(course, hole, 2);
            }
        }
        for (int i = 0; i < GameState.missionStates.length; ++i) {
            GameState.missionStates[i] = 0;
        }
        setMissionState(0, 0, 1);
        for (int i = 0; i < GameState.coursePoints.length; ++i) {
            // -1 points on every course but the first; advanceMissionState sets a course to 0 when
            // the course before it is completed.
            GameState.coursePoints[i] = -1;
        }
        GameState.coursePoints[0] = 0;
        for (int i = 0; i < GameState.missionRanks.length; ++i) {
            // A new array per course, sized to that course's mission count; saveGame walks these
            // sizes to place the rank bytes.
            GameState.missionRanks[i] = new byte[GameState.missions[i].length];
            for (int j = 0; j < GameState.missionRanks[i].length; ++j) {
                GameState.missionRanks[i][j] = 0;
            }
        }
        GameState.hasSavedRound = false;
        for (int i = 0; i < GameState.savedRound.length; ++i) {
            GameState.savedRound[i] = 0;
        }
        clearBoardData();
        // resetScores also wipes the best scores and the stats, so a career reset clears the
        // records pages as well.
        resetScores();
        if (save) {
            saveGame(true);
        }
    }
    
    static int getSlotHole(final int slot) {
        // The low 7 bits are the hole number; bit 7 is the not-played flag that setHoleSlot sets.
        return GameState.holeList[slot] & 0x7F;
    }
    
    /**
     * Cuts two 19x14 regions out of one sheet for the left and right keys, and keeps immutable
     * copies of the other three images. A failure while loading is caught and ignored, which
     * leaves the images assigned up to that point.
     */
    public static void loadIcons() {
        try {
            final Image full = Image.createImage("/icon_softkey.png");
            final Image soft3 = Image.createImage("/soft3.png");
            final Image ok = Image.createImage("/tick.png");
            final Image back = Image.createImage("/back.png");
            GameState.leftKeyImage = Image.createImage(full, 1, 15, 19, 14, 0);
            GameState.rightKeyImage = Image.createImage(full, 22, 15, 19, 14, 0);
            GameState.centerKeyImage = Image.createImage(soft3);
            GameState.tickImage = Image.createImage(ok);
            GameState.backKeyImage = Image.createImage(back);
        }
        catch (Throwable t) {}
    }
    
    public static void setPaintColor(final int color) {
        // fillScreenRect passes this value to Graphics.setColor(int), which uses only its low 24
        // bits as RGB.
        GameState.paintColor = color;
    }
    
    /**
     * Draws one title-menu button. The button and its label are repainted only while the row's
     * repaintFlags bit is set, and the bit is cleared afterwards. The row holding item 13 is
     * labelled in textFont and, until promoSeen, gets a blinking icon at x 240.
     */
    static void drawTitleMenuButton(final Graphics g, final int xCenter, final int yBase, final int slot, final boolean selected) {
        // Shift binds looser than addition, so this is 1 << (4 + slot): slot 2 gives bit 6 (0x40).
        final int bit = 1 << 4 + slot;
        final boolean special = GameState.menuItems[slot] == 13;
        if ((GameState.repaintFlags & bit) != 0) {
            GameState.buttonSprite.setPalette(0);
            if (selected) {
                GameState.buttonSprite.paintFrame(g, 1, xCenter, yBase, 0, 0, 0);
                GameState.menuFont.setPalette(1);
            }
            else {
                GameState.buttonSprite.paintFrame(g, 0, xCenter, yBase, 0, 0, 0);
                GameState.menuFont.setPalette(0);
            }
            GameState.buttonSprite.setPalette(0);
            int id = getItemId(slot);
            if (isItemHidden(slot)) {
                // Hidden rows show string 80 in place of their own label.
                id = 80;
            }
            if (special) {
                if (selected) {
                    GameState.textFont.setPalette(2);
                }
                else {
                    GameState.textFont.setPalette(1);
                }
                GameState.textFont.drawText(g, GameUtil.getString(id), xCenter, yBase + 9, 3);
            }
            else {
                GameState.menuFont.drawText(g, GameUtil.getString(id), xCenter, yBase + 9, 3);
            }
            GameState.repaintFlags &= ~bit;
        }
        // The blinking icon is drawn every frame: the 80x18 strip is restored from the background
        // first, so in the off half of the cycle the icon is erased.
        if (special && !GameState.promoSeen) {
            GameUtil.setClipRect(g, 240, yBase, 80, 18);
            drawBackground(g);
            GameUtil.setClipRect(g, 0, 0, 320, 240);
            if (special && GameUtil.getCounter() % 10 < 5) {
                GameState.iconSprite.paintFrame(g, 15, 240, yBase + 9 - (GameState.iconSprite.getFrameHeight(15) >> 1), 0, 0, 0);
            }
        }
    }
    
    /**
     * Finds the first row with this id, moves every later menuItems entry up one place and reduces
     * menuCount. Arrays indexed by row, such as menuExtras and optionValues, are left as they are.
     * An id that is absent changes nothing.
     */
    static void removeItem(final int itemId) {
        int idx;
        for (idx = 0; idx < GameState.menuCount && getItemId(idx) != itemId; ++idx) {}
        if (idx < GameState.menuCount) {
            for (int i = idx + 1; i < GameState.menuCount; ++i) {
                GameState.menuItems[i - 1] = GameState.menuItems[i];
            }
            --GameState.menuCount;
        }
    }
    
    static boolean isItemLocked(final int slot) {
        // Bit 30 marks a locked row; input handlers step over such rows and findItemSlot skips
        // them.
        return (GameState.menuItems[slot] & 0x40000000) != 0;
    }
    
    /**
     * Draws one row at yBase. The selected row gets highlight frame 1 and palette 1, and hidden
     * rows use palette 2 when not selected. center puts the label at x 160, otherwise at x 43 with
     * a marker at x 277 when menuExtras has an entry. value, if not -1, is a string id drawn at x
     * 246.
     */
    static void drawMenuItem(final Graphics g, final int yBase, final int slotIndex, final boolean selected, final int value, final boolean center, final boolean numbered) {
        final int iconWidth = 0;
        final int offset = 0;
        if (selected) {
            GameState.frameSprite.paintFrame(g, 1, 160, yBase + offset - 5, 0, 0, 0);
        }
        String item = GameUtil.getString(getItemId(slotIndex));
        if (isItemHidden(slotIndex)) {
            // Hidden rows stay readable but dimmed; only selection switches them to palette 1.
            GameState.menuFont.setPalette(selected ? 1 : 2);
        }
        else {
            GameState.menuFont.setPalette(selected ? 1 : 0);
        }
        if (numbered) {
            // numbered puts a 1-based number in front, so row 0 reads "1. ".
            item = new StringBuffer().append(slotIndex + 1).append(". ").append(item).toString();
        }
        if (center) {
            GameState.menuFont.drawText(g, item, 160, yBase + offset, 17);
        }
        else {
            GameState.menuFont.drawText(g, item, 43 + iconWidth, yBase + offset, 20);
            if (GameState.menuExtras[slotIndex] != null) {
                GameState.menuFont.drawText(g, GameUtil.getString(80), 277, yBase + offset, 24);
            }
        }
        // A badge shows for 5 of every 10 counter ticks: the new badge (string 104), else the lock
        // icon for hidden rows, else in mission list 53 the mark sprite for mission state 3 (frame
        // 1) or 4 (frame 0).
        if (GameUtil.getCounter() % 10 < 5) {
            if (isItemSelected(slotIndex)) {
                GameState.smallFont.setPalette(6);
                GameState.smallFont.drawText(g, GameUtil.getString(104), 309, yBase + offset + 5, 10);
            }
            else if (isItemHidden(slotIndex)) {
                GameState.iconSprite.paintFrame(g, 10, 296, yBase + offset - 2, 0, 0, 0);
            }
            else if (GameState.menuId == 53) {
                if (isCellMarked(GameState.courseIndex, slotIndex)) {
                    GameState.markSprite.paintFrame(g, 1, 287, yBase + offset - 3, 0, 0, 0);
                }
                else if (isCellCleared(GameState.courseIndex, slotIndex)) {
                    GameState.markSprite.paintFrame(g, 0, 287, yBase + offset - 3, 0, 0, 0);
                }
            }
        }
        if (value != -1) {
            GameState.menuFont.setPalette(selected ? 1 : 0);
            String s = GameUtil.getString(value);
            final int xPos = 246;
            final int[][] ranges = GameState.optionRanges;
            // Arrows appear only on the selected row and only when its option range has more than
            // one value, that is, when changeOption can actually change it.
            if (selected && ranges[slotIndex][1] != ranges[slotIndex][0]) {
                s = new StringBuffer().append("< ").append(s).append(" >").toString();
            }
            GameState.menuFont.drawText(g, s, xPos, yBase + offset, 17);
        }
    }
    
    /**
     * The stack holds at most eight entries (indices 0 to 7); a push onto a full stack is dropped
     * without notice. Menu screens (see isMenuScreen) store the item id and other menus the row
     * index, and goBack reads each back in the same way.
     */
    static void pushMenuState() {
        if (GameState.menuStackTop == 7) {
            return;
        }
        ++GameState.menuStackTop;
        GameState.menuStackIds[GameState.menuStackTop] = GameState.menuId;
        GameState.menuStackSelections[GameState.menuStackTop] = (isMenuScreen() ? getItemId(GameState.menuSelection) : GameState.menuSelection);
    }
    
    static void stepMenuWidth() {
        // lastMenuWidth keeps the value from before the step so updateMenuAnimation can tell
        // whether the width tween in slot 2 moved this frame.
        GameState.lastMenuWidth = GameState.menuWidth;
        GameUtil.stepSlotValue(2);
        GameState.menuWidth = GameUtil.slotValue(2);
    }
    
    static boolean isMissionOpen(final int course, final int mission) {
        // Mission states 1 (new) and 2 both count as open, that is, playable but not yet won.
        return getBits(GameState.missionStates[course], mission) == 2 || getBits(GameState.missionStates[course], mission) == 1;
    }
    
    /**
     * Sets every packed field to all ones: getBits then returns 7 for each course, hole and
     * mission, so none is locked and every hole is usable. coursePoints at Integer.MAX_VALUE meets
     * any mission threshold. Nothing is saved here.
     */
    public static void resetBoardArrays() {
        GameState.money = 9999999;
        GameState.courseStates = -1;
        for (int i = 0; i < GameState.holeStates.length; ++i) {
            GameState.holeStates[i] = -1;
        }
        for (int i = 0; i < GameState.missionStates.length; ++i) {
            GameState.missionStates[i] = -1;
        }
        for (int i = 0; i < GameState.coursePoints.length; ++i) {
            GameState.coursePoints[i] = Integer.MAX_VALUE;
        }
    }
    
    /**
     * Checks for a new longest shot after a stroke. Only a career game, a human current player, a
     * shotResult other than 1 or 2, and an accuracy offset within -4..4 qualify. shotType 4 with
     * result 3 is measured against stats[4] for 3000; any other type against stats[3] for 2000.
     */
    static void checkBonusReward() {
        if (GameState.noCareer) {
            return;
        }
        if (!GolfGame.isHuman(GameState.currentPlayer)) {
            return;
        }
        if (GameState.shotResult == 2 || GameState.shotResult == 1) {
            return;
        }
        if (GolfGame.getAccuracyOffset() < -4 || GolfGame.getAccuracyOffset() > 4) {
            return;
        }
        int rewardScore = 0;
        String rewardInfo = "";
        if (GameState.shotType == 4) {
            if (GameState.shotResult == 3) {
                // Example: stats[4] = 180 and shotDistance 195 stores 195 and gives 3000; a shot
                // of 180 or less gives no reward.
                if (GameState.shotDistance > GameState.stats[4]) {
                    GameState.stats[4] = GameState.shotDistance;
                    rewardScore += 3000;
                    rewardInfo = new StringBuffer().append(GameUtil.getString(150)).append(" ").append(GameUtil.makeCharString(1)).append(formatCostLabel(GameState.shotDistance)).append(GameUtil.makeCharString(0)).toString();
                }
            }
        }
        else if (GameState.shotDistance > GameState.stats[3]) {
            GameState.stats[3] = GameState.shotDistance;
            rewardScore += 2000;
            rewardInfo = new StringBuffer().append(GameUtil.getString(149)).append(" ").append(GameUtil.makeCharString(1)).append(formatCostLabel(GameState.shotDistance)).append(GameUtil.makeCharString(0)).toString();
        }
        // A reward is paid into money and stats[6] by addScore, announced in a 60-tick message,
        // and saved at once.
        if (rewardScore > 0) {
            addScore(rewardScore);
            final String title = GameUtil.getString(148);
            CameraController.showMessage(new StringBuffer().append(rewardInfo).append("\n\n + ").append(formatScore(rewardScore)).toString(), title, -1, 120, 5, true, 60);
            GolfGame.enterEndState(60, GameState.turnPhase);
            GameUtil.playSound(5);
            saveGame(true);
        }
    }
    
    /**
     * Head-to-head table for two players. Hole columns share 180 pixels starting at x 99: 3 turns
     * give w = 60 and column centres 129, 189 and 249. Each played hole shows O and counts one
     * point, or X and no point when this player's score is higher than the other's.
     */
    static void drawMatchTable(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        final int turns = getTurnCount();
        final int w = 180 / turns;
        drawPanel(g, 1, 85, 318, 90);
        int y = 97;
        GameState.textFont.setPalette(1);
        GameState.textFont.drawText(g, GameUtil.getString(100), 4, y, 20);
        for (int i = 0; i < turns; ++i) {
            GameState.textFont.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 99 + w * i + w / 2, y, 17);
        }
        GameState.textFont.drawText(g, GameUtil.getString(103), 299, y, 17);
        g.fillRect(1, y + 22 - 5, 318, 1);
        y += 32;
        GameState.textFont.setPalette(0);
        for (int i = 0; i < 2; ++i) {
            // i is 0 or 1 here, so both rows get a background: row 0 in one colour and row 1 in
            // the other.
            if (i % 2 == 1 || i == 0) {
                if (i == 0) {
                    setPaintColor(-939473952);
                }
                else {
                    setPaintColor(-939502172);
                }
                fillScreenRect(g, 2, y - 7, 316, 22);
            }
            GameState.textFont.drawText(g, getPlayerLabel(i, 98), 4, y, 20);
            int points = 0;
            for (int hole = 0; hole < turns; ++hole) {
                // Only holes up to currentHole are marked; later columns stay blank.
                if (hole <= GameState.currentHole) {
                    String mark = "O";
                    ++points;
                    for (int other = 0; other < 2; ++other) {
                        // Lower is better: the loop also compares the player with itself, which is
                        // never greater, so only the other player's score can turn the mark into
                        // X.
                        if (GameState.holeScores[i][hole] > GameState.holeScores[other][hole]) {
                            mark = "X";
                            --points;
                            break;
                        }
                    }
                    GameState.textFont.drawText(g, mark, 99 + w * hole + w / 2, y, 17);
                }
            }
            GameState.textFont.drawText(g, new StringBuffer().append("").append(points).toString(), 299, y, 17);
            y += 22;
        }
        g.setColor(13421772);
        for (int i = 0; i < turns; ++i) {
            g.fillRect(99 + i * w, 85, 1, 90);
        }
        g.fillRect(279, 85, 1, 90);
    }
    
    /**
     * Reads one of the four 4-bit levels packed in playerStats through the matching GameUtil
     * helper; a stat outside 0..3 gives 0.
     */
    static int getStatLevel(final int stat) {
        int result = 0;
        switch (stat) {
            case 0: {
                result += GameUtil.bits0(GameState.playerStats);
                break;
            }
            case 1: {
                result += GameUtil.nibbleBits(GameState.playerStats);
                break;
            }
            case 2: {
                result += GameUtil.bits8(GameState.playerStats);
                break;
            }
            case 3: {
                result += GameUtil.bits12(GameState.playerStats);
                break;
            }
        }
        return result;
    }
    
    /**
     * Moves the selection up, wrapping from row 0 to menuCount - 1; handleMenuInput calls it again
     * while the new row is locked.
     */
    static void selectPreviousItem() {
        GameState.menuSelection--;
        if (GameState.menuSelection < 0) {
            GameState.menuSelection = GameState.menuCount - 1;
        }
        setSelection(GameState.menuSelection);
    }
    
    /**
     * Zeroes every hole score, total and extra, and sets every rankOrder entry to -1.
     */
    static void clearBoardData() {
        for (int i = 0; i < GameState.holeScores.length; ++i) {
            for (int j = 0; j < GameState.holeScores[0].length; ++j) {
                GameState.holeScores[i][j] = 0;
            }
        }
        for (int i = 0; i < GameState.totalScores.length; ++i) {
            GameState.totalScores[i] = 0;
        }
        for (int i = 0; i < GameState.playerExtras.length; ++i) {
            GameState.playerExtras[i] = 0;
        }
        for (int i = 0; i < GameState.playerExtras.length; ++i) {
            GameState.rankOrder[i] = -1;
        }
    }
    
    /**
     * Starts a career at the chosen level (1 to 6 from the level picker). Initial playerStats is
     * the low 16 bits of column 0 of that level's opponent data, and the name is string 20 +
     * level.
     */
    public static void startLevel(final int level) {
        resetGame(false);
        // resetGame already cleared hasSavedRound; the career is saved once, with the level and
        // stats set.
        GameState.hasSavedRound = false;
        GameState.careerLevel = (byte)level;
        GameState.playerStats = (short)(GolfGame.getOpponentData(level, 0) & 0xFFFF);
        GameState.careerName = GameUtil.getString(20 + GameState.careerLevel);
        GameState.noCareer = false;
        saveGame(true);
        // careerRestorePending is cleared so leaving the map later does not reload the career that
        // was replaced.
        GameState.careerRestorePending = false;
    }

    /**
     * Scrolls the info text. infoScroll is the y of the text's top and moves up 1 pixel per frame,
     * or 5 while a scroll key mask is held.
     */
    static void handleInputScroll() {
        if (GameUtil.isKeyPressed(32768)) {
            goBack();
            GameState.repaintFlags = -1;
            return;
        }
        if (GameUtil.isKeyHeld(2304)) {
            GameState.infoScroll -= 5;
        }
        else if (GameUtil.isKeyHeld(1028)) {
            GameState.infoScroll += 5;
        }
        else {
            --GameState.infoScroll;
        }
        // Wraps both ways: once the text bottom (infoScroll + infoHeight) is above y 60 it
        // restarts at y 200; past 200 it jumps to just above the panel top. With infoHeight 300, y
        // -241 gives a bottom of 59 and a restart at 200.
        if (GameState.infoScroll + GameState.infoHeight < 60) {
            GameState.infoScroll = 200;
        }
        else if (GameState.infoScroll > 200) {
            GameState.infoScroll = 60 - GameState.infoHeight;
        }
    }
    
    /**
     * Both arguments are ignored; only the two menu timers are reset.
     */
    static void resetCounterPair(final int a, final int b) {
        GameState.menuTimer = 0;
        GameState.menuDelay = 0;
    }
    
    /**
     * Makes menuId the current menu: it fills rows, title, note and soft keys, lays out and opens
     * the panel, and marks everything for repaint. keepStack false pushes the menu being left so
     * goBack can return to it; goBack itself passes true.
     */
    static void openMenu(final int menuId, final boolean keepStack) {
        int scrollTop = 120;
        if (!keepStack) {
            pushMenuState();
        }
        GameState.menuId = menuId;
        int initSelection = 1;
        boolean manualScroll = false;
        int contentHeight = -1;
        // The note is cleared for every menu; only the confirm dialogs 7 and 57 set one again.
        GameState.menuNote = null;
        // Menu 6, the in-game menu: five rows from 59 to 63, whose ids handleMenuCommand
        // interprets.
        if (menuId == 6) {
            if (!GameState.trackChosen && GameUtil.midiPlaying()) {
                GameState.currentTrack = GameState.defaultTrack;
            }
            // trackState 3 is set only while a track is current.
            if (GameState.currentTrack >= 0) {
                GameState.trackState = 3;
            }
            GameState.stopSounds(false);
            GameUtil.resetInput(0);
            GameUtil.resetInput(0);
            GameState.menuTitle = GameUtil.getString(58);
            GameState.menuCount = 5;
            for (int i = 0; i < GameState.menuCount; ++i) {
                setMenuEntry(i, 59 + i);
                GameState.menuExtras[i] = null;
            }
            contentHeight = 76;
            GameState.inGame = true;
            setSoftKeys(185, 184);
        }
        else if (menuId == 18) {
            GameState.menuTitle = GameUtil.getString(67);
            GameState.menuCount = 7;
            for (int i = 0; i < GameState.menuCount; ++i) {
                setMenuEntry(i, 68 + i);
                GameState.menuExtras[i] = null;
            }
            GameState.optionValues[0] = (GameState.soundOn ? 78 : 79);
            GameState.optionValues[1] = (GameState.vibrationOn ? 65 : 66);
            GameState.optionValues[2] = 75 + GameState.difficulty;
            // During play the difficulty, info and reset rows go, and vibration too without
            // feature 1. An option value of -1 makes changeOption ignore that option.
            if (GameState.inGame) {
                if (!GolfGame.hasFeature(1)) {
                    removeItem(69);
                    GameState.optionValues[1] = -1;
                }
                removeItem(70);
                GameState.optionValues[2] = -1;
                removeItem(72);
                removeItem(74);
            }
            // Without a career the records (73) and reset (74) rows are removed; removing 74 again
            // finds nothing and changes nothing.
            if (GameState.noCareer) {
                removeItem(73);
                removeItem(74);
            }
            setSoftKeys(185, 184);
        }
        else if (menuId == 7) {
            GameState.reloadNeeded = true;
            if (GameState.confirmMode == 4) {
                GameState.menuTitle = GameUtil.getString(220);
                GameState.menuNote = GameUtil.getString(221);
            }
            else {
                GameState.menuTitle = GameUtil.getString(64);
            }
            GameState.menuCount = 2;
            setMenuEntry(0, 65);
            setMenuEntry(1, 66);
            // This flag becomes layoutMenu's hasTitle, so the title is drawn inside the panel and
            // adds to its height.
            manualScroll = true;
            setSoftKeys(185, 184);
        }
        else if (menuId == 57) {
            GameState.menuTitle = GameUtil.getString(215);
            GameState.menuNote = GameUtil.getString(216);
            GameState.menuCount = 2;
            setMenuEntry(0, 65);
            setMenuEntry(1, 66);
            manualScroll = true;
            scrollTop = 52;
            setSoftKeys(185, 184);
        }
        else if (menuId == 8) {
            GameState.menuTitle = GameUtil.getString(5);
            GameState.menuCount = 2;
            setMenuEntry(0, 65);
            setMenuEntry(1, 66);
            manualScroll = true;
            // Menu 8 paints its background straight into the buffer and shows only the left soft
            // key; applySoundChoice handles its answer.
            GameState.frameSprite.paintFrame(GameState.bufferGraphics, 3, 160, 120, 0, 0, 0);
            GameState.frameSprite.paintFrame(GameState.bufferGraphics, 6, 265, 2, 0, 0, 0);
            setSoftKeys(185, -1);
        }
        else if (menuId == 16) {
            GameState.frameSprite.paintFrame(GameState.bufferGraphics, 3, 160, 120, 0, 0, 0);
            GameState.frameSprite.paintFrame(GameState.bufferGraphics, 6, 265, 2, 0, 0, 0);
            GameState.inGame = false;
            resetView();
            GameState.menuTitle = GameUtil.getString(8);
            GameState.menuCount = 8;
            final int base = 9;
            for (int i = 0; i < GameState.menuCount; ++i) {
                GameState.setMenuItem(i, base + i, isLocked(base + i), isLocked(base + i));
                GameState.menuExtras[i] = null;
            }
            if (!Popup.isAvailable()) {
                removeItem(13);
            }
            if (!Popup.hasExtra()) {
                removeItem(14);
            }
            if (!GameState.hasSavedRound) {
                removeItem(9);
            }
            if (GameState.noCareer) {
                removeItem(73);
            }
            // The buttons start 320 pixels to the left, and handleMenuInput adds 106 per frame to
            // slide them in.
            GameState.slideOffset = -320;
            // initSelection 0 skips layoutMenu, so resetView's menuHeight of -1 stays and no panel
            // is drawn behind the buttons.
            initSelection = 0;
            GameState.menuHasTitle = false;
            GameState.menuSelection = 0;
            setSoftKeys(185, -1);
            drawTitleIcon();
        }
        else if (menuId == 13) {
            GameState.menuTitle = GameUtil.getString(96);
            setSoftKeys(186, -1);
        }
        else if (menuId == 60) {
            GameState.menuTitle = GameUtil.getString(71);
            setSoftKeys(-1, 184);
        }
        else if (menuId == 61) {
            GameState.menuTitle = GameUtil.getString(72);
            setSoftKeys(-1, 184);
        }
        else if (menuId == 62) {
            GameState.menuTitle = GameUtil.getString(73);
            setSoftKeys(-1, 184);
        }
        else if (menuId != 51 && menuId != 54) {
            if (menuId == 52) {
                GameState.menuTitle = GameUtil.getString(200);
                GameState.menuCount = GameState.slotCount;
                for (int i = 0; i < GameState.menuCount; ++i) {
                    // Row i is locked when course i is locked, except the shop slot, which stays
                    // selectable.
                    GameState.setMenuItem(i, 40 + i, isCourseLocked(i) && i != GameState.shopSlot, false);
                    GameState.menuExtras[i] = null;
                    setItemSelected(i, isCourseNew(GameState.courseIndex));
                }
                manualScroll = false;
                setSoftKeys(185, 184);
            }
            else if (menuId == 53) {
                GameState.menuTitle = GameUtil.getString(205);
                // Column 0 of each mission row is the string id of its label.
                GameState.menuCount = GameState.missions[GameState.courseIndex].length;
                for (int i = 0; i < GameState.menuCount; ++i) {
                    GameState.setMenuItem(i, GameState.missions[GameState.courseIndex][i][0], isMissionLocked(GameState.courseIndex, i), false);
                    GameState.menuExtras[i] = null;
                    // The badge marks missions in state 1 (new).
                    setItemSelected(i, isMissionNew(GameState.courseIndex, i));
                }
                contentHeight = 76;
                manualScroll = false;
                scrollTop = 145;
                setSoftKeys(185, 184);
            }
            else if (menuId == 55) {
                GameState.menuTitle = GameUtil.getString(206);
                GameState.menuCount = 2;
                for (int i = 0; i < GameState.menuCount; ++i) {
                    GameState.setMenuItem(i, 213 + i, false, false);
                    GameState.menuExtras[i] = null;
                }
                manualScroll = false;
                setSoftKeys(185, 184);
                // Outside play, the quick-play pickers start at course 0, hole 0.
                if (!GameState.inGame) {
                    GameState.courseIndex = 0;
                    GameState.holeIndex = 0;
                }
            }
            else if (menuId == 56) {
                GameState.menuTitle = GameUtil.getString(39);
                // Four shop rows, 208 to 211, one per stat, so the row index is the stat index for
                // getCost and getStatLevel.
                GameState.menuCount = 4;
                for (int i = 0; i < GameState.menuCount; ++i) {
                    GameState.setMenuItem(i, 208 + i, false, false);
                    GameState.menuExtras[i] = null;
                }
                manualScroll = false;
                scrollTop = 105;
                setSoftKeys(185, 184);
            }
            else {
                setSoftKeys(185, 184);
            }
        }
        else {
            GameState.menuTitle = GameUtil.getString(198);
            GameState.menuCount = 6;
            for (int i = 0; i < GameState.menuCount; ++i) {
                GameState.setMenuItem(i, 21 + i, false, false);
                GameState.menuExtras[i] = null;
            }
            manualScroll = false;
            setSoftKeys(185, 184);
        }
        // During play every panel is centred at y 120 and the content height is kept in
        // menuHeightHint, overriding the per-menu centre.
        if (initSelection != 0) {
            if (GameState.inGame) {
                GameState.menuHeightHint = contentHeight;
                scrollTop = 120;
            }
            layoutMenu(manualScroll, scrollTop, contentHeight);
        }
        GameUtil.setScene(11);
        // For every confirm mode but 4 the dialog starts on row 1, which handleSoftKeyAction
        // treats as declining.
        if (menuId == 7) {
            switch (GameState.confirmMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5: {
                    GameState.menuSelection = 1;
                    break;
                }
            }
        }
        resetTicker();
        // lastSelection -1 makes updateScrollWindow recompute scrollTop, and soundedSelection
        // stops playSelectSound from firing for the initial row.
        GameState.lastSelection = -1;
        GameState.soundedSelection = GameState.menuSelection;
        GameState.repaintFlags = -1;
    }
    
    /**
     * Quick-play picker with two rows: 0 the course and 1 the hole. Row labels are 80 pixels
     * apart, at y 45 and 125; the course icon and name sit around y 93 and the hole name at y 145.
     */
    static void drawQuickPlayScreen(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        int rowY = 45;
        for (int index = 0; index < GameState.menuCount; ++index) {
            final int bit = 1 << 4 + index;
            drawMenuItem(g, rowY, index, index == GameState.menuSelection, -1, true, false);
            GameState.repaintFlags &= ~bit;
            rowY += 80;
        }
        rowY = 93;
        drawCenteredSprite(g, GameState.iconSprite, 1 + GameState.courseIds[GameState.courseIndex], 160, rowY - 12);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, GameUtil.getString(36 + GameState.courseIds[GameState.courseIndex]), 160, rowY + 22, 17);
        int shift = 0;
        // shift is 1 for 10 of every 20 counter ticks, so the arrows pulse one pixel outward.
        if (GameUtil.getCounter() % 20 < 10) {
            shift = 1;
        }
        final String holeName = GameUtil.getString(40 + GameState.holeIndex);
        int y;
        // The arrow pair flanks the selected row: at y 145 for the hole row, or at the course icon
        // (y 81) for the course row.
        if (GameState.menuSelection == 1) {
            GameState.menuFont.setPalette(1);
            y = 145;
        }
        else {
            GameState.menuFont.setPalette(0);
            y = rowY - 12;
        }
        GameState.menuFont.drawText(g, holeName, 160, 145, 3);
        GameState.menuFont.setPalette(1);
        GameState.menuFont.drawText(g, "<  ", 70 - shift, y, 10);
        GameState.menuFont.drawText(g, "  >", 249 + shift, y, 6);
        drawStatusBar(g, 195);
    }
    
    static void setCourseState(final int course, final int state) {
        // Writes the course's 3-bit field in courseStates: 0 locked, 1 new, 2 open, 3 or 4
        // completed.
        GameState.courseStates = packBits(GameState.courseStates, course, state);
    }
    
    /**
     * Loads the menu sprites from the packed file "/d1" when the button, icon or mark sprite is
     * missing, creating only those that are still null. animateSlide drops iconSprite and
     * levelSprite, so coming back to the menus after a hole loads them again here.
     */
    static void ensureImages() {
        GameState.imagesReady = true;
        if (GameState.buttonSprite == null || GameState.iconSprite == null || GameState.markSprite == null) {
            GameUtil.loadPackedData("/d1");
            if (GameState.buttonSprite == null) {
                GameState.buttonSprite = new Sprite();
                GameState.buttonSprite.load(GameUtil.getResourceBytes(2), 0);
                GameState.buttonSprite.buildFrameImages(1);
                GameState.buttonSprite.buildFrameImages(0);
            }
            if (GameState.titleSprite == null) {
                GameState.titleSprite = new Sprite();
                GameState.titleSprite.load(GameUtil.getResourceBytes(3), 0);
            }
            if (GameState.iconSprite == null) {
                GameState.iconSprite = new Sprite();
                GameState.iconSprite.load(GameUtil.getResourceBytes(12), 0);
                // Icon, level and mark sprites build their module images at once and drop the raw
                // image data.
                GameState.iconSprite.buildModuleImages(0, 0, -1, -1);
                GameState.iconSprite.freeImageData();
            }
            if (GameState.levelSprite == null) {
                GameState.levelSprite = new Sprite();
                GameState.levelSprite.load(GameUtil.getResourceBytes(13), 0);
                GameState.levelSprite.buildModuleImages(0, 0, -1, -1);
                GameState.levelSprite.freeImageData();
            }
            if (GameState.markSprite == null) {
                GameState.markSprite = new Sprite();
                GameState.markSprite.load(GameUtil.getResourceBytes(14), 0);
                GameState.markSprite.buildModuleImages(0, 0, -1, -1);
                GameState.markSprite.freeImageData();
            }
            // Clears GameUtil's stream tables once the sprites are built.
            GameUtil.resetStreamTables();
        }
    }
    
    /**
     * Zeroes all 18 slots. A zero byte is hole 0 with the not-played bit clear, so cleared slots
     * count as played and findNextHoleSlot passes over them.
     */
    static void clearHoleList() {
        for (int i = 0; i < GameState.holeList.length; ++i) {
            GameState.holeList[i] = 0;
        }
        GameState.currentHole = 0;
    }
    
    static boolean isCellSetThree(final int course) {
        // True for a course in state 3 or 4, with indices outside the course range giving false.
        return course >= 0 && course < GameState.courseCount && (getBits(GameState.courseStates, course) == 3 || getBits(GameState.courseStates, course) == 4);
    }
    
    static boolean isCellSetOne(final int course) {
        // True for a course in state 1 or 2, with indices outside the course range giving false.
        return course >= 0 && course < GameState.courseCount && (getBits(GameState.courseStates, course) == 2 || getBits(GameState.courseStates, course) == 1);
    }
    
    static void drawClipPanel(final Graphics g, final int x, final int y, final int w, final int h) {
        drawPanel(g, x, y, w, h);
    }
    
    /**
     * Integer.MAX_VALUE marks a best score as not set yet: finishTurn's lower-is-better test
     * always replaces it and drawBestScores leaves it blank.
     */
    static void resetScores() {
        for (int i = 0; i < GameState.bestScores.length; ++i) {
            for (int j = 0; j < GameState.bestScores[i].length; ++j) {
                GameState.bestScores[i][j] = Integer.MAX_VALUE;
            }
        }
        for (int i = 0; i < GameState.stats.length; ++i) {
            GameState.stats[i] = 0;
        }
    }
    
    /**
     * mode is not used. The first unplayed slot gives nextHole and nextCourse, or both are -1 when
     * every slot is played, which ends the round in handleResultInput.
     */
    static boolean updateSelection(final int mode) {
        if (findNextHoleSlot() >= 0) {
            GameState.nextHole = (GameState.holeList[findNextHoleSlot()] & 0x7F);
            if (GameState.gameType == 0) {
                GameState.nextCourse = GameState.holeCourses[findNextHoleSlot()];
            }
            else {
                GameState.nextCourse = GameState.courseIndex;
            }
            return true;
        }
        GameState.nextHole = -1;
        GameState.nextCourse = -1;
        return false;
    }
    
    /**
     * Mission column 8 holds the win type in its upper 16 bits and the target in the lower 16.
     * Type 0 needs total ≤ target, 65536 needs total == target, 131072 needs a place (rank
     * 0-based) within the first target places, and 196608 is a head-to-head match. Other types
     * always win, and forceWin overrides all of them.
     */
    static boolean isWinCondition() {
        if (GameState.forceWin) {
            return true;
        }
        final int wt = getWinType(GameState.courseIndex, GameState.missionIndex);
        switch (wt) {
            case 0:
            case 65536: {
                if (wt == 0) {
                    // Totals are relative to par, so a target of -2 needs a finish of two under
                    // par or better.
                    return GameState.totalScores[0] <= getMissionTarget(GameState.courseIndex, GameState.missionIndex);
                }
                return GameState.totalScores[0] == getMissionTarget(GameState.courseIndex, GameState.missionIndex);
            }
            case 131072: {
                return GolfGame.getRank(0) <= getMissionTarget(GameState.courseIndex, GameState.missionIndex) - 1;
            }
            case 196608: {
                // Match play: ties drop out of the count, and a majority of the decided holes wins
                // early. Over three holes with results win, tie, loss: turns = 2, two wins would
                // be needed, and at the last hole win 1 ≥ loss 1 gives true.
                int turns = getTurnCount();
                int win = 0;
                int loss = 0;
                for (int i = 0; i <= GameState.currentHole; ++i) {
                    if (GameState.holeScores[0][i] < GameState.holeScores[1][i]) {
                        ++win;
                    }
                    else if (GameState.holeScores[0][i] == GameState.holeScores[1][i]) {
                        --turns;
                    }
                    else {
                        ++loss;
                    }
                }
                if (win >= turns / 2 + 1) {
                    return true;
                }
                if (GameState.currentHole == getTurnCount() - 1) {
                    return win >= loss;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Score row for the three-hole solo round (roundType 3): hole columns 30 pixels wide starting
     * at x 183, then the total.
     */
    static void drawBattleScreen(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        int y = 100;
        drawPanel(g, 1, y, 318, 60);
        g.setColor(13421772);
        for (int i = 0; i < 3; ++i) {
            g.fillRect(183 + i * 30, y, 1, 60);
        }
        g.fillRect(273, y, 1, 60);
        y += 10;
        GameState.textFont.setPalette(1);
        GameState.textFont.drawText(g, GameUtil.getString(100), 4, y, 20);
        for (int i = 0; i < 3; ++i) {
            GameState.textFont.drawText(g, new StringBuffer().append("").append(i + 1).toString(), 183 + 30 * i + 15, y, 17);
        }
        GameState.textFont.drawText(g, GameUtil.getString(103), 296, y, 17);
        g.fillRect(1, y + 20 - 4, 318, 1);
        y += 30;
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, getPlayerLabel(0, 182), 4, y, 20);
        for (int i = 0; i < 3; ++i) {
            if (i <= GameState.currentHole) {
                GameState.textFont.drawText(g, getHoleScoreText(0, i), 183 + 30 * i + 15, y, 17);
            }
        }
        GameState.textFont.drawText(g, getTotalScoreText(0), 296, y, 17);
    }
    
    /**
     * Returns the first slot whose not-played bit is set, or -1 when every slot counts as played.
     */
    static int findNextHoleSlot() {
        for (int i = 0; i < GameState.holeList.length; ++i) {
            if (!isHolePlayed(i)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * When screenTimer is -1 the title art is composed into the buffer first; each frame then
     * copies the buffer and blinks prompt string 83 on a strip for 7 of every 15 frames.
     */
    static void drawTitleScreen(Graphics g) {
        if (GameState.screenTimer == -1) {
            GameState.titleSprite.setPalette(0);
            GameState.titleSprite.paintFrame(GameState.bufferGraphics, 1, 0, 120, 0, 0, 0);
            GameState.buttonSprite.paintFrame(GameState.bufferGraphics, 2, 160, 238, 0, 0, 0);
            GameState.titleFont.setPalette(0);
        }
        GameUtil.setClipRect(g, 0, 0, 320, 240);
        g.drawImage(GameState.bufferImage, 0, 0, 0);
        if (GameState.frameCount % 15 < 7) {
            setPaintColor(-1342169016);
            fillScreenRect(g, 0, 197, 320, 12);
        }
        if (GameState.frameCount % 15 < 7) {
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, GameUtil.getString(83), 160, 202, 3);
        }
    }
    
    /**
     * Writes a 3-bit field at bit index*3. bits must be 0 to 7, as it is not masked, and fields 0
     * to 9 fit in the int. Example: packBits(0, 2, 5) = 5 << 6 = 320.
     */
    static int packBits(final int value, final int index, final int bits) {
        return (value & ~(7 << index * 3)) | bits << index * 3;
    }
    
    static void stepMenuHeight() {
        GameState.lastMenuHeight = GameState.menuHeight;
        GameUtil.stepSlotValue(3);
        GameState.menuHeight = GameUtil.slotValue(3);
    }
    
    static void startRandomRound() {
        // A random character, then startRound with gameType 0 and roundType 2: one random hole per
        // course, drawn from all 18.
        GameState.playerCharacter = GameUtil.randomRange(1, 5);
        startRound(-1, -1, 0, 2);
    }
    
    static int getBits(final int packed, final int index) {
        // Example: getBits(320, 2) = (320 >> 6) & 7 = 5. The mask also keeps the field right for
        // negative packed values such as -1, which gives 7.
        return packed >> index * 3 & 0x7;
    }
    
    static void setMode(final int mode) {
        // Every confirmation goes through menu 7; confirmMode tells handleSoftKeyAction what an
        // accept does.
        GameState.confirmMode = mode;
        openMenu(7, false);
    }
    
    /**
     * Centres the frame on (x, y) using the frame's size, so callers pass centre points.
     */
    static void drawCenteredSprite(final Graphics g, final Sprite spr, int frame, int x, int y) {
        // frames 5 and 7 blink with their following frame, shifted by one pixel
        if ((frame == 7 || frame == 5) && GameUtil.getCounter() % 12 < 6) {
            ++frame;
            ++x;
            ++y;
        }
        spr.paintFrame(g, frame, x - (spr.getFrameWidth(frame) >> 1), y - (spr.getFrameHeight(frame) >> 1), 0, 0, 0);
    }
    
    /**
     * Fills holeList for a round. minRange and maxRange arrive 1-based and are made 0-based here.
     * Round types 0 and 3 take every hole in the range in order, 1 and 2 draw distinct random
     * usable holes, and 4 takes one hole.
     */
    static void generateHoleList(final int course, final int roundType, final int gameType, int minRange, int maxRange) {
        minRange--;
        maxRange--;
        clearHoleList();
        switch (roundType) {
            case 0:
            case 3: {
                // Example: range 10..18 becomes 9..17, giving holeCount 9 with slots 0 to 8
                // holding holes 9 to 17.
                GameState.holeCount = maxRange - minRange + 1;
                for (int i = minRange; i <= maxRange; ++i) {
                    // Each slot gets the not-played flag, so findNextHoleSlot plays them in slot
                    // order.
                    setHoleSlot(i - minRange, i, false);
                }
                break;
            }
            case 1:
            case 2: {
                if (roundType == 1) {
                    // Column 9 of the mission row gives the hole count; roundType 2 outside
                    // gameType 5 always uses 3 holes.
                    GameState.holeCount = GameState.missions[course][GameState.missionIndex][9];
                }
                else {
                    GameState.holeCount = (gameType == 5) ? GameState.missions[course][GameState.missionIndex][9] : 3;
                }
                for (int i = 0; i < GameState.holeCount; ++i) {
                    // Starting at -1 makes isHoleUnusable true, so at least one hole is always drawn.
                    int hole = -1;
                    int holeCourse = (gameType == 0) ? i : course;
                    // Slot numbers at or past courseCount get a random course.
                    if (holeCourse >= GameState.courseCount) {
                        holeCourse = GameUtil.randomRange(0, GameState.courseCount - 1);
                    }
                    if (gameType == 0) {
                        // Only gameType 0 records a course per slot. updateSelection and drawHoleCard
                        // read it back only when gameMode is 0.
                        GameState.holeCourses[i] = holeCourse;
                    }
                    while (isHoleUnusable(holeCourse, hole) || containsHole(hole)) {
                        hole = GameUtil.randomRange(minRange, maxRange);
                    }
                    setHoleSlot(i, hole, false);
                }
                break;
            }
            case 4: {
                GameState.holeCount = 1;
                // With a fixed range the single hole is minRange, already made 0-based.
                if (minRange >= 0 && maxRange >= 0) {
                    setHoleSlot(0, minRange, false);
                    break;
                }
                final int[] candidates = new int[18];
                int count = 0;
                // Otherwise a random hole whose par is 3 minus the mission target is chosen from
                // the holes that GolfGame.getPar lists.
                final int par = 3 - getMissionTarget(GameState.courseIndex, GameState.missionIndex);
                for (int j = 0; j < 18; ++j) {
                    if (GolfGame.getPar(j) == par) {
                        candidates[count] = j;
                        ++count;
                    }
                }
                setHoleSlot(0, candidates[GameUtil.randomRange(0, count - 1)], false);
                break;
            }
        }
    }
    
    /**
     * Builds the about text: string 286 with its "*" replaced by the version, then strings 287 and
     * 288. infoLines[0] is the line count from wrapText, so infoHeight is lines times the line
     * pitch; the text starts at y 153 and then scrolls.
     */
    static void showInfo() {
        GameState.infoText = new StringBuffer().append(replaceFirst(GameUtil.getString(286), "*", GameCanvas.getVersion())).append("\n\n").append(GameUtil.getString(287)).append("\n\n").append(GameUtil.getString(288)).toString();
        GameState.infoScroll = 153;
        GameState.infoLines = GameState.textFont.wrapText(GameState.infoText, 312);
        GameState.infoHeight = GameState.infoLines[0] * (GameState.textFont.getLineHeight() + GameState.textFont.getLineSpacing());
        openMenu(61, false);
    }
    
    /**
     * Ten-player table for roundType 2, in rankOrder. A place number is printed only when it
     * differs from the row above, so tied players share one number, with a rule above each new
     * place.
     */
    static void drawRankScreen(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        drawPanel(g, 1, 50, 318, 160);
        int y = 60;
        GameState.textFont.setPalette(1);
        GameState.textFont.drawText(g, GameUtil.getString(101), 16, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(100), 32, y, 20);
        GameState.textFont.drawText(g, "1", 211, y, 17);
        GameState.textFont.drawText(g, "2", 239, y, 17);
        GameState.textFont.drawText(g, "3", 267, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(103), 301, y, 17);
        g.fillRect(1, y + 13 - 5, 318, 1);
        y += 15;
        int lastRank = -1;
        for (int i = 0; i < 10; ++i) {
            final int player = GameState.rankOrder[i];
            // Odd rows and the row of player 0 get a background, player 0's in its own colour.
            if (i % 2 == 1 || player == 0) {
                if (player == 0) {
                    setPaintColor(-939473952);
                }
                else {
                    setPaintColor(-939502172);
                }
                fillScreenRect(g, 2, y - 4, 316, 13);
            }
            GameState.textFont.setPalette(0);
            if (GolfGame.getRank(player) + 1 != lastRank) {
                lastRank = GolfGame.getRank(player) + 1;
                GameState.textFont.drawText(g, new StringBuffer().append("").append(GolfGame.getRank(player) + 1).toString(), 16, y, 17);
                if (i != 0) {
                    g.setColor(13421772);
                    g.fillRect(1, y - 4, 318, 1);
                }
            }
            GameState.textFont.drawText(g, getPlayerLabel(player, 168), 32, y, 20);
            if (GameState.currentHole >= 0) {
                // The column of the hole just played is drawn in palette 7; earlier holes use
                // palette 0.
                GameState.textFont.setPalette((0 == GameState.currentHole) ? 7 : 0);
                GameState.textFont.drawText(g, getHoleScoreText(player, 0), 219, y, 24);
            }
            if (GameState.currentHole >= 1) {
                GameState.textFont.setPalette((1 == GameState.currentHole) ? 7 : 0);
                GameState.textFont.drawText(g, getHoleScoreText(player, 1), 247, y, 24);
            }
            if (GameState.currentHole >= 2) {
                GameState.textFont.setPalette((2 == GameState.currentHole) ? 7 : 0);
                GameState.textFont.drawText(g, getHoleScoreText(player, 2), 275, y, 24);
            }
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, getTotalScoreText(player), 311, y, 24);
            y += 13;
        }
        g.setColor(13421772);
        g.fillRect(29, 50, 1, 18);
        g.fillRect(197, 50, 1, 160);
        g.fillRect(225, 50, 1, 160);
        g.fillRect(253, 50, 1, 160);
        g.fillRect(281, 50, 1, 160);
    }
    
    /**
     * Career map: stats, level icon, level name and money across the top, then the course slots.
     * Slots 0 and 1 sit at y 108 (x 112 and 208) and the rest at y 160 (x 160 + (i % 2) * 96).
     * Slots at or past courseSlots use icon 4 and string 39.
     */
    static void drawCourseMap(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        drawStats(g, 120, 30, false);
        drawCenteredSprite(g, GameState.levelSprite, GameState.careerLevel - 1, 95, 50);
        GameState.textFont.drawText(g, GameUtil.getString(21 + GameState.careerLevel - 1), 160, 23, 3);
        GameUtil.drawTextColored(g, GameState.textFont, new StringBuffer().append(GameUtil.getString(207)).append(formatScore(GameState.money)).toString(), 227, 77, 24, 12, 0);
        setPaintColor(-2012209078);
        for (int i = 0; i < GameState.slotCount; ++i) {
            int column = i;
            int rowX;
            int rowY;
            if (i < 2) {
                rowX = 112;
                rowY = 108;
            }
            else {
                rowX = 160;
                rowY = 160;
                column = i % 2;
            }
            drawCenteredSprite(g, GameState.iconSprite, (i < GameState.courseSlots) ? (1 + GameState.courseIds[i]) : 4, rowX + column * 96, rowY);
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, GameUtil.getString((i < GameState.courseSlots) ? (36 + GameState.courseIds[i]) : 39), rowX + column * 96, rowY + 26 + 2 + 1, 33);
            // The selection frame goes over the icon, then the lock for hidden slots, or else a
            // blinking new badge.
            if (i == GameState.menuSelection) {
                drawCenteredSprite(g, GameState.iconSprite, 7, rowX + column * 96, rowY);
            }
            if (isItemHidden(i)) {
                drawCenteredSprite(g, GameState.iconSprite, 10, rowX + column * 96, rowY);
            }
            else if (isCourseNew(i) && GameUtil.getCounter() % 10 < 5) {
                GameState.smallFont.setPalette(6);
                GameState.smallFont.drawText(g, GameUtil.getString(104), rowX + column * 96, rowY + 1, 3);
            }
        }
        drawStatusBar(g, 195);
    }
    
    static String formatScore(final int value) {
        // String 297 as prefix, then the comma-grouped number from formatNumber.
        return new StringBuffer().append(GameUtil.getString(297)).append(formatNumber(value)).toString();
    }
    
    static void setPaintColor2(final Graphics g, final int red, final int green, final int blue) {
        g.setColor(red, green, blue);
    }
    
    static String getTotalScoreText(final int player) {
        return formatSigned(GameState.totalScores[player]);
    }
    
    static int getItemId(final int slot) {
        // Masks off the badge, locked and hidden bits, leaving the 29-bit item id.
        return GameState.menuItems[slot] & 0x1FFFFFFF;
    }
    
    static void resetTicker() {
        // Puts the ticker at the screen centre, where drawStatusBar restarts scrolling text.
        GameState.tickerX = 160;
    }
    
    /**
     * Draws bar frame 0, then frame 11 + id clipped to percent of the inner width, so only that
     * share of the filled bar shows. Example: an inner width of 60 and 50 percent clip it to 30
     * pixels. The clip is set to the full screen on exit, dropping the caller's clip.
     */
    static void drawProgressBar(final Graphics g, final int id, final int percent, final int x, final int y) {
        final int barW = GameState.iconSprite.getFrameWidth(0) - 2;
        final int barH = GameState.iconSprite.getFrameHeight(0) - 2;
        g.setClip(0, 0, 320, 240);
        GameState.iconSprite.paintFrame(g, 0, x + 6, y, 0, 0, 0);
        g.setClip(x + 6, y, percent * barW / 100, barH);
        GameState.iconSprite.paintFrame(g, 11 + id, x + 6, y, 0, 0, 0);
        g.setClip(0, 0, 320, 240);
    }
    
    /**
     * Options menu action by item id: 68 to 70 step their option forward, 71 opens the tutorial,
     * 72 the info text, 73 the records, and 74 asks to reset (confirm mode 3).
     */
    static void executeAction() {
        switch (getItemId(GameState.menuSelection)) {
            case 68:
            case 69:
            case 70: {
                changeOption(1);
                break;
            }
            case 71: {
                openSettings();
                break;
            }
            case 72: {
                showInfo();
                break;
            }
            case 73: {
                openHelp();
                break;
            }
            case 74: {
                setMode(3);
                break;
            }
        }
        GameUtil.playSound(12);
        // The click and the repaint of the row apply to every id, including ones with no action.
        GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
    }
    
    static void fillClippedRect(final Graphics g, final int x, final int y, final int width, final int height) {
        GameCanvas.clipToRect(g, x, y, width, height);
    }
    
    static boolean isCellMarked(final int course, final int mission) {
        // State 3 is the first win of a mission (advanceMissionState moves 2 to 3).
        return getBits(GameState.missionStates[course], mission) == 3;
    }
    
    /**
     * Paints the menu in three layers: a background under repaintFlags bit 0 chosen by menuId, the
     * soft keys, then the panel and the menu's content. menuId -1 is the closing state, with
     * pendingMenu 9999 meaning the menus are being left.
     */
    static void drawMenuScreen(final Graphics g) {
        GameUtil.setClipRect(g, 0, 0, 320, 240);
        if ((GameState.repaintFlags & 0x1) != 0) {
            switch (GameState.menuId) {
                case -1: {
                    if (GameState.pendingMenu == 9999) {
                        g.drawImage(GameState.bufferImage, 0, 0, 0);
                        // Setting -1 repaints the buffer copy on every frame while the panel
                        // closes.
                        GameState.repaintFlags = -1;
                        break;
                    }
                    if (GameState.inGame) {
                        GolfGame.paint(g);
                        break;
                    }
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    break;
                }
                case 6:
                case 7:
                case 57: {
                    // Menus 6, 7 and 57 compose frame 3 into the buffer before copying it, so the
                    // background stays as is until bit 0 is set again.
                    GameUtil.setClipRect(GameState.bufferGraphics, 0, 0, 320, 240);
                    GameState.frameSprite.paintFrame(GameState.bufferGraphics, 3, 160, 120, 0, 0, 0);
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    GameState.frameSprite.paintFrame(g, 6, 265, 2, 0, 0, 0);
                    break;
                }
                case 8:
                case 9: {
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    GameState.repaintFlags = -1;
                    break;
                }
                case 13:
                case 18:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 60:
                case 61:
                // These menus set repaintFlags to -1, so their background and content are redrawn
                // on every frame.
                case 62: {
                    GameUtil.setClipRect(GameState.bufferGraphics, 0, 0, 320, 240);
                    GameState.frameSprite.paintFrame(GameState.bufferGraphics, 3, 160, 120, 0, 0, 0);
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    if (GameState.menuId != 51 && GameState.menuId != 54) {
                        GameState.frameSprite.paintFrame(g, 6, 265, 2, 0, 0, 0);
                    }
                    GameState.repaintFlags = -1;
                    break;
                }
                case 16: {
                    drawBackground(g);
                    break;
                }
            }
            // With the background down, bit 0 is cleared and bits 1 and 2 are set so the panel and
            // soft keys are drawn over it.
            GameState.repaintFlags &= ~1;
            GameState.repaintFlags |= 6;
        }
        // Soft keys go down with bit 2 set or during play, except while leaving the menus (menuId
        // -1 with pendingMenu 9999); drawSoftKeys still tests bit 2 itself.
        if (((GameState.repaintFlags & 0x4) != 0 || GameState.inGame) && (GameState.menuId != -1 || GameState.pendingMenu != 9999)) {
            drawSoftKeys(g);
        }
        switch (GameState.menuId) {
            case 6: {
                drawMenuPanel(g, false);
                drawScrollArrows(g);
                break;
            }
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 60:
            case 61:
            case 62: {
                break;
            }
            case 55: {
                if (GameState.menuHeight == -1) {
                    // The quick-play screen draws nothing further until its panel exists.
                    return;
                }
                drawClipPanel(g, (320 - GameState.menuWidth) / 2, 35, GameState.menuWidth, 140);
                break;
            }
            default: {
                drawMenuPanel(g, false);
                break;
            }
        }
        switch (GameState.menuId) {
            case 6: {
                drawMainMenuItems(g);
                break;
            }
            case 7:
            case 8:
            case 9: {
                drawMenu(g, 0, null);
                break;
            }
            case 13: {
                drawResults(g);
                break;
            }
            case 16: {
                drawTitleMenu(g);
                break;
            }
            case 18: {
                GameState.titleFont.setPalette(0);
                GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
                drawMenu(g, 0, GameState.optionValues);
                drawStatusBar(g, 205);
                break;
            }
            case 51: {
                drawLevelPicker(g, false);
                GameState.repaintFlags = -1;
                break;
            }
            case 52: {
                drawCourseMap(g);
                GameState.repaintFlags = -1;
                break;
            }
            case 53: {
                drawMissionList(g);
                break;
            }
            case 54: {
                drawLevelPicker(g, true);
                GameState.repaintFlags = -1;
                break;
            }
            case 55: {
                drawQuickPlayScreen(g);
                break;
            }
            case 56: {
                drawShopScreen(g);
                break;
            }
            case 57: {
                drawContinueScreen(g);
                break;
            }
            case 60: {
                drawTutorialScreen(g);
                break;
            }
            case 61: {
                drawInfoScreen(g);
                break;
            }
            case 62: {
                drawRecordsScreen(g);
                break;
            }
        }
    }
    
    static String getHoleScoreText(final int player, final int hole) {
        // Relative score for one hole through formatSigned, for example "+1".
        return formatSigned(GameState.holeScores[player][hole]);
    }
    
    static void setHoleState(final int course, final int hole, final int state) {
        // nine 3-bit entries per int, two ints per course
        final int idx = course * 2 + hole / 9;
        // Example: course 2, hole 12 gives idx 5 and field 3. Holes 0-8 of a course go in its first
        // int and holes 9-17 in the second.
        GameState.holeStates[idx] = packBits(GameState.holeStates[idx], hole % 9, state);
    }
    
    /**
     * Title menu action by item id; locked and hidden rows do nothing. 9 resumes the saved round,
     * 10 starts a random round, 11 opens the level picker or, with a career, the continue screen,
     * 12 the character picker, 13 and 14 the Popup screens, 15 options, and 16 the exit question.
     */
    static void handleSelect() {
        if (isItemLocked(GameState.menuSelection) || isItemHidden(GameState.menuSelection)) {
            return;
        }
        switch (getItemId(GameState.menuSelection)) {
            case 9: {
                // Pushing first lets goBack return to the title after the round.
                pushMenuState();
                startMission(GameState.savedRound[1], GameState.savedRound[0], true);
                GameState.reloadNeeded = true;
                GameUtil.setScene(3);
                break;
            }
            case 10: {
                pushMenuState();
                GameState.reloadNeeded = true;
                startRandomRound();
                break;
            }
            case 11: {
                if (GameState.noCareer) {
                    openMenu(51, false);
                    break;
                }
                openMenu(57, false);
                GameState.reloadNeeded = true;
                break;
            }
            case 12: {
                openMenu(54, false);
                break;
            }
            case 13: {
                GameState.stopSounds(true);
                resetView();
                // The item 13 screen is marked as seen and saved before it opens, which stops the
                // title button's blinking icon.
                GameState.promoSeen = true;
                saveGame(true);
                Popup.open(GameUtil.getString(82), 0);
                GameUtil.setScene(13);
                break;
            }
            case 14: {
                GameState.stopSounds(true);
                resetView();
                Popup.openExtra();
                GameUtil.setScene(13);
                break;
            }
            case 15: {
                openMenu(18, false);
                break;
            }
            case 16: {
                setMode(0);
                break;
            }
        }
    }
    
    static boolean isItemSelected(final int slot) {
        // Bit 29 is the new badge set by setItemSelected.
        return (GameState.menuItems[slot] & 0x20000000) != 0;
    }
    
    /**
     * Re-targets the height slot (3) through GameUtil.setSlotFull while leaving menuClosing false,
     * so updateMenuAnimation still steps the width first.
     */
    static void startMenuCollapse() {
        GameState.menuClosing = false;
        GameUtil.setSlotFull(3, 0, 1, 384);
    }
    
    static void drawStats2(final Graphics g, final int level, final int hp, final int cost, final int price, final int chance, final int basePower, final boolean focus) {
        // Passes everything to GameState.drawInfoPanel with 0 as the last argument.
        GameState.drawInfoPanel(g, level, hp, cost, price, chance, basePower, focus, 0);
    }
    
    /**
     * Under key mask 81952, opens the Popup screen if it is available, marking it seen and saved;
     * otherwise returns to the title menu.
     */
    static void handleContinueKey() {
        if (GameUtil.isKeyPressed(81952)) {
            if (Popup.isAvailable()) {
                GameState.stopSounds(true);
                resetView();
                GameUtil.setScene(13);
                GameState.promoSeen = true;
                saveGame(true);
                Popup.open(GameUtil.getString(82), 0);
            }
            else {
                openMenu(16, false);
            }
        }
    }
    
    /**
     * Six level icons: 0 to 2 at y 70 (x 112, 160, 208) and 3 to 5 at y 114 (x 136, 184, 232),
     * with the selected level's name under the title. opponent picks whose stats drawStats shows.
     */
    static void drawLevelPicker(final Graphics g, final boolean opponent) {
        GameState.frameSprite.paintFrame(g, 6, 265, 27, 0, 0, 0);
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        GameState.titleFont.drawText(g, GameUtil.getString(21 + GameState.menuSelection), 160, 29, 3);
        setPaintColor(-2012209078);
        for (int i = 0; i < 6; ++i) {
            int column = i;
            int rowX;
            int rowY;
            if (i < 3) {
                rowX = 112;
                rowY = 70;
            }
            else {
                rowX = 136;
                rowY = 114;
                column = i % 3;
            }
            drawCenteredSprite(g, GameState.levelSprite, i, rowX + column * 48, rowY);
            if (i == GameState.menuSelection) {
                drawCenteredSprite(g, GameState.iconSprite, 5, rowX + column * 48, rowY);
            }
        }
        drawStatusBar(g, 205);
        drawStats(g, 98, 140, opponent);
    }
    
    /**
     * Draws the rows of a centred list inside the panel's clip, 18 pixels apart starting 9 below
     * menuTop, after the wrapped title when menuHasTitle is set. detailValues, if given, supplies
     * each row's option string and moves labels to the left column.
     */
    static void drawMenu(final Graphics g, final int stackLevel, final int[] detailValues) {
        GameUtil.setClipRect(g, 0, GameState.menuCenterY - GameState.menuHeight / 2, 320, GameState.menuHeight);
        int y = GameState.menuTop + 4 + 5;
        if (GameState.menuHasTitle) {
            GameState.menuFont.setPalette(0);
            GameState.menuFont.wrapText(GameState.menuTitle, 304);
            GameState.menuFont.drawWrappedText(g, GameState.menuTitle, Sprite.lineBuffer, 160, y + 1, 0, -1, 17);
            y += GameState.menuTitleHeight;
        }
        y += 1;
        for (int i = 0; i < GameState.menuCount; ++i) {
            final int bit = 1 << 4 + i;
            // With stackLevel other than 0 no rows are drawn, but their repaint bits are still
            // cleared.
            if (stackLevel == 0) {
                if (detailValues == null) {
                    drawMenuItem(g, y, i, i == GameState.menuSelection, -1, true, false);
                }
                else {
                    drawMenuItem(g, y, i, i == GameState.menuSelection, detailValues[i], false, false);
                }
            }
            GameState.repaintFlags &= ~bit;
            y += 18;
        }
        // The note sits under the last row in palette 2, wrapped to 304 pixels.
        if (GameState.menuNote != null) {
            ++y;
            GameState.textFont.setPalette(2);
            GameState.textFont.wrapText(GameState.menuNote, 304);
            GameState.textFont.drawWrappedText(g, GameState.menuNote, Sprite.lineBuffer, 160, y + 1, 0, -1, 17);
        }
        GameUtil.setClipRect(g, 0, 0, 320, 240);
        // While highlightTimer counts down, the selected row stays marked for repaint.
        if (GameState.highlightTimer > 0) {
            --GameState.highlightTimer;
            GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
        }
    }
    
    /**
     * Finds which key id option equals and draws that image on the bottom row, whose y comes from
     * leftKeyImage's height. The right key image is placed to the left of x; all others to the
     * right.
     */
    public static void drawSoftKeyIcon(final Graphics g, final int option, final int x, final int y) {
        final int offset = GameState.frameSprite.getFrameWidth(0) / 2 + 5;
        final int bottom = 240 - GameState.leftKeyImage.getHeight();
        if (option == GameState.okKey) {
            g.drawImage(GameState.tickImage, x + offset, bottom, 0);
        }
        else if (option == GameState.backKey) {
            g.drawImage(GameState.backKeyImage, x + offset, bottom, 0);
        }
        else if (option == GameState.centerKey) {
            g.drawImage(GameState.centerKeyImage, x + offset, bottom, 0);
        }
        else if (option == GameState.leftKey) {
            g.drawImage(GameState.leftKeyImage, x + offset, bottom, 0);
        }
        else if (option == GameState.rightKey) {
            g.drawImage(GameState.rightKeyImage, x - GameState.rightKeyImage.getWidth() - offset, bottom, 0);
        }
    }
    
    static void setSelection(final int index) {
        GameState.menuSelection = index;
    }
    
    static void setItemLocked(final int slot, final boolean locked) {
        // Bit 30 marks a locked row.
        if (locked) {
            GameState.menuItems[slot] |= 0x40000000;
        }
        else {
            GameState.menuItems[slot] &= 0xBFFFFFFF;
        }
    }
    
    static boolean isItemHidden(final int slot) {
        return (GameState.menuItems[slot] & 0x80000000) != 0;
    }
    
    static void drawImageRegion(final Graphics g, final Image src, final int x, final int y, final int w, final int h, final int xSrc, final int ySrc, final int trans, final int anc) {
        // Passes all arguments on to GameCanvas.drawImageRegion unchanged.
        GameCanvas.drawImageRegion(g, src, x, y, w, h, xSrc, ySrc, trans, anc);
    }
    
    /**
     * Books the result of a finished mission. Course points come only when the mission was open
     * (state 1 or 2) and is won now, so a repeat win gives none. Every win pays column 3 as money,
     * adds a rank value to missionRanks and advances the mission's state.
     */
    static void applyMissionResult(final int course, final int mission) {
        int scoreGain = 0;
        int reward = 0;
        int rank = 0;
        final boolean winCondition = isWinCondition();
        if (isMissionOpen(course, mission) && winCondition) {
            scoreGain = GameState.missions[course][mission][2];
        }
        else if (isCellMarked(course, mission)) {
            scoreGain = 0;
        }
        if (winCondition) {
            reward = GameState.missions[course][mission][3];
            int limit = GameState.missions[course][mission][4];
            limit += 3;
            // Rank value = column 4 + 3 - place (0-based), held in 0..127. Example: column 4 = 0
            // with first place gives 3; fourth place gives 0.
            rank = limit - GolfGame.getRank(0);
            if (rank < 0) {
                rank = 0;
            }
            if (rank > 127) {
                rank = 127;
            }
        }
        // Points are added before advanceMissionState, so the unlock thresholds it checks see this
        // win's points.
        GameState.coursePoints[course] += scoreGain;
        addScore(reward);
        GameState.missionRanks[course][mission] += rank;
        if (winCondition) {
            advanceMissionState(course, mission);
        }
    }
    
    /**
     * Replaces the first match but skips only one character after it, so search must be one
     * character long; both callers pass "*". Text without a match is returned unchanged.
     */
    static String replaceFirst(String text, final String search, final String subst) {
        final int pos = text.indexOf(search);
        if (pos >= 0) {
            text = new StringBuffer().append(text.substring(0, pos)).append(subst).append(text.substring(pos + 1)).toString();
        }
        return text;
    }
    
    static boolean isNotSpecial() {
        // False only when previousMenu is 16 or 56; goBack plays the title music when returning to
        // the title from such a menu.
        boolean notSpecial = true;
        if (GameState.previousMenu == 16 || GameState.previousMenu == 56) {
            notSpecial = false;
        }
        return notSpecial;
    }
    
    static void setMenuEntry(final int slot, final int textId) {
        // A row with neither the locked nor the hidden bit set.
        GameState.setMenuItem(slot, textId, false, false);
    }
    
    static String formatCostLabel(final int value) {
        // Number with commas, a space, then string 1; used for distances and marker labels.
        return new StringBuffer().append(formatNumber(value)).append(" ").append(GameUtil.getString(1)).toString();
    }
    
    /**
     * Price of the next level of a stat, looked up in upgradePrices by its current level; stat 0
     * adds powerBonus. A stat outside 0..3 gives 100000.
     */
    static int getCost(final int stat) {
        int result = 100000;
        switch (stat) {
            case 0: {
                result = GameState.upgradePrices[GameUtil.bits0(GameState.playerStats)] + GameState.powerBonus;
                break;
            }
            case 1: {
                result = GameState.upgradePrices[GameUtil.nibbleBits(GameState.playerStats)];
                break;
            }
            case 2: {
                result = GameState.upgradePrices[GameUtil.bits8(GameState.playerStats)];
                break;
            }
            case 3: {
                result = GameState.upgradePrices[GameUtil.bits12(GameState.playerStats)];
                break;
            }
        }
        return result;
    }
    
    static void resetSelection() {
        // Empties the menu stack; the next push goes into entry 0.
        GameState.menuStackTop = -1;
    }
    
    public static void fillScreenRect(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(GameState.paintColor);
        g.fillRect(x, y, w, h);
    }
    
    /**
     * Draws the soft keys only while bit 2 is set, then clears it. The left label goes at x 116
     * with the centre key icon during play or in screen 11, otherwise at x 26 with its own icon.
     * The right label goes at x 292.
     */
    static void drawSoftKeys(final Graphics g) {
        if ((GameState.repaintFlags & 0x4) == 0) {
            return;
        }
        final boolean selectionMode = GameState.menuId == 16;
        if (GameState.leftKey >= 0) {
            if (GameState.inGame) {
                GameState.frameSprite.paintFrame(g, 0, 116, 234, 0, 0, 0);
                GameState.textFont.setPalette(0);
                GameState.textFont.drawText(g, GameUtil.getString(GameState.leftKey), 116, 234, 3);
                drawSoftKeyIcon(g, GameState.centerKey, 121, 234);
            }
            else if (GameState.screenId == 11) {
                GameState.frameSprite.paintFrame(g, 0, 116, 234, 0, 0, 0);
                GameState.textFont.setPalette(0);
                GameState.textFont.drawText(g, GameUtil.getString(GameState.leftKey), 116, 234, 3);
                drawSoftKeyIcon(g, GameState.centerKey, 121, 234);
            }
            else {
                GameState.frameSprite.paintFrame(g, 0, 26, 234, 0, 0, 0);
                GameState.textFont.setPalette(0);
                GameState.textFont.drawText(g, GameUtil.getString(GameState.leftKey), 26, 234, 3);
                drawSoftKeyIcon(g, GameState.leftKey, 26, 234);
            }
        }
        if (GameState.rightKey >= 0) {
            GameState.frameSprite.paintFrame(g, 0, 292, 234, 0, 0, 0);
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, GameUtil.getString(GameState.rightKey), 292, 234, 3);
            drawSoftKeyIcon(g, GameState.rightKey, 292, 234);
        }
        // The frame sprite's cache is released except on the title menu.
        if (!selectionMode) {
            GameState.frameSprite.releaseCache();
        }
        GameState.repaintFlags &= ~4;
    }
    
    /**
     * Back restores the saved play settings and leaves. Page keys step tutorialPage through 0 to 9
     * with wrap-around and set the swing values each page shows.
     */
    static void handleTutorialInput() {
        if (GameUtil.isKeyPressed(32768)) {
            restoreSettings();
            return;
        }
        if (GameUtil.isKeyPressed(12368)) {
            if (GameUtil.isKeyPressed(4112)) {
                --GameState.tutorialPage;
                if (GameState.tutorialPage < 0) {
                    GameState.tutorialPage = 9;
                }
            }
            if (GameUtil.isKeyPressed(8256)) {
                ++GameState.tutorialPage;
                if (GameState.tutorialPage >= 10) {
                    GameState.tutorialPage = 0;
                }
            }
            GameState.repaintFlags = -1;
            // Page 3 shows a full swing (target maxPower), page 0 an empty one, and every other
            // page half power.
            if (GameState.tutorialPage == 3) {
                GameState.viewMode = 6;
                GameState.swingPower = 0;
                GameState.swingTarget = GameState.maxPower;
            }
            else if (GameState.tutorialPage == 0) {
                GameState.viewMode = 2;
                GameState.swingPower = 0;
            }
            else {
                GameState.viewMode = 2;
                GameState.swingPower = GameState.maxPower >> 1;
            }
        }
    }
    
    /**
     * Adds an upgrade step to the packed levels, then clamps each nibble. Example: 0x1235 + 0x0003
     * = 0x1238, whose low nibble 8 is over 6, giving 0x1236.
     */
    static void adjustStats(final int value) {
        // four packed 4-bit levels, each capped at 6
        GameState.playerStats += value;
        if ((GameState.playerStats & 0xF000) > 24576) {
            GameState.playerStats = (short)(0x6000 | GameState.playerStats & 0xFFF);
        }
        if ((GameState.playerStats & 0xF00) > 1536) {
            GameState.playerStats = (short)(0x600 | GameState.playerStats & 0xF0FF);
        }
        if ((GameState.playerStats & 0xF0) > 96) {
            GameState.playerStats = (short)(0x60 | GameState.playerStats & 0xFF0F);
        }
        if ((GameState.playerStats & 0xF) > 6) {
            GameState.playerStats = (short)(6 | GameState.playerStats & 0xFFF0);
        }
    }
    
    /**
     * Draws up to eight buttons starting at scrollTop, with indices wrapping, and skips locked
     * rows without leaving a gap. Spacing fills 180 pixels: six buttons give 18 + (180 - 108) / 5
     * = 32.
     */
    static void drawTitleMenu(final Graphics g) {
        int y = 30;
        final int visibleCount = (GameState.menuCount > 8) ? 8 : GameState.menuCount;
        final int rowSpacing = 18 + (180 - 18 * visibleCount) / (visibleCount - 1);
        final int startIndex = GameState.scrollTop;
        int i = startIndex;
        while (i < startIndex + visibleCount) {
            final int wrapped = i % GameState.menuCount;
            if (!isItemLocked(wrapped)) {
                // Each later button waits another 106 pixels of slideOffset, so the buttons arrive
                // one after another; the clamp stops each at centre x 160.
                final int scrollOffset = GameState.slideOffset - (i - startIndex) * 106;
                final int clampedOffset = (scrollOffset > 0) ? 0 : scrollOffset;
                drawTitleMenuButton(g, 160 + clampedOffset, y, wrapped, wrapped == GameState.menuSelection);
                y += rowSpacing;
            }
            ++i;
        }
    }
    
    /**
     * menuHeight -1 hides the panel, and the width and height slots go back to their rest values.
     */
    static void resetView() {
        GameState.menuHeight = -1;
        GameState.menuWidth = 0;
        GameState.lastMenuHeight = -1;
        GameState.lastMenuWidth = 0;
        GameUtil.setSlotFull(3, -1, 4, 0);
        GameUtil.setSlotFull(2, 0, 4, 0);
    }
    
    /**
     * Steps the selected option by dir, wrapping inside its row of optionRanges: with a range of
     * 75..77, 77 + 1 gives 75 and 75 - 1 gives 77. A value of -1 marks a removed option, which is
     * left alone. Sound, vibration and difficulty are then read back from the string ids.
     */
    static void changeOption(final int dir) {
        final int[] values = GameState.optionValues;
        final int[][] ranges = GameState.optionRanges;
        if (values[GameState.menuSelection] == -1) {
            return;
        }
        GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
        values[GameState.menuSelection] += dir;
        if (values[GameState.menuSelection] > ranges[GameState.menuSelection][1]) {
            values[GameState.menuSelection] = ranges[GameState.menuSelection][0];
        }
        if (values[GameState.menuSelection] < ranges[GameState.menuSelection][0]) {
            values[GameState.menuSelection] = ranges[GameState.menuSelection][1];
        }
        // Sound is on only while option 0 is 78; turning it off stops any sound at once.
        GameState.soundOn = (GameState.optionValues[0] == 78);
        if (!GameState.soundOn) {
            GameState.stopSounds(false);
        }
        else if (GameState.menuId == 18) {
            GameUtil.playSound(12);
        }
        // Vibration and difficulty are updated only while their options are present (value not
        // -1).
        if (GameState.optionValues[1] >= 0) {
            GameState.vibrationOn = (GameState.optionValues[1] == 65);
        }
        GameState.vibrationOff = !GameState.vibrationOn;
        if (GameState.optionValues[2] >= 75) {
            GameState.difficulty = GameState.optionValues[2] - 75;
        }
    }
    
    static String formatPercent(final int value) {
        // Example: 45 gives "45%".
        return new StringBuffer().append("").append(value).append("%").toString();
    }
    
    /**
     * Starts the panel's open animation from size 0 toward height and width. menuTop is computed
     * from the final height, so rows keep their places while the panel grows.
     */
    static void initScrollArea(final int centerY, final int height, final int width) {
        GameState.menuHeight = 0;
        GameState.menuWidth = 0;
        GameState.lastMenuHeight = 0;
        GameState.lastMenuWidth = 0;
        GameState.menuCenterY = centerY;
        GameState.menuTop = centerY - height / 2;
        GameUtil.setSlotFull(3, 0, 4, 0);
        GameUtil.setSlotFull(3, height, 1, 512);
        GameUtil.setSlotFull(2, 0, 4, 0);
        GameUtil.setSlotFull(2, width, 1, 512);
        GameState.menuClosing = false;
    }
    
    /**
     * Keeps the selected row inside the visible window of menu screens: 8 rows on the title, 4 on
     * menus 6 and 53, and no limit on 18. Example: on menu 53 with 6 missions, going from row 3 to
     * row 4 gives scrollTop 4 - 4 + 1 = 1; wrapping from row 0 to row 5 gives 2.
     */
    static void updateScrollWindow() {
        if (!isMenuScreen()) {
            return;
        }
        int max = Integer.MAX_VALUE;
        if (GameState.menuId == 16) {
            max = 8;
        }
        else if (GameState.menuId == 6) {
            max = 4;
        }
        else if (GameState.menuId == 53) {
            max = 4;
        }
        if (GameState.menuSelection == GameState.lastSelection) {
            return;
        }
        // A fresh menu (lastSelection -1) or a selection outside the window recomputes scrollTop;
        // moves inside the window keep it.
        if (GameState.lastSelection < 0 || GameState.menuSelection >= GameState.scrollTop + max || GameState.menuSelection < GameState.scrollTop) {
            if (GameState.menuSelection > GameState.lastSelection) {
                GameState.scrollTop = GameState.menuSelection - max + 1;
                if (GameState.scrollTop < 0) {
                    GameState.scrollTop = 0;
                }
            }
            else {
                GameState.scrollTop = GameState.menuSelection;
                if (GameState.scrollTop > GameState.menuCount - max) {
                    GameState.scrollTop = GameState.menuCount - max;
                }
            }
        }
        GameState.lastSelection = GameState.menuSelection;
    }
    
    /**
     * Results screen input. While a message is up, confirm closes it and moves on; otherwise
     * confirm, or any frame for roundType 4, loads the next hole or, after the last hole,
     * announces the result or leaves the round.
     */
    static void handleResultInput() {
        if (CameraController.isMessageShown()) {
            if (!CameraController.isMessageShown() || GameUtil.isKeyPressed(81952)) {
                CameraController.clearDialog();
                // resultStage 1 means the win just completed a course; a second message follows,
                // string 305 when every course is complete and 304 otherwise.
                if (GameState.resultStage == 1) {
                    boolean cleanBoard = true;
                    for (int i = 0; i < GameState.courseCount; ++i) {
                        if (!isCompleted(i)) {
                            cleanBoard = false;
                        }
                    }
                    String text;
                    if (cleanBoard) {
                        text = GameUtil.getString(305);
                    }
                    else {
                        text = GameUtil.getString(304);
                    }
                    CameraController.showMessage(text, GameUtil.getString(183), 0, 120, 3, false, Integer.MAX_VALUE);
                    GameState.resultStage = 2;
                }
                else {
                    ensureImages();
                    GameState.titleFont.freeModuleImages(4);
                    endLevel(false);
                    // careerState 3 (every course complete) goes to the Popup scene and sets state
                    // 4, or to the title without it; otherwise the map opens, then the mission
                    // list unless this was the course-completion message.
                    if (GameState.careerState == 3) {
                        if (Popup.isAvailable()) {
                            setSoftKeys(186, -1);
                            GameUtil.setScene(16);
                            GameState.careerState = 4;
                        }
                        else {
                            openMenu(16, false);
                        }
                    }
                    else {
                        openMenu(52, false);
                        if (GameState.resultStage == 2) {
                            GameState.resultStage = 0;
                        }
                        else {
                            openMenu(53, false);
                        }
                    }
                }
            }
            return;
        }
        if (!GameUtil.isKeyPressed(81952) && GameState.roundType != 4) {
            return;
        }
        // nextHole was set by updateSelection through finishRound, so another hole means switching
        // to it and reloading scene 3.
        if (GameState.nextHole >= 0) {
            GameState.holeIndex = GameState.nextHole;
            GameState.courseIndex = GameState.nextCourse;
            GameState.turnPhase = 0;
            GameUtil.setScene(3);
        }
        else if (GameState.gameType == 5) {
            GameState.resultStage = 0;
            if (isWinCondition()) {
                CameraController.showMessage(GameUtil.getString(267), GameUtil.getString(265), 0, 120, 3, false, Integer.MAX_VALUE);
                if (isCompleted(GameState.courseIndex) && getBits(GameState.courseStates, GameState.courseIndex) == 2) {
                    GameState.resultStage = 1;
                    setCourseState(GameState.courseIndex, 3);
                }
            }
            else {
                CameraController.showMessage(GameUtil.getString(266), GameUtil.getString(264), 0, 120, 3, false, Integer.MAX_VALUE);
            }
            GameState.repaintFlags = -1;
        }
        else {
            // Other rounds end at once as won.
            ensureImages();
            GameState.titleFont.freeModuleImages(4);
            endLevel(true);
        }
    }
    
    /**
     * Drops the row extras and starts both tweens with menuClosing set, so updateMenuAnimation
     * shrinks the height first and then the width until the width goes negative and the panel is
     * hidden.
     */
    static void startMenuClose() {
        for (int i = 0; i < 18; ++i) {
            GameState.menuExtras[i] = null;
        }
        GameUtil.setSlotFull(2, -1, 1, 384);
        GameUtil.setSlotFull(3, 0, 1, 384);
        GameState.menuClosing = true;
    }
    
    static boolean isMenuScreen() {
        // The four menus whose stack entries and scrolling are based on item ids and scroll
        // windows.
        return GameState.menuId == 16 || GameState.menuId == 6 || GameState.menuId == 53 || GameState.menuId == 18;
    }
    
    /**
     * No purchase at level 5 or above, or when the price is more than money; otherwise the price
     * is held in pendingCost and confirm mode 5 asks before handleSoftKeyAction charges it.
     */
    static void tryUpgrade() {
        if (getStatLevel(GameState.menuSelection) >= 5) {
            return;
        }
        final int cost = getCost(GameState.menuSelection);
        if (cost <= GameState.money) {
            GameState.pendingCost = cost;
            setMode(5);
        }
    }
    
    /**
     * One frame of the hole intro: the portrait slides right to x 77, the cursor left to x 195,
     * and the markers right by 10 up to markerLimit. Key mask 16416 starts the hole and drops the
     * map, icon and level sprites, which ensureImages loads again later.
     */
    static void animateSlide() {
        GameState.portraitX += 5;
        GameState.cursorX -= 5;
        GameState.markerX += 10;
        if (GameState.portraitX > 77) {
            GameState.portraitX = 77;
        }
        if (GameState.cursorX < 195) {
            GameState.cursorX = 195;
        }
        if (GameState.markerX > GameState.markerLimit) {
            GameState.markerX = GameState.markerLimit;
        }
        GameState.mapCursor.setPosition(GameState.cursorX, GameState.cursorY);
        GameState.mapCursor.advance(GameState.frameTime);
        if (GameUtil.isKeyPressed(16416)) {
            GolfGame.startHole(true);
            GameUtil.setScene(5);
            GameState.mapCursor = null;
            GameState.mapSprite = null;
            GameState.iconSprite = null;
            GameState.levelSprite = null;
        }
        if (GameState.portraitX > 77 || GameState.cursorX < 195 || GameState.markerX > GameState.markerLimit) {
            GameUtil.setState(1);
        }
    }
    
    static void drawInfoScreen(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        drawPanel(g, 2, 60, 316, 140);
        // The clip is one pixel inside the panel, so scrolled text never covers its border.
        g.setClip(3, 61, 314, 138);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawWrappedTextOnce(g, GameState.infoText, GameState.infoLines, 160, GameState.infoScroll, 0, -1, 17);
    }
    
    /**
     * Both are string ids for the key labels; -1 hides that key, and drawSoftKeys tests for >= 0.
     */
    static void setSoftKeys(final int left, final int right) {
        GameState.leftKey = left;
        GameState.rightKey = right;
    }
    
    static void setMissionState(final int course, final int mission, final int state) {
        // Same 3-bit packing as courseStates, one int per course with one field per mission.
        GameState.missionStates[course] = packBits(GameState.missionStates[course], mission, state);
    }
    
    static boolean isCourseLocked(final int course) {
        // Indices outside 0..courseCount-1 count as locked.
        return course < 0 || course >= GameState.courseCount || getBits(GameState.courseStates, course) == 0;
    }
    
    /**
     * Draws one marker line from x: dots of width 1, 2 and 3 at offsets 0, 2 and 5, a 39-pixel
     * line from 9, and a 3x3 end at 48. The label is index * 100 with the unit. It goes above the
     * line when markers are at least 10 pixels apart or for the last marker; otherwise only marker
     * 0 has a label, below its line.
     */
    public static void drawDistanceMarker(final Graphics g, final int index, final int x, final int y) {
        GameUtil.setColorOf(g, GameState.markerColors[index]);
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + 1 + 1, y, 2, 1);
        g.fillRect(x + 3 + 2, y, 3, 1);
        g.fillRect(x + 6 + 3, y, 39, 1);
        g.fillRect(x + 6 + 3 + 39, y - 1, 3, 3);
        GameState.smallFont.setPalette(0);
        if (GameState.markerSpacing >= 10 || index == GameState.markerCount) {
            GameState.smallFont.drawText(g, formatCostLabel(index * 100), x + 6 + 4 + 39, y - 2, 40);
        }
        else if (index == 0) {
            GameState.smallFont.drawText(g, formatCostLabel(index * 100), x + 6 + 4 + 39, y + 2, 24);
        }
    }
    
    /**
     * Menu input by key mask: 0x8000 leaves by menu, 0x404 and 0x900 move to the previous and next
     * row, 0x1010 and 0x2040 move sideways in the grid menus or change options in menu 18, and
     * 0x14020 confirms. The row left and the row reached are both marked for repaint.
     */
    static void handleMenuInput() {
        if ((GameState.keysPressed & 0x8000) != 0) {
            switch (GameState.menuId) {
                case 6: {
                    handleMenuCommand(59);
                    break;
                }
                case 7:
                case 57: {
                    GameState.silentBack = true;
                    goBack();
                    GameState.silentBack = false;
                    break;
                }
                case 18: {
                    if (GameState.inGame) {
                        GameState.paused = false;
                    }
                    GameState.silentBack = true;
                    goBack();
                    GameState.silentBack = false;
                    break;
                }
                // Leaving the level picker after starting a new career over an old one reloads the
                // old career from storage.
                case 51: {
                    if (GameState.careerRestorePending) {
                        saveGame(false);
                        GameState.careerName = GameUtil.getString(20 + GameState.careerLevel);
                        GameState.careerRestorePending = false;
                    }
                    goBack();
                    break;
                }
                case 52:
                case 53:
                case 54:
                case 55:
                case 56: {
                    goBack();
                    break;
                }
            }
            return;
        }
        if ((GameState.keysPressed & 0x404) != 0) {
            // The mission list stops at its first and last rows; every other list wraps.
            if (53 == GameState.menuId && GameState.menuSelection <= 0) {
                GameState.menuSelection = 0;
            }
            else {
                GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
                selectPreviousItem();
                // Locked rows are stepped over, so the selection always stops on an unlocked row.
                while (isItemLocked(GameState.menuSelection)) {
                    selectPreviousItem();
                }
                GameState.repaintFlags |= (1 << 4 + GameState.menuSelection | 0x1000);
                GameState.highlightTimer = 0;
            }
        }
        else if ((GameState.keysPressed & 0x900) != 0) {
            if (53 == GameState.menuId && GameState.menuSelection >= GameState.menuCount - 1) {
                GameState.menuSelection = GameState.menuCount - 1;
            }
            else {
                GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
                advanceSelection();
                while (isItemLocked(GameState.menuSelection)) {
                    advanceSelection();
                }
                GameState.repaintFlags |= (1 << 4 + GameState.menuSelection | 0x1000);
                GameState.highlightTimer = 0;
            }
        }
        // Menus 51, 54 and 52 are grids, so the sideways masks also step the selection there.
        if (51 == GameState.menuId || 54 == GameState.menuId || 52 == GameState.menuId) {
            if ((GameState.keysPressed & 0x1010) != 0) {
                GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
                selectPreviousItem();
                while (isItemLocked(GameState.menuSelection)) {
                    selectPreviousItem();
                }
                GameState.repaintFlags |= (1 << 4 + GameState.menuSelection | 0x1000);
                GameState.highlightTimer = 0;
            }
            else if ((GameState.keysPressed & 0x2040) != 0) {
                GameState.repaintFlags |= 1 << 4 + GameState.menuSelection;
                advanceSelection();
                while (isItemLocked(GameState.menuSelection)) {
                    advanceSelection();
                }
                GameState.repaintFlags |= (1 << 4 + GameState.menuSelection | 0x1000);
                GameState.highlightTimer = 0;
            }
        }
        if (GameState.menuId == 18) {
            if ((GameState.keysPressed & 0x2040) != 0) {
                changeOption(1);
            }
            else if ((GameState.keysPressed & 0x1010) != 0) {
                changeOption(-1);
            }
        }
        if ((GameState.keysPressed & 0x14020) != 0) {
            boolean suppressClick = false;
            if (!isItemHidden(GameState.menuSelection)) {
                switch (GameState.menuId) {
                    case 6: {
                        handleMenuCommand(getItemId(GameState.menuSelection));
                        break;
                    }
                    case 7: {
                        // In confirm mode 2 the click and vibration happen before
                        // handleSoftKeyAction runs, and suppressClick stops the shared click below
                        // from repeating them.
                        if (GameState.menuSelection == 0 && GameState.confirmMode == 2) {
                            suppressClick = true;
                            GameUtil.playSound(12);
                            GameUtil.vibrate();
                        }
                        handleSoftKeyAction();
                        break;
                    }
                    case 8: {
                        applySoundChoice();
                        break;
                    }
                    case 16: {
                        handleSelect();
                        break;
                    }
                    case 18: {
                        executeAction();
                        break;
                    }
                    case 51: {
                        // Levels are 1-based, so row 0 starts level 1; the map then opens without
                        // a push, in place of the picker.
                        startLevel(GameState.menuSelection + 1);
                        openMenu(52, true);
                        GameState.repaintFlags = -1;
                        break;
                    }
                    case 52: {
                        if (isItemHidden(GameState.menuSelection)) {
                            break;
                        }
                        // Course slots open their mission list, the shop slot opens the shop, and
                        // other slots do nothing.
                        if (GameState.menuSelection < GameState.courseSlots) {
                            GameState.courseIndex = GameState.menuSelection;
                            openMenu(53, false);
                            GameState.repaintFlags = -1;
                            break;
                        }
                        if (GameState.menuSelection == GameState.shopSlot) {
                            openMenu(56, false);
                        }
                        break;
                    }
                    case 53: {
                        startMission(GameState.courseIndex, GameState.menuSelection, false);
                        // Starting a mission clears the new state of its course and of the mission
                        // itself (both set to 2) and saves.
                        if (isCourseNew(GameState.courseIndex)) {
                            setCourseState(GameState.courseIndex, 2);
                        }
                        if (isMissionNew(GameState.courseIndex, GameState.menuSelection)) {
                            setMissionState(GameState.courseIndex, GameState.menuSelection, 2);
                        }
                        saveGame(true);
                        break;
                    }
                    case 54: {
                        GameState.playerCharacter = GameState.menuSelection + 1;
                        openMenu(55, false);
                        GameState.repaintFlags = -1;
                        break;
                    }
                    case 56: {
                        tryUpgrade();
                        break;
                    }
                    case 57: {
                        // Row 0 continues the career, via the resume question when a round was
                        // saved; row 1 starts over.
                        if (GameState.menuSelection == 0) {
                            if (GameState.hasSavedRound) {
                                GameState.silentBack = true;
                                goBack();
                                GameState.silentBack = false;
                                setMode(4);
                                break;
                            }
                            openMenu(52, true);
                            break;
                        }
                        // Only an existing career is marked for reload; resetGame(false) does not
                        // save, so the old career stays stored until a new one is saved.
                        if (!GameState.noCareer) {
                            GameState.careerRestorePending = true;
                        }
                        resetGame(false);
                        openMenu(51, true);
                        break;
                    }
                }
            }
            if (GameState.menuId != 8 && GameState.leftKey != -1 && !suppressClick) {
                GameUtil.playSound(12);
                GameUtil.vibrate();
            }
        }
        // Title slide-in: +106 per frame until every button has arrived.
        if (GameState.menuId == 16 && GameState.slideOffset < 106 * GameState.menuCount) {
            GameState.slideOffset += 106;
            GameState.repaintFlags = -1;
        }
        if (GameUtil.isKeyPressed(15700)) {
            GameState.repaintFlags = -1;
        }
    }
    
    /**
     * Steps the panel's size tweens. While opening, the width moves first and the height only once
     * the width has stopped; while closing it is the other way round. Any change marks everything
     * except the soft keys (0xFFB clears bit 2) for repaint.
     */
    static void updateMenuAnimation() {
        if (GameState.menuHeight == -1) {
            return;
        }
        if (!GameState.menuClosing) {
            stepMenuWidth();
            if (GameState.menuWidth == GameState.lastMenuWidth) {
                stepMenuHeight();
            }
        }
        else {
            stepMenuHeight();
            if (GameState.menuHeight == GameState.lastMenuHeight) {
                stepMenuWidth();
            }
        }
        if (GameState.menuHeight == GameState.lastMenuHeight && GameState.menuWidth == GameState.lastMenuWidth) {
            // Closed once both tweens have settled with a negative width. menuHeight -1 means no
            // panel, which drawMenuPanel and updateMenuAnimation check first.
            if (GameState.menuWidth < 0) {
                GameState.menuClosing = false;
                GameState.menuWidth = 0;
                GameState.menuHeight = -1;
            }
        }
        else {
            GameState.repaintFlags |= 0xFFB;
        }
    }
    
    /**
     * Mission list: course icon and name on the left and a wrapped progress line beside them, then
     * four rows from scrollTop in a clipped panel, with arrows where more rows lie above or below.
     */
    static void drawMissionList(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        drawCenteredSprite(g, GameState.iconSprite, 1 + GameState.courseIds[GameState.courseIndex], 35, 70);
        GameState.textFont.drawText(g, GameUtil.getString(36 + GameState.courseIds[GameState.courseIndex]), 35, 92, 17);
        String s;
        if (countLeft() <= 1) {
            s = GameUtil.getString(305);
        }
        else if (!areAllMissionsLocked(GameState.courseCount - 1)) {
            s = GameUtil.getString(280);
        }
        else {
            s = GameUtil.getString(278);
        }
        GameState.textFont.wrapText(s, 246);
        GameState.textFont.drawWrappedText(g, s, Sprite.lineBuffer, 70, 63, 0, -1, 6);
        GameUtil.setClipRect(g, 0, GameState.menuCenterY - GameState.menuHeight / 2, 320, GameState.menuHeight);
        int y = GameState.menuTop + 4 + 3;
        final int visibleCount = 4;
        final int start = GameState.scrollTop;
        for (int j = start; j < start + visibleCount; ++j) {
            final int modJ = j % GameState.menuCount;
            drawMenuItem(g, y, modJ, modJ == GameState.menuSelection, -1, true, false);
            y += 18;
        }
        GameUtil.setClipRect(g, 0, 0, 320, 240);
        if (GameState.menuSelection != 0) {
            GameState.sprites[19].paintFrame(g, 38, 160, GameState.menuCenterY - GameState.menuHeight / 2, 0, 0, 0);
        }
        if (GameState.menuSelection != GameState.menuCount - 1) {
            GameState.sprites[19].paintFrame(g, 37, 160, GameState.menuCenterY + GameState.menuHeight / 2, 0, 0, 0);
        }
        drawStatusBar(g, 195);
        GameState.repaintFlags = 0;
    }
    
    /**
     * Starts a non-career round: holes are generated, the first unplayed one is picked through
     * updateSelection, player 0 takes slot 0 and players 1 to 9 their own slots, then scene 3
     * loads the hole.
     */
    static void startRound(final int course, final int hole, final int gameType, final int roundType) {
        GameState.roundStarted = true;
        GolfGame.enterLevel(gameType);
        GameState.roundType = roundType;
        int min = hole;
        int max = hole;
        // roundType 2 always covers all 18 holes, whatever hole is.
        if (2 == GameState.roundType) {
            min = 1;
            max = 18;
        }
        generateHoleList(course, GameState.roundType, gameType, min, max);
        updateSelection(GameState.roundType);
        GameState.holeIndex = GameState.nextHole;
        GameState.courseIndex = GameState.nextCourse;
        GolfGame.assignSlot(0, 0);
        for (int i = 1; i < 10; ++i) {
            GolfGame.assignSlot(i, i);
        }
        GameUtil.setScene(3);
    }
    
    /**
     * Quick-play input. Row 0 changes the course and row 1 the hole. Confirm on the course row
     * moves to the hole row, and confirm on the hole row starts a one-hole round; back on the hole
     * row returns to the course row.
     */
    static void handleQuickPlayInput() {
        if ((GameState.keysPressed & 0x8000) != 0) {
            if (GameState.menuSelection == 1) {
                GameState.menuSelection = 0;
            }
            else {
                goBack();
            }
            return;
        }
        int direction = 0;
        if ((GameState.keysPressed & 0x2040) != 0) {
            direction = 1;
        }
        else if ((GameState.keysPressed & 0x1010) != 0) {
            direction = -1;
        }
        if (direction != 0) {
            if (GameState.menuSelection == 1) {
                // Adding 18 keeps the value positive before the modulo: hole 0 with direction -1
                // gives 17, and 17 + 1 gives 0. Unusable holes are stepped over.
                GameState.holeIndex = (GameState.holeIndex + direction + 18) % 18;
                while (isHoleUnusable(GameState.courseIndex, GameState.holeIndex)) {
                    GameState.holeIndex = (GameState.holeIndex + direction + 18) % 18;
                }
            }
            else {
                // Java's % keeps the sign, so 0 - 1 gives -1, which the next check turns into
                // courseTotal - 1.
                GameState.courseIndex = (GameState.courseIndex + direction) % GameState.courseTotal;
                if (direction < 0 && GameState.courseIndex < 0) {
                    GameState.courseIndex = GameState.courseTotal - 1;
                }
                if (direction > 0 && GameState.courseIndex >= GameState.courseTotal) {
                    GameState.courseIndex = 0;
                }
            }
        }
        if ((GameState.keysPressed & 0x14020) != 0) {
            if (GameState.menuSelection == 1) {
                // The hole is passed 1-based because generateHoleList subtracts 1; roundType 0
                // with equal bounds gives exactly this hole.
                startRound(GameState.courseIndex, GameState.holeIndex + 1, 1, 0);
            }
            else {
                GameState.menuSelection = 1;
            }
        }
    }
    
    static void emptyStep() {
    }
    
    static void openHelp() {
        // Records always open on page 0, the best scores.
        GameState.recordPage = 0;
        openMenu(62, false);
    }
    
    /**
     * Four stat rows 11 pixels apart: a label, a progress bar from x + 80, and the value (level +
     * 5) * 10 in front of it, so level 2 shows 70. Levels come from opponent column 2, from column
     * 0 on the level picker, or from playerStats.
     */
    static void drawStats(final Graphics g, final int x, final int y, final boolean opponent) {
        int code;
        if (opponent) {
            code = GolfGame.getOpponentData(GameState.menuSelection + 1, 2);
        }
        else if (GameState.menuId == 51) {
            code = GolfGame.getOpponentData(GameState.menuSelection + 1, 0);
        }
        else {
            code = GameState.playerStats;
        }
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, GameUtil.getString(208), x, y + 1, 20);
        GameState.textFont.drawText(g, GameUtil.getString(209), x, y + 12, 20);
        GameState.textFont.drawText(g, GameUtil.getString(210), x, y + 23, 20);
        GameState.textFont.drawText(g, GameUtil.getString(211), x, y + 34, 20);
        int dy = 0;
        final int barX = x + 80;
        final int percent = GolfGame.toPercentScale(GameUtil.bits0(code));
        int bonus = (GameUtil.bits0(code) + 5) * 10;
        drawProgressBar(g, 0, percent, barX, y + dy);
        GameState.textFont.drawText(g, new StringBuffer().append("").append(bonus).toString(), barX - 1, y + dy + 1, 24);
        dy += 11;
        GolfGame.toPercentScale(GameUtil.nibbleBits(code));
        drawProgressBar(g, 1, GolfGame.toPercentScale(GameUtil.nibbleBits(code)), barX, y + dy);
        bonus = (GameUtil.nibbleBits(code) + 5) * 10;
        GameState.textFont.drawText(g, new StringBuffer().append("").append(bonus).toString(), barX - 1, y + dy + 1, 24);
        dy += 11;
        GolfGame.toPercentScale(GameUtil.bits8(code));
        drawProgressBar(g, 2, GolfGame.toPercentScale(GameUtil.bits8(code)), barX, y + dy);
        bonus = (GameUtil.bits8(code) + 5) * 10;
        GameState.textFont.drawText(g, new StringBuffer().append("").append(bonus).toString(), barX - 1, y + dy + 1, 24);
        dy += 11;
        GolfGame.toPercentScale(GameUtil.bits12(code));
        drawProgressBar(g, 3, GolfGame.toPercentScale(GameUtil.bits12(code)), barX, y + dy);
        bonus = (GameUtil.bits12(code) + 5) * 10;
        GameState.textFont.drawText(g, new StringBuffer().append("").append(bonus).toString(), barX - 1, y + dy + 1, 24);
    }
    
    /**
     * Starts a career mission with level type 5. restore rebuilds the round from savedRound and
     * ignores course and mission; otherwise holes come from the mission row (column 5 the round
     * type, 6 and 7 the hole range) and the new round is saved at once.
     */
    static void startMission(final int course, final int mission, final boolean restore) {
        GameState.roundStarted = true;
        GolfGame.enterLevel(5);
        // holeIndex -1 until updateSelection picks the first unplayed slot.
        GameState.holeIndex = -1;
        if (restore) {
            GameState.courseIndex = GameState.savedRound[1];
            GameState.missionIndex = GameState.savedRound[0];
            GameState.holeCount = GameState.savedRound[2];
            for (int i = 0; i < 18; ++i) {
                GameState.holeList[i] = (byte)GameState.savedRound[3 + i];
            }
            GameState.roundType = GameState.missions[GameState.courseIndex][GameState.missionIndex][5];
        }
        else {
            GameState.missionIndex = mission;
            GameState.roundType = GameState.missions[course][GameState.missionIndex][5];
            generateHoleList(course, GameState.roundType, GameState.gameType, GameState.missions[course][GameState.missionIndex][6], GameState.missions[course][GameState.missionIndex][7]);
        }
        updateSelection(GameState.roundType);
        GameState.holeIndex = GameState.nextHole;
        GameState.courseIndex = GameState.nextCourse;
        GameState.playerCharacter = GameState.careerLevel;
        GolfGame.assignSlot(0, 0);
        if (restore) {
            for (int i = 1; i < 10; ++i) {
                // Slot values are masked the same way as in saveRoundState.
                GolfGame.assignSlot(i, GameState.savedRound[231 + i] & 0xFFFFFFF);
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 18; ++j) {
                    GameState.holeScores[i][j] = (byte)GameState.savedRound[21 + i * 18 + j];
                }
            }
            for (int i = 0; i < 10; ++i) {
                GameState.totalScores[i] = GameState.savedRound[201 + i];
            }
            for (int i = 0; i < 10; ++i) {
                GameState.playerExtras[i] = (byte)GameState.savedRound[211 + i];
            }
        }
        else {
            // New rounds first put every opponent in slot value 10, then the player count of the
            // round type decides who plays: one stored opponent for 2 players, or players 1 to 9
            // for 10.
            for (int i = 1; i < 10; ++i) {
                GolfGame.assignSlot(i, 10);
            }
            final int players = GolfGame.getPlayerCount(GameState.roundType);
            if (players == 2) {
                for (int i = 1; i < 2; ++i) {
                    GolfGame.assignSlot(i, GolfGame.getStoredEntry(GameState.courseIndex, GameState.missionIndex));
                }
            }
            else if (players == 10) {
                for (int i = 1; i < 10; ++i) {
                    GolfGame.assignSlot(i, i);
                }
            }
            saveRoundState();
        }
        GameUtil.setScene(3);
        GameState.reloadNeeded = true;
    }
    
    /**
     * The slot name without its first word, through GolfGame.stripFirstWord.
     */
    static String getPlayerLabel(final int player, final int row) {
        final String name = GolfGame.getSlotName(player);
        GameState.textFont.measureText(name);
        return GolfGame.stripFirstWord(name);
    }
    
    static void advanceMissionState(final int course, final int mission) {
        // Mission states per course: 0 isMissionLocked, 1 isMissionNew, 3 isCellMarked, 4
        // isCellCleared. Both 1 and 2 count for isMissionOpen.
        for (int i = 0; i < GameState.missions[course].length; ++i) {
            if (i == mission) {
                // The state moves up one step and stops at 4: 1 (new) to 2, 2 to 3 (first win), 3
                // to 4.
                int state = getBits(GameState.missionStates[course], i) + 1;
                if (state > 4) {
                    state = 4;
                }
                setMissionState(course, i, state);
                // Completing a course with this first win opens the next one: its points start at
                // 0 and this method runs on its mission 0, moving that mission up one state.
                if (isCompleted(course) && state == 3 && course < GameState.courseCount - 1) {
                    GameState.coursePoints[course + 1] = 0;
                    advanceMissionState(course + 1, 0);
                }
            }
            else if (GameState.coursePoints[course] >= GameState.missions[course][i][1] && isMissionLocked(course, i)) {
                setMissionState(course, i, 1);
                if (isCourseLocked(course)) {
                    setCourseState(course, 1);
                }
            }
        }
        updateProgress();
    }
    
    /**
     * Bottom status bar: a filled strip at y, then the text for getStatusTextId. Text narrower
     * than 316 pixels is centred; longer text scrolls from tickerX, which resets whenever the text
     * id changes.
     */
    static void drawStatusBar(final Graphics g, int y) {
        final int textId = getStatusTextId();
        if (GameState.tickerTextId != textId) {
            GameState.tickerTextId = textId;
            resetTicker();
        }
        g.setColor(8266);
        g.fillRect(0, y, 320, 12);
        if (GameState.tickerTextId < 0) {
            return;
        }
        String message = GameUtil.getString(GameState.tickerTextId);
        // In the mission list "*" becomes the stored opponent's name for the selected mission; on
        // the map, with text 202, the course name of the slot before the selected one.
        if (GameState.menuId == 53) {
            final int pos = message.indexOf("*");
            if (pos >= 0) {
                message = new StringBuffer().append(message.substring(0, pos)).append(GameUtil.getString(20 + GolfGame.getStoredEntry(GameState.courseIndex, GameState.menuSelection))).append(message.substring(pos + 1, message.length())).toString();
            }
        }
        else if (GameState.menuId == 52 && GameState.tickerTextId == 202) {
            final int pos = message.indexOf("*");
            if (pos >= 0) {
                message = new StringBuffer().append(message.substring(0, pos)).append(GameUtil.getString(36 + GameState.courseIds[GameState.menuSelection - 1])).append(message.substring(pos + 1, message.length())).toString();
            }
        }
        GameState.textFont.setPalette(0);
        GameState.textFont.measureText(message);
        y += 6;
        // text wider than the bar scrolls as a ticker
        if (Sprite.textWidth < 316) {
            GameState.textFont.drawText(g, message, 160, y, 3);
        }
        else {
            GameState.textFont.drawText(g, message, GameState.tickerX, y, 6);
        }
        // Ticker step: 2 pixels left per frame, restarting at x 320 once the whole text is off the
        // left edge.
        scrollText(Sprite.textWidth);
    }
    
    static void setHoleSlot(final int slot, final int hole, final boolean played) {
        // holeList byte: the low 7 bits are the hole number (0..127), and bit 7 (128) is set when
        // played is false. isHolePlayed is true only while that bit is clear, and
        // findNextHoleSlot returns the first slot with it set.
        GameState.holeList[slot] = (byte)(hole & 0x7F);
        GameState.holeList[slot] |= played ? 0 : 128;
    }
    
    /**
     * True when every mission of the course is in state 3 or 4; a course with no missions also
     * counts as completed.
     */
    static boolean isCompleted(final int course) {
        for (int i = 0; i < GameState.missions[course].length; ++i) {
            if (!isCellMarked(course, i) && !isCellCleared(course, i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Moves the selection down, wrapping from the last row to 0.
     */
    static void advanceSelection() {
        ++GameState.menuSelection;
        if (GameState.menuSelection >= GameState.menuCount) {
            GameState.menuSelection = 0;
        }
        setSelection(GameState.menuSelection);
    }
    
    /**
     * Counts holes where player 0's score is higher than player 1's, takes ties out of the count,
     * and needs more than half of the rest. Three holes with two such holes give 2 ≥ 3 / 2 + 1 =
     * 2, which is true.
     */
    static boolean hasMajority() {
        int turns = getTurnCount();
        int win = 0;
        for (int i = 0; i <= GameState.currentHole; ++i) {
            if (GameState.holeScores[0][i] > GameState.holeScores[1][i]) {
                ++win;
            }
            else if (GameState.holeScores[0][i] == GameState.holeScores[1][i]) {
                --turns;
            }
        }
        return win >= turns / 2 + 1;
    }
    
    /**
     * 127 minus the sum of every mission rank: ranks summing to 100 leave 27. At 1 or below the
     * value is fixed to 1 if the last mission of the last course is won (state 3 or 4) and to 2
     * otherwise.
     */
    public static int countLeft() {
        int assets = 127;
        for (int i = 0; i < GameState.missionRanks.length; ++i) {
            for (int j = 0; j < GameState.missionRanks[i].length; ++j) {
                assets -= GameState.missionRanks[i][j];
            }
        }
        if (assets <= 1) {
            final boolean won = isCellMarked(GameState.courseCount - 1, GameState.missions[GameState.courseCount - 1].length - 1) || isCellCleared(GameState.courseCount - 1, GameState.missions[GameState.courseCount - 1].length - 1);
            assets = (won ? 1 : 2);
        }
        return assets;
    }
    
    /**
     * End-of-round bookkeeping for careers: the round bonus, best scores, match wins, and
     * under-par counts for the current hole.
     */
    static void finishTurn(final boolean playerControlled) {
        if (GameState.noCareer) {
            return;
        }
        if (GameState.roundBonus > 0) {
            addScore(GameState.roundBonus);
        }
        if (playerControlled) {
            int index = -1;
            // Only roundType 0 with hole range 1..9, 10..18 or 1..18 has a best-score column (0, 1
            // and 2 in drawBestScores).
            if (GameState.roundType == 0) {
                final int minTurn = GameState.missions[GameState.courseIndex][GameState.missionIndex][6];
                final int maxTurn = GameState.missions[GameState.courseIndex][GameState.missionIndex][7];
                if (minTurn == 1 && maxTurn == 9) {
                    index = 0;
                }
                else if (minTurn == 10 && maxTurn == 18) {
                    index = 1;
                }
                else if (minTurn == 1 && maxTurn == 18) {
                    index = 2;
                }
            }
            // Lower is better. Integer.MAX_VALUE, set by resetScores, means no score yet, and
            // drawBestScores leaves such cells blank.
            if (index >= 0 && GameState.bestScores[GameState.courseIndex][index] > GameState.totalScores[0]) {
                GameState.bestScores[GameState.courseIndex][index] = GameState.totalScores[0];
            }
            // stats[5] counts won two-player rounds.
            if (isWinCondition() && GolfGame.getPlayerCount(GameState.roundType) == 2) {
                ++GameState.stats[5];
            }
        }
        // A hole score of -1, -2 or -3 against par adds to stats 0, 1 or 2, the first three
        // records rows.
        final byte last = GameState.holeScores[0][GameState.currentHole];
        if (last == -1) {
            ++GameState.stats[0];
        }
        else if (last == -2) {
            ++GameState.stats[1];
        }
        else if (last == -3) {
            ++GameState.stats[2];
        }
    }
    
    /**
     * Back leaves the records; the page keys flip recordPage between 0 and 1 with wrap-around and
     * force a repaint.
     */
    static void handleRecordsInput() {
        if (GameUtil.isKeyPressed(32768)) {
            goBack();
            GameState.repaintFlags = -1;
            return;
        }
        if (GameUtil.isKeyPressed(12368)) {
            if (GameUtil.isKeyPressed(4112)) {
                --GameState.recordPage;
                if (GameState.recordPage < 0) {
                    GameState.recordPage = 1;
                }
            }
            if (GameUtil.isKeyPressed(8256)) {
                ++GameState.recordPage;
                if (GameState.recordPage >= 2) {
                    GameState.recordPage = 0;
                }
            }
            GameState.repaintFlags = -1;
        }
    }
    
    /**
     * Hole intro frame: the minimap at the portrait position with the cup mark, the map cursor,
     * the course icon, distance markers, and the hole card once the portrait has arrived at x 77.
     * The prompt blinks only while no key is held.
     */
    static void drawResultSlide(final Graphics g) {
        GameUtil.setClipRect(g, 0, 0, 320, 240);
        GameState.frameSprite.paintFrame(g, 3, 160, 120, 0, 0, 0);
        GameState.frameSprite.paintFrame(g, 7, 265, 175, 0, 0, 0);
        g.drawImage(GameState.minimapImage, GameState.portraitX, GameState.portraitY, 6);
        // The cup mark's position is the minimap offset plus the portrait position, lifted by half
        // the minimap height.
        final int targetX = GameState.minimapTargetX + GameState.portraitX;
        final int targetY = GameState.minimapTargetY + GameState.portraitY - (GameState.minimapHeight >> 1);
        GameState.sprites[19].paintFrame(g, 34, targetX, targetY, 0, 0, 0);
        GameState.mapCursor.paint(g);
        GameState.iconSprite.paintFrame(g, 1 + GameState.courseIds[GameState.courseIndex], 87, 29, 0, 0, 0);
        for (int i = 0; i <= GameState.markerCount; ++i) {
            drawDistanceMarker(g, i, GameState.markerX, GameState.markerY - GameState.markerSpacing * i);
        }
        if (GameState.portraitX >= 77) {
            drawHoleCard(g, GameState.currentHole, 168, 24, 65, 50);
        }
        if (GameState.keysHeld == 0 && GameUtil.getCounter() % 15 < 7) {
            GameState.titleFont.setPalette(0);
            final String s = GameUtil.getString(83);
            GameState.titleFont.wrapText(s, 310);
            GameState.titleFont.drawWrappedText(g, s, Sprite.lineBuffer, 160, 235, 0, -1, 33);
        }
    }
    
    static void openMainMenu() {
        // Opens the in-game menu with camera and panel reset.
        CameraController.reset();
        resetView();
        openMenu(6, false);
    }
    
    static int getTurnCount() {
        // The hole count of the round doubles as the number of turns for the tables and match
        // rules.
        return GameState.holeCount;
    }
    
    /**
     * Four rows of the in-game menu from scrollTop, 18 pixels apart, inside the panel's clip; the
     * index wraps with %.
     */
    static void drawMainMenuItems(final Graphics g) {
        GameUtil.setClipRect(g, 0, GameState.menuCenterY - GameState.menuHeight / 2, 320, GameState.menuHeight);
        int y = GameState.menuTop + 4 + 1;
        final int visibleCount = 4;
        final int start = GameState.scrollTop;
        int j = start;
        while (j < start + visibleCount) {
            final int modJ = j % GameState.menuCount;
            drawMenuItem(g, y, modJ, modJ == GameState.menuSelection, -1, true, false);
            y += 18;
            ++j;
        }
        GameUtil.setClipRect(g, 0, 0, 320, 240);
    }
    
    /**
     * Sets up the hole intro: starting positions, distance markers and the minimap sprite from
     * "/mnmp". The animation index is courseId * 18 + hole, one per hole of each course.
     * setState(1) then hands the frames to animateSlide.
     */
    static void initResultSlide() {
        GameState.portraitX = 0;
        GameState.portraitY = 138;
        GameState.cursorX = 320;
        GameState.cursorY = 120;
        GameState.markerLimit = 77 + GameState.minimapWidth;
        GameState.markerX = 0;
        GameState.markerY = 138 + GameState.minimapStartY - GameState.minimapHeight / 2;
        // Subtraction binds tighter than shift: (ball y - cup y) >> 17. A difference of 400 << 16
        // gives 200.
        final int distance = GameState.ballPosition[1] - GameState.cupPosition[1] >> 16 >> 1;
        // One marker per 100 units, rounding up when more than 50 remain: 260 gives 2, then 3. At
        // most 7 are drawn.
        GameState.markerCount = distance / 100;
        if (distance % 100 > 50) {
            ++GameState.markerCount;
        }
        // Pixels per 100 units on the minimap: an offset of 52 at distance 260 gives 20. A
        // distance of 0 gives 0.
        GameState.markerSpacing = distance == 0 ? 0 : GameState.minimapTargetOffsetY * 100 / distance;
        if (GameState.markerCount > 7) {
            GameState.markerCount = 7;
        }
        GameUtil.loadPackedData("/mnmp");
        GameState.mapSprite = new Sprite();
        GameState.mapSprite.load(GameUtil.getResourceBytes(0), 0);
        GameState.mapSprite.buildModuleImages(0, 0, -1, -1);
        GameState.mapCursor = new Cursor(GameState.mapSprite, 0, 0, null);
        final int animation = GameState.courseIds[GameState.courseIndex] * 18 + GameState.holeIndex % 18;
        GameState.mapCursor.setSequenceIndex(animation);
        GameState.mapCursor.setPosition(GameState.cursorX, GameState.cursorY);
        GameUtil.resetStreamTables();
        GameUtil.setState(1);
    }
    
    /**
     * Ignores both arguments and returns 0.
     */
    static int alwaysZero(final int a, final int b) {
        return 0;
    }
    
    /**
     * Human players only: the value goes to money and to stats[6], the running total shown on the
     * records page.
     */
    public static void addScore(final int value) {
        if (!GolfGame.isHuman(GameState.currentPlayer)) {
            return;
        }
        GameState.money += value;
        GameState.stats[6] += value;
    }
    
    /**
     * Leaves a round: releases the level, stops the music, asks for the jingle after a win with
     * sound on, saves, then returns to menu stack entry 1 (the stack top is forced to 1 before
     * goBack pops it).
     */
    static void endLevel(final boolean won) {
        GolfGame.releaseLevel();
        GameUtil.stopMidi();
        if (won && GameState.soundOn) {
            GameState.resultJingle = true;
        }
        saveGame(true);
        GameState.menuStackTop = 1;
        // A loss returns without the title music.
        if (!won) {
            GameState.silentBack = true;
        }
        goBack();
        GameState.silentBack = false;
        GameState.imagesReady = true;
        // The selection is set back to 0 if the rebuilt menu has fewer rows.
        if (GameState.menuSelection >= GameState.menuCount) {
            GameState.menuSelection = 0;
        }
    }
    
    /**
     * True when no mission of the course is unlocked; a course with no missions also gives true.
     */
    static boolean areAllMissionsLocked(final int course) {
        for (int i = 0; i < GameState.missions[course].length; ++i) {
            if (!isMissionLocked(course, i)) {
                return false;
            }
        }
        return true;
    }
    
    static void drawBackground(final Graphics g) {
        g.drawImage(GameState.bufferImage, 0, 0, 0);
    }
    
    /**
     * Moves the ticker 2 pixels left; once it is past -width, the text's right end has left the
     * screen and it restarts at 320.
     */
    static void scrollText(final int width) {
        GameState.tickerX -= 2;
        if (GameState.tickerX < -width) {
            GameState.tickerX = 320;
        }
    }
    
    static void setItemHidden(final int slot, final boolean hidden) {
        // Bit 31 marks a hidden row; the mask forms differ only in that bit.
        if (hidden) {
            GameState.menuItems[slot] |= 0x80000000;
        }
        else {
            GameState.menuItems[slot] &= 0x7FFFFFFF;
        }
    }
    
    static boolean isCourseNew(final int course) {
        // State 1 is new; it becomes 2 when a mission of the course is first started.
        return course >= 0 && course < GameState.courseCount && getBits(GameState.courseStates, course) == 1;
    }
    
    /**
     * Shop: money at the top, then one row per stat with its name, string 212 and the level shown
     * as 5 + level + 1 (level 2 shows 8), with the price on the right. Level 5 (10 in total) greys
     * the row and hides its price.
     */
    static void drawShopScreen(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, new StringBuffer().append(GameUtil.getString(207)).append(formatScore(GameState.money)).toString(), 7, 28, 20);
        GameUtil.setClipRect(g, 0, GameState.menuCenterY - GameState.menuHeight / 2, 320, GameState.menuHeight);
        int y = GameState.menuTop + 4 + 5;
        final int labelX = 43;
        int selectedLevel = 5;
        for (int i = 0; i < GameState.menuCount; ++i) {
            final int bit = 1 << 4 + i;
            if (i == GameState.menuSelection) {
                GameState.frameSprite.paintFrame(g, 1, 160, y - 7, 0, 0, 0);
                GameState.menuFont.setPalette(1);
            }
            else {
                GameState.menuFont.setPalette(0);
            }
            final int cost = getCost(i);
            final int level = 5 + getStatLevel(i);
            if (i == GameState.menuSelection) {
                selectedLevel = level;
            }
            int displayLevel = level + 1;
            if (level >= 10) {
                displayLevel = 10;
            }
            final boolean maxed = level >= 10;
            if (maxed) {
                GameState.menuFont.setPalette(2);
            }
            GameState.menuFont.drawText(g, new StringBuffer().append(GameUtil.getString(getItemId(i))).append(GameUtil.getString(212)).append(displayLevel).toString(), labelX, y - 3, 20);
            if (!maxed) {
                // Price palettes: 0 and 3 for affordable rows, 2 and 1 for ones money cannot
                // cover, the first of each pair for the selected row.
                if (cost <= GameState.money) {
                    if (i == GameState.menuSelection) {
                        GameState.textFont.setPalette(0);
                    }
                    else {
                        GameState.textFont.setPalette(3);
                    }
                }
                else if (i == GameState.menuSelection) {
                    GameState.textFont.setPalette(2);
                }
                else {
                    GameState.textFont.setPalette(1);
                }
                GameState.textFont.drawText(g, formatScore(cost), 272, y, 24);
            }
            GameState.repaintFlags &= ~bit;
            y += 18;
        }
        GameUtil.setClipRect(g, 0, 148, 320, 92);
        drawStats(g, 29, 150, false);
        // blinking preview of the next upgrade level
        if ((GameState.frameCount & 0x3) < 2 && selectedLevel < 10) {
            final int offset = GameState.menuSelection * 11;
            drawProgressBar(g, GameState.menuSelection, GolfGame.toPercentScale(selectedLevel - 5 + 1), 109, 150 + offset);
        }
        GameUtil.setClipRect(g, 0, 0, 320, 240);
    }
    
    /**
     * Chooses the ticker text id for the current menu and selection, or -1 for none. The map has
     * its own texts, the pickers use 273 + selection, quick play uses 306 and 307, and other menus
     * go by item id.
     */
    static int getStatusTextId() {
        if (GameState.menuId == 52) {
            if (GameState.menuSelection < 0) {
                return -1;
            }
            if (GameState.menuSelection == GameState.shopSlot) {
                return 204;
            }
            if (isItemHidden(GameState.menuSelection)) {
                return 203;
            }
            return 201;
        }
        else {
            if (GameState.menuId == 51 || GameState.menuId == 54) {
                return 273 + GameState.menuSelection;
            }
            if (GameState.menuId == 55) {
                if (GameState.menuSelection == 0) {
                    return 306;
                }
                return 307;
            }
            else {
                final int id = getItemId(GameState.menuSelection);
                switch (id) {
                    case 10: {
                        return 187;
                    }
                    case 11: {
                        return 188;
                    }
                    case 12: {
                        return 189;
                    }
                    case 13: {
                        return 190;
                    }
                    case 16: {
                        return 193;
                    }
                    case 15: {
                        return 191;
                    }
                    case 72: {
                        return 192;
                    }
                    case 73: {
                        return 313;
                    }
                    case 68: {
                        return 308;
                    }
                    case 69: {
                        return 309;
                    }
                    case 70: {
                        return 310;
                    }
                    case 74: {
                        return 312;
                    }
                    case 71: {
                        return 311;
                    }
                    default: {
                        // Mission labels in 222..262 take the string that follows them, unless
                        // hidden, which shows 81.
                        if (id >= 222 && id <= 262) {
                            if (isItemHidden(GameState.menuSelection)) {
                                return 81;
                            }
                            return id + 1;
                        }
                        else {
                            return 195;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Per-frame menu update: secret codes on the title and in-game menus, input by menuId, then
     * scroll window, selection sound and panel animation, in that order, so each sees the
     * selection changed by this frame's input.
     */
    static void updateMenu() {
        if (GameState.menuId == 16 || GameState.menuId == 6) {
            GameUtil.checkSecretCodes();
        }
        switch (GameState.menuId) {
            case -1: {
                // 9999 leaves the menus for scene 12 once the panel is gone; any other pending
                // menu opens when the height has closed to 0 or less, with its stored selection.
                if (GameState.pendingMenu == 9999) {
                    if (GameState.menuHeight < 0) {
                        resetView();
                        GameUtil.setScene(12);
                    }
                    break;
                }
                if (GameState.menuHeight <= 0) {
                    resetView();
                    GameState.menuId = GameState.pendingPrevMenu;
                    openMenu(GameState.pendingMenu, GameState.pendingKeepStack);
                    if (GameState.pendingSelection != -1) {
                        setSelection(GameState.pendingSelection);
                    }
                }
                break;
            }
            case 13: {
                handleResultInput();
                break;
            }
            case 16: {
                // Menu 16 then falls through into the default case.
                if ((GameState.keysPressed & 0xD04) != 0) {
                    GameState.repaintFlags = -1;
                }
                // falls through
            }
            default: {
                if (GameState.inGame) {
                    GameState.repaintFlags = -1;
                }
                handleMenuInput();
                break;
            }
            case 52:
            case 53: {
                // The left key appears only when the selected map or mission row is not hidden,
                // and the soft keys are refreshed only when that changes.
                int key = -1;
                if (!isItemHidden(GameState.menuSelection)) {
                    key = 185;
                }
                if (GameState.leftKey != key) {
                    setSoftKeys(key, 184);
                    GameState.repaintFlags = -1;
                }
                handleMenuInput();
                break;
            }
            case 55: {
                handleQuickPlayInput();
                break;
            }
            case 56: {
                // In the shop the left key shows only when the selected stat is both affordable
                // and below level 5, the same test tryUpgrade uses.
                int key = -1;
                if (getCost(GameState.menuSelection) <= GameState.money && getStatLevel(GameState.menuSelection) < 5) {
                    key = 185;
                }
                if (GameState.leftKey != key) {
                    setSoftKeys(key, 184);
                    GameState.repaintFlags = -1;
                }
                handleMenuInput();
                break;
            }
            case 60: {
                handleTutorialInput();
                break;
            }
            case 61: {
                handleInputScroll();
                break;
            }
            case 62: {
                handleRecordsInput();
                break;
            }
        }
        updateScrollWindow();
        playSelectSound();
        updateMenuAnimation();
    }
    
    static void emptyHook() {
    }
    
    /**
     * Best-score table: course names at x 106, and the three columns (0, 1 and 2, centred at 221,
     * 256 and 291) filled by finishTurn. Unset entries stay blank.
     */
    static void drawBestScores(final Graphics g) {
        final int x = 10;
        final int y0 = 82;
        final int w = 300;
        final int h = 75;
        drawPanel(g, x, y0, w, h);
        g.setColor(13421772);
        g.fillRect(204, 82, 1, 75);
        g.fillRect(239, 82, 1, 75);
        g.fillRect(274, 82, 1, 75);
        int y = 92;
        GameState.textFont.setPalette(1);
        GameState.textFont.drawText(g, GameUtil.getString(17), 106, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(298), 221, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(299), 256, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(103), 291, y, 17);
        g.fillRect(x, y + GameState.textFont.getLineHeight() - 5, w, 1);
        y += GameState.textFont.getLineHeight() + 8;
        for (int i = 0; i < GameState.courseCount; ++i) {
            GameState.textFont.setPalette(0);
            GameState.textFont.drawText(g, GameUtil.getString(36 + GameState.courseIds[i]), 106, y, 17);
            if (GameState.bestScores[i][0] != Integer.MAX_VALUE) {
                GameState.textFont.drawText(g, formatSigned(GameState.bestScores[i][0]), 221, y, 17);
            }
            if (GameState.bestScores[i][1] != Integer.MAX_VALUE) {
                GameState.textFont.drawText(g, formatSigned(GameState.bestScores[i][1]), 256, y, 17);
            }
            if (GameState.bestScores[i][2] != Integer.MAX_VALUE) {
                GameState.textFont.drawText(g, formatSigned(GameState.bestScores[i][2]), 291, y, 17);
            }
            y += 13;
        }
    }
    
    /**
     * Draws a bordered panel clipped to its own rectangle. Outside screens 3 and 4 and outside
     * play, the background is restored under it first. Example: corner 6 and a 100x40 panel at
     * (0,0) fill rows 6 to 33 fully, and rows 0 to 5 and 34 to 39 only between x 6 and 93.
     */
    public static void drawPanel(final Graphics g, final int x0, final int y0, final int width, final int height) {
        g.setClip(x0, y0, width, height);
        if (GameState.screenId != 4 && !GameState.inGame && GameState.screenId != 3) {
            g.drawImage(GameState.bufferImage, 0, 0, 0);
        }
        final int cornerSize = GameState.cornerSprite.getFrameWidth(0);
        final int w = cornerSize;
        final int h = cornerSize;
        setPaintColor(-939515830);
        fillScreenRect(g, x0, y0 + h, width, height - (h << 1));
        fillScreenRect(g, x0 + w, y0, width - (h << 1), w);
        fillScreenRect(g, x0 + w, y0 + height - h, width - (h << 1), w);
        // The same corner frame is drawn with transforms 0 to 3 for the four corners.
        GameState.cornerSprite.paintFrame(g, 0, x0, y0, 0, 0, 0);
        GameState.cornerSprite.paintFrame(g, 0, x0, y0 + height, 2, 0, 0);
        GameState.cornerSprite.paintFrame(g, 0, x0 + width, y0, 1, 0, 0);
        GameState.cornerSprite.paintFrame(g, 0, x0 + width, y0 + height, 3, 0, 0);
        GameState.cornerSprite.releaseCache();
        g.setColor(13421772);
        g.drawLine(x0, y0 + h, x0, y0 + height - h - 1);
        g.drawLine(x0 + width - 1, y0 + h, x0 + width - 1, y0 + height - h - 1);
        g.drawLine(x0 + w, y0, x0 + width - w - 1, y0);
        g.drawLine(x0 + w, y0 + height - 1, x0 + width - w - 1, y0 + height - 1);
        // The clip is set to the full screen on exit, dropping the caller's clip.
        g.setClip(0, 0, 320, 240);
    }
    
    /**
     * Pops the menu stack: the stored menu reopens without a push, its selection is restored and
     * copied to pendingSelection, and the stack top drops by one. The title music plays when
     * returning to the title from menu 16 or 56 with sound on and silentBack off.
     */
    static void goBack() {
        openMenu(GameState.menuStackIds[GameState.menuStackTop], true);
        if (GameState.menuStackIds[GameState.menuStackTop] == 16 && !GameState.silentBack && GameState.soundOn && !isNotSpecial()) {
            GameUtil.playMidi(22);
        }
        int index;
        // Menu screens stored an item id, not an index, because the list can be rebuilt with
        // entries removed. findItemSlot maps the id back and falls to 0 when it is gone.
        if (isMenuScreen()) {
            index = findItemSlot(GameState.menuStackSelections[GameState.menuStackTop]);
        }
        else {
            index = GameState.menuStackSelections[GameState.menuStackTop];
        }
        setSelection(index);
        GameState.pendingSelection = index;
        GameState.soundedSelection = GameState.menuSelection;
        --GameState.menuStackTop;
    }
    
    /**
     * Saves nine play settings in the order restoreSettings reads them, then sets up the
     * tutorial's demo view: view mode 2, aim mode 1, no power, club 1 and a maximum power of 100
     * << 16.
     */
    static void openSettings() {
        GameState.savedSettings[0] = GameState.viewMode;
        GameState.savedSettings[1] = GameState.aimMode;
        GameState.savedSettings[2] = GameState.viewSetting;
        GameState.savedSettings[3] = GameState.playerAnimator.sequenceIndex;
        GameState.savedSettings[4] = GameState.currentPlayer;
        GameState.savedSettings[5] = GameState.swingPower;
        GameState.savedSettings[6] = GameState.swingTarget;
        GameState.savedSettings[7] = GameState.clubIndex;
        GameState.savedSettings[8] = GameState.maxPower;
        GameState.viewMode = 2;
        GameState.swingPower = 0;
        GameState.aimMode = 1;
        GolfGame.setViewSetting(4);
        GolfGame.resetCamera();
        GameState.sprites[16].setPalette(4);
        GameState.clubIndex = 1;
        GameState.maxPower = 100 << 16;
        GameState.tutorialPage = 0;
        openMenu(60, false);
    }
    
    static boolean isMissionNew(final int course, final int mission) {
        // State 1: unlocked and not yet started.
        return getBits(GameState.missionStates[course], mission) == 1;
    }
    
    static boolean isHoleUnusable(final int course, final int hole) {
        // Negative indices and hole numbers of 36 or more always count as free. generateHoleList
        // relies on this, because its -1 start value must pass this test to enter the draw loop.
        if (hole < 0 || course < 0 || GameState.holeNumber(course, hole) >= 36) {
            return true;
        }
        // Same two-ints-per-course layout as setHoleState. A field of 0 is free.
        return getBits(GameState.holeStates[course * 2 + hole / 9], hole % 9) == 0;
    }
    
    /**
     * Hole card: a panel with course name and hole name, then the distance to the cup (in screen
     * 15 only) and par. The current hole uses palette 1 or 0 and other holes palette 2.
     */
    public static void drawHoleCard(final Graphics g, final int slot, final int x, int y, final int w, final int h) {
        // Only gameType 0 keeps a course per slot; other types use the current course.
        final int course = (GameState.gameType == 0) ? GameState.holeCourses[slot] : GameState.courseIndex;
        final int hole = getSlotHole(slot);
        drawPanel(g, x, y, w, h);
        final int cx = x + w / 2;
        if (slot == GameState.currentHole) {
            GameState.menuFont.setPalette(1);
        }
        else {
            GameState.menuFont.setPalette(2);
        }
        y += 4;
        GameState.menuFont.drawText(g, GameUtil.getString(36 + GameState.courseIds[course]), cx, y, 17);
        y += 10;
        GameState.menuFont.drawText(g, GameUtil.getString(40 + hole), cx, y, 17);
        if (slot == GameState.currentHole) {
            GameState.menuFont.setPalette(0);
        }
        else {
            GameState.menuFont.setPalette(2);
        }
        if (GameState.screenId == 15) {
            y += GameState.menuFont.getModuleHeight(0) + 5;
            GameState.menuFont.drawText(g, formatCostLabel(CameraController.computeHalfDistance(GameState.cupPosition, GameState.ballPosition)), cx, y, 17);
            y += 10;
        }
        else {
            y += 14;
        }
        GameState.menuFont.drawText(g, new StringBuffer().append(GameUtil.getString(163)).append(" ").append(GameState.holePar(course, hole)).toString(), cx, y, 17);
    }
    
    /**
     * Plays sound 17 once per change of selection in the listed menus; openMenu and goBack set
     * soundedSelection so a newly opened menu stays quiet.
     */
    static void playSelectSound() {
        if ((GameState.menuId == 16 || GameState.menuId == 6 || GameState.menuId == 53 || GameState.menuId == 18 || GameState.menuId == 57 || GameState.menuId == 7 || GameState.menuId == 56) && GameState.menuSelection != GameState.soundedSelection) {
            GameState.soundedSelection = GameState.menuSelection;
            GameUtil.playSound(17);
        }
    }
    
    /**
     * Positive values get "+": 3 gives "+3", -2 gives "-2" and 0 gives "0".
     */
    static String formatSigned(final int score) {
        return new StringBuffer().append((score > 0) ? "+" : "").append(score).toString();
    }
    
    /**
     * Low 16 bits of column 8, read back as a signed short. Example: 131072 + 3 gives win type
     * 131072 and target 3.
     */
    static short getMissionTarget(final int course, final int mission) {
        return (short)(GameState.missions[course][mission][8] & 0xFFFF);
    }
    
    static boolean isMissionLocked(final int course, final int mission) {
        // State 0 is locked: the row is locked in the list and the mission still waits for its
        // points threshold.
        return getBits(GameState.missionStates[course], mission) == 0;
    }
    
    /**
     * Black screen with string 289 wrapped and centred; the font palette in use is saved and
     * restored around the draw.
     */
    static void drawMessageScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        final int palette = GameState.textFont.getPalette();
        GameState.messageText = GameUtil.getString(289);
        final short[] lines = GameState.textFont.wrapText(GameState.messageText, 310);
        GameState.textFont.setPalette(8);
        GameState.textFont.drawWrappedText(g, GameState.messageText, lines, 160, 120, 0, -1, 3);
        GameState.textFont.setPalette(palette);
    }
    
    /**
     * Maps the first pressed key mask to a code from 21 to 26, or 0 when none is pressed, and
     * passes it to Popup. When handleKey returns true the title menu opens; exceptions are caught
     * and ignored.
     */
    static void handlePopupInput() {
        int key = 0;
        if (GameUtil.isKeyPressed(1028)) {
            key = 21;
        }
        else if (GameUtil.isKeyPressed(2304)) {
            key = 32;
        }
        else if (GameUtil.isKeyPressed(4112)) {
            key = 23;
        }
        else if (GameUtil.isKeyPressed(8256)) {
            key = 24;
        }
        else if (GameUtil.isKeyPressed(32768)) {
            key = 26;
        }
        else if (GameUtil.isKeyPressed(81952)) {
            key = 25;
        }
        try {
            if (Popup.handleKey(key)) {
                openMenu(16, false);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Key mask 16416 returns to the title and starts the title music when sound is on.
     */
    static void handleCloseKey() {
        if (GameUtil.isKeyPressed(16416)) {
            openMenu(16, false);
            if (GameState.soundOn) {
                GameUtil.playMidi(22);
            }
        }
    }
    
    static boolean isCellCleared(final int course, final int mission) {
        // State 4 follows the second win of a mission.
        return getBits(GameState.missionStates[course], mission) == 4;
    }
    
    static int getWinType(final int course, final int mission) {
        // The upper 16 bits of column 8, kept in place, so the values compared are 0, 65536,
        // 131072 and 196608.
        return GameState.missions[course][mission][8] & ~0xFFFF;
    }
    
    /**
     * Moves careerState from 2 to 3 once every course is completed; from state 3 onward it is left
     * alone, so state 4 set by handleResultInput stays.
     */
    static void updateProgress() {
        if (GameState.careerState > 2) {
            return;
        }
        GameState.careerState = 3;
        for (int i = 0; i < GameState.courseCount; ++i) {
            if (!isCompleted(i)) {
                GameState.careerState = 2;
                break;
            }
        }
    }
    
    /**
     * Up and down arrows just outside the panel edges, bobbing 2 pixels on and off every two
     * frames. odd adds the pixel lost when halving an odd height: for height 77, 77/2 = 38, so the
     * lower arrow moves down one more pixel.
     */
    static void drawScrollArrows(final Graphics g) {
        int offset = 2;
        final int odd = (GameState.menuHeight & 0x1) != 0 ? 1 : 0;
        if ((GameState.frameCount & 0x3) < 2) {
            offset += 2;
        }
        GameState.sprites[19].paintFrame(g, 38, 160, GameState.menuCenterY - GameState.menuHeight / 2 - offset, 0, 0, 0);
        GameState.sprites[19].paintFrame(g, 37, 160, GameState.menuCenterY + GameState.menuHeight / 2 + offset + odd, 0, 0, 0);
    }
    
    /**
     * Works out the panel height, sets selection 0, marks rows for repaint and starts the open
     * animation at width 310. Height is rows * 18 + 8 plus the title and note blocks, so five rows
     * alone give 98. fixedHeight replaces the sum when it is not -1.
     */
    static void layoutMenu(final boolean hasTitle, final int centerY, final int fixedHeight) {
        GameState.menuHasTitle = hasTitle;
        GameState.repaintFlags |= 0xFFFFFF;
        setSelection(0);
        int totalHeight = GameState.menuCount * 18 + 8;
        if (hasTitle) {
            GameState.menuFont.wrapText(GameState.menuTitle, 304);
            // A block's height is its wrapped line count (lineBuffer[0]) times the line pitch,
            // plus 7 for the title or 5 for the note.
            GameState.menuTitleHeight = Sprite.lineBuffer[0] * (GameState.menuFont.getLineSpacing() + GameState.menuFont.getLineHeight()) + 7;
            totalHeight += GameState.menuTitleHeight;
        }
        if (GameState.menuNote != null) {
            GameState.textFont.wrapText(GameState.menuNote, 304);
            totalHeight += Sprite.lineBuffer[0] * (GameState.textFont.getLineSpacing() + GameState.textFont.getLineHeight()) + 5;
        }
        if (fixedHeight != -1) {
            totalHeight = fixedHeight;
        }
        initScrollArea(centerY, totalHeight, 310);
        GameState.highlightTimer = 0;
    }
    
    /**
     * Career summary under the continue dialog: stats, level icon, name, money, and a list of
     * courses with playable missions. String 218 is drawn twice, one pixel apart in palettes 12
     * and 0, as a shadowed heading.
     */
    static void drawContinueScreen(final Graphics g) {
        drawMenu(g, 0, null);
        drawStats(g, 120, 134, false);
        drawCenteredSprite(g, GameState.levelSprite, GameState.careerLevel - 1, 95, 154);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, GameState.careerName, 160, 127, 3);
        GameState.textFont.drawText(g, new StringBuffer().append(GameUtil.getString(207)).append(formatScore(GameState.money)).toString(), 227, 181, 24);
        GameState.menuFont.setPalette(0);
        GameState.menuFont.drawText(g, GameUtil.getString(217), 46, 109, 20);
        g.setColor(13421772);
        g.drawLine(10, 175, 300, 175);
        final String s = GameUtil.getString(218);
        GameState.textFont.setPalette(12);
        GameState.textFont.drawText(g, s, 16, 198, 20);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawText(g, s, 15, 197, 20);
        String list = "";
        // A course is listed when it is unlocked and has at least one unlocked mission, with ", "
        // between names.
        for (int i = 0; i < GameState.courseSlots; ++i) {
            if (!isCourseLocked(i) && !areAllMissionsLocked(i)) {
                if (list != "") {
                    list = new StringBuffer().append(list).append(", ").toString();
                }
                list = new StringBuffer().append(list).append(GameUtil.getString(36 + GameState.courseIds[i])).toString();
            }
        }
        GameState.textFont.setPalette(0);
        GameState.textFont.wrapText(list, 300);
        GameState.textFont.drawWrappedText(g, list, Sprite.lineBuffer, 160, 208, 0, -1, 17);
    }
    
    /**
     * Handles the sound question (menu 8): row 0 turns sound on and starts the title music. The
     * panel then closes and, through pendingMenu 9999, updateMenu leaves the menus for scene 12.
     */
    static void applySoundChoice() {
        GameState.soundOn = (GameState.menuSelection == 0);
        if (GameState.soundOn) {
            GameUtil.playMidi(22);
        }
        startMenuClose();
        GameState.menuId = -1;
        resetSelection();
        // 9999 tells updateMenu and drawMenuScreen to leave the menus once the panel has closed.
        GameState.pendingMenu = 9999;
        // Option 0 mirrors the choice so the options menu shows it.
        GameState.optionValues[0] = (GameState.soundOn ? 78 : 79);
    }
    
    /**
     * The message is shown while it is up; otherwise the table matches the round: ranking for
     * roundType 2, score table for 10 players, match table for 2, solo row for roundType 3.
     */
    static void drawResults(final Graphics g) {
        if (CameraController.isMessageShown()) {
            CameraController.drawMessage(g);
        }
        else {
            final int players = GolfGame.getPlayerCount(GameState.roundType);
            if (GameState.roundType == 2) {
                drawRankScreen(g);
            }
            else if (players == 10) {
                drawScoreTable(g);
            }
            else if (players == 2) {
                drawMatchTable(g);
            }
            else if (GameState.roundType == 3) {
                drawBattleScreen(g);
            }
        }
    }
    
    /**
     * Ten-player score table: par so far in a box, a course and hole caption, then rows in
     * rankOrder with place, name, strokes, movement and score to par.
     */
    static void drawScoreTable(Graphics g) {
        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawText(g, GameState.menuTitle, 160, 14, 3);
        drawPanel(g, 249, 31, 70, 25);
        GameState.textFont.setPalette(0);
        int par = 0;
        // Par is summed over the holes played so far, so relative totals can be turned into
        // strokes: total -2 with par 36 gives 34.
        for (int i = 0; i <= GameState.currentHole; ++i) {
            par += GolfGame.getPar(getSlotHole(i));
        }
        GameState.textFont.drawText(g, new StringBuffer().append(GameUtil.getString(163)).append(" ").append(par).toString(), 284, 43, 3);
        String s = new StringBuffer().append(GameUtil.makeCharString(0)).append(GameUtil.getString(36 + GameState.courseIds[GameState.courseIndex])).append(GameUtil.makeCharString(0)).append(" ").append(GameUtil.getString(302)).append("\n ").toString();
        if (GameState.gameType != 1) {
            s = new StringBuffer().append(s).append(GameUtil.getString(303)).append(" ").append(GameState.currentHole + 1).toString();
        }
        GameState.textFont.wrapText(s, 160);
        GameState.textFont.drawWrappedText(g, s, Sprite.lineBuffer, 125, 52, 0, -1, 33);
        drawPanel(g, 1, 56, 318, 150);
        int y = 66;
        GameState.textFont.setPalette(1);
        GameState.textFont.drawText(g, GameUtil.getString(101), 15, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(100), 26, y, 20);
        GameState.textFont.drawText(g, GameUtil.getString(103), 220, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(219), 259, y, 17);
        GameState.textFont.drawText(g, GameUtil.getString(102), 297, y, 17);
        g.fillRect(1, y + 12 - 5, 318, 1);
        y += 14;
        GameState.textFont.setPalette(0);
        int lastRank = -1;
        for (int i = 0; i < 10; ++i) {
            final int id = GameState.rankOrder[i];
            if (i % 2 == 1 || id == 0) {
                if (id == 0) {
                    setPaintColor(-939473952);
                }
                else {
                    setPaintColor(-939502172);
                }
                fillScreenRect(g, 2, y - 4, 316, 12);
            }
            if (GolfGame.getRank(id) + 1 != lastRank) {
                lastRank = GolfGame.getRank(id) + 1;
                GameState.textFont.drawText(g, new StringBuffer().append("").append(lastRank).toString(), 14, y, 17);
                if (i != 0) {
                    g.setColor(13421772);
                    g.fillRect(1, y - 4, 318, 1);
                }
            }
            GameState.textFont.drawText(g, getPlayerLabel(id, 176), 26, y, 20);
            final int strokes = GameState.totalScores[id] + par;
            GameState.textFont.drawText(g, new StringBuffer().append("").append(strokes).toString(), 219, y, 17);
            final int trend = GolfGame.getRankTrend(id);
            // Bit 0 of the trend draws the arrow frame with transform 2, bit 1 the same frame
            // without it; neither bit shows "-".
            if ((trend & 0x1) != 0) {
                GameState.sprites[19].paintFrame(g, 0, 259, y + 2, 2, 0, 0);
            }
            else if ((trend & 0x2) != 0) {
                GameState.sprites[19].paintFrame(g, 0, 259, y + 3, 0, 0, 0);
            }
            else {
                GameState.textFont.drawText(g, "-", 259, y, 17);
            }
            GameState.textFont.drawText(g, getTotalScoreText(id), 304, y, 24);
            y += 12;
        }
        g.setColor(13421772);
        g.fillRect(23, 56, 1, 18);
        g.fillRect(277, 56, 1, 150);
        g.fillRect(239, 56, 1, 150);
        g.fillRect(199, 56, 1, 150);
    }
    
    static boolean isHolePlayed(final int slot) {
        // Played when bit 7 is clear; setHoleSlot sets it for every new slot.
        return (GameState.holeList[slot] & 0x80) == 0;
    }
    
    /**
     * Draws the Popup and, while its state is not 0, the key icons plus a white 30x15 block at the
     * lower left; exceptions are caught and ignored.
     */
    static void drawPopup(final Graphics g) {
        try {
            Popup.paint(g);
            if (Popup.getState() != 0) {
                drawSoftKeyIcon(g, GameState.centerKey, 121, 234);
                drawSoftKeyIcon(g, GameState.rightKey, 332, 234);
                drawSoftKeyIcon(g, GameState.okKey, 141, 234);
                g.setColor(16777215);
                g.fillRect(0, 225, 30, 15);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes (true) or reads (false) the single save record in record store "PG10". Layout: [0]
     * version 2, [1] vibration, [2] difficulty, [3] no-career flag, [4] level, [5..6] playerStats,
     * [7..10] money, [11] careerState, [12..15] courseStates, then two hole-state ints per course
     * from 16, and the blocks at GameState's offsets. soundOn is not part of the record.
     */
    public static void saveGame(final boolean writing) {
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        if (writing) {
            // A fresh buffer of saveSize bytes each time; the read path accepts only a record of
            // exactly this length.
            GameState.saveBuffer = new byte[GameState.saveSize];
            GameState.saveBuffer[0] = 2;
            GameState.saveBuffer[1] = (byte)(GameState.vibrationOn ? 1 : 0);
            GameState.saveBuffer[2] = (byte)GameState.difficulty;
            GameState.saveBuffer[3] = (byte)(GameState.noCareer ? 1 : 0);
            GameState.saveBuffer[4] = GameState.careerLevel;
            GameUtil.writeShort(GameState.saveBuffer, 5, GameState.playerStats);
            GameUtil.writeInt32(GameState.saveBuffer, 7, GameState.money);
            GameState.saveBuffer[11] = GameState.careerState;
            GameUtil.writeInt32(GameState.saveBuffer, 12, GameState.courseStates);
            for (int i = 0; i < 2 * GameState.courseCount; ++i) {
                GameUtil.writeInt32(GameState.saveBuffer, 16 + i * 4, GameState.holeStates[i]);
            }
            for (int i = 0; i < GameState.courseCount; ++i) {
                GameUtil.writeInt32(GameState.saveBuffer, GameState.offsetMissionStates + i * 4, GameState.missionStates[i]);
            }
            for (int i = 0; i < GameState.courseCount; ++i) {
                GameUtil.writeInt32(GameState.saveBuffer, GameState.offsetCoursePoints + i * 4, GameState.coursePoints[i]);
            }
            int index = 0;
            // Rank bytes are laid out course by course in missionRanks' own sizes, so the read
            // loop has to walk the same sizes.
            for (int k = 0; k < GameState.missionRanks.length; ++k) {
                for (int l = 0; l < GameState.missionRanks[k].length; ++l) {
                    GameState.saveBuffer[GameState.offsetRanks + index] = GameState.missionRanks[k][l];
                    ++index;
                }
            }
            for (int k = 0; k < GameState.courseCount; ++k) {
                for (int l = 0; l < 3; ++l) {
                    GameUtil.writeInt32(GameState.saveBuffer, GameState.offsetBestScores + 4 * (k * 3 + l), GameState.bestScores[k][l]);
                }
            }
            for (int k = 0; k < 7; ++k) {
                GameUtil.writeInt32(GameState.saveBuffer, GameState.offsetStats + 4 * k, GameState.stats[k]);
            }
            GameState.saveBuffer[GameState.offsetSavedFlag] = (byte)(GameState.hasSavedRound ? 1 : 0);
            // Each savedRound entry is stored as one byte, so only its low 8 bits survive a write
            // and read.
            for (int i = 0; i < 241; ++i) {
                GameState.saveBuffer[GameState.offsetSavedRound + i] = (byte)GameState.savedRound[i];
            }
            GameState.saveBuffer[GameState.offsetPromoFlag] = (byte)(GameState.promoSeen ? 1 : 0);
            try {
                recordStore = RecordStore.openRecordStore("PG10", true);
                records = recordStore.enumerateRecords(null, null, false);
                // An existing record is overwritten in place and a new one is added only when the
                // store is empty, so there is at most one record.
                if (records.hasNextElement()) {
                    recordStore.setRecord(records.nextRecordId(), GameState.saveBuffer, 0, GameState.saveBuffer.length);
                }
                else {
                    recordStore.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
                }
            }
            catch (Exception ex) {}
        }
        else {
            // Defaults come first, so a missing record, a wrong version or a wrong length leaves a
            // fresh career in place.
            resetGame(false);
            try {
                recordStore = RecordStore.openRecordStore("PG10", true);
                records = recordStore.enumerateRecords(null, null, false);
                if (records.hasNextElement()) {
                    GameState.saveBuffer = recordStore.getRecord(records.nextRecordId());
                    if (GameState.saveBuffer[0] == 2 && GameState.saveBuffer.length == GameState.saveSize) {
                        GameState.vibrationOn = (GameState.saveBuffer[1] == 1);
                        GameState.difficulty = GameState.saveBuffer[2];
                        GameState.noCareer = (GameState.saveBuffer[3] == 1);
                        GameState.careerLevel = GameState.saveBuffer[4];
                        GameState.playerStats = GameUtil.readShort(GameState.saveBuffer, 5);
                        GameState.money = GameUtil.readInt32(GameState.saveBuffer, 7);
                        GameState.careerState = GameState.saveBuffer[11];
                        GameState.courseStates = GameUtil.readInt32(GameState.saveBuffer, 12);
                        for (int i = 0; i < 2 * GameState.courseCount; ++i) {
                            GameState.holeStates[i] = GameUtil.readInt32(GameState.saveBuffer, 16 + i * 4);
                        }
                        for (int i = 0; i < GameState.courseCount; ++i) {
                            GameState.missionStates[i] = GameUtil.readInt32(GameState.saveBuffer, GameState.offsetMissionStates + i * 4);
                        }
                        for (int i = 0; i < GameState.courseCount; ++i) {
                            GameState.coursePoints[i] = GameUtil.readInt32(GameState.saveBuffer, GameState.offsetCoursePoints + i * 4);
                        }
                        int index = 0;
                        for (int k = 0; k < GameState.missionRanks.length; ++k) {
                            for (int l = 0; l < GameState.missionRanks[k].length; ++l) {
                                GameState.missionRanks[k][l] = GameState.saveBuffer[GameState.offsetRanks + index];
                                ++index;
                            }
                        }
                        for (int k = 0; k < GameState.courseCount; ++k) {
                            for (int l = 0; l < 3; ++l) {
                                GameState.bestScores[k][l] = GameUtil.readInt32(GameState.saveBuffer, GameState.offsetBestScores + 4 * (k * 3 + l));
                            }
                        }
                        for (int k = 0; k < 7; ++k) {
                            GameState.stats[k] = GameUtil.readInt32(GameState.saveBuffer, GameState.offsetStats + 4 * k);
                        }
                        GameState.hasSavedRound = (GameState.saveBuffer[GameState.offsetSavedFlag] == 1);
                        for (int i = 0; i < 241; ++i) {
                            GameState.savedRound[i] = GameState.saveBuffer[GameState.offsetSavedRound + i];
                        }
                        GameState.promoSeen = (GameState.saveBuffer[GameState.offsetPromoFlag] == 1);
                    }
                }
            }
            catch (Exception ex2) {}
        }
        // Both the enumeration and the store are closed after either path, with errors ignored,
        // and the buffer is dropped.
        try {
            if (records != null) {
                records.destroy();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex3) {}
        GameState.saveBuffer = null;
    }
    
    static void resetCounters(final int unit, final int kills) {
        // Both arguments are ignored; only the two menu timers are reset.
        GameState.menuTimer = 0;
        GameState.menuDelay = 0;
    }
    
    static void initGame() {
        // Called once by GameUtil.loadLevelStage(40), just before stage 41 opens menu 8. The menus
        // compose their background in bufferImage through bufferGraphics, and the stored career,
        // options and records are read here, the only read of the record store at start-up.
        if (GameState.bufferImage == null) {
            // Created once: a 320x240 buffer and its Graphics, which the menus draw their
            // background into.
            GameState.bufferImage = Image.createImage(320, 240);
            GameState.bufferGraphics = GameState.bufferImage.getGraphics();
        }
        saveGame(false);
        // the career's name follows its level, as when backing out of menu 51 reloads the career
        if (!GameState.noCareer) {
            GameState.careerName = GameUtil.getString(20 + GameState.careerLevel);
        }
    }
    
    // A hole of the round is over (GolfGame.finishHole, which has just marked it played): the
    // next hole to load, or none (-1) to end the round, for handleResultInput.
    static void finishRound(final int gameMode) {
        updateSelection(gameMode);
    }

    // CameraController.drawCursorHint skips its hint in screen 4 unless this is set; the only
    // hint flag of that kind is aimHintVisible, which CameraController.startAiming clears.
    static boolean isAimHintVisible() {
        return GameState.aimHintVisible;
    }
}
