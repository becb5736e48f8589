/**
 * A game object that can be attached to a unit. The color defaults to -1, the segment to -5, and
 * every tile slot to -1.
 */
public final class Actor {
    public int color;
    public int state;
    public int stopFlag;
    public int segmentOffset;
    public int segment;
    public int countdown;
    public int ticks;
    public int mode = 0;
    public int powerUpState;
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
    public boolean rollingBack;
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
        stopFlag = 0;
        countdown = 0;
        comboLevel = 0;
        flag = 0;
        rollingBack = false;
        orbitReversed = false;
        // radius starts at the ball radius, and Controller compares distances against
        // twice this value.
        radius = Game.ballRadius;
        for (int i = 0; i < 4; i++) {
            tiles[i] = -1;
        }
    }
}
