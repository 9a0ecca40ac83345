import javax.microedition.lcdui.Graphics;

// Camera, targeting, minimap and tile-layer helpers used while a round is played.
public class CameraController {

    static void checkSpriteHits(int frameOffset) {
        // Old results are dropped only when a new scan is armed; otherwise they persist from call
        // to call.
        if (GameState.targetLocked) {
            GameState.targetAngle = -1;
            GameState.targetFound = false;
            GameState.targetHit = false;
            GameState.targetIndex = -1;
        }

        if (!ActionEngine.isModeActive(GameState.gameMode)) return;
        if (!GameState.targetLocked) return;
        if (GameUtil.alwaysFalse(GameState.gameFlags)) return;

        // The lock is cleared before the scan. Each call to prepareSpriteDistances, which sets the
        // lock, therefore allows exactly one hit scan.
        GameState.targetLocked = false;
        int clampedOffset = frameOffset;
        int viewportW = 160;
        int viewportH = 112;
        int yOffset205 = (GameState.cameraOffset << 16) / 86;
        // spriteData[5] is compared against this squared value. If frameOffset is 0, the limit is
        // 0, so a sprite whose [5] is 0 or below reaches the depth division with a zero divisor.
        int distanceLimit = clampedOffset * clampedOffset;

        // Iterate visible sprites from last to first.
        for (int i = GameState.visibleCount - 1; i >= 0; i--) {
            int spriteIdx = GameState.visibleList[i];
            switch (GameState.spriteData[spriteIdx][3]) {
                case 0:
                case 31:
                    if (GameState.spriteData[spriteIdx][5] > distanceLimit) break;

                    int screenX = GameState.spriteData[spriteIdx][6];
                    int stackRow = GameState.spriteData[spriteIdx][7];
                    // Offset X to match the sprite's drawn position, including
                    // the row skew and the screen-left margin.
                    int rowSkew = ((GameState.cameraOffset << 16) - stackRow * yOffset205) >> 16;
                    int adjustedX = screenX - rowSkew - viewportW;
                    int adjustedStack = stackRow + viewportH;

                    int[] frameQuad = new int[4];
                    // This is the sprite's [5] as a 16.16 fraction of the limit. It is at most
                    // 65536 because larger values broke out above. For example, half the limit
                    // gives 32768.
                    int depthOffset = (GameState.spriteData[spriteIdx][5] << 16) / distanceLimit;
                    int depthT = 128 * (int)GameUtil.sqrtFixed(depthOffset);
                    // thresholdT selects the lineTable row holding the contour point, so it must
                    // stay a valid index into lineTable.
                    int thresholdT = 128 - (depthT >> 8);
                    int[] touchContour = GameState.lineTable[thresholdT];

                    Sprite spriteLibrary = ActionEngine.getSpriteFor(spriteIdx);
                    // A band of -1 skips hit testing for this sprite.
                    if (GameState.spriteData[spriteIdx][8] >= 0) {
                        int bboxGroups = spriteLibrary.getFrameCount(GameState.spriteData[spriteIdx][8]);
                        for (int t = 0; t < bboxGroups; t++) {
                            if (spriteLibrary == null) continue;
                            if (spriteLibrary.getFrameSize(GameState.spriteData[spriteIdx][8]) <= 0) continue;
                            spriteLibrary.readFrame(frameQuad, GameState.spriteData[spriteIdx][8], t);

                            // Positive top offsets are moved up by 255.
                            if (frameQuad[1] > 0) frameQuad[1] -= 255;
                            // Boxes arrive as offsets and extents relative to the sprite. After
                            // these four steps [2] and [3] hold the absolute right and bottom
                            // edges.
                            frameQuad[0] += adjustedX;
                            frameQuad[1] += adjustedStack;
                            frameQuad[2] += frameQuad[0];
                            frameQuad[3] += frameQuad[1];
                            // The test is inclusive, so a contour point lying on any box edge
                            // counts as a hit.
                            if (touchContour[0] >= frameQuad[0] && touchContour[1] >= frameQuad[1]
                                    && touchContour[0] <= frameQuad[2] && touchContour[1] <= frameQuad[3]) {
                                // On the first box this equals depthT >> 8. After a miss
                                // thresholdT is 64, so later boxes report 64.
                                GameState.targetAngle = 128 - thresholdT;
                                GameState.targetFound = true;
                                GameState.targetHit = true;
                                // This is the position in visibleList, not the sprite index. It
                                // gets 1000 added when the hit was on a box after the first.
                                GameState.targetIndex = i + (t > 0 ? 1000 : 0);
                                GameState.redrawFlags |= 1;
                                return;
                            }

                            // Boxes after a miss are tested against the middle contour.
                            thresholdT = 64;
                            touchContour = GameState.lineTable[thresholdT];
                        }
                    }
                    break;
            }
        }
    }

