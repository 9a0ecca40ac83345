import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CameraController {
  static void moveSelectedUnit() {
    ActionEngine.selectClub(GameState.shotClub);
    // ballPos is in 16.16 fixed point, so shifting by 16 gives whole-unit map coordinates.
    int terrain = GameState.tileTypeAt(GameState.ballPos[0] >> 16, GameState.ballPos[1] >> 16);
    int column = 0;
    int usedFlag = 1;
    int row;
    if (terrain == 2) {
      row = ActionEngine.deviationRowOnRough(GameState.currentPlayer);
      column = 4;
      usedFlag = 3;
    } else if (terrain != 0 && terrain != 3 && terrain != 6) {
      row = ActionEngine.deviationRowDefault(GameState.currentPlayer);
    } else {
      row = ActionEngine.deviationRowOnFlat(GameState.currentPlayer);
      column = 2;
      usedFlag = 2;
      ActionEngine.setPower(GameState.shotPower);
    }
    
    // && binds tighter than ||, so row 6 applies either on terrain 2 after a previous shot that
    // also started on 2, or on any terrain while the player's consecutive count in slot 2 is above
    // zero.
    if (terrain == 2 && GameState.playerShotState[GameState.currentPlayer][0] == 2 || GameState.playerShotState[GameState.currentPlayer][2] > 0) {
      row = 6;
    }
    
    // deviationTable has 6 bytes per row, holding min/max pairs at columns 0, 2 and 4. For
    // example, row 6 on terrain 2 reads bytes 40 and 41.
    byte minDeviation = GameState.deviationTable[row * 6 + column];
    byte maxDeviation = GameState.deviationTable[row * 6 + column + 1];
    minDeviation /= 2;
    maxDeviation /= 2;
    // The flag bits overlap: terrain 2 uses 3, which includes both the default bit 1 and the flat
    // bit 2. A terrain 2 shot therefore counts as a repeat if either kind was used before, and any
    // later shot after a terrain 2 shot also counts as a repeat.
    if ((GameState.playerShotState[GameState.currentPlayer][1] & usedFlag) != 0) {
      minDeviation = 0;
    }
    
    int deviation = GameUtil.randomRange(minDeviation, maxDeviation);
    if (GameUtil.randomBelow(2) != 0) {
      deviation = -deviation;
    }
    
    // rotate the target around the ball by the random deviation
    GameUtil.subVec(GameState.shotTarget, GameState.ballPos);
    GameUtil.rotateVec(GameState.shotTarget, deviation);
    GameUtil.addVec(GameState.shotTarget, GameState.ballPos);
    GameState.shotResult = ActionEngine.simulateShot(GameState.shotType, GameState.shotClub, GameState.shotPower, GameState.ballPos, GameState.shotTarget, GameState.previewShot, false, false, false, false, false, 9829);
    // Recorded after the simulation so the next call's row 6 check can see the terrain this shot
    // left from.
    GameState.playerShotState[GameState.currentPlayer][0] = GameState.tileTypeOf(GameState.ballPos);
    GameState.playerShotState[GameState.currentPlayer][1] |= usedFlag;
    if (GameState.shotResult == 2 || GameState.shotResult == 1) {
      // Slot 2 counts consecutive results of 1 or 2. Any other result resets it to 0.
      ++GameState.playerShotState[GameState.currentPlayer][2];
    } else {
      GameState.playerShotState[GameState.currentPlayer][2] = 0;
      // Keeps the high byte of playerShotInfo and replaces the low part with shotCounter. A
      // shotCounter of 256 or more would carry into the kept byte.
      GameState.playerShotInfo[GameState.currentPlayer] = GameState.shotCounter + (GameState.playerShotInfo[GameState.currentPlayer] & '\uff00');
    }
    
  }
  
  public static int getScaledValue(int value) {
    int scaled = 0;
    if (value < 82) {
      // Slope is about 0.854 below 82, reaching about 70.0 there, and 11.5 per step above. For
      // example, 90 gives 162.0 in 16.16. Negative input returns 0.
      scaled = 0 + value * 55945;
    } else {
      scaled = 4587520 + (value - 82) * 753664;
    }
    
    if (scaled < 0) {
      scaled = 0;
    }
    
    return scaled;
  }
  
  static void drawDialog(Graphics g) {
    updateTransition();
    if (GameState.messageState == 0 || GameState.messageState == 4) {
      return;
    }
    
    g.setColor(38107);
    if (GameState.messageStyle == 0) {
      g.setClip(0, 0, 320, 240);
      drawPlaceholder(g);
    } else if (GameState.messageWidth == 320) {
      GameState.fullRedraw = true;
      GameView.drawPanel(g, 1, GameState.messageY - GameState.messageHeight / 2 - 0, 318, GameState.messageHeight);
      g.setClip(0, 0, 320, 240);
    }
    
    // Content is drawn only once the box is fully open.
    if (GameState.messageWidth != 320) {
      return;
    }
    
    GameState.smallFont.setColorScheme(0);
    GameState.boldFont.setColorScheme(0);
    GameState.smallFont.setColorScheme(0);
    switch (GameState.messageStyle) {
    case 0:
      int savedValue = GameState.messageValue;
      String text = GameUtil.getText(105 + ActionEngine.messageOffset(GameState.messageValue));
      int textY = GameState.messageY;
      GameState.titleFont.setColorScheme(1);
      // Drawn first at a 4 pixel offset in colour 1 so the coloured copy at line 116 sits on top
      // of it as a shadow.
      drawMultilineText(g, GameState.titleFont, text, 156, textY + 4, 3, 1, 1, 30);
      int colorIndex = 0;
      // Values 0 and 6 share colour 5. Values not listed use colour 0.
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
      
      drawMultilineText(g, GameState.titleFont, text, 160, textY, 3, colorIndex, colorIndex, 30);
      GameState.messageValue = savedValue;
      break;
    case 1:
      GameUtil.setColorOf(g, -939473952);
      g.fillRect(0, GameState.messageY - 9, 320, 18);
      GameState.smallFont.drawText(g, GameState.messageText, 160, GameState.messageY - GameState.messageHeight / 2 + 4 + 2, 17);
      GameState.boldFont.drawTextShadowed(g, GameUtil.getText(148), 160, GameState.messageY - 2, 3);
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
        GameState.smallFont.setLineGap(5);
        textY += 4;
      }
      
      GameState.messageLines = GameState.smallFont.wrapText(GameState.messageText, 310);
      GameState.smallFont.drawWrapped(g, GameState.messageText, GameState.messageLines, GameState.messageX, textY, 0, -1, 3);
      // Restores gap 4 so other text drawn with this font is unaffected by style 5.
      GameState.smallFont.setLineGap(4);
      break;
    case 4:
      GameUtil.setColorOf(g, -939473952);
      g.fillRect(0, GameState.messageY - GameState.messageHeight / 2 + 4, 320, 18);
      GameState.boldFont.drawText(g, GameState.messageText, 160, GameState.messageY - GameState.messageHeight / 2 + 4 + 0, 17);
      // With a positive value the number takes the bottom line, so the subtext moves up to the
      // centre.
      if (GameState.messageValue > 0) {
        GameState.smallFont.drawWrapped(g, GameState.messageSubText, GameState.subTextLines, 160, GameState.messageY + 2, 0, -1, 3);
        GameState.smallFont.drawText(g, GameView.formatNumber(GameState.messageValue), 160, GameState.messageY + GameState.messageHeight / 2 - 4, 33);
      } else {
        GameState.smallFont.drawWrapped(g, GameState.messageSubText, GameState.subTextLines, 160, GameState.messageY + GameState.messageHeight / 2 - 4, 0, -1, 33);
      }
      break;
    case 2:
    }
    
  }
  
  public static void drawTileStrips() {
    int line = 102;
    // 10.0 in 16.16 fixed point
    int scale = 655360;
    
    // line starts at 102 and is decremented before use, so strips are written to rows 101 down to
    // 0.
    for(int strip = 0; strip < 102; ++strip) {
      --line;
      byte current = getMapByte(strip, 0);
      byte next = -1;
      int runLength = 1;
      int edgeX = 0;
      int leftEdge = -1;
      int rightEdge = -1;
      int x = 0;
      
      // Depth 0 seeds the run, and depths 64 down to 1 extend or end it. That gives 65 map bytes
      // per strip, or 650 pixels at the scale of 10.
      for(int depth = 64; depth > 0; --depth) {
        next = getMapByte(strip, depth);
        
        if (next != current) {
          int anchor = getAnchor(current);
          // A run of 3 equal bytes becomes 30 pixels. It is drawn in 49 pixel pieces, rounded up,
          // so 100 pixels takes 3 pieces and the last piece overdraws up to 47 pixels into the
          // next run.
          int length = runLength * scale >> 16;
          int drawX = x;
          int pieces = (length + 48) / 49;
          
          for(int piece = 0; piece < pieces; ++piece) {
            drawTileColumn(line, anchor, drawX, 49);
            drawX += 49;
          }
          
          // The edge columns for a boundary are drawn only after the run that follows it has been
          // painted, so they stay on top of it.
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
      
      // After the loop, next always equals current, so this flushes the final run.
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
    
    int offset = GameState.viewYaw << 16;
    // The offset loses about 1/86 of its starting value per row. It passes zero near row 86 and
    // has the opposite sign in the last bands.
    int step = -(offset / 86);
    int rowLimit = 106;
    
    for(int row = 0; row < rowLimit && row < 102; row += 4) {
      int splitX = 160 + GameUtil.toPixelOffset(offset);
      int height = 4;
      // Only the final band, at row 100, is cut to 2 rows, so exactly 102 rows are drawn.
      if (row + 4 > 102) {
        height = 102 - row;
      }
      
      GameView.drawClipped(g, GameState.horizonImageLeft, splitX, row + 154, 336 - splitX, height, 0, 0, 112 + row, 0);
      GameView.drawClipped(g, GameState.horizonImageRight, 0, row, 304, height, 0, 336 - splitX, 112 + row, 0);
      offset += step * 4;
    }
    
  }
  
  static void clearSelections() {
    for(int slot = 0; slot < 32; ++slot) {
      GameState.slotTable[GameUtil.packIndex(slot, 1)] = 0;
      GameState.slotTable[GameUtil.packIndex(slot, 2)] = 0;
      // Slots are 8 entries wide. Entry 3 selects the cursor, and only cursors using sprite 22 get
      // their slot cleared.
      Cursor cursor = GameState.cursors[GameState.slotTable[(slot << 3) + 3]];
      if (cursor != null && cursor.sprite == GameState.spriteTable[22]) {
        GameUtil.clearSlot(GameState.slotTable[GameUtil.packIndex(slot, 3)]);
      }
    }
    
  }
  
  public static int getTerrainType(int tileX, int tileY) {
    int pixelX = (GameState.scrollTileX + tileX) * 8;
    int pixelY = (GameState.scrollTileY + tileY) * 8;
    int cellX = pixelX >> 4;
    int cellY = pixelY >> 4;
    int cell = cellX + cellY * GameState.mapWidth;
    if (pixelX >= 0 && pixelY >= 0 && cellX < GameState.mapWidth && cellY < GameState.mapHeight) {
      int tile = GameState.tileMap[cell] & '\uffff';
      // Each tile has 16 mask rows of 16 bits, with bit 15 as the leftmost pixel. A set bit, or
      // tile 65535, yields 0.
      if (tile != 65535 && (GameState.tileMasks[(tile << 4) + (pixelY & 15)] & 32768 >> (pixelX & 15)) == 0) {
        int slope = GameState.tileSlopeIndex[tile] * 3;
        if (slope >= 0 && slope <= GameState.slopeVectors.length) {
          int slopeX = GameState.slopeVectors[slope];
          int slopeY = GameState.slopeVectors[slope + 1];
          if (slopeX < 0) {
            // The code is 8, 0 or 4 for x below, at or above zero, plus 2, 0 or 1 for y below, at
            // or above zero. A flat slope therefore returns 0, the same as every miss.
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
    
    // Shift binds looser than subtraction, so the whole pixel limit (16 * mapWidth - 320) is
    // converted to 16.16.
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
    
    GameUtil.setScrollTarget(0, left >> 16, 1, GameState.scrollSpeed);
    GameUtil.applyScroll(0);
    GameUtil.setScrollTarget(1, top >> 16, 1, GameState.scrollSpeed);
    GameUtil.applyScroll(1);
    // The camera is read back from the scroll state so it matches what applyScroll actually set.
    GameState.cameraPos[0] = GameUtil.scrollPosition(0) << 16;
    GameState.cameraPos[1] = GameUtil.scrollPosition(1) << 16;
  }
  
  static void startAiming() {
    GameState.fullRedraw = true;
    setAimMode(true);
    GameState.aimHintVisible = false;
    GameState.inputFlags[0] &= ~1;
    GameState.aimAngleSpeed = 0;
    GameState.aimDistanceSpeed = 0;
    GameState.aimConfirmed = false;
    GameState.aimFrames = 0;
    if (ActionEngine.stateOf(GameState.ballState) != 1) {
      ActionEngine.selectClub(ActionEngine.currentClub());
    }
    
    GameState.aimAngleTarget = GameUtil.angleOfFixed(GameState.aimPoint[0] - GameState.viewPos[0], GameState.aimPoint[1] - GameState.viewPos[1]);
    GameState.pinAngle = GameUtil.angleOfFixed(GameState.holePos[0] - GameState.ballPos[0], GameState.holePos[1] - GameState.ballPos[1]);
    GameState.aimAngle = GameState.aimAngleTarget;
    // Makes the first updateCameraMotion recompute distance and aim point even when there is no
    // input.
    GameState.aimReset = true;
    prepareAimView();
    if (GameState.controlMode == 0) {
      ActionEngine.initAimPreview();
    }
    
    ActionEngine.setMode(2);
    GameState.aimActive = true;
    ActionEngine.refreshHud();
  }
  
  static void tickAiming() {
    updateAimState();
  }
  
  public static void drawTileRowLines(Graphics g, int tileX, int tileY, int screenX, int screenY) {
    int baseX = GameState.tileOriginX + tileX * 8;
    int baseY = GameState.tileOriginY + tileY * 8;
    
    for(int offset = 0; offset < 8; ++offset) {
      if (GameState.tileTypeAt(offset + baseX, baseY) == 2) {
        // Each of the 8 columns maps to a 2 pixel segment. Column 0 starts 2 pixels left of
        // screenX.
        g.drawLine(screenX + ((offset - 1) * 8 / 8 << 1), screenY, screenX + (offset * 8 / 8 << 1), screenY);
      }
    }
    
  }
  
  static void drawImageAt(int cx, int cy, int w, int h, int x, int y) {
    // Only the clip changes, so just that window of the whole buffer is copied.
    GameUtil.setClipRect(GameState.bufferGraphics, cx, cy, w, h);
    GameState.bufferGraphics.drawImage(GameState.bufferImage, x, y, 0);
  }
  
  public static void updateCameraMotion() {
    if (GameState.aimReset) {
      GameState.aimDistance = distanceBetween(GameState.ballPos, GameState.aimPoint);
      GameState.aimDistanceSpeed = 0;
    }
    
    if (isAngleBlocked(819)) {
      GameState.aimAngleSpeed = 0;
    }
    
    updateAngle();
    GameState.aimDistance += GameState.aimDistanceSpeed << 16;
    if (GameState.aimDistance < 65536) {
      GameState.aimDistance = 65536;
    }
    
    int maxDistance = clubRange(ActionEngine.currentClub()) << 16;
    if (GameState.aimDistance > maxDistance) {
      GameState.aimDistance = maxDistance;
    }
    
    boolean moving = GameState.aimAngleSpeed != 0 || GameState.aimDistanceSpeed != 0;
    if (moving) {
      ActionEngine.setDistance(GameState.aimDistance >> 16);
      ActionEngine.recalcTrajectory();
    }
    
    if (moving || GameState.aimReset) {
      int angle = GameState.aimAngle;
      int radius = GameState.aimDistance + 32767;
      // Long math keeps the product of a 16.16 radius and the cosine from overflowing int.
      long offsetX = (long) GameUtil.cosFixed(angle) * radius >> 11;
      long offsetY = (long) GameUtil.sinFixed(angle) * radius >> 11;
      GameState.aimPoint[0] = GameState.ballPos[0] + (int)offsetX;
      GameState.aimPoint[1] = GameState.ballPos[1] - (int)offsetY;
      clampMapOffset();
      GameState.aimChanged = true;
      GameState.dirtyFlags |= 2;
    }
    
    checkPendingAction();
    // Cleared only after checkPendingAction, so that call can still see a reset frame.
    GameState.aimReset = false;
    if (moving && GameState.trackDirection) {
      long dx = (long)(GameState.aimPoint[0] - GameState.ballPos[0]) >> 16;
      long dy = (long)(GameState.aimPoint[1] - GameState.ballPos[1]) >> 16;
      long length = GameUtil.sqrtFixed(dx * dx + dy * dy);
      // Guards the division below when the aim point sits on the ball.
      if (length == 0L) {
        length = 1L;
      }
      
      long scale = 65536L / length;
      GameState.aimDirX = (int)(dx * scale);
      GameState.aimDirY = (int)(dy * scale);
    }
    
    if (GameState.controlMode == 0) {
      setPosition(GameState.aimPoint);
      // dot product above 0.75 in 16.16 fixed point
      if (GameState.trackDirection && GameUtil.abs((GameState.refDirX >> 8) * (GameState.aimDirX >> 8) + (GameState.refDirY >> 8) * (GameState.aimDirY >> 8)) > 49152) {
        resetRound();
      }
      
      GameState.aimIndicator.update(GameState.aimTarget);
    }
    
    ActionEngine.tickAim();
    ++GameState.aimFrames;
  }
  
  static void applyInputVelocity(int angleStep, int maxAngleSpeed, int distanceStep, int maxDistanceSpeed) {
    // Pressing the opposite direction first zeroes the angle speed, so turning reverses at once.
    // Distance speed has no such reset and ramps through zero instead.
    if ((GameState.keyState & 0x1010) != 0) {
      if (GameState.aimAngleSpeed < 0) {
        GameState.aimAngleSpeed = 0;
      }
      
      GameState.aimAngleSpeed += angleStep;
      if (GameState.aimAngleSpeed > maxAngleSpeed) {
        GameState.aimAngleSpeed = maxAngleSpeed;
      }
    } else if ((GameState.keyState & 0x2040) != 0) {
      if (GameState.aimAngleSpeed > 0) {
        GameState.aimAngleSpeed = 0;
      }
      
      GameState.aimAngleSpeed -= angleStep;
      if (GameState.aimAngleSpeed < -maxAngleSpeed) {
        GameState.aimAngleSpeed = -maxAngleSpeed;
      }
    } else {
      GameState.aimAngleSpeed = 0;
    }
    
    if ((GameState.keyState & 0x404) != 0) {
      GameState.aimDistanceSpeed += distanceStep;
      if (GameState.aimDistanceSpeed > maxDistanceSpeed) {
        GameState.aimDistanceSpeed = maxDistanceSpeed;
      }
    } else if ((GameState.keyState & 0x900) != 0) {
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
        // 240 is the first pixel of the last row, 15 * 16.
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
      // Swapping row r with row 15 - r reversed, for the 8 upper rows, touches all 256 pixels
      // exactly once.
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
    return numerator / denominator >> 16;
  }
  
  static void initMoveSequence() {
    GameState.shotType = 1;
    GameState.shotCounter = 0;
    int distance = computeHalfDistance(GameState.ballPos, GameState.targetPoints[0]);
    GameState.shotClub = 10;
    if (distance > ActionEngine.clubDistance(10)) {
      GameState.shotClub = 9;
    }
    
    // Whatever the club distance gives, the power ends up kept within 20 to 100.
    GameState.shotPower = GameUtil.mulFixed16(6553600, distance << 16);
    GameState.shotPower = GameUtil.divFixed(ActionEngine.clubDistance(GameState.shotClub) << 16, GameState.shotPower);
    GameState.shotPower += 10;
    GameState.shotPower = GameUtil.minInt(100, GameState.shotPower >> 16);
    GameState.shotPower = GameUtil.maxInt(20, GameState.shotPower);
    GameState.shotResult = ActionEngine.simulateShot(GameState.shotType, GameState.shotClub, GameState.shotPower, GameState.ballPos, GameState.targetPoints[0], false, false, false, false, false, false, 9829);
    if (GameState.shotResult == 3) {
      GameState.aiState = 3;
    } else {
      GameState.copyVec(GameState.tempVecA, GameState.trajectory[GameState.trajectoryLength - 1]);
      GameUtil.subVec(GameState.tempVecA, GameState.ballPos);
      GameState.copyVec(GameState.tempVecB, GameState.targetPoints[0]);
      GameUtil.subVec(GameState.tempVecB, GameState.ballPos);
      GameState.targetAngle = GameUtil.angleOf(GameState.tempVecB[0], GameState.tempVecB[1]);
      GameState.landingAngle = GameUtil.angleOf(GameState.tempVecA[0], GameState.tempVecA[1]);
      // Wraps the landing error into -180..180. For example, -200 becomes 160, giving a search
      // range of 0 to 160.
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
      GameState.copyVec(GameState.shotTarget, GameState.targetPoints[0]);
      GameState.bestError = 10000;
      GameState.aiState = 2;
    }
  }
  
  static void showMessage(String text, String subText, int value, int position, int style, boolean blocking, int timeout) {
    GameState.messageText = text;
    GameState.messageSubText = subText;
    GameState.messageValue = value;
    // The low 16 bits of position are the Y. Bit 16 moves the box down and bit 17 moves it up,
    // each by half its height, with a minimum height of 74.
    GameState.messageY = position & '\uffff';
    // Starting the width at 1 means drawDialog draws only its frame until the width reaches 320.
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
        // 10 pixels per subtext line plus one spare line and 8. For example, 2 lines gives 38.
        GameState.messageHeight = 10 * (GameState.subTextLines[0] + 1) + 8;
      } else {
        GameState.messageHeight = 28;
      }
    } else if (GameState.messageStyle != 1 && GameState.messageStyle != 4 && GameState.messageStyle != 0) {
      int wrapWidth = 310;
      GameState.messageX = 160;
      GameState.messageLines = GameState.smallFont.wrapText(GameState.messageText, wrapWidth);
      int lineGap = GameState.smallFont.getLineGap();
      int padding = 2;
      // Style 3 uses the font's current gap and 8 pixels of padding. Styles 2 and 5 use gap 5 and
      // 16 pixels, which matches the gap drawDialog sets for them.
      if (GameState.messageStyle != 3) {
        lineGap = 5;
        padding = 4;
      }
      
      GameState.messageHeight = GameState.messageLines[0] * (lineGap + GameState.smallFont.getFontHeight()) + padding * 4;
      if (GameState.messageSubText != null) {
        GameState.messageHeight += 3 * GameState.smallFont.getFontHeight();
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
    if (GameState.courseFlags[GameState.courseIndex] == 0) {
      image = GameState.tileSet.stripImages[1][anchor];
    } else {
      image = GameState.tileSet.stripImages[0][anchor];
    }
    
    // the strip is split across two 336 pixel wide buffers
    if (x + length < 336) {
      // The left buffer stores the strip 154 rows lower than the right one.
      GameCanvas.drawImageRegion(GameState.stripBufferLeft, image, 0, sourceRow, length, 1, 0, x, line + 154, 0);
    } else if (x >= 336) {
      GameCanvas.drawImageRegion(GameState.stripBufferRight, image, 0, sourceRow, length, 1, 0, x - 336, line, 0);
    } else {
      // For example, x 320 with length 49 puts 16 pixels in the left buffer and the remaining 33,
      // taken from source column 16, at the start of the right buffer.
      int leftPart = 336 - x;
      GameCanvas.drawImageRegion(GameState.stripBufferLeft, image, 0, sourceRow, leftPart, 1, 0, x, line + 154, 0);
      GameCanvas.drawImageRegion(GameState.stripBufferRight, image, leftPart, sourceRow, length - leftPart, 1, 0, 0, line, 0);
    }
    
  }
  
  // binary search on shot power until the simulated distance is within tolerance
  static int searchMoveSpeed(int[] start, int[] target, int targetDistance, int shotType, int club, int tolerance) {
    // Power is searched within 4 to 100. The step starts at 10 and halves on each change of
    // direction. For example, overshooting at 50 tries 40, and then undershooting there tries 45.
    int low = 4;
    int high = 100;
    int attempts = 0;
    int step = 10;
    int direction = 0;
    int power = GameState.shotPower;
    int result;
    
    do {
      // The returned power is the one last simulated, not the next candidate.
      result = power;
      ActionEngine.simulateShot(shotType, club, power, start, target, GameState.previewShot, false, false, false, false, false, 9829);
      ++GameState.searchSteps;
      // targetDistance and tolerance are 16.16 values, while shotDistance is whole units.
      if (GameState.shotDistance << 16 > targetDistance) {
        int landingType = GameState.tileTypeOf(GameState.trajectory[GameState.trajectoryLength - 1]);
        // An overshoot is accepted when it lands on tile type 1 or 2 and does not go beyond half
        // the ball-to-hole distance.
        if ((landingType == 1 || landingType == 2) && GameState.shotDistance <= computeHalfDistance(GameState.ballPos, GameState.holePos)) {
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
}
