/*
 * Receives each updated Order and a separate close notification.
 */
package app.data;

public interface OrderListener {
    void onClose();
    void onOrderUpdated(Order order);
}
