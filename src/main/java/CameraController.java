/*
 * Static helpers that drive play over shared GameState fields: they steer the aim point around the
 * ball, run the computer player's shot search, build the minimap and combined tiles, and draw both
 * the scrolling top-down view and the ray-cast ground view. Aiming keeps aimAngle and aimDistance
 * (half the distance, in 16.16) and rebuilds aimTarget from them each frame, with clampMapOffset
 * pulling both back inside the map. The ground view is built in a fixed order: renderMapView fills
 * visibleTiles with one ray per depth line and lateral sample, then renderLightmap,
 * prepareSpriteDistances and drawTileStrips read that grid, and paint shows the result. The
 * top-down view runs scrollViewport, drawScrolledLayer and drawScrollingBackground before
 * drawFrame draws objects, aim and HUD over it. Message boxes and the round panel are small state
 * machines stepped from their draw and input calls, and buildMinimap must run before drawMarker or
 * overlapsView read the minimap size.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no instance state: every member is static and reads or writes GameState directly.
 */
public class CameraController {
    /**
     * True when the rectangle (x, y, width, height) overlaps the band from 318 - minimapWidth to
     * 318 across and from 112 to 112 + minimapHeight down. The comparisons are strict, so a
     * rectangle that only touches an edge does not count. updateMarker uses this to keep the
     * minimap clear of the cup, the aim label and the ball markers. For example, with minimapWidth
     * 44, x 270 and width 5 give 275 > 274, which overlaps across.
     */
    static boolean overlapsView(int x, int y, int width, int height) {
        return 318 - GameState.minimapWidth < x + width && 318 > x && 112 < y + height && 112 + GameState.minimapHeight > y;
    }

    /**
     * Draws a frame of sprite sheet 19. Frames below 38 are centred on (drawX, drawY) by
     * subtracting half their size, so a 10 by 6 frame at (100, 50) is painted from (95, 47).
     * Frames 38 and above get the point passed through unchanged.
     */
    static void drawCenteredSprite(Graphics g, int spriteId, int drawX, int drawY) {
        int spriteW = GameState.sprites[19].getFrameWidth(spriteId);
        int spriteH = GameState.sprites[19].getFrameHeight(spriteId);
        if (spriteId < 38) {
            GameState.sprites[19].paintFrame(g, spriteId, drawX - (spriteW >> 1), drawY - (spriteH >> 1), 0, 0, 0);
        } else {
            GameState.sprites[19].paintFrame(g, spriteId, drawX, drawY, 0, 0, 0);
        }
    }

