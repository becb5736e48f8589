/**
 * A game unit with 29 Quad path nodes, its own Controller and Timeline, and a link node that starts
 * empty.
 */
public final class Unit {

    public Unit() {
        this.pathNodes = new Quad[29];
        this.nodeCount = 0;
        for (int i = 0; i < pathNodes.length; i++) {
            pathNodes[i] = new Quad();
        }
        this.timeline = new Timeline();
        this.controller = new Controller();
        node = new Link();
        // The node must be reset so Game.isListEmpty reports no attached actor.
        Game.initList(node);
        this.active = false;
        this.passedBound = true;
        this.lowProgress = false;
        progress = Game.maxRange();
        life = 0;
        this.leader = null;
        this.info = null;
        this.modeTimer = 0;
    }

    public Quad[] pathNodes;
    public int nodeCount;
    public Controller controller;
    public Timeline timeline;
    public int type;
    public Link node;
    public Coord3 info;
    public Actor leader;
    public int progress;
    public int life;
    public int modeTimer;
    public boolean active;
    public boolean passedBound;
    public boolean lowProgress;
    public int hp;
    public int score;
    public int mode;
    public int warning;
    public int endTimer;
    public int stage;
    public int holdTimer;
}
