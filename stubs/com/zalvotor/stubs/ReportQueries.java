package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in organization server's answers for the report and work-time screens, computed from its store:
 * the sales report of a fiscal year per item and month (goods received in, goods sold out, stock and
 * price), what is owed to each supplier (goods received from it, less cash paid to it), cash
 * transactions of a fiscal year, the hours per member and month of the current year (an entry counts at
 * most 12 hours, as WorkTimeDetailView shows it), a day's work-time entries and one member's.
 */
final class ReportQueries {

    private static final long MAX_MINUTES = 720;

    private ReportQueries() {
    }

    static void register(OrganizationService service) {
        service.handle(DTOType.SALES_REPORT, (userId, signal, request) -> salesReport(service, userId, signal, request));
        service.handle(DTOType.TRANSACTION, (userId, signal, request) -> {
            FiscalYear year = (FiscalYear) request.get(DTOType.FISCAL_YEAR);
            if (signal.getEvent() != SignalingType.Event.GET || year == null || query(request).getRid() != null) {
                return service.store(userId, signal, request);
            }
            return Replies.stream(signal, since(query(request), rows(service, userId, DTOType.TRANSACTION, Transaction.class).stream()
                    .filter(tx -> year(tx.getCreatedAt()) == year.getYear()).toList()));
        });
        service.handle(DTOType.WORK_TIME_REPORT, (userId, signal, request) -> workTimeReport(service, userId, signal, request));
        service.handle(DTOType.WORK_TIME, (userId, signal, request) -> {
            GetRequest get = signal.getEvent() == SignalingType.Event.GET ? query(request) : null;
            if (get == null || get.getRid() == null || get.getRidType() != DTOType.MEMBER
                    && (get.getRidType() != DTOType.WORK_TIME || !get.getRid().matches("\\d+"))) {
                return service.store(userId, signal, request);
            }
            Predicate<WorkTime> wanted = get.getRidType() == DTOType.MEMBER
                    ? workTime -> get.getRid().equals(workTime.getMemberId())
                    : onDay(Year.now().atDay(Integer.parseInt(get.getRid())));
            return Replies.stream(signal, since(get, rows(service, userId, DTOType.WORK_TIME, WorkTime.class).stream().filter(wanted).toList()));
        });
    }

    /** The day's entries, and the day before's still open ones (a shift past midnight). */
    private static Predicate<WorkTime> onDay(LocalDate day) {
        return workTime -> {
            if (workTime.getStart() == null) {
                return false;
            }
            LocalDate started = LocalDate.ofInstant(workTime.getStart(), ZoneId.systemDefault());
            return started.equals(day) || workTime.getEnd() == null && started.equals(day.minusDays(1));
        };
    }

    /**
     * One message per item of the user's organizations: the bundle, a Container of one SalesReport per
     * month of the fiscal year with movements, its WarehouseStatus over all time and its Price.
     */
    private static List<Map<DTOType, AbstractDTO>> salesReport(OrganizationService service, long userId, SignalingType signal,
                                                                Map<DTOType, AbstractDTO> request) {
        FiscalYear fiscalYear = (FiscalYear) request.get(DTOType.FISCAL_YEAR);
        int year = fiscalYear != null ? fiscalYear.getYear() : Year.now().getValue();
        List<WarehouseIn> ins = rows(service, userId, DTOType.WAREHOUSE_IN, WarehouseIn.class);
        List<WarehouseOut> outs = rows(service, userId, DTOType.WAREHOUSE_OUT, WarehouseOut.class);
        List<Price> prices = rows(service, userId, DTOType.PRICE, Price.class);
        List<AbstractDTO[]> rows = new ArrayList<>();
        for (Bundle bundle : rows(service, userId, DTOType.BUNDLE, Bundle.class).stream().limit(query(request).getLimit()).toList()) {
            Map<Month, SalesReport> months = new EnumMap<>(Month.class);
            WarehouseStatus status = new WarehouseStatus();
            status.setBundleId(bundle.getId());
            for (WarehouseIn in : ins) {
                if (bundle.getId().equals(in.getBundleId()) && in.getMeasurementUnitValue() != null) {
                    status.setWhiUnit(status.getWhiUnit() + in.getMeasurementUnitValue());
                    if (year(in.getCreatedAt()) == year) {
                        SalesReport report = report(months, bundle, in.getCreatedAt());
                        report.setWhiUnit(report.getWhiUnit() + in.getMeasurementUnitValue());
                        report.setCost(report.getCost().add(in.getPrice()));
                        report.setWhiTax(report.getWhiTax().add(PriceCalculator.calculateTax(in.getTaxRate(), in.getPrice())));
                    }
                }
            }
            for (WarehouseOut out : outs) {
                if (bundle.getId().equals(out.getBundleId()) && out.getMeasurementUnitValue() != null) {
                    if (out.reducesInventory(bundle)) {
                        status.setWhoUnit(status.getWhoUnit() + out.getMeasurementUnitValue());
                    }
                    if (out.getReason() == WarehouseOut.Reason.SELLING && year(out.getCreatedAt()) == year) {
                        SalesReport report = report(months, bundle, out.getCreatedAt());
                        BigDecimal amount = PriceCalculator.calculatePrice(out, bundle);
                        report.setWhoUnit(report.getWhoUnit() + out.getMeasurementUnitValue());
                        report.setSalesAmount(report.getSalesAmount().add(amount));
                        report.setWhoTax(report.getWhoTax().add(PriceCalculator.calculateTax(out, amount)));
                    }
                }
            }
            Container container = new Container();
            container.getDtoList().addAll(months.values());
            Price price = prices.stream().filter(p -> bundle.getId().equals(p.getBundleId()) && p.getPrice() != null)
                    .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
            rows.add(new AbstractDTO[]{bundle, months.isEmpty() ? null : container, status, price});
        }
        return stream(signal, rows);
    }

