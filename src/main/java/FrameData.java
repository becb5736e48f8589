/**
 * Plain record for table indexes, a score goal, a speed factor and a par time.
 */
final class FrameData {
    int stageRefIndex;
    int waveGroupIndex;
    int thresholdSetIndex;
    int gravityDefIndex;
    int comboChanceSetIndex;
    int curveSetIndex;
    int scoreGoal;
    int speedFactor;
    int parTime;
}
