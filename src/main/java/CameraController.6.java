import javax.microedition.lcdui.Graphics;

public class CameraController {

	// rot 1 mirrors the bits of each row, 2 reverses the row order, 3 does both; anything else copies
	static void rotateTile(short[] output, int inputOffset, short[] input, int flip, int rot) {
		switch (rot) {
			case 1 :
				// The inner loop runs exactly 16 times and moves the low bit of the row into
				// newNum each time. Bit k of the input ends up as bit 15-k. Sign bits shifted in
				// by >>= are never read, because only the 16 original bits are used.
				for( int x = 0; x < 16; x++ ) {
					short newNum = 0;
					short input2 = input[flip + x];
					int y = 16;
					while (true) {
						int left = y;
						y = left - 1;
						if (left <= 0) {
							break;
						}
						newNum = (short) ((short) (newNum << 1) | input2 & 1);
						input2 >>= 1;
					}
					output[inputOffset + x] = newNum;
				}
				break;
			case 2 :
				for( int x = 0; x < 16; x++ ) {
					output[inputOffset + x] = input[flip + 16 - x - 1];
				}
				break;
			case 3 :
				for( int x = 0; x < 16; x++ ) {
					short newNum = 0;
					short input3 = input[flip + 16 - x - 1];
					int y = 16;
					while (true) {
						int left = y;
						y = left - 1;
						if (left <= 0) {
							break;
						}
						newNum = (short) ((short) (newNum << 1) | input3 & 1);
						input3 >>= 1;
					}
					output[inputOffset + x] = newNum;
				}
				break;
			default :
				for( int y = 0; y < 16; y++ ) {
					output[inputOffset + y] = input[flip + y];
				}
				break;
		}
	}

	public static void drawTile(int tx, int ty, int tileType, int tileIdx) {
		int half_x = tx >> 1;
		int local_y = tx + 144;
		int local_x = half_x % 16;
		int layer = Game.teamFlags[Game.currentTeam] == 0 ? 1 : 0;
		TileRenderer.render(Game.tileLayer, Game.tileMap.getTile(ty, layer), 0, local_x, tileIdx, 1, 0, tileType, local_y, 0);
	}

	static void drawText( String text, int x, int y, int width, int height, int color, int flag ) {
		Game.drawTextBox( text, x, y, width, flag );
	}

	public static void drawOverlay( Graphics g, int prev_center_x, int prev_center_z ) {
	}

	static void setPackedCoord(int x) {
		// The low 16 bits are repeated in the upper half, so 0x12345 becomes 0x2345 and then
		// 0x23452345.
		Game.packedCoord = 0xffff & x;
		Game.packedCoord |= Game.packedCoord << 16;
	}

