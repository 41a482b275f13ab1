/*
 * Callback pair for a checked-state change and an open or closed change.
 */
package app.listener;

public interface ToggleListener {

    void onCheckChanged(boolean b);
    void onStateChanged(boolean open);
}