    static void drawModeIcon(Graphics canvas) {
        GameState.labelX = 0;
        // Screens narrower than 84 pixels shift the icon and text left by 69.
        if (74 > GameState.screenWidth - 10) {
            GameState.labelX = -69;
        }

        int iconType = GameState.getPlayerSector(GameState.playerPos);

        //just have 4 different icons which we need
        int frameToUse = -1;
        switch (iconType) {
            case 0: frameToUse = 47; break;
            case 1: frameToUse = 46; break;
            case 3: frameToUse = 49; break;
            case 6: frameToUse = 48; break;
            //remaining cases use the default -1 and won't draw
        }

        if(frameToUse >= 0) {

            GameState.spriteSet[19].drawFrame(canvas, frameToUse, 10 + 29 + GameState.labelX, 60 + 5, 0, 0, 0);

            // String ids follow the sector, so sectors 0, 1, 3 and 6 read strings 105, 106, 108
            // and 111.
            String gameMode = GameUtil.getString(105 + iconType);
            drawMultilineText(canvas, GameState.font, gameMode, 10 + 29 + GameState.labelX, 60 + 2, 17, 12, 0, 12);

        }

    }

    static void resetCursor() {
        GameState.pendingMode = 0;
        GameState.frameStart = GameUtil.screenOffset();
        // This clears bit 2, the bit that the input and round resets set.
        GameState.dirtyFlags &= ~2;
    }

    static void prepareSpriteDistances() {
        // Sorting must follow collection, and bands are assigned only after both.
        collectVisibleSprites();
        sortByDistance();
        // This arms the next checkSpriteHits call, which clears the old target and rescans once.
        GameState.targetLocked = true;
        GameState.hitCheckArmed = true;

        // Each step scales the base vectors by the radius of the previous step.
        int currentAngle = 0;
        int index = 102;
        for (int i = 0; i < 102; i++) {
            // index is decremented before use, so step i writes 101 - i: 101 on the first step and
            // 0 on the last.
            index--;
            int[] from = GameState.sampleVecA;
            GameState.copyVec(from, GameState.baseVecA);
            // The vectors use the radius from the previous step, which is 0 on the first step.
            // currentAngle is advanced only after both vectors are scaled.
            GameUtil.scaleVec(from, currentAngle);
            int[] to = GameState.sampleVecB;
            GameState.copyVec(to, GameState.baseVecB);
            GameUtil.scaleVec(to, currentAngle);

            currentAngle = sampleRadius(i);

            long dist2 = GameUtil.distSqLong(from, to);
            // A zero distance would make the division below throw, so it is replaced by 65536.
            if (dist2 == 0) dist2 = 65536;

            int sin = currentAngle;
            long term = (long) sin * sin;
            // This keeps the top 32 bits of the squared radius. For example, a radius of 0x100000
            // gives 2^40 >> 32 = 256.
            int distLimit = (int) (term >> 32);

            // Sprites without a band that lie within the current radius get one.
            for (int s = 0; s < GameState.visibleCount; s++) {
                int si = GameState.visibleList[s];
                // Sprites whose band is not 0 are skipped. A sprite placed in band 0 stays
                // eligible, so later steps overwrite its [6] and [7].
                if (GameState.spriteData[si][8] != 0) {
                    continue;
                }
                if (GameState.spriteData[si][5] > distLimit) {
                    continue;
                }

                long xdelta = GameState.spriteData[si][0] - GameState.originPos[0] - (from[0] << 1);
                int ydelta = GameState.spriteData[si][1] - GameState.originPos[1] - (from[1] << 1);
                int basisR = GameUtil.abs((int) (((long) ydelta * GameState.axisVec[0]
                                - xdelta * GameState.axisVec[1]
                                >> 1) / dist2 * 640L >> 16));

                // checkSpriteHits reads [6] and [7] back as the screen X and the stack row.
                GameState.spriteData[si][6] = basisR;
                GameState.spriteData[si][7] = index;

                // Bands shrink toward index 0. For example, index 50 gives 10 and index 95 gives
                // -1.
                int colorIndex;
                if      (index <  4)  colorIndex = 0;
                else if (index <  8)  colorIndex = 2;
                else if (index < 15)  colorIndex = 4;
                else if (index < 25)  colorIndex = 6;
                else if (index < 40)  colorIndex = 8;
                else if (index < 60)  colorIndex = 10;
                else if (index < 90)  colorIndex = 12;
                else                  colorIndex = -1;

                // Type 1 never keeps -1; it is capped at band 12. The last type 1 sprite handled
                // sets markerColor.
                if (GameState.spriteData[si][3] == 1) {
                    if (colorIndex < 0) colorIndex = 12;
                    GameState.markerColor = colorIndex;
                } else if (isSpecialType(GameState.spriteData[si][3])) {
                }

                GameState.spriteData[si][8] = colorIndex;
            }
        }

        GameState.distancesReady = true;
    }

