/*
 * Builds the screen that attaches components to a bundle: a searchable bundle table to pick from,
 * count and unit fields, and a table of the view model's components. initialize wires every
 * control to ComponentVM properties and only then asks it to load data. Selections and typed
 * values flow into the view model, and its filtered lists flow back into the two tables. Button
 * enablement is derived only from those bound properties, so resetForm clears the matching
 * view-model properties by clearing the table selections. A toolbar button exports the component
 * table as CSV.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.CSVUtil;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class ComponentView extends AppendableView<Component> implements FxmlView<ComponentVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField bundleSearch;
    @FXML
    private TextField count;
    @FXML
    private TextField unit;
    @FXML
    private Label selectedBundleName;
    @FXML
    private Label componentSize;
    @FXML
    private TableView<Bundle> bundleTable;
    @FXML
    private TableView<Component> itemTable;

    @InjectViewModel
    private ComponentVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Download button
        Duration duration = new Duration(500.0);
        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // The button is disabled for the duration of the downloadCsv call and enabled again when
        // that call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadCsv();
            downloadButton.setDisable(false);
        });
        // Added after initToolBar has run, so it follows any items that setup placed in the
        // toolbar.
        toolBar.getItems().add(downloadButton);

        // One-way: typing in the field drives the view model's bundle search text, but the view
        // model cannot push text back into the field.
        viewModel.bundleSearchProperty().bind(bundleSearch.textProperty());
        // Two-way bindings through converters: text typed in count or unit becomes an Integer or
        // Double in the view model, and values the view model sets are shown as text.
        count.textProperty().bindBidirectional(viewModel.countProperty(), new IntegerStringConverter());
        unit.textProperty().bindBidirectional(viewModel.unitProperty(), new SafeDoubleStringConverter());
        selectedBundleName.textProperty().bind(viewModel.selectedBundleNameProperty());
        // The label is recomputed from sizeProperty's current value, in its toString form, each
        // time that property changes.
        componentSize.textProperty().bind(Bindings.createStringBinding(() -> viewModel.sizeProperty().getValue().toString(), viewModel.sizeProperty()));

        // The bundle row picked in bundleTable becomes the view model's selected component, and
        // the row picked in itemTable becomes its selected list item; both follow the table
        // selections one-way.
        viewModel.selectedComponentProperty().bind(bundleTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // Create is enabled only when selectedBundle, selectedComponent, count and unit are all
        // non-null. For example, a bundle picked in the table with count 3 and unit 1.5 typed in
        // enables it, and emptying any one of these disables it again.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedComponentProperty().isNull())
                .or(viewModel.countProperty().isNull())
                .or(viewModel.unitProperty().isNull()));
        // Update and delete need a row picked in the component table.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Columns and item lists are attached before initializeData is called on the view model.
        initTable();
        viewModel.initializeData();

    }

    /**
     * Sets up both tables: three bundle columns over the view model's filterable bundle list, and
     * three component columns over its filterable component list.
     */
    private void initTable() {

        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(shortCode);
        shortCodeColumn.setMinWidth(120);
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> titleColumn = new TableColumn<>(title);
        titleColumn.setMinWidth(120);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        String measurementUnit = MvvmFX.i18n("BundleView.table.column.measurementUnit");
        TableColumn<Bundle, String> measurementUnitColumn = new TableColumn<>(measurementUnit);
        measurementUnitColumn.setMinWidth(120);
        // Looks up the bundle's measurement unit by id through the view model's parameter module.
        // A null bundle, a missing unit id or an unknown unit all return null, which leaves the
        // cell empty.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
                MeasurementUnit unit = viewModel.parameterModule().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        bundleTable.getColumns().add(shortCodeColumn);
        bundleTable.getColumns().add(titleColumn);
        bundleTable.getColumns().add(measurementUnitColumn);
        bundleTable.setItems(viewModel.getFilterableBundleList());

        String count = MvvmFX.i18n("ComponentView.count");
        TableColumn<Component, Integer> countColumn = new TableColumn<>(count);
        countColumn.setMinWidth(120);
        countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));

        String unit = MvvmFX.i18n("ComponentView.unit");
        TableColumn<Component, Double> unitColumn = new TableColumn<>(unit);
        unitColumn.setMinWidth(120);
        unitColumn.setCellValueFactory(new PropertyValueFactory<>("unit"));

        // The header is a literal rather than an i18n key like the other columns.
        TableColumn<Component, String> bundleColumn = new TableColumn<>("Bundle");
        bundleColumn.setMinWidth(180);
        // A component's componentId is resolved as a Bundle through viewModel.getBundle and shown
        // by its name; when the id is missing or no bundle matches, the cell stays empty.
        bundleColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getComponentId() != null) {
                Bundle bundle = viewModel.getBundle(param.getValue().getComponentId());
                if (bundle != null)
                    return new ReadOnlyObjectWrapper<>(bundle.name());
            }
            return null;
        });

        itemTable.getColumns().add(countColumn);
        itemTable.getColumns().add(unitColumn);
        itemTable.getColumns().add(bundleColumn);
        itemTable.setItems(viewModel.getFilterableComponentList());

    }

    /**
     * Exports the rows of itemTable under a name built from the selected bundle: a short code "AB
     * 12" gives "bundle-component-AB-12". A bundle must be selected, since its short code is read
     * directly.
     */
    private void downloadCsv() {
        CSVUtil.download(itemTable, "Bundle", "bundle-component-"
                .concat(viewModel.selectedBundle.get().getShortCode().replaceAll(" ", "-")), false);
    }

    @Override
    public DTOListVM<Component> getViewModel() {
        return viewModel;
    }

    /**
     * Clearing both selections also clears selectedListItem and selectedComponent through the
     * bindings made in initialize. That disables update, delete and create before the view model's
     * own form data is cleared.
     */
    @Override
    public void resetForm() {
        itemTable.getSelectionModel().clearSelection();
        bundleTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        itemTable.minWidthProperty().bind(widthProperty);
        bundleTable.minWidthProperty().bind(widthProperty);
    }
}
