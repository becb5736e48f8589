/**
 * Decides when a unit spawns and which weighted value it spawns next, following level data and
 * a pattern timeline.
 */
public final class Controller {

    private Sequencer engine;

    private int spawnCount;

    int budget;

    private int colorCount;

    LevelData config;

    private Timeline timeline;


    private Point unitPos = new Point();

    private Point actorPos = new Point();

    private Point delta = new Point();

    public Controller() {
        spawnCount = 0;
        colorCount = 0;
        config = null;
        timeline = new Timeline();
        engine = new Sequencer();
    }

    public final int getLimit() {
        if (config != null) {
            return config.bound;
        }
        // With no level loaded, the limit defaults to 153.
        return 153;
    }

    final boolean shouldSpawn(Unit unit) {
        // The mode comes from LevelData.spawnMode. Modes 1, 2 and the default check distance, while
        // mode 3 never spawns.
        switch (mode) {
            case 1: {
                // Check if unit has an associated node
                if (Game.isListEmpty(unit.node)) {
                    return true;
                }
                
                Actor actor = Game.nextBall(unit.node);
                // An attached actor in segment -1 holds the spawn back.
                if (actor.segment == -1) {
                    return false;
                }
                
                if (budget <= 0) {
                    return true;
                }
                
                // Every config.groupSize-th spawn count is held back
                if (config != null && spawnCount % config.groupSize == 0) {
                    return false;
                }
                
                // Compare positions
                Game.getTrackStart(unitPos, unit);
                Game.copyCurrentPosition(actor, actorPos);
                Game.subVec(delta, actorPos, unitPos);
                
                // A spawn is due when the distance times 32 is more than twice the actor's radius.
                if (Game.sqrt(Game.lengthSquared(delta)) << 5 > (actor.radius << 1)) {
                    return true;
                }
                return false;
            }
                
            case 2: {
                if (Game.isListEmpty(unit.node)) {
                    return true;
                }
                
                Actor actor = Game.nextBall(unit.node);
                if (actor.segment == -1) {
                    return false;
                }
                
                Game.getTrackStart(unitPos, unit);
                Game.copyCurrentPosition(actor, actorPos);
                // Mode 2 subtracts in the reverse order from modes 1 and the default.
                Game.subVec(delta, unitPos, actorPos);
                
                if (Game.sqrt(Game.lengthSquared(delta)) << 5 > (actor.radius << 1)) {
                    return true;
                }
                return false;
            }
                
            case 3:
                return false;
                
            default: {
                if (Game.isListEmpty(unit.node)) {
                    return true;
                }
                
                Actor actor = Game.nextBall(unit.node);
                if (actor.segment == -1) {
                    return false;
                }
                
                // The default mode spawns at once for the first 17 spawns.
                if (spawnCount < 17) {
                    return true;
                }
                
                if (budget <= 0) {
                    return true;
                }
                
                if (spawnCount % 17 == 0) {
                    return false;
                }
                
                Game.getTrackStart(unitPos, unit);
                Game.copyCurrentPosition(actor, actorPos);
                Game.subVec(delta, actorPos, unitPos);
                
                if (Game.sqrt(Game.lengthSquared(delta)) << 5 > (actor.radius << 1)) {
                    return true;
                }
                return false;
            }
        }
    }

