/*
 * Keeps the organizations' data in observable lists for the views, plus the selected organization
 * and base currency. initialize loads bundles, members and memberships from the local store and
 * adds a listener so that each change of selection re-filters the member and membership views; the
 * other lists are filled by their callers. Lookups by record id prefer the selected organization's
 * items, while the user's member and role are searched only in the filtered views.
 */
package com.zalvotor.core.module.org;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.BundleEntity;
import com.zalvotor.core.model.MemberEntity;
import com.zalvotor.core.model.MembershipEntity;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.TreeItemRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * Holds the organizations' data, which the views fill, and the organization selected for the
 * whole application. Lists hold the items of every organization; the filterable member and
 * membership lists show those of the selected one (all when none is selected). Bundles, members
 * and memberships are loaded from the local store.
 */
public class OrgModule {

    private final ApplicationContext ctx;

    /**
     * Its listener, added in initialize, sets the predicates of both filtered views.
     */
    private final ObjectProperty<Organization> selectedOrganization = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency> baseCurrency = new SimpleObjectProperty<>();
    /**
     * A plain HashMap keyed by organization id, with no locking of its own.
     */
    private final Map<Long, OrganizationDetail> organizationDetailMap = new HashMap<>();

    private final ObservableList<Organization> organizationList = FXCollections.observableArrayList();
    private final ObservableList<Member> memberList = FXCollections.observableArrayList();
    private final ObservableList<Membership> membershipList = FXCollections.observableArrayList();
    /**
     * Live views over the full lists; their predicate stays null, so every item shows, until the
     * selection changes after initialize.
     */
    private final FilteredList<Member> filterableMemberList = new FilteredList<>(memberList);
    private final FilteredList<Membership> filterableMembershipList = new FilteredList<>(membershipList);
    private final ObservableList<Bundle> bundleList = FXCollections.observableArrayList();
    private final ObservableList<Customer> customerList = FXCollections.observableArrayList();
    private final ObservableList<Supplier> supplierList = FXCollections.observableArrayList();
    private final ObservableList<Warehouse> warehouseList = FXCollections.observableArrayList();
    private final ObservableList<ExchangeRate> exchangeRateList = FXCollections.observableArrayList();
    private final ObservableList<TransactionCategory> transactionCategoryList = FXCollections.observableArrayList();
    private final ObservableList<PurchaseOrder> purchaseOrderList = FXCollections.observableArrayList();
    private final ObservableList<ReservationOrder> reservationOrderList = FXCollections.observableArrayList();
    private final ObservableList<SalesOrder> salesOrderList = FXCollections.observableArrayList();
    private final ObservableList<WorkTime> workTimeList = FXCollections.observableArrayList();
    /**
     * Fixed and read-only: every constant of the enum, in declaration order.
     */
    private final ObservableList<Appendable.Type> appendableTypeList =
            FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(Appendable.Type.values()));

    private final TreeItemRegistry<Team> teamRegistry = new TreeItemRegistry<>(new Team());
    private final TreeItemRegistry<Deliverable> deliverableRegistry = new TreeItemRegistry<>(new Deliverable());

    public OrgModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    public void initialize() {
        StorageModule storage = ctx.getStorageModule();
        // setAll replaces each list's contents with the stored entities converted to transfer
        // objects; customers, orders and the other lists are not loaded here.
        bundleList.setAll(storage.getBundleDAO().findAll().stream().map(BundleEntity::toBundle).toList());
        memberList.setAll(storage.getMemberDAO().findAll().stream().map(MemberEntity::toMember).toList());
        membershipList.setAll(storage.getMembershipDAO().findAll().stream().map(MembershipEntity::toMembership).toList());

        // Only changes made after this line re-filter, so a selection set before initialize leaves
        // both views showing everything.
        selectedOrganization.addListener((observable, oldValue, newValue) -> {
            filterableMemberList.setPredicate(inScope(newValue));
            filterableMembershipList.setPredicate(inScope(newValue));
        });
    }

    /**
     * The organization the application works on; null on the home screen.
     */
    public ObjectProperty<Organization> selectedOrganizationProperty() {
        return selectedOrganization;
    }

    public ObjectProperty<Currency> baseCurrencyProperty() {
        return baseCurrency;
    }

    /**
     * Address, contact and settings by organization id.
     */
    public Map<Long, OrganizationDetail> getOrganizationDetailMap() {
        return organizationDetailMap;
    }

    public ObservableList<Organization> getOrganizationList() {
        return organizationList;
    }

    public ObservableList<Member> getMemberList() {
        return memberList;
    }

    /**
     * The members of the selected organization, or all when none is selected.
     */
    public FilteredList<Member> getFilterableMemberList() {
        return filterableMemberList;
    }

    /**
     * Looks in the selected organization's members only.
     */
    public Member getFilteredMember(final String id) {
        if (id == null) {
            return null;
        }
        // Only the filtered view is searched, so while an organization is selected a member of
        // another one is not found.
        for (Member member : filterableMemberList) {
            if (id.equals(member.getId())) {
                return member;
            }
        }
        return null;
    }

    /**
     * The current user's member in the selected organization, or null.
     */
    public Member getMemberForUser() {
        // Uses the id the application context reports for the current user.
        return getMemberForUser(ctx.getUserId());
    }

    /**
     * The user's member in the selected organization (in any when none is selected), or null.
     */
    public Member getMemberForUser(final long userId) {
        for (Member member : filterableMemberList) {
            // Members with no user id are skipped; the stored Long is unboxed and compared as a
            // long.
            if (member.getUserId() != null && member.getUserId() == userId) {
                return member;
            }
        }
        return null;
    }

    /**
     * The role of the current user's membership in the selected organization, or null.
     */
    public Role getMemberRoleForUser() {
        Member member = getMemberForUser();
        if (member == null || member.getId() == null) {
            return null;
        }
        // Takes the first membership of the member in the filtered view, and the role comes from
        // the role registry by its id.
        for (Membership membership : filterableMembershipList) {
            if (member.getId().equals(membership.getMemberId())) {
                return ctx.getParameterModule().getRoleRegistry().get(membership.getRoleId());
            }
        }
        return null;
    }

    public ObservableList<Membership> getMembershipList() {
        return membershipList;
    }

    /**
     * The memberships of the selected organization, or all when none is selected.
     */
    public FilteredList<Membership> getFilterableMembershipList() {
        return filterableMembershipList;
    }

    public TreeItemRegistry<Team> getTeamRegistry() {
        return teamRegistry;
    }

    public TreeItemRegistry<Deliverable> getDeliverableRegistry() {
        return deliverableRegistry;
    }

    public ObservableList<Bundle> getBundleList() {
        return bundleList;
    }

    public Bundle getBundle(final String id) {
        // Same lookup order as the other getters that go through find.
        return find(bundleList, id);
    }

    public ObservableList<Customer> getCustomerList() {
        return customerList;
    }

    public Customer getCustomer(final String id) {
        return find(customerList, id);
    }

    public ObservableList<Supplier> getSupplierList() {
        return supplierList;
    }

    public Supplier getSupplier(final String id) {
        return find(supplierList, id);
    }

    public ObservableList<Warehouse> getWarehouseList() {
        return warehouseList;
    }

    public Warehouse getWarehouse(final String id) {
        return find(warehouseList, id);
    }

    public ObservableList<ExchangeRate> getExchangeRateList() {
        return exchangeRateList;
    }

    public ObservableList<TransactionCategory> getTransactionCategoryList() {
        return transactionCategoryList;
    }

    public TransactionCategory getTransactionCategory(final String id) {
        return find(transactionCategoryList, id);
    }

    public ObservableList<PurchaseOrder> getPurchaseOrderList() {
        return purchaseOrderList;
    }

    public ObservableList<ReservationOrder> getReservationOrderList() {
        return reservationOrderList;
    }

    public ObservableList<SalesOrder> getSalesOrderList() {
        return salesOrderList;
    }

    public ObservableList<WorkTime> getWorkTimeList() {
        return workTimeList;
    }

    /**
     * Every appendable type, as a selector source.
     */
    public ObservableList<Appendable.Type> getAppendableTypeList() {
        return appendableTypeList;
    }

    private static <T extends OrganizationObject> Predicate<T> inScope(final Organization organization) {
        // A null predicate makes a FilteredList keep every item, which is how having no selection
        // shows all.
        return organization == null ? null : item -> item.belongsTo(organization);
    }

    /**
     * Record ids repeat across organization services, so the selected organization's items are
     * searched first, then all.
     */
    private <T extends OrganizationObject> T find(final List<T> list, final String id) {
        if (id == null) {
            return null;
        }
        Organization organization = selectedOrganization.get();
        T any = null;
        // If id "7" exists in organizations A and B and B is selected, B's item is returned at
        // once; if C is selected, the first "7" in list order is kept and returned at the end;
        // with nothing selected, the first match returns at once.
        for (T item : list) {
            if (item != null && id.equals(item.getId())) {
                if (organization == null || item.belongsTo(organization)) {
                    return item;
                }
                if (any == null) {
                    any = item;
                }
            }
        }
        // Null when no item has the id.
        return any;
    }
}