	public static void drawFrame(Graphics g2d) {
		if (Game.mode == 48) {
			updateOverlayState(Game.overlayState);
		}
		int screen_x = Util.toViewCoord(Game.cameraPos[0]);
		int screen_y = Util.toViewCoord(Game.cameraPos[1]);
		scrollViewport(screen_x, screen_y);
		drawScrollingBackground(g2d);
		Util.setClip(g2d, 0, 0, 320, 214);
		drawObjectsInView(g2d, 0, 0, screen_x, screen_y, 320, 214);
		int screen_x2 = Util.viewToScreenX(screen_x) - 0;
		int screen_y2 = Util.viewToScreenY(screen_y) - 0;
		if( Game.mode == 0 ) {
			skipFrame(false, screen_x2, screen_y2, 6, 6);
			drawPlaceholder(g2d, 6, 6);
			drawOverlay( g2d, 6, 6 );
		}
		Game.markerX = 0 - Util.worldToScreenX(Game.cameraPos[0] - Game.targetPos[0]);
		Game.markerY = 0 - Util.worldToScreenY(Game.cameraPos[1] - Game.targetPos[1]);
		// Bit 1 is cleared first so that a value left from the last frame cannot survive. It is
		// set again only when the marker lies inside the 320x214 view.
		Game.markerFlags &= ~1;
		if (Game.markerX >= 0 && Game.markerY >= 0 && Game.markerX < 320 && Game.markerY < 214) {
			Game.markerFlags |= 1;
		}
		int screen_2_x = Util.worldToScreenX(Game.shooterPos[0]) - screen_x2;
		int screen_2_y = Util.worldToScreenY(Game.shooterPos[1]) - screen_y2;
		int screen_3_x = Util.worldToScreenX(Game.aimPos[0]) - screen_x2;
		int screen_3_y = Util.worldToScreenY(Game.aimPos[1]) - screen_y2;
		int aimHigh = Game.aimValue >> 16;
		int surface = Logic.surfaceAt(Game.aimPos);
		if (surface != 4 && !Logic.isSpecialSurface(surface)) {
			if( Game.mode == 0 || Game.mode == 2 ) {
				drawPathLines(g2d);
			}
		} else if( Game.mode == 0 ) {
			Util.setColor(g2d, 16711680);
			g2d.drawLine(screen_2_x, screen_2_y, screen_3_x, screen_3_y);
		}
		boolean flag3 = Game.mode == 17 || Game.mode == 19 || Game.mode == 48;
		if (!Util.isHudHidden(Game.hudMode) || Game.mode == 48) {
			for (int item = 0; item < 2; item++) {
				if (Game.currentPlayer != item && Util.playerState(item) != 10 && !Util.isPlayerOut(item)) {
					int cx = Util.worldToScreenX(Game.playerX[item]) - screen_x2;
					int cy = Util.worldToScreenY(Game.playerY[item]) - screen_y2;
					Game.sprites[21].drawFrame(g2d, 1, cx, cy, 0, 0, 0);
				}
			}
			int sx2 = Util.worldToScreenX(Game.currentPlayerPos[0]) - screen_x2;
			int sy2 = Util.worldToScreenY(Game.currentPlayerPos[1]) - screen_y2;
			if( Game.mode != 0 ) {
				Game.sprites[21].drawFrame(g2d, 0, sx2, sy2, 0, 0, 0);
			}
			if (flag3) {
				if( Game.mode == 17 ) {
					Game.font.setColorIndex(--Game.blinkCounter % 2);
				}
				if( !Logic.isOutOfBounds( Game.currentPlayerPos ) ) {
					String str66 = Logic.playerName(Game.currentPlayer);
					drawLabel(g2d, Game.font, str66, sx2, sy2, 8, 17, 12, 3);
				}
				Game.font.setColorIndex( 0 );
			}
		}
		if (Game.mode == 0 ) {
			Logic.prepareItem( Game.selectedItem );
			String target = Logic.isSpecialSurface( surface ) ? Util.getText(159) : Util.getText(105 + Logic.surfaceTextIndex( surface ));
			boolean travel = surface == 4 || Logic.isSpecialSurface( surface ) || Game.specialTarget;
			if ( travel ) {
				Util.drawIcon(2, g2d, screen_3_x, screen_3_y);
				if( Game.specialTarget ) {
					target = Util.getText(170);
				}
			} else {
				Util.drawIcon(11, g2d, screen_3_x, screen_3_y);
			}
			int colr = travel ? 0 : 12;
			int face = travel ? 2 : 1;
			String xfer = Util.getText(115 + Game.selectedItem);
			Game.font.measure( target );
			// The label is anchored at its horizontal centre (17 is HCENTER|TOP), so half the
			// measured width is how far it reaches to each side of the aim point.
			int max_w = BitmapFont.measuredWidth / 2;
			int text_x = screen_3_x + 0;
			int aFlag = 17;
			// keep the label inside the screen edges
			if (text_x + max_w > 318) {
				// The anchor changes to RIGHT|TOP (24), so the text ends at x = 318 instead of
				// being centred.
				text_x = 318;
				aFlag = 24;
			} else if (text_x - max_w < 4) {
				// The anchor changes to LEFT|TOP (20), so the text starts at x = 4.
				text_x = 4;
				aFlag = 20;
			}
			Game.font.measure( target );
			BitmapFont font = Game.font;
			Util.drawOutlinedText(g2d, font, xfer, text_x, screen_3_y + 33 + BitmapFont.lineHeight + 6, aFlag, colr, face);
			if( !travel ) {
				face = 7;
			}
			Util.drawOutlinedText(g2d, Game.font, target, text_x, screen_3_y + 33, aFlag, colr, face);
		}
		if ( Logic.hasMarker( Game.currentPlayer ) ) {
			updateMarker();
			drawMarker(g2d, Game.markerDrawX, 112);
		}
		if ((Game.mode == 0 || Game.mode == 11 || Game.mode == 19 || Game.mode == 2)
				&& !Util.isPlayerOut( Game.currentPlayer )) {
			if (66 > 39) {
				int shadowSprite = 39;
			}
			// The shadow sprite is drawn 1 pixel down and right before the cursor, so the cursor
			// covers it.
			drawCenteredSprite(g2d, 39, screen_2_x + 1, screen_2_y + 1);
			drawCenteredSprite(g2d, 27, screen_2_x, screen_2_y);
			Game.cursorSprite = 27;
		}
		if (Game.mode == 5) {
			drawActiveObjects(g2d, screen_x2, screen_y2);
			if ( Game.trailIndex < Game.trailLength ) {
				int[] point = Game.trail[Game.trailIndex];
				int sq_release = - ( point[2] >> 1 );
				int sq_drop = point[2];
				int f12y = Util.worldToScreenX(point[0] - sq_release) - screen_x2;
				int f10y = Util.worldToScreenY(point[1] + sq_drop) - screen_y2;
				int f9y = Util.worldToScreenX(point[0]) - screen_x2;
				int f8y = Util.worldToScreenY(point[1]) - screen_y2;
				int half_dist = point[2] >> 16 >> 1;
				// Sprite 38 is used while the point's integer height (above bit 16) is positive;
				// otherwise the ground shadow 39 is drawn.
				if (point[2] >> 16 > 0 && Game.trailIndex < Game.trailVisibleEnd ) {
					drawCenteredSprite(g2d, 38, f12y, f10y);
				} else if( Game.trailIndex < Game.trailVisibleEnd ) {
					drawCenteredSprite(g2d, 39, f9y + 1, f8y + 1);
				}
				if( Game.trailIndex < Game.trailVisibleEnd ) {
					int scale = computeScale(half_dist, 1);
					if( Game.trailAnimEnd == 0 || Game.trailIndex < Game.trailAnimEnd ) {
						Game.animFrame = (Game.animFrame + 1) % 3;
					}
					drawBarAt(g2d, scale, f9y, f8y);
				}
				int x_picker = point[0];
				int y_picker = point[1] - point[2];
				// The first trail point moves the camera straight there. Later points scroll
				// toward it, with the speed going up by one per frame up to 768.
				if( Game.trailIndex == 0 ) {
					Game.focusCamera(x_picker, y_picker);
				}
				else if( Game.trailIndex < Game.trailScrollEnd ) {
					Game.scrollSpeed++;
					if( Game.scrollSpeed > 768 ) {
						Game.scrollSpeed = 768;
					}
					setScrollPosition(x_picker, y_picker);
				}
				drawTargetPanel(g2d, 262, 57);
			}
		}
		// The clip grows back to the full 240 rows so the HUD can draw below the 214-row view.
		Util.setClip(g2d, 0, 0, 320, 240);
		Game.drawStatus(g2d, 5, 5, 20);
		if ( Game.mode == 48 ) {
			Util.setColor(g2d, -56798);
			g2d.drawLine(10, 10, 25, 10);
			g2d.drawLine(10, 10, 10, 25);
			g2d.drawLine(310, 10, 295, 10);
			g2d.drawLine(310, 10, 310, 25);
			g2d.drawLine(310, 204, 295, 204);
			g2d.drawLine(310, 204, 310, 189);
			g2d.drawLine(10, 204, 25, 204);
			g2d.drawLine(10, 204, 10, 189);
		} else {
			drawTitleBar(g2d);
		}
		// Each 45 units of wind direction is one of eight sectors, and the +225 rounds to the
		// nearest one: 100 gives (1000+225)/450 = 2, and 340 gives 8, which &7 wraps back to
		// sector 0.
		Logic.drawWindIndicator(g2d, (Game.windDirection * 10 + 225) / 450 & 7);
		if (Game.mode == 5 && Game.scrollHintVisible) {
			Game.sprites[19].drawFrame(g2d, 8, 296, 190, 0, 0, 0);
			if (Game.scrollX == 0 && Game.scrollY == 0) {
				Game.sprites[19].drawFrame(g2d, 9, 296, 190, 0, 0, 0);
				Game.scrollYArrow = null;
				Game.scrollXArrow = null;
			} else {
				int i5 = -1;
				if (Game.scrollY > 0) {
					i5 = 1;
				}
				if (Game.scrollY < 0) {
					i5 = 0;
				}
				if (i5 != -1) {
					// The arrow animation is created once and kept over frames until it ends.
					// Setting it to null then lets the next frame start it again.
					if (Game.scrollYArrow == null) {
						Game.scrollYArrow = new Animation();
						Game.scrollYArrow.start(Game.sprites[19], i5);
						Game.scrollYArrow.setPosition(296, 190);
					}
					Game.scrollYArrow.draw(g2d);
					if (Game.scrollYArrow.isFinished()) {
						Game.scrollYArrow = null;
					} else {
						Game.scrollYArrow.update(Game.frameTime);
					}
				}
				int j5 = -1;
				if (Game.scrollX > 0) {
					j5 = 2;
				}
				if (Game.scrollX < 0) {
					j5 = 3;
				}
				if (j5 != -1) {
					if (Game.scrollXArrow == null) {
						Game.scrollXArrow = new Animation();
						Game.scrollXArrow.start(Game.sprites[19], j5);
						Game.scrollXArrow.setPosition(296, 190);
					}
					Game.scrollXArrow.draw(g2d);
					if (Game.scrollXArrow.isFinished()) {
						Game.scrollXArrow = null;
					} else {
						Game.scrollXArrow.update(Game.frameTime);
					}
				}
			}
		}
		drawTopBar(g2d);
		drawCursorHint(g2d);
		Logic.drawMessages(g2d);
		if( Game.pointerEnabled && Logic.isPointerActive() ) {
			drawHoverCursor(g2d, Game.markerDrawX - Game.markerWidth / 2 + 5, 112 + Game.markerHeight / 2 + 10);
		}
		if( Game.itemChanged ) {
			Logic.drawItemInfo( g2d );
			// The flag is cleared so the item info is drawn only once after each change.
			Game.itemChanged = !Game.itemChanged;
		}
	}

