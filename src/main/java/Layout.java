/**
 * Plain record of six int chances, one for each combo level 0 through 5.
 */
public final class Layout {
    int comboLevel0Chance;
    int comboLevel1Chance;
    int comboLevel2Chance;
    int comboLevel3Chance;
    int comboLevel4Chance;
    int comboLevel5Chance;
}
