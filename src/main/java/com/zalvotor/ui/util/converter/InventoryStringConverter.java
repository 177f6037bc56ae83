/*
 * Labels an inventory with its warehouse name in brackets followed by its ISO offset timestamp.
 * Each label is remembered, so fromString can return the same Inventory object that produced it.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.ZalvoTorApp;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class InventoryStringConverter extends StringConverter<Inventory> {

  /**
   * Keyed by the display label; two inventories with equal labels share one key and the later one
   * wins.
   */
  private final Map<String, Inventory> inventoryMap = new HashMap<>();

  @Override public String toString(Inventory inventory) {
    if (inventory != null) {
      var label = warehouse(inventory.getWarehouseId()) + inventory.getZonedDateTime()
          .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      inventoryMap.put(label, inventory);
      return label;
    }
    return null;
  }

  /**
   * Only labels that toString has already produced resolve; any other text gives null.
   */
  @Override public Inventory fromString(String s) {
    if (s == null) {
      return null;
    }
    return inventoryMap.getOrDefault(s, null);
  }

  /**
   * An unknown warehouse id gives an empty prefix, so the label is the timestamp alone.
   */
  private String warehouse(String id) {
    Warehouse warehouse = ZalvoTorApp.context().getOrgModule().getWarehouse(id);
    if (warehouse != null) {
      return String.format("[%s] ", warehouse.getName());
    }
    return "";
  }
}
