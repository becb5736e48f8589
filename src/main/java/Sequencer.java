/**
 * Supplies value picks for Controller.spawnNext from a Pattern. start resets all counters and
 * prepares by mode: 171 sums the pattern weights into total, 172 builds shuffled slots, and 170
 * needs nothing more.
 */
final class Sequencer {
    Pattern pattern;
    byte[] slots = new byte[8];
    byte slotPos;
    int repeats;
    int cycles;
    int total;
    int slotCount;

    public final void start(Pattern pattern, int count) {
        this.pattern = pattern;
        slotPos = 0;
        repeats = 0;
        cycles = 0;
        total = 0;
        slotCount = count;
        switch (this.pattern.mode) {
            case 170:
                return;
            case 171:
                for (int i = 0; i < this.pattern.values.length; i++) {
                    total += this.pattern.values[i];
                }
                return;
            case 172:
                shuffle(count);
                return;
        }
    }

    final void shuffle(int count) {
        repeats = 0;
        cycles = 0;
        total = 0;
        for (int i = 0; i < slots.length; i++) {
            // Slots hold the 1-based indexes 1..count and -1 past them. For example, count 3 gives
            // 1,2,3,-1,-1,-1,-1,-1.
            slots[i] = i < count ? (byte) (i + 1) : (byte) -1;
        }
        // Ten random swaps among the first count positions mix their order.
        for (int i = 0; i < 10; i++) {
            int x = Game.randomRange(0, count);
            int y = Game.randomRange(0, count);
            byte temp = slots[x];
            slots[x] = slots[y];
            slots[y] = temp;
        }
        // total is rebuilt from the weights as start does for mode 171, because shuffle zeroed it
        // above.
        for (int i = 0; i < pattern.values.length; i++) {
            total += pattern.values[i];
        }
    }
}
