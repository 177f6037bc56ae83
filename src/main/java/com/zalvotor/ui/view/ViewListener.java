package com.zalvotor.ui.view;

/**
 * Told when something a view shows has changed.
 */
public interface ViewListener {

    /**
     * Carries no detail of the change; the listener decides what to reload.
     */
    void onEvent();
}
