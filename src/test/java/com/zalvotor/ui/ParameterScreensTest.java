/*
 * Drives the parameter, workspace, warehouse and transaction category screens the way a user does.
 * Each screen is chosen from the menu, fields are filled by id, buttons are pressed by their text,
 * and the test waits until the module's list or registry shows the result. All tests share one
 * organization, opened once before they run. They run in @Order sequence and depend on each other:
 * later tests look up "Atlases" and "Nautical charts" from the first, and the seventh edits the
 * workspace made by the sixth. Small helpers find an item by predicate, tick a check-list cell,
 * set a combo box and find a menu tree entry.
 */
package com.zalvotor.ui;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screens of the main window's menu that keep the parameters, the workspaces, warehouses and
 * transaction categories (jobs 10, 14 and part of 20), in an organization of their own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ParameterScreensTest {

    /**
     * The one organization that every test in the class works in.
     */
    private static final String ORGANIZATION = "Mercator Maps";

    @BeforeAll
    static void openAnOrganization() throws Exception {
        openNewOrganization(ORGANIZATION);
    }

    /**
     * Gives the first match in iteration order, or null when nothing matches yet, so callers can
     * keep polling until the item appears.
     */
    private static <T extends DTOWithId> T named(Collection<T> items, Predicate<T> name) {
        return items.stream().filter(name).findFirst().orElse(null);
    }

    /** Ticks the check box of this choice in the check list. */
    private static <E> void tick(String list, E choice, String text) throws Exception {
        // The whole lookup is retried because a list view only creates cells for visible rows.
        // scrollTo brings the choice into view and layout() builds its cells before lookupAll, and
        // the result stays false until a cell with this exact text exists.
        waitUntil(text + " ticked", () -> {
            ListView<E> view = node(list);
            view.scrollTo(choice);
            view.layout();
            return view.lookupAll(".list-cell").stream().map(cell -> (ListCell<?>) cell)
                    .filter(cell -> text.equals(cell.getText())).findFirst().map(cell -> {
                        ((CheckBox) cell.getGraphic()).setSelected(true);
                        return true;
                    }).orElse(false);
        });
    }

    private static <T> void choice(String comboBox, T value) throws Exception {
        fx(() -> {
            ComboBox<T> box = node(comboBox);
            box.setValue(value);
            return null;
        });
    }

    /** The menu entry with this name under the group with this name, or null. */
    private static TreeItem<LinkItem> menuEntry(String group, String name) {
        // The groups hang under the root's first child and are matched by their LinkItem toString.
        // A missing group or a missing entry gives null, which lets waits poll until the entry
        // appears or disappears.
        TreeView<LinkItem> menu = node("treeMenu");
        return menu.getRoot().getChildren().get(0).getChildren().stream()
                .filter(item -> group.equals(item.getValue().toString()))
                .flatMap(item -> item.getChildren().stream())
                .filter(item -> name.equals(item.getValue().toString())).findFirst().orElse(null);
    }

    private static DeliverableType deliverableType(String name) {
        TreeItemRegistry<DeliverableType> registry = context().getParameterModule().getDeliverableTypeRegistry();
        return named(registry.getAll(), type -> name.equals(type.getName()));
    }

    @Test
    @Order(1)
    void maintainDeliverableTypesAsATree() throws Exception {
        // Nothing is selected in the tree yet when Atlases is created.
        choose(DTOType.DELIVERABLE_TYPE);
        form("typeName", "Atlases");
        act("Create");
        DeliverableType atlases = waitFor("Atlases", () -> deliverableType("Atlases"));

        // Selecting Atlases before Create makes the next type its child, which the parent id check
        // confirms.
        selectTree("treeTable", (DeliverableType type) -> atlases.getId().equals(type.getId()));
        form("typeName", "Sea charts");
        act("Create");
        DeliverableType charts = waitFor("Sea charts", () -> deliverableType("Sea charts"));
        assertEquals(atlases.getId(), charts.getParentId());

        selectTree("treeTable", (DeliverableType type) -> charts.getId().equals(type.getId()));
        form("typeName", "Nautical charts");
        form("sortOrder", "2");
        // Update must edit the selected record. The check compares the id of the renamed type with
        // the id of Sea charts, so a new record made by Update would fail it.
        act("Update");
        // Waits for both the new name and the new sort order of 2, since either change alone does
        // not prove the update is complete.
        waitUntil("type renamed", () -> deliverableType("Nautical charts") != null
                && Integer.valueOf(2).equals(deliverableType("Nautical charts").getSortOrder()));
        assertEquals(charts.getId(), fx(() -> deliverableType("Nautical charts").getId()));
    }

    @Test
    @Order(2)
    void mapAPaneToADeliverableType() throws Exception {
        // Atlases was created by the first test; this test fails if run alone.
        DeliverableType atlases = fx(() -> deliverableType("Atlases"));
        choose(DTOType.DELIVERABLE_TYPE_MAPPING);
        // The mapping joins the Atlases type to the PRICE pane and is found again by both ids in
        // the mapping list.
        selectTree("deliverableTypeTable", (DeliverableType type) -> atlases.getId().equals(type.getId()));
        choice("appendableType", Appendable.Type.PRICE);
        act("Create");
        waitUntil("mapping listed", () -> context().getParameterModule().getDeliverableTypeMappingList().stream()
                .anyMatch(mapping -> atlases.getId().equals(mapping.getDeliverableTypeId())
                        && Appendable.Type.PRICE.getId() == mapping.getAppendableTypeId()));
    }

    @Test
    @Order(3)
    void maintainStatusTypesAndTheirTransitions() throws Exception {
        TreeItemRegistry<StatusType> registry = context().getParameterModule().getStatusTypeRegistry();
        choose(DTOType.STATUS_TYPE);
        form("typeName", "Ordered");
        form("points", "1");
        act("Create");
        StatusType ordered = waitFor("Ordered", () -> named(registry.getAll(), type -> "Ordered".equals(type.getName())));
        // As with deliverable types, the selected status becomes the parent, so Delivered is
        // created under Ordered with 3 points.
        selectTree("treeTable", (StatusType type) -> ordered.getId().equals(type.getId()));
        form("typeName", "Delivered");
        form("points", "3");
        act("Create");
        StatusType delivered = waitFor("Delivered", () -> named(registry.getAll(), type -> "Delivered".equals(type.getName())));
        assertEquals(ordered.getId(), delivered.getParentId());
        assertEquals(3, delivered.getPoints());

        choose(DTOType.STATUS_TYPE_MAPPING);
        // A transition is chosen from two separate trees, from Ordered to Delivered.
        selectTree("fromStatusTable", (StatusType type) -> ordered.getId().equals(type.getId()));
        selectTree("toStatusTable", (StatusType type) -> delivered.getId().equals(type.getId()));
        act("Create");
        waitUntil("transition listed", () -> context().getParameterModule().getStatusTypeMappingList().stream()
                .anyMatch(mapping -> ordered.getId().equals(mapping.getFromStatusId())
                        && delivered.getId().equals(mapping.getToStatusId())));
    }

    @Test
    @Order(4)
    void maintainRatingsAsATree() throws Exception {
        TreeItemRegistry<Rating> registry = context().getParameterModule().getRatingRegistry();
        choose(DTOType.RATING);
        form("ratingCode", "A");
        form("ratingName", "Good");
        form("ratingPoints", "5");
        act("Create");
        // The text typed into ratingCode is what getName returns, so "A" and "A+" are looked up as
        // names.
        Rating good = waitFor("A", () -> named(registry.getAll(), rating -> "A".equals(rating.getName())));
        selectTree("treeTable", (Rating rating) -> good.getId().equals(rating.getId()));
        form("ratingCode", "A+");
        form("ratingName", "Very good");
        form("ratingPoints", "8");
        act("Create");
        Rating veryGood = waitFor("A+", () -> named(registry.getAll(), rating -> "A+".equals(rating.getName())));
        assertEquals(good.getId(), veryGood.getParentId());

        selectTree("treeTable", (Rating rating) -> veryGood.getId().equals(rating.getId()));
        form("ratingPoints", "9");
        act("Update");
        // Reads the rating by id from the registry, so the wait ends only when the points of A+
        // have gone from 8 to 9.
        waitUntil("points changed", () -> registry.get(veryGood.getId()).getPoints() == 9);
    }

    @Test
    @Order(5)
    void maintainGendersAndContractTypes() throws Exception {
        choose(DTOType.GENDER);
        form("genderCode", "F");
        form("genderName", "Female");
        act("Create");
        // The gender code "F" is its name, and the genderName field ends up as the description, as
        // the check below shows.
        select("parameterTable", (Gender gender) -> "F".equals(gender.getName()));
        form("genderName", "Woman");
        act("Update");
        waitUntil("gender changed", () -> context().getParameterModule().getGenderList().stream()
                .anyMatch(gender -> "F".equals(gender.getName()) && "Woman".equals(gender.getDescription())));

        choose(DTOType.CONTRACT_TYPE);
        form("contractCode", "FT");
        form("contractName", "Full time");
        act("Create");
        waitUntil("contract type listed", () -> context().getParameterModule().getContractTypeList().stream()
                .anyMatch(type -> "FT".equals(type.getContractCode()) && "Full time".equals(type.getContractName())));
    }

    @Test
    @Order(6)
    void aCatalogueWorkspaceAppearsInTheMenuUnderItsDeliverableType() throws Exception {
        DeliverableType atlases = fx(() -> deliverableType("Atlases"));
        choose(DTOType.WORKSPACE);
        form("workspaceName", "Atlas shelf");
        choice("workspaceType", Workspace.WorkspaceType.CATALOGUE);
        selectTree("deliverableTypeTable", (DeliverableType type) -> atlases.getId().equals(type.getId()));
        // Appendable cells are matched by their translated labels, while the filter cell is
        // matched by the raw text "MEMBER".
        tick("appendableList", AppendableComponent.ATTRIBUTE, MvvmFX.i18n("AppendableComponent.ATTRIBUTE"));
        tick("appendableList", AppendableComponent.PRICE, MvvmFX.i18n("AppendableComponent.PRICE"));
        tick("filterList", FilterComponent.MEMBER, "MEMBER");
        act("Create");

        Workspace shelf = waitFor("workspace", () -> named(context().getUiModule().getWorkspaceList(),
                workspace -> "Atlas shelf".equals(workspace.getName())));
        assertEquals(Workspace.WorkspaceType.CATALOGUE, shelf.getWorkspaceType());
        assertEquals(atlases.getId(), shelf.getParentMenuId());
        // containsAll allows further appendable components, but the filter list must be exactly
        // MEMBER.
        assertTrue(shelf.getAppendableComponentList().containsAll(
                List.of(AppendableComponent.ATTRIBUTE.getId(), AppendableComponent.PRICE.getId())));
        assertEquals(List.of(FilterComponent.MEMBER.getId()), shelf.getFilterComponentList());
        // A catalogue workspace is listed under its deliverable type's group as a DELIVERABLE
        // entry.
        waitUntil("menu entry under Atlases", () -> menuEntry("Atlases", "Atlas shelf") != null
                && menuEntry("Atlases", "Atlas shelf").getValue().getType() == DTOType.DELIVERABLE);
    }

    @Test
    @Order(7)
    void aWorkspaceRenamedReparentedAndRetypedIsKeptAndOpensItsNewScreen() throws Exception {
        DeliverableType charts = fx(() -> deliverableType("Nautical charts"));
        String shelf = fx(() -> named(context().getUiModule().getWorkspaceList(),
                workspace -> "Atlas shelf".equals(workspace.getName())).getId());
        // Opens the workspace's catalogue screen under its old type before the edit, so the sales
        // order check at the end shows the screen that belongs to the new type.
        choose(DTOType.DELIVERABLE);
        waitUntil("catalogue of the workspace", () -> node("treeTable") != null);
        choose(DTOType.WORKSPACE);
        select("workspaceTable", (WorkspaceItem item) -> shelf.equals(item.getWorkspace().getId()));
        form("workspaceName", "Chart shelf");
        choice("workspaceType", Workspace.WorkspaceType.POINT_OF_SALE);
        selectTree("deliverableTypeTable", (DeliverableType type) -> charts.getId().equals(type.getId()));
        act("Update");

        // The id stays the same while name, parent and type all change, so the edit keeps the same
        // workspace record.
        waitUntil("workspace renamed and moved", () -> context().getUiModule().getWorkspaceList().stream()
                .anyMatch(workspace -> shelf.equals(workspace.getId()) && "Chart shelf".equals(workspace.getName())
                        && charts.getId().equals(workspace.getParentMenuId())
                        && workspace.getWorkspaceType() == Workspace.WorkspaceType.POINT_OF_SALE));
        // The entry must appear under Nautical charts and disappear from Atlases; an entry left in
        // the old place fails the wait.
        waitUntil("menu entry moved", () -> menuEntry("Nautical charts", "Chart shelf") != null
                && menuEntry("Atlases", "Atlas shelf") == null);
        choose(DTOType.SALES_ORDER);
        // The remainingUnits node belongs to the point-of-sale screen the workspace now opens.
        waitUntil("till of the workspace", () -> node("remainingUnits") != null);
    }

    @Test
    @Order(8)
    void maintainWarehousesAndTransactionCategories() throws Exception {
        choose(DTOType.WAREHOUSE);
        form("name", "Harbour store");
        form("description", "Pier 4");
        act("Create");
        Warehouse store = waitFor("warehouse", () -> named(context().getOrgModule().getWarehouseList(),
                warehouse -> "Harbour store".equals(warehouse.getName())));
        // A new warehouse takes the id of the organization selected at the time.
        assertEquals(fx(() -> context().getOrgModule().selectedOrganizationProperty().get().getOrganizationId()),
                store.getOrganizationId());
        select("itemTable", (Warehouse warehouse) -> store.getId().equals(warehouse.getId()));
        form("description", "Pier 7");
        act("Update");
        waitUntil("warehouse changed", () -> "Pier 7".equals(context().getOrgModule().getWarehouse(store.getId()).getDescription()));

        choose(DTOType.TRANSACTION_CATEGORY);
        form("name", "Chart licences");
        fx(() -> {
            ((CheckBox) node("vatTransfer")).setSelected(true);
            return null;
        });
        act("Create");
        TransactionCategory licences = waitFor("category", () -> named(context().getOrgModule().getTransactionCategoryList(),
                category -> "Chart licences".equals(category.getName())));
        assertTrue(licences.isVatTransfer());
        assertFalse(licences.isNonOperationalExpense());
    }
}
