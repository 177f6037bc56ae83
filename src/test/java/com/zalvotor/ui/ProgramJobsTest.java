/*
 * Takes a new user through the home and main windows against one running program, with tests run
 * in Order and each one relying on what the earlier ones left behind: the signed-in user, the
 * edited profile, the organization and the member Babbage. Every step goes through Program, which
 * keeps the running app and its local store in static fields, so the tests share one program. They
 * read the program's modules only inside fx or waitUntil, so those reads happen on the FX thread.
 * The last test empties the store and checks that the identity service still knows the user.
 */
package com.zalvotor.ui;

import com.zalvotor.TestServices;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.MvvmFX;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeTableView;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the home and main windows, one test each, in the order a new user meets them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramJobsTest {

    /**
     * Shared by the creation, board and membership tests; membership also picks the team with this
     * same name.
     */
    private static final String ORGANIZATION = "Lovelace Books";

    @BeforeAll
    static void start() throws Exception {
        // Empties the store, or restarts on an empty one, so the Auth window shows first even if
        // an earlier test class left a signed-in program running.
        startFresh();
    }

    /**
     * Reads the live auth info; callers use it only inside fx or waitUntil conditions, which run
     * on the FX thread.
     */
    private static AuthDataEntity auth() {
        return context().getAuthModule().authInfoProperty().get();
    }

    @Test
    @Order(1)
    void aWrongCodeIsRefused() throws Exception {
        // Registers with names and CONTACT, and waits until the code panel is visible.
        requestCode(false);
        enterCode("wrong");
        // A refused code brings back the register panel, which is what the next test's requestCode
        // starts from.
        waitUntil("register panel again", () -> window("Auth").lookup("#registerBox").isVisible());
        // The state stays NO_AUTH, so ensureSignedIn elsewhere would still sign up.
        assertEquals(AuthDataEntity.State.NO_AUTH, fx(() -> auth().getAuthState()));
    }

    @Test
    @Order(2)
    void signUpWithNameContactAndCode() throws Exception {
        requestCode(false);
        // Asks the identity service for the code it issued to CONTACT during the requestCode just
        // above.
        enterCode(TestServices.start().identity().pendingCode(CONTACT));
        // Home is reached once Auth is hidden and the main window's treeMenu exists.
        waitUntil("home window", () -> !showing("Auth") && node("treeMenu") != null);
        assertEquals(AuthDataEntity.State.REGISTERED, fx(() -> auth().getAuthState()));
        // The new user id must be above 9999.
        assertTrue(fx(() -> auth().getUserId()) > 9999);
    }

    @Test
    @Order(3)
    void theNextStartOpensHomeDirectly() throws Exception {
        // Read before the restart so the id can be compared after it.
        long userId = fx(() -> auth().getUserId());
        // Same local store, so the signed-in state saved by the sign-up has to carry over.
        restart();
        waitUntil("home window", () -> node("treeMenu") != null);
        assertFalse(fx(() -> showing("Auth")));
        assertEquals(userId, fx(() -> auth().getUserId()));
    }

    @Test
    @Order(4)
    void editOneselfsProfile() throws Exception {
        // Lets requests started by the restart finish before the menu is used.
        idle();
        choose(DTOType.USER_PROFILE);
        // Waits until the stored profile is loaded into the form, including contactInfo, so that
        // the name typed next is not overwritten by a late load.
        waitUntil("profile loaded", () -> auth().getUser().getRid() != null
                && CONTACT.equals(((javafx.scene.control.TextField) node("contactInfo")).getText()));
        form("firstName", "Augusta");
        act("Update");
        // Checked on the auth user, the same place the last test reads "Augusta" from after a
        // fresh store.
        waitUntil("profile stored", () -> "Augusta".equals(auth().getUser().getFirstName()));
    }

    @Test
    @Order(5)
    void createAnOrganization() throws Exception {
        // Stays in the home window; the organization is opened only in the next test.
        choose(DTOType.ORGANIZATION);
        form("organizationName", ORGANIZATION);
        act("Create");
        Organization created = waitFor("organization listed", () -> context().getOrgModule().getOrganizationList().stream()
                .filter(org -> ORGANIZATION.equals(org.getName())).findFirst().orElse(null));
        // The new organization's host is the configured parameter.service.host.
        assertEquals(context().getConfiguration().getProperty("parameter.service.host"), created.getHostAddress());
        assertNotNull(created.getSettings());
        // Creating the organization also makes the signed-in user a member of it.
        assertTrue(fx(() -> context().getOrgModule().getMemberList().stream()
                .anyMatch(member -> member.getUserId() == auth().getUserId() && member.belongsTo(created))));
    }

    @Test
    @Order(6)
    void chooseTheOrganizationOnTheBoardAndSeeOnesTeams() throws Exception {
        // teamTable shows at least one row once the board has loaded its teams.
        choose(DTOType.USER_BOARD);
        waitUntil("team on the board", () -> {
            TreeTableView<?> teams = node("teamTable");
            return teams.getExpandedItemCount() > 0;
        });
        // Choosing the organization's row opens it; the main window is confirmed by the first
        // child of the menu root carrying the organization's name.
        select("organizationTable", (Organization org) -> ORGANIZATION.equals(org.getName()));
        waitUntil("main window of the organization", () -> {
            javafx.scene.control.TreeView<?> menu = node("treeMenu");
            return menu != null && menu.getRoot() != null && !menu.getRoot().getChildren().isEmpty()
                    && ORGANIZATION.equals(menu.getRoot().getChildren().get(0).getValue().toString());
        });
    }

    @Test
    @Order(7)
    void maintainPropertiesCountriesCurrenciesAndUnits() throws Exception {
        // Property round trip: create, pick the row, change the value, pick it again, and delete
        // through the confirmation dialog.
        choose(DTOType.PROPERTY);
        form("propertyKey", "shop.motto");
        form("propertyValue", "Read more");
        act("Create");
        select("parameterTable", (com.zalvotor.model.dto.parameter.Property p) -> "shop.motto".equals(p.getKey()));
        form("propertyValue", "Read even more");
        act("Update");
        waitUntil("property changed", () -> context().getParameterModule().getPropertyList().stream()
                .anyMatch(p -> "Read even more".equals(p.getValue())));
        // Picked again after the update, so Delete acts on the stored property.
        select("parameterTable", (com.zalvotor.model.dto.parameter.Property p) -> "shop.motto".equals(p.getKey()));
        pressAndConfirm("toolBar", "Delete");
        waitUntil("property deleted", () -> context().getParameterModule().getPropertyList().stream()
                .noneMatch(p -> "shop.motto".equals(p.getKey())));

        // Country, currency and unit are created one after another and checked together at the
        // end.
        choose(DTOType.COUNTRY);
        form("countryCode", "UZ");
        form("countryName", "Uzbekistan");
        act("Create");
        choose(DTOType.CURRENCY);
        form("currencyCode", "UZS");
        form("currencyName", "Uzbek sum");
        act("Create");
        choose(DTOType.UNIT);
        form("unitName", "kg");
        act("Create");
        waitUntil("country, currency and unit listed", () ->
                context().getParameterModule().getCountryList().stream().anyMatch(c -> "UZ".equals(c.getCountryCode()))
                && context().getParameterModule().getCurrencyList().stream().anyMatch(c -> "UZS".equals(c.getCurrencyCode()))
                && context().getParameterModule().getUnitList().stream().anyMatch(u -> "kg".equals(u.getName())));
    }

    @Test
    @Order(8)
    void maintainRolesAndTheMenusTheySee() throws Exception {
        choose(DTOType.ROLE);
        form("roleName", "Cashier");
        // The list cells may not be rendered yet, so the condition returns false until the
        // PROPERTY cell is found. On the run that finds it, it fires that cell's checkbox and
        // returns true, which ends waitUntil, so the box is ticked only once.
        waitUntil("menu permission ticked", () -> node("allowMenu").lookupAll(".list-cell").stream()
                .map(cell -> (ListCell<?>) cell).filter(cell -> "PROPERTY".equals(cell.getText()))
                .findFirst().map(cell -> {
                    ((CheckBox) cell.getGraphic()).fire();
                    return true;
                }).orElse(false));
        act("Create");
        Role cashier = waitFor("role created", () -> context().getParameterModule().getRoleRegistry().getAll().stream()
                .filter(role -> "Cashier".equals(role.getName())).findFirst().orElse(null));
        // Only the ticked menu is allowed; MEMBER was left unticked.
        assertTrue(cashier.allowMenu().contains(DTOType.PROPERTY.getType()));
        assertFalse(cashier.allowMenu().contains(DTOType.MEMBER.getType()));

        // A role lives in a tree table, so selectTree also opens the parents of the matching row.
        selectTree("treeTable", (Role role) -> "Cashier".equals(role.getName()));
        form("roleName", "Head cashier");
        act("Update");
        waitUntil("role renamed", () -> context().getParameterModule().getRoleRegistry().get(cashier.getId()) != null
                && "Head cashier".equals(context().getParameterModule().getRoleRegistry().get(cashier.getId()).getName()));
        // Matched by id this time, since the name was just changed.
        selectTree("treeTable", (Role role) -> cashier.getId().equals(role.getId()));
        pressAndConfirm("toolBar", "Delete");
        // The registry returns null for an id once the role is deleted.
        waitUntil("role deleted", () -> context().getParameterModule().getRoleRegistry().get(cashier.getId()) == null);
    }

    @Test
    @Order(9)
    void maintainMembers() throws Exception {
        choose(DTOType.MEMBER);
        form("firstName", "Charles");
        form("lastName", "Babbage");
        form("email", "charles@example.org");
        // The member is linked to user id 1.
        form("userId", "1");
        form("workingHoursPerDay", "6");
        act("Create");
        Member charles = waitFor("member created", () -> context().getOrgModule().getFilterableMemberList().stream()
                .filter(member -> "Babbage".equals(member.getLastName())).findFirst().orElse(null));
        // The text "6" typed into the form is stored as 6.0 hours.
        assertEquals(6.0, charles.getWorkingHoursPerDay());
        // Picks the new member by id before changing its phone number.
        select("itemTable", (Member member) -> charles.getId().equals(member.getId()));
        form("telNumber", "+998 71 000 00 00");
        act("Update");
        waitUntil("member changed", () -> context().getOrgModule().getFilterableMemberList().stream()
                .anyMatch(member -> "+998 71 000 00 00".equals(member.getTelNumber())));
    }

    @Test
    @Order(10)
    void assignMembersToTeamsWithRoles() throws Exception {
        choose(DTOType.MEMBERSHIP);
        select("memberTable", (Member member) -> "Babbage".equals(member.getLastName()));
        // The team named like the organization is used, with the role named Owner.
        selectTree("teamTable", (com.zalvotor.model.dto.org.Team team) -> ORGANIZATION.equals(team.getName()));
        selectTree("roleTable", (Role role) -> "Owner".equals(role.getName()));
        act("Create");
        // The member id is read from the list so the new membership can be matched by memberId.
        String charles = fx(() -> context().getOrgModule().getFilterableMemberList().stream()
                .filter(member -> "Babbage".equals(member.getLastName())).findFirst().orElseThrow().getId());
        waitUntil("membership listed", () -> context().getOrgModule().getFilterableMembershipList().stream()
                .anyMatch(membership -> charles.equals(membership.getMemberId())));
    }

    @Test
    @Order(11)
    void goBackHomeAndSeeTheAppsVersion() throws Exception {
        fx(() -> {
            // Home leaves the organization, which the next wait sees as no organization selected.
            press(window("ZalvoTor"), MvvmFX.i18n("MainView.home"));
            return null;
        });
        waitUntil("home window", () -> context().getOrgModule().selectedOrganizationProperty().get() == null);
        fx(() -> {
            press(window("ZalvoTor"), MvvmFX.i18n("HomeView.about"));
            return null;
        });
        waitUntil("about", () -> node("version") != null);
        // The About view's version label must read exactly this text.
        assertEquals("Version: 1.0.0", fx(() -> ((Label) node("version")).getText()));
    }

    @Test
    @Order(12)
    void signInAgainWithTheSameContact() throws Exception {
        long userId = fx(() -> auth().getUserId());
        // A new local store, so the program has no saved sign-in and opens Auth.
        restartFresh();
        // Sign-in mode types only the contact, no names.
        requestCode(true);
        enterCode(TestServices.start().identity().pendingCode(CONTACT));
        waitUntil("home window", () -> !showing("Auth") && node("treeMenu") != null);
        assertEquals(userId, fx(() -> auth().getUserId()));
        // The name comes back from the service, because the local store was emptied; it is the
        // name set by the profile test.
        assertEquals("Augusta", fx(() -> auth().getFirstName()));
    }
}
