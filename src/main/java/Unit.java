/**
 * A game unit with 29 Quad slots, its own Controller and Timeline, and a link node that starts
 * empty.
 */
public final class Unit {

    public Unit() {
        this.slots = new Quad[29];
        this.index = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Quad();
        }
        this.timeline = new Timeline();
        this.controller = new Controller();
        node = new Link();
        // The node must be reset so Game.isListEmpty reports no attached actor.
        Game.initList(node);
        this.active = false;
        this.visible = true;
        this.dead = false;
        phase = Game.maxRange();
        life = 0;
        this.route = null;
        this.info = null;
        this.speed = 0;
    }

    public Quad[] slots;
    public int index;
    public Controller controller;
    public Timeline timeline;
    public int state;
    public Link node;
    public Coord3 info;
    public Actor route;
    public int phase;
    public int life;
    public int speed;
    public boolean active;
    public boolean visible;
    public boolean dead;
    public int hp;
    public int score;
    public int mode;
    public int warning;
    public int endTimer;
    public int stage;
    public int holdTimer;
}
