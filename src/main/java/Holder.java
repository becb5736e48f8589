/**
 * Wrapper that owns one Body, created when the Holder is built.
 */
final class Holder {
    public Body body;

    public Holder() {
        this.body = new Body();
    }
}
