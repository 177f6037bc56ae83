/*
 * The six icon buttons are built when an instance is created, so subclasses can bind their
 * properties as soon as initToolBar has run. initToolBar wires five of them to the abstract
 * onAction methods and adds all six to the given tool bar in a fixed order. The back button gets
 * no handler here, so whoever shows it through backButton() must also set its action. Subclasses
 * reach the buttons through the accessors, for example to bind their disable state.
 */
package com.zalvotor.ui.view;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A view with the common tool bar: back (hidden until a view shows it), create, update, delete,
 * reset and refresh, each calling its onAction method.
 */
public abstract class ToolBarView {

    /**
     * Field initializers run before any subclass code, and each accessor returns this same
     * instance every time.
     */
    private final Button backButton = button("gmi-arrow-back", "Back");
    private final Button createButton = button("gmi-add", "Create");
    private final Button updateButton = button("gmi-save", "Update");
    private final Button deleteButton = button("gmi-delete", "Delete");
    private final Button resetButton = button("gmi-clear", "Reset");
    private final Button refreshButton = button("gmi-refresh", "Refresh");

    protected void initToolBar(ToolBar toolBar) {
        // Binding managed to visible makes the hidden back button take no room, so the other
        // buttons close up instead of leaving a gap.
        backButton.managedProperty().bind(backButton.visibleProperty());
        backButton.setVisible(false);
        createButton.setOnAction(event -> onActionCreate());
        updateButton.setOnAction(event -> onActionUpdate());
        deleteButton.setOnAction(event -> onActionDelete());
        resetButton.setOnAction(event -> onActionReset());
        refreshButton.setOnAction(event -> onActionRefresh());
        toolBar.getItems().addAll(backButton, createButton, updateButton, deleteButton, resetButton, refreshButton);
    }

    /**
     * Each button shows only an Ikonli font icon, with the name kept in a tooltip.
     */
    private static Button button(String iconLiteral, String tooltip) {
        Button button = new Button();
        FontIcon icon = new FontIcon();
        icon.setIconLiteral(iconLiteral);
        button.setGraphic(icon);
        Tooltip tip = new Tooltip(tooltip);
        // Duration takes milliseconds, so the tooltip appears after half a second.
        tip.setShowDelay(new Duration(500.0));
        button.setTooltip(tip);
        return button;
    }

    public Button backButton() {
        return backButton;
    }

    public Button createButton() {
        return createButton;
    }

    public Button updateButton() {
        return updateButton;
    }

    public Button deleteButton() {
        return deleteButton;
    }

    public Button resetButton() {
        return resetButton;
    }

    public Button refreshButton() {
        return refreshButton;
    }

    protected abstract void onActionCreate();

    protected abstract void onActionUpdate();

    protected abstract void onActionReset();

    protected abstract void onActionRefresh();

    protected abstract void onActionDelete();
}
