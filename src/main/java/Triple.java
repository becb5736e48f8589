/**
 * Plain record holding three ints.
 */
final class Triple {
    int first;
    int second;
    int third;
}
