import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Static game logic: actors moving along track chains, their state transitions and rendering.
 */
final class Game {
	private static Nodes[] tiles;
	private static Link ringHead;
	private static Link ballHead;
	private static int cellCount;
	private static int blockCount;
	private static int budget;
	private static int frameCounter;
	private static int gateCount;
	private static int cursorRow;
	private static int cooldownTimer;
	private static boolean active;
	private static boolean dirty2;
	private static int currentPage = 0;
	private static int level = 0;
	private static int bonusCount = 0;
	private static int cursorY = 0;
	private static int depth = 0;
	private static SaveSlot[] animFrames;
	public static Segment[] bgSprites;
	private static Point aimPoint = new Point();
	private static Point cursorPoint = new Point();
	private static Point listD = new Point();
	private static Point cameraVel = new Point();
	private static Command backCommand;
	private static char[] charBuf;
	private static byte[] cachedBytes;
	private static byte[] animData;
	private static String[] groupNames;
	private static String[] helpText;
	private static String[] helpLines;
	private static byte[] packedBytes;
	public static int defaultRange;
	private static Sprite[] buttons;
	private static Sprite[] pathTable;
	private static Unit activeActor;
	private static boolean tutorial4Shown;
	private static boolean tutorial3Shown;
	private static boolean tutorial6Shown;
	private static boolean tutorial5Shown;
	private static String pendingTitle;
	private static String currentHint;
	private static Sprite pendingImage;
	private static String hint4;
	private static String hint3;
	private static String hint6;
	private static String hint5;
	private static String labelLoading;
	private static String labelCancel;
	private static String labelYes;
	private static String labelInfo;
	public static int screenHeight;
	private static int screenWidth;
	private static Point startPoint;
	private static Point nextPoint;
	private static Point prevPoint;
	private static Point nextPointAlt;
	private static int cachedX;
	private static int cachedY;
	private static Point axisRotated;
	private static Point axisOrigin;
	private static int cachedX2;
	private static int cachedY2;
	private static Point axisRotated2;
	private static Point axisOrigin2;
	private static Point trackPointA;
	private static Point trackPointB;
	private static Point trackPointC;
	private static Point orbitAnchor;
	private static Point orbitLeft;
	private static Point orbitRight;
	private static int moveMode;
	private static Point probeA;
	private static Point probeB;
	private static Point cameraPoint;
	private static int arrivalCount;
	private static Stub[] planets;
	private static int segmentIndex;
	private static int segmentOffset;
	private static int segmentIndexBack;
	private static int segmentOffsetBack;
	private static int gameState;
	private static int eventCode;

	// Positions are fixed-point with 10 fractional bits; ">> 10" converts to pixels.
	private static void renderActor(Actor actor, Graphics graphics) {
		switch (actor.state) {
			case 0:
			case 1:
			case 2: {
				copyCurrentPosition(actor, cameraPoint);
				Effect effect;
				if ((effect = actor.effect) != null) {
					effect.draw(graphics, cameraPoint.x >> 10, cameraPoint.y >> 10);
					return;
				}
				buttons[0].drawFrame(graphics, cameraPoint.x >> 10, cameraPoint.y >> 10, 3);
				return;
			}
			case 3:
			case 4:
				drawSprite(graphics, actor);
				return;
			case 5: {
				copyCurrentPosition(actor, trackPointA);
				Unit unit = activeActor;
				drawSprite(graphics, actor);
				Link prev;
				// Each orbiter needs a real neighbour: state 5 uses the previous actor and state 6
				// uses the next. A link with no actor ends the render.
				if ((prev = actor.node.prev).actor == null) {
					System.out.println("_Render_OrbiterOrbitsNext bailing");
					return;
				}
				computeOrbitPointBack(prev.actor, trackPointB, trackPointC, unit, actor.reversed);
				return;
			}
			case 6: {
				copyCurrentPosition(actor, orbitAnchor);
				Unit unit = activeActor;
				drawSprite(graphics, actor);
				Link next;
				if ((next = actor.node.next).actor == null) {
					System.out.println("_Render_OrbiterOrbitsPrev bailing");
					return;
				}
				computeOrbitPoint(next.actor, orbitLeft, orbitRight, unit, actor.reversed);
				return;
			}
			case 7:
				drawActor(graphics, actor);
				return;
			case 8:
				drawBackdrop(graphics, actor);
				return;
			case 11: {
				copyCurrentPosition(actor, cameraPoint);
				Effect effect;
				if ((effect = actor.effect) != null) {
					effect.draw(graphics, cameraPoint.x >> 10, cameraPoint.y >> 10);
				}
				return;
			}
			default:
				drawSprite(graphics, actor);
				return;
		}
	}

