/*
 * View model for a bundle's attributes. Four form properties mirror the selected attribute, are
 * written back into it on update, and seed a new attribute on create; the view hides the form
 * while readOnly is true.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AttributeVM extends AppendableVM<Attribute> implements ViewModel {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty value = new SimpleStringProperty();
    private final BooleanProperty published = new SimpleBooleanProperty();
    private final BooleanProperty printable = new SimpleBooleanProperty();

    /**
     * Starts false, so the detail form is shown by default.
     */
    private final BooleanProperty readOnly = new SimpleBooleanProperty(false);

    @Override
    public void initializeData() {
        super.initializeData();

        // Copies the selected attribute into the form. A null selection leaves the last values in
        // place, so clearing the form needs clearFormData.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                value.set(newValue.getValue());
                published.set(newValue.isPublished());
                printable.set(newValue.isPrintable());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.ATTRIBUTE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Attribute updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setValue(value.get());
            selectedListItem.get().setPublished(published.get());
            selectedListItem.get().setPrintable(printable.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Attribute> callback) {
        var type = new Attribute();
        type.setBundleId(selectedBundle.get().getId());
        type.setName(name.get());
        type.setValue(value.get());
        type.setPublished(published.get());
        type.setPrintable(printable.get());

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        name.set("");
        value.set("");
        published.set(false);
        printable.set(false);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty valueProperty() {
        return value;
    }

    public BooleanProperty publishedProperty() {
        return published;
    }

    public BooleanProperty printableProperty() {
        return printable;
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }
}
