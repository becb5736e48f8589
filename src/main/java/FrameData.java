/**
 * Plain record for frame geometry and flags.
 */
final class FrameData {
    int stageRefIndex;
    int waveGroupIndex;
    int thresholdSetIndex;
    int gravityDefIndex;
    int scaleSetIndex;
    int curveSetIndex;
    int scoreGoal;
    int speedFactor;
    int parTime;
}
