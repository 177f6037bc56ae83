package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in organization server's answers for the catalogue screens (price list, stocktakes, goods in and out by warehouse,
 * purchase order numbers), computed from its store.
 */
final class CatalogueQueries {

    /** Prices and packagings per price-list message. */
    private static final int PRICE_LIST_CHUNK = 20;

    private CatalogueQueries() {
    }

    static void register(OrganizationService service) {
        service.handle(DTOType.PRICE_LIST, (userId, signal, request) -> priceList(service, userId, signal));
        for (DTOType type : List.of(DTOType.INVENTORY, DTOType.WAREHOUSE_IN, DTOType.WAREHOUSE_OUT)) {
            service.handle(type, (userId, signal, request) -> stock(service, userId, signal, request));
        }
        service.handle(DTOType.PURCHASE_ORDER, (userId, signal, request) -> {
            // A new purchase order gets the next number of its organization.
            if (signal.getEvent() == SignalingType.Event.CREATE && request.get(DTOType.PURCHASE_ORDER) instanceof PurchaseOrder order) {
                order.setOrderNumber(1 + rows(service, userId, DTOType.PURCHASE_ORDER).stream()
                        .map(row -> (PurchaseOrder) row)
                        .filter(other -> other.getOrganizationId() == order.getOrganizationId() && other.getOrderNumber() != null)
                        .mapToInt(PurchaseOrder::getOrderNumber).max().orElse(0));
            }
            return service.store(userId, signal, request);
        });
    }

    /**
     * The prices and packagings of the user's organizations, in containers.
     */
    private static List<Map<DTOType, AbstractDTO>> priceList(OrganizationService service, long userId, SignalingType signal) {
        List<DTOWithId> rows = new ArrayList<>(rows(service, userId, DTOType.PRICE));
        rows.addAll(rows(service, userId, DTOType.PACKAGING));
        List<Container> containers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i += PRICE_LIST_CHUNK) {
            Container container = new Container();
            container.getDtoList().addAll(rows.subList(i, Math.min(rows.size(), i + PRICE_LIST_CHUNK)));
            containers.add(container);
        }
        return Replies.stream(signal, containers);
    }

    /**
     * Stocktakes, goods in and goods out: a GET with a warehouse's rid answers that warehouse's
     * items, the rest is the store's; each stocktake carries the sums of the goods in and out
     * recorded against it (returns count against the goods out).
     */
    private static List<Map<DTOType, AbstractDTO>> stock(OrganizationService service, long userId, SignalingType signal,
                                                         Map<DTOType, AbstractDTO> request) throws Exception {
        GetRequest get = (GetRequest) request.get(DTOType.GET_REQUEST);
        List<Map<DTOType, AbstractDTO>> replies = signal.getEvent() == SignalingType.Event.GET && get.getRidType() == DTOType.WAREHOUSE
                ? Replies.stream(signal, rows(service, userId, signal.getTarget()).stream()
                        .filter(row -> get.getRid().equals(warehouseOf(row)))
                        .filter(row -> row.getUpdatedAt() > get.getTimestamp())
                        .limit(get.getLimit())
                        .toList())
                : service.store(userId, signal, request);
        for (Map<DTOType, AbstractDTO> reply : replies) {
            if (reply.get(DTOType.INVENTORY) instanceof Inventory inventory) {
                inventory.setWhiSum(rows(service, userId, DTOType.WAREHOUSE_IN).stream()
                        .map(row -> (WarehouseIn) row)
                        .filter(whi -> inventory.getId().equals(whi.getInventoryId()))
                        .mapToDouble(whi -> quantity(whi.getMeasurementUnitValue())).sum());
                inventory.setWhoSum(rows(service, userId, DTOType.WAREHOUSE_OUT).stream()
                        .map(row -> (WarehouseOut) row)
                        .filter(who -> inventory.getId().equals(who.getInventoryId()))
                        .mapToDouble(who -> (who.getReason() == WarehouseOut.Reason.RETURN ? -1 : 1) * quantity(who.getMeasurementUnitValue()))
                        .sum());
            }
        }
        return replies;
    }

    /**
     * The stored items of the user's organizations, oldest first.
     */
    private static List<DTOWithId> rows(OrganizationService service, long userId, DTOType type) {
        Set<Long> organizations = service.organizationsOf(userId);
        return service.table(type).values().stream()
                .filter(row -> row instanceof OrganizationObject object && organizations.contains(object.getOrganizationId()))
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt))
                .toList();
    }

    private static String warehouseOf(DTOWithId row) {
        return switch (row) {
            case Inventory inventory -> inventory.getWarehouseId();
            case WarehouseIn whi -> whi.getWarehouseId();
            case WarehouseOut who -> who.getWarehouseId();
            default -> null;
        };
    }

    private static double quantity(Double value) {
        return value != null ? value : 0d;
    }
}