	static void addListEntry(int type, int value) {
		int slot = 0;
		// A slot is free when field 1 is 0, and setting that field to 1 marks it as taken. If all
		// 32 slots are taken, the entry is dropped without notice.
		while (slot < 32) {
			if (Game.entries[Util.entryIndex(slot, 1)] != 0) {
				slot++;
				continue;
			}
			Game.entries[Util.entryIndex(slot, 0)] = type;
			Game.entries[Util.entryIndex(slot, 1)] = 1;
			Game.entries[Util.entryIndex(slot, 2)] = 0;
			Game.entries[Util.entryIndex(slot, 3)] = Util.makeTimer(22, value, 0, 0);
			break;
		}
	}

	static void updateMarker() {
		Game.markerTimer--;
		// The marker is only checked again while flag 2 is set and the timer has run out. Clearing
		// flag 2 below makes this happen once per request.
		if ((Game.markerFlags & 2) != 0 && Game.markerTimer <= 0) {
			int left = Game.markerX - 5;
			int top = Game.markerY - 16;
			boolean blocked = (Game.markerFlags & 1) != 0 && hitTest(left, top, 10, 32);
			if (Game.pointerMode == 1) {
				int view_x = Util.viewToScreenX(Util.toViewCoord(Game.cameraPos[0])) - 0;
				int view_y = Util.viewToScreenY(Util.toViewCoord(Game.cameraPos[1])) - 0;
				if (Game.mode != 48) {
					int aim_x = Util.worldToScreenX(Game.aimPos[0]) - view_x;
					int aim_y = Util.worldToScreenY(Game.aimPos[1]) - view_y;
					blocked = blocked || hitTest(aim_x - 10, aim_y - 6 + 26, 20, 12);
				}
				// The loop stops at the first player sprite that overlaps the marker.
				for (int player = 0; player < 2 && !blocked; player++) {
					if (Game.currentPlayer != player && Util.playerState(player) != 10 && !Util.isPlayerOut(player)) {
						blocked = hitTest(Util.worldToScreenX(Game.playerX[player]) - view_x - 3, Util.worldToScreenY(Game.playerY[player]) - view_y - 3, 6, 6);
					}
				}
				if (!blocked) {
					blocked = hitTest(Util.worldToScreenX(Game.currentPlayerPos[0]) - view_x - 3, Util.worldToScreenY(Game.currentPlayerPos[1]) - view_y - 3, 6, 6);
				}
			}
			if (blocked) {
				Game.markerState = 3;
				Game.markerTimer = 6;
			} else {
				Game.markerState = 1;
				Game.markerTimer = 6;
			}
			Game.markerFlags &= ~2;
		}
		switch (Game.markerState) {
			case 1:
				Game.markerDrawX = 318;
				Game.markerState = 2;
				Game.markerTimer = 6;
				break;
			case 3:
				Game.markerDrawX = Util.defaultMarkerX();
				Game.markerState = 0;
				break;
			default:
				break;
		}
	}

