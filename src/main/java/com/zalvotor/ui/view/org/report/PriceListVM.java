/*
 * Supplies the price list screen with the bundles of the currently selected organization and with
 * two lookup tables, prices and packagings, both keyed by bundle id. The bundle list is a filtered
 * view over the organization module's bundle list. Its filter is attached only in initializeData;
 * until then a FilteredList with no predicate shows every bundle. The maps start empty and are
 * filled by the view as server responses arrive.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.transformation.FilteredList;

public class PriceListVM implements ViewModel, DTOViewModel<Bundle> {

    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(org().getBundleList());

    private final Map<String, Price> priceMap = new HashMap<>();
    private final Map<String, Packaging> packagingMap = new HashMap<>();

    @Override
    public void initializeData() {
        // organization selection
        ObjectProperty<Predicate<Bundle>> orgFilter = new SimpleObjectProperty<>();
        // The binding rebuilds the predicate each time the selected organization changes, which
        // makes the FilteredList filter again. With no organization selected the predicate rejects
        // every bundle, so the table is empty instead of showing bundles of all organizations.
        orgFilter.bind(Bindings.createObjectBinding(() -> bundle ->
                org().selectedOrganizationProperty().isNotNull().get()
                        && bundle.belongsTo(org().selectedOrganizationProperty().get()), org().selectedOrganizationProperty()));

        filterableBundleList.predicateProperty().bind(Bindings.createObjectBinding(orgFilter::get, orgFilter));// filtering bundles that belong to the selected organization
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PRICE_LIST;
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
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public Map<String, Price> getPriceMap() {
        return priceMap;
    }

    public Map<String, Packaging> getPackagingMap() {
        return packagingMap;
    }
}
