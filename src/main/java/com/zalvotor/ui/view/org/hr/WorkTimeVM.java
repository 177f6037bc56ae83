package com.zalvotor.ui.view.org.hr;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

//------------------------------------------------------------------------------
//    WorkTimeVM - Anwesenheitszeitmanagement ViewModel
//------------------------------------------------------------------------------

public class WorkTimeVM implements ViewModel, DTOListVM<WorkTime> {

//--- Properties ------------------------------------------------------------

  /**
   *  The firstName property of attendance member
   */
  private final StringProperty firstName = new SimpleStringProperty();

  /**
   *  The lastName property of attendance member
   */
  private final StringProperty lastName = new SimpleStringProperty();

  /**
   *  The selectedMember property of attendance member
   */
  private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();

  /**
   *  The selectedListItem property of attendance member
   */
  private final ObjectProperty<WorkTime> selectedListItem = new SimpleObjectProperty<>();


  public StringProperty firstNameProperty() {
    return firstName;
  }

  public StringProperty lastNameProperty() {
    return lastName;
  }

  public ObjectProperty<Member> selectedMemberProperty() {
    return selectedMember;
  }

  public ObjectProperty<WorkTime> selectedListItemProperty() {
    return selectedListItem;
  }

//--- public Methods ---------------------------------------------------------

  /**
   *  Initialize data after setup of view model properties
   */
  @Override
  public void initializeData() {
    // Name fields are copied only for a non-null member; clearing the selection leaves the
    // previous names in place, and the member box is hidden instead.
    selectedMember.addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        firstName.set(newValue.getFirstName());
        lastName.set(newValue.getLastName());
      }
    });
  }

//--- Interface DTOListVM -----------------------------------------------------

  /**
   *  Get the list of signing events
   */
  @Override
  public ObservableList<WorkTime> getDataList() {
    return org().getWorkTimeList();
  }

  /**
   *  Get the dto type of the list
   *
   *  @return DTOType of workTime
   */
  @Override
  public DTOType getModelType() {
    return DTOType.WORK_TIME;
  }

  /**
   *  Get the org module tag
   *
   *  @return Tag of org module
   */
  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  /**
   *  Get the selected work time entry
   */
  @Override
  public WorkTime getSelectedItem() {
    return selectedListItem.get();
  }

  /**
   *  Set the end time of the selected work time entry to now
   *
   *  @return the selected work time entry, or null if none is selected
   */
  @Override
  public WorkTime updateAndGetSelectedItem() {
    // Sets the end time on the selected entry object in place before it is returned for sending;
    // with nothing selected, null is returned unchanged.
    if (selectedListItem.isNotNull().get()) selectedListItem.get().setEnd(Instant.now());
    return selectedListItem.get();
  }

  /**
   *  Send a new work time entry starting now for the selected member to the server
   *
   *  @param callback handler for the server response
   */
  @Override
  public void create(Callback<WorkTime> callback) {
    // Start instant and day of year come from one timestamp, so both agree even across midnight.
    ZonedDateTime now = ZonedDateTime.now();
    WorkTime workTime = new WorkTime();
    workTime.setStart(now.toInstant());
    workTime.setDayOfYear(now.getDayOfYear());
    // Requires a selected member; with none this throws, which the view prevents by disabling the
    // coming button.
    workTime.setMemberId(selectedMember.get().getId());
    ZalvoTorApp.context().getNetworkModule().create(workTime, getTag(), callback);
  }

  /**
   *  Clear the form data
   */
  @Override
  public void clearFormData() {
    // Clearing both selections disables the coming and going buttons and hides the member box
    // through the view bindings.
    selectedMember.set(null);
    selectedListItem.set(null);
  }

//--- public Tools to get backend functions -------------------------------------

  public ScheduledExecutorService executor() {
    return ZalvoTorApp.context().getExecutor();
  }
}
