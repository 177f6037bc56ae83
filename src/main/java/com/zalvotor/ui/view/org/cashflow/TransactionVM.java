/*
 * Holds the form fields of one transaction and copies them between the form and a Transaction in
 * both directions. The selection listener loads a chosen row into the fields, and fill writes the
 * fields back into a new or the selected Transaction. The fiscal year is only stored here and read
 * by the view when it loads the list. initializeData must run once before selections are mirrored,
 * since it registers the listener.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.Year;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Form state for one cash transaction, in or out, with its category and optionally the supplier it
 * pays; the list holds the transactions of the chosen fiscal year.
 */
public class TransactionVM implements ViewModel, DTOListVM<Transaction> {

    private final ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> exchangeAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<TransactionCategory> category = new SimpleObjectProperty<>();
    private final ObjectProperty<Supplier> supplier = new SimpleObjectProperty<>();
    private final BooleanProperty inflow = new SimpleBooleanProperty();
    private final BooleanProperty conversion = new SimpleBooleanProperty();
    private final ObjectProperty<Transaction> selectedListItem = new SimpleObjectProperty<>();
    /** A Number, since callers set it from an int and from an IntegerProperty's listener. */
    private final ObjectProperty<Number> fiscalYear = new SimpleObjectProperty<>(Year.now().getValue());
    private final ObservableList<Transaction> transactionList = FXCollections.observableArrayList();

    @Override
    public void initializeData() {
        // Each call adds another listener. A null selection leaves the fields as they were. The
        // supplier field is filled only for owners of type SUPPLIER and is set to null for any
        // other owner type.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                amount.set(newValue.getAmount());
                exchangeAmount.set(newValue.getExchangeAmount());
                // Ids are turned back into the category and supplier objects the combo boxes hold,
                // looked up through org().
                category.set(org().getTransactionCategory(newValue.getCategoryId()));
                supplier.set(newValue.getOwnerType() == Transaction.OwnerType.SUPPLIER ? org().getSupplier(newValue.getOwnerId()) : null);
                inflow.set(newValue.isInflow());
                conversion.set(newValue.isConversion());
            }
        });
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
        return selectedListItem.get();
    }

    @Override
    public Transaction updateAndGetSelectedItem() {
        // Writes the form into the selected Transaction in place and returns that same object, or
        // returns null when nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            fill(selectedListItem.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Transaction> callback) {
        Transaction transaction = new Transaction();
        fill(transaction);
        // The form is cleared right after network().create returns.
        network().create(transaction, getTag(), callback);
        clearFormData();
    }

    /**
     * Shared by create and update. A null category writes a null category id. A chosen supplier
     * sets both the owner id and the SUPPLIER owner type, and no supplier sets both to null, so
     * owner id and type are always set or cleared together. Amounts and flags are copied as they
     * stand, nulls included.
     */
    private void fill(Transaction transaction) {
        transaction.setAmount(amount.get());
        transaction.setExchangeAmount(exchangeAmount.get());
        transaction.setCategoryId(category.isNotNull().get() ? category.get().getId() : null);
        transaction.setOwnerId(supplier.isNotNull().get() ? supplier.get().getId() : null);
        transaction.setOwnerType(supplier.isNotNull().get() ? Transaction.OwnerType.SUPPLIER : null);
        transaction.setInflow(inflow.get());
        transaction.setConversion(conversion.get());
    }

    @Override
    public void clearFormData() {
        // Resets every form field, with both flags set to false; the selection, the list and the
        // fiscal year are kept.
        amount.set(null);
        exchangeAmount.set(null);
        category.set(null);
        supplier.set(null);
        inflow.set(false);
        conversion.set(false);
    }

    public ObjectProperty<BigDecimal> amountProperty() {
        return amount;
    }

    public ObjectProperty<BigDecimal> exchangeAmountProperty() {
        return exchangeAmount;
    }

    public ObjectProperty<TransactionCategory> categoryProperty() {
        return category;
    }

    public ObjectProperty<Supplier> supplierProperty() {
        return supplier;
    }

    public BooleanProperty inflowProperty() {
        return inflow;
    }

    public BooleanProperty conversionProperty() {
        return conversion;
    }

    public ObjectProperty<Transaction> selectedListItemProperty() {
        return selectedListItem;
    }

    public ObjectProperty<Number> fiscalYearProperty() {
        return fiscalYear;
    }
}