    private static SalesReport report(Map<Month, SalesReport> months, Bundle bundle, Instant at) {
        return months.computeIfAbsent(at.atZone(ZoneId.systemDefault()).getMonth(), month -> {
            SalesReport report = new SalesReport();
            report.setBundleId(bundle.getId());
            report.setMonth(month);
            return report;
        });
    }

    /**
     * One Container of every supplier's status: payable is the cost with tax of the goods received from
     * it, paid the cash paid out to it (its base-currency amount when it has one), conversions aside.
     * SalesQueries answers PAYMENT_STATUS and hands the suppliers' request here.
     */
    static List<Map<DTOType, AbstractDTO>> supplierPaymentStatus(OrganizationService service, long userId, SignalingType signal) {
        List<WarehouseIn> ins = rows(service, userId, DTOType.WAREHOUSE_IN, WarehouseIn.class);
        List<Transaction> transactions = rows(service, userId, DTOType.TRANSACTION, Transaction.class);
        Container container = new Container();
        for (Supplier supplier : rows(service, userId, DTOType.SUPPLIER, Supplier.class)) {
            PaymentStatus status = new PaymentStatus();
            status.setOwnerId(supplier.getId());
            status.setPayableAmount(ins.stream().filter(in -> supplier.getId().equals(in.getSupplierId()))
                    .map(WarehouseIn::getTotalCost).reduce(BigDecimal.ZERO, BigDecimal::add));
            status.setPaidAmount(transactions.stream()
                    .filter(tx -> tx.getOwnerType() == Transaction.OwnerType.SUPPLIER && supplier.getId().equals(tx.getOwnerId())
                            && tx.isOutflow() && !tx.isConversion())
                    .map(tx -> tx.getExchangeAmount() != null && tx.getExchangeAmount().signum() > 0 ? tx.getExchangeAmount() : tx.getAmount())
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            container.getDtoList().add(status);
        }
        return container.getDtoList().isEmpty() ? Replies.stream(signal, List.of())
                : List.of(Replies.of(signal, null, new ResponseInfo(ResponseMessage.DONE, null), container));
    }

    /**
     * One message per member: the member and a Container of its hours per month of the current year.
     */
    private static List<Map<DTOType, AbstractDTO>> workTimeReport(OrganizationService service, long userId, SignalingType signal,
                                                                   Map<DTOType, AbstractDTO> request) {
        List<WorkTime> workTimes = rows(service, userId, DTOType.WORK_TIME, WorkTime.class);
        List<AbstractDTO[]> rows = new ArrayList<>();
        for (Member member : rows(service, userId, DTOType.MEMBER, Member.class).stream().limit(query(request).getLimit()).toList()) {
            Map<Month, WorkTimeReport> months = new EnumMap<>(Month.class);
            workTimes.stream()
                    .filter(workTime -> member.getId().equals(workTime.getMemberId()) && workTime.getStart() != null
                            && workTime.getEnd() != null && year(workTime.getStart()) == Year.now().getValue())
                    .forEach(workTime -> {
                        WorkTimeReport report = months.computeIfAbsent(workTime.getStart().atZone(ZoneId.systemDefault()).getMonth(), month -> {
                            WorkTimeReport monthly = new WorkTimeReport();
                            monthly.setMemberId(member.getId());
                            monthly.setMonth(month);
                            return monthly;
                        });
                        report.setHours(report.getHours() + hours(workTime));
                    });
            Container container = new Container();
            container.getDtoList().addAll(months.values());
            rows.add(new AbstractDTO[]{member, months.isEmpty() ? null : container});
        }
        return stream(signal, rows);
    }

    /** The hours between clock-in and clock-out, at most 12. */
    private static double hours(WorkTime workTime) {
        return Math.min(Duration.between(workTime.getStart(), workTime.getEnd()).toMinutes(), MAX_MINUTES) / 60d;
    }

    private static GetRequest query(Map<DTOType, AbstractDTO> request) {
        return (GetRequest) Objects.requireNonNullElse(request.get(DTOType.GET_REQUEST), new GetRequest(0, 180, null));
    }

    private static int year(Instant instant) {
        return instant.atZone(ZoneId.systemDefault()).getYear();
    }

    /** The stored items of the type that belong to the user's organizations. */
    private static <T extends OrganizationObject> List<T> rows(OrganizationService service, long userId, DTOType type, Class<T> kind) {
        Set<Long> organizations = service.organizationsOf(userId);
        return service.table(type).values().stream().map(kind::cast)
                .filter(row -> organizations.contains(row.getOrganizationId())).toList();
    }

    /** Items updated after the request's time, oldest first, up to its limit. */
    private static <T extends DTOWithId> List<T> since(GetRequest request, List<T> items) {
        return items.stream().filter(item -> item.getUpdatedAt() > request.getTimestamp())
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt)).limit(request.getLimit()).toList();
    }

    /** One message per row of DTOs, the last marked DONE; with no rows a single END_OF_STREAM. */
    private static List<Map<DTOType, AbstractDTO>> stream(SignalingType signal, List<AbstractDTO[]> rows) {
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
}