    final void spawnNext(Unit unit, int state) {
        byte color;
        // Mode 3 spawns nothing.
        if (mode == 3) {
            return;
        }

        Sequencer sequencer = engine;
        int weightCount = colorCount;
        int index = -1;

        // Get next value from sequencer based on pattern mode
        switch (sequencer.pattern.mode) {
            case 170: // Sequential mode
                // Sequential mode uses the pattern value at the current position directly as a
                // 1-based weight index.
                index = sequencer.pattern.values[sequencer.slotPos];
                sequencer.repeats++;
                break;

            case 171: // Weighted random mode
                index = 0;
                int total = 0;
                // Picks index i when the running weight total first goes above the random 1..100
                // draw.
                int rand = Game.randomRange(1, 100);
                int i = 0;
                boolean found = false;

                // Find matching weight range
                while (i < weightCount && i < sequencer.pattern.values.length) {
                    total += sequencer.pattern.values[i];
                    if (rand < total) {
                        index = i;
                        found = true;
                        break;
                    }
                    i++;
                }

                // Handle remaining weights
                if (!found && i < weightCount) {
                    // Indexes without an explicit weight share what is left of 100 evenly. For
                    // example, a total of 40 with 3 indexes left gives each a weight of 20.
                    int baseWeight = (100 - sequencer.total) / (weightCount - i);
                    while (i < weightCount) {
                        total += baseWeight;
                        if (rand < total) {
                            index = i;
                            break;
                        }
                        i++;
                    }
                }
                sequencer.repeats++;
                // Turns the 0-based pick into the 1-based index that the colors lookup below
                // expects.
                index++; // Adjust for 1-based indexing
                break;

            case 172: // Shuffle mode
                int selectedIndex = 0;
                total = 0;
                rand = Game.randomRange(1, 100);
                i = 0;
                found = false;

                // Find matching weight range
                while (i < weightCount && i < sequencer.pattern.values.length) {
                    total += sequencer.pattern.values[i];
                    if (rand < total) {
                        selectedIndex = i;
                        found = true;
                        break;
                    }
                    i++;
                }

                // Handle remaining weights
                if (!found && i < weightCount) {
                    int baseWeight = (100 - sequencer.total) / (weightCount - i);
                    while (i < weightCount) {
                        total += baseWeight;
                        if (rand < total) {
                            selectedIndex = i;
                            break;
                        }
                        i++;
                    }
                }
                sequencer.repeats++;
                // In shuffle mode the pick selects a shuffled slot, and the slot holds the 1-based
                // index.
                index = sequencer.slots[selectedIndex];
                break;
        }

        // The index must be at least 1, so a zero pattern value or a -1 slot would break this
        // lookup.
        color = config.colors[index - 1];

        // Update sequencer state based on mode
        sequencer = engine;
        switch (sequencer.pattern.mode) {
            case 170:
                sequencer.slotPos++;
                // Wrapping past the pattern length counts one cycle.
                if (sequencer.slotPos >= sequencer.pattern.length) {
                    sequencer.slotPos = 0;
                    sequencer.repeats = 0;
                    sequencer.cycles++;
                }
                break;

            case 171:
                if (sequencer.repeats >= sequencer.pattern.repeatLimit) {
                    sequencer.repeats = 0;
                    sequencer.cycles++;
                }
                break;

            case 172:
                if (sequencer.repeats >= sequencer.pattern.repeatLimit) {
                    // Reshuffles once the repeat limit is reached, so each cycle uses a new order.
                    sequencer.shuffle(sequencer.slotCount);
                    sequencer.repeats = 0;
                    sequencer.cycles++;
                }
                break;
        }

        int primarySlot = Game.allocateActor();
        // The spawn needs two different slots. A single slot, or two equal ones, is retired
        // instead.
        if (primarySlot != -1) {
            int secondarySlot = Game.allocateActor();
            if (secondarySlot != -1) {
                if (primarySlot != secondarySlot) {
                    Actor existingActor;
                    int inheritedSpeed = 0;
                    // A link whose next points to itself is empty. Otherwise the speed of the
                    // old actor moves to the new secondary actor.
                    if (unit.node.next != unit.node) {
                        existingActor = unit.node.next.owner;
                        inheritedSpeed = existingActor.speed;
                    }

                    Actor primaryActor = Game.poolActor(primarySlot);
                    // The primary actor always spawns with state 16, and only the secondary
                    // actor uses the caller's state.
                    Game.initBall(primaryActor, unit, color, 16);
                    Game.addBall(primaryActor, unit);

                    Actor secondaryActor = Game.poolActor(secondarySlot);
                    Game.initBall(secondaryActor, unit, color, state);
                    Game.addBall(secondaryActor, unit);
                    secondaryActor.speed = inheritedSpeed;

                    spawnCount++;
                    if (config != null) {
                        // Every successful spawn raises spawnCount and refills the budget, with
                        // 25000 used when no level is loaded.
                        budget = config.spawnDelay;
                    } else {
                        budget = 25000;
                    }
                } else {
                    // Handle single slot duplicate
                    Actor actor = Game.poolActor(primarySlot);
                    actor.moving = false;
                    Game.returnToPool(actor);
                }
            } else {
                // Handle single slot
                Actor actor = Game.poolActor(primarySlot);
                actor.moving = false;
                Game.returnToPool(actor);
            }
        }
    }

    private static boolean shouldAdvance(Timeline timeline, Sequencer engine) {
        // The segment advanceRule chooses the rule: 1 compares against the global time limit, 2
        // against elapsed, and 3 against pattern cycles, where a cycleLimit of -1 means no limit.
        switch (timeline.getAdvanceRule()) {
            case 1:
                return timeline.getThreshold() < Game.getScore();
            case 2:
                return timeline.getThreshold() < timeline.elapsed;
            case 3:
                // The non-short-circuit & still evaluates both sides, which has no effect here
                // because both are plain reads.
                return engine.cycles >= engine.pattern.cycleLimit & engine.pattern.cycleLimit != -1;
            default:
                return false;
        }
    }

    public final void load(LevelData levelData) {
        this.config = levelData;
        this.mode = levelData.spawnMode;
        this.spawnCount = 0;
        this.budget = 0;
        this.colorCount = levelData.colors.length;
        
        Pattern pattern = Game.patterns[levelData.patternIndex];
        // A positive useTimeline selects a timeline: its starting segment is firstSegment, and the
        // segment's dataIndex chooses the pattern instead of patternIndex.
        if (levelData.useTimeline > 0) {
            timeline.setIndex(levelData.firstSegment);
            pattern = Game.patterns[timeline.getDataIndex()];
        } else {
            timeline.setIndex(-1);
        }
        
        engine.start(pattern, colorCount);
    }

    final void handleEvent(Event event) {
        // Events only move the timeline for levels with a positive useTimeline.
        if (config == null || config.useTimeline <= 0) {
            return;
        }
        
        timeline.addElapsed(event.elapsed);
        
        if (shouldAdvance(timeline, engine)) {
            Pattern nextPattern = Game.patterns[timeline.advance()];
            engine.start(nextPattern, colorCount);
        }
    }

    int mode;
}
