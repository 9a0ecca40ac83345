import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class GameLogic {

    /**
     * Runs one whole shot to its end. Returns true when the turn ended, either because the player
     * could not shoot or because landingState reached 3. Returns false otherwise, including when
     * the trajectory buffer fills.
     */
    static boolean stepShotSimulation() {
        if (!Round.canShoot(Game.currentPlayer)) {
            Round.endTurn();
            return true;
        }
        // The stored club number is one higher than the index initShot receives.
        initShot(Game.playerClubs[Game.currentPlayer] - 1);
        Game.trajectoryPhase = 0;
        int done = 0;
        // Phases 0 to 2 only call their update and loop again, so leaving the loop depends on
        // those updates moving trajectoryPhase on. Only phase 3 sets done.
        while (done == 0) {
            // Out of room for more points: close the trajectory here
            if (Game.trajectoryCount >= Game.trajectoryPoints.length - 1) {
                finishTrajectory();
                Game.trajectoryRunning = false;
                return false;
            }
            switch (Game.trajectoryPhase) {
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
                        // Record layout: speed, state, height, position x/y/z, then shot vector
                        // x/y/z.
                        int[] endPoint = Game.pathPoints[Game.pathPointCount - 1];
                        int[] record = new int[9];
                        record[0] = Game.ballSpeed;
                        record[1] = Game.ballState;
                        record[2] = Game.ballHeight;
                        record[3] = Game.ballPos[0];
                        record[4] = Game.ballPos[1];
                        record[5] = Game.ballPos[2];
                        record[6] = Game.shotVector[0];
                        record[7] = Game.shotVector[1];
                        record[8] = Game.shotVector[2];
                        Game.trajectoryPoints[Game.trajectoryCount++] = record;
                        // For landingState 0 or 3 the last path point is moved to where the ball
                        // stopped; other states keep the planned end.
                        if (Game.landingState == 0 || Game.landingState == 3) {
                            Game.copyVec(Game.ballPos, endPoint);
                        }
                        done = 1;
                        continue;
                    }
                default:
                    continue;
            }
        }
        if (Game.landingState != 3) {
            return false;
        }
        Round.endTurn();
        Round.advanceHole();
        return true;
    }

    static void onUpdate() {
        updateGame();
    }

    static void drawTopTitle(Graphics graphics) {
        Game.drawTitle(graphics, 160, 5, 17);
    }

    /**
     * Each map cell is 2 pixels tall. Step 3 draws from y + 4 to y + 6, and step 0 starts 2 pixels
     * above y. Only cells of type 2 draw.
     */
    public static void drawMapColumn(Graphics graphics, int column, int row, int x, int y) {
        int cellX = Game.mapOriginX + column * 8;
        int cellY = Game.mapOriginY + row * 8;
        for (int step = 0; step < 8; step++) {
            if (Game.getMapCell(cellX, step + cellY) == 2) {
                graphics.drawLine(x, y + ((step - 1) * 8 / 8 << 1), x, y + (step * 8 / 8 << 1));
            }
        }
    }

    /**
     * The table holds 32 records of 8 values; field 3 indexes animations. Flagged records rewind
     * that animation to frame 0.
     */
    static void resetFlaggedAnimations() {
        for (int i = 0; i < 32; i++) {
            if (Game.animationTable[Util.recordOffset(i, 1)] == 1) {
                Game.animations[Game.animationTable[(i << 3) + 3]].frame = 0;
            }
        }
    }

    static void beginAiming() {
        resetSelection(false);
        Game.aimTimer = 0;
        resetAimState();
        Game.aimAngle = Util.angle(Game.aimTarget[0] - Game.ballPos[0], Game.aimTarget[1] - Game.ballPos[1]);
        Game.targetAngle = Util.angle(Game.pinPos[0] - Game.ballPos[0], Game.pinPos[1] - Game.ballPos[1]);
        Game.aimRotationSpeed = 0;
        Game.aimRotationAccel = 0;
        Game.aimingActive = true;
        if (Game.messageStyle == 0) {
            hideMessage();
        }
        // The distance prompt appears only outside tutorial mode and in state 0.
        if (!Util.isTutorial(Game.gameMode) && Game.gameState == 0) {
            String s = new StringBuffer().append(Util.getHudText(5))
                    .append(Lang.formatDistance(distanceBetween(Game.ballPos, Game.pinPos)))
                    .append(Util.getHudText(6)).append(" ").append(Util.getText(2)).toString();
            setMessageFont(Game.smallFont, 0);
            showMessage(s, 160, 5, 17, 7, 104, 40);
        }
        Round.setInputMode(1);
        // State 5 refreshes the aim line at once; other states set redraw bit 2 instead.
        if (Game.gameState == 5) {
            updateAimLine();
        } else {
            Game.redrawFlags |= 2;
        }
        if (Game.useAimDirection) {
            // Unit vector (16.16) from the ball towards the aim target
            long dx = (long) (Game.aimTarget[0] - Game.ballPos[0]) >> 16;
            long dy = (long) (Game.aimTarget[1] - Game.ballPos[1]) >> 16;
            // Differences are cut to whole units before squaring. Example: dx = 3, dy = 4 gives
            // length 5, scale 13107 and a direction of 39321, 52428. These are just under 0.6 and
            // 0.8 because of truncation.
            long length = Util.isqrt(dx * dx + dy * dy);
            // A target under one unit away can give length 0; forcing 1 avoids dividing by zero.
            if (length == 0L) {
                length = 1L;
            }
            long scale = 65536L / length;
            Game.aimDirX = (int) (dx * scale);
            Game.aimDirY = (int) (dy * scale);
        }
        if (Game.showHint) {
            setMessageFont(Game.bigFont, 1);
            showMessage(Util.getText(182), 160, 85, 3, 7, 105, 20);
            // The hint shows once; clearing the flag stops it on later aims.
            Game.showHint = false;
        }
    }

    static void hideMessage() {
        Game.messageVisible = false;
        Game.messageSubFont = null;
    }

    static void initColumnBuffers() {
        for (int i = 0; i < 102; i++) {
            Game.columnBuffers[i] = new byte[200];
        }
        for (int i = 0; i < 102; i++) {
            Game.columnCounts[i] = 0;
        }
    }

    /**
     * Lines split on "\n" and step down by lineHeight. Equal colours draw plain text in that
     * colour; otherwise the text is outlined. An empty string or a trailing newline still draws
     * one empty line.
     */
    static void drawMultilineText(Graphics graphics, BitmapFont font, String s, int x, int y, int anchor, int color, int outlineColor, int lineHeight) {
        int start = 0;
        int line = 0;
        int newline;
        do {
            newline = s.indexOf("\n", start);
            if (newline != -1) {
                if (color != outlineColor) {
                    Util.drawOutlinedText(graphics, font, s.substring(start, newline), x, y + line * lineHeight, anchor, color, outlineColor);
                } else {
                    font.setColor(outlineColor);
                    font.drawString(graphics, s.substring(start, newline), x, y + line * lineHeight, anchor);
                }
                start = newline + 1;
                line++;
            } else if (color != outlineColor) {
                Util.drawOutlinedText(graphics, font, s.substring(start, s.length()), x, y + line * lineHeight, anchor, color, outlineColor);
            } else {
                font.setColor(outlineColor);
                font.drawString(graphics, s.substring(start, s.length()), x, y + line * lineHeight, anchor);
            }
        } while (newline != -1);
    }

    public static short computeSlope(int x, int y) {
        int offsetX = x - 2;
        int offsetY = y - 2;
        int stepX = Util.sign(offsetX);
        int stepY = Util.sign(offsetY);
        short slope = 0;
        // Walk from the cell back towards the centre of the 6-wide grid, summing slope bits
        for (; stepX != 0 && stepX * (x - 2) > 0; x -= stepX) {
            if ((Game.slopeGrid[x - stepX + y * 6] & 4) > 0) {
                if (stepX > 0) {
                    slope -= 5;
                } else if (stepX < 0) {
                    slope += 5;
                }
            }
            if ((Game.slopeGrid[x - stepX + y * 6] & 8) > 0) {
                if (stepX > 0) {
                    slope += 5;
                } else if (stepX < 0) {
                    slope -= 5;
                }
            }
        }
        // After the first loop x is 2 whenever it started elsewhere, so the vertical walk runs
        // along column 2 using bits 1 and 2.
        for (; stepY != 0 && stepY * (y - 2) > 0; y -= stepY) {
            if ((Game.slopeGrid[x + (y - stepY) * 6] & 1) > 0) {
                if (stepY > 0) {
                    slope -= 5;
                } else if (stepY < 0) {
                    slope += 5;
                }
            }
            if ((Game.slopeGrid[x + (y - stepY) * 6] & 2) > 0) {
                if (stepY > 0) {
                    slope += 5;
                } else if (stepY < 0) {
                    slope -= 5;
                }
            }
        }
        return slope;
    }

    static boolean isAimOutsideRange(int tolerance) {
        // With no rotation the aim never counts as outside. The test uses the angle after the next
        // step, and both bounds are exclusive.
        if (Game.aimRotationSpeed == 0) {
            return false;
        }
        int upper = Game.targetAngle + tolerance;
        int lower = Game.targetAngle - tolerance;
        int angle = Game.aimAngle + Game.aimRotationSpeed;
        // Shift the angle by a full turn when the range wraps around 0 or 4096
        if (lower < 0 && upper > 0) {
            if (angle > 2048) {
                angle -= 4096;
            }
        } else if (lower < 4096 && upper > 4096 && angle < 2048) {
            angle += 4096;
        }
        if (angle < upper && angle > lower) {
            return false;
        }
        return true;
    }

    static void applyTileRemap() {
        int count = Game.mapWidth * Game.mapHeight;
        for (int index = 0; index < count; index++) {
            int tile = Game.mapTiles[index] & 0xffff;
            if (tile != 65535) {
                // Rotations pack four 2-bit values per byte, with the first cell in the top bits.
                // Example: index 5 reads byte 1 shifted right by 4.
                int rotation = Game.mapTileRotations[index >> 2] >> 6 - ((index & 3) << 1) & 3;
                // The key holds the rotation in bits 30-31 and the tile id in the low 16 bits.
                // Rotations 2 and 3 therefore give negative keys, and the decode below masks after
                // shifting.
                Integer key = new Integer(rotation << 30 | tile & 0xffff);
                if (Game.tileRemap.containsKey(key)) {
                    Integer mapped = (Integer) Game.tileRemap.get(key);
                    Game.mapTiles[index] = (short) (mapped.intValue() & 0xffff);
                }
            }
        }
        // Both arrays grow to remappedTileCount tiles, with 16 data shorts per tile. Old entries
        // are copied first so ids with no remap keep their data. The count must be at least the
        // current tile count, or arraycopy throws.
        byte[] newFlags = new byte[Game.remappedTileCount];
        System.arraycopy(Game.tileFlags, 0, newFlags, 0, Game.tileFlags.length);
        short[] newData = new short[16 * Game.remappedTileCount];
        System.arraycopy(Game.tileData, 0, newData, 0, Game.tileData.length);
        Enumeration enumeration = Game.tileRemap.keys();
        while (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();
            Integer mapped = (Integer) Game.tileRemap.get(key);
            int source = key.intValue() >> 0 & 0xffff;
            int rotation = key.intValue() >> 30 & 3;
            int target = mapped.intValue() & 0xffff;
            newFlags[target] = Round.rotateTileFlags(Game.tileFlags[source], rotation);
            copyRotatedTileData(newData, target << 4, Game.tileData, source << 4, rotation);
        }
        // The remap state is dropped and the count is set to -1. Calling again before it is
        // rebuilt throws at the array allocation.
        Game.tileFlags = newFlags;
        Game.tileData = newData;
        Game.pendingTileImages = null;
        Game.pendingTileData = null;
        Game.tileRemap = null;
        Game.remappedTileCount = -1;
    }

    /**
     * Example with 8 layers: style 0 gives s,s,s,s,s/2,s/2,0,0 and other styles give
     * s,s,s,s,0,0,0,0. Needs at least four layers.
     */
    public static void setLayerSpeeds(int speed) {
        int first = 0;
        int last;
        if (Game.courseStyles[Game.currentCourse] == 0) {
            last = Game.layerSpeeds.length - 1 - 2;
        } else {
            last = Game.layerSpeeds.length - 1 - 4;
        }
        for (int i = last + 1; i < Game.layerSpeeds.length; i++) {
            Game.layerSpeeds[i] = 0;
        }
        if (Game.courseStyles[Game.currentCourse] == 0) {
            Game.layerSpeeds[last--] = speed >> 1;
            Game.layerSpeeds[last--] = speed >> 1;
        }
        while (last >= 0) {
            Game.layerSpeeds[last--] = speed;
        }
    }

    public static void drawBottomPanel() {
        int panelColor = 7652420;
        int overlayColor = -2130706433;
        int borderColor = 7652420;
        int panelAlpha = 66;
        if (Game.courseStyles[Game.currentCourse] == 0) {
            int altPanelColor = 6658576;
            int altOverlayColor = -2132162971;
            int altBorderColor = 6658576;
            int altPanelAlpha = 66;
        }
        Game.panelGraphics.setColor(7652420);
        Game.panelGraphics.fillRect(0, 144, 320, 70);
        Game.panelReady = true;
        Game.sprites[5].drawFrame(Game.panelGraphics, 0 + Game.courseStyles[Game.currentCourse], 160, 145, 0, 0, 0);
        // Style 0 picks animation 2, or 3 for language 18; other styles pick 0, or 1 for language
        // 18.
        int animation = 0;
        if (Game.courseStyles[Game.currentCourse] == 0) {
            if (Lang.getLanguage() == 18) {
                animation = 3;
            } else {
                animation = 2;
            }
        } else if (Lang.getLanguage() == 18) {
            animation = 1;
        }
        Game.panelCharacter.setAnimation(animation);
        Game.panelCharacter.setPosition(160, 145);
        Game.panelCharacter.draw(Game.panelGraphics);
        // The update runs after the draw, so the next build shows the advanced frame.
        Game.panelCharacter.update(Game.frameTime);
    }

    static void launchPendingShot() {
        if (Game.gameState == 0 && Round.isLocalPlayer(Game.currentPlayer) && Game.shotPending) {
            // While paused the cursor selection is cleared but shotPending stays set, so the shot
            // launches on a later call.
            if (Game.pausedFlag != 0) {
                Game.cursorSelected = false;
                Game.cursorIndex = -1;
                return;
            }
            // Cleared before startShot so one pending request fires only once.
            Game.shotPending = false;
            int power = Round.getShotPower(Game.computerSkill);
            Round.startShot(Round.getClubType(Game.activeClub), Game.activeClub, power, Game.ballPos, Game.aimTarget, true, true, false, false, true, false, 9829);
            onShotStarted();
            return;
        }
    }

    /**
     * Graphics has no single-pixel call; a line with equal end points draws one pixel.
     */
    static void drawPixel(Graphics graphics, int x, int y, int color) {
        Util.setColor(graphics, color);
        graphics.drawLine(x, y, x, y);
    }

    public static void drawPlayer(Graphics graphics, int x, int y) {
        Game.sprites[17].drawAnimation(graphics, Game.animations[0].animId, Game.animations[0].frame, x + Game.playerOffsetX, y + 0, 0, 0, 0);
    }

    public static void drawBackground(Graphics graphics, int bottomY) {
        if (Game.gameState != 2 && Game.gameState != 18 && Game.cloudsMoving != 0) {
            for (int row = Game.backgroundRows - 1; row >= 0; row--) {
                // Layer offsets are 16.16. They advance only outside states 2 and 18, and only
                // while cloudsMoving is nonzero.
                Game.layerOffsets[row] += Game.layerSpeeds[row];
            }
        }
        int cameraX = Game.cameraX;
        int wrapWidth = Game.backgroundColumns * 16;
        int rowStart = 0;
        int y = bottomY - Game.backgroundRows * 16;
        int markerX = 0;
        for (int row = 0; row < Game.backgroundRows; row++) {
            int scrollX;
            // Wrap the scroll position into one background width
            for (scrollX = cameraX + (Game.layerOffsets[row] >> 16); scrollX < 0; scrollX += wrapWidth) {}
            for (; scrollX >= wrapWidth; scrollX -= wrapWidth) {}
            int column = Util.tileIndex(scrollX);
            int columnCount = Util.tileIndex(scrollX + 320 + 1) - column;
            int x = -Util.tileOffset(scrollX);
            // The loop runs columnCount + 1 times so partly shown tiles at both edges are covered.
            // The column index wraps to 0 at the map width.
            for (int n = 0; n <= columnCount; n++) {
                int tile = column + rowStart;
                int rotation = Game.backgroundRotations[tile >> 2] >> 6 - ((tile & 3) << 1) & 3;
                Game.backgroundTiles.drawTile(graphics, Game.backgroundMap[tile], x, y, rotation);
                // markerX records where column 0 of the bottom row lands; if that column is not
                // drawn it stays 0.
                if (tile == (Game.backgroundRows - 1) * Game.backgroundColumns) {
                    markerX = x;
                }
                column++;
                if (column >= Game.backgroundColumns) {
                    column = 0;
                }
                x += 16;
            }
            rowStart += Game.backgroundColumns;
            y += 16;
        }
        // Landmarks 7 to 10 each read an (x, y) offset pair. At this point y equals bottomY.
        if (Game.courseStyles[Game.currentCourse] == 0 && Game.landmarkIndex >= 7 && Game.landmarkIndex <= 10) {
            int landmarkX = (markerX + Game.landmarkOffsets[(Game.landmarkIndex - 7) * 2]) % (16 * Game.backgroundColumns);
            int landmarkY = y + Game.landmarkOffsets[(Game.landmarkIndex - 7) * 2 + 1] + 10;
            Game.sprites[5].drawFrame(graphics, 11, landmarkX, landmarkY, 0, 0, 0);
        }
    }

    /**
     * Squares are summed as long so large differences do not overflow int.
     */
    public static final int halfDistance(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return (int) (Util.sqrt(dx * dx + dy * dy) >> 1);
    }

    /**
     * There is no bound check, so drawEntryCount must stay below the array length. Values are cut
     * to short.
     */
    public static void addDrawEntry(int x, int y, int id) {
        Game.drawEntryX[Game.drawEntryCount] = (short) x;
        Game.drawEntryY[Game.drawEntryCount] = (short) y;
        Game.drawEntryId[Game.drawEntryCount] = (short) id;
        Game.drawEntryMark[Game.drawEntryCount] = 0;
        Game.drawEntryCount++;
    }

    static void rotateAim() {
        // Keeps the angle in 0 to 4096; a result of exactly 4096 is kept as is.
        Game.aimAngle += Game.aimRotationSpeed;
        if (Game.aimAngle < 0) {
            Game.aimAngle = (Game.aimAngle + 4096) % 4096;
        } else if (Game.aimAngle > 4096) {
            Game.aimAngle %= 4096;
        }
    }

    /**
     * Always marks a shot pending. The flag chooses whether the target or the cursor selection is
     * cleared.
     */
    static void resetSelection(boolean target) {
        Game.shotPending = true;
        if (target) {
            Game.targetSelected = false;
            Game.targetIndex = -1;
        } else {
            Game.cursorSelected = false;
            Game.cursorIndex = -1;
        }
    }

    static boolean isHazard(int[] pos) {
        return Game.isHazardAt(pos[0], pos[1]);
    }

    static void initShot(int club) {
        // Each player's settings pack the style in the high byte and the spin in the low byte
        Game.shotSpin = Game.playerShotSettings[Game.currentPlayer] & 0xff;
        Game.shotStyle = Game.playerShotSettings[Game.currentPlayer] >> 8 & 0xff;
        Game.currentClub = club;
        Game.trajectoryPhase = 0;
        setTrajectoryStep(0);
        Game.copyVec(Game.shotVector, Game.styleVectors[Game.shotStyle]);
        // Writes back the same style and spin, dropping any bits above the low 16.
        Game.playerShotSettings[Game.currentPlayer] = (Game.shotStyle << 8) + (Game.playerShotSettings[Game.currentPlayer] & 0xff);
        Game.ballStopped = false;
        Game.replayShot = !Game.liveShot;
        Game.replayPaused = false;
        Game.shotFinished = false;
    }

    static void prepareTrajectory() {
        hideMessage();
        Game.pathPointCount = 6;
        Game.pathPointTotal = Game.pathPointCount;
        // 1024 is a quarter of the 4096-step turn; reverseCurve flips its sign.
        int curve = 1024;
        if (Game.reverseCurve) {
            curve *= -1;
        }
        // Indices from 1000 up ask for half the curve. Subtracting 1000 stores the plain index
        // back, so the request applies once.
        if (Game.targetIndex >= 1000) {
            Game.targetIndex -= 1000;
            curve >>= 1;
        }
        int targetId = Game.targetIds[Game.targetIndex];
        int targetX = Game.targetPoints[targetId][0];
        int targetY = Game.targetPoints[targetId][1];
        int[] controlPoint = Game.pathPoints[4];
        int angle = Game.aimAngle;
        // The control point starts out along the aim angle at 10 times the sine and cosine values,
        // shifted by 4, with y negated. It is then turned by the curve angle and moved onto the
        // target.
        int negSin = -Util.sin(angle);
        controlPoint[0] = 10 * Util.cos(angle) << 4;
        controlPoint[1] = 10 * negSin << 4;
        controlPoint[2] = 0;
        int curveSin = -Util.sin(curve);
        Game.rotateVector(controlPoint, Util.cos(curve), curveSin);
        controlPoint[0] += targetX;
        controlPoint[1] += targetY;
        // Point 5 takes the unclamped copy and only point 4 is clamped to the course. The landing
        // terrain below is read from point 5.
        Game.copyVec(Game.pathPoints[5], controlPoint);
        clampToCourse(controlPoint);
        int[] target = Game.pathPoints[2];
        target[0] = targetX;
        target[1] = targetY;
        target[2] = 0;
        Game.copyVec(Game.pathPoints[3], target);
        Game.copyVec(Game.pathPoints[1], Game.shotOrigin);
        Game.hitObjectIndex = -1;
        Game.ballStopped = false;
        Game.landingState = 0;
        // A hazard or terrain 4 at the end point sets landingState 2 before the shot is flown.
        int terrain = Round.getTerrainAt(Game.pathPoints[Game.pathPointCount - 1]);
        if (Round.isHazardTerrain(terrain) || terrain == 4) {
            Game.landingState = 2;
        }
        Game.shotFlags |= 1;
        Game.pathLength = distanceBetween(Game.pathPoints[0], Game.pathPoints[Game.pathPointCount - 1]);
    }

    static void drawMessage(Graphics graphics) {
        if (Game.messageVisible) {
            Util.setClip(graphics, 0, 0, 320, 240);
            // The font is shared, so its colour is saved and restored. With a sub font, anchor 33
            // puts the first line's bottom on messageY, and anchor 17 puts the rest's top one
            // sub-font line lower. Only the first break splits the text; later breaks stay in the
            // second part.
            int savedColor = Game.messageFont.getColor();
            int newline;
            // With a second font the text after the first line break uses it
            if (Game.messageSubFont != null && (newline = Game.messageText.indexOf(10)) >= 0) {
                Game.messageFont.setColor(Game.messageColor);
                Game.messageFont.drawText(graphics, Game.messageText.substring(0, newline), Game.messageX, Game.messageY, 33);
                Game.messageSubFont.setColor(Game.messageSubColor);
                Game.messageSubFont.drawText(graphics, Game.messageText.substring(newline + 1), Game.messageX, Game.messageY + Game.messageSubFont.getLineHeight(), 17);
            } else {
                Game.messageFont.setColor(Game.messageColor);
                Game.messageFont.drawText(graphics, Game.messageText, Game.messageX, Game.messageY, Game.messageAnchor);
            }
            Game.messageFont.setColor(savedColor);
        }
    }

    static void updateBallPhase() {
        if (Round.isOnGreen(Game.ballPos)) {
            startPutt();
        } else {
            startSwing();
        }
    }

    static void drawGameScreen(Graphics graphics) {
        // Partial redraw happens only when no full redraw is requested and the state is 0.
        if (!Game.fullRedraw && Game.gameState == 0) {
            if (Game.gameState == 0 || Game.gameState == 2) {
                Round.drawScorePanel(graphics);
            }
            drawPopups(graphics);
            Round.drawStatus(graphics);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            if (!Game.panelReady) {
                buildBottomPanel();
            }
            int skipDetails = 0;
            if (!Game.panelClipSet) {
                Util.setClip(Game.panelGraphics, 0, 0, 320, 240);
                Game.panelClipSet = true;
            }
            Util.setClip(graphics, 0, 0, 320, 214);
            Util.setClip(graphics, 0, 0, 320, 240);
            drawBackground(graphics, 112);
            drawTerrain(graphics);
            drawObjects(graphics);
            if (skipDetails == 0) {
                drawBall(graphics);
                drawForegroundLayer(graphics);
            }
            drawFlag(graphics);
            if (Round.isLocalPlayer(Game.currentPlayer)) {
                drawAimCursor(graphics);
            }
            if (Game.gameState == 18) {}
            // The frame is drawn twice: shaded at alpha 153 of 255, then plain on top.
            if (Game.gameState == 0 || Game.gameState == 18 || Game.gameState == 19 && Game.landingState != 3 || Game.gameState == 13 || Game.gameState == 2 || skipDetails != 0) {
                Game.shade.begin();
                Game.shade.setAlpha(153);
                drawPanelFrame(graphics, 40, 166, 203);
                Game.shade.end();
                drawPanelFrame(graphics, 24, 165, 202);
            }
            // The camera stays put in states 2, 11, 18, 41, 52 and 56. States 19 and 54 fall
            // through to the update unless the overlay is hidden.
            switch (Game.gameState) {
                case 2:
                case 11:
                case 18:
                case 41:
                case 52:
                case 56:
                    break;
                case 19:
                case 54:
                    if (Round.isOverlayHidden()) {
                        break;
                    }
                default:
                    Round.updateCamera();
                    break;
            }
            if (skipDetails == 0) {
                // Bit 0 of the first animation's flags mirrors aimLineVisible.
                if (Game.aimLineVisible) {
                    Game.animationFlags[0] |= 1;
                } else {
                    Game.animationFlags[0] &= ~1;
                }
                drawPlayer(graphics, 165, 198);
                Util.drawPlayerBadge(0, graphics, 165, 198);
            }
            if (Game.popup != null) {
                Game.popup.draw(graphics);
            }
            if (Round.isLocalPlayer(Game.currentPlayer)) {
                if (Game.aimLineVisible) {
                    updateAimLine();
                }
                updateAimMarker();
                drawAimGuide(graphics, Game.cursorX, 112);
            }
            Util.setClip(graphics, 0, 0, 320, 240);
            drawHeaderBar(graphics);
            // Wind direction in tenths of a degree reduced to one of eight arrows
            Round.drawWindIndicator(graphics, (Game.windDirection * 10 + 225) / 450 & 7);
            Game.panelDirty = false;
            if (Game.gameState != 0) {
                Round.drawScorePanel(graphics);
            }
            Round.drawStatus(graphics);
            drawHud(graphics);
            if (Game.showCursor && Round.isCursorBlinkOn()) {
                drawCursor(graphics, Game.cursorX - Game.cursorWidth / 2 + 5, 112 + Game.cursorHeight / 2 + 10);
            }
            if (Game.centerText != null) {
                Game.bigFont.setColor(1);
                Game.bigFont.drawString(graphics, Game.centerText, 160, 125, 17);
            }
            drawPopups(graphics);
            Game.fullRedraw = false;
        }
    }

    public static void drawForegroundLayer(Graphics graphics) {
        Game.drawLayer(graphics, 0);
    }

    public static void sortDrawEntries() {
        int swapped;
        // Bubble sort by y, then by x. Only strictly greater pairs swap, so entries with equal y
        // and x keep the order they were added in. Marks are not swapped here; the pass below
        // writes them.
        do {
            swapped = 0;
            for (int i = 0; i < Game.drawEntryCount - 1; i++) {
                if (Game.drawEntryY[i] > Game.drawEntryY[i + 1] || Game.drawEntryY[i] == Game.drawEntryY[i + 1] && Game.drawEntryX[i] > Game.drawEntryX[i + 1]) {
                    short y = Game.drawEntryY[i];
                    Game.drawEntryY[i] = Game.drawEntryY[i + 1];
                    Game.drawEntryY[i + 1] = (short) y;
                    short x = Game.drawEntryX[i];
                    Game.drawEntryX[i] = Game.drawEntryX[i + 1];
                    Game.drawEntryX[i + 1] = (short) x;
                    short id = Game.drawEntryId[i];
                    Game.drawEntryId[i] = Game.drawEntryId[i + 1];
                    Game.drawEntryId[i + 1] = (short) id;
                    swapped = 1;
                }
            }
        } while (swapped != 0);
        // Mark the first and last entry of every run sharing a row
        short rowY = -1;
        int runStart = -1;
        int lastMark = -1;
        // Runs of more than one entry get mark 2 on the first entry and 3 on the last. Entries
        // inside a run take the parity of their overall index, not their place in the run. Single
        // entries keep the 0 set by addDrawEntry. Example: y = 3,5,5,5,7 gives marks 0,2,0,3,0.
        for (int i = 0; i < Game.drawEntryCount; i++) {
            if (Game.drawEntryY[i] != rowY) {
                int runEnd = i - 1;
                if (runStart != -1 && runEnd != -1 && runEnd - runStart + 1 > 1) {
                    Game.drawEntryMark[runStart] = 2;
                    Game.drawEntryMark[runEnd] = 3;
                }
                runStart = i;
                rowY = Game.drawEntryY[i];
            } else {
                Game.drawEntryMark[i] = (byte) (i & 1);
            }
        }
        // The loop closes a run only when y changes, so the last run is closed here.
        int runEnd = Game.drawEntryCount - 1;
        if (runStart != -1 && runEnd != -1 && runEnd - runStart + 1 > 1) {
            Game.drawEntryMark[runStart] = 2;
            Game.drawEntryMark[runEnd] = 3;
        }
    }

    static void drawHeaderBar(Graphics graphics) {
        // The bar is drawn only for players that are neither local nor computer. Anchor 3 centres
        // the title at y 17, the middle of the 34-pixel bar.
        if (!Round.isLocalPlayer(Game.currentPlayer) && !Util.isComputerPlayer(Game.currentPlayer)) {
            Util.setClip(graphics, 0, 0, 320, 240);
            Util.setColor(graphics, 0);
            graphics.fillRect(0, 0, 320, 34);
            Util.setColor(graphics, 65535);
            graphics.fillRect(0, 32, 320, 2);
            String s = !Game.replayShot
                    ? new StringBuffer().append(Util.getText(20 + Util.getPlayerSlot(Game.currentPlayer))).append(" ").append(Util.getText(175)).toString()
                    : Util.getText(176);
            Game.titleFont.setColor(7);
            Game.titleFont.drawString(graphics, s, 160, 17, 3);
            return;
        }
    }

    static void setMessageSubFont(BitmapFont font, int color) {
        Game.messageSubFont = font;
        Game.messageSubColor = color;
    }

    /**
     * The dash pattern is a shared field shifted once per pixel step, so the dash phase carries
     * over between calls. The end point is not drawn, and a zero-length line uses no pattern bits.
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
                if ((Game.dashPattern & 1) != 0) {
                    graphics.drawLine(x, y, x, y + width);
                }
                Game.dashPattern >>= 1;
                refillDashPattern(Game.dashPattern);
                x += stepX;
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
                if ((Game.dashPattern & 1) != 0) {
                    graphics.drawLine(x, y, x + width, y);
                }
                Game.dashPattern >>= 1;
                refillDashPattern(Game.dashPattern);
                y += stepY;
                error += doubleDx;
                if (error > dy) {
                    x += stepX;
                    error -= doubleDy;
                }
            }
        }
    }
}
