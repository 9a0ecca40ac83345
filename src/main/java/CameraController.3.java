import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CameraController {

	public static void compactTileTable(short[] table) {
		Hashtable hashtable = new Hashtable();
		int num = 0;
		int originalCount = table.length;
		int size = Game.mapWidth * Game.mapHeight;

		for (int j = 0; j < size; j++) {
			int num5 = Game.tileSourceIds[j] & 0xffff;

			if (num5 != 65535) {
				int num2 = Game.tileIndices[j] & 255;

				if (num2 != 255) {
					// Four 2-bit fields per byte, first tile in the top bits: tile 5 reads byte 1
					// shifted right by 4.
					int num3 = Game.tileFlips[j >> 2] >> 6 - ((j & 3) << 1) & 3;
					int num4 = Game.tileRotations[j >> 2] >> 6 - ((j & 3) << 1) & 3;
					// rotation, flip, source tile and original index packed into one key
					Integer key = new Integer(num4 << 30 | num3 << 28 | (num5 & 0xffff) << 14 | num2 & 0xffff);

					if (!hashtable.containsKey(key)) {
						// New indices follow the existing ones, one per distinct key, so repeated
						// combinations share one variant.
						int newIndex = originalCount + num;
						hashtable.put(key, new Integer(newIndex & 0xffff));
						// Only the low 8 bits are stored; readers treat 255 as no tile.
						Game.tileIndices[j] = (byte) newIndex;
						num++;
					} else {
						Integer integer = (Integer) hashtable.get(key);
						Game.tileIndices[j] = (byte) (integer.intValue() & 0xffff);
					}

					// Game.usedSources and its counter are not reset here, so distinct source and
					// rotation pairs accumulate across calls.
					Integer sourceKey = new Integer(num4 << 30 | num5 & 0xffff);

					if (!Game.usedSources.containsKey(sourceKey)) {
						Game.usedSources.put(sourceKey, new Integer(Game.usedSourceCount & 0xffff));
						Game.usedSourceCount++;
					}
				}
			}
		}

		World.resizeTileTable(table, num + originalCount);
		byte[] array = new byte[originalCount + num];
		System.arraycopy(Game.tileAttributes, 0, array, 0, Game.tileAttributes.length);
		Enumeration enumeration = hashtable.keys();

		// Hashtable order is unspecified, but each entry writes only its own slot, so order does
		// not matter.
		while (enumeration.hasMoreElements()) {
			Integer integer2 = (Integer) enumeration.nextElement();
			Integer integer3 = (Integer) hashtable.get(integer2);
			// Decodes the key layout built above: rotation in bits 30-31, flip in 28-29, source in
			// 14-27, original index in 0-13.
			int num6 = integer2.intValue() >> 30 & 3;
			int num7 = integer2.intValue() >> 28 & 3;
			int num8 = integer2.intValue() >> 14 & 0x3fff;
			int num9 = integer2.intValue() & 0x3fff;
			int num10 = integer3.intValue() & 0xffff;
			buildTileVariant(Game.tileSet, (short) num9, Game.sourceImages[num8], num10, num7, num6);
			// A variant inherits the attributes of the tile it was built from.
			array[num10] = Game.tileAttributes[num9];
		}

		Game.tileAttributes = array;
		// Rebuilt once, after every variant is in place.
		Game.tileSet.rebuild();
	}

	static void drawObjects(Graphics graphics, int ofsX, int ofsY, int screenStartX, int screenStartY, int screenWidth, int screenHeight) {
		// Positions are 16.16; the band reaches 120 pixels past each screen edge so partly visible
		// sprites still draw. The index range holds only if Game.objects is ordered by y.
		int startIndex = World.firstObjectAtY(screenStartY - 120 << 16);
		int count = World.firstObjectAtY(screenStartY + screenHeight + 120 << 16);
		int num5 = screenStartX - 120;
		int maxX = screenStartX + screenWidth + 120;
		int num8 = ofsX - Util.toScreenX(screenStartX);
		int num11 = ofsY - Util.toScreenY(screenStartY);

		for (int i = startIndex; i < count; i++) {
			if ((Game.objects[i][4] & 1) != 0 && Game.objects[i][3] != 31) {
				int num13 = Game.objects[i][0] >> 16;
				int num14 = Game.objects[i][1] >> 16;

				if (num5 <= num13 && num13 <= maxX) {
					int itemID = Game.objects[i][3];
					Sprite object_ = World.getObjectSprite(itemID);
					int indexInSpriteset;

					// Type 1 always uses frame 29, from sprite 32 when the course light level is
					// 0.
					if (itemID == 1) {
						if (Game.lightLevels[Game.courseIndex] == 0) {
							object_ = World.getObjectSprite(32);
						}

						indexInSpriteset = 29;
					} else {
						indexInSpriteset = Game.objects[i][9];
					}

					if (indexInSpriteset >= 0 && object_ != null) {
						object_.draw(graphics, indexInSpriteset, Util.toScreenX(num13) + num8, Util.toScreenY(num14) + num11, Game.objects[i][10], 0, 0);

						// translucent second frame drawn over the object
						if (itemID == 0 || itemID == 1) {
							int num17 = 100;

							if (itemID == 1) {
								indexInSpriteset += 1;
								num17 = 70;
							} else {
								indexInSpriteset += 15;
								num17 = 40;
							}

							if (Game.lightLevels[Game.courseIndex] == 0) {
								num17 -= 20;
							}

							object_.beginAlpha();
							// Gives 178 for type 1 and 102 for type 0, each 20 points lower when
							// the light level is 0.
							object_.setAlpha(255 * num17 / 100);
							object_.draw(graphics, indexInSpriteset, Util.toScreenX(num13) + num8, Util.toScreenY(num14) + num11, 0, 0, Game.objects[i][10]);
							object_.endAlpha();
						}
					}
				}
			}
		}
	}

	public static void drawTileLayer(Graphics graphics, int index, int screenX, int screenY) {
		if (Game.layerMode == 1) {
			if (index < 0 || index >= Game.tileIndices.length) {
				return;
			}

			int tileIndex = Game.tileIndices[index] & 255;

			// 255 marks no base tile; 65535 marks no overlay.
			if (tileIndex != 255) {
				int num2 = Game.tileFlips[index >> 2] >> 6 - ((index & 3) << 1) & 3;
				Game.tileSet.drawTile(graphics, tileIndex, screenX, screenY, num2);
			}

			int tileIndex2 = Game.overlayIndices[index] & 0xffff;

			if (tileIndex2 != 65535) {
				int num3 = 0;

				// Overlay tiles beyond overlayDefs are drawn without flip.
				if (tileIndex2 < Game.overlayDefs.length) {
					num3 = Game.overlayFlips[index >> 2] >> 6 - ((index & 3) << 1) & 3;
				}

				Game.overlaySet.drawTile(graphics, tileIndex2, screenX, screenY, num3);
			}
		}
	}

	static void drawTopBar(Graphics graphics) {
		boolean flag = Util.isMenuState(Game.state);

		if (flag || Game.demoMode != 0 || !World.isPlayerActive(Game.currentPlayer) || Util.isComputerPlayer(Game.currentPlayer) || isLocked() || !isNotPaused()) {
			return;
		}

		Game.hudOffsetX = 1;
		Game.font.setPalette(0);
		int num = 1 + Game.hudOffsetX;
		int num2 = 2;
		graphics.setColor(13640760);
		graphics.fillRect(num, num2, 22, 13);
		Game.sprites[19].draw(graphics, 62, num + 5, num2 + 6, 0, 0, 0);

		Game.font.drawString(graphics, "" + (Game.currentHole + 1), num + 16, num2 + 6, 3);
		num += 22;
		graphics.setColor(2267679);
		graphics.fillRect(num, num2, 48, 13);
		Game.font.drawString(graphics, World.formatScore(World.getPlayerScore(Game.currentPlayer)), num + 24, num2 + 6 + 0, 3);
		graphics.setColor(0);
		graphics.fillRect(num, num2, 1, 13);
		num += 48;
		graphics.setColor(6119005);
		graphics.fillRect(num, num2, 20, 13);
		Game.font.drawString(graphics, Hud.getStatusText(0), num + 10, num2 + 6, 3);
		graphics.setColor(0);
		graphics.fillRect(num, num2, 1, 13);

		num = 1 + Game.hudOffsetX;
		num2 += 13;
		graphics.setColor(6863888);
		graphics.fillRect(num, num2, 90, 13);
		Game.font.drawString(graphics, Util.getText(162) + " " + (Game.strokeCount + 1), num + 2, num2 + 6, 6);
		Game.font.drawString(graphics, Util.getText(163) + " " + World.getPar(Game.currentHole), num + 90 - 2, num2 + 6, 10);
		graphics.setColor(0);
		graphics.fillRect(num, num2, 90, 1);
		graphics.setColor(0);
		// drawRect covers one pixel more each way, so 89 by 25 outlines the full 90 by 26 area of
		// both rows.
		graphics.drawRect(1 + Game.hudOffsetX, 2, 89, 25);
	}

	// Scrolls the tile view by whole tiles when possible, otherwise redraws the full 21x16 view
	static void scrollViewport(int targetX, int targetY) {
		int mapWidth = Game.mapWidth;
		int mapHeight = Game.mapHeight;
		boolean flag = Game.viewportInvalid;

		if (!flag) {
			// The view is 21 by 16 tiles of 16 pixels; viewWrapX/Y mark where it wraps, so a
			// scroll redraws only the exposed strip.
			int i = targetX - (Game.viewTileX << 4);

			if (i < 0) {
				// Rounds up to whole tiles: i = -20 gives (20+15)>>4 = 2.
				int num4 = (-i + 15) >> 4;

				// A jump of a full view width or more redraws everything instead.
				if (num4 >= 21) {
					flag = true;
				} else {
					Game.viewTileX -= num4;
					Game.viewWrapX -= num4;

					if (Game.viewWrapX < 0) {
						Game.viewWrapX += 21;
					}

					drawScrolledLayer(Game.viewTileX, Game.viewTileY, num4, 16);
				}
			} else if (i > 16) {
				// Scrolls right only once the target is more than one tile past the left edge; i =
				// 40 gives 2 tiles.
				int num5 = (i - 1) >> 4;

				if (num5 >= 21) {
					flag = true;
				} else {
					if (Game.viewTileX + 21 + num5 > mapWidth) {
						num5 = mapWidth - 21 - Game.viewTileX;
					}

					Game.viewTileX += num5;
					Game.viewWrapX += num5;

					if (Game.viewWrapX >= 21) {
						Game.viewWrapX -= 21;
					}

					drawScrolledLayer(Game.viewTileX + 21 - num5, Game.viewTileY, num5, 16);
				}
			}
		}

		if (!flag) {
			int j = targetY - (Game.viewTileY << 4);

			if (j < 0) {
				int num7 = (-j + 15) >> 4;

				if (num7 >= 16) {
					flag = true;
				} else {
					Game.viewTileY -= num7;
					Game.viewWrapY -= num7;

					if (Game.viewWrapY < 0) {
						Game.viewWrapY += 16;
					}

					drawScrolledLayer(Game.viewTileX, Game.viewTileY, 21, num7);
				}
			} else if (j > 42) {
				// Scrolls down only past 42 pixels; j = 50 gives (50-17)>>4 = 2 rows.
				int num8 = (j - 17) >> 4;

				if (num8 >= 16) {
					flag = true;
				} else {
					if (Game.viewTileY + 16 + num8 > mapHeight) {
						num8 = mapHeight - 16 - Game.viewTileY;
					}

					Game.viewTileY += num8;
					Game.viewWrapY += num8;

					if (Game.viewWrapY >= 16) {
						Game.viewWrapY -= 16;
					}

					drawScrolledLayer(Game.viewTileX, Game.viewTileY + 16 - num8, 21, num8);
				}
			}
		}

		if (flag) {
			Game.viewTileX = targetX >> 4;
			Game.viewTileY = targetY >> 4;
			Game.viewWrapX = 0;
			Game.viewWrapY = 0;

			if (Game.viewTileX > mapWidth - 21) {
				// Past the map's right or bottom edge the view is pinned and the excess goes into
				// the wrap offset, which fixedView then discards.
				Game.viewWrapX = Game.viewTileX - (mapWidth - 21);
				Game.viewTileX = mapWidth - 21;
			}

			if (Game.viewTileY > mapHeight - 16) {
				Game.viewWrapY = Game.viewTileY - (mapHeight - 16);
				Game.viewTileY = mapHeight - 16;
			}

			if (Game.fixedView) {
				Game.viewWrapX = 0;
				Game.viewWrapY = 0;
			}

			// A negative viewTileY, from a target above the map or a map under 16 rows, draws only
			// 16 + viewTileY rows from row 0.
			if (Game.viewTileY < 0) {
				int num10 = 16 + Game.viewTileY;
				drawScrolledLayer(Game.viewTileX, 0, 21, num10);
			} else {
				drawScrolledLayer(Game.viewTileX, Game.viewTileY, 21, 16);
			}
		}

		// Runs on every path, so the next call scrolls relative to this target.
		Game.viewportInvalid = false;
		Game.viewTargetX = targetX;
		Game.viewTargetY = targetY;
	}

	public static int computeHalfDistance(int[] a, int[] b) {
		return Util.distance(a, b) >> 1;
	}

	static void clampMapOffset() {
		boolean flag = false;

		if (Game.aimPoint[0] < 0) {
			Game.aimPoint[0] = 0;
			flag = true;
		}

		if (Game.aimPoint[1] < 0) {
			Game.aimPoint[1] = 0;
			flag = true;
		}

		// worldWidth is 16.16, so the upper clamp leaves the point one whole unit inside the edge.
		if (Game.aimPoint[0] >= Game.worldWidth) {
			Game.aimPoint[0] = Game.worldWidth - 1 * 65536;
			flag = true;
		}

		if (Game.aimPoint[1] >= Game.worldHeight) {
			Game.aimPoint[1] = Game.worldHeight - 1 * 65536;
			flag = true;
		}

		// Speed is zeroed and distance recomputed only when a clamp happened.
		if (flag) {
			Game.aimSpeedX = 0;
			Game.aimSpeedY = 0;
			Game.aimDistance = computeAimDistance(Game.ballPos, Game.aimPoint);
		}
	}

	static boolean isLocked() {
		return Game.lockState != 0;
	}

	public static int getScaledValue(int num) {
		return World.fixedMul(num, scaleForTerrain(Game.ballPos, 100));
	}

	static boolean isNotPaused() {
		return !Game.paused;
	}

	static int getTintColor(int screenOffset) {
		// Every result has alpha 0x80; offsets within 4 or beyond 40 get fixed colours, those
		// between scale with the offset.
		if (Util.abs(screenOffset) < 5) {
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
		Util.setRect(Game.clipRect, x, y, w, h);
	}

	static void noOp() {}

	static void drawBarAt(Graphics graphics, int x, int y, int color) {
		if (x > 100 + Game.upgradeLevel * 10) {
			x = 100 + Game.upgradeLevel * 10;
		}

		// Integer division gives 3-pixel steps per 10 units: x 100 gives 27, x 130 gives 18.
		Game.powerBarOffset = 27 - (x - 100) / 10 * 3;
		drawCenteredSprite(graphics, Game.powerBarOffset + Game.barBaseX, y, color);
	}

	static void drawLineWithColor(Image source, Graphics graphics, int x, int y, int param1, int param2, int drawCall) {
		Util.setColor(graphics, param2);
		graphics.drawLine(x, y, x + param1, y);
	}

	public static void resetCounter() {
		Game.runCount = 0;
	}

	static void drawCursorHint(Graphics graphics) {
		if (Game.screenId == 4 && !Hud.isVisible()) {
			return;
		}

		Sprite sp = Game.sprites[19];
		int num = sp.getFrameWidth(0);
		int num2 = 240 - sp.getFrameHeight(0) - 1;

		// bob the hint up and down
		if (Util.getTicks() % 16 < 8) {
			num2--;
		}

		sp.draw(graphics, 0, num + 0, num2, 0, 0, 0);
		Hud.drawLabel(graphics, Game.hintText, 1 + num - 40, 234);
	}

	static void handleInput() {
		if (Game.cheatsEnabled && (Game.keysPressed & 512) != 0) {
			Util.setVector(Game.ballPos, Game.aimPoint[0], Game.aimPoint[1], 0);

			Game.copyVector(Game.lastBallPos, Game.ballPos);
			World.refreshBall();

			Game.aimAngle = Util.atan2(Game.aimPoint[0] - Game.ballPos[0], Game.aimPoint[1] - Game.ballPos[1]);
			Game.holeAngle = Util.atan2(Game.holePos[0] - Game.ballPos[0], Game.holePos[1] - Game.ballPos[1]);
			Game.aimSpeedX = 0;
			Game.aimSpeedY = 0;
			Game.viewDirty = true;
		}

		// Each action below returns, so only the first matching key acts in a frame.
		if ((Game.keysPressed & 1) != 0) {
			prepareScreen(true);
			return;
		}

		if ((Game.keysPressed & 262144) != 0) {
			selectPreviousItem();
			setPosition(Game.aimPoint);
			Game.viewDirty = true;
			return;
		}

		if ((Game.keysPressed & 524288) != 0) {
			loadNextLevel();
			setPosition(Game.aimPoint);
			Game.viewDirty = true;
			return;
		}

		if ((Game.keysPressed & 16416) != 0) {
			resetRound();
			return;
		}

		if ((Game.keysHeld & 4112) != 0) {
			// Reversing drops horizontal speed to 0 first; it then grows by 2 per frame up to 16.
			if (Game.aimSpeedX < 0) {
				Game.aimSpeedX = 0;
			}

			Game.aimSpeedX += 2;

			if (Game.aimSpeedX > 16) {
				Game.aimSpeedX = 16;
			}
		} else if ((Game.keysHeld & 8256) != 0) {
			if (Game.aimSpeedX > 0) {
				Game.aimSpeedX = 0;
			}

			Game.aimSpeedX -= 2;

			if (Game.aimSpeedX < -16) {
				Game.aimSpeedX = -16;
			}
		} else {
			Game.aimSpeedX = 0;
		}

		if ((Game.keysHeld & 1028) != 0) {
			// Vertical speed moves by 1 per frame up to ±10 and is not reset on reversal, so it
			// counts back through zero.
			Game.aimSpeedY++;

			if (Game.aimSpeedY > 10) {
				Game.aimSpeedY = 10;
			}
		} else if ((Game.keysHeld & 2304) != 0) {
			Game.aimSpeedY--;

			if (Game.aimSpeedY < -10) {
				Game.aimSpeedY = -10;
			}
		} else {
			Game.aimSpeedY = 0;
		}
	}

	static void resetFlags() {
		Game.inputMode = 1;
		Game.lockState = 0;
	}

	static void transformPoints() {
		int[] array = Game.tempVecA;
		int[] array2 = Game.tempVecB;
		// Height is sampled before projection so the screen point sits on the terrain; results are
		// read back from tempVecB.
		Game.holePos[2] = sampleHeight(Game.holePos[0], Game.holePos[1]);
		array2[0] = Game.holePos[0];
		array2[1] = Game.holePos[1];
		array2[2] = Game.holePos[2];
		Util.transform(array, array2, Game.viewMatrix);
		Util.project(array2, array);
		Game.holeScreenX = array2[0];
		Game.holeScreenY = array2[1];
		Game.ballPos[2] = sampleHeight(Game.ballPos[0], Game.ballPos[1]);
		array2[0] = Game.ballPos[0];
		array2[1] = Game.ballPos[1];
		array2[2] = Game.ballPos[2];
		Util.transform(array, array2, Game.viewMatrix);
		Util.project(array2, array);
		Game.ballScreenX = array2[0];
		Game.ballScreenY = array2[1];
	}

	public static void computeNormals() {
		int[] array = Game.tempNormal;
		int[] array2 = Game.tempVecA;
		int[] array3 = Game.tempVecB;

		for (int num = 1; num < Game.gridRows; num++) {
			for (int i = 1; i < Game.gridCols; i++) {
				int num2 = i + num * Game.gridCols;
				int num3 = num2 - 1;
				int num4 = num2 - Game.gridCols;
				int num5 = num4 - 1;
				// Heights lose their low 2 bits, then scale by 2048: height 40 becomes 10 << 11 =
				// 20480.
				int num6 = Game.heights[num5] >> 2 << 11;
				int num7 = Game.heights[num4] >> 2 << 11;
				int num8 = Game.heights[num3] >> 2 << 11;
				int num9 = num7 - num6;
				int num10 = num8 - num6;

				// Slopes are clamped to ±16384 before crossing with 524288-long tangents along x
				// and y.
				if (Util.abs(num9) > 16384) {
					num9 = Util.sign(num9) * 16384;
				}

				if (Util.abs(num10) > 16384) {
					num10 = Util.sign(num10) * 16384;
				}

				Util.setVector(array2, 524288, 0, num9);
				Util.setVector(array3, 0, 524288, num10);
				Util.cross(array, array2, array3);
				Util.normalize(array);
				// Stored at the up-left corner's index, so the last grid column and row are never
				// written here.
				int num11 = num5 * 3;
				Game.normals[num11++] = array[0];
				Game.normals[num11++] = array[1];
				Game.normals[num11++] = array[2];
			}
		}
	}

	public static void appendRecord(int index, int tag, int runStart, int runEnd) {
		// Four bytes per record: tag, low byte of runEnd, then runStart low byte first; the count
		// advances after the write.
		int b = Game.recordCounts[index] * 4;
		Game.records[index][b] = (byte)tag;
		Game.records[index][b + 1] = (byte)runEnd;
		Game.records[index][b + 2] = (byte)(runStart & 255);
		Game.records[index][b + 3] = (byte)((runStart >> 8) & 255);
		Game.recordCounts[index]++;
	}

	static int blendColor(int a, int b) {
		if (b == 128) {
			return a;
		}

		int num = (a >> 16) & 255;
		int num2 = (a >> 8) & 255;
		int num3 = a & 255;

		// Below 128 fades toward black: b 64 takes 200 to 100. Above, mixes toward (255, 255, 136)
		// by (b-128)/128: b 192 takes 200 to 227. Alpha is kept.
		if (b < 128) {
			num = (0 * (128 - b) + num * b) >> 7;
			num2 = (0 * (128 - b) + num2 * b) >> 7;
			num3 = (0 * (128 - b) + num3 * b) >> 7;
		} else {
			b -= 128;
			num = (255 * b + num * (128 - b)) >> 7;
			num2 = (255 * b + num2 * (128 - b)) >> 7;
			num3 = (136 * b + num3 * (128 - b)) >> 7;
		}

		int a2 = a & -16777216;
		return a2 | ((num & 255) << 16) | ((num2 & 255) << 8) | (num3 & 255);
	}

	public static void renderLightmap() {
		resetCounter();
		int num = 655360;

		for (int i = 0; i <= 64; i++) {
			int num2 = i;
			// shadowMap is 65 columns wide with row j at j * 65; row 0 only seeds the previous
			// value.
			byte b = Game.shadowMap[num2];
			num2 += 65;

			for (int j = 1; j < 102; j++) {
				byte cell = Game.shadowMap[num2];

				// A run ends where a 4 is followed by a value that is neither 4 nor 5.
				if (cell != 4 && cell != 5 && b == 4) {
					int num3 = num2;
					int num4 = j - 1;

					// walk back over at most 15 cells of the same run
					while (num4 > 0) {
						if (num4 <= j - 15) {
							break;
						}

						num3 -= 65;

						if (Game.shadowMap[num3] != 4) {
							break;
						}

						num4--;
					}

					// 655360 is 10.0 in 16.16, so column 3 maps to x = 640 - 30 = 610.
					int x = 640 - ((i * num) >> 16);
					int num5 = 102 - ((j + 1) * 1);
					// The walk caps the height at 15 and stops at row 0.
					int h_ = (j - num4) * 1;
					addColumnRun(x, num5, h_);
				}

				b = cell;
				num2 += 65;
			}
		}

		sortAndMarkRuns();
	}

	public static int scaleForTerrain(int[] position, int baseValue) {
		if (World.isInRough(Game.ballPos)) {
			baseValue += 10;
		}

		int type = Game.getTerrainType(Game.ballPos);
		int num2 = 100;

		if (type == 0 || type == 3 || type == 6) {
			num2 = Game.terrainFactors[type];
		}

		// Rough adds 10 before the factor: base 100 with factor 80 gives 88.
		int num3 = baseValue * num2 / 100;

		if (num3 < 0) {
			num3 = 0;
		}

		return num3;
	}

	public static void drawPlaceholder(Graphics g, int param1, int param2) {}

	public static void resolveShotEnd() {
		Game.redrawHud = true;
		Game.redrawMap = true;
		stopBallEffects();
		resetShotCamera();
		Util.setSoundState(0);

		if (World.isBallSafe(Game.currentPlayer)) {
			// Lie types other than 0 and 3 return the ball to lastBallPos; 0 and 3 keep the last
			// history position.
			if (Game.lieType != 0 && Game.lieType != 3) {
				Game.copyVector(Game.ballPos, Game.lastBallPos);
			} else {
				Game.copyVector(Game.ballPos, Game.shotHistory[Game.historyLength - 1]);
				Game.copyVector(Game.lastBallPos, Game.ballPos);

				if (Game.lieType == 3) {
					Game.playerFlags[Game.currentPlayer] |= 0xf0000000;
					Game.scores[Game.currentPlayer] = (byte) (Game.strokeCount - World.getPar(Game.currentHole));
				}
			}

			boolean finished = true;

			if (!Util.isComputerPlayer(Game.currentPlayer) && Game.ruleMode == 1) {
				long distance = computeDistance(Game.ballPos, Game.holePos);

				// The maxDistance check shifts by 16, so distance is 16.16 and 52000 holes out
				// within under one unit, at one extra stroke.
				if (distance <= 52000L) {
					Game.copyVector(Game.ballPos, Game.holePos);
					Game.strokeCount++;
					Game.playerFlags[Game.currentPlayer] |= 0xf0000000;
					Game.scores[Game.currentPlayer] = (byte) (Game.strokeCount - World.getPar(Game.currentHole));
				} else if (distance >> 16 > Game.maxDistance) {
					World.showMessage(14);
					finished = false;
				}
			}

			if (finished) {
				Game.phase = 5;
				World.showMessage(-1);
			}
		} else {
			World.showMessage(5);
			Game.phase = 2;
			// rewindSteps is half the remaining history; the index steps back historyBack + 1
			// entries from the end.
			Game.rewindSteps = Game.historyLength - Game.historyIndex >> 1;
			Game.historyIndex = Game.historyLength - Game.historyBack - 1;
			rewindStroke();
			int x = Game.shotHistory[Game.historyIndex][0];
			int y = Game.shotHistory[Game.historyIndex][1] - Game.shotHistory[Game.historyIndex][2];

			// The view is recentred only if lastBallPos is on the map.
			if (!World.isOffMap(Game.lastBallPos)) {
				resetBallView();
				Game.centerView(x, y);
			}
		}
	}

	public static void drawAimArc(Graphics graphics) {
		int distance = Game.aimDistance >> 16;
		int phase = 3 - (Game.frameCount & 3);

		if (Game.fixedView) {
			phase = 0;
		}

		int originX = 0 - Util.mapToScreenX(Game.cameraPos[0]);
		int originY = 0 - Util.mapToScreenY(Game.cameraPos[1]);
		int lastX = originX + Util.mapToScreenX(Game.ballPos[0]);
		int lastY = originY + Util.mapToScreenY(Game.ballPos[1]);
		int dx = Game.aimPoint[0] - Game.ballPos[0];
		int dy = Game.aimPoint[1] - Game.ballPos[1];
		// Long products avoid overflow; shifting by 16 before the root leaves 256 per unit, which
		// the >> 8 in peak undoes.
		int length = (int) Util.sqrt((long) dx * dx + (long) dy * dy >> 16);
		int angle = Game.clubAngles[Game.clubIndex] * 4096 / 3600;
		int peak = length * Util.sin(angle) / (2 * Util.cos(angle)) >> 8;

		// 32 segments along a sine-shaped arc, dashed by alternating colours
		for (int s = 0; s < 32; s++) {
			// s stops at 31, so the arc ends 1/32 short of the aim point.
			int x = originX + Util.mapToScreenX(Game.ballPos[0] + (dx * s >> 5));
			int y = originY + Util.mapToScreenY(Game.ballPos[1] + (dy * s >> 5)) - (peak * Util.sin(s * 2048 >> 5) >> 12);
			// Colour flips every two segments; phase from frameCount makes dashes crawl, and
			// fixedView freezes them.
			Util.setColor(graphics, (phase & 2) != 0 ? 16776994 : 7842304);
			phase++;
			graphics.drawLine(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
		}
	}
}
