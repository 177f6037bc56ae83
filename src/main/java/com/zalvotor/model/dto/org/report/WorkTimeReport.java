/*
 * Carries one member's worked hours for a calendar month as an object that writes itself into a
 * ByteBuffer and reads itself back. serialize writes the inherited part first, then member id,
 * hours and a one-byte month. parse must read the same fields in that same order. equals and
 * hashCode compare member id, hours and month.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.time.Month;
import java.util.Objects;

/**
 * The hours a member worked in one month.
 */
public class WorkTimeReport extends AbstractDTO {

    private String memberId;
    private double hours;
    private Month month;

    public WorkTimeReport() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WORK_TIME_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(memberId);
        dataLength += buffer.putDouble(hours);
        // Month.getValue gives 1 to 12, so 0 is free to mark a missing month; for example MARCH
        // goes out as 3 and null goes out as 0.
        dataLength += buffer.put8bits((short) (month != null ? month.getValue() : 0));
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        memberId = buffer.getString();
        hours = buffer.getDouble();
        short monthValue = buffer.get8bits();
        // Reverses the encoding: 0 becomes null and 1 to 12 map back to their Month, while any
        // other value makes Month.of throw a DateTimeException.
        month = monthValue != 0 ? Month.of(monthValue) : null;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkTimeReport that = (WorkTimeReport) o;
        return Objects.equals(memberId, that.memberId) &&
                Double.compare(hours, that.hours) == 0 &&
                month == that.month;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberId, hours, month);
    }
}
