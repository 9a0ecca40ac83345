import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Camera, aiming, minimap and overlay helpers; all state lives in GameState.
 */
public class CameraController {
    static boolean overlapsView(int x, int y, int width, int height) {
        // The minimap ends at x 318 and starts at y 112. The comparisons are strict, so a
        // rectangle that only touches an edge does not overlap.
        return 318 - GameState.minimapWidth < x + width && 318 > x && 112 < y + height && 112 + GameState.minimapHeight > y;
    }

    static void drawCenteredSprite(Graphics g, int spriteId, int drawX, int drawY) {
        int spriteW = GameState.iconSprite.frameWidth(spriteId);
        int spriteH = GameState.iconSprite.frameHeight(spriteId);
        // Frames below 38 are centred on the point; higher frames are drawn at the point
        // unshifted.
        if (spriteId < 38) {
            GameState.iconSprite.drawFrame(g, spriteId, drawX - (spriteW >> 1), drawY - (spriteH >> 1), 0, 0, 0);
        } else {
            GameState.iconSprite.drawFrame(g, spriteId, drawX, drawY, 0, 0, 0);
        }
    }

    static void buildMinimap() {
        GameState.minimapScale = 2;
        // grow the scale until the minimap is large enough
        while (true) {
            // The loop ends once the height reaches 70, the width 40, or both reach 50 and 35. The
            // scale is never below 2.
            GameState.minimapHeight = GameUtil.scaleY(GameState.minimapScale * (GameState.mapRows >> 1));
            GameState.minimapWidth = GameUtil.scaleX(GameState.minimapScale * (GameState.mapColumns >> 1));
            if (GameState.minimapHeight >= 70 || GameState.minimapWidth >= 40
                    || GameState.minimapHeight >= 50 && GameState.minimapWidth >= 35) {
                break;
            }
            GameState.minimapScale++;
        }
        GameState.minimapScale--;
        GameState.minimapScale++;
        // Both arguments are 16.16 values: the scale and 16.
        GameState.minimapFactor = GameUtil.scaleFixed(GameState.minimapScale << 16, 65536 << 4);
        byte[] tileGrid = new byte[GameState.minimapWidth * GameState.minimapHeight];
        byte[] tileVar = new byte[GameState.minimapWidth * GameState.minimapHeight];
        for (int my = 0; my < GameState.minimapHeight; my++) {
            for (int mx = 0; mx < GameState.minimapWidth; mx++) {
                // Division runs before the shift, so samples land on even values: scale 3 and mx 2
                // give 32 / 3 = 10, then 20, before toWorld.
                int samplePosX = GameUtil.toWorld((mx * 16) / GameState.minimapScale << 1);
                int samplePosY = GameUtil.toWorld((my * 16) / GameState.minimapScale << 1);
                int tile = GameState.tileTypeAt(samplePosX, samplePosY);
                tileGrid[mx + my * GameState.minimapWidth] = (byte) tile;
                tileVar[mx + my * GameState.minimapWidth] = (byte) GameState.tileShadeAt(samplePosX, samplePosY);
            }
        }
        // Two extra pixels on each side hold a two-ring frame; map pixels start at offset 2.
        int paddedW = GameState.minimapWidth + 4;
        int paddedH = GameState.minimapHeight + 4;
        int[] padded = new int[paddedW * paddedH];
        for (int my = 0; my < GameState.minimapHeight; my++) {
            for (int mx = 0; mx < GameState.minimapWidth; mx++) {
                int pxIdx = mx + 2;
                int pyIdx = my + 2;
                byte t = tileGrid[mx + my * GameState.minimapWidth];
                byte v = tileVar[mx + my * GameState.minimapWidth];
                // Past the last row or column the neighbour counts as the tile itself, so the map
                // border alone never marks an edge.
                byte down = my == GameState.minimapHeight - 1 ? t : tileGrid[mx + (my + 1) * GameState.minimapWidth];
                byte right = mx == GameState.minimapWidth - 1 ? t : tileGrid[mx + 1 + my * GameState.minimapWidth];
                // Type 4 is an edge pixel unless all four neighbours match; other types compare
                // only the lower and right neighbours. Even color entries are interior and odd
                // ones edge, so minimapColors needs two entries per shade value.
                if (t == 4) {
                    byte up = my == 0 ? t : tileGrid[mx + (my - 1) * GameState.minimapWidth];
                    byte left = mx == 0 ? t : tileGrid[mx - 1 + my * GameState.minimapWidth];
                    if (t == up && t == down && t == left && t == right) {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2];
                    } else {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2 + 1];
                    }
                } else if (t != 23) {
                    if (t == down && t == right) {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2];
                    } else {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2 + 1];
                    }
                }
            }
        }
        // Both frame values are negative, so their top byte is 0xFF and the frame is opaque. The
        // column pass runs second and wins where the passes overlap near the corners.
        for (int x = 0; x < paddedW; x++) {
            padded[x] = -3750211;
            padded[paddedW + x] = -1710623;
            padded[(paddedW * paddedH) - (paddedW * 2) + x] = -1710623;
            padded[(paddedW * paddedH) - paddedW + x] = -3750211;
        }
        for (int y = 0; y < paddedH; y++) {
            padded[paddedW * y] = -3750211;
            padded[(paddedW * y) + 1] = -1710623;
            padded[(paddedW * y) + paddedW - 2] = -1710623;
            padded[(paddedW * y) + paddedW - 1] = -3750211;
        }
        // From here the minimap size includes the frame, and overlapsView uses this padded size.
        GameState.minimapWidth = paddedW;
        GameState.minimapHeight = paddedH;
        GameState.minimapImage = Image.createRGBImage(padded, GameState.minimapWidth, GameState.minimapHeight, true);
        padded = null;
        tileGrid = null;
        tileVar = null;
        // Positions are halved, scaled by minimapFactor and converted to minimap pixels.
        GameState.minimapTargetX = GameUtil.fixedToInt(GameUtil.scaleX(GameUtil.scaleFixed(GameState.minimapFactor, GameState.targetPos[0] >> 1)));
        GameState.minimapTargetY = GameUtil.fixedToInt(GameUtil.scaleX(GameUtil.scaleFixed(GameState.minimapFactor, GameState.targetPos[1] >> 1)));
        GameState.minimapStartY = GameUtil.fixedToInt(GameUtil.scaleX(GameUtil.scaleFixed(GameState.minimapFactor, GameState.startPos[1] >> 1)));
        // Vertical gap between start and target in minimap pixels, never negative.
        GameState.minimapTargetOffsetY = GameUtil.abs(GameState.minimapStartY - GameState.minimapTargetY);
        // 160 and 120 are half of the 320 by 240 screen, converted to minimap pixels.
        GameState.minimapViewHalfWidth = GameUtil.fixedToInt(GameUtil.scaleX(GameUtil.scaleFixed(GameState.minimapFactor, (GameUtil.toWorld(160) << 16) >> 1)));
        GameState.minimapViewHalfHeight = GameUtil.fixedToInt(GameUtil.scaleX(GameUtil.scaleFixed(GameState.minimapFactor, (GameUtil.toWorld(120) << 16) >> 1)));
    }

    static void resetStage() {
        GameState.searchBest = 10000;
        GameState.searchHits = 0;
        GameState.searchSteps = 0;
        GameState.searchDistance = computeHalfDistance(GameState.ballPos, GameState.waypoints[GameState.waypointIndex]);
        // Later waypoints take the first column shifted into 16.16; the first waypoint takes the
        // second column without the shift.
        GameState.searchRange = GameState.rangeTable[GameState.rangeLevel][0] << 16;
        if (GameState.waypointIndex == 0) {
            GameState.searchRange = GameState.rangeTable[GameState.rangeLevel][1];
        }
        GameState.searchStep = 0;
        GameState.searchStepLimit = 8;
        GameState.searchState = 1;
        GameState.searchDone = false;
    }

    static void updateCameraMotion2() {
        GameState.aimFrames++;
        int vx = 0;
        int vy = 0;
        GameState.aimLocked = false;
        if (isAngleBlocked(512)) {
            GameState.aimTurn = 0;
        }
        // Angle and distance are re-derived from the aim point, and any pending turn or distance
        // step is dropped.
        if (GameState.aimDirty) {
            GameState.aimAngle = GameUtil.atan2(GameState.aimPos[0] - GameState.ballPos[0], GameState.aimPos[1] - GameState.ballPos[1]);
            GameState.aimTurn = 0;
            GameState.aimDistance = distanceBetween(GameState.ballPos, GameState.aimPos);
            GameState.aimDistanceStep = 0;
        }
        updateAngle();
        // aimDistanceStep is added as is here, already in 16.16; updateCameraFollow shifts its
        // step left by 16 first.
        GameState.aimDistance = (GameState.aimDistance + GameState.aimDistanceStep);
        // Distance stays between 1.0 in 16.16 and the current club's range, also in 16.16.
        if (GameState.aimDistance < 65536) {
            GameState.aimDistance = 65536;
        }
        int maxDist = getScaledValue(ActionEngine.currentClub()) << 16;
        if (GameState.aimDistance > maxDist) {
            GameState.aimDistance = maxDist;
        }
        boolean moved = !(GameState.aimTurn == 0 && GameState.aimDistanceStep == 0);
        if (GameState.aimDistanceStep != 0) {
            ActionEngine.setShotDistance(GameState.aimDistance >> 16);
        }
        if (moved) {
            // Shifting by 11 rather than 16 keeps five extra bits, so with aimDistance at 65536
            // the offset is cos times 32. Y is subtracted, so a positive sine moves the aim point
            // toward smaller Y.
            vx = (int) (((long) GameUtil.cos(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            vy = (int) (((long) GameUtil.sin(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            GameState.aimPos[0] = GameState.ballPos[0] + vx;
            GameState.aimPos[1] = GameState.ballPos[1] - vy;
            clampMapOffset();
        }
        GameState.aimDirty = false;
    }

    static boolean addUniqueRecord(int val) {
        // records are stored as (turn, value) pairs; skip a value equal to the last one
        if ((GameState.historyCount == 0 || GameState.history[((GameState.historyCount - 1) << 1) + 1] == val) && GameState.historyCount != 0) {
            return false;
        }
        // The first record is always stored, and each record saves turnCount - 1 with its value.
        GameState.history[GameState.historyCount << 1] = GameState.turnCount - 1;
        GameState.history[(GameState.historyCount << 1) + 1] = val;
        GameState.historyCount++;
        return true;
    }

    static void setViewFrustum(int angle) {
        int sinBase = GameUtil.sin(angle);
        int cosBase = GameUtil.cos(angle);
        int baseZ = sampleHeight(GameState.ballPos[0], GameState.ballPos[1]);
        // The >> 12 removes the trig scale. 131072000 is 2000 << 16 and 1310720 is 20 << 16, so
        // the look-at point sits 2000 units ahead of the target and the eye 20 units behind it.
        GameState.lookAtPoint[0] = GameState.targetPos[0] + (int) (131072000L * cosBase >> 12);
        GameState.lookAtPoint[1] = GameState.targetPos[1] - (int) (131072000L * sinBase >> 12);
        GameState.lookAtPoint[2] = baseZ;
        GameState.eyePoint[0] = GameState.targetPos[0] - (int) (1310720L * cosBase >> 12);
        GameState.eyePoint[1] = GameState.targetPos[1] + (int) (1310720L * sinBase >> 12);
        // The eye sits 20 units above the ground height sampled under the ball.
        GameState.eyePoint[2] = baseZ + 1310720;
        GameUtil.buildViewMatrix(GameState.viewMatrix, GameState.eyePoint, GameState.lookAtPoint);
    }

    static void clampCameraPosition() {
        // Each mask combines two key bits. Because of the else-if, left or up wins when both
        // directions are held. 720896 is 11 << 16, the move per call.
        if ((GameState.keysHeld & 0x1010) != 0) {
            GameUtil.setPoint(GameState.freeCameraPos, GameState.freeCameraPos[0] - 720896, GameState.freeCameraPos[1], GameState.freeCameraPos[2]);
        } else if ((GameState.keysHeld & 0x2040) != 0) {
            GameUtil.setPoint(GameState.freeCameraPos, GameState.freeCameraPos[0] + 720896, GameState.freeCameraPos[1], GameState.freeCameraPos[2]);
        }
        if ((GameState.keysHeld & 0x404) != 0) {
            GameUtil.setPoint(GameState.freeCameraPos, GameState.freeCameraPos[0], GameState.freeCameraPos[1] - 720896, GameState.freeCameraPos[2]);
        } else if ((GameState.keysHeld & 0x900) != 0) {
            GameUtil.setPoint(GameState.freeCameraPos, GameState.freeCameraPos[0], GameState.freeCameraPos[1] + 720896, GameState.freeCameraPos[2]);
        }
        // 0x3d54 is exactly the union of the four direction masks.
        if ((GameState.keysHeld & 0x3d54) != 0) {
            GameState.redrawFlags |= 2;
        }
        // Keeps half a screen between the camera and each world edge. In a world smaller than the
        // screen, the upper clamp runs last and wins.
        if (GameState.freeCameraPos[0] < (GameUtil.toWorld(160) << 16)) {
            GameState.freeCameraPos[0] = (GameUtil.toWorld(160) << 16);
        }
        if (GameState.freeCameraPos[0] > GameState.worldWidth - (GameUtil.toWorld(160) << 16)) {
            GameState.freeCameraPos[0] = GameState.worldWidth - (GameUtil.toWorld(160) << 16);
        }
        if (GameState.freeCameraPos[1] < (GameUtil.toWorld(120) << 16)) {
            GameState.freeCameraPos[1] = (GameUtil.toWorld(120) << 16);
        }
        if (GameState.freeCameraPos[1] > GameState.worldHeight - (GameUtil.toWorld(120) << 16)) {
            GameState.freeCameraPos[1] = GameState.worldHeight - (GameUtil.toWorld(120) << 16);
        }
        // Bit 1 leaves free-camera mode and starts the next round.
        if ((GameState.keysPressed & 1) != 0) {
            GameState.roundPhase = 0;
            advanceRound();
            GameState.freeCameraMode = false;
        }
        GameState.cursorSprite.update(GameState.frameTime);
    }

    static void advanceMoveStep() {
        int t = GameState.searchSteps;
        boolean landed = false;
        ActionEngine.setValue(0, scaleForTerrain(GameState.ballPos, 100));
        while (GameState.searchStep <= GameState.searchStepLimit && !landed) {
            int r = GameState.searchStep;
            landed = tryMove(GameState.searchDistance, GameState.searchRange, GameState.waypointIndex, 0, r);
            GameState.searchStep++;
            // Stops once tryMove has advanced searchSteps by more than one since this call, which
            // spreads the search over several calls.
            if (GameState.searchSteps - t > 1) {
                break;
            }
        }
        if (GameState.searchStep > GameState.searchStepLimit || landed) {
            if (!GameState.searchDone) {
                // Moving to the next waypoint returns before searchState becomes 3, so the search
                // continues from a fresh stage.
                if (GameState.waypointIndex < GameState.lastWaypoint) {
                    GameState.waypointIndex++;
                    selectNearestNode(GameState.waypointIndex);
                    resetStage();
                    GameState.searchStepLimit = 8;
                    return;
                }
                // The result is copied and the delay set only after the last waypoint; a search
                // already marked done goes straight to state 3.
                GameState.copyPoint(GameState.searchResult, GameState.waypoints[GameState.waypointIndex]);
                GameState.searchDelay = 8;
            }
            GameState.searchState = 3;
        }
    }

    static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A zero-length line returns here, so the divisions by dx or dy below never see zero.
        if (dx == 0 && dy == 0) {
            return;
        }
        int incX = 1;
        int incY = 1;
        if (dx < 0) {
            incX = -1;
            dx = -dx;
        }
        if (dy < 0) {
            incY = -1;
            dy = -dy;
        }
        // color channels kept with 14 fractional bits
        int r1 = ((colorStart >> 16) & 255) << 14;
        int g1 = ((colorStart >> 8) & 255) << 14;
        int b1 = (colorStart & 255) << 14;
        int r2 = ((colorEnd >> 16) & 255) << 14;
        int g2 = ((colorEnd >> 8) & 255) << 14;
        int b2 = (colorEnd & 255) << 14;
        if (dy < dx) {
            int sx = x1;
            int sy = y1;
            int d = 0;
            int twoDx = dx << 1;
            int twoDy = dy << 1;
            int cr = r1;
            int cg = g1;
            int cb = b1;
            // Reciprocal of the length in 16.16. With dx 4 and red going from 0 to 255, step is
            // 16384 and dr is 1044480, which is 63.75 in the 14-bit fraction.
            int step = 65536 / dx;
            int dr = (int) ((long) (r2 - r1) * step >> 16);
            int dg = (int) ((long) (g2 - g1) * step >> 16);
            int db = (int) ((long) (b2 - b1) * step >> 16);
            // The end pixel is never drawn, because the loop stops on reaching x2. When dy equals
            // dx, the y-stepping branch runs instead.
            while (sx != x2) {
                GameUtil.setColor(g, ((cr >> 14) & 255) << 16 | ((cg >> 14) & 255) << 8 | ((cb >> 14) & 255));
                g.drawLine(sx, sy, sx, sy);
                sx += incX;
                d += twoDy;
                if (d > dx) {
                    sy += incY;
                    d -= twoDx;
                }
                cr += dr;
                cg += dg;
                cb += db;
            }
        } else {
            int sx = x1;
            int sy = y1;
            int d = 0;
            int twoDy = dy << 1;
            int twoDx = dx << 1;
            int cr = r1;
            int cg = g1;
            int cb = b1;
            int step = 65536 / dy;
            int dr = (int) ((long) (r2 - r1) * step >> 16);
            int dg = (int) ((long) (g2 - g1) * step >> 16);
            int db = (int) ((long) (b2 - b1) * step >> 16);
            while (sy != y2) {
                GameUtil.setColor(g, ((cr >> 14) & 255) << 16 | ((cg >> 14) & 255) << 8 | ((cb >> 14) & 255));
                g.drawLine(sx, sy, sx, sy);
                sy += incY;
                d += twoDx;
                if (d > dy) {
                    sx += incX;
                    d -= twoDy;
                }
                cr += dr;
                cg += dg;
                cb += db;
            }
        }
    }

    static void updateOverlayTimer() {
        // -10000 marks a message that never expires. Because of the post-decrement, a timer of N
        // hides the message on the (N+1)th call.
        if (GameState.messageVisible && GameState.messageTimer != -10000) {
            if (GameState.messageTimer-- <= 0) {
                GameState.messageVisible = false;
                GameState.messageText = null;
            }
        }
    }

    public static void drawLayeredTiles() {
        for (int i = 0; i < 102; i++) {
            // Counts rows 50 down to 0, each row twice: i 0 and 1 give row 50, and i 100 and 101
            // give row 0. drawTileColumn receives i, not row.
            int row = (101 - i) >> 1;
            int count = GameState.layerCounts[row] & 255;
            for (int k = 0; k < count; k++) {
                // Each entry is four bytes: index, color, then x as unsigned low and high bytes,
                // so 0x10 and 0x01 give x 272.
                int j = k << 2;
                int idx = GameState.layerData[row][j];
                int colorIdx = GameState.layerData[row][j + 1];
                int x = GameState.layerData[row][j + 2] & 255;
                drawTileColumn(i, idx, x + ((GameState.layerData[row][j + 3] & 255) << 8), colorIdx);
            }
        }
    }

    public static void drawLabel(Graphics g, Sprite font2, String str, int x, int y, int h, int i, int j, int k) {
        font2.measureText(str);
        // measureText must run first, because it leaves the width in the static Sprite.textWidth.
        int widthSum = Sprite.textWidth / 2;
        int xstr = x;
        int y2 = y + h;
        // Anchor bits follow MIDP Graphics. Near the right edge, HCENTER and LEFT are cleared and
        // RIGHT is set at x 318; near the left edge, LEFT replaces RIGHT at x 4.
        if (xstr + widthSum > 318) {
            xstr = 318;
            i = (i & -2 & -5) | 8;
        } else if (xstr - widthSum < 4) {
            xstr = 4;
            i = (i & -2 & -9) | 4;
        }
        // flip above the anchor when the label would run off the bottom
        if (y < 238 && y2 + font2.lineHeight() > 238) {
            // TOP and VCENTER are cleared, BOTTOM is set, and the text is placed h above the
            // anchor.
            i = (i & -17 & -3) | 32;
            y2 = y - h;
        }
        // An anchor outside the screen skips drawing through the -1 marker.
        if (y > 240 || y < 0 || x > 320 || x < 0) {
            y2 = -1;
        }
        if (y2 != -1) {
            GameUtil.drawText(g, font2, str, xstr, y2, i, j, k);
        }
    }

    public static final void setPairColors(int leftIndex, int rightIndex, boolean active, boolean checkRight, int[] gc) {
        gc[leftIndex] = active ? -1710623 : -10395301;
        if (!checkRight || isNotDefaultColor(gc[rightIndex], active)) {
            gc[rightIndex] = active ? -3750211 : -8553097;
        }
    }

    public static long measureDistance(int[] p1, int[] p2) {
        // Returns half the squared distance, not a distance; compare it only with squared values.
        long distSq = GameUtil.distSqLong(p1, p2) >> 1;
        return distSq;
    }

    static void drawColorBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        // Stripes are two pixels wide and steps + 1 of them are drawn, so width 10 fills 12
        // pixels. Only red and green change; blue always comes from endColor.
        int steps = width / 2;
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int dr = (r1 - r2) / steps;
        int dg = (g1 - g2) / steps;
        for (int i = 0; i <= steps; i++) {
            // Stripe 0 is endColor and later stripes move toward startColor. Truncated division
            // can stop short: red 100 to 0 over 3 steps ends at 99.
            int color = endColor + ((i * dr) << 16) + ((i * dg) << 8);
            GameUtil.setColor(g, color);
            g.fillRect(x + i * 2, y, 2, height);
        }
    }

    public static void fillClippedRect(Graphics g, int clipX, int clipY, int clipW, int clipH, int code, int color) {
        int tmp = code;
        g.setColor(tmp);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        // The clip is reset to the full 320 by 240 screen, not to the caller's previous clip.
        g.setClip(0, 0, 320, 240);
    }

    static void drawObjectsInView(Graphics g, int ox, int oy, int playerX, int playerY, int maxX, int maxY) {
        int px = ox - GameUtil.scaleX(playerX);
        int py = oy - GameUtil.scaleY(playerY);
        for (int j = 0; j < GameState.objectCount; j++) {
            // The object list ends at the first null sprite; this return also skips the selected
            // item below.
            if (GameState.objectSprites[j] == null) {
                return;
            }
            int tx = (GameUtil.scaleX(GameState.objectPositions[j][0]) >> 16) + px;
            int ty = (GameUtil.scaleY(GameState.objectPositions[j][1]) >> 16) + py;
            // Objects more than 120 pixels outside the area are culled.
            if (tx < -120 || ty < -120 || tx > maxX + 120 || ty > maxY + 120) {
                continue;
            }
            GameState.objectSprites[j].setPosition(tx, ty);
            GameState.objectSprites[j].paint(g);
            // The animation advances on about half the frames, chosen at random.
            if (GameUtil.random(2) == 0) {
                GameState.objectSprites[j].update(GameState.frameTime);
            }
        }
        int idx = GameState.selectedItem;
        if (idx >= 0) {
            // Item coordinates are 16.16 and are shifted before scaling, unlike the object
            // positions above.
            int tx = GameState.items[idx][0] >> 16;
            int ty = GameState.items[idx][1] >> 16;
            int alt = GameState.items[idx][3];
            if (ActionEngine.spriteFor(alt) != null) {
                ActionEngine.spriteFor(alt).setLayer(1);
                ActionEngine.spriteFor(alt).drawFrame(g, GameState.items[idx][9], GameUtil.scaleX(tx) + px, GameUtil.scaleY(ty) + py, GameState.items[idx][10], 0, 0);
                ActionEngine.spriteFor(alt).setLayer(0);
            }
        }
    }

    static void updateCameraFollow() {
        if (GameState.aimDirty) {
            GameState.aimAngle = GameUtil.atan2(GameState.aimPos[0] - GameState.playerPos[0], GameState.aimPos[1] - GameState.playerPos[1]);
            GameState.aimDistance = distanceBetween(GameState.playerPos, GameState.aimPos);
            GameState.aimTurn = 0;
            GameState.aimDistanceStep = 0;
        }
        if (isAngleBlocked(819)) {
            GameState.aimTurn = 0;
        }
        int prevMove = GameState.aimTurn;
        updateAngle();
        // The step is in whole units here and is shifted into 16.16 before it is added.
        GameState.aimDistance = (GameState.aimDistance + (GameState.aimDistanceStep << 16));
        if (GameState.aimDistance < 65536) {
            GameState.aimDistance = 65536;
        }
        int maxDist = getScaledValue(ActionEngine.currentClub()) << 16;
        if (GameState.aimDistance > maxDist) {
            GameState.aimDistance = maxDist;
        }
        // This tests the turn as it was before updateAngle ran, not the value updateAngle leaves.
        boolean moved = !(prevMove == 0 && GameState.aimDistanceStep == 0);
        if (moved) {
            ActionEngine.setShotDistance(GameState.aimDistance >> 16);
            GameState.redrawFlags |= 2;
        }
        if (moved || GameState.aimDirty) {
            int vx = (int) (((long) GameUtil.cos(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            int vy = (int) (((long) GameUtil.sin(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            GameState.aimPos[0] = GameState.playerPos[0] + vx;
            GameState.aimPos[1] = GameState.playerPos[1] - vy;
            clampMapOffset();
            GameState.aimChanged = true;
        }
        if (GameState.aimTurn != 0) {
            // Angle threshold: 832 * 160 / 640 = 208 inside the area, 1500 * 160 / 640 = 375
            // outside it.
            int thr = (ActionEngine.isInArea(GameState.playerPos) ? 832 : 1500) * 160 / 640;
            // A difference beyond the threshold is wrapped by a full turn of 4096, so crossing
            // angle zero does not swing the offset.
            int angleDiff = GameState.aimBaseAngle - GameState.aimAngle;
            if (angleDiff < -thr) {
                angleDiff = (angleDiff + 4096) % 4096;
            } else if (angleDiff > thr) {
                angleDiff = (angleDiff - 4096) % 4096;
            }
            // 1500 angle units map to 640 pixels; a difference of 375 gives 160, the clamp limit.
            GameState.aimOffset = (angleDiff * 640) / 1500;
            if (GameState.aimOffset < -160) {
                GameState.aimOffset = -160;
            }
            if (GameState.aimOffset > 160) {
                GameState.aimOffset = 160;
            }
            // The view angle is re-aimed only while the offset is strictly inside the ±160 clamp.
            if (GameState.aimOffset > -160 && GameState.aimOffset < 160) {
                GameState.viewAngle = GameUtil.atan2(GameState.aimPos[0] - GameState.viewPos[0], GameState.aimPos[1] - GameState.viewPos[1]);
            }
            ActionEngine.refreshAim();
            GameState.viewReady = false;
            GameState.redrawFlags |= 2;
        }
        checkSpriteHits(computeHalfDistance(GameState.viewPos, GameState.aimPos));
        if (GameState.effectSprite != null) {
            if (GameState.effectSprite.isFinished()) {
                GameState.effectSprite = null;
            } else {
                GameState.effectSprite.update(GameState.frameTime);
            }
        }
        ActionEngine.updateIndicators();
        GameState.aimDirty = false;
        GameState.cursorSprite.update(GameState.frameTime);
    }

    static void handleCameraKeys() {
        GameState.aimLocked = false;
        applyInputVelocity(2, 16, 8192, 655360);
        // After bits 18 and 19, aimDirty makes the next update recompute angle and distance from
        // the new aim point.
        if ((GameState.keysPressed & (1 << 18)) != 0) {
            selectPreviousItem();
            GameState.aimDirty = true;
        }
        if ((GameState.keysPressed & (1 << 19)) != 0) {
            loadNextLevel();
            GameState.aimDirty = true;
        }
    }

    static void drawTargetPanel(Graphics g, int ox, int oy) {
        if (!ActionEngine.isInArea(GameState.ballPos)) {
            return;
        }
        int i = 0;
        // The panel shows only while the ball is in the area, and only in view mode 2 or once
        // panelStartTime has passed and panelProgress has reached 15.
        if (GameState.panelStartTime <= GameState.elapsedTime && GameState.panelProgress >= 15) {
            i = 0 + 1;
        }
        if (GameState.viewMode != 2 && i == 0) {
            return;
        }
        transformPoints();
        // The marker must be within 50 pixels vertically and 27 horizontally of the panel centre.
        if (GameUtil.abs(GameState.panelCenterY - GameState.markerY) > 50) {
            return;
        }
        if (GameUtil.abs(GameState.panelCenterX - GameState.markerX) > 50 / 2 + 2) {
            return;
        }
        // sx and sy place the panel centre at 27, 50 inside the 54 by 100 panel, so frames 6 and 7
        // land at ox + 27, oy + 47.
        int sx = GameState.panelCenterX - 54 / 2;
        int sy = GameState.panelCenterY - 100 / 2;
        drawClipPanel(g, ox, oy);
        GameState.sprites[25].drawFrame(g, 6, GameState.panelCenterX - sx + ox + 0, GameState.panelCenterY - sy + oy - 3, 0, 0, 0);
        g.setClip(ox, oy, 54, 100);
        if (GameState.elapsedTime >= GameState.dropTime && GameState.markerDrop < 15) {
            GameState.markerDrop += 2 * GameState.markerDrop;
            if (GameState.markerY + GameState.markerDrop < GameState.panelCenterY) {
                GameState.markerDrop += GameState.panelCenterY - GameState.markerY - GameState.markerDrop;
            }
        } else if (GameState.elapsedTime < GameState.dropTime) {
            GameState.sprites[25].drawFrame(g, 8, GameState.markerX + ox + 0, GameState.markerY + oy + GameState.markerDrop - 6, 0, 0, 0);
        }
        GameState.markerSprite.setPosition(GameState.markerX - sx + ox + 0, GameState.markerY - sy + oy + GameState.markerDrop - 6);
        GameState.markerSprite.paint(g);
        // A markerStopTime of 0 means the marker never stops animating.
        if (GameState.markerStopTime == 0 || GameState.elapsedTime < GameState.markerStopTime) {
            GameState.markerSprite.update(GameState.frameTime);
        }
        if (GameState.elapsedTime > GameState.dropTime) {
            GameState.sprites[25].drawFrame(g, 7, GameState.panelCenterX - sx + ox + 0, GameState.panelCenterY - sy + oy - 3, 0, 0, 0);
        }
        // The clip is restored before frame 0, so the border is drawn unclipped on top of the
        // panel.
        g.setClip(0, 0, 320, 240);
        GameState.sprites[25].drawFrame(g, 0, ox, oy, 0, 0, 0);
    }

    static void drawFramedPanel(Graphics g, int dx, int dy, int rexW, int rexH, boolean flag) {
        GameView.drawSpriteFlip(g, -1, 16777215, dx, dy, rexW, rexH, flag);
    }

    static void drawCompass(Graphics g) {
        int cx = 0;
        if (GameState.compassX < 0 || GameState.compassX >= 320) {
            // angle of the target relative to the current view direction
            int a = GameState.viewAngle;
            long cosA = (long) GameUtil.cos(a);
            long sinA = (long) GameUtil.sin(a);
            long dx = GameState.targetPos[0] - GameState.playerPos[0];
            long dy = -(GameState.targetPos[1] - GameState.playerPos[1]);
            int localX = (int) ((dx * cosA + dy * sinA) >> 12);
            int localY = (int) ((dy * cosA - dx * sinA) >> 12);
            int ang = GameUtil.atan2(localX, -localY) & 4095;
            if (ang > 2048) {
                ang -= 4096;
            }
            if (ang < -2048) {
                ang += 4096;
            }
            // 750 angle units span 640 pixels, so ang 100 gives 160 - 85 = 75.
            cx = 160 - ((ang * 640) / 750);
        } else {
            cx = GameState.compassX;
        }
        if (cx > 300) {
            // Animations are set only on change so they do not restart every frame: 5 when pinned
            // right, 6 when pinned left, 4 in between.
            if (GameState.compassSprite.animation != 5) {
                GameState.compassSprite.setAnimation(5);
            }
            cx = 300;
        } else if (cx < 20) {
            if (GameState.compassSprite.animation != 6) {
                GameState.compassSprite.setAnimation(6);
            }
            cx = 20;
        } else if (GameState.compassSprite.animation != 4) {
            GameState.compassSprite.setAnimation(4);
        }
        GameState.compassDrawX = cx;
        GameState.compassSprite.setPosition(GameState.compassDrawX, 63);
        GameState.compassSprite.paint(g);
        GameState.compassSprite.update(GameState.frameTime);
        Sprite sprite = GameState.sprites[19];
        int which = 63;
        if (GameState.playerFlags[GameState.currentPlayer] == 0) {
            which = 64;
        }
        sprite.drawFrame(g, which, GameState.compassDrawX, 63, 0, 0, 0);
        // 17 is TOP | HCENTER in the MIDP anchor bits, so the distance text is centred above the
        // arrow at y 40.
        GameUtil.drawText(g, GameState.font, GameView.formatCostLabel(computeHalfDistance(GameState.playerPos, GameState.targetPos)), GameState.compassDrawX, 40, 17, 0, 2);
    }
}
