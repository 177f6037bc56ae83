/*
 * Round-trips a message through DTOFactory.getDTOs. The first test serializes, into one buffer, a
 * signal, a member with a null field, and a container of two equal sales items plus an RID. A
 * request id follows them. All of it is read back from an exact-length copy and compared field by
 * field. The second test feeds a type code of 9999, which the test expects to be refused with
 * InvalidObjectException.
 */
package com.zalvotor.model.dto;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.util.ByteBuffer;
import org.junit.jupiter.api.Test;

import java.io.InvalidObjectException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DTOFactoryTest {

    /** Builds the message as NetworkManager.serializeAndSend does and reads it back. */
    @Test
    void messageComesBackFieldByField() throws Exception {
        Member member = new Member();
        member.setId("#42:7");
        member.setCreatedAt(Instant.ofEpochMilli(1_700_000_000_123L));
        member.setCreatedBy(10001);
        member.setUpdatedAt(1_700_000_000_456L);
        member.setOrganizationId(3);
        member.setFirstName("Ada");
        member.setLastName("Lovelace");
        // A null string must come back as null, which assertNull checks after the read.
        member.setTelNumber(null);
        member.setUserId(10001L);
        member.setWorkingHoursPerDay(7.5);

        Container container = new Container();
        for (int i = 0; i < 2; i++) {
            SalesOrderItem item = new SalesOrderItem();
            item.setBundleId("#49:1");
            item.setWarehouseId("#57:2");
            item.setPrice(BigDecimal.valueOf(12.5));
            item.setDiscount(BigDecimal.valueOf(0.5));
            item.setMeasurementUnitValue(3.0);
            container.getDtoList().add(item);
        }
        container.getDtoList().add(new RID("#49:9"));

        // LinkedHashMap keeps insertion order, so the signal is written first, then the member,
        // then the container.
        Map<DTOType, AbstractDTO> message = new LinkedHashMap<>();
        message.put(DTOType.SIGNALING_TYPE, new SignalingType(SignalingType.Event.CREATE, SignalingType.Tag.ORG, DTOType.MEMBER));
        message.put(DTOType.MEMBER, member);
        message.put(DTOType.CONTAINER, container);
        // The capacity must exceed the serialized size, since ByteBuffer never grows and throws
        // once it runs past its array.
        ByteBuffer buffer = new ByteBuffer(1212);
        for (AbstractDTO dto : message.values()) {
            dto.serialize(buffer);
        }
        // The request id is written after the map's DTOs and is read back under
        // DTOType.REQUEST_ID.
        new RequestID(77).serialize(buffer);
        byte[] raw = new byte[buffer.getPosition()];
        // Copies only the written bytes, so the reading ByteBuffer's array length, which
        // hasRemaining compares against, ends where the message ends.
        System.arraycopy(buffer.getBuffer(), 0, raw, 0, raw.length);

        Map<DTOType, AbstractDTO> read = DTOFactory.getDTOs(new ByteBuffer(raw));

        SignalingType signal = (SignalingType) read.get(DTOType.SIGNALING_TYPE);
        assertEquals(SignalingType.Event.CREATE, signal.getEvent());
        assertEquals(SignalingType.Tag.ORG, signal.getTag());
        assertEquals(DTOType.MEMBER, signal.getTarget());
        Member back = (Member) read.get(DTOType.MEMBER);
        assertEquals(member, back);
        assertNull(back.getTelNumber());
        assertEquals(member.getCreatedAt(), back.getCreatedAt());
        assertEquals(10001, back.getCreatedBy());
        assertEquals(1_700_000_000_456L, back.getUpdatedAt());
        assertEquals(3L, back.getOrganizationId());
        // The two equal items and the RID must come back in the same order, since lists compare
        // element by element.
        assertEquals(container.getDtoList(), ((Container) read.get(DTOType.CONTAINER)).getDtoList());
        assertEquals(77, ((RequestID) read.get(DTOType.REQUEST_ID)).getRequestId());
    }

    @Test
    void unknownTypeCodeIsRefused() {
        ByteBuffer buffer = new ByteBuffer(4);
        buffer.put16bits((short) 9999);
        buffer.put16bits((short) 0);
        // getBuffer returns the array with the cursor at its end, so a new ByteBuffer over it
        // starts reading at 0.
        assertThrows(InvalidObjectException.class, () -> DTOFactory.getDTOs(new ByteBuffer(buffer.getBuffer())));
    }
}
