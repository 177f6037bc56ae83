/*
 * Binds the status report form to StatusReportVM. A status type combo box over the view model's
 * sorted type list, a member combo box over the organization's member list and a description area
 * are all bound both ways, and the table selection drives the view model's selected item. The type
 * list reloads each time its popup opens. The table turns the stored status type and member ids
 * into names through the view model and formats the creation time. resetForm clears the selection
 * and the description, while the status type and member stay chosen.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

/**
 * Status reports of a bundle: a status type, the reporting member (the current user when none is
 * chosen) and a description.
 */
public class StatusReportView extends AppendableView<StatusReport> implements FxmlView<StatusReportVM> {
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<StatusType> statusType;
    @FXML private ComboBox<Member> member;
    @FXML private TextArea description;
    @FXML private TableView<StatusReport> appendableTable;

    @InjectViewModel
    private StatusReportVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // refreshStatusTypeList replaces the contents of this same list, so the combo box sees
        // each reload without a new setItems call.
        statusType.setItems(viewModel.getStatusTypeList());
        statusType.setConverter(new StringConverter<>() {
            @Override
            public String toString(StatusType s) {
                // A null status type shows as no text.
                return s != null ? s.getName() : null;
            }

            @Override
            public StatusType fromString(String s) {
                // The text is trimmed and matched against the names of the current items. The
                // first item with that name wins, and no match gives null; for example " Open "
                // selects the first item named "Open".
                if (s == null) return null;
                return statusType.getItems().stream()
                        .filter(item -> s.trim().equals(item.getName()))
                        .findFirst().orElse(null);
            }
        });
        // Status types may arrive after the pane was built, so the list is reloaded on opening.
        statusType.setOnShowing(event -> viewModel.refreshStatusTypeList());
        // refreshStatusTypeList saves selectedStatusType before the reload and sets it back
        // afterwards, and through this binding the choice returns to the combo box.
        viewModel.selectedStatusTypeProperty().bindBidirectional(statusType.valueProperty());

        // The member list comes from the organization, through the view model.
        member.setItems(viewModel.getMemberList());
        member.setConverter(new MemberStringConverter());
        // If create runs with no member chosen, StatusReportVM uses the current user's member, or
        // an empty id.
        viewModel.selectedMemberProperty().bindBidirectional(member.valueProperty());

        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // The table selection drives selectedListItem one way; StatusReportVM copies a selected
        // report into the form and ignores a null selection.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle and a status type; the member defaults to the current user.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedStatusTypeProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs after the table is built; it loads the status type list and adds the selection
        // listener.
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String statusType = MvvmFX.i18n("StatusReportView.statusType");
        TableColumn<StatusReport, String> statusTypeColumn = new TableColumn<>(statusType);
        statusTypeColumn.setMinWidth(120);
        // Shows the status type name; an unknown type leaves the cell empty.
        statusTypeColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                StatusType type = viewModel.getStatusType(param.getValue().getStatusTypeId());
                if (type != null) {
                    return new ReadOnlyObjectWrapper<>(type.getName());
                }
            }
            return null;
        });

        String member = MvvmFX.i18n("StatusReportView.member");
        TableColumn<StatusReport, String> memberColumn = new TableColumn<>(member);
        memberColumn.setMinWidth(120);
        memberColumn.setCellValueFactory(param -> {
            // Reports without a member id skip the lookup, and an id the view model cannot resolve
            // also leaves the cell empty.
            if (param.getValue() != null && param.getValue().getMemberId() != null) {
                Member m = viewModel.getMember(param.getValue().getMemberId());
                if (m != null) {
                    // Uses the same converter as the member combo box, so a member reads the same
                    // in the table and in the form.
                    return new ReadOnlyObjectWrapper<>(new MemberStringConverter().toString(m));
                }
            }
            return null;
        });

        String description = MvvmFX.i18n("StatusReportView.description");
        TableColumn<StatusReport, String> descriptionColumn = new TableColumn<>(description);
        descriptionColumn.setMinWidth(200);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<StatusReport, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        // TimeUtil.dateTime formats the creation time as text, so this column holds strings, not
        // times.
        createdAtColumn.setCellValueFactory(item -> {
            if (item.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(
                        TimeUtil.dateTime(item.getValue().getCreatedAt())
                );
            }
            return null;
        });

        // Columns appear in the order they are added: status type, member, description, creation
        // time.
        appendableTable.getColumns().add(statusTypeColumn);
        appendableTable.getColumns().add(memberColumn);
        appendableTable.getColumns().add(descriptionColumn);
        appendableTable.getColumns().add(createdAtColumn);

        // The table shows the view model's data list itself, so list changes appear at once.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<StatusReport> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        // After this only the description is blank, and the combo boxes keep their values.
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // The table's min width follows the given property while the binding holds.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
