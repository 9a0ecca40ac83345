/*
 * Plays a golf hole frame by frame. It covers the turn state machine, the two-stage swing meter, a
 * fixed-point shot simulation that records a trail of ball positions, the replay of that trail,
 * scoring and ranking, aim and club choice, parts of the HUD, and the staged loading of a hole's
 * data. All state is static in GameState, which these methods read and write directly, so the
 * order of calls matters. Each frame, update runs updateTurn and then, on screen 4, a handler
 * chosen by gameState, while paint draws by screenMode. A shot passes through updateSwingMeter
 * (power, then accuracy), updateBackswing and updateSwingRelease, then launchShot or
 * isOpponentPress into simulateShot, and finally updateBallFlight, which plays the trail back and
 * sets the result state. Loading is split into steps (runCommand 4 to 18, which are loadLevelStep
 * 0 to 14) because later steps read arrays that earlier ones build.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state: every method is static and works on GameState fields, so a method's
 * effect is often a field that a later frame's handler reads.
 */
public class GolfGame {
  /**
   * Recomputes the club tier that picks the golfer's poses from GameState.currentClub, which
   * selectClub sets before calling, then restarts the club panel's slide-in through showClubPanel.
   */
  static void updateTier(int club) {
    GameState.clubTier = getTierFor(GameState.currentClub);
    // In screen mode 2 the address pose is set only once the golfer's current sequence has ended,
    // so a running animation is not cut; in every other mode it is set at once.
    if (GameState.screenMode != 2 || GameState.actors[0].isAtSequenceEnd()) {
      setAddressPose();
    }
    showClubPanel();
  }

  /**
   * Carry for the current player's club, from the 11-entry table that runCommand 21 copies out of
   * carryData by slot type; club must be 0 to 10.
   */
  static int getClubCarry(int club) {
    return GameState.carryTables[GameState.currentPlayer][club];
  }

  // Ranks the players by total score; tied players share the same rank.
  static void assignOrder(int mode) {
    // getPlayerCount gives 10, 2 or 1 by mode and -1 for an unknown mode. With one player or fewer
    // there is nothing to rank, and rankFlags and rankOrder stay as they were.
    int count = getPlayerCount(mode);
    if (count <= 1) {
      return;
    }
    // -1 marks a slot not yet ranked; once set, ranks holds the same value that setRank packs into
    // rankFlags.
    int[] ranks = new int[count];
    for (int i = 0; i < ranks.length; i++) {
      ranks[i] = -1;
    }
    boolean done = false;
    int leader = -1;
    int next = 0;
    // The loop alternates two passes. The else branch picks the lowest unranked total and gives it
    // rank next; the following pass gives that same rank to every other unranked slot with an
    // equal total. Example with totals 3, 1, 1: slot 1 gets rank 0, slot 2 then shares rank 0, and
    // slot 0 gets rank 2, so a tie skips the following rank numbers.
    while (!done) {
      int rank = -1;
      if (leader >= 0) {
        // The leader's rank is read back from rankFlags, which setRank has just written, instead
        // of being kept in a local.
        rank = getRank(leader);
        int score = GameState.totalScores[leader];
        for (int i = 0; i < count; i++) {
          if (ranks[i] < 0 && GameState.totalScores[i] == score) {
            ranks[i] = rank;
            setRank(i, rank);
            // rankOrder lists slots from best to worst; next is both the following rank number and
            // the following position in rankOrder, which is why tied slots advance it too.
            GameState.rankOrder[next] = i;
            next++;
          }
        }
        leader = -1;
      } else {
        int best = 0;
        // Starts the search at the first unranked slot; when none is left, every slot has a rank
        // and the loop ends.
        while (best <= ranks.length - 1 && ranks[best] >= 0) {
          best++;
        }
        if (best > ranks.length - 1) {
          done = true;
        } else {
          for (int i = 0; i < count; i++) {
            // The strict comparison keeps the lowest slot index among equal totals; the others
            // with that total are picked up by the leader pass.
            if (ranks[i] < 0 && i != best && GameState.totalScores[best] > GameState.totalScores[i]) {
              best = i;
            }
          }
          ranks[best] = next;
          setRank(best, next);
          GameState.rankOrder[next] = best;
          leader = best;
          next++;
        }
      }
    }
  }

  static void updateWindAngle() {
    // Wind direction minus the aim line's angle plus 90, in degrees; the two steps below fold the
    // result into 0..359. Example: windDirection 270 with an aim angle of 0 gives 360, folded to
    // 0.
    GameState.windAngle = 90 + GameState.windDirection - GameUtil.angleOf(GameState.aimTarget[0] - GameState.ballPosition[0], GameState.aimTarget[1] - GameState.ballPosition[1]);
    if (GameState.windAngle < 0) {
      GameState.windAngle += 360;
    }
    if (GameState.windAngle >= 360) {
      GameState.windAngle -= 360;
    }
  }

  static void setSlotControl(int slot, int value) {
    // slotStats packs four 4-bit fields: bits 0-3 (setSlotType), 4-7 (this one; mask 65295 clears
    // them), 8-11 (setSlotTechnique) and 12-15 (setSlotPower). value is cut to 4 bits, so 17
    // stores 1.
    GameState.slotStats[slot] = (short) ((GameState.slotStats[slot] & 65295) | ((value & 15) << 4));
  }

  // Tests the ball path against the cup and lets it drop in or lip out.
  static void collideWithCup(int[] direction, int[] velocity, int[] position, int[] previous, int[] acceleration, int step) {
    // Angle of this step's motion. Both ends of the step are then pushed forward along it by a
    // fixed lead (28672 times the table cosine or sine, shifted down 12 bits), so contact is
    // tested slightly ahead of the ball.
    int angle = GameUtil.angleFixed(position[0] - previous[0], position[1] - previous[1]);
    long offsetX = 28672 * GameUtil.cosTable(angle) >> 12;
    long offsetY = -28672 * GameUtil.sinTable(angle) >> 12;
    // Step start and end, each with the lead added, relative to the cup centre; relX and relY keep
    // the current position without the lead for the direct-drop test.
    long startX = previous[0] + offsetX - GameState.cupPosition[0];
    long startY = previous[1] + offsetY - GameState.cupPosition[1];
    long relX = position[0] - GameState.cupPosition[0];
    long relY = position[1] - GameState.cupPosition[1];
    long endX = relX + offsetX;
    long endY = relY + offsetY;
    // Quick reject: if on either axis the nearer end is more than 49152 (0.75 map units in 16.16)
    // from the cup, the ball cannot touch it this step.
    if (GameUtil.minInt(GameUtil.abs((int) startY), GameUtil.abs((int) endY)) > 49152) {
      return;
    }
    if (GameUtil.minInt(GameUtil.abs((int) startX), GameUtil.abs((int) endX)) > 49152) {
      return;
    }
    // From here values are in 1/256 map units so the squares below fit in a long. The radii become
    // 160 (cup, 160² = 25600, 0.625 units) and 192 (rim, 36864, 0.75 units).
    long sx = startX >> 8;
    long sy = startY >> 8;
    long ex = endX >> 8;
    long ey = endY >> 8;
    // Points on the step are S + t(E - S). Their squared distance from the cup is quadA·t² +
    // quadB·t + C, with quadA = |E - S|² and quadB = 2(E - S)·S; C is startDistSq minus the radius
    // squared chosen below.
    long quadA = (ex - sx) * (ex - sx) + (ey - sy) * (ey - sy);
    long quadB = (ex - sx) * sx + (ey - sy) * sy << 1;
    long startDistSq = sx * sx + sy * sy;
    boolean stopped = false;
    // A zero-length step has no quadratic to solve; it falls through to the rest check at the end
    // of the method.
    if (quadA != 0L) {
      // cupState 2 means the ball is already in the cup; simulateShot then pins it to the cup
      // centre and returns 3.
      boolean inCup = GameState.cupState == 2;
      boolean direct = false;
      if (!inCup) {
        long px = relX >> 8;
        long py = relY >> 8;
        // The ball's own position (without the lead) inside radius 160 drops it straight in.
        if (px * px + py * py < 25600L) {
          inCup = true;
          direct = true;
        } else {
          // t is the closest approach on a 0..256 scale: -quadB / (2·quadA) times 256, which is
          // the << 7. Example: S = (-300, 0), E = (300, 0) gives quadA = 360000, quadB = -360000
          // and t = 128, so the closest point (0, 0) is inside. A t outside 0..256 means the
          // closest point lies off this step.
          long t = -(quadB << 7) / quadA;
          long u = 256L - t;
          long closestX = u * sx + t * ex >> 8;
          long closestY = u * sy + t * ey >> 8;
          inCup = closestX * closestX + closestY * closestY < 25600L && t >= 0L && t <= 256L;
        }
        // bounceMode 1 or 2, set by launchShot's extra-power runs, keeps the ball from dropping
        // in, so it can only meet the rim.
        if (GameState.bounceMode > 0) {
          inCup = false;
          direct = false;
        }
      }
      long quadC;
      int restitution;
      // Inside the cup the circle solved is the cup wall (160) with restitution 128/256; outside
      // it is the rim (192) with 100/256.
      if (inCup) {
        quadC = startDistSq - 25600L;
        restitution = 128;
        GameState.cupState = 2;
        // First step in the cup: cupHitStep becomes this trail index (updateBallFlight plays sound
        // 7 there), the velocity is turned towards the centre, and the rim response below is
        // skipped.
        if (GameState.cupHitStep > GameState.trailLength) {
          GameState.cupHitStep = GameState.trailLength;
          redirectToCup(position, velocity);
          stopped = true;
        }
        // A direct drop needs no wall contact, so nothing more is done this step.
        if (direct) {
          return;
        }
      } else {
        quadC = startDistSq - 36864L;
        restitution = 100;
      }
      // A negative discriminant means the step's line misses the circle. Outside the cup that ends
      // the test; inside, a zero root keeps the ball working against the wall.
      long discriminant = quadB * quadB - (quadA * quadC << 2);
      if (discriminant < 0L) {
        if (GameState.cupState != 2) {
          return;
        }
        discriminant = 0L;
      }
      long root = GameUtil.sqrtFixed(discriminant);
      long negB = -quadB;
      // Roots on a 0..1024 scale over the step: (-quadB ± root) / (2·quadA) times 1024, which is
      // the << 9. The swap puts the earlier crossing in t1.
      int t1 = (int) ((negB + root << 9) / quadA);
      int t2 = (int) ((negB - root << 9) / quadA);
      if (t1 > t2) {
        int swap = t1;
        t1 = t2;
        t2 = swap;
      }
      // If both crossings fall after this step (t1 > 1024) or before it (t2 < 0), there is no
      // contact; inside the cup the later crossing is clamped to the step's end or start instead.
      if (t1 > 1024) {
        if (GameState.cupState != 2) {
          return;
        }
        t2 = 1024;
      }
      if (t2 < 0) {
        if (GameState.cupState != 2) {
          return;
        }
        t2 = 0;
      }
      if (t2 > 1024) {
        return;
      }
      // The position is pulled back to the later crossing t2, in the cup with bounceMode 0 or
      // before the first rim contact. The delta is in 1/256 units and t2 in 1/1024, so dividing by
      // 4 returns to 16.16: a delta of 600 with t2 = 512 moves 76800, about 1.17 map units from
      // the step's start.
      if (GameState.bounceMode == 0 && GameState.cupState == 2 || GameState.rimHitCount < 1) {
        position[0] = (int) (previous[0] + (ex - sx) * t2 / 4L);
        position[1] = (int) (previous[1] + (ey - sy) * t2 / 4L);
      }
      if (stopped) {
        return;
      }
      // rimHitCount counts wall contacts for the whole shot; integrateRoll raises the rolling drag
      // eightfold once it is at least 1 in bounceMode 1.
      GameState.rimHitCount++;
      if (GameState.bounceMode == 0 || GameState.rimHitCount <= 1) {
        // Normal from the ball towards the cup centre, at first unscaled.
        long normalX = GameState.cupPosition[0] - position[0];
        long normalY = GameState.cupPosition[1] - position[1];
        long pushX = 0L;
        long pushY = 0L;
        // In bounceMode 1 or 2 the normal is made unit length. If the heading points almost
        // exactly opposite it (dot below -65000 of 65536), the normal is taken instead from the
        // heading turned a random 341 to 682 (30 to 60 degrees at 4096 per turn) either way, then
        // reversed.
        if (GameState.bounceMode != 0) {
          long length = GameUtil.isqrtLong(normalX * normalX + normalY * normalY);
          if (length == 0L) {
            length = 1L;
          }
          normalX = (normalX << 16) / length;
          normalY = (normalY << 16) / length;
          GameState.copyVector(GameState.tempVectorA, direction);
          GameState.tempVectorA[2] = 0;
          GameUtil.normalizeVec(GameState.tempVectorA);
          if (GameState.tempVectorA[0] * normalX + GameState.tempVectorA[1] * normalY >> 16 < -65000L) {
            int turn = (GameUtil.randomRange(0, 1) == 0 ? 1 : -1) * GameUtil.randomRange(341, 682);
            int cos = GameUtil.cosTable(turn);
            int sin = GameUtil.sinTable(turn);
            GameState.rotateVector(GameState.tempVectorA, cos, sin);
            normalX = -GameState.tempVectorA[0];
            normalY = -GameState.tempVectorA[1];
          }
        }
        // The normal is scaled to length 65536; a zero length is replaced by 1 so the division
        // cannot fail.
        long length = GameUtil.isqrtLong(normalX * normalX + normalY * normalY);
        if (length == 0L) {
          length = 1L;
        }
        long unitX = (normalX << 16) / length;
        long unitY = (normalY << 16) / length;
        // Velocity component along the unit normal, back in 16.16.
        long along = velocity[0] * unitX + velocity[1] * unitY >> 16;
        if (GameState.bounceMode != 0) {
          restitution = 256;
        }
        // Reflection v -= (1 + e)(v·n)n with e = restitution/256: 256 gives a full bounce in
        // bounceMode, and 128 halves the normal speed in the cup. In bounceMode 0 or 2 outside the
        // cup the velocity is left as it is, and only the position was moved.
        if (GameState.bounceMode == 1 || GameState.cupState == 2) {
          long deltaX = (along * unitX >> 16) * (256 + restitution) / 256L;
          long deltaY = (along * unitY >> 16) * (256 + restitution) / 256L;
          velocity[0] -= (int) deltaX;
          velocity[1] -= (int) deltaY;
        }
      }
      return;
    }
    // A stationary step counts as holed when the ball is already in the cup or lies within radius
    // 160 (startDistSq at most 25610); shotResult 3 is then set directly.
    if (GameState.cupState != 2 && startDistSq - 25600L > 10L) {
      return;
    }
    GameState.cupState = 2;
    GameState.shotResult = 3;
    if (GameState.cupHitStep > GameState.trailLength) {
      GameState.cupHitStep = GameState.trailLength;
    }
  }

  /**
   * Binary search over objects, which sortObjects keeps in ascending y. It returns the first index
   * whose y is greater than the given y, or objectCount when none is. Example with y values 0, 10,
   * 20 and y = 10: low ends at 1, high at 2, and 2 is returned. It reads objects[0], so at least
   * one object must be loaded.
   */
  static int findIndexForY(int y) {
    int low = 0;
    int high = GameState.objectCount - 1;
    while (high - low > 1) {
      int mid = (low + high) >> 1;
      if (y >= GameState.objects[mid][1]) {
        low = mid;
      } else {
        high = mid;
      }
    }
    return GameState.objects[low][1] > y ? low : GameState.objects[high][1] > y ? high : high + 1;
  }

  static void drawBlinkingPrompt(Graphics graphics) {
    // Drawn only while promptState is 2, and only in the first 10 of every 20 counter ticks, which
    // makes it blink; while it is drawn, the soft keys are set and softKeyMode becomes 4.
    if (GameState.promptState == 2 && GameUtil.getCounter() % 20 < 10) {
      GameState.smallFont.setPalette(2);
      GameState.smallFont.drawText(graphics, GameUtil.getString(178), 160, GameState.promptY + 145 - 5, 33);
      GameView.setSoftKeys(184, -1);
      GameView.drawSoftKeys(graphics);
      GameState.softKeyMode = 4;
    }
  }

  public static void resetRound() {
    // Runs after the landing message. A holed ball (shotResult 3) goes to state 52, whose handler
    // updateHoleResult builds the hole message on its first frame because stateTimer is -1. Any
    // other result goes to state 19, which updateTurn's phase 2 waits for.
    getTerrainAtPosition(GameState.ballPosition);
    getTerrainAtPosition(GameState.aimTarget);
    if (GameState.shotResult == 3) {
      setState(52);
      GameState.stateTimer = -1;
    } else {
      setState(19);
    }
  }

  public static void runCommand(int command) {
    // Loader commands, one per call: 0 to 3 and 19 to 23 are set-up and exit steps, and 4 to 18
    // are level steps 0 to 14 of loadLevelStep. Any exception is caught, so a failed step leaves
    // the fields it had not reached unchanged.
    try {
      switch (command) {
        case 0:
          GameState.currentHole = GameView.findNextHoleSlot();
          GameState.skippedHoles = false;
          GameState.cachedScreen = null;
          GameState.cachedOverlay = null;
          GameState.cachedBackground = null;
          GameState.setGameActive(false);
          break;
        case 1:
          CameraController.reset();
          break;
        case 2:
          releaseLevel();
          break;
        case 3:
          setScreenMode(-1);
          GameState.loaderExit = true;
          break;
        case 19:
          loadSceneSprites();
          break;
        case 20:
          GameUtil.loadSounds();
          break;
        case 21:
          // For each slot, the slot's type picks which of the seven range and carry tables that
          // loadSetResources read (level step 14) is copied, 11 shorts each, one per club. The
          // hole then starts without its intro.
          for (int slot = 0; slot < 2; slot++) {
            resetSlot(slot);
            int slotType = getSlotType(slot);
            GameState.rangeTables[slot] = GameUtil.readShortArray(GameState.rangeData[slotType], 11);
            GameState.carryTables[slot] = GameUtil.readShortArray(GameState.carryData[slotType], 11);
          }
          startHole(false);
          break;
        case 22:
          GameState.softKeyMode = -1;
          break;
        case 23:
          // Waits for key mask 32 to be held, and until then each call counts screenTimer down. On
          // the press, the course theme's music starts (tracks 23 onward) and becomes the default
          // track unless music is muted.
          if (GameUtil.isKeyHeld(32)) {
            try {
              GameState.soundPlayer = GameState.soundPlayers[12];
              System.out.println("sound cgame");
              GameState.soundPlayer.prefetch();
            } catch (Exception e) {
            }
            GameState.setGameActive(true);
            GameUtil.playMidi(23 + GameState.courseTheme[GameState.courseIndex]);
            if (!GameState.musicMuted) {
              GameState.defaultTrack = 23 + GameState.courseTheme[GameState.courseIndex];
            }
            GameView.emptyStep();
            GameUtil.setScene(15);
            break;
          } else {
            GameState.screenTimer--;
            break;
          }
        default:
          // Commands 4 to 18 are level steps 0 to 14; any other number does nothing.
          if (command >= 4 && command <= 18) {
            loadLevelStep(GameView.getHoleNumber(), command - 4);
            break;
          }
          break;
      }
    } catch (Exception e2) {
    }
  }

