import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

final class Game {

	private static Nodes[] tiles;

	private static Link ringHead;

	private static Link ballHead;

	private static int blockCount;

	private static int[] hitCounts;

	private static int cellCount;

	private static int[] missCounts;

	private static int altMode;

	private static int cursorRow;

	private static int currentPage = 0;

	private static int level = 0;

	private static int animFrame2 = 0;

	private static int cursorY = 0;

	private static int depth = 0;

	public static Pattern[] cars;

	public static Segment[] bgSprites;

	private static Point listA = new Point();

	private static Point cameraPos = new Point();

	private static Point aimPoint = new Point();

	private static Point cursorPoint = new Point();

	private static Point listD = new Point();

	private static Command backCommand;

	private static char[] charBuf;

	private static final char[] digitChars2;

	private static byte[] cachedBytes;

	private static byte[] animData;

	private static String[] groupNames;

	private static String[] helpText;

	private static String[] helpLines;

	private static int lastPhase;

	private static int contactMode;

	private static int eventCode;

	private static int energy;

	private static int timeScale;

	public static Sprite cameraPath;

	private static Sprite[] pathTable;

	private static char[] bonusChars;

	private static char[] promptChars;

	private static char[] rankChars;

	public static int screenHeight;

	private static int screenWidth;

	private static Point scratchVec;

	private static int cachedX;

	private static int cachedY;

	private static int cachedX2;

	private static int cachedY2;

	private static Point startVec;

	private static Point endVec;

	private static Point spanVec;

	private static Point deltaVec;

	private static Point altStartVec;

	private static Point altEndVec;

	private static Point altSpanVec;

	private static Point altDeltaVec;

	private static int[] pickBuffer;

	private static Point anchorVec;

	private static Point offsetVec;

	private static Box activeSpring;

	private static Layout activeJump;

	private static int boostTimer;

	private static int bonusTotal;

	private static int accumX;

	private static int accumY;

	private static int bounceX;

	private static int bounceY;

	private static int progressCount;

	private static int phaseBase;

	private static int phaseStep;

	private static int phaseOffset;

	private static void updateRing(Link ring, Event event) {
		Link next;
		// The list is circular with ring as its sentinel, so the walk stops on returning to ring
		// or on a null link. Each handler picks the next link, because some handlers remove the
		// actor or walk off in another direction.
		for (Link cur = ring.next; cur != null && cur != ring; cur = next) {
			Actor actor = cur.owner;
			switch (actor.x) {
			case 0: {
				Unit unit;
				(unit = event.target).route = actor;
				if (actor.anim != null)
					actor.anim.advance(event.kind);
				if (mulFixed(unit.phase, 100 << 10) < 10240) {
					setState(actor, 2);
					unit.dead = true;
				}
				next = updateApproach(actor, event);
				break;
			}
			case 1: {
				Unit unit;
				(unit = event.target).route = actor;
				if (actor.anim != null)
					actor.anim.advance(event.kind);
				int frameWidth = unit.controller.getFrameWidth();
				int dir1 = actor.dir;
				int phase1 = actor.phase;
				int startX = getPointX(phase1, unit) + dir1;
				int ratio = inverseLerp(0, getRightEdge(unit), startX);
				if (ratio >= frameWidth)
					setState(actor, 0);
				next = updateApproach(actor, event);
				break;
			}
			case 2: {
				Unit unit;
				(unit = event.target).route = actor;
				if (actor.anim != null)
					actor.anim.advance(event.kind);
				// 614 is about 0.6 of 1024, so the state resets once phase passes 60% of the frame
				// width.
				int limit = mulFixed(unit.controller.getFrameWidth(), 614);
				if (unit.phase > limit)
					setState(actor, 0);
				next = updateApproach(actor, event);
				break;
			}
			case 3:
			case 4: {
				Unit unit = event.target;
				Link unitNode = unit.node;
				Link prevLink = actor.link.prev;
				Link nextLink = actor.link.next;
				if (!isAnimating(prevLink.owner)) {
					int cond1 = prevLink.owner.id == actor.id ? 1 : 0;
					int cond2 = 1 == prevLink.owner.y && cond1 != 0 ? 1 : 0;
					int cond3 = nextLink != unitNode && nextLink.owner.id == actor.id ? 1 : 0;
					int cond4 = 1 == actor.y && cond3 != 0 && nextLink.owner.x != 0 ? 1 : 0;
					if (cond2 == 0 && cond4 == 0 && actor.frame > 0)
						actor.frame -= event.kind;
				}
				next = updateApproach(actor, event);
				break;
			}
			case 5:
				next = updateApproach(actor, event);
				break;
			case 6:
				next = updateApproach(actor, event);
				break;
			case 7:
			case 8: {
				// The successor is read before abortUnit so the walk can go on whatever abortUnit
				// does to this actor's links.
				Link nextLink = actor.link.next;
				int px = actor.lives >> 10;
				int py = actor.power >> 10;
				// Position is stored shifted by 10. Leaving the screen in either axis breaks the
				// clear streak.
				if (!(px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight)) {
					blockCount = 0;
					abortUnit(actor);
				} else {
					savePrevPosition(actor);
				}
				if (actor.anim != null)
					actor.anim.advance(event.kind);
				next = nextLink;
				break;
			}
			case 11:
				next = updateStage(actor, event);
				break;
			case 12:
				next = updateStage(actor, event);
				break;
			default:
				next = updateApproach(actor, event);
				break;
			}
			switch (actor.timer) {
			case 0: {
				int g1;
				// This fires only for kind 16 while boostTimer is positive, and only when the roll
				// lands on cellCount - 1. With cellCount 0 the roll is 0 against -1, so it never
				// fires.
				if (actor.x == 16 && (0 < boostTimer ? 1 : 0) != 0 && ((g1 = cellCount) > 0 ? randomInRange(0, g1) : 0) == g1 - 1) {
					int jumpType = -1;
					if (activeSpring != null) {
						int roll;
						// The thresholds are tested from left down to bottom and the first one
						// exceeded wins. With no spring, or a roll under every threshold, jumpType
						// stays -1.
						if ((roll = randomInRange(0, 1024)) > activeSpring.left)
							jumpType = 4;
						else if (roll > activeSpring.top)
							jumpType = 6;
						else if (roll > activeSpring.right)
							jumpType = 3;
						else if (roll > activeSpring.bottom)
							jumpType = 5;
					}
					setPosition2(actor, 7, jumpType);
					setFlag(actor, 1);
					// boostTimer is spent one per jump and clamped so it never goes below zero.
					if (boostTimer > 0)
						boostTimer--;
					if (boostTimer < 0)
						boostTimer = 0;
				}
				break;
			}
			case 1:
				// The countdown drops by event.kind each step. At zero or below, the actor returns
				// to position 0 with flag 0.
				if (actor.ticks <= 0) {
					setPosition2(actor, 0, -1);
					setFlag(actor, 0);
				} else
					actor.ticks -= event.kind;
				break;
			default:
				break;
			}
		}
	}

