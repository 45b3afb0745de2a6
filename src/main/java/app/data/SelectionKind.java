/*
 * Two constants, Simple and Multiple, with no fields or behavior attached.
 */
package app.data;

public enum SelectionKind {
    Simple,
    Multiple
}
