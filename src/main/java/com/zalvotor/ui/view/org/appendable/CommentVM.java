/*
 * View model for a bundle's comments that keeps two descriptions apart. selectedDescription shows
 * the chosen comment's text, while modifiedDescription holds the edited text used for both update
 * and create.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CommentVM extends AppendableVM<Comment> implements ViewModel {

    private final StringProperty selectedDescription = new SimpleStringProperty();
    private final StringProperty modifiedDescription = new SimpleStringProperty();

    public StringProperty selectedDescriptionProperty() {
        return selectedDescription;
    }

    public StringProperty modifiedDescriptionProperty() {
        return modifiedDescription;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Only selectedDescription follows the selection; modifiedDescription keeps whatever was
        // typed.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedDescription.setValue(newValue.getDescription());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COMMENT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Comment updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get())
            selectedListItem.getValue().setDescription(modifiedDescription.getValue());

        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Comment> callback) {
        var comment = new Comment();
        comment.setBundleId(selectedBundle.getValue().getId());
        comment.setDescription(modifiedDescription.getValue());
        comment.setMemberId("");

        ZalvoTorApp.context().getNetworkModule().create(comment, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // selectedDescription is left untouched.
        modifiedDescription.setValue("");
    }
}
