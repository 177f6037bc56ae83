/*
 * Backs a reservation-order form. Selecting an order copies its status, expiration date and note
 * into editable properties, and updateAndGetSelectedItem writes them back onto that same order
 * object. The reservation list is filtered to entries whose reservation order id matches the
 * selected order, and this is recomputed on every selection change. initializeData sets up these
 * listeners, so it must run before selections are made. createSalesOrder builds a sales order from
 * the selected order and sends it through network().
 */
package com.zalvotor.ui.view.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class ReservationOrderVM implements ViewModel, DTOListVM<ReservationOrder> {

    private final ObjectProperty<ReservationOrder.ReservationStatus> selectedStatus = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate> expiration = new SimpleObjectProperty<>();
    private final ObjectProperty<ReservationOrder> selectedReservationOrder = new SimpleObjectProperty<>();
    private final StringProperty note = new SimpleStringProperty();

    private final ObservableList<ReservationOrder.ReservationStatus> reservationStatusList = FXCollections.observableArrayList();
    private final ObservableList<Reservation> reservationList = FXCollections.observableArrayList();
    /**
     * A live view over reservationList. Until initializeData binds its predicate, the predicate is
     * null and every reservation shows.
     */
    private final FilteredList<Reservation> filterableReservationList = new FilteredList<>(reservationList);

    @Override
    public void initializeData() {
        // Each call appends every status value again, so this is meant to run once.
        reservationStatusList.addAll(ReservationOrder.ReservationStatus.values());

        // The form fields follow the selected order; a null selection leaves them as they were,
        // and an order without expiration clears the date.
        selectedReservationOrder.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                selectedStatus.set(newVal.getStatus());
                if (newVal.getExpiration() != null) {
                    // The stored Instant becomes a date in the system zone. An instant at
                    // 23:59:59.999999999 local time on 5 March becomes 5 March.
                    expiration.set(LocalDate.ofInstant(newVal.getExpiration(), ZoneId.systemDefault()));
                } else {
                    expiration.set(null);
                }
                note.set(newVal.getNote());
            }
        });

        ObjectProperty<Predicate<Reservation>> filter = new SimpleObjectProperty<>();
        // The predicate is rebuilt whenever the selection changes. With no selection it matches
        // nothing, so the filtered list is empty.
        filter.bind(Bindings.createObjectBinding(() -> reservation ->
                        selectedReservationOrder.isNotNull().get() &&
                                selectedReservationOrder.get().getId().equals(reservation.getReservationOrderId()),
                selectedReservationOrder));
        filterableReservationList.predicateProperty().bind(filter);
    }

    @Override
    public ObservableList<ReservationOrder> getDataList() {
        return org().getReservationOrderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.RESERVATION_ORDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public ReservationOrder getSelectedItem() {
        return selectedReservationOrder.get();
    }

    @Override
    public ReservationOrder updateAndGetSelectedItem() {
        // With no selection, nothing changes and null is returned. A null status or expiration in
        // the form leaves the order's value as it is, but the note is always copied, even when
        // null.
        if (selectedReservationOrder.isNotNull().get()) {
            if (selectedStatus.isNotNull().get()) {
                selectedReservationOrder.get().setStatus(selectedStatus.get());
            }
            if (expiration.isNotNull().get()) {
                // LocalTime.MAX is 23:59:59.999999999, so 5 March is stored as the last instant of
                // that day in the system zone. Reading it back in the listener gives 5 March
                // again.
                selectedReservationOrder.get().setExpiration(expiration.get().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
            }
            selectedReservationOrder.get().setNote(note.get());
        }
        return selectedReservationOrder.get();
    }

    @Override
    public void create(Callback<ReservationOrder> callback) {
        //do nothing
    }

    @Override
    public void clearFormData() {
        // Only the note is reset. Status and expiration keep their values.
        note.set("");
    }

    //---- action -----------------------------------------------------------------------------------------------------

    public void createSalesOrder(Callback<SalesOrder> callback) {
        // A canceled order is reported through onError and no network call is made.
        if (selectedReservationOrder.get().getStatus() == ReservationOrder.ReservationStatus.CANCELED) {
            callback.onError("Reservation status = CANCELED");
        } else {
            SalesOrder salesOrder = new SalesOrder();
            // The total amount comes from the reservation order and the paid amount starts at
            // zero. The reservation order id is sent alongside as a RID.
            salesOrder.setTotalAmount(selectedReservationOrder.get().getTotalAmount());
            salesOrder.setPaidAmount(BigDecimal.ZERO);
            RID reservationOrderId = new RID(selectedReservationOrder.get().getId());
            network().create(salesOrder, getTag(), callback, reservationOrderId);
        }
    }

    //---- network ----------------------------------------------------------------------------------------------------

    void getReservation(Callback<Reservation> callback, GetRequest request) {
        // Requests reservations with the ORG tag through the app context's network module.
        // Responses go to the given callback.
        ZalvoTorApp.context().getNetworkModule().get(DTOType.RESERVATION, getTag(), request, callback);
    }

    //---- property getter/setter -------------------------------------------------------------------------------------

    public ObjectProperty<ReservationOrder.ReservationStatus> selectedStatusProperty() {
        return selectedStatus;
    }

    public ObjectProperty<LocalDate> expirationProperty() {
        return expiration;
    }

    public ObjectProperty<ReservationOrder> selectedReservationOrderProperty() {
        return selectedReservationOrder;
    }

    public StringProperty noteProperty() {
        return note;
    }

    //---- list getter/setter -----------------------------------------------------------------------------------------

    public ObservableList<ReservationOrder.ReservationStatus> getReservationStatusList() {
        return reservationStatusList;
    }

    public ObservableList<Reservation> getReservationList() {
        return reservationList;
    }

    public FilteredList<Reservation> getFilterableReservationList() {
        return filterableReservationList;
    }
}