  public static void launchShot() {
    // When the accuracy offset is outside ±4 the shot is a mishit. Power is zeroed, and on the green
    // the offset is clamped to ±4.
    if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
      if (isOnGreen(GameState.shotOrigin)) {
        GameState.accuracyOffset = (getAccuracyOffset() > 0 ? 1 : -1) * 4;
      }
      GameState.shotPower = 0;
    }
    // Putters keep the ball on the ground: with airborne false, simulateShot runs the whole shot
    // instead of stopping at the carry.
    if (isStraightClub(GameState.currentClub)) {
      GameState.airborne = false;
    }
    // Only the human's shot is simulated here; an opponent's is made in isOpponentPress.
    if (isHuman(GameState.currentPlayer)) {
      // shotPower is a 16.16 percentage of the club range, so this is the wanted distance in
      // 16.16, and findPowerForDistance turns it into the club percent that reaches it. Example
      // for a kind-0 club with range 200 at 50% meter power: 100 units is wanted, and the search
      // returns 71, since 200·71²/10000 = 100.
      int power = findPowerForDistance(GameState.shotPower * getClubRange(GameState.currentClub) / 100);
      // A perfect hit adds 5 points to the percent.
      if (GameState.perfectHit) {
        power += 5;
      }
      // Curve in degrees from the accuracy miss, larger for higher club numbers. The integer
      // division by 10 leaves it 0 for any offset from -9 to 9; at offset -10 with club 3 it is
      // 2·(8·1·4)/11 = 5.
      int curve = 2 * (8 * (-getAccuracyOffset() / 10) * (1 + GameState.currentClub)) / 11;
      // Difficulty scales the curve. On the green with a putter it is quartered at difficulty 0
      // and raised by half at 2; elsewhere it is raised by half at 1 and doubled at 2.
      if (isOnGreen(GameState.shotOrigin) && getClubKind(GameState.currentClub) == 1) {
        if (GameState.difficulty == 0) {
          curve >>= 2;
        } else if (GameState.difficulty == 2) {
          curve = curve * 3 / 2;
        }
      } else if (GameState.difficulty == 1) {
        curve = curve * 3 >> 1;
      } else if (GameState.difficulty == 2) {
        curve <<= 1;
      }
      // The slot's control stat (0 to 15) takes control/9 of the curve away; the rest is quartered
      // and turned from degrees into 4096-per-turn units. Example: curve 5 with control 0 gives 5
      // >> 2 = 1, then 1·2048/180 = 11 units.
      int angleOffset = (curve - curve * getSlotControl(GameState.currentPlayer) / 9 >> 2) * 2048 / 180;
      // First run: wind on, carry only when airborne, objects and cup tested, replay marks
      // recorded, resume off.
      GameState.shotResult = simulateShot(getClubKind(GameState.currentClub), GameState.currentClub, power, GameState.ballPosition, GameState.aimAngle - angleOffset, true, GameState.airborne, false, true, true, false, 9829);
      // On the green, while the shot keeps ending in state 3 and power is left over, it is simulated
      // again with the extra power above 15% and 25% (983040 and 1638400 in 16.16). This decides
      // the bounce mode before the final run.
      if (isOnGreen(GameState.shotOrigin) && GameState.shotResult == 3) {
        int extra = GameState.shotPower - 983040;
        if (extra > 0) {
          int extraPower = findPowerForDistance(extra * getClubRange(GameState.currentClub) / 100);
          GameState.shotResult = simulateShot(getClubKind(GameState.currentClub), GameState.currentClub, extraPower, GameState.ballPosition, GameState.aimAngle - angleOffset, true, GameState.airborne, false, true, false, false, 9829);
          if (GameState.shotResult == 3) {
            int further = GameState.shotPower - 1638400;
            if (further > 0) {
              int furtherPower = findPowerForDistance(further * getClubRange(GameState.currentClub) / 100);
              GameState.shotResult = simulateShot(getClubKind(GameState.currentClub), GameState.currentClub, furtherPower, GameState.ballPosition, GameState.aimAngle - angleOffset, true, GameState.airborne, false, true, false, false, 9829);
              if (GameState.shotResult == 3) {
                GameState.bounceMode = 2;
              }
            }
            // The last run goes out with 40 points more power than the meter asked for, and with
            // bounceMode 1 unless the third run already set 2.
            power = findPowerForDistance(GameState.shotPower * getClubRange(GameState.currentClub) / 100) + 40;
            if (GameState.bounceMode == 0) {
              GameState.bounceMode = 1;
            }
          }
          GameState.shotResult = simulateShot(getClubKind(GameState.currentClub), GameState.currentClub, power, GameState.ballPosition, GameState.aimAngle - angleOffset, true, GameState.airborne, false, true, true, false, 9829);
        }
      }
    }
    // Clears the shot modifiers and the highlighted item once the shot has been simulated.
    GameState.spinAmount = 0;
    GameState.curveAmount = 0;
    GameState.perfectHit = false;
    GameState.highlightedItem = -1;
  }

  public static void updatePenaltyWait() {
    // Counts down the penalty pause set in updateBallFlight (52 frames out of bounds, 26 in
    // water). The ball, already put back at the trail's first point, is then set on the ground
    // height and play passes to state 19.
    GameState.stateTimer--;
    if (GameState.stateTimer < 0) {
      GameState.stateTimer = 0;
      snapToGround(GameState.ballPosition);
      setState(19);
    }
  }

  static void setPutterPose() {
    setGolferPose(7);
  }

  public static void prepareOverlayTiles(short[] tiles, int count) {
    // Builds images for each overlay module in use (a negative entry is a slot with no module),
    // then hands the list and the count to remapModules.
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] >= 0) {
        GameState.overlaySheet.buildModuleImages(0, tiles[i], tiles[i], -1);
      }
    }
    GameState.overlaySheet.remapModules(count, tiles);
  }

  static void setRank(int slot, int rank) {
    // Packs rank into bits 0-5 (0 to 63) and a trend into bits 6-7: 2 when the rank number grew
    // (worse), 1 when it shrank, and 0 when it is equal or on the first hole. The old rank is read
    // before the byte is overwritten. Example: rank 3 after rank 5 gives 3 | (1 << 6) = 67.
    int trend = 0;
    if (GameState.currentHole > 0) {
      int oldRank = getRank(slot);
      if (oldRank < rank) {
        trend = 2;
      } else if (oldRank > rank) {
        trend = 1;
      }
    }
    GameState.rankFlags[slot] = (byte) ((rank & 63) | (trend << 6));
  }

  static int roundUpEven(int value) {
    // Rounds up to an even number: 5 gives 6, 6 stays 6, -1 gives 0.
    return (value + 1) >> 1 << 1;
  }

  public static void loadSetResources() {
    // Loads the course theme's background from pack /s: three resources per theme (header, map,
    // attributes from 3·theme on), the sheet from resource 7 for theme 0 or 6 otherwise, and the
    // seven range and carry tables (resources 8-14 and 15-21) that runCommand 21 picks from. Any
    // exception is caught, leaving later fields unset.
    int base = GameState.courseTheme[GameState.courseIndex] * 3;
    try {
      GameUtil.loadPackedData("/s");
      byte[] header = GameUtil.getResourceBytes(base);
      GameState.backgroundAttributes = GameUtil.getResourceBytes(2 + base);
      GameState.backgroundMap = GameUtil.getResourceBytes(1 + base);
      GameState.backgroundSheet = new Sprite();
      if (GameState.courseTheme[GameState.courseIndex] == 0) {
        GameState.backgroundSheet.load(GameUtil.getResourceBytes(7), 0);
      } else {
        GameState.backgroundSheet.load(GameUtil.getResourceBytes(6), 0);
      }
      for (int i = 0; i <= 6; i++) {
        GameState.rangeData[i] = GameUtil.getResourceBytes(8 + i);
        GameState.carryData[i] = GameUtil.getResourceBytes(15 + i);
      }
      // Header bytes 0 and 1 are the background's column and row counts; toShortArray skips the
      // first three header bytes and reads the module list after them.
      GameState.backgroundColumns = header[0] & 255;
      GameState.backgroundRows = header[1] & 255;
      GameState.tileIndices = toShortArray(header);
      GameUtil.resetStreamTables();
      header = null;
      // Only modules in use (non-negative) get images; once remapped, the sheet's raw image data
      // is freed and the index list is dropped.
      for (int i = 0; i < GameState.tileIndices.length; i++) {
        if (GameState.tileIndices[i] >= 0) {
          GameState.backgroundSheet.buildModuleImages(0, GameState.tileIndices[i], GameState.tileIndices[i], -1);
        }
      }
      GameState.backgroundSheet.remapModules(GameState.tileIndices.length, GameState.tileIndices);
      GameState.backgroundSheet.freeImageData();
      GameState.tileIndices = null;
    } catch (Exception e) {
    }
  }

  static boolean isOutOfBoundsTerrain(int value) {
    // Bit 4 of a terrain value marks out of bounds; penaltyAt tests it.
    return (value & 16) != 0;
  }

  static boolean isSafeZone(int[] position) {
    // Terrain 0 at the position's pixel; getMinClub then bars clubs 0 to 2.
    return GolfGame.getTerrainAt(position[0] >> 16, position[1] >> 16) == 0;
  }

  static int getTweenSpan(int index) {
    // Tween values keep 10 fractional bits; this is the whole-number distance from start to
    // target.
    return (GameState.tweenTargets[index] - GameState.tweenStarts[index]) >> 10;
  }

  public static void prepareBaseTiles(short[] tiles, int count) {
    // As prepareOverlayTiles, for the ground sheet.
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] >= 0) {
        GameState.groundSheet.buildModuleImages(0, tiles[i], tiles[i], -1);
      }
    }
    GameState.groundSheet.remapModules(count, tiles);
  }

  public static int scaleClubCarry(int club, int percent) {
    // Carry at a percent: putters (kind 1) scale linearly and other clubs with the square of the
    // percent. Example with carry 200 at 50%: a putter gives 100, another club 200·2500/10000 =
    // 50.
    return getClubKind(club) == 1 ? (getClubCarry(club) * percent) / 100 : (getClubCarry(club) * percent * percent) / 10000;
  }

  static int getClubBackspinFixed() {
    return getClubBackspin(GameState.currentClub) << 16;
  }

  static void updateHoldTimer(int duration, int nextPhase, boolean start) {
    // There are two uses. With start true and no hold running (holdDuration 0), it starts a hold,
    // remembers the phase to return to (the following phase when nextPhase is -1), and parks
    // updateTurn in phase 255, whose updateTimedHold calls back with start false. Once elapsedTime
    // has passed holdStart by more than the duration, the saved phase resumes and the hold is
    // cleared. Example: updateSwingRelease starts a hold of 20 that returns two phases back.
    if (start && GameState.holdDuration == 0L) {
      GameState.holdDuration = duration;
      GameState.holdStart = GameState.elapsedTime;
      GameState.holdNextPhase = nextPhase != -1 ? nextPhase : GameState.turnPhase + 1;
      GameState.turnPhase = 255;
    } else if (GameState.elapsedTime - GameState.holdStart > GameState.holdDuration) {
      if (isHuman(GameState.currentPlayer)) {
        setViewSetting(0);
      }
      resetCamera();
      GameState.turnPhase = GameState.holdNextPhase;
      GameState.holdDuration = 0L;
    }
  }

  static void drawPowerBar(Graphics graphics, int x, int y) {
    // Power bar at 95..197 px across and 227..235 px down, shifted by (x, y) during the slide. The
    // fill is the meter percent times 103/100 pixels, so 50% fills 51 px.
    int left = 95;
    int top = 227;
    int width = 103;
    int height = 9;
    graphics.setColor(16777215);
    graphics.drawRect(x + 93, y + 225, 106, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 93 + 1, y + 225 + 1, 104, 10);
    graphics.setColor(3487029);
    graphics.fillRect(x + left, y + top, width, height);
    GameState.sprites[27].paintFrame(graphics, 5, left + x, (top - 6) + y, 0, 0, 0);
    int middle = left + (width / 2);
    GameState.sprites[27].paintFrame(graphics, 4, middle + x, (top - 6) + y, 0, 0, 0);
    GameState.sprites[27].paintFrame(graphics, 3, (left + width) + x, (top - 6) + y, 0, 0, 0);
    int markerX;
    // Phases 0 and 9 show only the target marker. Otherwise the fill follows the moving meter
    // during the power phases and the locked shotPower after them.
    if (GameState.meterPhase != 0 && GameState.meterPhase != 9) {
      int value = isPowerPhase() ? GameState.meterValue : GameState.shotPower;
      int fill = (value >> 16) * width / 100;
      int barLeft = left;
      // In phase 3 the fill blinks and is hidden on even meterBlink values.
      boolean blinkOff = GameState.meterPhase == 3 && GameState.meterBlink % 2 < 1;
      if (!blinkOff) {
        // The two gradient halves are drawn in full and clipped to the fill width; the clip is
        // then reset to the whole 320x240 screen.
        graphics.setClip(barLeft + x, top + y, fill, height);
        CameraController.drawColorBar(graphics, left + x, top + y, width >> 1, height, -1118720, -12541912);
        CameraController.drawColorBar(graphics, left + (width >> 1) + x, top + y, (width >> 1) + 1, height, -1171456, -1118720);
        graphics.setClip(0, 0, 320, 240);
      }
      // Line at the target power, one pixel left of its percent position.
      markerX = left + (GameState.targetPower >> 16) * width / 100 - 1;
      graphics.setColor(16777215);
      graphics.fillRect(markerX + x, top + y, 1, height);
      if ((isPowerPhase() || GameState.meterPhase == 3) && !blinkOff) {
        GameState.sprites[27].paintFrame(graphics, 1, barLeft + fill + x, top + y - 1, 0, 0, 0);
      }
      // At 100% (6553600 in 16.16) or more, once power is locked, string 167 follows the end of
      // the fill.
      if (GameState.meterPhase >= 3 && value >= 6553600 && !blinkOff) {
        GameState.smallFont.setPalette(4);
        GameState.smallFont.drawText(graphics, GameUtil.getString(167), barLeft + fill + x + 5, top + y + height / 2, 6);
      }
    } else {
      markerX = left + (GameState.targetPower >> 16) * width / 100;
    }
    // Ticks every 5%, stepped in 16.16 so the 5.15-pixel spacing does not drift: 19 ticks, the
    // middle (50%) 4 px tall, 25% and 75% 3 px, the rest 2 px.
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
    GameState.sprites[27].paintFrame(graphics, 0, markerX + x, top + y + height, 0, 0, 0);
  }

  static int scaleClubRange(int club, int percent) {
    // As scaleClubCarry, on the range table. Example: range 180 at 50% gives 90 for a putter and
    // 45 for other clubs.
    return getClubKind(club) == 1 ? (getClubRange(club) * percent) / 100 : (getClubRange(club) * percent) * percent / 10000;
  }

  static void selectClubForDistance(int distance) {
    // Starts at the lowest club number usable from this lie, then walks up the numbers, moving to
    // each available club whose scaled range still reaches distance and stopping at the first that
    // does not. The club kept is selected, and the target power is recomputed for it.
    int club = getMinClub();
    while (club < 11 && isClubUnavailable(club)) {
      club++;
    }
    for (int next = club + 1; next < 11; next++) {
      if (!isClubUnavailable(next)) {
        if (CameraController.getScaledClubRange(next) < distance) {
          break;
        }
        club = next;
      }
    }
    selectClub(club);
    updateTargetPower();
  }

  static void collideWithObjects(int[] from, int[] to, int[] hit) {
    // Tests one step of the ball against the objects and, on a hit, bounces
    // GameState.ballVelocity. The hit layout comes from testCollider: [0] hit flag, [1] object
    // index or -1, [2..4] contact point, [6] a 16.16 speed factor, [7..9] unit normal.
    if (from[0] == to[0] && from[1] == to[1]) {
      // No movement means nothing can be crossed.
      hit[0] = 0;
      return;
    }
    findObjectCollision(hit, from, to);
    if (hit[0] == 1) {
      int index = hit[1];
      if (index != -1) {
        GameState.lastHitObject = index;
        // v -= 2(v·n)n: the >> 15 instead of >> 16 doubles the normal part, giving a mirror
        // bounce. The horizontal speed is then scaled by hit[6] (16384, a quarter, after the round
        // collider).
        long along = (long) GameState.ballVelocity[0] * hit[7] + (long) GameState.ballVelocity[1] * hit[8] + (long) GameState.ballVelocity[2] * hit[9] >> 16;
        GameState.ballVelocity[0] -= (int) (along * hit[7] >> 15);
        GameState.ballVelocity[1] -= (int) (along * hit[8] >> 15);
        GameState.ballVelocity[2] -= (int) (along * hit[9] >> 15);
        GameState.ballVelocity[0] = (int) ((long) GameState.ballVelocity[0] * hit[6] >> 16);
        GameState.ballVelocity[1] = (int) ((long) GameState.ballVelocity[1] * hit[6] >> 16);
        // Object type 31 sends the ball upward whatever its vertical speed; other types scale the
        // vertical speed like the horizontal.
        if (GameState.objects[index][3] == 31) {
          if (GameState.ballVelocity[2] < 0) {
            GameState.ballVelocity[2] = -GameState.ballVelocity[2];
          }
        } else {
          GameState.ballVelocity[2] = (int) ((long) GameState.ballVelocity[2] * hit[6] >> 16);
        }
        // One bit per object type hit this shot; startBounce reads bit 1 to leave the spin force
        // unset.
        GameState.hitObjectMask |= 1 << GameState.objects[index][3];
        onObjectHit(GameState.objects[index][3]);
      }
    }
  }

  static void savePlayerPosition(int slot) {
    // Stores the shot origin, the lie the player's next shot starts from, rather than the moving
    // ball.
    GameState.savedX[slot] = GameState.shotOrigin[0];
    GameState.savedY[slot] = GameState.shotOrigin[1];
    GameState.savedStrokes[slot] = GameState.strokes;
  }

  static void rollWind() {
    // Wind is reset to 0 first, so it stays calm when GameUtil.alwaysFalse2 holds for the game
    // type. Otherwise the speed comes from randomRange(0, 3), (0, 6) or (3, 9) by difficulty, and
    // the direction is a multiple of 45 degrees from randomBelow(8).
    GameState.windSpeed = 0;
    if (GameUtil.alwaysFalse2(GameState.gameType)) {
      return;
    }
    switch (GameState.difficulty) {
      case 0:
        GameState.windSpeed = GameUtil.randomRange(0, 3);
        break;
      case 1:
        GameState.windSpeed = GameUtil.randomRange(0, 6);
        break;
      default:
        GameState.windSpeed = GameUtil.randomRange(3, 9);
        break;
    }
    GameState.windDirection = 45 * GameUtil.randomBelow(8);
  }

  static int getClubRange(int club) {
    return GameState.rangeTables[GameState.currentPlayer][club];
  }

  static void updateEndPrompt() {
    // State 56 after the stroke limit. Once the golfer's animation is done (or in screen mode 1)
    // and promptState is 0, a message is shown and enterEndState parks updateTurn in phase 254
    // with the longest possible duration and phase 5 to return to.
    if (isAnimationDone() || GameState.screenMode == 1) {
      if (GameState.promptState == 0) {
        CameraController.showMessage(GameUtil.getString(195) + "\n\n", GameUtil.getString(196), 0, 65681, 3, false, 0);
        enterEndState(Integer.MAX_VALUE, 5);
        return;
      }
      return;
    }
    continueAnimation();
  }

  static int getSlotType(int slot) {
    return GameUtil.bits0(GameState.slotStats[slot]);
  }

  static void updateClubPanel() {
    // Panel states are 0 sliding in, 1 shown, 2 sliding out and 3 hidden. Each state lasts until
    // its timer drops below 0: the slides take 7 frames (timer 6 down to 0) and the shown state
    // 16, after which hideClubPanel starts the slide out.
    if (GameState.clubPanelState == 3) {
      return;
    }
    GameState.clubPanelTimer--;
    if (GameState.clubPanelTimer < 0) {
      switch (GameState.clubPanelState) {
        case 0:
          GameState.clubPanelState = 1;
          GameState.clubPanelTimer = 16 - 1;
          return;
        case 1:
          hideClubPanel();
          return;
        case 2:
          GameState.clubPanelState = 3;
          GameState.clubPanelTimer = Integer.MAX_VALUE;
          return;
        default:
          return;
      }
    }
  }

  public static void enterLevel(int type) {
    GameState.gameType = type;
    // a round starts with no scores (a resumed one gets its own back from savedRound after this)
    GameView.clearBoardData();
    GameState.turnPhase = 0;
    resetCamera();
    // A save requested earlier is written once the board is cleared.
    if (GameState.pendingSave) {
      GameState.pendingSave = false;
      GameView.saveRoundState();
    }
  }

  public static void updateTurn() {
    // The turn state machine, one step per frame on turnPhase: 0 puts every slot on the tee, 1
    // sets a turn up and waits for the shot to fly (gameState 5), 2 waits for the ball to settle
    // (gameState 19), 3 charges penalties, 4 applies the stroke limit, and 5 passes play on or
    // finishes the hole. Phases 254 and 255 are timed holds that return to the phase they saved.
    // This line: on screen 11 in menu state 5, a key in mask 16416 closes the dialog.
    if (GameState.screenId == 11 && GameState.menuState == 5 && (GameState.keysPressed & 16416) != 0) {
      CameraController.clearDialog();
    }
    // Debug skip while cheats are on and key mask 130 is held: every slot is marked done, with
    // result 0 for slot 0 (or GameView.alwaysZero in round type 4) and 1 for the other, and phase
    // 4 follows. Holding key mask 2 as well marks every hole up to the last as played.
    if (GameState.cheatsEnabled && GameState.turnPhase != 5 && !GameUtil.alwaysFalse2(GameState.gameType) && GameUtil.isKeyHeld(130)) {
      if (GameUtil.isKeyHeld(2)) {
        int hole = GameState.currentHole;
        while (hole < GameView.getTurnCount() - 1) {
          GameView.setHoleSlot(hole, GameView.getSlotHole(hole), true);
          hole++;
        }
        GameState.currentHole = GameView.getTurnCount() - 1;
        GameState.skippedHoles = true;
      }
      GameState.turnPhase = 4;
      clearTrail();
      for (int slot = 0; slot < 2; slot++) {
        // The top four bits (-268435456) mark a slot as done with the hole; resetSlot and update's
        // state 16 clear them with mask 268435455.
        GameState.slotStates[slot] = GameState.slotStates[slot] | (-268435456);
        if (slot == 0) {
          if (GameState.roundType == 4) {
            GameState.strokeResults[slot] = (byte) GameView.alwaysZero(GameState.courseIndex, GameState.roundIndex);
          } else {
            GameState.strokeResults[slot] = 0;
          }
        } else {
          GameState.strokeResults[slot] = 1;
        }
      }
      GameState.meterActive = false;
    }
    switch (GameState.turnPhase) {
      case 0:
        // Phase 0: shot origin and ball go on the tee, the stroke counts are cleared, bestDistance
        // is set to the tee's distance from the cup, and each slot's saved lie becomes the tee.
        GameState.copyVector(GameState.shotOrigin, GameState.teePosition);
        GameState.copyVector(GameState.ballPosition, GameState.shotOrigin);
        GameState.strokes = 0;
        GameState.strokeCounter = 0;
        GameState.bestDistance = CameraController.computeHalfDistance(GameState.shotOrigin, GameState.cupPosition);
        for (int slot = 0; slot < 2; slot++) {
          GameState.strokeResults[slot] = 0;
          savePlayerPosition(slot);
        }
        GameState.turnPhase = 1;
        setViewSetting(1);
        // Phase 0 falls through into phase 1 in the same frame only when GameUtil.alwaysFalse
        // holds; otherwise phase 1 runs on the next frame.
        if (!GameUtil.alwaysFalse(GameState.gameType)) {
          break;
        }
      case 1:
        // resetCamera clears turnStarted, so phase 1 sets a turn up once after each resetCamera
        // and then waits.
        if (!GameState.turnStarted) {
          GameState.turnStarted = true;
          GameState.copyVector(GameState.shotOrigin, GameState.ballPosition);
          // switchPending (set in phase 5 after a clean shot) decides here whether the other slot
          // plays. The same player goes again when, after exactly one stroke this turn, the ball
          // ended farther from the cup than bestDistance or is in the cup. Otherwise bestDistance
          // becomes the new distance and play passes to the next slot that is not done.
          if (GameState.switchPending) {
            checkHoleNear();
            if (GameState.strokeCounter != 1 || CameraController.computeHalfDistance(GameState.ballPosition, GameState.cupPosition) <= GameState.bestDistance && !GameState.ballInCup) {
              GameState.strokeCounter = 0;
              GameState.bestDistance = CameraController.computeHalfDistance(GameState.ballPosition, GameState.cupPosition);
              do {
                nextPlayer();
              } while (GameUtil.hasFlag28(GameState.currentPlayer));
              checkHoleNear();
              GameState.skipRequested = !GameState.skipDisabled;
              updatePlayerSprite(GameState.currentPlayer);
            }
            GameState.switchPending = false;
          }
          // For aimDelay frames the view stays off (screen mode -1) before updateAimDelay turns it
          // on and slides the meter in.
          GameState.aimDelay = 10;
          if (isHuman(GameState.currentPlayer)) {
            setViewSetting(0);
          }
          aimAtTarget();
          setState(0);
          GameState.accuracyOffset = 0;
          GameState.spinAmount = 0;
          GameState.curveAmount = 0;
          setScreenMode(-1);
          prepareTurn();
          String message = null;
          if (GameState.ballInCup) {
            GameLogic.setMessageFont(GameState.titleFont, 0);
            GameLogic.showMessage(GameUtil.getString(154), 160, 120, 3, 7, 105, 25);
          } else if (isOnGreen(GameState.shotOrigin)) {
            // On the green, the putt about to be taken (strokes + 1) is compared with par: 3, 2 or
            // 1 under gets string 157, 156 or 155, and the last also queues sound -2 unless
            // GameUtil.alwaysFalse3 holds.
            switch ((GameState.strokes + 1) - getPar(GameState.holeIndex)) {
              case -3:
                message = GameUtil.getString(157);
                break;
              case -2:
                message = GameUtil.getString(156);
                break;
              case -1:
                message = GameUtil.getString(155);
                if (!GameUtil.alwaysFalse3(GameState.gameType)) {
                  GameUtil.queueSound(-2);
                }
                break;
              default:
                break;
            }
          }
          if (GameUtil.alwaysFalse(GameState.gameType)) {
            message = null;
          }
          if (message != null) {
            GameLogic.setMessageFont(GameState.titleFont, 0);
            GameLogic.showMessage(message, 160, 120, 3, 7, 105, 15);
          }
        } else {
          // While waiting, a ball in the cup goes to the cup animation (state 30), and the first
          // opponent turn while opponentIntroShown is false goes to state 14. When the swing has
          // launched the ball (state 5), the phase advances, counting a stroke here only for the
          // human.
          if (GameState.ballInCup) {
            setState(30);
          } else if (isOpponentSlot(GameState.currentPlayer) && !GameState.opponentIntroShown) {
            GameState.opponentIntroShown = true;
            showOpponentIntro(GameState.slotStates[GameState.currentPlayer] - 1);
            setState(14);
          }
          if (GameState.gameState == 5) {
            GameState.turnPhase++;
            if (isHuman(GameState.currentPlayer)) {
              GameState.strokeCounter++;
              GameState.strokes++;
            }
            resetCamera();
          }
        }
        break;
      case 2:
        if (GameState.gameState == 19) {
          GameState.turnPhase = 3;
          setViewSetting(0);
        }
        break;
      case 3:
        setViewSetting(0);
        CameraController.clearDialog();
        if (isHuman(GameState.currentPlayer)) {
          GameView.checkBonusReward();
        }
        // Penalty strokes: 2 for out of bounds (result 1) for any player, and for water (result 2)
        // for the human only.
        if ((isHuman(GameState.currentPlayer) && GameState.shotResult == 2) || GameState.shotResult == 1) {
          GameState.strokes += 2;
          GameState.strokeCounter = 2;
        }
        resetCamera();
        // A hold started during the shot (phase 254) is left to finish; otherwise phase 4 follows.
        if (GameState.turnPhase != 254) {
          GameState.turnPhase = 4;
        }
        setViewSetting(0);
        break;
      case 4:
        if (GameUtil.alwaysFalse3(GameState.gameType)) {
          GameState.turnPhase = 1;
          break;
        }
        // Stroke limit: a human with par + 8 strokes or more is marked done, and when that player
        // is slot 0 (not done, not empty type 10) it gets result 9. Example: on a par 4 this
        // happens at 12 strokes.
        if (isHuman(GameState.currentPlayer) && !GameUtil.hasFlag28(GameState.currentPlayer) && GameState.strokes >= (getPar(GameState.holeIndex) + 9) - 1) {
          if (GameState.currentPlayer == 0 && !GameUtil.hasFlag28(0) && GameUtil.maskBits(0) != 10) {
            GameState.strokeResults[GameState.currentPlayer] = 9;
          }
          GameState.slotStates[GameState.currentPlayer] = GameState.slotStates[GameState.currentPlayer] | (-268435456);
        }
        // Once the human is done, the other slot's timer is advanced while that slot still plays.
        if (isHuman(GameState.currentPlayer) && GameUtil.hasFlag28(GameState.currentPlayer)) {
          for (int slot = 1; slot < 2; slot++) {
            if (!GameUtil.hasFlag28(slot)) {
              CameraController.updateUnitTimer(slot);
            }
          }
        }
        // Result 9 ends the hole for the human through state 56 (updateEndPrompt); turnPhase -1
        // matches no case, so this machine idles until another phase is set.
        if (isHuman(GameState.currentPlayer) && GameState.strokeResults[GameState.currentPlayer] == 9) {
          if (isOnGreen(GameState.shotOrigin)) {
            setGolferPose(11);
          }
          setState(56);
          GameState.turnPhase = -1;
          break;
        }
        GameState.turnPhase = 5;
        break;
      case 5:
        // Phase 5 is skipped while paused. If any slot still plays (not empty type 10 and not
        // done), the current lie is saved and the turn rotates; if none does, the hole is finished
        // and the method returns.
        if (!GameState.paused) {
          boolean anyPlaying = false;
          for (int slot = 0; slot < 2; slot++) {
            if (GameUtil.maskBits(slot) != 10 && !GameUtil.hasFlag28(slot)) {
              anyPlaying = true;
              break;
            }
          }
          if (anyPlaying) {
            savePlayerPosition(GameState.currentPlayer);
            GolfGame.rotateTurn();
          }
          if (!anyPlaying) {
            GameState.transitionStep = 0;
            GameState.stateTimer = -1;
            setViewSetting(5);
            finishHole();
            return;
          }
          // Only a shot with no penalty and an accuracy within ±4 lets the next turn consider
          // switching players; after a penalty or a mishit the same player goes again.
          if (GameState.shotResult != 2 && GameState.shotResult != 1 && getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
            GameState.switchPending = true;
          }
          resetCamera();
          GameState.turnPhase = 1;
          if (isHuman(GameState.currentPlayer)) {
            setViewSetting(0);
          }
        }
        break;
      case 6:
        GameState.turnPhase = 1;
        setViewSetting(0);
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
    // Plays the recorded trail back, replaySpeed points per frame, and acts when it runs out:
    // after a carry-only run it adds spin and curve and simulates the rest, and after a full run
    // it sets the result state. Nothing moves while a hold is on.
    if (GameState.holding) {
      return;
    }
    GameState.replayStep += GameState.replaySpeed;
    // Sound 7 plays in the frame whose advance passes cupHitStep; replaySpeed still holds last
    // frame's value here, so a fast-forward frame does not skip it.
    if (GameState.replayStep - GameState.cupHitStep < GameState.replaySpeed && GameState.replayStep - GameState.cupHitStep >= 0) {
      GameUtil.playSound(7);
    }
    if (GameState.bounceSoundStep == GameState.replayStep) {
      GameUtil.playSound(16);
    }
    if (GameState.landingStep == GameState.replayStep && GameState.landingReaction != -2) {
      GameUtil.queueSound(GameState.landingReaction);
    }
    // Replay runs at 1 point per frame, or 5 while the human holds a key in mask 16416 and the
    // ball is not in the cup.
    GameState.replaySpeed = 1;
    if (isHuman(GameState.currentPlayer) && (GameState.keysHeld & 16416) != 0 && !GameState.ballInCup) {
      GameState.replaySpeed = 5;
    }
    if (GameState.replayStep < GameState.trailLength) {
      // The first event recorded in the range of steps just covered is handled; code 3, an object
      // hit, clears spin and curve.
      for (int i = 0; i < GameState.eventCount; i++) {
        int eventStep = GameState.events[i << 1];
        if (eventStep < GameState.replayStep - GameState.replaySpeed || eventStep >= GameState.replayStep + 1) {
          continue;
        }
        if (GameState.events[(i << 1) + 1] == 3) {
          GameState.curveAmount = 0;
          GameState.spinAmount = 0;
        }
        break;
      }
      // Each of the 32 effect slots flagged 1 whose step falls in this frame's range is switched
      // on at the trail point of that step.
      for (int i = 0; i < 32; i++) {
        int effectStep = GameState.effects[GameUtil.packIndex(i, 0)];
        if (GameState.effects[GameUtil.packIndex(i, 1)] == 1 && effectStep >= GameState.replayStep && effectStep < GameState.replayStep + GameState.replaySpeed) {
          GameState.effects[GameUtil.packIndex(i, 2)] = 1;
          GameState.effects[GameUtil.packIndex(i, 4)] = GameState.trail[effectStep][0];
          GameState.effects[GameUtil.packIndex(i, 5)] = GameState.trail[effectStep][1];
        }
      }
      // The trail holds one point per simulation step, so replayStep indexes it directly.
      GameState.copyVector(GameState.ballPosition, GameState.trail[GameState.replayStep]);
      return;
    }
    // End of a carry-only run. The landing terrain changes spin and curve (terrain 0 halves both,
    // terrain 3 clears them), curve turns the velocity and acceleration, spin is added along the
    // heading, and the shot goes on with resume set so the simulation keeps the landed ball's
    // state. The new run clears the trail and restarts the replay from the landing point, and
    // airborne false sends its end to the result branch.
    if (GameState.airborne && GameState.shotResult == 0) {
      switch (GolfGame.getTerrainAtPosition(GameState.simPosition)) {
        case 0:
          GameState.curveAmount >>= 1;
          GameState.spinAmount >>= 1;
          break;
        case 3:
          GameState.curveAmount = 0;
          GameState.spinAmount = 0;
          break;
        default:
          break;
      }
      GameUtil.rotateVec(GameState.ballVelocity, GameState.curveAmount);
      GameUtil.rotateVec(GameState.simAcceleration, GameState.curveAmount);
      GameState.copyVector(GameState.tempVector, GameState.ballVelocity);
      GameUtil.normalizeVec(GameState.tempVector);
      GameUtil.scaleVec(GameState.tempVector, GameState.spinAmount * 65536);
      GameUtil.addVec(GameState.ballVelocity, GameState.tempVector);
      GameState.shotResult = simulateShotTowards(getClubKind(GameState.currentClub), GameState.currentClub, 0, GameState.ballPosition, GameState.aimTarget, true, false, false, true, true, true, 9829);
      GameState.airborne = false;
      return;
    }
    // isCameraSettled returns true, so the result is handled in the frame the trail ends.
    if (isCameraSettled()) {
      switch (GameState.shotResult) {
        case 0: {
          // At rest: a 60-frame result display (state 11), the ball at the last trail point, and a
          // terrain message, except for a shot from the green that stays on it, which skips the
          // display. Sound 6 is queued for terrain types 0, 3 and 6.
          GameState.stateTimer = 60;
          setState(11);
          GameState.copyVector(GameState.ballPosition, GameState.trail[GameState.trailLength - 1]);
          int terrain = getTerrainAtPosition(GameState.ballPosition);
          int terrainType = getTerrainType(terrain);
          if (isOnGreen(GameState.shotOrigin) && terrain == 2) {
            GameState.resultSkipped = true;
          } else {
            CameraController.showMessage(null, null, terrain, 180, 0, true, 30);
          }
          if (terrainType != 3 && terrainType != 6 && terrainType != 0) {
            break;
          }
          GameUtil.queueSound(6);
          break;
        }
        case 1: {
          // Out of bounds: a 52-frame pause (state 9, updatePenaltyWait), strings 159 and 160, and
          // the ball back at the trail's first point, the shot's origin.
          GameState.stateTimer = 52;
          setState(9);
          String text = GameUtil.getString(159) + "\n" + GameUtil.getString(160);
          GameLogic.setMessageFont(GameState.titleFont, 0);
          GameLogic.setMessageSubFont(GameState.boldFont, 0);
          GameLogic.showMessage(text, 160, 120, 3, 7, 105, 20);
          GameState.copyVector(GameState.ballPosition, GameState.trail[0]);
          GameUtil.queueSound(6);
          break;
        }
        case 2: {
          // Water: as out of bounds, with a 26-frame pause and string 158.
          GameState.stateTimer = 26;
          setState(9);
          String text = GameUtil.getString(158) + "\n" + GameUtil.getString(160);
          GameLogic.setMessageFont(GameState.titleFont, 6);
          GameLogic.setMessageSubFont(GameState.boldFont, 0);
          GameLogic.showMessage(text, 160, 120, 3, 7, 105, 20);
          GameState.copyVector(GameState.ballPosition, GameState.trail[0]);
          GameUtil.queueSound(6);
          break;
        }
        case 3: {
          // Holed: the hole score strokes - par is stored unless the slot is done or empty, the
          // slot is marked done, and state 11 ends at once (timer -1) and passes to the landing
          // message.
          int overPar = GameState.strokes - getPar(GameState.holeIndex);
          if (!GameUtil.hasFlag28(GameState.currentPlayer) && GameUtil.maskBits(GameState.currentPlayer) != 10) {
            GameState.strokeResults[GameState.currentPlayer] = (byte) overPar;
          }
          GameState.slotStates[GameState.currentPlayer] = GameState.slotStates[GameState.currentPlayer] | (-268435456);
          GameState.stateTimer = -1;
          setState(11);
          GameState.copyVector(GameState.ballPosition, GameState.trail[GameState.trailLength - 1]);
          break;
        }
        default:
          break;
      }
    }
  }

  static boolean isRough(int[] position) {
    // Terrain 3 at the position's pixel.
    return GolfGame.getTerrainAt(position[0] >> 16, position[1] >> 16) == 3;
  }

  static void drawClubBox(Graphics graphics, int x, int y) {
    // Club box at 14..37 px across: three nested frames and the club's name, string 114 + club,
    // drawn in it.
    int extra = 0;
    int left = 14 - extra;
    int top = 227;
    int width = 24 + extra;
    int height = 9;
    graphics.setColor(0);
    graphics.drawRect(x + 12 - 1 - extra, y + 225 - 1, 29 + extra, 14);
    graphics.setColor(16777215);
    graphics.drawRect(x + 12 - extra, y + 225, 27 + extra, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 12 + 1 - extra, y + 225 + 1, 25 + extra, 10);
    graphics.setColor(3487029);
    graphics.fillRect(x + left, y + top, width, height);
    GameUtil.drawTextColored(graphics, GameState.smallFont, GameUtil.getString(114 + GameState.currentClub), (26 + x) - (extra >> 1), 231 + y, 3, 12, 0);
  }

  static boolean selectClubReaching(int distance) {
    // Walks from the highest usable club number down to the lowest and selects the first available
    // one whose carry reaches distance. If none does, the lowest usable club is selected and false
    // is returned, so aimAtTarget moves on to another target point. Example on the green: clubs 10
    // then 9 are tried.
    for (int club = getMaxClub(); club >= getMinClub(); club--) {
      if (!isClubUnavailable(club) && getClubCarry(club) >= distance) {
        selectClub(club);
        return true;
      }
    }
    selectClub(getMinClub());
    return false;
  }

  static void setGolferPose(int pose) {
    // The lie offset is set before the sequence starts, from the current club tier and this pose.
    setLieOffset(pose);
    GameUtil.setSlotSequence(0, pose);
  }

  static short[] toShortArray(byte[] data) {
    // Reads little-endian 16-bit values after a 3-byte header; an odd trailing byte is ignored.
    // Example: 7 bytes give 2 values, and bytes 1 and 2 at offsets 3 and 4 give 1 + 2·256 = 513.
    // The cast turns 65535 into -1, the mark the loaders test with >= 0.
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
    // Searches percents 0 to 100 of the current club against scaleClubRangeFixed, whose values are
    // 16.16 like distance. lowValue and highValue narrow with the search, so a distance outside
    // them returns -1, and a distance between two whole percents returns the higher one. Example
    // with range 200 on a kind-0 club: 100 units (6553600) tries 50, 75, 62 and 68, then 71
    // matches exactly.
    int lowValue = 0;
    int highValue = getClubRange(GameState.currentClub) << 16;
    int low = 0;
    int high = 100;
    while (low < high) {
      if (distance < lowValue || distance > highValue) {
        return -1;
      }
      int mid = (low + high) >> 1;
      int value = scaleClubRangeFixed(GameState.currentClub, mid);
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
    // Per-frame update. GameUtil.hasState stops it for the frame; the turn machine runs in every
    // game state but the menu (48), and the rest only on screen 4.
    if (GameUtil.hasState()) {
      return;
    }
    CameraController.updateOverlayTimer();
    GameState.windIndicator.advance(GameState.frameTime);
    if (GameState.gameState != 48) {
      updateTurn();
    }
    if (GameState.screenId != 4) {
      return;
    }
    // For an opponent, a key in mask 16416 or an earlier request sets skipRequested, and
    // skipHandled makes this run once. The animation skip is not used while aiming (0) or in the
    // intro state (14).
    if (isOpponentSlot(GameState.currentPlayer) && ((GameState.keysPressed & 16416) != 0 || GameState.skipRequested) && !GameState.skipHandled && GameState.gameState != 11 && GameState.gameState != 48) {
      GameState.skipRequested = true;
      GameState.skipHandled = true;
      if (!(GameState.gameState == 14 || GameState.gameState == 0)) {
        skipAnimation();
      }
    }
    // Game-state dispatch; each state's handler moves the game on with setState.
    switch (GameState.gameState) {
      case 0:
        updateSwingMeter();
        switch (GameState.screenMode) {
          case 0:
            if (isHuman(GameState.currentPlayer)) {
              CameraController.handleCameraKeys();
            }
            break;
          case 1:
            CameraController.updateScrollInput();
            break;
          case 2:
            updateOverview();
            break;
          default:
            break;
        }
        break;
      case 2:
        updateBackswing();
        break;
      case 5:
        if (GameState.airborne) {
          updateBallTrail();
        }
        updateBallFlight();
        break;
      case 6:
        updateOverview();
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
        updateOpponentIntro();
        break;
      case 16:
        // State 16 (set by finishHole): the done bits are cleared, the level is released and menu
        // 13 opens.
        for (int slot = 0; slot < 2; slot++) {
          GameState.slotStates[slot] = GameState.slotStates[slot] & 268435455;
        }
        releaseLevel();
        GameView.resetView();
        GameView.openMenu(13, true);
        break;
      case 18:
        if (GameState.airborne) {
          updateBallTrail();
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
        GameView.updateMenu();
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
    // Camera by screen mode; any other mode, such as -1 with the view off at a turn's start,
    // counts the aim delay instead.
    switch (GameState.screenMode) {
      case 0:
        CameraController.updateCameraFollow();
        return;
      case 1:
        CameraController.clampCameraPosition();
        return;
      case 2:
        updateOverviewCamera();
        return;
      default:
        updateAimDelay();
        return;
    }
  }

  public static void slideMeterIn() {
    // Phase 9 slides the meter in over 7 frames (drawMeter lowers it 5 px per remaining frame)
    // before updateSwingMeter starts the power phase.
    GameState.meterPhase = 9;
    GameState.meterSlide = 7;
  }

  static void testCollider(int[] result, int collider, int[] from, int[] to, int[] center) {
    // Tests one step from 'from' to 'to' against the collider of type colliders[c][0] placed at
    // center, writing a hit flag to result[0]. Type 1 is an upright cylinder (radius [1], bottom
    // [2], top [3], whole map units) that reports a contact point and normal; type 3 is a flat
    // rectangle ([1] by [2]) used only as a coarse bounds test.
    switch (GameState.colliders[collider][0]) {
      case 1: {
        int bottom = GameState.colliders[collider][2] << 16;
        int topZ = GameState.colliders[collider][3] << 16;
        // If both ends are below the bottom or above the top, the step passes under or over.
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
        long radius = GameState.colliders[collider][1] << 16;
        // If both ends lie beyond the same side of the cylinder's bounding square, there is no
        // contact.
        if ((fromX < -radius && toX < -radius) || (fromX > radius && toX > radius) || (fromY < -radius && toY < -radius) || (fromY > radius && toY > radius)) {
          result[0] = 0;
          return;
        }
        // Same quadratic as collideWithCup in 1/256 units: |S + t(E - S)|² = r².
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
        // A zero-length step has no crossing to find.
        if (quadA == 0) {
          result[0] = 0;
          return;
        }
        long root = GameUtil.isqrtLong(discriminant);
        long negB = -quadB;
        // t is on a 0..1024 scale over the segment, as in collideWithCup.
        long t1 = ((negB + root) << 9) / quadA;
        long t2 = ((negB - root) << 9) / quadA;
        if (t1 > t2) {
          long swap = t1;
          t1 = t2;
          t2 = swap;
        }
        // There is contact when the crossings overlap the step; a t1 below 0 (the start already
        // inside) is taken as 0.
        if (t1 <= 1024L && t2 >= 0L) {
          long t = t1 < 0L ? 0L : t1;
          // 'to' is moved back to the contact point: (E - S)·t/1024 in 1/256 units, then << 8 back
          // to 16.16. The caller's end point changes in place, which is how collideWithObjects
          // stops the ball at the object.
          to[0] = (int) (from[0] + (((ex - sx) * t) / 1024L << 8));
          to[1] = (int) (from[1] + (((ey - sy) * t) / 1024L << 8));
          // Normal: outward from the centre at the contact, minus the unit heading, then
          // normalised, so the bounce leans back against the motion; it stays horizontal.
          GameState.tempNormal[0] = to[0] - center[0];
          GameState.tempNormal[1] = to[1] - center[1];
          GameState.tempNormal[2] = 0;
          GameUtil.normalizeVec(GameState.tempNormal);
          GameState.tempDirection[0] = to[0] - from[0];
          GameState.tempDirection[1] = to[1] - from[1];
          GameState.tempDirection[2] = 0;
          GameUtil.normalizeVec(GameState.tempDirection);
          GameState.tempNormal[0] -= GameState.tempDirection[0];
          GameState.tempNormal[1] -= GameState.tempDirection[1];
          GameUtil.normalizeVec(GameState.tempNormal);
          result[0] = 1;
          result[1] = 0;
          result[2] = to[0];
          result[3] = to[1];
          result[4] = to[2];
          result[7] = GameState.tempNormal[0];
          result[8] = GameState.tempNormal[1];
          result[9] = GameState.tempNormal[2];
          // A quarter of the horizontal speed remains after this collider (16384 in 16.16).
          result[6] = 16384;
          break;
        }
        result[0] = 0;
        return;
      }
      case 3: {
        // Half extents: mulFixed16 by 32768 halves the width and depth.
        int minX = center[0] - GameUtil.mulFixed16(GameState.colliders[collider][1] << 16, 32768);
        int maxX = center[0] + GameUtil.mulFixed16(GameState.colliders[collider][1] << 16, 32768);
        int minY = center[1] - GameUtil.mulFixed16(GameState.colliders[collider][2] << 16, 32768);
        int maxY = center[1] + GameUtil.mulFixed16(GameState.colliders[collider][2] << 16, 32768);
        int fromX = from[0];
        int toX = to[0];
        int fromY = from[1];
        int toY = to[1];
        // Only a bounds test: a step not wholly beyond one side counts as a hit, with no contact
        // data; testObject uses it to decide whether to test the finer collider.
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
    // Loads the decor sheet from resource 3 of the current pack, frees the resource, and keeps a
    // copy of the module list.
    Sprite sheet = new Sprite();
    sheet.load(GameUtil.getResourceBytes(3), 0);
    GameUtil.releaseResource(3);
    GameState.decorSheet = sheet;
    GameState.decorTiles = new short[tiles.length];
    System.arraycopy(tiles, 0, GameState.decorTiles, 0, tiles.length);
  }

  static boolean isHuman(int slot) {
    // maskBits 0 marks the human slot; assignSlot gives the player state 0.
    return GameUtil.maskBits(slot) == 0;
  }

  static int getTweenValue(int index) {
    // Whole part of a tween value (10 fractional bits).
    return GameState.tweenValues[index] >> 10;
  }

  // Places the aim target towards the cup or the nearest reachable target point.
  static void aimAtTarget() {
    // aimDirty asks the camera to rebuild from the new aim. percent is the share of the club range
    // used, cut by the lie (scaleForTerrain) unless the origin is in a hazard.
    GameState.aimDirty = true;
    int percent = 100;
    int targetDistance = CameraController.computeHalfDistance(GameState.shotOrigin, GameState.targetPoints[0]);
    boolean found = false;
    if (isHuman(GameState.currentPlayer)) {
      GameState.copyVector(GameState.aimTarget, GameState.targetPoints[0]);
      int cupDistance = CameraController.computeHalfDistance(GameState.shotOrigin, GameState.aimTarget);
      if (!isInHazard(GameState.shotOrigin)) {
        percent = CameraController.scaleForTerrain(GameState.shotOrigin, percent);
      }
      long reach = scaleClubRange(getMinClub(), percent);
      if (cupDistance >= reach) {
        // The step is the map delta per range unit, halved here and doubled below, so the point
        // lies reach/cupDistance of the way. Example: a cup 200 units away with reach 150 puts it
        // three quarters of the way.
        long stepX = (GameState.aimTarget[0] - GameState.shotOrigin[0]) / cupDistance >> 1;
        long stepY = (GameState.aimTarget[1] - GameState.shotOrigin[1]) / cupDistance >> 1;
        GameState.aimTarget[0] = (int) (GameState.shotOrigin[0] + (reach * stepX << 1));
        GameState.aimTarget[1] = (int) (GameState.shotOrigin[1] + (reach * stepY << 1));
        int terrain = getTerrainAtPosition(GameState.aimTarget);
        if (terrain == 2) {
          found = true;
        } else {
          int[] fallback = null;
          if (terrain == 1) {
            fallback = new int[3];
            GameState.copyVector(fallback, GameState.aimTarget);
          }
          // Sideways search limit: 512 or 819 on the 4096-per-turn scale, which is 45 or 71
          // degrees, tighter on the green.
          int maxAngle = (isOnGreen(GameState.shotOrigin) ? 512 : 819) * 360 / 4096;
          boolean hit = false;
          int[] saved = new int[3];
          // Tries 5, -5, 10, -10 ... degrees about the shot origin, each from the unrotated point.
          // The first green hit wins, and the first terrain 1 seen is kept as a fallback. The
          // second negation inside the while restores angle before the for loop adds 5.
          for (int angle = 5; angle <= maxAngle && !hit; angle += 5) {
            GameState.copyVector(saved, GameState.aimTarget);
            int side = 1;
            while (side >= 0) {
              GameUtil.subVec(GameState.aimTarget, GameState.shotOrigin);
              GameUtil.rotateVec(GameState.aimTarget, angle);
              GameUtil.addVec(GameState.aimTarget, GameState.shotOrigin);
              int rotatedTerrain = getTerrainAtPosition(GameState.aimTarget);
              if (rotatedTerrain == 2) {
                hit = true;
                found = true;
                break;
              }
              if (fallback == null && rotatedTerrain == 1) {
                fallback = new int[3];
                GameState.copyVector(fallback, GameState.aimTarget);
              }
              GameState.copyVector(GameState.aimTarget, saved);
              side--;
              // the second pass tries the mirrored angle
              angle = -angle;
            }
          }
          if (!hit && fallback != null) {
            GameState.copyVector(GameState.aimTarget, fallback);
            found = true;
          }
        }
        selectClubForDistance((int) reach);
      } else {
        GameState.copyVector(GameState.aimTarget, GameState.targetPoints[0]);
        found = true;
        selectClubForDistance(cupDistance);
      }
    }
    // Not found (an opponent, or a human with no green or terrain 1 in reach): the target points
    // are walked in index order (0 is the cup, the rest sorted by y), the first one a club can
    // carry to is taken, and the aim percent is set from that club's carry.
    if (!found) {
      int aimPercent = 100;
      GameState.copyVector(GameState.aimTarget, GameState.targetPoints[0]);
      int pointIndex = 0;
      int startDistance = targetDistance;
      while (!found) {
        found = true;
        for (; pointIndex < GameState.targetPointCount; pointIndex++) {
          int[] point = GameState.targetPoints[pointIndex];
          int pointDistance = CameraController.computeHalfDistance(GameState.shotOrigin, point);
          if (selectClubReaching(pointDistance)) {
            GameState.copyVector(GameState.aimTarget, point);
            aimPercent = findPercentForDistance(pointDistance);
            targetDistance = pointDistance;
            break;
          }
        }
        if (!isInHazard(GameState.shotOrigin)) {
          aimPercent = CameraController.scaleForTerrain(GameState.shotOrigin, aimPercent);
        }
        GameState.aimPercent = aimPercent;
        long reach = scaleClubRange(GameState.currentClub, aimPercent);
        // A zero distance would divide by zero in the step below.
        if (targetDistance == 0) {
          targetDistance = 1;
        }
        long stepX = (GameState.aimTarget[0] - GameState.shotOrigin[0]) / targetDistance >> 1;
        long stepY = (GameState.aimTarget[1] - GameState.shotOrigin[1]) / targetDistance >> 1;
        // On the green with the cup within range, the aim goes straight to the cup.
        if (isOnGreen(GameState.shotOrigin) && targetDistance < getClubRange(GameState.currentClub)) {
          GameState.aimTarget[0] = GameState.cupPosition[0];
          GameState.aimTarget[1] = GameState.cupPosition[1];
        } else {
          GameState.aimTarget[0] = (int) (GameState.shotOrigin[0] + (reach * stepX << 1));
          GameState.aimTarget[1] = (int) (GameState.shotOrigin[1] + (reach * stepY << 1));
        }
        // For the human, the point is then put at the lowest club's scaled reach (or at the
        // target's distance if shorter) and searched sideways up to 30 degrees as above. If the
        // next target point is nearer the cup than the starting distance, that point is tried
        // first by going round the while loop again.
        if (isHuman(GameState.currentPlayer)) {
          getTerrainAtPosition(GameState.aimTarget);
          reach = GameUtil.minInt(CameraController.getScaledClubRange(getMinClub()), targetDistance);
          GameState.aimTarget[0] = (int) (GameState.shotOrigin[0] + (reach * stepX << 1));
          GameState.aimTarget[1] = (int) (GameState.shotOrigin[1] + (reach * stepY << 1));
          int terrain = getTerrainAtPosition(GameState.aimTarget);
          if (terrain == 2) {
            found = true;
          } else {
            int[] fallback = null;
            if (terrain == 1) {
              fallback = new int[3];
              GameState.copyVector(fallback, GameState.aimTarget);
            }
            if (pointIndex < GameState.targetPointCount - 1 && CameraController.computeHalfDistance(GameState.targetPoints[pointIndex + 1], GameState.targetPoints[0]) < startDistance) {
              pointIndex++;
              found = false;
              continue;
            }
            boolean hit = false;
            int[] saved = new int[3];
            for (int angle = 5; angle <= 30 && !hit; angle += 5) {
              GameState.copyVector(saved, GameState.aimTarget);
              int side = 1;
              while (side >= 0) {
                GameUtil.subVec(GameState.aimTarget, GameState.shotOrigin);
                GameUtil.rotateVec(GameState.aimTarget, angle);
                GameUtil.addVec(GameState.aimTarget, GameState.shotOrigin);
                int rotatedTerrain = getTerrainAtPosition(GameState.aimTarget);
                if (rotatedTerrain == 2) {
                  hit = true;
                  found = true;
                  break;
                }
                if (fallback == null && rotatedTerrain == 1) {
                  fallback = new int[3];
                  GameState.copyVector(fallback, GameState.aimTarget);
                }
                GameState.copyVector(GameState.aimTarget, saved);
                side--;
                angle = -angle;
              }
            }
            if (!hit && fallback != null) {
              GameState.copyVector(GameState.aimTarget, fallback);
              found = true;
            }
          }
        }
        selectClubForDistance((int) reach);
      }
    }
    // Any manual scroll of the aim is reset.
    GameState.aimScrollX = 0;
    GameState.aimScrollY = 0;
  }

  static void startBounce() {
    // Switches the simulation from flight to rolling (cupState 1) and starts the spin push that
    // integrateRoll applies for the next 50 steps; bounceStart is the trail index where rolling
    // begins.
    GameState.cupState = 1;
    GameState.spinTimer = 50;
    GameState.bounceStart = GameState.trailLength;
    GameState.copyVector(GameState.tempVector, GameState.ballVelocity);
    GameUtil.normalizeVec(GameState.tempVector);
    // Spin pushes along the heading and curve across it (the heading turned a quarter turn); after
    // a hit on an object of type 1 no push is set.
    if ((GameState.hitObjectMask & 2) == 0) {
      GameState.spinForce[0] = (GameState.spinAmount * GameState.tempVector[0]) - (GameState.curveAmount * GameState.tempVector[1]);
      GameState.spinForce[1] = (GameState.spinAmount * GameState.tempVector[1]) + (GameState.curveAmount * GameState.tempVector[0]);
    }
  }

  static int scaleClubRangeFixed(int club, int percent) {
    // 16.16 version of scaleClubRange. Putters multiply before dividing and keep the fraction:
    // range 200 at 33% gives exactly 66 (4325376), and range << 16 times 100 fits an int only for
    // ranges up to 327. Other clubs are computed in whole units and then shifted, dropping the
    // fraction.
    return getClubKind(club) == 1 ? (getClubRange(club) << 16) * percent / 100 : ((getClubRange(club) * percent) * percent / 10000) << 16;
  }

  static int getStatStep(int column, int row) {
    // Tables of 7 columns stored row by row.
    return GameState.statSteps[(row * 7) + column];
  }

  public static void addTrailPoint(int x, int y, int z) {
    // Appends a 16.16 point to the trail; a full trail ignores the point, which simulateShot's
    // loop also checks. A new array is made per point because releaseLevel clears the entries.
    if (GameState.trailLength >= GameState.trail.length) {
      return;
    }
    GameState.trail[GameState.trailLength] = new int[3];
    GameState.trail[GameState.trailLength][0] = x;
    GameState.trail[GameState.trailLength][1] = y;
    GameState.trail[GameState.trailLength][2] = z;
    // Tracks the latest run of consecutive covered points: a covered point after an uncovered one
    // starts a new run. Example: points covered at 3 and 4, uncovered at 5 and covered at 7 give
    // start 7, end 7 and length 1.
    if (isCoveredAt(x, y)) {
      if (GameState.trailLength > 0 && !isCoveredAt(GameState.trail[GameState.trailLength - 1][0], GameState.trail[GameState.trailLength - 1][1])) {
        GameState.coveredRunLength = 0;
      }
      if (GameState.coveredRunLength == 0) {
        GameState.coveredRunStart = GameState.trailLength;
      }
      GameState.coveredRunLength++;
      GameState.coveredRunEnd = GameState.trailLength;
    }
    GameState.trailLength++;
  }

  public static short[] loadGroundTiles(short[] groundTiles, short[] maskTiles) {
    // Loads ground and mask data from pack /m: material bytes per mask module (resource 6), the
    // ground sheet (0) with one palette kept (1 for theme 0, else 0), the mask sheet (2), and
    // terrain bytes per ground module (4). Entries for negative modules stay 0. Exceptions are
    // caught, and the given list is returned either way.
    try {
      GameUtil.loadPackedData("/m");
      byte[] materialData = GameUtil.getResourceBytes(6);
      GameState.tileMaterials = new byte[maskTiles.length];
      for (int i = 0; i < maskTiles.length; i++) {
        if (maskTiles[i] >= 0) {
          GameState.tileMaterials[i] = materialData[maskTiles[i]];
        }
      }
      materialData = null;
      GameUtil.releaseResource(6);
      GameState.groundSheet = new Sprite();
      GameState.groundSheet.load(GameUtil.getResourceBytes(0), 0);
      GameUtil.releaseResource(0);
      int palette = 0;
      if (GameState.courseTheme[GameState.courseIndex] == 0) {
        palette = 1;
      }
      // Only the chosen palette is kept, moved to index 0 with paletteCount 1.
      int[][] palettes = new int[1][GameState.groundSheet.palettes[palette].length];
      System.arraycopy(GameState.groundSheet.palettes[palette], 0, palettes[0], 0, palettes[0].length);
      GameState.groundSheet.palettes = palettes;
      GameState.groundSheet.paletteCount = 1;
      GameState.maskSheet = new Sprite();
      GameState.maskSheet.load(GameUtil.getResourceBytes(2), 0);
      GameUtil.releaseResource(2);
      byte[] terrainData = GameUtil.getResourceBytes(4);
      GameState.tileTerrain = new byte[groundTiles.length];
      for (int i = 0; i < groundTiles.length; i++) {
        if (groundTiles[i] >= 0) {
          GameState.tileTerrain[i] = terrainData[groundTiles[i]];
        }
      }
      terrainData = null;
      GameUtil.releaseResource(4);
    } catch (Exception e) {
    }
    return groundTiles;
  }

  static void updatePlayerSprite(int slot) {
    // Slot 0 uses the chosen character and other slots their slot type; animations are numbered
    // from 0, so 1 is subtracted.
    setPlayerAnimation((GameState.currentPlayer == 0 ? GameState.playerCharacter : GameUtil.maskBits(GameState.currentPlayer)) - 1);
  }

  static void setSlotTechnique(int slot, int value) {
    // Bits 8-11 of slotStats (see setSlotControl).
    GameState.slotStats[slot] = (short) ((GameState.slotStats[slot] & 61695) | ((value & 15) << 8));
  }

  static int getSlotPower(int slot) {
    return GameUtil.bits12(GameState.slotStats[slot]);
  }

  static void maskMissingTiles(short[] tiles, byte[] map) {
    // Map bytes are read as unsigned module numbers. Where that module is negative (not loaded),
    // the map entry becomes -1, which level step 8 tests for.
    for (int i = 0; i < map.length; i++) {
      if (tiles[map[i] & 255] < 0) {
        map[i] = -1;
      }
    }
  }

  public static void startHole(boolean showIntro) {
    // Resets the hole to its tee. The ball's x and y are zeroed before resetPlayers loads the tee
    // lie, club 0 is selected before aimAtTarget picks the club for the lie, and new aim arrays
    // are made (releaseLevel sets them to null).
    GameState.aimMoved = false;
    GameState.suspended = false;
    GameState.idleCounter = 0;
    clearFlags();
    int[] position = GameState.ballPosition;
    GameState.ballPosition[1] = 0;
    position[0] = 0;
    resetPlayers();
    selectClub(0);
    GameState.aimTarget = new int[3];
    GameState.previousAimTarget = new int[3];
    aimAtTarget();
    setAddressPose();
    rollWind();
    GameLogic.hideMessage();
    resetCamera();
    GameState.turnPhase = 0;
    GameState.holdDuration = 0L;
    GameState.holding = false;
    GameState.holdStart = 0L;
    GameState.holdNextPhase = 0;
    GameState.selectedTarget = -1;
    GameState.targetLocked = false;
    GameState.targetTimer = 0;
    GameState.spinAmount = 0;
    GameState.curveAmount = 0;
    clearTrail();
    GameState.ballInCup = false;
    GameState.transitionStep = 0;
    CameraController.clearSelections();
    // With the intro, the play scene (4) starts with the course music; without it, the map buffers
    // are set up instead.
    if (showIntro) {
      if (GameUtil.alwaysFalse(GameState.gameType)) {
        setState(0);
        setScreenMode(-1);
        CameraController.clearDialog();
      } else {
        setState(0);
        prepareTurn();
        CameraController.clearDialog();
      }
      GameState.setGameActive(false);
      GameUtil.playMidi(23 + GameState.courseTheme[GameState.courseIndex]);
      GameUtil.setScene(4);
      setViewSetting(0);
      GameState.redrawNeeded = true;
    }
    GameState.perfectHit = false;
    GameState.switchPending = false;
    GameState.idleCounter = 0;
    GameState.rewardText = null;
    GameState.aimTrail = null;
    GameState.aimMarks = null;
    if (!showIntro) {
      CameraController.initMapBuffers();
    }
    // Waits for the scene; isScenePrepared returns true, so this passes at once.
    while (!isScenePrepared()) {
    }
  }

  public static void beginCupAnimation() {
    // Cup phase 0; the 4-frame timer keeps a key from skipping the animation straight away.
    GameState.ballInCup = true;
    GameState.cupPhase = 0;
    GameState.stateTimer = 4;
  }

  public static int getHeightAt(int[] position) {
    // Ground height under the point, sampled from the camera's height map.
    return CameraController.sampleHeight(position[0], position[1]);
  }

  static void setSwingPose(int distance) {
    // Swing pose by club: 0-2 pose 0, 3-6 pose 3, 7-8 pose 5 from terrain 1 or pose 6 otherwise,
    // and putters pose 8. These are the same club bands as getTierFor's tiers.
    if (GameState.currentClub <= 2) {
      setGolferPose(0);
    } else if (GameState.currentClub <= 6) {
      setGolferPose(3);
    } else if (GameState.currentClub <= 8) {
      if (GolfGame.getTerrainAtPosition(GameState.shotOrigin) == 1) {
        setGolferPose(5);
      } else {
        setGolferPose(6);
      }
    } else {
      setGolferPose(8);
    }
  }

  static int getStoredEntry(int table, int row) {
    // Column 10 of a mission row; the record marker reads as 5.
    int value = GameState.missions[table][row][10];
    if (value == GameState.recordMarker) {
      value = 5;
    }
    return value;
  }

  public static int probeDistance(int power) {
    // Carry of a test shot at this power, fired 32 map units towards -y (2097152) without wind,
    // objects, cup test or replay marks. It clears the trail and overwrites the simulation's ball
    // state, so it must not run while a recorded shot is being replayed.
    GameUtil.setVec3(GameState.tempVector, GameState.ballPosition[0], GameState.ballPosition[1] - 2097152, 0);
    simulateShotTowards(getClubKind(GameState.currentClub), GameState.currentClub, power, GameState.ballPosition, GameState.tempVector, false, true, true, false, false, false, 9829);
    return GameState.shotDistance;
  }

  static int getClubLoftFixed() {
    // Loft as 16.16.
    return getClubLoft(GameState.currentClub) << 16;
  }

  static int getBaseClubLimit() {
    return 8;
  }

  static boolean isAnimationDone() {
    // Whether the golfer's animation slot 0 has finished its sequence.
    return GameUtil.slotDone(0);
  }

  // Builds a 16x16 bit mask per tile from the mask sheet pixels.
  static void buildCollisionMasks(short[] tiles) {
    // 16 shorts per tile, one per row, with the first column in the top bit, which is how
    // getSlopeNormal tests 32768 >> (x & 15). A pixel counts when its value is 128. Tiles with a
    // negative module keep zero rows.
    GameState.collisionMasks = new short[16 * tiles.length];
    for (int i = 0; i < tiles.length; i++) {
      short tile = tiles[i];
      if (tile >= 0) {
        int base = i << 4;
        int[] pixels = GameState.maskSheet.decodeModule(tile, 0);
        for (int row = 0; row < 16; row++) {
          short bits = 0;
          for (int column = 0; column < 16; column++) {
            bits = (short) ((short) (bits << 1) | ((pixels[GameUtil.toFixedD(row) * 16 + GameUtil.toFixedB(column)] & 255) == 128 ? 1 : 0));
          }
          GameState.collisionMasks[base + row] = bits;
        }
      }
    }
  }

  static void clearFlags() {
    for (int i = 0; i < GameState.flags.length; i++) {
      GameState.flags[i] = 0;
    }
  }

  static int getPlayerCount(int mode) {
    // Slots per round mode: 10 in modes 0 and 2 (a field where only slot 0 plays), 2 in mode 1, 1
    // in modes 3 and 4, and -1 otherwise.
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
    // Starts the 7-frame slide out unless it is already under way.
    if (GameState.clubPanelState != 2) {
      GameState.clubPanelTimer = 7 - 1;
      GameState.clubPanelState = 2;
    }
  }

  static void recordScores(int mode) {
    // Writes this hole's result for each slot, adds it to the totals, then ranks. With two slots
    // both play; in a 10-slot field slot 0 plays and the others get a random score from the
    // bracket that fits their strength; otherwise only slot 0 is recorded.
    int hole = GameState.currentHole;
    int count = getPlayerCount(mode);
    if (count == 2) {
      for (int slot = 0; slot < count; slot++) {
        GameState.holeScores[slot][hole] = GameState.strokeResults[slot];
        GameState.totalScores[slot] += GameState.holeScores[slot][hole];
      }
    } else if (count == 10) {
      GameState.holeScores[0][hole] = GameState.strokeResults[0];
      GameState.totalScores[0] += GameState.holeScores[0][hole];
      for (int slot = 1; slot < count; slot++) {
        short stats = GameState.slotStats[slot];
        // Strength is the sum of the four 4-bit stats, 0 to 60. Brackets are checked in order
        // until one's threshold is at least the strength, and past the last the last one is used.
        // Example: strength 30 with thresholds 20, 40, 60 picks bracket 1.
        int strength = GameUtil.bits0(stats) + GameUtil.nibbleBits(stats) + GameUtil.bits8(stats) + GameUtil.bits12(stats);
        int bracket = 0;
        while (bracket < GameState.scoreBrackets.length && strength > GameState.scoreBrackets[bracket][0]) {
          bracket++;
        }
        if (bracket >= GameState.scoreBrackets.length) {
          bracket = GameState.scoreBrackets.length - 1;
        }
        int score = GameUtil.randomRange(GameState.scoreBrackets[bracket][1], GameState.scoreBrackets[bracket][2]);
        GameState.holeScores[slot][hole] = (byte) score;
        GameState.totalScores[slot] += GameState.holeScores[slot][hole];
      }
    } else {
      GameState.holeScores[0][hole] = GameState.strokeResults[0];
      GameState.totalScores[0] += GameState.holeScores[0][hole];
    }
    // Ranks by GameState.roundType.
    assignOrder(GameState.roundType);
  }

  static void setSlotPower(int slot, int value) {
    // Bits 12-15 of slotStats.
    GameState.slotStats[slot] = (short) ((GameState.slotStats[slot] & 4095) | ((value & 15) << 12));
  }

  static boolean isOpponentSlot(int slot) {
    // Slot states 1 to 5 are opponents. A slot marked done has its top bits set and reads
    // negative, so it does not count here until resetSlot clears them.
    return GameState.slotStates[slot] >= 1 && GameState.slotStates[slot] <= 5;
  }

  static boolean isOnGreen(int[] position) {
    // Green test (terrain 2) at the position.
    return isGreenAt(position[0], position[1]);
  }

  public static void updateSwingMeter() {
    // The swing meter, one step per frame: phase 1 starts the power sweep, 2 sweeps power between
    // 0 and 100% until a press, 3 blinks, 5 blinks, 6 sweeps accuracy between -10 and 10 until a
    // press, 8 starts the swing, and 9 and 10 slide the meter in and out. Meter values are 16.16.
    if (GameState.holding) {
      return;
    }
    // The human presses keys in mask 16416; for an opponent, isOpponentPress decides and may
    // simulate its shot.
    boolean pressed = isHuman(GameState.currentPlayer) ? (GameState.keysPressed & 16416) != 0 : isOpponentPress();
    // Input counts only in screen modes 0 and 2.
    if (GameState.screenMode != 0 && GameState.screenMode != 2) {
      return;
    }
    // Debug: with cheats on, key mask 8 gives a perfect shot at the target power.
    if (GameState.cheatsEnabled && (GameState.keysPressed & 8) != 0) {
      GameState.meterPhase = 8;
      GameState.shotPower = GameState.targetPower;
      GameState.accuracyOffset = 0;
    }
    switch (GameState.meterPhase) {
      case 1:
        // The sweep moves at 4 times the lie's meter speed per frame, with no acceleration; at the
        // default 65536 the meter gains 4% a frame and crosses 0 to 100% in 25 frames.
        GameState.meterVelocity = getInitialMeterSpeed();
        GameState.meterAcceleration = 0;
        GameState.meterPhase = 2;
        return;
      case 2:
        if (pressed) {
          GameState.shotPower = GameState.meterValue;
          int powerPercent = GameState.shotPower >> 16;
          // On the green the accuracy stage is skipped with a zero offset.
          if (isOnGreen(GameState.ballPosition)) {
            GameState.accuracyOffset = 0;
            GameState.meterPhase = 8;
          } else {
            GameState.meterPhase = 3;
            GameState.meterBlink = 0;
            GameState.clubChanged = true;
          }
          GameState.aimScrollY = 0;
          GameState.aimScrollX = 0;
          return;
        } else {
          GameState.meterVelocity += GameState.meterAcceleration;
          GameState.meterValue += GameState.meterVelocity;
          // The sweep bounces at 100% (6553600) and at 0, reversing direction.
          if (GameState.meterValue > 6553600) {
            GameState.meterValue = 6553600;
            GameState.meterVelocity = -GameState.meterVelocity;
            GameState.meterVelocity -= GameState.meterAcceleration;
            return;
          } else if (GameState.meterValue <= 0) {
            GameState.meterValue = 0;
            GameState.meterVelocity = -GameState.meterVelocity;
            return;
          } else {
            return;
          }
        }
      case 3:
        // After 6 blink frames the accuracy sweep begins at +10 (655360) and moves down, because
        // startAccuracyMeter gives it a negative speed.
        if (GameState.meterBlink > 5) {
          GameState.meterPhase = 5;
          GameState.meterBlink = 0;
          startAccuracyMeter();
          GameState.meterValue = 655360;
          return;
        }
        GameState.meterBlink++;
        return;
      case 4:
        // Phase 4 runs the value down to 0, then enters accuracy phase 5 at +10.
        GameState.meterValue -= GameUtil.abs(GameState.meterVelocity);
        if (GameState.meterValue <= 0) {
          GameState.meterPhase = 5;
          GameState.meterValue = 655360;
          return;
        }
        return;
      case 5:
        if (GameState.meterBlink > 5) {
          GameState.meterBlink = 0;
          GameState.meterPhase = 6;
          return;
        }
        GameState.meterBlink++;
        return;
      case 6:
        if (pressed) {
          // The offset is the whole part of the meter, -10 to 10; launchShot treats anything
          // beyond ±4 as a mishit.
          GameState.accuracyOffset = GameState.meterValue >> 16;
          GameState.meterPhase = 8;
          return;
        }
        GameState.meterVelocity += GameState.meterAcceleration;
        GameState.meterValue += GameState.meterVelocity;
        // Accuracy bounces at ±10.
        if (GameState.meterValue <= -655360) {
          GameState.meterValue = -655360;
          GameState.meterVelocity = -GameState.meterVelocity;
          GameState.meterVelocity += GameState.meterAcceleration;
          return;
        } else if (GameState.meterValue >= 655360) {
          GameState.meterValue = 655360;
          GameState.meterVelocity = -GameState.meterVelocity;
          GameState.meterVelocity -= GameState.meterAcceleration;
          return;
        } else {
          return;
        }
      case 7:
      default:
        return;
      case 8:
        // Putters take pose 8; other clubs pick a pose by club, with the distance (range times
        // power, rounded to whole units) passed along.
        if (getClubKind(GameState.currentClub) == 1) {
          setGolferPose(8);
        } else {
          setSwingPose(GameState.shotPower * getClubRange(GameState.currentClub) / 100 + 32768 >> 16);
        }
        // airborne decides whether the first simulation stops at the landing (carry only).
        GameState.airborne = getClubKind(GameState.currentClub) != 1;
        setState(2);
        setViewSetting(0);
        GameState.meterActive = false;
        return;
      case 9:
        // After the slide in the power phase starts; after the slide out, endSwing runs.
        GameState.meterSlide--;
        if (GameState.meterSlide <= 0) {
          GameState.meterSlide = 0;
          startSwingMeter();
          return;
        }
        return;
      case 10:
        GameState.meterSlide--;
        if (GameState.meterSlide <= 0) {
          GameState.meterSlide = 0;
          endSwing();
          return;
        }
        return;
    }
  }

  static void checkHoleNear() {
    // For a slot not yet done, a ball within distSqXY 52000 of the cup counts as holed. An
    // opponent (unless skipping is disabled) is put in at once with one more stroke and marked
    // done; otherwise the cup animation starts.
    GameState.ballInCup = false;
    if (!GameUtil.hasFlag28(GameState.currentPlayer) && GameUtil.distSqXY(GameState.ballPosition, GameState.cupPosition) <= 52000L) {
      if (isOpponentSlot(GameState.currentPlayer) && !GameState.skipDisabled) {
        GameState.copyVector(GameState.ballPosition, GameState.cupPosition);
        GameState.slotStates[GameState.currentPlayer] = GameState.slotStates[GameState.currentPlayer] | (-268435456);
        GameState.strokes++;
      } else {
        beginCupAnimation();
      }
    }
  }

  public static void finishHole() {
    // Ends the hole: scores are recorded and ranked and the hole is marked played, and in game
    // type 5 the round result and the saved-round data are updated. Then state 16 (handled in
    // update) releases the level, and the game is saved.
    recordScores(GameState.roundType);
    GameView.setHoleSlot(GameView.findNextHoleSlot(), GameState.holeIndex, true);
    boolean lastHole = GameState.currentHole == GameView.getTurnCount() - 1;
    if (GameState.gameType == 5) {
      // When a match in mode 1 is decided early, the remaining holes are filled with 1 for the
      // player if winning and 0 otherwise, each pass writing hole i.
      if (GameState.roundType == 1 && !lastHole && (GameView.isWinCondition() || GameView.hasMajority())) {
        int count = getPlayerCount(GameState.roundType);
        int hole = GameView.findNextHoleSlot();
        int playerScore = GameView.isWinCondition() ? 1 : 0;
        int otherScore = 0;
        for (int i = hole; i < GameView.getTurnCount(); i++) {
          for (int slot = 0; slot < count; slot++) {
            if (slot == 0) {
              GameState.holeScores[slot][i] = (byte) playerScore;
            } else {
              GameState.holeScores[slot][i] = (byte) otherScore;
            }
            GameState.totalScores[slot] += GameState.holeScores[slot][i];
          }
          GameView.setHoleSlot(i, GameView.getSlotHole(i), true);
        }
        lastHole = true;
      }
      GameView.finishRound(GameState.roundType);
      // An unfinished round keeps the course in savedCourses[1]; a finished one drops the saved
      // round and applies the mission result.
      if (!lastHole) {
        GameView.updateSelection(GameState.roundType);
        GameState.savedCourses[1] = GameState.courseIndex;
      } else {
        GameState.hasSavedRound = false;
        GameView.applyMissionResult(GameState.courseIndex, GameState.missionIndex);
      }
    } else {
      GameView.finishRound(GameState.roundType);
    }
    GameView.finishTurn(lastHole);
    CameraController.clearDialog();
    GameLogic.hideMessage();
    setState(16);
    setScreenMode(-1);
    GameState.turnPhase = -1;
    resetCamera();
    setViewSetting(1);
    GameView.saveGame(true);
  }

  public static void resetPlayers() {
    // Both slots start at the tee with cleared counters and the last target point's index; slot 0
    // plays first and its lie is loaded.
    for (int slot = 0; slot < 2; slot++) {
      GameState.savedX[slot] = GameState.teePosition[0];
      GameState.savedY[slot] = GameState.teePosition[1];
      resetSlot(slot);
      GameState.targetIndices[slot] = GameState.targetPointCount - 1;
      for (int i = 0; i < 3; i++) {
        GameState.turnCounters[slot][i] = 0;
      }
    }
    GameState.currentPlayer = 0;
    updatePlayerSprite(GameState.currentPlayer);
    loadPlayerPosition(0);
  }

  public static void slideMeterOut() {
    // Phase 10 slides the meter out over 7 frames, then endSwing runs.
    GameState.meterPhase = 10;
    GameState.meterSlide = 7;
  }

  static int getLieSpinFactor(boolean unused) {
    // 16.16 spin factor from the lie under the shot origin and the player's technique: terrains 6,
    // 0 and 3 have their own tables, and every other terrain gives 12000 (about 0.18).
    // simulateShot scales the club's backspin by it.
    int terrain = GolfGame.getTerrainAt(GameState.shotOrigin[0] >> 16, GameState.shotOrigin[1] >> 16);
    return terrain == 6 ? GameState.lieFactorsSand[getSlotTechnique(GameState.currentPlayer)] : terrain == 0 ? GameState.lieFactorsFairway[getSlotTechnique(GameState.currentPlayer)] : terrain == 3 ? GameState.lieFactorsRough[getSlotTechnique(GameState.currentPlayer)] : 12000;
  }

  public static int getAccuracyOffset() {
    return GameState.accuracyOffset;
  }

  static void setAddressPose() {
    // Address pose by tier: tier 4 (putters) pose 7, tiers 3 and 2 pose 4, tier 1 pose 2, tier 0
    // pose 1.
    if (GameState.clubTier == 4) {
      setGolferPose(7);
    } else if (GameState.clubTier == 3) {
      setGolferPose(4);
    } else if (GameState.clubTier == 2) {
      setGolferPose(4);
    } else if (GameState.clubTier == 1) {
      setGolferPose(2);
    } else {
      setGolferPose(1);
    }
  }

  static void setLieOffset(int pose) {
    // Golfer offset for the tier and pose, -40 to -76.
    if (GameState.clubTier == 4) {
      if (pose == 7) {
        GameState.lieOffset = -40;
      } else {
        GameState.lieOffset = -40;
      }
    } else if (GameState.clubTier == 3) {
      if (pose == 4) {
        GameState.lieOffset = -53;
      } else {
        GameState.lieOffset = -48;
      }
    } else if (GameState.clubTier == 2) {
      if (pose == 4) {
        GameState.lieOffset = -53;
      } else {
        GameState.lieOffset = -40;
      }
    } else if (GameState.clubTier == 1) {
      if (pose == 2) {
        GameState.lieOffset = -55;
      } else {
        GameState.lieOffset = -51;
      }
    } else if (pose == 1) {
      GameState.lieOffset = -76;
    } else {
      GameState.lieOffset = -76;
    }
  }

  public static int colorToTerrain(int color) {
    // Maps a 24-bit colour key (alpha bits masked off) to a terrain code; any other colour gives
    // -1.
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
    // State 11: counts the result display down, and a key or resultSkipped ends it at once. It
    // then goes to state 41 (updateLandingMessage) with stateTimer -1, so that state builds its
    // message on its first frame.
    GameState.stateTimer--;
    if ((GameState.keysPressed & 16416) != 0 || GameState.resultSkipped) {
      GameState.stateTimer = -1;
    }
    if (GameState.stateTimer < 0) {
      GameState.stateTimer = -1;
      setState(41);
      GameState.ballInCup = false;
      GameState.resultSkipped = false;
      if (GameUtil.alwaysFalse2(GameState.gameType)) {
        resetRound();
      }
    }
  }

  static int getTerrainType(int tile) {
    // Terrain type is the low 4 bits, so bit 4 and higher are dropped; a negative tile gives -1.
    return tile < 0 ? -1 : tile & 15;
  }

  static void setFinishPose() {
    // Finish pose by tier: poses 9 and 12 to 15.
    if (GameState.clubTier == 4) {
      setGolferPose(9);
    } else if (GameState.clubTier == 3) {
      setGolferPose(15);
    } else if (GameState.clubTier == 2) {
      setGolferPose(14);
    } else if (GameState.clubTier == 1) {
      setGolferPose(13);
    } else {
      setGolferPose(12);
    }
  }

  static int getSlotControl(int slot) {
    return GameUtil.nibbleBits(GameState.slotStats[slot]);
  }

  static void selectClub(int club) {
    // clubChanged is set even for the same club; updateTier runs only on a change.
    GameState.clubChanged = true;
    if (club != GameState.currentClub) {
      GameState.currentClub = club;
      updateTier(GameState.currentClub);
    }
  }

  static int getMinClub() {
    // Lowest usable club: 9 on the green (putters only), 3 on terrain 3, 0 or 6, and 0 otherwise.
    return isOnGreen(GameState.shotOrigin) ? 9 : (isRough(GameState.shotOrigin) || isSafeZone(GameState.shotOrigin) || isBunker(GameState.shotOrigin)) ? 3 : 0;
  }

  static void drawClubPanel(Graphics graphics) {
    // Bottom-right panel with the club name and its scaled range. While sliding it is drawn 20 px
    // to the right per frame left: 120 px at the start of the slide in (timer 6) and 0 when shown.
    if (GameState.clubPanelState == 3) {
      return;
    }
    graphics.setColor(8266);
    graphics.fillRect(270, 213, 50, 27);
    int club = GameState.currentClub;
    int offset = 0;
    if (GameState.clubPanelState == 2) {
      offset += (7 - GameState.clubPanelTimer) * 20;
    } else if (GameState.clubPanelState == 0) {
      offset += GameState.clubPanelTimer * 20;
    }
    GameView.drawPanel(graphics, 270 + offset, 213, 50, 27);
    GameUtil.drawTextColored(graphics, GameState.smallFont, GameUtil.getString(114 + club), 295 + offset, 217, 17, 12, 1);
    GameState.smallFont.setPalette(2);
    GameState.smallFont.drawText(graphics, new StringBuffer().append("").append(GameView.formatCostLabel(CameraController.getScaledClubRange(club))).toString(), 295 + offset, 236, 33);
  }

  static int getClubValue(int index) {
    return GameState.clubValues[index];
  }

  static void setScreenMode(int mode) {
    // Any screen-mode change makes updateAimView rebuild the view and puts the panel back at its
    // start offset -149.
    GameState.screenMode = mode;
    GameState.redrawNeeded = true;
    GameState.panelOffset = -149;
  }

  static int getRankTrend(int slot) {
    // Bits 6-7 of rankFlags: 1 better, 2 worse, 0 same (see setRank).
    return (GameState.rankFlags[slot] & 192) >> 6;
  }

  static boolean testObject(int[] result, int[] from, int[] to, int index) {
    // Tests one object: first a coarse rectangle (collider 3) around its map point, then a
    // collider by object type. Types 0 and 31 use cylinder collider 1, skipped when the shot
    // origin is within colliders[1][1] of the object by computeHalfDistance. Type 1, the cup's
    // object, uses collider 2 only off the green and keeps full speed (result[6] 65536). result[1]
    // is the object index on a hit and -1 otherwise.
    result[0] = 0;
    GameUtil.setVec3(GameState.tempPosition, GameState.objects[index][0], GameState.objects[index][1], 0);
    testCollider(result, 3, from, to, GameState.tempPosition);
    if (result[0] == 0) {
      return false;
    }
    switch (GameState.objects[index][3]) {
      case 0:
      case 31:
        if (CameraController.computeHalfDistance(GameState.shotOrigin, GameState.tempPosition) < GameState.colliders[1][1]) {
          break;
        }
        testCollider(result, 1, from, to, GameState.tempPosition);
        if (result[0] == 1) {
          result[1] = index;
          return true;
        }
        break;
      case 1:
        if (!isOnGreen(GameState.shotOrigin)) {
          testCollider(result, 2, from, to, GameState.tempPosition);
          if (result[0] == 1) {
            result[1] = index;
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
    // Club tiers: clubs 0-2 tier 0, 3-6 tier 1, 7-8 tier 2 from terrain 1 or tier 3 elsewhere,
    // 9-10 tier 4.
    return club <= 2 ? 0 : club <= 6 ? 1 : club <= 8 ? GolfGame.getTerrainAtPosition(GameState.shotOrigin) == 1 ? 2 : 3 : 4;
  }

  public static int getTileAt(int x, int y) {
    // Terrain code of a map pixel, 16 px per cell. Off-map points are clamped to the edge cell,
    // and x or y to that cell's first or last pixel. Without an overlay (65535) the base tile's
    // terrain is used; otherwise subTileTerrain may replace it.
    int column = x >> 4;
    int row = y >> 4;
    if (x < 0) {
      column = 0;
      x = 0;
    }
    if (column >= GameState.mapWidth) {
      column = GameState.mapWidth - 1;
      x = 15;
    }
    if (y < 0) {
      row = 0;
      y = 0;
    }
    if (row >= GameState.mapHeight) {
      row = GameState.mapHeight - 1;
      y = 15;
    }
    int cell = column + (row * GameState.mapWidth);
    int overlay = GameState.overlayIndices[cell] & 65535;
    // tileMap bytes are read unsigned as the index into tileTerrain.
    int tile = GameState.tileMap[cell] & 255;
    if (overlay == 65535) {
      return GameState.tileTerrain[tile] & 255;
    }
    int terrain = subTileTerrain(x, y, cell);
    return terrain < 0 ? GameState.tileTerrain[tile] & 255 : terrain;
  }

  static int getStatCap(int column, int row) {
    return GameState.statCaps[(row * 7) + column];
  }

  public static void clearTrail() {
    // Only the length is reset; the old points stay and are overwritten.
    GameState.trailLength = 0;
  }

  static void startTween(int index, int target, int flags, int duration) {
    // Values carry 10 fractional bits. Flag 4 makes the tween fixed: the value jumps to the
    // target. Flag 1 sets a per-step amount so the move takes 1024/duration steps, with 0 meaning
    // 64. Example: duration 64 gives a divisor of 16, so each step is a sixteenth of the span.
    // duration must be 1 to 1024, or the divisor becomes 0.
    GameState.tweenFree[index] = (flags & 4) == 0;
    if (!GameState.tweenFree[index]) {
      GameState.tweenValues[index] = target << 10;
    }
    GameState.tweenStarts[index] = GameState.tweenValues[index];
    GameState.tweenTargets[index] = target << 10;
    GameState.tweenFlags[index] = flags;
    if ((flags & 1) != 0) {
      if (duration == 0) {
        duration = 64;
      }
      GameState.tweenSteps[index] = (GameState.tweenTargets[index] - GameState.tweenStarts[index]) / (1024 / duration);
    }
  }

  static void updateTargetPower() {
    // Target power is the share of the club's scaled range that reaches the aim point, as a 16.16
    // percent capped at 100; distFixed is halved into range units and one unit is added. Example:
    // 150 units to the aim with range 200 gives (151 << 16)·100/200 = 75.5%.
    long distance = (GameUtil.distFixed(GameState.shotOrigin, GameState.aimTarget) >> 1) + 65536;
    long clubDistance = CameraController.getScaledClubRange(GameState.currentClub);
    if (distance >= (clubDistance << 16)) {
      GameState.targetPower = 6553600;
    } else {
      GameState.targetPower = (int) ((100 * distance) / clubDistance);
    }
    // The 16-wide sweet spot is centred on the whole target percent and shifted to stay within
    // 0..100. Example: target 75 gives 67..83, and target 98 gives 84..100.
    GameState.sweetSpotHigh = (GameState.targetPower >> 16) + (getSweetSpotWidth() >> 1);
    GameState.sweetSpotLow = GameState.sweetSpotHigh - getSweetSpotWidth();
    if (GameState.sweetSpotHigh > 100) {
      GameState.sweetSpotLow -= GameState.sweetSpotHigh - 100;
      GameState.sweetSpotHigh = 100;
    }
    if (GameState.sweetSpotLow < 0) {
      GameState.sweetSpotHigh += -GameState.sweetSpotLow;
      GameState.sweetSpotLow = 0;
    }
  }

  public static void resetSlot(int slot) {
    // Slot 0, and slot 1 in two-slot modes, are cleared to play (done bits off); in a 10-slot
    // field other slots are marked done, since only slot 0 plays. The tips flags and the slot's
    // saved stroke count are reset.
    int count = getPlayerCount(GameState.roundType);
    if (slot == 0) {
      GameState.slotStates[slot] = GameState.slotStates[slot] & 268435455;
    } else if (count == 2 && slot < 2) {
      GameState.slotStates[slot] = GameState.slotStates[slot] & 268435455;
    } else if (count == 10) {
      GameState.slotStates[slot] = GameState.slotStates[slot] | (-268435456);
    }
    GameState.tipsShown = 0;
    GameState.savedStrokes[slot] = 0;
  }

  static void showClubPanel() {
    // Restarts the slide in from hidden or sliding out; while shown, it only restarts the timer.
    if (GameState.clubPanelState >= 2) {
      GameState.clubPanelTimer = 7 - 1;
      GameState.clubPanelState = 0;
    } else if (GameState.clubPanelState == 1) {
      GameState.clubPanelTimer = 7 - 1;
    }
  }

  static int getClubKind(int club) {
    // Clubs 0-8 are kind 0, and 9 and up kind 1 (the putters).
    return club <= 8 ? 0 : 1;
  }

  static int getBaseStat(int column, int row) {
    return GameState.baseStats[(row * 7) + column];
  }

  static int getTweenTarget(int index) {
    return GameState.tweenTargets[index] >> 10;
  }

  static void updateHoleResult() {
    // State 52. On its first frame (stateTimer below 0) the hole message, golfer pose and reward
    // are chosen from strokes against par; after that it counts down once the animation has ended
    // and goes to state 19.
    if (GameState.stateTimer < 0) {
      GameState.roundBonus = 0;
      int overPar = GameState.strokes - getPar(GameState.holeIndex);
      String text = "";
      int textId = 0;
      int color = 7;
      int style = 105;
      int reward = 0;
      GameState.rewardText = null;
      // A hole in one takes precedence over the par comparison: string 129, reward 10000.
      if (GameState.strokes == 1) {
        textId = 129;
        color = 3;
        style = 104;
        if (!GameUtil.alwaysFalse3(GameState.gameType)) {
          GameUtil.playSound(20);
        }
        setGolferPose(10);
        reward = 10000;
      } else {
        switch (overPar) {
          case -3:
            color = 3;
            style = 104;
            textId = 130;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(20);
            }
            setGolferPose(10);
            reward = 8000;
            break;
          case -2:
            color = 0;
            style = 106;
            textId = 131;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(20);
            }
            setGolferPose(10);
            reward = 4000;
            break;
          case -1:
            color = 0;
            style = 106;
            textId = 132;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(20);
            }
            setGolferPose(10);
            reward = 1500;
            break;
          case 0:
            textId = 133;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(5);
            }
            setGolferPose(10);
            reward = 500;
            break;
          case 1:
            textId = 134;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(6);
            }
            setGolferPose(11);
            break;
          case 2:
            textId = 135;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(6);
            }
            setGolferPose(11);
            break;
          case 3:
            textId = 136;
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(6);
            }
            setGolferPose(11);
            break;
          default:
            // More than 3 over par shows the count and string 137; 4 or more under shows the count
            // and string 138, with reward 4000.
            if (overPar > 0) {
              text = new StringBuffer().append(overPar).append(GameUtil.getString(137)).toString();
              setGolferPose(11);
              if (!GameUtil.alwaysFalse3(GameState.gameType)) {
                GameUtil.queueSound(6);
              }
              break;
            }
            text = new StringBuffer().append(-overPar).append(GameUtil.getString(138)).toString();
            setGolferPose(10);
            if (!GameUtil.alwaysFalse3(GameState.gameType)) {
              GameUtil.queueSound(20);
            }
            reward = 4000;
            break;
        }
      }
      // A human holing out from off the green at par or better gets the turn prompt again and the
      // celebration pose.
      if (isHuman(GameState.currentPlayer) && !isOnGreen(GameState.shotOrigin) && overPar <= 0) {
        prepareTurn();
        setGolferPose(10);
      }
      // Rewards go to the human only, and not while rewards are disabled.
      if (reward > 0 && !GameState.rewardsDisabled && isHuman(GameState.currentPlayer)) {
        GameState.roundBonus = reward;
        GameState.rewardText = GameView.formatScore(reward);
      }
      if (!GameUtil.alwaysFalse3(GameState.gameType)) {
        if (textId != 0) {
          text = GameUtil.getString(textId);
        }
        if (overPar == 0) {
          GameLogic.setMessageFont(GameState.titleFont, 4);
        } else {
          GameLogic.setMessageFont(GameState.titleFont, 0);
        }
        GameLogic.showMessage(text, 160, 97, 3, color, style, 20);
      }
      GameState.stateTimer = 50;
      GameView.saveGame(true);
    }
    if (!isAnimationDone()) {
      continueAnimation();
    } else {
      if (GameUtil.alwaysFalse2(GameState.gameType)) {
        GameState.stateTimer = -1;
      } else {
        GameState.stateTimer--;
      }
      if (GameState.stateTimer-- <= 0) {
        setState(19);
        GameState.rewardText = null;
      }
    }
  }

  static int toPercentScale(int value) {
    // Maps -5..5 to 0..100 in steps of 10: 0 gives 50.
    return ((value + 5) * 100) / 10;
  }

  public static boolean isMainCourse(int course) {
    // Courses 2 to 9.
    return course >= 2 && course < 10;
  }

  public static int getTerrainAt(int x, int y) {
    return getTerrainType(getTileAt(x, y));
  }

  public static void updateCupAnimation() {
    // State 30, the holing animation: phase 0 waits for the camera and starts pose 8, 1 counts the
    // stroke with sound 15 when that animation ends, 2 moves the ball to the cup, 3 to 6 are pause
    // frames, and 7 finishes the hole.
    GameState.stateTimer--;
    // A key after the 4-frame guard jumps to phase 7, counting the stroke first if phase 1 had
    // not.
    if ((GameState.keysPressed & 16416) != 0 && GameState.stateTimer <= 0) {
      GameLogic.hideMessage();
      if (GameState.cupPhase < 2) {
        GameState.strokes++;
        GameState.strokeCounter++;
      }
      GameState.cupPhase = 7;
    }
    switch (GameState.cupPhase) {
      case 0:
        if (isCameraSettled()) {
          setGolferPose(8);
          GameState.cupPhase = 1;
        }
        return;
      case 1:
        if (isAnimationDone()) {
          GameUtil.playSound(15);
          GameState.strokes++;
          GameState.strokeCounter++;
          GameState.cupPhase = 2;
        }
        return;
      case 2: {
        if (GameState.actors[0].isAtSequenceEnd()) {
          setGolferPose(9);
        }
        // Unit direction from the shot origin to the cup in 16.16, built from 1/256 units: 2^24 /
        // length, times the delta, shifted down 8.
        long dx = GameState.cupPosition[0] - GameState.shotOrigin[0] >> 8;
        long dy = GameState.cupPosition[1] - GameState.shotOrigin[1] >> 8;
        long length = GameUtil.sqrtFixed(dx * dx + dy * dy);
        if (length == 0L) {
          length = 1L;
        }
        long inverse = 16777216L / length;
        int unitY = (int) (dy * inverse >> 8);
        int unitX = (int) (dx * inverse >> 8);
        // The ball moves 0.25 map units (16384) a frame until it is within distSqXY 36864 of the
        // cup, then it is put on the cup.
        if (GameUtil.distSqXY(GameState.cupPosition, GameState.ballPosition) > 36864L) {
          GameState.ballPosition[0] += 16384 * unitX >> 16;
          GameState.ballPosition[1] += 16384 * unitY >> 16;
          return;
        }
        GameState.copyVector(GameState.ballPosition, GameState.cupPosition);
        GameState.cupPhase = 3;
        return;
      }
      case 7:
        // Phase 7 writes the cup as the trail's last point and sets replayStep to the trail's end,
        // so updateBallFlight takes its holed branch at once; the slot is marked done and turn
        // phase 2 waits for state 19.
        GameState.copyVector(GameState.trail[GameState.trailLength - 1], GameState.cupPosition);
        GameState.shotResult = 3;
        GameState.shotDistance = 0;
        GameState.replayStep = GameState.trailLength;
        GameUtil.playSound(7);
        setState(5);
        updateBallFlight();
        GameState.slotStates[GameState.currentPlayer] = GameState.slotStates[GameState.currentPlayer] | (-268435456);
        GameState.turnPhase = 2;
        savePlayerPosition(GameState.currentPlayer);
        setAddressPose();
        return;
      default:
        GameState.cupPhase++;
        return;
    }
  }

  public static void startSwingMeter() {
    // Clears the meter and power and recomputes the target before the power sweep starts.
    GameState.meterValue = 0;
    GameState.shotPower = 0;
    updateTargetPower();
    GameState.meterPhase = 1;
  }

  static void loadPlayerPosition(int slot) {
    // Only x, y and the stroke count are saved; the height is sampled again from the map.
    int x = GameState.savedX[slot];
    int y = GameState.savedY[slot];
    int height = CameraController.sampleHeight(x, y);
    GameUtil.setVec3(GameState.shotOrigin, x, y, height);
    GameUtil.setVec3(GameState.ballPosition, x, y, height);
    GameState.strokes = GameState.savedStrokes[slot];
  }

  static int getMaxClub() {
    // Highest usable club: 10 on the green, else 8.
    return isOnGreen(GameState.shotOrigin) ? 10 : 8;
  }

  public static int getTerrainAtPosition(int[] position) {
    // Off the map, the course theme's outside terrain is returned.
    if (!isInsideMap(position)) {
      return GameState.outsideTerrain[GameState.courseTheme[GameState.courseIndex]];
    }
    return GolfGame.getTerrainAt(position[0] >> 16, position[1] >> 16);
  }

  public static void applyMishit() {
    // State 13 after a mishit: the miss costs a stroke, the golfer returns to address, and state
    // 19 hands play back to the turn. Nothing happens while paused.
    if (!GameState.paused) {
      GameState.strokes++;
      GameState.strokeCounter++;
      if (isOnGreen(GameState.shotOrigin)) {
        setPutterPose();
      } else {
        setAddressPose();
      }
      setState(19);
    }
  }

  // One flight step: gravity, drag and lift, then velocity and position integration.
  static void integrateFlight(int[] spin, int[] wind, int[] velocity, int[] position, int[] acceleration, int step) {
    // The spin ratio is speed divided by the spin's length, and the air factor falls with the
    // square of speed; the drag and lift factors are built from these with fixed 16.16
    // coefficients.
    int speed = GameUtil.lengthVec(velocity);
    int spinRatio = GameUtil.divFixed(speed, GameUtil.lengthVec(spin));
    int airFactor = GameUtil.divFixed(6635, GameUtil.mulFixed16(GameUtil.mulFixed16(GameUtil.mulFixed16(GameUtil.mulFixed16(1018, 2407), speed), speed), 1008));
    int liftBase = 4547 + GameUtil.mulFixed16(spinRatio, 64744);
    int dragFactor = GameUtil.mulFixed16(GameUtil.mulFixed16(spinRatio, 12384) + GameUtil.mulFixed16(96012, GameUtil.squareFixed(spinRatio)), airFactor);
    int liftFactor = GameUtil.mulFixed16(liftBase, airFactor);
    // Gravity -2108555 (32.17 in 16.16), the same constant simulateShot uses for the launch speed.
    GameUtil.setVec3(acceleration, 0, 0, -2108555);
    // Drag acts against the heading, scaled by gravity and the drag factor.
    int dragForce = -GameUtil.mulFixed16(2108555, dragFactor);
    GameState.copyVector(GameState.tempVectorB, velocity);
    GameUtil.normalizeVec(GameState.tempVectorB);
    GameState.copyVector(GameState.tempVectorC, GameState.tempVectorB);
    GameUtil.scaleVec(GameState.tempVectorC, dragForce);
    acceleration[0] += GameState.tempVectorC[0];
    acceleration[1] += GameState.tempVectorC[1];
    acceleration[2] += GameState.tempVectorC[2];
    int liftForce = GameUtil.mulFixed16(2108555, liftFactor);
    GameState.copyVector(GameState.tempVectorC, GameState.tempVectorB);
    GameUtil.scaleVec(GameState.tempVectorC, liftForce);
    // Wind is added to x and y, and lift to z only.
    acceleration[0] += wind[0];
    acceleration[1] += wind[1];
    acceleration[2] += liftForce;
    long oldX = velocity[0];
    long oldY = velocity[1];
    long oldZ = velocity[2];
    // Velocity is updated by a·step, and the position moves by the average of the old and new
    // velocity, which is exact for a constant acceleration.
    velocity[0] += GameUtil.mulFixed16(acceleration[0], step);
    velocity[1] += GameUtil.mulFixed16(acceleration[1], step);
    velocity[2] += GameUtil.mulFixed16(acceleration[2], step);
    int averageX = (int) ((velocity[0] + oldX) / 2L);
    int averageY = (int) ((velocity[1] + oldY) / 2L);
    int averageZ = (int) ((velocity[2] + oldZ) / 2L);
    position[0] += GameUtil.mulFixed16(averageX, step);
    position[1] += GameUtil.mulFixed16(averageY, step);
    position[2] += GameUtil.mulFixed16(averageZ, step);
    // apexStep records the trail index of the first downward step before any bounce.
    if (GameState.apexStep < 0 && GameState.bounceCount == 0 && averageZ < 0) {
      GameState.apexStep = GameState.trailLength;
    }
    // After a landing (bouncePending, set by simulateShot), the ball starts rolling once it has
    // bounced more than 4 times or is rising at under 1000 in 16.16; its horizontal speed is
    // halved again.
    if (GameState.bouncePending) {
      if (GameState.bounceCount > 4 || (GameState.ballVelocity[2] >= 0 && GameState.ballVelocity[2] < 1000)) {
        GameState.ballVelocity[0] = GameState.ballVelocity[0] / 2;
        GameState.ballVelocity[1] = GameState.ballVelocity[1] / 2;
        startBounce();
      }
      GameState.bouncePending = false;
    }
  }

  static byte transformDirection(int direction, int flags) {
    // A direction outside 0..15 gives 16. Example with both flags: direction 4 becomes 20 % 16 =
    // 4, then 12.
    if (direction >= 16 || direction < 0) {
      return (byte) 16;
    }
    if ((flags & 1) != 0) {
      // Flag 1 mirrors the 16-step direction: 2 becomes 6. Flag 2 then negates it, 0 staying 0.
      direction = (24 - direction) % 16;
    }
    if ((flags & 2) != 0) {
      direction = (16 - direction) % 16;
    }
    return (byte) direction;
  }

  // One rolling step on the ground along the surface normal.
  static void integrateRoll(int[] spin, int[] velocity, int[] position, int[] acceleration, int[] normal, int step, int friction) {
    // Terrain 3 (the inSand case) gets no slope pull and no spin push.
    boolean inSand = GolfGame.getTerrainAtPosition(position) == 3;
    // A slow ball (under 256 on both axes) off the green loses its normal's x and y, so it no
    // longer follows the slope.
    if (GameState.surfaceContact == 0 && GameUtil.abs(velocity[0]) < 256 && GameUtil.abs(velocity[1]) < 256) {
      normal[0] = 0;
      normal[1] = 0;
    }
    // Tangent velocity built from the normal component; the drag below acts on it.
    long along = GameUtil.dotVec(velocity, normal);
    long tangentX = velocity[0] + ((along * normal[0]) >> 16);
    long tangentY = velocity[1] + ((along * normal[1]) >> 16);
    long tangentZ = velocity[2] + ((along * normal[2]) >> 16);
    acceleration[0] = 0;
    acceleration[1] = 0;
    acceleration[2] = -2108555;
    if (!inSand) {
      // Gravity minus its part along the normal leaves the pull along the slope.
      long gravityAlong = GameUtil.dotVec(acceleration, normal);
      acceleration[0] -= (int) ((gravityAlong * normal[0]) >> 16);
      acceleration[1] -= (int) ((gravityAlong * normal[1]) >> 16);
      acceleration[2] -= (int) ((gravityAlong * normal[2]) >> 16);
    }
    // The spin push from startBounce applies while spinTimer lasts, shrinking to 9/10 each step,
    // but not on hazards or terrain 3.
    if (GameState.spinTimer-- > 0 && !GameLogic.isHazard(position) && !inSand) {
      acceleration[0] += GameState.spinForce[0];
      acceleration[1] += GameState.spinForce[1];
      GameState.spinForce[0] = GameState.spinForce[0] * 9 / 10;
      GameState.spinForce[1] = GameState.spinForce[1] * 9 / 10;
    }
    long drag = friction;
    // After a rim hit in bounceMode 1 the drag is 8 times stronger.
    if (GameState.bounceMode == 1 && GameState.rimHitCount >= 1) {
      drag <<= 3;
    }
    acceleration[0] = (int) (acceleration[0] - ((drag * tangentX) >> 16));
    acceleration[1] = (int) (acceleration[1] - ((drag * tangentY) >> 16));
    acceleration[2] = (int) (acceleration[2] - ((drag * tangentZ) >> 16));
    long oldX = velocity[0];
    long oldY = velocity[1];
    velocity[0] += GameUtil.mulFixed16(acceleration[0], step);
    velocity[1] += GameUtil.mulFixed16(acceleration[1], step);
    velocity[2] += GameUtil.mulFixed16(acceleration[2], step);
    // Stop rule off the green (bounceMode 0, not in or near the cup): |v||v0|/(v·v0) takes its
    // sign from the dot product, so once the ball runs against its starting direction it stops
    // dead.
    if (GameState.bounceMode == 0 && GameState.cupState != 2 && !isNearCup(GameState.simPosition, GameState.ballVelocity) && GameState.surfaceContact == 0 && GameUtil.divFixed(GameUtil.mulFixed16(GameUtil.lengthVec(velocity), GameUtil.lengthVec(GameState.initialVelocity)), GameUtil.dotVec(velocity, GameState.initialVelocity)) >> 4 < 0) {
      velocity[0] = 0;
      velocity[1] = 0;
      velocity[2] = 0;
      return;
    }
    // Only x and y move; simulateShot sets the height with snapToGround afterwards.
    int averageX = (int) ((velocity[0] + oldX) / 2L);
    int averageY = (int) ((velocity[1] + oldY) / 2L);
    position[0] += GameUtil.mulFixed16(averageX, step);
    position[1] += GameUtil.mulFixed16(averageY, step);
  }

  static boolean isClubUnavailable(int club) {
    // A club is usable when it is within getMinClub..getMaxClub and within 0..10.
    return club < getMinClub() || club > getMaxClub() || club < 0 || club >= 11;
  }

  static void nextPlayer() {
    // Next slot in turn order, skipping empty slots (type 10); if only the current slot plays,
    // nothing changes. Lies are swapped through savePlayerPosition and loadPlayerPosition.
    int slot;
    for (slot = (GameState.currentPlayer + 1) % 2; slot != GameState.currentPlayer && GameUtil.maskBits(slot) == 10; slot = (slot + 1) % 2) {
    }
    if (slot != GameState.currentPlayer) {
      savePlayerPosition(GameState.currentPlayer);
      GameState.currentPlayer = slot;
      loadPlayerPosition(slot);
    }
  }

  static int getOpponentData(int opponent, int row) {
    // 5 opponents per row, opponent numbers from 1.
    return GameState.opponentStats[(row * 5) + (opponent - 1)];
  }

  public static Sprite getObjectSheet(int index) {
    // Some object kinds ([9]) use the special sheet: 11 and 12 on theme 2, 14 on theme 0.
    if (GameState.courseTheme[GameState.courseIndex] == 2) {
      return (GameState.objects[index][9] == 11 || GameState.objects[index][9] == 12) ? GameState.specialObjectSheet : GameState.objectSheet;
    }
    if (GameState.courseTheme[GameState.courseIndex] == 0) {
      return GameState.objects[index][9] == 14 ? GameState.specialObjectSheet : GameState.objectSheet;
    }
    return GameState.objectSheet;
  }

  static void loadObjectSheets(int course) {
    // Object sheet from resource 1 + theme of the current pack; theme 0 also loads the special
    // sheet from resource 3. Image data is freed once module images are built.
    int theme = GameState.courseTheme[course];
    GameState.objectSheet = new Sprite();
    GameState.objectSheet.load(GameUtil.getResourceBytes(1 + theme), 0);
    GameUtil.releaseResource(1 + theme);
    if (theme == 0) {
      GameState.specialObjectSheet = new Sprite();
      GameState.specialObjectSheet.load(GameUtil.getResourceBytes(3), 0);
      GameUtil.releaseResource(3);
      GameState.specialObjectSheet.buildModuleImages(0, 0, -1, -1);
      GameState.specialObjectSheet.freeImageData();
    }
    GameState.objectSheet.buildModuleImages(0, 0, -1, -1);
    GameState.objectSheet.freeImageData();
    if (GameState.specialObjectSheet != null) {
      GameState.specialObjectSheet.buildModuleImages(0, 0, -1, -1);
      GameState.specialObjectSheet.freeImageData();
    }
  }

  static byte getPar(int hole) {
    return GameState.holePar(GameState.courseIndex, hole);
  }

  static boolean isTweenFree(int index) {
    return GameState.tweenFree[index];
  }

  static void setSlotType(int slot, int value) {
    // Bits 0-3 of slotStats; they pick the range, carry and club modifier tables.
    GameState.slotStats[slot] = (short) ((GameState.slotStats[slot] & 65520) | (value & 15));
  }

  static void getSlopeNormal(int[] normal, int x, int y) {
    // Unit surface normal at a 16.16 point; off the map it is flatNormal.
    int pixelX = x >> 16;
    int pixelY = y >> 16;
    int column = pixelX >> 4;
    int row = pixelY >> 4;
    int cell = column + (row * GameState.mapWidth);
    if (pixelX < 0 || pixelY < 0 || column >= GameState.mapWidth || row >= GameState.mapHeight) {
      GameState.copyVector(normal, GameState.flatNormal);
      return;
    }
    int terrain = GolfGame.getTerrainAt(pixelX, pixelY);
    // On the green the slope grid gives it: cells of 8 pixels from the slope origin, 3 shorts per
    // cell, x and y scaled by slopeScale and z as stored. A cell outside the grid gives flat.
    if (terrain == 2) {
      int index = (((pixelX - GameState.slopeOriginX) / 8) + (((pixelY - GameState.slopeOriginY) / 8) * GameState.slopeColumns)) * 3;
      if (index < 0 || index >= GameState.slopeNormals.length) {
        GameState.copyVector(normal, GameState.flatNormal);
        return;
      }
      GameUtil.setVec3(normal, GameUtil.mulFixed16(GameState.slopeNormals[index], GameState.slopeScale), GameUtil.mulFixed16(GameState.slopeNormals[index + 1], GameState.slopeScale), GameState.slopeNormals[index + 2]);
      GameUtil.normalizeVec(normal);
      return;
    }
    // Elsewhere the collision mask decides: no mask, or a set mask bit, gives flat, and a clear
    // bit gives the normal of the mask tile's material. Example: pixel (37, 20) tests row 4 of the
    // tile's mask with bit 32768 >> 5 = 1024.
    int maskIndex = GameState.maskIndices[cell] & 65535;
    if (maskIndex == 65535) {
      GameState.copyVector(normal, GameState.flatNormal);
      return;
    }
    if ((GameState.collisionMasks[(maskIndex << 4) + (pixelY & 15)] & (32768 >> (pixelX & 15))) == 0) {
      int materialIndex = GameState.tileMaterials[maskIndex] * 3;
      if (materialIndex < 0 || materialIndex >= GameState.materialNormals.length) {
        GameState.copyVector(normal, GameState.flatNormal);
      } else {
        GameUtil.setVec3(normal, GameState.materialNormals[materialIndex], GameState.materialNormals[materialIndex + 1], GameState.materialNormals[materialIndex + 2]);
        GameUtil.normalizeVec(normal);
      }
    } else {
      GameState.copyVector(normal, GameState.flatNormal);
    }
  }

  static void setPlayerAnimation(int animation) {
    // Restarting is skipped when the sequence is already set, so the animation is not reset each
    // turn.
    if (GameState.playerAnimator.sequenceIndex == animation) {
      return;
    }
    GameState.playerAnimator.setSequenceIndex(animation);
  }

  static void endSwing() {
    // Ends the swing meter after the slide out and returns to aiming; on the green the putter pose
    // is set.
    setState(0);
    GameState.meterActive = false;
    if (isOnGreen(GameState.ballPosition)) {
      setPutterPose();
    }
    GameState.meterPhase = -1;
  }

  static void findObjectCollision(int[] result, int[] from, int[] to) {
    // Limits the object tests to a y band reaching 72 map units (4718592) beyond the step, using
    // the y-sorted order. Objects are tried in index order, or in reverse when the start index is
    // not below the end index; the first hit ends the search.
    int first = findIndexForY(from[1] - 4718592);
    int last = findIndexForY(to[1] + 4718592);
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
    // Loads the decor sheet, then the overlay sheet (resource 1) with one palette kept as in
    // loadGroundTiles. Exceptions are caught.
    storeDecorTiles(tiles);
    try {
      GameState.overlaySheet = new Sprite();
      GameState.overlaySheet.load(GameUtil.getResourceBytes(1), 0);
      GameUtil.releaseResource(1);
      int palette = 0;
      if (GameState.courseTheme[GameState.courseIndex] == 0) {
        palette = 1;
      }
      int[][] palettes = new int[1][GameState.overlaySheet.palettes[palette].length];
      System.arraycopy(GameState.overlaySheet.palettes[palette], 0, palettes[0], 0, palettes[0].length);
      GameState.overlaySheet.palettes = palettes;
      GameState.overlaySheet.paletteCount = 1;
    } catch (Exception e) {
    }
    return tiles;
  }

  public static boolean isInsideMap(int[] position) {
    // Inside the map in 16.16; the upper bounds are exclusive.
    return position[0] >= 0 && position[1] >= 0 && position[0] < GameState.mapWidthFixed && position[1] < GameState.mapHeightFixed;
  }

  static String getSlotName(int slot) {
    // In game type 5, slot 0 shows the career name.
    if (slot == 0 && GameState.gameType == 5) {
      return GameState.careerName;
    }
    return GameUtil.getString(GameState.slotNameIds[slot]);
  }

  public static void startAccuracyMeter() {
    // Accuracy starts moving down at the lie's meter speed.
    GameState.meterVelocity = -getMeterSpeed();
    GameState.meterAcceleration = 0;
  }

  public static boolean isPowerPhase() {
    // Phases 0-2 and the slide in (9) count as power phases.
    return GameState.meterPhase <= 2 || GameState.meterPhase == 9;
  }

  static int getMeterSpeed() {
    // Meter speed from the lie and the player's technique: terrains 6, 0 and 3 have tables, the
    // green gives 49152 (0.75), and anything else 65536 (1.0).
    int terrain = GolfGame.getTerrainAt(GameState.shotOrigin[0] >> 16, GameState.shotOrigin[1] >> 16);
    if (terrain == 6) {
      return GameState.meterSpeedsSand[getSlotTechnique(GameState.currentPlayer)];
    }
    if (terrain == 0) {
      return GameState.meterSpeedsFairway[getSlotTechnique(GameState.currentPlayer)];
    }
    if (terrain == 3) {
      return GameState.meterSpeedsRough[getSlotTechnique(GameState.currentPlayer)];
    } else if (terrain == 3) {
      return GameState.meterSpeedsRough[getSlotTechnique(GameState.currentPlayer)];
    } else if (terrain == 2) {
      return 49152;
    } else {
      return 65536;
    }
  }

  public static void updateLandingMessage() {
    // State 41. On its first frame (stateTimer -1) it may build a message: a one-time tip per
    // player (one bit per slot in tipsShown) for reaching the green from off it with strokes below
    // par - 1 (string 140), a near-cup note within 6 units (139), and a prefix, 150 for a tip with
    // exact power and accuracy or 141 for another landing on the green.
    if (!isAnimationDone()) {
      continueAnimation();
    }
    int defaultSound = -2;
    if (GameState.stateTimer == -1) {
      String message = "";
      boolean show = false;
      int sound = -2;
      boolean tip = (GameState.tipsShown & (1 << GameState.currentPlayer)) == 0 && !GameUtil.alwaysFalse3(GameState.gameType) && !isOnGreen(GameState.shotOrigin) && GolfGame.getTerrainAtPosition(GameState.ballPosition) == 2 && GameState.strokes < getPar(GameState.holeIndex) - 1;
      if (tip) {
        if (GameState.shotResult != 3) {
          show = true;
          message = new StringBuffer().append(message).append(GameUtil.getString(140)).toString();
          sound = 5;
        }
      }
      boolean nearCup = false;
      if (isHuman(GameState.currentPlayer) && !isOnGreen(GameState.shotOrigin) && !GameUtil.alwaysFalse3(GameState.gameType) && isOnGreen(GameState.ballPosition) && CameraController.computeHalfDistance(GameState.ballPosition, GameState.cupPosition) < 6 && GameState.shotResult != 3) {
        if (show) {
          message = new StringBuffer().append(message).append("\n").toString();
        }
        message = new StringBuffer().append(message).append(GameUtil.getString(139)).toString();
        show = true;
        nearCup = true;
        sound = 5;
      }
      if (isHuman(GameState.currentPlayer) && !GameUtil.alwaysFalse3(GameState.gameType)) {
        if (tip && GameState.shotPower == GameState.targetPower && getAccuracyOffset() == 0) {
          message = new StringBuffer().append(GameUtil.getString(150)).append("\n").append(message).toString();
        } else if (GolfGame.getTerrainAtPosition(GameState.ballPosition) == 2 && !isOnGreen(GameState.shotOrigin) && !nearCup && GameState.shotResult != 3) {
          message = new StringBuffer().append(GameUtil.getString(141)).append("\n").append(message).toString();
          show = true;
        }
      }
      if (show) {
        // On screen 11 the message waits: the timer stays -1, so the next frame builds it again.
        if (GameState.screenId == 11) {
          return;
        }
        GameUtil.playSound(sound);
        GameLogic.setMessageFont(GameState.titleFont, 0);
        GameLogic.setMessageSubFont(GameState.boldFont, 0);
        GameLogic.showMessage(message, 160, 120, 3, 6, 106, 25);
        GameState.stateTimer = 35;
      }
      if (tip) {
        GameState.tipsShown |= 1 << GameState.currentPlayer;
      }
    }
    // A key closes it. At 0, an opponent that is skipping goes straight to state 19 and everyone
    // else to resetRound.
    GameState.stateTimer--;
    if ((GameState.keysPressed & 16416) != 0) {
      GameLogic.hideMessage();
      GameState.stateTimer = 0;
    }
    if (GameState.stateTimer <= 0) {
      GameState.stateTimer = -1;
      if (!isHuman(GameState.currentPlayer) && GameState.skipRequested) {
        setState(19);
      } else {
        resetRound();
      }
    }
  }

  static int getRank(int slot) {
    // Bits 0-5 of rankFlags.
    return GameState.rankFlags[slot] & 63;
  }

  public static void releaseLevel() {
    // Drops every reference to the level's data; loading must run again before play. The trail
    // entries are nulled too, and addTrailPoint makes new ones.
    GameState.setGameActive(false);
    GameState.ballInCup = false;
    GameState.tileMap = null;
    GameState.tileTerrain = null;
    GameState.heightMap = null;
    GameState.groundSheet = null;
    GameState.overlaySheet = null;
    GameState.overlayIndices = null;
    GameState.overlayAttributes = null;
    GameState.decorSheet = null;
    GameState.decorTiles = null;
    GameState.decorData = null;
    GameState.overlayAttributes = null;
    GameState.maskIndices = null;
    GameState.mapExtras = null;
    GameState.tileMaterials = null;
    GameState.collisionMasks = null;
    GameState.maskSheet = null;
    GameState.slopeNormals = null;
    GameState.slopeMap = null;
    GameState.greenShade = null;
    GameState.greenImage = null;
    GameState.greenMask = null;
    GameState.greenArrows = null;
    GameState.greenGrid = null;
    GameState.greenOverlay = null;
    GameState.greenOverlayMask = null;
    GameState.objects = null;
    GameState.objectBounds = null;
    GameState.objectImages = null;
    GameState.targetPoints = null;
    GameState.teePosition = null;
    GameState.cupPosition = null;
    for (int i = 0; i < GameState.trail.length; i++) {
      GameState.trail[i] = null;
    }
    for (int slot = 0; slot < 2; slot++) {
      GameState.rangeTables[slot] = null;
      GameState.carryTables[slot] = null;
    }
    GameState.aimTarget = null;
    GameState.previousAimTarget = null;
    for (int i = 0; i < GameState.cachedImages.length; i++) {
      GameState.cachedImages[i] = null;
    }
    GameState.minimapImage = null;
    GameState.minimapMask = null;
    GameState.previewImage = null;
    GameState.previewMask = null;
    GameState.courseImage = null;
    GameState.backgroundSheet = null;
    GameState.objectSheet = null;
    GameState.specialObjectSheet = null;
    GameState.windImage = null;
  }

  public static int simulateShotTowards(int kind, int club, int power, int[] origin, int[] target, boolean wind, boolean carryOnly, boolean noObjects, boolean cupTest, boolean record, boolean resume, int step) {
    // Turns the target into an angle (4096 per turn) from the origin and runs simulateShot.
    return simulateShot(kind, club, power, origin, GameUtil.angleFixed(target[0] - origin[0], target[1] - origin[1]), wind, carryOnly, noObjects, cupTest, record, resume, step);
  }

  static void assignSlot(int slot, int state) {
    // Sets a slot's state and copies its stats and name string. State 0 is the player: career
    // stats in game type 5, the character's stats at row 2 in type 1, otherwise the character's
    // stats at the difficulty row. State 10 is an empty slot. Other states are opponents at the
    // difficulty row, taken from the tournament table (a third per difficulty) when 10 slots play.
    GameState.slotStates[slot] = state;
    int difficulty = GameState.difficulty;
    switch (state) {
      case 0:
        if (GameState.gameType == 5) {
          GameState.slotStats[slot] = GameState.playerStats;
          GameState.slotNameIds[slot] = 163;
          return;
        } else if (GameState.gameType == 1) {
          GameState.slotStats[slot] = GameState.opponentStats[2 * 5 + (GameState.playerCharacter - 1)];
          GameState.slotNameIds[slot] = 19 + GameState.playerCharacter;
          return;
        } else {
          GameState.slotStats[slot] = GameState.opponentStats[difficulty * 5 + (GameState.playerCharacter - 1)];
          GameState.slotNameIds[slot] = 163;
          return;
        }
      case 10:
        return;
      default:
        if (getPlayerCount(GameState.roundType) == 10) {
          GameState.slotStats[slot] = GameState.tournamentStats[difficulty * (GameState.tournamentStats.length / 3) + (state - 1)];
          GameState.slotNameIds[slot] = 26 + state - 1;
          return;
        }
        GameState.slotStats[slot] = GameState.opponentStats[difficulty * 5 + (state - 1)];
        GameState.slotNameIds[slot] = 19 + state;
        return;
    }
  }

  static int getSweetSpotWidth() {
    // Sweet spot width in percent.
    return 16;
  }

  static void drawWind(Graphics graphics, int index) {
    // Drawn only for the human while aiming: a calm label (string 172), or the wind animation for
    // index with the speed and string 171.
    if (isHuman(GameState.currentPlayer) && GameState.gameState == 0) {
      int offsetX = 0;
      int offsetY = 0;
      int iconY = 42 - (GameState.smallFont.getLineHeight() + GameState.smallFont.getLineSpacing());
      if (GameState.windSpeed == 0) {
        String text = GameUtil.getString(172);
        GameState.smallFont.setPalette(0);
        GameState.smallFont.drawTextShadowed(graphics, text, 315, 42 - GameState.smallFont.getLineHeight(), 24);
      } else {
        if (GameState.windIndicator.sequenceIndex != GameState.windAnimations[index]) {
          GameState.windIndicator.setSequenceIndex(GameState.windAnimations[index]);
        }
        iconY -= 12;
        GameState.windIndicator.setPosition(284, iconY);
        GameState.windIndicator.paint(graphics);
        String text = new StringBuffer().append(GameState.windSpeed).append(" ").append(GameUtil.getString(171)).toString();
        GameState.smallFont.setPalette(0);
        GameState.smallFont.drawTextShadowed(graphics, text, 284, 42 - GameState.smallFont.getLineHeight(), 17);
      }
      return;
    }
  }

  static void continueAnimation() {
    // Nothing advances while suspended, or once a skipping opponent's animation has finished.
    if (isAnimationDone() && isOpponentSlot(GameState.currentPlayer) && GameState.skipRequested || GameState.suspended) {
      return;
    }
    GameUtil.updateSlot(0);
  }

  static boolean isBunker(int[] position) {
    // Terrain 6 at the position's pixel.
    return GolfGame.getTerrainAt(position[0] >> 16, position[1] >> 16) == 6;
  }

  // Turns the velocity towards the cup while keeping its speed.
  static void redirectToCup(int[] position, int[] velocity) {
    // Delta and velocity in 1/256 units so their squares fit.
    long dx = GameState.cupPosition[0] - position[0] >> 8;
    long dy = GameState.cupPosition[1] - position[1] >> 8;
    long distance = GameUtil.sqrtFixed(dx * dx + dy * dy);
    // A ball lying on the cup has no direction to turn to.
    if (distance == 0) {
      return;
    }
    long vx = velocity[0] >> 8;
    long vy = velocity[1] >> 8;
    long speed = GameUtil.sqrtFixed(vx * vx + vy * vy);
    // The speed is kept and the direction pointed at the centre; the results are shifted back to
    // 16.16.
    velocity[0] = (int) (dx * speed / distance) << 8;
    velocity[1] = (int) (dy * speed / distance) << 8;
    GameUtil.setVec3(GameState.tempVectorB, velocity[0], velocity[1], 0);
    // Below 1 map unit per second (65536) the speed is raised to 3.5 times (163840 is 2.5 in
    // 16.16, added to the velocity itself).
    if (GameUtil.lengthVec(GameState.tempVectorB) < 65536) {
      velocity[0] += GameUtil.mulFixed16(velocity[0], 163840);
      velocity[1] += GameUtil.mulFixed16(velocity[1], 163840);
    }
  }

  public static void loadLevelStep(int course, int step) {
    // One loading step per call, taken in order 0 to 14; most steps read arrays an earlier step
    // built and drop ones no longer needed. Step 6 does nothing.
    switch (step) {
      case 0:
        GameUtil.loadPackedData("/ig");
        GameState.slopeSheet = new Sprite();
        GameState.slopeSheet.load(GameUtil.getResourceBytes(0), 0);
        return;
      case 1:
        loadObjectSheets(GameState.courseIndex);
        GameUtil.resetStreamTables();
        // Holes are packed nine to a file (/h0, /h1, ...) with 10 resources per hole. Example:
        // hole number 12 opens /h1 and starts at resource 30.
        GameUtil.loadPackedData(new StringBuffer().append("/h").append(course / 9).toString());
        GameState.levelChunkBase = (course % 9) * 10;
        return;
      case 2: {
        // Slope module for this hole (frame hole + 1), copied as palette values.
        int frame = GameView.getHoleNumber() + 1;
        GameState.slopeMap = new short[GameState.slopeSheet.getModuleWidth(frame) * GameState.slopeSheet.getModuleHeight(frame)];
        int[] pixels = GameState.slopeSheet.decodeModule(frame, 0);
        for (int i = 0; i < GameState.slopeMap.length; i++) {
          GameState.slopeMap[i] = (short) (pixels[i] & 255);
        }
        // The grid gains one column and one row that repeat the last ones at the right and bottom
        // edges.
        GameState.slopeColumns = GameState.slopeSheet.getModuleWidth(frame) + 1;
        GameState.slopeRows = GameState.slopeSheet.getModuleHeight(frame) + 1;
        short[] padded = new short[GameState.slopeColumns * GameState.slopeRows];
        int width = GameState.slopeSheet.getModuleWidth(frame);
        int height = GameState.slopeSheet.getModuleHeight(frame);
        for (int row = 0; row < GameState.slopeRows; row++) {
          int sourceRow = row < height ? row : height - 1;
          for (int column = 0; column < GameState.slopeColumns; column++) {
            int sourceColumn = column < width ? column : width - 1;
            padded[(row * GameState.slopeColumns) + column] = GameState.slopeMap[(sourceRow * width) + sourceColumn];
          }
        }
        GameState.slopeMap = padded;
        GameState.slopeSheet = null;
        return;
      }
      case 3:
        // The hole's 10 resources from the chunk base: tile header, tile map, height map, overlay
        // tiles, overlay indices, overlay attributes, mask tiles, mask map, extras and object
        // records.
        GameState.rawTileHeader = GameUtil.getResourceBytes(GameState.levelChunkBase);
        GameState.tileMap = GameUtil.getResourceBytes(1 + GameState.levelChunkBase);
        GameState.heightMap = GameUtil.getResourceBytes(2 + GameState.levelChunkBase);
        GameState.rawOverlayTiles = GameUtil.getResourceBytes(3 + GameState.levelChunkBase);
        GameState.overlayIndices = GameUtil.getResourceBytes(4 + GameState.levelChunkBase);
        GameState.overlayAttributes = GameUtil.getResourceBytes(5 + GameState.levelChunkBase);
        GameState.rawMaskTiles = GameUtil.getResourceBytes(6 + GameState.levelChunkBase);
        GameState.maskMap = GameUtil.getResourceBytes(7 + GameState.levelChunkBase);
        GameState.mapExtras = GameUtil.getResourceBytes(8 + GameState.levelChunkBase);
        GameState.objectData = GameUtil.getResourceBytes(9 + GameState.levelChunkBase);
        return;
      case 4:
        GameUtil.resetStreamTables();
        return;
      case 5:
        // Map size in cells from the tile header; the module lists are decoded and their raw bytes
        // dropped.
        GameState.mapColumns = GameState.rawTileHeader[0] & 255;
        GameState.mapRows = GameState.rawTileHeader[1] & 255;
        GameState.mapWidth = GameState.mapColumns;
        GameState.mapHeight = GameState.mapRows;
        GameState.tileIndices = toShortArray(GameState.rawTileHeader);
        GameState.rawTileHeader = null;
        GameState.overlayTiles = toShortArray(GameState.rawOverlayTiles);
        GameState.rawOverlayTiles = null;
        GameState.maskTiles = toShortArray(GameState.rawMaskTiles);
        GameState.rawMaskTiles = null;
        return;
      case 7:
        GameState.tileIndices = loadGroundTiles(GameState.tileIndices, GameState.maskTiles);
        return;
      case 8:
        // Unloaded modules are cut from the tile and mask maps; maskIndices holds the mask tile
        // per cell, with -1 for none, which getSlopeNormal reads as 65535.
        maskMissingTiles(GameState.tileIndices, GameState.tileMap);
        maskMissingTiles(GameState.maskTiles, GameState.maskMap);
        GameState.maskIndices = new short[GameState.maskMap.length];
        for (int i = 0; i < GameState.maskMap.length; i++) {
          if (GameState.maskMap[i] != -1) {
            GameState.maskIndices[i] = (short) (GameState.maskMap[i] & 255);
          } else {
            GameState.maskIndices[i] = -1;
          }
        }
        GameState.maskMap = null;
        buildCollisionMasks(GameState.maskTiles);
        return;
      case 9:
        // tileCount comes from tileMaterials, so step 7 must have run.
        GameState.tileCache = new Hashtable<>();
        GameState.tileCount = GameState.tileMaterials.length;
        CameraController.compactTileTable(GameState.tileIndices);
        GameState.tileIndices = null;
        return;
      case 10:
        GameState.tileIndices = loadOverlayTiles(GameState.overlayTiles);
        maskMissingTiles(GameState.tileIndices, GameState.overlayIndices);
        return;
      case 11:
        GameLogic.applyTileRemap();
        GameState.maskTiles = null;
        GameState.maskSheet = null;
        GameState.overlayTiles = null;
        return;
      case 13:
        CameraController.buildMinimap();
        return;
      case 12: {
        // Map size in 16.16, at 16 pixels per cell.
        GameState.mapWidthFixed = GameState.mapWidth * 16 * 65536;
        GameState.mapHeightFixed = GameState.mapHeight * 16 * 65536;
        Vector points = new Vector<>();
        GameState.hazardCount = 0;
        GameState.objectCount = 0;
        // Room for 800 objects.
        GameState.objects = new int[800][];
        int[] fields = new int[16];
        int offset = 0;
        // Each record is a field count followed by 16-bit little-endian fields.
        while (offset < GameState.objectData.length) {
          int fieldCount = GameState.objectData[offset++] & 255;
          for (int i = 0; i < fieldCount; i++) {
            fields[i] = (short) ((GameState.objectData[offset++] & 255) + ((GameState.objectData[offset++] & 255) << 8));
          }
          // Record types: 1 tee (only with fields[3] 0), 2 object (type 1 also sets the cup), 3
          // slope grid origin, 5 target point, 8 hazard rectangle (the first 10 kept). Fields are
          // signed 16-bit.
          switch (fields[0]) {
            case 1:
              if (fields[3] == 0) {
                GameState.teePosition = new int[3];
                GameState.teePosition[0] = GameUtil.toFixedC(fields[1] << 16);
                GameState.teePosition[1] = GameUtil.toFixed16(fields[2] << 16);
              }
              break;
            case 2:
              GameState.objects[GameState.objectCount] = new int[11];
              GameState.objects[GameState.objectCount][0] = GameUtil.toFixedC(fields[1] << 16);
              GameState.objects[GameState.objectCount][1] = GameUtil.toFixed16(fields[2] << 16);
              GameState.objects[GameState.objectCount][3] = fields[3];
              GameState.objects[GameState.objectCount][9] = fields[4];
              GameState.objects[GameState.objectCount][4] = fields[5];
              GameState.objects[GameState.objectCount][10] = fields[6];
              if (GameState.objects[GameState.objectCount][3] == 1) {
                GameState.cupPosition = new int[3];
                GameState.cupPosition[0] = GameState.objects[GameState.objectCount][0];
                GameState.cupPosition[1] = GameState.objects[GameState.objectCount][1];
              }
              GameState.objectCount++;
              break;
            case 3:
              GameState.slopeOriginX = GameUtil.toFixedC(fields[1]);
              GameState.slopeOriginY = GameUtil.toFixed16(fields[2]);
              if (fields[3] + 1 == GameState.slopeColumns && fields[4] + 1 == GameState.slopeRows) {
                GameState.slopeColumns = fields[3] + 1;
                GameState.slopeRows = fields[4] + 1;
              }
              break;
            case 5: {
              int[] point = new int[3];
              point[0] = GameUtil.toFixedC(fields[1] << 16);
              point[1] = GameUtil.toFixed16(fields[2] << 16);
              point[2] = 0;
              points.addElement(point);
              break;
            }
            case 8:
              if (GameState.hazardCount < 10) {
                GameState.hazardRects[GameState.hazardCount << 2] = GameUtil.toFixedC(fields[1] << 16);
                GameState.hazardRects[(GameState.hazardCount << 2) + 1] = GameUtil.toFixed16(fields[2] << 16);
                GameState.hazardRects[(GameState.hazardCount << 2) + 2] = GameUtil.toFixedC(fields[3] << 16);
                GameState.hazardRects[(GameState.hazardCount << 2) + 3] = GameUtil.toFixed16(fields[4] << 16);
                GameState.hazardCount++;
              }
              break;
            default:
              break;
          }
        }
        // Target point 0 is the cup; the others follow in ascending y, since each pass leaves the
        // largest y of 1..i at i.
        GameState.targetPointCount = points.size() + 1;
        GameState.targetPoints = new int[GameState.targetPointCount][];
        for (int i = 1; i < GameState.targetPoints.length; i++) {
          GameState.targetPoints[i] = (int[]) points.elementAt(i - 1);
        }
        for (int i = GameState.targetPointCount - 1; i >= 1; i--) {
          for (int j = i - 1; j >= 1; j--) {
            if (GameState.targetPoints[i][1] < GameState.targetPoints[j][1]) {
              for (int k = 0; k < 3; k++) {
                int swap = GameState.targetPoints[i][k];
                GameState.targetPoints[i][k] = GameState.targetPoints[j][k];
                GameState.targetPoints[j][k] = swap;
              }
            }
          }
        }
        GameState.targetPoints[0] = new int[3];
        GameState.copyVector(GameState.targetPoints[0], GameState.cupPosition);
        // sortObjects puts the objects in y order for findIndexForY; the remaining raw arrays are
        // dropped and the level is marked loaded.
        GameState.objectData = null;
        sortObjects();
        GameState.rawTileHeader = null;
        GameState.tileIndices = null;
        GameState.rawOverlayTiles = null;
        GameState.overlayTiles = null;
        GameState.rawMaskTiles = null;
        GameState.maskTiles = null;
        GameState.mapExtras = null;
        GameState.objectData = null;
        GameState.levelLoaded = true;
        return;
      }
      case 14:
        loadSetResources();
        // On theme 0, odd holes get a special event hole number from randomRange(7, 10); other
        // holes get -1.
        if (GameState.courseTheme[GameState.courseIndex] == 0 && GameState.holeIndex % 2 == 1) {
          GameState.specialEventHole = GameUtil.randomRange(7, 10);
          return;
        }
        GameState.specialEventHole = -1;
        return;
      default:
        return;
    }
  }

  static void paint(Graphics graphics) {
    // Draws the scene by screen mode, then the top bar (not in the menu, state 48), the end prompt
    // and meter in state 56, and the message layer last so it is on top.
    switch (GameState.screenMode) {
      case 0:
        CameraController.paint(graphics);
        break;
      case 1:
        CameraController.drawFrame(graphics);
        break;
      case 2:
        CameraController.drawTerrainGrid(graphics);
        break;
      default:
        break;
    }
    if (GameState.gameState != 48) {
      CameraController.drawTopBar(graphics);
    }
    if (GameState.gameState == 56) {
      drawBlinkingPrompt(graphics);
      drawMeter(graphics);
    }
    GameLogic.drawMessage(graphics);
    GameUtil.noopRender(graphics);
  }

  static void drawAccuracyBar(Graphics graphics, int x, int y) {
    // Accuracy bar at 43..92 px with a centre line. The marker moves 2.5 px per offset unit from
    // the centre, so ±10 reaches ±25 px; in phase 4 it is placed on the power bar's scale instead,
    // and in phase 5 it shows on even blink frames.
    int left = 43;
    int top = 227;
    int width = 50;
    int height = 9;
    graphics.setColor(16777215);
    graphics.drawRect(x + 41, y + 225, 52, 12);
    graphics.setColor(0);
    graphics.drawRect(x + 41 + 1, y + 225 + 1, 50, 10);
    CameraController.drawColorBar(graphics, left + width / 2 + x, top + y, width / 2 - 1, height, -12260354, -16776961);
    CameraController.drawColorBar(graphics, left + width / 2 - width / 2 + x, top + y, width / 2, height, -16776961, -12260354);
    graphics.setColor(-16711936);
    graphics.fillRect(left + width / 2 - 1 + x, top + y, 2, height);
    if (GameState.meterPhase >= 4 && GameState.meterPhase <= 8) {
      int offset = (GameState.meterPhase != 6 && GameState.meterPhase != 5 && GameState.meterPhase != 8) ? GameState.meterAcceleration : GameState.meterValue >> 16;
      if (GameState.meterPhase == 6 || GameState.meterPhase == 4 || GameState.meterPhase == 8 || GameState.meterPhase == 5 && GameState.meterBlink % 2 < 1) {
        int markerX;
        if (GameState.meterPhase == 4) {
          markerX = 94 + (GameState.meterValue >> 16) * 103 / 100;
        } else {
          int shift = offset * width / 20;
          markerX = left + width / 2 + shift;
        }
        GameState.sprites[27].paintFrame(graphics, 1, markerX + x, top + y - 1, 0, 0, 0);
      }
    }
  }

  static void drawMeter(Graphics graphics) {
    int x = 0;
    int y = 0;
    // The whole meter moves down 5 px per slide frame: 35 px at the start of the slide in and 0 at
    // its end, with the slide out running the other way.
    boolean fullView = GameState.screenMode != 2;
    if (GameState.meterPhase == 9) {
      y = GameState.meterSlide * 5;
    } else if (GameState.meterPhase == 10) {
      y = (7 - GameState.meterSlide) * 5;
    }
    drawMeterPanel(graphics, x, y);
    drawMeterLabels(graphics);
  }

  static int clearLowBit(int value) {
    // Keeps bits 1-7: 255 gives 254, 256 gives 0.
    return value & 254;
  }

  static int getSlotTechnique(int slot) {
    // Bits 8-11 of slotStats.
    return GameUtil.bits8(GameState.slotStats[slot]);
  }

  // Bubble sort of the objects by their y coordinate.
  static void sortObjects() {
    // Whole 11-field rows are swapped, so each object's fields stay together.
    for (int i = GameState.objectCount - 1; i >= 0; i--) {
      for (int j = 1; j <= i; j++) {
        if (GameState.objects[j - 1][1] > GameState.objects[j][1]) {
          for (int k = 0; k < 11; k++) {
            int swap = GameState.objects[j - 1][k];
            GameState.objects[j - 1][k] = GameState.objects[j][k];
            GameState.objects[j][k] = swap;
          }
        }
      }
    }
  }

  static int getClubLoft(int club) {
    // Loft in degrees, scaled by a modifier in 1/256 chosen by club kind and slot type (two per
    // type): loft 40 with modifier 320 gives 50.
    short modifier = GameState.clubModifiers[getClubKind(club) + (2 * getSlotType(GameState.currentPlayer))];
    return (GameState.clubLoft[club] * modifier) >> 8;
  }

  static void updateMessageHold() {
    // A key ends the hold at once and sets view 2; the phase saved by enterEndState then resumes.
    if ((GameState.keysPressed & 16416) != 0) {
      GameState.holdDuration = 0L;
      setViewSetting(2);
    }
    updateHoldScreen(0);
    if (GameState.elapsedTime - GameState.holdStart > GameState.holdDuration) {
      GameState.turnPhase = GameState.holdNextPhase;
      GameState.holdDuration = 0L;
      GameState.holding = false;
    }
  }

  public static void updateWaitForAnimation() {
    // Waits for both the timer and the animation; a key ends only the timer.
    if (!isAnimationDone()) {
      continueAnimation();
    }
    GameState.stateTimer--;
    if ((GameState.keysPressed & 16416) != 0) {
      GameLogic.hideMessage();
      GameState.stateTimer = -1;
    }
    if (GameState.stateTimer < 0 && isAnimationDone()) {
      setState(19);
    }
  }

  static boolean isInHazard(int[] position) {
    // Hazard rectangles are 16.16 x, y, width and height with inclusive edges; the green is never
    // a hazard.
    if (isOnGreen(position)) {
      return false;
    }
    for (int i = 0; i < GameState.hazardCount; i++) {
      int left = GameState.hazardRects[i << 2];
      if (position[0] >= left && position[0] <= left + GameState.hazardRects[(i << 2) + 2]) {
        int top = GameState.hazardRects[(i << 2) + 1];
        if (position[1] >= top && position[1] <= top + GameState.hazardRects[(i << 2) + 3]) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean isNearCup(int[] position, int[] velocity) {
    // Near means a squared distance under 294912 in 1/256 units (about 2.1 map units); within
    // 36864 (0.75 units) the velocity is also turned to the cup. In bounceMode 1 or 2 the ball is
    // never near.
    long dx = (GameState.cupPosition[0] - position[0]) >> 8;
    long dy = (GameState.cupPosition[1] - position[1]) >> 8;
    long distanceSq = (dx * dx) + (dy * dy);
    if (GameState.bounceMode > 0) {
      return false;
    }
    if (distanceSq < 294912L) {
      if (distanceSq < 36864L) {
        redirectToCup(position, velocity);
      }
      return true;
    }
    return false;
  }

  static void updateTimedHold() {
    // Key mask 32 held together with any key press cuts the hold short.
    updateHoldTimer(0, -1, false);
    if (GameUtil.isKeyHeld(32) && GameState.keysPressed != 0) {
      GameState.holdDuration = 0L;
    }
  }

  public static void adjustAimDistance() {
    // Puts the aim point at exactly the club's reach from the shot origin along the current aim,
    // or on the cup when on the green and the cup is in reach, then recomputes the target power.
    long reach = scaleClubRange(GameState.currentClub, CameraController.scaleForTerrain(GameState.ballPosition, 100));
    boolean atCup = false;
    if (isOnGreen(GameState.shotOrigin)) {
      long cupDistance = GameUtil.distInt(GameState.shotOrigin, GameState.cupPosition);
      GameState.copyVector(GameState.aimTarget, GameState.cupPosition);
      if (reach >= cupDistance) {
        atCup = true;
      }
    }
    if (!atCup) {
      int angle = GameUtil.angleFixed(GameState.aimTarget[0] - GameState.shotOrigin[0], GameState.aimTarget[1] - GameState.shotOrigin[1]);
      // Offsets from the angle tables; >> 11 rather than the >> 12 used with these tables in
      // collideWithCup doubles the distance.
      long offsetX = (GameUtil.cosTable(angle) * (reach << 16)) >> 11;
      long offsetY = (GameUtil.sinTable(angle) * (reach << 16)) >> 11;
      GameState.aimTarget[0] = GameState.shotOrigin[0] + ((int) offsetX);
      GameState.aimTarget[1] = GameState.shotOrigin[1] - ((int) offsetY);
      long distance = GameUtil.distLong(GameState.shotOrigin, GameState.aimTarget) >> 16;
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
      for (; distance != reach; distance = GameUtil.distLong(GameState.shotOrigin, GameState.aimTarget) >> 16) {
        // Each pass moves 1/16 unit (4096) per axis, outward when short and inward when long.
        int stepX = distance < reach ? signX : -signX;
        int stepY = distance < reach ? signY : -signY;
        offsetX += stepX * 4096;
        offsetY += stepY * 4096;
        GameState.aimTarget[0] = GameState.shotOrigin[0] + ((int) offsetX);
        GameState.aimTarget[1] = GameState.shotOrigin[1] - ((int) offsetY);
      }
    }
    GameState.aimScrollX = 0;
    GameState.aimScrollY = 0;
    updateTargetPower();
  }

  public static void updateSwingRelease() {
    // State 18. While the stroke animation runs, nothing is launched. A mishit (offset beyond ±4)
    // waits for the animation to end, then shows string 152, sets state 13 with shotResult -1, and
    // holds 20 before going two turn phases back. Otherwise the shot is launched when the
    // animation ends, and the replay starts (state 5).
    if (!isAnimationDone()) {
      continueAnimation();
      if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
        return;
      }
    } else if (getAccuracyOffset() < -4 || getAccuracyOffset() > 4) {
      showSwingEffect();
      setViewSetting(5);
      GameLogic.setMessageFont(GameState.boldFont, 7);
      GameLogic.showMessage(GameUtil.getString(152), 160, 120, 3, 7, 102, 20);
      setAddressPose();
      CameraController.centerCameraOnPoint(GameState.ballPosition);
      setState(13);
      GameState.shotResult = -1;
      updateHoldTimer(20, GameState.turnPhase - 2, true);
      GameUtil.playSound(6);
      return;
    }
    if (isAnimationDone()) {
      launchShot();
      CameraController.setViewFrustum(GameUtil.angleFixed(GameState.cupPosition[0] - GameState.shotOrigin[0], GameState.cupPosition[1] - GameState.shotOrigin[1]));
      setState(5);
      if (GameState.screenMode != 2 && !isOnGreen(GameState.ballPosition)) {
        setAddressPose();
        showSwingEffect();
        CameraController.centerCameraOnPoint(GameState.ballPosition);
      } else {
        setGolferPose(9);
      }
    }
  }

  static void setState(int state) {
    GameState.gameState = state;
  }

  public static Sprite getSprite(int index) {
    return GameState.sprites[index];
  }

  static void enterEndState(int duration, int nextPhase) {
    // Parks updateTurn in phase 254 until the duration passes or a key ends it.
    setViewSetting(3);
    GameState.holdStart = GameState.elapsedTime;
    GameState.holdDuration = duration;
    GameState.holdNextPhase = nextPhase;
    GameState.turnPhase = 254;
    GameState.holding = true;
  }

  static int getInitialMeterSpeed() {
    // The power sweep runs at 4 times the accuracy speed.
    return getMeterSpeed() * 4;
  }

  // Binary search for the percentage whose carry reaches the given distance.
  static int findPercentForDistance(int distance) {
    // Same search as findPowerForDistance, on whole carry units. Example with carry 200 on a
    // kind-0 club: distance 50 matches at 50% (200·2500/10000).
    int lowValue = 0;
    int highValue = getClubCarry(GameState.currentClub);
    int low = 0;
    int high = 100;
    while (low < high) {
      if (distance < lowValue || distance > highValue) {
        return -1;
      }
      int mid = (low + high) >> 1;
      int value = scaleClubCarry(GameState.currentClub, mid);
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
    // A press during the last 5 animation frames marks a perfect hit, for humans off the green with
    // an accurate swing.
    if (GameState.actors[0].frameIndex > GameState.actors[0].frames.getAnimFrameCount(GameState.actors[0].sequenceIndex) - 5 && isHuman(GameState.currentPlayer) && !isOnGreen(GameState.shotOrigin) && (GameState.keysPressed & 16416) != 0 && getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
      GameState.perfectHit = true;
    }
    // At the end of the backswing: a sound by club (putters 15, only when accurate; clubs 0-2
    // sound 12; 7-8 sound 13; others 14), a cue (-2) for an accurate full swing within 5% of the
    // target (327680), then state 18.
    if (isAnimationDone()) {
      if (getClubKind(GameState.currentClub) == 1) {
        if (getAccuracyOffset() >= -4 && getAccuracyOffset() <= 4) {
          GameUtil.playSound(15);
        }
      } else if (GameState.currentClub < 0 || GameState.currentClub > 2) {
        if (GameState.currentClub < 7 || GameState.currentClub > 8) {
          GameUtil.playSound(14);
        } else {
          GameUtil.playSound(13);
        }
      } else {
        GameUtil.playSound(12);
      }
      if (!isOnGreen(GameState.shotOrigin) && GameState.shotResult != 2 && GameState.shotResult != 1 && GameUtil.abs(GameState.shotPower - GameState.targetPower) < 327680 && GameUtil.abs(GameState.accuracyOffset) < 4) {
        GameUtil.queueSound(-2);
      }
      setState(18);
      if (GameState.screenMode == 2) {
        GameState.redrawNeeded = true;
      }
      if (GameState.perfectHit) {
        GameState.perfectShotShown = true;
      }
    }
  }

  static String stripFirstWord(String text) {
    // Text after the first space: 'Par 4' gives '4', and text with no space is returned whole.
    int space = text.indexOf(" ");
    return space >= 0 ? text.substring(space + 1, text.length()) : text;
  }

  static void snapToGround(int[] position) {
    position[2] = getHeightAt(position);
  }

  static int getClubBackspin(int club) {
    // The club's backspin table value.
    short modifier = GameState.clubModifiers[getClubKind(club) + (2 * getSlotType(GameState.currentPlayer))];
    return GameState.clubBackspin[club] * 256 >> 8;
  }

  static int currentClub() {
    return GameState.currentClub;
  }

  static void setCurrentPlayer(int slot) {
    GameState.currentPlayer = slot;
  }

  static void setPower(int power) {
    GameState.shotPower = power;
  }

  // The club's kind: 1 for the putters (clubs 9 and 10), otherwise 0.
  static int stateOf(int club) {
    return getClubKind(club);
  }

  // Turn start: the distance-to-pin prompt, worded as GameLogic.beginAiming words it.
  static void prepareTurn() {
    GameLogic.setMessageFont(GameState.smallFont, 0);
    GameLogic.showMessage(new StringBuffer().append(GameUtil.makeCharString(5)).append(GameView.formatCostLabel(CameraController.computeHalfDistance(GameState.ballPosition, GameState.cupPosition))).append(GameUtil.makeCharString(6)).append(" ").append(GameUtil.getString(2)).toString(), 160, 5, 17, 7, 104, 40);
  }

  // The aim set-up ends with the shot modifiers cleared, as at the start of each turn.
  static void finishAim() {
    GameState.accuracyOffset = 0;
    GameState.spinAmount = 0;
    GameState.curveAmount = 0;
  }

  // Aim keys are taken until the power is locked.
  static boolean canProcessInput() {
    return isPowerPhase();
  }

  // Per-frame 3-D camera: it looks along the aim from behind the ball. When the engine asks for a
  // new view (redrawNeeded: a new turn, hole or screen mode) or the aim has turned to the
  // panorama's edge, the panorama is built again along the aim: the sky above row 112
  // (GameLogic.drawBackground) and the ground strips (renderMapView), which paint composes next.
  static void updateAimView() {
    if (GameState.redrawNeeded || GameUtil.abs(GameState.aimOffset) >= 160) {
      GameState.redrawNeeded = false;
      GameState.aimBaseAngle = GameState.aimAngle;
      GameState.aimOffset = 0;
      GameLogic.drawBackground(GameState.stripBufferLeft, 112);
      CameraController.renderMapView();
      GameState.mapDirty = true;
    }
    CameraController.setViewFrustum(GameState.aimAngle);
  }

  static boolean isAiming() {
    return GameState.gameState == 0;
  }

  // The next camera update recomputes the view from the aim point, and the next turn phase 1
  // sets the turn up again (updateTurn).
  static void resetCamera() {
    GameState.aimDirty = true;
    GameState.redrawNeeded = true;
    GameState.turnStarted = false;
  }

  static void setViewSetting(int setting) {
    GameState.viewSetting = setting;
  }

  static void setFocus(int setting) {
    setViewSetting(setting);
  }

  // The aim line is tested against objects only while aiming (state 0).
  static boolean isModeActive(int mode) {
    return mode == 0;
  }

  // Mode 1 is the shot replay, which the caller has just entered.
  static boolean canStartMode(int mode) {
    return mode == 1;
  }

  // The replay starts from the first trail point at normal speed.
  static void startMode() {
    GameState.replayStep = 0;
    GameState.replaySpeed = 1;
  }

  // Feature 1 is vibration, offered only where the device can vibrate.
  static boolean hasFeature(int feature) {
    return feature == 1 && Display.getDisplay(GloftPG09.getInstance()).vibrate(0);
  }

  // A slot may shoot while it plays (type 10 is an empty slot) and has not finished the hole.
  static boolean canShoot(int player) {
    return !GameUtil.hasFlag28(player) && GameUtil.maskBits(player) != 10;
  }

  static boolean isCursorBlinkOn() {
    return GameUtil.getCounter() % 20 < 10;
  }

  static boolean isOverlayHidden() {
    return isAiming();
  }

  static void updateCamera() {
    updateAimView();
  }

  // Clubs of kind 1 (the putters) keep the ball on the ground.
  static boolean isStraightClub(int club) {
    return getClubKind(club) == 1;
  }

  // Every sprite sheet is loaded at start-up (GameUtil.loadLevelStage); a hole makes only its
  // animations: the player's character (setPlayerAnimation), the wind arrow (drawWind) and the
  // title box of the play screen (CameraController.drawTitleBar), on the golfer sheet drawPlayer
  // uses, the sheet of the actor slots 1-11 and the HUD sheet.
  static void loadSceneSprites() {
    GameState.playerAnimator = new Cursor(GameState.sprites[17], 0, 0, null);
    GameState.windIndicator = new Cursor(GameState.sprites[20], 0, 0, null);
    GameState.titleBox = new Cursor(GameState.sprites[19], 0, 0, null);
  }

  // CameraController.initMapBuffers finishes its work before it returns.
  static boolean isScenePrepared() {
    return true;
  }

  // The camera follows within each frame, so it never lags behind the ball.
  static boolean isCameraSettled() {
    return true;
  }

  // This build has no opponent intro card; play goes straight on to aiming.
  static void showOpponentIntro(int opponent) {
  }

  static void updateOpponentIntro() {
    setState(0);
  }

  // No counterpart exists for the effects below; they draw and play nothing in this build.
  static void onObjectHit(int type) {
  }

  static void showSwingEffect() {
  }

  static void skipAnimation() {
  }

  static void updateBallTrail() {
  }

  static void updateHoldScreen(int param) {
  }

  static void updateOverview() {
  }

  static void updateOverviewCamera() {
  }

  static void drawMeterLabels(Graphics graphics) {
  }

  static int getPlayerScore(int slot) {
    return GameState.totalScores[slot];
  }

  static void refreshBall() {
    snapToGround(GameState.ballPosition);
  }

  // Results 1 and 2 are the penalty shots, which send the ball back.
  static boolean isBallSafe(int player) {
    return GameState.shotResult != 1 && GameState.shotResult != 2;
  }

  // Shot-end dialog for a code, opened as updateBallFlight opens it; -1 closes it.
  static void showMessage(int value) {
    if (value < 0) {
      CameraController.clearDialog();
      return;
    }
    CameraController.showMessage(null, null, value, 120, 0, true, 30);
  }

  static boolean isOutOfBounds(int[] position) {
    return !isInsideMap(position);
  }

  static void setClubTierFor(int club) {
    GameState.clubTier = getTierFor(club);
  }

  static boolean hasMarker(int player) {
    return isHuman(player);
  }

  static boolean isPointerActive() {
    return isCursorBlinkOn();
  }

  // The shot simulation, driving the step methods (integrateFlight, integrateRoll,
  // collideWithCup, collideWithObjects; startBounce runs inside integrateFlight). It flies the
  // ball from origin along angle (4096 per turn, x = cos, y = -sin) and rolls it out, one trail
  // point per step (seconds in 16.16; the callers pass 9829, about 0.15). It returns what
  // updateBallFlight reads: 0 at rest (or at the first landing with carryOnly), 1 out of bounds, 2
  // in the water, 3 in the cup. The flags as the callers use them: wind applies the wind; carryOnly
  // stops after the first landing, where updateBallFlight adds spin and curve and resumes; noObjects
  // flies through the objects (the club-reach probe); cupTest lets the ball drop or lip out; record
  // keeps the replay marks (replay start, object-hit events, bounce sound, landing step); resume
  // goes on from the ball state the last run left. Power is a club percent: the carry is the club's
  // carry table at that percent (scaleClubCarry), in range units of half a map unit.
  static int simulateShot(int kind, int club, int power, int[] origin, int angle, boolean wind, boolean carryOnly, boolean noObjects, boolean cupTest, boolean record, boolean resume, int step) {
    // The simulation writes the shared ball state (simPosition, ballVelocity), which
    // updateBallFlight and a resumed run read afterwards.
    int[] position = GameState.simPosition;
    int[] velocity = GameState.ballVelocity;
    int[] spin = new int[3];
    int[] windForce = new int[3];
    int[] normal = new int[3];
    int[] previous = new int[3];
    int[] hit = new int[10];
    // Backspin along x only; integrateFlight uses just its length, scaled by the lie factor.
    GameUtil.setVec3(spin, GameUtil.mulFixed16(getClubBackspin(club) << 16, getLieSpinFactor(false)), 0, 0);
    if (wind) {
      GameUtil.setVec3(windForce, GameUtil.cosDeg(GameState.windDirection) * GameState.windSpeed, -GameUtil.sinDeg(GameState.windDirection) * GameState.windSpeed, 0);
    }
    clearTrail();
    // cupHitStep stays at Integer.MAX_VALUE until collideWithCup sets it.
    GameState.cupHitStep = Integer.MAX_VALUE;
    if (record) {
      GameState.replayStep = 0;
      GameState.eventCount = 0;
      GameState.bounceSoundStep = -1;
      GameState.landingStep = -1;
      GameState.landingReaction = -2;
    }
    if (!resume) {
      GameUtil.setVec3(position, origin[0], origin[1], getHeightAt(origin));
      GameState.cupState = 0;
      GameState.rimHitCount = 0;
      GameState.bounceCount = 0;
      GameState.bouncePending = false;
      GameState.hitObjectMask = 0;
      GameState.spinTimer = 0;
      // Twice the club's carry: map units from range units.
      int distance = 2 * scaleClubCarry(club, power);
      // Unit direction from the angle tables, lifted 4 bits to the scale mulFixed16 expects.
      int dirX = GameUtil.cosTable(angle) << 4;
      int dirY = -GameUtil.sinTable(angle) << 4;
      if (kind == 1) {
        // A putt rolls from the start. Under the drag f the ball runs v / f, so v = distance * f.
        int speed = distance * rollFriction(getTerrainAtPosition(position));
        GameUtil.setVec3(velocity, GameUtil.mulFixed16(dirX, speed), GameUtil.mulFixed16(dirY, speed), 0);
        GameState.cupState = 1;
        GameState.copyVector(GameState.initialVelocity, velocity);
      } else {
        // The speed that carries the distance in a vacuum at the club's loft (degrees),
        // v * v = d * g / sin 2a, then corrected twice by the flight model's own carry.
        int loft = getClubLoft(club);
        int lift = GameUtil.sinDeg(2 * loft);
        if (lift < 1) {
          lift = 1;
        }
        // Kept in 16.16 throughout: distance << 16 times g, divided by sin 2a, shifted again
        // before the integer square root.
        int speed = (int) GameUtil.isqrtLong(((long) distance << 16) * 2108555L / lift << 16);
        int horizontal = GameUtil.mulFixed16(speed, GameUtil.cosDeg(loft));
        GameUtil.setVec3(velocity, GameUtil.mulFixed16(dirX, horizontal), GameUtil.mulFixed16(dirY, horizontal), GameUtil.mulFixed16(speed, GameUtil.sinDeg(loft)));
        // Carry grows with the square of speed, so scaling by √(distance / carry) corrects it.
        // Example: a carry of 90% of the goal scales the velocity by about 1.054.
        for (int i = 0; i < 2; i++) {
          GameState.apexStep = -1;
          int carry = measureCarry(velocity, spin, step);
          if (carry > 0) {
            GameUtil.scaleVec(velocity, (int) GameUtil.isqrtLong(((long) distance << 32) / carry << 16));
          }
        }
        GameState.apexStep = -1;
      }
    }
    addTrailPoint(position[0], position[1], position[2]);
    int result = -1;
    // Runs until there is a result or the trail is full; a full trail counts as at rest.
    while (result < 0 && GameState.trailLength < GameState.trail.length) {
      GameState.copyVector(previous, position);
      // cupState 0 flies, 1 rolls, 2 is in the cup.
      if (GameState.cupState == 0) {
        integrateFlight(spin, windForce, velocity, position, GameState.simAcceleration, step);
        if (GameState.cupState == 1) {
          // startBounce has just put the ball on the ground; integrateRoll's stop rule compares
          // the run with this direction.
          GameState.copyVector(GameState.initialVelocity, velocity);
        }
        if (!noObjects) {
          collideWithObjects(previous, position, hit);
          // Event 3, an object hit, makes the replay drop the spin and curve at this step.
          if (record && hit[0] == 1 && hit[1] >= 0 && GameState.eventCount < GameState.events.length >> 1) {
            GameState.events[GameState.eventCount << 1] = GameState.trailLength;
            GameState.events[(GameState.eventCount << 1) + 1] = 3;
            GameState.eventCount++;
          }
        }
        int ground = getHeightAt(position);
        // Ground contact during flight: water or out of bounds ends the shot.
        if (position[2] <= ground) {
          position[2] = ground;
          if (GameState.cupState == 0) {
            result = penaltyAt(position);
            if (result < 0) {
              if (GameState.bounceCount == 0 && record) {
                GameState.landingStep = GameState.trailLength;
                GameState.bounceSoundStep = GameState.trailLength;
              }
              // The ground gives back 1/5 of the fall and 1/2 of the run (a full shot then ends
              // near the club's range table); integrateFlight turns the ball to rolling once a
              // bounce is low enough or after the fifth.
              velocity[0] = velocity[0] / 2;
              velocity[1] = velocity[1] / 2;
              velocity[2] = -velocity[2] / 5;
              if (GameState.bounceCount == 0 && carryOnly) {
                result = 0;
              }
              GameState.bounceCount++;
              GameState.bouncePending = true;
            }
          }
        }
      } else {
        int terrain = getTerrainAtPosition(position);
        // Only the green lets a slow ball follow its slope (see integrateRoll).
        GameState.surfaceContact = terrain == 2 ? 1 : 0;
        getSlopeNormal(normal, position[0], position[1]);
        integrateRoll(spin, velocity, position, GameState.simAcceleration, normal, step, rollFriction(terrain));
        snapToGround(position);
        if (!noObjects) {
          collideWithObjects(previous, position, hit);
        }
        if (cupTest) {
          collideWithCup(velocity, velocity, position, previous, GameState.simAcceleration, step);
        }
        // In the cup the ball sits on the centre and the shot ends holed.
        if (GameState.cupState == 2) {
          position[0] = GameState.cupPosition[0];
          position[1] = GameState.cupPosition[1];
          result = 3;
        } else {
          result = penaltyAt(position);
          // The ball is at rest when both horizontal speeds are under 4096 (1/16 unit per second).
          if (result < 0 && GameUtil.abs(velocity[0]) < 4096 && GameUtil.abs(velocity[1]) < 4096) {
            result = 0;
          }
        }
      }
      addTrailPoint(position[0], position[1], position[2]);
    }
    if (result < 0) {
      result = 0;
    }
    // Distance is halved into range units; a resumed run measures from the shot origin, not from
    // the landing.
    GameState.shotDistance = GameUtil.distInt(resume ? GameState.shotOrigin : origin, position) >> 1;
    return result;
  }

  // The carry (16.16) of a launch velocity over flat ground without wind: the flight model's own
  // answer, which simulateShot uses to set the launch speed.
  static int measureCarry(int[] launch, int[] spin, int step) {
    // Flies up to 400 steps from (0, 0, 0) until the ball drops to height 0 or below (the first
    // step always runs); the carry is the horizontal distance reached.
    int[] position = new int[3];
    int[] velocity = new int[3];
    int[] acceleration = new int[3];
    int[] noWind = new int[3];
    GameState.copyVector(velocity, launch);
    for (int i = 0; i < 400 && (i == 0 || position[2] > 0); i++) {
      integrateFlight(spin, noWind, velocity, position, acceleration, step);
    }
    return (int) GameUtil.isqrtLong((long) position[0] * position[0] + (long) position[1] * position[1]);
  }

  // 1 off the map or on an out-of-bounds code (bit 4), 2 in the water (terrain 4), else -1.
  static int penaltyAt(int[] position) {
    int terrain = getTerrainAtPosition(position);
    return !isInsideMap(position) || isOutOfBoundsTerrain(terrain) ? 1 : terrain == 4 ? 2 : -1;
  }

  // Rolling drag per second (16.16) by terrain: the green runs freest, fairway and tee (0, 1)
  // next, the rest (rough, sand) holds the ball.
  static int rollFriction(int terrain) {
    return terrain == 2 ? 32768 : terrain <= 1 ? 65536 : 196608;
  }

  // A trail point (16.16) is covered where water (terrain 4) hides the ball; addTrailPoint keeps
  // the latest run of such points.
  static boolean isCoveredAt(int x, int y) {
    return getTerrainAt(x >> 16, y >> 16) == 4;
  }

  // isOnGreen's test. Its callers use it for the green (terrain 2): only the putters there, the
  // putting meter, the flagstick not hit when putting.
  static boolean isGreenAt(int x, int y) {
    return getTerrainAt(x >> 16, y >> 16) == 2;
  }

  // Terrain of a pixel in a cell with an overlay tile. No table gives the overlay modules a
  // terrain (the /m pack holds one per ground module only), so this is -1 and getTileAt keeps the
  // base tile's terrain.
  static int subTileTerrain(int x, int y, int cell) {
    return -1;
  }

  // The swing meter at an offset: club box, accuracy bar and power bar, left to right.
  static void drawMeterPanel(Graphics graphics, int x, int y) {
    drawClubBox(graphics, x, y);
    drawAccuracyBar(graphics, x, y);
    drawPowerBar(graphics, x, y);
  }

  // A turn opens with the view off (screen mode -1, updateTurn) while the distance to the pin
  // shows; aimDelay frames later the view comes back and the swing meter slides in. As when
  // aiming begins in CameraController.startAiming, the direction of the cup is taken: the aim
  // turns within reach of it (GameLogic.isAimOutsideRange).
  static void updateAimDelay() {
    if (GameState.gameState == 0 && --GameState.aimDelay <= 0) {
      GameState.targetAngle = GameUtil.angleFixed(GameState.cupPosition[0] - GameState.ballPosition[0], GameState.cupPosition[1] - GameState.ballPosition[1]);
      setScreenMode(0);
      slideMeterIn();
    }
  }

  // The opponent's key on the swing meter: it stops the power at its target (up to 3% short)
  // and the accuracy near the middle. With its last stop it makes its shot's path, as
  // launchShot does for the player (updateBallFlight plays it back).
  static boolean isOpponentPress() {
    boolean powerPhase = isPowerPhase();
    // Example: with a target of 60%, the power stops once the meter reaches somewhere from 57% to
    // 60%; accuracy stops only in phase 6 within ±3.
    if (powerPhase ? GameState.meterValue < GameState.targetPower - GameUtil.randomRange(0, 3 << 16) : GameState.meterPhase != 6 || GameUtil.abs(GameState.meterValue) > 3 << 16) {
      return false;
    }
    if (powerPhase) {
      GameState.shotPower = GameState.meterValue;
      if (!isOnGreen(GameState.ballPosition)) {
        return true;
      }
    }
    // The shot is simulated at the accuracy stop, or at the power stop on the green, where
    // accuracy is skipped.
    int power = findPowerForDistance(GameState.shotPower * getClubRange(GameState.currentClub) / 100);
    GameState.airborne = getClubKind(GameState.currentClub) != 1;
    GameState.shotResult = simulateShotTowards(getClubKind(GameState.currentClub), GameState.currentClub, power, GameState.ballPosition, GameState.aimTarget, true, GameState.airborne, false, true, true, false, 9829);
    return true;
  }

  // The hand-over at the end of a shot (updateTurn phase 5). The next player is chosen when the
  // next turn starts (phase 1: switchPending, nextPlayer), after the ball's new lie is taken as
  // the shot origin, so nothing is left to do here.
  static void rotateTurn() {
  }
}
