import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GolfGame {
  static void updateTier(int club) {
    Game.clubTier = getTierFor(Game.currentClub);
    if (Game.screenMode != 2 || Game.playerSprites[0].isAtEnd()) {
      applyAddressLoadout();
    }
    showClubPanel();
  }

  static int getCurrentValue(int club) {
    return Game.carryTables[Game.currentPlayer][club];
  }

  // Ranks the players by total score; tied players share the same rank.
  static void assignOrder(int mode) {
    int count = getLayoutSize(mode);
    if (count <= 1) {
      return;
    }
    int[] ranks = new int[count];
    for (int i = 0; i < ranks.length; i++) {
      ranks[i] = -1;
    }
    boolean done = false;
    int leader = -1;
    int next = 0;
    while (!done) {
      int rank = -1;
      if (leader >= 0) {
        // The leader's rank is read back from rankFlags, which setFlag has just written, instead
        // of being kept in a local.
        rank = getFlagValue(leader);
        int score = Game.totalScores[leader];
        for (int i = 0; i < count; i++) {
          if (ranks[i] < 0 && Game.totalScores[i] == score) {
            ranks[i] = rank;
            setFlag(i, rank);
            Game.rankOrder[next] = i;
            next++;
          }
        }
        leader = -1;
      } else {
        int best = 0;
        // Finds the first still unranked player; when every entry is filled, ranking is finished.
        while (best <= ranks.length - 1 && ranks[best] >= 0) {
          best++;
        }
        if (best > ranks.length - 1) {
          done = true;
        } else {
          for (int i = 0; i < count; i++) {
            // A lower score ranks better, so a strict > picks the smallest total. On equal totals
            // the earlier index wins.
            if (ranks[i] < 0 && i != best && Game.totalScores[best] > Game.totalScores[i]) {
              best = i;
            }
          }
          ranks[best] = next;
          setFlag(best, next);
          Game.rankOrder[next] = best;
          leader = best;
          next++;
        }
      }
    }
  }

  static void updateHeading() {
    // The wind is made relative to the aim direction and wrapped into 0..359. For example, wind 0
    // with aim 135 gives -45, which becomes 315.
    Game.windAngle = 90 + Game.windDirection - MathUtil.angleDegrees(Game.aimTarget[0] - Game.ballPosition[0], Game.aimTarget[1] - Game.ballPosition[1]);
    if (Game.windAngle < 0) {
      Game.windAngle += 360;
    }
    if (Game.windAngle >= 360) {
      Game.windAngle -= 360;
    }
  }

  static void setSlotTier(int slot, int value) {
    // Only bits 4..7 of the 16-bit stats word change; 65295 is 0xFF0F, which clears that nibble.
    // The value is masked to 4 bits.
    Game.slotStats[slot] = (short) ((Game.slotStats[slot] & 65295) | ((value & 15) << 4));
  }

  // Tests the ball path against the cup and lets it drop in or lip out.
  static void moveWithCollision(int[] direction, int[] velocity, int[] position, int[] previous, int[] acceleration, int step) {
    int angle = MathUtil.atan2(position[0] - previous[0], position[1] - previous[1]);
    // The start and end points are pushed 28672/65536 (0.4375 units) along the step direction
    // before testing, so the cup is checked slightly ahead of the ball.
    long offsetX = 28672 * MathUtil.cos(angle) >> 12;
    long offsetY = -28672 * MathUtil.sin(angle) >> 12;
    long startX = previous[0] + offsetX - Game.cupPosition[0];
    long startY = previous[1] + offsetY - Game.cupPosition[1];
    long relX = position[0] - Game.cupPosition[0];
    long relY = position[1] - Game.cupPosition[1];
    long endX = relX + offsetX;
    long endY = relY + offsetY;
    // 49152 is 0.75 in 16.16 fixed point; if both endpoints are farther than this on one axis, the
    // segment cannot reach the cup and nothing changes.
    if (MathUtil.min(MathUtil.abs((int) startY), MathUtil.abs((int) endY)) > 49152) {
      return;
    }
    if (MathUtil.min(MathUtil.abs((int) startX), MathUtil.abs((int) endX)) > 49152) {
      return;
    }
    // Shifting down by 8 keeps the squared terms below inside a long; all radii below are in these
    // 8.8 units.
    long sx = startX >> 8;
    long sy = startY >> 8;
    long ex = endX >> 8;
    long ey = endY >> 8;
    // Coefficients of |s + t(e - s)|² = r²: quadA is the squared segment length and quadB is twice
    // the dot product of the segment with the start point.
    long quadA = (ex - sx) * (ex - sx) + (ey - sy) * (ey - sy);
    long quadB = (ex - sx) * sx + (ey - sy) * sy << 1;
    long startDistSq = sx * sx + sy * sy;
    boolean stopped = false;
    // A zero quadA means the step has no length; that case is handled after this block as a ball
    // resting on the rim.
    if (quadA != 0L) {
      boolean inCup = Game.cupState == 2;
      boolean direct = false;
      if (!inCup) {
        long px = relX >> 8;
        long py = relY >> 8;
        // The end point lies within 160 units of the cup, so the ball is in without solving for a
        // crossing.
        if (px * px + py * py < 25600L) {
          inCup = true;
          direct = true;
        } else {
          // t is the parameter of the closest approach on a 0..256 scale, so 256 stands for the
          // end of the segment.
          long t = -(quadB << 7) / quadA;
          long u = 256L - t;
          long closestX = u * sx + t * ex >> 8;
          long closestY = u * sy + t * ey >> 8;
          // The ball counts as in the cup only if the closest approach lies inside radius 160 and
          // within this step (0 <= t <= 256).
          inCup = closestX * closestX + closestY * closestY < 25600L && t >= 0L && t <= 256L;
        }
        // While a bounce mode is active the ball can never drop, only reflect off the rim.
        if (Game.bounceMode > 0) {
          inCup = false;
          direct = false;
        }
      }
      long quadC;
      int restitution;
      if (inCup) {
        // Dropping in uses the inner radius 160 and restitution 128; a rim contact uses radius 192
        // and restitution 100.
        quadC = startDistSq - 25600L;
        restitution = 128;
        Game.cupState = 2;
        // cupHitStep is lowered to the current trail length only once, so the cup sound and the
        // redirect fire on the first contact alone.
        if (Game.cupHitStep > Game.trailLength) {
          Game.cupHitStep = Game.trailLength;
          redirectToCup(position, velocity);
          stopped = true;
        }
        if (direct) {
          return;
        }
      } else {
        quadC = startDistSq - 36864L;
        restitution = 100;
      }
      // The discriminant is b² - 4ac; the left shift by 2 is the multiplication by 4.
      long discriminant = quadB * quadB - (quadA * quadC << 2);
      // No crossing: outside the cup this step is left untouched, but a ball already marked in the
      // cup is clamped onto the tangent point.
      if (discriminant < 0L) {
        if (Game.cupState != 2) {
          return;
        }
        discriminant = 0L;
      }
      long root = MathUtil.sqrt(discriminant);
      long negB = -quadB;
      // Both roots are scaled by 512 instead of dividing by 2, so t runs 0..1024 over the step.
      int t1 = (int) ((negB + root << 9) / quadA);
      int t2 = (int) ((negB - root << 9) / quadA);
      if (t1 > t2) {
        int swap = t1;
        t1 = t2;
        t2 = swap;
      }
      // Both crossings lie past this step; only a ball already in the cup is clamped to the end of
      // the segment.
      if (t1 > 1024) {
        if (Game.cupState != 2) {
          return;
        }
        t2 = 1024;
      }
      if (t2 < 0) {
        if (Game.cupState != 2) {
          return;
        }
        t2 = 0;
      }
      // The exit crossing lies beyond this step, so the ball does not touch the rim yet.
      if (t2 > 1024) {
        return;
      }
      // The position is moved back to the exit crossing. (ex - sx) is in 8.8 units and t2 is on a
      // 0..1024 scale, so dividing by 4 returns 16.16: a t2 of 1024 adds (ex - sx) * 256, the
      // whole step.
      if (Game.bounceMode == 0 && Game.cupState == 2 || Game.rimHitCount < 1) {
        position[0] = (int) (previous[0] + (ex - sx) * t2 / 4L);
        position[1] = (int) (previous[1] + (ey - sy) * t2 / 4L);
      }
      if (stopped) {
        return;
      }
      // rimHitCount tells later steps that the rim was touched; in bounce mode only the first
      // touch changes the velocity.
      Game.rimHitCount++;
      if (Game.bounceMode == 0 || Game.rimHitCount <= 1) {
        long normalX = Game.cupPosition[0] - position[0];
        long normalY = Game.cupPosition[1] - position[1];
        long pushX = 0L;
        long pushY = 0L;
        // In bounce mode the normal is renormalised to 16.16. A head-on hit, where the dot product
        // is below about -0.99, is turned randomly by 341..682 angle units to one side, so the
        // ball does not bounce straight back.
        if (Game.bounceMode != 0) {
          long length = MathUtil.sqrtPrecise(normalX * normalX + normalY * normalY);
          if (length == 0L) {
            length = 1L;
          }
          normalX = (normalX << 16) / length;
          normalY = (normalY << 16) / length;
          Game.copyVector(Game.tempVectorA, direction);
          Game.tempVectorA[2] = 0;
          MathUtil.normalize(Game.tempVectorA);
          if (Game.tempVectorA[0] * normalX + Game.tempVectorA[1] * normalY >> 16 < -65000L) {
            int turn = (MathUtil.random(0, 1) == 0 ? 1 : -1) * MathUtil.random(341, 682);
            int cos = MathUtil.cos(turn);
            int sin = MathUtil.sin(turn);
            Game.rotateVector(Game.tempVectorA, cos, sin);
            normalX = -Game.tempVectorA[0];
            normalY = -Game.tempVectorA[1];
          }
        }
        long length = MathUtil.sqrtPrecise(normalX * normalX + normalY * normalY);
        if (length == 0L) {
          length = 1L;
        }
        long unitX = (normalX << 16) / length;
        long unitY = (normalY << 16) / length;
        // along is the velocity component on the cup normal. The update v -= along·n·(1 + e/256)
        // reflects it: restitution 256 gives a full mirror, 100 keeps about 39% of the normal
        // speed after the bounce.
        long along = velocity[0] * unitX + velocity[1] * unitY >> 16;
        if (Game.bounceMode != 0) {
          restitution = 256;
        }
        if (Game.bounceMode == 1 || Game.cupState == 2) {
          long deltaX = (along * unitX >> 16) * (256 + restitution) / 256L;
          long deltaY = (along * unitY >> 16) * (256 + restitution) / 256L;
          velocity[0] -= (int) deltaX;
          velocity[1] -= (int) deltaY;
        }
      }
      return;
    }
    // With a zero-length step the ball counts as holed only when it is already in, or when its
    // squared distance is within 10 of the 160² circle.
    if (Game.cupState != 2 && startDistSq - 25600L > 10L) {
      return;
    }
    Game.cupState = 2;
    Game.shotResult = 3;
    if (Game.cupHitStep > Game.trailLength) {
      Game.cupHitStep = Game.trailLength;
    }
  }

  /**
   * Binary search over objects, which sortObjects keeps ordered by y. Returns the first index
   * whose y is greater than the given y, or objectCount when there is none. Assumes objectCount >=
   * 2, since high starts at objectCount - 1.
   */
  static int findIndexForY(int y) {
    int low = 0;
    int high = Game.objectCount - 1;
    while (high - low > 1) {
      int mid = (low + high) >> 1;
      if (y >= Game.objects[mid][1]) {
        low = mid;
      } else {
        high = mid;
      }
    }
    return Game.objects[low][1] > y ? low : Game.objects[high][1] > y ? high : high + 1;
  }

  static void drawBlinkingPrompt(Graphics graphics) {
    if (Game.promptState == 2 && MathUtil.getTick() % 20 < 10) {
      Game.smallFont.setStyle(2);
      Game.smallFont.drawString(graphics, MathUtil.getString(178), 240, Game.promptY + 145 - 5, 33);
      GameUi.setSoftKeyLabels(184, -1);
      GameUi.drawSoftKeys(graphics);
      Game.softKeyMode = 4;
    }
  }

  public static void resetRound() {
    getTerrainAtPosition(Game.ballPosition);
    getTerrainAtPosition(Game.aimTarget);
    if (Game.shotResult == 3) {
      setState(52);
      Game.stateTimer = -1;
    } else {
      setState(19);
    }
  }

  public static void runCommand(int command) {
    try {
      switch (command) {
        case 0:
          Game.currentHoleIndex = GameUi.getHoleIndex();
          Game.skippedHoles = false;
          Game.cachedScreen = null;
          Game.cachedOverlay = null;
          Game.cachedBackground = null;
          Game.setGameActive(false);
          break;
        case 1:
          GameUi.showPauseMenu();
          break;
        case 2:
          releaseLevel();
          break;
        case 3:
          setScreenMode(-1);
          Game.exitRequested = true;
          break;
        case 19:
          GameScene.loadSceneSprites();
          break;
        case 20:
          GameScene.loadSceneSounds();
          break;
        case 21:
          for (int slot = 0; slot < 2; slot++) {
            resetSlot(slot);
            int slotType = getSlotType(slot);
            Game.rangeTables[slot] = MathUtil.decodeTable(Game.rangeData[slotType], 11);
            Game.carryTables[slot] = MathUtil.decodeTable(Game.carryData[slotType], 11);
          }
          startHole(false);
          break;
        case 22:
          Game.softKeyMode = -1;
          break;
        case 23:
          if (MathUtil.isFlagSet(32)) {
            try {
              Game.activeSound = Game.sounds[12];
              System.out.println("sound cgame");
              Game.activeSound.prefetch();
            } catch (Exception e) {
            }
            Game.setGameActive(true);
            MathUtil.playMusic(23 + Game.courseTheme[Game.currentCourse]);
            if (!Game.musicMuted) {
              Game.pendingMusic = 23 + Game.courseTheme[Game.currentCourse];
            }
            GameUi.onGameStarted();
            MathUtil.setInputMode(15);
            break;
          } else {
            Game.loadStep--;
            break;
          }
        default:
          if (command >= 4 && command <= 18) {
            loadLevelStep(GameUi.getCourseIndex(), command - 1 - 3);
            break;
          }
          break;
      }
    } catch (Exception e2) {
    }
  }

  public static void launchShot() {
    // When the accuracy offset is outside ±4 the shot is a mishit. Power is zeroed, and in water
    // the offset is clamped to ±4.
    if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
      if (isInWater(Game.shotOrigin)) {
        Game.accuracyOffset = (getAccuracyOffset() > 0 ? 1 : -1) * 4 + 0;
      }
      Game.shotPower = 0;
    }
    if (GameScene.isStraightClub(Game.currentClub)) {
      Game.airborne = false;
    }
    if (isHuman(Game.currentPlayer)) {
      // shotPower is a 16.16 percent, so shotPower * range / 100 is the intended carry in 16.16,
      // matching findPowerForDistance.
      int power = findPowerForDistance(Game.shotPower * getClubRange(Game.currentClub) / 100);
      if (Game.perfectHit) {
        power += 5;
      }
      // The curve grows with the club index and shrinks with the accuracy offset. The offset is
      // divided by 10 first, so offsets from -9 to 9 add no curve.
      int curve = 2 * (8 * (-getAccuracyOffset() / 10) * (1 + Game.currentClub)) / 11;
      if (isInWater(Game.shotOrigin) && getClubKind(Game.currentClub) == 1) {
        if (Game.difficulty == 0) {
          curve >>= 2;
        } else if (Game.difficulty == 2) {
          curve = curve * 3 / 2;
        }
      } else if (Game.difficulty == 1) {
        curve = curve * 3 >> 1;
      } else if (Game.difficulty == 2) {
        curve <<= 1;
      }
      // Higher control reduces the curve: at 9 it becomes zero. The angle is then converted from
      // degrees to the 2048-per-half-turn scale.
      int angleOffset = (curve - curve * getSlotControl(Game.currentPlayer) / 9 >> 2) * 2048 / 180;
      Game.shotResult = Game.simulateShot(getClubKind(Game.currentClub), Game.currentClub, power, Game.ballPosition, Game.aimAngle - angleOffset, true, Game.airborne, false, true, true, false, 9829);
      // In water, while the shot keeps ending in state 3 and power is left over, it is simulated
      // again with the extra power above 15% and 25% (983040 and 1638400 in 16.16). This decides
      // the bounce mode before the final run.
      if (isInWater(Game.shotOrigin) && Game.shotResult == 3) {
        int extra = Game.shotPower - 983040;
        if (extra > 0) {
          int extraPower = findPowerForDistance(extra * getClubRange(Game.currentClub) / 100);
          Game.shotResult = Game.simulateShot(getClubKind(Game.currentClub), Game.currentClub, extraPower, Game.ballPosition, Game.aimAngle - angleOffset, true, Game.airborne, false, true, false, false, 9829);
          if (Game.shotResult == 3) {
            int further = Game.shotPower - 1638400;
            if (further > 0) {
              int furtherPower = findPowerForDistance(further * getClubRange(Game.currentClub) / 100);
              Game.shotResult = Game.simulateShot(getClubKind(Game.currentClub), Game.currentClub, furtherPower, Game.ballPosition, Game.aimAngle - angleOffset, true, Game.airborne, false, true, false, false, 9829);
              if (Game.shotResult == 3) {
                Game.bounceMode = 2;
              }
            }
            power = findPowerForDistance(Game.shotPower * getClubRange(Game.currentClub) / 100) + 40;
            if (Game.bounceMode == 0) {
              Game.bounceMode = 1;
            }
          }
          // The final simulation runs with the stored power, after bounceMode has been set by the
          // probes above.
          Game.shotResult = Game.simulateShot(getClubKind(Game.currentClub), Game.currentClub, power, Game.ballPosition, Game.aimAngle - angleOffset, true, Game.airborne, false, true, true, false, 9829);
        }
      }
    }
    Game.spinAmount = 0;
    Game.curveAmount = 0;
    Game.perfectHit = false;
    Game.highlightedItem = -1;
  }

  public static void updatePenaltyWait() {
    Game.stateTimer--;
    if (Game.stateTimer < 0) {
      Game.stateTimer = 0;
      snapToGround(Game.ballPosition);
      setState(19);
    }
  }

  static void applyPutterLoadout() {
    applyLoadout(7);
  }

  public static void prepareOverlayTiles(short[] tiles, int count) {
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] >= 0) {
        Game.overlaySheet.prepareFrames(0, tiles[i], tiles[i], -1);
      }
    }
    Game.overlaySheet.setTileOrder(count, tiles);
  }

  static void setFlag(int slot, int rank) {
    int trend = 0;
    if (Game.currentHoleIndex > 0) {
      int flagValue = getFlagValue(slot);
      if (flagValue < rank) {
        trend = 2;
      } else if (flagValue > rank) {
        trend = 1;
      }
    }
    // The low 6 bits hold the rank and the top 2 bits the trend: 2 when the new rank number is
    // larger than before, 1 when it is smaller. No trend is stored on the first hole.
    Game.rankFlags[slot] = (byte) ((rank & 63) | (trend << 6));
  }

  static int roundUpEven(int value) {
    // Rounds up to the next even number: 5 becomes 6, and 6 stays 6.
    return (value + 1) >> 1 << 1;
  }

  public static void loadSetResources() {
    int base = Game.courseTheme[Game.currentCourse] * 3;
    try {
      MathUtil.openResource("/s");
      byte[] header = MathUtil.loadChunk(0 + base);
      Game.backgroundAttributes = MathUtil.loadChunk(2 + base);
      Game.backgroundMap = MathUtil.loadChunk(1 + base);
      Game.backgroundSheet = new SpriteSheet();
      if (Game.courseTheme[Game.currentCourse] == 0) {
        Game.backgroundSheet.load(MathUtil.loadChunk(7), 0);
      } else {
        Game.backgroundSheet.load(MathUtil.loadChunk(6), 0);
      }
      for (int i = 0; i <= 6; i++) {
        Game.rangeData[i] = MathUtil.loadChunk(8 + i);
        Game.carryData[i] = MathUtil.loadChunk(15 + i);
      }
      Game.backgroundColumns = header[0] & 255;
      Game.backgroundRows = header[1] & 255;
      Game.tileIndices = toShortArray(header);
      MathUtil.closeResource();
      header = null;
      for (int i = 0; i < Game.tileIndices.length; i++) {
        if (Game.tileIndices[i] >= 0) {
          Game.backgroundSheet.prepareFrames(0, Game.tileIndices[i], Game.tileIndices[i], -1);
        }
      }
      Game.backgroundSheet.setTileOrder(Game.tileIndices.length, Game.tileIndices);
      Game.backgroundSheet.finishLoading();
      Game.tileIndices = null;
    } catch (Exception e) {
    }
  }

  static boolean hasBit4(int value) {
    return (value & 16) != 0;
  }

  static boolean isSafeZone(int[] position) {
    return Game.terrainAt(position[0] >> 16, position[1] >> 16) == 0;
  }

  static int getTweenSpan(int index) {
    return (Game.tweenTargets[index] - Game.tweenStarts[index]) >> 10;
  }

  public static void prepareBaseTiles(short[] tiles, int count) {
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] >= 0) {
        Game.groundSheet.prepareFrames(0, tiles[i], tiles[i], -1);
      }
    }
    Game.groundSheet.setTileOrder(count, tiles);
  }

  public static int scaleCurrentValue(int club, int percent) {
    // Clubs of kind 1 scale linearly with percent; the others scale with percent squared. At 50% a
    // kind-0 club reaches a quarter of its value, and a kind-1 club half.
    return getClubKind(club) == 1 ? (getCurrentValue(club) * percent) / 100 : (getCurrentValue(club) * percent * percent) / 10000;
  }

  static int getClubBackspinFixed() {
    return getClubBackspin(Game.currentClub) << 16;
  }

  static void updateHoldTimer(int duration, int nextPhase, boolean start) {
    // The first call with start=true arms the hold and parks turnPhase at 255. Later calls release
    // it into holdNextPhase once the time has passed. A nextPhase of -1 means the phase after the
    // current one.
    if (start && Game.holdDuration == 0L) {
      Game.holdDuration = duration;
      Game.holdStart = Game.currentTime;
      Game.holdNextPhase = nextPhase != -1 ? nextPhase : Game.turnPhase + 1;
      Game.turnPhase = 255;
    } else if (Game.currentTime - Game.holdStart > Game.holdDuration) {
      if (isHuman(Game.currentPlayer)) {
        MathUtil.setCameraMode(0);
      }
      Game.resetCamera();
      Game.turnPhase = Game.holdNextPhase;
      Game.holdDuration = 0L;
    }
  }

  static void drawPowerBar(Graphics graphics, int x, int y) {
    int left = 215;
    int top = 347;
    int width = 103;
    int height = 9;
    graphics.setColor(16777215);
    graphics.drawRect(x + 213, y + 345, 106, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 213 + 1, y + 345 + 1, 104, 10);
    graphics.setColor(3487029);
    graphics.fillRect(x + left, y + top, width, height);
    Game.sprites[27].drawFrame(graphics, 5, left + x, (top - 6) + y, 0, 0, 0);
    int middle = left + (width / 2);
    Game.sprites[27].drawFrame(graphics, 4, middle + x, (top - 6) + y, 0, 0, 0);
    Game.sprites[27].drawFrame(graphics, 3, (left + width) + x + 0, (top - 6) + y, 0, 0, 0);
    int markerX;
    if (Game.meterPhase != 0 && Game.meterPhase != 9) {
      int value = isPowerPhase() ? Game.meterValue : Game.shotPower;
      // meterValue and shotPower are 16.16 percent; the bar width maps 100% to 103 pixels.
      int fill = (value >> 16) * width / 100;
      int barLeft = left;
      // In phase 3 the fill blinks every other frame.
      boolean blinkOff = Game.meterPhase == 3 && Game.meterBlink % 2 < 1;
      if (!blinkOff) {
        graphics.setClip(barLeft + x, top + y, fill, height);
        GameScene.fillGradient(graphics, left + x, top + y, width >> 1, height, -1118720, -12541912);
        GameScene.fillGradient(graphics, left + (width >> 1) + x, top + y, (width >> 1) + 1, height, -1171456, -1118720);
        graphics.setClip(0, 0, 480, 360);
      }
      markerX = left + (Game.targetPower >> 16) * width / 100 - 1;
      graphics.setColor(16777215);
      graphics.fillRect(markerX + x, top + y, 1, height);
      if ((isPowerPhase() || Game.meterPhase == 3) && !blinkOff) {
        Game.sprites[27].drawFrame(graphics, 1, barLeft + fill + x, top + y - 1, 0, 0, 0);
      }
      // The marker text appears only once power has reached 100% (6553600 = 100 << 16).
      if (Game.meterPhase >= 3 && value >= 6553600 && !blinkOff) {
        Game.numberFont.setStyle(4);
        Game.numberFont.drawString(graphics, MathUtil.getString(167), barLeft + fill + x + 5, top + y + height / 2 + 0, 6);
      }
    } else {
      markerX = left + (Game.targetPower >> 16) * width / 100 + 0;
    }
    // The ticks divide the bar into 20 steps in 16.16, so that rounding does not pile up. Tick 10
    // is tallest, and every fifth tick is medium.
    int tickX = (left << 16) + (width << 16) / 20;
    for (int i = 1; i < 20; i++) {
      int tickHeight = 2;
      if (i == 10) {
        tickHeight = 4;
      } else if (i % 5 == 0) {
        tickHeight = 3;
      }
      graphics.setColor(16777215);
      graphics.fillRect((tickX >> 16) + x, top + y, 1, tickHeight);
      tickX += (width << 16) / 20;
    }
    Game.sprites[27].drawFrame(graphics, 0, markerX + x, top + y + height, 0, 0, 0);
  }

  static int scaleClubRange(int club, int percent) {
    return getClubKind(club) == 1 ? (getClubRange(club) * percent) / 100 : (getClubRange(club) * percent) * percent / 10000;
  }

  /**
   * Starting at the lowest club allowed here, moves up to the highest club that still reaches the
   * distance. It stops at the first usable club that falls short.
   */
  static void selectClubForDistance(int distance) {
    int club = getMinClub();
    while (club < 11 && isClubUnavailable(club)) {
      club++;
    }
    for (int next = club + 1; next < 11; next++) {
      if (!isClubUnavailable(next)) {
        if (GameScene.getClubDistance(next) < distance) {
          break;
        }
        club = next;
      }
    }
    selectClub(club);
    updateTargetPower();
  }

  static void collideWithObjects(int[] from, int[] to, int[] hit) {
    if (from[0] == to[0] && from[1] == to[1]) {
      hit[0] = 0;
      return;
    }
    findObjectCollision(hit, from, to);
    if (hit[0] == 1) {
      int index = hit[1];
      if (index != -1) {
        Game.lastHitObject = index;
        // The velocity is reflected off the hit normal, which is stored in hit[7..9]. The >>15
        // doubles the projection. Then x and y are damped by hit[6], a 16.16 factor.
        long along = (long) Game.ballVelocity[0] * hit[7] + (long) Game.ballVelocity[1] * hit[8] + (long) Game.ballVelocity[2] * hit[9] >> 16;
        Game.ballVelocity[0] -= (int) (along * hit[7] >> 15);
        Game.ballVelocity[1] -= (int) (along * hit[8] >> 15);
        Game.ballVelocity[2] -= (int) (along * hit[9] >> 15);
        Game.ballVelocity[0] = (int) ((long) Game.ballVelocity[0] * hit[6] >> 16);
        Game.ballVelocity[1] = (int) ((long) Game.ballVelocity[1] * hit[6] >> 16);
        // Objects of type 31 never damp the vertical speed; they only force it upward.
        if (Game.objects[index][3] == 31) {
          if (Game.ballVelocity[2] < 0) {
            Game.ballVelocity[2] = -Game.ballVelocity[2];
          }
        } else {
          Game.ballVelocity[2] = (int) ((long) Game.ballVelocity[2] * hit[6] >> 16);
        }
        // The mask keeps one bit per object type hit during this shot. startBounce checks bit 1.
        Game.hitObjectMask |= 1 << Game.objects[index][3];
        GameScene.onObjectHit(Game.objects[index][3]);
      }
    }
  }

  static void savePlayerPosition(int slot) {
    Game.savedX[slot] = Game.shotOrigin[0];
    Game.savedY[slot] = Game.shotOrigin[1];
    Game.savedStrokes[slot] = Game.strokes;
  }

  static void rollWind() {
    Game.windSpeed = 0;
    if (MathUtil.isTrainingType(Game.gameType)) {
      return;
    }
    switch (Game.difficulty) {
      case 0:
        Game.windSpeed = MathUtil.random(0, 3);
        break;
      case 1:
        Game.windSpeed = MathUtil.random(0, 6);
        break;
      default:
        Game.windSpeed = MathUtil.random(3, 9);
        break;
    }
    Game.windDirection = 45 * MathUtil.randomBelow(8);
  }

  static int getClubRange(int club) {
    return Game.rangeTables[Game.currentPlayer][club];
  }

  static void updateEndPrompt() {
    if (isAnimationDone() || Game.screenMode == 1) {
      if (Game.promptState == 0) {
        GameScene.showDialog(MathUtil.getString(195) + "\n\n", MathUtil.getString(196), 0, 65681, 3, false, 0);
        enterEndState(Integer.MAX_VALUE, 5);
        return;
      }
      return;
    }
    continueAnimation();
  }

  static int getSlotType(int slot) {
    return MathUtil.getTypeBits(Game.slotStats[slot]);
  }

  static void updateClubPanel() {
    if (Game.clubPanelState == 3) {
      return;
    }
    Game.clubPanelTimer--;
    if (Game.clubPanelTimer < 0) {
      switch (Game.clubPanelState) {
        case 0:
          Game.clubPanelState = 1;
          Game.clubPanelTimer = 16 - 1;
          return;
        case 1:
          hideClubPanel();
          return;
        case 2:
          Game.clubPanelState = 3;
          Game.clubPanelTimer = Integer.MAX_VALUE;
          return;
        default:
          return;
      }
    }
  }

  public static void enterLevel(int type) {
    Game.gameType = type;
    Game.turnPhase = 0;
    Game.resetCamera();
    if (Game.pendingSave) {
      Game.pendingSave = false;
      GameUi.saveProgress();
    }
  }

  public static void updateTurn() {
    if (GameUi.isMenuOpen() && Game.menuState == 5 && (Game.keysPressed & 16416) != 0) {
      GameScene.closeMessage();
    }
    if (Game.cheatsEnabled && Game.turnPhase != 5 && !MathUtil.isTrainingType(Game.gameType) && MathUtil.isFlagSet(130)) {
      if (MathUtil.isFlagSet(2)) {
        int hole = Game.currentHoleIndex;
        while (hole < GameUi.getHoleCount() - 1) {
          GameUi.markHolePlayed(hole, GameUi.getHoleResult(hole), true);
          hole++;
        }
        Game.currentHoleIndex = GameUi.getHoleCount() - 1;
        Game.skippedHoles = true;
      }
      Game.turnPhase = 4;
      clearTrail();
      for (int slot = 0; slot < 2; slot++) {
        Game.slotStates[slot] = Game.slotStates[slot] | (-268435456);
        if (slot == 0) {
          if (Game.gameMode == 4) {
            Game.strokeResults[slot] = (byte) GameUi.getRecordedScore(Game.currentCourse, Game.roundIndex);
          } else {
            Game.strokeResults[slot] = 0;
          }
        } else {
          Game.strokeResults[slot] = 1;
        }
      }
      Game.meterActive = false;
    }
    switch (Game.turnPhase) {
      case 0:
        Game.copyVector(Game.shotOrigin, Game.teePosition);
        Game.copyVector(Game.ballPosition, Game.shotOrigin);
        Game.strokes = 0;
        Game.strokeCounter = 0;
        Game.bestDistance = GameScene.distanceTo(Game.shotOrigin, Game.cupPosition);
        for (int slot = 0; slot < 2; slot++) {
          Game.strokeResults[slot] = 0;
          savePlayerPosition(slot);
        }
        Game.turnPhase = 1;
        MathUtil.setCameraMode(1);
        if (!MathUtil.isTutorialType(Game.gameType)) {
          break;
        }
      case 1:
        if (!Game.turnStarted) {
          Game.turnStarted = true;
          Game.copyVector(Game.shotOrigin, Game.ballPosition);
          if (Game.switchPending) {
            checkHoleNear();
            if (Game.strokeCounter != 1 || GameScene.distanceTo(Game.ballPosition, Game.cupPosition) <= Game.bestDistance && !Game.ballInCup) {
              Game.strokeCounter = 0;
              Game.bestDistance = GameScene.distanceTo(Game.ballPosition, Game.cupPosition);
              do {
                nextPlayer();
              } while (MathUtil.isPlayerFinished(Game.currentPlayer));
              checkHoleNear();
              Game.skipRequested = !Game.skipDisabled;
              updatePlayerSprite(Game.currentPlayer);
            }
            Game.switchPending = false;
          }
          Game.aimDelay = 10;
          if (isHuman(Game.currentPlayer)) {
            MathUtil.setCameraMode(0);
          }
          aimAtTarget();
          setState(0);
          Game.accuracyOffset = 0;
          Game.spinAmount = 0;
          Game.curveAmount = 0;
          setScreenMode(-1);
          GameScene.showHoleInfo();
          String message = null;
          if (Game.ballInCup) {
            GameScene.setMessageFont(Game.largeFont, 0);
            GameScene.showMessage(MathUtil.getString(154), 240, 180, 3, 7, 105, 25);
          } else if (isInWater(Game.shotOrigin)) {
            switch ((Game.strokes + 1) - getPar(Game.currentHole)) {
              case -3:
                message = MathUtil.getString(157);
                break;
              case -2:
                message = MathUtil.getString(156);
                break;
              case -1:
                message = MathUtil.getString(155);
                if (!MathUtil.isSilentType(Game.gameType)) {
                  MathUtil.playReaction(-2);
                }
                break;
              default:
                break;
            }
          }
          if (MathUtil.isTutorialType(Game.gameType)) {
            message = null;
          }
          if (message != null) {
            GameScene.setMessageFont(Game.largeFont, 0);
            GameScene.showMessage(message, 240, 180, 3, 7, 105, 15);
          }
        } else {
          if (Game.ballInCup) {
            setState(30);
          } else if (isOpponentSlot(Game.currentPlayer) && !Game.opponentIntroShown) {
            Game.opponentIntroShown = true;
            GameScene.showOpponentIntro(Game.slotStates[Game.currentPlayer] - 1);
            setState(14);
          }
          if (Game.gameState == 5) {
            Game.turnPhase++;
            if (isHuman(Game.currentPlayer)) {
              Game.strokeCounter++;
              Game.strokes++;
            }
            Game.resetCamera();
          }
        }
        break;
      case 2:
        if (Game.gameState == 19) {
          Game.turnPhase = 3;
          MathUtil.setCameraMode(0);
        }
        break;
      case 3:
        MathUtil.setCameraMode(0);
        GameScene.closeMessage();
        if (isHuman(Game.currentPlayer)) {
          GameUi.onShotCompleted();
        }
        if ((isHuman(Game.currentPlayer) && Game.shotResult == 2) || Game.shotResult == 1) {
          Game.strokes += 2;
          Game.strokeCounter = 2;
        }
        Game.resetCamera();
        if (Game.turnPhase != 254) {
          Game.turnPhase = 4;
        }
        MathUtil.setCameraMode(0);
        break;
      case 4:
        if (MathUtil.isSilentType(Game.gameType)) {
          Game.turnPhase = 1;
          break;
        }
        if (isHuman(Game.currentPlayer) && !MathUtil.isPlayerFinished(Game.currentPlayer) && Game.strokes >= (getPar(Game.currentHole) + 9) - 1) {
          if (Game.currentPlayer == 0 && !MathUtil.isPlayerFinished(0) && MathUtil.getPlayerType(0) != 10) {
            Game.strokeResults[Game.currentPlayer] = 9;
          }
          Game.slotStates[Game.currentPlayer] = Game.slotStates[Game.currentPlayer] | (-268435456);
        }
        if (isHuman(Game.currentPlayer) && MathUtil.isPlayerFinished(Game.currentPlayer)) {
          for (int slot = 1; slot < 2; slot++) {
            if (!MathUtil.isPlayerFinished(slot)) {
              GameScene.retirePlayer(slot);
            }
          }
        }
        if (isHuman(Game.currentPlayer) && Game.strokeResults[Game.currentPlayer] == 9) {
          if (isInWater(Game.shotOrigin)) {
            applyLoadout(11);
          }
          setState(56);
          Game.turnPhase = -1;
          break;
        }
        Game.turnPhase = 5;
        break;
      case 5:
        if (!Game.paused) {
          boolean anyPlaying = false;
          for (int slot = 0; slot < 2; slot++) {
            if (MathUtil.getPlayerType(slot) != 10 && !MathUtil.isPlayerFinished(slot)) {
              anyPlaying = true;
              break;
            }
          }
          if (anyPlaying) {
            savePlayerPosition(Game.currentPlayer);
            Game.rotateTurn();
          }
          if (!anyPlaying) {
            Game.transitionStep = 0;
            Game.stateTimer = -1;
            MathUtil.setCameraMode(5);
            finishHole();
            return;
          }
          if (Game.shotResult != 2 && Game.shotResult != 1 && getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
            Game.switchPending = true;
          }
          Game.resetCamera();
          Game.turnPhase = 1;
          if (isHuman(Game.currentPlayer)) {
            MathUtil.setCameraMode(0);
          }
        }
        break;
      case 6:
        Game.turnPhase = 1;
        MathUtil.setCameraMode(0);
        break;
      case 254:
        updateMessageHold();
        break;
      case 255:
        updateTimedHold();
        break;
      default:
        break;
    }
  }

  public static void updateBallFlight() {
    if (Game.holding) {
      return;
    }
    Game.replayStep += Game.replaySpeed;
    if (Game.replayStep - Game.cupHitStep < Game.replaySpeed && Game.replayStep - Game.cupHitStep >= 0) {
      MathUtil.playSound(7);
    }
    if (Game.bounceSoundStep == Game.replayStep) {
      MathUtil.playSound(16);
    }
    if (Game.landingStep == Game.replayStep && Game.landingReaction != -2) {
      MathUtil.playReaction(Game.landingReaction);
    }
    Game.replaySpeed = 1;
    if (isHuman(Game.currentPlayer) && (Game.keysHeld & 16416) != 0 && !Game.ballInCup) {
      Game.replaySpeed = 5;
    }
    if (Game.replayStep < Game.trailLength) {
      for (int i = 0; i < Game.eventCount; i++) {
        int eventStep = Game.events[i << 1];
        if (eventStep < Game.replayStep - Game.replaySpeed || eventStep >= Game.replayStep + 1) {
          continue;
        }
        if (Game.events[(i << 1) + 1] == 3) {
          Game.curveAmount = 0;
          Game.spinAmount = 0;
        }
        break;
      }
      for (int i = 0; i < 32; i++) {
        int effectStep = Game.effects[MathUtil.effectIndex(i, 0)];
        if (Game.effects[MathUtil.effectIndex(i, 1)] == 1 && effectStep >= Game.replayStep && effectStep < Game.replayStep + Game.replaySpeed) {
          Game.effects[MathUtil.effectIndex(i, 2)] = 1;
          Game.effects[MathUtil.effectIndex(i, 4)] = Game.trail[effectStep][0];
          Game.effects[MathUtil.effectIndex(i, 5)] = Game.trail[effectStep][1];
        }
      }
      Game.copyVector(Game.ballPosition, Game.trail[Game.replayStep]);
      return;
    }
    if (Game.airborne && Game.shotResult == 0) {
      switch (Game.terrainAtPosition(Game.simPosition)) {
        case 0:
          Game.curveAmount >>= 1;
          Game.spinAmount >>= 1;
          break;
        case 3:
          Game.curveAmount = 0;
          Game.spinAmount = 0;
          break;
        default:
          break;
      }
      MathUtil.rotateVector(Game.ballVelocity, Game.curveAmount);
      MathUtil.rotateVector(Game.simAcceleration, Game.curveAmount);
      Game.copyVector(Game.tempVector, Game.ballVelocity);
      MathUtil.normalize(Game.tempVector);
      MathUtil.scaleVector(Game.tempVector, Game.spinAmount * 65536);
      MathUtil.addVector(Game.ballVelocity, Game.tempVector);
      Game.shotResult = simulateShotTowards(getClubKind(Game.currentClub), Game.currentClub, 0, Game.ballPosition, Game.aimTarget, true, false, false, true, true, true, 9829);
      Game.airborne = false;
      return;
    }
    if (GameScene.isCameraSettled()) {
      switch (Game.shotResult) {
        case 0: {
          Game.stateTimer = 60;
          setState(11);
          Game.copyVector(Game.ballPosition, Game.trail[Game.trailLength - 1]);
          int terrain = getTerrainAtPosition(Game.ballPosition);
          int terrainType = getTerrainType(terrain);
          if (isInWater(Game.shotOrigin) && terrain == 2) {
            Game.resultSkipped = true;
          } else {
            GameScene.showDialog(null, null, terrain, 180, 0, true, 30);
          }
          if (terrainType != 3 && terrainType != 6 && terrainType != 0) {
            break;
          }
          MathUtil.playReaction(6);
          break;
        }
        case 1: {
          Game.stateTimer = 52;
          setState(9);
          String text = MathUtil.getString(159) + "\n" + MathUtil.getString(160);
          GameScene.setMessageFont(Game.largeFont, 0);
          GameScene.setMessageOutline(Game.outlineFont, 0);
          GameScene.showMessage(text, 240, 180, 3, 7, 105, 20);
          Game.copyVector(Game.ballPosition, Game.trail[0]);
          MathUtil.playReaction(6);
          break;
        }
        case 2: {
          Game.stateTimer = 26;
          setState(9);
          String text = MathUtil.getString(158) + "\n" + MathUtil.getString(160);
          GameScene.setMessageFont(Game.largeFont, 6);
          GameScene.setMessageOutline(Game.outlineFont, 0);
          GameScene.showMessage(text, 240, 180, 3, 7, 105, 20);
          Game.copyVector(Game.ballPosition, Game.trail[0]);
          MathUtil.playReaction(6);
          break;
        }
        case 3: {
          int overPar = Game.strokes - getPar(Game.currentHole);
          if (!MathUtil.isPlayerFinished(Game.currentPlayer) && MathUtil.getPlayerType(Game.currentPlayer) != 10) {
            Game.strokeResults[Game.currentPlayer] = (byte) overPar;
          }
          Game.slotStates[Game.currentPlayer] = Game.slotStates[Game.currentPlayer] | (-268435456);
          Game.stateTimer = -1;
          setState(11);
          Game.copyVector(Game.ballPosition, Game.trail[Game.trailLength - 1]);
          break;
        }
        default:
          break;
      }
    }
  }

  static boolean isRough(int[] position) {
    return Game.terrainAt(position[0] >> 16, position[1] >> 16) == 3;
  }

  static void drawButton(Graphics graphics, int x, int y) {
    int extra = 0;
    int left = 134 - extra;
    int top = 347;
    int width = 24 + extra;
    int height = 9;
    graphics.setColor(0);
    graphics.drawRect(x + 132 - 1 - extra, y + 345 - 1, 29 + extra, 14);
    graphics.setColor(16777215);
    graphics.drawRect(x + 132 - extra, y + 345, 27 + extra, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 132 + 1 - extra, y + 345 + 1, 25 + extra, 10);
    graphics.setColor(3487029);
    graphics.fillRect(x + left, y + top, width, height);
    MathUtil.drawText(graphics, Game.smallFont, MathUtil.getString(114 + Game.currentClub), (146 + x) - (extra >> 1), 351 + y, 3, 12, 0);
  }

  static boolean selectClubReaching(int distance) {
    for (int club = getMaxClub(); club >= getMinClub(); club--) {
      if (!isClubUnavailable(club) && getCurrentValue(club) >= distance) {
        selectClub(club);
        return true;
      }
    }
    selectClub(getMinClub());
    return false;
  }

  static void applyLoadout(int pose) {
    setLieOffset(pose);
    MathUtil.setActorAnimation(0, pose);
  }

  static short[] toShortArray(byte[] data) {
    // Skips a 3-byte header and reads little-endian 16-bit values. A 9-byte chunk gives 3 shorts,
    // and a trailing odd byte is dropped.
    short[] values = new short[(data.length - 3) / 2];
    int offset = 3;
    for (int i = 0; i < values.length; i++) {
      values[i] = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
      offset += 2;
    }
    return values;
  }

  // Binary search for the power percentage that reaches the given distance.
  static int findPowerForDistance(int distance) {
    int lowValue = 0;
    // Compared with scaleClubRangeFixed, so the distance must be given in 16.16 units.
    int highValue = getClubRange(Game.currentClub) << 16;
    int low = 0;
    int high = 100;
    while (low < high) {
      // The range check runs every pass, so it uses the narrowed bounds and not only the initial
      // ones.
      if (distance < lowValue || distance > highValue) {
        return -1;
      }
      int mid = (low + high) >> 1;
      int value = scaleClubRangeFixed(Game.currentClub, mid);
      if (low == mid || high == mid) {
        return high;
      }
      if (value == distance) {
        return mid;
      }
      if (value < distance) {
        lowValue = value;
        low = mid;
      } else {
        highValue = value;
        high = mid;
      }
    }
    return high;
  }

  static void update() {
    if (MathUtil.isSuspended()) {
      return;
    }
    GameScene.updateEffects();
    Game.windIndicator.update(Game.frameTime);
    if (Game.gameState != 48) {
      updateTurn();
    }
    if (Game.appState != 4) {
      return;
    }
    if (isOpponentSlot(Game.currentPlayer) && ((Game.keysPressed & 16416) != 0 || Game.skipRequested) && !Game.skipHandled && Game.gameState != 11 && Game.gameState != 48) {
      Game.skipRequested = true;
      Game.skipHandled = true;
      if (!(Game.gameState == 14 || Game.gameState == 0)) {
        GameScene.skipAnimation();
      }
    }
    switch (Game.gameState) {
      case 0:
        updateSwingMeter();
        switch (Game.screenMode) {
          case 0:
            if (isHuman(Game.currentPlayer)) {
              GameScene.updateAim();
            }
            break;
          case 1:
            GameScene.updateMapView();
            break;
          case 2:
            GameScene.updateOverview();
            break;
          default:
            break;
        }
        break;
      case 2:
        updateBackswing();
        break;
      case 5:
        if (Game.airborne) {
          GameScene.updateBallTrail();
        }
        updateBallFlight();
        break;
      case 6:
        GameScene.updateOverview();
        break;
      case 9:
        updatePenaltyWait();
        break;
      case 11:
        updateShotResult();
        break;
      case 13:
        applyMishit();
        break;
      case 14:
        GameScene.updateOpponentIntro();
        break;
      case 16:
        for (int slot = 0; slot < 2; slot++) {
          Game.slotStates[slot] = Game.slotStates[slot] & 268435455;
        }
        releaseLevel();
        GameUi.stopGame();
        GameUi.openScreen(13, true);
        break;
      case 18:
        if (Game.airborne) {
          GameScene.updateBallTrail();
        }
        updateSwingRelease();
        break;
      case 30:
        updateCupAnimation();
        break;
      case 41:
        updateLandingMessage();
        break;
      case 48:
        GameScene.updateMenu();
        break;
      case 52:
        updateHoleResult();
        break;
      case 56:
        updateEndPrompt();
        break;
      default:
        break;
    }
    switch (Game.screenMode) {
      case 0:
        GameScene.updateMainCamera();
        return;
      case 1:
        GameScene.updateMapCamera();
        return;
      case 2:
        GameScene.updateOverviewCamera();
        return;
      default:
        return;
    }
  }

  public static void slideMeterIn() {
    Game.meterPhase = 9;
    Game.meterSlide = 7;
  }

  static void testCollider(int[] result, int collider, int[] from, int[] to, int[] center) {
    switch (Game.colliders[collider][0]) {
      // Type 1 is a vertical cylinder, with radius in field 1 and z range in fields 2..3. It
      // returns the first crossing with t clamped to at least 0, moves `to` onto it, and sets a
      // normal that points between the outward radius and the reversed travel direction.
      case 1: {
        int bottom = Game.colliders[collider][2] << 16;
        int topZ = Game.colliders[collider][3] << 16;
        if (from[2] < bottom && to[2] < bottom) {
          result[0] = 0;
          return;
        }
        if (from[2] > topZ && to[2] > topZ) {
          result[0] = 0;
          return;
        }
        long fromX = from[0] - center[0];
        long fromY = from[1] - center[1];
        long toX = to[0] - center[0];
        long toY = to[1] - center[1];
        long radius = Game.colliders[collider][1] << 16;
        if ((fromX < -radius && toX < -radius) || (fromX > radius && toX > radius) || (fromY < -radius && toY < -radius) || (fromY > radius && toY > radius)) {
          result[0] = 0;
          return;
        }
        long sx = fromX >> 8;
        long sy = fromY >> 8;
        long ex = toX >> 8;
        long ey = toY >> 8;
        long r = radius >> 8;
        long radiusSq = r * r;
        long quadA = ((ex - sx) * (ex - sx)) + ((ey - sy) * (ey - sy));
        long quadB = ((ex - sx) * sx + (ey - sy) * sy) << 1;
        long discriminant = (quadB * quadB) - ((quadA * (sx * sx + sy * sy - radiusSq)) << 2);
        if (discriminant < 0) {
          result[0] = 0;
          return;
        }
        if (quadA == 0) {
          result[0] = 0;
          return;
        }
        long root = MathUtil.sqrtPrecise(discriminant);
        long negB = -quadB;
        // t is on a 0..1024 scale over the segment, as in moveWithCollision.
        long t1 = ((negB + root) << 9) / quadA;
        long t2 = ((negB - root) << 9) / quadA;
        if (t1 > t2) {
          long swap = t1;
          t1 = t2;
          t2 = swap;
        }
        if (t1 <= 1024L && t2 >= 0L) {
          long t = t1 < 0L ? 0L : t1;
          to[0] = (int) (from[0] + (((ex - sx) * t) / 1024L << 8));
          to[1] = (int) (from[1] + (((ey - sy) * t) / 1024L << 8));
          Game.tempNormal[0] = to[0] - center[0];
          Game.tempNormal[1] = to[1] - center[1];
          Game.tempNormal[2] = 0;
          MathUtil.normalize(Game.tempNormal);
          Game.tempDirection[0] = to[0] - from[0];
          Game.tempDirection[1] = to[1] - from[1];
          Game.tempDirection[2] = 0;
          MathUtil.normalize(Game.tempDirection);
          Game.tempNormal[0] -= Game.tempDirection[0];
          Game.tempNormal[1] -= Game.tempDirection[1];
          MathUtil.normalize(Game.tempNormal);
          result[0] = 1;
          result[1] = 0;
          result[2] = to[0];
          result[3] = to[1];
          result[4] = to[2];
          result[7] = Game.tempNormal[0];
          result[8] = Game.tempNormal[1];
          result[9] = Game.tempNormal[2];
          // 16384 is 0.25 in 16.16, so a cylinder hit keeps a quarter of the horizontal speed.
          result[6] = 16384;
          break;
        }
        result[0] = 0;
        return;
      }
      // Type 3 is only an axis-aligned box test, half the extent on each side. It reports overlap
      // without changing the position or setting a normal.
      case 3: {
        int minX = center[0] - MathUtil.fixedMul(Game.colliders[collider][1] << 16, 32768);
        int maxX = center[0] + MathUtil.fixedMul(Game.colliders[collider][1] << 16, 32768);
        int minY = center[1] - MathUtil.fixedMul(Game.colliders[collider][2] << 16, 32768);
        int maxY = center[1] + MathUtil.fixedMul(Game.colliders[collider][2] << 16, 32768);
        int fromX = from[0];
        int toX = to[0];
        int fromY = from[1];
        int toY = to[1];
        if ((fromX < minX && toX < minX) || (fromX > maxX && toX > maxX) || (fromY < minY && toY < minY) || (fromY > maxY && toY > maxY)) {
          result[0] = 0;
          break;
        }
        result[0] = 1;
        break;
      }
      default:
        break;
    }
  }

  static void storeDecorTiles(short[] tiles) {
    SpriteSheet sheet = new SpriteSheet();
    sheet.load(MathUtil.loadChunk(3), 0);
    MathUtil.freeChunk(3);
    Game.decorSheet = sheet;
    Game.decorTiles = new short[tiles.length];
    System.arraycopy(tiles, 0, Game.decorTiles, 0, tiles.length);
  }

  static boolean isHuman(int slot) {
    return MathUtil.getPlayerType(slot) == 0;
  }

  static int getTweenValue(int index) {
    return Game.tweenValues[index] >> 10;
  }

  // Places the aim target towards the cup or the nearest reachable target point.
  static void aimAtTarget() {
    Game.aimDirty = true;
    int percent = 100;
    int targetDistance = GameScene.distanceTo(Game.shotOrigin, Game.targetPoints[0]);
    boolean found = false;
    if (isHuman(Game.currentPlayer)) {
      Game.copyVector(Game.aimTarget, Game.targetPoints[0]);
      int cupDistance = GameScene.distanceTo(Game.shotOrigin, Game.aimTarget);
      if (!isInHazard(Game.shotOrigin)) {
        percent = GameScene.applyLiePenalty(Game.shotOrigin, percent);
      }
      long reach = scaleClubRange(getMinClub(), percent);
      if (cupDistance >= reach) {
        // The direction is split into per-unit steps halved here, then doubled again when applied,
        // so the 16.16 product stays inside range.
        long stepX = (Game.aimTarget[0] - Game.shotOrigin[0]) / cupDistance >> 1;
        long stepY = (Game.aimTarget[1] - Game.shotOrigin[1]) / cupDistance >> 1;
        Game.aimTarget[0] = (int) (Game.shotOrigin[0] + (reach * stepX << 1));
        Game.aimTarget[1] = (int) (Game.shotOrigin[1] + (reach * stepY << 1));
        int terrain = getTerrainAtPosition(Game.aimTarget);
        if (terrain == 2) {
          found = true;
        } else {
          int[] fallback = null;
          if (terrain == 1) {
            fallback = new int[3];
            Game.copyVector(fallback, Game.aimTarget);
          }
          // The search cone is 512 or 819 angle units of 4096, which is about 45 or 72 degrees.
          int maxAngle = (isInWater(Game.shotOrigin) ? 512 : 819) * 360 / 4096;
          boolean hit = false;
          int[] saved = new int[3];
          for (int angle = 5; angle <= maxAngle && !hit; angle += 5) {
            Game.copyVector(saved, Game.aimTarget);
            int side = 1;
            // Each angle is tried on both sides. angle is negated after each try and negated back
            // after the second, so the outer += 5 still grows its size.
            while (side >= 0) {
              MathUtil.subtractVector(Game.aimTarget, Game.shotOrigin);
              MathUtil.rotateVector(Game.aimTarget, angle);
              MathUtil.addVector(Game.aimTarget, Game.shotOrigin);
              int rotatedTerrain = getTerrainAtPosition(Game.aimTarget);
              if (rotatedTerrain == 2) {
                hit = true;
                found = true;
                break;
              }
              if (fallback == null && rotatedTerrain == 1) {
                fallback = new int[3];
                Game.copyVector(fallback, Game.aimTarget);
              }
              Game.copyVector(Game.aimTarget, saved);
              side--;
              // the second pass tries the mirrored angle
              angle = -angle;
            }
          }
          if (!hit && fallback != null) {
            Game.copyVector(Game.aimTarget, fallback);
            found = true;
          }
        }
        selectClubForDistance((int) reach);
      } else {
        Game.copyVector(Game.aimTarget, Game.targetPoints[0]);
        found = true;
        selectClubForDistance(cupDistance);
      }
    }
    if (!found) {
      int aimPercent = 100;
      Game.copyVector(Game.aimTarget, Game.targetPoints[0]);
      int pointIndex = 0;
      int startDistance = targetDistance;
      while (!found) {
        found = true;
        for (; pointIndex < Game.targetPointCount; pointIndex++) {
          int[] point = Game.targetPoints[pointIndex];
          int pointDistance = GameScene.distanceTo(Game.shotOrigin, point);
          if (selectClubReaching(pointDistance)) {
            Game.copyVector(Game.aimTarget, point);
            aimPercent = findPercentForDistance(pointDistance);
            targetDistance = pointDistance;
            break;
          }
        }
        if (!isInHazard(Game.shotOrigin)) {
          aimPercent = GameScene.applyLiePenalty(Game.shotOrigin, aimPercent);
        }
        Game.aimPercent = aimPercent;
        long reach = scaleClubRange(Game.currentClub, aimPercent);
        // Guards the division below when the target lies on the shot origin.
        if (targetDistance == 0) {
          targetDistance = 1;
        }
        long stepX = (Game.aimTarget[0] - Game.shotOrigin[0]) / targetDistance >> 1;
        long stepY = (Game.aimTarget[1] - Game.shotOrigin[1]) / targetDistance >> 1;
        if (isInWater(Game.shotOrigin) && targetDistance < getClubRange(Game.currentClub)) {
          Game.aimTarget[0] = Game.cupPosition[0];
          Game.aimTarget[1] = Game.cupPosition[1];
        } else {
          Game.aimTarget[0] = (int) (Game.shotOrigin[0] + (reach * stepX << 1));
          Game.aimTarget[1] = (int) (Game.shotOrigin[1] + (reach * stepY << 1));
        }
        if (isHuman(Game.currentPlayer)) {
          getTerrainAtPosition(Game.aimTarget);
          reach = MathUtil.min(GameScene.getClubDistance(getMinClub()), targetDistance);
          Game.aimTarget[0] = (int) (Game.shotOrigin[0] + (reach * stepX << 1));
          Game.aimTarget[1] = (int) (Game.shotOrigin[1] + (reach * stepY << 1));
          int terrain = getTerrainAtPosition(Game.aimTarget);
          if (terrain == 2) {
            found = true;
          } else {
            int[] fallback = null;
            if (terrain == 1) {
              fallback = new int[3];
              Game.copyVector(fallback, Game.aimTarget);
            }
            // When the next target point is nearer the cup than the start was, that point is tried
            // before searching angles here.
            if (pointIndex < Game.targetPointCount - 1 && GameScene.distanceTo(Game.targetPoints[pointIndex + 1], Game.targetPoints[0]) < startDistance) {
              pointIndex++;
              found = false;
              continue;
            }
            boolean hit = false;
            int[] saved = new int[3];
            for (int angle = 5; angle <= 30 && !hit; angle += 5) {
              Game.copyVector(saved, Game.aimTarget);
              int side = 1;
              while (side >= 0) {
                MathUtil.subtractVector(Game.aimTarget, Game.shotOrigin);
                MathUtil.rotateVector(Game.aimTarget, angle);
                MathUtil.addVector(Game.aimTarget, Game.shotOrigin);
                int rotatedTerrain = getTerrainAtPosition(Game.aimTarget);
                if (rotatedTerrain == 2) {
                  hit = true;
                  found = true;
                  break;
                }
                if (fallback == null && rotatedTerrain == 1) {
                  fallback = new int[3];
                  Game.copyVector(fallback, Game.aimTarget);
                }
                Game.copyVector(Game.aimTarget, saved);
                side--;
                angle = -angle;
              }
            }
            if (!hit && fallback != null) {
              Game.copyVector(Game.aimTarget, fallback);
              found = true;
            }
          }
        }
        selectClubForDistance((int) reach);
      }
    }
    Game.aimScrollX = 0;
    Game.aimScrollY = 0;
  }

  static void startBounce() {
    Game.cupState = 1;
    Game.spinTimer = 50;
    Game.bounceStart = Game.trailLength;
    Game.copyVector(Game.tempVector, Game.ballVelocity);
    MathUtil.normalize(Game.tempVector);
    if ((Game.hitObjectMask & 2) == 0) {
      Game.spinForce[0] = (Game.spinAmount * Game.tempVector[0]) - (Game.curveAmount * Game.tempVector[1]);
      Game.spinForce[1] = (Game.spinAmount * Game.tempVector[1]) + (Game.curveAmount * Game.tempVector[0]);
    }
  }

  static int scaleClubRangeFixed(int club, int percent) {
    // The kind-0 branch squares the percent before shifting to 16.16, so it loses the fraction
    // that the kind-1 branch keeps.
    return getClubKind(club) == 1 ? (getClubRange(club) << 16) * percent / 100 : ((getClubRange(club) * percent) * percent / 10000) << 16;
  }

  static int getStatStep(int column, int row) {
    return Game.statSteps[(row * 7) + column];
  }

  public static void addTrailPoint(int x, int y, int z) {
    // Points past the trail array are dropped silently.
    if (Game.trailLength >= Game.trail.length) {
      return;
    }
    Game.trail[Game.trailLength] = new int[3];
    Game.trail[Game.trailLength][0] = x;
    Game.trail[Game.trailLength][1] = y;
    Game.trail[Game.trailLength][2] = z;
    // Tracks the latest run of consecutive covered trail points. A run restarts when the previous
    // point was uncovered.
    if (Game.isCoveredAt(x, y)) {
      if (Game.trailLength > 0 && !Game.isCoveredAt(Game.trail[Game.trailLength - 1][0], Game.trail[Game.trailLength - 1][1])) {
        Game.coveredRunLength = 0;
      }
      if (Game.coveredRunLength == 0) {
        Game.coveredRunStart = Game.trailLength;
      }
      Game.coveredRunLength++;
      Game.coveredRunEnd = Game.trailLength;
    }
    Game.trailLength++;
  }

  public static short[] loadGroundTiles(short[] groundTiles, short[] maskTiles) {
    try {
      MathUtil.openResource("/m");
      byte[] materialData = MathUtil.loadChunk(6);
      Game.tileMaterials = new byte[maskTiles.length];
      for (int i = 0; i < maskTiles.length; i++) {
        if (maskTiles[i] >= 0) {
          Game.tileMaterials[i] = materialData[maskTiles[i]];
        }
      }
      materialData = null;
      MathUtil.freeChunk(6);
      Game.groundSheet = new SpriteSheet();
      Game.groundSheet.load(MathUtil.loadChunk(0), 0);
      MathUtil.freeChunk(0);
      int palette = 0;
      if (Game.courseTheme[Game.currentCourse] == 0) {
        palette = 1;
      }
      int[][] palettes = new int[1][Game.groundSheet.palettes[palette].length];
      System.arraycopy(Game.groundSheet.palettes[palette], 0, palettes[0], 0, palettes[0].length);
      Game.groundSheet.palettes = palettes;
      Game.groundSheet.paletteCount = 1;
      Game.maskSheet = new SpriteSheet();
      Game.maskSheet.load(MathUtil.loadChunk(2), 0);
      MathUtil.freeChunk(2);
      byte[] terrainData = MathUtil.loadChunk(4);
      Game.tileTerrain = new byte[groundTiles.length];
      for (int i = 0; i < groundTiles.length; i++) {
        if (groundTiles[i] >= 0) {
          Game.tileTerrain[i] = terrainData[groundTiles[i]];
        }
      }
      terrainData = null;
      MathUtil.freeChunk(4);
    } catch (Exception e) {
    }
    return groundTiles;
  }

  static void updatePlayerSprite(int slot) {
    setPlayerAnimation((Game.currentPlayer == 0 ? Game.playerCharacter : MathUtil.getPlayerType(Game.currentPlayer)) - 1);
  }

  static void setSlotBits8(int slot, int value) {
    // 61695 is 0xF0FF; this replaces bits 8..11 only.
    Game.slotStats[slot] = (short) ((Game.slotStats[slot] & 61695) | ((value & 15) << 8));
  }

  static int getSlotPower(int slot) {
    return MathUtil.getPowerBits(Game.slotStats[slot]);
  }

  static void maskMissingTiles(short[] tiles, byte[] map) {
    for (int i = 0; i < map.length; i++) {
      if (tiles[map[i] & 255] < 0) {
        map[i] = -1;
      }
    }
  }

  public static void startHole(boolean showIntro) {
    Game.aimMoved = false;
    Game.suspended = false;
    Game.idleCounter = 0;
    clearFlags();
    int[] position = Game.ballPosition;
    Game.ballPosition[1] = 0;
    position[0] = 0;
    resetPlayers();
    selectClub(0);
    Game.aimTarget = new int[3];
    Game.previousAimTarget = new int[3];
    aimAtTarget();
    applyAddressLoadout();
    rollWind();
    GameScene.clearMessages();
    Game.resetCamera();
    Game.turnPhase = 0;
    Game.holdDuration = 0L;
    Game.holding = false;
    Game.holdStart = 0L;
    Game.holdNextPhase = 0;
    Game.selectedTarget = -1;
    Game.targetLocked = false;
    Game.targetTimer = 0;
    Game.spinAmount = 0;
    Game.curveAmount = 0;
    GameScene.resetBallTrail();
    Game.ballInCup = false;
    Game.transitionStep = 0;
    GameScene.resetEffects();
    if (showIntro) {
      if (MathUtil.isTutorialType(Game.gameType)) {
        setState(0);
        setScreenMode(-1);
        GameScene.closeMessage();
      } else {
        setState(0);
        GameScene.showHoleInfo();
        GameScene.closeMessage();
      }
      Game.setGameActive(false);
      MathUtil.playMusic(23 + Game.courseTheme[Game.currentCourse]);
      MathUtil.setInputMode(4);
      MathUtil.setCameraMode(0);
      Game.redrawNeeded = true;
    }
    Game.perfectHit = false;
    Game.switchPending = false;
    Game.idleCounter = 0;
    Game.rewardText = null;
    Game.aimTrail = null;
    Game.aimMarks = null;
    GameScene.prepareScene();
    // Busy-waits until the scene is ready; this blocks the calling thread.
    while (!GameScene.isScenePrepared()) {
    }
  }

  public static void beginCupAnimation() {
    Game.ballInCup = true;
    Game.cupPhase = 0;
    Game.stateTimer = 4;
  }

  public static int getHeightAt(int[] position) {
    return Game.heightAt(position[0], position[1]);
  }

  static void applySwingLoadout(int distance) {
    if (Game.currentClub <= 2) {
      applyLoadout(0);
    } else if (Game.currentClub <= 6) {
      applyLoadout(3);
    } else if (Game.currentClub <= 8) {
      if (Game.terrainAtPosition(Game.shotOrigin) == 1) {
        applyLoadout(5);
      } else {
        applyLoadout(6);
      }
    } else {
      applyLoadout(8);
    }
  }

  static int getStoredEntry(int table, int row) {
    int value = Game.records[table][row][10];
    if (value == Game.recordMarker) {
      value = 5;
    }
    return value;
  }

  public static int probeDistance(int power) {
    MathUtil.setVector(Game.tempVector, Game.ballPosition[0], Game.ballPosition[1] - 2097152, 0);
    simulateShotTowards(getClubKind(Game.currentClub), Game.currentClub, power, Game.ballPosition, Game.tempVector, false, true, true, false, false, false, 9829);
    return Game.shotDistance;
  }

  static int getClubLoftFixed() {
    return getClubLoft(Game.currentClub) << 16;
  }

  static int getBaseClubLimit() {
    return 8;
  }

  static boolean isAnimationDone() {
    return MathUtil.isAnimationFinished(0);
  }

  // Builds a 16x16 bit mask per tile from the mask sheet pixels.
  static void buildCollisionMasks(short[] tiles) {
    // Sixteen 16-bit rows per tile. Bit 15 is the leftmost column, set where the mask pixel's low
    // byte equals 128.
    Game.collisionMasks = new short[16 * tiles.length];
    for (int i = 0; i < tiles.length; i++) {
      short tile = tiles[i];
      if (tile >= 0) {
        int base = i << 4;
        int[] pixels = Game.maskSheet.getPixels(tile, 0);
        for (int row = 0; row < 16; row++) {
          short bits = 0;
          for (int column = 0; column < 16; column++) {
            bits = (short) ((short) (bits << 1) | ((pixels[MathUtil.maskRow(row) * 22 + MathUtil.maskColumn(column)] & 255) == 128 ? 1 : 0));
          }
          Game.collisionMasks[base + row] = bits;
        }
      }
    }
  }

  static void clearFlags() {
    for (int i = 0; i < Game.flags.length; i++) {
      Game.flags[i] = 0;
    }
  }

  static int getLayoutSize(int mode) {
    switch (mode) {
      case 0:
      case 2:
        return 10;
      case 1:
        return 2;
      case 3:
      case 4:
        return 1;
      default:
        return -1;
    }
  }

  static void hideClubPanel() {
    if (Game.clubPanelState != 2) {
      Game.clubPanelTimer = 7 - 1;
      Game.clubPanelState = 2;
    }
  }

  static void recordScores(int mode) {
    int hole = Game.currentHoleIndex;
    int count = getLayoutSize(mode);
    if (count == 2) {
      for (int slot = 0; slot < count; slot++) {
        Game.holeScores[slot][hole] = Game.strokeResults[slot];
        Game.totalScores[slot] += Game.holeScores[slot][hole];
      }
    } else if (count == 10) {
      Game.holeScores[0][hole] = Game.strokeResults[0];
      Game.totalScores[0] += Game.holeScores[0][hole];
      for (int slot = 1; slot < count; slot++) {
        short stats = Game.slotStats[slot];
        int strength = MathUtil.getTypeBits(stats) + MathUtil.getControlBits(stats) + MathUtil.getTechniqueBits(stats) + MathUtil.getPowerBits(stats);
        int bracket = 0;
        // Opponent hole scores come at random from the first bracket whose threshold the stat sum
        // does not exceed. A sum above every threshold uses the last bracket.
        while (bracket < Game.scoreBrackets.length && strength > Game.scoreBrackets[bracket][0]) {
          bracket++;
        }
        if (bracket >= Game.scoreBrackets.length) {
          bracket = Game.scoreBrackets.length - 1;
        }
        int score = MathUtil.random(Game.scoreBrackets[bracket][1], Game.scoreBrackets[bracket][2]);
        Game.holeScores[slot][hole] = (byte) score;
        Game.totalScores[slot] += Game.holeScores[slot][hole];
      }
    } else {
      Game.holeScores[0][hole] = Game.strokeResults[0];
      Game.totalScores[0] += Game.holeScores[0][hole];
    }
    assignOrder(Game.gameMode);
  }

  static void setSlotBits12(int slot, int value) {
    // 4095 is 0x0FFF; this replaces the top nibble, bits 12..15.
    Game.slotStats[slot] = (short) ((Game.slotStats[slot] & 4095) | ((value & 15) << 12));
  }

  static boolean isOpponentSlot(int slot) {
    return Game.slotStates[slot] >= 1 && Game.slotStates[slot] <= 5;
  }

  static boolean isInWater(int[] position) {
    return Game.isWaterAt(position[0], position[1]);
  }

  public static void updateSwingMeter() {
    if (Game.holding) {
      return;
    }
    boolean pressed = (Game.keysPressed & 16416) != 0;
    if (Game.screenMode != 0 && Game.screenMode != 2) {
      return;
    }
    if (Game.cheatsEnabled && (Game.keysPressed & 8) != 0) {
      Game.meterPhase = 8;
      Game.shotPower = Game.targetPower;
      Game.accuracyOffset = 0;
    }
    switch (Game.meterPhase) {
      case 1:
        Game.meterVelocity = getInitialMeterSpeed();
        Game.meterAcceleration = 0;
        Game.meterPhase = 2;
        return;
      case 2:
        if (pressed) {
          Game.shotPower = Game.meterValue;
          int powerPercent = Game.shotPower >> 16;
          if (isInWater(Game.ballPosition)) {
            Game.accuracyOffset = 0;
            Game.meterPhase = 8;
          } else {
            Game.meterPhase = 3;
            Game.meterBlink = 0;
            Game.clubChanged = true;
          }
          Game.aimScrollY = 0;
          Game.aimScrollX = 0;
          return;
        } else {
          Game.meterVelocity += Game.meterAcceleration;
          Game.meterValue += Game.meterVelocity;
          // The power meter bounces between 0 and 100%. At the top the acceleration is also
          // reversed into the new velocity.
          if (Game.meterValue > 6553600) {
            Game.meterValue = 6553600;
            Game.meterVelocity = -Game.meterVelocity;
            Game.meterVelocity -= Game.meterAcceleration;
            return;
          } else if (Game.meterValue <= 0) {
            Game.meterValue = 0;
            Game.meterVelocity = -Game.meterVelocity;
            return;
          } else {
            return;
          }
        }
      case 3:
        if (Game.meterBlink > 5) {
          Game.meterPhase = 5;
          Game.meterBlink = 0;
          startAccuracyMeter();
          // The accuracy meter starts at +10 (655360) and swings between ±10; the stop position
          // becomes the accuracy offset.
          Game.meterValue = 655360;
          return;
        }
        Game.meterBlink++;
        return;
      case 4:
        Game.meterValue -= MathUtil.abs(Game.meterVelocity);
        if (Game.meterValue <= 0) {
          Game.meterPhase = 5;
          Game.meterValue = 655360;
          return;
        }
        return;
      case 5:
        if (Game.meterBlink > 5) {
          Game.meterBlink = 0;
          Game.meterPhase = 6;
          return;
        }
        Game.meterBlink++;
        return;
      case 6:
        if (pressed) {
          Game.accuracyOffset = Game.meterValue >> 16;
          Game.meterPhase = 8;
          return;
        }
        Game.meterVelocity += Game.meterAcceleration;
        Game.meterValue += Game.meterVelocity;
        if (Game.meterValue <= -655360) {
          Game.meterValue = -655360;
          Game.meterVelocity = -Game.meterVelocity;
          Game.meterVelocity += Game.meterAcceleration;
          return;
        } else if (Game.meterValue >= 655360) {
          Game.meterValue = 655360;
          Game.meterVelocity = -Game.meterVelocity;
          Game.meterVelocity -= Game.meterAcceleration;
          return;
        } else {
          return;
        }
      case 7:
      default:
        return;
      case 8:
        if (getClubKind(Game.currentClub) == 1) {
          applyLoadout(8);
        } else {
          applySwingLoadout(Game.shotPower * getClubRange(Game.currentClub) / 100 + 32768 >> 16);
        }
        Game.airborne = getClubKind(Game.currentClub) != 1;
        setState(2);
        MathUtil.setCameraMode(0);
        Game.meterActive = false;
        return;
      case 9:
        Game.meterSlide--;
        if (Game.meterSlide <= 0) {
          Game.meterSlide = 0;
          startSwingMeter();
          return;
        }
        return;
      case 10:
        Game.meterSlide--;
        if (Game.meterSlide <= 0) {
          Game.meterSlide = 0;
          endSwing();
          return;
        }
        return;
    }
  }

  static void checkHoleNear() {
    Game.ballInCup = false;
    // 52000 is the squared snap distance; opponents who may skip are placed in the cup and
    // finished at once.
    if (!MathUtil.isPlayerFinished(Game.currentPlayer) && GameScene.distanceSquared(Game.ballPosition, Game.cupPosition) <= 52000L) {
      if (isOpponentSlot(Game.currentPlayer) && !Game.skipDisabled) {
        Game.copyVector(Game.ballPosition, Game.cupPosition);
        Game.slotStates[Game.currentPlayer] = Game.slotStates[Game.currentPlayer] | (-268435456);
        Game.strokes++;
      } else {
        beginCupAnimation();
      }
    }
  }

  public static void finishHole() {
    recordScores(Game.gameMode);
    GameUi.markHolePlayed(GameUi.getHoleIndex(), Game.currentHole, true);
    boolean lastHole = Game.currentHoleIndex == GameUi.getHoleCount() - 1;
    if (Game.gameType == 5) {
      // When a match in mode 1 is decided early, the remaining holes are filled with 1 for the
      // player if winning and 0 otherwise. Every write goes to the current hole index while i
      // moves on.
      if (Game.gameMode == 1 && !lastHole && (GameUi.isWinning() || GameUi.hasForfeited())) {
        int count = getLayoutSize(Game.gameMode);
        int hole = GameUi.getHoleIndex();
        int playerScore = GameUi.isWinning() ? 1 : 0;
        int otherScore = 0;
        for (int i = hole; i < GameUi.getHoleCount(); i++) {
          for (int slot = 0; slot < count; slot++) {
            if (slot == 0) {
              Game.holeScores[slot][hole] = (byte) playerScore;
            } else {
              Game.holeScores[slot][hole] = (byte) otherScore;
            }
            Game.totalScores[slot] += Game.holeScores[slot][hole];
          }
          GameUi.markHolePlayed(i, GameUi.getHoleResult(i), true);
        }
        lastHole = true;
      }
      GameUi.finishRound(Game.gameMode);
      if (!lastHole) {
        GameUi.advanceCourse();
        Game.savedCourses[1] = Game.currentCourse;
      } else {
        Game.continueAvailable = false;
        GameUi.resumeCourse(Game.currentCourse, Game.savedCourses[0]);
      }
    } else {
      GameUi.finishRound(Game.gameMode);
    }
    GameUi.showResults(lastHole);
    GameScene.closeMessage();
    GameScene.clearMessages();
    setState(16);
    setScreenMode(-1);
    Game.turnPhase = -1;
    Game.resetCamera();
    MathUtil.setCameraMode(1);
    GameUi.saveState(true);
  }

  public static void resetPlayers() {
    for (int slot = 0; slot < 2; slot++) {
      Game.savedX[slot] = Game.teePosition[0];
      Game.savedY[slot] = Game.teePosition[1];
      resetSlot(slot);
      Game.targetIndices[slot] = Game.targetPointCount - 1;
      for (int i = 0; i < 3; i++) {
        Game.turnCounters[slot][i] = 0;
      }
    }
    Game.currentPlayer = 0;
    updatePlayerSprite(Game.currentPlayer);
    loadPlayerPosition(0);
  }

  public static void slideMeterOut() {
    Game.meterPhase = 10;
    Game.meterSlide = 7;
  }

  static int getLieSpinFactor(boolean unused) {
    int terrain = Game.terrainAt(Game.shotOrigin[0] >> 16, Game.shotOrigin[1] >> 16);
    return terrain == 6 ? Game.lieFactorsSand[getSlotTechnique(Game.currentPlayer)] : terrain == 0 ? Game.lieFactorsFairway[getSlotTechnique(Game.currentPlayer)] : terrain == 3 ? Game.lieFactorsRough[getSlotTechnique(Game.currentPlayer)] : 12000;
  }

  public static int getAccuracyOffset() {
    return Game.accuracyOffset - 0;
  }

  static void applyAddressLoadout() {
    if (Game.clubTier == 4) {
      applyLoadout(7);
    } else if (Game.clubTier == 3) {
      applyLoadout(4);
    } else if (Game.clubTier == 2) {
      applyLoadout(4);
    } else if (Game.clubTier == 1) {
      applyLoadout(2);
    } else {
      applyLoadout(1);
    }
  }

  static void setLieOffset(int pose) {
    if (Game.clubTier == 4) {
      if (pose == 7) {
        Game.lieOffset = -40;
      } else {
        Game.lieOffset = -40;
      }
    } else if (Game.clubTier == 3) {
      if (pose == 4) {
        Game.lieOffset = -53;
      } else {
        Game.lieOffset = -48;
      }
    } else if (Game.clubTier == 2) {
      if (pose == 4) {
        Game.lieOffset = -53;
      } else {
        Game.lieOffset = -40;
      }
    } else if (Game.clubTier == 1) {
      if (pose == 2) {
        Game.lieOffset = -55;
      } else {
        Game.lieOffset = -51;
      }
    } else if (pose == 1) {
      Game.lieOffset = -76;
    } else {
      Game.lieOffset = -76;
    }
  }

  public static int colorToTerrain(int color) {
    switch (color & 16777215) {
      case 4991:
        return 20;
      case 4419094:
        return 6;
      case 6579300:
        return 5;
      case 6660902:
        return 0;
      case 8323072:
        return 19;
      case 8695980:
        return 4;
      case 8831544:
        return 1;
      case 9600819:
        return 22;
      case 11456598:
        return 2;
      case 14214805:
        return 3;
      case 16777200:
        return 16;
      case 16777201:
        return 17;
      case 16777202:
        return 18;
      case 16777203:
        return 21;
      default:
        return -1;
    }
  }

  public static void updateShotResult() {
    Game.stateTimer--;
    if ((Game.keysPressed & 16416) != 0 || Game.resultSkipped) {
      Game.stateTimer = -1;
    }
    if (Game.stateTimer < 0) {
      Game.stateTimer = -1;
      setState(41);
      Game.ballInCup = false;
      Game.resultSkipped = false;
      if (MathUtil.isTrainingType(Game.gameType)) {
        resetRound();
      }
    }
  }

  static int getTerrainType(int tile) {
    return tile < 0 ? -1 : tile & 15;
  }

  static void applyFinishLoadout() {
    if (Game.clubTier == 4) {
      applyLoadout(9);
    } else if (Game.clubTier == 3) {
      applyLoadout(15);
    } else if (Game.clubTier == 2) {
      applyLoadout(14);
    } else if (Game.clubTier == 1) {
      applyLoadout(13);
    } else {
      applyLoadout(12);
    }
  }

  static int getSlotControl(int slot) {
    return MathUtil.getControlBits(Game.slotStats[slot]);
  }

  static void selectClub(int club) {
    Game.clubChanged = true;
    if (club != Game.currentClub) {
      Game.currentClub = club;
      updateTier(Game.currentClub);
    }
  }

  static int getMinClub() {
    return isInWater(Game.shotOrigin) ? 9 : (isRough(Game.shotOrigin) || isSafeZone(Game.shotOrigin) || isBunker(Game.shotOrigin)) ? 3 : 0;
  }

  static void drawClubPanel(Graphics graphics) {
    if (Game.clubPanelState == 3) {
      return;
    }
    graphics.setColor(8266);
    graphics.fillRect(430, 333, 50, 27);
    int club = Game.currentClub;
    int offset = 0;
    if (Game.clubPanelState == 2) {
      offset += (7 - Game.clubPanelTimer) * 20;
    } else if (Game.clubPanelState == 0) {
      offset += Game.clubPanelTimer * 20;
    }
    Game.drawFrame(graphics, 430 + offset, 333, 50, 27, -1);
    MathUtil.drawText(graphics, Game.smallFont, MathUtil.getString(114 + club), 455 + offset, 337, 17, 12, 1);
    Game.numberFont.setStyle(2);
    Game.numberFont.drawString(graphics, new StringBuffer().append("").append(GameUi.formatDistance(GameScene.getClubDistance(club))).toString(), 455 + offset, 356, 33);
  }

  static int getClubValue(int index) {
    return Game.clubValues[index];
  }

  static void setScreenMode(int mode) {
    Game.screenMode = mode;
    Game.redrawNeeded = true;
    Game.panelOffset = -149;
  }

  static int getFlagTrend(int slot) {
    return (Game.rankFlags[slot] & 192) >> 6;
  }

  static boolean testObject(int[] result, int[] from, int[] to, int index) {
    result[0] = 0;
    MathUtil.setVector(Game.tempPosition, Game.objects[index][0], Game.objects[index][1], 0);
    // A cheap box test on collider 3 comes first, and the exact shape is tested only when the box
    // overlaps.
    testCollider(result, 3, from, to, Game.tempPosition);
    if (result[0] == 0) {
      return false;
    }
    switch (Game.objects[index][3]) {
      case 0:
      case 31:
        // Obstacles closer to the shot origin than the collider radius are ignored, so the ball
        // cannot hit the object it starts next to.
        if (GameScene.distanceTo(Game.shotOrigin, Game.tempPosition) < Game.colliders[1][1]) {
          break;
        }
        testCollider(result, 1, from, to, Game.tempPosition);
        if (result[0] == 1) {
          result[1] = index;
          return true;
        }
        break;
      case 1:
        if (!isInWater(Game.shotOrigin)) {
          testCollider(result, 2, from, to, Game.tempPosition);
          if (result[0] == 1) {
            result[1] = index;
            // Collider 2 hits keep the full speed (65536 = 1.0).
            result[6] = 65536;
            return true;
          }
        }
        break;
      default:
        break;
    }
    result[1] = -1;
    return false;
  }

  static int getTierFor(int club) {
    return club <= 2 ? 0 : club <= 6 ? 1 : club <= 8 ? Game.terrainAtPosition(Game.shotOrigin) == 1 ? 2 : 3 : 4;
  }

  public static int getTileAt(int x, int y) {
    int column = x >> 4;
    int row = y >> 4;
    // Coordinates outside the map are clamped onto the edge cells.
    if (x < 0) {
      column = 0;
      x = 0;
    }
    if (column >= Game.mapWidth) {
      column = Game.mapWidth - 1;
      x = 15;
    }
    if (y < 0) {
      row = 0;
      y = 0;
    }
    if (row >= Game.mapHeight) {
      row = Game.mapHeight - 1;
      y = 15;
    }
    int cell = column + (row * Game.mapWidth);
    int overlay = Game.overlayIndices[cell] & 65535;
    int tile = Game.tileMap[cell] & 255;
    // 65535 marks a cell without overlay, where the base tile's terrain applies. Otherwise the
    // sub-tile terrain wins unless it is negative.
    if (overlay == 65535) {
      return Game.tileTerrain[tile] & 255;
    }
    int terrain = Game.subTileTerrain(x, y, cell);
    return terrain < 0 ? Game.tileTerrain[tile] & 255 : terrain;
  }

  static int getStatCap(int column, int row) {
    return Game.statCaps[(row * 7) + column];
  }

  public static void clearTrail() {
    Game.trailLength = 0;
  }

  static void startTween(int index, int target, int flags, int duration) {
    Game.tweenFree[index] = (flags & 4) == 0;
    if (!Game.tweenFree[index]) {
      Game.tweenValues[index] = target << 10;
    }
    Game.tweenStarts[index] = Game.tweenValues[index];
    Game.tweenTargets[index] = target << 10;
    Game.tweenFlags[index] = flags;
    if ((flags & 1) != 0) {
      if (duration == 0) {
        duration = 64;
      }
      // The step is span / (1024 / duration). A duration of 0 defaults to 64, giving a step of
      // span/16. A duration above 1024 would divide by zero.
      Game.tweenSteps[index] = (Game.tweenTargets[index] - Game.tweenStarts[index]) / (1024 / duration);
    }
  }

  static void updateTargetPower() {
    // The target power is distance over club distance as a 16.16 percent, capped at 100%
    // (6553600).
    long distance = (MathUtil.distance(Game.shotOrigin, Game.aimTarget) >> 1) + 65536;
    long clubDistance = GameScene.getClubDistance(Game.currentClub);
    if (distance >= (clubDistance << 16)) {
      Game.targetPower = 6553600;
    } else {
      Game.targetPower = (int) ((100 * distance) / clubDistance);
    }
    // A 16-percent sweet spot is centred on the target and shifted back inside 0..100. For
    // example, a target of 95 gives 87..103, which shifts to 84..100.
    Game.sweetSpotHigh = (Game.targetPower >> 16) + (getSweetSpotWidth() >> 1);
    Game.sweetSpotLow = Game.sweetSpotHigh - getSweetSpotWidth();
    if (Game.sweetSpotHigh > 100) {
      Game.sweetSpotLow -= Game.sweetSpotHigh - 100;
      Game.sweetSpotHigh = 100;
    }
    if (Game.sweetSpotLow < 0) {
      Game.sweetSpotHigh += -Game.sweetSpotLow;
      Game.sweetSpotLow = 0;
    }
  }

  public static void resetSlot(int slot) {
    int count = getLayoutSize(Game.gameMode);
    if (slot == 0) {
      // The top 4 bits (0xF0000000) of slotStates mark a finished slot; clearing them reopens the
      // slot.
      Game.slotStates[slot] = Game.slotStates[slot] & 268435455;
    } else if (count == 2 && slot < 2) {
      Game.slotStates[slot] = Game.slotStates[slot] & 268435455;
    } else if (count == 10) {
      Game.slotStates[slot] = Game.slotStates[slot] | (-268435456);
    }
    Game.tipsShown = 0;
    Game.savedStrokes[slot] = 0;
  }

  static void showClubPanel() {
    if (Game.clubPanelState >= 2) {
      Game.clubPanelTimer = 7 - 1;
      Game.clubPanelState = 0;
    } else if (Game.clubPanelState == 1) {
      Game.clubPanelTimer = 7 - 1;
    }
  }

  static int getClubKind(int club) {
    // Clubs 9 and 10 are kind 1; everything up to club 8 is kind 0.
    return club <= 8 ? 0 : 1;
  }

  static int getBaseStat(int column, int row) {
    return Game.baseStats[(row * 7) + column];
  }

  static int getTweenTarget(int index) {
    return Game.tweenTargets[index] >> 10;
  }

  static void updateHoleResult() {
    if (Game.stateTimer < 0) {
      Game.rewardAmount = 0;
      int overPar = Game.strokes - getPar(Game.currentHole);
      String text = "";
      int textId = 0;
      int color = 7;
      int style = 105;
      int reward = 0;
      Game.rewardText = null;
      if (Game.strokes == 1) {
        textId = 129;
        color = 3;
        style = 104;
        if (!MathUtil.isSilentType(Game.gameType)) {
          MathUtil.playSound(20);
        }
        applyLoadout(10);
        reward = 10000;
      } else {
        switch (overPar) {
          case -3:
            color = 3;
            style = 104;
            textId = 130;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(20);
            }
            applyLoadout(10);
            reward = 8000;
            break;
          case -2:
            color = 0;
            style = 106;
            textId = 131;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(20);
            }
            applyLoadout(10);
            reward = 4000;
            break;
          case -1:
            color = 0;
            style = 106;
            textId = 132;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(20);
            }
            applyLoadout(10);
            reward = 1500;
            break;
          case 0:
            textId = 133;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(5);
            }
            applyLoadout(10);
            reward = 500;
            break;
          case 1:
            textId = 134;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(6);
            }
            applyLoadout(11);
            break;
          case 2:
            textId = 135;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(6);
            }
            applyLoadout(11);
            break;
          case 3:
            textId = 136;
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(6);
            }
            applyLoadout(11);
            break;
          default:
            if (overPar > 0) {
              text = new StringBuffer().append(overPar).append(MathUtil.getString(137)).toString();
              applyLoadout(11);
              if (!MathUtil.isSilentType(Game.gameType)) {
                MathUtil.playReaction(6);
              }
              break;
            }
            text = new StringBuffer().append(0 - overPar).append(MathUtil.getString(138)).toString();
            applyLoadout(10);
            if (!MathUtil.isSilentType(Game.gameType)) {
              MathUtil.playReaction(20);
            }
            reward = 4000;
            break;
        }
      }
      if (isHuman(Game.currentPlayer) && !isInWater(Game.shotOrigin) && overPar <= 0) {
        GameScene.showHoleInfo();
        applyLoadout(10);
      }
      if (reward > 0 && !Game.rewardsDisabled && isHuman(Game.currentPlayer)) {
        Game.rewardAmount = reward;
        Game.rewardText = GameUi.formatReward(reward);
      }
      if (!MathUtil.isSilentType(Game.gameType)) {
        if (textId != 0) {
          text = MathUtil.getString(textId);
        }
        if (overPar == 0) {
          GameScene.setMessageFont(Game.largeFont, 4);
        } else {
          GameScene.setMessageFont(Game.largeFont, 0);
        }
        GameScene.showMessage(text, 240, 145, 3, color, style, 20);
      }
      Game.stateTimer = 50;
      GameUi.saveState(true);
    }
    if (!isAnimationDone()) {
      continueAnimation();
    } else {
      if (MathUtil.isTrainingType(Game.gameType)) {
        Game.stateTimer = -1;
      } else {
        Game.stateTimer--;
      }
      // The post-decrement takes a second count per frame for non-training types. The state ends
      // when the timer was already <= 0.
      if (Game.stateTimer-- <= 0) {
        setState(19);
        Game.rewardText = null;
      }
    }
  }

  static int toPercentScale(int value) {
    return ((value + 5) * 100) / 10;
  }

  public static boolean isMainCourse(int course) {
    return course >= 2 && course < 10;
  }

  public static int getTerrainAt(int x, int y) {
    return getTerrainType(getTileAt(x, y));
  }

  public static void updateCupAnimation() {
    Game.stateTimer--;
    if ((Game.keysPressed & 16416) != 0 && Game.stateTimer <= 0) {
      GameScene.clearMessages();
      if (Game.cupPhase < 2) {
        Game.strokes++;
        Game.strokeCounter++;
      }
      Game.cupPhase = 7;
    }
    switch (Game.cupPhase) {
      case 0:
        if (GameScene.isCameraSettled()) {
          applyLoadout(8);
          Game.cupPhase = 1;
        }
        return;
      case 1:
        if (isAnimationDone()) {
          MathUtil.playSound(15);
          Game.strokes++;
          Game.strokeCounter++;
          Game.cupPhase = 2;
        }
        return;
      case 2: {
        if (Game.playerSprites[0].isAtEnd()) {
          applyLoadout(9);
        }
        long dx = Game.cupPosition[0] - Game.shotOrigin[0] >> 8;
        long dy = Game.cupPosition[1] - Game.shotOrigin[1] >> 8;
        long length = MathUtil.sqrt(dx * dx + dy * dy);
        if (length == 0L) {
          length = 1L;
        }
        // 16777216/length with >>8 gives a 16.16 unit vector. The ball then moves 0.25 units per
        // frame until it is within 192 of the cup.
        long inverse = 16777216L / length;
        int unitY = (int) (dy * inverse >> 8);
        int unitX = (int) (dx * inverse >> 8);
        if (MathUtil.distanceSquared(Game.cupPosition, Game.ballPosition) > 36864L) {
          Game.ballPosition[0] += 16384 * unitX >> 16;
          Game.ballPosition[1] += 16384 * unitY >> 16;
          return;
        }
        Game.copyVector(Game.ballPosition, Game.cupPosition);
        Game.cupPhase = 3;
        return;
      }
      case 7:
        Game.copyVector(Game.trail[Game.trailLength - 1], Game.cupPosition);
        Game.shotResult = 3;
        Game.shotDistance = 0;
        Game.replayStep = Game.trailLength;
        MathUtil.playSound(7);
        setState(5);
        updateBallFlight();
        Game.slotStates[Game.currentPlayer] = Game.slotStates[Game.currentPlayer] | (-268435456);
        Game.turnPhase = 2;
        savePlayerPosition(Game.currentPlayer);
        applyAddressLoadout();
        return;
      default:
        Game.cupPhase++;
        return;
    }
  }

  public static void startSwingMeter() {
    Game.meterValue = 0;
    Game.shotPower = 0;
    updateTargetPower();
    Game.meterPhase = 1;
  }

  static void loadPlayerPosition(int slot) {
    int x = Game.savedX[slot];
    int y = Game.savedY[slot];
    int height = Game.heightAt(x, y);
    MathUtil.setVector(Game.shotOrigin, x, y, height);
    MathUtil.setVector(Game.ballPosition, x, y, height);
    Game.strokes = Game.savedStrokes[slot];
  }

  static int getMaxClub() {
    return isInWater(Game.shotOrigin) ? 10 : 8;
  }

  public static int getTerrainAtPosition(int[] position) {
    if (!isInsideMap(position)) {
      return Game.outsideTerrain[Game.courseTheme[Game.currentCourse]];
    }
    return Game.tileTypeAt(position[0] >> 16, position[1] >> 16);
  }

  public static void applyMishit() {
    if (!Game.paused) {
      Game.strokes++;
      Game.strokeCounter++;
      if (isInWater(Game.shotOrigin)) {
        applyPutterLoadout();
      } else {
        applyAddressLoadout();
      }
      setState(19);
    }
  }

  // One flight step: gravity, drag and lift, then velocity and position integration.
  static void integrateFlight(int[] spin, int[] wind, int[] velocity, int[] position, int[] acceleration, int step) {
    int speed = MathUtil.length(velocity);
    // Spin ratio, air factor and the lift and drag factors are fixed-point model constants.
    // Gravity is -2108555 in 16.16 (about -32.2).
    int spinRatio = MathUtil.fixedDiv(speed, MathUtil.length(spin));
    int airFactor = MathUtil.fixedDiv(6635, MathUtil.fixedMul(MathUtil.fixedMul(MathUtil.fixedMul(MathUtil.fixedMul(1018, 2407), speed), speed), 1008));
    int liftBase = 4547 + MathUtil.fixedMul(spinRatio, 64744);
    int dragFactor = MathUtil.fixedMul(MathUtil.fixedMul(spinRatio, 12384) + MathUtil.fixedMul(96012, MathUtil.fixedSquare(spinRatio)), airFactor);
    int liftFactor = MathUtil.fixedMul(liftBase, airFactor);
    MathUtil.setVector(acceleration, 0, 0, -2108555);
    int dragForce = -MathUtil.fixedMul(2108555, dragFactor);
    Game.copyVector(Game.tempVectorB, velocity);
    MathUtil.normalize(Game.tempVectorB);
    Game.copyVector(Game.tempVectorC, Game.tempVectorB);
    MathUtil.scaleVector(Game.tempVectorC, dragForce);
    acceleration[0] += Game.tempVectorC[0];
    acceleration[1] += Game.tempVectorC[1];
    acceleration[2] += Game.tempVectorC[2];
    int liftForce = MathUtil.fixedMul(2108555, liftFactor);
    Game.copyVector(Game.tempVectorC, Game.tempVectorB);
    MathUtil.scaleVector(Game.tempVectorC, liftForce);
    // The lift is added only on z; the scaled vector in tempVectorC is not used.
    acceleration[0] += wind[0];
    acceleration[1] += wind[1];
    acceleration[2] += liftForce;
    long oldX = velocity[0];
    long oldY = velocity[1];
    long oldZ = velocity[2];
    // Velocity is updated first, then position moves by the average of the old and new velocity
    // (trapezoid rule).
    velocity[0] += MathUtil.fixedMul(acceleration[0], step);
    velocity[1] += MathUtil.fixedMul(acceleration[1], step);
    velocity[2] += MathUtil.fixedMul(acceleration[2], step);
    int averageX = (int) ((velocity[0] + oldX) / 2L);
    int averageY = (int) ((velocity[1] + oldY) / 2L);
    int averageZ = (int) ((velocity[2] + oldZ) / 2L);
    position[0] += MathUtil.fixedMul(averageX, step);
    position[1] += MathUtil.fixedMul(averageY, step);
    position[2] += MathUtil.fixedMul(averageZ, step);
    // The apex is stored once, at the first step of descent before any bounce.
    if (Game.apexStep < 0 && Game.bounceCount == 0 && averageZ < 0) {
      Game.apexStep = Game.trailLength;
    }
    if (Game.bouncePending) {
      if (Game.bounceCount > 4 || (Game.ballVelocity[2] >= 0 && Game.ballVelocity[2] < 1000)) {
        Game.ballVelocity[0] = Game.ballVelocity[0] / 2;
        Game.ballVelocity[1] = Game.ballVelocity[1] / 2;
        startBounce();
      }
      Game.bouncePending = false;
    }
  }

  static byte transformDirection(int direction, int flags) {
    if (direction >= 16 || direction < 0) {
      return (byte) 16;
    }
    if ((flags & 1) != 0) {
      // Flag 1 mirrors the 16-step direction: 2 becomes 6. Flag 2 then negates it, so 0 would
      // become 16, which is the invalid code.
      direction = (24 - direction) % 16;
    }
    if ((flags & 2) != 0) {
      direction = 16 - direction;
    }
    return (byte) direction;
  }

  // One rolling step on the ground along the surface normal.
  static void integrateRoll(int[] spin, int[] velocity, int[] position, int[] acceleration, int[] normal, int step, int friction) {
    boolean inSand = Game.terrainAtPosition(position) == 3;
    // A nearly stopped ball with no surface contact ignores the slope's horizontal tilt, so it
    // does not creep.
    if (Game.surfaceContact == 0 && MathUtil.abs(velocity[0]) < 256 && MathUtil.abs(velocity[1]) < 256) {
      normal[0] = 0;
      normal[1] = 0;
    }
    long along = MathUtil.dot(velocity, normal);
    long tangentX = velocity[0] + ((along * normal[0]) >> 16);
    long tangentY = velocity[1] + ((along * normal[1]) >> 16);
    long tangentZ = velocity[2] + ((along * normal[2]) >> 16);
    acceleration[0] = 0;
    acceleration[1] = 0;
    acceleration[2] = -2108555;
    if (!inSand) {
      // Off sand, gravity keeps only its part along the surface.
      long gravityAlong = MathUtil.dot(acceleration, normal);
      acceleration[0] -= (int) ((gravityAlong * normal[0]) >> 16);
      acceleration[1] -= (int) ((gravityAlong * normal[1]) >> 16);
      acceleration[2] -= (int) ((gravityAlong * normal[2]) >> 16);
    }
    if (Game.spinTimer-- > 0 && !GameScene.isSpinBlocked(position) && !inSand) {
      acceleration[0] += Game.spinForce[0];
      acceleration[1] += Game.spinForce[1];
      Game.spinForce[0] = Game.spinForce[0] * 9 / 10;
      Game.spinForce[1] = Game.spinForce[1] * 9 / 10;
    }
    long drag = friction;
    if (Game.bounceMode == 1 && Game.rimHitCount >= 1) {
      drag <<= 3;
    }
    acceleration[0] = (int) (acceleration[0] - ((drag * tangentX) >> 16));
    acceleration[1] = (int) (acceleration[1] - ((drag * tangentY) >> 16));
    acceleration[2] = (int) (acceleration[2] - ((drag * tangentZ) >> 16));
    long oldX = velocity[0];
    long oldY = velocity[1];
    velocity[0] += MathUtil.fixedMul(acceleration[0], step);
    velocity[1] += MathUtil.fixedMul(acceleration[1], step);
    velocity[2] += MathUtil.fixedMul(acceleration[2], step);
    // The ball stops dead once its velocity turns against the initial direction, unless it is near
    // the cup, in bounce mode, or in the cup.
    if (Game.bounceMode == 0 && Game.cupState != 2 && !isNearCup(Game.simPosition, Game.ballVelocity) && Game.surfaceContact == 0 && MathUtil.fixedDiv(MathUtil.fixedMul(MathUtil.length(velocity), MathUtil.length(Game.initialVelocity)), MathUtil.dot(velocity, Game.initialVelocity)) >> 4 < 0) {
      velocity[0] = 0;
      velocity[1] = 0;
      velocity[2] = 0;
      return;
    }
    int averageX = (int) ((velocity[0] + oldX) / 2L);
    int averageY = (int) ((velocity[1] + oldY) / 2L);
    position[0] += MathUtil.fixedMul(averageX, step);
    position[1] += MathUtil.fixedMul(averageY, step);
  }

  static boolean isClubUnavailable(int club) {
    return club < getMinClub() || club > getMaxClub() || club < 0 || club >= 11;
  }

  static void nextPlayer() {
    int slot;
    // Skips slots of type 10. The player stays the same when no other slot plays.
    for (slot = (Game.currentPlayer + 1) % 2; slot != Game.currentPlayer && MathUtil.getPlayerType(slot) == 10; slot = (slot + 1) % 2) {
    }
    if (slot != Game.currentPlayer) {
      savePlayerPosition(Game.currentPlayer);
      Game.currentPlayer = slot;
      loadPlayerPosition(slot);
    }
  }

  static int getOpponentData(int opponent, int row) {
    return Game.opponentStats[(row * 5) + (opponent - 1)];
  }

  public static SpriteSheet getObjectSheet(int index) {
    if (Game.courseTheme[Game.currentCourse] == 2) {
      return (Game.objects[index][9] == 11 || Game.objects[index][9] == 12) ? Game.specialObjectSheet : Game.objectSheet;
    }
    if (Game.courseTheme[Game.currentCourse] == 0) {
      return Game.objects[index][9] == 14 ? Game.specialObjectSheet : Game.objectSheet;
    }
    return Game.objectSheet;
  }

  static void loadObjectSheets(int course) {
    int theme = Game.courseTheme[course];
    Game.objectSheet = new SpriteSheet();
    Game.objectSheet.load(MathUtil.loadChunk(1 + theme), 0);
    MathUtil.freeChunk(1 + theme);
    if (theme == 0) {
      Game.specialObjectSheet = new SpriteSheet();
      Game.specialObjectSheet.load(MathUtil.loadChunk(3), 0);
      MathUtil.freeChunk(3);
      Game.specialObjectSheet.prepareFrames(0, 0, -1, -1);
      Game.specialObjectSheet.finishLoading();
    }
    Game.objectSheet.prepareFrames(0, 0, -1, -1);
    Game.objectSheet.finishLoading();
    if (Game.specialObjectSheet != null) {
      Game.specialObjectSheet.prepareFrames(0, 0, -1, -1);
      Game.specialObjectSheet.finishLoading();
    }
  }

  static byte getPar(int hole) {
    return Game.getParFor(Game.currentCourse, hole);
  }

  static boolean isTweenFree(int index) {
    return Game.tweenFree[index];
  }

  static void setSlotBits0(int slot, int value) {
    // 65520 is 0xFFF0; this replaces the low nibble, bits 0..3.
    Game.slotStats[slot] = (short) ((Game.slotStats[slot] & 65520) | (value & 15));
  }

  static void getSlopeNormal(int[] normal, int x, int y) {
    int pixelX = x >> 16;
    int pixelY = y >> 16;
    int column = pixelX >> 4;
    int row = pixelY >> 4;
    int cell = column + (row * Game.mapWidth);
    if (pixelX < 0 || pixelY < 0 || column >= Game.mapWidth || row >= Game.mapHeight) {
      Game.copyVector(normal, Game.flatNormal);
      return;
    }
    int terrain = Game.terrainAt(pixelX, pixelY);
    if (terrain == 2) {
      // Greens use one normal per 8×8 pixel cell from slopeNormals, three entries per cell.
      // Outside the table the flat normal is used.
      int index = (((pixelX - Game.slopeOriginX) / 8) + (((pixelY - Game.slopeOriginY) / 8) * Game.slopeColumns)) * 3;
      if (index < 0 || index >= Game.slopeNormals.length) {
        Game.copyVector(normal, Game.flatNormal);
        return;
      }
      MathUtil.setVector(normal, MathUtil.fixedMul(Game.slopeNormals[index + 0], Game.slopeScale), MathUtil.fixedMul(Game.slopeNormals[index + 1], Game.slopeScale), Game.slopeNormals[index + 2]);
      MathUtil.normalize(normal);
      return;
    }
    int maskIndex = Game.maskIndices[cell] & 65535;
    if (maskIndex == 65535) {
      Game.copyVector(normal, Game.flatNormal);
      return;
    }
    // Pixels whose mask bit is clear take the tile material's normal; set bits and cells without a
    // mask are flat.
    if ((Game.collisionMasks[(maskIndex << 4) + (pixelY & 15)] & (32768 >> (pixelX & 15))) == 0) {
      int materialIndex = Game.tileMaterials[maskIndex] * 3;
      if (materialIndex < 0 || materialIndex >= Game.materialNormals.length) {
        Game.copyVector(normal, Game.flatNormal);
      } else {
        MathUtil.setVector(normal, Game.materialNormals[materialIndex], Game.materialNormals[materialIndex + 1], Game.materialNormals[materialIndex + 2]);
        MathUtil.normalize(normal);
      }
    } else {
      Game.copyVector(normal, Game.flatNormal);
    }
  }

  static void setPlayerAnimation(int animation) {
    if (Game.playerAnimator.getAnimation() == animation) {
      return;
    }
    Game.playerAnimator.setAnimation(animation);
  }

  static void endSwing() {
    setState(0);
    Game.meterActive = false;
    if (isInWater(Game.ballPosition)) {
      applyPutterLoadout();
    }
    Game.meterPhase = -1;
  }

  static void findObjectCollision(int[] result, int[] from, int[] to) {
    // The y range is widened by 72 units (4718592 = 72 << 16) on each side, so objects whose
    // colliders stick out past the segment are still tested.
    int first = findIndexForY(from[1] - 4718592);
    int last = findIndexForY(to[1] + 4718592);
    // A segment that moves towards smaller y yields first >= last, so the same range is walked
    // backwards. This keeps the nearest objects in path order.
    if (first < last) {
      for (int i = first; i < last; i++) {
        if (testObject(result, from, to, i)) {
          return;
        }
      }
    } else {
      for (int i = first - 1; i >= last; i--) {
        if (testObject(result, from, to, i)) {
          return;
        }
      }
    }
    result[0] = 0;
  }

  public static short[] loadOverlayTiles(short[] tiles) {
    storeDecorTiles(tiles);
    try {
      Game.overlaySheet = new SpriteSheet();
      Game.overlaySheet.load(MathUtil.loadChunk(1), 0);
      MathUtil.freeChunk(1);
      int palette = 0;
      if (Game.courseTheme[Game.currentCourse] == 0) {
        palette = 1;
      }
      int[][] palettes = new int[1][Game.overlaySheet.palettes[palette].length];
      System.arraycopy(Game.overlaySheet.palettes[palette], 0, palettes[0], 0, palettes[0].length);
      Game.overlaySheet.palettes = palettes;
      Game.overlaySheet.paletteCount = 1;
    } catch (Exception e) {
    }
    return tiles;
  }

  public static boolean isInsideMap(int[] position) {
    return position[0] >= 0 && position[1] >= 0 && position[0] < Game.mapWidthFixed && position[1] < Game.mapHeightFixed;
  }

  static String getSlotName(int slot) {
    if (slot == 0 && Game.gameType == 5) {
      return Game.playerName;
    }
    return MathUtil.getString(Game.slotNameIds[slot]);
  }

  public static void startAccuracyMeter() {
    Game.meterVelocity = -getMeterSpeed();
    Game.meterAcceleration = 0;
  }

  public static boolean isPowerPhase() {
    return Game.meterPhase <= 2 || Game.meterPhase == 9;
  }

  static int getMeterSpeed() {
    int terrain = Game.terrainAt(Game.shotOrigin[0] >> 16, Game.shotOrigin[1] >> 16);
    if (terrain == 6) {
      return Game.meterSpeedsSand[getSlotTechnique(Game.currentPlayer)];
    }
    if (terrain == 0) {
      return Game.meterSpeedsFairway[getSlotTechnique(Game.currentPlayer)];
    }
    if (terrain == 3) {
      // The second terrain-3 branch repeats the first and is never reached.
      return Game.meterSpeedsRough[getSlotTechnique(Game.currentPlayer)];
    } else if (terrain == 3) {
      return Game.meterSpeedsRough[getSlotTechnique(Game.currentPlayer)];
    } else if (terrain == 2) {
      return 49152;
    } else {
      return 65536;
    }
  }

  public static void updateLandingMessage() {
    if (!isAnimationDone()) {
      continueAnimation();
    }
    int defaultSound = -2;
    if (Game.stateTimer == -1) {
      String message = "";
      boolean show = false;
      int sound = -2;
      boolean tip = (Game.tipsShown & (1 << Game.currentPlayer)) == 0 && !MathUtil.isSilentType(Game.gameType) && !isInWater(Game.shotOrigin) && Game.terrainAtPosition(Game.ballPosition) == 2 && Game.strokes < getPar(Game.currentHole) - 1;
      if (tip) {
        if (Game.shotResult != 3) {
          show = true;
          message = new StringBuffer().append(message).append(MathUtil.getString(140)).toString();
          sound = 5;
        }
      }
      boolean nearCup = false;
      if (isHuman(Game.currentPlayer) && !isInWater(Game.shotOrigin) && !MathUtil.isSilentType(Game.gameType) && isInWater(Game.ballPosition) && GameScene.distanceTo(Game.ballPosition, Game.cupPosition) < 6 && Game.shotResult != 3) {
        if (show) {
          message = new StringBuffer().append(message).append("\n").toString();
        }
        message = new StringBuffer().append(message).append(MathUtil.getString(139)).toString();
        show = true;
        nearCup = true;
        sound = 5;
      }
      if (isHuman(Game.currentPlayer) && !MathUtil.isSilentType(Game.gameType)) {
        if (tip && Game.shotPower == Game.targetPower && getAccuracyOffset() == 0) {
          message = new StringBuffer().append(MathUtil.getString(150)).append("\n").append(message).toString();
        } else if (Game.terrainAtPosition(Game.ballPosition) == 2 && !isInWater(Game.shotOrigin) && !nearCup && Game.shotResult != 3) {
          message = new StringBuffer().append(MathUtil.getString(141)).append("\n").append(message).toString();
          show = true;
        }
      }
      if (show) {
        if (GameUi.isMenuOpen()) {
          return;
        }
        MathUtil.playSound(sound);
        GameScene.setMessageFont(Game.largeFont, 0);
        GameScene.setMessageOutline(Game.outlineFont, 0);
        GameScene.showMessage(message, 240, 180, 3, 6, 106, 25);
        Game.stateTimer = 35;
      }
      if (tip) {
        Game.tipsShown |= 1 << Game.currentPlayer;
      }
    }
    Game.stateTimer--;
    if ((Game.keysPressed & 16416) != 0) {
      GameScene.clearMessages();
      Game.stateTimer = 0;
    }
    if (Game.stateTimer <= 0) {
      Game.stateTimer = -1;
      if (!isHuman(Game.currentPlayer) && Game.skipRequested) {
        setState(19);
      } else {
        resetRound();
      }
    }
  }

  static int getFlagValue(int slot) {
    return Game.rankFlags[slot] & 63;
  }

  public static void releaseLevel() {
    Game.setGameActive(false);
    Game.ballInCup = false;
    Game.tileMap = null;
    Game.tileTerrain = null;
    Game.heightMap = null;
    Game.groundSheet = null;
    Game.overlaySheet = null;
    Game.overlayIndices = null;
    Game.overlayAttributes = null;
    Game.decorSheet = null;
    Game.decorTiles = null;
    Game.decorData = null;
    Game.overlayAttributes = null;
    Game.maskIndices = null;
    Game.mapExtras = null;
    Game.tileMaterials = null;
    Game.collisionMasks = null;
    Game.maskSheet = null;
    Game.slopeNormals = null;
    Game.slopeMap = null;
    Game.greenShade = null;
    Game.greenImage = null;
    Game.greenMask = null;
    Game.greenArrows = null;
    Game.greenGrid = null;
    Game.greenOverlay = null;
    Game.greenOverlayMask = null;
    Game.objects = null;
    Game.objectBounds = null;
    Game.objectImages = null;
    Game.targetPoints = null;
    Game.teePosition = null;
    Game.cupPosition = null;
    for (int i = 0; i < Game.trail.length; i++) {
      Game.trail[i] = null;
    }
    for (int slot = 0; slot < 2; slot++) {
      Game.rangeTables[slot] = null;
      Game.carryTables[slot] = null;
    }
    Game.aimTarget = null;
    Game.previousAimTarget = null;
    for (int i = 0; i < Game.cachedImages.length; i++) {
      Game.cachedImages[i] = null;
    }
    Game.minimapImage = null;
    Game.minimapMask = null;
    Game.previewImage = null;
    Game.previewMask = null;
    Game.courseImage = null;
    Game.backgroundSheet = null;
    Game.objectSheet = null;
    Game.specialObjectSheet = null;
    Game.windImage = null;
  }

  public static int simulateShotTowards(int kind, int club, int power, int[] origin, int[] target, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, int gravity) {
    return Game.simulateShot(kind, club, power, origin, MathUtil.atan2(target[0] - origin[0], target[1] - origin[1]), flag1, flag2, flag3, flag4, flag5, flag6, gravity);
  }

  static void assignSlot(int slot, int state) {
    Game.slotStates[slot] = state;
    int difficulty = Game.difficulty;
    switch (state) {
      case 0:
        if (Game.gameType == 5) {
          Game.slotStats[slot] = Game.customStats;
          Game.slotNameIds[slot] = 163;
          return;
        } else if (Game.gameType == 1) {
          Game.slotStats[slot] = Game.opponentStats[2 * 5 + (Game.playerCharacter - 1)];
          // Name ids 20.. follow the character or opponent number, so opponent state n uses id 19
          // + n.
          Game.slotNameIds[slot] = 19 + Game.playerCharacter;
          return;
        } else {
          Game.slotStats[slot] = Game.opponentStats[difficulty * 5 + (Game.playerCharacter - 1)];
          Game.slotNameIds[slot] = 163;
          return;
        }
      case 10:
        return;
      default:
        if (getLayoutSize(Game.gameMode) == 10) {
          // Tournament stats hold three difficulty blocks of equal length.
          Game.slotStats[slot] = Game.tournamentStats[difficulty * (Game.tournamentStats.length / 3) + (state - 1)];
          Game.slotNameIds[slot] = 26 + state - 1;
          return;
        }
        Game.slotStats[slot] = Game.opponentStats[difficulty * 5 + (state - 1)];
        Game.slotNameIds[slot] = 19 + state;
        return;
    }
  }

  static int getSweetSpotWidth() {
    return 16;
  }

  static void drawWind(Graphics graphics, int index) {
    if (isHuman(Game.currentPlayer) && Game.gameState == 0) {
      int offsetX = 0;
      int offsetY = 0;
      int iconY = 42 - (Game.smallFont.getHeight() + Game.smallFont.getDescent());
      if (Game.windSpeed == 0) {
        String text = MathUtil.getString(172);
        Game.numberFont.setStyle(0);
        Game.numberFont.drawShadowString(graphics, text, 475, 42 - Game.numberFont.getHeight(), 24);
      } else {
        if (Game.windIndicator.animation != Game.windAnimations[index]) {
          Game.windIndicator.play(Game.windAnimations[index]);
        }
        iconY -= 12;
        Game.windIndicator.setPosition(444, iconY);
        Game.windIndicator.draw(graphics);
        String text = new StringBuffer().append(Game.windSpeed).append(" ").append(MathUtil.getString(171)).toString();
        Game.numberFont.setStyle(0);
        Game.numberFont.drawShadowString(graphics, text, 444, 42 - Game.numberFont.getHeight(), 17);
      }
      return;
    }
  }

  static void continueAnimation() {
    // Animation stops advancing once it has finished for an opponent being skipped, or while
    // suspended.
    if (isAnimationDone() && isOpponentSlot(Game.currentPlayer) && Game.skipRequested || Game.suspended) {
      return;
    }
    MathUtil.advanceAnimation(0);
  }

  static boolean isBunker(int[] position) {
    return Game.terrainAt(position[0] >> 16, position[1] >> 16) == 6;
  }

  // Turns the velocity towards the cup while keeping its speed.
  static void redirectToCup(int[] position, int[] velocity) {
    long dx = Game.cupPosition[0] - position[0] >> 8;
    long dy = Game.cupPosition[1] - position[1] >> 8;
    // A ball lying exactly on the cup makes distance zero, and this division throws.
    long distance = MathUtil.sqrt(dx * dx + dy * dy);
    long vx = velocity[0] >> 8;
    long vy = velocity[1] >> 8;
    long speed = MathUtil.sqrt(vx * vx + vy * vy);
    // Speed is kept in 8.8 and scaled back by <<8. Below 1.0 speed (65536) the speed is multiplied
    // by 3.5.
    velocity[0] = (int) (dx * speed / distance) << 8;
    velocity[1] = (int) (dy * speed / distance) << 8;
    MathUtil.setVector(Game.tempVectorB, velocity[0], velocity[1], 0);
    if (MathUtil.length(Game.tempVectorB) < 65536) {
      velocity[0] += MathUtil.fixedMul(velocity[0], 163840);
      velocity[1] += MathUtil.fixedMul(velocity[1], 163840);
    }
  }

  public static void loadLevelStep(int course, int step) {
    switch (step) {
      case 0:
        MathUtil.openResource("/ig");
        Game.slopeSheet = new SpriteSheet();
        Game.slopeSheet.load(MathUtil.loadChunk(0), 0);
        return;
      case 1:
        loadObjectSheets(Game.currentCourse);
        MathUtil.closeResource();
        MathUtil.openResource(new StringBuffer().append("/h").append(course / 9).toString());
        // Each /h resource holds 9 courses of 10 chunks; course 11 reads /h1 from chunk base 20.
        Game.levelChunkBase = (course % 9) * 10;
        return;
      case 2: {
        int frame = GameUi.getCourseIndex() + 1;
        Game.slopeMap = new short[Game.slopeSheet.getFrameWidth(frame) * Game.slopeSheet.getFrameHeight(frame)];
        int[] pixels = Game.slopeSheet.getPixels(frame, 0);
        for (int i = 0; i < Game.slopeMap.length; i++) {
          Game.slopeMap[i] = (short) (pixels[i] & 255);
        }
        // The slope map is padded by one row and one column that copy the last edge, so lookups at
        // x+1 or y+1 stay in range.
        Game.slopeColumns = Game.slopeSheet.getFrameWidth(frame) + 1;
        Game.slopeRows = Game.slopeSheet.getFrameHeight(frame) + 1;
        short[] padded = new short[Game.slopeColumns * Game.slopeRows];
        int width = Game.slopeSheet.getFrameWidth(frame);
        int height = Game.slopeSheet.getFrameHeight(frame);
        for (int row = 0; row < Game.slopeRows; row++) {
          int sourceRow = row < height ? row : height - 1;
          for (int column = 0; column < Game.slopeColumns; column++) {
            int sourceColumn = column < width ? column : width - 1;
            padded[(row * Game.slopeColumns) + column] = Game.slopeMap[(sourceRow * width) + sourceColumn];
          }
        }
        Game.slopeMap = padded;
        Game.slopeSheet = null;
        return;
      }
      case 3:
        Game.rawTileHeader = MathUtil.loadChunk(0 + Game.levelChunkBase);
        Game.tileMap = MathUtil.loadChunk(1 + Game.levelChunkBase);
        Game.heightMap = MathUtil.loadChunk(2 + Game.levelChunkBase);
        Game.rawOverlayTiles = MathUtil.loadChunk(3 + Game.levelChunkBase);
        Game.overlayMap = MathUtil.loadChunk(4 + Game.levelChunkBase);
        Game.overlayAttributes = MathUtil.loadChunk(5 + Game.levelChunkBase);
        Game.rawMaskTiles = MathUtil.loadChunk(6 + Game.levelChunkBase);
        Game.maskMap = MathUtil.loadChunk(7 + Game.levelChunkBase);
        Game.mapExtras = MathUtil.loadChunk(8 + Game.levelChunkBase);
        Game.objectData = MathUtil.loadChunk(9 + Game.levelChunkBase);
        return;
      case 4:
        MathUtil.closeResource();
        return;
      case 5:
        Game.mapColumns = Game.rawTileHeader[0] & 255;
        Game.mapRows = Game.rawTileHeader[1] & 255;
        Game.mapWidth = Game.mapColumns;
        Game.mapHeight = Game.mapRows;
        Game.tileIndices = toShortArray(Game.rawTileHeader);
        Game.rawTileHeader = null;
        Game.overlayTiles = toShortArray(Game.rawOverlayTiles);
        Game.rawOverlayTiles = null;
        Game.maskTiles = toShortArray(Game.rawMaskTiles);
        Game.rawMaskTiles = null;
        return;
      case 7:
        Game.tileIndices = loadGroundTiles(Game.tileIndices, Game.maskTiles);
        return;
      case 8:
        maskMissingTiles(Game.tileIndices, Game.tileMap);
        maskMissingTiles(Game.maskTiles, Game.maskMap);
        Game.maskIndices = new short[Game.maskMap.length];
        for (int i = 0; i < Game.maskMap.length; i++) {
          if (Game.maskMap[i] != -1) {
            Game.maskIndices[i] = (short) (Game.maskMap[i] & 255);
          } else {
            Game.maskIndices[i] = -1;
          }
        }
        Game.maskMap = null;
        buildCollisionMasks(Game.maskTiles);
        return;
      case 9:
        Game.tileCache = new Hashtable<>();
        Game.tileCount = Game.tileMaterials.length;
        GameScene.buildTileCache(Game.tileIndices);
        Game.tileIndices = null;
        return;
      case 10:
        Game.tileIndices = loadOverlayTiles(Game.overlayTiles);
        maskMissingTiles(Game.tileIndices, Game.overlayMap);
        return;
      case 11:
        GameScene.buildOverlayCache(Game.overlayTiles);
        Game.maskTiles = null;
        Game.maskSheet = null;
        Game.overlayTiles = null;
        return;
      case 12:
        GameScene.buildMinimap();
        return;
      case 13: {
        Game.mapWidthFixed = Game.mapWidth * 16 * 65536;
        Game.mapHeightFixed = Game.mapHeight * 16 * 65536;
        Vector points = new Vector<>();
        Game.hazardCount = 0;
        Game.objectCount = 0;
        Game.objects = new int[800][];
        int[] fields = new int[16];
        int offset = 0;
        // Each record is a field count followed by 16-bit little-endian fields.
        while (offset < Game.objectData.length) {
          int fieldCount = Game.objectData[offset++] & 255;
          for (int i = 0; i < fieldCount; i++) {
            fields[i] = (short) ((Game.objectData[offset++] & 255) + ((Game.objectData[offset++] & 255) << 8));
          }
          switch (fields[0]) {
            case 1:
              if (fields[3] == 0) {
                Game.teePosition = new int[3];
                Game.teePosition[0] = MathUtil.toWorldX(fields[1] << 16);
                Game.teePosition[1] = MathUtil.toWorldY(fields[2] << 16);
              }
              break;
            case 2:
              Game.objects[Game.objectCount] = new int[11];
              Game.objects[Game.objectCount][0] = MathUtil.toWorldX(fields[1] << 16);
              Game.objects[Game.objectCount][1] = MathUtil.toWorldY(fields[2] << 16);
              Game.objects[Game.objectCount][3] = fields[3];
              Game.objects[Game.objectCount][9] = fields[4];
              Game.objects[Game.objectCount][4] = fields[5];
              Game.objects[Game.objectCount][10] = fields[6];
              if (Game.objects[Game.objectCount][3] == 1) {
                Game.cupPosition = new int[3];
                Game.cupPosition[0] = Game.objects[Game.objectCount][0];
                Game.cupPosition[1] = Game.objects[Game.objectCount][1];
              }
              Game.objectCount++;
              break;
            case 3:
              Game.slopeOriginX = MathUtil.toWorldX(fields[1]);
              Game.slopeOriginY = MathUtil.toWorldY(fields[2]);
              if (fields[3] + 1 == Game.slopeColumns && fields[4] + 1 == Game.slopeRows) {
                Game.slopeColumns = fields[3] + 1;
                Game.slopeRows = fields[4] + 1;
              }
              break;
            case 5: {
              int[] point = new int[3];
              point[0] = MathUtil.toWorldX(fields[1] << 16);
              point[1] = MathUtil.toWorldY(fields[2] << 16);
              point[2] = 0;
              points.addElement(point);
              break;
            }
            case 8:
              if (Game.hazardCount < 10) {
                Game.hazardRects[(Game.hazardCount << 2) + 0] = MathUtil.toWorldX(fields[1] << 16);
                Game.hazardRects[(Game.hazardCount << 2) + 1] = MathUtil.toWorldY(fields[2] << 16);
                Game.hazardRects[(Game.hazardCount << 2) + 2] = MathUtil.toWorldX(fields[3] << 16);
                Game.hazardRects[(Game.hazardCount << 2) + 3] = MathUtil.toWorldY(fields[4] << 16);
                Game.hazardCount++;
              }
              break;
            default:
              break;
          }
        }
        Game.targetPointCount = points.size() + 1;
        Game.targetPoints = new int[Game.targetPointCount][];
        for (int i = 1; i < Game.targetPoints.length; i++) {
          Game.targetPoints[i] = (int[]) points.elementAt(i - 1);
        }
        // Target points 1.. are sorted by y ascending. Slot 0 is then set to the cup.
        for (int i = Game.targetPointCount - 1; i >= 1; i--) {
          for (int j = i - 1; j >= 1; j--) {
            if (Game.targetPoints[i][1] < Game.targetPoints[j][1]) {
              for (int k = 0; k < 3; k++) {
                int swap = Game.targetPoints[i][k];
                Game.targetPoints[i][k] = Game.targetPoints[j][k];
                Game.targetPoints[j][k] = swap;
              }
            }
          }
        }
        Game.targetPoints[0] = new int[3];
        Game.copyVector(Game.targetPoints[0], Game.cupPosition);
        Game.objectData = null;
        sortObjects();
        Game.rawTileHeader = null;
        Game.tileIndices = null;
        Game.rawOverlayTiles = null;
        Game.overlayTiles = null;
        Game.rawMaskTiles = null;
        Game.maskTiles = null;
        Game.mapExtras = null;
        Game.objectData = null;
        Game.levelLoaded = true;
        return;
      }
      case 14:
        loadSetResources();
        if (Game.courseTheme[Game.currentCourse] == 0 && Game.currentHole % 2 == 1) {
          Game.specialEventHole = MathUtil.random(7, 10);
          return;
        }
        Game.specialEventHole = -1;
        return;
      default:
        return;
    }
  }

  static void paint(Graphics graphics) {
    switch (Game.screenMode) {
      case 0:
        GameScene.drawMainView(graphics);
        break;
      case 1:
        GameScene.drawMapView(graphics);
        break;
      case 2:
        GameScene.drawOverviewView(graphics);
        break;
      default:
        break;
    }
    if (Game.gameState != 48) {
      GameScene.drawHud(graphics);
    }
    if (Game.gameState == 56) {
      drawBlinkingPrompt(graphics);
      drawMeter(graphics);
    }
    GameScene.drawMessages(graphics);
    MathUtil.drawOverlay(graphics);
  }

  static void drawAccuracyBar(Graphics graphics, int x, int y) {
    int left = 163;
    int top = 347;
    int width = 50;
    int height = 9;
    graphics.setColor(16777215);
    graphics.drawRect(x + 161, y + 345, 52, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 161 + 1, y + 345 + 1, 50, 10);
    GameScene.fillGradient(graphics, left + width / 2 + x + 0, top + y, width / 2 - 1, height, -12260354, -16776961);
    GameScene.fillGradient(graphics, left + width / 2 - width / 2 + x, top + y, width / 2 - 0, height, -16776961, -12260354);
    graphics.setColor(-16711936);
    graphics.fillRect(left + width / 2 - 1 + x, top + y, 2, height);
    if (Game.meterPhase >= 4 && Game.meterPhase <= 8) {
      int offset = (Game.meterPhase != 6 && Game.meterPhase != 5 && Game.meterPhase != 8) ? Game.meterAcceleration : Game.meterValue >> 16;
      if (Game.meterPhase == 6 || Game.meterPhase == 4 || Game.meterPhase == 8 || Game.meterPhase == 5 && Game.meterBlink % 2 < 1) {
        int markerX;
        if (Game.meterPhase == 4) {
          markerX = 214 + (Game.meterValue >> 16) * 103 / 100;
        } else {
          int shift = offset * width / 20;
          markerX = left + width / 2 + shift;
        }
        Game.sprites[27].drawFrame(graphics, 1, markerX + x, top + y - 1, 0, 0, 0);
      }
    }
  }

  static void drawMeter(Graphics graphics) {
    int x = 0;
    int y = 0;
    boolean fullView = Game.screenMode != 2;
    if (Game.meterPhase == 9) {
      y = Game.meterSlide * 5;
    } else if (Game.meterPhase == 10) {
      y = (7 - Game.meterSlide) * 5;
    }
    Game.drawMeterPanel(graphics, x, y);
    GameScene.drawMeterLabels(graphics);
  }

  static int clearLowBit(int value) {
    return value & 254;
  }

  static int getSlotTechnique(int slot) {
    return MathUtil.getTechniqueBits(Game.slotStats[slot]);
  }

  // Bubble sort of the objects by their y coordinate.
  static void sortObjects() {
    for (int i = Game.objectCount - 1; i >= 0; i--) {
      for (int j = 1; j <= i; j++) {
        if (Game.objects[j - 1][1] > Game.objects[j][1]) {
          for (int k = 0; k < 11; k++) {
            int swap = Game.objects[j - 1][k];
            Game.objects[j - 1][k] = Game.objects[j][k];
            Game.objects[j][k] = swap;
          }
        }
      }
    }
  }

  static int getClubLoft(int club) {
    short modifier = Game.clubModifiers[getClubKind(club) + (2 * getSlotType(Game.currentPlayer))];
    return (Game.clubLoft[club] * modifier) >> 8;
  }

  static void updateMessageHold() {
    if ((Game.keysPressed & 16416) != 0) {
      Game.holdDuration = 0L;
      MathUtil.setCameraMode(2);
    }
    GameScene.updateHoldScreen(0);
    if (Game.currentTime - Game.holdStart > Game.holdDuration) {
      Game.turnPhase = Game.holdNextPhase;
      Game.holdDuration = 0L;
      Game.holding = false;
    }
  }

  public static void updateWaitForAnimation() {
    if (!isAnimationDone()) {
      continueAnimation();
    }
    Game.stateTimer--;
    if ((Game.keysPressed & 16416) != 0) {
      GameScene.clearMessages();
      Game.stateTimer = -1;
    }
    if (Game.stateTimer < 0 && isAnimationDone()) {
      setState(19);
    }
  }

  static boolean isInHazard(int[] position) {
    if (isInWater(position)) {
      return false;
    }
    for (int i = 0; i < Game.hazardCount; i++) {
      int left = Game.hazardRects[(i << 2) + 0];
      if (position[0] >= left && position[0] <= left + Game.hazardRects[(i << 2) + 2]) {
        int top = Game.hazardRects[(i << 2) + 1];
        if (position[1] >= top && position[1] <= top + Game.hazardRects[(i << 2) + 3]) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean isNearCup(int[] position, int[] velocity) {
    long dx = (Game.cupPosition[0] - position[0]) >> 8;
    long dy = (Game.cupPosition[1] - position[1]) >> 8;
    long distanceSq = (dx * dx) + (dy * dy);
    if (Game.bounceMode > 0) {
      return false;
    }
    // Within radius about 543 (294912) the ball counts as near the cup. Inside 192 it is also
    // redirected into the cup.
    if (distanceSq < 294912L) {
      if (distanceSq < 36864L) {
        redirectToCup(position, velocity);
      }
      return true;
    }
    return false;
  }

  static void updateTimedHold() {
    updateHoldTimer(0, -1, false);
    if (MathUtil.isFlagSet(32) && Game.keysPressed != 0) {
      Game.holdDuration = 0L;
    }
  }

  public static void adjustAimDistance() {
    long reach = scaleClubRange(Game.currentClub, GameScene.applyLiePenalty(Game.ballPosition, 100));
    boolean atCup = false;
    if (isInWater(Game.shotOrigin)) {
      long cupDistance = GameScene.distanceTo(Game.shotOrigin, Game.cupPosition);
      Game.copyVector(Game.aimTarget, Game.cupPosition);
      if (reach >= cupDistance) {
        atCup = true;
      }
    }
    if (!atCup) {
      int angle = MathUtil.atan2(Game.aimTarget[0] - Game.shotOrigin[0], Game.aimTarget[1] - Game.shotOrigin[1]);
      long offsetX = (MathUtil.cos(angle) * (reach << 16)) >> 11;
      long offsetY = (MathUtil.sin(angle) * (reach << 16)) >> 11;
      Game.aimTarget[0] = Game.shotOrigin[0] + ((int) offsetX);
      Game.aimTarget[1] = Game.shotOrigin[1] - ((int) offsetY);
      long distance = GameScene.distanceFixed(Game.shotOrigin, Game.aimTarget) >> 16;
      int signX = 0;
      int signY = 0;
      if (offsetX > 0L) {
        signX = 1;
      } else if (offsetX < 0L) {
        signX = -1;
      }
      if (offsetY > 0L) {
        signY = 1;
      } else if (offsetY < 0L) {
        signY = -1;
      }
      // Nudge the target until its distance matches the club reach exactly.
      for (; distance != reach; distance = GameScene.distanceFixed(Game.shotOrigin, Game.aimTarget) >> 16) {
        int stepX = distance < reach ? signX : -signX;
        int stepY = distance < reach ? signY : -signY;
        offsetX += (long) (stepX * 4096);
        offsetY += (long) (stepY * 4096);
        Game.aimTarget[0] = Game.shotOrigin[0] + ((int) offsetX);
        Game.aimTarget[1] = Game.shotOrigin[1] - ((int) offsetY);
      }
    }
    Game.aimScrollX = 0;
    Game.aimScrollY = 0;
    updateTargetPower();
  }

  public static void updateSwingRelease() {
    if (!isAnimationDone()) {
      continueAnimation();
      if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
        return;
      }
    } else if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
      GameScene.showSwingEffect();
      MathUtil.setCameraMode(5);
      GameScene.setMessageFont(Game.outlineFont, 7);
      GameScene.showMessage(MathUtil.getString(152), 240, 180, 3, 7, 102, 20);
      applyAddressLoadout();
      GameScene.focusCamera(Game.ballPosition);
      setState(13);
      Game.shotResult = -1;
      updateHoldTimer(20, Game.turnPhase - 2, true);
      MathUtil.playSound(6);
      return;
    }
    if (isAnimationDone()) {
      launchShot();
      GameScene.setCameraAngle(MathUtil.atan2(Game.cupPosition[0] - Game.shotOrigin[0], Game.cupPosition[1] - Game.shotOrigin[1]));
      setState(5);
      if (Game.screenMode != 2 && !isInWater(Game.ballPosition)) {
        applyAddressLoadout();
        GameScene.showSwingEffect();
        GameScene.focusCamera(Game.ballPosition);
      } else {
        applyLoadout(9);
      }
    }
  }

  static void setState(int state) {
    Game.gameState = state;
  }

  public static SpriteSheet getSprite(int index) {
    return Game.sprites[index];
  }

  static void enterEndState(int duration, int nextPhase) {
    MathUtil.setCameraMode(3);
    Game.holdStart = Game.currentTime;
    Game.holdDuration = duration;
    Game.holdNextPhase = nextPhase;
    Game.turnPhase = 254;
    Game.holding = true;
  }

  static int getInitialMeterSpeed() {
    return getMeterSpeed() * 4;
  }

  // Binary search for the percentage whose carry reaches the given distance.
  static int findPercentForDistance(int distance) {
    int lowValue = 0;
    int highValue = getCurrentValue(Game.currentClub);
    int low = 0;
    int high = 100;
    while (low < high) {
      if (distance < lowValue || distance > highValue) {
        return -1;
      }
      int mid = (low + high) >> 1;
      int value = scaleCurrentValue(Game.currentClub, mid);
      if (low == mid || high == mid) {
        return high;
      }
      if (value == distance) {
        return mid;
      }
      if (value < distance) {
        lowValue = value;
        low = mid;
      } else {
        highValue = value;
        high = mid;
      }
    }
    return high;
  }

  public static void updateBackswing() {
    continueAnimation();
    // A press during the last 5 animation frames marks a perfect hit, for humans out of water with
    // an accurate swing.
    if (Game.playerSprites[0].frame > Game.playerSprites[0].sheet.getFrameCount(Game.playerSprites[0].animation) - 5 && isHuman(Game.currentPlayer) && !isInWater(Game.shotOrigin) && (Game.keysPressed & 16416) != 0 && getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
      Game.perfectHit = true;
    }
    if (isAnimationDone()) {
      if (getClubKind(Game.currentClub) == 1) {
        if (getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
          MathUtil.playSound(15);
        }
      } else if (Game.currentClub < 0 || Game.currentClub > 2) {
        if (Game.currentClub < 7 || Game.currentClub > 8) {
          MathUtil.playSound(14);
        } else {
          MathUtil.playSound(13);
        }
      } else {
        MathUtil.playSound(12);
      }
      // Within 5% power (327680) of the target and an offset under 4, a positive reaction plays.
      if (!isInWater(Game.shotOrigin) && Game.shotResult != 2 && Game.shotResult != 1 && MathUtil.abs(Game.shotPower - Game.targetPower) < 327680 && MathUtil.abs(Game.accuracyOffset) < 4) {
        MathUtil.playReaction(-2);
      }
      setState(18);
      if (Game.screenMode == 2) {
        Game.redrawNeeded = true;
      }
      if (Game.perfectHit) {
        Game.perfectShotShown = true;
      }
    }
  }

  static String stripFirstWord(String text) {
    int indexOf = text.indexOf(" ");
    return indexOf >= 0 ? text.substring(indexOf + 1, text.length()) : text;
  }

  static void snapToGround(int[] position) {
    position[2] = getHeightAt(position);
  }

  static int getClubBackspin(int club) {
    short modifier = Game.clubModifiers[getClubKind(club) + (2 * getSlotType(Game.currentPlayer))];
    // The modifier is read but not applied; the *256 >>8 leaves the backspin value unchanged.
    return Game.clubBackspin[club] * 256 >> 8;
  }
}
