/**
 * Empty class with no fields or methods.
 */
final class Marker {
}
