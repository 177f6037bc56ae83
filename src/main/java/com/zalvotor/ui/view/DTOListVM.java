package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOWithId;

import javafx.collections.ObservableList;

/**
 * A view model whose items are a flat list.
 */
public interface DTOListVM<T extends DTOWithId> extends DTOViewModel<T> {

    /**
     * The items as one observable list, for views that show them flat.
     */
    ObservableList<T> getDataList();
}