    /**
     * Returns the offset (three entries per cell) of the grid cell holding a
     * 16.16 world position, or -1 when it lies outside the grid.
     */
    static int tileIndex(int x, int y) {
        int tx = (x >> 16) - GameState.gridOriginX;
        // Integer division truncates toward zero, so positions less than 8 units before the origin
        // still give 0.
        tx /= 8;
        // The last column and row are never returned. For example, 10 columns accept only tx 0 to
        // 8.
        if (tx < 0 || tx >= GameState.gridColumns - 1) return -1;
        int ty = (y >> 16) - GameState.gridOriginY;
        ty /= 8;
        if (ty < 0 || ty >= GameState.gridRows - 1) return -1;
        // For example, tx 2 and ty 1 in a 10-column grid give (2 + 10) * 3 = 36.
        return (tx + ty * GameState.gridColumns) * 3;
    }

    public static void drawBackground(Graphics canvas) {
        GameState.drawBackground(canvas, 0);
    }

    static void selectNearestNode(int cellCount) {
        int bestProximity = ActionEngine.cycleIndex(0, scaledDistance(GameState.cursorPos, 100));
        // pick the first node from cellCount on that lies within the limit
        for (int i = cellCount; i < GameState.nodeCount; i++) {

            int proximity = computeHalfDistance(GameState.nodePositions[i], GameState.cursorPos);
            if (proximity < bestProximity) {

                // selectedNode is left unchanged when no node qualifies.
                GameState.selectedNode = i;
                break;
            }
        }
    }

    /**
     * Recomputes the level of every set grid cell from the terrain height at
     * the player, or at the aim target when the player is not at its target.
     */
    public static void updateTileHeights() {
        int[] anchor = ActionEngine.isAtTarget(GameState.playerPos)
                ? GameState.playerPos : GameState.aimTarget;
        int bb = (terrainHeightAt(anchor[0], anchor[1]) >> 11);
        for (int gx = 0; gx < 40; gx++) {
            for (int gy = 0; gy < 10; gy++) {
                // The grid is 40 columns of 10 cells, stored column by column.
                int idx = gy + gx * 10;
                int oldHeight = GameState.tileHeights[idx] & 0xff;
                // Subtraction binds tighter than shift, so this is (bb - oldHeight) >> 1. For
                // example, bb 100 and oldHeight 40 give 30. Cells at level 0 stay at 0.
                if (GameState.tileLevels[idx] != 0) GameState.tileLevels[idx] = clampHeight(bb - oldHeight >> 1);
            }
        }
    }

    /** Saves the current round state and switches to the paused state (4). */
    static void pauseState() {
        // Without this guard a second pause would save 4, and restoreState could never leave the
        // paused state.
        if (GameState.roundState == 4) return;
        GameState.savedRoundState = GameState.roundState;
        GameState.roundState = 4;
    }

    public static void drawOverlay(Graphics canvas) {
        GameState.drawOverlay(canvas, 0);
    }

    static void drawScrollTiles(int tx, int ty, int w, int h) {
        int tw = GameUtil.shl4(w);
        int th = GameUtil.shl4(h);
        int sx = GameUtil.shl4(tx);
        int sy = GameUtil.shl4(ty);

        applyRect(sx, sy, tw, th);

        // Buffer tiles wrap every 21 columns and 16 rows; this maps a buffer column back to a map
        // column. For example, wrapTileX 5 and tx 2 give 18 + viewTileX.
        tx -= GameState.wrapTileX;
        if (tx < 0) tx += 21;
        tx += GameState.viewTileX;
        tx <<= 4;

        ty -= GameState.wrapTileY;
        if (ty < 0) ty += 16;
        ty += GameState.viewTileY;
        ty <<= 4;

        // Only view mode 1 draws objects over the restored area.
        switch (GameState.viewMode) {
            case 0x01: drawObjects(GameState.layerGraphics, sx, sy, tx, ty, tw, th); break;
        }
    }

    public static void drawTileGrid(Graphics canvas, int bgX, int bgY, int scrollOffset, int scrollOffsetLow) {
        int x16 = bgX - GameUtil.toFixedC(GameUtil.lowNibble(scrollOffset));
        int y16 = bgY - GameUtil.toFixed16(GameUtil.lowNibble2(scrollOffsetLow));

        int tx  = GameUtil.shr4(scrollOffset);
        int ty  = GameUtil.shr4b(scrollOffsetLow);

        // endX and endY count tiles beyond the first one. The loops are inclusive, so they cover a
        // partly visible tile at each edge of the 320 by 214 area.
        int endX = GameUtil.shr4(scrollOffset + 320 - 1) - tx;
        int endY = GameUtil.shr4b(scrollOffsetLow + 214 - 1) - ty;

        for (int i = 0; i <= endY; i++) {
            int    mapIdx = tx + (ty + i) * GameState.mapWidth;
            int    baseY  = y16 + i * 16;

            for (int j = 0; j <= endX; j++) {
                int baseX  = x16 + j * 16;
                int tileId = GameState.tileMap[mapIdx] & 0xff;

                // Tile id 0xFF marks an empty cell, which is not drawn.
                if(tileId != 0xFF) {
                    GameState.tileSet.drawTile(canvas, tileId, baseX, baseY,
                            GameState.tileFlags[mapIdx>>2] >> (6 - ((mapIdx&3)<<1))&3);
                }

                // mapIdx tracks the column, so it advances even for empty cells.
                mapIdx++;
            }
        }
    }

