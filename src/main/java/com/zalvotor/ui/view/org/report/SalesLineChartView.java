package com.zalvotor.ui.view.org.report;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

/**
 * Purchases, sales, cash out and cash in per month, on short English month names as the sales
 * report's columns show them.
 */
public class SalesLineChartView implements FxmlView<SalesLineChartVM> {

    @FXML
    private LineChart<String, Number> lineChart;

    @InjectViewModel
    private SalesLineChartVM viewModel;

    @FXML
    public void initialize() {
        // Fixed categories keep the months in calendar order whichever series gets points first.
        CategoryAxis months = (CategoryAxis) lineChart.getXAxis();
        // Locale.ENGLISH keeps the categories independent of the default locale; points must use
        // the same names, e.g. "Jan" to "Dec".
        months.setCategories(FXCollections.observableArrayList(Arrays.stream(Month.values())
                .map(month -> month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).toList()));
        // With auto-ranging off, the axis keeps the twelve categories set above.
        months.setAutoRanging(false);
        // The order added here is the series' order in the legend.
        lineChart.getData().addAll(viewModel.getPurchaseSeries(), viewModel.getSalesSeries(),
                viewModel.getCashOutflowSeries(), viewModel.getCashInflowSeries());
    }

    /**
     * These hand out the view model's own series, so points added here show in the chart.
     */
    public XYChart.Series<String, Number> getPurchaseSeries() {
        return viewModel.getPurchaseSeries();
    }

    public XYChart.Series<String, Number> getSalesSeries() {
        return viewModel.getSalesSeries();
    }

    public XYChart.Series<String, Number> getCashOutflowSeries() {
        return viewModel.getCashOutflowSeries();
    }

    public XYChart.Series<String, Number> getCashInflowSeries() {
        return viewModel.getCashInflowSeries();
    }
}
