/*
 * Listener with a method per delivered data object and one for completion.
 */
package app.data;

public interface Callback {
    void onData(Object data);
    void onDone();
}
