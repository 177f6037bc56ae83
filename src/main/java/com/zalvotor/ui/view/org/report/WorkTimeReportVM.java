/*
 * Keeps the work-time reports shown by the report table, keyed by member id with one EnumMap per
 * member, so each member holds at most one report per month. Rows come from org()'s member list.
 * Selection and creation are not supported here: both selection methods return null and create
 * does nothing.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;

public class WorkTimeReportVM implements ViewModel, DTOListVM<Member> {

    /**
     * The view fills this as responses arrive. A key with an empty EnumMap means the member was
     * received without reports, while a missing key shows as empty cells.
     */
    private final Map<String, EnumMap<Month, WorkTimeReport>> workTimeReportMap = new HashMap<>();

    public Map<String, EnumMap<Month, WorkTimeReport>> getWorkTimeReportMap() {
        return workTimeReportMap;
    }

    @Override
    public void initializeData() {
    }

    @Override
    public ObservableList<Member> getDataList() {
        return org().getMemberList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WORK_TIME_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Member getSelectedItem() {
        return null;
    }

    @Override
    public Member updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Member> callback) {
        //do nothing
    }

    @Override
    public void clearFormData() {
        // Only the reports are dropped. The member list from getDataList is left as it is.
        workTimeReportMap.clear();
    }
}