	// tries up to five rotation steps per call and keeps the one landing closest to the target direction
	static void refineAim() {
		// searchStep and bestAngleDiff are kept between calls, so the search goes on over several
		// frames, with at most five traces per frame.
		for (int i = 0; i < 5 && Game.searchStep <= Game.searchSteps; i++) {
			Game.copyVector(Game.tempVec, Game.bestAim);
			// The candidate is rotated about the shooter: move it to the origin, rotate it, then
			// move it back.
			Util.subtractVec(Game.tempVec, Game.shooterPos);
			Util.rotateVec(Game.tempVec, Game.searchStep);
			Util.addVec(Game.tempVec, Game.shooterPos);
			Game.shotOutcome = Logic.traceShot(Game.shotType, Game.shotPower, Game.shotResult, Game.shooterPos, Game.tempVec, false, false, false, false, false, false, 9829);
			// Outcome 3 ends the search at once with the current step, without comparing angles.
			if (Game.shotOutcome == 3) {
				Game.bestStep = Game.searchStep;
				break;
			}
			Game.copyVector(Game.landingPos, Game.trail[Game.trailLength - 1]);
			Util.subtractVec(Game.landingPos, Game.shooterPos);
			Game.copyVector(Game.workVec, Game.aimCandidates[0]);
			Util.subtractVec(Game.workVec, Game.shooterPos);
			Game.targetAngle = Util.angleOf(Game.workVec[0], Game.workVec[1]);
			Game.landingAngle = Util.angleOf(Game.landingPos[0], Game.landingPos[1]);
			int difference = Util.angleDistance(Game.landingAngle - Game.targetAngle);
			if (difference < Game.bestAngleDiff) {
				Game.bestStep = Game.searchStep;
				Game.bestAngleDiff = difference;
			}
			Game.searchStep++;
		}
		// Only when the search has finished is the best step applied to bestAim and the AI moved
		// to state 3.
		if (Game.shotOutcome == 3 || Game.searchStep >= Game.searchSteps) {
			Util.subtractVec(Game.bestAim, Game.shooterPos);
			Util.rotateVec(Game.bestAim, Game.bestStep);
			Util.addVec(Game.bestAim, Game.shooterPos);
			Game.aiState = 3;
		}
	}

