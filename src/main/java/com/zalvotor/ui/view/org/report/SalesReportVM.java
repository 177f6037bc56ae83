/*
 * Holds the state of a sales report screen: the chosen year and month, four totals exposed as
 * properties, the bundles and months to show, and per-key lookup maps of monthly sales reports,
 * warehouse statuses and prices. The class computes nothing itself; all values are written from
 * outside through the property and map accessors. clearFormData empties the bundle list and the
 * three maps but leaves the selected year, the selected month and the totals untouched.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** View model class for the Sales Report view. */
public class SalesReportVM implements ViewModel, DTOListVM<Bundle> {

    private final IntegerProperty selectedYear = new SimpleIntegerProperty();
    private final ObjectProperty<Month> selectedMonth = new SimpleObjectProperty<>();
    // scalar returns
    private final ObjectProperty<BigDecimal> totalCost = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> totalSalesAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> grossProfit = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> operationalExpense = new SimpleObjectProperty<>();
    private final ObservableList<Bundle> bundleList = FXCollections.observableArrayList();
    private final ObservableList<Month> monthList = FXCollections.observableArrayList();

    /**
     * Each string key maps to at most one SalesReport per Month, since the EnumMap keys are the
     * month constants.
     */
    private final Map<String, EnumMap<Month, SalesReport>> salesReportMap = new HashMap<>();
    private final Map<String, WarehouseStatus> warehouseStatusMap = new HashMap<>();
    private final Map<String, Price> priceMap = new HashMap<>();

    @Override
    public void initializeData() {
        // Month.values() yields January through December in order; each call appends all twelve
        // again, so calling this twice would list every month twice.
        monthList.addAll(Month.values());
    }

    @Override
    public ObservableList<Bundle> getDataList() {
        return bundleList;
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SALES_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {
        return null;
    }

    @Override
    public Bundle updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Bundle> callback) {

    }

    @Override
    public void clearFormData() {
        getDataList().clear();
        salesReportMap.clear();
        warehouseStatusMap.clear();
        priceMap.clear();
    }

    Bundle getBundle(String id) {
        // Scans the bundle list in order and returns the first bundle with an equal id, or null
        // when none matches, including when id is null. Every listed bundle needs a non-null id,
        // since equals is called on it.
        return bundleList.stream().filter(bundle -> bundle.getId().equals(id)).findFirst().orElse(null);
    }

    public IntegerProperty selectedYearProperty() {
        return selectedYear;
    }

    public ObjectProperty<Month> selectedMonthProperty() {
        return selectedMonth;
    }

    public ObjectProperty<BigDecimal> totalCostProperty() {
        return totalCost;
    }

    public ObjectProperty<BigDecimal> totalSalesAmountProperty() {
        return totalSalesAmount;
    }

    public ObjectProperty<BigDecimal> grossProfitProperty() {
        return grossProfit;
    }

    public ObjectProperty<BigDecimal> operationalExpenseProperty() {
        return operationalExpense;
    }

    public ObservableList<Month> getMonthList() {
        return monthList;
    }

    public Map<String, EnumMap<Month, SalesReport>> getSalesReportMap() {
        return salesReportMap;
    }

    public Map<String, WarehouseStatus> getWarehouseStatusMap() {
        return warehouseStatusMap;
    }

    public Map<String, Price> getPriceMap() {
        return priceMap;
    }
}
