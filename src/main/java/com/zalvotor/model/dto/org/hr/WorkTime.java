/*
 * Records a work period for a member: a day-of-year number and a start and an end instant, written
 * after the OrganizationObject base fields. Instants are written as epoch milliseconds in
 * variable-length integers, with a missing instant written as 0, and parse turns 0 back into null.
 * Equality and hash take in the id and all four fields.
 */
package com.zalvotor.model.dto.org.hr;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.time.Instant;
import java.util.Objects;

public class WorkTime extends OrganizationObject {

    private int dayOfYear;
    private Instant start;
    private Instant end;
    private String memberId;

    public WorkTime() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WORK_TIME;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(dayOfYear);
        // Because 0 stands for absent, an instant exactly at the epoch reads back as null.
        dataLength += buffer.putVarInt(start != null ? start.toEpochMilli() : 0L);
        dataLength += buffer.putVarInt(end != null ? end.toEpochMilli() : 0L);
        dataLength += buffer.putString(memberId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // The variable-length value is read as a long and narrowed to int for the day number.
        dayOfYear = (int) buffer.getVarInt();
        long startMillis = buffer.getVarInt();
        start = startMillis != 0L ? Instant.ofEpochMilli(startMillis) : null;
        long endMillis = buffer.getVarInt();
        end = endMillis != 0L ? Instant.ofEpochMilli(endMillis) : null;
        memberId = buffer.getString();
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public void setDayOfYear(int dayOfYear) {
        this.dayOfYear = dayOfYear;
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    /**
     * Null while the entry is open.
     */
    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkTime that = (WorkTime) o;
        return Objects.equals(getId(), that.getId()) &&
                dayOfYear == that.dayOfYear &&
                Objects.equals(start, that.start) &&
                Objects.equals(end, that.end) &&
                Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), dayOfYear, start, end, memberId);
    }
}