    static void startLevel() {
        GameState.gameMode = 1;
        // cursorPos is restored from startPos, and the replay restarts from its first frame,
        // before the mode check.
        GameState.copyVec(GameState.cursorPos, GameState.startPos);
        GameState.replayTimer = 0;
        GameState.replayIndex = 0;
        GameState.replayActive = true;
        if(ActionEngine.canStartMode(GameState.gameMode)) {
            ActionEngine.startMode();
        }
    }

    static void loadNextLevel() {
        //load the next level
        GameState.needsRedraw = true;

        int nextCycleIndex = GameState.levelIndex;
        // The search starts one past levelIndex, and past 10 the engine supplies the index. It
        // repeats until an index is not blocked.
        do {
            nextCycleIndex++;
            if(nextCycleIndex > 10) {
                nextCycleIndex = ActionEngine.nextCycleIndex();
            }
        } while(ActionEngine.isIndexBlocked(nextCycleIndex));


        // The index is set before the commit and the flush.
        ActionEngine.setCurrentIndex(nextCycleIndex);
        ActionEngine.commitState();
        ActionEngine.flushState();

    }

    static void loadNextReplayFrame() {
        // Each frame holds nine values: mode, strength, option, cursor x, y, z and vector x, y, z.
        // replayIndex advances on every call, so callers must stop before it passes the last
        // frame.
        int[] lastEntry = GameState.replayFrames[GameState.replayIndex++];
        GameState.replayMode = lastEntry[0];
        GameState.replayStrength = lastEntry[1];
        GameState.replayOption = lastEntry[2];

        GameState.cursorPos[0] = lastEntry[3];
        GameState.cursorPos[1] = lastEntry[4];
        GameState.cursorPos[2] = lastEntry[5];

        GameState.replayVector[0] = lastEntry[6];
        GameState.replayVector[1] = lastEntry[7];
        GameState.replayVector[2] = lastEntry[8];

        GameState.stepResult = ActionEngine.runStep(GameState.replayMode, GameState.replayStrength, GameState.replayOption, GameState.cursorPos, GameState.replayVector, GameState.replayActive, false, false, false, true, false, 9829);

        int[] lastHistory = GameState.historyEntries[GameState.historyCount - 1];
        updateTurn();
    }

    public static void drawClipPanel(Graphics canvas, int x, int y) {
        int w = 32 + 14 + 8;
        int h = 84 + 16;
        int clipX = x;
        int clipY = y;
        int clipW = w;
        int clipH = h;

        // The clip stays set after return, so the caller's later drawing is limited to this 54 by
        // 100 panel.
        canvas.setClip(clipX, clipY, clipW, clipH);

        GameState.spriteSet[25].drawFrame(canvas, 0x01, x, y, 0, 0, 0);

    }

