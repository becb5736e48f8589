public final class Layout {
    int x;
    int y;
    int w;
    int h;
    int pad;
    int gap;
}
