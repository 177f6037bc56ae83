/*
 * Maps each DTO kind to a 16-bit code and back. The constructor narrows the int argument to a
 * short. A static block fills a lookup map from every constant, so reverse can turn a code read
 * from the wire back into its constant.
 */
package com.zalvotor.model.dto;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

/**
 * Every kind of DTO, with its fixed 16-bit wire code. Roles store these codes, so a code never
 * changes. RESERVED, USER_BOARD, USER_PROFILE, PRICE_LIST and CALLBACK name menus, screens and
 * requests rather than classes.
 */
public enum DTOType {
    SIGNALING_TYPE(1),
    REQUEST_ID(2),
    RESPONSE_INFO(3),
    GET_REQUEST(4),
    CONTAINER(5),
    RID(6),
    DATA_CHUNK(7),
    CALLBACK(8),
    RESERVED(9),
    AUTH_DATA(10),
    USER(11),
    USER_BOARD(12),
    USER_PROFILE(13),
    ADDRESS(14),
    CONTACT(15),

    PROPERTY(20),
    ROLE(21),
    COUNTRY(22),
    CURRENCY(23),
    UNIT(24),
    CONTRACT_TYPE(25),
    GENDER(26),
    RATING(27),
    DELIVERABLE_TYPE(28),
    DELIVERABLE_TYPE_MAPPING(29),
    STATUS_TYPE(30),
    STATUS_TYPE_MAPPING(31),

    ORGANIZATION(40),
    ORG_IDENTITY(41),
    MEMBER(42),
    MEMBERSHIP(43),
    TEAM(44),
    WORKSPACE(45),
    SETTINGS(46),
    FISCAL_YEAR(47),
    DELIVERABLE(48),
    BUNDLE(49),
    CUSTOMER(50),
    SUPPLIER(51),
    SALES_ORDER(52),
    SALES_ORDER_ITEM(53),
    RESERVATION_ORDER(54),
    RESERVATION(55),
    PURCHASE_ORDER(56),
    WAREHOUSE(57),
    WAREHOUSE_STATUS(58),
    EXCHANGE_RATE(59),
    TRANSACTION_CATEGORY(60),
    TRANSACTION(61),
    PAYMENT_STATUS(62),
    SALES_REPORT(63),
    PRICE_LIST(64),
    WORK_TIME(65),
    WORK_TIME_REPORT(66),

    ATTRIBUTE(102),
    INSTANCE(103),
    COLOR(130),
    COMPONENT(131),
    COMMENT(133),
    COST(134),
    DIMENSION(135),
    PACKAGING(139),
    PRICE(140),
    STATUS_REPORT(142),
    SIZE(143),
    TAX(144),
    INVENTORY(174),
    WAREHOUSE_IN(175),
    WAREHOUSE_OUT(176),
    WEIGHT(180);

    /**
     * Filled once when the enum class initialises; if two constants ever shared a code, the later
     * one in declaration order would win here.
     */
    private static final Map<Short, DTOType> lookup = new HashMap<>();

    static {
        for (DTOType t : DTOType.values()) {
            lookup.put(t.getType(), t);
        }
    }

    private final short type;

    DTOType(int type) {
        // Narrowing keeps each value, since every code listed here is below 32768.
        this.type = (short) type;
    }

    public short getType() {
        return type;
    }

    public static DTOType reverse(short type) throws InvalidObjectException {
        DTOType dtoType = lookup.get(type);
        // Codes with no constant, such as 0 or 16, throw instead of returning null, so callers
        // never receive a null type from reverse.
        if (dtoType == null) {
            throw new InvalidObjectException(Short.toString(type));
        }
        return dtoType;
    }
}
