/*
 * Builds the bundle screen from FXML: a filtered, sortable bundle table, a form bound to BundleVM,
 * and create, update and delete buttons whose enabled state follows the form and the selection.
 * Selecting a row drives the view model's selected bundle, which fills the form. A second toolbar
 * holds one toggle button per appendable component of the workspace, and each button shows its
 * component view below the form. Those views are loaded once the view model's workspace id is set,
 * after initialize has run.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.appendable.AppendableVM;
import com.zalvotor.ui.view.org.appendable.AppendableView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class BundleView extends ToolBarView implements FxmlView<BundleVM>, DTOListView<Bundle> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ToolBar appendableToolBar;

    @FXML
    private TextField searchField;

    @FXML
    private TextField deliverableShortCode;

    @FXML
    private TextField shortCode;

    @FXML
    private TextField title;

    @FXML
    private TextField techCode;

    @FXML
    private TextField singleUnitValue;

    @FXML
    private CheckBox updateInventoryOnSale;

    @FXML
    private CheckBox disabled;

    @FXML
    private ComboBox<MeasurementUnit> measurementUnit;

    @FXML
    private VBox appendablePane;

    @FXML
    private TableView<Bundle> bundleTable;

    @InjectViewModel
    private BundleVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // One-way binding: the view model's search text follows the field, so resetForm clears the
        // search by clearing the field.
        viewModel.searchProperty().bind(searchField.textProperty());
        deliverableShortCode.textProperty().bind(viewModel.deliverableShortCodeProperty());
        shortCode.textProperty().bindBidirectional(viewModel.shortCodeProperty());
        title.textProperty().bindBidirectional(viewModel.titleProperty());
        techCode.textProperty().bindBidirectional(viewModel.techCodeProperty());
        updateInventoryOnSale.selectedProperty().bindBidirectional(viewModel.updateInventoryOnSaleProperty());
        disabled.selectedProperty().bindBidirectional(viewModel.disabledProperty());
        singleUnitValue.textProperty().bindBidirectional(viewModel.singleUnitValueProperty(), new SafeDoubleStringConverter());

        // The selection can only be changed through the table, so resetForm clears it there rather
        // than in the view model.
        viewModel.selectedBundleProperty().bind(bundleTable.getSelectionModel().selectedItemProperty());

        // Enabled only when a short code, a deliverable tree item, a single unit value and a
        // measurement unit are all present and no bundle is selected, which is everything create()
        // reads.
        createButton().disableProperty().bind(viewModel.shortCodeProperty().isEmpty()
                .or(viewModel.selectedBundleProperty().isNotNull())
                .or(viewModel.selectedDeliverableTreeItemProperty().isNull())
                .or(viewModel.singleUnitValueProperty().isNull())
                .or(viewModel.selectedMeasurementUnitProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull());

        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // Must run before the workspace id is set, since it creates the appendable view model map
        // that loadAppendableViews fills; initTables also wraps the filtered list whose predicate
        // it binds.
        viewModel.initializeData();
        initTables();

        // Managed follows visible, so the hidden toolbar takes no space while no bundle is
        // selected.
        appendableToolBar.managedProperty().bind(appendableToolBar.visibleProperty());
        appendableToolBar.visibleProperty().bind(viewModel.selectedBundleProperty().isNotNull());

        loadAppendableViews();
    }

    /**
     * The button is enabled only when a bundle is selected and its deliverable's type id is in the
     * mapping set for this appendable type; the mapping is read again each time the selected
     * deliverable changes.
     */
    private void bindAppendableButton(ToggleButton button, Appendable.Type type) {
        button.disableProperty()
                .bind(viewModel.selectedBundleProperty().isNull().or(Bindings.createBooleanBinding(() -> {
                    if (viewModel.selectedDeliverableProperty().isNull().get()) return true;
                    Set<String> mapping = viewModel.getDeliverableTypeMapping().get(type);
                    if (mapping == null) return true;
                    return !mapping.contains(viewModel.selectedDeliverableProperty().get().getDeliverableTypeId());
                }, viewModel.selectedDeliverableProperty())));
    }

    private void loadAppendableViews() {
        // Views are added each time the workspace id changes and never removed; MainView loads one
        // view per workspace and sets its id once, so they are added once.
        viewModel.workspaceIdProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                WorkspaceItem item = viewModel.getWorkspaceItemMap().get(newValue);
                if (item != null) {
                    for (AppendableComponent c : item.getAppendableComponentList()) {
                        if (c.getViewClass() != null && c.getAppendableType() != null) {
                            // Only components that have both a view class and an appendable type
                            // get a view and a button.
                            ViewTuple<?, ?> tuple = FluentViewLoader.fxmlView(c.getViewClass()).load();
                            String name = MvvmFX.i18n("AppendableComponent." + c.name());
                            ToggleButton button = new ToggleButton(name);
                            appendableToolBar.getItems().add(button);
                            bindAppendableButton(button, c.getAppendableType());
                            // The component view is shown only while its toggle button is selected
                            // and takes no space when hidden.
                            tuple.getView().managedProperty().bind(tuple.getView().visibleProperty());
                            tuple.getView().visibleProperty().bind(button.selectedProperty());

                            AppendableView<?> av = (AppendableView<?>) tuple.getCodeBehind();
                            AppendableVM<?> avm = (AppendableVM<?>) av.getViewModel();
                            // The appendable view model follows the selected bundle and is
                            // registered under its type, so BundleVM can reach it.
                            avm.selectedBundleProperty().bind(viewModel.selectedBundleProperty());
                            viewModel.getAppendableVMMap().put(c.getAppendableType(), avm);
                            avm.setBundleVM(viewModel);
                            av.bindBundleVMMap();

                            appendablePane.getChildren().add(tuple.getView());

                            button.selectedProperty().addListener((observable, oldSelected, newSelected) -> {
                                if (newSelected) {
                                    // Refreshes the component each time its panel is opened,
                                    // deferred to a later FX pulse.
                                    Platform.runLater(av::refresh);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Changing the bundle deselects every appendable button, hiding all component views; the
        // cast holds because only toggle buttons are added to this toolbar.
        viewModel.selectedBundleProperty().addListener((observable, oldValue, newValue) ->
                appendableToolBar.getItems().forEach(node -> {
                    ((ToggleButton) node).setSelected(false);
                }));
    }

    private void initTables() {
        String shortCodeLabel = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(shortCodeLabel);
        shortCodeColumn.setMinWidth(150);
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String titleLabel = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> titleColumn = new TableColumn<>(titleLabel);
        titleColumn.setMinWidth(210);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        String measurementUnitLabel = MvvmFX.i18n("BundleView.table.column.measurementUnit");
        TableColumn<Bundle, String> measurementUnitColumn = new TableColumn<>(measurementUnitLabel);
        measurementUnitColumn.setMinWidth(120);
        // Shows the unit's name looked up by id; a missing id or an unknown unit yields null and
        // an empty cell.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
                MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        bundleTable.getColumns().add(shortCodeColumn);
        bundleTable.getColumns().add(titleColumn);
        bundleTable.getColumns().add(measurementUnitColumn);

        // Binding the comparator lets header clicks sort the filtered rows without changing the
        // organization's list.
        SortedList<Bundle> sortedList = new SortedList<>(viewModel.getFilterableBundleList());
        bundleTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(bundleTable.comparatorProperty());
    }

    @Override
    public DTOListVM<Bundle> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        searchField.setText("");
        // Clearing a selection clears the form through the view model's listener; with nothing
        // selected that listener would not fire, so the form is cleared directly.
        if (bundleTable.getSelectionModel().selectedItemProperty().isNotNull().get()) {
            bundleTable.getSelectionModel().clearSelection();
        } else {
            viewModel.clearFormData();
        }
    }

    @Override
    public void refresh() {
        DTOListView.super.refresh();
        viewModel.refresh();
    }

    @Override
    public String id(Bundle bundle) {
        return bundle.id();
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
        // Redraws cells so values computed in cell factories, such as unit names, are looked up
        // again.
        bundleTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public void onItemCreated(Bundle item) {
        if (bundleTable != null) {
            // Selecting the new row loads it into the form through the selected bundle binding;
            // the null check covers calls before FXML injection.
            bundleTable.getSelectionModel().select(item);
        }
    }

    @Override
    public void onItemUpdated(Bundle item) {
        if (bundleTable != null) {
            bundleTable.getSelectionModel().select(item);
        }
    }
}