	private static void detachEffect(Actor actor) {
		if (actor.effect != null) {
			// The effect is hidden before the reference is dropped, so it stops drawing. Calling
			// this with no effect does nothing.
			actor.effect.visible = false;
			actor.effect = null;
		}
	}

	public static void initUnit(Actor actor, Unit unit, int color, int state) {
		setState(actor, state);
		resetState(actor, 0);
		actor.inPlay = true;
		setPosition2(actor, 7, -1);
		actor.color = color;
		actor.radius = defaultRange;
		actor.stopFlag = 0;
		actor.stepCount = 0;
		actor.subState = 0;
		actor.timer = 0;
		actor.heading = 0;
		actor.speed = 0;
		actor.boosted = false;
		actor.segment = 0;
		actor.offset = 0;

		// startPoint is a shared scratch point, so the position is set right after it is filled.
		setStartPoint(startPoint, unit);
		setPosition(actor, startPoint.x, startPoint.y);
	}

	private static void beginCountdown(Actor actor) {
		actor.timer = 425;
		setState(actor, 11);
	}

	private static void cancelUnit(Actor actor) {
		// The node is unlinked from its chain before it is inserted into the ballHead list,
		// because the same link object is reused.
		removeNode(actor.node);
		detachEffect(actor);
		actor.inPlay = false;

		setState(actor, -1);
		// -5 keeps the actor below the -1 floor accepted by track movement.
		actor.segment = -5;
		Link node = actor.node;
		insertBefore(ballHead, node);
	}

	private static void abortUnit(Actor actor) {
		removeNode(actor.node);
		detachEffect(actor);
		actor.inPlay = false;

		setState(actor, -1);
		actor.segment = -5;
		Link node = actor.node;
		insertBefore(ballHead, node);
	}

	private static void finishUnit(Actor actor) {
		removeNode(actor.node);
		detachEffect(actor);
		actor.inPlay = false;

		setState(actor, -1);
		actor.segment = -5;
		Link node = actor.node;
		insertBefore(ballHead, node);
		detachEffect(actor);
	}

	private static void noteArrival(Actor actor, Event event) {
		Link head = event.unit.head;

		Link prev;
		if ((prev = actor.node.prev) == null || prev.actor == null) {
			return;
		}

		if (prev != head) {
			int state = prev.actor.state;
			if (state != 0 && state != 4) {
				// arrivalCount is capped at planets.length.
				if (arrivalCount < planets.length) {
					arrivalCount += 1;
				}
			}
		}
	}

	private static void advanceAlongTrack(Actor actor, Unit unit) {
		// Only segments from -1 to pointCount - 2 are moved. The -5 given to removed actors falls
		// outside that range.
		if ((actor.segment < -1) || (actor.segment >= unit.pointCount - 1)) {
			return;
		}
		actor.heading = getPointY(actor.segment, unit);

		computePosition(nextPoint, actor.offset, actor.segment, unit);
		setPosition(actor, nextPoint.x, nextPoint.y);
	}

	private static void projectToTrack(Actor actor, Point point, Unit unit) {
		computePosition(point, actor.offset, actor.segment, unit);
	}

	private static void moveOnTrack(Actor actor, Unit unit, int segment, int offset, int distance) {
		// A zero or negative distance leaves the actor unchanged.
		if (distance > 0) {
			findPathSegment(segment, offset, distance, unit);
			int i = segmentIndex;
			int j = segmentOffset;

			int k = 1;
			if (i >= unit.pointCount - 1) {
				actor.offset = j;
				actor.segment = i;

				k = 0;
			}
			if (k != 0) {
				actor.offset = j;
				actor.segment = i;
			}
		}
	}

	private static void moveBackOnTrack(Actor actor, Unit unit, int segment, int offset, int distance) {
		// No backward movement happens while the unit's progress is zero or less.
		if (unit.progress <= 0) {
			return;
		}
		if (distance > 0) {
			findPathSegmentBack(segment, offset, distance, unit);
			int i = segmentIndexBack;

			actor.offset = segmentOffsetBack;
			actor.segment = i;
		}
	}

