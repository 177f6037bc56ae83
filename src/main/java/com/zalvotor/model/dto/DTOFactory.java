/*
 * Turns the bytes of a message into DTO objects. getDTOs loops while the buffer has bytes left and
 * calls parseOne for each DTO. parseOne reads the 16-bit type code, maps it through
 * DTOType.reverse and builds an empty instance with create. It then rewinds so that instance
 * parses its own header and payload. Container.parse calls parseOne for each nested DTO, so nested
 * and top-level DTOs follow the same framing.
 */
package com.zalvotor.model.dto;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.model.dto.org.appendable.Comment;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.Dimension;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Size;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the DTOs of a message, one after another until the buffer ends. A message holds at most
 * one DTO per type; an unknown type code refuses the whole message.
 */
public class DTOFactory {

    /**
     * Returns an empty map for an empty buffer; any parse error propagates, and the DTOs read so
     * far are lost with it.
     */
    public static Map<DTOType, AbstractDTO> getDTOs(ByteBuffer buffer) throws Exception {
        // EnumMap keeps entries in the declaration order of DTOType, not in the order the DTOs
        // arrived.
        Map<DTOType, AbstractDTO> dtoMap = new EnumMap<>(DTOType.class);
        while (buffer.hasRemaining()) {
            AbstractDTO dto = parseOne(buffer);
            // put replaces an earlier DTO of the same type, so with two ADDRESS DTOs only the
            // later one is returned; repeated items have to travel in a Container.
            dtoMap.put(dto.getType(), dto);
        }
        return dtoMap;
    }

    /**
     * Parses the DTO at the buffer's position and leaves the position right behind it, whatever
     * the DTO itself read.
     */
    public static AbstractDTO parseOne(ByteBuffer buffer) throws Exception {
        int start = buffer.getPosition();
        // Peeks at the header: the type code picks the class, and the 16-bit length is kept for
        // the skip below. An unknown code throws InvalidObjectException from reverse before
        // anything is created.
        AbstractDTO dto = create(DTOType.reverse((short) buffer.get16bits()));
        int length = buffer.get16bits();
        // Rewinds to the start because each DTO's parse begins by reading the header itself
        // through AbstractDTO.parse.
        buffer.setPosition(start);
        dto.parse(buffer);
        // Jumps past the 4-byte header plus the declared payload length, however far parse moved.
        // Example: a DTO at position 10 with length 20 leaves the buffer at 34. A class that reads
        // fewer bytes than the payload holds therefore does not shift the start of the next DTO.
        buffer.setPosition(start + 4 + length);
        return dto;
    }

    public static AbstractDTO create(DTOType type) throws InvalidObjectException {
        // Each case returns a new, empty instance for parse to fill. CALLBACK, RESERVED,
        // USER_BOARD, USER_PROFILE and PRICE_LIST exist in DTOType but have no case here. They
        // reach the default branch and throw with the type's name, just like a code reverse cannot
        // map.
        return switch (type) {
            case SIGNALING_TYPE -> new SignalingType();
            case REQUEST_ID -> new RequestID();
            case RESPONSE_INFO -> new ResponseInfo();
            case GET_REQUEST -> new GetRequest();
            case CONTAINER -> new Container();
            case RID -> new RID();
            case DATA_CHUNK -> new DataChunk();
            case AUTH_DATA -> new AuthData();
            case USER -> new User();
            case ADDRESS -> new Address();
            case CONTACT -> new Contact();
            case PROPERTY -> new Property();
            case ROLE -> new Role();
            case COUNTRY -> new Country();
            case CURRENCY -> new Currency();
            case UNIT -> new MeasurementUnit();
            case CONTRACT_TYPE -> new ContractType();
            case GENDER -> new Gender();
            case RATING -> new Rating();
            case DELIVERABLE_TYPE -> new DeliverableType();
            case DELIVERABLE_TYPE_MAPPING -> new DeliverableTypeMapping();
            case STATUS_TYPE -> new StatusType();
            case STATUS_TYPE_MAPPING -> new StatusTypeMapping();
            case ORGANIZATION -> new Organization();
            case ORG_IDENTITY -> new OrgIdentity();
            case MEMBER -> new Member();
            case MEMBERSHIP -> new Membership();
            case TEAM -> new Team();
            case WORKSPACE -> new Workspace();
            case SETTINGS -> new Settings();
            case FISCAL_YEAR -> new FiscalYear();
            case DELIVERABLE -> new Deliverable();
            case BUNDLE -> new Bundle();
            case CUSTOMER -> new Customer();
            case SUPPLIER -> new Supplier();
            case SALES_ORDER -> new SalesOrder();
            case SALES_ORDER_ITEM -> new SalesOrderItem();
            case RESERVATION_ORDER -> new ReservationOrder();
            case RESERVATION -> new Reservation();
            case PURCHASE_ORDER -> new PurchaseOrder();
            case WAREHOUSE -> new Warehouse();
            case WAREHOUSE_STATUS -> new WarehouseStatus();
            case EXCHANGE_RATE -> new ExchangeRate();
            case TRANSACTION_CATEGORY -> new TransactionCategory();
            case TRANSACTION -> new Transaction();
            case PAYMENT_STATUS -> new PaymentStatus();
            case SALES_REPORT -> new SalesReport();
            case WORK_TIME -> new WorkTime();
            case WORK_TIME_REPORT -> new WorkTimeReport();
            case ATTRIBUTE -> new Attribute();
            case INSTANCE -> new Instance();
            case COLOR -> new Color();
            case COMPONENT -> new Component();
            case COMMENT -> new Comment();
            case COST -> new Cost();
            case DIMENSION -> new Dimension();
            case PACKAGING -> new Packaging();
            case PRICE -> new Price();
            case SIZE -> new Size();
            case STATUS_REPORT -> new StatusReport();
            case TAX -> new Tax();
            case INVENTORY -> new Inventory();
            case WAREHOUSE_IN -> new WarehouseIn();
            case WAREHOUSE_OUT -> new WarehouseOut();
            case WEIGHT -> new Weight();
            default -> throw new InvalidObjectException(type.name());
        };
    }
}