    /**
     * Builds the minimap image from the terrain, together with the minimap positions of the cup,
     * the tee and the view box. The scale starts at 2 and grows until the minimap is tall or wide
     * enough. Each minimap pixel samples one terrain value and takes the first or second colour of
     * that terrain's pair in minimapColors, depending on whether the terrain changes at a
     * neighbour. A 2-pixel frame is added, and from then on minimapWidth and minimapHeight include
     * it.
     */
    static void buildMinimap() {
        GameState.minimapScale = 2;
        // grow the scale until the minimap is large enough
        while (true) {
            // Both sizes come from the scale times half the map's rows or columns, passed through
            // the GameUtil helpers.
            GameState.minimapHeight = GameUtil.toFixed16(GameState.minimapScale * (GameState.mapRows >> 1));
            GameState.minimapWidth = GameUtil.toFixedC(GameState.minimapScale * (GameState.mapColumns >> 1));
            // Stops at the first scale where the height reaches 70, the width reaches 40, or the
            // two reach 50 and 35 together; any one of the three is enough.
            if (GameState.minimapHeight >= 70 || GameState.minimapWidth >= 40
                    || GameState.minimapHeight >= 50 && GameState.minimapWidth >= 35) {
                break;
            }
            GameState.minimapScale++;
        }
        GameState.minimapScale--;
        GameState.minimapScale++;
        // minimapFactor depends only on the scale. The cup, tee and view-box positions below are
        // converted into minimap pixels through it.
        GameState.minimapFactor = GameUtil.divFixed(GameState.minimapScale << 16, 65536 << 4);
        // Both grids are row-major with minimapWidth bytes per row, one terrain value per minimap
        // pixel.
        byte[] tileGrid = new byte[GameState.minimapWidth * GameState.minimapHeight];
        byte[] tileVar = new byte[GameState.minimapWidth * GameState.minimapHeight];
        for (int my = 0; my < GameState.minimapHeight; my++) {
            for (int mx = 0; mx < GameState.minimapWidth; mx++) {
                // Pixel column mx maps back to the map by multiplying by 16, dividing by the scale
                // and doubling. The division is done before the shift, so once the scale exceeds
                // 16 neighbouring pixels can sample the same spot.
                int samplePosX = GameUtil.toFixedB((mx * 16) / GameState.minimapScale << 1);
                int samplePosY = GameUtil.toFixedB((my * 16) / GameState.minimapScale << 1);
                int tile = GolfGame.getTerrainAt(samplePosX, samplePosY);
                // minimapColors is later indexed with twice this value, so terrain ids must be
                // non-negative and below half its length.
                tileGrid[mx + my * GameState.minimapWidth] = (byte) tile;
                tileVar[mx + my * GameState.minimapWidth] = (byte) GolfGame.getTerrainAt(samplePosX, samplePosY);
            }
        }
        // Two extra pixels on every side hold the frame, so the image is 4 pixels wider and 4
        // taller than the sampled grid.
        int paddedW = GameState.minimapWidth + 4;
        int paddedH = GameState.minimapHeight + 4;
        // Cells never written stay 0, which createRGBImage with alpha processing treats as a fully
        // transparent pixel.
        int[] padded = new int[paddedW * paddedH];
        for (int my = 0; my < GameState.minimapHeight; my++) {
            for (int mx = 0; mx < GameState.minimapWidth; mx++) {
                // The sampled grid is written two pixels in from the top-left of the padded
                // buffer.
                int pxIdx = mx + 2;
                int pyIdx = my + 2;
                byte t = tileGrid[mx + my * GameState.minimapWidth];
                byte v = tileVar[mx + my * GameState.minimapWidth];
                // On the last row or column the missing neighbour is replaced by the cell itself,
                // so the map border alone never produces the edge colour.
                byte down = my == GameState.minimapHeight - 1 ? t : tileGrid[mx + (my + 1) * GameState.minimapWidth];
                byte right = mx == GameState.minimapWidth - 1 ? t : tileGrid[mx + 1 + my * GameState.minimapWidth];
                // Terrain 4 gets the edge colour when any of its four neighbours differs, so its
                // outline is one pixel wide on every side.
                if (t == 4) {
                    byte up = my == 0 ? t : tileGrid[mx + (my - 1) * GameState.minimapWidth];
                    byte left = mx == 0 ? t : tileGrid[mx - 1 + my * GameState.minimapWidth];
                    if (t == up && t == down && t == left && t == right) {
                        // Even index: the terrain's interior colour.
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2];
                    } else {
                        // Odd index: the terrain's edge colour.
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2 + 1];
                    }
                } else if (t != 23) {
                    // Other terrains look only down and right, so the edge colour falls on the
                    // cell above or to the left of a change. A cell whose top or left neighbour
                    // differs keeps the interior colour.
                    if (t == down && t == right) {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2];
                    } else {
                        padded[pxIdx + pyIdx * paddedW] = GameState.minimapColors[v * 2 + 1];
                    }
                }
            }
        }
        // Top two and bottom two rows: the outer ring takes one colour and the ring inside it the
        // other.
        for (int x = 0; x < paddedW; x++) {
            padded[x] = -3750211;
            padded[paddedW + x] = -1710623;
            padded[(paddedW * paddedH) - (paddedW * 2) + x] = -1710623;
            padded[(paddedW * paddedH) - paddedW + x] = -3750211;
        }
        // Left two and right two columns. They are written after the rows, so these colours also
        // end up in the corners.
        for (int y = 0; y < paddedH; y++) {
            padded[paddedW * y] = -3750211;
            padded[(paddedW * y) + 1] = -1710623;
            padded[(paddedW * y) + paddedW - 2] = -1710623;
            padded[(paddedW * y) + paddedW - 1] = -3750211;
        }
        // From here minimapWidth and minimapHeight are the framed size, which drawMarker and
        // overlapsView use for placement.
        GameState.minimapWidth = paddedW;
        GameState.minimapHeight = paddedH;
        // createRGBImage builds an immutable image from the array, so the local buffers can be
        // released right after.
        GameState.minimapImage = Image.createRGBImage(padded, GameState.minimapWidth, GameState.minimapHeight, true);
        padded = null;
        tileGrid = null;
        tileVar = null;
        // The cup position is halved and converted through minimapFactor into minimap pixels.
        // drawMarker places the target sprite with minimapTargetX and minimapTargetY.
        GameState.minimapTargetX = GameUtil.getHigh16(GameUtil.toFixedC(GameUtil.divFixed(GameState.minimapFactor, GameState.cupPosition[0] >> 1)));
        GameState.minimapTargetY = GameUtil.getHigh16(GameUtil.toFixedC(GameUtil.divFixed(GameState.minimapFactor, GameState.cupPosition[1] >> 1)));
        // Only the tee's y is needed here: minimapTargetOffsetY is the vertical minimap distance
        // between tee and cup, never negative.
        GameState.minimapStartY = GameUtil.getHigh16(GameUtil.toFixedC(GameUtil.divFixed(GameState.minimapFactor, GameState.teePosition[1] >> 1)));
        GameState.minimapTargetOffsetY = GameUtil.abs(GameState.minimapStartY - GameState.minimapTargetY);
        // The half view size uses 160 and 120, half of the 320 by 240 screen, passed through the
        // same halving and factor as the positions.
        GameState.minimapViewHalfWidth = GameUtil.getHigh16(GameUtil.toFixedC(GameUtil.divFixed(GameState.minimapFactor, (GameUtil.toFixedB(160) << 16) >> 1)));
        GameState.minimapViewHalfHeight = GameUtil.getHigh16(GameUtil.toFixedC(GameUtil.divFixed(GameState.minimapFactor, (GameUtil.toFixedB(120) << 16) >> 1)));
    }

    /**
     * Prepares the shot search for the current waypoint. The best score starts at the 10000
     * sentinel, the hit and simulation counts go to 0, and searchDistance is half the distance
     * from the ball to the waypoint. advanceMoveStep then walks searchStep from 0 up to
     * searchStepLimit, and searchState 1 marks the search as running.
     */
    static void resetStage() {
        GameState.searchBest = 10000;
        GameState.searchHits = 0;
        GameState.searchSteps = 0;
        GameState.searchDistance = computeHalfDistance(GameState.ballPosition, GameState.waypoints[GameState.waypointIndex]);
        // Column 0 of the range table holds whole units and is shifted into 16.16 here.
        GameState.searchRange = GameState.searchRangeTable[GameState.rangeLevel][0] << 16;
        if (GameState.waypointIndex == 0) {
            // The first waypoint takes column 1 instead, used as stored with no shift.
            GameState.searchRange = GameState.searchRangeTable[GameState.rangeLevel][1];
        }
        GameState.searchStep = 0;
        GameState.searchStepLimit = 8;
        GameState.searchState = 1;
        GameState.searchDone = false;
    }

    /**
     * Per-frame aim update that counts aimFrames and steers the aim point. A dirty aim first
     * rebuilds its angle and distance from the current target. Then the rotation is applied, the
     * distance speed is added, and the distance is clamped between 1.0 and the club's range. Only
     * an aim that is moving rewrites aimTarget.
     */
    static void updateCameraMotion2() {
        GameState.aimFrames++;
        int vx = 0;
        int vy = 0;
        GameState.aimLocked = false;
        // Stops rotation when the aim is outside the range checked with 512; updateCameraFollow
        // and updateCameraMotion use 819 for the same check.
        if (GameLogic.isAimOutsideRange(512)) {
            GameState.aimRotationSpeed = 0;
        }
        // A dirty aim (handleCameraKeys sets it after a club change) rebuilds the polar form from
        // the stored target and drops both speeds, so the target does not jump.
        if (GameState.aimDirty) {
            GameState.aimAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
            GameState.aimRotationSpeed = 0;
            // aimDistance holds half the ball-to-target distance in 16.16. The >> 11 below doubles
            // it back.
            GameState.aimDistance = (int) halfDistanceFixed(GameState.ballPosition, GameState.aimTarget);
            GameState.aimDistanceSpeed = 0;
        }
        GameLogic.rotateAim();
        // aimDistanceSpeed is in 16.16 and is added as is.
        GameState.aimDistance = (GameState.aimDistance + GameState.aimDistanceSpeed);
        // Lower bound 65536, i.e. 1.0 in 16.16, keeps the target off the ball.
        if (GameState.aimDistance < 65536) {
            GameState.aimDistance = 65536;
        }
        // Upper bound: the club's range for the current lie, in whole units shifted into 16.16.
        int maxDist = getScaledClubRange(GolfGame.currentClub()) << 16;
        if (GameState.aimDistance > maxDist) {
            GameState.aimDistance = maxDist;
        }
        // Moving means either speed is non-zero. The rotation speed is read after rotateAim has
        // run.
        boolean moved = !(GameState.aimRotationSpeed == 0 && GameState.aimDistanceSpeed == 0);
        // Target power is refreshed only when the distance changed, not for a pure rotation.
        if (GameState.aimDistanceSpeed != 0) {
            GolfGame.updateTargetPower();
        }
        if (moved) {
            // The tables are scaled by 4096 (this class shifts their products by 12), so >> 11
            // multiplies by 2 and gives the full distance. Angle 0 with aimDistance 10.0 gives
            // 4096 * 655360 >> 11 = 1310720, i.e. 20.0 in x.
            vx = (int) (((long) GameUtil.cosTable(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            vy = (int) (((long) GameUtil.sinTable(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            GameState.aimTarget[0] = GameState.ballPosition[0] + vx;
            // y is subtracted, so a positive sine moves the target toward smaller y.
            GameState.aimTarget[1] = GameState.ballPosition[1] - vy;
            // Clamping can shorten aimDistance when the target reaches a map edge.
            clampMapOffset();
        }
        // Cleared last, after the recompute above has used it.
        GameState.aimDirty = false;
    }

    /**
     * An empty history always accepts the value; otherwise only a repeat of the latest stored
     * value is refused. For example, after (3, 7), value 7 returns false and value 8 is stored in
     * slots 2 and 3.
     */
    static boolean addUniqueRecord(int value) {
        // records are stored as (turn, value) pairs; skip a value equal to the last one
        if ((GameState.historyCount == 0 || GameState.history[((GameState.historyCount - 1) << 1) + 1] == value) && GameState.historyCount != 0) {
            return false;
        }
        // Each record takes two ints: the turn number, one less than turnCount, then the value.
        GameState.history[GameState.historyCount << 1] = GameState.turnCount - 1;
        GameState.history[(GameState.historyCount << 1) + 1] = value;
        GameState.historyCount++;
        return true;
    }

    /**
     * Points viewMatrix along angle from just behind the ball. The look-at point is 2000 units
     * ahead (131072000 is 2000 in 16.16) at the ball's ground height. The eye is 20 units back
     * (1310720), and its z is that ground height plus 1310720. lookAt fills viewMatrix, which
     * transformPoints and the projection helpers read.
     */
    static void setViewFrustum(int angle) {
        int sinBase = GameUtil.sinTable(angle);
        int cosBase = GameUtil.cosTable(angle);
        int baseZ = sampleHeight(GameState.ballPosition[0], GameState.ballPosition[1]);
        // Sine and cosine are scaled by 4096, hence the >> 12 after multiplying by a 16.16
        // distance.
        GameState.lookAtPoint[0] = GameState.ballPosition[0] + (int) (131072000L * cosBase >> 12);
        GameState.lookAtPoint[1] = GameState.ballPosition[1] - (int) (131072000L * sinBase >> 12);
        GameState.lookAtPoint[2] = baseZ;
        GameState.eyePoint[0] = GameState.ballPosition[0] - (int) (1310720L * cosBase >> 12);
        GameState.eyePoint[1] = GameState.ballPosition[1] + (int) (1310720L * sinBase >> 12);
        GameState.eyePoint[2] = baseZ + 1310720;
        GameUtil.lookAt(GameState.viewMatrix, GameState.eyePoint, GameState.lookAtPoint);
    }

    /**
     * One free-camera frame. Held direction keys move freeCameraPos by 11 units (720896 in 16.16)
     * per frame on each axis. The position is kept toFixedB(160) and toFixedB(120) in from the map
     * edges, and key bit 0 leaves the free camera. The marker cursor animation advances every
     * frame.
     */
    static void clampCameraPosition() {
        // 0x1010 and 0x2040 are the key groups applyInputVelocity reads for turning; here they
        // move x down and up.
        if ((GameState.keysHeld & 0x1010) != 0) {
            GameUtil.setVec3(GameState.freeCameraPos, GameState.freeCameraPos[0] - 720896, GameState.freeCameraPos[1], GameState.freeCameraPos[2]);
        } else if ((GameState.keysHeld & 0x2040) != 0) {
            GameUtil.setVec3(GameState.freeCameraPos, GameState.freeCameraPos[0] + 720896, GameState.freeCameraPos[1], GameState.freeCameraPos[2]);
        }
        // 0x404 and 0x900 move y; they are the groups the aim code uses for distance.
        if ((GameState.keysHeld & 0x404) != 0) {
            GameUtil.setVec3(GameState.freeCameraPos, GameState.freeCameraPos[0], GameState.freeCameraPos[1] - 720896, GameState.freeCameraPos[2]);
        } else if ((GameState.keysHeld & 0x900) != 0) {
            GameUtil.setVec3(GameState.freeCameraPos, GameState.freeCameraPos[0], GameState.freeCameraPos[1] + 720896, GameState.freeCameraPos[2]);
        }
        // 0x3d54 is the union of the four direction masks, so any held direction requests a
        // redraw.
        if ((GameState.keysHeld & 0x3d54) != 0) {
            GameState.redrawFlags |= 2;
        }
        // The low clamp runs first, so on a map narrower than twice the margin the high clamp
        // wins.
        if (GameState.freeCameraPos[0] < (GameUtil.toFixedB(160) << 16)) {
            GameState.freeCameraPos[0] = (GameUtil.toFixedB(160) << 16);
        }
        if (GameState.freeCameraPos[0] > GameState.mapWidthFixed - (GameUtil.toFixedB(160) << 16)) {
            GameState.freeCameraPos[0] = GameState.mapWidthFixed - (GameUtil.toFixedB(160) << 16);
        }
        if (GameState.freeCameraPos[1] < (GameUtil.toFixedB(120) << 16)) {
            GameState.freeCameraPos[1] = (GameUtil.toFixedB(120) << 16);
        }
        if (GameState.freeCameraPos[1] > GameState.mapHeightFixed - (GameUtil.toFixedB(120) << 16)) {
            GameState.freeCameraPos[1] = GameState.mapHeightFixed - (GameUtil.toFixedB(120) << 16);
        }
        // freeCameraMode is cleared only after advanceRound has restored the saved state.
        if ((GameState.keysPressed & 1) != 0) {
            GameState.roundPhase = 0;
            advanceRound();
            GameState.freeCameraMode = false;
        }
        GameState.markerCursor.advance(GameState.frameTime);
    }

    /**
     * One frame's share of the computer player's shot search. It tries candidate steps for the
     * current waypoint until one lands well, the step limit passes, or more than one simulation
     * has run in this call, so the work is spread over frames. When a waypoint is finished it
     * moves to the next one and restarts the stage. After the last waypoint, that waypoint becomes
     * searchResult and searchState goes to 3.
     */
    static void advanceMoveStep() {
        int startSteps = GameState.searchSteps;
        boolean landed = false;
        GolfGame.scaleClubRange(0, scaleForTerrain(GameState.ballPosition, 100));
        while (GameState.searchStep <= GameState.searchStepLimit && !landed) {
            // searchStep is the fifth argument, which tryAimCandidate passes to searchMoveSpeed in
            // its club position; searchRange becomes the tolerance.
            landed = tryAimCandidate(GameState.searchDistance, GameState.searchRange, GameState.waypointIndex, 0, GameState.searchStep);
            GameState.searchStep++;
            // searchMoveSpeed adds one to searchSteps per simulation, so a candidate that needed
            // two or more simulations ends this call's work.
            if (GameState.searchSteps - startSteps > 1) {
                break;
            }
        }
        // Finished when the steps ran out or a landing was accepted.
        if (GameState.searchStep > GameState.searchStepLimit || landed) {
            if (!GameState.searchDone) {
                // Advancing restarts the stage for the next waypoint, and resetStage keeps
                // searchState at 1 so the next call continues the search.
                if (GameState.waypointIndex < GameState.lastWaypoint) {
                    GameState.waypointIndex++;
                    selectNearestNode(GameState.waypointIndex);
                    resetStage();
                    GameState.searchStepLimit = 8;
                    return;
                }
                // After the last waypoint, its position becomes the search result.
                GameState.copyVector(GameState.searchResult, GameState.waypoints[GameState.waypointIndex]);
                GameState.searchDelay = 8;
            }
            // State 3 is set whether or not searchDone was already true.
            GameState.searchState = 3;
        }
    }

    /**
     * Plots a one-pixel line from (x1, y1) toward (x2, y2), stepping Bresenham-style along the
     * longer axis and changing colour linearly from colorStart to colorEnd. The end point itself
     * is not drawn, and a zero-length line draws nothing. Each pixel is a one-point drawLine after
     * setting its colour.
     */
    static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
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
        // dy < dx makes x the major axis; equal lengths take the y branch.
        if (dy < dx) {
            int sx = x1;
            int sy = y1;
            int d = 0;
            int twoDx = dx << 1;
            int twoDy = dy << 1;
            int cr = r1;
            int cg = g1;
            int cb = b1;
            // step is 1/dx in 16.16, which turns each channel difference into a per-pixel change.
            // Red 0 to 255 over dx 4 gives dr = (255 << 14) * 16384 >> 16 = 1044480, so the four
            // pixels get red 0, 63, 127 and 191.
            int step = 65536 / dx;
            int dr = (int) ((long) (r2 - r1) * step >> 16);
            int dg = (int) ((long) (g2 - g1) * step >> 16);
            int db = (int) ((long) (b2 - b1) * step >> 16);
            while (sx != x2) {
                // Each channel is shifted out of its 14 fractional bits and masked to one byte
                // before packing.
                GameUtil.setColorOf(g, ((cr >> 14) & 255) << 16 | ((cg >> 14) & 255) << 8 | ((cb >> 14) & 255));
                g.drawLine(sx, sy, sx, sy);
                sx += incX;
                // Error term: twice the minor length is added per pixel, and the minor coordinate
                // advances when it passes the major length.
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
            // Same stepping with the roles of x and y swapped.
            int step = 65536 / dy;
            int dr = (int) ((long) (r2 - r1) * step >> 16);
            int dg = (int) ((long) (g2 - g1) * step >> 16);
            int db = (int) ((long) (b2 - b1) * step >> 16);
            while (sy != y2) {
                GameUtil.setColorOf(g, ((cr >> 14) & 255) << 16 | ((cg >> 14) & 255) << 8 | ((cb >> 14) & 255));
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

    /**
     * Counts the message timer down once per call and hides the message when it runs out; -10000
     * marks a message that never times out. The post-decrement compares the old value, so a timer
     * of 2 hides the message on the third call and leaves the timer at -1.
     */
    static void updateOverlayTimer() {
        if (GameState.messageVisible && GameState.messageTimer != -10000) {
            if (GameState.messageTimer-- <= 0) {
                GameState.messageVisible = false;
                GameState.messageText = null;
            }
        }
    }

    public static void drawLayeredTiles() {
        for (int i = 0; i < 102; i++) {
            int row = (101 - i) >> 1;
            // Masking to 255 reads the count as unsigned, allowing up to 255 records per row.
            int count = GameState.layerCounts[row] & 255;
            for (int k = 0; k < count; k++) {
                // Each entry is four bytes: anchor, length, then x as unsigned low and high bytes,
                // so 0x10 and 0x01 give x 272.
                int j = k << 2;
                int anchor = GameState.layerData[row][j];
                int length = GameState.layerData[row][j + 1];
                int x = GameState.layerData[row][j + 2] & 255;
                drawTileColumn(i, anchor, x + ((GameState.layerData[row][j + 3] & 255) << 8), length);
            }
        }
    }

    /**
     * Draws text centred at x and h below y. When half its width would cross an edge it is pinned
     * to x 318 or x 4 with right or left anchoring, and when it would run past row 238 it moves h
     * above y. The anchors are the MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP
     * 16, BOTTOM 32). Nothing is drawn for an anchor point off the 320 by 240 screen.
     */
    public static void drawLabel(Graphics g, Sprite font, String text, int x, int y, int h, int anchor, int unused, int color) {
        // measureText leaves the width in the static Sprite.textWidth, read on the next line.
        font.measureText(text);
        int halfWidth = Sprite.textWidth / 2;
        int textX = x;
        int textY = y + h;
        if (textX + halfWidth > 318) {
            textX = 318;
            // Clears HCENTER and LEFT and sets RIGHT, so the text ends at 318.
            anchor = (anchor & -2 & -5) | 8;
        } else if (textX - halfWidth < 4) {
            textX = 4;
            // Clears HCENTER and RIGHT and sets LEFT, so the text starts at 4.
            anchor = (anchor & -2 & -9) | 4;
        }
        // flip above the anchor when the label would run off the bottom
        if (y < 238 && textY + font.getLineHeight() > 238) {
            // Clears TOP and VCENTER and sets BOTTOM, so the text sits above y.
            anchor = (anchor & -17 & -3) | 32;
            textY = y - h;
        }
        // -1 is the not-drawn sentinel, so a computed textY of exactly -1 is skipped as well.
        if (y > 240 || y < 0 || x > 320 || x < 0) {
            textY = -1;
        }
        if (textY != -1) {
            GameUtil.drawTextColored(g, font, text, textX, textY, anchor, unused, color);
        }
    }

    /**
     * Writes a pair of frame colours into gc. The left entry gets one of two colours chosen by
     * active, and the right entry one of a second pair. With checkRight, the right entry is left
     * alone when it already holds the left colour for the same state, because isNotDefaultColor is
     * false only then.
     */
    public static final void setPairColors(int leftIndex, int rightIndex, boolean active, boolean checkRight, int[] gc) {
        gc[leftIndex] = active ? -1710623 : -10395301;
        if (!checkRight || isNotDefaultColor(gc[rightIndex], active)) {
            gc[rightIndex] = active ? -3750211 : -8553097;
        }
    }

    /**
     * Used to seed aimDistance, which therefore always stores half the distance.
     */
    public static long halfDistanceFixed(int[] p1, int[] p2) {
        // Returns half the distance, in the inputs' 16.16 units: distLong returns the root itself.
        return GameUtil.distLong(p1, p2) >> 1;
    }

    /**
     * Fills a horizontal gradient in 2-pixel columns. The colour starts at endColor on the left
     * and steps red and green toward startColor, while blue stays as in endColor. steps is width /
     * 2, so a width below 2 divides by zero and throws ArithmeticException. The loop draws steps +
     * 1 columns, reaching 2 pixels past an even width.
     */
    static void drawColorBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        int steps = width / 2;
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        // Start red 200 and end red 100 over width 20 give dr 10, so the left column has red 100
        // and the eleventh has red 200.
        int dr = (r1 - r2) / steps;
        int dg = (g1 - g2) / steps;
        for (int i = 0; i <= steps; i++) {
            int color = endColor + ((i * dr) << 16) + ((i * dg) << 8);
            GameUtil.setColorOf(g, color);
            g.fillRect(x + i * 2, y, 2, height);
        }
    }

    /**
     * Fills the rectangle with the clip narrowed to it, then resets the clip to the full 320 by
     * 240 screen rather than to the clip set before.
     */
    public static void fillClippedRect(Graphics g, int clipX, int clipY, int clipW, int clipH, int color, int unused) {
        g.setColor(color);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Paints the animated objects, then the selected item with palette 1, offset so the player
     * position maps to (ox, oy). Objects more than 120 pixels outside the maxX by maxY view are
     * skipped. The loop returns at the first null sprite, which also skips the selected item.
     */
    static void drawObjectsInView(Graphics g, int ox, int oy, int playerX, int playerY, int maxX, int maxY) {
        int px = ox - GameUtil.toFixedC(playerX);
        int py = oy - GameUtil.toFixed16(playerY);
        for (int j = 0; j < GameState.objectCount; j++) {
            if (GameState.objectSprites[j] == null) {
                return;
            }
            int tx = (GameUtil.toFixedC(GameState.objectPositions[j][0]) >> 16) + px;
            int ty = (GameUtil.toFixed16(GameState.objectPositions[j][1]) >> 16) + py;
            if (tx < -120 || ty < -120 || tx > maxX + 120 || ty > maxY + 120) {
                continue;
            }
            GameState.objectSprites[j].setPosition(tx, ty);
            GameState.objectSprites[j].paint(g);
            // randomBelow(2) == 0 advances the animation on about half the frames, so objects
            // animate at roughly half speed and out of step with each other.
            if (GameUtil.randomBelow(2) == 0) {
                GameState.objectSprites[j].advance(GameState.frameTime);
            }
        }
        // selectedItem below 0 means nothing is selected.
        int idx = GameState.selectedItem;
        if (idx >= 0) {
            int tx = GameState.objects[idx][0] >> 16;
            int ty = GameState.objects[idx][1] >> 16;
            int spriteId = GameState.objects[idx][3];
            if (GolfGame.getSprite(spriteId) != null) {
                // Palette 1 is set only for this paint and reset to 0 afterwards, so other paints
                // of the sheet keep the normal palette.
                GolfGame.getSprite(spriteId).setPalette(1);
                GolfGame.getSprite(spriteId).paintFrame(g, GameState.objects[idx][9], GameUtil.toFixedC(tx) + px, GameUtil.toFixed16(ty) + py, GameState.objects[idx][10], 0, 0);
                GolfGame.getSprite(spriteId).setPalette(0);
            }
        }
    }

    /**
     * Aim update for the view that follows the ball. It steers aimAngle and aimDistance as
     * updateCameraMotion2 does, and rewrites aimTarget when the aim moved or was dirty. A rotating
     * aim also sets aimOffset from the angle between aimBaseAngle and aimAngle, and refreshes
     * viewAngle and the wind while the offset is inside ±160. It ends with the sprite hit check at
     * the aim distance, the effect animation and the club panel.
     */
    static void updateCameraFollow() {
        if (GameState.aimDirty) {
            GameState.aimAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
            GameState.aimDistance = (int) halfDistanceFixed(GameState.ballPosition, GameState.aimTarget);
            GameState.aimRotationSpeed = 0;
            GameState.aimDistanceSpeed = 0;
        }
        if (GameLogic.isAimOutsideRange(819)) {
            GameState.aimRotationSpeed = 0;
        }
        // The rotation speed is sampled before rotateAim, and this earlier value decides whether
        // the aim counts as moved.
        int prevMove = GameState.aimRotationSpeed;
        GameLogic.rotateAim();
        // The speed is already in 16.16 (applyInputVelocity), so it is added as is.
        GameState.aimDistance = (GameState.aimDistance + GameState.aimDistanceSpeed);
        if (GameState.aimDistance < 65536) {
            GameState.aimDistance = 65536;
        }
        int maxDist = getScaledClubRange(GolfGame.currentClub()) << 16;
        if (GameState.aimDistance > maxDist) {
            GameState.aimDistance = maxDist;
        }
        // Unlike updateCameraMotion2, any movement refreshes target power.
        boolean moved = !(prevMove == 0 && GameState.aimDistanceSpeed == 0);
        if (moved) {
            GolfGame.updateTargetPower();
            GameState.redrawFlags |= 2;
        }
        // A dirty aim rewrites the target even when it is not moving, so the target snaps to the
        // rebuilt polar position.
        if (moved || GameState.aimDirty) {
            int vx = (int) (((long) GameUtil.cosTable(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            int vy = (int) (((long) GameUtil.sinTable(GameState.aimAngle) * (long) GameState.aimDistance) >> (16 - 5));
            GameState.aimTarget[0] = GameState.ballPosition[0] + vx;
            GameState.aimTarget[1] = GameState.ballPosition[1] - vy;
            clampMapOffset();
            GameState.aimChanged = true;
        }
        if (GameState.aimRotationSpeed != 0) {
            // The threshold is 208 on the green and 375 elsewhere (832 or 1500 scaled by 160/640).
            // Differences beyond it are wrapped by a full turn of 4096.
            int thr = (GolfGame.isOnGreen(GameState.ballPosition) ? 832 : 1500) * 160 / 640;
            int angleDiff = GameState.aimBaseAngle - GameState.aimAngle;
            if (angleDiff < -thr) {
                // aimBaseAngle 100 and aimAngle 4000 give -3900, which wraps to 196, so aimOffset
                // = 196 * 640 / 1500 = 83.
                angleDiff = (angleDiff + 4096) % 4096;
            } else if (angleDiff > thr) {
                angleDiff = (angleDiff - 4096) % 4096;
            }
            // 640 / 1500 maps angle units to screen pixels. The offset is then held within ±160,
            // half of the 320-pixel view.
            GameState.aimOffset = (angleDiff * 640) / 1500;
            if (GameState.aimOffset < -160) {
                GameState.aimOffset = -160;
            }
            if (GameState.aimOffset > 160) {
                GameState.aimOffset = 160;
            }
            // At the clamp limits viewAngle keeps its previous value.
            if (GameState.aimOffset > -160 && GameState.aimOffset < 160) {
                GameState.viewAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
            }
            GolfGame.updateWindAngle();
            GameState.viewReady = false;
            GameState.redrawFlags |= 2;
        }
        // The hit check uses half the distance from ball to aim target, and checkSpriteHits
        // squares it to get its limit.
        checkSpriteHits(computeHalfDistance(GameState.ballPosition, GameState.aimTarget));
        // The effect sprite is dropped once its sequence ends; otherwise it advances by the frame
        // time.
        if (GameState.effectSprite != null) {
            if (GameState.effectSprite.isAtSequenceEnd()) {
                GameState.effectSprite = null;
            } else {
                GameState.effectSprite.advance(GameState.frameTime);
            }
        }
        GolfGame.updateClubPanel();
        // Cleared only after every use above.
        GameState.aimDirty = false;
        GameState.markerCursor.advance(GameState.frameTime);
    }

    /**
     * Input for the following camera. Turning accelerates by 2 per frame up to 16, and distance by
     * 8192 (0.125 in 16.16) up to 655360 (10.0), through applyInputVelocity. The club keys (bits
     * 18 and 19) change club and mark the aim dirty, so the next update rebuilds angle and
     * distance from the target against the new club's range.
     */
    static void handleCameraKeys() {
        GameState.aimLocked = false;
        applyInputVelocity(2, 16, 8192, 655360);
        if ((GameState.keysPressed & (1 << 18)) != 0) {
            selectPreviousClub();
            GameState.aimDirty = true;
        }
        if ((GameState.keysPressed & (1 << 19)) != 0) {
            selectNextClub();
            GameState.aimDirty = true;
        }
    }

    /**
     * Draws the inset panel with the cup marker dropping into it. This happens only when the ball
     * is on the green, the panel is ready or viewMode is 2, and the projected marker lies near the
     * panel centre. The panel is the 54 by 100 box at (ox, oy), and sx and sy shift screen
     * positions so that panelCenter lands in the middle of that box. The marker falls with a drop
     * that triples each frame until 15, and frame 0 is painted last with the clip reset.
     */
    static void drawTargetPanel(Graphics g, int ox, int oy) {
        if (!GolfGame.isOnGreen(GameState.ballPosition)) {
            return;
        }
        int panelReady = 0;
        // Ready needs both the start time reached and at least 15 steps of progress.
        if (GameState.panelStartTime <= GameState.elapsedTime && GameState.panelProgress >= 15) {
            panelReady = 1;
        }
        if (GameState.viewMode != 2 && panelReady == 0) {
            return;
        }
        // transformPoints projects the cup and the ball into the holeScreen and ballScreen fields.
        transformPoints();
        // The marker must be within 50 pixels of the panel centre vertically and 27 (half the
        // panel width plus 2) horizontally.
        if (GameUtil.abs(GameState.panelCenterY - GameState.markerY) > 50) {
            return;
        }
        if (GameUtil.abs(GameState.panelCenterX - GameState.markerX) > 50 / 2 + 2) {
            return;
        }
        // 54 and 100 are the panel size; subtracting half of each puts panelCenter at (ox + 27, oy
        // + 50).
        int sx = GameState.panelCenterX - 54 / 2;
        int sy = GameState.panelCenterY - 100 / 2;
        drawClipPanel(g, ox, oy);
        GameState.sprites[25].paintFrame(g, 6, GameState.panelCenterX - sx + ox, GameState.panelCenterY - sy + oy - 3, 0, 0, 0);
        g.setClip(ox, oy, 54, 100);
        if (GameState.elapsedTime >= GameState.dropTime && GameState.markerDrop < 15) {
            // Adding twice itself triples the drop: 1, 3, 9, 27. A drop of 0 stays 0.
            GameState.markerDrop += 2 * GameState.markerDrop;
            // If the marker would still be above the centre, the drop is raised so that it reaches
            // the centre.
            if (GameState.markerY + GameState.markerDrop < GameState.panelCenterY) {
                GameState.markerDrop += GameState.panelCenterY - GameState.markerY - GameState.markerDrop;
            }
        } else if (GameState.elapsedTime < GameState.dropTime) {
            GameState.sprites[25].paintFrame(g, 8, GameState.markerX + ox, GameState.markerY + oy + GameState.markerDrop - 6, 0, 0, 0);
        }
        GameState.markerSprite.setPosition(GameState.markerX - sx + ox, GameState.markerY - sy + oy + GameState.markerDrop - 6);
        GameState.markerSprite.paint(g);
        // markerStopTime 0 means the animation never stops.
        if (GameState.markerStopTime == 0 || GameState.elapsedTime < GameState.markerStopTime) {
            GameState.markerSprite.advance(GameState.frameTime);
        }
        if (GameState.elapsedTime > GameState.dropTime) {
            GameState.sprites[25].paintFrame(g, 7, GameState.panelCenterX - sx + ox, GameState.panelCenterY - sy + oy - 3, 0, 0, 0);
        }
        // The clip goes back to the full screen so that frame 0 is painted unclipped.
        g.setClip(0, 0, 320, 240);
        GameState.sprites[25].paintFrame(g, 0, ox, oy, 0, 0, 0);
    }

    /**
     * Delegates to GameView.drawPanel; the last argument is not passed on.
     */
    static void drawFramedPanel(Graphics g, int x, int y, int width, int height, boolean unused) {
        GameView.drawPanel(g, x, y, width, height);
    }

    /**
     * Draws the cup pointer along the top with the remaining half distance under it. Without a
     * valid compassX, the cup offset is turned into the view frame and its angle mapped to a
     * screen x: 160 is straight ahead, and 750 angle units move it by 640 pixels. The x is then
     * held between 20 and 300, switching the sprite to sequence 5 at the right limit, 6 at the
     * left, and 4 in between.
     */
    static void drawCompass(Graphics g) {
        int cx = 0;
        if (GameState.compassX < 0 || GameState.compassX >= 320) {
            // angle of the target relative to the current view direction
            int a = GameState.viewAngle;
            long cosA = (long) GameUtil.cosTable(a);
            long sinA = (long) GameUtil.sinTable(a);
            long dx = GameState.cupPosition[0] - GameState.ballPosition[0];
            long dy = -(GameState.cupPosition[1] - GameState.ballPosition[1]);
            // (dx, dy) is rotated by viewAngle with the 4096-scaled tables, so localX runs along
            // the view direction and localY across it.
            int localX = (int) ((dx * cosA + dy * sinA) >> 12);
            int localY = (int) ((dy * cosA - dx * sinA) >> 12);
            int ang = GameUtil.angleFixed(localX, -localY) & 4095;
            // Wraps the angle into -2048..2048, half a turn either way.
            if (ang > 2048) {
                ang -= 4096;
            }
            if (ang < -2048) {
                ang += 4096;
            }
            // ang 0 gives 160 and ang -75 gives 224. ang 375 gives -160, which the clamp below
            // turns into 20.
            cx = 160 - ((ang * 640) / 750);
        } else {
            cx = GameState.compassX;
        }
        if (cx > 300) {
            // The sequence is set only when it changes, so a running animation is not restarted
            // every frame.
            if (GameState.compassSprite.sequenceIndex != 5) {
                GameState.compassSprite.setSequenceIndex(5);
            }
            cx = 300;
        } else if (cx < 20) {
            if (GameState.compassSprite.sequenceIndex != 6) {
                GameState.compassSprite.setSequenceIndex(6);
            }
            cx = 20;
        } else if (GameState.compassSprite.sequenceIndex != 4) {
            GameState.compassSprite.setSequenceIndex(4);
        }
        GameState.compassDrawX = cx;
        GameState.compassSprite.setPosition(GameState.compassDrawX, 63);
        GameState.compassSprite.paint(g);
        GameState.compassSprite.advance(GameState.frameTime);
        Sprite sprite = GameState.sprites[19];
        int which = 63;
        // Frame 64 replaces 63 when the current player's slot state is 0.
        if (GameState.slotStates[GameState.currentPlayer] == 0) {
            which = 64;
        }
        sprite.paintFrame(g, which, GameState.compassDrawX, 63, 0, 0, 0);
        // The label shows half the ball-to-cup distance, drawn at y 40 above the pointer.
        GameUtil.drawTextColored(g, GameState.textFont, GameView.formatCostLabel(computeHalfDistance(GameState.ballPosition, GameState.cupPosition)), GameState.compassDrawX, 40, 17, 0, 2);
    }

  /**
   * Plays the stored computer shot with a random sideways error. The lie picks a stat and a column
   * pair in deviationTable: terrain 2 uses power (columns 4 and 5), terrains 0, 3 and 6 use
   * technique (2 and 3), and the rest use control (0 and 1). The target is rotated about the ball
   * by a random deviation and the shot is simulated. The per-player shot state then records the
   * lie, the flags of the stats used, and a count of shots ending with result 1 or 2.
   */
  static void moveSelectedUnit() {
    GolfGame.selectClub(GameState.shotClub);
    // The terrain lookup takes whole units, so the 16.16 ball position is shifted down by 16.
    int terrain = GolfGame.getTerrainAt(GameState.ballPosition[0] >> 16, GameState.ballPosition[1] >> 16);
    int column = 0;
    int usedFlag = 1;
    int row;
    if (terrain == 2) {
      row = GolfGame.getSlotPower(GameState.currentPlayer);
      column = 4;
      usedFlag = 3;
    } else if (terrain != 0 && terrain != 3 && terrain != 6) {
      row = GolfGame.getSlotControl(GameState.currentPlayer);
    } else {
      row = GolfGame.getSlotTechnique(GameState.currentPlayer);
      column = 2;
      usedFlag = 2;
      // Only the technique case sets the power from shotPower here.
      GolfGame.setPower(GameState.shotPower);
    }
    
    // && binds before ||. Row 6 is used when the ball is on terrain 2 after a shot that also
    // started on 2, or whenever earlier result 1 or 2 shots are counted.
    if (terrain == 2 && GameState.playerShotState[GameState.currentPlayer][0] == 2 || GameState.playerShotState[GameState.currentPlayer][2] > 0) {
      row = 6;
    }
    
    // Six bytes per row: the chosen column holds the minimum deviation and the next one the
    // maximum.
    byte minDeviation = GameState.deviationTable[row * 6 + column];
    byte maxDeviation = GameState.deviationTable[row * 6 + column + 1];
    // Halved with Java's rounding toward zero, so -5 becomes -2.
    minDeviation /= 2;
    maxDeviation /= 2;
    // Once this stat's flag is set in the player's used bits, the minimum drops to 0.
    if ((GameState.playerShotState[GameState.currentPlayer][1] & usedFlag) != 0) {
      minDeviation = 0;
    }
    
    int deviation = GameUtil.randomRange(minDeviation, maxDeviation);
    // The sign is picked separately, so the error can fall on either side.
    if (GameUtil.randomBelow(2) != 0) {
      deviation = -deviation;
    }
    
    // rotate the target around the ball by the random deviation
    GameUtil.subVec(GameState.shotTarget, GameState.ballPosition);
    GameUtil.rotateVec(GameState.shotTarget, deviation);
    GameUtil.addVec(GameState.shotTarget, GameState.ballPosition);
    GameState.shotResult = GolfGame.simulateShotTowards(GameState.shotType, GameState.shotClub, GameState.shotPower, GameState.ballPosition, GameState.shotTarget, GameState.previewShot, false, false, false, false, false, 9829);
    GameState.playerShotState[GameState.currentPlayer][0] = GolfGame.getTerrainAtPosition(GameState.ballPosition);
    GameState.playerShotState[GameState.currentPlayer][1] |= usedFlag;
    if (GameState.shotResult == 2 || GameState.shotResult == 1) {
      // Results 1 and 2 count up. Any other result clears the count and stores shotCounter in the
      // low byte of playerShotInfo while keeping the high byte, so 0x0305 with shotCounter 7
      // becomes 0x0307.
      ++GameState.playerShotState[GameState.currentPlayer][2];
    } else {
      GameState.playerShotState[GameState.currentPlayer][2] = 0;
      GameState.playerShotInfo[GameState.currentPlayer] = GameState.shotCounter + (GameState.playerShotInfo[GameState.currentPlayer] & 0xff00);
    }
    
  }
  
  /**
   * Maps value to a 16.16 result along two straight lines: about 0.854 per unit below 82, and 11.5
   * per unit (753664) from 82 on, where the result is 70.0 (4587520). Value 90 gives 70 + 8 * 11.5
   * = 162.0, value 81 gives 81 * 55945, about 69.1, and negative values give 0.
   */
  public static int getScaledValueFixed(int value) {
    int scaled = 0;
    if (value < 82) {
      scaled = value * 55945;
    } else {
      scaled = 4587520 + (value - 82) * 753664;
    }
    
    if (scaled < 0) {
      scaled = 0;
    }
    
    return scaled;
  }
  
  /**
   * Steps the message box transition, then draws it. The panel is drawn once the width is full
   * (style 0 calls drawPlaceholder instead), and the text only when messageWidth is 320. Each
   * style lays out its text around messageY and messageHeight from showMessage. Anchor 17 is
   * TOP|HCENTER, 3 is centred and 33 is BOTTOM|HCENTER.
   */
  static void drawMessage(Graphics g) {
    // The transition steps once per draw, so opening and closing speed follows the frame rate.
    updateTransition();
    if (GameState.messageState == 0 || GameState.messageState == 4) {
      return;
    }
    
    g.setColor(38107);
    if (GameState.messageStyle == 0) {
      g.setClip(0, 0, 320, 240);
      drawPlaceholder(g, 160, GameState.messageY);
    } else if (GameState.messageWidth == 320) {
      // fullRedraw is raised whenever the full-width panel is drawn.
      GameState.fullRedraw = true;
      GameView.drawPanel(g, 1, GameState.messageY - GameState.messageHeight / 2, 318, GameState.messageHeight);
      g.setClip(0, 0, 320, 240);
    }
    
    // While the box is opening or closing, nothing more is drawn.
    if (GameState.messageWidth != 320) {
      return;
    }
    
    GameState.smallFont.setPalette(0);
    GameState.boldFont.setPalette(0);
    GameState.smallFont.setPalette(0);
    switch (GameState.messageStyle) {
    case 0:
      // Style 0 shows a terrain name from string 105 on; messageValue is saved and put back around
      // the drawing.
      int savedValue = GameState.messageValue;
      String text = GameUtil.getString(105 + GolfGame.getTerrainType(GameState.messageValue));
      int textY = GameState.messageY;
      GameState.titleFont.setPalette(1);
      // First pass: the text 4 pixels left and 4 down in colour 1, as a shadow under the coloured
      // pass.
      GameLogic.drawMultilineText(g, GameState.titleFont, text, 156, textY + 4, 3, 1, 1, 30);
      int colorIndex = 0;
      // Colour index by terrain value: 0 and 6 use 5, 3 uses 2, 1 uses 3, 2 uses 4, and anything
      // else 0.
      if (GameState.messageValue == 0) {
        colorIndex = 5;
      } else if (GameState.messageValue == 3) {
        colorIndex = 2;
      } else if (GameState.messageValue == 6) {
        colorIndex = 5;
      } else if (GameState.messageValue == 1) {
        colorIndex = 3;
      } else if (GameState.messageValue == 2) {
        colorIndex = 4;
      }
      
      GameLogic.drawMultilineText(g, GameState.titleFont, text, 160, textY, 3, colorIndex, colorIndex, 30);
      GameState.messageValue = savedValue;
      break;
    case 1:
      GameUtil.setColorOf(g, -939473952);
      g.fillRect(0, GameState.messageY - 9, 320, 18);
      GameState.smallFont.drawText(g, GameState.messageText, 160, GameState.messageY - GameState.messageHeight / 2 + 4 + 2, 17);
      GameState.boldFont.drawTextShadowed(g, GameUtil.getString(148), 160, GameState.messageY - 2, 3);
      GameState.smallFont.drawText(g, GameState.messageSubText, 160, GameState.messageY + GameState.messageHeight / 2 - 4, 33);
      break;
    case 3:
    case 5:
      textY = GameState.messageY;
      if (GameState.messageSubText != null) {
        GameUtil.setColorOf(g, -939473952);
        g.fillRect(2, GameState.messageY - GameState.messageHeight / 2 + 6, 316, 12);
        GameState.smallFont.drawText(g, GameState.messageSubText, 160, GameState.messageY - GameState.messageHeight / 2 + 13 - 1, 3);
        textY += 8;
      }
      
      if (GameState.messageStyle != 3) {
        GameState.smallFont.setLineSpacing(5);
        textY += 4;
      }
      
      GameState.messageLines = GameState.smallFont.wrapText(GameState.messageText, 310);
      GameState.smallFont.drawWrappedText(g, GameState.messageText, GameState.messageLines, GameState.messageX, textY, 0, -1, 3);
      GameState.smallFont.setLineSpacing(4);
      break;
    case 4:
      GameUtil.setColorOf(g, -939473952);
      g.fillRect(0, GameState.messageY - GameState.messageHeight / 2 + 4, 320, 18);
      GameState.boldFont.drawText(g, GameState.messageText, 160, GameState.messageY - GameState.messageHeight / 2 + 4, 17);
      if (GameState.messageValue > 0) {
        GameState.smallFont.drawWrappedText(g, GameState.messageSubText, GameState.subTextLines, 160, GameState.messageY + 2, 0, -1, 3);
        GameState.smallFont.drawText(g, GameView.formatNumber(GameState.messageValue), 160, GameState.messageY + GameState.messageHeight / 2 - 4, 33);
      } else {
        GameState.smallFont.drawWrappedText(g, GameState.messageSubText, GameState.subTextLines, 160, GameState.messageY + GameState.messageHeight / 2 - 4, 0, -1, 33);
      }
      break;
    case 2:
    }
    
  }
  
  public static void drawTileStrips() {
    int line = 102;
    // 10.0 in 16.16 fixed point
    int scale = 655360;
    
    for(int strip = 0; strip < 102; ++strip) {
      --line;
      byte current = getMapByte(strip, 0);
      byte next = -1;
      int runLength = 1;
      int edgeX = 0;
      int leftEdge = -1;
      int rightEdge = -1;
      int x = 0;
      
      for(int depth = 64; depth > 0; --depth) {
        next = getMapByte(strip, depth);
        
        if (next != current) {
          int anchor = getAnchor(current);
          int length = runLength * scale >> 16;
          int drawX = x;
          int pieces = (length + 48) / 49;
          
          for(int piece = 0; piece < pieces; ++piece) {
            drawTileColumn(line, anchor, drawX, 49);
            drawX += 49;
          }
          
          if (rightEdge != -1) {
            drawTileColumn(line, leftEdge, edgeX, 5);
            drawTileColumn(line, rightEdge, edgeX, 5);
          }
          
          leftEdge = (getAnchor(current) << 1) + 7;
          rightEdge = (getAnchor(next) << 1) + 6;
          x += length;
          current = next;
          edgeX = x;
          runLength = 1;
        } else {
          ++runLength;
        }
      }
      
      int anchor = getAnchor(next);
      int length = runLength * scale >> 16;
      int drawX = x;
      int pieces = (length + 48) / 49;
      
      for(int piece = 0; piece < pieces; ++piece) {
        drawTileColumn(line, anchor, drawX, 49);
        drawX += 49;
      }
      
      if (rightEdge != -1) {
        drawTileColumn(line, leftEdge, edgeX, 5);
        drawTileColumn(line, rightEdge, edgeX, 5);
      }
    }
    
  }
  
  static void drawHorizon(Graphics g) {
    if (GameState.skipHorizon) {
      return;
    }
    
    int offset = GameState.aimOffset << 16;
    int step = -(offset / 86);
    int rowLimit = 106;
    
    for(int row = 0; row < rowLimit && row < 102; row += 4) {
      int splitX = 160 + GameUtil.toInt16(offset);
      int height = 4;
      if (row + 4 > 102) {
        height = 102 - row;
      }
      
      GameView.drawImageRegion(g, GameState.horizonImageLeft, splitX, row + 154, 336 - splitX, height, 0, 0, 112 + row, 0);
      GameView.drawImageRegion(g, GameState.horizonImageRight, 0, row, 304, height, 0, 336 - splitX, 112 + row, 0);
      offset += step * 4;
    }
    
  }
  
  static void clearSelections() {
    for(int slot = 0; slot < 32; ++slot) {
      GameState.effects[GameUtil.packIndex(slot, 1)] = 0;
      GameState.effects[GameUtil.packIndex(slot, 2)] = 0;
      Cursor cursor = GameState.actors[GameState.effects[(slot << 3) + 3]];
      if (cursor != null && cursor.frames == GameState.sprites[22]) {
        GameUtil.clearSlot(GameState.effects[GameUtil.packIndex(slot, 3)]);
      }
    }
    
  }
  
  public static int getSlopeCode(int tileX, int tileY) {
    int pixelX = (GameState.scrollTileX + tileX) * 8;
    int pixelY = (GameState.scrollTileY + tileY) * 8;
    int cellX = pixelX >> 4;
    int cellY = pixelY >> 4;
    int cell = cellX + cellY * GameState.mapWidth;
    if (pixelX >= 0 && pixelY >= 0 && cellX < GameState.mapWidth && cellY < GameState.mapHeight) {
      int tile = GameState.tileMap[cell] & 0xffff;
      if (tile != 65535 && (GameState.tileMasks[(tile << 4) + (pixelY & 15)] & 32768 >> (pixelX & 15)) == 0) {
        int slope = GameState.tileSlopeIndex[tile] * 3;
        if (slope >= 0 && slope <= GameState.slopeVectors.length) {
          int slopeX = GameState.slopeVectors[slope];
          int slopeY = GameState.slopeVectors[slope + 1];
          if (slopeX < 0) {
            return slopeY < 0 ? 10 : (slopeY == 0 ? 8 : 9);
          } else if (slopeX == 0) {
            return slopeY < 0 ? 2 : (slopeY == 0 ? 0 : 1);
          } else {
            return slopeY < 0 ? 6 : (slopeY == 0 ? 4 : 5);
          }
        } else {
          return 0;
        }
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }
  
  public static void centerCameraOn(int x, int y) {
    // offsets are half of the 320x214 view in 16.16 fixed point
    int left = x - 10485760;
    int top = y - 7012352;
    if (left < 0) {
      left = 0;
    }
    
    int maxLeft = 16 * GameState.mapWidth - 320 << 16;
    if (left > maxLeft) {
      left = maxLeft;
    }
    
    if (top < 0) {
      top = 0;
    }
    
    int maxTop = 16 * GameState.mapHeight - 214 << 16;
    if (top > maxTop) {
      top = maxTop;
    }
    
    GameUtil.setSlotFull(0, left >> 16, 1, GameState.scrollSpeed);
    GameUtil.stepSlotValue(0);
    GameUtil.setSlotFull(1, top >> 16, 1, GameState.scrollSpeed);
    GameUtil.stepSlotValue(1);
    GameState.cameraPos[0] = GameUtil.slotValue(0) << 16;
    GameState.cameraPos[1] = GameUtil.slotValue(1) << 16;
  }
  
  static void startAiming() {
    GameState.fullRedraw = true;
    GameLogic.resetSelection(true);
    GameState.aimHintVisible = false;
    GameState.inputFlags[0] &= ~1;
    GameState.aimRotationSpeed = 0;
    GameState.aimDistanceSpeed = 0;
    GameState.aimConfirmed = false;
    GameState.aimFrames = 0;
    if (GolfGame.stateOf(GameState.ballState) != 1) {
      GolfGame.selectClub(GolfGame.currentClub());
    }
    
    GameState.aimAngleTarget = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
    GameState.targetAngle = GameUtil.angleFixed(GameState.cupPosition[0] - GameState.ballPosition[0], GameState.cupPosition[1] - GameState.ballPosition[1]);
    GameState.aimAngle = GameState.aimAngleTarget;
    GameState.aimReset = true;
    GolfGame.resetCamera();
    if (GameState.controlMode == 0) {
      GolfGame.slideMeterIn();
    }
    
    GolfGame.setScreenMode(2);
    GameState.aimActive = true;
    GolfGame.showClubPanel();
  }
  
  static void tickAiming() {
    updateCameraMotion();
  }
  
  public static void drawTileRowLines(Graphics g, int tileX, int tileY, int screenX, int screenY) {
    int baseX = GameState.tileOriginX + tileX * 8;
    int baseY = GameState.tileOriginY + tileY * 8;
    
    for(int offset = 0; offset < 8; ++offset) {
      if (GolfGame.getTerrainAt(offset + baseX, baseY) == 2) {
        g.drawLine(screenX + ((offset - 1) * 8 / 8 << 1), screenY, screenX + (offset * 8 / 8 << 1), screenY);
      }
    }
    
  }
  
  static void drawImageAt(int cx, int cy, int w, int h, int x, int y) {
    GameUtil.setClipRect(GameState.bufferGraphics, cx, cy, w, h);
    GameState.bufferGraphics.drawImage(GameState.bufferImage, x, y, 0);
  }
  
  public static void updateCameraMotion() {
    if (GameState.aimReset) {
      GameState.aimDistance = (int) halfDistanceFixed(GameState.ballPosition, GameState.aimTarget);
      GameState.aimDistanceSpeed = 0;
    }
    
    if (GameLogic.isAimOutsideRange(819)) {
      GameState.aimRotationSpeed = 0;
    }
    
    GameLogic.rotateAim();
    GameState.aimDistance += GameState.aimDistanceSpeed;
    if (GameState.aimDistance < 65536) {
      GameState.aimDistance = 65536;
    }
    
    int maxDistance = getScaledClubRange(GolfGame.currentClub()) << 16;
    if (GameState.aimDistance > maxDistance) {
      GameState.aimDistance = maxDistance;
    }
    
    boolean moving = GameState.aimRotationSpeed != 0 || GameState.aimDistanceSpeed != 0;
    if (moving) {
      GolfGame.updateTargetPower();
      GolfGame.updateWindAngle();
    }
    
    if (moving || GameState.aimReset) {
      int angle = GameState.aimAngle;
      int radius = GameState.aimDistance + 32767;
      long offsetX = (long) GameUtil.cosTable(angle) * radius >> 11;
      long offsetY = (long) GameUtil.sinTable(angle) * radius >> 11;
      GameState.aimTarget[0] = GameState.ballPosition[0] + (int)offsetX;
      GameState.aimTarget[1] = GameState.ballPosition[1] - (int)offsetY;
      clampMapOffset();
      GameState.aimChanged = true;
      GameState.dirtyFlags |= 2;
    }
    
    GameLogic.launchPendingShot();
    GameState.aimReset = false;
    if (moving && GameState.trackDirection) {
      long dx = (long)(GameState.aimTarget[0] - GameState.ballPosition[0]) >> 16;
      long dy = (long)(GameState.aimTarget[1] - GameState.ballPosition[1]) >> 16;
      long length = GameUtil.sqrtFixed(dx * dx + dy * dy);
      if (length == 0L) {
        length = 1L;
      }
      
      long scale = 65536L / length;
      GameState.aimDirX = (int)(dx * scale);
      GameState.aimDirY = (int)(dy * scale);
    }
    
    if (GameState.controlMode == 0) {
      centerCameraOnPoint(GameState.aimTarget);
      // dot product above 0.75 in 16.16 fixed point
      if (GameState.trackDirection && GameUtil.abs((GameState.refDirX >> 8) * (GameState.aimDirX >> 8) + (GameState.refDirY >> 8) * (GameState.aimDirY >> 8)) > 49152) {
        resetRound();
      }
      
      updateAimProjection();
    }
    
    GolfGame.updateClubPanel();
    ++GameState.aimFrames;
  }
  
  static void applyInputVelocity(int angleStep, int maxAngleSpeed, int distanceStep, int maxDistanceSpeed) {
    if ((GameState.keysHeld & 0x1010) != 0) {
      if (GameState.aimRotationSpeed < 0) {
        GameState.aimRotationSpeed = 0;
      }
      
      GameState.aimRotationSpeed += angleStep;
      if (GameState.aimRotationSpeed > maxAngleSpeed) {
        GameState.aimRotationSpeed = maxAngleSpeed;
      }
    } else if ((GameState.keysHeld & 0x2040) != 0) {
      if (GameState.aimRotationSpeed > 0) {
        GameState.aimRotationSpeed = 0;
      }
      
      GameState.aimRotationSpeed -= angleStep;
      if (GameState.aimRotationSpeed < -maxAngleSpeed) {
        GameState.aimRotationSpeed = -maxAngleSpeed;
      }
    } else {
      GameState.aimRotationSpeed = 0;
    }
    
    if ((GameState.keysHeld & 0x404) != 0) {
      GameState.aimDistanceSpeed += distanceStep;
      if (GameState.aimDistanceSpeed > maxDistanceSpeed) {
        GameState.aimDistanceSpeed = maxDistanceSpeed;
      }
    } else if ((GameState.keysHeld & 0x900) != 0) {
      GameState.aimDistanceSpeed -= distanceStep;
      if (GameState.aimDistanceSpeed < -maxDistanceSpeed) {
        GameState.aimDistanceSpeed = -maxDistanceSpeed;
      }
    } else {
      GameState.aimDistanceSpeed = 0;
    }
    
  }
  
  // 1: mirror horizontally, 2: mirror vertically, 3: rotate by 180 degrees (16x16 pixels)
  static void rotateTilePixels(int[] data, int type) {
    switch(type) {
    case 1:
      for(int row = 0; row < 16; ++row) {
        int from = row * 16;
        int to = from + 16 - 1;
        int count = 8;
        
        while (count > 0) {
          int tmp = data[from];
          data[from] = data[to];
          data[to] = tmp;
          --count;
          ++from;
          --to;
        }
      }
      return;
    case 2:
      for(int column = 0; column < 16; ++column) {
        int from = column;
        int to = 240 + column;
        int count = 8;
        
        while (count > 0) {
          int tmp = data[from];
          data[from] = data[to];
          data[to] = tmp;
          --count;
          from += 16;
          to -= 16;
        }
      }
      
      return;
    case 3:
      for(int row = 0; row < 8; ++row) {
        int from = row * 16;
        int to = (15 - row) * 16 + 16 - 1;
        int count = 16;
        if (row == 8) {
          count >>= 1;
        }
        
        while (count > 0) {
          int tmp = data[from];
          data[from] = data[to];
          data[to] = tmp;
          --count;
          ++from;
          --to;
        }
      }
    }
    
  }
  
  public static int divideFixed(int numerator, int denominator) {
    return (int)(((long)numerator << 16) / denominator);
  }
  
  static void initMoveSequence() {
    GameState.shotType = 1;
    GameState.shotCounter = 0;
    int distance = computeHalfDistance(GameState.ballPosition, GameState.targetPoints[0]);
    GameState.shotClub = 10;
    if (distance > GolfGame.getClubRange(10)) {
      GameState.shotClub = 9;
    }
    
    GameState.shotPower = GameUtil.mulFixed16(6553600, distance << 16);
    GameState.shotPower = GameUtil.divFixed(GolfGame.getClubRange(GameState.shotClub) << 16, GameState.shotPower);
    GameState.shotPower += 10;
    GameState.shotPower = GameUtil.minInt(100, GameState.shotPower >> 16);
    GameState.shotPower = GameUtil.maxInt(20, GameState.shotPower);
    GameState.shotResult = GolfGame.simulateShotTowards(GameState.shotType, GameState.shotClub, GameState.shotPower, GameState.ballPosition, GameState.targetPoints[0], false, false, false, false, false, false, 9829);
    if (GameState.shotResult == 3) {
      GameState.aiState = 3;
    } else {
      GameState.copyVector(GameState.tempVecA, GameState.trajectory[GameState.trajectoryLength - 1]);
      GameUtil.subVec(GameState.tempVecA, GameState.ballPosition);
      GameState.copyVector(GameState.tempVecB, GameState.targetPoints[0]);
      GameUtil.subVec(GameState.tempVecB, GameState.ballPosition);
      GameState.targetAngle = GameUtil.angleOf(GameState.tempVecB[0], GameState.tempVecB[1]);
      GameState.landingAngle = GameUtil.angleOf(GameState.tempVecA[0], GameState.tempVecA[1]);
      int angleDiff = GameState.landingAngle - GameState.targetAngle;
      if (angleDiff > 180) {
        angleDiff -= 360;
      }
      
      if (angleDiff < -180) {
        angleDiff += 360;
      }
      
      GameState.angleMin = GameUtil.minInt(0, angleDiff);
      GameState.angleMax = GameUtil.maxInt(0, angleDiff);
      GameState.angleCurrent = GameState.angleMin;
      GameState.angleStart = GameState.angleMin;
      GameState.copyVector(GameState.shotTarget, GameState.targetPoints[0]);
      GameState.bestError = 10000;
      GameState.aiState = 2;
    }
  }
  
  static void showMessage(String text, String subText, int value, int position, int style, boolean blocking, int timeout) {
    GameState.messageText = text;
    GameState.messageSubText = subText;
    GameState.messageValue = value;
    GameState.messageY = position & 0xffff;
    // Starting the width at 1 means drawMessage draws only its frame until the width reaches 320.
    GameState.messageWidth = 1;
    GameState.messageState = 1;
    GameState.messageStyle = style;
    GameState.messageBlocking = blocking;
    GameState.messageTimeout = timeout;
    if (GameState.messageSubText != null) {
      if (GameState.messageStyle == 0) {
        GameState.subTextLines = GameState.smallFont.wrapText(GameState.messageSubText, 290);
      } else {
        GameState.subTextLines = GameState.smallFont.wrapText(GameState.messageSubText, 310);
      }
    }
    
    if (GameState.messageStyle == 0 && GameState.messageSubText == null || GameState.messageStyle == 4 && GameState.messageValue == 0) {
      if (GameState.messageSubText != null) {
        GameState.messageHeight = 10 * (GameState.subTextLines[0] + 1) + 8;
      } else {
        GameState.messageHeight = 28;
      }
    } else if (GameState.messageStyle != 1 && GameState.messageStyle != 4 && GameState.messageStyle != 0) {
      int wrapWidth = 310;
      GameState.messageX = 160;
      GameState.messageLines = GameState.smallFont.wrapText(GameState.messageText, wrapWidth);
      int lineGap = GameState.smallFont.getLineSpacing();
      int padding = 2;
      // Style 3 uses the font's current gap and 8 pixels of padding. Styles 2 and 5 use gap 5 and
      // 16 pixels, which matches the gap drawMessage sets for them.
      if (GameState.messageStyle != 3) {
        lineGap = 5;
        padding = 4;
      }
      
      GameState.messageHeight = GameState.messageLines[0] * (lineGap + GameState.smallFont.getLineHeight()) + padding * 4;
      if (GameState.messageSubText != null) {
        GameState.messageHeight += 3 * GameState.smallFont.getLineHeight();
      }
      
      if (GameState.messageSubText != null) {
        GameState.messageHeight += 14;
      }
      
      if ((position & 65536) != 0) {
        GameState.messageY += GameUtil.maxInt(74, GameState.messageHeight) >> 1;
      }
      
      if ((position & 131072) != 0) {
        GameState.messageY -= GameUtil.maxInt(74, GameState.messageHeight) >> 1;
      }
    } else if (GameState.messageSubText != null) {
      GameState.messageHeight = 10 * (GameState.subTextLines[0] + 2) + 8;
    } else {
      GameState.messageHeight = 38;
    }
    
  }
  
  public static void drawTileColumn(int line, int anchor, int x, int length) {
    int sourceRow = line % 16;
    Image image;
    if (GameState.courseTheme[GameState.courseIndex] == 0) {
      image = GameState.groundSheet.moduleImages[1][anchor];
    } else {
      image = GameState.groundSheet.moduleImages[0][anchor];
    }
    
    // the strip is split across two 336 pixel wide buffers
    if (x + length < 336) {
      GameCanvas.drawImageRegion(GameState.stripBufferLeft, image, 0, sourceRow, length, 1, 0, x, line + 154, 0);
    } else if (x >= 336) {
      GameCanvas.drawImageRegion(GameState.stripBufferRight, image, 0, sourceRow, length, 1, 0, x - 336, line, 0);
    } else {
      int leftPart = 336 - x;
      GameCanvas.drawImageRegion(GameState.stripBufferLeft, image, 0, sourceRow, leftPart, 1, 0, x, line + 154, 0);
      GameCanvas.drawImageRegion(GameState.stripBufferRight, image, leftPart, sourceRow, length - leftPart, 1, 0, 0, line, 0);
    }
    
  }
  
  // binary search on shot power until the simulated distance is within tolerance
  static int searchMoveSpeed(int[] start, int[] target, int targetDistance, int shotType, int club, int tolerance) {
    int low = 4;
    int high = 100;
    int attempts = 0;
    int step = 10;
    int direction = 0;
    int power = GameState.shotPower;
    int result;
    
    do {
      result = power;
      GolfGame.simulateShotTowards(shotType, club, power, start, target, GameState.previewShot, false, false, false, false, false, 9829);
      ++GameState.searchSteps;
      if (GameState.shotDistance << 16 > targetDistance) {
        int landingType = GolfGame.getTerrainAtPosition(GameState.trajectory[GameState.trajectoryLength - 1]);
        if ((landingType == 1 || landingType == 2) && GameState.shotDistance <= computeHalfDistance(GameState.ballPosition, GameState.cupPosition)) {
          return result;
        }
        
        high = power;
        if (direction == 1) {
          step >>= 1;
        }
        
        direction = -1;
        power -= step;
      } else {
        low = power;
        if (direction == -1) {
          step >>= 1;
        }
        
        direction = 1;
        power += step;
      }
      
      if (power < low || power > high) {
        return result;
      }
      
      ++attempts;
    } while (GameUtil.abs((GameState.shotDistance << 16) - targetDistance) > tolerance && attempts < 5);
    
    return result;
  }

	public static void compactTileTable(short[] table) {
		Hashtable variants = new Hashtable();
		int added = 0;
		int originalCount = table.length;
		int size = GameState.mapWidth * GameState.mapHeight;

		for (int j = 0; j < size; j++) {
			int overlayTile = GameState.overlayIndices[j] & 0xffff;

			if (overlayTile != 65535) {
				int baseTile = GameState.tileMap[j] & 255;

				if (baseTile != 255) {
					int baseRotation = GameState.heightMap[j >> 2] >> 6 - ((j & 3) << 1) & 3;
					int overlayRotation = GameState.overlayAttributes[j >> 2] >> 6 - ((j & 3) << 1) & 3;
					// rotation, flip, source tile and original index packed into one key
					Integer key = new Integer(overlayRotation << 30 | baseRotation << 28 | (overlayTile & 0xffff) << 14 | baseTile & 0xffff);

					if (!variants.containsKey(key)) {
						int newIndex = originalCount + added;
						variants.put(key, new Integer(newIndex & 0xffff));
						GameState.tileMap[j] = (byte) newIndex;
						added++;
					} else {
						Integer existing = (Integer) variants.get(key);
						GameState.tileMap[j] = (byte) (existing.intValue() & 0xffff);
					}

					// Each distinct source and rotation pair gets the next tile id after the existing
					// tiles (the loader sets tileCount to their count); GameLogic.applyTileRemap
					// builds those tiles.
					Integer sourceKey = new Integer(overlayRotation << 30 | overlayTile & 0xffff);

					if (!GameState.tileCache.containsKey(sourceKey)) {
						GameState.tileCache.put(sourceKey, new Integer(GameState.tileCount & 0xffff));
						GameState.tileCount++;
					}
				}
			}
		}

		GolfGame.prepareBaseTiles(table, added + originalCount);
		byte[] terrain = new byte[originalCount + added];
		System.arraycopy(GameState.tileTerrain, 0, terrain, 0, GameState.tileTerrain.length);
		Enumeration keys = variants.keys();

		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			Integer value = (Integer) variants.get(key);
			int overlayRotation = key.intValue() >> 30 & 3;
			int baseRotation = key.intValue() >> 28 & 3;
			int overlayTile = key.intValue() >> 14 & 0x3fff;
			int baseTile = key.intValue() & 0x3fff;
			int variantIndex = value.intValue() & 0xffff;
			buildSpriteImage(GameState.groundSheet, (short) baseTile, GameState.overlayTiles[overlayTile], variantIndex, baseRotation, overlayRotation);
			terrain[variantIndex] = GameState.tileTerrain[baseTile];
		}

		GameState.tileTerrain = terrain;
		GameState.groundSheet.freeImageData();
	}

	static void drawObjects(Graphics graphics, int ofsX, int ofsY, int screenStartX, int screenStartY, int screenWidth, int screenHeight) {
		// Positions are 16.16; the band reaches 120 pixels past each screen edge so partly visible
		// sprites still draw. The index range holds only if GameState.objects is ordered by y.
		int startIndex = GolfGame.findIndexForY(screenStartY - 120 << 16);
		int endIndex = GolfGame.findIndexForY(screenStartY + screenHeight + 120 << 16);
		int minX = screenStartX - 120;
		int maxX = screenStartX + screenWidth + 120;
		int drawOffsetX = ofsX - GameUtil.toFixedC(screenStartX);
		int drawOffsetY = ofsY - GameUtil.toFixed16(screenStartY);

		for (int i = startIndex; i < endIndex; i++) {
			if ((GameState.objects[i][4] & 1) != 0 && GameState.objects[i][3] != 31) {
				int objX = GameState.objects[i][0] >> 16;
				int objY = GameState.objects[i][1] >> 16;

				if (minX <= objX && objX <= maxX) {
					int itemID = GameState.objects[i][3];
					Sprite sprite = GolfGame.getSprite(itemID);
					int frame;

					if (itemID == 1) {
						if (GameState.courseTheme[GameState.courseIndex] == 0) {
							sprite = GolfGame.getSprite(32);
						}

						frame = 29;
					} else {
						frame = GameState.objects[i][9];
					}

					if (frame >= 0 && sprite != null) {
						sprite.paintFrame(graphics, frame, GameUtil.toFixedC(objX) + drawOffsetX, GameUtil.toFixed16(objY) + drawOffsetY, GameState.objects[i][10], 0, 0);

						// translucent second frame drawn over the object
						if (itemID == 0 || itemID == 1) {
							int alphaPercent = 100;

							if (itemID == 1) {
								frame += 1;
								alphaPercent = 70;
							} else {
								frame += 15;
								alphaPercent = 40;
							}

							if (GameState.courseTheme[GameState.courseIndex] == 0) {
								alphaPercent -= 20;
							}

							sprite.enableTint();
							sprite.setTintAlpha(255 * alphaPercent / 100);
							sprite.paintFrame(graphics, frame, GameUtil.toFixedC(objX) + drawOffsetX, GameUtil.toFixed16(objY) + drawOffsetY, 0, 0, GameState.objects[i][10]);
							sprite.disableTint();
						}
					}
				}
			}
		}
	}

	public static void drawTileLayer(Graphics graphics, int index, int screenX, int screenY) {
		if (GameState.layerMode == 1) {
			if (index < 0 || index >= GameState.tileMap.length) {
				return;
			}

			int baseTile = GameState.tileMap[index] & 255;

			if (baseTile != 255) {
				int baseFlip = GameState.heightMap[index >> 2] >> 6 - ((index & 3) << 1) & 3;
				GameState.groundSheet.paintCachedModule(graphics, baseTile, screenX, screenY, baseFlip);
			}

			int overlayTile = GameState.overlayIndices[index] & 0xffff;

			if (overlayTile != 65535) {
				int overlayFlip = 0;

				if (overlayTile < GameState.overlayDefs.length) {
					overlayFlip = GameState.overlayFlips[index >> 2] >> 6 - ((index & 3) << 1) & 3;
				}

				GameState.overlaySet.paintCachedModule(graphics, overlayTile, screenX, screenY, overlayFlip);
			}
		}
	}

	static void drawTopBar(Graphics graphics) {
		boolean hidden = GameUtil.alwaysFalse2(GameState.state);

		if (hidden || GameState.demoMode != 0 || !GolfGame.isHuman(GameState.currentPlayer) || GameUtil.hasFlag28(GameState.currentPlayer) || isLocked() || !isNotPaused()) {
			return;
		}

		GameState.hudOffsetX = 1;
		GameState.textFont.setPalette(0);
		int x = 1 + GameState.hudOffsetX;
		int y = 2;
		graphics.setColor(13640760);
		graphics.fillRect(x, y, 22, 13);
		GameState.sprites[19].paintFrame(graphics, 62, x + 5, y + 6, 0, 0, 0);

		GameState.textFont.drawText(graphics, "" + (GameState.holeIndex + 1), x + 16, y + 6, 3);
		x += 22;
		graphics.setColor(2267679);
		graphics.fillRect(x, y, 48, 13);
		GameState.textFont.drawText(graphics, GameView.formatSigned(GolfGame.getPlayerScore(GameState.currentPlayer)), x + 24, y + 6, 3);
		graphics.setColor(0);
		graphics.fillRect(x, y, 1, 13);
		x += 48;
		graphics.setColor(6119005);
		graphics.fillRect(x, y, 20, 13);
		GameState.textFont.drawText(graphics, GameView.getTotalScoreText(0), x + 10, y + 6, 3);
		graphics.setColor(0);
		graphics.fillRect(x, y, 1, 13);

		x = 1 + GameState.hudOffsetX;
		y += 13;
		graphics.setColor(6863888);
		graphics.fillRect(x, y, 90, 13);
		GameState.textFont.drawText(graphics, GameUtil.getString(162) + " " + (GameState.strokes + 1), x + 2, y + 6, 6);
		GameState.textFont.drawText(graphics, GameUtil.getString(163) + " " + GolfGame.getPar(GameState.holeIndex), x + 90 - 2, y + 6, 10);
		graphics.setColor(0);
		graphics.fillRect(x, y, 90, 1);
		graphics.setColor(0);
		graphics.drawRect(1 + GameState.hudOffsetX, 2, 89, 25);
	}

	// Scrolls the tile view by whole tiles when possible, otherwise redraws the full 21x16 view
	static void scrollViewport(int targetX, int targetY) {
		int mapWidth = GameState.mapWidth;
		int mapHeight = GameState.mapHeight;
		boolean redrawAll = GameState.viewportInvalid;

		if (!redrawAll) {
			int offsetX = targetX - (GameState.viewTileX << 4);

			if (offsetX < 0) {
				// Rounds up to whole tiles: offsetX = -20 gives (20+15)>>4 = 2.
				int tiles = (-offsetX + 15) >> 4;

				if (tiles >= 21) {
					redrawAll = true;
				} else {
					GameState.viewTileX -= tiles;
					GameState.viewWrapX -= tiles;

					if (GameState.viewWrapX < 0) {
						GameState.viewWrapX += 21;
					}

					drawScrolledLayer(GameState.viewTileX, GameState.viewTileY, tiles, 16);
				}
			} else if (offsetX > 16) {
				// Scrolls right only once the target is more than one tile past the left edge;
				// offsetX = 40 gives 2 tiles.
				int tiles = (offsetX - 1) >> 4;

				if (tiles >= 21) {
					redrawAll = true;
				} else {
					if (GameState.viewTileX + 21 + tiles > mapWidth) {
						tiles = mapWidth - 21 - GameState.viewTileX;
					}

					GameState.viewTileX += tiles;
					GameState.viewWrapX += tiles;

					if (GameState.viewWrapX >= 21) {
						GameState.viewWrapX -= 21;
					}

					drawScrolledLayer(GameState.viewTileX + 21 - tiles, GameState.viewTileY, tiles, 16);
				}
			}
		}

		if (!redrawAll) {
			int offsetY = targetY - (GameState.viewTileY << 4);

			if (offsetY < 0) {
				int tiles = (-offsetY + 15) >> 4;

				if (tiles >= 16) {
					redrawAll = true;
				} else {
					GameState.viewTileY -= tiles;
					GameState.viewWrapY -= tiles;

					if (GameState.viewWrapY < 0) {
						GameState.viewWrapY += 16;
					}

					drawScrolledLayer(GameState.viewTileX, GameState.viewTileY, 21, tiles);
				}
			} else if (offsetY > 42) {
				// Scrolls down only past 42 pixels; offsetY = 50 gives (50-17)>>4 = 2 rows.
				int tiles = (offsetY - 17) >> 4;

				if (tiles >= 16) {
					redrawAll = true;
				} else {
					if (GameState.viewTileY + 16 + tiles > mapHeight) {
						tiles = mapHeight - 16 - GameState.viewTileY;
					}

					GameState.viewTileY += tiles;
					GameState.viewWrapY += tiles;

					if (GameState.viewWrapY >= 16) {
						GameState.viewWrapY -= 16;
					}

					drawScrolledLayer(GameState.viewTileX, GameState.viewTileY + 16 - tiles, 21, tiles);
				}
			}
		}

		if (redrawAll) {
			GameState.viewTileX = targetX >> 4;
			GameState.viewTileY = targetY >> 4;
			GameState.viewWrapX = 0;
			GameState.viewWrapY = 0;

			if (GameState.viewTileX > mapWidth - 21) {
				GameState.viewWrapX = GameState.viewTileX - (mapWidth - 21);
				GameState.viewTileX = mapWidth - 21;
			}

			if (GameState.viewTileY > mapHeight - 16) {
				GameState.viewWrapY = GameState.viewTileY - (mapHeight - 16);
				GameState.viewTileY = mapHeight - 16;
			}

			if (GameState.fixedView) {
				GameState.viewWrapX = 0;
				GameState.viewWrapY = 0;
			}

			if (GameState.viewTileY < 0) {
				int rows = 16 + GameState.viewTileY;
				drawScrolledLayer(GameState.viewTileX, 0, 21, rows);
			} else {
				drawScrolledLayer(GameState.viewTileX, GameState.viewTileY, 21, 16);
			}
		}

		GameState.viewportInvalid = false;
		GameState.viewTargetX = targetX;
		GameState.viewTargetY = targetY;
	}

	public static int computeHalfDistance(int[] a, int[] b) {
		return GameUtil.distInt(a, b) >> 1;
	}

	static void clampMapOffset() {
		boolean clamped = false;

		if (GameState.aimTarget[0] < 0) {
			GameState.aimTarget[0] = 0;
			clamped = true;
		}

		if (GameState.aimTarget[1] < 0) {
			GameState.aimTarget[1] = 0;
			clamped = true;
		}

		if (GameState.aimTarget[0] >= GameState.mapWidthFixed) {
			GameState.aimTarget[0] = GameState.mapWidthFixed - 1 * 65536;
			clamped = true;
		}

		if (GameState.aimTarget[1] >= GameState.mapHeightFixed) {
			GameState.aimTarget[1] = GameState.mapHeightFixed - 1 * 65536;
			clamped = true;
		}

		if (clamped) {
			GameState.aimSpeedX = 0;
			GameState.aimSpeedY = 0;
			GameState.aimDistance = (int) halfDistanceFixed(GameState.ballPosition, GameState.aimTarget);
		}
	}

	static boolean isLocked() {
		return GameState.lockState != 0;
	}

	public static int getScaledClubRange(int club) {
		return GolfGame.scaleClubRange(club, scaleForTerrain(GameState.ballPosition, 100));
	}

	static boolean isNotPaused() {
		return !GameState.paused;
	}

	static int getTintColor(int screenOffset) {
		if (GameUtil.abs(screenOffset) < 5) {
			return -2137063527;
		}

		if (screenOffset > 0) {
			if (screenOffset > 40) {
				return -2141473281;
			}

			return 0x80000000 | (40 - screenOffset) * 91 / 40 << 16 | (40 - screenOffset) * 23296 / 40 << 8 | 255;
		} else {
			if (screenOffset < -40) {
				return -2130732199;
			}

			return 0x80ff0000 | (40 + screenOffset) * 155 / 40 << 8 | (40 + screenOffset) * 16711680 / 40;
		}
	}

	static void applyRect(int x, int y, int w, int h) {
		GameUtil.setRect(GameState.clipRect, x, y, w, h);
	}

	static void noOp() {}

	static void drawBarAt(Graphics graphics, int scale, int x, int y) {
		if (scale > 100 + GameState.upgradeLevel * 10) {
			scale = 100 + GameState.upgradeLevel * 10;
		}

		// Integer division gives 3-pixel steps per 10 units: scale 100 gives 27, scale 130 gives 18.
		GameState.powerBarOffset = 27 - (scale - 100) / 10 * 3;
		drawCenteredSprite(graphics, GameState.powerBarOffset + GameState.barBaseX, x, y);
	}

	static void drawLineWithColor(Image source, Graphics graphics, int x, int y, int length, int color, int drawCall) {
		GameUtil.setColorOf(graphics, color);
		graphics.drawLine(x, y, x + length, y);
	}

	public static void resetCounter() {
		GameState.drawEntryCount = 0;
	}

	static void drawCursorHint(Graphics graphics) {
		if (GameState.screenId == 4 && !GameView.isAimHintVisible()) {
			return;
		}

		Sprite sp = GameState.sprites[19];
		int x = sp.getFrameWidth(0);
		int y = 240 - sp.getFrameHeight(0) - 1;

		// bob the hint up and down
		if (GameUtil.getCounter() % 16 < 8) {
			y--;
		}

		sp.paintFrame(graphics, 0, x, y, 0, 0, 0);
		GameView.drawSoftKeyIcon(graphics, GameState.hintText, 1 + x - 40, 234);
	}

	static void handleAimInput() {
		if (GameState.cheatsEnabled && (GameState.keysPressed & 512) != 0) {
			GameUtil.setVec3(GameState.ballPosition, GameState.aimTarget[0], GameState.aimTarget[1], 0);

			GameState.copyVector(GameState.lastBallPos, GameState.ballPosition);
			GolfGame.refreshBall();

			GameState.aimAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
			GameState.holeAngle = GameUtil.angleFixed(GameState.cupPosition[0] - GameState.ballPosition[0], GameState.cupPosition[1] - GameState.ballPosition[1]);
			GameState.aimSpeedX = 0;
			GameState.aimSpeedY = 0;
			GameState.viewDirty = true;
		}

		if ((GameState.keysPressed & 1) != 0) {
			prepareScreen(true);
			return;
		}

		if ((GameState.keysPressed & 262144) != 0) {
			selectPreviousClub();
			centerCameraOnPoint(GameState.aimTarget);
			GameState.viewDirty = true;
			return;
		}

		if ((GameState.keysPressed & 524288) != 0) {
			selectNextClub();
			centerCameraOnPoint(GameState.aimTarget);
			GameState.viewDirty = true;
			return;
		}

		if ((GameState.keysPressed & 16416) != 0) {
			resetRound();
			return;
		}

		if ((GameState.keysHeld & 4112) != 0) {
			if (GameState.aimSpeedX < 0) {
				GameState.aimSpeedX = 0;
			}

			GameState.aimSpeedX += 2;

			if (GameState.aimSpeedX > 16) {
				GameState.aimSpeedX = 16;
			}
		} else if ((GameState.keysHeld & 8256) != 0) {
			if (GameState.aimSpeedX > 0) {
				GameState.aimSpeedX = 0;
			}

			GameState.aimSpeedX -= 2;

			if (GameState.aimSpeedX < -16) {
				GameState.aimSpeedX = -16;
			}
		} else {
			GameState.aimSpeedX = 0;
		}

		if ((GameState.keysHeld & 1028) != 0) {
			GameState.aimSpeedY++;

			if (GameState.aimSpeedY > 10) {
				GameState.aimSpeedY = 10;
			}
		} else if ((GameState.keysHeld & 2304) != 0) {
			GameState.aimSpeedY--;

			if (GameState.aimSpeedY < -10) {
				GameState.aimSpeedY = -10;
			}
		} else {
			GameState.aimSpeedY = 0;
		}
	}

	static void resetFlags() {
		GameState.inputMode = 1;
		GameState.lockState = 0;
	}

	static void transformPoints() {
		int[] viewPoint = GameState.tempVecA;
		int[] point = GameState.tempVecB;
		GameState.cupPosition[2] = sampleHeight(GameState.cupPosition[0], GameState.cupPosition[1]);
		point[0] = GameState.cupPosition[0];
		point[1] = GameState.cupPosition[1];
		point[2] = GameState.cupPosition[2];
		GameUtil.transformPoint(viewPoint, point, GameState.viewMatrix);
		GameUtil.projectPoint(point, viewPoint);
		GameState.holeScreenX = point[0];
		GameState.holeScreenY = point[1];
		GameState.ballPosition[2] = sampleHeight(GameState.ballPosition[0], GameState.ballPosition[1]);
		point[0] = GameState.ballPosition[0];
		point[1] = GameState.ballPosition[1];
		point[2] = GameState.ballPosition[2];
		GameUtil.transformPoint(viewPoint, point, GameState.viewMatrix);
		GameUtil.projectPoint(point, viewPoint);
		GameState.ballScreenX = point[0];
		GameState.ballScreenY = point[1];
	}

	public static void computeNormals() {
		int[] normal = GameState.tempNormal;
		int[] tangentX = GameState.tempVecA;
		int[] tangentY = GameState.tempVecB;

		for (int row = 1; row < GameState.slopeRows; row++) {
			for (int i = 1; i < GameState.slopeColumns; i++) {
				int cell = i + row * GameState.slopeColumns;
				int left = cell - 1;
				int up = cell - GameState.slopeColumns;
				int upLeft = up - 1;
				int upLeftHeight = GameState.slopeMap[upLeft] >> 2 << 11;
				int upHeight = GameState.slopeMap[up] >> 2 << 11;
				int leftHeight = GameState.slopeMap[left] >> 2 << 11;
				int slopeX = upHeight - upLeftHeight;
				int slopeY = leftHeight - upLeftHeight;

				if (GameUtil.abs(slopeX) > 16384) {
					slopeX = GameUtil.sign(slopeX) * 16384;
				}

				if (GameUtil.abs(slopeY) > 16384) {
					slopeY = GameUtil.sign(slopeY) * 16384;
				}

				GameUtil.setVec3(tangentX, 524288, 0, slopeX);
				GameUtil.setVec3(tangentY, 0, 524288, slopeY);
				GameUtil.crossVec(normal, tangentX, tangentY);
				GameUtil.normalizeVec(normal);
				int out = upLeft * 3;
				GameState.slopeNormals[out++] = normal[0];
				GameState.slopeNormals[out++] = normal[1];
				GameState.slopeNormals[out++] = normal[2];
			}
		}
	}

	public static void appendRecord(int index, int tag, int runStart, int runEnd) {
		int offset = GameState.recordCounts[index] * 4;
		GameState.runRecords[index][offset] = (byte)tag;
		GameState.runRecords[index][offset + 1] = (byte)runEnd;
		GameState.runRecords[index][offset + 2] = (byte)(runStart & 255);
		GameState.runRecords[index][offset + 3] = (byte)((runStart >> 8) & 255);
		GameState.recordCounts[index]++;
	}

	static int blendColor(int color, int level) {
		if (level == 128) {
			return color;
		}

		int red = (color >> 16) & 255;
		int green = (color >> 8) & 255;
		int blue = color & 255;

		// Below 128 fades toward black: level 64 takes 200 to 100. Above, mixes toward
		// (255, 255, 136) by (level-128)/128: level 192 takes 200 to 227. Alpha is kept.
		if (level < 128) {
			red = (0 * (128 - level) + red * level) >> 7;
			green = (0 * (128 - level) + green * level) >> 7;
			blue = (0 * (128 - level) + blue * level) >> 7;
		} else {
			level -= 128;
			red = (255 * level + red * (128 - level)) >> 7;
			green = (255 * level + green * (128 - level)) >> 7;
			blue = (136 * level + blue * (128 - level)) >> 7;
		}

		int alpha = color & -16777216;
		return alpha | ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);
	}

	public static void renderLightmap() {
		resetCounter();
		int scale = 655360;

		for (int i = 0; i <= 64; i++) {
			int index = i;
			byte previous = GameState.visibleTiles[index];
			index += 65;

			for (int j = 1; j < 102; j++) {
				byte cell = GameState.visibleTiles[index];

				if (cell != 4 && cell != 5 && previous == 4) {
					int walk = index;
					int runStart = j - 1;

					// walk back over at most 15 cells of the same run
					while (runStart > 0) {
						if (runStart <= j - 15) {
							break;
						}

						walk -= 65;

						if (GameState.visibleTiles[walk] != 4) {
							break;
						}

						runStart--;
					}

					int x = 640 - ((i * scale) >> 16);
					int y = 102 - (j + 1);
					int height = j - runStart;
					GameLogic.addDrawEntry(x, y, height);
				}

				previous = cell;
				index += 65;
			}
		}

		GameLogic.sortDrawEntries();
	}

	public static int scaleForTerrain(int[] position, int baseValue) {
		if (GolfGame.isRough(GameState.ballPosition)) {
			baseValue += 10;
		}

		int type = GolfGame.getTerrainAtPosition(GameState.ballPosition);
		int factor = 100;

		if (type == 0 || type == 3 || type == 6) {
			factor = GameState.terrainFactors[type];
		}

		int scaled = baseValue * factor / 100;

		if (scaled < 0) {
			scaled = 0;
		}

		return scaled;
	}

	public static void drawPlaceholder(Graphics g, int x, int y) {}

	public static void resolveShotEnd() {
		GameState.redrawHud = true;
		GameState.redrawMap = true;
		clearSelections();
		GolfGame.resetCamera();
		GameUtil.setState(0);

		if (GolfGame.isBallSafe(GameState.currentPlayer)) {
			if (GameState.lieType != 0 && GameState.lieType != 3) {
				GameState.copyVector(GameState.ballPosition, GameState.lastBallPos);
			} else {
				GameState.copyVector(GameState.ballPosition, GameState.shotHistory[GameState.historyLength - 1]);
				GameState.copyVector(GameState.lastBallPos, GameState.ballPosition);

				if (GameState.lieType == 3) {
					GameState.slotStates[GameState.currentPlayer] |= 0xf0000000;
					GameState.strokeResults[GameState.currentPlayer] = (byte) (GameState.strokes - GolfGame.getPar(GameState.holeIndex));
				}
			}

			boolean finished = true;

			if (!GameUtil.hasFlag28(GameState.currentPlayer) && GameState.ruleMode == 1) {
				long distance = GameUtil.distSqXY(GameState.ballPosition, GameState.cupPosition);

				if (distance <= 52000L) {
					GameState.copyVector(GameState.ballPosition, GameState.cupPosition);
					GameState.strokes++;
					GameState.slotStates[GameState.currentPlayer] |= 0xf0000000;
					GameState.strokeResults[GameState.currentPlayer] = (byte) (GameState.strokes - GolfGame.getPar(GameState.holeIndex));
				} else if (distance >> 16 > GameState.maxDistance) {
					GolfGame.showMessage(14);
					finished = false;
				}
			}

			if (finished) {
				GameState.phase = 5;
				GolfGame.showMessage(-1);
			}
		} else {
			GolfGame.showMessage(5);
			GameState.phase = 2;
			GameState.rewindSteps = GameState.historyLength - GameState.historyIndex >> 1;
			GameState.historyIndex = GameState.historyLength - GameState.historyBack - 1;
			rewindStroke();
			int x = GameState.shotHistory[GameState.historyIndex][0];
			int y = GameState.shotHistory[GameState.historyIndex][1] - GameState.shotHistory[GameState.historyIndex][2];

			if (GolfGame.isInsideMap(GameState.lastBallPos)) {
				resetBallView();
				CameraController.centerCameraOn(x, y);
			}
		}
	}

	public static void drawAimArc(Graphics graphics) {
		int distance = GameState.aimDistance >> 16;
		int phase = 3 - (GameState.frameCount & 3);

		if (GameState.fixedView) {
			phase = 0;
		}

		int originX = 0 - GameUtil.toInt16(GameState.cameraPos[0]);
		int originY = 0 - GameUtil.toIntFixed(GameState.cameraPos[1]);
		int lastX = originX + GameUtil.toInt16(GameState.ballPosition[0]);
		int lastY = originY + GameUtil.toIntFixed(GameState.ballPosition[1]);
		int dx = GameState.aimTarget[0] - GameState.ballPosition[0];
		int dy = GameState.aimTarget[1] - GameState.ballPosition[1];
		int length = (int) GameUtil.isqrtLong((long) dx * dx + (long) dy * dy >> 16);
		int angle = GameState.clubAngles[GameState.clubIndex] * 4096 / 3600;
		int peak = length * GameUtil.sinTable(angle) / (2 * GameUtil.cosTable(angle)) >> 8;

		// 32 segments along a sine-shaped arc, dashed by alternating colours
		for (int s = 0; s < 32; s++) {
			int x = originX + GameUtil.toInt16(GameState.ballPosition[0] + (dx * s >> 5));
			int y = originY + GameUtil.toIntFixed(GameState.ballPosition[1] + (dy * s >> 5)) - (peak * GameUtil.sinTable(s * 2048 >> 5) >> 12);
			GameUtil.setColorOf(graphics, (phase & 2) != 0 ? 16776994 : 7842304);
			phase++;
			graphics.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
	}

    static void prepareScreen(boolean copyTarget) {
        if (GameState.gameState != 48) {
            GameState.savedMode = GameState.gameState;
            GameState.savedModeParam = GameState.modeParam;
        }
        GameLogic.resetSelection(false);
        GolfGame.setState(48);
        if (GameState.modeParam != 1) {
            startTurn();
        }
        GameState.viewFlag = 1;
        if (copyTarget) {
            GameState.copyVector(GameState.savedTarget, GameState.cupPosition);
        }
        pauseState();
        clearDialog();
    }

    public static void initSpriteArrays() {
        int size = 36;
        if (GameState.spriteDepth == null) {
            GameState.spriteDepth = new int[size];
        }
        if (GameState.spriteX == null) {
            GameState.spriteX = new int[size];
        }
        if (GameState.spriteY == null) {
            GameState.spriteY = new int[size];
        }
        if (GameState.spriteIds == null) {
            GameState.spriteIds = new short[size];
        }
    }

    public static void renderMapView() {
        GameUtil.setClipRect(GameState.stripBufferLeft, 0, 0, 336, 256);
        int angle = GameState.headingOverride ? GameState.overrideHeading : GameState.aimBaseAngle;
        GameState.viewDir[0] = GameUtil.cosTable(angle) << 4;
        GameState.viewDir[1] = -GameUtil.sinTable(angle) << 4;
        GameState.viewDir[2] = 0;
        long halfFovSin = GameUtil.sinTable(750);
        long halfFovCos = GameUtil.cosTable(750);
        GameState.copyVector(GameState.leftRay, GameState.viewDir);
        GameState.rotateVector(GameState.leftRay, (int) halfFovCos, (int) (-halfFovSin));
        GameState.copyVector(GameState.rightRay, GameState.viewDir);
        GameState.rotateVector(GameState.rightRay, (int) halfFovCos, (int) halfFovSin);
        GameState.copyVector(GameState.tempVector, GameState.viewDir);
        GameUtil.scaleVec(GameState.tempVector, -2228224);
        GameUtil.setVec3(GameState.cameraPos, GameState.ballPosition[0] + GameState.tempVector[0], GameState.ballPosition[1] + GameState.tempVector[1], 0);
        int start = 0;
        int columnsLeft = 102;
        for (int column = 0; column < 102; column++) {
            int rayScale = columnRayLength(column);
            columnsLeft--;
            GameState.copyVector(GameState.rayVector, GameState.leftRay);
            GameUtil.scaleVec(GameState.rayVector, rayScale);
            int originX = (GameState.rayVector[0] << 1) + GameState.cameraPos[0] >> 16;
            int originY = (GameState.rayVector[1] << 1) + GameState.cameraPos[1] >> 16;
            int sweep = 0;
            int sweepStep = 1536000;
            for (int row = 64; row >= 0; row--) {
                long rayX = (long) GameState.rayVector[0] << 1;
                long rayY = (long) GameState.rayVector[1] << 1;
                int sweepAngle = sweep >> 16;
                long cosA = GameUtil.cosTable(sweepAngle);
                long sinA = GameUtil.sinTable(sweepAngle);
                setTile(column, row,
                        GolfGame.getTileAt(GameState.cameraPos[0] + (int) (rayX * cosA - rayY * sinA >> 12) >> 16,
                        GameState.cameraPos[1] + (int) (rayY * cosA + rayX * sinA >> 12) >> 16));
                sweep += sweepStep;
            }
        }
        renderLightmap();
        prepareSpriteDistances();
        drawTileStrips();
        GameState.mapReady = true;
        GameState.headingOverride = false;
    }

    public static void setTile(int column, int row, int tile) {
        GameState.visibleTiles[column * 65 + row] = (byte) tile;
    }

    static void setSelection(Sprite sprite, int frame) {
        GameState.selectedSprite = sprite;
        GameState.selectedFrame = frame;
    }

    static void drawTitleBar(Graphics graphics, int x, int y) {
        GameState.titleBox.setPosition(x, y);
        GameState.titleBox.paint(graphics);
        GameState.smallFont.drawText(graphics, GameUtil.getString(169), x, y + 15, 17);
    }

    public static void remapTiles(short[] tiles) {
        Hashtable combined = new Hashtable();
        int added = 0;
        int baseCount = tiles.length;
        int cellCount = GameState.mapWidth * GameState.mapHeight;
        GameState.tileRemap = new short[GameState.baseTiles.length];
        for (int cell = 0; cell < GameState.tileRemap.length; cell++) {
            GameState.tileRemap[cell] = -1;
        }
        for (int cell = 0; cell < cellCount; cell++) {
            int overlay = GameState.overlayTiles[cell] & 0xffff;
            if (overlay == 65535) {
                if (GameState.baseTiles[cell] != -1) {
                    GameState.tileRemap[cell] = (short) (GameState.baseTiles[cell] & 0xff);
                }
            } else {
                int base = GameState.baseTiles[cell] & 0xff;
                if (base != 255) {
                    // Rotations are packed four cells per byte, two bits each
                    int baseRotation = GameState.baseRotations[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                    int overlayRotation = GameState.overlayRotations[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                    Integer key = new Integer(overlayRotation << 30 | baseRotation << 28
                            | (overlay & 0xffff) << 14 | base & 0xffff);
                    if (!combined.containsKey(key)) {
                        int newIndex = baseCount + added;
                        combined.put(key, new Integer(newIndex & 0xffff));
                        GameState.tileRemap[cell] = (short) newIndex;
                        added++;
                    } else {
                        Integer existing = (Integer) combined.get(key);
                        GameState.tileRemap[cell] = (short) (existing.intValue() & 0xffff);
                    }
                    key = new Integer(overlayRotation << 30 | overlay & 0xffff);
                    if (!GameState.overlayIndex.containsKey(key)) {
                        GameState.overlayIndex.put(key, new Integer(GameState.overlayCount & 0xffff));
                        GameState.overlayCount++;
                    }
                }
            }
        }
        GameState.baseTiles = null;
        GolfGame.prepareBaseTiles(tiles, added + baseCount);
        int newLength = tiles.length;
        GameState.mergedTileFlags = new short[added];
        for (Enumeration enumeration = combined.keys(); enumeration.hasMoreElements();) {
            Integer key = (Integer) enumeration.nextElement();
            Integer value = (Integer) combined.get(key);
            int overlayRot = key.intValue() >> 30 & 3;
            int baseRot = key.intValue() >> 28 & 3;
            int overlayId = key.intValue() >> 14 & 0x3fff;
            int baseId = key.intValue() & 0x3fff;
            int index = value.intValue() & 0xffff;
            buildSpriteImage(GameState.tileSprite, (short) baseId, GameState.overlayFrames[overlayId], index, baseRot, overlayRot);
            GameState.mergedTileFlags[index - newLength] = GameState.baseTileFlags[baseId];
        }
        GameState.tileSprite.freeImageData();
    }

    public static final boolean isNotDefaultColor(int color, boolean alternate) {
        return alternate ? color == 0 || color != -1710623 : color == 0 || color != -10395301;
    }

    static void findNextWaypoint() {
        int[] hit = new int[10];
        GameState.hitObject = -1;
        GameState.pathBlocked = false;
        for (int i = 0; i < GameState.waypointCount - 1; i++) {
            GameState.copyVector(GameState.scratchVector, GameState.waypoints[i + 1]);
            GolfGame.findObjectCollision(hit, GameState.waypoints[i], GameState.scratchVector);
            GameState.pathBlocked = hit[0] == 1;
            if (GameState.pathBlocked) {
                GameState.hitObject = hit[1];
                if (GameState.objects[GameState.hitObject][3] == 1) {
                    GameState.pathBlocked = false;
                    GameState.hitObject = -1;
                }
                break;
            }
        }
    }

    // Combines a rotated base tile with a rotated overlay tile into one 16x16 frame
    static void buildSpriteImage(Sprite sprite, short baseFrame, short overlayFrame, int frameIndex, int baseRotation, int overlayRotation) {
        boolean transparent = false;
        int[] pixels = new int[256];
        System.arraycopy(sprite.decodeModule(baseFrame, 0), 0, pixels, 0, 256);
        int[] overlay = GameState.overlaySprite.decodeModule(overlayFrame, 0);
        rotateTilePixels(pixels, baseRotation & 3);
        rotateTilePixels(overlay, overlayRotation & 3);
        for (int p = 0, count = 256; p < count; p++) {
            int shade = overlay[p];
            if ((pixels[p] & 0xff000000) == 0) {
                transparent = true;
            } else {
                pixels[p] = blendColor(pixels[p], shade & 0xff);
            }
        }
        sprite.moduleImages[0][frameIndex] = Image.createRGBImage(pixels, 16, 16, transparent);
    }

    public static void initMapBuffers() {
        int cellCount = GameState.slopeColumns * GameState.slopeRows;
        for (int row = 0; row < GameState.slopeRows; row++) {
            for (int col = 0; col < GameState.slopeColumns; col++) {
                int index = col + row * GameState.slopeColumns;
                GameState.slopeMap[index] = (byte) (255 - GameState.slopeMap[index]);
            }
        }

        GameState.slopeNormals = new int[3 * cellCount];
        computeNormals();
        GameState.cellLight = new int[cellCount];
        GameState.cellTint = new int[cellCount];
        GameState.cellShadow = new int[cellCount];
        GameState.gridScreenX = new int[400];
        GameState.gridScreenY = new int[400];
        GameState.gridFlags = new int[400];
        GameState.gridHeights = new int[400];
        GameState.gridScroll = 0;
        int count = 0;
        for (int obj = 0; obj < GameState.objectCount; obj++) {
            if ((GameState.objects[obj][4] & 4) != 0) {
                GameState.visibleObjects[count++] = obj;
            }
        }

        GameState.visibleCount = count;
        GameState.visibleTotal = GameState.visibleCount;
    }

    static void updateUnitTimer(int unit) {
        GameState.turnTick = (byte) GameState.currentTick;
        GameState.slotStates[unit] |= 0xf0000000;
        GameState.unitTimers[unit] = (byte) (GameState.turnTick - GolfGame.getPar(GameState.activeSide));
    }

    public static void drawActiveObjects(Graphics graphics, int offsetX, int offsetY) {
        for (int slot = 0; slot < 32; slot++) {
            if (GameState.effects[GameUtil.packIndex(slot, 1)] == 1 && GameState.effects[GameUtil.packIndex(slot, 2)] == 1) {
                int x = GameUtil.toFixedC(GameUtil.getHigh16(GameState.effects[GameUtil.packIndex(slot, 4)]));
                int y = GameUtil.toFixed16(GameUtil.getHigh16(GameState.effects[GameUtil.packIndex(slot, 5)]));
                GameUtil.drawIfVisible(GameState.effects[GameUtil.packIndex(slot, 3)], graphics, x - offsetX, y - offsetY);
                if (GameUtil.slotDone(GameState.effects[GameUtil.packIndex(slot, 3)])) {
                    GameState.effects[GameUtil.packIndex(slot, 2)] = 0;
                }
            }
        }
    }

    static void centerCameraOnPoint(int[] pos) {
        CameraController.centerCameraOn(pos[0], pos[1]);
    }

    public static void collectVisibleSprites() {
        GameState.candidateCount = 0;
        long[] nearLeft = new long[3];
        long[] nearRight = new long[3];
        long[] farLeft = new long[3];
        long[] farRight = new long[3];
        GameState.toLongVector(nearLeft, GameState.leftRay);
        GameState.toLongVector(nearRight, GameState.rightRay);
        GameState.scaleLongVector(nearLeft, 0L);
        GameState.scaleLongVector(nearRight, 0L);
        GameState.addToLongVector(nearLeft, GameState.cameraPos);
        GameState.addToLongVector(nearRight, GameState.cameraPos);
        GameState.toLongVector(farLeft, GameState.leftRay);
        GameState.toLongVector(farRight, GameState.rightRay);
        GameState.scaleLongVector(farLeft, 0x12c0000L);
        GameState.scaleLongVector(farRight, 0x12c0000L);
        GameState.addToLongVector(farLeft, GameState.cameraPos);
        GameState.addToLongVector(farRight, GameState.cameraPos);
        // Edge lines of the view area in the form a * x + b * y + c
        long leftA = farLeft[1] - nearLeft[1];
        long leftB = -farLeft[0] + nearLeft[0];
        long leftC = GameState.mulFixed(nearLeft[0], -farLeft[1] + nearLeft[1])
                + GameState.mulFixed(nearLeft[1], farLeft[0] - nearLeft[0]);
        long rightA = farRight[1] - nearRight[1];
        long rightB = -farRight[0] + nearRight[0];
        long rightC = GameState.mulFixed(nearRight[0], -farRight[1] + nearRight[1])
                + GameState.mulFixed(nearRight[1], farRight[0] - nearRight[0]);
        long nearA = nearLeft[1] - nearRight[1];
        long nearB = -nearLeft[0] + nearRight[0];
        long nearC = GameState.mulFixed(nearRight[0], -nearLeft[1] + nearRight[1])
                + GameState.mulFixed(nearRight[1], nearLeft[0] - nearRight[0]);
        int scale = GameUtil.divFixed(0x20000, 0x12c0000);
        int leftY = GameState.cameraPos[1] + GameUtil.divFixed(GameState.leftRay[1], scale);
        int rightY = GameState.cameraPos[1] + GameUtil.divFixed(GameState.rightRay[1], scale);
        int centerY = GameState.cameraPos[1] + GameUtil.divFixed(GameState.viewDir[1], scale);
        int minY = leftY;
        int maxY = leftY;
        if (minY > rightY) {
            minY = rightY;
        }
        if (minY > centerY) {
            minY = centerY;
        }
        if (minY > GameState.cameraPos[1]) {
            minY = GameState.cameraPos[1];
        }
        if (maxY < rightY) {
            maxY = rightY;
        }
        if (maxY < centerY) {
            maxY = centerY;
        }
        if (maxY < GameState.cameraPos[1]) {
            maxY = GameState.cameraPos[1];
        }
        int first = GolfGame.findIndexForY(minY);
        int last = GolfGame.findIndexForY(maxY);
        for (int index = first; index < last; index++) {
            if ((GameState.objects[index][4] & 2) == 0) {
                continue;
            }
            int objX = GameState.objects[index][0];
            int objY = GameState.objects[index][1];
            if (GameState.mulFixed(objX, nearA) + GameState.mulFixed(objY, nearB) + nearC <= 0L
                    && GameState.mulFixed(objX, leftA) + GameState.mulFixed(objY, leftB) + leftC <= 0L
                    && GameState.mulFixed(objX, rightA) + GameState.mulFixed(objY, rightB) + rightC >= 0L) {
                int dx = GameState.cameraPos[0] - objX >> 17;
                int dy = GameState.cameraPos[1] - objY >> 17;
                int distSq = dx * dx + dy * dy;
                if (distSq <= 0x57e40) {
                    GameState.candidates[GameState.candidateCount++] = index;
                    GameState.objects[index][8] = 0;
                    GameState.objects[index][5] = distSq;
                }
            }
        }

        GameState.targetAngle = GameUtil.angleFixed(GameState.cupPosition[0] - GameState.cameraPos[0],
                GameState.cupPosition[1] - GameState.cameraPos[1]);
    }

    // Bilinear interpolation of the height map; the result is the height shifted left by 11
    static int sampleHeight(int x, int y) {
        int cellX = ((x >> 16) - GameState.slopeOriginX) / 8;
        int cellY = ((y >> 16) - GameState.slopeOriginY) / 8;
        boolean clamped = false;
        if (cellX < 0) {
            cellX = 0;
            clamped = true;
        }
        if (cellX >= GameState.slopeColumns - 1) {
            cellX = GameState.slopeColumns - 1;
            clamped = true;
        }
        if (cellY < 0) {
            cellY = 0;
            clamped = true;
        }
        if (cellY >= GameState.slopeRows - 1) {
            cellY = GameState.slopeRows - 1;
            clamped = true;
        }
        int index = cellX + cellY * GameState.slopeColumns;
        if (clamped) {
            return GameState.slopeMap[index] << 11;
        } else {
            int h00 = GameState.slopeMap[index];
            int h10 = GameState.slopeMap[index + 1];
            int h01 = GameState.slopeMap[index + GameState.slopeColumns];
            int h11 = GameState.slopeMap[index + GameState.slopeColumns + 1];
            long dx = x - (cellX * 8 + GameState.slopeOriginX << 16);
            long dy = y - (cellY * 8 + GameState.slopeOriginY << 16);
            return (int) ((dy * dx * (h00 - h10 - h01 + h11) + dy * 8L * 65536L * (h01 - h00)
                    + dx * 8L * 65536L * (h10 - h00) + 274877906944L * h00) / 64L >> 21);
        }
    }

    static void updateSpriteHeights() {
        byte columns = 10;
        byte rows = 40;
        byte columnOffset = 5;
        byte rowOffset = 1;
        int sinA = GameUtil.sinTable(GameState.cameraAngle);
        int cosA = GameUtil.cosTable(GameState.cameraAngle);
        int groundZ = sampleHeight(GameState.ballPosition[0], GameState.ballPosition[1]);
        GameState.lookTarget[0] = GameState.ballPosition[0] + (int) (131072000L * cosA >> 12);
        GameState.lookTarget[1] = GameState.ballPosition[1] - (int) (131072000L * sinA >> 12);
        GameState.lookTarget[2] = groundZ;
        GameState.eyePos[0] = GameState.ballPosition[0] - (int) (1572864L * cosA >> 12);
        GameState.eyePos[1] = GameState.ballPosition[1] + (int) (1572864L * sinA >> 12);
        GameState.eyePos[2] = groundZ + 0x80000;
        GameUtil.lookAt(GameState.viewMatrix, GameState.eyePos, GameState.lookTarget);
        int[] out = GameState.scratchVector;
        int[] point = GameState.scratchPoint;
        int[] forward = GameState.tempVector;
        int[] side = GameState.sideVector;
        GameState.subtractVectors(forward, GameState.eyePos, GameState.lookTarget);
        forward[2] = 0;
        GameUtil.normalizeVec(forward);
        GameState.copyVector(side, forward);
        GameState.rotateVector(side, GameUtil.cosTable(0x10000 >> 6), GameUtil.sinTable(0x10000 >> 6));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int cell = col + row * columns;
                point[0] = GameState.ballPosition[0]
                        + ((col - columnOffset) * side[0] * 8 + ((side[0] * 8) >> 1)
                        + (row - rowOffset) * forward[0] * 8);
                point[1] = GameState.ballPosition[1]
                        + ((col - columnOffset) * side[1] * 8 + ((side[1] * 8) >> 1)
                        + (row - rowOffset) * forward[1] * 8);
                point[2] = sampleHeight(point[0], point[1]);
                GameState.gridHeights[cell] = (short) (point[2] >> 11);
                GameState.gridFlags[cell] = point[0] <= 0 || point[1] <= 0
                        || GolfGame.getTerrainAt(point[0] >> 16, point[1] >> 16) != 2 ? 0 : 1;
                GameUtil.transformPoint(out, point, GameState.viewMatrix);
                GameUtil.projectPoint(point, out);
                GameState.gridScreenX[cell] = point[0];
                GameState.gridScreenY[cell] = point[1];
            }

        }

        updateTileHeights();
        GameState.markerPos[2] = sampleHeight(GameState.markerPos[0], GameState.markerPos[1]);
        point[0] = GameState.markerPos[0];
        point[1] = GameState.markerPos[1];
        point[2] = GameState.markerPos[2];
        GameUtil.transformPoint(out, point, GameState.viewMatrix);
        GameUtil.projectPoint(point, out);
        GameState.markerScreenX = point[0];
        GameState.markerScreenY = point[1];
        GameState.markerFrame = 0;
        if (GameState.markerScreenY < 144 || GameState.markerScreenY > 214) {
            GameState.markerScreenX = GameState.markerScreenY = -1;
        }
        GameState.cursorPos[2] = sampleHeight(GameState.cursorPos[0], GameState.cursorPos[1]);
        point[0] = GameState.cursorPos[0];
        point[1] = GameState.cursorPos[1];
        point[2] = GameState.cursorPos[2];
        GameUtil.transformPoint(out, point, GameState.viewMatrix);
        GameUtil.projectPoint(point, out);
        GameState.cursorScreenX = point[0];
        GameState.cursorScreenY = point[1];
        GameState.visibleCount = GameState.visibleTotal;
        for (int n = 0; n < GameState.visibleCount; n++) {
            int obj = GameState.visibleObjects[n];
            point[0] = GameState.objects[obj][0];
            point[1] = GameState.objects[obj][1];
            point[2] = 0x40000;
            int distance = computeHalfDistance(GameState.ballPosition, point);
            GameUtil.transformPoint(out, point, GameState.viewMatrix);
            GameUtil.projectPoint(point, out);
            GameState.objects[obj][6] = point[0];
            GameState.objects[obj][7] = point[1];
            byte frame;
            if (GameState.objects[obj][3] == 5) {
                if (GameUtil.abs(0xbc - GameState.objects[obj][7]) < 70) {
                    frame = 3;
                } else {
                    frame = 1;
                }
            } else if (GameState.objects[obj][3] == 1) {
                if (distance < 2) {
                    frame = 12;
                } else if (distance < 4) {
                    frame = 10;
                } else if (distance < 8) {
                    frame = 8;
                } else if (distance < 16) {
                    frame = 6;
                } else {
                    frame = 4;
                }
                GameState.markerFrame = frame;
            } else if (distance < 2) {
                frame = 12;
            } else if (distance < 3) {
                frame = 10;
            } else if (distance < 4) {
                frame = 8;
            } else if (distance < 6) {
                frame = 6;
            } else if (distance < 10) {
                frame = 4;
            } else if (distance < 16) {
                frame = 2;
            } else {
                frame = 0;
            }
            GameState.objects[obj][8] = frame;
        }

        // Sort the visible objects by screen y
        boolean swapped;
        do {
            swapped = false;
            for (int k = 0; k < GameState.visibleCount - 1; k++) {
                int first = GameState.visibleObjects[k];
                int second = GameState.visibleObjects[k + 1];
                if (GameState.objects[first][7] > GameState.objects[second][7]) {
                    GameState.visibleObjects[k] = second;
                    GameState.visibleObjects[k + 1] = first;
                    swapped = true;
                }
            }

        } while (swapped);
        // Drop the objects at or below the bottom of the view
        while (GameState.visibleCount != 0) {
            int last = GameState.visibleObjects[GameState.visibleCount - 1];
            if (GameState.objects[last][7] < 0xbc) {
                break;
            }
            GameState.visibleCount--;
        }
    }

    static final int computeScale(int value, int shift) {
        int base = 100;
        return (base + (100 * value / (50 - value))) << (shift - 1);
    }

    public static void paint(Graphics graphics) {
        if (!GameState.mapReady || GameState.mapDirty) {
            drawHorizon(GameState.stripBufferLeft);
            GameState.mapDirty = false;
        }
        int drawScene = 1;
        if (drawScene != 0) {
            GameUtil.setClipRect(graphics, 0, 0, 320, 214);
            graphics.drawImage(GameState.horizonImageLeft, 0, 0, 0);
            if (GameState.markerScreenX >= 0 && GameState.markerScreenX < 320) {
                Sprite sprite = GameState.sprites[1];
                if (GameState.slotStates[GameState.currentPlayer] == 0) {
                    sprite = GameState.sprites[32];
                }
                sprite.paintFrame(graphics, GameState.markerFrame, GameState.markerScreenX,
                        GameState.markerScreenY, 0, 0, 0);
            }
            if (GameState.gameState == 0 && GameState.panX == 0
                    && GameState.panY == 0) {
                drawGridLines(graphics);
            }
            if (GolfGame.isHuman(GameState.currentPlayer) && !GameState.dialogOpen
                    && GameState.gameState == 0 && GameState.markerScreenX >= 0
                    && GameState.markerScreenX < 320) {
            }
            updateAimProjection();
            if (GameState.gameState == 0
                    && GolfGame.isHuman(GameState.currentPlayer) && !GameState.dialogOpen) {
                int startIndex = 0;
                int endIndex = 0;
                int fromX = GameState.cursorScreenX;
                int fromY = GameState.cursorScreenY;
                GameUtil.setColorOf(graphics, -222);
                // Dashed path line; the dashes alternate with the frame counter
                for (int segment = 23; segment >= 0; segment--) {
                    int toX = GameState.aimLineX[segment];
                    int toY = GameState.aimLineY[segment];
                    if (((GameState.frameCount & 3) < 2) == ((segment & 1) == 0)) {
                        graphics.drawLine(fromX, fromY, toX, toY);
                    }
                    fromX = toX;
                    fromY = toY;
                }

            }
            switch (GameState.gameState) {
                case 5:
                    if (GolfGame.isOnGreen(GameState.ballPosition)) {
                        GolfGame.updateAimView();
                    }
                    break;

                case 2:
                case 11:
                case 18:
                case 41:
                case 52:
                case 56:
                    break;

                case 19:
                case 54:
                    if (!GolfGame.isAiming()) {
                        GolfGame.updateAimView();
                    }
                    break;

                default:
                    GolfGame.updateAimView();
                    break;
            }
            if (!GameUtil.hasFlag28(GameState.currentPlayer)) {
                if (GameState.dialogOpen && GameState.animStep > 3
                        && GameState.animStep <= 7) {
                    int lineHeight = GameState.sprites[19].getFrameHeight(24);
                    int textY = GameState.cursorScreenY + 6;
                    GameState.sprites[19].enableTint();
                    GameState.sprites[19].setTintAlpha(153);
                    drawCenteredSprite(graphics, 40, GameState.cursorScreenX + 2, textY + 2);
                    GameState.sprites[19].disableTint();
                    GameUtil.setClipRect(graphics, 0, GameState.cursorScreenY - lineHeight / 2 - 3,
                            320, lineHeight);
                    drawCenteredSprite(graphics, 24, GameState.cursorScreenX, textY);
                    GameUtil.setClipRect(graphics, 0, 0, 320, 240);
                } else if (GameState.moveCost <= GameState.movePoints
                        || !(GameState.gameState == 5)) {
                    GameState.sprites[19].enableTint();
                    GameState.sprites[19].setTintAlpha(153);
                    drawCenteredSprite(graphics, 39,
                            GameState.cursorScreenX, GameState.cursorScreenY);
                    GameState.sprites[19].disableTint();
                    drawCenteredSprite(graphics, 27, GameState.cursorScreenX,
                            GameState.cursorScreenY);
                }
            }
            GameLogic.drawPlayer(graphics, 170, 188);
            GameUtil.drawSlot(0, graphics, 170, 188);
        }
        int panelY = 57;
        if (GameState.gameState == 5 || GameState.gameState == 30) {
            if (!GameState.dialogOpen) {
                drawTargetPanel(graphics, 262, panelY);
            }
        }
        GameUtil.setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(8266);
        if (GameState.screenId != 11) {
            graphics.fillRect(0, 214, 320, 26);
        }
        if (drawScene != 0) {
            GameLogic.drawHeaderBar(graphics);
            drawTitleBar(graphics, 160, 5);
        }
        if (GameState.gameState == 0 || GameState.gameState == 2) {
            GolfGame.drawMeter(graphics);
        }
        if (drawScene != 0) {
            drawTopBar(graphics);
        }
        drawCursorHint(graphics);
        if (GameState.centerText != null) {
            GameState.titleFont.setPalette(1);
            GameState.titleFont.drawText(graphics, GameState.centerText, 160, 125, 17);
        }
        GameState.inputBlocked = false;
        if (isLocked() || !isNotPaused()) {
            GameState.inputBlocked = true;
        }
        if (GameState.hintsPending) {
            GolfGame.drawClubPanel(graphics);
            GameState.hintsPending = false;
        }
    }

    // Camera, targeting, minimap and tile-layer helpers used while a round is played.
    static void checkSpriteHits(int frameOffset) {
        if (GameState.targetLocked) {
            GameState.hitDepth = -1;
            GameState.targetFound = false;
            GameState.targetHit = false;
            GameState.targetIndex = -1;
        }

        if (!GolfGame.isModeActive(GameState.gameType)) return;
        if (!GameState.targetLocked) return;
        if (GameUtil.alwaysFalse(GameState.gameFlags)) return;

        GameState.targetLocked = false;
        int viewportW = 160;
        int viewportH = 112;
        int skewStep = (GameState.cameraOffset << 16) / 86;
        int distanceLimit = frameOffset * frameOffset;

        // Iterate visible sprites from last to first.
        for (int i = GameState.visibleCount - 1; i >= 0; i--) {
            int spriteIdx = GameState.visibleObjects[i];
            switch (GameState.objects[spriteIdx][3]) {
                case 0:
                case 31:
                    if (GameState.objects[spriteIdx][5] > distanceLimit) break;

                    int screenX = GameState.objects[spriteIdx][6];
                    int stackRow = GameState.objects[spriteIdx][7];
                    // Offset X to match the sprite's drawn position, including
                    // the row skew and the screen-left margin.
                    int rowSkew = ((GameState.cameraOffset << 16) - stackRow * skewStep) >> 16;
                    int adjustedX = screenX - rowSkew - viewportW;
                    int adjustedStack = stackRow + viewportH;

                    int[] frameQuad = new int[4];
                    int depthOffset = (GameState.objects[spriteIdx][5] << 16) / distanceLimit;
                    int depthT = 128 * (int)GameUtil.sqrtFixed(depthOffset);
                    int thresholdT = 128 - (depthT >> 8);
                    int[] touchContour = GameState.lineTable[thresholdT];

                    Sprite spriteLibrary = GolfGame.getObjectSheet(spriteIdx);
                    if (GameState.objects[spriteIdx][8] >= 0) {
                        int bboxGroups = spriteLibrary.getFrameRectCount(GameState.objects[spriteIdx][8]);
                        for (int t = 0; t < bboxGroups; t++) {
                            if (spriteLibrary == null) continue;
                            if (spriteLibrary.countFrameRects(GameState.objects[spriteIdx][8]) <= 0) continue;
                            spriteLibrary.getFrameRect(frameQuad, GameState.objects[spriteIdx][8], t);

                            // Positive top offsets are moved up by 255.
                            if (frameQuad[1] > 0) frameQuad[1] -= 255;
                            frameQuad[0] += adjustedX;
                            frameQuad[1] += adjustedStack;
                            frameQuad[2] += frameQuad[0];
                            frameQuad[3] += frameQuad[1];
                            if (touchContour[0] >= frameQuad[0] && touchContour[1] >= frameQuad[1]
                                    && touchContour[0] <= frameQuad[2] && touchContour[1] <= frameQuad[3]) {
                                GameState.hitDepth = 128 - thresholdT;
                                GameState.targetFound = true;
                                GameState.targetHit = true;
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
        if (74 > GameState.screenWidth - 10) {
            GameState.labelX = -69;
        }

        int iconType = GolfGame.getTerrainAtPosition(GameState.ballPosition);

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

            GameState.sprites[19].paintFrame(canvas, frameToUse, 10 + 29 + GameState.labelX, 60 + 5, 0, 0, 0);

            String terrainName = GameUtil.getString(105 + iconType);
            GameLogic.drawMultilineText(canvas, GameState.textFont, terrainName, 10 + 29 + GameState.labelX, 60 + 2, 17, 12, 0, 12);

        }

    }

    static void resetCursor() {
        GameState.pendingMode = 0;
        GameState.frameStart = GameUtil.viewOffset();
        GameState.dirtyFlags &= ~2;
    }

    static void prepareSpriteDistances() {
        collectVisibleSprites();
        sortByPriority();
        GameState.targetLocked = true;
        GameState.hitCheckArmed = true;

        // Each step scales the base vectors by the radius of the previous step.
        int radius = 0;
        int index = 102;
        for (int i = 0; i < 102; i++) {
            index--;
            int[] from = GameState.sampleVecA;
            GameState.copyVector(from, GameState.leftRay);
            // The vectors use the radius from the previous step, which is 0 on the first step.
            // radius is advanced only after both vectors are scaled.
            GameUtil.scaleVec(from, radius);
            int[] to = GameState.sampleVecB;
            GameState.copyVector(to, GameState.rightRay);
            GameUtil.scaleVec(to, radius);

            radius = columnRayLength(i);

            long span = GameUtil.distLong(from, to);
            if (span == 0) span = 65536;

            long radiusSq = (long) radius * radius;
            int distLimit = (int) (radiusSq >> 32);

            // Sprites without a band that lie within the current radius get one.
            for (int s = 0; s < GameState.visibleCount; s++) {
                int obj = GameState.visibleObjects[s];
                if (GameState.objects[obj][8] != 0) {
                    continue;
                }
                if (GameState.objects[obj][5] > distLimit) {
                    continue;
                }

                long xdelta = GameState.objects[obj][0] - GameState.cameraPos[0] - (from[0] << 1);
                int ydelta = GameState.objects[obj][1] - GameState.cameraPos[1] - (from[1] << 1);
                int screenX = GameUtil.abs((int) (((long) ydelta * GameState.viewDir[0]
                                - xdelta * GameState.viewDir[1]
                                >> 1) / span * 640L >> 16));

                GameState.objects[obj][6] = screenX;
                GameState.objects[obj][7] = index;

                int colorIndex;
                if      (index <  4)  colorIndex = 0;
                else if (index <  8)  colorIndex = 2;
                else if (index < 15)  colorIndex = 4;
                else if (index < 25)  colorIndex = 6;
                else if (index < 40)  colorIndex = 8;
                else if (index < 60)  colorIndex = 10;
                else if (index < 90)  colorIndex = 12;
                else                  colorIndex = -1;

                if (GameState.objects[obj][3] == 1) {
                    if (colorIndex < 0) colorIndex = 12;
                    GameState.markerColor = colorIndex;
                } else if (isSpecialType(GameState.objects[obj][3])) {
                }

                GameState.objects[obj][8] = colorIndex;
            }
        }

        GameState.distancesReady = true;
    }

    /**
     * Returns the offset (three entries per cell) of the grid cell holding a
     * 16.16 world position, or -1 when it lies outside the grid.
     */
    static int tileIndex(int x, int y) {
        int tx = (x >> 16) - GameState.slopeOriginX;
        // The shift rounds down, so positions less than 8 units before the origin give -1.
        tx >>= 3;
        if (tx < 0 || tx >= GameState.slopeColumns - 1) return -1;
        int ty = (y >> 16) - GameState.slopeOriginY;
        ty >>= 3;
        if (ty < 0 || ty >= GameState.slopeRows - 1) return -1;
        return (tx + ty * GameState.slopeColumns) * 3;
    }

    public static void drawBackground(Graphics canvas) {
        GameLogic.drawBackground(canvas, 0);
    }

    static void selectNearestNode(int startIndex) {
        int limit = GolfGame.scaleClubRange(0, scaleForTerrain(GameState.cursorPos, 100));
        // pick the first node from startIndex on that lies within the limit
        for (int i = startIndex; i < GameState.nodeCount; i++) {

            int proximity = computeHalfDistance(GameState.nodePositions[i], GameState.cursorPos);
            if (proximity < limit) {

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
        int[] anchor = GolfGame.isOnGreen(GameState.ballPosition)
                ? GameState.ballPosition : GameState.aimTarget;
        int baseHeight = (sampleHeight(anchor[0], anchor[1]) >> 11);
        for (int gx = 0; gx < 40; gx++) {
            for (int gy = 0; gy < 10; gy++) {
                int idx = gy + gx * 10;
                int oldHeight = GameState.gridHeights[idx] & 0xff;
                // Subtraction binds tighter than shift, so this is (baseHeight - oldHeight) >> 1.
                // For example, baseHeight 100 and oldHeight 40 give 30. Cells at level 0 stay at 0.
                if (GameState.gridFlags[idx] != 0) GameState.gridFlags[idx] = clampHeight(baseHeight - oldHeight >> 1);
            }
        }
    }

    /** Saves the current round state and switches to the paused state (4). */
    static void pauseState() {
        if (GameState.roundState == 4) return;
        GameState.savedRoundState = GameState.roundState;
        GameState.roundState = 4;
    }

    public static void drawOverlay(Graphics canvas) {
        GameLogic.drawForegroundLayer(canvas);
    }

    static void drawScrollTiles(int tx, int ty, int w, int h) {
        int tw = GameUtil.shl4(w);
        int th = GameUtil.shl4(h);
        int sx = GameUtil.shl4(tx);
        int sy = GameUtil.shl4(ty);

        applyRect(sx, sy, tw, th);

        tx -= GameState.wrapTileX;
        if (tx < 0) tx += 21;
        tx += GameState.viewTileX;
        tx <<= 4;

        ty -= GameState.wrapTileY;
        if (ty < 0) ty += 16;
        ty += GameState.viewTileY;
        ty <<= 4;

        switch (GameState.viewMode) {
            case 0x01: drawObjects(GameState.layerGraphics, sx, sy, tx, ty, tw, th); break;
        }
    }

    public static void drawTileGrid(Graphics canvas, int bgX, int bgY, int scrollOffset, int scrollOffsetLow) {
        int x16 = bgX - GameUtil.toFixedC(GameUtil.lowNibble(scrollOffset));
        int y16 = bgY - GameUtil.toFixed16(GameUtil.lowNibble2(scrollOffsetLow));

        int tx  = GameUtil.shr4(scrollOffset);
        int ty  = GameUtil.shr4b(scrollOffsetLow);

        int endX = GameUtil.shr4(scrollOffset + 320 - 1) - tx;
        int endY = GameUtil.shr4b(scrollOffsetLow + 214 - 1) - ty;

        for (int i = 0; i <= endY; i++) {
            int    mapIdx = tx + (ty + i) * GameState.mapWidth;
            int    baseY  = y16 + i * 16;

            for (int j = 0; j <= endX; j++) {
                int baseX  = x16 + j * 16;
                int tileId = GameState.tileMap[mapIdx] & 0xff;

                if(tileId != 0xFF) {
                    GameState.groundSheet.paintCachedModule(canvas, tileId, baseX, baseY,
                            GameState.tileFlags[mapIdx>>2] >> (6 - ((mapIdx&3)<<1))&3);
                }

                mapIdx++;
            }
        }
    }

    static void startLevel() {
        GameState.gameType = 1;
        GameState.copyVector(GameState.cursorPos, GameState.teePosition);
        GameState.replayTimer = 0;
        GameState.replayIndex = 0;
        GameState.replayActive = true;
        if(GolfGame.canStartMode(GameState.gameType)) {
            GolfGame.startMode();
        }
    }

    static void selectNextClub() {
        // cycle to the next available club
        GameState.needsRedraw = true;

        int club = GameState.currentClub;
        // The search starts one past the club in hand, and past 10 the engine supplies the index. It
        // repeats until an index is not blocked.
        do {
            club++;
            if(club > 10) {
                club = GolfGame.getMinClub();
            }
        } while(GolfGame.isClubUnavailable(club));


        GolfGame.selectClub(club);
        GolfGame.updateTargetPower();
        GolfGame.updateTier(club);

    }

    static void loadNextReplayFrame() {
        int[] frame = GameState.replayFrames[GameState.replayIndex++];
        GameState.replayMode = frame[0];
        GameState.replayStrength = frame[1];
        GameState.replayOption = frame[2];

        GameState.cursorPos[0] = frame[3];
        GameState.cursorPos[1] = frame[4];
        GameState.cursorPos[2] = frame[5];

        GameState.replayVector[0] = frame[6];
        GameState.replayVector[1] = frame[7];
        GameState.replayVector[2] = frame[8];

        GameState.stepResult = GolfGame.simulateShotTowards(GameState.replayMode, GameState.replayStrength, GameState.replayOption, GameState.cursorPos, GameState.replayVector, GameState.replayActive, false, false, false, true, false, 9829);

        int[] lastHistory = GameState.historyEntries[GameState.historyCount - 1];
        GolfGame.updateTurn();
    }

    public static void drawClipPanel(Graphics canvas, int x, int y) {
        int w = 32 + 14 + 8;
        int h = 84 + 16;
        int clipX = x;
        int clipY = y;
        int clipW = w;
        int clipH = h;

        canvas.setClip(clipX, clipY, clipW, clipH);

        GameState.sprites[25].paintFrame(canvas, 0x01, x, y, 0, 0, 0);

    }

    static void drawScrolledLayer(int startX, int startY, int w, int h) {
        int tw = GameState.mapWidth;
        int th = GameState.mapHeight;

        int x = startX;
        int y = startY;

        startX += w;
        startY += h;
        if (x < GameState.viewTileX) x = GameState.viewTileX;
        if (startX > GameState.viewTileX + 21) startX = GameState.viewTileX + 21;
        if (y < GameState.viewTileY) y = GameState.viewTileY;
        if (startY > GameState.viewTileY + 16) startY = GameState.viewTileY + 16;

        if (x >= startX || y >= startY) return;

        applyRect(0, 0, 336, 256);

        int baseIndex = y * tw;
        int nx = x + (GameState.wrapTileX - GameState.viewTileX);
        nx = GameUtil.shl4(nx % 21);

        int ny = y + (GameState.wrapTileY - GameState.viewTileY);
        ny = GameUtil.shl4(ny % 16);

        if (w == 1) { // single column
            for (int i = y, tx = ny; i < startY; i++, tx += 16, baseIndex += tw) {
                if (tx >= 256) tx -= 256; // wrap at the 256 px buffer height
                drawTileLayer(GameState.layerGraphics, x + baseIndex, nx, tx);
            }
        } else if (h == 1) { // single row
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

        int sx = (x + GameState.wrapTileX - GameState.viewTileX) % 21;
        int ex = (startX - 1 + GameState.wrapTileX - GameState.viewTileX) % 21 + 1;
        int sy = (y + GameState.wrapTileY - GameState.viewTileY) % 16;
        int ey = (startY - 1 + GameState.wrapTileY - GameState.viewTileY) % 16 + 1;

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
        return GameState.visibleTiles[x * 65 + y];
    }

    static boolean isSpecialType(int type) {
        return type == 0 || type == 31;
    }

    static void drawMarker(Graphics canvas, int x, int y) {
        if ((x - GameState.minimapWidth) >= 320) {
            return;
        }

        canvas.drawImage(GameState.minimapImage, x, y, Graphics.RIGHT | Graphics.VCENTER);

        x += 2;
        y += 2; //keep two pixels from the edge

        int sx;
        int sy;

        sx = x + GameState.minimapTargetX - GameState.minimapWidth;
        sy = y + GameState.minimapTargetY - (GameState.minimapHeight >> 1);
        GameState.sprites[19].paintFrame(canvas, 0x22, sx, sy, 0, 0, 0);

            if (GameState.gameState != 0x30) {

                // Line from the player to the aim point.
                int playerX = GameUtil.divFixed(GameState.minimapScale, GameState.ballPosition[0] >> 1);
                int playerY = GameUtil.divFixed(GameState.minimapScale, GameState.ballPosition[1] >> 1);
                int aimedX = GameUtil.divFixed(GameState.minimapScale, GameState.aimTarget[0] >> 1);
                int aimedY = GameUtil.divFixed(GameState.minimapScale, GameState.aimTarget[1] >> 1);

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
                int sector = GolfGame.getTerrainAtPosition(GameState.aimTarget);
                boolean hit = (sector == 4 || GolfGame.isOutOfBoundsTerrain(sector) || GameState.targetFound);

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
                    GameState.textFont.setPalette(1);
                } else {
                    GameState.textFont.setPalette(0);
                }

                // Value label next to the aim point, kept inside the screen.
                if (GameState.pendingMode == 0x02) {
                    String label = GameView.formatCostLabel(GameState.aimValue >> 16);
                    GameState.textFont.measureText(label);
                    if (aimedX < 320-2 - Sprite.textWidth / 2) {
                        GameState.textFont.drawText(canvas, label, aimedX, aimedY + 6, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameState.textFont.drawText(canvas, label, 320-2, aimedY + 6, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else {
                int boxX = GameUtil.divFixed(GameState.minimapScale, GameState.boxCenter[0] >> 1);
                int boxY = GameUtil.divFixed(GameState.minimapScale, GameState.boxCenter[1] >> 1);
                boxX = GameUtil.toFixedC(boxX);
                boxY = GameUtil.toFixedC(boxY);

                sx = GameUtil.getHigh16(boxX) + x - GameState.minimapWidth;
                sy = GameUtil.getHigh16(boxY) + y - (GameState.minimapHeight >> 1);

                GameUtil.setColorOf(canvas, 0xFFFFFF);
                canvas.drawRect(sx - GameState.boxHalfWidth, sy - GameState.boxHalfHeight, GameState.boxHalfWidth * 2, GameState.boxHalfHeight * 2);
            }
            if (GameState.viewMode == 1) {
                // Distance between the aim target and the cursor
                GameState.textFont.setPalette(0);
                String labelStr = GameView.formatCostLabel(computeHalfDistance(GameState.aimTarget, GameState.cursorPos));
                if (x <= 320) {
                    GameState.textFont.drawText(canvas, labelStr, x - GameState.minimapWidth / 2 - 5, y - (GameState.minimapHeight >> 1) - 6, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    GameState.textFont.drawText(canvas, labelStr, 320 - 5, y - (GameState.minimapHeight >> 1) - 6, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
    }

    public static final boolean isNeutralColor(int color) {
        return color == 0 || color == -10395301 || color == -8553097 || color == -1710623
                || color == -3750211;
    }

    static void handleInput2() {
        if(((GameState.keysHeld & 0x2040) != 0)
        || ((GameState.keysHeld & 0x1010) != 0)
        || ((GameState.keysHeld & 0x404) != 0)
        || ((GameState.keysHeld & 0x900) != 0)) {
            GameState.needsRedraw =  true;
        }

        GameState.edgeTriggered = false;
        if(!GolfGame.canProcessInput()) return;

        if((GameState.keysPressed & 0x1) != 0) {
            startTurn();
            return;
        }

        if (GameState.gameState != 0) {
            return;
        }

        if((GameState.keysPressed & 0x20000) != 0) {
            GameState.toggleView = !GameState.toggleView;
        }

        if((GameState.keysPressed & 0x40000) != 0) {
            selectPreviousClub();
            GameState.dirtyFlags |= 0x02;
            GameState.selectionChanged = true;
        }
        if((GameState.keysPressed & 0x80000) != 0) {
            selectNextClub();
            GameState.dirtyFlags |= 0x02;
            GameState.selectionChanged = true;
        }

        if((GameState.keysHeld & 0x1010) != 0) {
            GameState.scrollSpeedX = 0x0F;

            if(GameState.cameraOffset <= -160) {
                if(!GameUtil.alwaysFalse(GameState.gameFlags)) {
                    GameState.edgeTriggered = true;
                    startTurn();
                    return;
                }
                GameState.scrollSpeedX = 0;
            }
        } else if((GameState.keysHeld & 0x2040) != 0) {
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

        if((GameState.keysHeld & 0x404) != 0) {
            GameState.scrollSpeedY++;
            if(GameState.scrollSpeedY > 10) GameState.scrollSpeedY = 10;
        } else if((GameState.keysHeld &0x900) != 0) {
            GameState.scrollSpeedY--;
            if(GameState.scrollSpeedY < -10) GameState.scrollSpeedY = -10;
        } else GameState.scrollSpeedY = 0;

    }

    /**
     * Plots the interpolated points along the edges between neighbouring
     * set grid cells, first along rows and then along columns.
     */
    public static void drawGridLines(Graphics canvas) {
        GameUtil.setColorOf(canvas, GameUtil.blendColor(0xCFFFFFFF,0xCF57CD23));

        for(int x = 0; x < 40; x++) {
            for (int y = 0; y < 9; y++) {
                int index = y + x * 10;
                int nextIndex = index + 1;
                if (GameState.gridFlags[index] != 0 && GameState.gridFlags[nextIndex] != 0) {
                    int rightHeight = GameState.gridHeights[nextIndex];
                    int leftHeight = GameState.gridHeights[index];
                    int diff = rightHeight - leftHeight;

                    int weight2;
                    int weight1;
                    if (diff < 0) {
                        weight2 = -diff * 200;
                        weight2 = weight2 * GameState.heightScale;
                        weight2 = weight2 & 65535;
                        weight1 = 65536 - weight2;
                    } else {
                        weight1 = diff * 200;
                        weight1 = weight1 * GameState.heightScale;
                        weight1 = weight1 & 65535;
                        weight2 = 65536 - weight1;
                    }

                    int x1 = GameState.gridScreenX[index];
                    int y1 = GameState.gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = GameState.gridScreenX[nextIndex];
                        int y2 = GameState.gridScreenY[nextIndex];
                        if (x2 != 0 || y2 != 0) {
                            int dotX = ((x1 * weight1) + (x2 * weight2));
                            int dotY = ((y1 * weight1) + (y2 * weight2));

                            dotX = dotX >> 16;
                            dotY = dotY >> 16;

                            canvas.fillRect(dotX, dotY, 1, 1);
                        }
                    }
                }
            }
        }

        for(int x = 0; x < 10; x++) {
            for (int y = 0; y < 39; y++) {
                int index = x + y * 10;
                int nextIndex = index + 10;
                if (GameState.gridFlags[index] != 0 && GameState.gridFlags[nextIndex] != 0) {
                    int rightHeight = GameState.gridHeights[nextIndex];
                    int leftHeight = GameState.gridHeights[index];
                    int diff = rightHeight - leftHeight;

                    int weight2;
                    int weight1;
                    if (diff < 0) {
                        weight2 = -diff * 200;
                        weight2 = weight2 * GameState.heightScale;
                        weight2 = weight2 & 65535;
                        weight1 = 65536 - weight2;
                    } else {
                        weight1 = diff * 200;
                        weight1 = weight1 * GameState.heightScale;
                        weight1 = weight1 & 65535;
                        weight2 = 65536 - weight1;
                    }

                    int x1 = GameState.gridScreenX[index];
                    int y1 = GameState.gridScreenY[index];
                    if (x1 != 0 || y1 != 0) {
                        int x2 = GameState.gridScreenX[nextIndex];
                        int y2 = GameState.gridScreenY[nextIndex];
                        if (x2 != 0 || y2 != 0) {

                            int dotX = ((x1 * weight1) + (x2 * weight2));
                            int dotY = ((y1 * weight1) + (y2 * weight2));

                            dotX = dotX >> 16;
                            dotY = dotY >> 16;

                            canvas.fillRect(dotX, dotY, 1, 1);
                        }
                    }
                }
            }
        }
    }

    static void handleInput() {
        switch(GameState.roundState) {
            case 1:
                GameState.panelOffset += 30;
                if (GameState.panelOffset >= 320) {
                    GameState.panelOffset = 320;
                    GameState.roundState = 2;
                    GameUtil.resetInput(2);
                }
                break;
            case 2:
                GameState.panelTimer--;

                if(((GameState.keysPressed &0x4020) != 0)) {
                    reset();
                    break;
                }

                if(!GameState.panelAutoClose) break;
                if(GameState.panelTimer < 0) {
                    GameState.roundState = 3;
                }
                break;
            case 3:
                GameState.panelOffset -= 50;
                if(GameState.panelOffset <= 0) {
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
        if (GolfGame.isOnGreen(GameState.ballPosition))
        {
            startAiming();
            return;
        }
        else
        {
            GameLogic.resetSelection(true);
        }

        // Reset scroll speeds and the camera offset.
        GameState.scrollSpeedX = 0;
        GameState.scrollSpeedY = 0;
        GameState.cameraOffset = 0;
        if (GameState.viewMode != 0) GameState.distancesReady = false;
        GameState.aimLocked = false;
        GameState.aimAngle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
        GameState.targetDirection = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
        GameState.aimCos = GameUtil.cosTable(GameState.aimAngle);
        GameState.aimSin = GameUtil.sinTable(GameState.aimAngle);
        GameState.currentAngle = GameState.aimAngle;

        GolfGame.updateWindAngle();
        if(GameState.gameState == 0) {
            GolfGame.prepareTurn();
        }
        GolfGame.setFocus(0);
        GameState.dirtyFlags |= 2;

        int windComponent = (int)(65536L * GameUtil.cosTable(GameState.windAngle*4096/360) * GameState.windStrength / 77824L);

        int sign = windComponent >= 0 ? -1 : 1;
        int unitStep = sign << 16;

        // The step opposes the wind component. Below 16384 in magnitude the divisor is 4, so
        // windComponent 10000 gives -65536 / 4 = -16384.
        int divisor = 4 - (GameUtil.abs(windComponent) >> 14);
        int step = divisor == 0? unitStep : unitStep / divisor;
        setAimStep(step);

        // Probe point 10 units from the player towards the aim point.
        GameState.copyVector(GameState.aimDelta, GameState.aimTarget);
        GameUtil.subVec(GameState.aimDelta, GameState.ballPosition);
        GameState.aimDelta[2] = 0;
        GameState.copyVector(GameState.aimProbe, GameState.aimDelta);
        GameUtil.normalizeVec(GameState.aimProbe);
        GameUtil.scaleVec(GameState.aimProbe, 655360);
        GameState.rotateVector(GameState.aimProbe, 0, -4096);
        GameUtil.addVec(GameState.aimProbe, GameState.ballPosition);

        int terrain = GolfGame.getTerrainAtPosition(GameState.aimProbe);
        if (GolfGame.isOutOfBoundsTerrain(terrain) || terrain == 4)
        {
            GameState.probeBlocked = true;
        }
        else
            GameState.probeBlocked = false;

        updateCameraFollow();

        GolfGame.finishAim();
    }

    static int getAnchor(int i) {
        return GameState.anchors[i];
    }

    /** Leaves the paused state unless the play state is 48. */
    static void restoreState() {
        if (GameState.roundState == 4) {
            if (GameState.gameState == 48) return;
            GameState.roundState = GameState.savedRoundState;
        }
    }

    static void advanceRound() {
        clearDialog();
        if (GameState.savedModeParam == 0) {
            GameState.roundStarted = true;
        }

        GolfGame.setState(GameState.savedMode);

        if ((GameState.savedModeParam == 0) || (GameState.savedModeParam == 2)) {
            resetRound();
        } else {
            startTurn();
        }

        restoreState();
        GameUtil.resetInput(1);
    }

	// rot 1 mirrors the bits of each row, 2 reverses the row order, 3 does both; anything else copies
	static void rotateTile(short[] output, int outputOffset, short[] input, int inputOffset, int rot) {
		switch (rot) {
			case 1 :
				// The inner loop runs exactly 16 times and moves the low bit of the row into
				// mirrored each time. Bit k of the input ends up as bit 15-k. Sign bits shifted in
				// by >>= are never read, because only the 16 original bits are used.
				for( int x = 0; x < 16; x++ ) {
					short mirrored = 0;
					short row = input[inputOffset + x];
					int y = 16;
					while (true) {
						int left = y;
						y = left - 1;
						if (left <= 0) {
							break;
						}
						mirrored = (short) ((short) (mirrored << 1) | row & 1);
						row >>= 1;
					}
					output[outputOffset + x] = mirrored;
				}
				break;
			case 2 :
				for( int x = 0; x < 16; x++ ) {
					output[outputOffset + x] = input[inputOffset + 16 - x - 1];
				}
				break;
			case 3 :
				for( int x = 0; x < 16; x++ ) {
					short mirrored = 0;
					short row = input[inputOffset + 16 - x - 1];
					int y = 16;
					while (true) {
						int left = y;
						y = left - 1;
						if (left <= 0) {
							break;
						}
						mirrored = (short) ((short) (mirrored << 1) | row & 1);
						row >>= 1;
					}
					output[outputOffset + x] = mirrored;
				}
				break;
			default :
				for( int y = 0; y < 16; y++ ) {
					output[outputOffset + y] = input[inputOffset + y];
				}
				break;
		}
	}

	public static void drawTile(int line, int module, int x, int width) {
		int halfLine = line >> 1;
		int y = line + 144;
		int sourceRow = halfLine % 16;
		int layer = GameState.teamFlags[GameState.currentTeam] == 0 ? 1 : 0;
		GameCanvas.drawImageRegion(GameState.tileLayer, GameState.groundSheet.getModuleImage(module, layer), 0, sourceRow, width, 1, 0, x, y, 0);
	}

	static void drawText( String text, int x, int y, int width, int height, int color, int anchor ) {
		GameState.drawTextBox( text, x, y, width, anchor );
	}

	public static void drawOverlay( Graphics g, int prev_center_x, int prev_center_z ) {
	}

	static void setPackedCoord(int x) {
		GameState.packedCoord = 0xffff & x;
		GameState.packedCoord |= GameState.packedCoord << 16;
	}

	public static void drawFrame(Graphics g2d) {
		if (GameState.gameState == 48) {
			updateOverlayState(GameState.overlayState);
		}
		int cameraX = GameUtil.getHigh16(GameState.cameraPos[0]);
		int cameraY = GameUtil.getHigh16(GameState.cameraPos[1]);
		scrollViewport(cameraX, cameraY);
		drawScrollingBackground(g2d);
		GameUtil.setClipRect(g2d, 0, 0, 320, 214);
		drawObjectsInView(g2d, 0, 0, cameraX, cameraY, 320, 214);
		int viewX = GameUtil.toFixedC(cameraX);
		int viewY = GameUtil.toFixed16(cameraY);
		if( GameState.gameState == 0 ) {
			skipFrame(false, viewX, viewY, 6, 6);
			drawPlaceholder(g2d, 6, 6);
			drawOverlay( g2d, 6, 6 );
		}
		GameState.markerX = 0 - GameUtil.toInt16(GameState.cameraPos[0] - GameState.cupPosition[0]);
		GameState.markerY = 0 - GameUtil.toIntFixed(GameState.cameraPos[1] - GameState.cupPosition[1]);
		GameState.markerFlags &= ~1;
		if (GameState.markerX >= 0 && GameState.markerY >= 0 && GameState.markerX < 320 && GameState.markerY < 214) {
			GameState.markerFlags |= 1;
		}
		int shooterX = GameUtil.toInt16(GameState.shooterPos[0]) - viewX;
		int shooterY = GameUtil.toIntFixed(GameState.shooterPos[1]) - viewY;
		int aimX = GameUtil.toInt16(GameState.aimTarget[0]) - viewX;
		int aimY = GameUtil.toIntFixed(GameState.aimTarget[1]) - viewY;
		int aimHigh = GameState.aimValue >> 16;
		int surface = GolfGame.getTerrainAtPosition(GameState.aimTarget);
		if (surface != 4 && !GolfGame.isOutOfBoundsTerrain(surface)) {
			if( GameState.gameState == 0 || GameState.gameState == 2 ) {
				drawAimArc(g2d);
			}
		} else if( GameState.gameState == 0 ) {
			GameUtil.setColorOf(g2d, 16711680);
			g2d.drawLine(shooterX, shooterY, aimX, aimY);
		}
		boolean showName = GameState.gameState == 17 || GameState.gameState == 19 || GameState.gameState == 48;
		if (!GameUtil.alwaysFalse3(GameState.hudMode) || GameState.gameState == 48) {
			for (int item = 0; item < 2; item++) {
				if (GameState.currentPlayer != item && GameUtil.maskBits(item) != 10 && !GameUtil.hasFlag28(item)) {
					int cx = GameUtil.toInt16(GameState.savedX[item]) - viewX;
					int cy = GameUtil.toIntFixed(GameState.savedY[item]) - viewY;
					GameState.sprites[21].paintFrame(g2d, 1, cx, cy, 0, 0, 0);
				}
			}
			int ballX = GameUtil.toInt16(GameState.ballPosition[0]) - viewX;
			int ballY = GameUtil.toIntFixed(GameState.ballPosition[1]) - viewY;
			if( GameState.gameState != 0 ) {
				GameState.sprites[21].paintFrame(g2d, 0, ballX, ballY, 0, 0, 0);
			}
			if (showName) {
				if( GameState.gameState == 17 ) {
					GameState.textFont.setPalette(--GameState.blinkCounter % 2);
				}
				if( !GolfGame.isOutOfBounds( GameState.ballPosition ) ) {
					String name = GolfGame.getSlotName(GameState.currentPlayer);
					drawLabel(g2d, GameState.textFont, name, ballX, ballY, 8, 17, 12, 3);
				}
				GameState.textFont.setPalette( 0 );
			}
		}
		if (GameState.gameState == 0 ) {
			GolfGame.setClubTierFor( GameState.currentClub );
			String target = GolfGame.isOutOfBoundsTerrain( surface ) ? GameUtil.getString(159) : GameUtil.getString(105 + GolfGame.getTerrainType( surface ));
			boolean travel = surface == 4 || GolfGame.isOutOfBoundsTerrain( surface ) || GameState.specialTarget;
			if ( travel ) {
				GameUtil.drawIfVisible(2, g2d, aimX, aimY);
				if( GameState.specialTarget ) {
					target = GameUtil.getString(170);
				}
			} else {
				GameUtil.drawIfVisible(11, g2d, aimX, aimY);
			}
			int colr = travel ? 0 : 12;
			int face = travel ? 2 : 1;
			String clubName = GameUtil.getString(115 + GameState.currentClub);
			GameState.textFont.measureText( target );
			int halfWidth = Sprite.textWidth / 2;
			int textX = aimX;
			int anchor = 17;
			// keep the label inside the screen edges
			if (textX + halfWidth > 318) {
				textX = 318;
				anchor = 24;
			} else if (textX - halfWidth < 4) {
				textX = 4;
				anchor = 20;
			}
			GameState.textFont.measureText( target );
			Sprite font = GameState.textFont;
			GameUtil.drawTextColored(g2d, font, clubName, textX, aimY + 33 + Sprite.textHeight + 6, anchor, colr, face);
			if( !travel ) {
				face = 7;
			}
			GameUtil.drawTextColored(g2d, GameState.textFont, target, textX, aimY + 33, anchor, colr, face);
		}
		if ( GolfGame.hasMarker( GameState.currentPlayer ) ) {
			updateMarker();
			drawMarker(g2d, GameState.markerDrawX, 112);
		}
		if ((GameState.gameState == 0 || GameState.gameState == 11 || GameState.gameState == 19 || GameState.gameState == 2)
				&& !GameUtil.hasFlag28( GameState.currentPlayer )) {
			if (66 > 39) {
				int shadowSprite = 39;
			}
			drawCenteredSprite(g2d, 39, shooterX + 1, shooterY + 1);
			drawCenteredSprite(g2d, 27, shooterX, shooterY);
			GameState.cursorSprite = 27;
		}
		if (GameState.gameState == 5) {
			drawActiveObjects(g2d, viewX, viewY);
			if ( GameState.trailIndex < GameState.trailLength ) {
				int[] point = GameState.trail[GameState.trailIndex];
				int liftX = - ( point[2] >> 1 );
				int liftY = point[2];
				int airX = GameUtil.toInt16(point[0] - liftX) - viewX;
				int airY = GameUtil.toIntFixed(point[1] + liftY) - viewY;
				int groundX = GameUtil.toInt16(point[0]) - viewX;
				int groundY = GameUtil.toIntFixed(point[1]) - viewY;
				int halfHeight = point[2] >> 16 >> 1;
				if (point[2] >> 16 > 0 && GameState.trailIndex < GameState.trailVisibleEnd ) {
					drawCenteredSprite(g2d, 38, airX, airY);
				} else if( GameState.trailIndex < GameState.trailVisibleEnd ) {
					drawCenteredSprite(g2d, 39, groundX + 1, groundY + 1);
				}
				if( GameState.trailIndex < GameState.trailVisibleEnd ) {
					int scale = computeScale(halfHeight, 1);
					if( GameState.trailAnimEnd == 0 || GameState.trailIndex < GameState.trailAnimEnd ) {
						GameState.animFrame = (GameState.animFrame + 1) % 3;
					}
					drawBarAt(g2d, scale, groundX, groundY);
				}
				int focusX = point[0];
				int focusY = point[1] - point[2];
				if( GameState.trailIndex == 0 ) {
					CameraController.centerCameraOn(focusX, focusY);
				}
				else if( GameState.trailIndex < GameState.trailScrollEnd ) {
					GameState.scrollSpeed++;
					if( GameState.scrollSpeed > 768 ) {
						GameState.scrollSpeed = 768;
					}
					centerCameraOn(focusX, focusY);
				}
				drawTargetPanel(g2d, 262, 57);
			}
		}
		GameUtil.setClipRect(g2d, 0, 0, 320, 240);
		GameLogic.drawHeaderBar(g2d);
		if ( GameState.gameState == 48 ) {
			GameUtil.setColorOf(g2d, -56798);
			g2d.drawLine(10, 10, 25, 10);
			g2d.drawLine(10, 10, 10, 25);
			g2d.drawLine(310, 10, 295, 10);
			g2d.drawLine(310, 10, 310, 25);
			g2d.drawLine(310, 204, 295, 204);
			g2d.drawLine(310, 204, 310, 189);
			g2d.drawLine(10, 204, 25, 204);
			g2d.drawLine(10, 204, 10, 189);
		} else {
			drawTitleBar(g2d, 160, 5);
		}
		GolfGame.drawWind(g2d, (GameState.windDirection * 10 + 225) / 450 & 7);
		if (GameState.gameState == 5 && GameState.scrollHintVisible) {
			GameState.sprites[19].paintFrame(g2d, 8, 296, 190, 0, 0, 0);
			if (GameState.scrollX == 0 && GameState.scrollY == 0) {
				GameState.sprites[19].paintFrame(g2d, 9, 296, 190, 0, 0, 0);
				GameState.scrollYArrow = null;
				GameState.scrollXArrow = null;
			} else {
				int verticalArrow = -1;
				if (GameState.scrollY > 0) {
					verticalArrow = 1;
				}
				if (GameState.scrollY < 0) {
					verticalArrow = 0;
				}
				if (verticalArrow != -1) {
					if (GameState.scrollYArrow == null) {
						GameState.scrollYArrow = new Cursor();
						GameState.scrollYArrow.attachSequence(GameState.sprites[19], verticalArrow);
						GameState.scrollYArrow.setPosition(296, 190);
					}
					GameState.scrollYArrow.paint(g2d);
					if (GameState.scrollYArrow.isAtSequenceEnd()) {
						GameState.scrollYArrow = null;
					} else {
						GameState.scrollYArrow.advance(GameState.frameTime);
					}
				}
				int horizontalArrow = -1;
				if (GameState.scrollX > 0) {
					horizontalArrow = 2;
				}
				if (GameState.scrollX < 0) {
					horizontalArrow = 3;
				}
				if (horizontalArrow != -1) {
					if (GameState.scrollXArrow == null) {
						GameState.scrollXArrow = new Cursor();
						GameState.scrollXArrow.attachSequence(GameState.sprites[19], horizontalArrow);
						GameState.scrollXArrow.setPosition(296, 190);
					}
					GameState.scrollXArrow.paint(g2d);
					if (GameState.scrollXArrow.isAtSequenceEnd()) {
						GameState.scrollXArrow = null;
					} else {
						GameState.scrollXArrow.advance(GameState.frameTime);
					}
				}
			}
		}
		drawTopBar(g2d);
		drawCursorHint(g2d);
		GameLogic.drawMessage(g2d);
		if( GameState.pointerEnabled && GolfGame.isPointerActive() ) {
			GameLogic.drawCursor(g2d, GameState.markerDrawX - GameState.markerWidth / 2 + 5, 112 + GameState.markerHeight / 2 + 10);
		}
		if( GameState.itemChanged ) {
			GolfGame.drawClubPanel( g2d );
			GameState.itemChanged = !GameState.itemChanged;
		}
	}

	static void addListEntry(int type, int value) {
		int slot = 0;
		while (slot < 32) {
			if (GameState.effects[GameUtil.packIndex(slot, 1)] != 0) {
				slot++;
				continue;
			}
			GameState.effects[GameUtil.packIndex(slot, 0)] = type;
			GameState.effects[GameUtil.packIndex(slot, 1)] = 1;
			GameState.effects[GameUtil.packIndex(slot, 2)] = 0;
			GameState.effects[GameUtil.packIndex(slot, 3)] = GameUtil.addSlot(22, value, 0, 0);
			break;
		}
	}

	static void updateMarker() {
		GameState.markerTimer--;
		if ((GameState.markerFlags & 2) != 0 && GameState.markerTimer <= 0) {
			int left = GameState.markerX - 5;
			int top = GameState.markerY - 16;
			boolean blocked = (GameState.markerFlags & 1) != 0 && overlapsView(left, top, 10, 32);
			if (GameState.pointerMode == 1) {
				int viewX = GameUtil.toFixedC(GameUtil.getHigh16(GameState.cameraPos[0]));
				int viewY = GameUtil.toFixed16(GameUtil.getHigh16(GameState.cameraPos[1]));
				if (GameState.gameState != 48) {
					int aimX = GameUtil.toInt16(GameState.aimTarget[0]) - viewX;
					int aimY = GameUtil.toIntFixed(GameState.aimTarget[1]) - viewY;
					blocked = blocked || overlapsView(aimX - 10, aimY - 6 + 26, 20, 12);
				}
				for (int player = 0; player < 2 && !blocked; player++) {
					if (GameState.currentPlayer != player && GameUtil.maskBits(player) != 10 && !GameUtil.hasFlag28(player)) {
						blocked = overlapsView(GameUtil.toInt16(GameState.savedX[player]) - viewX - 3, GameUtil.toIntFixed(GameState.savedY[player]) - viewY - 3, 6, 6);
					}
				}
				if (!blocked) {
					blocked = overlapsView(GameUtil.toInt16(GameState.ballPosition[0]) - viewX - 3, GameUtil.toIntFixed(GameState.ballPosition[1]) - viewY - 3, 6, 6);
				}
			}
			if (blocked) {
				GameState.markerState = 3;
				GameState.markerTimer = 6;
			} else {
				GameState.markerState = 1;
				GameState.markerTimer = 6;
			}
			GameState.markerFlags &= ~2;
		}
		switch (GameState.markerState) {
			case 1:
				GameState.markerDrawX = 318;
				GameState.markerState = 2;
				GameState.markerTimer = 6;
				break;
			case 3:
				GameState.markerDrawX = GameUtil.viewOffset();
				GameState.markerState = 0;
				break;
			default:
				break;
		}
	}

	// tries up to five rotation steps per call and keeps the one landing closest to the target direction
	static void refineAim() {
		for (int i = 0; i < 5 && GameState.searchStep <= GameState.searchSteps; i++) {
			GameState.copyVector(GameState.tempVec, GameState.bestAim);
			GameUtil.subVec(GameState.tempVec, GameState.shooterPos);
			GameUtil.rotateVec(GameState.tempVec, GameState.searchStep);
			GameUtil.addVec(GameState.tempVec, GameState.shooterPos);
			GameState.shotOutcome = GolfGame.simulateShotTowards(GameState.shotType, GameState.shotPower, GameState.shotResult, GameState.shooterPos, GameState.tempVec, false, false, false, false, false, false, 9829);
			if (GameState.shotOutcome == 3) {
				GameState.bestStep = GameState.searchStep;
				break;
			}
			GameState.copyVector(GameState.landingPos, GameState.trail[GameState.trailLength - 1]);
			GameUtil.subVec(GameState.landingPos, GameState.shooterPos);
			GameState.copyVector(GameState.workVec, GameState.aimCandidates[0]);
			GameUtil.subVec(GameState.workVec, GameState.shooterPos);
			GameState.targetAngle = GameUtil.angleOf(GameState.workVec[0], GameState.workVec[1]);
			GameState.landingAngle = GameUtil.angleOf(GameState.landingPos[0], GameState.landingPos[1]);
			int difference = GameUtil.angleDistance(GameState.landingAngle - GameState.targetAngle);
			if (difference < GameState.bestAngleDiff) {
				GameState.bestStep = GameState.searchStep;
				GameState.bestAngleDiff = difference;
			}
			GameState.searchStep++;
		}
		if (GameState.shotOutcome == 3 || GameState.searchStep >= GameState.searchSteps) {
			GameUtil.subVec(GameState.bestAim, GameState.shooterPos);
			GameUtil.rotateVec(GameState.bestAim, GameState.bestStep);
			GameUtil.addVec(GameState.bestAim, GameState.shooterPos);
			GameState.aiState = 3;
		}
	}

	public static void updateScrollInput() {
		if ((GameState.keysHeld & 0x404) != 0) {
			if (GameState.scrollX < 4) {
				GameState.scrollX++;
			}
		} else if ((GameState.keysHeld & 0x900) != 0 && GameState.scrollX > -4) {
			GameState.scrollX--;
		}
		if ((GameState.keysHeld & 0x1010) != 0) {
			if (GameState.scrollY > -4) {
				GameState.scrollY--;
			}
		} else if ((GameState.keysHeld & 0x2040) != 0 && GameState.scrollY < 4) {
			GameState.scrollY++;
		}
	}

	// the background buffer wraps at 336x256, so the view is copied in up to four pieces
	static void drawScrollingBackground(Graphics graphics) {
		GameState.bgGraphics = graphics;
		int buffer_x = GameUtil.shl4(GameState.bufferTileX);
		int buffer_y = GameUtil.shl4(GameState.bufferTileY);
		int x = buffer_x + (GameState.viewX - GameState.viewTileX * 16) * 16 / 16;
		int y = buffer_y + (GameState.viewY - GameState.viewTileY * 16) * 16 / 16;
		if (x > 336) {
			x -= 336;
		}
		if (y > 256) {
			y -= 256;
		}
		boolean single_x = !(x >= buffer_x && x > 16);
		boolean single_y = !(y >= buffer_y && y > 42);
		if (single_x) {
			if (single_y) {
				drawImageAt(0, 0, 320, 214, 0 - x, 0 - y);
			} else {
				int split_y = 256 - y;
				drawImageAt(0, 0, 320, split_y, 0 - x, 0 - y);
				drawImageAt(0, split_y, 320, 214 - split_y, 0 - x, split_y);
			}
		} else if (single_y) {
			int split_x = 336 - x;
			drawImageAt(0, 0, split_x, 214, 0 - x, 0 - y);
			drawImageAt(split_x, 0, 320 - split_x, 214, split_x, 0 - y);
		} else {
			int split_x = 336 - x;
			int split_y = 256 - y;
			drawImageAt(0, 0, split_x, split_y, 0 - x, 0 - y);
			drawImageAt(split_x, 0, 320 - split_x, split_y, split_x, 0 - y);
			drawImageAt(0, split_y, split_x, 214 - split_y, 0 - x, split_y);
			drawImageAt(split_x, split_y, 320 - split_x, 214 - split_y, split_x, split_y);
		}
		GameState.bgGraphics = null;
	}

	public static void drawTerrainGrid(Graphics graphics) {
		GameUtil.setClipRect(graphics, 0, 0, 320, 214);
		GameLogic.drawBackground(graphics, 144);
		updateSpriteHeights();
		if (GameState.gameState != 0) {
			return;
		}
		projectGrid();
		// grid is 10 points wide and 40 deep; draw the horizontal then the vertical segments
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 9; col++) {
				int from = col + row * 10;
				int to = from + 1;
				int color = GameState.gridColor[from];
				int toColor = GameState.gridColor[to];
				if (color != 0 && toColor != 0) {
					int x1 = GameState.gridScreenX[from];
					int y1 = GameState.gridScreenY[from];
					if (x1 != 0 || y1 != 0) {
						int x2 = GameState.gridScreenX[to];
						int y2 = GameState.gridScreenY[to];
						if (x2 != 0 || y2 != 0) {
							GameUtil.setColorOf(graphics, color);
							graphics.drawLine(x1, y1, x2, y2);
						}
					}
				}
			}
		}
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 39; row++) {
				int from = col + row * 10;
				int to = from + 10;
				int color = GameState.gridColor[from];
				int toColor = GameState.gridColor[to];
				if (color != 0 && toColor != 0) {
					int x1 = GameState.gridScreenX[from];
					int y1 = GameState.gridScreenY[from];
					if (x1 != 0 || y1 != 0) {
						int x2 = GameState.gridScreenX[to];
						int y2 = GameState.gridScreenY[to];
						if (x2 != 0 || y2 != 0) {
							GameUtil.setColorOf(graphics, color);
							graphics.drawLine(x1, y1, x2, y2);
						}
					}
				}
			}
		}
	}

	public static void drawMapExtras(Graphics graphics) {}

	// vertical gradient in 2-pixel bands; only the red and green channels are stepped
	static void fillGradient(Graphics graphics, int x, int y, int width, int height, int endColor, int startColor) {
		int steps = height / 2;
		int redStep = ((endColor >> 16 & 0xff) - (startColor >> 16 & 0xff)) / steps;
		int greenStep = ((endColor >> 8 & 0xff) - (startColor >> 8 & 0xff)) / steps;
		graphics.setClip(x, y, width, height);
		for (int step = 0; step <= steps; step++) {
			GameUtil.setColorOf(graphics, startColor + (step * redStep << 16) + (step * greenStep << 8));
			graphics.fillRect(x, y + step * 2, width, 2);
		}
		graphics.setClip(0, 0, 320, 240);
	}

	static void updateAimProjection() {
		int[] projected = GameState.projectedVec;
		int[] work = GameState.workVec;
		int reach = GameUtil.distInt(GameState.ballPosition, GameState.shooterPos) / 5;
		if (reach > 3) {
			reach = 3;
		}
		GameState.aimSpriteInner = 30 + reach;
		GameState.aimSpriteOuter = 34 + reach;
		GameState.shooterPos[2] = sampleHeight(GameState.shooterPos[0], GameState.shooterPos[1]);
		work[0] = GameState.shooterPos[0];
		work[1] = GameState.shooterPos[1];
		work[2] = GameState.shooterPos[2];
		GameUtil.transformPoint(projected, work, GameState.viewMatrix);
		GameUtil.projectPoint(work, projected);
		GameState.aimScreenX = work[0];
		GameState.aimScreenY = work[1];
		if (GameState.gameState != 5) {
			int dx = GameState.ballPosition[0] - GameState.aimTarget[0];
			int dy = GameState.ballPosition[1] - GameState.aimTarget[1];
			int lastHeight = 0;
			for (int step = 23; step >= 0; step--) {
				work[0] = GameState.aimTarget[0] + dx * step / 24;
				work[1] = GameState.aimTarget[1] + dy * step / 24;
				int height = sampleHeight(work[0], work[1]);
				if (height != 0) {
					lastHeight = height;
				}
				work[2] = lastHeight;
				GameUtil.transformPoint(projected, work, GameState.viewMatrix);
				GameUtil.projectPoint(work, projected);
				GameState.aimLineX[step] = work[0];
				GameState.aimLineY[step] = work[1];
			}
		}
	}

	static void applyAiAim() {
		GameState.tick++;
		GameState.shotTicks++;
		if (GameState.shotOutcome == 2 || GameState.shotOutcome == 1) {
			GameState.tick += 2;
			GameState.shotTicks = 2;
		}
		if (GameState.autoPlay) {
			initMoveSequence();
			return;
		}
		GameState.copyVector(GameState.aimTarget, GameState.bestAim);
		if (GameState.shotType == 1) {
			GolfGame.setGolferPose(8);
		} else {
			GolfGame.setSwingPose(GameState.shotEffect);
		}
		GolfGame.setState(2);
		GameState.aiming = false;
	}

	static void selectPreviousClub() {
		GameState.itemChanged = true;
		int item = GameState.currentClub;
		do {
			item--;
			if (item < GolfGame.getMinClub()) {
				item = 10;
			}
		} while (GolfGame.isClubUnavailable(item));
		GolfGame.selectClub(item);
		GolfGame.updateTargetPower();
		GolfGame.updateTier(item);
	}

	static void sortByPriority() {
		for (int last = GameState.visibleCount - 1; last >= 0; last--) {
			for (int k = 1; k <= last; k++) {
				// Bubble sort of the visible indexes, ascending by field 5 of each object. The
				// strict > keeps equal entries in their order, and objects itself is never moved.
				if (GameState.objects[GameState.visibleObjects[k - 1]][5] > GameState.objects[GameState.visibleObjects[k]][5]) {
					int swap = GameState.visibleObjects[k - 1];
					GameState.visibleObjects[k - 1] = GameState.visibleObjects[k];
					GameState.visibleObjects[k] = swap;
				}
			}
		}
	}

	static boolean tryAimCandidate(int force, int variant, int candidate, int shotType, int shotPower) {
		int result = searchMoveSpeed(GameState.shooterPos, GameState.aimCandidates[candidate], force << 16, shotType, shotPower, variant);
		GameState.simulationCount++;
		GameState.copyVector(GameState.landingPos, GameState.trail[GameState.trailLength - 1]);
		if (GameState.shotOutcome != 2 && GameState.shotOutcome != 1) {
			int landing = GolfGame.getTerrainAtPosition(GameState.landingPos);
			if (landing == 3) {
				return false;
			}
			int distance = GameUtil.distInt(GameState.cupPosition, GameState.landingPos);
			if (GameState.bestDistance > distance) {
				GameState.bestDistance = distance;
				GameState.shotPower = shotPower;
				GameState.shotType = shotType;
				GameState.shotResult = result;
				GameState.bestFound = true;
				GameState.copyVector(GameState.bestAim, GameState.aimCandidates[candidate]);
				if (landing == 1 || landing == 2) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

  // The message box: showMessage opens it (state 1, width 1), drawMessage draws it and steps it
  // here. Opening doubles the width up to 320 (state 2, open). An open box with a positive
  // messageTimeout closes when the count runs out (0 keeps it open until clearDialog). Closing
  // (state 3) halves the width back to 1, then the box is hidden (state 4).
  static void updateTransition() {
    switch (GameState.messageState) {
    case 1:
      GameState.messageWidth = GameUtil.minInt(320, GameState.messageWidth << 1);
      if (GameState.messageWidth == 320) {
        GameState.messageState = 2;
      }
      break;
    case 2:
      if (GameState.messageTimeout > 0 && --GameState.messageTimeout == 0) {
        GameState.messageState = 3;
      }
      break;
    case 3:
      GameState.messageWidth >>= 1;
      if (GameState.messageWidth <= 1) {
        GameState.messageState = 4;
      }
      break;
    }
  }

  static boolean isMessageShown() {
    return GameState.messageState != 0 && GameState.messageState != 4;
  }

  // Starts closing the message box, if one is shown.
  static void clearDialog() {
    if (isMessageShown()) {
      GameState.messageState = 3;
    }
  }

  // Drops the overlays at once: the message box and the round panel (handleInput's roundState).
  // GameView calls it before the pause menu, handleInput when the panel is dismissed by key.
  static void reset() {
    GameState.messageState = 0;
    GameState.roundState = 0;
  }

  // Switches to the free camera (screen mode 1: GolfGame.update runs clampCameraPosition and
  // updateScrollInput, GolfGame.paint draws drawFrame). Key '0' (bit 1) or turning the view past
  // +-160 in handleInput2 comes here, as does prepareScreen; the free camera's own key '0' leaves
  // it again through advanceRound, which clears freeCameraMode.
  static void startTurn() {
    GameState.freeCameraMode = true;
    GolfGame.setScreenMode(1);
  }

  // Half the ground distance (16.16) shown on depth line `line` of the 102-line ground band
  // (drawTileStrips writes line 0 to the bottom row 213, line 101 to the horizon row 112). The
  // ground is 102 - line rows below the horizon; with the eye 8 units up and projectPoint's focal
  // length of 128 it lies 8 * 128 / (102 - line) units away. Callers double the scaled ray (<< 1).
  static int columnRayLength(int line) {
    return (8 * 128 / 2 << 16) / (102 - line);
  }

  // Keeps a grid cell's level inside the unsigned byte range of tileHeights and above 0, since a
  // level of 0 marks a cell that is not drawn and updateTileHeights never revives it.
  static int clampHeight(int level) {
    return level < 1 ? 1 : level > 255 ? 255 : level;
  }

  // Keeps the signed 16.16 step resetRound derives from the wind across the aim line.
  static void setAimStep(int step) {
    GameState.aimStep = step;
  }

  // drawFrame calls this in mode 48 with overlayState, a value no code sets or reads elsewhere;
  // nothing drawn after it depends on it, so there is nothing to update.
  static void updateOverlayState(int state) {
  }

  // drawTerrainGrid's colours: a cell of the ground grid that updateSpriteHeights marked (gridFlags
  // 1) gets the colour drawGridLines plots the grid in; other cells 0, which drawTerrainGrid skips.
  static void projectGrid() {
    if (GameState.gridColor == null) {
      GameState.gridColor = new int[400];
    }
    for (int cell = 0; cell < 400; cell++) {
      GameState.gridColor[cell] = GameState.gridFlags[cell] != 0 ? GameUtil.blendColor(0xCFFFFFFF, 0xCF57CD23) : 0;
    }
  }

  // Their only caller, resolveShotEnd (a shot-end step), is itself called from nowhere, so nothing
  // relies on them: they do nothing.
  static void rewindStroke() {
  }

  static void resetBallView() {
  }
}