	public static void updateScrollInput() {
		// Each scroll axis stays within -4..4. When keys for both directions are held, the first
		// test wins.
		if ((Game.keyState & 0x404) != 0) {
			if (Game.scrollX < 4) {
				Game.scrollX++;
			}
		} else if ((Game.keyState & 0x900) != 0 && Game.scrollX > -4) {
			Game.scrollX--;
		}
		if ((Game.keyState & 0x1010) != 0) {
			if (Game.scrollY > -4) {
				Game.scrollY--;
			}
		} else if ((Game.keyState & 0x2040) != 0 && Game.scrollY < 4) {
			Game.scrollY++;
		}
	}

	// the background buffer wraps at 336x256, so the view is copied in up to four pieces
	static void drawScrollingBackground(Graphics graphics) {
		Game.bgGraphics = graphics;
		int buffer_x = Util.tileToPixel(Game.bufferTileX);
		int buffer_y = Util.tileToPixel(Game.bufferTileY);
		int x = buffer_x + (Game.viewX - Game.viewTileX * 16) * 16 / 16;
		int y = buffer_y + (Game.viewY - Game.viewTileY * 16) * 16 / 16;
		// Wraps the start point back into the 336x256 background buffer.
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
				blitBackground(0, 0, 320, 214, 0 - x, 0 - y);
			} else {
				int split_y = 256 - y;
				blitBackground(0, 0, 320, split_y, 0 - x, 0 - y);
				blitBackground(0, 0 + split_y, 320, 214 - split_y, 0 - x, 0 + split_y);
			}
		} else if (single_y) {
			int split_x = 336 - x;
			blitBackground(0, 0, split_x, 214, 0 - x, 0 - y);
			blitBackground(0 + split_x, 0, 320 - split_x, 214, 0 + split_x, 0 - y);
		} else {
			int split_x = 336 - x;
			int split_y = 256 - y;
			blitBackground(0, 0, split_x, split_y, 0 - x, 0 - y);
			blitBackground(0 + split_x, 0, 320 - split_x, split_y, 0 + split_x, 0 - y);
			blitBackground(0, 0 + split_y, split_x, 214 - split_y, 0 - x, 0 + split_y);
			blitBackground(0 + split_x, 0 + split_y, 320 - split_x, 214 - split_y, 0 + split_x, 0 + split_y);
		}
		Game.bgGraphics = null;
	}

	public static void drawTerrainGrid(Graphics graphics) {
		Util.setClip(graphics, 0, 0, 320, 214);
		drawBackdrop(graphics, 144);
		prepareGrid();
		// Outside mode 0, only the backdrop is drawn.
		if (Game.mode != 0) {
			return;
		}
		projectGrid();
		// grid is 10 points wide and 40 deep; draw the horizontal then the vertical segments
		for (int row = 0; row < 40; row++) {
			for (int col = 0; col < 9; col++) {
				int from = col + row * 10;
				int to = from + 1;
				int color = Game.gridColor[from];
				int toColor = Game.gridColor[to];
				if (color != 0 && toColor != 0) {
					int x1 = Game.gridX[from];
					int y1 = Game.gridY[from];
					// A projected point at (0,0) counts as absent, just like a zero colour, so no
					// segment touches it.
					if (x1 != 0 || y1 != 0) {
						int x2 = Game.gridX[to];
						int y2 = Game.gridY[to];
						if (x2 != 0 || y2 != 0) {
							Util.setColor(graphics, color);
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
				int color = Game.gridColor[from];
				int toColor = Game.gridColor[to];
				if (color != 0 && toColor != 0) {
					int x1 = Game.gridX[from];
					int y1 = Game.gridY[from];
					if (x1 != 0 || y1 != 0) {
						int x2 = Game.gridX[to];
						int y2 = Game.gridY[to];
						if (x2 != 0 || y2 != 0) {
							Util.setColor(graphics, color);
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
		// height must be at least 2, or steps is 0 and the division fails. The division truncates:
		// a red change of 96 over 50 bands gives a step of only 1.
		int steps = height / 2;
		int redStep = ((endColor >> 16 & 0xff) - (startColor >> 16 & 0xff)) / steps;
		int greenStep = ((endColor >> 8 & 0xff) - (startColor >> 8 & 0xff)) / steps;
		graphics.setClip(x, y, width, height);
		// steps+1 bands are drawn, so the last one can go past height. The clip set above cuts it
		// off.
		for (int step = 0; step <= steps; step++) {
			Util.setColor(graphics, startColor + (step * redStep << 16) + (step * greenStep << 8));
			graphics.fillRect(x, y + step * 2, width, 2);
		}
		// The clip is reset to the full 320x240 screen, not to whatever clip it had before.
		graphics.setClip(0, 0, 320, 240);
	}

	static void updateAimProjection() {
		int[] projected = Game.projectedVec;
		int[] work = Game.workVec;
		int reach = distanceBetween(Game.currentPlayerPos, Game.shooterPos) / 5;
		// reach is capped at 3, so the inner aim sprite is 30..33 and the outer one is 34..37.
		if (reach > 3) {
			reach = 3;
		}
		Game.aimSpriteInner = 30 + reach;
		Game.aimSpriteOuter = 34 + reach;
		Game.shooterPos[2] = heightAt(Game.shooterPos[0], Game.shooterPos[1]);
		work[0] = Game.shooterPos[0];
		work[1] = Game.shooterPos[1];
		work[2] = Game.shooterPos[2];
		Util.project(projected, work, Game.projection);
		Util.copyProjection(work, projected);
		Game.aimScreenX = work[0];
		Game.aimScreenY = work[1];
		if (Game.mode != 5) {
			int dx = Game.currentPlayerPos[0] - Game.aimPos[0];
			int dy = Game.currentPlayerPos[1] - Game.aimPos[1];
			int lastHeight = 0;
			// There are 24 samples along the line from the aim point (step 0) toward the player
			// (step 23), filled in from the player end. A height of 0 reuses the last nonzero
			// height, so the line does not drop to zero over gaps.
			for (int step = 23; step >= 0; step--) {
				work[0] = Game.aimPos[0] + dx * step / 24;
				work[1] = Game.aimPos[1] + dy * step / 24;
				int height = heightAt(work[0], work[1]);
				if (height != 0) {
					lastHeight = height;
				}
				work[2] = lastHeight;
				Util.project(projected, work, Game.projection);
				Util.copyProjection(work, projected);
				Game.aimLineX[step] = work[0];
				Game.aimLineY[step] = work[1];
			}
		}
	}

	static void applyAiAim() {
		Game.tick++;
		Game.shotTicks++;
		// Outcomes 1 and 2 add two more ticks and set shotTicks to 2.
		if (Game.shotOutcome == 2 || Game.shotOutcome == 1) {
			Game.tick += 2;
			Game.shotTicks = 2;
		}
		// In autoplay the search starts over rather than using the result.
		if (Game.autoPlay) {
			restartAim();
			return;
		}
		Game.copyVector(Game.aimPos, Game.bestAim);
		if (Game.shotType == 1) {
			Logic.startEffect(8);
		} else {
			Logic.startShotEffect(Game.shotEffect);
		}
		Logic.setPhase(2);
		Game.aiming = false;
	}

	static void selectPreviousItem() {
		Game.itemChanged = true;
		int item = Game.selectedItem;
		do {
			item--;
			// Going below the first item wraps to 10. At least one item must be available, or this
			// loop never ends.
			if (item < Logic.firstItem()) {
				item = 10;
			}
		} while (Logic.isItemUnavailable(item));
		Logic.selectItem(item);
		Logic.refreshItemInfo();
		Logic.updateItemSprites();
	}

	static void sortByPriority() {
		for (int last = Game.orderCount - 1; last >= 0; last--) {
			for (int k = 1; k <= last; k++) {
				// Bubble sort of the indexes in order, ascending by field 5 of each unit. The
				// strict > keeps equal entries in their order, and units itself is never moved.
				if (Game.units[Game.order[k - 1]][5] > Game.units[Game.order[k]][5]) {
					int swap = Game.order[k - 1];
					Game.order[k - 1] = Game.order[k];
					Game.order[k] = swap;
				}
			}
		}
	}

	static boolean tryAimCandidate(int force, int variant, int candidate, int shotType, int shotPower) {
		// force is shifted into the 16.16 form that the simulation takes.
		int result = simulateShot(Game.shooterPos, Game.aimCandidates[candidate], force << 16, shotType, shotPower, variant);
		Game.simulationCount++;
		Game.copyVector(Game.landingPos, Game.trail[Game.trailLength - 1]);
		// Outcomes 1 and 2 are never kept as candidates, and a landing of 3 is rejected.
		// bestDistance has to start larger than any real distance.
		if (Game.shotOutcome != 2 && Game.shotOutcome != 1) {
			int landing = Game.classifyLanding(Game.landingPos);
			if (landing == 3) {
				return false;
			}
			int distance = distanceBetween(Game.targetPos, Game.landingPos);
			if (Game.bestDistance > distance) {
				Game.bestDistance = distance;
				Game.shotPower = shotPower;
				Game.shotType = shotType;
				Game.shotResult = result;
				Game.bestFound = true;
				Game.copyVector(Game.bestAim, Game.aimCandidates[candidate]);
				// Returns true only for a new best that lands as 1 or 2; any other result keeps
				// the search going.
				if (landing == 1 || landing == 2) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
