/*
 * Backs the bundle editor: it holds the form fields of one bundle, a filtered view of the
 * organization's bundle list, and the selections that drive the filters. Selecting a bundle copies
 * its values into the form, and updateAndGetSelectedItem or create turn the form back into a
 * bundle. Five predicates are combined into the list filter and rebuilt whenever their inputs
 * change. For the status-type filter, the latest status report of each bundle is fetched from the
 * organization's host, and these fetches are incremental by update time. initializeData must run
 * before the view sets the workspace id, because it creates the map that the appendable views
 * register into.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.BundleEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.appendable.AppendableVM;
import com.zalvotor.ui.view.org.filter.TreeFilterView;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;

public class BundleVM implements ViewModel, DTOListVM<Bundle> {

    /**
     * Gates createDeliverableTypeMapping, which does nothing while this is null; the view uses it
     * to look up the workspace's appendable components.
     */
    private final StringProperty workspaceId = new SimpleStringProperty();

    /**
     * Mirrors the view's search field one-way; null or blank disables the search filter.
     */
    private final StringProperty search = new SimpleStringProperty();

    private final StringProperty deliverableShortCode = new SimpleStringProperty();

    private final StringProperty shortCode = new SimpleStringProperty();

    private final StringProperty title = new SimpleStringProperty();

    private final StringProperty techCode = new SimpleStringProperty();

    /**
     * Defaults to true, and clearFormData restores that default rather than false.
     */
    private final BooleanProperty updateInventoryOnSale = new SimpleBooleanProperty(true);

    private final BooleanProperty disabled = new SimpleBooleanProperty();

    private final ObjectProperty<Bundle> selectedBundle = new SimpleObjectProperty<>();

    private final ObjectProperty<Deliverable> selectedDeliverable = new SimpleObjectProperty<>();

    private final ObjectProperty<TreeItem<Deliverable>> selectedDeliverableTreeItem = new SimpleObjectProperty<>();

    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();

    private final ObjectProperty<Double> singleUnitValue = new SimpleObjectProperty<>();

    /**
     * Wraps the organization's live bundle list, so adds and removals show up here; its predicate
     * is bound in initializeData.
     */
    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(getDataList());

    /**
     * Content-bound to a member tree selection by bindFilterViewItem; empty means no member
     * filtering.
     */
    private final ObservableList<TreeItem<Member>> selectedMemberList = FXCollections.observableArrayList();

    /**
     * Content-bound to a status-type tree selection by bindFilterViewItem; empty means no status
     * filtering.
     */
    private final ObservableList<TreeItem<StatusType>> selectedStatusTypeList = FXCollections.observableArrayList();

    /**
     * The latest status report of each bundle, by bundle id, for the status-type filter.
     */
    private final ObservableMap<String, StatusReport> bundleStatusMap = FXCollections.observableHashMap();

    /**
     * Lower bound sent with the next status report request, so only reports updated since the
     * newest one seen are fetched; zero requests from the start.
     */
    private long statusReportTimestamp;

    /**
     * Maps each appendable type to the deliverable type ids it may be attached to; the view reads
     * it to enable or disable the appendable buttons.
     */
    private final Map<Appendable.Type, Set<String>> deliverableTypeMapping = new HashMap<>();

    /**
     * Filled by the view with one appendable view model per appendable type.
     */
    private ObservableMap<Appendable.Type, AppendableVM<?>> appendableVMMap;

    @Override
    public void initializeData() {
        appendableVMMap = FXCollections.observableMap(new HashMap<>());

        // Picking a deliverable in the tree shows its short code, even while no bundle is
        // selected.
        selectedDeliverableTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                deliverableShortCode.set(newValue.getValue().getShortCode());
            }
        });

        // Loads the selected bundle into the form; deselecting clears the form but leaves
        // deliverableShortCode as the tree last set it.
        selectedBundle.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                shortCode.set(newValue.getShortCode());
                title.set(newValue.getTitle());
                techCode.set(newValue.getTechCode());
                updateInventoryOnSale.set(newValue.isUpdateInventoryOnSale());
                disabled.set(newValue.isDisabled());
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
                singleUnitValue.set(newValue.getSingleUnitValue());
                // The deliverable is looked up by id, so it stays null when the registry does not
                // hold it, and the short code is then left unchanged.
                selectedDeliverable.set(org().getDeliverableRegistry().get(newValue.getDeliverableId()));
                if (selectedDeliverable.isNotNull().get()) {
                    deliverableShortCode.set(selectedDeliverable.get().getShortCode());
                }
            } else {
                clearFormData();
            }
        });

        // Passes only bundles of the deliverable chosen in the tree, or every bundle when none is
        // chosen.
        ObjectProperty<Predicate<Bundle>> deliverableFilter = new SimpleObjectProperty<>();
        deliverableFilter.bind(Bindings.createObjectBinding(() ->
                        bundle -> selectedDeliverableTreeItem.get() == null || bundle.getDeliverableId().equals(selectedDeliverableTreeItem.get().getValue().getId()),
                selectedDeliverableTreeItem));

        // Passes a bundle whose creator's user id equals the user id of any selected member.
        ObjectProperty<Predicate<Bundle>> memberFilter = new SimpleObjectProperty<>();
        memberFilter.bind(Bindings.createObjectBinding(() ->
                        bundle -> selectedMemberList.isEmpty() || selectedMemberList.stream().mapToLong(value -> value.getValue().getUserId())
                                .anyMatch(value -> value == bundle.getCreatedBy()),
                selectedMemberList));

        ObjectProperty<Predicate<Bundle>> statusTypeFilter = new SimpleObjectProperty<>();
        // A bundle passes when the type of its latest status report is selected; an empty
        // selection matches every bundle.
        statusTypeFilter.bind(Bindings.createObjectBinding(() ->
                        bundle -> selectedStatusTypeList.isEmpty() || bundleStatusMap.containsKey(bundle.getId())
                                && selectedStatusTypeList.stream().anyMatch(item -> item.getValue().getId()
                                .equals(bundleStatusMap.get(bundle.getId()).getStatusTypeId())),
                selectedStatusTypeList, bundleStatusMap));
        // The reports newer than those held are fetched whenever the selection changes.
        selectedStatusTypeList.addListener((InvalidationListener) observable -> {
            if (!selectedStatusTypeList.isEmpty()) loadStatusReports();
        });
        // Another organization may be served by another host, so its reports are fetched anew.
        org().selectedOrganizationProperty().addListener(observable -> {
            bundleStatusMap.clear();
            statusReportTimestamp = 0;
        });

        ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
        // Matches a case-insensitive substring of the bundle's name or the exact tech code, so
        // "#3" finds the bundle whose tech code is "#3" even if its name lacks it.
        searchFilter.bind(Bindings.createObjectBinding(() ->
                        bundle -> search.isNull().get() || search.get().isBlank() || bundle.name().toLowerCase().contains(search.get().toLowerCase()) || search.get().equals(bundle.getTechCode()),
                search));

        ObjectProperty<Predicate<Bundle>> orgFilter = new SimpleObjectProperty<>();
        // With no organization selected, every bundle is rejected, so the table is empty.
        orgFilter.bind(Bindings.createObjectBinding(() ->
                        bundle -> org().selectedOrganizationProperty().isNotNull().get() && bundle.belongsTo(org().selectedOrganizationProperty().get()),
                org().selectedOrganizationProperty()));

        // All five filters must pass; each binding has produced a predicate by the time this is
        // evaluated, so none of the get() calls return null.
        filterableBundleList.predicateProperty().bind(Bindings.createObjectBinding(() ->
                        orgFilter.get().and(deliverableFilter.get())
                                .and(memberFilter.get())
                                .and(statusTypeFilter.get())
                                .and(searchFilter.get()),
                orgFilter, deliverableFilter, memberFilter, statusTypeFilter, searchFilter));

        // Rebuilds the type mapping whenever the parameter list of deliverable type mappings
        // changes.
        parameter().getDeliverableTypeMappingList().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                createDeliverableTypeMapping();
            }
        });
    }

    /**
     * Each appendable type starts with an empty set, so a type with no mapping entries yields an
     * empty set rather than a missing key.
     */
    private void createDeliverableTypeMapping() {
        // Without a workspace id the previous mapping is kept as it was.
        if (workspaceId.isNull().get()) return;
        deliverableTypeMapping.clear();
        for (Appendable.Type t : Appendable.Type.values()) {
            deliverableTypeMapping.put(t, new HashSet<>());
        }
        parameter().getDeliverableTypeMappingList().forEach(item -> {
            Appendable.Type type = Appendable.Type.reverse(item.getAppendableTypeId());
            deliverableTypeMapping.get(type).add(item.getDeliverableTypeId());
        });
    }

    // Next sequential code within the selected organization, e.g. "#3"
    private String generateTechCode() {
        // Requires a selected organization; with two bundles already in it the result is "#3".
        Long organizationId = org().selectedOrganizationProperty().get().getOrganizationId();
        return "#" + (getDataList().stream()
                .filter(bundle -> bundle.getOrganizationId().equals(organizationId))
                .count() + 1);
    }

    /**
     * Content binding copies the tree's selected items into the list and keeps it in step; filter
     * views of other types are ignored.
     */
    void bindFilterViewItem(TreeFilterView<?> filterView, DTOType type) {
        if (type == DTOType.MEMBER) {
            Bindings.bindContent(selectedMemberList, ((TreeFilterView<Member>) filterView).getTreeView().getSelectionModel().getSelectedItems());
        } else if (type == DTOType.STATUS_TYPE) {
            Bindings.bindContent(selectedStatusTypeList, ((TreeFilterView<StatusType>) filterView).getTreeView().getSelectionModel().getSelectedItems());
        }
    }

    /**
     * Fetches the status reports of the selected organization updated since the last fetch and
     * keeps the latest created one of each bundle.
     */
    private void loadStatusReports() {
        // The request is sent to the selected organization's host, so nothing is fetched while
        // none is selected.
        if (org().selectedOrganizationProperty().isNull().get()) return;
        Callback<StatusReport> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                if (message.dtoMap().get(DTOType.STATUS_REPORT) instanceof StatusReport report) {
                    // Updates run on the FX thread because bundleStatusMap feeds the filter
                    // binding and, through it, the table.
                    Platform.runLater(() -> {
                        // Advancing to the newest update time makes the next request ask only for
                        // later reports.
                        statusReportTimestamp = Math.max(statusReportTimestamp, report.getUpdatedAt());
                        // Keeps the report created later; when creation times are equal, the
                        // received report replaces the held one because isBefore is false.
                        bundleStatusMap.merge(report.getBundleId(), report, (held, received) ->
                                received.getCreatedAt().isBefore(held.getCreatedAt()) ? held : received);
                    });
                }
            }

            @Override
            public void onError(String message) {
            }
        };
        callback.setOrgService(org().selectedOrganizationProperty().get().getHostAddress());
        network().get(DTOType.STATUS_REPORT, getTag(), new GetRequest(statusReportTimestamp, 180, null), callback);
    }

    @Override
    public ObservableList<Bundle> getDataList() {
        return org().getBundleList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.BUNDLE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {
        return selectedBundle.get();
    }

    /**
     * Writes the form into the selected bundle in place and returns it, or returns null when
     * nothing is selected.
     */
    @Override
    public Bundle updateAndGetSelectedItem() {
        if (selectedBundle.isNotNull().get()) {
            selectedBundle.get().setShortCode(shortCode.get());
            selectedBundle.get().setTitle(title.get());
            selectedBundle.get().setTechCode(techCode.get());
            selectedBundle.get().setUpdateInventoryOnSale(updateInventoryOnSale.get());
            selectedBundle.get().setDisabled(disabled.get());
            // The stored unit id is overwritten only when a unit is chosen, so an empty combo box
            // leaves the old one.
            if (selectedMeasurementUnit.isNotNull().get()) {
                selectedBundle.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
            selectedBundle.get().setSingleUnitValue(singleUnitValue.get());
        }
        return selectedBundle.get();
    }

    /**
     * Expects a deliverable tree item and a measurement unit to be chosen; the view's create
     * button stays disabled until they are. The organization comes from the deliverable, not from
     * the selected organization.
     */
    @Override
    public void create(Callback<Bundle> callback) {
        Bundle bundle = new Bundle();
        bundle.setOrganizationId(selectedDeliverableTreeItem.get().getValue().getOrganizationId());
        bundle.setShortCode(shortCode.get());
        // A blank title falls back to the deliverable's title, and a blank tech code to the next
        // sequential code.
        if (title.isNotEmpty().get()) {
            bundle.setTitle(title.get());
        } else {
            bundle.setTitle(selectedDeliverableTreeItem.get().getValue().getTitle());
        }
        if (techCode.isNotEmpty().get()) {
            bundle.setTechCode(techCode.get());
        } else {
            bundle.setTechCode(generateTechCode());
        }
        bundle.setUpdateInventoryOnSale(updateInventoryOnSale.get());
        bundle.setDisabled(disabled.get());
        bundle.setDeliverableId(selectedDeliverableTreeItem.get().getValue().getId());
        bundle.setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        bundle.setSingleUnitValue(singleUnitValue.get());
        network().create(bundle, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        shortCode.set("");
        title.set("");
        techCode.set("");
        singleUnitValue.set(null);
        disabled.set(false);
        updateInventoryOnSale.set(true);
        selectedMeasurementUnit.set(null);
        selectedDeliverable.set(null);
    }

    @Override
    public void onItemUpdated(Bundle dto, PeerMessage message) {
        // Saves a snapshot of the whole current bundle list, not only the updated bundle, and does
        // so on the FX thread after the list change.
        Platform.runLater(() -> storage().getBundleDAO().saveAll(getDataList().stream()
                .map(BundleEntity::new)
                .toList()));
    }

    @Override
    public void onItemDeleted(Bundle dto, PeerMessage message) {
        // A deleted bundle is already gone from the list, so the saved snapshot no longer holds
        // it.
        Platform.runLater(() -> storage().getBundleDAO().saveAll(getDataList().stream()
                .map(BundleEntity::new)
                .toList()));
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public StringProperty searchProperty() {
        return search;
    }

    public StringProperty deliverableShortCodeProperty() {
        return deliverableShortCode;
    }

    public StringProperty shortCodeProperty() {
        return shortCode;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty techCodeProperty() {
        return techCode;
    }

    public BooleanProperty updateInventoryOnSaleProperty() {
        return updateInventoryOnSale;
    }

    public BooleanProperty disabledProperty() {
        return disabled;
    }

    public ObjectProperty<Bundle> selectedBundleProperty() {
        return selectedBundle;
    }

    public ObjectProperty<Deliverable> selectedDeliverableProperty() {
        return selectedDeliverable;
    }

    public ObjectProperty<TreeItem<Deliverable>> selectedDeliverableTreeItemProperty() {
        return selectedDeliverableTreeItem;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    public ObjectProperty<Double> singleUnitValueProperty() {
        return singleUnitValue;
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public ObservableList<TreeItem<Member>> getSelectedMemberList() {
        return selectedMemberList;
    }

    public ObservableMap<Appendable.Type, AppendableVM<?>> getAppendableVMMap() {
        return appendableVMMap;
    }

    Map<Appendable.Type, Set<String>> getDeliverableTypeMapping() {
        return deliverableTypeMapping;
    }

    public MeasurementUnit getMeasurementUnit(String id) {
        return parameter().getMeasurementUnit(id);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return parameter().getUnitList();
    }

    /**
     * Rebuilds the deliverable type mapping, which may now run because the workspace id has since
     * been set.
     */
    public void refresh() {
        createDeliverableTypeMapping();
    }

    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceItemMap();
    }
}