	private static Link updateOrbit(Actor actor, Event event) {
		Link prev = actor.node.prev;

		Unit unit = event.unit;
		Link head = unit.head;

		Link node = actor.node;
		Link next = node.next;

		if (next == head) {
			if (16 == actor.state) {
				setState(actor, 0);
			}
		} else {
			copyCurrentPosition(actor, prevPoint);
			projectToTrack(next.actor, nextPointAlt, unit);

			int color = node.actor.color;
			int nextColor = next.actor.color;
			int radius = actor.radius;
			boolean nextLingering = (next.actor.state == 0);
			boolean nextLocked = (next.actor.state == 5);
			boolean nextStopped = (next.actor.stopFlag == 1);

			boolean sameColor = (color == nextColor);
			boolean nextAhead = false;

			if (next.actor.segment > actor.segment) {
				nextAhead = true;
			} else if (next.actor.segment == actor.segment) {
				if (next.actor.offset > actor.offset) {
					nextAhead = true;
				}
			}

			boolean touching = collides(prevPoint.x, prevPoint.y, radius, nextPointAlt.x, nextPointAlt.y, radius);

			boolean handled = false;

			Link afterNext;
			// A locked next actor followed by a stopped one takes priority over every other rule
			// below.
			if ((nextLocked) && ((afterNext = next.next) != head) && (afterNext.actor.stopFlag == 1)) {
				moveMode = 0;
				stepActor(actor, event);
				handled = true;
			}
			if (!handled) {
				if (nextStopped) {
					if (nextAhead || touching) {
						actor.boosted = false;
						next.actor.stopFlag = 0;

						if (actor.speed != 0) {
							int pushSpeed = actor.speed;

							// find the first stopped actor from the next one onwards
							Link scan;
							// The empty loop stops at the first stopped actor or at head. This
							// actor's speed is passed to the actor just before it, which is
							// flagged boosted.
							for (scan = next.actor.node; scan != head && scan.actor.stopFlag != 1; scan = scan.next) {
							}
							Link before;
							if ((before = scan.prev) != head) {
								before.actor.boosted = true;
								before.actor.speed += pushSpeed;
							}
						}
						actor.speed = 0;

						stepActor(actor, event);
					} else if (sameColor || nextLingering) {
						// moveMode is changed only for this step and then set back to 1.
						moveMode = 2;
						stepActor(actor, event);
						moveMode = 1;
					} else {
						moveMode = 0;
						stepActor(actor, event);
						moveMode = 1;
					}
				} else {
					if (nextAhead || touching) {
						moveMode = 1;
					}
					stepActor(actor, event);
				}
			}
		}
		if ((actor.inPlay) && (isReady(actor))) {
			if (actor.stopFlag == 1) {
				noteArrival(actor, event);
			}
		}

		return prev;
	}

	private static Link updateApproach(Actor actor, Event event) {
		Link result = actor.node.prev;

		Unit unit = event.unit;
		Link head = unit.head;

		if ((0 != actor.state) && (active) && (cursorRow <= 0) && (randomInRange(0, 100) < 4)) {
			boolean spawn = true;

			// If the spawn is refused below, this increment is undone.
			frameCounter += 1;

			if (budget > 0) {
				// Both values are shifted into the 10-bit fixed-point scale. 307 is about 0.3 of
				// 1024.
				int ratio = inverseLerp(0,
						budget << 10,
						frameCounter << 10);
				if (ratio >= 307) {
					if (gateCount > 0) {
						spawn = false;
						frameCounter -= 1;
					} else {
						resetCounters();
					}
				}
			} else {
				resetCounters();
			}
			if (spawn) {
				Link prev = actor.node.prev;
				if (gameState != 12) {
					Link node = actor.node;
					Link next = node.next;
					Link back = node.prev;
					int delay = 0;
					if (actor.bonusType != -1) {
						Sprite sprite = pathTable[actor.bonusType];
						spawnSpriteEffect(actor.screenX, actor.screenY, 30720, sprite, 0);
						delay += 650;
					}
					spawnParticles(actor.screenX, actor.screenY, 30720, actor.color, null, 0, 10, delay);
					awardPoints(10);
					prev = actor.node.prev;
					beginCountdown(actor);
					blockCount = 0;

					// The scans skip animating neighbours on both sides. If the nearest settled
					// actors match in colour, the one behind restarts like restartActor does
					// (state 3, timer 300).
					for (; next != head && isAnimating(next.actor); next = next.next) {
					}
					for (; back != head && isAnimating(back.actor); back = back.prev) {
					}
					if ((next != head) && (back != head) && (next.actor.color == back.actor.color)) {
						setState(back.actor, 3);
						back.actor.stepCount = 0;
						back.actor.speed = 0;
						back.actor.timer = 300;
					}
				}
				result = prev;
			}
		} else {
			Link prev = actor.node.prev;
			if (prev == head) {
				if (actor.segment >= 0) {
					int distance = getPointX(actor.segment, unit) + actor.offset;
					unit.progress = inverseLerp(0, getRightEdge(unit), distance);
				} else {
					unit.progress = 0;
				}
			}

			Link next;
			if ((next = actor.node.next) != head && next.actor.stopFlag == 1) {
				unit.leader = actor;
			}
		}

		savePrevPosition(actor);

		return result;
	}

