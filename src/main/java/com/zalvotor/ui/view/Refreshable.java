package com.zalvotor.ui.view;

/**
 * A view that can load its data again.
 */
public interface Refreshable {

    /**
     * The views here ask only for records newer than those already held.
     */
    void refresh();
}
