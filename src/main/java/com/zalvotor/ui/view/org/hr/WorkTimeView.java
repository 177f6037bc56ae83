package com.zalvotor.ui.view.org.hr;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

//------------------------------------------------------------------------------
//    WorkTimeView - Anwesenheitszeitmanagement View
//------------------------------------------------------------------------------

public class WorkTimeView extends ToolBarView implements FxmlView<WorkTimeVM>, DTOListView<WorkTime> {

//--- Attributes ------------------------------------------------------------

  @FXML
  private ToolBar toolBar;

  @FXML
  private TextField searchField;

  @FXML
  private Label firstName;

  @FXML
  private Label lastName;

  @FXML
  private Label status;

  @FXML
  private Button comingButton;

  @FXML
  private Button goingButton;

  @FXML
  private VBox memberBox;

  private ScheduledFuture<?> scheduledReset;

  private Refreshable refreshHandler;

  @InjectViewModel
  private WorkTimeVM viewModel;

//--- public Methods ---------------------------------------------------------

  /**
   * Initialise the layout items of the work time view
   */
  @FXML
  public void initialize() {
    initToolBar(toolBar);

    // Binding managed to visible lets hidden toolbar buttons take up no layout space.
    createButton().managedProperty().bind(createButton().visibleProperty());
    createButton().setVisible(false);

    updateButton().managedProperty().bind(updateButton().visibleProperty());
    updateButton().setVisible(false);

    deleteButton().managedProperty().bind(deleteButton().visibleProperty());
    deleteButton().setVisible(false);

    memberBox.visibleProperty().bind(viewModel.selectedMemberProperty().isNotNull());
    firstName.textProperty().bind(viewModel.firstNameProperty());
    lastName.textProperty().bind(viewModel.lastNameProperty());

    // Coming is possible only for a chosen member without an open entry; going only when an open
    // entry is selected.
    comingButton.disableProperty().bind(viewModel.selectedMemberProperty().isNull().or(viewModel.selectedListItemProperty().isNotNull()));
    goingButton.disableProperty().bind(viewModel.selectedListItemProperty().isNull());

    comingButton.setOnAction(event -> create());
    goingButton.setOnAction(event -> update());

    initSearchField();
    searchField.requestFocus();

    viewModel.initializeData();
  }

  private void initSearchField() {
    searchField.textProperty().addListener((observable, oldValue, newValue) -> {
      // Only input shaped like "#<digits>:<digits>", for example "#12:345", is looked up, so
      // typing partial text triggers nothing.
      if (newValue != null && newValue.matches("^#\\d{1,}:\\d{1,}$")) {
        Member member = viewModel.org().getFilteredMember(newValue);
        if (member!=null){
          viewModel.selectedMemberProperty().set(member);
          // Buttons are recomputed from the list already held before the refresh fetches newer
          // entries.
          refreshTimeButtons();
          refresh();
        }
      }
    });
    viewModel.getDataList().addListener((ListChangeListener<Object>) change -> {
      while (change.next()) {
        // New entries can be an open entry for the current member, so the selection is recomputed
        // whenever items arrive.
        if (change.wasAdded()) refreshTimeButtons();
      }
    });
  }

  private void refreshTimeButtons() {
    // Clears first so the going button disables when no open entry is found.
    viewModel.selectedListItemProperty().set(null);
    Member member = viewModel.selectedMemberProperty().get();
    if (member != null) {
      ZonedDateTime now = ZonedDateTime.now();
      int currentDay = now.getDayOfYear();
      int previousDay = now.minusDays(1).getDayOfYear();
      // An open entry from yesterday also counts so a shift running past midnight can still be
      // closed; on January 1 yesterday is December 31, day 365 or 366.
      viewModel.getDataList().stream().filter(workTime ->
          workTime.getMemberId().equals(member.getId()) && workTime.getEnd() == null
              && (workTime.getDayOfYear() == currentDay || workTime.getDayOfYear() == previousDay)).findFirst()
          .ifPresent(workTime -> viewModel.selectedListItemProperty().set(workTime));
    }
  }

//--- Interface DTOListView methods --------------------------------------------

