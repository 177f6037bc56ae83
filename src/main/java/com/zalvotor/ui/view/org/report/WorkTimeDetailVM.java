package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * WorkTimeDetailVM is responsible for managing the data and logic for the work time detail view.
 * It implements the ViewModel interface and DTOListVM for handling work time data.
 */
public class WorkTimeDetailVM implements ViewModel, DTOListVM<WorkTime> {

    /**
     * The member whose work times are shown; null shows no rows.
     */
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
    /**
     * Wraps the organization module's shared work time list, so rows fetched for any view appear
     * here when they match the filter.
     */
    private final FilteredList<WorkTime> filterableWorkTimeList = new FilteredList<>(getDataList());

    /**
     * Returns the property that holds the selected member.
     *
     * @return ObjectProperty containing the selected member
     */
    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    /**
     * Returns the filtered list of work times based on the selected member.
     *
     * @return FilteredList of work times
     */
    public FilteredList<WorkTime> getFilterableWorkTimeList() {
        return filterableWorkTimeList;
    }

    /**
     * Initializes the data for the model, binding the filter predicate to the selected member.
     */
    @Override
    public void initializeData() {
        ObjectProperty<Predicate<WorkTime>> filter = new SimpleObjectProperty<>();
        // Rebuilt on each member change so the list re-filters; only entries whose member id
        // equals the selected member's id pass.
        filter.bind(Bindings.createObjectBinding(() -> workTime ->
                selectedMember.get() != null && selectedMember.get().getId().equals(workTime.getMemberId()), selectedMember));
        // Until this binding exists the list has no predicate and shows every work time.
        filterableWorkTimeList.predicateProperty().bind(filter);
    }

    /**
     * Returns the observable list of work times from the organization module.
     *
     * @return ObservableList of work times
     */
    @Override
    public ObservableList<WorkTime> getDataList() {
        return org().getWorkTimeList();
    }

    /**
     * Returns the DTO type associated with this model.
     *
     * @return DTOType.WORK_TIME
     */
    @Override
    public DTOType getModelType() {
        return DTOType.WORK_TIME;
    }

    /**
     * Returns the signaling tag associated with this model.
     *
     * @return SignalingType.Tag.ORG
     */
    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    /**
     * Returns the selected work time item. Always returns null.
     *
     * @return null
     */
    @Override
    public WorkTime getSelectedItem() {
        return null;
    }

    /**
     * Updates and returns the selected work time item. Always returns null.
     *
     * @return null
     */
    @Override
    public WorkTime updateAndGetSelectedItem() {
        return null;
    }

    /**
     * Creates a new work time item and invokes the callback. Currently, this method does nothing.
     *
     * @param callback the callback to be invoked upon creation
     */
    @Override
    public void create(Callback<WorkTime> callback) {
    }

    /**
     * Clears the form data. Currently, this method does nothing.
     */
    @Override
    public void clearFormData() {
    }

}
