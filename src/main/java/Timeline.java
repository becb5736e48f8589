/**
 * Walks Game.segments by index and adds up elapsed time for the current segment; setIndex and
 * advance both zero elapsed. advance steps to the following segment, jumps to its next when that
 * is not -1, and returns the landing segment's dataIndex. For example, from 2, with segment 3's
 * next set to 0, it lands on 0.
 */
final class Timeline {
    private int index;
    int elapsed;

    public Timeline() {
        setIndex(-1);
    }

    public final void setIndex(int idx) {
        this.index = idx;
        this.elapsed = 0;
    }

    public final int getDataIndex() {
        return Game.segments[this.index].dataIndex;
    }

    public final int getAdvanceRule() {
        return Game.segments[this.index].advanceRule;
    }

    public final int getThreshold() {
        return Game.segments[this.index].threshold;
    }

    public final void addElapsed(int amount) {
        this.elapsed += amount;
    }

    public final int advance() {
        Segment current;
        if ((current = Game.segments[++index]).next != -1) {
            index = current.next;
        }
        elapsed = 0;
        return Game.segments[index].dataIndex;
    }
}
