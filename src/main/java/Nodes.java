/**
 * Owns a root LinkedNode, which Game.initListNode prepares when the object is built.
 */
final class Nodes {
    LinkedNode  root;
    
    public Nodes() {
        this.root = new LinkedNode();
        Game.initListNode(this.root);
        new Body();
    }
}
