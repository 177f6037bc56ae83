package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in organization server's answers for the sales screens, computed from its store: a
 * warehouse's items with packaging, price, tax and stock; a sale stores one goods-out (SELLING)
 * per item, and deleting it removes them; a reservation stores one Reservation per item, holding
 * stock while it is active and not expired, until it is turned into a sale; and what each
 * customer has to pay and has paid.
 */
final class SalesQueries {

    private final OrganizationService service;

    private SalesQueries(OrganizationService service) {
        this.service = service;
    }

    static void register(OrganizationService service) {
        SalesQueries queries = new SalesQueries(service);
        service.handle(DTOType.SALES_ORDER, queries::salesOrder);
        service.handle(DTOType.RESERVATION_ORDER, queries::reservationOrder);
        service.handle(DTOType.RESERVATION, queries::reservations);
        service.handle(DTOType.PAYMENT_STATUS, queries::paymentStatus);
    }

    private List<Map<DTOType, AbstractDTO>> salesOrder(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        switch (signal.getEvent()) {
            case CREATE -> {
                return List.of(Replies.ok(signal, sell(userId, (SalesOrder) request.get(DTOType.SALES_ORDER), request)));
            }
            case DELETE -> {
                String orderId = ((SalesOrder) request.get(DTOType.SALES_ORDER)).getId();
                rows(DTOType.WAREHOUSE_OUT, WarehouseOut.class).filter(out -> orderId.equals(out.getSalesOrderId()))
                        .toList().forEach(out -> service.delete(out));
            }
            case GET -> {
                GetRequest get = (GetRequest) request.get(DTOType.GET_REQUEST);
                if (get.getRidType() == DTOType.WAREHOUSE) {
                    return stock(userId, signal, get);
                }
                FiscalYear year = (FiscalYear) request.get(DTOType.FISCAL_YEAR);
                return Replies.stream(signal, service.get(userId, DTOType.SALES_ORDER, get, request).stream()
                        .filter(order -> year == null || ((DTOWithId) order).getCreatedAt().atZone(ZoneId.systemDefault()).getYear() == year.getYear())
                        .toList());
            }
            default -> {
            }
        }
        return service.store(userId, signal, request);
    }

    /**
     * Stores the order with the next order number of its organization and one goods-out per item:
     * the items sent along, or those of the reservation order whose RID comes with it, which is
     * then fulfilled.
     */
    private SalesOrder sell(long userId, SalesOrder order, Map<DTOType, AbstractDTO> request) {
        List<SalesOrderItem> items = new ArrayList<>();
        RID reservationId = (RID) request.get(DTOType.RID);
        if (reservationId != null) {
            ReservationOrder reserved = (ReservationOrder) service.table(DTOType.RESERVATION_ORDER).get(reservationId.toString());
            if (!holdsStock(reserved)) {
                throw new IllegalStateException("The reservation is no longer active");
            }
            rows(DTOType.RESERVATION, Reservation.class).filter(r -> r.getReservationOrderId().equals(reserved.getId())).forEach(r -> {
                SalesOrderItem item = new SalesOrderItem();
                item.setBundleId(r.getBundleId());
                item.setWarehouseId(r.getWarehouseId());
                item.setPrice(r.getPrice());
                item.setDiscount(r.getDiscount());
                item.setMeasurementUnitValue(r.getMeasurementUnitValue());
                items.add(item);
            });
            order.setCustomerId(reserved.getCustomerId());
            order.setTax(reserved.getTax());
            reserved.setStatus(ReservationOrder.ReservationStatus.FULFILLED);
            service.update(reserved);
        } else if (request.get(DTOType.CONTAINER) instanceof Container container) {
            container.getDtoList().forEach(dto -> items.add((SalesOrderItem) dto));
        }
        belongToWarehouse(order, items);
        service.create(order, userId);
        order.setOrderNumber(1 + rows(DTOType.SALES_ORDER, SalesOrder.class)
                .filter(other -> other.getOrganizationId().equals(order.getOrganizationId()))
                .mapToInt(SalesOrder::getOrderNumber).max().orElse(0));
        for (SalesOrderItem item : items) {
            WarehouseOut out = new WarehouseOut();
            out.setOrganizationId(order.getOrganizationId());
            out.setBundleId(item.getBundleId());
            out.setWarehouseId(item.getWarehouseId());
            out.setPrice(item.getPrice());
            out.setDiscount(item.getDiscount());
            out.setMeasurementUnitValue(item.getMeasurementUnitValue());
            Tax tax = latest(DTOType.TAX, item.getBundleId());
            out.setTaxRate(tax != null ? tax.getTax() : 0d);
            out.setReason(WarehouseOut.Reason.SELLING);
            out.setSalesOrderId(order.getId());
            out.setSalesOrderNumber(order.getOrderNumber());
            service.create(out, userId);
        }
        return order;
    }

