/*
 * Shows the registry's status types as a tree in which several types can be selected at once. Each
 * node is labelled with the type's name and gets its icon from createTreeItemIcon.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.RecursiveTreeItem;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.JavaView;

import javafx.scene.control.SelectionMode;

//------------------------------------------------------------------------------
//    StatusTypeFilterView - Status type filter view
//------------------------------------------------------------------------------

public class StatusTypeFilterView extends TreeFilterView<StatusType> implements JavaView<StatusTypeFilterVM> {

//--- private Class Variables ------------------------------------------------

  private RecursiveTreeItem<StatusType> rootItem;

//--- Attributes ------------------------------------------------------------

  @InjectViewModel
  private StatusTypeFilterVM viewModel;

//--- public Methods ---------------------------------------------------------

  @Override
  public void initialize() {
    super.initialize();
    // This is set after super.initialize() has run; MULTIPLE lets the filter hold several status
    // types at once.
    getTreeView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
  }

//--- private Methods --------------------------------------------------------

  @Override
  protected String itemText(StatusType statusType) {
    return statusType.getName();
  }

  /**
   *  The status type tree of the registry, under its placeholder root
   */
  @Override
  protected RecursiveTreeItem<StatusType> getRootItem() {
    // The tree is built on the first call and cached, so every later call returns the same tree;
    // children are fetched through the registry's getChildren.
    if (rootItem == null) {
      rootItem = new RecursiveTreeItem<>(viewModel.getStatusTypeRegistry().getRootItem(), this::createTreeItemIcon,
          viewModel.getStatusTypeRegistry()::getChildren);
    }
    return rootItem;
  }
}
