/**
 * Wrapper that owns a new Body.
 */
final class Holder {
    public Body state;

    public Holder() {
        this.state = new Body();
    }
}