    /**
     * The warehouse's organization's items, each with its latest packaging, price and tax, and its
     * stock there: units received, units issued (returns do not count) and units reserved.
     */
    private List<Map<DTOType, AbstractDTO>> stock(long userId, SignalingType signal, GetRequest get) {
        Warehouse warehouse = (Warehouse) service.table(DTOType.WAREHOUSE).get(get.getRid());
        Set<Long> organizations = service.organizationsOf(userId);
        if (warehouse == null || !organizations.contains(warehouse.getOrganizationId())) {
            return Replies.stream(signal, List.of());
        }
        String warehouseId = warehouse.getId();
        List<AbstractDTO[]> rows = rows(DTOType.BUNDLE, Bundle.class)
                .filter(bundle -> bundle.getOrganizationId().equals(warehouse.getOrganizationId()) && !bundle.isDisabled())
                .limit(get.getLimit())
                .map(bundle -> {
                    WarehouseStatus status = new WarehouseStatus(bundle.getId(),
                            rows(DTOType.WAREHOUSE_IN, WarehouseIn.class)
                                    .filter(in -> warehouseId.equals(in.getWarehouseId()) && bundle.getId().equals(in.getBundleId()))
                                    .mapToDouble(in -> in.getMeasurementUnitValue() != null ? in.getMeasurementUnitValue() : 0).sum(),
                            rows(DTOType.WAREHOUSE_OUT, WarehouseOut.class)
                                    .filter(out -> warehouseId.equals(out.getWarehouseId()) && bundle.getId().equals(out.getBundleId())
                                            && out.reducesInventory(bundle))
                                    .mapToDouble(WarehouseOut::getMeasurementUnitValue).sum());
                    status.setReservationUnit(rows(DTOType.RESERVATION, Reservation.class)
                            .filter(r -> warehouseId.equals(r.getWarehouseId()) && bundle.getId().equals(r.getBundleId())
                                    && holdsStock((ReservationOrder) service.table(DTOType.RESERVATION_ORDER).get(r.getReservationOrderId())))
                            .mapToDouble(Reservation::getMeasurementUnitValue).sum());
                    return new AbstractDTO[]{bundle, latest(DTOType.PACKAGING, bundle.getId()), latest(DTOType.PRICE, bundle.getId()),
                            latest(DTOType.TAX, bundle.getId()), status};
                })
                .toList();
        if (rows.isEmpty()) {
            return Replies.stream(signal, List.of());
        }
        List<Map<DTOType, AbstractDTO>> replies = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ResponseMessage message = i == rows.size() - 1 ? ResponseMessage.DONE : ResponseMessage.DATA;
            replies.add(Replies.of(signal, null, new ResponseInfo(message, null), rows.get(i)));
        }
        return replies;
    }

    /**
     * An order sent without its organization belongs to that of its first item's warehouse.
     */
    private void belongToWarehouse(OrganizationObject order, List<SalesOrderItem> items) {
        if (order.getOrganizationId() == 0 && !items.isEmpty()
                && service.table(DTOType.WAREHOUSE).get(items.getFirst().getWarehouseId()) instanceof Warehouse warehouse) {
            order.setOrganizationId(warehouse.getOrganizationId());
        }
    }

    /**
     * A reservation holds its stock while its order is active or ready for delivery and has not
     * expired.
     */
    private static boolean holdsStock(ReservationOrder order) {
        return order != null && (order.getStatus() == ReservationOrder.ReservationStatus.ACTIVE
                || order.getStatus() == ReservationOrder.ReservationStatus.READY_FOR_DELIVERY)
                && (order.getExpiration() == null || order.getExpiration().isAfter(Instant.now()));
    }

    private List<Map<DTOType, AbstractDTO>> reservationOrder(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        if (signal.getEvent() == SignalingType.Event.CREATE) {
            ReservationOrder order = (ReservationOrder) request.get(DTOType.RESERVATION_ORDER);
            List<SalesOrderItem> items = request.get(DTOType.CONTAINER) instanceof Container container
                    ? container.getDtoList().stream().map(SalesOrderItem.class::cast).toList() : List.of();
            belongToWarehouse(order, items);
            service.create(order, userId);
            for (SalesOrderItem item : items) {
                Reservation reservation = new Reservation();
                reservation.setOrganizationId(order.getOrganizationId());
                Bundle bundle = (Bundle) service.table(DTOType.BUNDLE).get(item.getBundleId());
                reservation.setTitle(bundle != null ? bundle.name() : null);
                reservation.setPrice(item.getPrice());
                reservation.setDiscount(item.getDiscount());
                reservation.setMeasurementUnitValue(item.getMeasurementUnitValue());
                reservation.setBundleId(item.getBundleId());
                reservation.setWarehouseId(item.getWarehouseId());
                reservation.setInventoryId(null);
                reservation.setReservationOrderId(order.getId());
                service.create(reservation, userId);
            }
            return List.of(Replies.ok(signal, order));
        }
        if (signal.getEvent() == SignalingType.Event.DELETE) {
            String orderId = ((ReservationOrder) request.get(DTOType.RESERVATION_ORDER)).getId();
            rows(DTOType.RESERVATION, Reservation.class).filter(r -> r.getReservationOrderId().equals(orderId))
                    .toList().forEach(r -> service.delete(r));
        }
        return service.store(userId, signal, request);
    }

    /**
     * The reservations of the reservation order the request names.
     */
    private List<Map<DTOType, AbstractDTO>> reservations(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        if (signal.getEvent() != SignalingType.Event.GET) {
            return service.store(userId, signal, request);
        }
        GetRequest get = (GetRequest) request.get(DTOType.GET_REQUEST);
        Set<Long> organizations = service.organizationsOf(userId);
        return Replies.stream(signal, rows(DTOType.RESERVATION, Reservation.class)
                .filter(r -> organizations.contains(r.getOrganizationId()) && r.getReservationOrderId().equals(get.getRid()))
                .limit(get.getLimit())
                .toList());
    }

    /**
     * Per customer: payable is the total of their orders, paid what was paid on them; in
     * containers of 20. The suppliers' statuses are ReportQueries' answer.
     */
    private List<Map<DTOType, AbstractDTO>> paymentStatus(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        GetRequest get = (GetRequest) request.get(DTOType.GET_REQUEST);
        if (signal.getEvent() == SignalingType.Event.GET && get.getRidType() == DTOType.SUPPLIER) {
            return ReportQueries.supplierPaymentStatus(service, userId, signal);
        }
        if (signal.getEvent() != SignalingType.Event.GET || get.getRidType() != DTOType.CUSTOMER) {
            return service.store(userId, signal, request);
        }
        Set<Long> organizations = service.organizationsOf(userId);
        Map<String, PaymentStatus> statuses = new LinkedHashMap<>();
        rows(DTOType.SALES_ORDER, SalesOrder.class)
                .filter(order -> order.getCustomerId() != null && organizations.contains(order.getOrganizationId()))
                .forEach(order -> {
                    PaymentStatus status = statuses.computeIfAbsent(order.getCustomerId(), id -> {
                        PaymentStatus created = new PaymentStatus();
                        created.setOwnerId(id);
                        return created;
                    });
                    status.setPayableAmount(status.getPayableAmount().add(order.getTotalAmount()));
                    status.setPaidAmount(status.getPaidAmount().add(order.getPaidAmount()));
                });
        List<Container> containers = new ArrayList<>();
        for (PaymentStatus status : statuses.values()) {
            if (containers.isEmpty() || containers.getLast().getDtoList().size() == 20) {
                containers.add(new Container());
            }
            containers.getLast().getDtoList().add(status);
        }
        List<Map<DTOType, AbstractDTO>> replies = new ArrayList<>();
        for (int i = 0; i < containers.size(); i++) {
            ResponseMessage message = i == containers.size() - 1 ? ResponseMessage.DONE : ResponseMessage.DATA;
            replies.add(Replies.of(signal, null, new ResponseInfo(message, null), containers.get(i)));
        }
        return replies.isEmpty() ? Replies.stream(signal, List.of()) : replies;
    }

    /** The latest appendable of this type on the bundle, or null. */
    @SuppressWarnings("unchecked")
    private <T extends Appendable> T latest(DTOType type, String bundleId) {
        return (T) service.table(type).values().stream()
                .filter(item -> bundleId.equals(((Appendable) item).getBundleId()))
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
    }

    private <T> Stream<T> rows(DTOType type, Class<T> kind) {
        return service.table(type).values().stream().map(kind::cast);
    }
}
