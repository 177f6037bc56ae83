/*
 * Drives the running program through a catalogue workspace, in the order set by @Order, with each
 * test relying on what earlier ones stored. start opens a new organization and stores the
 * parameters and org records the screens need. It adds them to the program's modules and points
 * user.home at a temporary folder, which restoreHome puts back. Tests fill forms by fx:id, press
 * tool bar buttons by their text through pressIn, and poll with waitUntil until a model list or a
 * table shows the result.
 */
package com.zalvotor.ui;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;
import com.zalvotor.ui.view.org.filter.TreeFilterView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The catalogue jobs and the organization's details, exchange rates and purchase orders, in a
 * new organization with a catalogue workspace.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CatalogueTest {

    /**
     * nanoTime makes the organization's name differ from run to run.
     */
    private static final String ORGANIZATION = "Catalogue Books " + System.nanoTime();
    private static final String WORKSPACE = "Book catalogue";

    /**
     * Set in start or by earlier tests and read by later ones; for example, workspace is created
     * in Order 2 and opened by every test from Order 4 on.
     */
    private static Organization organization;
    private static DeliverableType books;
    private static Workspace workspace;
    private static Currency euro;
    private static Currency dollar;
    private static Country country;
    private static MeasurementUnit piece;
    private static Warehouse store;
    private static Supplier supplier;
    private static StatusType inStock;
    private static StatusType soldOut;
    private static Member clerk;
    /**
     * Keeps the real user.home for restoreHome.
     */
    private static String userHome;

    /**
     * Opens a new organization, and adds the data other screens keep (currencies, units, the
     * deliverable type with its pane mappings, status types, a warehouse, a supplier, a second
     * member) through the network module.
     */
    @BeforeAll
    static void start() throws Exception {
        organization = openNewOrganization(ORGANIZATION);

        // Each record is reassigned to the copy stored returns, whose id is used below for the
        // mappings and in later comparisons.
        euro = stored(currency("EUR"), SignalingType.Tag.PARAMETER, organization.getHostAddress());
        dollar = stored(currency("USD"), SignalingType.Tag.PARAMETER, organization.getHostAddress());
        country = new Country();
        country.setCountryCode("AT");
        country.setCountryName("Austria");
        country = stored(country, SignalingType.Tag.PARAMETER, organization.getHostAddress());
        piece = new MeasurementUnit();
        piece.setName("piece");
        piece = stored(piece, SignalingType.Tag.PARAMETER, organization.getHostAddress());
        books = new DeliverableType();
        books.setName("Books");
        books = stored(books, SignalingType.Tag.PARAMETER, organization.getHostAddress());
        inStock = stored(statusType("In stock"), SignalingType.Tag.PARAMETER, organization.getHostAddress());
        soldOut = stored(statusType("Sold out"), SignalingType.Tag.PARAMETER, organization.getHostAddress());
        // Links Books to every appendable type a component names; components without an appendable
        // type are skipped.
        List<DeliverableTypeMapping> mappings = new ArrayList<>();
        for (AppendableComponent component : AppendableComponent.values()) {
            if (component.getAppendableType() != null) {
                DeliverableTypeMapping mapping = new DeliverableTypeMapping();
                mapping.setDeliverableTypeId(books.getId());
                mapping.setAppendableTypeId(component.getAppendableType().getId());
                mappings.add(stored(mapping, SignalingType.Tag.PARAMETER, organization.getHostAddress()));
            }
        }
        store = new Warehouse();
        store.setName("Main store");
        store = stored(store, SignalingType.Tag.ORG, organization.getHostAddress());
        supplier = new Supplier();
        supplier.setName("Paper Mill");
        supplier = stored(supplier, SignalingType.Tag.ORG, organization.getHostAddress());
        // A second member, separate from the test user, who makes no items, which the member
        // filter test expects.
        clerk = new Member();
        clerk.setFirstName("Charles");
        clerk.setLastName("Clerk");
        clerk.setUserId(1L);
        clerk = stored(clerk, SignalingType.Tag.ORG, organization.getHostAddress());
        // Adds the stored copies to the program's parameter and org module lists, from which the
        // forms in later tests pick them.
        fx(() -> {
            var parameters = context().getParameterModule();
            parameters.getCurrencyList().addAll(euro, dollar);
            parameters.getCountryList().add(country);
            parameters.getUnitList().add(piece);
            parameters.getDeliverableTypeRegistry().add(books);
            parameters.getStatusTypeRegistry().add(inStock);
            parameters.getStatusTypeRegistry().add(soldOut);
            parameters.getDeliverableTypeMappingList().addAll(mappings);
            context().getOrgModule().getWarehouseList().add(store);
            context().getOrgModule().getSupplierList().add(supplier);
            context().getOrgModule().getMemberList().add(clerk);
            return null;
        });

        userHome = System.getProperty("user.home");
        // The price list CSV lands under user.home, so a fresh temporary folder lets the
        // price-list test find only files from this run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    // ----------------------------------------------------------------------------------- rules

    @Test
    @Order(1)
    void thePricesThePanesShowAreScaledByTheUnitAndTaxed() {
        Bundle pair = new Bundle();
        pair.setSingleUnitValue(2d);
        WarehouseOut who = new WarehouseOut();
        who.setPrice(new BigDecimal("5"));
        who.setMeasurementUnitValue(6d);
        who.setDiscount(BigDecimal.ONE);
        who.setTaxRate(10d);
        WarehouseIn whi = new WarehouseIn();
        whi.setPrice(new BigDecimal("200"));
        whi.setTaxRate(7.5);
        whi.setMeasurementUnitValue(6d);

        // compareTo ignores scale, so 14.00 still matches 14, which equals would not accept.
        assertEquals(0, new BigDecimal("14").compareTo(PriceCalculator.calculatePrice(who, pair)));
        // The expected values fit 6 / 2 = 3 units: 3 × 5 − 1 discount = 14, and 14 plus 10% is
        // 15.4.
        assertEquals(0, new BigDecimal("15.4").compareTo(PriceCalculator.calculateAmountWithTax(who, pair)));
        assertEquals(0, new BigDecimal("215").compareTo(whi.getTotalCost()));
        // 200 plus 7.5% gives 215, and 215 + 3 × 5 gives 230, again with 6 / 2 = 3 units; a zero
        // tax rate gives zero tax.
        assertEquals(0, new BigDecimal("230").compareTo(PriceCalculator.calculateCost(whi, pair, new BigDecimal("5"))));
        assertEquals(0, BigDecimal.ZERO.compareTo(PriceCalculator.calculateTax(0d, new BigDecimal("99"))));
    }

    @Test
    @Order(2)
    void theMenuListsAWorkspaceUnderItsParentDeliverableType() throws Exception {
        workspace = new Workspace();
        workspace.setName(WORKSPACE);
        workspace.setWorkspaceType(Workspace.WorkspaceType.CATALOGUE);
        // The Books type's id as parent is what puts the workspace under the Books group, as the
        // wait below checks.
        workspace.setParentMenuId(books.getId());
        // Only components with a view class become panes of this workspace.
        for (AppendableComponent component : AppendableComponent.values()) {
            if (component.getViewClass() != null) {
                workspace.getAppendableComponentList().add(component.getId());
            }
        }
        // Member comes first and status type second, which is the order selectFilter relies on
        // with indexes 0 and 1.
        workspace.getFilterComponentList().addAll(List.of(FilterComponent.MEMBER.getId(), FilterComponent.STATUS_TYPE.getId()));
        workspace = stored(workspace, SignalingType.Tag.ORG, organization.getHostAddress());
        fx(() -> context().getUiModule().getWorkspaceList().add(workspace));

        // Polled, because the menu may not list the entry at once; a catalogue workspace's entry
        // carries the DELIVERABLE type.
        waitUntil("workspace under Books", () -> orgMenu().getChildren().stream()
                .anyMatch(group -> "Books".equals(group.getValue().toString()) && group.getChildren().stream()
                        .anyMatch(entry -> WORKSPACE.equals(entry.getValue().toString()) && entry.getValue().getType() == DTOType.DELIVERABLE)));
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    @Order(3)
    void maintainTheOrganizationsAddressContactAndSettings() throws Exception {
        choose(DTOType.ORGANIZATION);
        fx(() -> {
            Parent root = window("ZalvoTor");
            type(root, "street", "Ringstrasse");
            type(root, "streetNumber", "1");
            type(root, "city", "Vienna");
            pick(root, "country", country);
            type(root, "phoneNumber", "+43 1 000");
            pick(root, "currency", euro);
            type(root, "defaultReservationDays", "5");
            return null;
        });
        pressIn(() -> node("toolBar"), "Update");
        // Non-null ids on the address and contact show that they came back stored, not only filled
        // in.
        waitUntil("details stored", () -> {
            var detail = context().getOrgModule().getOrganizationDetailMap().get(organization.getOrganizationId());
            return detail != null && detail.getAddress() != null && detail.getAddress().getId() != null
                    && "Vienna".equals(detail.getAddress().getCity())
                    && detail.getContact() != null && detail.getContact().getId() != null
                    && "+43 1 000".equals(detail.getContact().getPhoneNumber())
                    && detail.getSettings() != null && euro.getId().equals(detail.getSettings().getBaseCurrencyId())
                    && detail.getSettings().getDefaultReservationDays() == 5;
        });
        // Choosing euro in the settings also makes it the base currency the org module exposes.
        assertEquals(euro, fx(() -> context().getOrgModule().baseCurrencyProperty().get()));
    }

    @Test
    @Order(4)
    void aCatalogueWorkspaceOpensTheCatalogue() throws Exception {
        openWorkspace();
        waitUntil("deliverable types of the workspace", () -> ((ComboBox<?>) node("deliverableType")).getItems().contains(books));
        assertNotNull(fx(() -> node("bundleBox").lookup("#bundleTable")));
        // One filter view for each of the two filter components stored on the workspace in Order
        // 2.
        assertEquals(2, fx(() -> ((VBox) node("filterMenu")).getChildren().size()));
    }

    @Test
    @Order(5)
    void addDeliverablesAndItems() throws Exception {
        openWorkspace();
        fx(() -> {
            type(window("ZalvoTor"), "shortCode", "NOVELS");
            type(window("ZalvoTor"), "title", "Novels");
            pick(window("ZalvoTor"), "deliverableType", books);
            return null;
        });
        pressIn(() -> node("toolBar"), "Create");
        // The two items below are created while NOVELS is selected in the tree.
        selectTree("treeTable", (Deliverable deliverable) -> "NOVELS".equals(deliverable.getShortCode()));
        createBundle("NOVEL", "A novel");
        createBundle("MARK", "A bookmark");
        assertEquals(2, fx(() -> bundleTable().getItems().size()));
        // Every listed item must belong to this run's organization.
        assertTrue(fx(() -> bundleTable().getItems().stream().allMatch(bundle -> bundle.belongsTo(organization))));
    }

    @Test
    @Order(6)
    void attachEachKindOfPaneToAnItem() throws Exception {
        openWorkspace();
        selectBundle("NOVEL");
        // attach shows one pane at a time and waits for one more row in that pane's table.
        attach(AppendableComponent.ATTRIBUTE, "appendableTable", pane -> {
            type(pane, "name", "Author");
            type(pane, "value", "Ada");
        });
        attach(AppendableComponent.INSTANCE, "appendableTable", pane -> type(pane, "serialNumber", "SN-1"));
        Parent instances = attach(AppendableComponent.INSTANCE, "appendableTable", pane -> {
            type(pane, "serialNumber", "SN-2");
            ((DatePicker) pane.lookup("#expiration")).setValue(LocalDate.of(2030, 1, 1));
        });
        // Saving an instance without an expiration, chosen after one with it, keeps it without.
        TableView<Instance> instanceTable = (TableView<Instance>) instances.lookup("#appendableTable");
        // Selecting SN-2 and then SN-1 leaves SN-1 selected, its form just switched from SN-2's
        // values, and the Update that follows must not carry SN-2's expiration over.
        for (String serial : List.of("SN-2", "SN-1")) {
            fx(() -> {
                instanceTable.getSelectionModel().select(instanceTable.getItems().stream()
                        .filter(instance -> serial.equals(instance.getSerialNumber())).findFirst().orElseThrow());
                return null;
            });
        }
        pressIn(() -> instances.lookup("#toolBar"), "Update");
        assertNull(fx(() -> instanceTable.getItems().stream()
                .filter(instance -> "SN-1".equals(instance.getSerialNumber())).findFirst().orElseThrow().getExpiration()));
        attach(AppendableComponent.COLOR, "appendableTable", pane -> type(pane, "name", "Red"));
        attach(AppendableComponent.COMMENT, "appendableTable", pane -> type(pane, "modifiedDescription", "Signed copy"));
        // COMPONENT lists its rows in itemTable and picks MARK from the pane's own bundleTable,
        // with count 1.
        attach(AppendableComponent.COMPONENT, "itemTable", pane -> {
            TableView<Bundle> bundles = (TableView<Bundle>) pane.lookup("#bundleTable");
            bundles.getSelectionModel().select(bundles.getItems().stream()
                    .filter(bundle -> "MARK".equals(bundle.getShortCode())).findFirst().orElseThrow());
            type(pane, "count", "1");
            type(pane, "unit", "1");
        });
        attach(AppendableComponent.COST, "appendableTable", pane -> {
            pick(pane, "costType", Cost.CostType.FIXED);
            type(pane, "cost", "2");
            pick(pane, "currency", euro);
        });
        attach(AppendableComponent.DIMENSION, "appendableTable", pane -> {
            type(pane, "length", "20");
            pick(pane, "measurementUnit", piece);
        });
        attach(AppendableComponent.PACKAGING, "appendableTable", pane -> {
            type(pane, "packageUnitValue", "1");
            type(pane, "bundleUnitsInPackageUnit", "10");
            pick(pane, "measurementUnit", piece);
        });
        attach(AppendableComponent.PRICE, "appendableTable", pane -> {
            type(pane, "price", "12.5");
            pick(pane, "currency", euro);
        });
        attach(AppendableComponent.SIZE, "appendableTable", pane -> type(pane, "size", "A5"));
        attach(AppendableComponent.WEIGHT, "appendableTable", pane -> {
            type(pane, "weight", "0.4");
            pick(pane, "measurementUnit", piece);
        });
        attach(AppendableComponent.TAX, "appendableTable", pane -> type(pane, "tax", "10"));
        attach(AppendableComponent.STATUS_REPORT, "appendableTable", pane -> pick(pane, "statusType", inStock));
        Parent stocktakes = attach(AppendableComponent.INVENTORY, "appendableTable", pane -> pick(pane, "warehouse", store));
        // The first stocktake row, which both warehouse movements below name as their inventory.
        Inventory stocktake = fx(() -> ((TableView<Inventory>) stocktakes.lookup("#appendableTable")).getItems().get(0));
        attach(AppendableComponent.WAREHOUSE_IN, "appendableTable", pane -> {
            pick(pane, "warehouse", store);
            type(pane, "measurementUnitValue", "5");
            type(pane, "price", "6");
            pick(pane, "inventory", stocktake);
        });
        attach(AppendableComponent.WAREHOUSE_OUT, "appendableTable", pane -> {
            pick(pane, "warehouse", store);
            type(pane, "measurementUnitValue", "2");
            pick(pane, "reason", WarehouseOut.Reason.SELLING);
            pick(pane, "inventory", stocktake);
        });

        // The stocktake counts the goods received and issued against it.
        pane(AppendableComponent.INVENTORY);
        // The 5 received and 2 issued above must show as the stocktake's sums, so they are polled
        // until they appear.
        idle();
        waitUntil("stocktake sums", () -> ((TableView<Inventory>) stocktakes.lookup("#appendableTable")).getItems().stream()
                .anyMatch(inventory -> inventory.getWhiSum() == 5d && inventory.getWhoSum() == 2d));
    }

    @Test
    @Order(7)
    void filterTheCatalogueByMemberAndStatusType() throws Exception {
        openWorkspace();
        // Filter 0 is the member filter and filter 1 is the status type filter, in the order set
        // on the workspace.
        selectFilter(0, (Member member) -> clerk.getId().equals(member.getId()));
        waitUntil("no item made by the clerk", () -> bundleTable().getItems().isEmpty());
        // The test user made both NOVEL and MARK, so both come back.
        selectFilter(0, (Member member) -> member.getUserId() == context().getUserId());
        waitUntil("the user's items", () -> bundleTable().getItems().size() == 2);

        // Only NOVEL got an In stock status report, attached in Order 6.
        selectFilter(1, (StatusType type) -> inStock.getId().equals(type.getId()));
        waitUntil("the item in stock", () -> bundleTable().getItems().size() == 1
                && "NOVEL".equals(bundleTable().getItems().get(0).getShortCode()));
        selectFilter(1, (StatusType type) -> soldOut.getId().equals(type.getId()));
        waitUntil("no item sold out", () -> bundleTable().getItems().isEmpty());
        // null clears a filter's selection, status first and then member, after which both items
        // show again.
        selectFilter(1, null);
        selectFilter(0, null);
        waitUntil("all items", () -> bundleTable().getItems().size() == 2);
    }

    @Test
    @Order(8)
    void thePriceListShowsThePricedItemsAndItsCsvLandsInTheReports() throws Exception {
        openWorkspace();
        pressIn(() -> node("toolBar"), "Price list");
        waitUntil("the novel's price", () -> {
            TableView<Bundle> table = node("bundleTable");
            // Column 2 holds the price; NOVEL's is the 12.5 entered in its PRICE pane.
            return table != null && table.getItems().stream().anyMatch(bundle -> "NOVEL".equals(bundle.getShortCode())
                    && new BigDecimal("12.5").compareTo((BigDecimal) table.getColumns().get(2).getCellData(bundle)) == 0);
        });
        pressIn(() -> node("toolBar"), "Download");
        // Resolved under the temporary user.home set in start.
        Path reports = Path.of(System.getProperty("user.home"), "Zalvotor", "Report");
        // Polled until the folder exists and holds a price-list CSV.
        waitUntil("price list CSV", () -> Files.isDirectory(reports) && listCsv(reports).findAny().isPresent());
        String csv = Files.readString(listCsv(reports).findFirst().orElseThrow());
        assertTrue(csv.contains("NOVEL") && csv.contains("12.5"), csv);
        closeDialogs();
        pressIn(() -> node("toolBar"), "Back");
        waitUntil("catalogue again", () -> node("treeTable") != null);
    }

    @Test
    @Order(9)
    void managePurchaseOrders() throws Exception {
        openWorkspace();
        pressIn(() -> node("toolBar"), "Purchase order");
        waitUntil("purchase orders", () -> node("orderTable") != null);
        fx(() -> {
            Parent root = window("ZalvoTor");
            pick(root, "status", PurchaseOrder.OrderStatus.ORDERED);
            pick(root, "supplier", supplier);
            type(root, "invoiceNumber", "INV-1");
            return null;
        });
        pressIn(() -> node("toolBar"), "Create");
        // The supplier, stored without a link to an organization of its own, points to none.
        assertEquals(0L, supplier.getSupplierOrganizationId());
        // Selects the order inside the poll until it is listed; the wait ends once any row is
        // selected.
        waitUntil("order listed", () -> {
            TableView<PurchaseOrder> orders = node("orderTable");
            orders.getItems().stream().filter(order -> "INV-1".equals(order.getInvoiceNumber())).findFirst()
                    .ifPresent(order -> orders.getSelectionModel().select(order));
            return orders.getSelectionModel().getSelectedItem() != null;
        });
        PurchaseOrder order = fx(() -> ((TableView<PurchaseOrder>) node("orderTable")).getSelectionModel().getSelectedItem());
        // The first order of a new organization is numbered 1.
        assertEquals(1, order.getOrderNumber());
        fx(() -> {
            pick(window("ZalvoTor"), "status", PurchaseOrder.OrderStatus.FULFILLED);
            return null;
        });
        pressIn(() -> node("toolBar"), "Update");
        // Checks the org module's list rather than the table, so the new status must have come
        // back from storage.
        waitUntil("order fulfilled", () -> context().getOrgModule().getPurchaseOrderList().stream()
                .anyMatch(o -> o.getId().equals(order.getId()) && o.getStatus() == PurchaseOrder.OrderStatus.FULFILLED));
        pressIn(() -> node("toolBar"), "Back");
        waitUntil("catalogue again", () -> node("treeTable") != null);
    }

    @Test
    @Order(10)
    void maintainExchangeRates() throws Exception {
        choose(DTOType.EXCHANGE_RATE);
        fx(() -> {
            Parent root = window("ZalvoTor");
            pick(root, "fromCurrency", euro);
            pick(root, "toCurrency", dollar);
            type(root, "rate", "1.08");
            return null;
        });
        pressIn(() -> node("toolBar"), "Create");
        // Selects the euro-to-dollar rate inside the poll, retrying until it is listed and
        // selected.
        waitUntil("rate listed", () -> {
            TableView<ExchangeRate> rates = node("parameterTable");
            rates.getItems().stream().filter(rate -> euro.getId().equals(rate.getFromCurrencyId())).findFirst()
                    .ifPresent(rate -> rates.getSelectionModel().select(rate));
            return rates.getSelectionModel().getSelectedItem() != null;
        });
        // Changes the selected rate's form field to 1.1 before Update.
        form("rate", "1.1");
        pressIn(() -> node("toolBar"), "Update");
        // compareTo, so a stored 1.10 still matches 1.1.
        waitUntil("rate changed", () -> context().getOrgModule().getExchangeRateList().stream()
                .anyMatch(rate -> euro.getId().equals(rate.getFromCurrencyId()) && dollar.getId().equals(rate.getToCurrencyId())
                        && new BigDecimal("1.1").compareTo(rate.getRate()) == 0));
    }

    // --------------------------------------------------------------------------------- helpers

    private interface Fill {
        /**
         * Declared to throw Exception, so fill lambdas may call helpers with checked exceptions.
         */
        void into(Parent pane) throws Exception;
    }

    /**
     * The code doubles as the name.
     */
    private static Currency currency(String code) {
        Currency currency = new Currency();
        currency.setCurrencyCode(code);
        currency.setCurrencyName(code);
        return currency;
    }

    private static StatusType statusType(String name) {
        StatusType type = new StatusType();
        type.setName(name);
        return type;
    }

    /**
     * Unchecked cast: a node of another type fails with ClassCastException, and a missing id, for
     * which lookup returns null, fails with NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <T> void pick(Parent within, String id, T value) {
        ((ComboBox<T>) within.lookup("#" + id)).setValue(value);
    }

    /** Presses the button once it is enabled, and waits for the reply. */
    private static void pressIn(Callable<Node> within, String text) throws Exception {
        // An AssertionError from press counts as not yet and the poll retries; once press returns,
        // the button has been pressed exactly once.
        waitUntil("button " + text, () -> {
            try {
                press(within.call(), text);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        idle();
    }

    private static void openWorkspace() throws Exception {
        idle();
        waitUntil("workspace " + WORKSPACE, () -> {
            TreeView<LinkItem> menu = node("treeMenu");
            // Searches the entries of every group under the organization entry, and stays null
            // while the menu has none.
            TreeItem<LinkItem> entry = orgMenu() == null ? null : orgMenu().getChildren().stream()
                    .flatMap(group -> group.getChildren().stream())
                    .filter(item -> WORKSPACE.equals(item.getValue().toString())).findFirst().orElse(null);
            // Selects the entry only when it is not already selected, so repeated polls do not
            // select it again; done once the catalogue's treeTable shows.
            if (entry != null && menu.getSelectionModel().getSelectedItem() != entry) {
                menu.getSelectionModel().select(entry);
            }
            return entry != null && node("treeTable") != null;
        });
        idle();
    }

    /** The menu's organization entry, which holds the groups. */
    private static TreeItem<LinkItem> orgMenu() {
        TreeView<LinkItem> menu = node("treeMenu");
        // Null until the menu has a root with at least one child, of which the first is taken.
        return menu == null || menu.getRoot() == null || menu.getRoot().getChildren().isEmpty() ? null
                : menu.getRoot().getChildren().get(0);
    }

    @SuppressWarnings("unchecked")
    private static TableView<Bundle> bundleTable() {
        // Looked up inside bundleBox, since a pane can hold a bundleTable of its own, as the
        // COMPONENT pane does.
        return (TableView<Bundle>) node("bundleBox").lookup("#bundleTable");
    }

    private static void createBundle(String shortCode, String title) throws Exception {
        fx(() -> {
            Parent bundles = (Parent) node("bundleBox");
            // Clears the selection before filling, so Create starts with no row selected.
            bundleTable().getSelectionModel().clearSelection();
            type(bundles, "shortCode", shortCode);
            type(bundles, "title", title);
            type(bundles, "singleUnitValue", "1");
            ((ComboBox<MeasurementUnit>) bundles.lookup("#measurementUnit")).setValue(piece);
            return null;
        });
        pressIn(() -> node("bundleBox").lookup("#toolBar"), "Create");
        waitUntil("item " + shortCode, () -> bundleTable().getItems().stream().anyMatch(b -> shortCode.equals(b.getShortCode())));
    }

    private static void selectBundle(String shortCode) throws Exception {
        waitUntil("item " + shortCode, () -> {
            TableView<Bundle> table = bundleTable();
            // Selects inside the poll, retrying until the row is listed and stays selected.
            table.getItems().stream().filter(b -> shortCode.equals(b.getShortCode())).findFirst()
                    .ifPresent(b -> table.getSelectionModel().select(b));
            Bundle selected = table.getSelectionModel().getSelectedItem();
            return selected != null && shortCode.equals(selected.getShortCode());
        });
    }

    /** Opens the pane alone, by its toggle in the item's pane tool bar. */
    private static Parent pane(AppendableComponent component) throws Exception {
        // Toggles show the translated component name, so matching uses the same i18n key.
        String name = MvvmFX.i18n("AppendableComponent." + component.name());
        waitUntil("pane " + name, () -> {
            ToolBar toggles = node("appendableToolBar");
            return toggles.getItems().stream().anyMatch(n -> name.equals(((ToggleButton) n).getText()) && !n.isDisabled());
        });
        return fx(() -> {
            ToolBar toggles = node("appendableToolBar");
            int index = -1;
            for (int i = 0; i < toggles.getItems().size(); i++) {
                ToggleButton toggle = (ToggleButton) toggles.getItems().get(i);
                // Selects only the matching toggle and deselects the rest; the wait above
                // guarantees a match, so index never stays -1 when the pane at that position is
                // taken.
                toggle.setSelected(name.equals(toggle.getText()));
                index = name.equals(toggle.getText()) ? i : index;
            }
            return (Parent) ((VBox) node("appendablePane")).getChildren().get(index);
        });
    }

    /** Fills the pane's form, creates the appendable and waits until its table lists it. */
    private static Parent attach(AppendableComponent component, String table, Fill fill) throws Exception {
        Parent pane = pane(component);
        idle();
        // Counting the rows first lets the wait spot exactly one new row, since a pane may already
        // list earlier ones, as INSTANCE does when attached twice.
        int before = fx(() -> ((TableView<?>) pane.lookup("#" + table)).getItems().size());
        fx(() -> {
            fill.into(pane);
            return null;
        });
        pressIn(() -> pane.lookup("#toolBar"), "Create");
        waitUntil(component + " listed", () -> ((TableView<?>) pane.lookup("#" + table)).getItems().size() == before + 1);
        return pane;
    }

    /** Selects the one entry of the filter that matches, or none. */
    @SuppressWarnings("unchecked")
    private static <T> void selectFilter(int filter, Predicate<T> entry) throws Exception {
        waitUntil("filter entry", () -> {
            // The filter at the given position in filterMenu; its selection is cleared on every
            // poll, so at most one entry stays selected.
            TreeView<T> tree = (TreeView<T>) ((TreeFilterView<?>) ((VBox) node("filterMenu")).getChildren().get(filter)).getTreeView();
            tree.getSelectionModel().clearSelection();
            if (entry == null) {
                return true;
            }
            // Only the root's direct children are searched, and returning false retries until a
            // matching entry is listed.
            for (TreeItem<T> item : tree.getRoot().getChildren()) {
                if (entry.test(item.getValue())) {
                    tree.getSelectionModel().select(item);
                    return true;
                }
            }
            return false;
        });
    }

    private static Stream<Path> listCsv(Path folder) throws Exception {
        // listFiles returns null when the folder does not exist, so callers check isDirectory
        // first; only names starting with price-list and ending in .csv pass.
        return Arrays.stream(folder.toFile().listFiles()).map(java.io.File::toPath)
                .filter(path -> path.getFileName().toString().startsWith("price-list") && path.toString().endsWith(".csv"));
    }
}
