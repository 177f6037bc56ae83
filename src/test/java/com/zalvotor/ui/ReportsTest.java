/*
 * Builds a fresh organization through openNewOrganization, then creates its data directly with
 * stored: one item with a list price of 9, two sales of 2 units at 8, a Rent category and the
 * members grace and alan. The tests then check the supplier, transaction, sales report, work time
 * and work time report screens against that data, with the helpers here reading table cells,
 * firing double clicks and finding the written CSV files. Order matters and mixes the two groups:
 * the rule tests at Order 3 and 6 call query straight on the organization, and the one at 6 stores
 * grace's work times that the report at 7 shows. user.home is redirected to a temporary folder for
 * the whole class, so downloads land there.
 */
package com.zalvotor.ui;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.MvvmFX;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.event.Event;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Suppliers, cash transactions, the sales report and work time, in a new organization whose
 * item, sales and staff are created through the network module.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportsTest {

    /**
     * The nanoTime suffix keeps the name distinct from organizations created earlier on the same
     * store, because openNewOrganization and the tests look organizations up by name.
     */
    private static final String ORGANIZATION = "Report Traders " + System.nanoTime();
    /**
     * The current month and year, fixed when the class loads; the report and chart checks look at
     * these.
     */
    private static final Month MONTH = LocalDate.now().getMonth();
    private static final int YEAR = Year.now().getValue();

    /**
     * Set up once in start and shared by every test.
     */
    private static Organization organization;
    private static Bundle item;
    private static TransactionCategory rent;
    private static Member grace;
    private static Member alan;
    private static String userHome;

    @BeforeAll
    static void start() throws Exception {
        // Signs in if needed and opens the new organization in the main window.
        organization = openNewOrganization(ORGANIZATION);

        item = new Bundle();
        item.setShortCode("REP");
        item.setTitle("Report pen");
        // Replaced by the stored copy from the reply, which carries the id the price, sales and
        // deliveries refer to.
        item = stored(item, SignalingType.Tag.ORG, organization.getHostAddress());
        Price price = new Price();
        price.setBundleId(item.getId());
        price.setPrice(new BigDecimal("9"));
        // List price 9; together with 6 units left it gives the stock value of at least 54 checked
        // in the sales report.
        stored(price, SignalingType.Tag.ORG, organization.getHostAddress());
        // Two sales of 2 units at 8 with 10% tax: 4 units out, 32 in sales and 3.2 in tax, as the
        // rule test asserts.
        for (int i = 0; i < 2; i++) {
            WarehouseOut sale = new WarehouseOut();
            sale.setBundleId(item.getId());
            sale.setMeasurementUnitValue(2);
            sale.setPrice(new BigDecimal("8"));
            sale.setDiscount(BigDecimal.ZERO);
            sale.setTaxRate(10d);
            sale.setReason(WarehouseOut.Reason.SELLING);
            stored(sale, SignalingType.Tag.ORG, organization.getHostAddress());
        }
        rent = new TransactionCategory();
        rent.setName("Rent");
        // The stored category is kept for its id, which the transaction test sets on new entries
        // and filters by.
        rent = stored(rent, SignalingType.Tag.ORG, organization.getHostAddress());
        grace = stored(member("Grace", "Hopper"), SignalingType.Tag.ORG, organization.getHostAddress());
        alan = stored(member("Alan", "Turing"), SignalingType.Tag.ORG, organization.getHostAddress());
        // Adds the stored category and members to the org module's lists; the transaction test
        // sets rent as the category combo value, and the work time tests look up alan and grace by
        // id.
        fx(() -> {
            context().getOrgModule().getTransactionCategoryList().add(rent);
            context().getOrgModule().getMemberList().addAll(grace, alan);
            return null;
        });
        // The old home is kept so restoreHome can put it back.
        userHome = System.getProperty("user.home");
        // Downloads write under user.home/Zalvotor/Report, so they go to this temporary folder and
        // csv finds only this run's files.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @AfterAll
    static void restoreHome() throws Exception {
        // Restores the home saved in start, including after the failing-download test changed it
        // again.
        System.setProperty("user.home", userHome);
        closeDialogs();
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    @Order(1)
    void maintainSuppliersAndSeeWhatEachDeliveredAndIsOwed() throws Exception {
        // The supplier is made through the screen; its delivery and payment are then stored
        // directly.
        choose(DTOType.SUPPLIER);
        form("name", "Ink Works");
        pressWhenReady("toolBar", "Create");
        Supplier ink = waitFor("supplier", () -> context().getOrgModule().getSupplierList().stream()
                .filter(supplier -> "Ink Works".equals(supplier.getName())).findFirst().orElse(null));
        // 10 units costing 50 in total at 10% tax, so 55 is owed, the same 50 and 5 the sales
        // report counts as cost and tax.
        WarehouseIn delivery = new WarehouseIn();
        delivery.setBundleId(item.getId());
        delivery.setSupplierId(ink.getId());
        delivery.setMeasurementUnitValue(10d);
        delivery.setPrice(new BigDecimal("50"));
        delivery.setTaxRate(10d);
        stored(delivery, SignalingType.Tag.ORG, organization.getHostAddress());
        // A payment of 20 to the supplier, linked by owner id and type SUPPLIER.
        Transaction payment = new Transaction();
        payment.setAmount(new BigDecimal("20"));
        payment.setOwnerId(ink.getId());
        payment.setOwnerType(Transaction.OwnerType.SUPPLIER);
        stored(payment, SignalingType.Tag.ORG, organization.getHostAddress());

        // Refresh makes the table reload the delivery and payment stored outside the screen.
        pressWhenReady("toolBar", "Refresh");
        waitUntil("balance", () -> {
            TableView<Supplier> table = node("itemTable");
            int row = table.getItems().indexOf(ink);
            // The fourth column holds the balance: 20 paid minus 55 owed gives -35.00.
            return row >= 0 && "-35.00".equals(CurrencyUtil.format((BigDecimal) table.getColumns().get(3).getCellData(row)));
        });
        // Opens the supplier's purchases; the single delivery shows 55.00 in total and 20.00 paid.
        doubleClick("itemTable", (Supplier supplier) -> ink.getId().equals(supplier.getId()));
        waitUntil("deliveries", () -> node("purchaseOrder") != null && ((TableView<?>) node("itemTable")).getItems().size() == 1);
        assertEquals("55.00", fx(() -> ((Label) node("totalAmount")).getText()));
        assertEquals("20.00", fx(() -> ((Label) node("paidAmount")).getText()));
    }

    @Test
    @Order(2)
    void recordCashTransactionsInAndOutWithCategories() throws Exception {
        choose(DTOType.TRANSACTION);
        // The 120 entry is an outflow and the 300 entry an inflow, since inflow is ticked only for
        // "300".
        for (String amount : List.of("120", "300")) {
            fx(() -> {
                type(window("ZalvoTor"), "amount", amount);
                ((ComboBox<TransactionCategory>) node("category")).setValue(rent);
                ((CheckBox) node("inflow")).setSelected("300".equals(amount));
                return null;
            });
            pressWhenReady("toolBar", "Create");
            // Waits for the first create to finish before the form is filled again.
            idle();
        }
        // Table taken once; the same TableView object is then read inside the wait.
        TableView<Transaction> table = fx(() -> node("itemTable"));
        waitUntil("in and out listed", () -> table.getItems().stream().filter(tx -> rent.getId().equals(tx.getCategoryId()))
                .map(tx -> tx.isInflow() + " " + tx.getAmount().intValue()).toList().containsAll(List.of("false 120", "true 300")));
        // At least one entry's creation time, taken in the system time zone, falls in the current
        // year.
        assertTrue(fx(() -> table.getItems().stream().anyMatch(tx -> tx.getCreatedAt().atZone(ZoneId.systemDefault()).getYear() == YEAR)));
    }

    @Test
    @Order(4)
    void seeTheYearsAndAMonthsSalesReportWithChartsAndExportIt() throws Exception {
        choose(DTOType.SALES_REPORT);
        fx(() -> {
            ((ComboBox<Integer>) node("reportYear")).getSelectionModel().select(Integer.valueOf(YEAR));
            return null;
        });
        TableView<Bundle> table = fx(() -> node("salesReportTable"));
        waitUntil("item in the report", () -> table.getItems().contains(item) && !context().getUiModule().processingProperty().get());
        // Then picks the current month, which the charts and totals use.
        fx(() -> {
            ((ComboBox<Month>) node("month")).getSelectionModel().select(MONTH);
            return null;
        });
        int row = fx(() -> table.getItems().indexOf(item));
        // Month columns start at index 2, January to December, so the current month's is 2 +
        // ordinal.
        TableColumn<Bundle, ?> month = fx(() -> table.getColumns().get(2 + MONTH.ordinal()));
        // In the month's sub-columns, the second shows the 50.00 cost of goods in and the fourth
        // the 32.00 of the two sales (4 × 8).
        assertEquals("50.00", fx(() -> CurrencyUtil.format((BigDecimal) month.getColumns().get(1).getCellData(row))));
        assertEquals("32.00", fx(() -> CurrencyUtil.format((BigDecimal) month.getColumns().get(3).getCellData(row))));
        // Compared by the start of the cell's toString, so 6.0 with any further digits passes.
        assertTrue(fx(() -> table.getColumns().get(15).getCellData(row).toString().startsWith("6.0")));
        // Totals read from labels on the FX thread; sales are at least 32, gross profit must equal
        // sales minus cost exactly, stock value at least 6 × 9 = 54, and credit below zero.
        fx(() -> {
            BigDecimal sales = parse("totalSalesAmount");
            assertTrue(sales.compareTo(new BigDecimal("32")) >= 0);
            assertEquals(0, sales.subtract(parse("totalCost")).compareTo(parse("grossProfit")));
            assertTrue(parse("totalStockValue").compareTo(new BigDecimal("54")) >= 0);
            assertTrue(parse("credit").signum() < 0);
            return null;
        });
        // The charts label points with the short English month name.
        String label = MONTH.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        waitUntil("charts drawn", () -> {
            LineChart<String, Number> chart = node("lineChart");
            PieChart pie = node("pieChart");
            // The second and third line series need a point for this month, and the pie needs the
            // slice Rent (out) from the 120 outflow.
            return chart.getData().get(1).getData().stream().anyMatch(point -> label.equals(point.getXValue()))
                    && chart.getData().get(2).getData().stream().anyMatch(point -> label.equals(point.getXValue()))
                    && pie.getData().stream().anyMatch(slice -> slice.getName().equals("Rent (out)"));
        });

        // Waits for an enabled Download and presses it; csv then waits for the file to appear.
        pressWhenReady("toolBar", "Download");
        // The item's row starts with its short code and title.
        String csv = Files.readString(csv("sales-report"));
        assertTrue(csv.contains("REP,Report pen"), csv);
        closeDialogs();
    }

    @Test
    @Order(5)
    void clockAMemberInAndOut() throws Exception {
        choose(DTOType.WORK_TIME);
        // Clocks in with the coming button, then waits until the form hides memberBox again before
        // scanning a second time for clocking out.
        scan(alan);
        pressWhenReady("memberBox", MvvmFX.i18n("WorkTimeView.comingButton"));
        // The open record is alan's entry with no end yet.
        WorkTime open = waitFor("clocked in", () -> context().getOrgModule().getWorkTimeList().stream()
                .filter(workTime -> alan.getId().equals(workTime.getMemberId()) && workTime.getEnd() == null).findFirst().orElse(null));
        waitUntil("form reset", () -> !node("memberBox").isVisible());
        scan(alan);
        pressWhenReady("memberBox", MvvmFX.i18n("WorkTimeView.goingButton"));
        waitUntil("clocked out", () -> ((Label) node("status")).getText() != null
                && ((Label) node("status")).getText().startsWith(MvvmFX.i18n("WorkTimeView.goingButton")));
        // Fetched back through the network module by member; the first reply's work time must be
        // the same record, now with an end.
        WorkTime closed = (WorkTime) query(DTOType.WORK_TIME, new GetRequest(0, 180, alan.getId(), DTOType.MEMBER)).getFirst().get(DTOType.WORK_TIME);
        assertEquals(open.getId(), closed.getId());
        assertNotNull(closed.getEnd());
    }

    @Test
    @Order(7)
    void seeTheMonthsWorkingHoursOneMembersEntriesAndExportThem() throws Exception {
        choose(DTOType.WORK_TIME_REPORT);
        pressWhenReady("toolBar", "Refresh");
        TableView<Member> table = fx(() -> node("reportTable"));
        // The first sub-column of the current month's group, counting month groups from index 1.
        TableColumn<Member, ?> hours = fx(() -> table.getColumns().get(1 + MONTH.ordinal()).getColumns().get(0));
        // Read from the rendered cells rather than the data, so the text must show 3.5 h, the 1.5
        // and 2 hours stored by the rule test at Order 6.
        waitUntil("hours of the month on screen", () -> table.lookupAll(".table-cell").stream()
                .anyMatch(node -> node instanceof TableCell<?, ?> cell && cell.getTableColumn() == hours
                        && grace.equals(cell.getTableRow().getItem()) && "3.5 h".equals(cell.getText())));
        pressWhenReady("toolBar", "Download");
        assertTrue(Files.readString(csv("work-time-report")).contains("Grace"));
        closeDialogs();
        // A file named Report where the folder should be: the export cannot be written.
        Path home = Files.createTempDirectory("home");
        // Creates Zalvotor as a folder and Report inside it as a file, so the export has no folder
        // to write into.
        Files.createFile(Files.createDirectories(home.resolve("Zalvotor")).resolve("Report"));
        System.setProperty("user.home", home.toString());
        // The same download must now fail, and the dialog header says so.
        pressWhenReady("toolBar", "Download");
        assertEquals("Download failed!", waitFor("download dialog", () -> Window.getWindows().stream()
                .filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
                .map(window -> ((DialogPane) window.getScene().getRoot()).getHeaderText()).findFirst().orElse(null)));
        closeDialogs();

        // Opens grace's entries; she has exactly the two stored by the rule test.
        doubleClick("reportTable", (Member member) -> grace.getId().equals(member.getId()));
        waitUntil("entries of the member", () -> node("itemTable") instanceof TableView<?> entries && entries.getItems().size() == 2);
        // The first entry's fourth column shows 1.5 for the 90 minutes from 08:00 to 09:30.
        assertEquals("1.5", fx(() -> ((TableView<?>) node("itemTable")).getColumns().get(3).getCellData(0)));
    }

    // ----------------------------------------------------------------------------------- rules

    @Test
    @Order(3)
    void theSalesReportSumsAMonthsGoodsInAndSalesPerItem() throws Exception {
        // Finds the reply whose BUNDLE is the item; the FiscalYear extra picks the year.
        Map<DTOType, AbstractDTO> row = query(DTOType.SALES_REPORT, new GetRequest(0, 180, null), new FiscalYear(YEAR)).stream()
                .filter(message -> item.equals(message.get(DTOType.BUNDLE))).findFirst().orElseThrow();
        // The container's first report is this month's, since every record was made this month.
        SalesReport report = (SalesReport) ((Container) row.get(DTOType.CONTAINER)).getDtoList().getFirst();
        assertEquals(MONTH, report.getMonth());
        // 10 units came in by the supplier's delivery and 4 went out by the two sales of 2.
        assertEquals(10, report.getWhiUnit());
        assertEquals(4, report.getWhoUnit());
        // Cost 50 and tax 5 come from the delivery; sales 32 and tax 3.2 from the two sales at 8
        // with 10%.
        assertEquals(0, new BigDecimal("50").compareTo(report.getCost()));
        assertEquals(0, new BigDecimal("5").compareTo(report.getWhiTax()));
        assertEquals(0, new BigDecimal("32").compareTo(report.getSalesAmount()));
        assertEquals(0, new BigDecimal("3.2").compareTo(report.getWhoTax()));
        // 10 in minus 4 out leaves 6.
        assertEquals(6, ((WarehouseStatus) row.get(DTOType.WAREHOUSE_STATUS)).remainingUnits());
        assertEquals(0, new BigDecimal("9").compareTo(((Price) row.get(DTOType.PRICE)).getPrice()));
        // For the year before, each reply for the item has no container, because nothing was
        // recorded then.
        assertTrue(query(DTOType.SALES_REPORT, new GetRequest(0, 180, null), new FiscalYear(YEAR - 1)).stream()
                .filter(message -> item.equals(message.get(DTOType.BUNDLE))).allMatch(message -> message.get(DTOType.CONTAINER) == null));
    }

    @Test
    @Order(6)
    void theHoursAreTheTimeBetweenClockInAndClockOutSummedOverTheMonth() throws Exception {
        // Starts on the first of the month so every entry falls in the current month.
        ZonedDateTime day = LocalDate.now().withDayOfMonth(1).atTime(8, 0).atZone(ZoneId.systemDefault());
        stored(workTime(grace, day, day.plusMinutes(90)), SignalingType.Tag.ORG, organization.getHostAddress());
        // 90 minutes plus 2 hours, so the month holds 3.5 hours.
        stored(workTime(grace, day.plusHours(2), day.plusHours(4)), SignalingType.Tag.ORG, organization.getHostAddress());
        WorkTimeReport report = query(DTOType.WORK_TIME_REPORT, new GetRequest(0, 180, null)).stream()
                .filter(message -> grace.equals(message.get(DTOType.MEMBER)))
                .map(message -> (WorkTimeReport) ((Container) message.get(DTOType.CONTAINER)).getDtoList().getFirst())
                .findFirst().orElseThrow();
        assertEquals(MONTH, report.getMonth());
        assertEquals(3.5, report.getHours());
    }

    // --------------------------------------------------------------------------------- helpers

    private static Member member(String firstName, String lastName) {
        Member member = new Member();
        member.setFirstName(firstName);
        member.setLastName(lastName);
        // Each member is tied to user id 1.
        member.setUserId(1L);
        return member;
    }

    private static WorkTime workTime(Member member, ZonedDateTime start, ZonedDateTime end) {
        WorkTime workTime = new WorkTime();
        workTime.setMemberId(member.getId());
        // Day of year is taken from the start time.
        workTime.setDayOfYear(start.getDayOfYear());
        workTime.setStart(start.toInstant());
        workTime.setEnd(end.toInstant());
        return workTime;
    }

    private static BigDecimal parse(String label) {
        // Spaces are stripped before parsing, as BigDecimal rejects them in the label text.
        return new BigDecimal(((Label) node(label)).getText().replace(" ", ""));
    }

    /** Types the member's id into the work-time search field, as a scanner would. */
    private static void scan(Member member) throws Exception {
        // Member ids are typed as strings into searchField.
        form("searchField", member.getId());
    }

    @SuppressWarnings("unchecked")
    private static <T> void doubleClick(String table, Predicate<T> row) throws Exception {
        fx(() -> {
            TableView<T> view = node(table);
            // Throws at once if no row matches; unlike select it does not wait.
            view.getSelectionModel().select(view.getItems().stream().filter(row).findFirst().orElseThrow());
            // A primary-button click with click count 2, fired after the row is selected so the
            // table's handler sees the chosen row.
            Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** The CSV file the download wrote under ~/Zalvotor/Report. */
    private static Path csv(String name) throws Exception {
        // Resolved from user.home at call time, so it follows the home set by start or by the
        // failing-download test.
        File folder = Path.of(System.getProperty("user.home"), "Zalvotor", "Report").toFile();
        // listFiles gives null while the folder does not exist yet, so that is checked before the
        // length.
        waitUntil(name + " CSV", () -> folder.listFiles((dir, file) -> file.startsWith(name) && file.endsWith(".csv")) != null
                && folder.listFiles((dir, file) -> file.startsWith(name) && file.endsWith(".csv")).length > 0);
        // The first listed file whose name starts with the given name and ends in .csv.
        return folder.listFiles((dir, file) -> file.startsWith(name) && file.endsWith(".csv"))[0].toPath();
    }

    /** Asks the organization through the program's network module and gives every reply up to the last. */
    private static List<Map<DTOType, AbstractDTO>> query(DTOType target, GetRequest request, AbstractDTO... extras) throws Exception {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        Callback<AbstractDTO> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                replies.add(message);
            }

            @Override
            public void onError(String message) {
                replies.add(message);
            }
        };
        callback.setOrgService(organization.getHostAddress());
        // Asks the organization's service named in the callback; extras such as FiscalYear go with
        // the request.
        context().getNetworkModule().get(target, SignalingType.Tag.ORG, request, callback, extras);
        List<Map<DTOType, AbstractDTO>> messages = new ArrayList<>();
        // Replies are gathered while each reply's ResponseInfo says DATA; the first reply without
        // a ResponseInfo, or with any other message, ends the list and is included in it.
        while (true) {
            Object reply = replies.poll(20, TimeUnit.SECONDS);
            // A missing reply after 20 s, or an error string, fails here with that text.
            assertInstanceOf(PeerMessage.class, reply, String.valueOf(reply));
            PeerMessage message = (PeerMessage) reply;
            messages.add(message.dtoMap());
            ResponseInfo info = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
            if (info == null || info.getMessage() != ResponseMessage.DATA.getId()) {
                return messages;
            }
        }
    }
}
