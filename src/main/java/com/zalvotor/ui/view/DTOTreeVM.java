package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.ui.util.TreeItemRegistry;

/**
 * A view model whose items form a tree, held in a registry.
 */
public interface DTOTreeVM<T extends DTOWithId & Treeable> extends DTOViewModel<T> {

    /**
     * The registry whose child lists the tree items are built on.
     */
    TreeItemRegistry<T> getDataRegistry();
}
