/**
 * Plain record for an event. kind is added to the timeline elapsed amount.
 */
final class Event {
    int kind;
    Unit target;
    int x;
    int y;
}
