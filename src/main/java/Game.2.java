import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game
{
	private static Marker[] menuItems;
	private static FrameData[] items;
	private static Offset[] animations;
	private static SaveSlot[] animFrames;
	private static Coord3[] gateEntries;
	private static LevelData[] paletteDefs;
	public static Pattern[] cars;
	private static Box[] obstacles;
	private static GravityDef[] gravityDefs;
	private static Layout[] actorPool;
	private static Palette[] effectPool;
	public static Segment[] bgSprites;
	private static int baseIndex;
	private static Nodes[] tiles;
	private static LinkedNode[] frameSets;
	private static LinkedNode panel;
	private static Link currentFont;
	private static Link ringHead;
	private static Link ballHead;
	private static int[] hitCounts;
	private static int[] missCounts;
	private static int cellCount;
	private static int altMode;
	private static int blockCount;
	private static int budget;
	private static int frameCounter;
	private static int gateCount;
	private static int cursorRow;
	private static int cooldownTimer;
	private static boolean active;
	private static boolean dirty2;
	private static Point cameraPos = new Point();
	private static Point aimPoint = new Point();
	private static Point cursorPoint = new Point();
	private static Point listD = new Point();
	private static Point cameraVec;
	private static int keyHeld;
	private static int keyPressed;
	private static int keyState;
	private static int keyUp;
	private static int keyDown;
	private static int backKeyCode;
	private static boolean mirrored;
	private static Command backCommand;
	private static Command rightCommand;
	private static char[] leftLabel;
	private static char[] rightLabel;
	private static char[] charBuf;
	private static int softkeyLeftId;
	private static int downPriority;
	private static final char[] glyphChars;
	private static Hashtable cache;
	private static int lastSelection;
	private static int activeSlots;
	private static int scrollPos;
	private static int footerBLen;
	private static int lineHeight;
	private static int energy;
	private static Image backBuffer;
	private static Sprite[] icons;
	private static Sprite leftCapSprite;
	private static Sprite rightCapSprite;
	private static Sprite topTileSprite;
	private static Sprite barTickSprite;
	private static Sprite spriteQuad;
	private static Sprite spriteOdd;
	private static Sprite spriteDefault;
	private static int barLeft;
	private static int barRightInset;
	private static int tileStep;
	private static int tickStep;
	private static Sprite[] trackSprites;
	private static Sprite unitSprite;
	private static Sprite overlaySprite;
	private static Sprite cameraMarkerSprite;
	private static int elapsedA;
	private static int distanceGoal;
	private static int elapsedTime;
	private static char[] timeChars;
	private static Link pathList;
	private static Unit activeActor;
	private static GameCanvas canvas;
	public static int screenHeight;
	private static int screenWidth;

	private static ScreenState[] enemies;
	private static final int[] phaseTable;
	private static int targetX;
	private static int targetY;
	private static int phaseBase;
	private static int phaseStep;
	private static int phaseOffset;
	private static Point basePoint;
	private static Point offsetA;
	private static Point offsetB;
	private static Point midPoint;
	private static Point drawPoint;

	private static Unit[] actors;

	private static Wall[] events;

	private static int adCount = 0;
	private static int currentPage = 0;
	private static int afCount = 0;
	private static int aaCount = 0;
	private static int level = 0;
	private static int phase2 = 0;
	private static int bonusCount = 0;
	private static int iCount = 0;
	private static int animFrame2 = 0;
	private static int bonusPoints = 0;
	private static int cursorY = 0;
	private static int depth = 0;

	private static Cursor[] badges;

	private static byte gridCols;
	private static byte gridRows;
	private static byte gridDepth;
	private static byte[] gridCells;
	private static Sprite[] frames2;
	private static int cellWidth;
	private static int cellHeight;
	private static int phase;

	// Returns every particle node to the free list and prints the list's size.
	private static void checkParticleList()
	{
		initRing(panel);
		for (int i = 0; i < tiles.length; i++)
		{
			Nodes nodes = tiles[i];
			Object placeholder = null;
			initRing(nodes.root);
		}
		for (int i = 0; i < frameSets.length; i++)
		{
			LinkedNode node = frameSets[i];
			Object placeholder = null;
			node.data.body.hasValue = false;
			LinkedNode node1;
			(node1 = frameSets[i]).prev = null;
			node1.next = null;
			LinkedNode head = panel;
			LinkedNode node2 = frameSets[i];
			LinkedNode node3 = head;
			node2.next = node3;
			node2.prev = node3.prev;
			if (node2.next != null)
			{
				node2.next.prev = node2;
			}
			if (node2.prev != null)
			{
				node2.prev.next = node2;
			}
		}
		LinkedNode head = panel;
		System.out.println("free particles");
		LinkedNode sentinel = head;
		// A ring is empty when the head links to itself in both directions.
		if ((head.prev == sentinel && sentinel.next == sentinel ? 1 : 0) != 0)
		{
			System.out.println("list is empty");
			return;
		}
		int count = 0;
		for (LinkedNode cur = head.prev; cur != head; cur = cur.prev)
		{
			count++;
		}
		System.out.println(new StringBuffer().append("list contains ").append(count).append(" items").toString());
	}

	// Reads one record, tagged by its structure id, from the level stream.
	private static void readStructure(DataInputStream stream) throws IOException
	{
		int id;
		switch (id = stream.readInt())
		{
			case 110:
				// Each case stores into its own array at its own running counter and then advances
				// it. Nothing here resets the counters or checks bounds, so every array must
				// already hold a slot for each record of that id in the stream.
				items[currentPage] = new FrameData();
				items[currentPage].x = stream.readInt();
				items[currentPage].y = stream.readInt();
				items[currentPage].w = stream.readInt();
				items[currentPage].h = stream.readInt();
				items[currentPage].u = stream.readInt();
				items[currentPage].v = stream.readInt();
				items[currentPage].dx = stream.readInt();
				items[currentPage].dy = stream.readInt();
				items[currentPage].flags = stream.readInt();
				currentPage++;
				return;
			case 120:
			{
				animations[afCount] = new Offset();
				animations[afCount].dx = stream.readInt();
				animations[afCount].dy = stream.readInt();
				stream.readInt();
				stream.readInt();
				afCount++;
				return;
			}
			case 130:
				animFrames[aaCount] = new SaveSlot();
				animFrames[aaCount].limit = stream.readInt();
				animFrames[aaCount].offset = stream.readInt();
				// Inclusive span. For example, limit 3 and offset 7 give 5.
				animFrames[aaCount].value = animFrames[aaCount].offset - animFrames[aaCount].limit + 1;
				aaCount++;
				return;
			case 140:
				gateEntries[level] = new Coord3();
				gateEntries[level].x = stream.readInt();
				gateEntries[level].y = stream.readInt();
				if (gateEntries[level].y > 0)
				{
					// depth is the number of 160 records read so far, so the entry points at the
					// next segment to be read. Only y > 0 moves baseIndex; otherwise z is -1.
					gateEntries[level].z = depth;
					baseIndex = gateEntries[level].z;
				}
				else
				{
					gateEntries[level].z = -1;
				}
				level++;
				return;
			case 150:
			{
				paletteDefs[phase2] = new LevelData();
				paletteDefs[phase2].id = stream.readInt();
				byte[] bytes = new byte[6];
				int count = 0;
				// All six bytes are always consumed, but only positive ones are kept, each minus
				// one. For example, 0,3,0,1,0,0 gives weights {2,0}.
				for (int j = 0; j < bytes.length; j++)
				{
					byte value;
					if ((value = stream.readByte()) > 0)
					{
						bytes[count] = (byte) (value - 1);
						count++;
					}
				}
				paletteDefs[phase2].weights = new byte[count];
				System.arraycopy(bytes, 0, paletteDefs[phase2].weights, 0, count);
				stream.readByte();
				stream.readByte();
				paletteDefs[phase2].width = stream.readInt();
				paletteDefs[phase2].height = stream.readInt();
				paletteDefs[phase2].bound = stream.readInt();
				paletteDefs[phase2].startIdx = stream.readInt();
				paletteDefs[phase2].jumpTo = stream.readInt();
				if (paletteDefs[phase2].jumpTo > 0)
				{
					paletteDefs[phase2].rows = depth;
					baseIndex = paletteDefs[phase2].rows;
				}
				else
				{
					paletteDefs[phase2].rows = -1;
				}
				phase2++;
				return;
			}
			case 160:
			{
				bgSprites[depth] = new Segment();
				stream.readInt();
				bgSprites[depth].start = stream.readInt();
				bgSprites[depth].end = stream.readInt();
				int next;
				if ((next = stream.readInt()) != -1)
				{
					// A next of -1 means no successor. Any other value is relative to the last
					// base set by a 140 or 150 record. For example, next 2 with baseIndex 10
					// becomes 12. That record must therefore come before the 160 records that
					// refer to it.
					next += baseIndex;
				}
				bgSprites[depth].next = next;
				bgSprites[depth].duration = stream.readInt();
				depth++;
				return;
			}
			case 170:
			case 171:
			case 172:
				cars[bonusCount] = new Pattern();
				cars[bonusCount].kind = id;
				cars[bonusCount].width = stream.readInt();
				cars[bonusCount].rowBytes = stream.readInt();
				cars[bonusCount].rows = stream.readInt();
				if (id == 170)
				{
					cars[bonusCount].data = new byte[cars[bonusCount].rowBytes];
					for (int i = 0; i < cars[bonusCount].rows; i++)
					{
						cars[bonusCount].data[i] = stream.readByte();
					}
					// records are padded to a multiple of four bytes
					for (int i = 0; i < (4 - cars[bonusCount].rowBytes % 4) % 4; i++)
					{
						stream.readByte();
					}
				}
				else
				{
					int count = 0;
					byte[] bytes = new byte[cars[bonusCount].rows];
					for (int j = 0; j < bytes.length; j++)
					{
						bytes[j] = stream.readByte();
						// A byte of -125 is not counted. A negative byte sets kind 172 and is
						// stored as -b-1, so -3 becomes 2. The kind left at the end comes from the
						// last counted byte.
						if (bytes[j] != -125)
						{
							count++;
							if (bytes[j] >= 0)
							{
								cars[bonusCount].kind = 171;
							}
							else
							{
								cars[bonusCount].kind = 172;
								bytes[j] = (byte) (-bytes[j] - 1);
							}
						}
						cars[bonusCount].data = new byte[count];
						System.arraycopy(bytes, 0, cars[bonusCount].data, 0, count);
					}
				}
				bonusCount++;
				return;
			case 180:
			{
				menuItems[adCount] = new Marker();
				stream.readInt();
				stream.readInt();
				adCount++;
				return;
			}
			case 300:
			{
				// Ten ints are consumed and four kept, so the stream stays aligned with the next
				// record's id.
				obstacles[iCount] = new Box();
				stream.readInt();
				obstacles[iCount].left = stream.readInt();
				obstacles[iCount].top = stream.readInt();
				obstacles[iCount].right = stream.readInt();
				stream.readInt();
				obstacles[iCount].bottom = stream.readInt();
				stream.readInt();
				stream.readInt();
				stream.readInt();
				stream.readInt();
				iCount++;
				return;
			}
			case 310:
				gravityDefs[animFrame2] = new GravityDef();
				gravityDefs[animFrame2].gravity = stream.readInt();
				gravityDefs[animFrame2].threshold = stream.readInt();
				gravityDefs[animFrame2].maxSpeed = stream.readInt();
				animFrame2++;
				return;
			case 320:
				actorPool[bonusPoints] = new Layout();
				actorPool[bonusPoints].x = stream.readInt();
				actorPool[bonusPoints].y = stream.readInt();
				actorPool[bonusPoints].w = stream.readInt();
				actorPool[bonusPoints].h = stream.readInt();
				actorPool[bonusPoints].pad = stream.readInt();
				actorPool[bonusPoints].gap = stream.readInt();
				bonusPoints++;
				return;
			case 330:
				effectPool[cursorY] = new Palette();
				effectPool[cursorY].colors = new int[16];
				for (int i = 0; i < effectPool[cursorY].colors.length; i++)
				{
					effectPool[cursorY].colors[i] = stream.readInt();
				}
				cursorY++;
				return;
			default:
				throw new IOException(new StringBuffer().append("invalid structure id: ").append(id).toString());
		}
	}

	private static void freeNodes()
	{
		for (int i = 0; i < 2; i++)
		{
			clearActorLinks(actors[i]);
		}
		Link next;
		// The successor is captured before abortUnit, so the walk does not rely on link.next after
		// the owner is aborted.
		for (Link link = ringHead.next; link != ringHead; link = next)
		{
			next = link.next;
			abortUnit(link.owner);
		}
		Link following;
		for (Link link = currentFont.next; link != currentFont; link = following)
		{
			following = link.next;
			abortUnit(link.owner);
		}
	}

	private static int countActiveActors()
	{
		int count = 0;
		for (int i = 0; i < 2; i++)
		{
			// Actors in state 31 are left out. render draws such an actor's whole ring instead.
			if (actors[i].active && actors[i].state != 31)
			{
				count++;
			}
		}
		return count;
	}

	private static void applyToActors(int action)
	{
		for (int i = 0; i < 2; i++)
		{
			if (actors[i].active && actors[i].state != 31)
			{
				setActorAction(action, actors[i]);
			}
		}
	}

	private static void resetPending()
	{
		dirty2 = false;
		cooldownTimer = 0;
	}

	private static void resetCounters()
	{
		active = false;
		frameCounter = 0;
		budget = 0;
		gateCount = 0;
		cursorRow = 0;
	}

	// Positions are fixed point with 10 fractional bits, hence the shifts by 10.
	private static void render(Graphics graphics)
	{
		Object placeholder = null;
		// The static scene (tiles, events, unit sprites, badges, camera markers) is drawn into
		// backBuffer only once. Later changes to those items show only if backBuffer is set back
		// to null.
		if (backBuffer == null)
		{
			Graphics bufferGraphics;
			(bufferGraphics = (backBuffer = Image.createImage(screenWidth, screenHeight)).getGraphics()).setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			Graphics tileGraphics = bufferGraphics;
			int index = 0;
			for (int depthIndex = 0; depthIndex < gridDepth; depthIndex++)
			{
				int px = 0;
				int py = 0;
				for (int row = 0; row < gridRows; row++)
				{
					for (int col = 0; col < gridCols; col++)
					{
						int spriteIndex;
						// A cell value of 0 is empty, and value n draws frames2[n-1]. index runs
						// on across layers, so gridCells needs gridCols*gridRows*gridDepth
						// entries. Each layer restarts at the origin and overdraws the one before
						// it.
						if ((spriteIndex = gridCells[index++] - 1) >= 0)
						{
							frames2[spriteIndex].draw(tileGraphics, px, py);
						}
						px += cellWidth;
					}
					py += cellHeight;
					px = 0;
				}
			}
			for (int i = 0; i < 6; i++)
			{
				if (events[i].active)
				{
					events[i].draw(bufferGraphics);
				}
			}
			for (int i = 0; i < 2; i++)
			{
				if (actors[i].active)
				{
					Unit unit = actors[i];
					Graphics unitGraphics = bufferGraphics;
					Unit unit1 = unit;
					drawUnitSprite(unit1, unitSprite, unitGraphics);
					drawUnitSprite(unit1, overlaySprite, unitGraphics);
				}
			}
			for (int i = 0; i < 4; i++)
			{
				badges[i].draw(bufferGraphics);
			}
			for (int i = 0; i < 2; i++)
			{
				if (actors[i].active)
				{
					setEndPoint(cameraVec, actors[i]);
					cameraMarkerSprite.drawFrame(bufferGraphics, cameraVec.x >> 10, cameraVec.y >> 10, 3);
				}
			}
		}
		// Hit and miss tallies are per frame, so they must be cleared before the actor loop below
		// records into them.
		for (int i = 0; i < 6; i++)
		{
			hitCounts[i] = 0;
			missCounts[i] = 0;
		}
		cellCount = 0;
		altMode = 0;
		// Anchor 20 is TOP|LEFT, 3 is HCENTER|VCENTER, 24 is TOP|RIGHT, 17 is TOP|HCENTER and 6 is
		// VCENTER|LEFT.
		graphics.drawImage(backBuffer, 0, 0, 20);
		for (int i = 0; i < 2; i++)
		{
			if (actors[i].active)
			{
				Unit unit = actors[i];
				Graphics screenGraphics = graphics;
				if (unit.state != 31)
				{
					activeActor = unit;
					Link link;
					// Walks back while owners have phase >= index-1, then draws only the first
					// link after where the walk stopped.
					if ((link = unit.node.prev) != null && link != unit.node && link.owner.phase >= unit.index - 1)
					{
						for (; link != null && link != unit.node && link.owner.phase >= unit.index - 1; link = link.prev)
						{
							;
						}
						Link link1;
						if ((link1 = link.next) != null && link1 != unit.node)
						{
							renderUnit(link1.owner, screenGraphics);
						}
					}
					// The forward walk stops at the first owner with phase >= index-1 and counts
					// it as a hit. Before that, kinds 0 and 14 count as misses, 11 counts as
					// neither, and anything else counts as a hit.
					for (Link link1 = unit.node.next; link1 != null && link1 != unit.node; link1 = link1.next)
					{
						int kind = link1.owner.x;
						if (link1.owner.phase >= unit.index - 1)
						{
							recordHit(link1.owner.id);
							break;
						}
						if (kind == 0)
						{
							recordMiss(link1.owner.id);
						}
						else if (kind == 14)
						{
							recordMiss(link1.owner.id);
						}
						else if (kind != 11)
						{
							recordHit(link1.owner.id);
						}
						renderUnit(link1.owner, screenGraphics);
					}
				}
				else
				{
					activeActor = unit;
					drawRing(unit.node, screenGraphics);
				}
				activeActor = null;
			}
		}
		drawRing(ringHead, graphics);
		drawRing(currentFont, graphics);
		Graphics screenGraphics = graphics;
		storeTarget(basePoint);
		Point anchor = basePoint;
		int bH1 = phaseBase;
		Point lc = anchor;
		Graphics trackGraphics = screenGraphics;
		int trackSprite = 6;
		int repeat = 1;
		if (phase == 1)
		{
			repeat = 3;
			Link pathHead;
			Link pathNode;
			if ((pathNode = (pathHead = pathList).prev) != pathHead && pathNode.owner.speedY == -1)
			{
				trackSprite = pathNode.owner.id;
			}
		}
		offsetA.setIndex(bH1);
		// The addition binds before the shift, so energy 3 gives 10<<10, which is 10.0 in fixed
		// point. Each extra repeat adds energy*2.
		int scale = energy + 7 << 10;
		offsetB.setIndex(bH1);
		offsetB.x = mulFixed(offsetB.x, scale);
		offsetB.y = mulFixed(offsetB.y, scale);
		midPoint.set(lc.x + offsetB.x, lc.y + offsetB.y);
		drawPoint.set(midPoint.x + mulFixed(offsetA.x, scale), midPoint.y + mulFixed(offsetA.y, scale));
		for (int k = 0; k < repeat; k++)
		{
			trackSprites[trackSprite].drawFrame(trackGraphics, drawPoint.x >> 10, drawPoint.y >> 10, 3);
			scale += energy << 1 << 10;
			drawPoint.set(midPoint.x + mulFixed(offsetA.x, scale), midPoint.y + mulFixed(offsetA.y, scale));
		}
		Graphics actorGraphics = screenGraphics;
		Link pathLink;
		if ((pathLink = pathList.prev) != null && pathLink != pathList)
		{
			drawActor(actorGraphics, pathLink.owner);
		}
		// Frame is 0..15 and indexes phaseTable, which needs 16 entries. Odd frames use spriteOdd,
		// multiples of 4 use spriteQuad, and 2, 6, 10 and 14 use spriteDefault.
		int frame = (divFixed(phaseBase + phaseOffset, phaseStep) >> 10) % 16;
		Sprite spriteSel = spriteDefault;
		if (frame % 2 == 1)
		{
			spriteSel = spriteOdd;
		}
		else if (frame % 4 == 0)
		{
			spriteSel = spriteQuad;
		}
		spriteSel.drawTransformed(screenGraphics, targetX >> 10, targetY >> 10, 3, phaseTable[frame]);
		Graphics backdropGraphics = screenGraphics;
		int step = 0;
		Link link2;
		// Steps back at most two links from the tail. Up to two entries are then drawn as
		// backdrops, never the tail itself, which drawActor has already drawn.
		for (link2 = pathList.prev; step < 2 && link2 != pathList; link2 = link2.prev, step++)
		{
			;
		}
		if (link2 == pathList)
		{
			link2 = link2.next;
		}
		if (link2 != null && link2 != pathList && link2 != pathList.prev)
		{
			drawBackdrop(backdropGraphics, link2.owner);
			link2 = link2.next;
		}
		if (link2 != null && link2 != pathList && link2 != pathList.prev)
		{
			drawBackdrop(backdropGraphics, link2.owner);
		}
		Graphics topGraphics = graphics;
		// Tiles start one step left of barLeft and end one step past the right inset, so both
		// edges stay covered.
		for (int tx = barLeft - tileStep; tx < screenWidth - barRightInset + tileStep; tx += tileStep)
		{
			topTileSprite.drawFrame(topGraphics, tx, 0, 20);
		}
		int textY = (leftCapSprite.getFrameHeight() - lineHeight) / 2 - 2;
		setSpriteTint(icons[6], 15906560);
		int barStart = barLeft;
		int barEnd = screenWidth - barRightInset;
		// distanceGoal must be nonzero. For example, elapsedA 30 of 120 is 25%, so a bar from 20
		// to 220 fills to 70.
		int percent = elapsedA * 100 / distanceGoal;
		int fillEnd = barStart + (barEnd - barStart) * percent / 100;
		int tickX = barStart;
		int centerX = screenWidth / 2;
		// Once any progress shows, ticks start one step early. At 100% they run one step past the
		// end, so the bar reaches under both caps.
		if (percent > 0)
		{
			tickX -= tickStep;
		}
		if (percent >= 100)
		{
			fillEnd += tickStep;
		}
		// the bar blinks during the first two seconds
		if (elapsedTime < 2000 && elapsedTime / 250 % 2 == 0 || elapsedTime >= 2000)
		{
			// Under 2000 ms, ticks show only while elapsedTime/250 is even: visible for 0–249 ms,
			// hidden for 250–499 ms, and so on.
			for (; tickX < fillEnd; tickX += tickStep)
			{
				barTickSprite.drawFrame(topGraphics, tickX, leftCapSprite.getFrameHeight() / 2 - 1, 6);
			}
		}
		// The caps are drawn after the ticks so they cover the tick ends.
		leftCapSprite.drawFrame(topGraphics, 0, 0, 20);
		rightCapSprite.drawFrame(topGraphics, screenWidth, 0, 24);
		if (elapsedA > 0)
		{
			int digitCount = writeDigits(timeChars, elapsedA);
			drawText(topGraphics, timeChars, 0, digitCount, centerX, textY, topGraphics.getClipX(),
					topGraphics.getClipY(), topGraphics.getClipWidth(), topGraphics.getClipHeight(), 17);
		}
		Graphics enemyGraphics = graphics;
		for (int e = 0; e < enemies.length; e++)
		{
			if (enemies[e].cell.hasValue)
			{
				ScreenState state = enemies[e];
				Graphics stateGraphics = enemyGraphics;
				ScreenState state1 = state;
				// A negative cursorY hides the entry. cursorX 0 draws text and any other value
				// draws the icon.
				if (state.cursorY >= 0)
				{
					int cx = state1.cell.x >> 10;
					int cy = state1.cell.y >> 10;
					if (state1.cursorX == 0)
					{
						int halfLine = lineHeight >> 1;
						setSpriteTint(icons[state1.timer], 15906560);
						// With a first line, the two lines sit half a line above and below the
						// centre. Otherwise the single line is centred.
						if (state1.scrollX > 0)
						{
							drawText(stateGraphics, state1.lineChars, 0, state1.scrollX, cx, cy - halfLine,
									stateGraphics.getClipX(), stateGraphics.getClipY(),
									stateGraphics.getClipWidth(), stateGraphics.getClipHeight(), 17);
							drawText(stateGraphics, state1.otherChars, 0, state1.scrollY, cx, cy + halfLine,
									stateGraphics.getClipX(), stateGraphics.getClipY(),
									stateGraphics.getClipWidth(), stateGraphics.getClipHeight(), 17);
						}
						else
						{
							drawText(stateGraphics, state1.otherChars, 0, state1.scrollY, cx, cy,
									stateGraphics.getClipX(), stateGraphics.getClipY(),
									stateGraphics.getClipWidth(), stateGraphics.getClipHeight(), 17);
						}
					}
					else
					{
						state1.icon.drawFrame(stateGraphics, cx, cy, 3);
					}
				}
			}
		}
	}
	public static void handleKey(int keyCode, boolean pressed)
	{
		int mappedKey = mapKeyCode(keyCode);
		if (pressed)
		{
			int code = keyCode;
			int placeholder = 0;
			int dir = 1;
			int reverseDir = -1;
			if (mirrored)
			{
				dir = -1;
				reverseDir = 1;
			}
			int handled;
			keyCheck:
			{
				// Up and down match key codes of either sign. Up picks backCommand and down picks
				// rightCommand, and mirrored swaps the two.
				if (code != keyUp && code != -keyUp)
				{
					if (code != keyDown && code != -keyDown)
					{
						handled = 0;
						break keyCheck;
					}
					dir = reverseDir;
				}
				Command command = backCommand;
				char[] labelChars = leftLabel;
				if (dir == -1)
				{
					command = rightCommand;
					labelChars = rightLabel;
				}
				// This is an identity check on the array. If the label is glyphChars, no command
				// is dispatched, but the key is still consumed.
				if (labelChars != glyphChars)
				{
					handleCommand(command);
				}
				handled = 1;
			}
			if (handled != 0)
			{
				return;
			}
			if (keyCode == backKeyCode)
			{
				setKeyPressed(10485760);
				return;
			}
			int bit = mappedKey;
			// These two masks are reported as presses but never kept in keyState.
			if (mappedKey != 4194304 && bit != 2097152)
			{
				keyState |= bit;
			}
			setKeyPressed(mappedKey);
			return;
		}
		// A release clears every held bit, not only the bits of the released key.
		keyState = 0;
	}

	// Maps a key code to the game's key bit mask.
	private static int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			// 35 is '#', 42 is '*', and 48..57 are digits '0'..'9'. The masks for 2, 4, 5, 6 and 8
			// also carry the bit of the matching direction or fire action below. For example,
			// 262400 is 262144|256.
			case 35:
				return 1024;
			case 42:
				return 512;
			case 48:
				return 1048576;
			case 49:
				return 524288;
			case 50:
				return 262400;
			case 51:
				return 131072;
			case 52:
				return 65600;
			case 53:
				return 32784;
			case 54:
				return 16416;
			case 55:
				return 8192;
			case 56:
				return 4224;
			case 57:
				return 2048;
		}
		int action = 0;
		// getGameAction throws on a key code with no game action, and that case maps to 0.
		try
		{
			action = ((Canvas) canvas).getGameAction(keyCode);
		}
		catch (Exception ex)
		{
			;
		}
		switch (action)
		{
			// MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A..GAME_D 9..12.
			case 1:
				return 256;
			case 2:
				return 64;
			case 5:
				return 32;
			case 6:
				return 128;
			case 8:
				return 16777232;
			case 9:
				return 8;
			case 10:
				return 4;
			case 11:
				return 2;
			case 12:
				return 1;
		}
		return 0;
	}

	private static boolean isKeyHeld(int keyCode)
	{
		// Every bit of the mask must be set, so a multi-bit mask tests for all of its keys at
		// once.
		if ((keyState & keyCode) == keyCode)
		{
			return true;
		}
		return false;
	}

	private static boolean isKeyLatched(int keyCode)
	{
		if ((keyHeld & keyCode) == keyCode)
		{
			return true;
		}
		return false;
	}

	private static void setKeyPressed(int bits)
	{
		keyPressed |= bits;
	}

	public static void handleCommand(Command command)
	{
		if (command != null)
		{
			int priority;
			// The back key and a command with downPriority both report 10485760. softkeyLeftId
			// reports 20971520.
			if ((priority = command.getPriority()) == softkeyLeftId)
			{
				setKeyPressed(20971520);
				return;
			}
			if (priority == downPriority)
			{
				setKeyPressed(10485760);
			}
		}
	}
}
