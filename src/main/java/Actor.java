/**
 * A game object that can be attached to a unit. The color defaults to -1, the segment to -5, and every
 * tile slot to -1.
 */
public final class Actor {
    public int color;
    public int state;
    public int y;
    public int segmentOffset;
    public int segment;
    public int countdown;
    public int ticks;
    public int mode = 0;
    public int speedX;
    public int bonusType;
    public int poolIndex;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int speed;
    public int heading;
    public int radius;
    public byte comboLevel;
    public byte flag;
    public short[] tiles = new short[4];
    public boolean enabled;
    boolean orbitReversed;
    public Link link;
    public Animation anim;
    public boolean moving;
    public int travel;
    public int bounces;
    public boolean settled;

    public Actor() {
        color = -1;
        segment = -5;
        segmentOffset = 0;
        y = 0;
        countdown = 0;
        comboLevel = 0;
        flag = 0;
        enabled = false;
        orbitReversed = false;
        // radius starts at the ball radius, and Controller compares distances against
        // twice this value.
        radius = Game.defaultRange;
        for (int i = 0; i < 4; i++) {
            tiles[i] = -1;
        }
    }
}