	private static Link restartActor(Actor actor) {
		Link prev = actor.node.prev;

		if (gameState != 12) {
			setState(actor, 3);
			actor.timer = 300;
		} else {
			setState(actor, 16);
		}

		actor.speed = 0;
		actor.stepCount = 0;

		return prev;
	}

	private static void computeOrbitPoint(Actor actor, Point point, Point trackPoint, Unit unit,
			boolean reversed) {
		int diameter;
		// reach is half the path gap to the actor two links back, capped at one diameter once the
		// gap exceeds two diameters. Example: radius 5 gives diameter 10. A gap of 30 gives reach
		// 10, and a gap of 14 gives reach 7.
		int reach = diameter = actor.radius << 1;

		Link prevPrev = actor.node.prev.prev;

		if (prevPrev != unit.head) {
			int k = distanceOnPath(actor.offset, actor.segment, prevPrev.actor.offset, prevPrev.actor.segment, unit);

			k = Math.abs(k);
			if (k > diameter << 1) {
				reach = diameter;
			} else {
				reach = k / 2;
			}
		}
		// When reach is 0, cachedX and cachedY keep the values from the previous call.
		if (reach > 0) {
			findPathSegment(actor.segment, actor.offset, reach, unit);
			cachedX = segmentIndex;
			cachedY = segmentOffset;
		}

		computePosition(trackPoint, cachedY, cachedX, unit);

		int k = getPointY(actor.segment, unit);
		int m;
		if (reversed) {
			m = wrapAngle(k - 92160);
		} else {
			m = wrapAngle(k + 92160);
		}
		axisRotated.setIndex(m);
		copyCurrentPosition(actor, axisOrigin);

		// The point lies one diameter from the actor along its track direction, rotated by 92160
		// one way or the other depending on reversed.
		point.x = (axisOrigin.x + mulFixed(axisRotated.x, diameter));
		point.y = (axisOrigin.y + mulFixed(axisRotated.y, diameter));
	}

	private static void computeOrbitPointBack(Actor actor, Point point, Point trackPoint, Unit unit,
			boolean reversed) {
		int diameter;
		int reach = diameter = actor.radius << 1;

		Link nextNext = actor.node.next.next;

		if (nextNext != unit.head) {
			int k = distanceOnPath(nextNext.actor.offset, nextNext.actor.segment, actor.offset, actor.segment, unit);

			k = Math.abs(k);
			if (k > diameter << 1) {
				reach = diameter;
			} else {
				reach = k / 2;
			}
		}
		// This mirrors computeOrbitPoint but measures to the actor two links ahead and walks back
		// along the path. It uses its own cache fields.
		if (reach > 0) {
			findPathSegmentBack(actor.segment, actor.offset, reach, unit);
			cachedX2 = segmentIndexBack;
			cachedY2 = segmentOffsetBack;
		}

		computePosition(trackPoint, cachedY2, cachedX2, unit);

		int k = getPointY(actor.segment, unit);
		int m;
		if (reversed) {
			m = wrapAngle(k - 92160);
		} else {
			m = wrapAngle(k + 92160);
		}
		axisRotated2.setIndex(m);
		copyCurrentPosition(actor, axisOrigin2);

		point.x = (axisOrigin2.x + mulFixed(axisRotated2.x, diameter));
		point.y = (axisOrigin2.y + mulFixed(axisRotated2.y, diameter));
	}

