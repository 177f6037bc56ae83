/*
 * Drives the organization's sales screens end to end, in a fixed order, against data stored over
 * the network module in a fresh organization. The tests share static fields and the state each one
 * leaves behind: order numbers 1 and 2, stock levels, the reservation list, the cart and the
 * screen left open all carry into later tests. So no test can run alone or be reordered without
 * changing the expected numbers. Screen reads and writes go through fx(..) or waitUntil(..), and
 * pos(..) presses point-of-sale buttons by their translated labels.
 */
package com.zalvotor.ui;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.org.AppendableComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.event.Event;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Predicate;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The sales jobs: sell at the point of sale, print and copy, reserve, review past sales, and
 * customers; with the catalogue's items (a pencil at 2.00 with 10 % tax, a notebook at 5.00, ten of
 * each received) created through the network module.
 */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SalesTest {

    /**
     * Set once in start() and read by every test. Each query below filters on shop, because the
     * lists hold data from other organizations as well.
     */
    private static Organization shop;
    private static Warehouse store;
    private static Bundle pencil;
    private static Bundle notebook;
    private static Customer charles;
    private static MeasurementUnit unit;

    @BeforeAll
    static void start() throws Exception {
        // Each later object is stored at this organization's host address.
        shop = openNewOrganization("Babbage Stationery");

        MeasurementUnit pieces = new MeasurementUnit();
        pieces.setName("pcs");
        // The stored unit is kept, not the local one, because bundles and packaging take its id.
        // It goes under the PARAMETER tag, while everything else uses ORG.
        unit = stored(pieces, SignalingType.Tag.PARAMETER, shop.getHostAddress());
        Warehouse warehouse = new Warehouse();
        warehouse.setName("Back room");
        store = stored(warehouse, SignalingType.Tag.ORG, shop.getHostAddress());
        // bundle(..) reads unit.getId(), so the unit must be stored first. Likewise, prices,
        // taxes, packaging and receipts below need the stored bundles' ids.
        pencil = stored(bundle("P1", "Pencil", "4001", unit), SignalingType.Tag.ORG, shop.getHostAddress());
        notebook = stored(bundle("N1", "Notebook", "4002", unit), SignalingType.Tag.ORG, shop.getHostAddress());
        Price pencilPrice = new Price();
        pencilPrice.setBundleId(pencil.getId());
        pencilPrice.setPrice(new BigDecimal("2.00"));
        stored(pencilPrice, SignalingType.Tag.ORG, shop.getHostAddress());
        Tax pencilTax = new Tax();
        pencilTax.setBundleId(pencil.getId());
        // A tax of 10 applies only to the pencil. It is the 0.30 in the totals checked later: 10 %
        // of the discounted 3.00.
        pencilTax.setTax(10d);
        stored(pencilTax, SignalingType.Tag.ORG, shop.getHostAddress());
        Price notebookPrice = new Price();
        notebookPrice.setBundleId(notebook.getId());
        notebookPrice.setPrice(new BigDecimal("5.00"));
        stored(notebookPrice, SignalingType.Tag.ORG, shop.getHostAddress());
        // One package of notebooks holds five notebook units in the shop's unit.
        Packaging box = new Packaging();
        box.setBundleId(notebook.getId());
        box.setPackageUnitValue(1d);
        box.setBundleUnitsInPackageUnit(5d);
        box.setMeasurementUnitId(unit.getId());
        stored(box, SignalingType.Tag.ORG, shop.getHostAddress());
        // Ten of each item are received into the back room. This gives the starting figure of 10
        // pcs with 0.00 reserved that the first test checks.
        for (Bundle bundle : new Bundle[]{pencil, notebook}) {
            WarehouseIn in = new WarehouseIn();
            in.setBundleId(bundle.getId());
            in.setWarehouseId(store.getId());
            in.setMeasurementUnitValue(10d);
            stored(in, SignalingType.Tag.ORG, shop.getHostAddress());
        }
        Customer customer = new Customer();
        customer.setName("Charles");
        charles = stored(customer, SignalingType.Tag.ORG, shop.getHostAddress());
        Workspace till = new Workspace();
        till.setName("Till");
        till.setWorkspaceType(Workspace.WorkspaceType.POINT_OF_SALE);
        till.getAppendableComponentList().add(AppendableComponent.POS_ITEM_DETAIL.getId());
        // The stored workspace, not the local one, is what goes into the UI's list.
        Workspace workspace = stored(till, SignalingType.Tag.ORG, shop.getHostAddress());
        // The stored copies are put into the lists the screens show, on the FX thread, so the
        // first screen opened finds them.
        fx(() -> {
            put(context().getParameterModule().getUnitList(), unit);
            put(context().getOrgModule().getWarehouseList(), store);
            put(context().getOrgModule().getBundleList(), pencil);
            put(context().getOrgModule().getBundleList(), notebook);
            put(context().getOrgModule().getCustomerList(), charles);
            put(context().getUiModule().getWorkspaceList(), workspace);
            return null;
        });
    }

    /** Adds to a list the screens keep, as those screens do: replacing by id. */
    private static <T extends DTOWithId> void put(List<T> list, T item) {
        // Dropping the old entry first keeps at most one entry per id. A replaced item moves to
        // the end of the list, and a new one is simply appended.
        list.removeIf(other -> other.getId().equals(item.getId()));
        list.add(item);
    }

    /**
     * Builds an unsaved bundle. The unit must already carry an id.
     */
    private static Bundle bundle(String shortCode, String title, String techCode, MeasurementUnit unit) {
        Bundle bundle = new Bundle();
        bundle.setShortCode(shortCode);
        bundle.setTitle(title);
        bundle.setTechCode(techCode);
        bundle.setMeasurementUnitId(unit.getId());
        return bundle;
    }

    private static void pos(String button) throws Exception {
        // Waiting for idle first makes the press act on a screen that has finished its pending
        // work. The label comes from the key "SalesPointView." plus the name, so "add" looks up
        // "SalesPointView.add".
        idle();
        fx(() -> {
            press(window("ZalvoTor"), MvvmFX.i18n("SalesPointView." + button));
            return null;
        });
    }

    /** The helpers below read the screen, so they run on the FX thread: inside fx(..) or waitUntil(..). */
    private static String text(String id) {
        // Any node that is neither a Label nor a TextField ends in a ClassCastException.
        return node(id) instanceof Label label ? label.getText() : ((TextField) node(id)).getText();
    }

    /** Opens the point of sale afresh, which reloads the warehouse's stock. */
    private static void openPointOfSale() throws Exception {
        // Going to the customer screen first and then back makes the sales order screen open
        // again, rather than stay as it was.
        choose(DTOType.CUSTOMER);
        choose(DTOType.SALES_ORDER);
        idle();
    }

    private static String stock(double remaining, double reserved) {
        // Builds the expected text of stock(Bundle). The remaining count prints as a double, and
        // reserved prints with two decimals, so stock(8, 1) gives "8.0 pcs / 1.00".
        return remaining + " pcs / " + String.format("%.2f", reserved);
    }

    /** The stock cells (remaining, reserved) of an item at the point of sale. */
    private static String stock(Bundle bundle) {
        // Reads columns 4 and 5 by position. A change to the table's column order changes what is
        // compared.
        TableView<Bundle> items = node("bundleTable");
        int row = index(items, b -> b.getId().equals(bundle.getId()));
        // Returns null while the item has no row yet, which the waitUntil callers treat as "not
        // loaded".
        return row < 0 ? null : items.getColumns().get(4).getCellData(row) + " / " + items.getColumns().get(5).getCellData(row);
    }

    private static <T> int index(TableView<T> table, Predicate<T> row) {
        // Linear scan that returns the first matching row. An empty table, or no match, gives -1.
        for (int i = 0; i < table.getItems().size(); i++) {
            if (row.test(table.getItems().get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Before each entry, waits until the scan field is cleared, so every code is taken in before
     * the next one is typed. The last wait ensures the final scan was handled too. A null text
     * counts as empty.
     */
    private static void scan(String code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // With times = 0, only the final wait runs.
            waitUntil("scan field empty", () -> text("techCode") == null || text("techCode").isEmpty());
            form("techCode", code);
        }
        waitUntil("scan field empty", () -> text("techCode") == null || text("techCode").isEmpty());
    }

    private static void emptyCart() throws Exception {
        // Removes the first row until the cart is empty, all in one FX call. This relies on each
        // press of remove taking one row out.
        fx(() -> {
            TableView<SalesOrderItem> cart = node("orderItemTable");
            while (!cart.getItems().isEmpty()) {
                cart.getSelectionModel().select(0);
                press(window("ZalvoTor"), MvvmFX.i18n("SalesPointView.remove"));
            }
            return null;
        });
    }

    /**
     * Finds a showing window whose root is a DialogPane with exactly this header. It takes the
     * first match if several show, and returns null if none does.
     */
    private static DialogPane dialog(String header) {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane && header.equals(pane.getHeaderText()))
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    private static void closeAlert(String header) throws Exception {
        // The dialog is looked up again inside fx(..) so the button is fired on the FX thread.
        waitUntil("alert " + header, () -> dialog(header) != null);
        fx(() -> {
            ((Button) dialog(header).lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /** Prints (the printer-not-found alert without a printer; no dialog is driven) and copies. */
    private static void printAndCopy(Runnable print, Runnable copy) throws Exception {
        // Print is pressed only when there is no default printer, where it is expected to show the
        // alert. With a printer, printing is skipped, so no print dialog is left open.
        if (fx(Printer::getDefaultPrinter) == null) {
            fx(() -> {
                print.run();
                return null;
            });
            closeAlert("Printer not found!");
        }
        fx(() -> {
            // Clearing first means hasImage() below can only be true if the copy placed an image.
            Clipboard.getSystemClipboard().clear();
            copy.run();
            return null;
        });
        closeAlert("Copied successfully!");
        assertTrue(fx(() -> Clipboard.getSystemClipboard().hasImage()));
    }

    /** The organization's orders in the sales history. */
    private static long shown() {
        // Counts only this organization's orders among the table's rows.
        return ((TableView<SalesOrder>) node("salesOrderTable")).getItems().stream().filter(order -> order.belongsTo(shop)).count();
    }

    private static long reservations() {
        // Reads the model list, not a table, so it works on any screen.
        return context().getOrgModule().getReservationOrderList().stream().filter(order -> order.belongsTo(shop)).count();
    }

    /**
     * Gives null when no order of this shop has the number. Tests use that to detect both creation
     * and deletion.
     */
    private static SalesOrder order(int number) {
        return context().getOrgModule().getSalesOrderList().stream()
                .filter(order -> order.belongsTo(shop) && order.getOrderNumber() == number).findFirst().orElse(null);
    }

    @Test
    @Order(1)
    void sellTwoItemsWithADiscountAndSeeTheStockGoDown() throws Exception {
        // The warehouse must be set before the stock columns fill; the wait below covers the load.
        choose(DTOType.SALES_ORDER);
        fx(() -> {
            ((ComboBox<Warehouse>) node("warehouse")).setValue(store);
            ((ComboBox<Customer>) node("customer")).getSelectionModel().select(charles);
            return null;
        });
        waitUntil("stock", () -> stock(notebook) != null && stock(pencil) != null);
        assertEquals(stock(10, 0), fx(() -> stock(pencil)));
        // Two scans of the pencil's tech code put 2 pencils into the cart; the notebook is added
        // by row selection instead.
        scan("4001", 2);
        select("bundleTable", (Bundle b) -> b.getId().equals(notebook.getId()));
        pos("add");
        fx(() -> {
            TableView<SalesOrderItem> cart = node("orderItemTable");
            TableColumn<SalesOrderItem, ?> discount = cart.getColumns().get(3);
            int row = index(cart, item -> item.getBundleId().equals(pencil.getId()));
            // Commits a discount of 1.00 on the pencil row by firing the column's edit-commit
            // event directly, with no cell editor involved.
            Event.fireEvent(discount, new TableColumn.CellEditEvent<>(cart, new TablePosition<>(cart, row, (TableColumn<SalesOrderItem, Object>) discount),
                    TableColumn.editCommitEvent(), new BigDecimal("1.00")));
            type(window("ZalvoTor"), "paidAmount", "5");
            return null;
        });
        // Pencils: 2 × 2.00 = 4.00, less 1.00 is 3.00, and 10 % tax gives 3.30. With the
        // notebook's 5.00 that makes 8.30, and 5 paid less 8.30 leaves change of -3.30.
        assertEquals("8.30", fx(() -> text("totalAmount")));
        assertEquals("-3.30", fx(() -> text("change")));
        pos("checkout");
        // This is the new organization's first order, so it gets number 1.
        waitUntil("order number", () -> "1".equals(text("orderNumber")));

        openPointOfSale();
        // Stock shows 10 - 2 = 8 pencils and 10 - 1 = 9 notebooks once the screen reloads.
        waitUntil("stock after the sale", () -> stock(8, 0).equals(stock(pencil)) && stock(9, 0).equals(stock(notebook)));
    }

    @Test
    @Order(2)
    void anOrdersTotalCountsItsDiscountAndTax() throws Exception {
        // 2 pencils at 2.00 less 1.00 discount, plus 10 % tax on that, plus a notebook at 5.00.
        assertEquals("9.30", fx(() -> text("sum")));
        // Reads the point of sale as the previous test left it.
        assertEquals("-1.00", fx(() -> text("totalDiscount")));
        assertEquals("0.30", fx(() -> text("tax")));
        SalesOrder sold = fx(() -> order(1));
        // compareTo is used rather than equals, because BigDecimal.equals also compares scale: "5"
        // and 5.00 differ by equals but compare as 0.
        assertEquals(0, new BigDecimal("8.30").compareTo(sold.getTotalAmount()));
        assertEquals(0, new BigDecimal("0.30").compareTo(sold.getTax()));
        assertEquals(0, new BigDecimal("5").compareTo(sold.getPaidAmount()));
        assertEquals(charles.getId(), sold.getCustomerId());
    }

    @Test
    @Order(3)
    void printTheInvoiceAndCopyItToTheClipboard() throws Exception {
        printAndCopy(() -> press(window("ZalvoTor"), MvvmFX.i18n("SalesPointView.print")),
                () -> press(window("ZalvoTor"), MvvmFX.i18n("SalesPointView.clipboard")));
    }

    @Test
    @Order(4)
    void reserveGoodsAddThemToTheCartAndTurnTheReservationIntoASale() throws Exception {
        // Clears whatever the previous tests left in the cart.
        emptyCart();
        scan("4001", 3);
        form("paidAmount", "0");
        pos("reserve");
        // The shop has no reservations before this one, so the count reaching 1 means this one was
        // saved.
        waitUntil("reservation listed", () -> reservations() == 1);
        pressWhenReady("toolBar", "Back");
        emptyCart();
        assertEquals("0.00", fx(() -> text("totalAmount")));

        pos("reservationList");
        select("reservationOrderTable", (ReservationOrder order) -> order.belongsTo(shop));
        // The three scanned pencils form one reserved row.
        waitUntil("reserved items", () -> ((TableView<?>) node("reservationTable")).getItems().size() == 1);
        pressWhenReady("toolBar", "Add to cart");
        closeAlert("Added successfully!");
        pressWhenReady("toolBar", "Create");
        // Creating the sale is expected both to give order number 2 and to remove the reservation.
        waitUntil("reservation turned into a sale", () -> order(2) != null && reservations() == 0);
        pressWhenReady("toolBar", "Back");
        // The cart's totals follow the reservation added to it: 3 pencils at 2.00 plus 10 % tax.
        assertEquals("6.60", fx(() -> text("totalAmount")));
        assertEquals(0, new BigDecimal("6.60").compareTo(fx(() -> order(2)).getTotalAmount()));
        emptyCart();

        openPointOfSale();
        // Pencils fall from 8 to 8 - 3 = 5.
        waitUntil("stock after the reservation's sale", () -> stock(5, 0).equals(stock(pencil)));
    }

    @Test
    @Order(5)
    void aReservationHoldsStockUntilItExpires() throws Exception {
        // The cart is empty here, so the reservation holds one notebook only.
        select("bundleTable", (Bundle b) -> b.getId().equals(notebook.getId()));
        pos("add");
        form("paidAmount", "0");
        pos("reserve");
        waitUntil("reservation listed", () -> reservations() == 1);
        ReservationOrder reserved = fx(() -> context().getOrgModule().getReservationOrderList().stream()
                .filter(order -> order.belongsTo(shop)).findFirst().orElseThrow());
        // Valid to the end of the day the organization's default reservation days (3) ahead.
        assertEquals(LocalDate.now().plusDays(3).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().truncatedTo(ChronoUnit.MILLIS),
                reserved.getExpiration());
        pressWhenReady("toolBar", "Back");
        emptyCart();
        openPointOfSale();
        // Of 9 notebooks, 1 is reserved: 8 remain and 1.00 shows as reserved.
        waitUntil("reserved", () -> stock(8, 1).equals(stock(notebook)));

        pos("reservationList");
        select("reservationOrderTable", (ReservationOrder order) -> order.getId().equals(reserved.getId()));
        fx(() -> {
            ((DatePicker) node("expiration")).setValue(LocalDate.now().minusDays(1));
            return null;
        });
        pressWhenReady("toolBar", "Update");
        idle();
        // An order without expiration, chosen after one with, shows no date to be saved onto it.
        ReservationOrder undated = new ReservationOrder();
        undated.setTotalAmount(BigDecimal.ZERO);
        undated.setTax(BigDecimal.ZERO);
        // Stored straight over the network and put into the list by hand, since the screens give
        // every reservation a date.
        ReservationOrder open = stored(undated, SignalingType.Tag.ORG, shop.getHostAddress());
        fx(() -> {
            put(context().getOrgModule().getReservationOrderList(), open);
            return null;
        });
        select("reservationOrderTable", (ReservationOrder order) -> order.getId().equals(open.getId()));
        assertNull(fx(() -> ((DatePicker) node("expiration")).getValue()));
        pressWhenReady("toolBar", "Back");
        openPointOfSale();
        // The expired reservation no longer counts, so the notebook is back to 9 with nothing
        // reserved.
        waitUntil("expired reservation holds nothing", () -> stock(9, 0).equals(stock(notebook)));
    }

    @Test
    @Order(6)
    void reviewPastSalesByDateAndCashierAndReprint() throws Exception {
        pos("orderList");
        pressWhenReady("toolBar", "Refresh");
        idle();
        fx(() -> {
            ((DatePicker) node("fromDate")).setValue(LocalDate.now());
            ComboBox<com.zalvotor.model.dto.org.Member> cashier = node("cashier");
            cashier.setValue(context().getOrgModule().getMemberForUser());
            return null;
        });
        waitUntil("today's sales", () -> shown() == 2);
        // Lists are kept per program run, not per organization: other organizations' sales may show too.
        assertEquals(CurrencyUtil.format(fx(() -> ((TableView<SalesOrder>) node("salesOrderTable")).getItems().stream()
                .map(SalesOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add))), fx(() -> text("totalAmount")));
        // 8.30 from order 1 plus 6.60 from order 2 is 14.90.
        assertEquals(0, new BigDecimal("14.90").compareTo(fx(() -> order(1)).getTotalAmount().add(fx(() -> order(2)).getTotalAmount())));
        fx(() -> {
            ((DatePicker) node("toDate")).setValue(LocalDate.now().minusDays(1));
            return null;
        });
        assertEquals(0L, fx(() -> shown()));
        fx(() -> {
            ((DatePicker) node("toDate")).setValue(null);
            return null;
        });

        select("salesOrderTable", (SalesOrder order) -> order.belongsTo(shop) && order.getOrderNumber() == 1);
        // Order 1 sold pencils and a notebook, so it has two stock-out rows.
        waitUntil("the order's items", () -> ((TableView<?>) node("warehouseOutTable")).getItems().size() == 2);
        printAndCopy(() -> press(node("toolBar"), "Print"), () -> press(node("toolBar"), "Clipboard"));
    }

    @Test
    @Order(7)
    void returnGoodsAndDeleteAnOrder() throws Exception {
        // Returns the two pencils of order 1; the returned row is told apart by its RETURN reason.
        select("warehouseOutTable", (WarehouseOut out) -> out.getBundleId().equals(pencil.getId()));
        pressWhenReady("toolBar", "Return WHO");
        waitUntil("returned", () -> ((TableView<WarehouseOut>) node("warehouseOutTable")).getItems().stream()
                .anyMatch(out -> out.getBundleId().equals(pencil.getId()) && out.getReason() == WarehouseOut.Reason.RETURN));

        select("salesOrderTable", (SalesOrder order) -> order.belongsTo(shop) && order.getOrderNumber() == 2);
        // Deleting order 2 leaves one of the shop's orders shown.
        pressAndConfirm("toolBar", "Delete");
        waitUntil("order deleted", () -> order(2) == null && shown() == 1);
        pressWhenReady("toolBar", "Back");
    }

    @Test
    @Order(8)
    void stockAfterSaleReturnAndDeletion() throws Exception {
        // Pencils: 5 + 2 returned + 3 from the deleted order = 10. Notebooks: 10 - 1 sold = 9,
        // since the expired reservation holds nothing.
        openPointOfSale();
        // Pencils: 2 sold and returned, 3 sold in the deleted order; notebooks: 1 sold, 1 reserved (expired).
        waitUntil("stock", () -> stock(10, 0).equals(stock(pencil)) && stock(9, 0).equals(stock(notebook)));
    }

    @Test
    @Order(9)
    void maintainCustomersSeeTheirBalancesAndOneCustomersOrders() throws Exception {
        choose(DTOType.CUSTOMER);
        form("name", "Grace");
        pressWhenReady("toolBar", "Create");
        waitUntil("customer created", () -> context().getOrgModule().getCustomerList().stream().anyMatch(c -> "Grace".equals(c.getName())));
        select("itemTable", (Customer c) -> c.getId().equals(charles.getId()));
        form("name", "Charles B.");
        pressWhenReady("toolBar", "Update");
        pressWhenReady("toolBar", "Refresh");
        idle();
        // Column 4 of the customer table is read by position. The expected -3.30 matches order 1's
        // 5.00 paid less its 8.30 total.
        waitUntil("balance", () -> {
            TableView<Customer> customers = node("itemTable");
            int row = index(customers, c -> c.getId().equals(charles.getId()));
            return row >= 0 && customers.getColumns().get(4).getCellData(row) instanceof BigDecimal difference
                    && difference.compareTo(new BigDecimal("-3.30")) == 0;
        });

        select("itemTable", (Customer c) -> c.getId().equals(charles.getId()));
        fx(() -> {
            // A synthetic primary-button click with a click count of 2 on the customer table. It
            // is expected to open the selected customer's orders.
            Event.fireEvent(node("itemTable"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitUntil("customer's orders", () -> node("salesOrderTable") != null
                && ((TableView<?>) node("salesOrderTable")).getItems().size() == 1);
        // The name shows the update made above, and the totals are those of order 1.
        assertEquals("Charles B.", fx(() -> text("name")));
        assertEquals("8.30", fx(() -> text("totalAmount")));
        assertEquals("5.00", fx(() -> text("paidAmount")));
        pressWhenReady("toolBar", "Back");

        select("itemTable", (Customer c) -> "Grace".equals(c.getName()));
        pressAndConfirm("toolBar", "Delete");
        // Deleting is confirmed, and the customer list no longer holds the new customer.
        waitUntil("customer deleted", () -> context().getOrgModule().getCustomerList().stream().noneMatch(c -> "Grace".equals(c.getName())));
    }

    @Test
    @Order(10)
    void aCartRowSumsAsTheTotalCountsItAndTextThatIsNoDiscountChangesNothing() throws Exception {
        Bundle pair = bundle("R2", "Rulers", "4004", unit);
        // A single unit value of 2 makes one piece half of a pair.
        pair.setSingleUnitValue(2d);
        Bundle rulers = stored(pair, SignalingType.Tag.ORG, shop.getHostAddress());
        Price price = new Price();
        price.setBundleId(rulers.getId());
        price.setPrice(new BigDecimal("4.00"));
        stored(price, SignalingType.Tag.ORG, shop.getHostAddress());
        openPointOfSale();
        // The rulers were stored after the screen loaded, so the point of sale is reopened and the
        // test waits for their row.
        waitUntil("new item", () -> stock(rulers) != null);
        emptyCart();
        scan("4004", 1);
        fx(() -> {
            TableView<SalesOrderItem> cart = node("orderItemTable");
            TableColumn<SalesOrderItem, BigDecimal> discount = (TableColumn<SalesOrderItem, BigDecimal>) cart.getColumns().get(3);
            int row = index(cart, item -> item.getBundleId().equals(rulers.getId()));
            // One unit of a pair priced 4.00 is half a pair.
            assertEquals(0, new BigDecimal("2.00").compareTo((BigDecimal) cart.getColumns().get(4).getCellData(row)));
            // Uses the discount column's own cell converter on the text "." and commits whatever
            // it yields. The total staying at 2.00 shows the discount changed nothing.
            BigDecimal typed = ((TextFieldTableCell<SalesOrderItem, BigDecimal>) discount.getCellFactory().call(discount)).getConverter().fromString(".");
            Event.fireEvent(discount, new TableColumn.CellEditEvent<>(cart, new TablePosition<>(cart, row, discount),
                    TableColumn.editCommitEvent(), typed));
            return null;
        });
        assertEquals("2.00", fx(() -> text("totalAmount")));
        emptyCart();
    }
}
