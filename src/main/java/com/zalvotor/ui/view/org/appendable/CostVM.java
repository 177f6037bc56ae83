/*
 * Holds the form state and filtered list behind a bundle's cost editor. initializeData installs
 * the listener that copies each selected cost into the form fields and binds the list predicate.
 * Until it runs, the filtered list has no predicate and shows every cost. updateAndGetSelectedItem
 * and create read the same fields back, either into the selected cost or into a new one sent
 * through the network module. The cost type and the chosen warehouse-in decide which costs are
 * listed.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;

public class CostVM extends AppendableVM<Cost> implements ViewModel {

    /**
     * Starts as FIXED. It picks which costs are listed when no warehouse-in is chosen and is
     * stored on each new cost, but it is never copied from or back into a selected cost.
     */
    private final ObjectProperty<Cost.CostType>   costType           = new SimpleObjectProperty<>(Cost.CostType.FIXED);
    private final ObjectProperty<BigDecimal>      cost               = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency>        selectedCurrency   = new SimpleObjectProperty<>();

    private final ObjectProperty<WarehouseIn>     selectedWarehouseIn     = new SimpleObjectProperty<>();
    private final StringProperty                  description             = new SimpleStringProperty();

    /**
     * A live view over the inherited data list; the predicate bound in initializeData hides rows
     * rather than removing them.
     */
    private final FilteredList<Cost> filterableCostList =
            new FilteredList<>(getDataList());

    @Override
    public void initializeData() {
        super.initializeData();

        // Only a non-null selection fills the form, so deselecting leaves the last values in
        // place.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                cost.set(newValue.getCost());
                selectedCurrency.set(getCurrency(newValue.getCurrencyId()));
                description.set(newValue.getDescription());
            }
        });

        ObjectProperty<Predicate<Cost>> filter = new SimpleObjectProperty<>();
        // Inside the predicate, cost is the Cost being tested, not the field. A row passes only
        // while a bundle is selected, and then only if no warehouse-in is chosen and its type
        // equals costType, or if its whiId equals the chosen warehouse-in's id. For example, with
        // warehouse-in id 7 chosen, only costs with whiId 7 show, whatever their type. The
        // predicate is rebuilt when selectedBundle or selectedWarehouseIn changes; costType is
        // read each time a row is tested.
        filter.bind(Bindings.createObjectBinding(() -> cost ->
                        selectedBundle.isNotNull().get()
                                && ((selectedWarehouseIn.isNull().get() && cost.getCostType() == costType.get())
                                || (selectedWarehouseIn.isNotNull().get() && selectedWarehouseIn.get().getId().equals(cost.getWhiId()))),
                selectedBundle, selectedWarehouseIn));
        filterableCostList.predicateProperty().bind(filter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COST;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Cost updateAndGetSelectedItem() {

        // Writes the form back into the selected cost object itself and returns it, or returns
        // null when nothing is selected. The currency is kept unless one is chosen.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setCost(cost.get());
            if (selectedCurrency.isNotNull().get()) selectedListItem.get().setCurrencyId(selectedCurrency.get().getId());
            selectedListItem.get().setDescription(description.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Cost> callback) {

        // Needs a selected bundle and a selected currency, since both ids are read through get()
        // directly; the warehouse-in link is set only when one is chosen.
        Cost newCost = new Cost();
        newCost.setBundleId(this.selectedBundle.get().getId());
        newCost.setCostType(costType.get());
        newCost.setCost(cost.get());
        newCost.setCurrencyId(selectedCurrency.get().getId());
        newCost.setDescription(description.get());
        if (selectedWarehouseIn.isNotNull().get()) newCost.setWhiId(selectedWarehouseIn.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(newCost, getTag(), callback);
        // Runs as soon as the network call returns. It resets cost to zero and description to
        // empty, while type, currency and warehouse-in stay for the next entry.
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        cost.set(BigDecimal.ZERO);
        description.set("");
    }

    //////////////////////////////////////////////////////////////////////
    //////////////////////////// GETTER & SETTER /////////////////////////
    //////////////////////////////////////////////////////////////////////


    public ObjectProperty<Cost.CostType> costTypeProperty() {
        return costType;
    }

    public ObjectProperty<BigDecimal> costProperty() {
        return cost;
    }

    public ObjectProperty<Currency> selectedCurrencyProperty() {
        return selectedCurrency;
    }

    public ObjectProperty<WarehouseIn> selectedWarehouseInProperty() {
        return selectedWarehouseIn;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public FilteredList<Cost> getFilterableCostList() {
        return filterableCostList;
    }
}
