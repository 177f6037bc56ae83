/*
 * Drives the contract type editor. Selecting a list entry fills the code and name properties,
 * `updateAndGetSelectedItem` writes them back into that entry, and `create` builds a new
 * `ContractType` from them and sends it through the network module tagged PARAMETER. The listener
 * is installed only by `initializeData`, so it must be called before selections occur, and calling
 * it twice registers two listeners. Entries come from the parameter module's shared list.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class ContractTypeVM implements ViewModel, DTOListVM<ContractType> {

    private final StringProperty contractCode = new SimpleStringProperty();
    private final StringProperty contractName = new SimpleStringProperty();
    private final ObjectProperty<ContractType> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty contractCodeProperty() {
        return contractCode;
    }

    public StringProperty contractNameProperty() {
        return contractName;
    }

    public ObjectProperty<ContractType> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection is ignored, so the form keeps the previous entry's values.
            if (newValue != null) {
                contractCode.setValue(newValue.getContractCode());
                contractName.setValue(newValue.getContractName());
            }
        });
    }

    @Override
    public ObservableList<ContractType> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getContractTypeList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CONTRACT_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public ContractType getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public ContractType updateAndGetSelectedItem() {
        // Overwrites both fields on the list entry object itself, so every holder of that entry
        // sees the change. Returns null when nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setContractCode(contractCode.getValue());
            selectedListItem.getValue().setContractName(contractName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<ContractType> callback) {
        ContractType type = new ContractType();
        type.setContractCode(contractCode.getValue());
        type.setContractName(contractName.getValue());
        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // Runs after the DTO is filled, so resetting to empty strings cannot alter the request.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        contractCode.setValue("");
        contractName.setValue("");
    }
}
