/*
 * Holds the form state for a transaction category, with a name, a description and two flags, and
 * ties it to the organization module's shared category list. Once initializeData has installed the
 * selection listener, choosing a category copies it into the field properties.
 * updateAndGetSelectedItem writes every field back into that same record. create sends a new
 * record built from the fields through the network module under the ORG tag.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * View model for category
 */
public class TransactionCategoryVM implements ViewModel, DTOListVM<TransactionCategory> {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final BooleanProperty nonOperationalExpense = new SimpleBooleanProperty();
    private final BooleanProperty vatTransfer = new SimpleBooleanProperty();

    /**
     * Supplies the fields on selection and is the record updateAndGetSelectedItem edits in place.
     */
    private final ObjectProperty<TransactionCategory> selectedListItem = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, old, newVal) -> {
            // A null selection leaves the previous values in the fields.
            if (newVal != null) {
                name.set(newVal.getName());
                description.set(newVal.getDescription());
                nonOperationalExpense.set(newVal.isNonOperationalExpense());
                vatTransfer.set(newVal.isVatTransfer());
            }
        });
    }

    @Override
    public ObservableList<TransactionCategory> getDataList() {
        return ZalvoTorApp.context().getOrgModule().getTransactionCategoryList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TRANSACTION_CATEGORY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public TransactionCategory getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public TransactionCategory updateAndGetSelectedItem() {
        // All four fields are copied without checks, so an empty name or description overwrites
        // the stored one. Returns null when nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
            selectedListItem.get().setNonOperationalExpense(nonOperationalExpense.get());
            selectedListItem.get().setVatTransfer(vatTransfer.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<TransactionCategory> callback) {
        TransactionCategory category = new TransactionCategory();
        category.setName(name.get());
        category.setDescription(description.get());
        category.setNonOperationalExpense(nonOperationalExpense.get());
        category.setVatTransfer(vatTransfer.get());

        ZalvoTorApp.context().getNetworkModule().create(category, getTag(), callback);
        // The form is cleared once the create call returns; clearing is not tied to the callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Text fields reset to empty strings rather than null, and both flags to unchecked.
        name.set("");
        description.set("");
        nonOperationalExpense.set(false);
        vatTransfer.set(false);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public BooleanProperty nonOperationalExpenseProperty() {
        return nonOperationalExpense;
    }

    public BooleanProperty vatTransferProperty() {
        return vatTransfer;
    }

    public ObjectProperty<TransactionCategory> selectedListItemProperty() {
        return selectedListItem;
    }
}
