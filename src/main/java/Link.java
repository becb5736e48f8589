/**
 * Doubly linked node with next and prev neighbours and the Actor it belongs to.
 */
final class Link {
    public Link next;
    public Link prev;
    public Actor owner;
}
