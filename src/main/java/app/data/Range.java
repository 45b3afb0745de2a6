package app.data;

/**
 * Plain pair of bounds; whether end is inclusive is not fixed here.
 */
public class Range {
    public int start;
    public int end;
}
