package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A pane in the bundle view listing one kind of appendable of the selected bundle; its tool bar
 * creates, updates and deletes them.
 */
public abstract class AppendableView<T extends Appendable> extends ToolBarView implements DTOListView<T> {

    /**
     * Called once the pane's view model has joined the bundle view model's map; panes that read
     * their siblings' lists bind them here.
     */
    public void bindBundleVMMap() {
    }

    /**
     * Ties the table's minimum width to the given width, so the table cannot be narrower than it.
     */
    public abstract void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty);

    /**
     * A single-value pane holds at most one item per bundle.
     */
    public boolean singleValueView() {
        return false;
    }

    /**
     * A single-value pane may create only while its list is empty; other panes may always create.
     */
    protected BooleanExpression canCreateItem() {
        return singleValueView() ? Bindings.isEmpty(getViewModel().getDataList()) : new SimpleBooleanProperty(true);
    }

    /**
     * Loads the appendables of the selected bundle.
     */
    @Override
    public void refresh() {
        // The cast expects every pane's view model to be an AppendableVM. With no selected bundle
        // nothing is requested and the list keeps its rows.
        Bundle bundle = ((AppendableVM<?>) getViewModel()).selectedBundleProperty().get();
        if (bundle != null) {
            get(new GetRequest(0L, getQueryLimit(), bundle.getId(), DTOType.BUNDLE));
        }
    }

    /**
     * Each tool bar action maps straight onto the matching list view operation.
     */
    @Override
    protected void onActionCreate() {
        create();
    }

    @Override
    protected void onActionUpdate() {
        update();
    }

    @Override
    protected void onActionReset() {
        resetForm();
    }

    @Override
    protected void onActionRefresh() {
        refresh();
    }

    @Override
    protected void onActionDelete() {
        delete();
    }
}
