package com.zalvotor.ui.view;

import javafx.scene.Parent;

/**
 * A view that opens detail views in the main window and comes back to its own root.
 */
public interface MasterDetailView {

    void setMainView(MainView mainView);

    /**
     * The root shown again when leaving a detail view.
     */
    void setOwnRootView(Parent ownRootView);
}
