/**
 * Thresholds out of 1024: a roll above one gives power-up 4, 6, 3 or 5, tested in that order.
 */
public final class Box {
    int powerUp4Threshold;
    int powerUp6Threshold;
    int powerUp3Threshold;
    int powerUp5Threshold;
}
