/**
 * A game object that can be attached to a unit. The id defaults to -1, the phase to -5, and every
 * tile slot to -1.
 */
public final class Actor {
    public int id;
    public int x;
    public int y;
    public int dir;
    public int phase;
    public int frame;
    public int ticks;
    public int timer = 0;
    public int speedX;
    public int speedY;
    public int bombs;
    public int lives;
    public int power;
    public int bonus;
    public int level;
    public int scoreTemp;
    public int mark;
    public int lastTick;
    public byte bit;
    public byte flag;
    public short[] tiles = new short[4];
    public boolean enabled;
    boolean ok;
    public Link link;
    public Animation anim;
    public boolean moving;
    public int travel;
    public int bounces;
    public boolean settled;

    public Actor() {
        id = -1;
        phase = -5;
        dir = 0;
        y = 0;
        frame = 0;
        bit = 0;
        flag = 0;
        enabled = false;
        ok = false;
        // lastTick starts at the game's start tick, and Controller compares distances against
        // twice this value.
        lastTick = Game.defaultRange;
        for (int i = 0; i < 4; i++) {
            tiles[i] = -1;
        }
    }
}
