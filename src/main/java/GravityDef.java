/**
 * Three values read from record 310: a lower bound, an upper bound and a 1024-scale factor.
 */
public final class GravityDef {
    int minDelay;
    int maxDelay;
    int bonusChance;
}