    static void drawScrolledLayer(int startX, int startY, int w, int h) {
        int tw = GameState.mapWidth;
        int th = GameState.mapHeight;

        int x = startX;
        int y = startY;
        int wo = w;
        int ho = h;

        // startX and startY now hold the exclusive end, which is then clamped to the 21 by 16 tile
        // view.
        startX += w;
        startY += h;
        if (x < GameState.viewTileX) x = GameState.viewTileX;
        if (startX > GameState.viewTileX + 21) startX = GameState.viewTileX + 21;
        if (y < GameState.viewTileY) y = GameState.viewTileY;
        if (startY > GameState.viewTileY + 16) startY = GameState.viewTileY + 16;

        // Nothing is drawn when the clamped area is empty.
        if (x >= startX || y >= startY) return;

        // 336 by 256 is the whole buffer: 21 by 16 tiles of 16 pixels each.
        applyRect(0, 0, 336, 256);

        int baseIndex = y * tw;
        int nx = x + (GameState.wrapTileX - GameState.viewTileX);
        nx = GameUtil.shl4(nx % 21);

        int ny = y + (GameState.wrapTileY - GameState.viewTileY);
        ny = GameUtil.shl4(ny % 16);

        if (wo == 1) { // single column
            // In this loop tx carries the Y pixel, which wraps at 256.
            for (int i = y, tx = ny; i < startY; i++, tx += 16, baseIndex += tw) {
                if (tx >= 256) tx -= 256; // wrap at the 256 px buffer height
                drawTileLayer(GameState.layerGraphics, x + baseIndex, nx, tx);
            }
        } else if (ho == 1) { // single row
            for (int i = x, tx = nx; i < startX; i++, tx += 16) {
                if (tx >= 336) tx -= 336; // wrap at the 336 px buffer width
                drawTileLayer(GameState.layerGraphics, i + baseIndex, tx, ny);
            }
        } else { // full rectangle, column by column
            for (int i = x, tx = nx; i < startX; i++, tx += 16) {
                if (tx >= 336) tx -= 336;
                for (int j = y, ty = ny, rowIndex = baseIndex; j < startY; j++, ty += 16, rowIndex += tw) {
                    if (ty >= 256) ty -= 256;
                    drawTileLayer(GameState.layerGraphics, i + rowIndex, tx, ty);
                }
            }
        }

        // These are the start and exclusive end in buffer tiles. ex and ey fall in 1..21 and
        // 1..16, so an end on the wrap edge is 21 or 16, not 0.
        int sx = (x + GameState.wrapTileX - GameState.viewTileX) % 21;
        int ex = (startX - 1 + GameState.wrapTileX - GameState.viewTileX) % 21 + 1;
        int sy = (y + GameState.wrapTileY - GameState.viewTileY) % 16;
        int ey = (startY - 1 + GameState.wrapTileY - GameState.viewTileY) % 16 + 1;

        // A start after the end means the area wraps, so it is split into two or four rectangles.
        // For example, sx 18 and ex 3 give columns 18 to 20 and 0 to 2.
        if (sx < ex) {
            if (sy < ey) {
                drawScrollTiles(sx, sy, ex - sx, ey - sy);
            } else {
                drawScrollTiles(sx, sy, ex - sx, 16 - sy);
                drawScrollTiles(sx, 0, ex - sx, ey);
            }
        } else if (sy < ey) {
            drawScrollTiles(sx, sy, 21 - sx, ey - sy);
            drawScrollTiles(0, sy, ex, ey - sy);
        } else {
            drawScrollTiles(sx, sy, 21 - sx, 16 - sy);
            drawScrollTiles(sx, 0, 21 - sx, ey);
            drawScrollTiles(0, sy, ex, 16 - sy);
            drawScrollTiles(0, 0, ex, ey);
        }
    }

    public static byte getMapByte(int x, int y) {
        // The map is stored as rows of 65 bytes, one row per x.
        return GameState.mapBytes[x * 65 + y];
    }

    static boolean isSpecialType(int type) {
        return type == 0 || type == 31;
    }

