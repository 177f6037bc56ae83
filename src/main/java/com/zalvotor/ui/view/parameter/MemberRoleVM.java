/*
 * Edits Role DTOs shown in a tree. Selecting a tree item copies the role's parent id, name,
 * description and five permission sets into bindable properties and lists, and the form writes
 * them back. The permission sets hold short type codes while the lists hold DTOType values, so
 * fillAllowDTOTypeList converts codes to types on load and getType converts them back on save.
 * initializeData must run before selections are made, because only its listener moves data from
 * the selected item into the form. updateAndGetSelectedItem edits the selected role in place,
 * while create builds a new role under the selected one and sends it through the network module.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class MemberRoleVM implements ViewModel, DTOTreeVM<Role> {

    /**
     * Log tag for failures when converting stored permission codes.
     */
    private static final String TAG = MemberRoleVM.class.getSimpleName();

    private final StringProperty parentId = new SimpleStringProperty();
    private final StringProperty roleName = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();

    /**
     * Each list mirrors one permission set of the role; the view edits these lists, and on update
     * they replace the role's set wholesale.
     */
    private final ObservableList<DTOType> allowCreateList = FXCollections.observableArrayList();
    private final ObservableList<DTOType> allowUpdateList = FXCollections.observableArrayList();
    private final ObservableList<DTOType> allowDeleteList = FXCollections.observableArrayList();
    private final ObservableList<DTOType> allowGetList = FXCollections.observableArrayList();
    private final ObservableList<DTOType> allowMenuList = FXCollections.observableArrayList();

    private final ObjectProperty<TreeItem<Role>> selectedTreeItem = new SimpleObjectProperty<>();

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty roleNameProperty() {
        return roleName;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObservableList<DTOType> getAllowCreateList() {
        return allowCreateList;
    }

    public ObservableList<DTOType> getAllowUpdateList() {
        return allowUpdateList;
    }

    public ObservableList<DTOType> getAllowDeleteList() {
        return allowDeleteList;
    }

    public ObservableList<DTOType> getAllowGetList() {
        return allowGetList;
    }

    public ObservableList<DTOType> getAllowMenuList() {
        return allowMenuList;
    }

    public ObjectProperty<TreeItem<Role>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    @Override
    public void initializeData() {
        // Runs on every selection change: a non-null item loads the form, and a null one
        // (selection cleared) empties it so the previous role's values are not left editable.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // A role without a parent is shown as an empty string, which
                // updateAndGetSelectedItem treats as "keep the current parent".
                if (newValue.getValue().getParentId() != null) {
                    parentId.set(newValue.getValue().getParentId());
                } else {
                    parentId.set("");
                }
                roleName.set(newValue.getValue().getName());
                description.set(newValue.getValue().getDescription());

                fillAllowDTOTypeList(allowCreateList, newValue.getValue().allowCreate());
                fillAllowDTOTypeList(allowUpdateList, newValue.getValue().allowUpdate());
                fillAllowDTOTypeList(allowDeleteList, newValue.getValue().allowDelete());
                fillAllowDTOTypeList(allowGetList, newValue.getValue().allowGet());

                fillAllowDTOTypeList(allowMenuList, newValue.getValue().allowMenu());
            } else {
                parentId.set(null);
                roleName.set(null);
                description.set(null);

                allowCreateList.clear();
                allowUpdateList.clear();
                allowDeleteList.clear();
                allowGetList.clear();

                allowMenuList.clear();
            }
        });
    }

    /**
     * Replaces the list contents with the DTOType for each code in the set; a code that
     * DTOType.reverse rejects is logged and skipped, so the list can hold fewer entries than the
     * set, and a later save writes back only the listed types.
     */
    private void fillAllowDTOTypeList(ObservableList<DTOType> selectedAllowDTOTypeList, Set<Short> allowDTOTypeSet) {
        // Clearing first keeps types from a previously selected role from piling up in the list.
        selectedAllowDTOTypeList.clear();

        allowDTOTypeSet.forEach(t -> {
            try {
                selectedAllowDTOTypeList.add(DTOType.reverse(t));
            } catch (InvalidObjectException e) {
                Log.e(TAG, "Init: ", e);
            }
        });
    }

    @Override
    public TreeItemRegistry<Role> getDataRegistry() {
        return parameterModule().getRoleRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.ROLE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Role getSelectedItem() {
        // Precondition: an item must be selected, since the tree item is dereferenced without a
        // check.
        return selectedTreeItem.get().getValue();
    }

    @Override
    public Role updateAndGetSelectedItem() {
        // Returns null when nothing is selected, so callers must check before sending.
        if (selectedTreeItem.isNotNull().get()) {
            final Role role = selectedTreeItem.get().getValue();
            // JavaFX isNotEmpty counts null as empty, so an empty or cleared parent field keeps
            // the role's current parent; e.g. a root role shows "" and its parent stays null.
            if (parentId.isNotEmpty().get()) {
                role.setParentId(parentId.get());
            }
            role.setName(roleName.get());
            role.setDescription(description.get());

            // Each set is cleared and refilled from its list, so the role ends with exactly the
            // types shown; a list holding two types yields a set of those two codes, whatever the
            // set held before.
            role.allowCreate().clear();
            role.allowUpdate().clear();
            role.allowDelete().clear();
            role.allowGet().clear();

            role.allowMenu().clear();

            allowCreateList.forEach(dtoType -> role.allowCreate().add(dtoType.getType()));
            allowUpdateList.forEach(dtoType -> role.allowUpdate().add(dtoType.getType()));
            allowDeleteList.forEach(dtoType -> role.allowDelete().add(dtoType.getType()));
            allowGetList.forEach(dtoType -> role.allowGet().add(dtoType.getType()));

            allowMenuList.forEach(dtoType -> role.allowMenu().add(dtoType.getType()));

            // The returned object is the same instance held by the tree item, so the tree already
            // reflects the edit.
            return role;
        }

        return null;
    }

    @Override
    public void create(Callback<Role> callback) {
        // The new role's parent is the id of the currently selected role, not the parentId field,
        // so creating with a selection adds a child of that role and creating without one gives a
        // role with no parent.
        final Role type = new Role();
        if (selectedTreeItem.isNotNull().get()) {
            type.setParentId(selectedTreeItem.get().getValue().getId());
        }
        type.setName(roleName.get());
        type.setDescription(description.get());

        allowCreateList.forEach(dtoType -> type.allowCreate().add(dtoType.getType()));
        allowUpdateList.forEach(dtoType -> type.allowUpdate().add(dtoType.getType()));
        allowDeleteList.forEach(dtoType -> type.allowDelete().add(dtoType.getType()));
        allowGetList.forEach(dtoType -> type.allowGet().add(dtoType.getType()));

        allowMenuList.forEach(dtoType -> type.allowMenu().add(dtoType.getType()));

        // Every value is copied into the new role before clearFormData runs, so the reset must
        // stay after the copying.
        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);

        // after creation
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Mirrors the null branch of the selection listener; the text fields become null rather
        // than empty.
        parentId.setValue(null);
        roleName.setValue(null);
        description.setValue(null);

        allowCreateList.clear();
        allowUpdateList.clear();
        allowDeleteList.clear();
        allowGetList.clear();

        allowMenuList.clear();
    }

    ParameterModule parameterModule() {
        return ZalvoTorApp.context().getParameterModule();
    }
}
