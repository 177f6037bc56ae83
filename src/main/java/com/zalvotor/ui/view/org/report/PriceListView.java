/*
 * Shows a sortable price list table of the selected organization's bundles and lets the table be
 * exported as CSV. Each bundle row is joined with its price and packaging from the view model's
 * maps. initialize sets up the toolbar and builds the columns, then calls initializeData, so the
 * filter is attached to the list the table already wraps. refresh requests prices and packagings
 * from offset 0. The streamed replies are written into the maps on the JavaFX thread, and the
 * table is redrawn after each batch because the cells read the maps directly and do not observe
 * them.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.CSVUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class PriceListView extends ToolBarView implements FxmlView<PriceListVM>, DTOView<Bundle> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TableView<Bundle> bundleTable;
    @InjectViewModel
    private PriceListVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // adding tool bar items
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        resetButton().managedProperty().bind(resetButton().visibleProperty());
        resetButton().setVisible(false);
        backButton().setVisible(true);

        // adding download button
        Duration duration = new Duration(500);
        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // The button is disabled for the duration of the downloadCsv call, so it cannot be
        // triggered again until that call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadCsv();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);

        initTables();
        viewModel.initializeData();
    }

    /**
     * Initialize tables that related to this model
     */
    @SuppressWarnings({"unchecked"})
    private void initTables() {
        // 0. create title
        TableColumn<Bundle, String> titleColumn = new TableColumn<>(MvvmFX.i18n("BundleView.table.column.title"));
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        // 1. create short code
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(MvvmFX.i18n("BundleView.table.column.shortCode"));
        shortCodeColumn.setMinWidth(180);
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        // Price is not a Bundle property, so it is looked up in the view model's price map by
        // bundle id; a missing price returns null, which leaves the cell empty.
        TableColumn<Bundle, BigDecimal> priceColumn = new TableColumn<>(MvvmFX.i18n("PriceView.price"));
        priceColumn.setMinWidth(120);
        priceColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    return new ReadOnlyObjectWrapper<>(price.getPrice());
                }
            }
            return null;
        });
        priceColumn.setCellFactory(column -> new CurrencyTableCell<>());

        TableColumn<Bundle, String> currencyColumn = new TableColumn<>(MvvmFX.i18n("PriceView.currency"));
        currencyColumn.setMinWidth(90);
        // Currency is resolved in two steps, bundle id to Price and then Price currency id to
        // Currency. Objects.toString renders a currency that is not found as the text "null"
        // instead of leaving the cell empty.
        currencyColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                    return new ReadOnlyObjectWrapper<>(Objects.toString(currency));
                }
            }
            return null;
        });



        TableColumn<Bundle, String> bundleUnitsInPackageUnitColumn = new TableColumn<>(MvvmFX.i18n("PriceListView.bundleUnitsInPackageUnit"));
        bundleUnitsInPackageUnitColumn.setMinWidth(210);
        // Combines the packaging count with the bundle's own measurement unit; for example, 12 and
        // a unit printed as kg give "12 kg". This column uses the bundle's unit, while the next
        // column uses the packaging's unit.
        bundleUnitsInPackageUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getId());
                if (packaging != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(packaging.getBundleUnitsInPackageUnit() + " " + unit);
                }
            }
            return null;
        });

        TableColumn<Bundle, String> packageUnitValueColumn = new TableColumn<>(MvvmFX.i18n("PriceListView.packageUnitValue"));
        packageUnitValueColumn.setMinWidth(180);
        packageUnitValueColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getId());
                if (packaging != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(packaging.getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(packaging.getPackageUnitValue() + " " + unit);
                }
            }
            return null;
        });

        bundleTable.getColumns().add(titleColumn);
        bundleTable.getColumns().add(shortCodeColumn);
        bundleTable.getColumns().add(priceColumn);
        bundleTable.getColumns().add(currencyColumn);
        bundleTable.getColumns().add(bundleUnitsInPackageUnitColumn);
        bundleTable.getColumns().add(packageUnitValueColumn);

        // The sorted list wraps the filtered list, so header clicks reorder only the displayed
        // rows and the organization filter still applies underneath.
        SortedList<Bundle> sortedList = new SortedList<>(viewModel.getFilterableBundleList());
        bundleTable.setItems(sortedList);
        // bind the sorted result with the sorted list
        sortedList.comparatorProperty().bind(bundleTable.comparatorProperty());
    }

    private void downloadCsv() {
        CSVUtil.download(bundleTable, "Report", "price-list", false);
    }

    @Override
    public PriceListVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {

    }

    @Override
    public void refresh() {
        get(new GetRequest(0L, getQueryLimit(), null));
    }

    @Override
    public void onActionCreate() {

    }

    @Override
    public void onActionUpdate() {

    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
    }

    @Override
    public void onActionDelete() {

    }

    /**
     * Fetches prices and packagings from the server using the given {@link GetRequest}.
     * The received data is stored in the view model on the JavaFX application thread
     * using {@link Platform#runLater(Runnable)} to ensure UI updates are performed safely.
     *
     * @param request The GetRequest object containing the start offset and range limit for the data fetch.
     */
    private void get(GetRequest request) {
        try {
            // Processing is set before the request and cleared only when the stream ends, when no
            // response info arrives, or when a DONE message is handled, so intermediate batches
            // keep it on.
            uiModule().processingProperty().set(true);
            Callback<Bundle> callback = new Callback<>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // stop processing when there is no response info or the stream has ended
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                    // Map writes happen inside runLater, so the maps are changed only on the
                    // JavaFX thread, the same thread on which the cell value factories read them.
                    Platform.runLater(() -> {
                        if (container != null) {
                            container.getDtoList().forEach(dto -> {
                                // Each DTO is stored under its bundle id, so a later Price or
                                // Packaging for the same bundle overwrites the earlier one; other
                                // DTO types in the container are ignored.
                                if(dto instanceof Price price) {
                                    getViewModel().getPriceMap().put(price.getBundleId(), price);
                                } else if(dto instanceof Packaging packaging) {
                                    getViewModel().getPackagingMap().put(packaging.getBundleId(), packaging);
                                }
                            });
                            // Needed because the cell value factories are not bound to the maps;
                            // without it, rows already shown would keep their old or empty values.
                            bundleTable.refresh();
                        }
                        // A batch without DONE leaves processing on, in expectation of further
                        // batches.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    // The alert also clears the processing flag.
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(errorMessage, getOwner()));
                }
            };
            get(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
