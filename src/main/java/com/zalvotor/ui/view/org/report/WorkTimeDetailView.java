/*
 * Shows the work time entries of one chosen member in a sortable table with start, end and worked
 * hours. Choosing a member in the view model triggers a server request for that member, while the
 * view model's filter narrows the shared work time list to that member's entries. initialize first
 * registers the selection listener, then attaches the filter through initializeData, then builds
 * the columns and wraps the filtered list in a sorted list for the table.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.time.Duration;
import java.time.ZoneId;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;

/**
 * WorkTimeDetailView is responsible for displaying the detailed view of work times
 * associated with a selected member. It implements FxmlView and DTOListView.
 */
public class WorkTimeDetailView extends ToolBarView implements FxmlView<WorkTimeDetailVM>, DTOListView<WorkTime> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TableView<WorkTime> itemTable;
    @InjectViewModel
    private WorkTimeDetailVM viewModel;

    /**
     * Initializes the view by setting up the toolbar and configuring button behaviors.
     */
    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // adding tool bar items
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        backButton().setVisible(true);

        // Fires only when the selected member changes to a non-null one. Clearing the selection
        // fetches nothing, and the filter then shows no rows. Selecting the same member again does
        // not fire, which is why onActionRefresh issues the request itself.
        viewModel.selectedMemberProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                get(new GetRequest(0L,  getQueryLimit(), newValue.getId(), newValue.getType()));
            }
        });

        viewModel.initializeData();
        initTables();
    }

    /**
     * Initializes the table columns for displaying work time details.
     */
    private void initTables() {

        TableColumn<WorkTime, String> memberColumn = new TableColumn<>("Member");
        memberColumn.setMinWidth(180);
        memberColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMemberId() != null) {
                // The member is resolved by id through the organization module; if it is not
                // found, the cell stays empty.
                Member member = viewModel.org().getFilteredMember(param.getValue().getMemberId());
                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(new MemberStringConverter().toString(member));
                }
            }
            return null;
        });

        TableColumn<WorkTime, String> comingColumn = new TableColumn<>("Coming");
        comingColumn.setMinWidth(210);
        comingColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getStart() != null) {
                // The stored start is rendered in the machine's default time zone with
                // TimeUtil.LOCAL_DATE_TIME, so the same entry can show different clock times on
                // machines in different zones.
                return new ReadOnlyObjectWrapper<>(param.getValue().getStart()
                        .atZone(ZoneId.systemDefault())
                        .format(TimeUtil.LOCAL_DATE_TIME));
            }
            return null;
        });

        TableColumn<WorkTime, String> goingColumn = new TableColumn<>("Going");
        goingColumn.setMinWidth(210);
        goingColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getEnd() != null) {
                return new ReadOnlyObjectWrapper<>(param.getValue().getEnd()
                        .atZone(ZoneId.systemDefault())
                        .format(TimeUtil.LOCAL_DATE_TIME));
            }
            return null;
        });

        TableColumn<WorkTime, String> hoursColumn = new TableColumn<>("Hour");
        hoursColumn.setMinWidth(120);
        hoursColumn.setCellValueFactory(param -> {
            if (param.getValue() != null
                    && param.getValue().getStart() != null
                    && param.getValue().getEnd() != null) {
                // Hours are worked minutes divided by 60; for example, 450 minutes give 7.5. Rows
                // missing either the start or the end show nothing.
                return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(
                        toMinutes(param.getValue()) / 60D));
            }
            return null;
        });

        itemTable.getColumns().add(memberColumn);
        itemTable.getColumns().add(comingColumn);
        itemTable.getColumns().add(goingColumn);
        itemTable.getColumns().add(hoursColumn);

        SortedList<WorkTime> sortedList = new SortedList<>(viewModel.getFilterableWorkTimeList());
        itemTable.setItems(sortedList);
        // bind the sorted result with the sorted list
        sortedList.comparatorProperty().bind(itemTable.comparatorProperty());
    }

    /**
     * Converts the duration between start and end times of a WorkTime object to minutes.
     * If the duration exceeds 720 minutes, it is capped at 720 minutes.
     *
     * @param dto the WorkTime object containing start and end times
     * @return the duration in minutes, capped at 720
     */
    private double toMinutes(WorkTime dto) {
        // toMinutes drops any partial minute, so a span of 8 h 29 m 59 s counts as 509 minutes.
        long minutes = Duration.between(dto.getStart(), dto.getEnd()).toMinutes();
        // An entry from 08:00 to 21:00 is 780 minutes and becomes 720, shown as 12 hours. A
        // negative span, with the end before the start, passes through unchanged.
        return Math.min(minutes, 720L);
    }

    @Override
    public DTOListVM<WorkTime> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        itemTable.getSelectionModel().clearSelection();
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        // Without a selected member there is nothing to request, so refresh does nothing.
        if (viewModel.selectedMemberProperty().isNotNull().get()) {
            Member member = viewModel.selectedMemberProperty().get();
            get(new GetRequest(0L,  getQueryLimit(), member.getId(), member.getType()));
        }
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