    static void drawMarker(Graphics canvas, int x, int y) {
        // The image is anchored at its right edge, so x - minimapWidth is its left edge. Nothing
        // is drawn when that edge is at or past 320.
        if ((x - GameState.minimapWidth) >= 320) {
            return;
        }

        canvas.drawImage(GameState.minimapImage, x, y, Graphics.RIGHT | Graphics.VCENTER);

        x += 2;
        y += 2; //keep two pixels from the edge

        int sx;
        int sy;

        // Positions are measured from the minimap's left edge and vertical centre.
        sx = x + GameState.minimapIconX - GameState.minimapWidth;
        sy = y + GameState.minimapIconY - (GameState.minimapHeight >> 1);
        GameState.spriteSet[19].drawFrame(canvas, 0x22, sx, sy, 0, 0, 0);

            if (GameState.playState != 0x30) {

                // Line from the player to the aim point.
                int playerX = GameUtil.divFixed(GameState.minimapScale, GameState.playerPos[0] >> 1);
                int playerY = GameUtil.divFixed(GameState.minimapScale, GameState.playerPos[1] >> 1);
                int aimedX = GameUtil.divFixed(GameState.minimapScale, GameState.aimPos[0] >> 1);
                int aimedY = GameUtil.divFixed(GameState.minimapScale, GameState.aimPos[1] >> 1);

                playerX = GameUtil.toFixedC(playerX);
                playerY = GameUtil.toFixedC(playerY);

                aimedX = GameUtil.toFixedC(aimedX);
                aimedY = GameUtil.toFixedC(aimedY);

                playerX = GameUtil.getHigh16(playerX) + x - GameState.minimapWidth;
                playerY = GameUtil.getHigh16(playerY) + y - (GameState.minimapHeight >> 1);

                aimedX = GameUtil.getHigh16(aimedX) + x - GameState.minimapWidth;
                aimedY = GameUtil.getHigh16(aimedY) + y - (GameState.minimapHeight >> 1);

                // Red cross when the aim point lies in sector 4, an edge
                // sector, or a target sprite was found.
                int sector = ActionEngine.getSectorIndex(GameState.aimPos);
                // hit sets the colour of the cross and the line, and the label style.
                boolean hit = (sector == 4 || ActionEngine.isEdgeSector(sector) || GameState.targetFound);

                if (hit) {
                    GameUtil.setColorOf(canvas, 0xff0000);
                    canvas.drawLine(aimedX - 2, aimedY - 2, aimedX + 2, aimedY + 2);
                    canvas.drawLine(aimedX - 2, aimedY + 2, aimedX + 2, aimedY - 2);
                } else {
                    GameUtil.setColorOf(canvas, 0xFFFFFF);
                    canvas.drawRect(aimedX - 2, aimedY - 2, 4, 4);
                }

                GameUtil.setColorOf(canvas, hit ? 0xff0000 : 0x16EA);
                canvas.drawLine(playerX, playerY, aimedX, aimedY);

                if (hit) {
                    GameState.textFont.setStyle(1);
                } else {
                    GameState.textFont.setStyle(0);
                }

                // Value label next to the aim point, kept inside the screen.
                if (GameState.pendingMode == 0x02) {
                    String val = TextFormat.formatCostLabel(GameState.aimValue >> 16);
                    GameState.textFont.setText(val);
                    // The label is centred under the aim point while half its width fits before
                    // 318; otherwise it is right-aligned at 318.
                    if (aimedX < 320-2 - Sprite.textWidth / 2) {
                        GameState.textFont.drawText(canvas, val, aimedX, aimedY + 6, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameState.textFont.drawText(canvas, val, 320-2, aimedY + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                int coll = GameUtil.divFixed(GameState.minimapScale, GameState.boxCenter[0] >> 1);
                int coll2 = GameUtil.divFixed(GameState.minimapScale, GameState.boxCenter[1] >> 1);
                coll = GameUtil.toFixedC(coll);
                coll2 = GameUtil.toFixedC(coll2);

                sx = GameUtil.getHigh16(coll) + x - GameState.minimapWidth;
                sy = GameUtil.getHigh16(coll2) + y - (GameState.minimapHeight >> 1);

                GameUtil.setColorOf(canvas, 0xFFFFFF);
                canvas.drawRect(sx - GameState.boxHalfWidth, sy - GameState.boxHalfHeight, GameState.boxHalfWidth * 2, GameState.boxHalfHeight * 2);
            }
            if (GameState.viewMode == 1) {
                // Distance between the aim target and the cursor
                GameState.textFont.setStyle(0);
                String labelStr = TextFormat.formatCostLabel(computeHalfDistance(GameState.aimTarget, GameState.cursorPos));
                if (x > 320) {
                    GameState.textFont.drawText(canvas, labelStr, x - GameState.minimapWidth / 2 - 5, y - (GameState.minimapHeight >> 1) - 6, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    GameState.textFont.drawText(canvas, labelStr, 320 - 5, y - (GameState.minimapHeight >> 1) - 6, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
    }

    public static final boolean isNeutralColor(int color) {
        // Values are compared as full 32-bit colours, so the alpha byte must match too.
        return color == 0 || color == -10395301 || color == -8553097 || color == -1710623
                || color == -3750211;
    }

    static void handleInput2() {
        // Any held direction key forces a redraw, even when input is not processed below.
        if(((GameState.keyHeld & 0x2040) != 0x0)
        || ((GameState.keyHeld & 0x1010) != 0x0)
        || ((GameState.keyHeld & 0x404) != 0x0)
        || ((GameState.keyHeld & 0x900) != 0x0)) {
            GameState.needsRedraw =  true;
        }

        // This is cleared on every call and set only when scrolling past ±160 starts the turn.
        GameState.edgeTriggered = false;
        if(!ActionEngine.canProcessInput()) return;

        // Key bit 1 starts the turn in any play state; the keys below need play state 0.
        if((GameState.keyPressed & 0x1) != 0x0) {
            startTurn();
            return;
        }

        if (GameState.playState != 0x00) {
            return;
        }

        if((GameState.keyPressed & 0x20000) != 0x0) {
            GameState.toggleView = !GameState.toggleView;
        }

        if((GameState.keyPressed & 0x40000) != 0x0) {
            selectPreviousItem();
            GameState.dirtyFlags |= 0x02;
            GameState.selectionChanged = true;
        }
        if((GameState.keyPressed & 0x80000) != 0x0) {
            loadNextLevel();
            GameState.dirtyFlags |= 0x02;
            GameState.selectionChanged = true;
        }

        // When both horizontal keys are held, this one wins and the speed is +15.
        if((GameState.keyHeld & 0x1010) != 0x0) {
            GameState.scrollSpeedX = 0x0F;

            // At the edge the turn starts unless GameUtil.alwaysFalse(gameFlags) holds; in that
            // case scrolling stops.
            if(GameState.cameraOffset <= -160) {
                if(!GameUtil.alwaysFalse(GameState.gameFlags)) {
                    GameState.edgeTriggered = true;
                    startTurn();
                    return;
                }
                GameState.scrollSpeedX = 0;
            }
        } else if((GameState.keyHeld & 0x2040) != 0x0) {
            GameState.scrollSpeedX = -(0x0F);
            if(GameState.cameraOffset >= 160) {
                if(!GameUtil.alwaysFalse(GameState.gameFlags)) {
                    GameState.edgeTriggered = true;
                    startTurn();
                    return;
                }
                GameState.scrollSpeedX = 0;
            }
        } else GameState.scrollSpeedX = 0;

        // Vertical speed ramps by 1 per call up to ±10 and drops to 0 on release.
        if((GameState.keyHeld & 0x404) != 0x0) {
            GameState.scrollSpeedY++;
            if(GameState.scrollSpeedY > 10) GameState.scrollSpeedY = 10;
        } else if((GameState.keyHeld &0x900) != 0x0) {
            GameState.scrollSpeedY--;
            if(GameState.scrollSpeedY < -10) GameState.scrollSpeedY = -10;
        } else GameState.scrollSpeedY = 0;

    }

    /**
     * Plots the interpolated points along the edges between neighbouring
     * set grid cells, first along rows and then along columns.
     */
    public static void drawDialog(Graphics canvas) {
        GameUtil.setColorOf(canvas, GameUtil.blendColor(0xCFFFFFFF,0xCF57CD23));

        for(int x = 0; x < 40; x++) {
            for (int y = 0; y < 9; y++) {
                // Cells are stored 10 per column. This pass pairs each cell with the next one in
                // its column (index + 1), so y stops at 8.
                int index = y + x * 10;
                int nextIndex = index + 1;
                if (GameState.tileLevels[index] != 0 && GameState.tileLevels[nextIndex] != 0) {
                    int rightHeight = GameState.tileHeights[nextIndex];
                    int leftHeight = GameState.tileHeights[index];
                    int diff = rightHeight - leftHeight;

                    int ptY2;
                    int ptY1;
                    // Only the low 16 bits of diff * 200 * heightScale survive, and the two
                    // weights sum to 65536. For example, diff 1 and heightScale 100 give weights
                    // 20000 and 45536.
                    if (diff < 0) {
                        ptY2 = -diff * 200;
                        ptY2 = ptY2 * GameState.heightScale;
                        ptY2 = ptY2 & 65535;
                        ptY1 = 65536 - ptY2;
                    } else {
                        ptY1 = diff * 200;
                        ptY1 = ptY1 * GameState.heightScale;
                        ptY1 = ptY1 & 65535;
                        ptY2 = 65536 - ptY1;
                    }

                    int ptX1 = GameState.pointX[index];
                    int ptZ1 = GameState.pointY[index];
                    // A point at 0,0 counts as unset, and no dot is plotted.
                    if (ptX1 != 0 || ptZ1 != 0) {
                        int ptX2 = GameState.pointX[nextIndex];
                        int ptZ2 = GameState.pointY[nextIndex];
                        if (ptX2 != 0 || ptZ2 != 0) {
                            // Each coordinate times a weight of up to 65536 must fit in an int, so
                            // coordinates must stay below 32768.
                            int y3d = ((ptX1 * ptY1) + (ptX2 * ptY2));
                            int z3d = ((ptZ1 * ptY1) + (ptZ2 * ptY2));

                            y3d = y3d >> 16;
                            z3d = z3d >> 16;

                            canvas.fillRect(y3d, z3d, 1, 1);
                        }
                    }
                }
            }
        }

        // This pass pairs each cell with the same row in the next column (index + 10), so y stops
        // at 38.
        for(int x = 0; x < 10; x++) {
            for (int y = 0; y < 39; y++) {
                int index = x + y * 10;
                int nextIndex = index + 10;
                if (GameState.tileLevels[index] != 0 && GameState.tileLevels[nextIndex] != 0) {
                    int rightHeight = GameState.tileHeights[nextIndex];
                    int leftHeight = GameState.tileHeights[index];
                    int diff = rightHeight - leftHeight;

                    int ptY2;
                    int ptY1;
                    if (diff < 0) {
                        ptY2 = -diff * 200;
                        ptY2 = ptY2 * GameState.heightScale;
                        ptY2 = ptY2 & 65535;
                        ptY1 = 65536 - ptY2;
                    } else {
                        ptY1 = diff * 200;
                        ptY1 = ptY1 * GameState.heightScale;
                        ptY1 = ptY1 & 65535;
                        ptY2 = 65536 - ptY1;
                    }

                    int ptX1 = GameState.pointX[index];
                    int ptZ1 = GameState.pointY[index];
                    if (ptX1 != 0 || ptZ1 != 0) {
                        int ptX2 = GameState.pointX[nextIndex];
                        int ptZ2 = GameState.pointY[nextIndex];
                        if (ptX2 != 0 || ptZ2 != 0) {

                            int y3d = ((ptX1 * ptY1) + (ptX2 * ptY2));
                            int z3d = ((ptZ1 * ptY1) + (ptZ2 * ptY2));

                            y3d = y3d >> 16;
                            z3d = z3d >> 16;

                            canvas.fillRect(y3d, z3d, 1, 1);
                        }
                    }
                }
            }
        }
    }

    static void handleInput() {
        switch(GameState.roundState) {
            case 1:
                // The panel slides in by 30 per call and settles at 320 in state 2.
                GameState.panelOffset += 30;
                if (GameState.panelOffset >= 320) {
                    GameState.panelOffset = 320;
                    GameState.roundState = 2;
                    GameUtil.resetInput(2);
                }
                break;
            case 2:
                GameState.panelTimer--;

                if(((GameState.keyPressed &0x4020) != 0x0)) {
                    reset();
                    break;
                }

                if(!GameState.panelAutoClose) break;
                // The timer counts down even while auto close is off. Turning auto close on after
                // the timer has run out therefore closes the panel at once.
                if(GameState.panelTimer < 0) {
                    GameState.roundState = 3;
                }
                break;
            case 3:
                GameState.panelOffset -= 50;
                if(GameState.panelOffset <= 0) {
                    // State 0 is entered only on the call after the offset reaches 0. From 320 the
                    // offsets run 270 down to 20, then clamp to 0, then -50 ends the slide-out.
                    if(GameState.panelOffset == -50) {
                        GameState.roundState = 0;
                    }
                    GameState.panelOffset = 0;
                }
                break;
            default:
                break;
        }
    }

    public static void skipFrame(boolean followCam, int rad, int dx, int mode, int dizzy) {}

    /**
     * Resets the aiming state for a new turn; starts a drag instead when the
     * player is at its target.
     */
    static void resetRound() {
        GameState.needsRedraw = true;
        // At the target a drag starts, and none of the aim reset below runs.
        if (ActionEngine.isAtTarget(GameState.playerPos))
        {
            beginDrag();
            return;
        }
        else
        {
            resetPending(true);
        }

        // Reset scroll speeds and the camera offset.
        GameState.scrollSpeedX = 0;
        GameState.scrollSpeedY = 0;
        GameState.cameraOffset = 0;
        if (GameState.viewMode != 0) GameState.distancesReady = false;
        GameState.aimLocked = false;
        GameState.aimAngle = GameUtil.angleFixed(GameState.aimPos[0] - GameState.playerPos[0], GameState.aimPos[1] - GameState.playerPos[1]);
        GameState.targetDirection = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.playerPos[0], GameState.aimTarget[1] - GameState.playerPos[1]);
        GameState.aimCos = GameUtil.cosTable(GameState.aimAngle);
        GameState.aimSin = GameUtil.sinTable(GameState.aimAngle);
        GameState.currentAngle = GameState.aimAngle;

        ActionEngine.prepareAim();
        if(GameState.playState == 0) {
            ActionEngine.prepareTurn();
        }
        ActionEngine.setFocus(0);
        GameState.dirtyFlags |= 2;

        // windAngle in degrees is converted to 4096 steps per turn. For example, 90 gives 1024.
        int sinVar2 = (int)(65536L * GameUtil.cosTable(GameState.windAngle*4096/360) * GameState.windStrength / 77824L);

        int sign = sinVar2 >= 0 ? -1 : 1;
        int signDiv2 = sign << 16;

        // The step opposes the wind component. Below 16384 in magnitude the divisor is 4, so
        // sinVar2 10000 gives -65536 / 4 = -16384.
        int primaryShift = 4 - (GameUtil.abs(sinVar2) >> 14);
        int shiftAmount = primaryShift == 0? signDiv2 : signDiv2 / primaryShift;
        setAimStep(shiftAmount);

        // Probe point 10 units from the player towards the aim point.
        GameState.copyVec(GameState.aimDelta, GameState.aimPos);
        GameUtil.subVec(GameState.aimDelta, GameState.playerPos);
        // Z is dropped before normalising, so the probe stays level with the player.
        GameState.aimDelta[2] = 0;
        GameState.copyVec(GameState.aimProbe, GameState.aimDelta);
        GameUtil.normalizeVec(GameState.aimProbe);
        GameUtil.scaleVec(GameState.aimProbe, 655360);
        GameState.adjustVec(GameState.aimProbe, 0, -4096);
        GameUtil.addVec(GameState.aimProbe, GameState.playerPos);

        int g1 = ActionEngine.getSectorIndex(GameState.aimProbe);
        if (ActionEngine.isEdgeSector(g1) || g1 == 4)
        {
            GameState.probeBlocked = false;
        }
        else
            GameState.probeBlocked = false;

        updateCameraFollow();

        ActionEngine.finishAim();
    }

    static int getAnchor(int i) {
        return GameState.anchors[i];
    }

    /** Leaves the paused state unless the play state is 48. */
    static void restoreState() {
        if (GameState.roundState == 4) {
            if (GameState.playState == 48) return;
            GameState.roundState = GameState.savedRoundState;
        }
    }

    static void advanceRound() {
        clearDialog();
        if (GameState.roundResult == 0) {
            GameState.roundStarted = true;
        }

        ActionEngine.applyTurnMode(GameState.roundMode);

        // Results 0 and 2 reset aiming; any other result starts the turn directly.
        if ((GameState.roundResult == 0) || (GameState.roundResult == 2)) {
            resetRound();
        } else {
            startTurn();
        }

        // The pause is left only after the round is set up.
        restoreState();
        GameUtil.resetInput(1);
    }
}
