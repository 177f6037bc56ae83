/*
 * View model for a bundle's colors. Its name, description and color code form properties follow
 * the selected color, are written back into it on update, and fill a new color on create.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ColorVM extends AppendableVM<Color> implements ViewModel {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty colorCode = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty colorCodeProperty() {
        return colorCode;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // A null selection leaves the form as it was, so resetting relies on clearFormData.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                description.set(newValue.getDescription());
                colorCode.set(newValue.getColorCode());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COLOR;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Color updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
            selectedListItem.get().setColorCode(colorCode.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Color> callback) {
        var type = new Color();
        type.setBundleId(selectedBundle.get().getId());
        type.setName(name.get());
        type.setDescription(description.get());
        type.setColorCode(colorCode.get());

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);

        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Sets empty strings rather than null, so bound text fields show blank.
        name.set("");
        description.set("");
        colorCode.set("");
    }
}
