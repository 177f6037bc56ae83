/*
 * Lists a bundle's comments with their creation time and edits them through two text areas. The
 * selected comment's stored text, supplied by CommentVM's selected-description property, sits in a
 * read-only area bound one way, while the second area is bound both ways to the modified text.
 * Create and update are enabled only while that modified text is not empty, and update also needs
 * a selected row. initialize wires the tool bar, the form, the selection and the buttons, builds
 * the table over the view model's data list, then asks the view model to initialize its data;
 * resetForm clears the selection, the shown text and the form, in that order.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Comments of a bundle: the selected comment is shown read-only above the text being written,
 * which becomes a new comment or replaces the selected one.
 */
public class CommentView extends AppendableView<Comment> implements FxmlView<CommentVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextArea selectedDescription;

    @FXML
    private TextArea modifiedDescription;

    // Table

    @FXML
    private TableView<Comment> appendableTable;

    @InjectViewModel
    private CommentVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // The stored text is only shown; typing goes to the modified text.
        selectedDescription.setEditable(false);
        // One-way binding: the area only mirrors the view model, and setting its text directly
        // while bound would throw.
        selectedDescription.textProperty().bind(viewModel.selectedDescriptionProperty());
        // Two-way, so text typed here reaches the view model and clearing it in the view model
        // empties the area.
        modifiedDescription.textProperty().bindBidirectional(viewModel.modifiedDescriptionProperty());

        // Selection flows one way from the table into the view model; to clear it, clear the
        // table's selection.
        viewModel.selectedListItemProperty().bind(
                appendableTable.getSelectionModel().selectedItemProperty());

        // An empty text would create or store an empty comment, so both need one.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.modifiedDescriptionProperty().isEmpty()));
        // Update needs both a selected comment and non-empty new text; selecting a comment while
        // the lower area is still empty leaves update disabled.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull()
                .or(viewModel.modifiedDescriptionProperty().isEmpty()));
        // Delete needs only a selection; what the lower area holds does not matter.
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String description = MvvmFX.i18n("CommentView.description");
        TableColumn<Comment, String> descriptionColumn = new TableColumn<>(description);
        // The description column gets 300 of the 450 minimum pixels, as it carries the comment
        // text.
        descriptionColumn.setMinWidth(300);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<Comment, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        // The created-at value is formatted here with TimeUtil.dateTime instead of being read by
        // property name, so the column shows text; a null row gives a null cell value and the cell
        // stays blank.
        createdAtColumn.setCellValueFactory(item -> {
            if (item.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(
                        TimeUtil.dateTime(item.getValue().getCreatedAt())
                );
            }
            return null;
        });

        appendableTable.getColumns().add(descriptionColumn);
        appendableTable.getColumns().add(createdAtColumn);

        // The table shows the view model's list directly, so comments it loads appear without
        // copying.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Comment> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        // The shown text belongs to the cleared selection, so it goes too.
        viewModel.selectedDescriptionProperty().set("");
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // Lets the enclosing bundle view keep this table at least as wide as the width it
        // supplies.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
