/*
 * Turns the loaded transactions into pie slices. calculate skips conversions, labels each
 * remaining transaction with a localized in or out text that includes its category name, and sums
 * the amounts per label. The pie list is replaced as a whole on each call, so a chart sharing it
 * redraws. Selection, create and update play no part here and return null or do nothing.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.PieChart;

/**
 * Cash in and cash out per transaction category, over all recorded transactions; conversions
 * between currencies are left out.
 */
public class InOutFlowChartVM implements ViewModel, DTOListVM<Transaction> {

    private final ObservableList<Transaction> transactionList = FXCollections.observableArrayList();
    private final ObservableList<PieChart.Data> pieData = FXCollections.observableArrayList();

    @Override
    public void initializeData() {
    }

    /** Sums the amounts (in the base currency when given) per category and direction. */
    void calculate() {
        Map<String, BigDecimal> sums = new TreeMap<>();
        for (Transaction tx : transactionList) {
            if (tx.isConversion()) {
                continue;
            }
            // A positive exchange amount wins; zero, a negative value or null falls back to the
            // amount. So exchangeAmount 50 with amount 40 counts 50, while exchangeAmount 0 with
            // amount 40 counts 40.
            BigDecimal amount = tx.getExchangeAmount() != null && tx.getExchangeAmount().signum() > 0 ? tx.getExchangeAmount() : tx.getAmount();
            TransactionCategory category = org().getTransactionCategory(tx.getCategoryId());
            String name = String.format(MvvmFX.i18n(tx.isInflow() ? "InOutFlowChartView.in" : "InOutFlowChartView.out"),
                    category != null ? category.getName() : "-");
            // Transactions with the same label add up: two inflows of 10 and 15 in one category
            // make one slice of 25. All transactions without a known category share one
            // dash-labelled slice per direction. The TreeMap keeps the slices sorted by label.
            sums.merge(name, amount, BigDecimal::add);
        }
        // The BigDecimal sums become doubles here because PieChart.Data takes a double.
        pieData.setAll(sums.entrySet().stream().map(e -> new PieChart.Data(e.getKey(), e.getValue().doubleValue())).toList());
    }

    public ObservableList<PieChart.Data> getPieData() {
        return pieData;
    }

    @Override
    public ObservableList<Transaction> getDataList() {
        return transactionList;
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TRANSACTION;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Transaction getSelectedItem() {
        return null;
    }

    @Override
    public Transaction updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Transaction> callback) {
    }

    @Override
    public void clearFormData() {
        // Emptying both lists leaves the chart blank until the next calculate.
        transactionList.clear();
        pieData.clear();
    }
}