	private static Link updateStage(Actor actor, Event event) {
		// prev is read before removeNode, so the returned link does not depend on this actor's
		// removal.
		Link prev = actor.node.prev;

		if (actor.category == 7) {
			if (gameState != 12) {
				switch (actor.bonusType) {
					case 3:
						setStage(1);
						setPosition2(actor, 0, -1);

						// Each hint is shown once per flag, and never in game state 12.
						if ((!tutorial3Shown) && (gameState != 12)) {
							tutorial3Shown = true;

							pendingTitle = labelCancel;
							currentHint = hint3;
							pendingImage = pathTable[3];
						}
						break;
					case 5:
						if (!active) {
							eventCode = 721551740;

							active = true;
							frameCounter = 0;

							budget = cellCount;
							gateCount = 3000;
							cursorRow = 0;
						}
						setPosition2(actor, 0, -1);

						if ((!tutorial5Shown) && (gameState != 12)) {
							tutorial5Shown = true;

							pendingTitle = labelInfo;
							currentHint = hint5;
							pendingImage = pathTable[5];
						}
						break;
					case 6:
						applyToActors(2);
						// dirty2 keeps a repeat pickup from restarting the 7500 cooldown.
						// eventCode is still set either way.
						if (!dirty2) {
							eventCode = 721551742;

							dirty2 = true;
							cooldownTimer = 7500;
						}

						eventCode = 721551742;

						setPosition2(actor, 0, -1);

						if ((!tutorial6Shown) && (gameState != 12)) {
							tutorial6Shown = true;

							pendingTitle = labelYes;
							currentHint = hint6;
							pendingImage = pathTable[6];
						}
						break;
					case 4:
						applyToActors(1);
						eventCode = 721551738;

						setPosition2(actor, 0, -1);

						if ((!tutorial4Shown) && (gameState != 12)) {
							tutorial4Shown = true;

							pendingTitle = labelLoading;
							currentHint = hint4;
							pendingImage = pathTable[4];
						}
						break;
					default:
						break;
				}

			}

		}

		// The timer is tested before it is decremented, so removal happens on the first update
		// after it reaches zero or below. Example: timer 425 with 100 elapsed per update is
		// removed on the sixth update.
		if (actor.timer <= 0) {
			Unit unit = event.unit;

			Link next;
			if ((next = actor.node.next) != unit.head) {
				// The next actor is marked stopped before this one is unlinked, so the gap it
				// leaves is seen by updateOrbit and updateQueue.
				next.actor.stopFlag = 1;
			}

			removeNode(actor.node);
			setState(actor, 14);

			setState(actor, -1);
			actor.inPlay = false;

			actor.segment = -5;

			Link node = actor.node;
			insertBefore(ballHead, node);
		}
		actor.timer -= event.elapsed;
		if (actor.effect != null) {
			actor.effect.update(event.elapsed);
		}
		return prev;
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void setClipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void updateQueue(Actor actor, Event event) {
		Unit unit;
		Link head = (unit = event.unit).head;
		int i = 1;
		int radius = actor.radius;

		Link node;
		Link next = (node = actor.node).next;
		Link prev = node.prev;

		if (prev == head) {
			i = 0;
		} else if (next != head && next.actor.state != 5) {
			copyCurrentPosition(actor, probeA);
			projectToTrack(next.actor, probeB, unit);

			int nextSegment;
			// The next actor counts as ahead when its segment is greater, or when the segment is
			// equal and its offset is greater. Being ahead or touching clears i and holds this
			// actor in place.
			if ((nextSegment = next.actor.segment) > actor.segment) {
				i = 0;
			} else if (nextSegment == actor.segment && next.actor.offset > actor.offset) {
				i = 0;
			} else if (collides(probeA.x, probeA.y, radius, probeB.x, probeB.y, radius)) {
				i = 0;
			}
			// This runs in every case where next is a real actor not in state 5, even when this
			// actor does not move.
			next.actor.stopFlag = 1;
		}
		// next.actor is tested for null because next may be the head link.
		if ((next.actor == null || next.actor.state != 5 || actor.boosted) && i != 0) {
			if ((actor.boosted) && (actor.speed > 0)) {
				actor.boosted = false;
			}
			effectSlots(actor, event);

			int k = mulFixed(actor.speed, event.speedScale);
			if (actor.speed >= 0) {
				moveMode = 1;
				moveOnTrack(actor, unit, actor.segment, actor.offset, k);
			} else {
				if (actor.boosted) {
					moveMode = 3;
				} else {
					moveMode = 4;
				}
				// k is negative here, so -k is the backward distance. When speed times speedScale
				// rounds to zero, no move is made.
				if (-k > 0) {
					moveBackOnTrack(actor, unit, actor.segment, actor.offset, -k);
				}
			}
			// Any negative segment is clamped to -1, the lowest value advanceAlongTrack accepts.
			if (actor.segment < 0) {
				actor.segment = -1;
			}
			if ((actor.segment >= -1) && (actor.segment < unit.pointCount - 1)) {
				advanceAlongTrack(actor, unit);
			}
		}
		// The ternary binds looser than &&, so this reads (i != 0 && node.prev != head) ?
		// (previous actor is in state 0 or 1) : (actor.state != 14). With i == 0 or the actor
		// first in the chain, the unit finishes unless it is in state 14.
		if (i != 0 && node.prev != head
				? node.prev.actor.state == 0 || node.prev.actor.state == 1
				: actor.state != 14) {
			finishUnit(actor);
		}
	}
}
