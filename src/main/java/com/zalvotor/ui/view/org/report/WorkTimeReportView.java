/*
 * Shows a table of members with one "Hours" column per calendar month and a yearly sum. Cells read
 * the view model's report map each time they render. get applies each response on the FX thread:
 * it replaces the member row by id, stores the member's reports by month, then forces a table
 * redraw. Refresh clears the map before requesting again. A double click on a row swaps the main
 * view to a single reused detail view. Its back button returns to ownRootView, so setMainView and
 * setOwnRootView must be called before either switch happens.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.CSVUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class WorkTimeReportView extends ToolBarView implements FxmlView<WorkTimeReportVM>, DTOListView<Member>, MasterDetailView {
    private MainView mainView;
    private Parent ownRootView;
    private ViewTuple<WorkTimeDetailView, WorkTimeDetailVM> detailView;
    @FXML
    private ToolBar toolBar;
    @FXML
    private TableView<Member> reportTable;
    @InjectViewModel
    private WorkTimeReportVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Binding managed to visible makes a hidden button take no toolbar space. Create, update
        // and delete are hidden because the table only displays reports.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);

        // The tooltip shows after 500 ms.
        Duration duration = new Duration(500d);
        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // downloadCsv runs on the FX thread inside this handler, so the button is enabled again as
        // soon as that call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadCsv();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);

        initDetailView();
        initTables();
        viewModel.initializeData();
    }

    private void initDetailView() {
        // Loaded once and reused for every member opened.
        detailView = FluentViewLoader.fxmlView(WorkTimeDetailView.class).load();
        detailView.getCodeBehind().backButton().setOnAction(actionEvent -> {
            // The detail view model's member is reset to null before switching back to
            // ownRootView.
            detailView.getViewModel().selectedMemberProperty().set(null);
            mainView.showView(ownRootView);
        });

        reportTable.setOnMouseClicked(event -> {
            // Only a primary-button double click opens details. With no selected row, nothing
            // happens.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                Member member = reportTable.getSelectionModel().selectedItemProperty().get();
                if (member != null) {
                    showDetailView(member);
                }
            }
        });
    }

    private void showDetailView(Member member) {
        mainView.showView(detailView.getView());
        detailView.getViewModel().selectedMemberProperty().set(member);
    }

    private void initTables() {
        TableColumn<Member, String> memberColumn = new TableColumn<>("Member");
        memberColumn.setMinWidth(180);
        // A null row gives a null value, so the cell stays empty.
        memberColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(new MemberStringConverter().toString(param.getValue()));
            }
            return null;
        });
        reportTable.getColumns().add(memberColumn);

        // Month.values() is in calendar order, so twelve columns from Jan to Dec follow the member
        // column.
        Arrays.stream(Month.values())
                .sequential()
                .forEach(month -> reportTable.getColumns().add(createMonthColumn(month)));

        TableColumn<Member, String> sumColumn = new TableColumn<>("Sum per member");
        sumColumn.setMinWidth(150);
        sumColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                // A member with no map entry gets an empty sum cell. With reports of 7.5 and 8
                // hours, the sum is 15.5, formatted by TimeUtil.DECIMAL_FORMAT with " h" appended.
                EnumMap<Month, WorkTimeReport> monthlyReports = viewModel.getWorkTimeReportMap().get(param.getValue().getId());
                if (monthlyReports == null) {
                    return null;
                }
                double hours = monthlyReports.values().stream().mapToDouble(WorkTimeReport::getHours).sum();
                return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(hours) + " h");
            }
            return null;
        });
        reportTable.getColumns().add(sumColumn);


        // The SortedList wraps the filterable member list. Binding its comparator to the table's
        // lets header clicks reorder rows without changing the underlying list.
        SortedList<Member> sortedList = new SortedList<>(viewModel.org().getFilterableMemberList());
        reportTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(reportTable.comparatorProperty());
    }

    private TableColumn<Member, String> createMonthColumn(Month month) {
        // The header is the short English month name, such as "Jan". Hours sit in a nested "Hours"
        // sub-column.
        TableColumn<Member, String> monthColumn = new TableColumn<>(month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        TableColumn<Member, String> hoursColumn = new TableColumn<>("Hours");
        hoursColumn.setMinWidth(90);
        hoursColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                // The lookup happens at render time, so map changes only appear after
                // reportTable.refresh(). The month comes from this method's argument, captured by
                // the lambda.
                EnumMap<Month, WorkTimeReport> monthlyReports = viewModel.getWorkTimeReportMap().get(param.getValue().getId());
                if (monthlyReports == null) {
                    return null;
                }

                WorkTimeReport report = monthlyReports.get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(report.getHours()) + " h");
                }
            }
            return null;
        });
        monthColumn.getColumns().add(hoursColumn);
        return monthColumn;
    }

    private void downloadCsv() {
        CSVUtil.download(reportTable, "Report", "work-time-report", true);
    }

    @Override
    public void get(GetRequest request, AbstractDTO... dtoList) {
        try {
            // Set before the request is sent. It is cleared by a DONE message or by any message
            // that is not treated as data.
            uiModule().processingProperty().set(true);
            Callback<Member> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // A message counts as data only when it has response info whose message is not
                    // END_OF_STREAM. Any other message, including one without response info, just
                    // clears the processing flag.
                    if (responseInfo != null && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {
                        Member member = (Member) message.dtoMap().get(DTOType.MEMBER);
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // List and map changes run on the FX thread because the table reads both.
                        Platform.runLater(() -> {
                            // Removing entries with the same id keeps one row per member. A member
                            // sent again moves to the end of the list.
                            viewModel.getDataList().removeIf(dtoWithId -> dtoWithId.getId().equals(member.getId()));
                            viewModel.getDataList().add(member);
                            // The EnumMap is created only on first sight. Later messages for the
                            // same member add months to it, and a month already present is
                            // overwritten.
                            if (!viewModel.getWorkTimeReportMap().containsKey(member.getId())) {
                                viewModel.getWorkTimeReportMap().put(member.getId(), new EnumMap<>(Month.class));
                            }
                            if (container != null) {
                                // Only WorkTimeReport items in the container are kept, each stored
                                // under its own month.
                                container.getDtoList().stream()
                                        .filter(abstractDTO -> abstractDTO instanceof WorkTimeReport)
                                        .map(abstractDTO -> (WorkTimeReport) abstractDTO)
                                        .forEach(report -> viewModel.getWorkTimeReportMap().get(member.getId()).put(report.getMonth(), report));
                            }
                            // The member that came back equals the one shown, so the table is told to redraw
                            // its cells with the hours now in the map.
                            reportTable.refresh();
                            // The DONE message clears the flag only after its own data has been
                            // applied.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    } else {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                    }
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            get(callback, request, dtoList);
        } catch (Exception e) {
            // Any exception thrown while building or sending the request is printed and not passed
            // on.
            e.printStackTrace();
        }
    }

    @Override
    public DTOListVM<Member> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Only the selection is cleared. Rows and reports stay.
        reportTable.getSelectionModel().clearSelection();
    }

    @Override
    public void refresh() {
        //do nothing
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
        // The report map is emptied first so months from earlier loads do not linger. Member rows
        // are kept and replaced by id as responses arrive. The request is then sent with 0L and
        // getQueryLimit().
        viewModel.clearFormData();
        get(new GetRequest(0L, getQueryLimit(), null));
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }
}
