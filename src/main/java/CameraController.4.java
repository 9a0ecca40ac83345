import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CameraController {
    static void prepareScreen(boolean copyTarget) {
        // Entering mode 48 again must not overwrite the saved mode with 48 itself, or the mode to
        // return to would be lost.
        if (GameState.gameMode != 48) {
            GameState.savedMode = GameState.gameMode;
            GameState.savedModeParam = GameState.modeParam;
        }
        resetPending(false);
        ActionEngine.setMode(48);
        // modeParam is read after setMode(48). A value of 1 skips starting a turn.
        if (GameState.modeParam != 1) {
            startTurn();
        }
        GameState.viewFlag = 1;
        if (copyTarget) {
            // copyVector takes the destination first, so this stores targetPos into savedTarget.
            GameState.copyVector(GameState.savedTarget, GameState.targetPos);
        }
        pauseState();
        clearDialog();
    }

    public static void initSpriteArrays() {
        // Only missing arrays are allocated. Existing ones keep their length and contents.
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
        GameUtil.setClipRect(GameState.mapGraphics, 0, 0, 336, 256);
        int angle = GameState.headingOverride ? GameState.overrideHeading : GameState.heading;
        GameState.viewDir[0] = GameUtil.cos(angle) << 4;
        GameState.viewDir[1] = -GameUtil.sin(angle) << 4;
        GameState.viewDir[2] = 0;
        long halfFovSin = GameUtil.sin(750);
        long halfFovCos = GameUtil.cos(750);
        GameState.copyVector(GameState.leftRay, GameState.viewDir);
        GameState.rotateVector(GameState.leftRay, (int) halfFovCos, (int) (-halfFovSin));
        GameState.copyVector(GameState.rightRay, GameState.viewDir);
        GameState.rotateVector(GameState.rightRay, (int) halfFovCos, (int) halfFovSin);
        GameState.copyVector(GameState.tempVector, GameState.viewDir);
        // A negative scale places the camera behind the player along the view direction.
        GameUtil.scaleVector(GameState.tempVector, -2228224);
        GameUtil.setVector(GameState.cameraPos, GameState.playerPos[0] + GameState.tempVector[0], GameState.playerPos[1] + GameState.tempVector[1], 0);
        int start = 0;
        int columnsLeft = 102;
        for (int column = 0; column < 102; column++) {
            int rayScale = columnRayLength(column);
            columnsLeft--;
            GameState.copyVector(GameState.rayVector, GameState.leftRay);
            GameUtil.scaleVector(GameState.rayVector, rayScale);
            int originX = (GameState.rayVector[0] << 1) + GameState.cameraPos[0] >> 16;
            int originY = (GameState.rayVector[1] << 1) + GameState.cameraPos[1] >> 16;
            int sweep = 0;
            int sweepStep = 1536000;
            // Rows run from 64 down to 0 while the sweep grows. Row 64 gets sweep angle 0 and row
            // 0 gets 64 * 1536000 >> 16 = 1500, which is twice the 750 that each edge ray is
            // turned by.
            for (int row = 64; row >= 0; row--) {
                long rayX = (long) GameState.rayVector[0] << 1;
                long rayY = (long) GameState.rayVector[1] << 1;
                int sweepAngle = sweep >> 16;
                long cosA = GameUtil.cos(sweepAngle);
                long sinA = GameUtil.sin(sweepAngle);
                // sin and cos carry 12 fraction bits, hence the >> 12 after rotating the doubled
                // ray. The final >> 16 gives the integer coordinates passed to tileAt.
                setTile(column, row,
                        ActionEngine.tileAt(GameState.cameraPos[0] + (int) (rayX * cosA - rayY * sinA >> 12) >> 16,
                        GameState.cameraPos[1] + (int) (rayY * cosA + rayX * sinA >> 12) >> 16));
                sweep += sweepStep;
            }
        }
        renderLightmap();
        prepareSpriteDistances();
        drawTileStrips();
        GameState.mapReady = true;
        // An override heading applies to one render only.
        GameState.headingOverride = false;
    }

    public static void setTile(int column, int row, int tile) {
        // The layout is column-major with 65 entries per column, matching the 65 rows per column
        // filled in renderMapView. The byte cast keeps only the low 8 bits of the tile.
        GameState.visibleTiles[column * 65 + row] = (byte) tile;
    }

    static void setSelection(Sprite sprite, int frame) {
        GameState.selectedSprite = sprite;
        GameState.selectedFrame = frame;
    }

    static void drawTitleBar(Graphics graphics, int x, int y) {
        GameState.titleBox.setPosition(x, y);
        GameState.titleBox.paint(graphics);
        GameState.smallFont.drawString(graphics, GameUtil.getText(169), x, y + 15, 17);
    }

    public static void remapTiles(short[] tiles) {
        Hashtable combined = new Hashtable();
        int added = 0;
        int baseCount = tiles.length;
        int cellCount = GameState.mapWidth * GameState.mapHeight;
        GameState.tileRemap = new short[GameState.baseTiles.length];
        for (int cell = 0; cell < GameState.tileRemap.length; cell++) {
            // -1 marks a cell with no tile. It stays -1 for an empty base cell whether or not the
            // cell has an overlay.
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
                    // The key holds the overlay rotation in bits 30-31, the base rotation in
                    // 28-29, the overlay id from bit 14 and the base id in the low bits. Overlay
                    // rotation 1, base rotation 2, overlay 5 and base 7 give 0x60014007. The
                    // decoding below reads both ids as 14-bit fields, so they must stay under
                    // 16384.
                    Integer key = new Integer(overlayRotation << 30 | baseRotation << 28
                            | (overlay & 0xffff) << 14 | base & 0xffff);
                    if (!combined.containsKey(key)) {
                        // Merged tiles are numbered after the existing ones, so the first new
                        // combination gets index baseCount. Cells with the same base, overlay and
                        // rotations share one index.
                        int newIndex = baseCount + added;
                        combined.put(key, new Integer(newIndex & 0xffff));
                        GameState.tileRemap[cell] = (short) newIndex;
                        added++;
                    } else {
                        Integer existing = (Integer) combined.get(key);
                        GameState.tileRemap[cell] = (short) (existing.intValue() & 0xffff);
                    }
                    key = new Integer(overlayRotation << 30 | overlay & 0xffff);
                    // overlayIndex is keyed without the base tile, and overlayCount is not reset
                    // here, so its numbering continues across calls.
                    if (!GameState.overlayIndex.containsKey(key)) {
                        GameState.overlayIndex.put(key, new Integer(GameState.overlayCount & 0xffff));
                        GameState.overlayCount++;
                    }
                }
            }
        }
        // tileRemap took its length from baseTiles above. From here on, only tileRemap describes
        // the cells.
        GameState.baseTiles = null;
        ActionEngine.ensureTileCapacity(tiles, added + baseCount);
        // An array's length cannot change, so newLength equals baseCount and index - newLength
        // runs from 0 to added - 1.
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
        // Every merged frame is written before the images are committed.
        GameState.tileSprite.commitImages();
    }

    public static final boolean isNotDefaultColor(int color, boolean alternate) {
        // The result is false only when color equals the default of the chosen mode. Neither
        // default is 0, so the zero test never changes the result.
        return alternate ? color == 0 || color != -1710623 : color == 0 || color != -10395301;
    }

    static void findNextWaypoint() {
        // hit[0] == 1 reports a blocked leg, and hit[1] holds the object that blocked it.
        int[] hit = new int[10];
        GameState.hitObject = -1;
        GameState.pathBlocked = false;
        // With fewer than two waypoints the loop does not run, so the path stays unblocked and
        // hitObject stays -1.
        for (int i = 0; i < GameState.waypointCount - 1; i++) {
            GameState.copyVector(GameState.scratchVector, GameState.waypoints[i + 1]);
            ActionEngine.traceSegment(hit, GameState.waypoints[i], GameState.scratchVector);
            GameState.pathBlocked = hit[0] == 1;
            if (GameState.pathBlocked) {
                GameState.hitObject = hit[1];
                // An object whose field 3 is 1 does not block, but the search still ends at the
                // first leg that hit something.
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
        // Base pixels are copied so that rotating and blending do not change the stored base
        // frame. A base pixel with zero alpha marks the image as transparent and is left
        // unblended. Only the low byte of each overlay pixel is used as the shade. 256 pixels make
        // one 16 by 16 frame.
        int[] pixels = null;
        boolean transparent = false;
        int[] copy = new int[256];
        System.arraycopy(sprite.getPixels(baseFrame, 0), 0, copy, 0, 256);
        pixels = copy;
        int[] overlay = GameState.overlaySprite.getPixels(overlayFrame, 0);
        rotatePixels(pixels, baseRotation & 3);
        rotatePixels(overlay, overlayRotation & 3);
        for (int p = 0, count = 256; p < count; p++) {
            int offset = 0;
            int shade = overlay[p + offset];
            if ((pixels[p + offset] & 0xff000000) == 0) {
                transparent = true;
            } else {
                pixels[p + offset] = blendColor(pixels[p + offset], shade & 0xff);
            }
        }
        sprite.frames[0][frameIndex] = Image.createRGBImage(pixels, 16, 16, transparent);
    }

    public static void initMapBuffers() {
        int cellCount = GameState.heightMapWidth * GameState.heightMapHeight;
        for (int row = 0; row < GameState.heightMapHeight; row++) {
            for (int col = 0; col < GameState.heightMapWidth; col++) {
                int index = col + row * GameState.heightMapWidth;
                // Heights are inverted in place, so this must run once per loaded map; a second
                // call restores the original values. The normals below are computed from the
                // inverted heights.
                GameState.heightMap[index] = (short) (255 - GameState.heightMap[index]);
            }
        }

        GameState.heightNormals = new int[3 * cellCount];
        computeNormals();
        GameState.cellLight = new int[cellCount];
        GameState.cellTint = new int[cellCount];
        GameState.cellShadow = new int[cellCount];
        // The 400 entries hold the 10 by 40 ground grid filled in updateSpriteHeights.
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
        // visibleTotal keeps the full list length. updateSpriteHeights restores visibleCount from
        // it before trimming.
        GameState.visibleTotal = GameState.visibleCount;
    }

    static void updateUnitTimer(int unit) {
        GameState.turnTick = (byte) GameState.currentTick;
        // Sets the top four bits. The timer is a byte, so the stored difference wraps modulo 256.
        GameState.unitFlags[unit] |= 0xf0000000;
        GameState.unitTimers[unit] = (byte) (GameState.turnTick - ActionEngine.sideDelay(GameState.activeSide));
    }

    public static void drawActiveObjects(Graphics graphics, int offsetX, int offsetY) {
        for (int slot = 0; slot < 32; slot++) {
            // Fields 1 and 2 must both be 1. Field 2 is cleared once the effect finishes, so the
            // effect is still drawn on that frame.
            if (GameState.effects[GameUtil.effectSlot(slot, 1)] == 1 && GameState.effects[GameUtil.effectSlot(slot, 2)] == 1) {
                int x = GameUtil.toScreenX(GameUtil.unpack(GameState.effects[GameUtil.effectSlot(slot, 4)]));
                int y = GameUtil.toScreenY(GameUtil.unpack(GameState.effects[GameUtil.effectSlot(slot, 5)]));
                GameUtil.drawEffect(GameState.effects[GameUtil.effectSlot(slot, 3)], graphics, x - offsetX, y - offsetY);
                if (GameUtil.isEffectDone(GameState.effects[GameUtil.effectSlot(slot, 3)])) {
                    GameState.effects[GameUtil.effectSlot(slot, 2)] = 0;
                }
            }
        }
    }

    static void setPosition(int[] pos) {
        GameState.moveCursor(pos[0], pos[1]);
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
        // minY and maxY bound the camera, the center point and both edge points.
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
        int first = ActionEngine.objectIndexForY(minY);
        int last = ActionEngine.objectIndexForY(maxY);
        // Only indices from objectIndexForY(minY) up to, but not including, objectIndexForY(maxY)
        // are tested.
        for (int index = first; index < last; index++) {
            // Objects without flag bit 2 never become candidates.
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
                // dx and dy are the camera offsets shifted right by 17. 0x57e40 is 360000, or 600
                // squared, so objects farther than 600 of those units are dropped. Field 5 keeps
                // the squared distance and field 8 is reset.
                if (distSq <= 0x57e40) {
                    GameState.candidates[GameState.candidateCount++] = index;
                    GameState.objects[index][8] = 0;
                    GameState.objects[index][5] = distSq;
                }
            }
        }

        GameState.targetAngle = GameUtil.atan2(GameState.targetPos[0] - GameState.cameraPos[0],
                GameState.targetPos[1] - GameState.cameraPos[1]);
    }

    // Bilinear interpolation of the height map; the result is the height shifted left by 11
    static int sampleHeight(int x, int y) {
        int cellX = ((x >> 16) - GameState.heightMapOriginX) / 8;
        int cellY = ((y >> 16) - GameState.heightMapOriginY) / 8;
        boolean clamped = false;
        if (cellX < 0) {
            cellX = 0;
            clamped = true;
        }
        // Clamping to width - 1 means an interpolated cell never sits in the last column or row,
        // so index + 1 and index + heightMapWidth stay inside the map.
        if (cellX >= GameState.heightMapWidth - 1) {
            cellX = GameState.heightMapWidth - 1;
            clamped = true;
        }
        if (cellY < 0) {
            cellY = 0;
            clamped = true;
        }
        if (cellY >= GameState.heightMapHeight - 1) {
            cellY = GameState.heightMapHeight - 1;
            clamped = true;
        }
        int index = cellX + cellY * GameState.heightMapWidth;
        // Positions off the map, or in the last row or column, return the nearest stored sample
        // without blending.
        if (clamped) {
            return GameState.heightMap[index] << 11;
        } else {
            int h00 = GameState.heightMap[index];
            int h10 = GameState.heightMap[index + 1];
            int h01 = GameState.heightMap[index + GameState.heightMapWidth];
            int h11 = GameState.heightMap[index + GameState.heightMapWidth + 1];
            long dx = x - (cellX * 8 + GameState.heightMapOriginX << 16);
            long dy = y - (cellY * 8 + GameState.heightMapOriginY << 16);
            // dx and dy run from 0 to 8 << 16 within a cell, so the weights share the denominator
            // (8 << 16) squared, which is 274877906944 or 2^38. Dividing by 64 and shifting by 21
            // removes 2^27, which leaves the height shifted left by 11. At a cell corner, where dx
            // = dy = 0, the result is h00 << 11. The products need long arithmetic.
            return (int) ((dy * dx * (h00 - h10 - h01 + h11) + dy * 8L * 65536L * (h01 - h00)
                    + dx * 8L * 65536L * (h10 - h00) + 274877906944L * h00) / 64L >> 21);
        }
    }

    static void updateSpriteHeights() {
        byte columns = 10;
        byte rows = 40;
        byte columnOffset = 5;
        byte rowOffset = 1;
        int sinA = GameUtil.sin(GameState.cameraAngle);
        int cosA = GameUtil.cos(GameState.cameraAngle);
        int groundZ = sampleHeight(GameState.playerPos[0], GameState.playerPos[1]);
        // 131072000 is 2000 << 16, and sin and cos carry 12 fraction bits, so the look target sits
        // 2000 units ahead. The eye sits 24 units behind (1572864) and 8 units above the ground
        // (0x80000).
        GameState.lookTarget[0] = GameState.playerPos[0] + (int) (131072000L * cosA >> 12);
        GameState.lookTarget[1] = GameState.playerPos[1] - (int) (131072000L * sinA >> 12);
        GameState.lookTarget[2] = groundZ;
        GameState.eyePos[0] = GameState.playerPos[0] - (int) (1572864L * cosA >> 12);
        GameState.eyePos[1] = GameState.playerPos[1] + (int) (1572864L * sinA >> 12);
        GameState.eyePos[2] = groundZ + 0x80000;
        GameUtil.buildViewMatrix(GameState.viewMatrix, GameState.eyePos, GameState.lookTarget);
        int[] out = GameState.scratchVector;
        int[] point = GameState.scratchPoint;
        int[] forward = GameState.tempVector;
        int[] side = GameState.sideVector;
        GameState.subtractVectors(forward, GameState.eyePos, GameState.lookTarget);
        forward[2] = 0;
        GameUtil.normalize(forward);
        GameState.copyVector(side, forward);
        GameState.rotateVector(side, GameUtil.cos(0x10000 >> 6), GameUtil.sin(0x10000 >> 6));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int cell = col + row * columns;
                // The column offset of 5 plus the half step centers the columns on the player.
                // Rows start one step behind the player, and each step is eight times side or
                // forward.
                point[0] = GameState.playerPos[0]
                        + ((col - columnOffset) * side[0] * 8 + ((side[0] * 8) >> 1)
                        + (row - rowOffset) * forward[0] * 8);
                point[1] = GameState.playerPos[1]
                        + ((col - columnOffset) * side[1] * 8 + ((side[1] * 8) >> 1)
                        + (row - rowOffset) * forward[1] * 8);
                point[2] = sampleHeight(point[0], point[1]);
                // Shifting by 11 undoes the scale that sampleHeight applies.
                GameState.gridHeights[cell] = (short) (point[2] >> 11);
                // The flag is 1 only for positive coordinates on terrain type 2.
                GameState.gridFlags[cell] = point[0] <= 0 || point[1] <= 0
                        || GameState.terrainAt(point[0] >> 16, point[1] >> 16) != 2 ? 0 : 1;
                GameUtil.transformPoint(out, point, GameState.viewMatrix);
                GameUtil.project(point, out);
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
        GameUtil.project(point, out);
        GameState.markerScreenX = point[0];
        GameState.markerScreenY = point[1];
        GameState.markerFrame = 0;
        // The marker is hidden, as -1, when it projects above y 144 or below y 214.
        if (GameState.markerScreenY < 144 || GameState.markerScreenY > 214) {
            GameState.markerScreenX = GameState.markerScreenY = -1;
        }
        GameState.cursorPos[2] = sampleHeight(GameState.cursorPos[0], GameState.cursorPos[1]);
        point[0] = GameState.cursorPos[0];
        point[1] = GameState.cursorPos[1];
        point[2] = GameState.cursorPos[2];
        GameUtil.transformPoint(out, point, GameState.viewMatrix);
        GameUtil.project(point, out);
        GameState.cursorScreenX = point[0];
        GameState.cursorScreenY = point[1];
        // Restores the full list that the previous call trimmed.
        GameState.visibleCount = GameState.visibleTotal;
        for (int n = 0; n < GameState.visibleCount; n++) {
            int obj = GameState.visibleObjects[n];
            point[0] = GameState.objects[obj][0];
            point[1] = GameState.objects[obj][1];
            point[2] = 0x40000;
            int distance = computeHalfDistance(GameState.playerPos, point);
            GameUtil.transformPoint(out, point, GameState.viewMatrix);
            GameUtil.project(point, out);
            GameState.objects[obj][6] = point[0];
            GameState.objects[obj][7] = point[1];
            byte frame;
            if (GameState.objects[obj][3] == 5) {
                // Type 5 picks its frame from the screen distance to y 188 (0xbc), not from world
                // distance.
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
                // The last type 1 object in the list sets the marker frame.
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
        // value must not be 50, and shift must be at least 1. With value 25 and shift 2: 100 +
        // 2500 / 25 = 200, and shifting left by 1 gives 400.
        return (base + (100 * value / (50 - value))) << (shift - 1);
    }

    public static void paint(Graphics graphics) {
        // The map image is redrawn when renderMapView has not completed yet or when the map is
        // marked dirty.
        if (!GameState.mapReady || GameState.mapDirty) {
            drawGridLines2(GameState.mapGraphics);
            GameState.mapDirty = false;
        }
        int drawScene = 1;
        if (drawScene != 0) {
            GameUtil.setClipRect(graphics, 0, 0, 320, 214);
            graphics.drawImage(GameState.mapImage, 0, 0, 0);
            if (GameState.markerScreenX >= 0 && GameState.markerScreenX < 320) {
                Sprite sprite = GameState.sprites[1];
                if (GameState.playerFlags[GameState.currentPlayer] == 0) {
                    sprite = GameState.sprites[32];
                }
                sprite.drawFrame(graphics, GameState.markerFrame, GameState.markerScreenX,
                        GameState.markerScreenY, 0, 0, 0);
            }
            if (GameState.gameMode == 0 && GameState.panX == 0
                    && GameState.panY == 0) {
                drawGridLines(graphics);
            }
            if (ActionEngine.hasTarget(GameState.selectedUnit) && !GameState.dialogOpen
                    && GameState.gameMode == 0 && GameState.markerScreenX >= 0
                    && GameState.markerScreenX < 320) {
            }
            updatePath();
            if (GameState.gameMode == 0
                    && ActionEngine.hasTarget(GameState.selectedUnit) && !GameState.dialogOpen) {
                int startIndex = 0;
                int endIndex = 0;
                int fromX = GameState.cursorScreenX;
                int fromY = GameState.cursorScreenY;
                GameUtil.setColor(graphics, -222);
                // Dashed path line; the dashes alternate with the frame counter
                for (int segment = 23; segment >= 0; segment--) {
                    int toX = GameState.pathX[segment];
                    int toY = GameState.pathY[segment];
                    // The pattern flips every two frames, so the dashes appear to move. Segments
                    // 23 down to 0 continue from the cursor.
                    if (((GameState.frameCounter & 3) < 2) == ((segment & 1) == 0)) {
                        graphics.drawLine(fromX, fromY, toX, toY);
                    }
                    fromX = toX;
                    fromY = toY;
                }

            }
            switch (GameState.gameMode) {
                case 5:
                    if (ActionEngine.isInRange(GameState.playerPos)) {
                        ActionEngine.drawCrosshair();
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
                    if (!ActionEngine.isAiming()) {
                        ActionEngine.drawCrosshair();
                    }
                    break;

                default:
                    ActionEngine.drawCrosshair();
                    break;
            }
            if (!GameUtil.isHidden(GameState.selectedUnit)) {
                if (GameState.dialogOpen && GameState.animStep > 3
                        && GameState.animStep <= 7) {
                    int lineHeight = GameState.overlayRenderer.lineHeight(24);
                    int textY = GameState.cursorScreenY + 6;
                    GameState.overlayRenderer.begin();
                    // 153 of 255 gives the shadow 60 percent opacity.
                    GameState.overlayRenderer.setAlpha(153);
                    drawCenteredSprite(graphics, 40, GameState.cursorScreenX + 2, textY + 2);
                    GameState.overlayRenderer.end();
                    // Clips to a band one line high around the cursor, then restores the full 320
                    // by 240 screen.
                    GameUtil.setClipRect(graphics, 0, GameState.cursorScreenY - lineHeight / 2 - 3,
                            320, lineHeight);
                    drawCenteredSprite(graphics, 24, GameState.cursorScreenX, textY);
                    GameUtil.setClipRect(graphics, 0, 0, 320, 240);
                } else if (GameState.moveCost <= GameState.movePoints
                        || !(GameState.gameMode == 5)) {
                    GameState.overlayRenderer.begin();
                    GameState.overlayRenderer.setAlpha(153);
                    drawCenteredSprite(graphics, GameState.cursorShadowFrame,
                            GameState.cursorScreenX + 0, GameState.cursorScreenY + 0);
                    GameState.overlayRenderer.end();
                    drawCenteredSprite(graphics, GameState.cursorFrame, GameState.cursorScreenX,
                            GameState.cursorScreenY);
                }
            }
            drawCursor(graphics, 170, 188);
            GameUtil.drawIndicator(0, graphics, 170, 188);
        }
        int panelY = 57;
        if (GameState.gameMode == 5 || GameState.gameMode == 30) {
            if (!GameState.dialogOpen) {
                drawTargetPanel(graphics, 262, panelY);
            }
        }
        GameUtil.setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(8266);
        if (GameState.screenId != 11) {
            // Fills the 26 rows below the 214-row scene unless screen 11 is shown.
            graphics.fillRect(0, 214, 320, 26);
        }
        if (drawScene != 0) {
            GameState.drawPanel(graphics, 5, 5, 20);
            drawHudPanel(graphics);
        }
        if (GameState.gameMode == 0 || GameState.gameMode == 2) {
            ActionEngine.drawHints(graphics);
        }
        if (drawScene != 0) {
            drawTopBar(graphics);
        }
        drawCursorHint(graphics);
        if (GameState.message != null) {
            GameState.largeFont.setStyle(1);
            GameState.largeFont.drawString(graphics, GameState.message, 160, 125, 17);
        }
        GameState.inputBlocked = false;
        // inputBlocked is recomputed on every paint.
        if (isLocked() || !isNotPaused()) {
            GameState.inputBlocked = true;
        }
        if (GameState.hintsPending) {
            ActionEngine.drawHints(graphics);
            GameState.hintsPending = false;
        }
    }
}
