/*
 * Owns the four series of the sales line chart, each created once with a translated name and
 * handed out unchanged, so the view adds them to its chart and callers fill them with month
 * points.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.ui.util.MvvmFX;

import de.saxsys.mvvmfx.ViewModel;

import javafx.scene.chart.XYChart;

/**
 * The monthly series of the sales report's line chart: purchases, sales, cash out and cash in.
 */
public class SalesLineChartVM implements ViewModel {

    /**
     * The series are final and created with the instance, so every getter returns the same object,
     * and points added through any holder appear in the chart.
     */
    private final XYChart.Series<String, Number> purchaseSeries = series("SalesLineChartView.purchase");
    private final XYChart.Series<String, Number> salesSeries = series("SalesLineChartView.sales");
    private final XYChart.Series<String, Number> cashOutflowSeries = series("SalesLineChartView.cashOutflow");
    private final XYChart.Series<String, Number> cashInflowSeries = series("SalesLineChartView.cashInflow");

    /**
     * Each series starts empty; its legend label is the translation of the key.
     */
    private static XYChart.Series<String, Number> series(String key) {
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName(MvvmFX.i18n(key));
        return series;
    }

    public XYChart.Series<String, Number> getPurchaseSeries() {
        return purchaseSeries;
    }

    public XYChart.Series<String, Number> getSalesSeries() {
        return salesSeries;
    }

    public XYChart.Series<String, Number> getCashOutflowSeries() {
        return cashOutflowSeries;
    }

    public XYChart.Series<String, Number> getCashInflowSeries() {
        return cashInflowSeries;
    }
}
