package app.data;

/**
 * Plain pair of bounds; whether max is inclusive is not fixed here.
 */
public class Range {
    public int max;
    public int min;
}
