/*
 * Edits Rating DTOs in a tree. The form's code field maps to the rating's name, its name field to
 * the description, and points travel as text that is parsed to an int when saving. initializeData
 * registers the listener that copies a selected rating into the form. updateAndGetSelectedItem
 * writes the form back into that same rating, and create sends a new rating whose parent is the
 * selected one.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

public class RatingVM implements ViewModel, DTOTreeVM<Rating> {

    private final StringProperty parentId = new SimpleStringProperty();
    private final StringProperty ratingCode = new SimpleStringProperty();
    private final StringProperty ratingName = new SimpleStringProperty();
    /**
     * Held as text for a text field; update and create parse it with Integer.parseInt.
     */
    private final StringProperty ratingPoints = new SimpleStringProperty();

    private final ObjectProperty<TreeItem<Rating>> selectedTreeItem = new SimpleObjectProperty<>();

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty ratingCodeProperty() {
        return ratingCode;
    }

    public StringProperty ratingNameProperty() {
        return ratingName;
    }

    public StringProperty ratingPointsProperty() {
        return ratingPoints;
    }

    public ObjectProperty<TreeItem<Rating>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    @Override
    public void initializeData() {
        // A null selection leaves the form as it was; only a selected item refreshes it.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (newValue.getValue().getParentId() != null) {
                    parentId.setValue(newValue.getValue().getParentId());
                } else {
                    // A missing parent shows as an empty string, which the update skips, so the
                    // parent stays null.
                    parentId.setValue("");
                }
                ratingCode.setValue(newValue.getValue().getName());
                ratingName.setValue(newValue.getValue().getDescription());
                // Requires the rating's points to be non-null, since toString is called directly.
                ratingPoints.setValue(newValue.getValue().getPoints().toString());
            }
        });
    }

    @Override
    public TreeItemRegistry<Rating> getDataRegistry() {
        return ZalvoTorApp.context().getParameterModule().getRatingRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.RATING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Rating getSelectedItem() {
        // Precondition: a tree item is selected.
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public Rating updateAndGetSelectedItem() {
        if (selectedTreeItem.isNotNull().get()) {
            // JavaFX isNotEmpty treats null as empty too, so an empty field never overwrites the
            // parent.
            if (parentId.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
            }
            selectedTreeItem.getValue().getValue().setName(ratingCode.getValue());
            selectedTreeItem.getValue().getValue().setDescription(ratingName.getValue());
            // ratingPoints must hold a decimal int such as "15"; Integer.parseInt throws
            // NumberFormatException on "" or "abc", after name and description have already been
            // written into the item.
            selectedTreeItem.getValue().getValue().setPoints(Integer.parseInt(ratingPoints.getValue()));
            return selectedTreeItem.getValue().getValue();
        }

        return null;
    }

    @Override
    public void create(final Callback<Rating> callback) {
        final Rating type = new Rating();
        if (selectedTreeItem.isNotNull().get()) {
            // The selected rating becomes the parent of the new one; with no selection the new
            // rating has no parent.
            type.setParentId(selectedTreeItem.getValue().getValue().getId());
        }
        type.setName(ratingCode.getValue());
        type.setDescription(ratingName.getValue());
        // Same parse rule as in update: an unparsable points field stops create before anything is
        // sent or cleared.
        type.setPoints(Integer.parseInt(ratingPoints.getValue()));

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // after creation
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Resets every field to an empty string, so points must be filled in again before the next
        // update or create.
        parentId.setValue("");
        ratingCode.setValue("");
        ratingName.setValue("");
        ratingPoints.setValue("");
    }
}
