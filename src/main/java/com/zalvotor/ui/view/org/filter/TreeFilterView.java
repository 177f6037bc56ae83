package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.ui.util.RecursiveTreeItem;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

//------------------------------------------------------------------------------
//    TreeFilterView - Abstraction for the dto tree item filter view
//------------------------------------------------------------------------------

public abstract class TreeFilterView<T extends DTOWithId> extends VBox {

//--- private Attributes -----------------------------------------------------

  /**
   *  The tree view object
   */
  private TreeView<T> treeView;

//--- protected Methods ------------------------------------------------------

  /**
   *  Initialize the tree item filter view
   */
  protected void initialize() {
    // The root comes from the subclass hook, so subclasses must be able to build their root before
    // this runs, since fields set later are not yet available.
    treeView = new TreeView<T>();
    treeView.setRoot(getRootItem());
    // The root is a placeholder; hiding it shows its children as the top-level entries.
    treeView.setShowRoot(false);
    // Each entry shows its text and the item's selection icon.
    treeView.setCellFactory(view -> new TreeCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : itemText(item));
        setGraphic(empty || getTreeItem() == null ? null : getTreeItem().getGraphic());
      }
    });
    this.getStyleClass().add("filter-view");
    // The computed-size sentinel lets the minimum follow the content.
    setMinHeight(USE_COMPUTED_SIZE);
    setMinWidth(USE_COMPUTED_SIZE);
    getChildren().add(treeView);
  }

  /**
   *  Get the root item of the dto list for the concrete filter view
   */
  protected abstract RecursiveTreeItem<T> getRootItem();

  /**
   *  The text the filter shows for the dto
   */
  protected abstract String itemText(T dto);

  /**
   *  Create the tree item icon
   *
   *  @param dto for which the icon for the selection should be generated
   *
   *  @return filter selection icon for the dto
   */
  protected FontIcon createTreeItemIcon(T dto) {
    // No icon for entries without an id or for the placeholder root, which must keep the id
    // "root".
    if (dto.getId() == null || dto.getId().equals("root")) return null;
    FontIcon icon = new FontIcon();
    icon.setIconLiteral("gmi-check");
    icon.setIconColor(Color.DARKORANGE);
    icon.setIconSize(21);
    return icon;
  }

//--- public Methods ----------------------------------------------------------

  /**
   *  Get the dto tree item filter view component
   */
  public TreeView<T> getTreeView() {
    return treeView;
  }

}
