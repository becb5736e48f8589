/**
 * Plain record of a status, a best score and a best time.
 */
final class Triple {
    int status;
    int bestScore;
    int bestTime;
}
