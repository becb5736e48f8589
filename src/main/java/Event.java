/**
 * Plain record for an event. elapsed is added to the timeline elapsed amount.
 */
final class Event {
    int elapsed;
    Unit target;
    int seconds;
    int queueIndex;
}
