/*
 * Keeps the application's parameter lists and tree registries in memory. Views read and fill them
 * through the getters. initialize loads currencies, countries, deliverable types and deliverable
 * type mappings from the local store, then attaches listeners. After that, currency and country
 * edits are written back through a delayed, coalesced save on the FX thread. Added properties
 * whose keys carry the org-service prefix open a network service and record its host in
 * orgServiceMap.
 */
package com.zalvotor.core.module.parameter;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.CountryEntity;
import com.zalvotor.core.model.CurrencyEntity;
import com.zalvotor.core.model.DeliverableTypeEntity;
import com.zalvotor.core.model.DeliverableTypeMappingEntity;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.ui.util.TreeItemRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * Holds the shared parameter lists and registries, which the views fill. Currencies, countries,
 * deliverable types and their mappings are loaded from the local store; currencies and countries
 * are saved back when they change. Properties whose key starts with "org.service." name the
 * organization services.
 */
public class ParameterModule {

    /**
     * Matched with startsWith, so case and the trailing dot count: "org.service.current" matches,
     * while "org.services.x" and "Org.service.x" do not.
     */
    private static final String ORG_SERVICE_PREFIX = "org.service.";

    /**
     * Changes within this delay are saved together, so a list refresh is one write.
     */
    private static final long SAVE_DELAY_MILLIS = 1000;

    /**
     * Supplies the storage module, the network module and the executor used for delayed saves.
     */
    private final ApplicationContext ctx;

    /**
     * Only the currency, country and deliverable type mapping lists are filled here. The others
     * start empty and are filled by callers through their getters.
     */
    private final ObservableList<Currency> currencyList = FXCollections.observableArrayList();
    private final ObservableList<Country> countryList = FXCollections.observableArrayList();
    private final ObservableList<MeasurementUnit> unitList = FXCollections.observableArrayList();
    private final ObservableList<Property> propertyList = FXCollections.observableArrayList();
    private final ObservableList<ContractType> contractTypeList = FXCollections.observableArrayList();
    private final ObservableList<Gender> genderList = FXCollections.observableArrayList();
    private final ObservableList<StatusTypeMapping> statusTypeMappingList = FXCollections.observableArrayList();
    private final ObservableList<DeliverableTypeMapping> deliverableTypeMappingList = FXCollections.observableArrayList();

    /**
     * Only the deliverable type registry is filled here, from storage. The other three are filled
     * by callers.
     */
    private final TreeItemRegistry<DeliverableType> deliverableTypeRegistry = new TreeItemRegistry<>(new DeliverableType());
    private final TreeItemRegistry<StatusType> statusTypeRegistry = new TreeItemRegistry<>(new StatusType());
    private final TreeItemRegistry<Rating> ratingRegistry = new TreeItemRegistry<>(new Rating());
    private final TreeItemRegistry<Role> roleRegistry = new TreeItemRegistry<>(new Role());

    /**
     * Written only by putOrgService. Nothing here removes entries.
     */
    private final ObservableMap<String, String> orgServiceMap = FXCollections.observableHashMap();

    /**
     * Each flag is true while a save of its list is pending. Keeping one flag per list means a
     * pending currency save never suppresses a country save.
     */
    private final AtomicBoolean currencySaveScheduled = new AtomicBoolean();
    private final AtomicBoolean countrySaveScheduled = new AtomicBoolean();

