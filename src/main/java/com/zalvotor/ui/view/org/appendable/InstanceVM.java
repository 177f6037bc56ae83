/*
 * Backs the editor for single instances of a bundle: serial number, warranty period, expiration
 * date, note and an optional warehouse-out. initializeData installs the listener that copies a
 * selected instance into the form and binds the serial-number search as the list predicate.
 * updateAndGetSelectedItem and create read the form back, turning the date into an Instant at the
 * start of that day in the system zone. Until initializeData runs, the filtered list has no
 * predicate and shows every instance.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;

public class InstanceVM extends AppendableVM<Instance> implements ViewModel {

    private final StringProperty search = new SimpleStringProperty();
    private final StringProperty                    serialNumber    = new SimpleStringProperty();
    private final StringProperty                    note            = new SimpleStringProperty();
    private final ObjectProperty<LocalDate>         expiration      = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer>           warrantyPeriod  = new SimpleObjectProperty<>();
    private final ObjectProperty<WarehouseOut>      selectedWHO       = new SimpleObjectProperty<>();
    /**
     * A live view over the inherited data list, narrowed by the predicate bound in initializeData.
     */
    private final FilteredList<Instance> filterableInstanceList =
            new FilteredList<>(getDataList());

    public StringProperty searchProperty() {
        return search;
    }

    public StringProperty serialNumberProperty() {
        return serialNumber;
    }

    public StringProperty noteProperty() {
        return note;
    }

    public ObjectProperty<LocalDate> expirationProperty() {
        return expiration;
    }

    public ObjectProperty<Integer> warrantyPeriodProperty() {
        return warrantyPeriod;
    }

    public ObjectProperty<WarehouseOut> selectedWHOProperty() {
        return selectedWHO;
    }

    public FilteredList<Instance> getFilterableInstanceList() {
        return filterableInstanceList;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Only non-null selections are copied, so clearing the selection leaves the form
        // unchanged; the warehouse-out id is resolved through the inherited lookup.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                serialNumber.set(newValue.getSerialNumber());
                warrantyPeriod.set(newValue.getWarrantyPeriod());
                // Expiration is stored as an Instant and shown as a date in the system zone; when
                // the item has none, the field is emptied.
                expiration.set(newValue.getExpiration() != null ? LocalDate.ofInstant(newValue.getExpiration(), ZoneId.systemDefault()) : null);
                note.set(newValue.getNote());
                selectedWHO.set(getWarehouseOut(newValue.getWhoId()));
            }
        });

        ObjectProperty<Predicate<Instance>> searchFilter = new SimpleObjectProperty<>();
        // Needs a selected bundle. A null or blank search lets every row through; otherwise only
        // an exact, case-sensitive match on serial number passes, so "SN-1" matches neither "sn-1"
        // nor "SN-10". The predicate is rebuilt when selectedBundle or search changes.
        searchFilter.bind(Bindings.createObjectBinding(() -> instance ->
                        (selectedBundle.isNotNull().get())
                                && (search.isNull().get() || search.get().isBlank() || search.get().equals(instance.getSerialNumber())),
                selectedBundle, search));
        filterableInstanceList.predicateProperty().bind(searchFilter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.INSTANCE;
    }

    @Override
    public SignalingType.Tag getTag() { return SignalingType.Tag.ORG; }

    @Override
    public Instance updateAndGetSelectedItem() {

        // Writes the form into the selected instance in place and returns it, or returns null when
        // nothing is selected. A cleared date or warehouse-out does not overwrite the stored
        // value, because both are written only when set.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setSerialNumber(serialNumber.get());
            selectedListItem.get().setWarrantyPeriod(warrantyPeriod.get());
            // A picked day becomes the instant of its local midnight in the system default zone,
            // the reverse of the conversion in the selection listener.
            if (expiration.isNotNull().get()) selectedListItem.get().setExpiration(expiration.get().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
            selectedListItem.get().setNote(note.get());
            if (selectedWHO.isNotNull().get()) selectedListItem.get().setWhoId(selectedWHO.get().getId());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Instance> callback) {

        // Only the selected bundle is required; expiration and warehouse-out stay unset when
        // empty.
        Instance instance = new Instance();
        instance.setBundleId(this.selectedBundle.get().getId());
        instance.setSerialNumber(serialNumber.get());
        instance.setWarrantyPeriod(warrantyPeriod.get());
        if (expiration.isNotNull().get()) instance.setExpiration(expiration.get().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        instance.setNote(note.get());
        if (selectedWHO.isNotNull().get()) instance.setWhoId(selectedWHO.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(instance, getTag(), callback);
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        // Warranty resets to 0 rather than null, while serial number, expiration, note and
        // warehouse-out are emptied.
        serialNumber.set(null);
        warrantyPeriod.set(0);
        expiration.set(null);
        note.set(null);
        selectedWHO.set(null);
    }
}