	private static void drawRing(Link ring, Graphics graphics) {
		for (Link cur = ring.next; cur != null && cur != ring; cur = cur.next) {
			renderUnit(cur.owner, graphics);
		}
	}

	private static Link stepEntity(Actor actor, Event event) {
		Link next;
		switch (actor.x) {
		case 0: {
			Actor actor1 = actor;
			next = actor.link.next;
			lastPhase = 0;
			updateQueue(actor1, event);
			if (actor1.moving && isReady(actor1) && actor1.y == 1) {
				noteArrival(actor1, event);
			}
			break;
		}
		case 1: {
			Actor actor1 = actor;
			next = actor.link.next;
			lastPhase = 1;
			updateQueue(actor1, event);
			if (actor1.moving && isReady(actor1) && actor1.y == 1) {
				noteArrival(actor1, event);
			}
			break;
		}
		case 2: {
			Actor actor1 = actor;
			next = actor.link.next;
			lastPhase = 2;
			updateQueue(actor1, event);
			Unit unit;
			if ((unit = event.target).phase > mulFixed(unit.controller.getFrameWidth(), 614)) {
				setState(actor1, 0);
			}
			if (actor1.moving && isReady(actor1) && actor1.y == 1) {
				noteArrival(actor1, event);
			}
			break;
		}
		case 3:
		case 4: {
			Actor actor1 = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef;
			Link prevLink = (linkRef = actor1.link).prev;
			int owned = 0;
			// The unit's own node bounds the piece list, so the first piece has no owner before it
			// to test.
			if (prevLink != unitLink) {
				owned = prevLink.owner.y == 1 ? 1 : 0;
			}
			if (actor1.frame > 0) {
				next = updateOrbit(actor1, event);
				break;
			}
			if (actor1.bit > 0 && owned != 0 && 4 != actor1.x) {
				next = updateOrbit(actor1, event);
				Link probe;
				if (!isAnimating(prevLink.owner) && prevLink.owner.id != actor1.id && ((probe = linkRef.next) == unitLink || probe.owner.id != actor1.id)) {
					setState(actor1, 16);
					actor1.scoreTemp = 0;
				}
				break;
			}
			// In contact mode 12, no match is resolved and the walk continues from the successor.
			if (contactMode == 12) {
				break;
			}
			Unit board = unit;
			Actor head = actor1;
			Link nextLink = actor1.link.next;
			Link unitLink2 = board.node;
			// A kind-4 head with a successor hands state 16 to that successor and returns itself
			// to state 0.
			if (4 == head.x && nextLink != unitLink2) {
				setState(nextLink.owner, 16);
				nextLink.owner.scoreTemp = 0;
				setState(head, 0);
				head.scoreTemp = 0;
			} else {
				setState(head, 16);
				head.scoreTemp = 0;
			}
			// Count the run of pieces with the same id on both sides.
			int id = head.id;
			int run = 1;
			Link chainLink;
			Link fwd = (chainLink = head.link).next;
			Link back = chainLink.prev;
			Link cursor = fwd;
			while (cursor != unitLink2) {
				int hit = 0;
				if (cursor.prev != unitLink2) {
					hit = cursor.prev.owner.y == 1 ? 1 : 0;
				}
				if (hit != 0 || cursor.owner.id != id) {
					break;
				}
				++run;
				fwd = cursor = cursor.next;
			}
			Link cursor2 = back;
			while (cursor2 != unitLink2) {
				int hit = cursor2.owner.y == 1 ? 1 : 0;
				int kindOk = cursor2.owner.x == 0 || cursor2.owner.x == 1 || cursor2.owner.x == 2 ? 1 : 0;
				int sameId = cursor2.owner.id == id ? 1 : 0;
				if (hit != 0 || kindOk != 0 || sameId == 0) {
					break;
				}
				++run;
				back = cursor2 = cursor2.prev;
			}
			if (run >= 3) {
				int offset = 0;
				nextLink = fwd;
				Link walk = back.next;
				while (walk != fwd) {
					Link nextWalk = walk.next;
					if (walk.owner.speedY != -1) {
						Sprite sprite = pathTable[walk.owner.speedY];
						copyCurrentPosition(walk.owner, scratchVec);
						int px = scratchVec.x;
						int py = scratchVec.y;
						// Each popup and sprite is delayed 650 more than the previous one so they
						// appear in sequence.
						spawnSprite(px, py, 30720, sprite, offset);
						offset += 650;
					}
					walk = nextWalk;
				}
				blockCount++;
				int extra = run - 3;
				byte bitLevel = head.bit;
				int blocks = blockCount;
				byte flagVal = head.flag;
				// The base is 50 points plus 10 for each piece past three, so a run of 5 gives 70.
				int points = 50 + extra * 10;
				int scaleBase = 100 << 10;
				if (bitLevel > 0) {
					int factor;
					int scaled;
					factor = scaled = points << 10;
					// Bit levels 1 to 4 scale points by 1.5, 2, 2.5 and 3 through the 10-bit
					// fixed-point factors, and anything above 4 scales by 3.5. A run of 3 at level
					// 2 gives 50 × 200 / 100 = 100.
					if (bitLevel <= 4) {
						switch (bitLevel) {
						case 1:
							eventCode = 721551734;
							factor = mulFixed(scaled, 150 << 10);
							break;
						case 2:
							eventCode = 721551735;
							factor = mulFixed(scaled, 200 << 10);
							break;
						case 3:
							eventCode = 721551736;
							factor = mulFixed(scaled, 250 << 10);
							break;
						case 4:
							eventCode = 721551737;
							factor = mulFixed(scaled, 300 << 10);
							break;
						default:
							break;
						}
					} else {
						eventCode = 721551737;
						factor = mulFixed(scaled, 350 << 10);
					}
					points = divFixed(factor, scaleBase) >> 10;
					spawnPopup(head.lives, head.power, 30720, head.id, rankChars, bitLevel, points, offset);
					offset += 650;
					accumY++;
					byte bitBest = bitLevel;
					if (bitLevel > bounceX) {
						bounceX = bitBest;
					}
				} else {
					spawnPopup(head.lives, head.power, 30720, head.id, null, 0, points, offset);
					offset += 650;
					eventCode = 721551733;
				}
				// A streak of more than five consecutive clears adds a flat 100. Any run shorter
				// than three resets the streak to zero.
				if (blocks > 5) {
					spawnPopup(head.lives, head.power, 30720, head.id, bonusChars, blocks, 100, offset);
					offset += 650;
					accumX++;
					points += 100;
				}
				int blockCopy = blocks;
				if (blocks > bounceY) {
					bounceY = blockCopy;
				}
				// Each flag point is worth 100. The flag is cleared so it is paid out once.
				if (flagVal > 0) {
					int flagPts = flagVal * 100;
					spawnPopup(head.lives, head.power, 30720, head.id, promptChars, flagVal, flagPts, offset);
					points += flagPts;
					bonusTotal += flagVal;
					head.flag = 0;
				}
				addScore(points);
				byte bitCopy = bitLevel;
				int triggered = 0;
				if (activeJump != null) {
					int roll = randomInRange(0, 1024);
					// The chance is out of 1024 and is looked up by bit level, with levels 5 and
					// up sharing gap.
					if (bitCopy >= 5) {
						triggered = roll < activeJump.gap ? 1 : 0;
					} else {
						switch (bitCopy) {
						case 0:
							triggered = roll < activeJump.x ? 1 : 0;
							break;
						case 1:
							triggered = roll < activeJump.y ? 1 : 0;
							break;
						case 2:
							triggered = roll < activeJump.w ? 1 : 0;
							break;
						case 3:
							triggered = roll < activeJump.h ? 1 : 0;
							break;
						case 4:
							triggered = roll < activeJump.pad ? 1 : 0;
							break;
						default:
							break;
						}
					}
				}
				if (triggered != 0) {
					countHit();
				}
				// If the pieces on each side of a cleared run share an id, the forward one starts
				// a chain. It gets state 3, a bit level one higher and frame 300, so its next
				// clear scores at the higher rate.
				if (fwd != unitLink2 && back != unitLink2 && fwd.owner.x != 0 && back.owner.x != 0 && fwd.owner.id == back.owner.id) {
					setState(fwd.owner, 3);
					fwd.owner.scoreTemp = 0;
					fwd.owner.bit = (byte) (bitLevel + 1);
					fwd.owner.flag = 0;
					fwd.owner.frame = 300;
				}
				Link walk2 = back.next;
				while (walk2 != fwd) {
					Link nextWalk = walk2.next;
					if (walk2.owner.x != 0 && walk2.owner.x != 1 && walk2.owner.x != 2) {
						beginCountdown(walk2.owner);
					}
					walk2 = nextWalk;
				}
			} else {
				blockCount = 0;
			}
			next = nextLink;
			break;
		}
		case 5: {
			Actor actor1 = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef = actor1.link;
			Link nextLink = linkRef.next;
			if (actor1.frame > 0 && nextLink != unitLink) {
				actor1.frame -= event.kind;
				computeOrbitPointBack(nextLink.owner, startVec, endVec, unit, actor1.ok);
				int savedX = cachedX2;
				int savedY = cachedY2;
				subVec(spanVec, startVec, endVec);
				int spanLen;
				// A zero-length span would divide by zero, so the actor snaps to the end point
				// instead.
				if ((spanLen = (sqrt(lengthSquared(spanVec)) << 5)) > 0) {
					deltaVec.x = divFixed(spanVec.x, spanLen);
					deltaVec.y = divFixed(spanVec.y, spanLen);
					int ratio;
					// Frames count down from 300, and the ratio is clamped to 0..1024. At frame
					// 150 the actor sits halfway from the end point back toward the start.
					if ((ratio = inverseLerp(0, 300 << 10, actor1.frame << 10)) > 1024) {
						ratio = 1024;
					}
					if (ratio < 0) {
						ratio = 0;
					}
					int t;
					if ((t = lerpFixed(0, spanLen, ratio)) < 0) {
						t = 0;
					}
					if (t > spanLen) {
						t = spanLen;
					}
					setPosition(actor1, endVec.x + mulFixed(deltaVec.x, t), endVec.y + mulFixed(deltaVec.y, t));
				} else {
					setPosition(actor1, endVec.x, endVec.y);
				}
				// phase and dir come from the values cached right after the orbit call, not from
				// setPosition.
				actor1.phase = savedX;
				actor1.dir = savedY;
			} else if (nextLink != unitLink && 0 == nextLink.owner.x) {
				Actor head = actor1;
				Link nextAfter = actor1.link.next;
				if (contactMode != 12) {
					setState(head, 4);
					head.frame = 300;
				} else {
					setState(head, 16);
				}
				head.scoreTemp = 0;
				head.bit = 0;
				next = nextAfter;
			} else {
				next = resetState(actor1);
			}
			if (actor1.moving && isReady(actor1) && actor1.y == 1) {
				noteArrival(actor1, event);
			}
			break;
		}
		case 6: {
			Actor actor1 = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef = actor1.link;
			Link prevLink = linkRef.prev;
			if (actor1.frame > 0 && prevLink != unitLink) {
				actor1.frame -= event.kind;
				computeOrbitPoint(prevLink.owner, altStartVec, altEndVec, unit, actor1.ok);
				int savedX = cachedX;
				int savedY = cachedY;
				subVec(altSpanVec, altStartVec, altEndVec);
				int spanLen;
				if ((spanLen = (sqrt(lengthSquared(altSpanVec)) << 5)) > 0) {
					altDeltaVec.x = divFixed(altSpanVec.x, spanLen);
					altDeltaVec.y = divFixed(altSpanVec.y, spanLen);
					int ratio;
					if ((ratio = inverseLerp(0, 300 << 10, actor1.frame << 10)) > 1024) {
						ratio = 1024;
					}
					if (ratio < 0) {
						ratio = 0;
					}
					int t;
					if ((t = lerpFixed(0, spanLen, ratio)) < 0) {
						t = 0;
					}
					if (t > spanLen) {
						t = spanLen;
					}
					setPosition(actor1, altEndVec.x + mulFixed(altDeltaVec.x, t), altEndVec.y + mulFixed(altDeltaVec.y, t));
				} else {
					setPosition(actor1, altEndVec.x, altEndVec.y);
				}
				actor1.phase = savedX;
				actor1.dir = savedY;
			} else {
				next = resetState(actor1);
			}
			if (actor1.moving && isReady(actor1) && actor1.y == 1) {
				noteArrival(actor1, event);
			}
			break;
		}
		case 7: {
			Actor actor1 = actor;
			int chosen;
			int origId;
			chosen = origId = actor.id;
			int count = 0;
			int i3;
			if (cellCount != 0) {
				// If no hits remain for the current id, a random id from 0 to 5 that still has
				// hits is picked. pickBuffer needs room for six entries. With no candidates the id
				// is left unchanged.
				if (0 == hitCounts[chosen]) {
					i3 = 5;
					while (i3 >= 0) {
						if (hitCounts[chosen = i3] > 0) {
							pickBuffer[count] = chosen;
							++count;
						}
						--i3;
					}
					if (count == 1) {
						chosen = pickBuffer[0];
					} else if (count > 1) {
						int roll = randomInRange(0, count);
						chosen = pickBuffer[roll];
					}
				}
			} else if (altMode != 0 && 0 == missCounts[chosen]) {
				i3 = 5;
				while (i3 >= 0) {
					if (missCounts[chosen = i3] > 0) {
						pickBuffer[count] = chosen;
						++count;
					}
					--i3;
				}
				if (count == 1) {
					chosen = pickBuffer[0];
				} else if (count > 1) {
					int roll = randomInRange(0, count);
					chosen = pickBuffer[roll];
				}
			}
			if (chosen != origId) {
				actor1.id = chosen;
			}
			if (actor1.frame > 0) {
				actor1.frame -= event.kind;
			}
			storeTarget(anchorVec);
			// The index wraps to 0..15. phaseStep must be nonzero.
			int step = (divFixed(phaseBase + phaseOffset, phaseStep) >> 10) % 16;
			int stepOffset = step * phaseStep;
			actor1.mark = stepOffset;
			offsetVec.setIndex(actor1.mark);
			int stageLimit = getStageLimit();
			int progress = progressCount;
			int offsetX = -(timeScale * event.y - 8);
			// The offset mixes two thirds of energy weighted by progress with one third weighted
			// by the frames left. With energy 30, full progress and frame 0, it gives 20 + 10 -
			// (30 - 13) = 13.
			if (event.y == 1) {
				int frameFactor = 1024;
				if (actor1.frame > 0) {
					frameFactor = 1024 - inverseLerp(0, stageLimit << 10, actor1.frame << 10);
				}
				int progressFactor = 1024;
				if (progress < stageLimit) {
					progressFactor = inverseLerp(0, stageLimit << 10, progress << 10);
				}
				offsetX = (mulFixed(progressFactor, (energy << 1) / 3 << 10) >> 10) + (mulFixed(frameFactor, energy / 3 << 10) >> 10) - (energy * event.y - 13);
			}
			setPosition(actor1, anchorVec.x + mulFixed(offsetVec.x, offsetX << 10), anchorVec.y + mulFixed(offsetVec.y, offsetX << 10));
			// This kind returns its predecessor, so the caller's walk steps backward from here.
			next = actor1.link.prev;
			break;
		}
		case 8:
			next = actor.link.next;
			applyMovement(actor, event.x);
			break;
		case 11:
			next = actor.link.next;
			break;
		default:
			next = updateOrbit(actor, event);
			break;
		}
		return next;
	}

}