    public ParameterModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    /**
     * Call once, after the storage module is initialized. A second call would attach every
     * listener again and run each save twice. When the store is unavailable, each findAll returns
     * an empty list, so the lists start empty.
     */
    public void initialize() {
        StorageModule storage = ctx.getStorageModule();
        // setAll replaces the whole content. The order follows the stored ids, because Dao.findAll
        // sorts by id.
        currencyList.setAll(storage.getCurrencyDAO().findAll().stream().map(CurrencyEntity::toCurrency).toList());
        countryList.setAll(storage.getCountryDAO().findAll().stream().map(CountryEntity::toCountry).toList());
        storage.getDeliverableTypeDAO().findAll().stream()
                .map(DeliverableTypeEntity::toDeliverableType)
                .forEach(deliverableTypeRegistry::add);
        deliverableTypeMappingList.setAll(storage.getDeliverableTypeMappingDAO().findAll().stream()
                .map(DeliverableTypeMappingEntity::toDeliverableTypeMapping)
                .toList());

        // Added after loading, so what was just read is not written back.
        currencyList.addListener((ListChangeListener<Currency>) change ->
                scheduleSave(currencySaveScheduled, () -> storage.getCurrencyDAO()
                        .saveAll(currencyList.stream().map(CurrencyEntity::new).toList())));
        // saveAll deletes every stored country and reinserts the list, so the store mirrors the
        // list, removals included.
        countryList.addListener((ListChangeListener<Country>) change ->
                scheduleSave(countrySaveScheduled, () -> storage.getCountryDAO()
                        .saveAll(countryList.stream().map(CountryEntity::new).toList())));

        // Only added elements are read. Replacing an element through set() is reported as a
        // removal plus an addition, so a changed host still arrives here.
        propertyList.addListener((ListChangeListener<Property>) change -> {
            // next() must be called before each sub-change is read. The loop covers every
            // sub-change of a batched change.
            while (change.next()) {
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(this::putOrgService);
                }
            }
        });
    }

    public ObservableList<Currency> getCurrencyList() {
        return currencyList;
    }

    /**
     * Linear search by id. Returns null for a null or unknown id.
     */
    public Currency getCurrency(final String id) {
        return find(currencyList, id);
    }

    public ObservableList<Country> getCountryList() {
        return countryList;
    }

    public Country getCountry(final String id) {
        return find(countryList, id);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return unitList;
    }

    public MeasurementUnit getMeasurementUnit(final String id) {
        return find(unitList, id);
    }

    public ObservableList<Property> getPropertyList() {
        return propertyList;
    }

    public ObservableList<ContractType> getContractTypeList() {
        return contractTypeList;
    }

    public ObservableList<Gender> getGenderList() {
        return genderList;
    }

    public ObservableList<StatusTypeMapping> getStatusTypeMappingList() {
        return statusTypeMappingList;
    }

    public ObservableList<DeliverableTypeMapping> getDeliverableTypeMappingList() {
        return deliverableTypeMappingList;
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return deliverableTypeRegistry;
    }

    public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
        return statusTypeRegistry;
    }

    public TreeItemRegistry<Rating> getRatingRegistry() {
        return ratingRegistry;
    }

    public TreeItemRegistry<Role> getRoleRegistry() {
        return roleRegistry;
    }

    /**
     * Org-service hosts by property key, e.g. "org.service.current" → "127.0.0.1".
     */
    public ObservableMap<String, String> getOrgServiceMap() {
        return orgServiceMap;
    }

    /**
     * Opens the org service first, so the peer exists before the map's listeners reload.
     */
    private void putOrgService(final Property property) {
        // Ignores null properties, null keys and keys without the prefix.
        if (property == null || property.getKey() == null || !property.getKey().startsWith(ORG_SERVICE_PREFIX)) {
            return;
        }
        String host = property.getValue();
        // A blank host is skipped, and so is a host already recorded for that key, so re-adding
        // the same property does not open the service again. For example, with
        // "org.service.current" mapped to "a", a value of "a" returns here, while "b" reaches
        // addOrgService("b").
        if (host == null || host.isBlank() || Objects.equals(orgServiceMap.get(property.getKey()), host)) {
            return;
        }
        ctx.getNetworkModule().addOrgService(host);
        // Runs after addOrgService. If that call throws, the exception leaves the listener and the
        // map keeps the old host.
        orgServiceMap.put(property.getKey(), host);
    }

    /**
     * Runs the save on the FX thread after the delay, once for all changes made meanwhile.
     */
    private void scheduleSave(final AtomicBoolean scheduled, final Runnable save) {
        // Only the first change in a window schedules a save, and later ones return here. Three
        // edits within 1000 ms give one save, which reads the list as it is when the save runs.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            // The executor thread only posts to the FX thread, so the list is read there. The flag
            // is cleared before saving, so any change made during or after the save schedules a
            // new one.
            ctx.getExecutor().schedule(() -> Platform.runLater(() -> {
                scheduled.set(false);
                save.run();
            }), SAVE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // If scheduling throws, for example because the task is rejected, the flag is reset
            // and the save runs at once on the calling thread.
            scheduled.set(false);
            save.run();
        }
    }

    /**
     * Returns the first element whose id equals the given id, skipping null elements. With
     * duplicate ids the earliest wins, and a null id gives null.
     */
    private static <T extends DTOWithId> T find(final List<T> list, final String id) {
        if (id == null) {
            return null;
        }
        for (T item : list) {
            if (item != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
