/*
 * Shows a Warehouse by name and resolves a typed name through the org module's warehouse list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class WarehouseStringConverter extends StringConverter<Warehouse> {
  @Override public String toString(Warehouse warehouse) {
    return warehouse != null ? warehouse.getName() : null;
  }

  /**
   * Exact match on the trimmed input; the first matching warehouse wins, and no match gives null.
   */
  @Override public Warehouse fromString(String s) {
    return ZalvoTorApp.context().getOrgModule().getWarehouseList().stream()
        .filter(warehouse -> warehouse.getName().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
