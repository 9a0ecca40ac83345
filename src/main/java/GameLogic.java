/*
 * Game-side routines for a golf game, all static and all working on the shared fields of
 * GameState. stepShotSimulation sets a shot up through initShot, then steps a phase loop until the
 * roll phase stores a nine-value snapshot in trajectoryPoints. beginAiming, rotateAim and
 * isAimOutsideRange share angles on a 4096-per-turn scale. prepareTrajectory builds the six path
 * points that the ball phases read. Drawing follows drawGameScreen: the panel, the scrolling
 * background, the world layers, then the HUD and the message set up by setMessageFont and
 * showMessage. applyTileRemap runs once per loaded tile cache and clears that cache when it is
 * done.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class GameLogic {

    /**
     * Returns true when the turn passes to another player, either because the current player
     * cannot shoot or because the shot ended with landingState 3. Returns false when the
     * trajectory buffer fills up or the ball comes to rest any other way. Phases 0 to 2 only
     * dispatch and record nothing; phase 3 records one snapshot and ends the loop.
     */
    static boolean stepShotSimulation() {
        if (!GolfGame.canShoot(GameState.currentPlayer)) {
            GolfGame.nextPlayer();
            return true;
        }
        // The stored club value is passed less one. initShot also resets trajectoryPhase, and the
        // next line resets it again before the loop starts.
        initShot(GameState.playerClubs[GameState.currentPlayer] - 1);
        GameState.trajectoryPhase = 0;
        int done = 0;
        while (done == 0) {
            // Out of room for more points: close the trajectory here
            if (GameState.trajectoryCount >= GameState.trajectoryPoints.length - 1) {
                // finishTrajectory closes the path before trajectoryRunning is cleared. Returning
                // false tells the caller the turn has not moved on.
                finishTrajectory();
                GameState.trajectoryRunning = false;
                return false;
            }
            switch (GameState.trajectoryPhase) {
                case 0:
                    updateBallPhase();
                    continue;
                case 1:
                    updateBallFlight();
                    continue;
                case 2:
                    updateBallBounce();
                    continue;
                case 3:
                    {
                        updateBallRoll();
                        // This is read after updateBallRoll, so it is the path's last point as the
                        // roll phase left it.
                        int[] endPoint = GameState.pathPoints[GameState.pathPointCount - 1];
                        // Snapshot layout: speed, state, height, position x/y/z, shot vector
                        // x/y/z. The post-increment is safe because the length - 1 check at the
                        // top of the loop always leaves one free slot.
                        int[] record = new int[9];
                        record[0] = GameState.ballSpeed;
                        record[1] = GameState.ballState;
                        record[2] = GameState.ballHeight;
                        record[3] = GameState.ballPosition[0];
                        record[4] = GameState.ballPosition[1];
                        record[5] = GameState.ballPosition[2];
                        record[6] = GameState.shotVector[0];
                        record[7] = GameState.shotVector[1];
                        record[8] = GameState.shotVector[2];
                        GameState.trajectoryPoints[GameState.trajectoryCount++] = record;
                        // Only for landing states 0 and 3 are the ball position and the final path
                        // point made to match. For other states the two can differ.
                        if (GameState.landingState == 0 || GameState.landingState == 3) {
                            GameState.copyVector(GameState.ballPosition, endPoint);
                        }
                        done = 1;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // A hole ends only on landingState 3. nextPlayer runs before finishHole, so finishHole
        // sees the turn already advanced.
        if (GameState.landingState != 3) {
            return false;
        }
        GolfGame.nextPlayer();
        GolfGame.finishHole();
        return true;
    }

    static void onUpdate() {
        updateGame();
    }

    static void drawTopTitle(Graphics graphics) {
        // The title is centred at x 160, half of the 320-pixel width that the clip rectangles use.
        CameraController.drawTitleBar(graphics, 160, 5);
    }

    /**
     * Checks eight map rows, starting at the cell origin (mapOrigin plus 8 per column and row
     * step). Each tile of type 2 gets a 2-pixel vertical segment. The *8/8 cancels out, so step 3
     * draws from y+4 to y+6, and step 0 draws from y-2 to y.
     */
    public static void drawMapColumn(Graphics graphics, int column, int row, int x, int y) {
        int cellX = GameState.mapOriginX + column * 8;
        int cellY = GameState.mapOriginY + row * 8;
        for (int step = 0; step < 8; step++) {
            if (GolfGame.getTileAt(cellX, step + cellY) == 2) {
                graphics.drawLine(x, y + ((step - 1) * 8 / 8 << 1), x, y + (step * 8 / 8 << 1));
            }
        }
    }

    /**
     * animationTable has 32 records with a stride of 8. When the value read through packIndex(i,
     * 1) is 1, the animation named in slot 3 of that record is rewound to frame 0.
     */
    static void resetFlaggedAnimations() {
        for (int i = 0; i < 32; i++) {
            if (GameState.animationTable[GameUtil.packIndex(i, 1)] == 1) {
                GameState.animations[GameState.animationTable[(i << 3) + 3]].frameIndex = 0;
            }
        }
    }

    static void beginAiming() {
        resetSelection(false);
        GameState.aimTimer = 0;
        resetAimState();
        // Both angles are measured from the ball on the 4096 scale: aimAngle towards the chosen
        // aim target and targetAngle towards the cup. isAimOutsideRange compares the two.
        GameState.aimAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
        GameState.targetAngle = GameUtil.angleFixed(GameState.cupPosition[0] - GameState.ballPosition[0], GameState.cupPosition[1] - GameState.ballPosition[1]);
        GameState.aimRotationSpeed = 0;
        GameState.aimRotationAccel = 0;
        GameState.aimingActive = true;
        // A message shown with style 0 is dismissed when aiming starts. Messages shown with other
        // styles stay up.
        if (GameState.messageStyle == 0) {
            hideMessage();
        }
        // The distance-to-cup prompt appears only in gameState 0 and only when the game type
        // passes the alwaysFalse check.
        if (!GameUtil.alwaysFalse(GameState.gameType) && GameState.gameState == 0) {
            String prompt = new StringBuffer().append(GameUtil.makeCharString(5))
                    .append(GameView.formatCostLabel(GameUtil.distInt(GameState.ballPosition, GameState.cupPosition)))
                    .append(GameUtil.makeCharString(6)).append(" ").append(GameUtil.getString(2)).toString();
            // The font and colour must be set before showMessage, because drawMessage reads them
            // from GameState.
            setMessageFont(GameState.smallFont, 0);
            showMessage(prompt, 160, 5, 17, 7, 104, 40);
        }
        GolfGame.setState(1);
        // gameState is read after setState(1). In state 5 the aim line is refreshed now; otherwise
        // bit 2 of redrawFlags asks for a redraw later.
        if (GameState.gameState == 5) {
            updateAimLine();
        } else {
            GameState.redrawFlags |= 2;
        }
        if (GameState.useAimDirection) {
            // Unit vector (16.16) from the ball towards the aim target
            long dx = (long) (GameState.aimTarget[0] - GameState.ballPosition[0]) >> 16;
            long dy = (long) (GameState.aimTarget[1] - GameState.ballPosition[1]) >> 16;
            long length = GameUtil.sqrtFixed(dx * dx + dy * dy);
            // The length is forced to 1 so the division below cannot divide by zero when the ball
            // sits on the target.
            if (length == 0L) {
                length = 1L;
            }
            // This is integer division: the direction is dx * (65536 / length), not (dx * 65536) /
            // length, so precision is lost. A length over 65536 makes scale 0 and both components
            // 0.
            long scale = 65536L / length;
            GameState.aimDirX = (int) (dx * scale);
            GameState.aimDirY = (int) (dy * scale);
        }
        // The hint is shown once and then cleared, so later calls to beginAiming skip it.
        if (GameState.showHint) {
            setMessageFont(GameState.titleFont, 1);
            showMessage(GameUtil.getString(182), 160, 85, 3, 7, 105, 20);
            GameState.showHint = false;
        }
    }

    static void hideMessage() {
        // Clearing the sub font means the next message draws with one font unless
        // setMessageSubFont is called again.
        GameState.messageVisible = false;
        GameState.messageSubFont = null;
    }

    /**
     * Every call allocates 102 new 200-byte buffers and zeroes the matching counts, dropping any
     * earlier contents.
     */
    static void initColumnBuffers() {
        for (int i = 0; i < 102; i++) {
            GameState.columnBuffers[i] = new byte[200];
        }
        for (int i = 0; i < 102; i++) {
            GameState.columnCounts[i] = 0;
        }
    }

    /**
     * Splits the text on '\n' and draws line n at y + n * lineHeight. For example, "A\nB" draws A
     * at y and B at y + lineHeight. Text ending in '\n' draws one more empty line, and an empty
     * string draws a single empty line. When color equals outlineColor, plain text is drawn in
     * that palette; otherwise drawTextColored is used.
     */
    static void drawMultilineText(Graphics graphics, Sprite font, String text, int x, int y, int anchor, int color, int outlineColor, int lineHeight) {
        int start = 0;
        int line = 0;
        int newline;
        do {
            newline = text.indexOf("\n", start);
            if (newline != -1) {
                if (color != outlineColor) {
                    GameUtil.drawTextColored(graphics, font, text.substring(start, newline), x, y + line * lineHeight, anchor, color, outlineColor);
                } else {
                    font.setPalette(outlineColor);
                    font.drawText(graphics, text.substring(start, newline), x, y + line * lineHeight, anchor);
                }
                start = newline + 1;
                line++;
            } else if (color != outlineColor) {
                GameUtil.drawTextColored(graphics, font, text.substring(start, text.length()), x, y + line * lineHeight, anchor, color, outlineColor);
            } else {
                font.setPalette(outlineColor);
                font.drawText(graphics, text.substring(start, text.length()), x, y + line * lineHeight, anchor);
            }
        } while (newline != -1);
    }

    /**
     * Works on a grid 6 cells wide, centred on cell (2,2). The x walk checks each cell between x
     * and the centre, excluding x itself and including the centre column; the y walk then runs
     * down column 2. Each set bit adds or subtracts 5, so the result is a multiple of 5. Example:
     * for (4,2), cells 15 and 14 are checked, and bit 4 in cell 15 gives -5.
     */
    public static short computeSlope(int x, int y) {
        int offsetX = x - 2;
        int offsetY = y - 2;
        int stepX = GameUtil.sign(offsetX);
        int stepY = GameUtil.sign(offsetY);
        short slope = 0;
        // Walk from the cell back towards the centre of the 6-wide grid, summing slope bits
        for (; stepX != 0 && stepX * (x - 2) > 0; x -= stepX) {
            if ((GameState.slopeGrid[x - stepX + y * 6] & 4) > 0) {
                if (stepX > 0) {
                    slope -= 5;
                } else if (stepX < 0) {
                    slope += 5;
                }
            }
            if ((GameState.slopeGrid[x - stepX + y * 6] & 8) > 0) {
                if (stepX > 0) {
                    slope += 5;
                } else if (stepX < 0) {
                    slope -= 5;
                }
            }
        }
        // When the x walk stops, x is always 2, so the y walk reads the centre column whatever x
        // the caller passed.
        for (; stepY != 0 && stepY * (y - 2) > 0; y -= stepY) {
            if ((GameState.slopeGrid[x + (y - stepY) * 6] & 1) > 0) {
                if (stepY > 0) {
                    slope -= 5;
                } else if (stepY < 0) {
                    slope += 5;
                }
            }
            if ((GameState.slopeGrid[x + (y - stepY) * 6] & 2) > 0) {
                if (stepY > 0) {
                    slope += 5;
                } else if (stepY < 0) {
                    slope -= 5;
                }
            }
        }
        return slope;
    }

    /**
     * Checks the angle the aim will reach after the next rotation step, not the current one. It
     * returns false whenever the aim is not rotating.
     */
    static boolean isAimOutsideRange(int tolerance) {
        if (GameState.aimRotationSpeed == 0) {
            return false;
        }
        int upper = GameState.targetAngle + tolerance;
        int lower = GameState.targetAngle - tolerance;
        int angle = GameState.aimAngle + GameState.aimRotationSpeed;
        // Shift the angle by a full turn when the range wraps around 0 or 4096
        if (lower < 0 && upper > 0) {
            if (angle > 2048) {
                angle -= 4096;
            }
        } else if (lower < 4096 && upper > 4096 && angle < 2048) {
            angle += 4096;
        }
        // Both bounds are exclusive. Example: target 50 and tolerance 100 give the range -50..150;
        // aimAngle 4090 with speed 4 gives 4094, which is shifted to -2, so the result is false.
        if (angle < upper && angle > lower) {
            return false;
        }
        return true;
    }

    /**
     * Precondition: tileCache is filled and tileCount is set. Afterwards both are cleared, so a
     * second call without reloading fails on the null cache.
     */
    static void applyTileRemap() {
        int count = GameState.mapWidth * GameState.mapHeight;
        for (int index = 0; index < count; index++) {
            int tile = GameState.maskIndices[index] & 0xffff;
            // 65535 marks an empty cell, which is left as it is.
            if (tile != 65535) {
                // Rotations are packed four per byte in mapExtras, first cell in the high bits.
                // For index 5 that is byte 1 shifted right by 4, taking bits 5 and 4.
                int rotation = GameState.mapExtras[index >> 2] >> 6 - ((index & 3) << 1) & 3;
                Integer key = new Integer(rotation << 30 | tile & 0xffff);
                if (GameState.tileCache.containsKey(key)) {
                    Integer mapped = (Integer) GameState.tileCache.get(key);
                    GameState.maskIndices[index] = (short) (mapped.intValue() & 0xffff);
                }
            }
        }
        // Both arrays grow to tileCount tiles, with 16 data shorts per tile. Old entries
        // are copied first so ids with no remap keep their data. The count must be at least the
        // current tile count, or arraycopy throws.
        byte[] newFlags = new byte[GameState.tileCount];
        System.arraycopy(GameState.tileMaterials, 0, newFlags, 0, GameState.tileMaterials.length);
        short[] newData = new short[16 * GameState.tileCount];
        System.arraycopy(GameState.collisionMasks, 0, newData, 0, GameState.collisionMasks.length);
        Enumeration enumeration = GameState.tileCache.keys();
        while (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();
            Integer mapped = (Integer) GameState.tileCache.get(key);
            int source = key.intValue() & 0xffff;
            // The >> is arithmetic and rotations 2 and 3 set the sign bit, but the & 3 mask still
            // gives the right value.
            int rotation = key.intValue() >> 30 & 3;
            int target = mapped.intValue() & 0xffff;
            // Each remapped id gets the source tile's material turned by the same rotation and a
            // rotated copy of the source's 16 collision shorts at offset id * 16.
            newFlags[target] = GolfGame.transformDirection(GameState.tileMaterials[source], rotation);
            CameraController.rotateTile(newData, target << 4, GameState.collisionMasks, source << 4, rotation);
        }
        GameState.tileMaterials = newFlags;
        GameState.collisionMasks = newData;
        GameState.pendingTileImages = null;
        GameState.pendingTileData = null;
        GameState.tileCache = null;
        GameState.tileCount = -1;
    }

    /**
     * Theme 0: the top two layers stop, the next two move at half speed and the rest move at full
     * speed. Other themes: the top four layers stop. Example with 8 layers and theme 0: indices 6
     * and 7 are 0, 4 and 5 are speed >> 1, and 0 to 3 are speed. The >> rounds negative speeds
     * down.
     */
    public static void setLayerSpeeds(int speed) {
        int first = 0;
        int last;
        if (GameState.courseTheme[GameState.courseIndex] == 0) {
            last = GameState.layerSpeeds.length - 1 - 2;
        } else {
            last = GameState.layerSpeeds.length - 1 - 4;
        }
        for (int i = last + 1; i < GameState.layerSpeeds.length; i++) {
            GameState.layerSpeeds[i] = 0;
        }
        if (GameState.courseTheme[GameState.courseIndex] == 0) {
            GameState.layerSpeeds[last--] = speed >> 1;
            GameState.layerSpeeds[last--] = speed >> 1;
        }
        while (last >= 0) {
            GameState.layerSpeeds[last--] = speed;
        }
    }

    /**
     * Paints the 320x70 strip at y 144 into the off-screen panel buffer and sets panelReady, so
     * drawGameScreen repaints it only after that flag is cleared.
     */
    public static void drawBottomPanel() {
        int panelColor = 7652420;
        int overlayColor = -2130706433;
        int borderColor = 7652420;
        int panelAlpha = 66;
        if (GameState.courseTheme[GameState.courseIndex] == 0) {
            panelColor = 6658576;
            overlayColor = -2132162971;
            borderColor = 6658576;
            panelAlpha = 66;
        }
        GameState.panelGraphics.setColor(panelColor);
        GameState.panelGraphics.fillRect(0, 144, 320, 70);
        GameState.panelReady = true;
        GameState.sprites[5].paintFrame(GameState.panelGraphics, GameState.courseTheme[GameState.courseIndex], 160, 145, 0, 0, 0);
        int animation = 0;
        // The character's sequence (0 to 3) depends on the course theme and on whether getLanguage
        // returns 18.
        if (GameState.courseTheme[GameState.courseIndex] == 0) {
            if (GameUtil.getLanguage() == 18) {
                animation = 3;
            } else {
                animation = 2;
            }
        } else if (GameUtil.getLanguage() == 18) {
            animation = 1;
        }
        GameState.panelCharacter.setSequenceIndex(animation);
        GameState.panelCharacter.setPosition(160, 145);
        GameState.panelCharacter.paint(GameState.panelGraphics);
        // The animation advances after it is painted, so the next panel draw shows the following
        // frame.
        GameState.panelCharacter.advance(GameState.frameTime);
    }

    /**
     * Acts only in gameState 0, for a human player, with a shot pending. While paused, it drops
     * the cursor selection but leaves shotPending set, so the shot can launch on a later call.
     */
    static void launchPendingShot() {
        if (GameState.gameState == 0 && GolfGame.isHuman(GameState.currentPlayer) && GameState.shotPending) {
            if (GameState.pausedFlag != 0) {
                GameState.cursorSelected = false;
                GameState.cursorIndex = -1;
                return;
            }
            // shotPending is cleared before the simulation, so a repeated call does not launch the
            // same shot twice.
            GameState.shotPending = false;
            int power = GolfGame.findPowerForDistance(GameState.computerSkill);
            GolfGame.simulateShotTowards(GolfGame.getClubKind(GameState.activeClub), GameState.activeClub, power, GameState.ballPosition, GameState.aimTarget, true, true, false, false, true, false, 9829);
            onShotStarted();
            return;
        }
    }

    static void drawPixel(Graphics graphics, int x, int y, int color) {
        GameUtil.setColorOf(graphics, color);
        // A line whose two ends are the same point draws a single pixel.
        graphics.drawLine(x, y, x, y);
    }

    public static void drawPlayer(Graphics graphics, int x, int y) {
        // Draws actor 0's current sequence and frame, shifted horizontally by playerOffsetX.
        GameState.sprites[17].paintAnimFrame(graphics, GameState.actors[0].sequenceIndex, GameState.actors[0].frameIndex, x + GameState.playerOffsetX, y, 0, 0, 0);
    }

    public static void drawBackground(Graphics graphics, int bottomY) {
        // The layer offsets are 16.16 fixed point. They do not advance in gameState 2 or 18, or
        // while cloudsMoving is 0.
        if (GameState.gameState != 2 && GameState.gameState != 18 && GameState.cloudsMoving != 0) {
            for (int row = GameState.backgroundRows - 1; row >= 0; row--) {
                GameState.layerOffsets[row] += GameState.layerSpeeds[row];
            }
        }
        int cameraX = GameState.cameraX;
        int wrapWidth = GameState.backgroundColumns * 16;
        int rowStart = 0;
        int y = bottomY - GameState.backgroundRows * 16;
        int markerX = 0;
        for (int row = 0; row < GameState.backgroundRows; row++) {
            int scrollX;
            // Wrap the scroll position into one background width
            for (scrollX = cameraX + (GameState.layerOffsets[row] >> 16); scrollX < 0; scrollX += wrapWidth) {}
            for (; scrollX >= wrapWidth; scrollX -= wrapWidth) {}
            // Splits the wrapped scroll into a 16-pixel tile column and a negative pixel start.
            // columnCount covers 321 pixels, and the loop draws one extra tile for the partly
            // visible left tile.
            int column = GameUtil.shr4(scrollX);
            int columnCount = GameUtil.shr4(scrollX + 320 + 1) - column;
            int x = -GameUtil.lowNibble(scrollX);
            for (int n = 0; n <= columnCount; n++) {
                int tile = column + rowStart;
                int rotation = GameState.backgroundAttributes[tile >> 2] >> 6 - ((tile & 3) << 1) & 3;
                GameState.backgroundSheet.paintCachedModule(graphics, GameState.backgroundMap[tile], x, y, rotation);
                // Records the screen x of the first tile in the bottom row. If that tile is off
                // screen, markerX stays 0.
                if (tile == (GameState.backgroundRows - 1) * GameState.backgroundColumns) {
                    markerX = x;
                }
                column++;
                if (column >= GameState.backgroundColumns) {
                    column = 0;
                }
                x += 16;
            }
            rowStart += GameState.backgroundColumns;
            y += 16;
        }
        // After the row loop, y equals bottomY, because it starts at bottomY - rows * 16 and gains
        // 16 per row. Landmarks 7 to 10 read an (x, y) offset pair, so landmark 9 uses
        // landmarkOffsets[4] and [5].
        if (GameState.courseTheme[GameState.courseIndex] == 0 && GameState.landmarkIndex >= 7 && GameState.landmarkIndex <= 10) {
            int landmarkX = (markerX + GameState.landmarkOffsets[(GameState.landmarkIndex - 7) * 2]) % (16 * GameState.backgroundColumns);
            int landmarkY = y + GameState.landmarkOffsets[(GameState.landmarkIndex - 7) * 2 + 1] + 10;
            GameState.sprites[5].paintFrame(graphics, 11, landmarkX, landmarkY, 0, 0, 0);
        }
    }

    /**
     * Uses x and y only and ignores z. The squares are taken in long so that large coordinate
     * differences cannot overflow. With an integer square root, points 6 and 8 apart give 10, so
     * the result is 5.
     */
    public static final int halfDistance(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return (int) (GameUtil.isqrtLong(dx * dx + dy * dy) >> 1);
    }

    /**
     * drawEntryCount must be below the arrays' capacity, and coordinates are cut to short. The
     * mark starts at 0, and sortDrawEntries overwrites it only for entries that share a row with
     * others.
     */
    public static void addDrawEntry(int x, int y, int id) {
        GameState.drawEntryX[GameState.drawEntryCount] = (short) x;
        GameState.drawEntryY[GameState.drawEntryCount] = (short) y;
        GameState.drawEntryId[GameState.drawEntryCount] = (short) id;
        GameState.drawEntryMark[GameState.drawEntryCount] = 0;
        GameState.drawEntryCount++;
    }

    static void rotateAim() {
        GameState.aimAngle += GameState.aimRotationSpeed;
        // Wraps into the 4096-unit turn: -10 becomes 4086 and 4100 becomes 4. Exactly 4096 is left
        // unchanged.
        if (GameState.aimAngle < 0) {
            GameState.aimAngle = (GameState.aimAngle + 4096) % 4096;
        } else if (GameState.aimAngle > 4096) {
            GameState.aimAngle %= 4096;
        }
    }

    /**
     * Always marks a shot as pending. The flag picks whether the target selection or the cursor
     * selection is cleared; an index of -1 means nothing is selected.
     */
    static void resetSelection(boolean target) {
        GameState.shotPending = true;
        if (target) {
            GameState.targetSelected = false;
            GameState.targetIndex = -1;
        } else {
            GameState.cursorSelected = false;
            GameState.cursorIndex = -1;
        }
    }

    static boolean isHazard(int[] pos) {
        return GolfGame.isInHazard(pos);
    }

    static void initShot(int club) {
        // Each player's settings pack the style in the high byte and the spin in the low byte
        GameState.shotSpin = GameState.playerShotSettings[GameState.currentPlayer] & 0xff;
        GameState.shotStyle = GameState.playerShotSettings[GameState.currentPlayer] >> 8 & 0xff;
        GameState.currentClub = club;
        GameState.trajectoryPhase = 0;
        setTrajectoryStep(0);
        GameState.copyVector(GameState.shotVector, GameState.styleVectors[GameState.shotStyle]);
        // This writes back the same style and spin, dropping any bits above the low 16.
        GameState.playerShotSettings[GameState.currentPlayer] = (GameState.shotStyle << 8) + (GameState.playerShotSettings[GameState.currentPlayer] & 0xff);
        GameState.ballStopped = false;
        // A shot that is not live is treated as a replay.
        GameState.replayShot = !GameState.liveShot;
        GameState.replayPaused = false;
        GameState.shotFinished = false;
    }

    /**
     * Builds six path points: [1] is the shot origin, [2] and [3] are the target at height 0, [4]
     * is a clamped control point and [5] is the same point before clamping, which is also the path
     * end. landingState becomes 2 when the end lies on out-of-bounds terrain or terrain 4.
     */
    static void prepareTrajectory() {
        hideMessage();
        GameState.pathPointCount = 6;
        GameState.pathPointTotal = GameState.pathPointCount;
        // 1024 is a quarter turn on the 4096 scale. A reversed curve negates it, and a target
        // index of 1000 or more halves it: 1003 becomes index 3 with a curve of 512.
        int curve = 1024;
        if (GameState.reverseCurve) {
            curve *= -1;
        }
        if (GameState.targetIndex >= 1000) {
            GameState.targetIndex -= 1000;
            curve >>= 1;
        }
        int targetId = GameState.targetIds[GameState.targetIndex];
        int targetX = GameState.targetPoints[targetId][0];
        int targetY = GameState.targetPoints[targetId][1];
        int[] controlPoint = GameState.pathPoints[4];
        int angle = GameState.aimAngle;
        int negSin = -GameUtil.sinTable(angle);
        // A vector 160 times the table cosine and negated sine along the aim angle, then rotated
        // by the curve angle and moved to the target.
        controlPoint[0] = 10 * GameUtil.cosTable(angle) << 4;
        controlPoint[1] = 10 * negSin << 4;
        controlPoint[2] = 0;
        int curveSin = -GameUtil.sinTable(curve);
        GameState.rotateVector(controlPoint, GameUtil.cosTable(curve), curveSin);
        controlPoint[0] += targetX;
        controlPoint[1] += targetY;
        // The copy is taken before clampToCourse changes point 4, so point 5, the path end, keeps
        // the unclamped position.
        GameState.copyVector(GameState.pathPoints[5], controlPoint);
        clampToCourse(controlPoint);
        int[] target = GameState.pathPoints[2];
        target[0] = targetX;
        target[1] = targetY;
        target[2] = 0;
        GameState.copyVector(GameState.pathPoints[3], target);
        GameState.copyVector(GameState.pathPoints[1], GameState.shotOrigin);
        GameState.hitObjectIndex = -1;
        GameState.ballStopped = false;
        GameState.landingState = 0;
        int terrain = GolfGame.getTerrainAtPosition(GameState.pathPoints[GameState.pathPointCount - 1]);
        if (GolfGame.isOutOfBoundsTerrain(terrain) || terrain == 4) {
            GameState.landingState = 2;
        }
        GameState.shotFlags |= 1;
        // pathLength runs from point 0, which this method does not set, to the end point 5.
        GameState.pathLength = GameUtil.distInt(GameState.pathPoints[0], GameState.pathPoints[GameState.pathPointCount - 1]);
    }

    /**
     * Clips to the whole 320x240 screen. The main font's palette is saved and restored, but the
     * sub font's is not. In the two-font branch the first line is drawn with anchor 33, the rest
     * with anchor 17 one sub-font line lower, and messageAnchor is ignored.
     */
    static void drawMessage(Graphics graphics) {
        if (GameState.messageVisible) {
            GameUtil.setClipRect(graphics, 0, 0, 320, 240);
            int savedColor = GameState.messageFont.getPalette();
            int newline;
            // With a second font the text after the first line break uses it
            if (GameState.messageSubFont != null && (newline = GameState.messageText.indexOf(10)) >= 0) {
                GameState.messageFont.setPalette(GameState.messageColor);
                GameState.messageFont.drawMultilineText(graphics, GameState.messageText.substring(0, newline), GameState.messageX, GameState.messageY, 33);
                GameState.messageSubFont.setPalette(GameState.messageSubColor);
                GameState.messageSubFont.drawMultilineText(graphics, GameState.messageText.substring(newline + 1), GameState.messageX, GameState.messageY + GameState.messageSubFont.getLineHeight(), 17);
            } else {
                GameState.messageFont.setPalette(GameState.messageColor);
                GameState.messageFont.drawMultilineText(graphics, GameState.messageText, GameState.messageX, GameState.messageY, GameState.messageAnchor);
            }
            GameState.messageFont.setPalette(savedColor);
        }
    }

    /**
     * The ball's position decides the branch: on the green it starts a putt, anywhere else it
     * starts a swing.
     */
    static void updateBallPhase() {
        if (GolfGame.isOnGreen(GameState.ballPosition)) {
            startPutt();
        } else {
            startSwing();
        }
    }

    /**
     * Outside a full redraw, gameState 0 repaints only the meter, popups and club panel. Every
     * other case repaints the whole frame in layer order: panel if needed, background ending at y
     * 112, terrain, objects, ball, foreground, flag, then the HUD. At the end fullRedraw is
     * cleared.
     */
    static void drawGameScreen(Graphics graphics) {
        if (!GameState.fullRedraw && GameState.gameState == 0) {
            if (GameState.gameState == 0 || GameState.gameState == 2) {
                GolfGame.drawMeter(graphics);
            }
            drawPopups(graphics);
            GolfGame.drawClubPanel(graphics);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            if (!GameState.panelReady) {
                drawBottomPanel();
            }
            int skipDetails = 0;
            if (!GameState.panelClipSet) {
                GameUtil.setClipRect(GameState.panelGraphics, 0, 0, 320, 240);
                GameState.panelClipSet = true;
            }
            GameUtil.setClipRect(graphics, 0, 0, 320, 214);
            GameUtil.setClipRect(graphics, 0, 0, 320, 240);
            drawBackground(graphics, 112);
            drawTerrain(graphics);
            drawObjects(graphics);
            if (skipDetails == 0) {
                drawBall(graphics);
                drawForegroundLayer(graphics);
            }
            drawFlag(graphics);
            if (GolfGame.isHuman(GameState.currentPlayer)) {
                drawAimCursor(graphics);
            }
            if (GameState.gameState == 18) {}
            // The first sprite is drawn with tint alpha 153 and the tint is turned off before the
            // second, so only the first one is shaded.
            if (GameState.gameState == 0 || GameState.gameState == 18 || GameState.gameState == 19 && GameState.landingState != 3 || GameState.gameState == 13 || GameState.gameState == 2 || skipDetails != 0) {
                GameState.shade.enableTint();
                GameState.shade.setTintAlpha(153);
                CameraController.drawCenteredSprite(graphics, 40, 166, 203);
                GameState.shade.disableTint();
                CameraController.drawCenteredSprite(graphics, 24, 165, 202);
            }
            switch (GameState.gameState) {
                case 2:
                case 11:
                case 18:
                case 41:
                case 52:
                case 56:
                    break;
                // In states 19 and 54 the camera updates only while the overlay is shown, by
                // falling through to default; the states listed above never update it.
                case 19:
                case 54:
                    if (GolfGame.isOverlayHidden()) {
                        break;
                    }
                default:
                    GolfGame.updateCamera();
                    break;
            }
            if (skipDetails == 0) {
                // Bit 0 of animationFlags[0] mirrors aim-line visibility before the player is
                // drawn.
                if (GameState.aimLineVisible) {
                    GameState.animationFlags[0] |= 1;
                } else {
                    GameState.animationFlags[0] &= ~1;
                }
                drawPlayer(graphics, 165, 198);
                GameUtil.drawIfVisible(0, graphics, 165, 198);
            }
            if (GameState.popup != null) {
                GameState.popup.paint(graphics);
            }
            if (GolfGame.isHuman(GameState.currentPlayer)) {
                if (GameState.aimLineVisible) {
                    updateAimLine();
                }
                updateAimMarker();
                drawAimGuide(graphics, GameState.cursorX, 112);
            }
            GameUtil.setClipRect(graphics, 0, 0, 320, 240);
            drawHeaderBar(graphics);
            // Wind direction in tenths of a degree reduced to one of eight arrows
            GolfGame.drawWind(graphics, (GameState.windDirection * 10 + 225) / 450 & 7);
            GameState.panelDirty = false;
            if (GameState.gameState != 0) {
                GolfGame.drawMeter(graphics);
            }
            GolfGame.drawClubPanel(graphics);
            CameraController.drawTopBar(graphics);
            if (GameState.showCursor && GolfGame.isCursorBlinkOn()) {
                drawCursor(graphics, GameState.cursorX - GameState.cursorWidth / 2 + 5, 112 + GameState.cursorHeight / 2 + 10);
            }
            if (GameState.centerText != null) {
                GameState.titleFont.setPalette(1);
                GameState.titleFont.drawText(graphics, GameState.centerText, 160, 125, 17);
            }
            drawPopups(graphics);
            GameState.fullRedraw = false;
        }
    }

    public static void drawForegroundLayer(Graphics graphics) {
        CameraController.drawOverlay(graphics);
    }

    /**
     * A bubble sort by y, then x, keeping the x, y and id arrays aligned. Marks are not swapped,
     * so it relies on the 0 marks set by addDrawEntry.
     */
    public static void sortDrawEntries() {
        int swapped;
        do {
            swapped = 0;
            for (int i = 0; i < GameState.drawEntryCount - 1; i++) {
                if (GameState.drawEntryY[i] > GameState.drawEntryY[i + 1] || GameState.drawEntryY[i] == GameState.drawEntryY[i + 1] && GameState.drawEntryX[i] > GameState.drawEntryX[i + 1]) {
                    short y = GameState.drawEntryY[i];
                    GameState.drawEntryY[i] = GameState.drawEntryY[i + 1];
                    GameState.drawEntryY[i + 1] = y;
                    short x = GameState.drawEntryX[i];
                    GameState.drawEntryX[i] = GameState.drawEntryX[i + 1];
                    GameState.drawEntryX[i + 1] = x;
                    short id = GameState.drawEntryId[i];
                    GameState.drawEntryId[i] = GameState.drawEntryId[i + 1];
                    GameState.drawEntryId[i + 1] = id;
                    swapped = 1;
                }
            }
        } while (swapped != 0);
        // Mark the first and last entry of every run sharing a row
        short rowY = -1;
        int runStart = -1;
        int lastMark = -1;
        for (int i = 0; i < GameState.drawEntryCount; i++) {
            if (GameState.drawEntryY[i] != rowY) {
                int runEnd = i - 1;
                if (runStart != -1 && runEnd != -1 && runEnd - runStart + 1 > 1) {
                    GameState.drawEntryMark[runStart] = 2;
                    GameState.drawEntryMark[runEnd] = 3;
                }
                runStart = i;
                rowY = GameState.drawEntryY[i];
            } else {
                GameState.drawEntryMark[i] = (byte) (i & 1);
            }
        }
        // The final row has no following y change to close it, so it is closed here.
        int runEnd = GameState.drawEntryCount - 1;
        if (runStart != -1 && runEnd != -1 && runEnd - runStart + 1 > 1) {
            GameState.drawEntryMark[runStart] = 2;
            GameState.drawEntryMark[runEnd] = 3;
        }
    }

    /**
     * Draws only for a non-human player without flag 28: a 34-pixel bar with a 2-pixel line at y
     * 32, and a title that is the player's name string plus string 175, or string 176 on a replay.
     */
    static void drawHeaderBar(Graphics graphics) {
        if (!GolfGame.isHuman(GameState.currentPlayer) && !GameUtil.hasFlag28(GameState.currentPlayer)) {
            GameUtil.setClipRect(graphics, 0, 0, 320, 240);
            GameUtil.setColorOf(graphics, 0);
            graphics.fillRect(0, 0, 320, 34);
            GameUtil.setColorOf(graphics, 65535);
            graphics.fillRect(0, 32, 320, 2);
            String title = !GameState.replayShot
                    ? new StringBuffer().append(GameUtil.getString(20 + GameUtil.maskBits(GameState.currentPlayer))).append(" ").append(GameUtil.getString(175)).toString()
                    : GameUtil.getString(176);
            GameState.titleFont.setPalette(7);
            GameState.titleFont.drawText(graphics, title, 160, 17, 3);
            return;
        }
    }

    /**
     * A non-null sub font makes drawMessage draw the text after the first line break in this font
     * and colour. hideMessage clears it again.
     */
    static void setMessageSubFont(Sprite font, int color) {
        GameState.messageSubFont = font;
        GameState.messageSubColor = color;
    }

    static void setMessageFont(Sprite font, int color) {
        GameState.messageFont = font;
        GameState.messageColor = color;
    }

    /**
     * The message stays up for duration frames (updateOverlayTimer counts messageTimer down).
     * drawMessage takes its colours from setMessageFont and setMessageSubFont, so color is not
     * read here.
     */
    static void showMessage(String text, int x, int y, int anchor, int color, int style, int duration) {
        GameState.messageText = text;
        GameState.messageX = x;
        GameState.messageY = y;
        GameState.messageAnchor = anchor;
        // A style of 0 lets beginAiming dismiss this message.
        GameState.messageStyle = style;
        GameState.messageTimer = duration;
        GameState.messageVisible = true;
    }

    /**
     * Draws the line as short cross strokes, width pixels long, centred on it, one step per pixel
     * along the major axis. A zero-length line draws nothing and leaves the pattern untouched. The
     * end point itself is never drawn.
     */
    static void drawDashedLine(Graphics graphics, int x0, int y0, int x1, int y1, int width) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = 1;
        int stepY = 1;
        if (dx < 0) {
            stepX = -1;
            dx = -dx;
        }
        if (dy < 0) {
            stepY = -1;
            dy = -dy;
        }
        // Bresenham walk; each step draws a cross segment when the low pattern bit is set
        if (dy < dx) {
            int x = x0;
            int y = y0 - (width >> 1);
            int error = 0;
            int doubleDx = dx << 1;
            int doubleDy = dy << 1;
            while (x != x1) {
                // Each step uses one bit of dashPattern whether or not it draws, and dashPattern
                // lives in GameState. Consecutive segments therefore continue one dash rhythm.
                if ((GameState.dashPattern & 1) != 0) {
                    graphics.drawLine(x, y, x, y + width);
                }
                GameState.dashPattern >>= 1;
                refillDashPattern(GameState.dashPattern);
                x += stepX;
                // Example: from (0,0) to (4,2), the x steps are at y 0, 0, 1, 1, because the error
                // exceeds dx on every second step.
                error += doubleDy;
                if (error > dx) {
                    y += stepY;
                    error -= doubleDx;
                }
            }
        } else {
            int x = x0 - (width >> 1);
            int y = y0;
            int error = 0;
            int doubleDy = dy << 1;
            int doubleDx = dx << 1;
            while (y != y1) {
                if ((GameState.dashPattern & 1) != 0) {
                    graphics.drawLine(x, y, x + width, y);
                }
                GameState.dashPattern >>= 1;
                refillDashPattern(GameState.dashPattern);
                y += stepY;
                error += doubleDx;
                if (error > dy) {
                    x += stepX;
                    error -= doubleDy;
                }
            }
        }
    }

    // No file has a body for the members below. Only GameLogic methods that nothing calls reach
    // them (stepShotSimulation, onUpdate, beginAiming, launchPendingShot, initShot,
    // prepareTrajectory, updateBallPhase, drawGameScreen, drawDashedLine), so they are empty.
    // stepShotSimulation would loop forever with them, because its phases only advance in
    // updateBallPhase..updateBallRoll.

    static void updateGame() {
    }

    /**
     * stepShotSimulation calls this when the snapshot buffer is full, just before it clears
     * trajectoryRunning.
     */
    static void finishTrajectory() {
    }

    /**
     * initShot calls this with 0 right after setting trajectoryPhase to 0.
     */
    static void setTrajectoryStep(int step) {
    }

    /**
     * updateBallPhase chooses this when the ball lies on the green.
     */
    static void startPutt() {
    }

    static void startSwing() {
    }

    static void updateBallFlight() {
    }

    static void updateBallBounce() {
    }

    /**
     * Runs in phase 3 before the snapshot is taken, so the stored record reflects the state after
     * the roll.
     */
    static void updateBallRoll() {
    }

    /**
     * prepareTrajectory passes pathPoints[4] here after copying it, so any change affects only
     * point 4.
     */
    static void clampToCourse(int[] point) {
    }

    /**
     * launchPendingShot calls this after simulateShotTowards has run.
     */
    static void onShotStarted() {
    }

    /**
     * beginAiming calls this before it recomputes aimAngle and targetAngle.
     */
    static void resetAimState() {
    }

    static void updateAimLine() {
    }

    static void updateAimMarker() {
    }

    static void drawAimGuide(Graphics graphics, int x, int y) {
    }

    static void drawAimCursor(Graphics graphics) {
    }

    static void drawCursor(Graphics graphics, int x, int y) {
    }

    static void drawTerrain(Graphics graphics) {
    }

    static void drawObjects(Graphics graphics) {
    }

    static void drawBall(Graphics graphics) {
    }

    static void drawFlag(Graphics graphics) {
    }

    static void drawPopups(Graphics graphics) {
    }

    /**
     * drawDashedLine calls this with dashPattern after each one-bit shift.
     */
    static void refillDashPattern(int pattern) {
    }
}