  /**
   * Get the view model of the dto list view
   *
   * @return DTOListVM view model
   */
  @Override
  public DTOListVM<WorkTime> getViewModel() {
    return viewModel;
  }

  /**
   * Reset the view search form
   */
  @Override
  public void resetForm() {
    status.setText(null);
    searchField.setText(null);
    viewModel.clearFormData();
    searchField.requestFocus();
  }

  /**
   * Handle the 'create' action of create button
   */
  @Override
  public void onActionCreate() {
    create();
  }

  /**
   * Handle the 'update' action of update button
   */
  @Override
  public void onActionUpdate() {
    update();
  }

  /**
   * Handle the 'delete' action of delete button
   */
  @Override
  public void onActionDelete() {
    // Do nothing. Work time can only be updated
  }

  /**
   * Handle the 'reset' action of reset button
   */
  @Override
  public void onActionReset() {
    // Cancels a pending automatic reset so it cannot clear the form again after this manual reset.
    if (scheduledReset!=null && !scheduledReset.isDone()){
      scheduledReset.cancel(true);
    }
    resetForm();
  }

  /**
   * Handle the 'refresh' action of refresh button
   */
  @Override
  public void onActionRefresh() {
    if (refreshHandler!=null) refreshHandler.refresh();
    refresh();
  }

  /**
   * Request the work time entries of the current day updated since the latest known entry
   */
  @Override
  public void refresh() {
    // The newest updatedAt among known entries becomes the lower bound, so only newer changes are
    // requested; an empty list uses 0 to fetch all.
    WorkTime dto = getViewModel().getDataList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
    long ts = dto!=null?dto.getUpdatedAt():0L;
    int currentDay = ZonedDateTime.now().getDayOfYear();
    get(new GetRequest(ts, getQueryLimit(),Integer.toString(currentDay),DTOType.WORK_TIME));
    searchField.requestFocus();
  }

  /**
   * Create event handling for a work time entry
   *
   * @param item work time entry
   */
  @Override
  public void onItemCreated(WorkTime item) {
    status.setText(MvvmFX.i18n("WorkTimeView.comingButton")+": "+item.getStart().atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_TIME));
    // The confirmation stays visible for 3 seconds; the reset is then run on the JavaFX thread
    // because the executor thread must not touch UI controls. A reset still pending for an earlier
    // member is cancelled so it cannot clear this one early.
    if (scheduledReset!=null && !scheduledReset.isDone()) scheduledReset.cancel(true);
    scheduledReset = viewModel.executor().schedule(()-> Platform.runLater(this::resetForm),3, TimeUnit.SECONDS);
  }

  /**
   * Update event handling for a work time entry
   *
   * @param item work time entry
   */
  @Override
  public void onItemUpdated(WorkTime item) {
    // The lookup uses the member id here, whereas the search field passes the scanned "#n:n" text.
    Member member = viewModel.org().getFilteredMember(item.getMemberId());
    if (member!=null){
      viewModel.selectedMemberProperty().set(member);
      viewModel.selectedListItemProperty().set(item);
    }
    // Expects the updated item to carry an end time, as set by updateAndGetSelectedItem.
    status.setText(MvvmFX.i18n("WorkTimeView.goingButton")+": "+item.getEnd().atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_TIME));
    if (scheduledReset!=null && !scheduledReset.isDone()) scheduledReset.cancel(true);
    scheduledReset = viewModel.executor().schedule(()-> Platform.runLater(this::resetForm),3, TimeUnit.SECONDS);
  }

//--- public Methods ---------------------------------------------------------

  /**
   *  Set the refresh view action handler
   *
   *  @param refreshable for refresh action handler
   */
  public void setRefreshHandler(Refreshable refreshable) {
    refreshHandler = refreshable;
  }
}
