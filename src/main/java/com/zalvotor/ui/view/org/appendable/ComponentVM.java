/*
 * View model for a bundle's components, each pointing to another bundle by componentId, with a
 * count and a unit. One filtered view offers candidate bundles from the selected bundle's
 * organization that match a search text. The other shows the loaded components, optionally limited
 * to one chosen target bundle. Both predicates are rebuilt through bindings whenever their inputs
 * change, so the lists refresh on their own once initializeData has run.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class ComponentVM extends AppendableVM<Component> implements ViewModel {

    private final StringProperty bundleSearch = new SimpleStringProperty();
    private final StringProperty selectedBundleName = new SimpleStringProperty();
    private final ObjectProperty<Integer> count = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> unit = new SimpleObjectProperty<>();

    /**
     * The bundle chosen as the component target. It narrows filterableComponentList and supplies
     * componentId on update and create.
     */
    private final ObjectProperty<Bundle> selectedComponent = new SimpleObjectProperty<>();

    private final IntegerProperty size = new SimpleIntegerProperty();

    /**
     * Built in the field initializer from the org module's bundle list, so the application context
     * must be ready when this view model is constructed.
     */
    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(getBundleList());
    private final FilteredList<Component> filterableComponentList = new FilteredList<>(getDataList());

    public StringProperty bundleSearchProperty() {
        return bundleSearch;
    }

    public StringProperty selectedBundleNameProperty() {
        return selectedBundleName;
    }

    public ObjectProperty<Integer> countProperty() {
        return count;
    }

    public ObjectProperty<Double> unitProperty() {
        return unit;
    }

    public ObjectProperty<Bundle> selectedComponentProperty() {
        return selectedComponent;
    }

    public IntegerProperty sizeProperty() {
        return size;
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public FilteredList<Component> getFilterableComponentList() {
        return filterableComponentList;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Fills count and unit from the selected component, and resolves its componentId to a
        // bundle to show that bundle's name.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                count.set(newValue.getCount());
                unit.set(newValue.getUnit());

                selectedBundleName.set(getBundle(newValue.getComponentId()).name());
            }
        });

        // Tracks the item count of the full data list, not of the filtered component list.
        size.bind(Bindings.size(getDataList()));

        ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
        // A bundle passes only when a bundle is selected, it is not that bundle itself, it has the
        // same organization id, and the search is null, blank or a case-sensitive substring of its
        // name. Example: with the search "Bolt", a same-organization bundle named "M6 Bolt" passes
        // and "m6 bolt" does not. With no bundle selected the list is empty.
        searchFilter.bind(Bindings.createObjectBinding(() -> bundle ->
                selectedBundle.isNotNull().get() &&
                        !bundle.getId().equals(selectedBundle.get().getId()) &&
                        bundle.getOrganizationId().equals(selectedBundle.get().getOrganizationId()) &&
                        (bundleSearch.isNull().get() ||
                                bundleSearch.get().isBlank() ||
                                bundle.name().contains(bundleSearch.get())),
                selectedBundle, bundleSearch));
        filterableBundleList.predicateProperty().bind(searchFilter);

        ObjectProperty<Predicate<Component>> componentFilter = new SimpleObjectProperty<>();
        // With no bundle selected nothing passes. With a bundle selected but no chosen target,
        // every component passes; otherwise only components whose componentId equals the chosen
        // bundle's id pass.
        componentFilter.bind(Bindings.createObjectBinding(() -> component ->
                        selectedBundle.isNotNull().get() &&
                                (selectedComponent.isNull().get() ||
                                        component.getComponentId().equals(selectedComponent.get().getId())),
                selectedBundle, selectedComponent));
        filterableComponentList.predicateProperty().bind(componentFilter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COMPONENT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Component updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setCount(count.get());
            selectedListItem.get().setUnit(unit.get());
            // The target changes only when a component bundle is chosen; otherwise the existing
            // componentId is kept.
            if (selectedComponent.isNotNull().get())
                selectedListItem.get().setComponentId(selectedComponent.get().getId());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Component> callback) {
        // Needs both a selected bundle and a chosen component bundle, since both ids are read
        // without a check.
        var component = new Component();
        component.setBundleId(selectedBundle.get().getId());
        component.setCount(count.get());
        component.setUnit(unit.get());
        component.setComponentId(selectedComponent.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(component, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Clears to null, not zero; selectedComponent and bundleSearch are not reset here.
        count.set(null);
        unit.set(null);

        selectedBundleName.set(null);
    }

    public ObservableList<Bundle> getBundleList() {
        return ZalvoTorApp.context().getOrgModule().getBundleList();
    }

    public ParameterModule parameterModule() {
        return ZalvoTorApp.context().getParameterModule();
    }
}
