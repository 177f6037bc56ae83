/*
 * Shows InOutFlowChartVM's pie slices in a PieChart. refresh empties the view model and requests
 * transactions from offset 0 up to the query limit. onDataLoaded recomputes the slices from
 * whatever the list then holds.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.chart.PieChart;

/**
 * A pie of cash in and cash out per transaction category.
 */
public class InOutFlowChartView implements FxmlView<InOutFlowChartVM>, DTOListView<Transaction> {

    @FXML
    private PieChart pieChart;

    @InjectViewModel
    private InOutFlowChartVM viewModel;

    @FXML
    public void initialize() {
        // The chart shares the view model's list, so each setAll in calculate redraws it.
        pieChart.setData(viewModel.getPieData());
    }

    /** Loads all transactions anew and draws their sums. */
    @Override
    public void refresh() {
        viewModel.clearFormData();
        get(new GetRequest(0L, getQueryLimit(), null));
    }

    @Override
    public void onDataLoaded(int newItems) {
        viewModel.calculate();
    }

    @Override
    public DTOListVM<Transaction> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
    }
}
