/*
 * A JavaFX screen that shows a yearly sales report per bundle. It has a month-by-month table,
 * summary totals, stock value, credit, debt and profit labels, and line charts. Picking a year
 * clears the cached figures and streams bundles from the backend through get(). On the FX thread,
 * each message fills the view model's sales report, warehouse status and price maps. When the
 * stream finishes, calculateProfit() totals those maps. Picking a month filters the columns and
 * totals and rebuilds the cash-flow series from the attached TransactionView. Customer and
 * supplier views attached through the setters drive the debt and credit labels through their
 * listeners.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.CSVUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.cashflow.InOutFlowChartVM;
import com.zalvotor.ui.view.org.cashflow.InOutFlowChartView;
import com.zalvotor.ui.view.org.cashflow.TransactionView;
import com.zalvotor.ui.view.org.purchase.SupplierView;
import com.zalvotor.ui.view.org.sales.CustomerView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.time.Month;
import java.time.Year;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The report is read-only, so initialize() hides the inherited create, update and delete buttons.
 * Its view model holds the per-bundle caches that every calculation here reads.
 */
public class SalesReportView extends ToolBarView implements FxmlView<SalesReportVM>, DTOListView<Bundle> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ComboBox<Integer> reportYear;

    @FXML
    private ComboBox<Month> month;

    @FXML
    private Label totalCost;

    @FXML
    private Label totalSalesAmount;

    @FXML
    private Label grossProfit;

    @FXML
    private Label netProfit;

    @FXML
    private Label credit;

    @FXML
    private Label debt;

    @FXML
    private Label totalStockValue;

    @FXML
    private Label whiTax;

    @FXML
    private Label whoTax;

    @FXML
    private VBox chartBox;

    @FXML
    private TableView<Bundle> salesReportTable;

    /**
     * The line chart and the in/out flow chart are loaded in initialize(). The customer, supplier
     * and transaction views stay null until their setters are called, which is why each use of
     * them is null-checked.
     */
    private InOutFlowChartView inOutFlowChartView;
    private SalesLineChartView salesLineChartView;
    private CustomerView customerView;
    private SupplierView supplierView;
    private TransactionView transactionView;

    @InjectViewModel
    private SalesReportVM viewModel;

    @FXML
    public void initialize() {
        // The line chart view must exist before any listener fires, because calculateProfit() and
        // clearCashFlowData() use its series without a null check.
        ViewTuple<SalesLineChartView, SalesLineChartVM> lineChartTuple = FluentViewLoader.fxmlView(SalesLineChartView.class).load();
        this.salesLineChartView = lineChartTuple.getCodeBehind();
        this.chartBox.getChildren().add(lineChartTuple.getView());

        ViewTuple<InOutFlowChartView, InOutFlowChartVM> cashFlowChartTuple = FluentViewLoader.fxmlView(InOutFlowChartView.class).load();
        this.inOutFlowChartView = cashFlowChartTuple.getCodeBehind();
        this.chartBox.getChildren().add(cashFlowChartTuple.getView());

        initToolBar(toolBar);
        // Binding managed to visible lets each hidden button give up its toolbar space instead of
        // leaving a blank gap.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);

        // The selected year and month in the view model follow the combo boxes one way. The
        // listeners on those view model properties below therefore fire whenever the user changes
        // a selection.
        viewModel.selectedYearProperty().bind(reportYear.getSelectionModel().selectedItemProperty());
        viewModel.selectedMonthProperty().bind(month.getSelectionModel().selectedItemProperty());
        month.setItems(viewModel.getMonthList());
        month.setConverter(new EnumStringConverter<>(Month.class));
        this.totalCost.textProperty().bindBidirectional(viewModel.totalCostProperty(), new BigDecimalFormattedStringConverter());
        this.totalSalesAmount.textProperty().bindBidirectional(viewModel.totalSalesAmountProperty(), new BigDecimalFormattedStringConverter());
        this.grossProfit.textProperty().bindBidirectional(viewModel.grossProfitProperty(), new BigDecimalFormattedStringConverter());

        // Net profit is gross profit minus operational expense, recomputed whenever either
        // property changes. For example, gross 1000 and expense 250 show 750. With no expense, the
        // gross alone is shown, and with no gross, "0.00".
        this.netProfit.textProperty().bind(Bindings.createStringBinding(
                () -> {
                    if (viewModel.grossProfitProperty().isNotNull().get() && viewModel.operationalExpenseProperty().isNotNull().get()) {
                        return CurrencyUtil.format(viewModel.grossProfitProperty().get().subtract(viewModel.operationalExpenseProperty().get()));
                    }

                    if (viewModel.grossProfitProperty().isNotNull().get()) {
                        return CurrencyUtil.format(viewModel.grossProfitProperty().get());
                    }

                    return "0.00";
                },
                viewModel.grossProfitProperty(),
                viewModel.operationalExpenseProperty()));
        // Offers every year from 2022 through the current calendar year, both ends included.
        IntStream.rangeClosed(2022, Year.now().getValue()).boxed().forEach(reportYear.getItems()::add);

        // The old year's data and cash-flow series are cleared before the request. Without this,
        // maps filled by the new stream would be merged with the previous year's figures. The
        // request starts at offset 0 with the view's query limit and is filtered by the chosen
        // fiscal year.
        viewModel.selectedYearProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                viewModel.clearFormData();
                clearCashFlowData();
                get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(newVal));

                if (customerView != null) {
                    customerView.onActionRefresh();
                }

                if (supplierView != null) {
                    supplierView.onActionRefresh();
                }

                if (inOutFlowChartView != null)
                {
                    inOutFlowChartView.refresh();
                }

                if (transactionView != null) {
                    // The fiscal year is set on the transaction view before its refresh, so that
                    // it loads transactions for the newly chosen year.
                    transactionView.getViewModel().fiscalYearProperty().set(newVal);
                    transactionView.onActionRefresh();
                }
            }
        });

        // A month change makes no request. It recomputes totals and chart series from data already
        // cached in the view model.
        viewModel.selectedMonthProperty().addListener((observable, old, month) -> {
            calculateProfit();
            showCashFlowChartSeries();
        });

        // The table columns are created before the view model loads its data.
        initTables();
        viewModel.initializeData();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);

        Duration duration = new Duration(500);

        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);

        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // The button is disabled while downloadCsv() runs, to block repeated clicks, and
        // re-enabled as soon as that call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadCsv();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);
    }

    /**
     * Builds the columns in this order: short code, title, one grouped column per month from
     * January to December, then units sold and remaining units. The table is backed directly by
     * the view model's data list.
     */
    private void initTables() {
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(MvvmFX.i18n("BundleView.table.column.shortCode"));
        shortCodeColumn.setMinWidth(120);
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        TableColumn<Bundle, String> titleColumn = new TableColumn<>(MvvmFX.i18n("BundleView.table.column.title"));
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        salesReportTable.getColumns().add(shortCodeColumn);
        salesReportTable.getColumns().add(titleColumn);

        Arrays.stream(Month.values()).sequential().forEach(month -> salesReportTable.getColumns().add(createMonthColumn(month)));

        TableColumn<Bundle, String> unitsSoldColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.unitsSold"));
        unitsSoldColumn.setMinWidth(180);
        // Units sold adds up the whoUnit of every cached month for the bundle, whatever month is
        // selected. For example, January 3.0 and February 2.5 show 5.5 followed by the unit. The
        // map lookup relies on get() creating the bundle's entry in the same FX-thread task that
        // adds the bundle row.
        unitsSoldColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                double whoSum = viewModel.getSalesReportMap().get(param.getValue().getId()).values().stream().mapToDouble(SalesReport::getWhoUnit).sum();
                MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(whoSum + " " + unit);
            }
            return null;
        });

        TableColumn<Bundle, String> remainingUnitsColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.remainingUnits"));
        remainingUnitsColumn.setMinWidth(120);
        // Remaining units come from the warehouse status that get() stored for this bundle id,
        // followed by the bundle's measurement unit.
        remainingUnitsColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                WarehouseStatus whStatus = viewModel.getWarehouseStatusMap().get(param.getValue().getId());
                MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(whStatus.remainingUnits() + " " + unit);
            }
            return null;
        });

        salesReportTable.getColumns().add(unitsSoldColumn);
        salesReportTable.getColumns().add(remainingUnitsColumn);
        // Binding to the view model list makes rows that get() adds or replaces appear without
        // further calls.
        salesReportTable.setItems(viewModel.getDataList());
    }

    /**
     * Builds one header per month, labelled with its short English name, over four subcolumns:
     * wh-in units, cost, wh-out units and sales amount. Every cell looks up this bundle's report
     * for the captured month and stays empty when that month has no report.
     */
    private TableColumn<Bundle, String> createMonthColumn(Month month) {
        TableColumn<Bundle, String> monthColumn = new TableColumn<>(month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));

        TableColumn<Bundle, String> whiUnitColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.whiUnit"));
        whiUnitColumn.setMinWidth(120);
        whiUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(month);
                if (report != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(report.getWhiUnit() + " " + unit);
                }
            }
            return null;
        });

        TableColumn<Bundle, BigDecimal> costColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.cost"));
        costColumn.setMinWidth(120);
        costColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getCost());
                }
            }
            return null;
        });
        // Cost values stay BigDecimal in the model, and CurrencyTableCell formats them for
        // display.
        costColumn.setCellFactory(column -> new CurrencyTableCell<>());

        TableColumn<Bundle, String> whoUnitColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.whoUnit"));
        whoUnitColumn.setMinWidth(120);
        whoUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(month);
                if (report != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(report.getWhoUnit() + " " + unit);
                }
            }
            return null;
        });

        TableColumn<Bundle, BigDecimal> salesAmountColumn = new TableColumn<>(MvvmFX.i18n("SalesReportView.salesAmount"));
        salesAmountColumn.setMinWidth(120);
        salesAmountColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getSalesAmount());
                }
            }
            return null;
        });
        // Sales amounts are formatted the same way as cost.
        salesAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        monthColumn.getColumns().add(whiUnitColumn);
        monthColumn.getColumns().add(costColumn);
        monthColumn.getColumns().add(whoUnitColumn);
        monthColumn.getColumns().add(salesAmountColumn);
        // Show all months when none is selected, otherwise only the selected one
        monthColumn.visibleProperty().bind(viewModel.selectedMonthProperty().isNull()
                .or(viewModel.selectedMonthProperty().isEqualTo(month)));
        return monthColumn;

    }

    /**
     * Exports the table as it currently stands through CSVUtil.
     */
    private void downloadCsv() {
        CSVUtil.download(salesReportTable, "Report", "sales-report", true);
    }

    /**
     * Turns the processing indicator on and sends the request with a callback. The backend answers
     * with a series of messages, one per bundle, each carrying a ResponseInfo. All view model
     * changes are posted with Platform.runLater, because the data list backs the table and must
     * change on the FX thread.
     */
    @Override
    public void get(GetRequest request, AbstractDTO... dtoList) {

        try {
            uiModule().processingProperty().set(true);

            Callback<Bundle> callback = new Callback<Bundle>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

                    // A message lacking ResponseInfo, or marked END_OF_STREAM, carries no bundle
                    // and goes to the else branch. Any other message holds a bundle, a container
                    // of its monthly reports, its warehouse status and possibly a price.
                    if (responseInfo != null && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {
                        Bundle bundle = (Bundle) message.dtoMap().get(DTOType.BUNDLE);
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        WarehouseStatus whStatus = (WarehouseStatus) message.dtoMap().get(DTOType.WAREHOUSE_STATUS);
                        Price price = (Price) message.dtoMap().get(DTOType.PRICE);

                        Platform.runLater(() -> {
                            // Removing any row with the same id before adding keeps one row per
                            // bundle. A resent bundle replaces the earlier row, which then moves
                            // to the end of the list.
                            viewModel.getDataList().removeIf(dtoWithId -> dtoWithId.getId().equals(bundle.getId()));
                            viewModel.getDataList().add(bundle);

                            // The month map is created only the first time a bundle id is seen.
                            // Reports from later messages for the same bundle then add to it, and
                            // a report for an existing month overwrites the older one.
                            if (!viewModel.getSalesReportMap().containsKey(bundle.getId())) {
                                viewModel.getSalesReportMap().put(bundle.getId(), new EnumMap<>(Month.class));
                            }

                            if (container != null) {
                                container.getDtoList().forEach(dto -> {
                                    if (dto instanceof SalesReport salesReport) {
                                        viewModel.getSalesReportMap().get(bundle.getId()).put(salesReport.getMonth(), salesReport);
                                    }
                                });
                            }

                            // Stores the bundle's warehouse status, replacing any earlier one for
                            // the same id, for the remaining units column and calcStockValue().
                            viewModel.getWarehouseStatusMap().put(bundle.getId(), whStatus);

                            if (price != null) {
                                viewModel.getPriceMap().put(bundle.getId(), price);
                            }

                            // A DONE message carries the last bundle, so the processing indicator
                            // is cleared and totals are computed only once all rows are in.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                                calculateProfit();
                            }

                        });

                    } else {
                        // At end of stream, or when no ResponseInfo arrives, the indicator is also
                        // cleared and totals are computed from whatever has been cached.
                        Platform.runLater(() -> {
                            uiModule().processingProperty().set(false);
                            calculateProfit();
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> {
                        AlertUtil.alertErrorOnLoadingData(message, getOwner());
                    });
                }
            };
            get(callback, request, dtoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Totals cost, sales and both taxes across every bundle's monthly reports. When a month is
     * selected, all other months are skipped. For example, with bundle A January cost 100 and
     * sales 150, and bundle B January 40 and 70 plus February 10 and 20: selecting January gives
     * cost 140, sales 220 and gross 80. No selection gives 150, 240 and 90.
     */
    private void calculateProfit() {
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal sales = BigDecimal.ZERO;
        BigDecimal whiTax = BigDecimal.ZERO;
        BigDecimal whoTax = BigDecimal.ZERO;

        Map<Month, BigDecimal> monthlyCostMap = new EnumMap<>(Month.class);
        Map<Month, BigDecimal> monthlySalesMap = new EnumMap<>(Month.class);

        for (EnumMap<Month, SalesReport> monthlyReports : viewModel.getSalesReportMap().values()) {
            for (Map.Entry<Month, SalesReport> entry : monthlyReports.entrySet()) {
                if (viewModel.selectedMonthProperty().isNotNull().get() && viewModel.selectedMonthProperty().get() != entry.getKey()) {
                    continue;
                }

                SalesReport report = entry.getValue();
                cost = cost.add(report.getCost());
                sales = sales.add(report.getSalesAmount());
                whiTax = whiTax.add(report.getWhiTax());
                whoTax = whoTax.add(report.getWhoTax());

                // The monthly maps are EnumMaps, so the chart points below come out in calendar
                // order.
                BigDecimal monthlyCost = monthlyCostMap.getOrDefault(report.getMonth(), BigDecimal.ZERO);
                monthlyCostMap.put(report.getMonth(), monthlyCost.add(report.getCost()));

                BigDecimal monthlySales = monthlySalesMap.getOrDefault(report.getMonth(), BigDecimal.ZERO);
                monthlySalesMap.put(report.getMonth(), monthlySales.add(report.getSalesAmount()));
            }
        }

        viewModel.totalCostProperty().set(cost);
        viewModel.totalSalesAmountProperty().set(sales);
        viewModel.grossProfitProperty().set(sales.subtract(cost));
        this.whiTax.setText(CurrencyUtil.format(whiTax));
        this.whoTax.setText(CurrencyUtil.format(whoTax));
        // Stock value is recomputed with every profit update, so it follows each finished load.
        calcStockValue();

        // Both series are cleared before refilling, so a month gets a point only when at least one
        // report for it survived the month filter.
        salesLineChartView.getPurchaseSeries().getData().clear();
        salesLineChartView.getSalesSeries().getData().clear();

        monthlyCostMap.forEach((month, decimal) -> {
            String monthLabel = month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            salesLineChartView.getPurchaseSeries().getData().add(new XYChart.Data<>(monthLabel, decimal));
        });

        monthlySalesMap.forEach((month, decimal) -> {
            String monthLabel = month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            salesLineChartView.getSalesSeries().getData().add(new XYChart.Data<>(monthLabel, decimal));
        });
    }

    /**
     * Values stock only for bundles that have a cached price and more than zero remaining units.
     * Each bundle's value comes from PriceCalculator using its price, remaining units and the
     * bundle. It ignores the selected month.
     */
    private void calcStockValue() {
        BigDecimal amount = BigDecimal.ZERO;
        for (WarehouseStatus status : viewModel.getWarehouseStatusMap().values()) {
            Price price = viewModel.getPriceMap().get(status.getBundleId());
            Double remainingUnits = status.remainingUnits();

            if (price != null && remainingUnits > 0) {
                Bundle bundle = viewModel.getBundle(status.getBundleId());
                BigDecimal value = PriceCalculator.calculatePrice(price.getPrice(), remainingUnits, bundle);
                amount = amount.add(value);
            }
        }

        totalStockValue.setText(CurrencyUtil.format(amount));
    }

    /**
     * Does nothing until a TransactionView is attached. It works only from the transactions that
     * view has already loaded.
     */
    private void showCashFlowChartSeries() {
        if (transactionView == null) {
            return;
        }

        BigDecimal operationalExpense = BigDecimal.ZERO;

        Map<Month, BigDecimal> monthlyOutFlowMap = new EnumMap<>(Month.class);
        Map<Month, BigDecimal> monthlyInFlowMap = new EnumMap<>(Month.class);

        for (Transaction tx : transactionView.getViewModel().getDataList()) {
            BigDecimal amount;

            // A positive exchange amount wins over the plain amount. A transaction of 200 with an
            // exchange amount of 180 counts as 180, while an exchange amount of zero or null falls
            // back to 200.
            if (tx.getExchangeAmount() != null && tx.getExchangeAmount().compareTo(BigDecimal.ZERO) > 0) {
                amount = tx.getExchangeAmount();
            } else {
                amount = tx.getAmount();
            }

            Month month = TimeUtil.month(tx.getCreatedAt());

            // The month comes from the transaction's creation time and is filtered the same way as
            // in calculateProfit().
            if (viewModel.selectedMonthProperty().isNotNull().get() && viewModel.selectedMonthProperty().get() != month) {
                continue;
            }

            // Conversions count toward neither flow. Only outflows can add to operational expense,
            // and only when isOperationalExpense() accepts them.
            if (!tx.isConversion() && tx.isOutflow()) {
                BigDecimal monthlyOutFlow = monthlyOutFlowMap.getOrDefault(month, BigDecimal.ZERO);
                monthlyOutFlowMap.put(month, monthlyOutFlow.add(amount));

                if (isOperationalExpense(tx)) {
                    operationalExpense = operationalExpense.add(amount);
                }

            } else if (!tx.isConversion() && tx.isInflow()) {
                BigDecimal monthlyInFlow = monthlyInFlowMap.getOrDefault(month, BigDecimal.ZERO);
                monthlyInFlowMap.put(month, monthlyInFlow.add(amount));
            }
        }

        // Clearing first drops the previous selection's points. The expense set right after
        // replaces the zero left by the clear, which recomputes the net profit label.
        clearCashFlowData();

        viewModel.operationalExpenseProperty().set(operationalExpense);

        monthlyOutFlowMap.forEach((month, decimal) -> {
            String monthLabel = month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            salesLineChartView.getCashOutflowSeries().getData().add(new XYChart.Data<>(monthLabel, decimal));
        });

        monthlyInFlowMap.forEach((month, decimal) -> {
            String monthLabel = month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            salesLineChartView.getCashInflowSeries().getData().add(new XYChart.Data<>(monthLabel, decimal));
        });

    }

    /**
     * Resets operational expense to zero, not null, so net profit shows gross profit minus zero
     * until new cash-flow data arrives.
     */
    private void clearCashFlowData() {
        viewModel.operationalExpenseProperty().set(BigDecimal.ZERO);
        salesLineChartView.getCashOutflowSeries().getData().clear();
        salesLineChartView.getCashInflowSeries().getData().clear();
    }

    /**
     * An outflow counts as operational only when its category exists, is flagged neither
     * non-operational nor a VAT transfer, and the transaction has no owner id or its owner is not
     * a supplier.
     */
    private boolean isOperationalExpense(Transaction tx) {
        TransactionCategory category = viewModel.org().getTransactionCategory(tx.getCategoryId());
        return category != null
                && !category.isNonOperationalExpense()
                && !category.isVatTransfer()
                && (tx.getOwnerId() == null
                || tx.getOwnerType() != Transaction.OwnerType.SUPPLIER);
    }

    /**
     * Credit is the total of negative supplier balances. It is registered as the supplier view's
     * listener in setSupplierView().
     */
    private void calcCredit() {
        if (supplierView != null) {
            BigDecimal totalCredit = sumNegativeBalances(supplierView.getViewModel().getPaymentStatusMap().values());
            credit.setText(CurrencyUtil.format(totalCredit));
        }
    }

    /**
     * Debt is the total of negative customer balances. It is registered as the customer view's
     * listener in setCustomerView().
     */
    private void calcDebt() {
        if (customerView != null) {
            BigDecimal totalDebt = sumNegativeBalances(customerView.getViewModel().getPaymentStatusMap().values());
            debt.setText(CurrencyUtil.format(totalDebt));
        }
    }

    // Sums only the negative balances (paid minus payable)
    private BigDecimal sumNegativeBalances(Collection<PaymentStatus> statusList) {
        // For example, paid 30 against payable 100 gives -70 and is kept, while paid 120 against
        // payable 100 gives 20 and is dropped. The result is therefore zero or negative.
        return statusList.stream()
                .map(status -> status.getPaidAmount().subtract(status.getPayableAmount()))
                .filter(decimal -> decimal.compareTo(BigDecimal.ZERO) < 0)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public DTOListVM<Bundle> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the month combo sets the view model's month to null through the binding. The
        // month listener then recomputes all-month totals, and the column visibility bindings show
        // all twelve months again.
        salesReportTable.getSelectionModel().clearSelection();
        month.setValue(null);
    }

    @Override
    public void refresh() {
        // Does nothing while no year is selected. Otherwise it repeats the year listener's reload
        // for the current year. It also empties the transaction list first, so the cash-flow
        // series are not rebuilt from the previous year's transactions.
        if (reportYear.valueProperty().isNotNull().get()) {
            viewModel.clearFormData();
            clearCashFlowData();
            Integer year = reportYear.valueProperty().get();
            get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(year));

            if (customerView != null) {
                customerView.onActionRefresh();
            }

            if (supplierView != null) {
                supplierView.onActionRefresh();
            }

            if (inOutFlowChartView != null) {
                inOutFlowChartView.refresh();
            }

            if (transactionView != null) {
                transactionView.getViewModel().getDataList().clear();
                transactionView.getViewModel().fiscalYearProperty().set(year);
                transactionView.onActionRefresh();
            }
        }
    }

    /**
     * The toolbar actions delegate to the inherited operations. Create, update and delete are
     * hidden in initialize(), so only reset and refresh are reachable from the toolbar.
     */
    @Override
    public void onActionCreate() { create(); }

    @Override
    public void onActionUpdate() { update(); }

    @Override
    public void onActionReset() { resetForm(); }

    @Override
    public void onActionRefresh() { refresh(); }

    @Override
    public void onActionDelete() { delete(); }

    /**
     * The argument must be non-null, because its listener is set at once. After this call, refresh
     * and year changes also reload the customer view.
     */
    public void setCustomerView(CustomerView customerView) {
        this.customerView = customerView;
        this.customerView.setViewListener(this::calcDebt);
    }

    /**
     * The argument must be non-null. Its listener keeps the credit label in step with supplier
     * payment statuses.
     */
    public void setSupplierView(SupplierView supplierView) {
        this.supplierView = supplierView;
        this.supplierView.setViewListener(this::calcCredit);
    }

    /**
     * The argument must be non-null. Its listener rebuilds the cash-flow series and operational
     * expense whenever the transaction view signals.
     */
    public void setTransactionView(TransactionView transactionView) {
        this.transactionView = transactionView;
        this.transactionView.setViewListener(this::showCashFlowChartSeries);
    }
}
