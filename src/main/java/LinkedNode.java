/**
 * Doubly linked node with prev and next neighbours, carrying a Holder as its data.
 */
final class LinkedNode {
    LinkedNode prev;
    LinkedNode next;
    Holder data;
}
